/*
 * Records every native callback as one string in a single static list, so a test can compare the
 * whole sequence with one assertEquals. Each shadow method only forwards its name and arguments to
 * keep. Nothing here ever empties the list, so tests clear it before they run.
 */
package com.mirelia.android.qt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: stand-in of the Qt host's native side. Under the JVM the native methods of
 * JniMessenger, AppNotifier and IABNotifier have no library, so these Robolectric shadows take
 * their place (a test names them in @Config(shadows = ...)). Each call is kept in calls as
 * "method(value, value)", in the order it arrived.
 */
public class QtHost {
    public static final List<String> calls = new ArrayList<>();

    /**
     * For example, keep("returnFromInputDialog", 1, "Trip to Hue") gives "returnFromInputDialog(1,
     * Trip to Hue)". An empty string leaves nothing after the comma, giving "(0, )", a null value
     * prints as "null", and a call with no values gives "method()".
     */
    static void keep(String method, Object... values) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < values.length; i++) {
            call.append(i > 0 ? ", " : "").append(values[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implements(JniMessenger.class)
    public static class Messenger {
        @Implementation
        protected static void returnFromInputDialog(int requestCode, String response) {
            keep("returnFromInputDialog", requestCode, response);
        }

        @Implementation
        protected static void returnFromMessageDialog(int requestCode) {
            keep("returnFromMessageDialog", requestCode);
        }

        @Implementation
        protected static void returnFromCameraPhoto(int requestCode, String path) {
            keep("returnFromCameraPhoto", requestCode, path);
        }

        @Implementation
        protected static void returnFromCameraVideo(int requestCode, String path) {
            keep("returnFromCameraVideo", requestCode, path);
        }

        @Implementation
        protected static void returnFromSendEmail(int response) {
            keep("returnFromSendEmail", response);
        }
    }

    @Implements(AppNotifier.class)
    public static class Notifier {
        @Implementation
        protected static void notifyOpenContentUri(String uri_str) {
            keep("notifyOpenContentUri", uri_str);
        }
    }

    @Implements(IABNotifier.class)
    public static class Billing {
        @Implementation
        protected static void notifyQueryProductInfoResult(int rc, String info) {
            keep("notifyQueryProductInfoResult", rc, info);
        }

        @Implementation
        protected static void notifyPurchaseProductResult(int rc, String info) {
            keep("notifyPurchaseProductResult", rc, info);
        }

        @Implementation
        protected static void notifyVerifyPurchaseResult(int rc, String info) {
            keep("notifyVerifyPurchaseResult", rc, info);
        }

        @Implementation
        protected static void notifyRestorePurchaseResult(int rc, String info) {
            keep("notifyRestorePurchaseResult", rc, info);
        }
    }
}
