/*
 * Callback that receives an open Camera and returns a value computed from it.
 */
package com.cytenex.nowpikNative;

import android.hardware.Camera;

interface CameraHolder<T> {
	public T run(Camera camera);
}
