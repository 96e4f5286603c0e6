/*
 * Because every boolean method answers false, callers see nothing to attach, show or handle on
 * back, and can forward each lifecycle call without checking for a subclass.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;

/**
 * Promotion helper base. Every member does nothing: CBDucky overrides attachActivity() and
 * showPromotion(), and MainActivity falls back to a plain instance.
 */
public class RubberDucky
{
    public RubberDucky() {}

    public boolean attachActivity(Activity activity) { return(false); }

    public boolean showPromotion() { return(false); }

    public void init(Context context) {}

    public boolean isEnabled() { return(false); }

    public boolean handleBack() { return(false); }

    public void onStart() {}

    public void onStop() {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
