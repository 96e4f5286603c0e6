/*
 * Hosts an OpenGL ES 2.0 surface whose pictures come from MainActivity.drawFrame and native GLES
 * routines. Frames are drawn only on request: renderFrame queues at most one pending frame, and
 * the GLRenderer clears that flag on the GL thread before drawing. Surface creation calls
 * jniInitGLES. A size change calls jniResizeGLES and then places the picture with the rectangle
 * that setDisplayRect gave for the current orientation.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

class GLESView extends GLSurfaceView
  {
  private MainActivity activity;
  private Rect landscapeRect, portraitRect;
  private int pendingState;
  /**
   * Written by the caller's thread and by the GL thread, hence volatile.
   */
  private volatile boolean renderRequested;
  
  private static native void jniInitGLES();
  private static native void jniResizeGLES(int width, int height);
  private static native void jniMoveGLES(int x, int y, int width, int height);
  
  private class GLRenderer implements GLSurfaceView.Renderer
    {
    public void onDrawFrame(GL10 gl)
      {
      // Cleared before drawing, so a request made while this frame draws gets a frame of its own.
      renderRequested = false;
      pendingState = activity.drawFrame(null, false, false);
      }

    public void onSurfaceChanged(GL10 gl, int width, int height)
      {
      pendingState = 0;
      jniResizeGLES(width, height);
      // Equal width and height count as landscape; when no rectangle has been set, zeros are
      // passed to jniMoveGLES.
      Rect r = (width >= height) ? landscapeRect : portraitRect;
      if (r != null)
        jniMoveGLES(r.left, r.top, r.width(), r.height());
      else
        jniMoveGLES(0, 0, 0, 0);
      }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
      {
      pendingState = 0;
      jniInitGLES();
      }
    }

  /**
   * Returning false leaves keys to other handlers; the view is also made unfocusable in the
   * constructor.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    return false;
    }

  public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    return false;
    }
  
  public GLESView(MainActivity activity)
    {
    super(activity);
    
    this.activity = activity;
    landscapeRect = null;
    portraitRect = null;
    pendingState = 0;
    renderRequested = false;
    
    setEGLContextClientVersion(2);
    // The false argument requests a configuration without a depth buffer.
    setEGLConfigChooser(false);
    setRenderer(new GLRenderer());
    setRenderMode(RENDERMODE_WHEN_DIRTY);
    
    setFocusable(false);
    setFocusableInTouchMode(false);
    }

  public void setDisplayRect(Rect rect, boolean portrait)
    {
    if (portrait)
      portraitRect = rect;
    else
      landscapeRect = rect;
    }
  
  /**
   * A call made while a requested frame has not yet started drawing is dropped; otherwise the
   * caller waits in eglWaitGL after requesting the frame.
   */
  public void renderFrame()
    {
    if (!renderRequested)
      {
      renderRequested = true;
      requestRender();
      ((EGL10) EGLContext.getEGL()).eglWaitGL();
      }
    }  
  }
