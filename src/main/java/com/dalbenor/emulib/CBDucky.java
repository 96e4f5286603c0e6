/*
 * Shows a store promotion for one randomly chosen entry of EMULib.knownPackages, but only after an
 * activity has been attached. The promotion is skipped if the app's deluxe package or the chosen
 * package is already installed. A lookup that throws, as it does for a package that is not
 * installed, is ignored and counts as absent.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Random;

public class CBDucky extends RubberDucky
{
  private Activity activity = null;
  private EMULib emuLib = null;

  @Override
  public boolean attachActivity(Activity activity) 
  { this.activity = activity;
    emuLib = new EMULib(activity);
    return(true);
  }

  @Override
  public boolean showPromotion()
  { Random rnd;
    PackageManager pm;

    if((activity==null)||(emuLib==null)) return(false);

    pm  = activity.getPackageManager();
    rnd = new Random();
    // The same index n picks both the package that is checked and the package that is promoted.
    int n = rnd.nextInt(EMULib.knownPackages.length);

    try
    { if(pm.getPackageInfo(EMULib.toDeluxePackage(activity.getPackageName()),PackageManager.GET_ACTIVITIES)!=null) return(false); }
    catch(Exception e) {};

    try
    { if(pm.getPackageInfo(EMULib.knownPackages[n],PackageManager.GET_ACTIVITIES)!=null) return(false); }
    catch(Exception e) {};

    emuLib.openStore(
      EMULib.knownPackages[n],
      "Thanks for using "+emuLib.getAppLabel()+" for free! If you like " + emuLib.getAppLabel() + ", please, buy my other apps to keep me developing them for you and others."
    );

    return(true);
  }
}
