/*
 * A round button view that fills a circle of radius width/2.6 centred in the view, with a centred
 * bitmap icon drawn on top. The circle is drawn in the base color with a shadow when idle, and in
 * a darker, shadowless shade while touched. Touch events only switch the pressed flag and redraw,
 * leaving click handling to the View base class. Color, icon and shadow are set in the constructor
 * from resources and can be changed later, with each setter redrawing.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

  public class FAButton extends View 
  { 
   
     private int                  left, top, right, bottom;
     private final Paint   normalPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
     private final Paint   pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
     private final Paint   iconPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap icon;
	private boolean pressed = false;
   
    /** 
     * Constructor
     */ 
    public FAButton(Context context, AttributeSet attrs) { 
        this(context, attrs, 0);
    } 

    public void setShadow(float b, float dx, float dy, int color)
    {
    	normalPaint.setShadowLayer(b, dx, dy, color);
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas c)
    {
   	int w = getWidth();
   	int h = getHeight();

	// For a 130-pixel-wide view the radius is 50 pixels, leaving 15 pixels each side for the
	// shadow.
	c.drawCircle(w / 2, h / 2, w / 2.6f, pressed ? pressedPaint : normalPaint);

        if (icon != null)
        {
       		// getScaledWidth(c) converts the bitmap size to the canvas density before centring.
       		int x = (w - icon.getScaledWidth(c)) / 2;
       		int y = (h - icon.getScaledHeight(c)) / 2;
       		c.drawBitmap(icon, x, y, iconPaint);
	}
    
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
	this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    	
   	super.onLayout(changed, left, top, right, bottom);
    }


  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
  	
 		int action = event.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			pressed = true;
			invalidate();
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			pressed = false;
			invalidate();
			break;

			// A move keeps the button pressed even after the finger leaves it, until the up or
			// cancel event.
			case MotionEvent.ACTION_MOVE:
			pressed = true;
			invalidate();
			break;
		}

  	
    	return super.onTouchEvent(event);
   } 
   
    public void setColor(int color)
    {
	float[] hsv = new float[3];
	Color.colorToHSV(color, hsv);

   	// Scaling the value by 0.8 gives the pressed shade; for example, brightness 1.0 becomes 0.8
   	// while hue and saturation stay the same.
   	hsv[2] *= 0.80f;	
	pressedPaint.setColor(Color.HSVToColor(hsv));
    	normalPaint.setColor(color);
    	invalidate();
    }
     
    public void setIcon(Drawable icon)
    {
	// The drawable must be a BitmapDrawable; any other type fails the cast.
	this.icon = (icon != null) ? ((BitmapDrawable)icon).getBitmap() : null;
	invalidate();
    }

  /** 
     * Constructor
     */ 
    public FAButton(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle); 

	  normalPaint.setStyle(Paint.Style.FILL);
	  // Copied before setShadow runs, so the pressed paint never gets the shadow layer.
	  pressedPaint.set(normalPaint);
     
	  setIcon(context.getResources().getDrawable(R.drawable.h));
   	  setColor(context.getResources().getColor(R.color.a));
          setShadow(10, 0, 8, Color.argb(100, 0, 0, 0));
   
	  setWillNotDraw(false);
	  // A software layer lets the shadow layer on a filled circle be rendered, which hardware
	  // drawing does not do on older Android versions.
	  setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	
	} 

}
