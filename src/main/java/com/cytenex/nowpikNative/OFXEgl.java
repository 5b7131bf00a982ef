/*
 * Builds an EglCore that shares the EGL context current on the calling thread, stores it in the
 * static field and returns it. Any failure is rethrown as a RuntimeException.
 */
package com.cytenex.nowpikNative;

import android.opengl.EGL14;

import com.android.grafika.gles.EglCore;

public class OFXEgl {

	public static EglCore eglCore;
	
	public static EglCore Get() {
	    try {
	        // recordable, try GLES3
	        int flags = 3;
	        eglCore = new EglCore(EGL14.eglGetCurrentContext(), flags);

	        return eglCore;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    }
	}

	public static void RestoreSurface() {
	}
	
}
