/*
 * Runs a full-screen editor in which the user drags and pinch-scales the on-screen control
 * buttons, the emulated screen area and an optional keyboard image, keeping separate landscape and
 * portrait setups, and writes them to preferences when Back is pressed. onCreate reads preferences
 * and images, then applyShape builds the overlay drawable, both button sets and the default
 * rectangles, after which saved placements are restored over them. A TextView subclass serves as
 * the canvas: it draws through drawOverlay, reports its size to updateLayout and passes touches to
 * handleTouch, which shares dragTarget and scaleBaseSize with the ScaleGestureDetector callbacks.
 * The screenRect, keyboardRect and activeButtons fields each alias the landscape or portrait
 * object for the current orientation, so edits land on the right setup.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LayoutEditor extends Activity implements ScaleGestureDetector.OnScaleGestureListener
{
  /**
   * dragTarget is -1 when nothing is held, an index into activeButtons for a button, or one of the
   * two target ids for the screen or keyboard rectangle; touchOffsetX/Y keep the finger's offset
   * from the held item's top-left corner so dragging does not make the item jump.
   */
  private int screenTargetId = 100, keyboardTargetId = 101, dragTarget, touchOffsetX, touchOffsetY;
  /**
   * longSide and shortSide are the display's long and short edges, used as denominators when
   * placements are saved as fractions; scaleBaseSize is above zero only during a pinch on a held
   * item, and overlayAlpha is a percentage.
   */
  private int longSide, shortSide, scaleBaseSize, overlayAlpha, overlayShape;
  /**
   * Finger span at the start of a pinch, divided into the current span to scale a button.
   */
  private float scaleBaseSpan;
  private boolean showBackdrop, hideActionBar;
  private Bitmap backdropBitmap, keyboardBitmap;
  /**
   * Landscape and portrait buttons are separate arrays; activeButtons points at one of them and is
   * what drawing, hit tests and scaling act on.
   */
  private OvrButton []portraitButtons, landscapeButtons, activeButtons;
  /**
   * The custom flags below are picked by comparing screenRect or keyboardRect by reference with
   * the landscape rectangle, so these fields must keep aliasing the same objects rather than
   * copies.
   */
  private Rect portraitScreenRect, landscapeScreenRect, screenRect;
  private Rect portraitKeyboardRect, landscapeKeyboardRect, keyboardRect;
  private boolean portraitScreenCustom, landscapeScreenCustom;
  private boolean portraitKeyboardCustom, landscapeKeyboardCustom;
  private LayerDrawable overlayDrawable;
  private ScaleGestureDetector scaleDetector;
  private FrameLayout rootLayout;
  private TextView canvasView;

  /**
   * Wide dashes mark anchor lines and the lower half of a custom screen area; the fine and sparse
   * patterns outline buttons in the two cue shapes.
   */
  private final DashPathEffect dashEffectWide   = new DashPathEffect(new float[]{6,6},0.0F);
  private final DashPathEffect dashEffectFine   = new DashPathEffect(new float[]{1,2},0.0F);
  private final DashPathEffect dashEffectSparse = new DashPathEffect(new float[]{1,4},0.0F);

  /**
   * Paints the editor's whole picture in back-to-front order: backdrop, screen area, keyboard
   * area, control images or outlines, anchor lines with labels, and finally the corner handles of
   * a button being pinched.
   */
  private void drawOverlay(Canvas canvas)
  {
    Paint paint = new Paint();
    Path path = new Path();
    int scrWidth = canvas.getWidth(), scrHeight = canvas.getHeight();
    int cx, cy;

    // Draw backdrop image for buttons
    if(showBackdrop && (backdropBitmap != null) && (scrHeight>scrWidth))
    {
      // Scales the backdrop to the full width and keeps its aspect ratio, placing it just below a
      // 4:3 screen band; e.g. a 480x320 image on a 1080-wide canvas gets height 720 and is drawn
      // from y=810 to y=1530. Only drawn in portrait.
      int bh = (backdropBitmap.getHeight() * scrWidth) / backdropBitmap.getWidth();
      int by = (scrWidth * 3)/4; // 4:3 aspect ratio

      paint.setFilterBitmap(true);
      canvas.drawBitmap(backdropBitmap,null,new RectF(0,by,scrWidth,bh+by),paint);
    }

    // Draw current screen area
    if(screenRect==landscapeScreenRect? !landscapeScreenCustom : !portraitScreenCustom)
    {
      // Default proportional rectangle
      paint.setColor(0x1040BFBF);
      canvas.drawRect(screenRect,paint);
    }
    else
    {
      // Custom rectangle with drop handles
      int mr = screenRect.centerY();

      // A custom screen area is drawn brighter and outlined; its top half is solid and its bottom
      // half dashed.
      paint.setColor(0x3080FFFF);
      canvas.drawRect(screenRect,paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(5.0F);
      paint.setColor(0xFF80FFFF);

      // Both halves start at the vertical center mr, so the two strokes join at the sides.
      path.moveTo(screenRect.left,mr);
      path.lineTo(screenRect.left,screenRect.top);
      path.lineTo(screenRect.right,screenRect.top);
      path.lineTo(screenRect.right,mr);
      canvas.drawPath(path,paint);

      paint.setPathEffect(dashEffectWide);
      path.reset();
      path.moveTo(screenRect.left,mr);
      path.lineTo(screenRect.left,screenRect.bottom);
      path.lineTo(screenRect.right,screenRect.bottom);
      path.lineTo(screenRect.right,mr);
      canvas.drawPath(path,paint);

      // Recover default style
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setStrokeWidth(0);
      paint.setPathEffect(null);
    }

    // Draw "SCREEN" tag in proximity of screen center
    paint.setColor(0xFFFFFFFF);
    // The label is drawn at the rectangle's center point using the paint's default text settings.
    canvas.drawText("SCREEN",screenRect.centerX(),screenRect.centerY(),paint);

    // Draw current keyboard area
    if(keyboardBitmap != null)
    {
      // The keyboard area exists only when a keyboard image was loaded, and uses the same
      // default/custom rule as the screen, with an outline instead of split halves.
      if(keyboardRect==landscapeKeyboardRect? !landscapeKeyboardCustom : !portraitKeyboardCustom)
      {
        // Default proportional rectangle
        paint.setColor(0x10BFBF40);
        canvas.drawRect(keyboardRect,paint);
      }
      else
      {
        // Custom rectangle with drop handles
        paint.setColor(0x30FFFF80);
        canvas.drawRect(keyboardRect,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0F);
        paint.setColor(0xFFFFFF80);
        canvas.drawRect(keyboardRect,paint);

        // Recover default style
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
      }

      // Draw "KEYBOARD" tag in proximity of keyboard center
      paint.setColor(0xFFFFFFFF);
      canvas.drawText("KEYBOARD",keyboardRect.centerX(),keyboardRect.centerY(),paint);
    }

    // Draw control icons
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFFFFFFFF);

    // Shapes 0 to 4 show the control images at the chosen transparency, e.g. 60 percent becomes
    // alpha 153; shapes 5 and up draw only outlines, fine-dashed for 5 and sparse for 6.
    if((overlayShape<5) && (overlayDrawable!=null))
    {
      // Draw overlay drawable
      overlayDrawable.setAlpha(overlayAlpha*255/100);
      overlayDrawable.draw(canvas);
    }
    else
    {
      // Draw cues
      paint.setPathEffect(overlayShape>5? dashEffectSparse : dashEffectFine);

      // Null entries are skipped here and in the following loops.
      for(OvrButton button : activeButtons)
        if(button!=null)
        {
          // Draw rectangle and delimiters
          int bx = button.getX();
          int by = button.getY();

          canvas.drawRect(bx,by,bx+button.width,by+button.height,paint);
        }
    }

    // From each button's center a dashed line runs horizontally and vertically to the edges the
    // button is anchored to, starting 15 pixels from the center so the label stays readable.
    for(OvrButton button : activeButtons)
      if(button != null)
      {
        // Draw default button anchor and label
        cx = button.getX() + button.width/2;
        cy = button.getY() + button.height/2;
        paint.setPathEffect(dashEffectWide);

        path.reset();
        // Right gravity sends the horizontal line to the right edge, any other value to the left;
        // bottom gravity likewise picks the bottom edge, otherwise the top.
        if((button.gravity&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT)
        { path.moveTo(cx-15,cy); path.lineTo(scrWidth,cy); }
        else
        { path.moveTo(cx+15,cy); path.lineTo(0,cy); }

        if((button.gravity&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM)
        { path.moveTo(cx,cy-15); path.lineTo(cx,scrHeight); }
        else
        { path.moveTo(cx,cy+15); path.lineTo(cx,0); }

        canvas.drawPath(path,paint);

        if(button.label!=null)
        {
          // Draw button label in default position
          paint.setPathEffect(null);
          // Labels sit 5 pixels above the button center, in upper case.
          canvas.drawText(button.label.toUpperCase(),cx,cy-5,paint);
        }
      }

    // Recover default style
    paint.setPathEffect(null);

    // Draw scale handles for selected control
    if((dragTarget>=0) && (dragTarget<activeButtons.length) && (scaleBaseSize>0))
    {
      // Handles appear only while a pinch is active on a held button; the index bound keeps
      // dragTarget inside activeButtons.
      OvrButton button = activeButtons[dragTarget];
      int bx = button.getX();
      int by = button.getY();
      int bw = button.width;
      int bh = button.height;
      // Each handle is an L-shaped bracket with legs dl pixels long at one of the four corners.
      int dl = 20;

      path.reset();

      path.moveTo(bx+dl,by); path.lineTo(bx,by); path.lineTo(bx,by+dl);
      path.moveTo(bx+bw-dl,by); path.lineTo(bx+bw,by); path.lineTo(bx+bw,by+dl);
      path.moveTo(bx+dl,by+bh); path.lineTo(bx,by+bh); path.lineTo(bx,by+bh-dl);
      path.moveTo(bx+bw-dl,by+bh); path.lineTo(bx+bw,by+bh); path.lineTo(bx+bw,by+bh-dl);

      canvas.drawPath(path,paint);
    }
  }

  /**
   * Returns true when the event belongs to a drag, so the canvas consumes it; otherwise the event
   * may toggle the action bar and goes on to the activity's handler.
   */
  private boolean handleTouch(MotionEvent event)
  {
    // The scale detector sees every event first, so pinch callbacks can run before the drag logic
    // below reacts to the same event.
    scaleDetector.onTouchEvent(event);

    switch(event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
      {
        // Hit tests run in priority order: buttons first, then keyboard, then screen, so a button
        // over the screen area wins the touch.
        if(dragTarget<0)
        {
          // Check if touched control
          if((dragTarget=findButtonAt((int)event.getX(),(int)event.getY()))>=0)
          {
            // The offset lets the move step place the button so the touched point stays under the
            // finger.
            touchOffsetX = (int)event.getX()-activeButtons[dragTarget].getX();
            touchOffsetY = (int)event.getY()-activeButtons[dragTarget].getY();
          }
        }

        if(dragTarget<0)
          // Check if touched keyboard
          if((keyboardBitmap!=null) && keyboardRect.contains((int)event.getX(),(int)event.getY()))
          {
            // Start moving keyboard
            dragTarget = keyboardTargetId;
            touchOffsetX = ((int)event.getX()-keyboardRect.left);
            touchOffsetY = ((int)event.getY()-keyboardRect.top);
          }

        if(dragTarget<0)
          // Check if touched screen
          if(screenRect.contains((int)event.getX(),(int)event.getY()))
          {
            // Start moving screen
            dragTarget = screenTargetId;
            touchOffsetX = ((int)event.getX()-screenRect.left);
            touchOffsetY = ((int)event.getY()-screenRect.top);
          }

        if(dragTarget>=0)
          return(true);
      }

      // A down that hits nothing falls through into this case with dragTarget still -1, does
      // nothing here and leaves the switch.
      case MotionEvent.ACTION_MOVE:
      {
        if(dragTarget==screenTargetId)
        {
          // While a pinch is active the rectangle is left to onScale, so it is not also dragged by
          // the finger.
          if(scaleBaseSize <= 0)
          {
            // Move screen around and redraw
            if(screenRect==landscapeScreenRect) landscapeScreenCustom = true;
            else portraitScreenCustom = true;
            // The first move marks the current orientation's rectangle as custom, so it is saved
            // and drawn with outlines.
            screenRect.offsetTo((int)event.getX()-touchOffsetX,(int)event.getY()-touchOffsetY);
            canvasView.invalidate();
          }
        }
        else
        if(dragTarget==keyboardTargetId)
        {
          if(scaleBaseSize <= 0)
          {
            // Move keyboard around and redraw
            if(keyboardRect==landscapeKeyboardRect) landscapeKeyboardCustom = true;
            else portraitKeyboardCustom = true;
            keyboardRect.offsetTo((int)event.getX()-touchOffsetX,(int)event.getY()-touchOffsetY);
            canvasView.invalidate();
          }
        }
        else
        if(dragTarget>=0)
        {
          ((OvrButton)activeButtons[dragTarget]).setPosition
            (((int)event.getX()-touchOffsetX),((int)event.getY()-touchOffsetY));
          canvasView.invalidate();
        }

        if(dragTarget>=0)
          return(true);
        break;
      }

      // Lifting the last finger releases the held item; the next touch runs the hit tests again.
      case MotionEvent.ACTION_UP:
      {
        if(dragTarget>=0)
        {
          dragTarget = -1;
          return(true);
        }
        break;
      }

      // Extra fingers of a pinch must not fall through to the action bar toggle while something is
      // held.
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      {
        // A second finger of a pinch on the held target keeps the drag.
        if(dragTarget>=0)
          return(true);
        break;
      }
    }

    // Every event that reaches this point toggles the bar, including the down of a touch on empty
    // space.
    if(hideActionBar)
    {
      // Show/hide action bar on click
      ActionBar bar = getActionBar();
      if(bar.isShowing()) bar.hide();
      else bar.show();
    }

    return(super.onTouchEvent(event));
  }

  /**
   * Sizes the overlay drawable to the canvas, reapplies its transparency and refreshes the active
   * buttons before redrawing. Does nothing until an overlay drawable exists.
   */
  private void updateLayout(int w,int h)
  {
    if(overlayDrawable == null)
      return;

    // Configure overlay drawable and buttons
    overlayDrawable.setBounds(new Rect(0,0,10,10));
    // Setting 10x10 first makes this a real bounds change even when w and h are unchanged, so the
    // layers are placed again.
    overlayDrawable.setBounds(new Rect(0,0,w,h));
    // Shapes 5 and 6 keep the drawable but make it fully transparent.
    overlayDrawable.setAlpha(overlayShape<5? overlayAlpha*255/100 : 0);

    OvrButton.refreshButtons(activeButtons);

    // Redraw canvas
    canvasView.invalidate();
  }

  /**
   * Builds the overlay drawable for a shape, then recreates both button sets and the default
   * screen and keyboard rectangles, clearing every custom flag; a later call therefore discards
   * moves made since the last save.
   */
  private void applyShape(int shape)
  {
    // Shape 0 and any value not listed below keep this default resource.
    int drawableID = R.drawable.c;

    // Choose overlay drawable resource
    switch(shape)
    {
      case 1 : drawableID = R.drawable.e; break;
      case 2 : drawableID = R.drawable.f; break;
      case 3 : drawableID = R.drawable.d; break;
      case 4 : drawableID = 0; break;  // Custom
    }

    // Load custom overlay drawable if requested and found
    if((drawableID==0) && ((overlayDrawable=OvrButton.loadSkin(this,EMULib.getDefaultDir(this)+"/Controls.png"))==null))
      drawableID = R.drawable.c;

    // Reset Layer Drawable
    if(drawableID!=0)
      overlayDrawable = (LayerDrawable)getResources().getDrawable(drawableID).getConstantState().newDrawable(getResources());

    // mutate gives this instance its own state, so the alpha changes below do not reach other
    // drawables made from the same resource.
    overlayDrawable.mutate();
    overlayDrawable.setAlpha(shape<5? overlayAlpha*255/100 : 0);

    // Set current bounds
    int w = rootLayout.getWidth(), h = rootLayout.getHeight();
    // Before the first layout the root view reports 0, so the display size is used instead.
    if(w<=0) w = getWindowManager().getDefaultDisplay().getWidth();
    if(h<=0) h = getWindowManager().getDefaultDisplay().getHeight();

    overlayDrawable.setBounds(new Rect(0,0,w,h));

    // Create two independent button setups
    landscapeButtons = OvrButton.createButtons(this,overlayDrawable);
    // Both arrays come from the same drawable but are separate objects, so moving a button in one
    // orientation does not move it in the other.
    portraitButtons = OvrButton.createButtons(this,overlayDrawable);

    // Choose corresponding buttons
    activeButtons = w>h? landscapeButtons : portraitButtons;
    // Old indices are meaningless after the arrays are replaced.
    dragTarget = -1;

    // Create all canvas decorations for landscape and portrait layouts
    int longEdge, shortEdge;
    if(w>=h)
    {
      // Landscape orientation
      longEdge = w;
      shortEdge = h;
    }
    else
    {
      // Portrait orientation
      longEdge = h;
      shortEdge = w;
    }

    // Create default screen rectangles
    portraitScreenCustom = landscapeScreenCustom = false;
    // Portrait default is a full-width 4:3 band at the top; with a short edge of 1080 it is
    // (0,0,1080,810).
    portraitScreenRect = new Rect(0,0,shortEdge,(shortEdge*3)/4);
    // Landscape default is a full-height 4:3 area centered horizontally; with 1920x1080 the width
    // is 1440, giving (240,0,1680,1080).
    landscapeScreenRect = new Rect((longEdge-(shortEdge*4)/3)/2,0,(longEdge+(shortEdge*4)/3)/2,shortEdge);

    // Create default keyboard rectangles
    portraitKeyboardCustom = landscapeKeyboardCustom = false;

    if(keyboardBitmap == null)
    {
      portraitKeyboardRect = new Rect(0,0,0,0);
      landscapeKeyboardRect = new Rect(0,0,0,0);
    }
    else
    {
      // Portrait keyboard fits the image to the short edge, limited to a third of the long edge;
      // an 800x400 image on 1080x1920 gives height 540 (under 640) and width 1080, placed at
      // (0,960,1080,1500).
      int kbh = (keyboardBitmap.getHeight()*shortEdge)/keyboardBitmap.getWidth();
      int kbw;

      if(kbh>(longEdge/3)) kbh = longEdge/3;
      kbw = (keyboardBitmap.getWidth()*kbh)/keyboardBitmap.getHeight();

      portraitKeyboardRect = new Rect((shortEdge-kbw)/2,longEdge/2,(shortEdge-kbw)/2+kbw,longEdge/2+kbh);

      // Landscape keyboard is half the short edge tall; with the same image and screen it is 1080
      // wide, so the rectangle is (420,508,1500,1048).
      kbh = shortEdge/2;
      kbw = (keyboardBitmap.getWidth()*kbh)/keyboardBitmap.getHeight();

      // The area is raised 32 pixels from the bottom edge.
      landscapeKeyboardRect = new Rect((longEdge-kbw)/2,shortEdge/2-32,(longEdge-kbw)/2+kbw,shortEdge-32);
    }

    // Choose corresponding rectangles
    screenRect = w>=h? landscapeScreenRect : portraitScreenRect;
    // A square canvas counts as landscape for these rectangles.
    keyboardRect = w>=h? landscapeKeyboardRect : portraitKeyboardRect;
  }

  // Look at all active buttons and return the button number if point is touching it
  int findButtonAt(int x,int y)
  {
    // Returns the lowest index whose button contains the point, or -1 when none does, so
    // lower-indexed buttons win where buttons overlap.
    for(int i=0;i<activeButtons.length;++i)
      if(activeButtons[i].contains(x,y))  
        return(i);

    return(-1);
  }

  /**
   * Saves both button setups, the overlay settings and each custom screen or keyboard placement
   * before leaving; placements not marked custom are removed so defaults apply next time.
   */
  @Override public void onBackPressed()
  {
    SharedPreferences.Editor ed = EMULib.getPreferencesFor(this).edit();

    // Save button move/scale in landscape mode
    for(OvrButton button : landscapeButtons)
    {
      // Keys combine an orientation prefix with the button label, so each label needs to be unique
      // within a set.
      ed.putInt("CfgLX_"+button.label,button.offsetX);
      ed.putInt("CfgLY_"+button.label,button.offsetY);
      ed.putInt("CfgLW_"+button.label,button.width);
      ed.putInt("CfgLH_"+button.label,button.height);
      ed.putInt("CfgLS_"+button.label,button.scalePercent);
    }

    // Save button move/scale in portrait mode
    for(OvrButton button : portraitButtons)
    {
      ed.putInt("CfgPX_"+button.label,button.offsetX);
      ed.putInt("CfgPY_"+button.label,button.offsetY);
      ed.putInt("CfgPW_"+button.label,button.width);
      ed.putInt("CfgPH_"+button.label,button.height);
      ed.putInt("CfgPS_"+button.label,button.scalePercent);
    }

    // Save button transparency and overlay shape
    ed.putString("CfgOVERLAY",Integer.toString(overlayAlpha));
    // Shapes 5 and 6 are stored by name and others as digits, matching the parsing in onCreate.
    ed.putString("CfgOVRSHAPE",overlayShape==6? "invisible" : overlayShape==5? "cues" : Integer.toString(overlayShape));

    // Save screen placement for landscape mode
    if(landscapeScreenCustom)
    {
      // Positions are stored as 12-bit fractions of the display side; a left of 240 on a long side
      // of 1920 gives (240<<12)/1920 = 512, which onCreate turns back into (1920*512)>>12 = 240.
      ed.putInt("CfgLX",(landscapeScreenRect.left<<12)/longSide);
      ed.putInt("CfgLY",(landscapeScreenRect.top<<12)/shortSide);
      ed.putInt("CfgLW",(landscapeScreenRect.width()<<12)/longSide);
      ed.putInt("CfgLH",(landscapeScreenRect.height()<<12)/shortSide);
    }
    else
    {
      // Removing the keys makes onCreate's width and height read as 0, so the defaults stay in
      // place.
      ed.remove("CfgLX");
      ed.remove("CfgLY");
      ed.remove("CfgLW");
      ed.remove("CfgLH");
    }

    // Save screen placement for portrait mode
    if(portraitScreenCustom)
    {
      ed.putInt("CfgPX",(portraitScreenRect.left<<12)/shortSide);
      ed.putInt("CfgPY",(portraitScreenRect.top<<12)/longSide);
      ed.putInt("CfgPW",(portraitScreenRect.width()<<12)/shortSide);
      ed.putInt("CfgPH",(portraitScreenRect.height()<<12)/longSide);
    }
    else
    {
      ed.remove("CfgPX");
      ed.remove("CfgPY");
      ed.remove("CfgPW");
      ed.remove("CfgPH");
    }

    // Save keyboard placement for landscape mode
    if(landscapeKeyboardCustom && (keyboardBitmap != null))
    {
      ed.putInt("CfgLKX",(landscapeKeyboardRect.left<<12)/longSide);
      ed.putInt("CfgLKY",(landscapeKeyboardRect.top<<12)/shortSide);
      ed.putInt("CfgLKW",(landscapeKeyboardRect.width()<<12)/longSide);
      ed.putInt("CfgLKH",(landscapeKeyboardRect.height()<<12)/shortSide);
    }
    else
    {
      ed.remove("CfgLKX");
      ed.remove("CfgLKY");
      ed.remove("CfgLKW");
      ed.remove("CfgLKH");
    }

    // Save keyboard placement for portrait mode
    if(portraitKeyboardCustom && (keyboardBitmap != null))
    {
      ed.putInt("CfgPKX",(portraitKeyboardRect.left<<12)/shortSide);
      ed.putInt("CfgPKY",(portraitKeyboardRect.top<<12)/longSide);
      ed.putInt("CfgPKW",(portraitKeyboardRect.width()<<12)/shortSide);
      ed.putInt("CfgPKH",(portraitKeyboardRect.height()<<12)/longSide);
    }
    else
    {
      ed.remove("CfgPKX");
      ed.remove("CfgPKY");
      ed.remove("CfgPKW");
      ed.remove("CfgPKH");
    }

    // commit writes synchronously, so the values are stored before the activity finishes below.
    ed.commit();

    super.onBackPressed();
  }

  // Called once screen is resized on orientation change
  @Override public void onConfigurationChanged(Configuration cfg)
  {
    // Reattaches the existing views and switches every alias to the new orientation's setup,
    // dropping any held item.
    super.onConfigurationChanged(cfg);

    // Reattach root layout and focus it
    setContentView(rootLayout);
    // Focus is requested again after the content is reattached.
    rootLayout.requestFocus();

    // Switch to correct button and canvas decorations
    dragTarget = -1;
    // All three aliases must switch together, or edits would reach one orientation's rectangles
    // and the other's buttons.
    screenRect = cfg.orientation==Configuration.ORIENTATION_LANDSCAPE? landscapeScreenRect : portraitScreenRect;
    keyboardRect = cfg.orientation==Configuration.ORIENTATION_LANDSCAPE? landscapeKeyboardRect : portraitKeyboardRect;
    activeButtons = cfg.orientation==Configuration.ORIENTATION_LANDSCAPE? landscapeButtons : portraitButtons;
    // The root view may still report its old size here; the canvas's onLayout calls updateLayout
    // again with the real size.
    updateLayout(rootLayout.getWidth(),rootLayout.getHeight());
  }

  // Called once screen is created first time
  @Override public void onCreate(Bundle save)
  {
    // Initialize activity
    super.onCreate(save);

    // Reads preferences and images, builds the overlay and both setups, restores saved placements
    // and only then installs the canvas view, which relies on all of them.
    SharedPreferences pref = EMULib.getPreferencesFor(this);
    Bundle extra = getIntent().getExtras();
    String backdropName=null, keyboardName=null;

    showBackdrop = pref.getBoolean("ShowDecorum",true);
    hideActionBar = pref.getBoolean("CfgHideBar",true);
    scaleBaseSize    = 0;
    dragTarget       = -1;
    backdropBitmap   = null;
    keyboardBitmap    = null;
    // The activity is its own scale listener, so pinches reach onScaleBegin, onScale and
    // onScaleEnd.
    scaleDetector    = new ScaleGestureDetector(this,this);

    // Set root layout and remove image from it
    rootLayout = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.q,null);
    // The inflated layout's foreground is the initial overlay drawable; it is removed so the
    // layout does not paint it, and the canvas draws it instead.
    overlayDrawable = (LayerDrawable)rootLayout.getForeground();
    rootLayout.setForeground(null);

    // requestFeature has to run before any content is set, which is why this precedes
    // setContentView.
    if(hideActionBar)
    {
      // Overlay a translucent action bar over the content
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
    }

    // Show 'Back' button
    if(!EMULib.checkTelevisionMode(this))
    {
      // Show Action Bar
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // In television mode the editor runs full screen and no Up button is shown.
    if(EMULib.checkTelevisionMode(this))
      // Run in full screen
      EMULib.setFullscreen(this,pref.getBoolean("AddOverscan",false));

    // Allow rotating screen
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    // Failures while reading metadata or decoding images are caught below, leaving both bitmaps
    // null and the editor usable without them.
    try
    {
      // If there is no meta-data bundle, meta is null and both names are left to the extras
      // fallback.
      Bundle meta = ((PackageManager)getPackageManager()).getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA).metaData;

      // Retrieve background names
      backdropName = meta!=null? meta.getString("backdrop") : null;
      keyboardName = meta!=null? meta.getString("keyboard") : null;

      // If not found, try extras
      if(backdropName == null) if(extra != null) backdropName = extra.getString("Mode");

      // Load backdrop image if found
      int res = (backdropName==null)? 0 : getResources().getIdentifier("back_"+backdropName,"drawable",getPackageName());

      // getIdentifier returns 0 for a name with no matching drawable, so a missing image leaves
      // the bitmap null.
      if(res == 0)
        backdropBitmap = null;
      else
      {
        // Prevent scaling of the background image
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // Decoding without density scaling keeps the image at its stored pixel size, which the
        // aspect ratio math relies on.
        bo.inScaled = false;
        backdropBitmap = BitmapFactory.decodeResource(getResources(),res,bo);
      }

      // Load keyboard image if found
      res = (keyboardName==null)? 0 : getResources().getIdentifier("keyboard_"+keyboardName,"drawable",getPackageName());

      if(res == 0)
        keyboardBitmap = null;
      else
      {
        // Prevent scaling of the keyboard image
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inScaled = false;
        keyboardBitmap = BitmapFactory.decodeResource(getResources(),res,bo);
      }
    }
    catch(Exception e)
    {
      // No meta data found (fine)
    }

    // Parse overlay transparency defaults
    try { overlayAlpha = Integer.parseInt(pref.getString("CfgOVERLAY","60")); }
    catch(Exception e) { overlayAlpha = 60; }

    // Parse overlay shape defaults
    String value = pref.getString("CfgOVRSHAPE","0");
    // Text that is neither shape name nor a number falls back to shape 0.
    if(value.equals("invisible")) overlayShape = 6;
    else if(value.equals("cues")) overlayShape = 5;
    else { try { overlayShape = Integer.parseInt(value); } catch(Exception e) { overlayShape = 0; } }

    // Create overlay drawable and buttons
    applyShape(overlayShape);

    // Set up landscape buttons, retrieving their configuration if present
    for(OvrButton button : landscapeButtons)
    {
      // Stored values override the defaults that createButtons produced; a missing key keeps the
      // default.
      button.offsetX = pref.getInt("CfgLX_"+button.label,button.offsetX);
      button.offsetY = pref.getInt("CfgLY_"+button.label,button.offsetY);
      button.width   = pref.getInt("CfgLW_"+button.label,button.width);
      button.height  = pref.getInt("CfgLH_"+button.label,button.height);
      // A negative offset anchors the button to the right or bottom edge, which drawOverlay shows
      // with its anchor lines.
      button.gravity = (button.offsetX<0 ? Gravity.RIGHT : Gravity.LEFT)|
                       (button.offsetY<0 ? Gravity.BOTTOM : Gravity.TOP);
      button.setScale(pref.getInt("CfgLS_"+button.label,button.scalePercent));
    }

    // Set up portrait buttons, retrieving their configuration if present
    for(OvrButton button : portraitButtons)
    {
      button.offsetX = pref.getInt("CfgPX_"+button.label,button.offsetX);
      button.offsetY = pref.getInt("CfgPY_"+button.label,button.offsetY);
      button.width   = pref.getInt("CfgPW_"+button.label,button.width);
      button.height  = pref.getInt("CfgPH_"+button.label,button.height);
      button.gravity = (button.offsetX<0 ? Gravity.RIGHT : Gravity.LEFT)|
                       (button.offsetY<0 ? Gravity.BOTTOM : Gravity.TOP);
      button.setScale(pref.getInt("CfgPS_"+button.label,button.scalePercent));
    }

    // Side lengths come from the display, matching the values onBackPressed divides by.
    int width = getWindowManager().getDefaultDisplay().getWidth();
    int height = getWindowManager().getDefaultDisplay().getHeight();

    if(width>height)
    {
      // Landscape orientation
      longSide = width;
      shortSide = height;
    }
    else
    {
      // Portrait orientation
      longSide = height;
      shortSide = width;
    }

    // Undoes the 12-bit fraction saved on exit; a stored width of 3072 on a long side of 1920
    // gives (1920*3072)>>12 = 1440.
    width = (longSide * pref.getInt("CfgLW",0)) >> 12;
    height = (shortSide * pref.getInt("CfgLH",0)) >> 12;

    // A zero or missing width or height keeps the default rectangle and leaves the custom flag
    // false.
    if((width>0) && (height>0))
    {
      int x = (longSide * pref.getInt("CfgLX",landscapeScreenRect.left)) >> 12;
      int y = (shortSide * pref.getInt("CfgLY",landscapeScreenRect.top)) >> 12;

      landscapeScreenRect.set(x,y,width+x,height+y);
      landscapeScreenCustom = true;
    }

    width = (shortSide * pref.getInt("CfgPW",0)) >> 12;
    height = (longSide * pref.getInt("CfgPH",0)) >> 12;

    if((width>0) && (height>0))
    {
      int x = (shortSide * pref.getInt("CfgPX",portraitScreenRect.left)) >> 12;
      int y = (longSide * pref.getInt("CfgPY",portraitScreenRect.top)) >> 12;

      portraitScreenRect.set(x,y,width+x,height+y);
      portraitScreenCustom = true;
    }

    width = (longSide * pref.getInt("CfgLKW",0)) >> 12;
    height = (shortSide * pref.getInt("CfgLKH",0)) >> 12;

    // The keyboard placement is restored only when a keyboard image exists to be shown.
    if((width>0) && (height>0) && (keyboardBitmap != null))
    {
      int x = (longSide * pref.getInt("CfgLKX",landscapeKeyboardRect.left)) >> 12;
      int y = (shortSide * pref.getInt("CfgLKY",landscapeKeyboardRect.top)) >> 12;

      landscapeKeyboardRect.set(x,y,width+x,height+y);
      landscapeKeyboardCustom = true;
    }

    width = (shortSide * pref.getInt("CfgPKW",0)) >> 12;
    height = (longSide * pref.getInt("CfgPKH",0)) >> 12;

    if((width>0) && (height>0) && (keyboardBitmap != null))
    {
      int x = (shortSide * pref.getInt("CfgPKX",portraitKeyboardRect.left)) >> 12;
      int y = (longSide * pref.getInt("CfgPKY",portraitKeyboardRect.top)) >> 12;

      portraitKeyboardRect.set(x,y,width+x,height+y);
      portraitKeyboardCustom = true;
    }

    // Transparent canvas over the root layout: it draws the overlay under its own centered text,
    // lays out the overlay when resized and routes touches to handleTouch.
    canvasView = new TextView(this)
    {
      // Called when content appears
      @Override protected void onDraw(Canvas canvas)
      {
        // The overlay is drawn first, so the view's text appears on top of it.
        drawOverlay(canvas);
        super.onDraw(canvas);
      }

      // Called once content is resized
      @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom)
      {
        // Each layout pass resizes the overlay to the canvas's size.
        updateLayout(right-left,bottom-top);
        super.onLayout(changed,left,top,right,bottom);
      }

      // Allow handling touches on the canvas
      @Override public boolean onTouchEvent(MotionEvent event)
      {
        // Touches not taken by a drag go to the TextView's own handling.
        if(handleTouch(event)) return(true);
        return(super.onTouchEvent(event));
      }
    };

    // Filling the parent makes the canvas cover the whole root layout, so every touch reaches it.
    canvasView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    canvasView.setText(R.string.X);
    canvasView.setGravity(Gravity.CENTER);
    canvasView.setTextColor(0xFFFFFFFF);
    canvasView.setTextSize(11);

    // Add canvas view over the root view
    rootLayout.addView(canvasView);

    // The content view is set only after the canvas is added, so the first layout already includes
    // it.
    setContentView(rootLayout);
    rootLayout.requestFocus();
  }

  // Called once current screen menu needs to be inflated
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.i,menu);

    // Returning true shows the inflated menu.
    return true;
  }

  // Called upon action bar item selection
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    // See which submenu item has been selected
    int id = item.getItemId();

    // The Up button behaves like Back, saving before leaving.
    if(id == android.R.id.home)
      // Quit editor and save button positions
      onBackPressed();
    else
    {
      // -1 marks "no change"; each menu item sets one of the three values, scale items to 50
      // through 200 percent, alpha items to 10 through 100 percent and shape items to 0 through 6,
      // and one item reapplies the current shape.
      int changeScale = -1, changeShape = -1, changeAlpha = -1;

      // Determine requested change
      if(id == R.id.B0)        changeShape = overlayShape;
      else
      if(id == R.id.J0)        changeScale = 200;
      else
      if(id == R.id.I0)        changeScale = 175;
      else
      if(id == R.id.H0)        changeScale = 150;
      else
      if(id == R.id.G0)        changeScale = 125;
      else
      if(id == R.id.F0)        changeScale = 100;
      else
      if(id == R.id.L0)        changeScale = 75;
      else
      if(id == R.id.K0)        changeScale = 50;
      else
      if(id == R.id.o0)        changeAlpha = 100;
      else
      if(id == R.id.s0)        changeAlpha = 80;
      else
      if(id == R.id.r0)        changeAlpha = 60;
      else
      if(id == R.id.q0)        changeAlpha = 40;
      else
      if(id == R.id.p0)        changeAlpha = 20;
      else
      if(id == R.id.n0)        changeAlpha = 10;
      else
      if(id == R.id.Q0)        changeShape = 0;
      else
      if(id == R.id.R0)        changeShape = 1;
      else
      if(id == R.id.S0)        changeShape = 2;
      else
      if(id == R.id.T0)        changeShape = 3;
      else
      if(id == R.id.U0)        changeShape = 4;
      else
      if(id == R.id.V0)        changeShape = 5;
      else
      if(id == R.id.W0)        changeShape = 6;
      else return(super.onOptionsItemSelected(item));

      // Apply requested changes
      if(changeShape >= 0)     { overlayShape = changeShape; applyShape(changeShape); }
      // A shape change rebuilds buttons and rectangles through applyShape, which happens before
      // the alpha and scale changes below.
      if(changeAlpha >= 0)     overlayAlpha = changeAlpha;
      // Scaling from the menu applies only to the current orientation's buttons.
      if(changeScale >= 0)     for(OvrButton b : activeButtons) if(b!=null) b.setScale(changeScale);

      // Relays out the overlay so new alpha, shape or scale shows at once.
      updateLayout(rootLayout.getWidth(),rootLayout.getHeight());
    }

    return true;
  }

  // Handle UI resizing
  @Override public boolean onScale(ScaleGestureDetector detector)
  {
    // Span deltas since the last scale event; rectangles grow by them in pixels.
    int dx = (int)(detector.getCurrentSpanX()-detector.getPreviousSpanX());
    int dy = (int)(detector.getCurrentSpanY()-detector.getPreviousSpanY());

    // Scales only while something is held and onScaleBegin has recorded a base; returning true for
    // a held item keeps the detector reporting.
    if((dragTarget>=0) && (scaleBaseSize>0) && (scaleBaseSpan>0))
    {
      if(dragTarget==screenTargetId)
      {
        int wd, hd;

        // Scale screen area about its center
        if(screenRect==landscapeScreenRect) landscapeScreenCustom = true;
        else portraitScreenCustom = true;

        // A pinch on a rectangle also marks it custom, so the new size is saved.
        wd = screenRect.width()+dx;
        hd = screenRect.height()+dy;

        // Sizes are clamped to 256..2048 and rounded down to even, so centered halves add up
        // exactly; a width of 307 becomes 306 and spans the center plus or minus 153.
        if(wd<256) wd = 256; else if(wd>2048) wd = 2048;
        wd = (wd/2)*2;

        if(hd<256) hd = 256; else if(hd>2048) hd = 2048;
        hd = (hd/2)*2;

        // All four arguments are computed from the old rectangle before set changes it, so the
        // area grows about its old center.
        screenRect.set(screenRect.centerX()-wd/2,screenRect.centerY()-hd/2,
                       screenRect.centerX()+wd/2,screenRect.centerY()+hd/2);
      }
      else
      if(dragTarget==keyboardTargetId)
      {
        int wd, hd;

        // Scale keyboard area about its center
        if(keyboardRect==landscapeKeyboardRect) landscapeKeyboardCustom = true;
        else portraitKeyboardCustom = true;

        wd = keyboardRect.width()+dx;
        hd = keyboardRect.height()+dy;

        if(wd<256) wd = 256; else if(wd>2048) wd = 2048;
        wd = (wd/2)*2;

        if(hd<256) hd = 256; else if(hd>2048) hd = 2048;
        hd = (hd/2)*2;

        keyboardRect.set(keyboardRect.centerX()-wd/2,keyboardRect.centerY()-hd/2,
                         keyboardRect.centerX()+wd/2,keyboardRect.centerY()+hd/2);
      }
      else
      {
        // Scale current button
        int size = (int)((scaleBaseSize*detector.getCurrentSpan())/(scaleBaseSpan));
        // Button scale follows the span ratio from the pinch start; base 100 percent, base span
        // 200 and current span 300 give 150, clamped to 30..300.
        if(size<30) size = 30; else if(size>300) size = 300;
        activeButtons[dragTarget].setScale(size);
      }

      // Redraw shows the new size and the corner handles.
      canvasView.invalidate();
    }

    return(dragTarget>=0);
  }

  // Called when a two-finger scaling begins
  @Override public boolean onScaleBegin(ScaleGestureDetector detector)
  {
    // Check if need to rescale an element
    if(dragTarget>=0)
    {
      // Setup scaling session
      scaleBaseSpan = detector.getCurrentSpan();
      // The base is the pixel width for the screen and keyboard areas and the button's scale
      // percent for a button; returning false when nothing is held makes the detector ignore the
      // pinch.
      scaleBaseSize = dragTarget==screenTargetId? screenRect.width() :
                      dragTarget==keyboardTargetId? keyboardRect.width() :
                      activeButtons[dragTarget].scalePercent;
      return(true);
    }

    return(false);
  }

  // Called when a two-finger scaling ends
  @Override public void onScaleEnd(ScaleGestureDetector detector)
  {
    // Zeroing the base ends scaling in onScale, hides the handles and lets the rectangles be
    // dragged again.
    scaleBaseSize = 0;
    // Force redraw to remove scale handles
    canvasView.invalidate();
  }

  // Refresh layout once the window gains focus
  @Override public void onWindowFocusChanged(boolean focus)
  {
    // On regaining focus the overlay is laid out again at the root view's current size.
    if(focus) updateLayout(rootLayout.getWidth(),rootLayout.getHeight());
  }

}
