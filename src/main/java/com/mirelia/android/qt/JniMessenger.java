/*
 * Native methods that return results to native code: input and message dialog outcomes, camera
 * photo and video paths keyed by request code, and an email-sending response.
 */
package com.mirelia.android.qt;

public class JniMessenger {
		
	public static native void returnFromInputDialog(int requestCode, String response) ;
	
	public static native void returnFromMessageDialog(int requestCode) ;
	
	public static native void returnFromCameraPhoto(int requestCode, String path) ;
	
	public static native void returnFromCameraVideo(int requestCode, String path) ;
	
	public static native void returnFromSendEmail(int response) ;
}
