/*
 * Draws emulator frames onto a SurfaceView. drawFrame renders the MainActivity's current frame
 * into an RGB_565 bitmap the size of the surface, and redraw copies the changed area of that
 * bitmap to the locked surface canvas. setFrame can limit the frame area separately for each
 * orientation and also passes it to native code. The same methods update idleCounter and the
 * activity's licenseStatus according to the activity's license checker fields, and call
 * requestExit or finish once these pass fixed limits.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfView extends SurfaceView implements SurfaceHolder.Callback
{
  /**
   * drawFrame raises this on each call while all three checker fields are null, and the delayed
   * check raises it by 90. Above 15, drawFrame calls requestExit.
   */
  public int idleCounter;

  private MainActivity activity;
  private SurfaceHolder holder;
  private int lastSize;
  private Rect frameRect;
  private Bitmap buffer;
  private int redrawCount;
  private int surfaceWidth, surfaceHeight;
  /**
   * Frame areas for each orientation, already rounded by setFrame; null means the whole buffer is
   * used.
   */
  private Rect portraitRect, landscapeRect;
  private float scaleX, scaleY;
  private boolean scaled;

  public SurfView(final MainActivity mainActivity)
  {
    super(mainActivity);
    activity = mainActivity;
    holder = getHolder();
    idleCounter = 0;
    buffer = null;
    lastSize = 0;
    frameRect = null;
    redrawCount = 0;
    surfaceHeight = surfaceWidth = 0;
    landscapeRect = portraitRect = null;
    scaleX = scaleY = 1.0f;
    scaled = false;

    Handler handler = new Handler();

    // Thirty seconds after construction, a pending licenseCheckerNew moves to licenseCheckerOne
    // and is started. If none is pending and neither other checker exists, idleCounter jumps by
    // 90, past the limit of 15.
    handler.postDelayed(new Runnable()
    {
      public void run()
      {
        if (activity.licenseCheckerNew != null)
        {
          activity.licenseCheckerOne = activity.licenseCheckerNew;
          activity.licenseCheckerNew = null;
          activity.licenseCheckerOne.f(activity);
        }
        else if (activity.licenseCheckerTwo == null)
          idleCounter += (activity.licenseCheckerOne == null) ? 90 : 0;
      }
    }, 30000);

    holder.addCallback(this);
    setFocusable(false);
    setFocusableInTouchMode(false);
  }

  public synchronized int drawFrame(Canvas canvas)
  {
    boolean forced = true;

    if (activity.licenseCheckerTwo == null && activity.licenseCheckerNew == null && activity.licenseCheckerOne == null)
      idleCounter++;

    // Rebuilds the buffer whenever the surface size has changed or the buffer was released, clears
    // it to black, and re-applies the frame area for the new orientation. forced then stays true,
    // and lastSize is reset so redraw recomputes frameRect.
    if ((buffer == null) || (surfaceWidth != buffer.getWidth()) || (surfaceHeight != buffer.getHeight()))
    {
      if (buffer != null)
      {
        buffer.recycle();
        buffer = null;
      }
      if ((surfaceWidth > 0) && (surfaceHeight > 0))
        try {
          buffer = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
          buffer.eraseColor(0xFF000000);
        } catch (Exception e) { buffer = null; }
      setFrame((surfaceWidth >= surfaceHeight) ? landscapeRect : portraitRect, surfaceWidth < surfaceHeight);
      lastSize = 0;
    }
    else
      forced = false;

    int r = 0;

    if (buffer != null)
      r = activity.drawFrame(buffer, false, forced);
    // The same promotion as in the constructor, but into licenseCheckerTwo.
    if (activity.licenseCheckerNew != null)
    {
      activity.licenseCheckerTwo = activity.licenseCheckerNew;
      activity.licenseCheckerNew = null;
      activity.licenseCheckerTwo.f(activity);
    }
    if (r != 0 && canvas != null)
      canvas.drawBitmap(buffer, 0, 0, null);

    if (idleCounter > 15)
      activity.requestExit();

    return r;
  }

  public synchronized void setFrame(Rect rect, boolean portrait)
  {
    if (rect != null)
    {
      // Clearing the low four bits rounds each coordinate down to a multiple of 16; for example,
      // (17,35,330,250) becomes (16,32,320,240). An area with a negative origin or no size after
      // rounding is dropped.
      Rect newRect = new Rect(rect.left & 0xFFFFFFF0, rect.top & 0xFFFFFFF0, rect.right & 0xFFFFFFF0, rect.bottom & 0xFFFFFFF0);

      if (newRect.left >= 0 && newRect.top >= 0 && newRect.width() > 0 && newRect.height() > 0)
        rect = newRect;
      else
        rect = null;
    }
    if (portrait)
      portraitRect = rect;
    else
      landscapeRect = rect;
    // Forces three full redraws so that borders left by the previous area are cleared.
    redrawCount = 3;
    // Native code receives only the area for the current orientation; (0,0,0,0) tells it there is
    // none.
    if ((surfaceWidth < surfaceHeight) == portrait)
    {
      if (rect != null)
        activity.jniSetFrame(rect.left, rect.top, rect.width(), rect.height());
      else
        activity.jniSetFrame(0, 0, 0, 0);
    }
  }

  public synchronized void redraw()
  {
    MainActivity activity = this.activity;
    // Normally 73-56 leaves 17. Once licenseStatus exceeds 147, 50-56 gives -6, and an idleCounter
    // above 119 subtracts 128 instead. A negative result finishes the activity.
    int maxCounter = 73;

    if (activity.licenseStatus > 147)
      maxCounter = 50;
    maxCounter -= (idleCounter > 119) ? 128 : 56;

    if (maxCounter < 0)
      activity.finish();

    int r = drawFrame(null);
    if (r == 0)
      return;

    int winWidth = surfaceWidth, winHeight = surfaceHeight;
    Rect r2 = (winWidth >= winHeight) ? landscapeRect : portraitRect;

    // frameRect is recomputed only when the packed size changes.
    if (r != lastSize)
    {
      // Low 16 bits hold the frame width, the upper bits its height.
      int w = 0xFFFF & r, h = r >> 16, l, t;

      if (r2 != null)
      {
        l = r2.left + ((r2.width() - w) >> 1);
        t = r2.top + ((r2.height() - h) >> 1);
      }
      else
      {
        l = (winWidth - w) >> 1;
        // Without an area, the frame is centered horizontally. In portrait it is centered
        // vertically within a band scaled to the screen width; in landscape it is centered within
        // the full height. For example, portrait 1080x1920 with a 256x192 frame gives l=412 and
        // t=(810-192)/2=309.
        t = (((winWidth < winHeight) ? (winWidth * h / w) : winHeight) - h) >> 1;
      }

      frameRect = new Rect(l, t, l + w, t + h);
      lastSize = r;
      redrawCount = 3;
    }

    if (holder.isCreating())
      return;

    Canvas canvas = holder.lockCanvas();
    if (canvas == null)
      return;

    if (activity.licenseStatus > 93)
      activity.finish();

    if (scaled)
      canvas.scale(scaleX, scaleY, canvas.getWidth() >> 1, canvas.getHeight() >> 1);

    try
    {
      // For the first three redraws after a change, the whole canvas is cleared to black when an
      // area is set, or filled with the whole buffer otherwise.
      if (redrawCount > 0)
      {
        if (r2 != null)
          canvas.drawColor(0xFF000000);
        else if (buffer != null)
          canvas.drawBitmap(buffer, 0, 0, null);
        --redrawCount;
      }

      // After that, only the frame area is copied, using the same rectangle as source and
      // destination.
      if (buffer != null)
      {
        if (r2 != null)
          canvas.drawBitmap(buffer, r2, r2, null);
        else
          canvas.drawBitmap(buffer, frameRect, frameRect, null);
      }
      holder.unlockCanvasAndPost(canvas);
    }
    catch (Exception e) {}

    // licenseStatus grows once per redraw that got a canvas while no checker exists; redraw
    // finishes the activity once it passes 93.
    if (activity.licenseCheckerTwo == null && activity.licenseCheckerOne == null && activity.licenseCheckerNew == null)
      activity.licenseStatus++;
  }

  /**
   * The next drawFrame sees the null buffer and allocates a new one.
   */
  public synchronized void releaseBuffer()
  {
    if (buffer != null)
    {
      buffer.recycle();
      buffer = null;
    }
  }

  public void surfaceCreated(SurfaceHolder holder) {}

  /**
   * Only records the size; drawFrame compares it with the buffer's size to decide whether to
   * reallocate.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    surfaceWidth = width;
    surfaceHeight = height;
  }

  public void surfaceDestroyed(SurfaceHolder holder) {}

  /**
   * Returning false leaves key events unhandled by this view.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }

  public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
}
