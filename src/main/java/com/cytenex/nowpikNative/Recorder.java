package com.cytenex.nowpikNative;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;

import com.android.grafika.MiscUtils;
import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encode a movie from frames rendered from an FBO texture using EGL.
 * <p>
 * The output is a .mp4 file.
 */
public class Recorder implements Choreographer.FrameCallback {
    private static final String TAG = "Recorder";
    private RenderThread mRenderThread;
	private static Logger log = Logger.getLogger("Recorder");
    
    /**
     * Constructor.  Creates objects needed for output.
     * <p>
     * Point the output at a File.
     *
     * @param outputFile File to receive output.
     * @param activity The Activity that is using this (needed for Choreographer).
     */
    public Recorder(int fbo, int eglContextOF, int windowWidth, int windowHeight, File outputFile, Activity activity) {

    	// EGLContext has no public constructor, so the native handle, passed in as an int and
    	// widened to long, is wrapped through its declared long constructor.
    	EGLContext eglContext = null;
    	try {
	    	Constructor<EGLContext> ctor = EGLContext.class.getDeclaredConstructor(new Class[] { Long.TYPE });
	    	ctor.setAccessible(true);
	    	eglContext = ctor.newInstance(eglContextOF);
	    } catch (Exception e) {
	    	throw new RuntimeException(e);
	    }
    	
        // Start up the Render thread.  It takes a while to prepare the various components
        // and configure the GLES state, so we do it in a separate thread.  However, we have
        // to wait until the components have been configured so that GL requests from the
        // Choreographer thread don't arrive prematurely.  So we need a synchronization object.
        mRenderThread = new RenderThread(fbo, eglContext, windowWidth, windowHeight, outputFile,
                MiscUtils.getDisplayRefreshNsec(activity));
        mRenderThread.setName("RecordFBO GL render");
        mRenderThread.start();
        mRenderThread.waitUntilReady();

        // Receive frame callbacks, which are forwarded to the render thread.
        Choreographer.getInstance().postFrameCallback(this);
    }
    
    /**
     * Callback for Choreographer events.  Forwards each frame to the render thread.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        // Re-posting before sending keeps the callback chain alive. If the handler is null, the
        // chain stops.
        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            // Set up the next frame notification, then tell the render thread to handle the
            // current frame.
            Choreographer.getInstance().postFrameCallback(this);
            rh.sendDoFrame(frameTimeNanos);
        }
    }
    
    /**
     * Tells the render thread to start recording.
     */
    public void startRecording() {
    	RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            rh.sendStartRecording();
        }
    }
    
    public void stopRecording() {
    	RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            rh.sendShutdown();
        }      
    }
    /**
     * Thread that owns the encoder surface and the GL resources needed to feed it.
     * <p>
     * Object is created on the render thread, and handlers are invoked on that thread.
     */
    private static class RenderThread extends Thread {
    	private static final String TAG = "RenderThread";
    	
    	private Rect mVideoRect;
        
    	private long mRefreshPeriodNanos;
    	private boolean mRecordedPrevious;
    	
    	// Used to wait for the thread to start.
        private Object mStartLock = new Object();
        private boolean mReady = false;

        private volatile RenderHandler mHandler;

        private int mOffscreenTexture;
                
        private File mOutputFile;
        private EglCore mEglCore;

        private FullFrameRect mFullScreen;
        private long mPrevTimeNanos;
        private final float[] mIdentityMatrix;
        private WindowSurface mInputWindowSurface;
        private boolean mRecordingEnabled;
        private int mDroppedFrames;
        private boolean mPreviousWasDropped;
        private int mRecordMethod;
        private MediaRecorder recorder;
    	EGLContext mContext;

		private int windowWidth;
		private int windowHeight;

        public RenderThread(int textureId, EGLContext sharedEglContext, int windowWidth, int windowHeight, 
        		File outputFile, long refreshPeriodNanos) {
        	this.windowWidth = windowWidth;
        	this.windowHeight = windowHeight;
        	mContext = sharedEglContext;
            mOutputFile = outputFile;
            mRefreshPeriodNanos = refreshPeriodNanos;        	
        	mIdentityMatrix = new float[16];
        	Matrix.setIdentityM(mIdentityMatrix, 0);
        	
        	// Flip vertically
        	Matrix.translateM(mIdentityMatrix, 0, 0, 1, 0);
        	Matrix.scaleM(mIdentityMatrix, 0, 1, -1, 1);

        	for(int i = 0; i < 16; i++) {
        		System.out.println("[" + i + "] " + mIdentityMatrix[i]);
        	}
        	
            mOffscreenTexture = textureId;
            mVideoRect = new Rect();
        }
        
        /**
         * Thread entry point.
         */
        @Override
        public void run() {
            // The Looper must exist before the handler is created, because the Handler binds to
            // this thread's looper.
            Looper.prepare();
            mHandler = new RenderHandler(this);
            // recordable, try GLES3
            mEglCore = new EglCore(mContext, 3);
            
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();    // signal waitUntilReady()
            }

            // Blocks until shutdown() quits the looper. After that, GL state is released before
            // the EglCore itself.
            Looper.loop();

			log.log(Level.INFO, "looper quit");
            // No handler is handed out once the looper is gone, so the frame callbacks end.
            mHandler = null;

            releaseGl();
            mEglCore.release();

            synchronized (mStartLock) {
                mReady = false;
            }
        }
        
        /**
         * Waits until the render thread is ready to receive messages.
         * <p>
         * Call from non-render thread.
         */
        public void waitUntilReady() {
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }
        
        /**
         * Shuts everything down.
         */
        private void shutdown() {
            Recorder.log.log(Level.INFO, "shutdown");
            try {
                stopRecording();
            } catch (RuntimeException e) {
                Recorder.log.log(Level.SEVERE, "Stopping the recorder failed", e);
            }
    		// stopRecording runs first, so the recorder is finished before the loop ends and GL
    		// teardown begins.
    		Looper.myLooper().quit();
        }
        
        /**
         * Returns the render handler used to send messages to the render thread.
         */
        public RenderHandler getHandler() {
            return mHandler;
        }
        
        
        /**
         * Releases GL state.
         */
        private void releaseGl() {
            GlUtil.checkGlError("releaseGl start");
            if (mOffscreenTexture > 0) {
                mOffscreenTexture = -1;
            }
            if (mFullScreen != null) {
                mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
                mFullScreen = null;             //  to be destroyed
            }
            GlUtil.checkGlError("releaseGl done");

            // Unbinds the context before mEglCore.release() is called in run().
            mEglCore.makeNothingCurrent();
        }
        
        /**
         * Runs on the render thread. The GL window surface is created on the shared EGL core here.
         */
        private void startRecording() {        	
            Recorder.log.log(Level.INFO, "starting to record");

            // Encoder dimensions must be even
            if(windowWidth % 2 != 0) {
            	// For example, an odd size of 1081 becomes 1080.
            	windowWidth--;
            }
            
            if(windowHeight % 2 != 0) {
            	windowHeight--;
            }
            
            final int VIDEO_WIDTH = windowWidth;
            final int VIDEO_HEIGHT = windowHeight;

            int offX = 0;
            int offY = 0;

            // The offsets are zero, so the viewport covers the whole encoder frame.
            mVideoRect.set(offX, offY, offX + VIDEO_WIDTH, offY + VIDEO_HEIGHT);
            
            Recorder.log.log(Level.INFO, "Adjusting window " + windowWidth + "x" + windowHeight + " to +" + offX + ",+" + offY + " " + mVideoRect.width() + "x" + mVideoRect.height());
            
            // Configure the MediaRecorder.
            mRecordingEnabled = true;
            recorder = new MediaRecorder();
            
            // MediaRecorder requires this order: sources before the output format, size and
            // encoders after it, and prepare() before start().
            recorder.setVideoEncodingBitRate(5000000);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            recorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);

            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(mOutputFile.getAbsolutePath());
            
            try {
				recorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
            // The frames are drawn into MediaRecorder's own input surface, which exists once it is prepared.
            mInputWindowSurface = new WindowSurface(mEglCore, recorder.getSurface(), true);
            recorder.start();
        }
        
        /**
         * Does nothing unless startRecording has run. The finally block always resets and releases
         * the recorder, even when stop() throws.
         */
        private void stopRecording() {
            if (recorder == null) {
                return;
            }
			try {
				recorder.stop();	
				if(mInputWindowSurface != null) {
					mInputWindowSurface.release();
					mInputWindowSurface = null;
				}				
            }
            catch(Exception ex) {
            	throw new RuntimeException(ex);
            	
            }
            finally {
                recorder.reset();
                recorder.release();
                recorder = null;
            }

        }
        
        /**
         * Handles a frame of video data.
         *
         * @param timestampNanos Presentation time, as reported by Choreographer.
         */
        private void doFrame(long timestampNanos) {
            update(timestampNanos);
            
            // With recording on, alternate frames are drawn. A 60 Hz display therefore yields
            // about 30 encoded frames per second.
            if (mRecordingEnabled) {
            	// Only every other frame is recorded.
            	if(!mRecordedPrevious) {
                    mRecordedPrevious = true;
	            	mInputWindowSurface.makeCurrent();
	
	            	if (mFullScreen == null) {
	                    Texture2dProgram program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
	                    mFullScreen = new FullFrameRect(program);
	                }
	
	            	GLES20.glClearColor(0, 0, 0, 1);
	            	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	            	
	            	GLES20.glViewport(mVideoRect.left, mVideoRect.top, mVideoRect.width(), mVideoRect.height());
	            	
					mFullScreen.drawFrame(mOffscreenTexture, mIdentityMatrix);
					// The encoder timestamps follow Choreographer's frame time, not the time of
					// drawing.
					mInputWindowSurface.setPresentationTime(timestampNanos);
					mInputWindowSurface.swapBuffers();
					
                } else {
                	mRecordedPrevious = false;
                }
            }
            
            mPreviousWasDropped = false;
        }

        /**
         * Tracks frame timestamps and logs gaps of more than a second between frames.
         */
        private void update(long timeStampNanos) {
            // A zero value marks the first frame, which has no interval to check.
            if (mPrevTimeNanos != 0) {
                long intervalNanos = timeStampNanos - mPrevTimeNanos;
                if (intervalNanos > 1000000000L) {
                    log.log(Level.INFO, "Time delta too large: " + (intervalNanos / 1000000000.0) + " sec");
                }
            }
            mPrevTimeNanos = timeStampNanos;
        }        
        
    }
    
    /**
     * Handler for RenderThread.  Used for messages sent from the UI thread to the render thread.
     * <p>
     * The object is created on the render thread, and the various "send" methods are called
     * from the UI thread.
     */
    private static class RenderHandler extends Handler {
        private static final int MSG_DO_FRAME = 2;
        private static final int MSG_START_RECORDING = 3;
        private static final int MSG_SHUTDOWN = 5;

        // This shouldn't need to be a weak ref, since we'll go away when the Looper quits,
        // but no real harm in it.
        private WeakReference<RenderThread> mWeakRenderThread;
        /**
         * Once shutdown is requested, further frames are not queued. Messages already queued are
         * still handled in order, before the shutdown message.
         */
        private boolean stopping = false;
        
        /**
         * Call from render thread.
         */
        public RenderHandler(RenderThread rt) {
            mWeakRenderThread = new WeakReference<RenderThread>(rt);
        }

        
        /**
         * Sends the "do frame" message, unless shutting down.
         * <p>
         * Call from UI thread.
         */
        public void sendDoFrame(long timestampNanos) {
        	if(!stopping) {
	            // Message args are 32-bit ints, so the 64-bit timestamp is split into a high word
	            // and a low word.
	            sendMessage(obtainMessage(MSG_DO_FRAME,
	                    (int) (timestampNanos >> 32), (int) timestampNanos));
            }
        }

        /**
         * Sends the "start recording" message.
         * <p>
         * Call from UI thread.
         */
        public void sendStartRecording() {
        	// Clears the stop flag so that frames flow again for a new recording.
        	stopping = false;
        	sendMessage(obtainMessage(MSG_START_RECORDING));
        }
        
        /**
         * Sends the shutdown message, which tells the handler thread to stop.
         * <p>
         * Call from UI thread.
         */
        public void sendShutdown() {
            stopping = true;
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

		@Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            
            RenderThread renderThread = mWeakRenderThread.get();
            if (renderThread == null) {
                log.log(Level.WARNING, "RenderHandler.handleMessage: weak ref is null");
                return;
            }
            
            switch (what) {
                case MSG_DO_FRAME:
                    // The low word is masked so that it does not sign-extend. Without the mask, a
                    // low word of 0x80000000 would set every high bit.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    renderThread.doFrame(timestamp);
                    break;
                case MSG_START_RECORDING:
                    renderThread.startRecording();
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }
}
