/*
 * Shows a launch screen that requires write access to external storage, then prepares shared
 * resources on a background thread before handing over to ProjectActivity. onCreate checks the
 * permission: if it is already held, preparation starts after SHOW_TIME_MIN; otherwise the system
 * prompt is shown and onRequestPermissionsResult either starts preparation or closes the activity.
 * The worker copies example projects on the first launch, loads system and user fonts, picks the
 * default text font, and loads habits and, on older platforms, emojis. It pads its run to at least
 * SHOW_TIME_MIN, then returns to the UI thread to finish this screen.
 */
package com.mirelia.android.cutecut;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.emoji.EmojiManager;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class LaunchActivity extends AppCompatActivity
{
    final static private String LOG_TAG = "CC-Launch";

    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    final static private int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Milliseconds, used twice: as the delay before preparation when permission is already held,
     * and as the least time the worker thread takes before finishing the screen.
     */
    final static private int SHOW_TIME_MIN = 500;

    private ProgressBar     progressBar;

    /**
     * True only when onCreate received no saved state; a recreated launch screen finishes without
     * starting ProjectActivity a second time.
     */
    private boolean         newLaunch;
    /**
     * Launch count where 1 means first launch; set in onCreate from the stored count plus one, set
     * again when preparation starts, and read by the worker thread.
     */
    private int             launch;

    private void _prepareForLaunchFinish()
    {
        // Reassigned before the thread starts, so the worker reads the count taken with the true
        // flag, the point at which the onCreate comment says a launch is counted.
        launch = Util.getAppLaunchTime(LaunchActivity.this, true);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                long prepareBeginTime = System.currentTimeMillis();

                // Copying examples and creating the marker file happen only once; later launches
                // skip straight to font loading.
                if (launch == 1)     // first launch
                {
                    String pathProjects = ProjectManager.projectsDirectory(LaunchActivity.this);
                    Util.copyAssetsToPath(LaunchActivity.this, "examples", pathProjects);
                    Log.d(LOG_TAG, "Copy exmaple projects done");

                    try
                    {
                        // An existing .nomedia is left alone, and failing to create one is only
                        // logged; the launch carries on either way.
                        File nomedia = new File(pathProjects, ".nomedia");
                        if (!nomedia.exists())
                        {
                            if (nomedia.createNewFile())
                            {
                                Log.d(LOG_TAG, "Create .nomedia ok");
                            }
                            else
                            {
                                Log.e(LOG_TAG, "Create .nomedia failed");
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(LOG_TAG, "Create .nomedia failed");
                    }
                }

                long tmpTime = System.currentTimeMillis();

                // load fonts
                HashMap fonts = FontManager.theFonts();
                // A null font map is only logged; the rest of the preparation still runs.
                if (fonts != null)
                {
                    Log.d(LOG_TAG, fonts.size() + " fonts loaded in " + (System.currentTimeMillis() - tmpTime) + " ms");
                }
                else
                {
                    Log.e(LOG_TAG, "Load fonts failed");
                }

                // load user fonts
                FontManager.enumerateUserFonts(ProjectManager.productDirectory(LaunchActivity.this));
                // Read only after enumerateUserFonts has scanned the product directory; null is
                // treated as no user fonts.
                HashMap userFonts = FontManager.userFonts();

                if (userFonts != null)
                {
                    Log.d(LOG_TAG, userFonts.size() + " user font(s) loaded");
                }
                else
                {
                    Log.d(LOG_TAG, "No user fonts");
                }

                // change default font if need
                TextSegment.setDefaultFontName("Roboto Regular");

                // Roboto Regular stays the default unless it can't be found and plain Roboto can;
                // if neither is found the default remains Roboto Regular.
                if (FontManager.findAccurateFont("Roboto Regular") == null &&
                        FontManager.findAccurateFont("Roboto") != null)
                {
                    TextSegment.setDefaultFontName("Roboto");
                }

                Log.d(LOG_TAG, "Default font is " + TextSegment.getDefaultFontName());

                // load user behaviour data
                UserHabits.getInstance(LaunchActivity.this);

                // load emojis below api 23
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    EmojiManager.loadEmojis(LaunchActivity.this);
                }

                // wait if needed
                long prepareConsumeTime = System.currentTimeMillis() - prepareBeginTime;
                // Pads the worker to SHOW_TIME_MIN: preparation taking 120 ms sleeps 380 ms, one
                // taking 700 ms doesn't sleep. An interrupted sleep is printed and the launch goes
                // on.
                if (prepareConsumeTime < SHOW_TIME_MIN)
                {
                    try
                    {
                        Thread.sleep(SHOW_TIME_MIN - prepareConsumeTime);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Starting activities and finishing must happen on the main thread, so the last
                // step is posted there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only a fresh creation opens ProjectActivity; a recreated instance just
                        // closes.
                        if (newLaunch)
                        {
                            Intent intent = new Intent(LaunchActivity.this, ProjectActivity.class);
                            startActivity(intent);
                        }

                        // Finishes in every case, with a fade instead of the default transition.
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }
        }).start();
    }

    private void _requestWriteExternalStoragePermission()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // show translucent bars in android 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // API 19 and later get a translucent status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 通知栏
        }
        else
        {
            // Older versions go fullscreen instead and let the window extend beyond the screen
            // limits.
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // 状态栏
            getWindow().setAttributes(winParams);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // init controls
        progressBar = (ProgressBar) findViewById(R.id.progressbar_id);

        // save anyway
        newLaunch = (savedInstanceState == null);

        // app launch times; a launch counts once the preparation starts, so a denied first launch
        // stays the first
        launch = Util.getAppLaunchTime(LaunchActivity.this, false) + 1;

        // show progress wheel
        if (launch == 1)
        {
            // Shown only on the first launch, which also does the example copy.
            progressBar.setVisibility(View.VISIBLE);
        }

        // With permission already held, preparation waits SHOW_TIME_MIN on the main thread first,
        // so together with the worker's own minimum the screen shows for at least about a second;
        // otherwise work resumes in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    _prepareForLaunchFinish();
                }
            }, SHOW_TIME_MIN);
        }
        else
        {
            _requestWriteExternalStoragePermission();
        }

        Log.d(LOG_TAG, "Device: " + Util.toUpperCaseFirstOne(Build.MANUFACTURER) + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT + ", Android " + Build.VERSION.RELEASE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // Needs exactly one result and that it is granted; an empty array, as when the
                // request is interrupted, counts as a denial and closes the launch screen without
                // preparing.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    _prepareForLaunchFinish();
                }
                else
                {
                    Log.e(LOG_TAG, "User denied permission to write external storage");
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    finish();
                }

                break;
            }
        }
    }
}
