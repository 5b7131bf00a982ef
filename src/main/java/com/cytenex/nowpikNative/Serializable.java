/*
 * Contract for objects that convert themselves to and from a JSONObject.
 */
package com.cytenex.nowpikNative;

import org.json.JSONObject;

public interface Serializable {
	public JSONObject serialize();
	public void unserialize(JSONObject obj);	
}
