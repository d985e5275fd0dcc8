/*
 * Loads the native WebP base library from a given directory, and skips the load once it has
 * succeeded.
 */
package com.tencent.smtt.webp;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class WebpLoader {
	
	private static WebpLoader sInstance;
	
	private static boolean sLibLoaded = false;
	private static boolean sFlag = false;
	
	public static void loadWebpLibrary(Context context,String libPath) {
		// After a failed load the flag stays false, so a later call tries again.
		if (sLibLoaded) return;
		
		try {
				System.load(libPath + File.separator + "libwebp_base.so");
				
				sLibLoaded = true;
			
		}//try
		catch (UnsatisfiedLinkError error){
			Log.e("[image]", "Load WebP Library Error...: libwebp.java - loadWepLibraryIfNeed()");
		}
	}
}
