/*
 * Holds a method name and an arbitrary data object in public fields; either may be null.
 */
package com.cytenex.wtf;

public class Loggable {
	public String method = null;
	public Object data = null;
	
	public Loggable(String method, Object data) {
		this.method = method;
		this.data = data;
	}
}
