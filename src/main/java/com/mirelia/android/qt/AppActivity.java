/*
 * Hosts the Qt-based app on Android and exposes platform services that the Qt side calls: system
 * bars and safe-area margins, dialogs, media library queries and thumbnails, camera capture,
 * sharing, text rendering to pixel buffers, and in-app billing. Results of asynchronous work go
 * back through JniMessenger, AppNotifier and IABNotifier callbacks rather than return values. Each
 * pixel-producing method returns the raw bytes of an ARGB_8888 bitmap and, when given a non-null
 * int array, writes the real dimensions into it. Billing requests park their product id in a
 * field; while the billing connection is being set up they wait, and the setup callback replays
 * every parked request. Photo capture keeps its target path in a field between takePhoto and
 * onActivityResult.
 */
package com.mirelia.android.qt;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The Qt side calls these public and package-level methods over JNI. The dialog methods post their
 * UI work with runOnUiThread themselves, so callers need not be on the UI thread, and their
 * answers arrive later through JniMessenger.
 */
public class AppActivity extends QtActivity {
    private static final String LOG_TAG = "AppActivity";

    /**
     * Request codes that onActivityResult uses to route each returned result to its JniMessenger
     * callback; the three values must stay distinct.
     */
    private static final int REQUEST_PHOTO_CAPTURE = 100;
    private static final int REQUEST_VIDEO_CAPTURE = 200;
    private static final int REQUEST_SEND_EMAIL_RESULT = 300;

    /**
     * Absolute path of the file handed to the camera app. takePhoto sets it and onActivityResult
     * reports it, because the photo is located by this path rather than by the result intent.
     */
    private String cameraPhotoFile;
    /**
     * Built once in initInAppBilling. The billing request methods only use it once
     * iabServiceConnectionState is 2, and only the setup callback in establishIABConnection sets
     * that value.
     */
    private BillingClient billingClient;

    /**
     * Last ringtone started by playNotificationTone; each call replaces it.
     */
    Ringtone ringtone;
    /**
     * The Qt side's wish to hide the status bar, set by preferShowHideStatusBar. While it is true,
     * showHideStatusBar will not clear fullscreen, so portrait switches do not bring the bar back.
     */
    private boolean preferredHideStatusBar = false;
    /**
     * Billing connection state: 0 means not connected, 1 means setup is in progress, 2 means
     * ready, and 100 plus the response code records a failed setup. Request methods report state
     * minus 100 as their error. For example, a setup failing with code 3 leaves 103 and requests
     * report 3. Before initInAppBilling the state is 0, so requests report -100.
     */
    private int iabServiceConnectionState = 0;
    /**
     * Product ids of requests in flight, one field per request kind; an empty string means none.
     * Each request stores its id before checking the connection. A request made during setup
     * therefore stays parked here and is replayed when setup finishes, and the matching answer
     * callback clears it.
     */
    private String queryingProductInfoId = "";
    private String purchasingProductId = "";
    private String restoringPurchaseProductId = "";
    private String verifyingPurchaseProductId = "";
    private final static boolean transparentNavigationBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set default background
        findViewById(android.R.id.content).setBackgroundColor(Color.rgb(0x1f, 0x20, 0x23));

        // A transparent status bar only takes effect with DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // TRANSLUCENT_STATUS cleared. Together these let the window paint its own background
        // behind the bar.
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; // Lay out behind the status bar
        // LAYOUT_STABLE keeps the reported insets constant as bars appear and disappear, so
        // content does not shift each time showHideStatusBar toggles fullscreen.
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(visibility);

        // Applies the same landscape-phone rule as onConfigurationChanged at launch, because no
        // configuration change is delivered for the starting orientation.
        if (!isPad() && isLandscape()) {
            showHideStatusBar(false);  // For landscape phone, hide status for max screen estate
        }

        window.setNavigationBarColor(Color.rgb(0x1f, 0x20, 0x23));

        // SHORT_EDGES lets content extend into a cutout on the short screen edges.
        // getSafeAreaMargins then reports the cutout insets so the Qt side can keep its UI clear
        // of them.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Below line is for API level 28 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);

        Log.d(LOG_TAG, "App activity created");

        // Handle Intent
        final Intent intent = getIntent();
        // ACTION_VIEW carries the file in the data URI and ACTION_SEND carries it in the
        // EXTRA_STREAM extra; both end in the same AppNotifier call. Any other action, including a
        // plain launch, notifies nothing.
        final String action = intent.getAction();
        if (action == Intent.ACTION_VIEW) { // Click on a file in Android system
            final Uri uri = intent.getData();
            if (uri != null) {
                // The Handler is created on the main thread, so the URI is handed over 1000 ms
                // later on the main looper. onNewIntent, which runs on an activity that already
                // exists, forwards at once instead.
                new Handler().postDelayed(new Runnable() { // Notify after 1 second
                    public void run() {
                        Log.d(LOG_TAG, "Launch by view uri " + uri.toString());
                        AppNotifier.notifyOpenContentUri(uri.toString());
                    }
                }, 1000);
            }
        } else if (action == Intent.ACTION_SEND) { // Receive content from other app's share
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.d(LOG_TAG, "Launch by share uri " + uri.toString());
                        AppNotifier.notifyOpenContentUri(uri.toString());
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Delivered when another VIEW or SEND intent reaches the existing activity. The URI is
        // forwarded without the startup delay used in onCreate.
        super.onNewIntent(intent);

        final String action = intent.getAction();
        if (action == Intent.ACTION_VIEW) { // Click on a file in Android system
            final Uri uri = intent.getData();
            if (uri != null) {
                Log.d(LOG_TAG, "New intent by view uri " + uri.toString());
                AppNotifier.notifyOpenContentUri(uri.toString());
            }
        } else if (action == Intent.ACTION_SEND) { // Receive content from other app's share
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                Log.d(LOG_TAG, "New intent by share uri " + uri.toString());
                AppNotifier.notifyOpenContentUri(uri.toString());
            }
        }
    }

    /**
     * Reads Typeface's hidden static field sSystemFontMap by reflection and logs every
     * name-to-typeface entry. The instance passed to field.get is ignored because the field is
     * static. Any failure, such as a missing or inaccessible field on this Android version, is
     * printed and null is returned, so callers must handle null.
     */
    protected Map<String, Typeface> getSSystemFontMap() {
        Map<String, Typeface> map = null;
        try {
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            //reflect  to get map 
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            map = (Map<String, Typeface>) field.get(defaultTypeface);
            //print all font map keys
            Set<Map.Entry<String, Typeface>> set = map.entrySet();
            for (Map.Entry<String, Typeface> entry : set) {
                Log.d("FontMap", entry.getKey() + " ---> " + entry.getValue() + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    //get keys by value 
    private static List<String> getKeyWithValue(Map<String, Typeface> map, Typeface entryValue) {
        // Linear scan that collects every name bound to the given typeface, since several family
        // names can share one typeface. Returns an empty list when nothing matches.
        Set<Map.Entry<String, Typeface>> s = map.entrySet();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Typeface> entry : s) {
            if (entry.getValue().equals(entryValue)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    // Using get height without consider cutout sate/curve state at top of the screen
    public double statusBarHeight() {
        // TODO:要参考window的高度，不同机型，不同分辨率状态栏高度不同
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform dimension resource by name; getDimension returns pixels for the
        // current density. The result is 0 when the resource id is not found.
        return resourceId > 0 ? getResources().getDimension(resourceId) : 0;
    }

    public double navBarHeight() {
        // Same lookup as statusBarHeight, but for the navigation bar. It returns the resource size
        // whether or not the bar is currently shown.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimension(resourceId) : 0;
    }

    public void setNavBarColor(int r, int g, int b) {
        // Each component is 0–255, and Color.rgb makes the color fully opaque.
        getWindow().setNavigationBarColor(Color.rgb(r, g, b));
    }

    /**
     * Fills margins as top, bottom, left, right in pixels, so the array needs at least four
     * entries. Only the top entry is always overwritten. The other three keep the caller's values
     * unless a cutout is present; then each becomes the larger of the caller's value and the
     * cutout safe inset. Callers should therefore pass zeros or their own minimums.
     */
    public void getSafeAreaMargins(double[] margins) {
        Rect rect = new Rect();
        // The top of the visible display frame is where content starts below a shown status bar.
        // With the bar hidden through FLAG_FULLSCREEN it normally comes out as 0.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        Log.d(LOG_TAG, String.format("Window visible frame left %d, top %d, width %d, height %d",rect.left, rect.top, rect.width(), rect.height()));

        Size screenSize = getScreenSizeInPixels();
        Log.d(LOG_TAG, String.format("Screen size (%d,%d)", screenSize.getWidth(), screenSize.getHeight()));

        margins[0] = rect.top; // fixed top margin for status bar, it might be zero if status bar is
                               // hidden

        // Below line is for API level 28 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getDisplayCutout is null on displays without a cutout; the margins then stay as set
            // above.
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                int sTop = cutout.getSafeInsetTop();
                int sLeft = cutout.getSafeInsetLeft();
                int sRight = cutout.getSafeInsetRight();
                int sBottom = cutout.getSafeInsetBottom();

                Log.d(LOG_TAG, String.format("SafeArea top %d, bottom %d, left %d, right %d",
                        sTop, sBottom, sLeft, sRight));

                // Example: the visible frame top is 0 because the bar is hidden, and the cutout
                // safe top is 96, so margins[0] becomes 96 and content still clears the notch.
                margins[0] = Math.max(sTop, margins[0]);
                margins[1] = Math.max(sBottom, margins[1]);
                margins[2] = Math.max(sLeft, margins[2]);
                margins[3] = Math.max(sRight, margins[3]);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pads return early and keep whatever status-bar state they had. Phones always hide the
        // bar in landscape, whatever the preference. In portrait they show it unless the Qt side
        // prefers it hidden. Any other orientation value leaves the bar alone.
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged");

        if (isPad())
            return;   // pad always show status bar


        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape phone always hide status bar
            showHideStatusBar(false);
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Show status bar for phone when portrait
            showHideStatusBar(true);
        }
    }

    // return true if running on pad, otherwise return false;
    public boolean isPad() {
        Configuration configuration = getResources().getConfiguration();
        // SIZE_MASK isolates the screen-size bits; LARGE and XLARGE both count as a pad.
        int screenSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        boolean isTablet = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        return isTablet;
    }

    public boolean isLandscape() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void showHideStatusBar(boolean show) {
        // Hiding always sets FLAG_FULLSCREEN. Showing clears it only when preferredHideStatusBar
        // is false, so a hide request from the Qt side wins over the orientation logic.
        if (show) {
            if (!preferredHideStatusBar) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    private boolean isStatusBarVisible() {
        // Returns true when FLAG_FULLSCREEN is set in the window attributes.
        int visibility = getWindow().getAttributes().flags;
        return (visibility & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // This function is for the Qt side to manage status bar show/hide independently
    public void preferShowHideStatusBar(boolean show)
    {
        // Invert the preferredHideStatusBar
        preferredHideStatusBar = !show;

        if (show && !isPad() && isLandscape()) {
            // Never show status bar on landscape phone
            return;
        }

        showHideStatusBar(show);
    }

    private Size getScreenSizeInPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the full physical display, including system bar areas, unlike
        // the visible frame used in getSafeAreaMargins.
        this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int wPixels = metrics.widthPixels;
        int hPixels = metrics.heightPixels;

        return new Size(wPixels, hPixels);
    }

    public void showMessageDialog(final String title,
            final String message,
            final String okText,
            final String cancelText,
            final String otherText) {
        // Returns at once; the dialog is built and shown on the UI thread. The choice arrives
        // through JniMessenger.returnFromMessageDialog: 1 for ok, 0 for cancel and 2 for the other
        // button.
        final AppActivity activity = this;
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);
                dialog.setTitle(title);
                dialog.setMessage(message);
                // Not cancelable, so back or an outside tap cannot dismiss it. Each shown dialog
                // yields exactly one returnFromMessageDialog call, from whichever button is
                // pressed.
                dialog.setCancelable(false);
                dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        JniMessenger.returnFromMessageDialog(1);
                    }
                });
                // An empty label leaves that button out; the ok button is always added.
                if (cancelText.length() > 0) {
                    dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            JniMessenger.returnFromMessageDialog(0);
                        }
                    });
                }
                if (otherText.length() > 0) {
                    dialog.setNeutralButton(otherText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            JniMessenger.returnFromMessageDialog(2);
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    public void showInputDialog(final String title,
            final String message,
            final String text,
            final String okText,
            final String cancelText,
            final boolean selectall,
            final boolean multiLine) {
        final AppActivity activity = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                float scale = getResources().getDisplayMetrics().density;
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated from the edit_text layout without a parent, because setView on the
                // dialog supplies the container.
                final EditText editText = (EditText) inflater.inflate(R.layout.edit_text, null, false);
                editText.setText(text);
                editText.setTextColor(Color.WHITE);
                // Multi-line mode shows at least 3 and at most 10 lines, scrolls past that, and
                // anchors the text to the top.
                if (multiLine) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMinLines(3);
                    editText.setMaxLines(10);
                    editText.setVerticalScrollBarEnabled(true);
                    editText.setMovementMethod(new ScrollingMovementMethod());
                    editText.setGravity(Gravity.TOP);
                }
                // Selecting the initial text means the first keystroke replaces it.
                if (selectall) {
                    editText.selectAll();
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);
                dialog.setTitle(title);
                if (message.length() > 0) {
                    dialog.setMessage(message);
                }
                // Unlike the message dialog, this one can be cancelled. Its cancel listener
                // reports (0, "") exactly as the cancel button does, so the Qt side gets one
                // result either way.
                dialog.setCancelable(true);
                dialog.setView(editText);
                dialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        JniMessenger.returnFromInputDialog(1, editText.getText().toString());
                    }
                });
                if (cancelText.length() > 0) {
                    dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            JniMessenger.returnFromInputDialog(0, "");
                        }
                    });
                }
                AlertDialog alert = dialog.create();
                // Focus and the soft keyboard are requested in onShow, once the EditText is in a
                // displayed window, so that showSoftInput can take effect.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        editText.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        JniMessenger.returnFromInputDialog(0, "");
                    }
                });
                alert.show();
            }
        });
    }

    public void notifyMediaScannerScanFile(String path) {
            File file = new File(path);
            // The scan broadcast asks the media scanner to index the file, so it appears in
            // MediaStore queries such as fetchMediaImages.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public String getDCIMCameraDirectory() {
            // Path of DCIM/Camera under primary external storage, or an empty string when that
            // directory does not exist.
            File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            if (file.exists()) {
                    return file.getAbsolutePath();
            }
            return "";
    }

    // 三星S8为例 Environment.getExternalStorageDirectory() 为 /storage/emulated/0
    public String getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getExternalStoragePicturesDirectory() {
            // Shared public directories; the path is returned whether or not the directory exists
            // yet.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    public String getExternalStorageMoviesDirectory() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }


    public void playNotificationTone() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getRingtone can return null, for instance when there is no usable default tone; then
        // nothing plays.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void playVibration() {
        // In a vibrate pattern the first value is the off time before vibrating starts. This
        // pattern therefore waits 100 ms, vibrates for 400 ms, and plays once because of -1.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {100, 400};
        // Only perform this pattern one time (-1 means "do not repeat")
        vibrator.vibrate(pattern, -1);
    }

    public void generateImpactFeedback(int impact) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect amplitude must be 1–255, so impact must be 1–51. For example, impact 10
        // gives a 20 ms pulse at amplitude 50, while impact 0 or above 51 makes createOneShot
        // throw IllegalArgumentException.
        vibrator.vibrate(VibrationEffect.createOneShot(20, impact * 5));
    }

    public void openVideoFile(String filePath) {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         // filePath is parsed as a URI string rather than wrapped as a File. startActivity throws
         // ActivityNotFoundException if no app handles video.
         intent.setDataAndType(Uri.parse(filePath), "video/*");
         startActivity(intent);
    }

    public void shareFile(String filePath, String title) {
        // The file is exposed as a content URI through the FileProvider authority, so receivers
        // can read it without file-path access. getUriForFile throws IllegalArgumentException for
        // files outside that provider's configured paths.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Content URI
        Uri uri = FileProvider.getUriForFile(this,
                "com.mirelia.android.fileprovider",
                new File(filePath));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The type comes from getMimeType; when it is unknown the share falls back to any video
        // type.
        String ms = getMimeType(uri);
        Log.d(LOG_TAG, "Mime type is " + ms);
        if (ms != null) {
            share.setType(ms);
        }
        else
            share.setType("video/*");

        Intent chooser = Intent.createChooser(share, title);
        // Every package resolving the chooser intent is granted read and write access to the URI
        // before the chooser starts.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

        // Grant URI access to every app that can handle the share
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }

     startActivity(chooser);
  }

    public String getMimeType(Uri uri) {
        String mMineType=null;
        // Content URIs ask the owning provider for the type. Any other URI is typed by its
        // lower-cased extension; for example, a path ending in .MP4 gives "mp4" and then
        // "video/mp4". The result is null when neither source knows a type.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            ContentResolver cr = getContentResolver();
            mMineType = cr.getType(uri);
        }
        else
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mMineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mMineType;
    }

    public void keepBacklightOn(boolean keeponOrOff) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible; clearing it restores the
        // normal screen timeout.
        if(keeponOrOff)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public ArrayList<MusicItem> fetchLocalMusic() {
        // Rows come sorted by TITLE_KEY. Each DURATION in milliseconds becomes whole seconds by
        // truncation, e.g. 185432 becomes 185. The artist stays unset when it is null or
        // "<unknown>".
        ArrayList<MusicItem> list = new ArrayList<MusicItem>();

        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        // A null projection fetches every column; getColumnIndexOrThrow then throws if any of the
        // four needed columns is absent.
        Cursor cursor = cr.query(uri, null, null, null, sortOrder);

        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String audiopath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                MusicItem item = new MusicItem(title, audiopath, (long) (duration / 1000.0f));
                if (artist != null && !artist.equals("<unknown>"))
                    item.setArtist(artist);

                list.add(item);
                cursor.moveToNext();    // activate next record
            }
            cursor.close();
        }

        fetchMediaVideos();

        return list;
    }

    /*
      @brief Call MediaStore to retrieve local images, most recently modified first
    */
    public ArrayList<ImageItem> fetchMediaImages() {
        // Every item carries the row _ID, which getImageThumbnail later takes to find the
        // thumbnail, and the DATA path.
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();

        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        // is_favorite enters the projection only when the probe query accepts it, because naming
        // an unknown column can throw on some versions. Without it every item is marked not
        // favorite.
        boolean hasFavoriteColumn = checkMediaStoreColumnExists(uri, "is_favorite");
        String[] projection = hasFavoriteColumn ?
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, "is_favorite" } :
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

        Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

        if (cursor != null) {
            int columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int isFavoriteIdx = cursor.getColumnIndex("is_favorite");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String imageLocation = cursor.getString(columnData);
                long imageId = cursor.getLong(columnId);
                boolean isFavorite = false;

                if (hasFavoriteColumn) {
                    // Only a stored 1 means favorite; any other value counts as not favorite.
                    isFavorite = cursor.getInt(isFavoriteIdx) == 1;
                }

                ImageItem item = new ImageItem(imageId, imageLocation, isFavorite);
                list.add(item);
                cursor.moveToNext();    //activate next record
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Checks if a column exists in a given MediaStore Uri
     * @param uri   Target URI (e.g., MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
     * @param column_name    Column name to check (e.g., "is_favorite")
     * @return  true if the column is available, otherwise false.
     */
    private boolean checkMediaStoreColumnExists(Uri uri, String column_name) {
        // Probes by querying just that column. Returns true when the cursor exposes it, and false
        // on a null cursor or any exception. The finally block closes the cursor on every path.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    uri,
                    new String[]{column_name},
                    null,
                    null,
                    null
            );
            // If the query succeeds, determine whether the column exists in the cursor.
            return cursor != null && cursor.getColumnIndex(column_name) != -1;
        } catch (Exception ignored) {
            // e.g. Queries specifying unknown columns will receive an exception on some Android versions
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Thumbnail pixels assume to be started from top-left, x-increasing, left-to-right, x-first order and
    // color pixel should be int32 rgba in ARGB order
    byte[] getImageThumbnail(long imageId, int tnWidth, int tnHeight, int[] tnSize) {
        Bitmap thumbnailBitmap = null;
        // Android Q and above ask loadThumbnail for the requested size. Older versions return the
        // fixed MINI_KIND thumbnail and ignore tnWidth and tnHeight. Either way tnSize receives
        // the real size. Returns null when no thumbnail is produced; an IOException is only
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                thumbnailBitmap = getContentResolver().loadThumbnail(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId),
                        new Size(tnWidth, tnHeight),
                        null);
            } catch (IOException x) {
                Log.d(LOG_TAG, "getImageThumbnail exception occurs " + x.toString());
            }
        } else {
            thumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }

        byte[] photoBuff = null;

        if (thumbnailBitmap != null) {
            // Validate Bitmap config
            if (thumbnailBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                // The buffer layout assumes 4 bytes per pixel, so other configs such as RGB_565
                // are converted first. copy can return null, hence the second null check.
                thumbnailBitmap = thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, thumbnailBitmap.isMutable());
            }

            if (thumbnailBitmap != null) {
                // getByteCount covers every row, so a 96×96 thumbnail gives a 36864-byte buffer.
                // tnSize needs at least two entries when not null.
                photoBuff = new byte[thumbnailBitmap.getByteCount()];
                thumbnailBitmap.copyPixelsToBuffer(ByteBuffer.wrap(photoBuff));

                if (tnSize != null) {
                    // output back the thumbnail size
                    tnSize[0] = thumbnailBitmap.getWidth();
                    tnSize[1] = thumbnailBitmap.getHeight();
                }
                // recycle frees the pixels at once, so width and height must be read before it.
                thumbnailBitmap.recycle();
            }
        }

        return photoBuff;
    }

    /**
     * Same row walk as fetchMediaImages, plus DURATION converted from milliseconds to whole
     * seconds, e.g. 61999 becomes 61. The images DATE_MODIFIED constant names the shared media
     * column, so it also sorts the video rows newest first.
     */
    public ArrayList<VideoItem> fetchMediaVideos() {
        ArrayList<VideoItem> list = new ArrayList<VideoItem>();

        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        boolean hasFavoriteColumn = checkMediaStoreColumnExists(uri, "is_favorite");
        String[] projection = hasFavoriteColumn ?
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, "is_favorite" } :
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };

        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

        if (cursor != null) {
            int columnData = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int columnDuration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int isFavoriteIdx = cursor.getColumnIndex("is_favorite");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String videoLocation = cursor.getString(columnData);
                long videoId = cursor.getLong(columnId);
                long duration = (long) (cursor.getLong(columnDuration) / 1000.0f);
                boolean isFavorite = false;

                if (hasFavoriteColumn) {
                    isFavorite = cursor.getInt(isFavoriteIdx) == 1;
                }

                VideoItem item = new VideoItem(videoId, videoLocation, duration, isFavorite);
                list.add(item);
                cursor.moveToNext();    //activate next record
            }
            cursor.close();
        }

        return list;
    }

    // Thumbnail pixels assume to be started from top-left, x-increasing, left-to-right, x-first order and
    // color pixel should be int32 rgba in ARGB order
    byte[] getVideoThumbnail(long videoId, int tnWidth, int tnHeight, int[] tnSize) {
        // Same two-path thumbnail fetch as getImageThumbnail, but against the video collection;
        // tnWidth and tnHeight only matter on Android Q and above.
        Bitmap thumbnailBitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                thumbnailBitmap = getContentResolver().loadThumbnail(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId),
                        new Size(tnWidth, tnHeight),
                        null);
            } catch (IOException x) {
                Log.d(LOG_TAG, "getVideoThumbnail exception occurs " + x.toString());
            }
        } else {
            thumbnailBitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }

        byte[] photoBuff = null;

        if (thumbnailBitmap != null) {
        // Validate Bitmap config
        if (thumbnailBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // Converted to ARGB_8888 so the buffer always holds 4 bytes per pixel; copy can return
            // null, hence the check below.
            thumbnailBitmap = thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, thumbnailBitmap.isMutable());
        }

        if (thumbnailBitmap != null) {
            // Same buffer and size output as getImageThumbnail; tnSize needs two entries.
            photoBuff = new byte[thumbnailBitmap.getByteCount()];
            thumbnailBitmap.copyPixelsToBuffer(ByteBuffer.wrap(photoBuff));

            if (tnSize != null) {
                // output back the thumbnail size
                tnSize[0] = thumbnailBitmap.getWidth();
                tnSize[1] = thumbnailBitmap.getHeight();
            }
            thumbnailBitmap.recycle();
        }
    }

        return photoBuff;
    }


    /**
     * Does nothing when no camera app resolves the intent or the file cannot be created, so no
     * returnFromCameraPhoto call follows in those cases.
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("CameraApp", "Error creating file: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored before launching because the camera writes straight to EXTRA_OUTPUT, and
                // onActivityResult reports this path.
                cameraPhotoFile = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.mirelia.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The write grant lets the camera app write into this app's content URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_PHOTO_CAPTURE);
            }
        }
    }


    public void takeVideo() {
        // No output file is given, so the camera app picks the location; onActivityResult resolves
        // the returned URI to a file path.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(null); /* directory */

        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code maps to its JniMessenger callback with 1 for success and 0 otherwise.
        // Unknown request codes are ignored.
        if (requestCode == REQUEST_PHOTO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                JniMessenger.returnFromCameraPhoto(1, cameraPhotoFile);
            } else {
                JniMessenger.returnFromCameraPhoto(0, "");
            }
        } else if(requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // A recorded video counts as success only when its URI resolves to a non-empty
                // path.
                String realVideoPath = getRealVideoPathFromURI(data.getData());
                if(realVideoPath != null && realVideoPath.length() > 0) {
                    JniMessenger.returnFromCameraVideo(1, realVideoPath);
                } else {
                    JniMessenger.returnFromCameraVideo(0, "");
                }
            } else {
                JniMessenger.returnFromCameraVideo(0, "");
            }
        } else if(requestCode == REQUEST_SEND_EMAIL_RESULT) {
            if (resultCode == RESULT_OK) {
                JniMessenger.returnFromSendEmail(1);
            } else {
                JniMessenger.returnFromSendEmail(0);
            }
        }
    }

    private String getRealVideoPathFromURI(Uri contentUri) {
        // Without a cursor, the URI's own path is returned. With one, the DATA column of the first
        // row is read. A missing column (index -1) or an empty cursor makes getString throw, which
        // becomes null, and onActivityResult then reports failure.
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            try {
                return cursor.getString(index);
            } catch (Exception nulle){
                return null;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Only on Android R and above. Picks the first supported mode whose refresh rate has the same
     * integer part; for example 90.0 matches a 90.0 Hz mode. preferredDisplayModeId is set only
     * when a match yields a positive id.
     */
    private void setRefreshRate(float refreshRate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Display.Mode[] modes = getDisplay().getSupportedModes();
            int modeId = 0;
            for (Display.Mode mode: modes) {
                if ((int) refreshRate == (int) mode.getRefreshRate()) {
                    modeId = mode.getModeId();
                    break;
                }
            }
            if (modeId > 0) {
                layoutParams.preferredDisplayModeId = modeId;
                window.setAttributes(layoutParams);
            }
        }
    }

    /**
     * Draws text into a width×height ARGB_8888 bitmap and returns its pixels, or null for a
     * non-positive size; size receives the dimensions. Colors are 0–255 components. align 1
     * centers, 2 uses the opposite edge, and any other value uses normal alignment.
     */
    public byte[] createTextBitmap(int width, int height, String text, int fontSize,
                                      int fontColorR, int fontColorG, int fontColorB,
                                      String fontFullName,
                                      String fontStyle,int align, float strokeWidthFactor,
                                      int strokeColorR, int strokeColorG, int strokeColorB,
                                      int bgColorR, int bgColorG, int bgColorB,
                                      int bgColorA,
                                      float bgMarginInPixel,
                                      float bgRoundRadiusRatio,
                                      int[] size) {
        if (width <=0 || height <= 0)
            return null;

        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] photoBuff = null;
        if (textBitmap != null) {
            Canvas canvas = new Canvas(textBitmap);
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(fontSize);

            // Text Font
            String fontFileName = null;
            // A name starting with '/' is used directly as a font file path. Otherwise FontManager
            // is first asked for the bare family when the style is Regular or empty. Failing that
            // it is asked for family plus style, e.g. "Family Bold".
            if (fontFullName.isEmpty() || fontFullName.charAt(0) != '/') {

                // Pick up Font - First try to find font using family + specified style. It can
                // match font precisely
                if (Objects.equals(fontStyle, "Regular") || fontStyle.isEmpty())
                    fontFileName = FontManager.findFont(fontFullName);
                if (fontFileName == null)
                    fontFileName = FontManager.findFont(fontFullName+" "+fontStyle);
            } else {
                fontFileName = fontFullName;
            }

            /* Load theTypeface*/
            try {
                // Plain sans serif is used both when no file was found and when loading the file
                // throws.
                if (fontFileName != null) {
                    Typeface typeface = Typeface.createFromFile(fontFileName);
                    textPaint.setTypeface(typeface);
                } else { // Just use Android font system in case FontManager doesn't manage this font yet
                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    textPaint.setTypeface(typeface);
                }
            } catch(Exception e) {
                Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                textPaint.setTypeface(typeface);
            }

            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            if (align == 1) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            } else if (align == 2) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }


            float correctTextWidth = width;
            // With a visible background and a margin, the text is laid out narrower by two margins
            // and drawn shifted by one. The background can then grow back out by the margin. For
            // example, width 400 with margin 10 gives a 380-wide layout starting at (10,10).
            if (bgColorA > 0 && bgMarginInPixel > 0) {
                correctTextWidth -= 2.0 * bgMarginInPixel;
                canvas.translate(bgMarginInPixel, bgMarginInPixel);
            }

            // Lines wrap at correctTextWidth with no extra spacing or font padding; any text
            // taller than height is cut off by the bitmap edge.
            StaticLayout textLayout = new StaticLayout(text, textPaint, (int)correctTextWidth, alignment, 1.0f, 0, false);

            {// Setup text background
                if (bgColorA > 0) {
                    Paint bgPaint = new Paint();
                    bgPaint.setStyle(Paint.Style.FILL);
                    bgPaint.setColor(Color.argb(bgColorA, bgColorR, bgColorG, bgColorB));
                    android.graphics.Path path = new android.graphics.Path();
                    RectF rect = new RectF();
                    // Each line gets one rectangle around its drawn extent, grown by the margin.
                    // All rectangles share one direction and go into one path filled once, so
                    // overlapping lines merge without doubling the alpha.
                    for (int l = 0; l < textLayout.getLineCount(); l++) {
                        rect.top = textLayout.getLineTop(l);
                        rect.bottom = textLayout.getLineBottom(l);
                        rect.left = textLayout.getLineLeft(l);
                        rect.right = textLayout.getLineRight(l);

                        if (bgMarginInPixel > 0) {
                            rect.inset(-bgMarginInPixel, -bgMarginInPixel);

                        }

                        // Stops at the first line whose padded top lies below the bitmap height.
                        if (rect.top > height) {
                            break;
                        }
                        if (bgRoundRadiusRatio > 0) {
                            // The radius is half the padded line height times the ratio. A 40 px
                            // line with margin 10 is 60 px tall, so ratio 0.5 gives a radius of
                            // 15; ratio 1 gives fully round ends.
                            float radius = rect.height() / 2.0f * bgRoundRadiusRatio;
                            path.addRoundRect(rect, radius, radius, Path.Direction.CCW);
                        } else
                            path.addRect(rect, Path.Direction.CCW);
                    }
                    canvas.drawPath(path, bgPaint);
                }

                // Outline pass: the layout is first drawn stroked in the stroke color at twice the
                // factor, half of which lies outside the glyph edges. The filled draw then covers
                // the inner half, leaving an outline as wide as the factor. The StaticLayout holds
                // this TextPaint, so changing the paint restyles the next draw.
                if (strokeWidthFactor > 0) {
                    textPaint.setColor(Color.argb(255, strokeColorR, strokeColorG, strokeColorB));
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(strokeWidthFactor * 2.0f);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setStrokeCap(Paint.Cap.ROUND);
                    textLayout.draw(canvas);
                }

                textPaint.setColor(Color.argb(255, fontColorR, fontColorG, fontColorB));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(0);
            }
            textLayout.draw(canvas);

            // Same 4-bytes-per-pixel buffer as the thumbnails; size needs two entries when not
            // null.
            photoBuff = new byte[textBitmap.getByteCount()];
            textBitmap.copyPixelsToBuffer(ByteBuffer.wrap(photoBuff));

            if (size != null) {
                // output back the bitmap size
                size[0] = textBitmap.getWidth();
                size[1] = textBitmap.getHeight();
            }

            textBitmap.recycle();

        }

        return photoBuff;
    }

    /**
     * Decodes an image file to ARGB_8888 pixels. With both requested sizes 0 it decodes at full
     * size. Otherwise it downsamples so that the larger requested side bounds the image.
     * thumbnail_size needs three entries: width, height and EXIF rotation in degrees.
     */
    byte[] loadBitmapFromFile(String file_path, int thumbnail_width, int thumbnail_height, int[] thumbnail_size) {
        Bitmap thumbnailBitmap = null;

        if (thumbnail_width != 0 || thumbnail_height != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;    //test bitmap and get some properties
            // A bounds-only decode returns no bitmap but fills outWidth and outHeight.
            thumbnailBitmap = BitmapFactory.decodeFile(file_path, options);
            int widthRaw = options.outWidth;
            int heightRaw = options.outHeight;

            //compute the actual sample size, we can't get value 5 or 10 with the BitmapFactory's inSampleSize
            // That's why we need compute the actual size
            options.inSampleSize = 1;
            int maxdimension = Math.max(thumbnail_width, thumbnail_height);
            if (widthRaw > maxdimension || heightRaw > maxdimension) {
                // The sample size is the raw width divided by the fitted width. A 4000×3000 file
                // with 500 fits to 500 wide, giving 8. A portrait 3000×4000 fits to 375 wide,
                // giving 3000/375 = 8. Images already within the bound keep a sample size of 1.
                options.inSampleSize = (int)(widthRaw / (fitSizeInRect(widthRaw, heightRaw, new RectF(0,0, maxdimension, maxdimension)).width()));
            }

            // 真正改变采样率解码
            options.inJustDecodeBounds = false;
            thumbnailBitmap = BitmapFactory.decodeFile(file_path, options);
        } else {
            thumbnailBitmap = BitmapFactory.decodeFile(file_path);
        }

        byte[] photoBuff = null;

        if (thumbnailBitmap != null) {
            // Validate Bitmap config
            if (thumbnailBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                thumbnailBitmap = thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, thumbnailBitmap.isMutable());
            }

            if (thumbnailBitmap != null) {
                photoBuff = new byte[thumbnailBitmap.getByteCount()];
                thumbnailBitmap.copyPixelsToBuffer(ByteBuffer.wrap(photoBuff));

                if (thumbnail_size != null) {
                    // output back the thumbnail size
                    thumbnail_size[0] = thumbnailBitmap.getWidth();
                    thumbnail_size[1] = thumbnailBitmap.getHeight();
                    // The rotation is reported, not applied, so the pixels stay in their stored
                    // orientation.
                    thumbnail_size[2] = getBitmapOrientationDegree(file_path);
                }
                thumbnailBitmap.recycle();
            }
        }

        return photoBuff;
    }

    /**
     * Only the three EXIF rotate tags map to 90, 180 or 270. Every other tag value, including
     * flips, gives 0, as does a file whose EXIF data cannot be read.
     */
    public int getBitmapOrientationDegree(String bitmap_path) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(bitmap_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }

        return degree;
    }

    /**
     * Aspect-fit: scales width×height until it fills maxRectF on one axis, then centers it. For
     * example, 400×200 into (0,0,100,100) is wider, so width fits first: 100×50 with top 25,
     * giving (0,25,100,75).
     */
    RectF fitSizeInRect(float width, float height, RectF maxRectF) {
        RectF result = new RectF();
        float fittingWidth;
        float fittingHeight;

        if ( (width / height) > (maxRectF.width() / maxRectF.height()) ) {
            // fit width firstly
            fittingWidth = maxRectF.width();
            fittingHeight = (fittingWidth * height) / width;
        } else {
            // Fit height first
            fittingHeight = maxRectF.height();
            fittingWidth = (fittingHeight * width) / height;
        }

        result.left = maxRectF.left + (maxRectF.width() - fittingWidth) / 2;
        result.top = maxRectF.top + (maxRectF.height() - fittingHeight) / 2;
        result.right = result.left + fittingWidth;
        result.bottom = result.top + fittingHeight;
        return result;
    }

    void setScreenOrientation(int orientationRequest) {
        // 1 = portrait, 2 = landscape, anything else = unspecified
        switch(orientationRequest) {
            case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
            case 2:
            // USER_LANDSCAPE allows either landscape side, following the user's rotation setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            break;
            default:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;	    
        }
    }

    String upperCaseFirstOne(String val) {
        // Uppercases only the first character, e.g. "acme" becomes "Acme"; null and empty strings
        // come back unchanged.
        if (val != null && val.length() > 0) {
            if (Character.isUpperCase(val.charAt(0)))
                return val;
            else
                return (new StringBuilder())
                        .append(Character.toUpperCase  (val.charAt(0)))
                        .append(val.substring(1))
                        .toString();
        }

        return val;
    }

    String getDeviceString() {
        // Manufacturer, capitalised, followed by the model, separated by one space.
        return upperCaseFirstOne(android.os.Build.MANUFACTURER) + " " + android.os.Build.MODEL;
    }

    String getOSString() {
        return Build.VERSION.RELEASE;
    }

    void sendFeedbackByEmail(String appVersion) {
        // SENDTO with a mailto URI limits handlers to email apps. The body embeds the app version,
        // the device string and the OS release. The result returns through onActivityResult with
        // REQUEST_SEND_EMAIL_RESULT; when no app can handle it, returnFromSendEmail(0) is sent at
        // once.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:feedback@app.example"));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cute CUT Feedback");
        
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("How do you think about Cute CUT? " +
                "What features do you want to see in the next version of Cute CUT? " +
                "Or do you want to report a bug? All about Cute CUT, please tell us.\n\n\n\n" +
                "<From Cute CUT v%s on %s with Android %s>", appVersion, getDeviceString(), getOSString()));
        try {
            startActivityForResult(emailIntent, REQUEST_SEND_EMAIL_RESULT);
        } catch (Exception e) {
            /* No mail app to handle the intent */
            JniMessenger.returnFromSendEmail(0);
        }
    }

    void initInAppBilling() {

        // Must run before the other billing calls, which report -100 while the state is still 0.
        // Pending purchases are enabled, and the listener below receives every purchase update,
        // including results of flows started by _launchIABPurchaseFlow.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    // Success hands each purchase to _handleIABPurchase. Cancellation and other
                    // errors report their code only when a purchase was launched here. An OK
                    // result with a null list also takes the error branch, reporting OK with an
                    // empty token.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            Log.d(LOG_TAG, "IAB BillingClient Response is OK " + purchase.toString());
                            _handleIABPurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Log.d(LOG_TAG, String.format("IAB BillingClient Response NOT OK %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                        if (!purchasingProductId.isEmpty()) {
                            IABNotifier.notifyPurchaseProductResult(billingResult.getResponseCode(), "");
                        }
                    } else {
                        Log.d(LOG_TAG, String.format("IAB BillingClient Response NOT OK %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                        if (!purchasingProductId.isEmpty()) {
                            IABNotifier.notifyPurchaseProductResult(billingResult.getResponseCode(), "");
                        }
                    }
                    // Cleared only after the loop, because _handleIABPurchase reads the id
                    // synchronously when it is called.
                    purchasingProductId = "";
                }).build();
        establishIABConnection();
    }

    void establishIABConnection() {
        // State 1 makes every request method park its id and return until setup finishes.
        iabServiceConnectionState = 1;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d(LOG_TAG, "IAB Connection Established");
                    iabServiceConnectionState = 2;
                } else {
                    Log.d(LOG_TAG, String.format("IAB Connection failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    // Example: a setup result of 3 stores 103, and parked requests then report 3.
                    iabServiceConnectionState = 100 + billingResult.getResponseCode();
                }

                // Every parked request is replayed: purchase, restore, product info, verify. The
                // replay also runs after a failed setup, so each parked request reports that
                // failure code instead of waiting forever.
                if (!purchasingProductId.isEmpty()) {
                    launchIABPurchase(purchasingProductId);
                }
                if (!restoringPurchaseProductId.isEmpty()) {
                    restoreIABPurchase(restoringPurchaseProductId);
                }
                if (!queryingProductInfoId.isEmpty()) {
                    loadIABSingleProductInfo(queryingProductInfoId);
                }
                if (!verifyingPurchaseProductId.isEmpty()) {
                    verifyIABPurchase(verifyingPurchaseProductId);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection
                Log.d(LOG_TAG, "IAB Service Disconnected");
                // Resets to 0 and reconnects at once, which sets state 1, so requests made
                // meanwhile park instead of failing.
                iabServiceConnectionState = 0;

                establishIABConnection();
            }
        });
    }

    void loadIABSingleProductInfo(String productId) {
        // Stored first so that a request during setup is replayed. When the state is neither 1 nor
        // 2, the request reports state minus 100. When ready, it queries the in-app product and
        // reports the first result's formatted one-time price. The id is cleared after every
        // answer.
        queryingProductInfoId = productId;

        if (iabServiceConnectionState == 1)
            return;

        else if (iabServiceConnectionState != 2) {
            IABNotifier.notifyQueryProductInfoResult(iabServiceConnectionState-100, "");
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        !productDetailsList.isEmpty()) {
                    Log.d(LOG_TAG, "IAB Product Detail: " + productDetailsList.get(0).toString());
                    IABNotifier.notifyQueryProductInfoResult(BillingClient.BillingResponseCode.OK, productDetailsList.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
                } else {
                    Log.d(LOG_TAG, String.format("IAB Product Info failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    IABNotifier.notifyQueryProductInfoResult(billingResult.getResponseCode(), "");
                }

                queryingProductInfoId = "";
            }
        });
    }


    void launchIABPurchase(String productId) {
        // Two steps: query the product details, then launch the billing flow. The final outcome
        // comes through the purchases listener, so the id stays set during the flow and is cleared
        // here only when the details query fails.
        purchasingProductId = productId;

        if (iabServiceConnectionState == 1)
            return;
        else if (iabServiceConnectionState != 2) {
            IABNotifier.notifyPurchaseProductResult(iabServiceConnectionState-100, "");
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        QueryProductDetailsParams queryProductDetailsParams = null;
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        !productDetailsList.isEmpty()) {
                    Log.d(LOG_TAG, "IAB Product Detail 2: " + productDetailsList.get(0).toString());
                    _launchIABPurchaseFlow(productDetailsList.get(0));
                } else {
                    Log.d(LOG_TAG, String.format("IAB Product Info failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    IABNotifier.notifyPurchaseProductResult(billingResult.getResponseCode(), "");
                    purchasingProductId = "";
                }
            }
        });
    }

    /**
     * Opens the purchase UI for the single product. The immediate result is not inspected, because
     * the outcome arrives through the purchases listener.
     */
    void _launchIABPurchaseFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Unacknowledged purchases are acknowledged first. Success with a product id matching the
     * captured one, ignoring case, reports OK with the token. Success without a match reports
     * -100, and an acknowledge failure reports its code. Already acknowledged purchases report OK
     * with the token and skip the id check.
     */
    void  _handleIABPurchase(Purchase purchase) {
        // The purchases listener clears purchasingProductId before the acknowledge answers.
        final String productId = purchasingProductId;
        // The id is captured in productId before the acknowledge call, because the purchases
        // listener clears the field right after this method returns, before the asynchronous
        // answer.
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (String id : purchase.getProducts()) {
                                if (id.equalsIgnoreCase(productId)) {
                                    // Grant entitlement to the user
                                    Log.d(LOG_TAG, "Purchase success " + id);
                                    IABNotifier.notifyPurchaseProductResult(BillingClient.BillingResponseCode.OK, purchase.getPurchaseToken());
                                    return;
                                }
                            }

                            IABNotifier.notifyPurchaseProductResult(-100, "");

                        } else {
                            Log.d(LOG_TAG, String.format("IAB Acknowledge purchase failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                            IABNotifier.notifyPurchaseProductResult(billingResult.getResponseCode(), "");
                        }
                    });
        }
        else {
            IABNotifier.notifyPurchaseProductResult(BillingClient.BillingResponseCode.OK, purchase.getPurchaseToken());
        }
    }


    void verifyIABPurchase(String productId) {
        // Looks up the owned in-app purchases. Reports OK with the token of the first purchase
        // listing the product, or OK with an empty token when none does. Parking and failure
        // reporting match the other request methods.
        verifyingPurchaseProductId = productId;

        if (iabServiceConnectionState == 1)
            return;
        else if (iabServiceConnectionState != 2) {
            IABNotifier.notifyVerifyPurchaseResult(iabServiceConnectionState-100, "");
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        boolean found = false;
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); ++i) {
                                // Matches against the field as it stands when the answer arrives,
                                // so a second call made before the answer changes the id that both
                                // answers use.
                                if (list.get(i).getProducts().contains(verifyingPurchaseProductId)) {
                                    Log.d(LOG_TAG, "IAB Verify purchase found: " + list.get(i).toString());
                                    IABNotifier.notifyVerifyPurchaseResult(BillingClient.BillingResponseCode.OK, list.get(i).getPurchaseToken());
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            Log.d(LOG_TAG, "IAB Verify purchase: Nothing found ");
                            // No matching purchase counts as success with an empty token, not as
                            // an error.
                            IABNotifier.notifyVerifyPurchaseResult(BillingClient.BillingResponseCode.OK, "");
                        }
                    } else {
                        Log.d(LOG_TAG, String.format("IAB Verify purchase failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                        IABNotifier.notifyVerifyPurchaseResult(billingResult.getResponseCode(), "");
                    }

                    verifyingPurchaseProductId = "";
                });
    }

    // Restore purchase = look up the existing in-app purchases of the given product
    void restoreIABPurchase(String productId) {
        // Same lookup and reporting as verifyIABPurchase, but through the restore notifier and the
        // restore field. A call before the answer arrives likewise replaces the id that both
        // answers match.
        restoringPurchaseProductId = productId;

        if (iabServiceConnectionState == 1)
            return;
        else if (iabServiceConnectionState != 2) {
            IABNotifier.notifyRestorePurchaseResult(iabServiceConnectionState-100, "");
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                boolean found = false;
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); ++i) {
                        if (list.get(i).getProducts().contains(restoringPurchaseProductId)) {
                            Log.d(LOG_TAG, "IAB Restore purchase found: " + list.get(i).toString());
                            IABNotifier.notifyRestorePurchaseResult(BillingClient.BillingResponseCode.OK, list.get(i).getPurchaseToken());
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Log.d(LOG_TAG, "IAB Restore purchase: Nothing found ");
                    IABNotifier.notifyRestorePurchaseResult(BillingClient.BillingResponseCode.OK, "");
                }
            } else {
                Log.d(LOG_TAG, String.format("IAB Restore purchase failed %d, msg: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                IABNotifier.notifyRestorePurchaseResult(billingResult.getResponseCode(), "");
            }

            restoringPurchaseProductId = "";
        });
    }

    private String takeDocumentURIAsPersistableAndReturnRealPath(Uri uri) {
        // Builds the document URI for the tree's root document and turns it into a file path
        // through PathResolver.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
        String childPath = PathResolver.getRealPathFromURI(this, docUri);
        return childPath;
    }
}
