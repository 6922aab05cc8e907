/*
 * Declares a native callback that hands a content URI string from Java to native code.
 */
package com.mirelia.android.qt;

public class AppNotifier {
	public static native void notifyOpenContentUri(String uri_str) ;
}
