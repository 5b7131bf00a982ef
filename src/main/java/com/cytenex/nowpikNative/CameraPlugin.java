/*
 * Wraps the camera of the openFrameworks video grabber to check for and toggle torch flash and to
 * pick preview and video sizes. getCamera(CameraHolder) lends a Camera to a callback: the
 * grabber's camera when it has one, otherwise a camera opened with deviceId and released
 * afterwards. getPreviewSize calls getVideoSize inside its own callback, so the nested calls share
 * one camera through tmpCamera.
 */
package com.cytenex.nowpikNative;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import cc.openframeworks.OFAndroidVideoGrabber;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPlugin {
	
	private static final String TAG = "CameraPlugin";
	OFAndroidVideoGrabber videoGrabber;
	
	int refid;
	private int deviceId = 0;
	private Camera tmpCamera;
	
	CameraPlugin(int cRefId) {
		refid = cRefId;
	}
	
	void updateDeviceId(int _deviceId) {
		deviceId = _deviceId;
	}

	void setVideoGrabber(OFAndroidVideoGrabber grabber) {
		videoGrabber = grabber;
	}

	/**
	 * Dereferences videoGrabber, so setVideoGrabber must be called before this or any flash
	 * method.
	 */
	Camera getCamera() {
		return videoGrabber.getCamera();
	}

	/**
	 * The outer call sets allocatedCamera and fills tmpCamera. A nested call finds tmpCamera
	 * already set, reuses it, and leaves the release and the reset to the outer call. For example,
	 * getPreviewSize followed by getVideoSize opens at most one camera. grabbedCamera is true only
	 * when the grabber had no camera and Camera.open was used.
	 */
	public <T> T getCamera(CameraHolder<T> cameraHolder) {
		boolean grabbedCamera = false;
		boolean allocatedCamera = false;
		if(tmpCamera == null) {
			allocatedCamera = true;
			tmpCamera = getCamera();
		}
		if(tmpCamera == null) {
			grabbedCamera = true;
			tmpCamera = Camera.open(deviceId);
		}
		T val =  cameraHolder.run(tmpCamera);
		if(grabbedCamera) {
			tmpCamera.release();
		}
		if(allocatedCamera) {
			tmpCamera = null;
		}
		return val;
	}
	

	
	boolean getSupportsFlash() {
		Camera camera = getCamera();
		Parameters p = camera.getParameters();
		List<String> flashModes = p.getSupportedFlashModes(); 
		// A null list means the camera reports no flash modes, and that is treated the same as
		// having no torch.
		if (flashModes != null) {
			return flashModes.contains(Parameters.FLASH_MODE_TORCH);
		}
		else {
			return false;
		}
	}

	void setEnableFlash(boolean val) {
		Camera camera = getCamera();
		Parameters p = camera.getParameters();
		String mode = val ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
		// setParameters runs only when the mode actually changes, so repeated calls with the same
		// value skip the call.
		if(!p.getFlashMode().equals(mode)) {
			p.setFlashMode(mode);
			camera.setParameters(p);
		}
	}
	
	/**
	 * Sorts desiredSizes in place, so the caller's list is reordered, and returns its first
	 * element. For a 1920x1080 target (aspect about 1.778), 1280x720 has delta 0 and falls in band
	 * 0. 640x480 (aspect about 1.333) has delta 0.444 and falls in band 2. So 1280x720 comes
	 * first. A null list returns optimalSize unchanged, and an empty list makes get(0) throw.
	 */
	static Camera.Size getComparableSize(final Camera.Size optimalSize, List<Camera.Size> desiredSizes) {
		
		final float optimalAspect = (float)optimalSize.width / (float)optimalSize.height;
		final int optimalArea = optimalSize.width * optimalSize.height;

		if (desiredSizes == null) {
			return optimalSize;
		}

		/*
		 * Find size with aspect ratio closest to our goal, area closest as last resort
		 * Sorted with better elements appearing earlier
		 */
		Collections.sort(desiredSizes, new Comparator<Camera.Size>() {
			public int compare(Camera.Size a, Camera.Size b) {
				float aAspect = (float)a.width / (float)a.height;
				float bAspect = (float)b.width / (float)b.height;
				float aAspectDelta = Math.abs(aAspect - optimalAspect);
				float bAspectDelta = Math.abs(bAspect - optimalAspect);

				int aArea = (a.width * a.height);
				int bArea = (b.width * b.height);

				// test equal aspect within error delta based on our target: deltas in the same
				// 0.15 wide band count as equal, which keeps the order transitive
				int aAspectBand = (int) (aAspectDelta / 0.15f);
				int bAspectBand = (int) (bAspectDelta / 0.15f);
				if (aAspectBand == bAspectBand){
					// pick by closest area
					int aAreaDelta = aArea - optimalArea;
					int bAreaDelta = bArea - optimalArea;
					// Within one band, the size whose area is closest to the target's area sorts
					// first.
					return Math.abs(aAreaDelta) - Math.abs(bAreaDelta);
				} else {
					return aAspectBand < bAspectBand ? -1 : 1;
				}
			}
		});

		return desiredSizes.get(0);

	}

	
	Camera.Size getPreviewSize() {
		return getCamera(new CameraHolder<Camera.Size>() {
			@Override
			public Camera.Size run(Camera camera) {
				// Picks the supported video size closest to 1920x1080 first, then the preview size
				// closest to that video size, so the preview follows the video's aspect.
				final Size idealSize = getVideoSize(camera.new Size(1920, 1080));
				return getComparableSize(idealSize, camera.getParameters().getSupportedPreviewSizes());
			}
		});
	}
	
	Camera.Size getVideoSize(Camera.Size optimalSize) {
		return getCamera(new CameraHolder<Camera.Size>() {
			@Override
			public Camera.Size run(Camera camera) {
				// When the camera lists no separate video sizes (null), the requested size is
				// returned as is.
				return getComparableSize(optimalSize, camera.getParameters().getSupportedVideoSizes());
			}
		});
	}
	
}
