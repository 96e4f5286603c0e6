/*
 * Builds an on-screen control overlay from one skin image and keeps each control's place in step
 * with it. loadSkin cuts eight regions into a LayerDrawable with an id and a gravity per layer;
 * createButtons wraps each id in an OvrButton that stores the layer's size and an offset from the
 * overlay edge its gravity names. setScale and setPosition change those fields and push them into
 * layer bounds through applyLayout, while getX, getY and contains turn the offsets back into
 * coordinates.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

public class OvrButton {

    /**
     * Under right gravity this is negative and measured from the overlay's right edge, otherwise
     * from the left edge; offsetY does the same against the bottom edge.
     */
    public int offsetX;		// after gravity has been applied
    public int offsetY;		// after gravity has been applied
    public int gravity;
    public int width;
    public int height;
    public int density;
    public String label;
    public int layerId;
    public int scalePercent;
    public LayerDrawable layers;
    
	/**
	 * Any exception, such as a missing layer, leaves size and offsets at zero and gravity at 0,
	 * which applyLayout draws fully transparent.
	 */
	private OvrButton(int id, String label, LayerDrawable layers, int dpi) {
    	this.layerId = id;
    	this.label = label;
    	this.layers = layers;
    	try {
    		BitmapDrawable drawable = (BitmapDrawable)layers.findDrawableByLayerId(id);
        	Rect overlayBounds = layers.getBounds();
        	Rect layerRect = drawable.getBounds();
        	this.density = dpi;
        	this.width = drawable.getIntrinsicWidth();
        	this.height = drawable.getIntrinsicHeight();
        	this.gravity = drawable.getGravity();
        	// Example: layer right 800, width 96 and overlay right 800 give 800 - 96 - 800 = -96,
        	// and getX then returns 704.
        	offsetX = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
        			? layerRect.right - width - overlayBounds.right
        			: layerRect.left;
        	offsetY = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
        			? layerRect.bottom - height - overlayBounds.bottom
        			: layerRect.top;
        	scalePercent = 100;
    	} catch (Exception e) {
        	this.gravity = 0;
        	this.density = 0;
        	this.width = 0;
        	this.height = 0;
        	this.offsetX = 0;
        	this.offsetY = 0;
        	this.scalePercent = 100;
    	}
    }
    
    // Creates an array of OvrButtons given an overlay LayerDrawable
	static public OvrButton[] createButtons(Activity activity, LayerDrawable layers) {
		final int buttonIds[] = { 
			R.id.k, R.id.l, R.id.m, R.id.n,R.id.o, 
			R.id.p, R.id.q, R.id.r 
		};
		final String buttonLabels[] = { 
			"arrows", "firea", "fireb", "firel", "firer", "firex", 
			"select", "start" 
		};
		OvrButton[] buttons = new OvrButton[buttonIds.length];
		
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Ids and labels pair by index; setScale(100) applies the first density and bounds.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new OvrButton(buttonIds[i], buttonLabels[i], layers, metrics.densityDpi);
			buttons[i].setScale(100);
		}

		return buttons;
	}
	
	static public LayerDrawable loadSkin(Activity a, String filePath) {
		final int layerX[] = { 0, 224, 0, 224, 112, 228, 228, 0 };
		final int layerY[] = { 0, 0, 240, 240, 240, 48, 144, 48 };
		final int width[] = { 96, 96, 96, 96, 96, 92, 92, 160 };
		final int height[] = { 36, 36, 36, 36, 36, 92, 92, 160 };
		final DisplayMetrics metrics = new DisplayMetrics();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Load skin image from file
		options.inScaled = true;
		// The image is taken as 160 dpi and scaled to the display on decode, so the slice
		// rectangles scale by the same s. At 320 dpi, s = 2 and a 96x36 slice at (224, 0) becomes
		// 192x72 at (448, 0).
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		options.inTargetDensity = metrics.densityDpi;
		final float s = (float)metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
		Bitmap bmp = null;
		BitmapDrawable l[] = new BitmapDrawable[8];

		try {
			bmp = BitmapFactory.decodeFile(
				filePath,
				options
			);

			if (bmp == null)
				return null;

			Resources res = a.getResources();
			for (int i = 0; i < l.length; i++) {
				Bitmap b = Bitmap.createBitmap(
						bmp, 
						(int)(layerX[i]*s),
						(int)(layerY[i]*s),
						(int)(width[i]*s),
						(int)(height[i]*s)
				);
				l[i] = new BitmapDrawable(res, b);
			}

			bmp.recycle();
		} catch (Exception e) {
			Log.e("emulib", "Error loading skin: " + e.toString());
			return null;
		}
		
		// Gravity picks the overlay corner each layer anchors to; OvrButton reads it back to
		// choose which edge its offsets are measured from.
		l[0].setGravity(Gravity.LEFT | Gravity.TOP);
		l[1].setGravity(Gravity.RIGHT | Gravity.TOP);
		l[2].setGravity(Gravity.LEFT | Gravity.BOTTOM);
		l[3].setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		l[4].setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		l[5].setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		l[6].setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		l[7].setGravity(Gravity.LEFT | Gravity.BOTTOM);


		LayerDrawable layers = new LayerDrawable(l);
		// These ids link layer indexes to the labels in createButtons: index 0 gets the id
		// labelled firel, index 7 the one labelled arrows.
		layers.setId(0, R.id.n);
		layers.setId(1, R.id.o);
		layers.setId(2, R.id.q);
		layers.setId(3, R.id.r);
		layers.setId(4, R.id.p);
		layers.setId(5, R.id.l);
		layers.setId(6, R.id.m);
		layers.setId(7, R.id.k);

		// [Layers] left,top,right,bottom
		// firex
		layers.setLayerInset(4, 0, 0, (int)(104*s), 0);
		// firea
		layers.setLayerInset(5, 0, 0, (int)(8*s), (int)(160*s));
		// fireb
		layers.setLayerInset(6, 0, 0, (int)(8*s), (int)(56*s));
		// arrows
		layers.setLayerInset(7, (int)(8*s), 0, 0, (int)(56*s));

		return layers;
	}
	
	/**
	 * Reapplies stored offsets to non-null buttons; right- and bottom-anchored positions depend on
	 * the current overlay bounds.
	 */
	static public void refreshButtons(OvrButton[] btns) {
		for (int j = 0; j < btns.length; j++) {
			final OvrButton b = btns[j];
			if (b != null)
				b.applyLayout();
		}
	}
	
	/**
	 * Under right gravity the bounds run from 0 to overlayRight + offsetX + width, so the
	 * right-aligned image starts at overlayRight + offsetX, matching getX; the bottom edge works
	 * the same way.
	 */
	private void applyLayout() {
		final BitmapDrawable drawable = (BitmapDrawable)layers.findDrawableByLayerId(layerId);
		final Rect overlayBounds = layers.getBounds();
		final int newDensity = density * scalePercent / 100;
		drawable.setTargetDensity(newDensity);
		drawable.setAlpha(gravity != 0 ? 255 : 0);
		drawable.setGravity(gravity);

		int left = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ?
				0 : offsetX;
		int top = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ?
				0 : offsetY;
		int right = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ?
				overlayBounds.right + offsetX + width :
				overlayBounds.right;
		int bottom = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ?
				overlayBounds.bottom + offsetY + height :
				overlayBounds.bottom;
		
		drawable.setBounds(new Rect(left, top, right, bottom));
	}

	/**
	 * Half-open test: a button at x 704 with width 96 covers 704 to 799.
	 */
	public boolean contains(int x, int y) {
		int thisX = getX();
		int thisY = getY();
		
		return ((x >= thisX) && (y >= thisY) &&
				(x < thisX + width) && (y < thisY + height));
	}
	
	public int getX() {
		int ovrRight = layers.getBounds().right;
		return ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ?
				ovrRight + offsetX : offsetX;
	}
	
	public int getY() {
		int ovrBottom = layers.getBounds().bottom;
		return ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ?
				ovrBottom + offsetY : offsetY;
	}
	
	/**
	 * Rescales the offsets in proportion to the new intrinsic size so the button keeps its
	 * relative place: offsetX -96 with width 96 growing to 192 becomes -192. A non-positive size
	 * restores the previous density and changes nothing else.
	 */
	public void setScale(int percent) {
		BitmapDrawable d = (BitmapDrawable)layers.findDrawableByLayerId(layerId);

		d.setTargetDensity(density * percent / 100);
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w > 0 && h > 0) {
			offsetX = width > 0 ? offsetX * w / width : offsetX;
			offsetY = height > 0 ? offsetY * h / height : offsetY;
			width = w;
			height = h;
			scalePercent = percent;
			applyLayout();
		} else {
			d.setTargetDensity(density * scalePercent / 100);
		}
	}
	
	/**
	 * Clamps the corner inside the overlay, then anchors to the nearer edge on each axis. With
	 * overlay width 800 from 0, width 96 and x 650, the right gap 54 is smaller than 650, so
	 * gravity is RIGHT and offsetX = -150.
	 */
	public void setPosition(int x, int y) {
		Rect overlayBounds = layers.getBounds();
		int ovrRight = overlayBounds.right;
		int ovrWidth = overlayBounds.right - overlayBounds.left;
		int ovrBottom = overlayBounds.bottom;
		int ovrHeight = overlayBounds.bottom - overlayBounds.top;
		
		if (x < 0)
			x = 0;
		else if (x + width > ovrWidth)
				x = ovrWidth - width;
		if (y < 0)
			y = 0;
		else if (y + height > ovrHeight)
			y = ovrHeight - height;
		
		gravity = ((x < ovrWidth - x - width) ? Gravity.LEFT : Gravity.RIGHT) |
				((y < ovrHeight - y - height) ? Gravity.TOP : Gravity.BOTTOM);
		offsetX = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ?
				x - ovrRight : x;
		offsetY = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ?
				y - ovrBottom : y;
		applyLayout();
	}

	public String toString() {
		String s = label;
		
		if (s == null)
			s = "???";
		
		return s + "[" + width + "x" + height + "] at " + getX() + "," + getY();
	}
}
