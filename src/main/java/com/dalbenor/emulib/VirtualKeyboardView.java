/*
 * Keeps the images and layout settings in volatile fields that setters replace, and recomputes the
 * keyboard rectangle from them on every draw and touch, so a change shows on the next frame. The
 * rectangle is split into a 10 by 4 grid. getKeyRect and findKey use the same division, key index
 * = row * 10 + column, and that index selects from LABELS and CODES. Touches record which key each
 * pointer holds in pressed, and each press and release becomes a KeyEvent dispatched through the
 * hosting Activity.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * The machine's on-screen keyboard, laid full size over the emulator screen. It draws the portrait
 * backdrop and the keyboard image, labels the 40 ZX Spectrum keys (4 rows of 10) and sends a
 * touched key to the activity as key down and up with FLAG_SOFT_KEYBOARD. Setters may run off the
 * UI thread, so they store and post a redraw.
 */
public class VirtualKeyboardView extends View {
    /**
     * Ordered row by row, left to right; an underscore splits a label over two lines in onDraw.
     */
    private static final String[] LABELS = ("1 2 3 4 5 6 7 8 9 0 Q W E R T Y U I O P A S D F G H J K L ENTER "
            + "CAPS_SHIFT Z X C V B N M SYMBOL_SHIFT SPACE").split(" ");
    private static final int[] CODES = new int[LABELS.length];

    static {
        for (int i = 0; i < LABELS.length; ++i) {
            final String s = LABELS[i];
            // Digits and letters use the consecutive Android key codes, so "7" gives KEYCODE_7 and
            // "Q" gives KEYCODE_A + 16; CAPS SHIFT maps to left Shift and SYMBOL SHIFT to left
            // Alt.
            CODES[i] = s.equals("ENTER") ? KeyEvent.KEYCODE_ENTER : s.equals("SPACE") ? KeyEvent.KEYCODE_SPACE
                    : s.startsWith("CAPS") ? KeyEvent.KEYCODE_SHIFT_LEFT : s.startsWith("SYMBOL") ? KeyEvent.KEYCODE_ALT_LEFT
                    : Character.isDigit(s.charAt(0)) ? KeyEvent.KEYCODE_0 + s.charAt(0) - '0' : KeyEvent.KEYCODE_A + s.charAt(0) - 'A';
        }
    }

    private final Paint paint = new Paint();
    // Key held by each pointer id, -1 for none.
    private final int[] pressed = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Volatile so that values set on another thread are seen by onDraw and onTouchEvent.
     */
    private volatile boolean enabled, clickSound, touchDisabled;
    private volatile int screenHeight;
    private volatile Bitmap keyboard, backdrop;
    private volatile Rect landscapeRect, portraitRect;

    public VirtualKeyboardView(final Context context, final int keyboardResId, final int backdropResId) {
        super(context);
        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.setKeyboardResource(keyboardResId);
        this.setBackdropResource(backdropResId);
    }

    private Bitmap decode(final int resId) {
        // Decoded at the image's own pixel size, as LayoutEditor does.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // A resource id of 0 gives null, so that layer is simply not drawn.
        return resId != 0 ? BitmapFactory.decodeResource(this.getResources(), resId, options) : null;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // While disabled, the keyboard is not drawn (the backdrop still is) and no touch finds a
        // key.
        this.enabled = enabled;
        this.postInvalidate();
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setClickSound(final boolean clickSound) {
        this.clickSound = clickSound;
    }

    public void setTouchDisabled(final boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    public void setBackdropResource(final int resId) {
        this.backdrop = this.decode(resId);
        this.postInvalidate();
    }

    public void setBackdropFile(final String path) {
        // A file that fails to decode leaves backdrop null, which hides it.
        this.backdrop = BitmapFactory.decodeFile(path);
        this.postInvalidate();
    }

    public void setKeyboardResource(final int resId) {
        this.keyboard = this.decode(resId);
        this.postInvalidate();
    }

    /** Rects in view pixels; null means LayoutEditor's default for that orientation. */
    public void setKeyboardRects(final Rect landscape, final Rect portrait) {
        this.landscapeRect = landscape;
        this.portraitRect = portrait;
        this.postInvalidate();
    }

    /** Height of the emulator screen in portrait; the backdrop and keyboard start below it. */
    public void setScreenHeight(final int screenHeight) {
        this.screenHeight = screenHeight;
        this.postInvalidate();
    }

    // The keyboard area, or null without a keyboard. Defaults follow LayoutEditor.applyShape,
    // with the portrait keyboard moved down below a taller screen.
    private Rect getKeyboardRect() {
        final Bitmap kbd = this.keyboard;
        final int w = this.getWidth(), h = this.getHeight();
        final int longEdge = Math.max(w, h), shortEdge = Math.min(w, h);
        if (kbd == null || w == 0 || h == 0) {
            return null;
        }
        // A rect passed to setKeyboardRects for the current orientation wins over the computed
        // default.
        final Rect rect = w >= h ? this.landscapeRect : this.portraitRect;
        if (rect != null) {
            return rect;
        }
        int kbh, kbw;
        if (w >= h) {
            // Example: a 1920x1080 view and a 1000x400 image give height 540, width 1350, and the
            // rect 285,508 to 1635,1048.
            kbh = shortEdge / 2;
            kbw = kbd.getWidth() * kbh / kbd.getHeight();
            return new Rect((longEdge - kbw) / 2, shortEdge / 2 - 32, (longEdge - kbw) / 2 + kbw, shortEdge - 32);
        }
        // Example: a 1080x1920 view and a 1000x400 image give height min(432, 640) = 432, width
        // 1080, and a top at 960 or screenHeight, whichever is larger.
        kbh = Math.min(kbd.getHeight() * shortEdge / kbd.getWidth(), longEdge / 3);
        kbw = kbd.getWidth() * kbh / kbd.getHeight();
        final int top = Math.max(longEdge / 2, this.screenHeight);
        return new Rect((shortEdge - kbw) / 2, top, (shortEdge - kbw) / 2 + kbw, top + kbh);
    }

    private Rect getKeyRect(final Rect kbd, final int key) {
        // Integer division makes neighbouring keys share edges with no gaps; e.g. key 22 is column
        // 2, row 2.
        final int col = key % 10, row = key / 10;
        return new Rect(kbd.left + kbd.width() * col / 10, kbd.top + kbd.height() * row / 4,
                kbd.left + kbd.width() * (col + 1) / 10, kbd.top + kbd.height() * (row + 1) / 4);
    }

    private int findKey(final float x, final float y) {
        final Rect kbd = this.getKeyboardRect();
        if (kbd == null || !kbd.contains((int)x, (int)y)) {
            return -1;
        }
        // Rect.contains excludes the right and bottom edges, so row stays below 4 and column below
        // 10. Example: a rect at 0,100 that is 1000x400, touched at 250,350, gives row 2 and
        // column 2, key 22, which is D.
        return ((int)y - kbd.top) * 4 / kbd.height() * 10 + ((int)x - kbd.left) * 10 / kbd.width();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Bitmap back = this.backdrop;
        final int w = this.getWidth(), h = this.getHeight();
        // Portrait only: full width, below a 4:3 screen (as LayoutEditor.drawOverlay) or the given one.
        if (back != null && h > w) {
            // Example: a 1080-wide portrait view with no screenHeight puts the backdrop at y 810,
            // scaled to full width.
            final int by = this.screenHeight > 0 ? this.screenHeight : w * 3 / 4;
            canvas.drawBitmap(back, null, new Rect(0, by, w, by + back.getHeight() * w / back.getWidth()), this.paint);
        }
        final Rect kbd = this.getKeyboardRect();
        if (!this.enabled || kbd == null) {
            return;
        }
        canvas.drawBitmap(this.keyboard, null, kbd, this.paint);
        // The image is plain, so the keys are outlined and labelled here.
        final float size = Math.min(kbd.height() / 12.0f, kbd.width() / 40.0f);
        this.paint.setTextSize(size);
        for (int i = 0; i < LABELS.length; ++i) {
            final Rect key = this.getKeyRect(kbd, i);
            this.paint.setColor(0x80000000);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(key, this.paint);
            this.paint.setColor(0xFFFFFFFF);
            this.paint.setStyle(Paint.Style.FILL);
            final String[] lines = LABELS[i].split("_");
            for (int j = 0; j < lines.length; ++j) {
                // One line sits 0.35 of the text size below the key centre; two lines sit at -0.15
                // and +0.85 of it.
                canvas.drawText(lines[j], key.exactCenterX(), key.exactCenterY() + size * (j + 0.35f - (lines.length - 1) / 2.0f), this.paint);
            }
        }
    }

    private void sendKey(final int action, final int key) {
        // Each event gets a fresh time, used for both its down and event time, with device
        // VIRTUAL_KEYBOARD; with no Activity context, no event is sent.
        final long now = SystemClock.uptimeMillis();
        if (action == KeyEvent.ACTION_DOWN && this.clickSound) {
            this.playSoundEffect(SoundEffectConstants.CLICK);
        }
        // The activity asks dispatchKeyEvent() below first, which passes it on.
        if (this.getContext() instanceof Activity) {
            ((Activity)this.getContext()).dispatchKeyEvent(new KeyEvent(now, now, action, CODES[key], 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
        }
    }

    /**
     * Each pointer presses the key it lands on, so CAPS SHIFT or SYMBOL SHIFT can be held with
     * another key. A first touch off the keys, or while disabled, returns false and goes on to the
     * layout below.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int index = event.getActionIndex(), id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A disabled or touch-disabled view finds no key for any pointer.
                final int key = this.enabled && !this.touchDisabled ? this.findKey(event.getX(index), event.getY(index)) : -1;
                if (key < 0 || id >= this.pressed.length) {
                    // Returning false on a first touch that misses drops the whole gesture here,
                    // while a later pointer that misses is still consumed; pointer ids of 10 or
                    // more are ignored.
                    return event.getActionMasked() != MotionEvent.ACTION_DOWN;
                }
                this.pressed[id] = key;
                this.sendKey(KeyEvent.ACTION_DOWN, key);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel releases every key; otherwise only the lifted pointer's key.
                for (int i = 0; i < this.pressed.length; ++i) {
                    // Example: with pointer 0 on CAPS SHIFT and pointer 1 on Q, lifting pointer 1
                    // releases only Q.
                    if (this.pressed[i] >= 0 && (i == id || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                        this.sendKey(KeyEvent.ACTION_UP, this.pressed[i]);
                        this.pressed[i] = -1;
                    }
                }
                return true;
            }
        }
        // Moves and other actions are consumed without changing any key.
        return true;
    }

    /** Owns no incoming keys: every key, including the ones it sends itself, goes on. */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        return false;
    }
}
