// Stand-in for the game-controller SDK's motion event: axis values indexed by android.view.MotionEvent.AXIS_*.
package com.bda.controller;

public class MotionEvent {
    private final float[] axes;

    public MotionEvent(float[] axes) {
        this.axes = axes;
    }

    public float getAxisValue(int axis) {
        return axes[axis];
    }
}
