// Stand-in for the game-controller SDK's Controller: no controller ever connects; the listener is stored, never called.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    private ControllerListener listener;

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public void init() {
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
    }

    public void exit() {
        listener = null;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
