/*
 * Records a GL texture into a file and takes single-frame photos. The isRecording flag makes
 * repeated start or stop calls no-ops, and onFrame forwards frames to the recorder only while
 * recording is active.
 */
package com.cytenex.nowpikNative;

import java.io.File;

public class FboRecorder {

	protected boolean isRecording;
	protected int refId;
	protected VideoRecorder recorder;
	
	public FboRecorder(int id) {
		refId = id;
	}
	
	/**
	 * Each photo builds a new TakePhoto, and no reference to it is kept.
	 */
	void takePhoto(int textureId, int eglContextId, int width, int height, String outputFile) {
		new TakePhoto(textureId, eglContextId, width, height, new File(outputFile));
	}
	
	void startRecording(int textureId, int eglContextId, int width, int height, String outputFile) {
		if(!isRecording) {
			isRecording = true;
			recorder = new VideoRecorder(textureId, eglContextId, width, height, new File(outputFile));
			recorder.startRecording();
		}
	}

	void onFrame() {
		if(isRecording) {
			recorder.doFrame();
		}
	}
	
	void stopRecording() {
		if(isRecording) {
			isRecording = false;
			recorder.stopRecording();
		}
	}
	
}
