/*
 * Native callbacks that report product query, purchase, purchase verification and restore results,
 * each as an integer code plus an information string.
 */
package com.mirelia.android.qt;

public class IABNotifier {
	
	public static native void notifyQueryProductInfoResult(int rc, String info) ;
	
	public static native void notifyPurchaseProductResult(int rc, String info) ;
	
	public static native void notifyVerifyPurchaseResult(int rc, String info) ;

	public static native void notifyRestorePurchaseResult(int rc, String info) ;
}
