/*
 * Holds a single Context in a static field shared across the process; the last setContext call
 * wins.
 */
package com.cytenex.nowpikNative;

import android.content.Context;

public class ContextHolder {

	protected static Context context;

	public static Context getContext() {
		return context;
	}
	
	public static void setContext(Context c) {
		context = c;
	}
	
}
