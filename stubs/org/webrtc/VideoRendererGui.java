package org.webrtc;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  The GL renderer: it takes the surface and keeps
 * each renderer's place on it, but draws nothing, as this host has no GL.
 */
public class VideoRendererGui implements GLSurfaceView.Renderer {

	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
	}

	/** One renderer's place on the surface, in percent. */
	public static class Placement implements VideoRenderer.Callbacks {
		public int x, y, width, height;
		public ScalingType scalingType;
	}

	/** Takes the surface; the callback runs once it is ready. */
	public static void setView(GLSurfaceView surface, Runnable ready) {
		// Runs the callback at once, unlike the real class, which waits for the GL surface.
		surface.setRenderer(new VideoRendererGui());
		ready.run();
	}

	public static EGLContext getEGLContext() {
		return null;
	}

	public static VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
		Placement placement = new Placement();
		update(placement, x, y, width, height, scalingType);
		return placement;
	}

	public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height, ScalingType scalingType) {
		Placement placement = (Placement) renderer;
		placement.x = x;
		placement.y = y;
		placement.width = width;
		placement.height = height;
		placement.scalingType = scalingType;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
