package com.dalbenor.emulib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EMULib 
{
 /** Package names of known apps, any other package is standalone */
 public static final String[] knownPackages = 
 { 
   "com.dalbenor.fmsx.deluxe",
   "com.dalbenor.speccy.deluxe", 
   "com.dalbenor.colem.deluxe", 
   "com.dalbenor.mg",
   "com.dalbenor.ati",
   "com.dalbenor.emu"
 };

 /** Launcher view IDs and the packages they launch */
 public static final String[][] packageAliases =
 {
   {"fmsx",    "com.dalbenor.fmsx"},
   {"speccy",  "com.dalbenor.speccy"},
   {"colem",   "com.dalbenor.colem"},
   {"ines",    "com.dalbenor.ines.free"},
   {"vgb",     "com.dalbenor.emu"},
   {"vgba",    "com.dalbenor.emu"},
   {"mg",      "com.dalbenor.mg"},
   {"ati",     "com.dalbenor.ati"}
 };

 /** Activity created GUI elements will be attached to */
 private Activity activity;

 /** True if the app is running in TV mode */
 private static boolean television;

 /** True if Lucky Patcher is installed */
 private static boolean patched;

 /** True if the package is not one of the known packages */
 private static boolean standalone;

 /** True if the device is rooted */
 private static boolean rooted;

 /** Tracking ID to be used by analytics */
 private static String analyticsId;

 /** Publisher ID to be used by AdMob */
 private static String admobPublisherId;

 /** Account name used in the analytics user label (empty if unknown) */
 private static String accountName;

 /** Android ID of the app running, used for stats reporting */
 private static String androidId;

 /** Application's name to be displayed in menus */
 private static String appLabel;

 /** Application's version name */
 private static String versionName;

 /** Application's icon resource ID */
 private static int iconResId;

 /** Application's icon to be displayed */
 private static Drawable appIcon;

 /** URL for this application to be opened in the application's store */
 private static String storeUrl;

 /** Application's files will be looked for under this directory */
 private static String appDir;

 /** If true, will prefer application's files over public ones */
 private static boolean preferAppDir;

 /** CRC of classes.dex of the current package */
 private static long dexCrc;

 /** Used for analytics reporting */
 private FirebaseAnalytics analytics = null;

 /** Static state is set up only once, while this is true */
 private static boolean initialized = true;

 /** Initializes EMULib */
 public EMULib(Activity activity)
 {
  this.activity = activity;

  // The flag starts true and is cleared before any work, so only the first instance fills the
  // static fields and initialization is never retried, even if a later step throws. Later
  // instances only bind their activity.
  if(initialized)
  {
   initialized         = false;

   String packageName  = activity.getPackageName();
   PackageManager pm   = this.activity.getPackageManager();

   // Running standalone if have own package name
   standalone          = isCustomPackage(packageName);

   // Checking if device is rooted
   rooted              = checkRootedDevice();

   // Checking if Lucky Patcher is installed
   patched             = hasLuckyPatcher(this.activity);

   // Checking if device is running Television mode
   television          = checkTelevisionMode(this.activity);

   // Reading Android ID to be used for stats collection
   androidId           = readAndroidId(this.activity);

   // Computing CRC of classes.dex
   dexCrc              = computeDexCrc(this.activity);

   // Getting metadata from the own application's package
   try
   {
    // If the package has no meta-data, ai.metaData is null and the exception skips every later
    // assignment here, leaving appLabel, versionName and appIcon null and iconResId 0. Only
    // appLabel gets a fallback below.
    ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    analyticsId        = ai.metaData.getString("ANALYTICS_ID"); 
    admobPublisherId   = ai.metaData.getString("ADMOB_PUBLISHER_ID"); 
    appLabel           = pm.getApplicationLabel(ai).toString();
    versionName        = pm.getPackageInfo(packageName, 0).versionName;
    appIcon            = pm.getApplicationIcon(packageName);
    iconResId          = ai.icon;
   }
   catch(Exception e) {}

   // If no account name obtained, setting account name to ""
   if(accountName == null) accountName = "";

   // If no application label available, using package name instead
   if(appLabel == null) appLabel = packageName;

   // Compiling app's store URL
   storeUrl = 
     isAmazon()
     ? "https://www.amazon.com/gp/mas/dl/android?p=" + packageName
     : "https://play.google.com/store/apps/details?id=" + packageName;

   // Finding app's directory
   appDir = getStorageRoot(this.activity, true);

   // Reading whether to prefer app's directory
   setPreferAppDir(getSharedPrefs().getBoolean("PreferAppDir", false));
  }
 }

 /** Returns true if the device is made by Amazon */
 public static boolean isAmazon()
 {
  return Build.MANUFACTURER.equals("Amazon");
 }

 /** Returns true if Lucky Patcher is installed */
 public static boolean hasLuckyPatcher(Context context)
 {
  PackageManager pm = context.getPackageManager();

  // Absent packages make getPackageInfo throw, which is caught, so only installed ones return
  // true.
  try { if(pm.getPackageInfo("com.chelpus.lackypatch", 0)  != null) return true; } catch(Exception e) {}
  try { if(pm.getPackageInfo("com.chelpus.luckypatch", 0)  != null) return true; } catch(Exception e) {}
  try { if(pm.getPackageInfo("com.dimonvideo.luckypatcher", 0)  != null) return true; } catch(Exception e) {}
  try { if(pm.getPackageInfo("com.forpda.lp", 0)  != null) return true; } catch(Exception e) {}

  return false;
 }

 /** Returns true if WiFi is connected */
 public static boolean isWifiConnected(Context context)
 {
  ConnectivityManager cm = 
    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
  NetworkInfo wifi       = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

  return wifi != null && wifi.isConnected();
 }

 /** Downloads contents of the given URL into a memory buffer (may be big!) */
 public static ByteArrayOutputStream downloadUrl(String urlString)
 {
  return downloadWithRedirects(urlString, 0);
 }

 private static ByteArrayOutputStream downloadWithRedirects(String urlString, int redirectCount)
 {
  ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

  try 
  {
   URL url              = new URL(urlString);
   URLConnection conn   = url.openConnection();
   InputStream inputBuf = conn.getInputStream();
   byte[] buffer        = new byte[4096];
   int bytesRead        = 0;

   // read() returns at least one byte or -1 at end of stream, so testing > 0 ends the loop only at
   // the end.
   while((bytesRead = inputBuf.read(buffer, 0, buffer.length)) > 0)
   {
    outputBuffer.write(buffer, 0, bytesRead);
   }

   inputBuf.close();

   // Following a redirect if the result is empty
   if(outputBuffer.size() <= 0 && redirectCount < 3)
   {
    String next = conn.getHeaderField("Location");
    if(next != null)
     return downloadWithRedirects(next, redirectCount + 1);
   }
  }
  catch(Exception e)
  {
   Log.e("emulib", "LoadFileFromUrl('"+urlString+"'): "+e.toString());
   // On any failure an emptied buffer is returned, never null, so callers must check size() rather
   // than null.
   outputBuffer.reset();
  }

  return outputBuffer;
 }

 /** Launches emulator with the given package name */
 private boolean launchEmulator(String packageName)
 {
  try
  {
   // Launching the emulator's file chooser (ROMFinder for ATI)
   Intent i = new Intent();
   i.setAction(Intent.ACTION_MAIN);
   i.setClassName(
     packageName,
     packageName.equals("com.dalbenor.ati")? "com.dalbenor.emulib.ROMFinder":"com.dalbenor.emulib.FileChooser"
   );
   // A missing package makes startActivityForResult throw. Returning false there skips the event
   // and keeps this activity open, which lets the launcher try the next package name.
   this.activity.startActivityForResult(i, 0);
  }
  catch(Exception e) { return false; }
  // Registering that we switched apps
  logEvent("AppSwitch "+packageName);
  // This is reached only after a successful start, and the current activity is closed so the two
  // emulators do not stack up.
  this.activity.finish();
  return true;
 }

 /** Shows a message box with title and text, and a single button */
 public static void showMessage(
   Activity activity, String title, String text, String buttonText)
 {
  showMessageWithAction(activity, title, text, buttonText, null);
 }

 /** Shows a message box with title, text and a button, runs action when dismissed */
 public static void showMessageWithAction(
   final Activity activity,
   String title,
   String text,
   String buttonText,
   final Runnable action)
 {
  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
  SpannableString spannableTitle   = new SpannableString(title == null? "Message":title);
  SpannableString spannableMessage = new SpannableString(text == null? "":text);
  Drawable icon = null;

  // Bolding title
  spannableTitle.setSpan(
    new StyleSpan(Typeface.BOLD), 0, spannableTitle.length(), 0);

  // Adding links and making message text smaller
  spannableMessage.setSpan(
    new RelativeSizeSpan(0.7f), 0, spannableMessage.length(), 0);
  Linkify.addLinks(spannableMessage, Linkify.ALL);

  // Trying to obtain app icon
  try   { icon = activity.getPackageManager().getApplicationIcon(activity.getPackageName()); }
  catch(Exception e) { icon = activity.getResources().getDrawable(android.R.drawable.star_big_on); }

  alertDialogBuilder.setIcon(icon);
  alertDialogBuilder.setTitle(spannableTitle);
  alertDialogBuilder.setMessage(spannableMessage); 

  alertDialogBuilder.setPositiveButton(
    buttonText == null? "Ok":buttonText, 
    new DialogInterface.OnClickListener() 
    {
     public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
    }
  );

  alertDialogBuilder.setOnCancelListener(
    new DialogInterface.OnCancelListener() 
    {
     // The action runs on any cancel, including the button, which calls cancel(), as well as back
     // or an outside touch.
     public void onCancel(DialogInterface dialog) { if(action != null) action.run(); }
    }
  );

  AlertDialog alertDialog = alertDialogBuilder.create();
  alertDialog.show();

  ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
  (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)).requestFocus();
 }

 /** Adds padding and black background around the root view, or removes the padding */
 public static void setFullscreen(Activity activity, boolean enable)
 {
  Window window = activity.getWindow();
  View view = null;

  if((window != null) &&  (window.getDecorView() != null)) 
   view = window.getDecorView().getRootView();

  if( view != null )
  {
   if(!enable) view.setPadding(0,0,0,0);
   else
   {
    // 48:27 is 16:9, so the padding keeps a widescreen ratio around the content. The values are
    // raw pixels, not dp.
    view.setPadding(48,27,48,27);
    view.setBackgroundColor(0xFF000000);
   }
  }
 }

 /** Extracts zip file into the given directory */
 public static boolean extractZip(Context context, String toDir, String fromZip)
 {
  // Converting source pathname into local path for reading
  Uri fromUri    = new SAFFile(context, fromZip).toFileUri();
  fromZip        = resolveUriToPath(context, fromUri, false);

  // Failed converting to local path
  if(fromZip == null) return false;

  try(ZipFile    zip     = new ZipFile(fromZip))
  {
   ZipEntry       entry   = null;
   File           file    = null;
   FileOutputStream fout;
   InputStream    zout;    
   byte[]         buffer  = new byte[16384];
   int            bytes;

   // Making sure target directory exists
   file = new File(toDir);
   if(!file.isDirectory() && !file.mkdirs())
   {
    Log.i("emulib", "Failed creating '"+toDir+"'");
    return false;
   }

   Enumeration<? extends ZipEntry> entries = zip.entries();
   while (entries.hasMoreElements()) 
   {
    entry = entries.nextElement();

    // Computing output file name
    file = entry != null ? new File(toDir, entry.getName()) : null;
    // The canonical path of every entry is compared as a string prefix with toDir. toDir must
    // therefore already be canonical, or every entry is skipped.
    if(file == null || !file.getCanonicalPath().startsWith(toDir))
    {
     // Skipping entries where destinations try to escape the destination root with ../
     continue;
    }

    try
    {
     if(entry.isDirectory())
     {
      file.mkdirs();
     }
     else
     {
      fout = new FileOutputStream(file);
      zout = zip.getInputStream(entry);
    
      while((bytes = zout.read(buffer)) >= 0)
        fout.write(buffer, 0, bytes);

      fout.close();
      zout.close();
     }
    }
    catch(Exception e)
    {
     Log.e("emulib", "Failed creating '"+file.getAbsolutePath()+"': "+e.toString());
    }
   }
  }
  catch(Exception e)
  {
   Log.e("emulib", "Failed opening '"+fromZip+"': "+e.toString());
   return false;
  }

  // True means the archive opened and the target directory exists. Skipped or failed entries do
  // not change the result.
  return true;
 }

 /**
  * Requests missing permissions declared by the app.
  * Returns true if no permissions need to be requested.
  */
 public static boolean requestAppPermissions(Activity activity, int requestId)
 {
  PackageInfo packageInfo = null;
  List<String> list = new ArrayList<String>();

  // Nothing to do prior to Android M
  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

  // Gettins permission information
  try 
  {
   packageInfo =
     activity.getPackageManager()
       .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
  }
  catch(Exception e) { return true; }

  // If no permissions strings, returning
  if(packageInfo == null || packageInfo.requestedPermissions == null) return true;

  for(int i = 0; i < packageInfo.requestedPermissions.length; i++)
  {
   String permission = packageInfo.requestedPermissions[i];
   // requestedPermissionsFlags is parallel to requestedPermissions, so the same index i refers to
   // the same permission.
   int result = packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED;

   if(result != 0)
   {
    // Permission has already been granted
    Log.i("emulib", "Permission: " + permission + " (GRANTED)");
   }
   else if(permission.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
   {
    // Not requested here
    Log.i("emulib", "Permission: " + permission + " (SKIP)");
   }
   else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
   {
    // Not requested here
    Log.i("emulib", "Permission: " + permission + " (SKIP)");
   }
   else if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
   {
    // Not requested here
    Log.i("emulib", "Permission: " + permission + " (SKIP)");
   }
   else if(permission.equals(android.adservices.common.AdServicesPermissions.ACCESS_ADSERVICES_ATTRIBUTION))
   {
    // Not requested here
    Log.i("emulib", "Permission: " + permission + " (SKIP)");
   }
   else if(permission.equals(android.adservices.common.AdServicesPermissions.ACCESS_ADSERVICES_AD_ID))
   {
    // Not requested here
    Log.i("emulib", "Permission: " + permission + " (SKIP)");
   }
   else
   {
    // Permission is missing and will be requested now
    Log.i("emulib", "Permission: " + permission + " (PENDING)");
    list.add(permission);
   }
  }

  if(list.size() > 0)
  { 
   for(String s: list) Log.i("emulib", "Requesting: " + s);
   // The user's answer arrives later in onRequestPermissionsResult() with this requestId. False
   // means a request is now pending.
   activity.requestPermissions(list.toArray(new String[list.size()]), requestId);
   return false;
  }

  return true;
 }

 // ==================================================================
 //                   Static utility functions
 // ==================================================================

 /** Strips off .deluxe and .free off package names */
 public static String stripVariantSuffix(String packageName)
 {
  // The .deluxe suffix is removed first, then .free. For example, "com.dalbenor.ines.free" becomes
  // "com.dalbenor.ines", and an unsuffixed name is returned unchanged.
  return packageName
   .replaceAll("\\.deluxe$", "")
   .replaceAll("\\.free$", "");
 }

 /** Escapes string for use inside a regexp */
 public static String escapeRegex(String stringToEscape)
 {
  // A backslash is put before each listed metacharacter, so "game.rom" becomes "game\.rom" and
  // matches only the literal dot.
  return stringToEscape.replaceAll("([\\.\\*\\(\\)\\{\\}\\[\\]\\+\\^\\$])", "\\\\$1");
 }

 /** Initializes analytics component */
 private boolean initAnalytics()
 {
  if(analytics != null) return true;

  // Obtaining analytics tracker for this activity
  analytics = FirebaseAnalytics.getInstance(activity);

  if(analytics != null)
  {
   String label = getUserLabel();
   if(label != null) analytics.setUserId(label);
  }

  // Returning status
  return analytics != null;
 }

 /** Looks up classes.dex CRC */
 public static long computeDexCrc(Context context)
 {
  // This value is returned when the APK cannot be opened or has no classes.dex entry (a null entry
  // throws and is caught).
  long rc = 0xDEADBEEFL;

  try
  {
   ZipFile apkfile = new ZipFile(context.getPackageCodePath());
   ZipEntry entry  = apkfile.getEntry("classes.dex");
   rc = entry.getCrc();
  }
  catch(Exception e) { }

  return rc;
 }

 /** Reads out Android ID to be used as for anonymous identification */
 public static String readAndroidId(Context context)
 {
  String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  // Never returns null, so getUserLabel can compare the result with "".
  return (s == null) ? "" : s;
 }

 /** Returns default directory for content */
 public static String getDefaultDir(Context context)
 {
  return getStorageRoot(context, false);
 }

 /** 
  * Returns root storage directory for the given application. Uses the
  * app-specific external directory if the public one is not writable.
  * If create is set and the public directory doesn't exist, tries to
  * create it with a ".nomedia" file to avoid media scans.
  */
 public static String getStorageRoot(Context context, boolean create)
 {
  // The public folder is named after the first word of the app label, for example
  // "<external>/fMSX" for a label "fMSX Deluxe".
  File dir1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppFolderName(context));
  File dir2 = null;
  File result = null;

  // Looking for app-specific external storage if the public directory is not writable
  if(!dir1.isDirectory() || !dir1.canWrite())
  {
   try { 
    File[] dir2list = context.getExternalFilesDirs(null);
    if(dir2list != null)
    {
     // Taking the last available directory
     for(int i = dir2list.length - 1; i >= 0 && dir2 == null; --i)
      if(dir2list[i] != null) dir2 = dir2list[i];
    }
   }
   catch(Exception e) { /* Do nothing */ }
  }

  // For example, a missing public folder with create set and an empty app-specific folder gives a
  // new public folder and returns it. If the app-specific folder already holds files, that folder
  // is returned instead.
  if(!dir1.exists() && create)
  {
   if(dir2 == null)
    dir1.mkdirs();
   else
   {
    File[] flist = dir2.listFiles();

    // Creating public directory only if the app-specific one is empty
    if(flist == null || flist.length == 0)
     dir1.mkdirs();
   }

   if(dir1.exists())
   {
    // Making sure the new directory won't show in gallery
    File nomediaFile = new File(dir1.getAbsolutePath()+"/.nomedia");
    try { nomediaFile.createNewFile(); } catch(Exception e) {}
   }
   else
   {
    // Failed creating the new storage directory
    result = dir2;
   }
  }
  else
  {
   // Without create, or with an existing but unwritable public folder, the app-specific folder is
   // returned when one was found. Otherwise the public path is returned, even if it does not
   // exist.
   result = dir2;
  }

  // Falling back to the public directory if no app-specific one was found
  return (result != null ? result : dir1).getAbsolutePath();
 }

 /** Finds package name where the emulator is located assuming NO .free availability */
 public static String toDeluxePackage(String packageName)
 {
  // If it's a mapped package name trying to map it to a plain .deluxe
  if(packageName.equals("com.dalbenor.vgba") 
  || packageName.equals("com.dalbenor.ines") 
  || packageName.equals("com.dalbenor.vgb") 
  || packageName.equals("com.dalbenor.ines.free")) return "com.dalbenor.emu";

  // If it is .free package, assuming that .deluxe is the same
  packageName = packageName.endsWith(".free") 
                ? packageName.replaceAll("\\.free$", "") 
                : packageName + ".deluxe";

  return packageName;
 }

 /** Returns the name of the application's folder for public storage */
 public static String getAppFolderName(Context context)
 {
  // Package name serves as the default in case of failure
  String packageName = context.getPackageName();
  String label       = null;

  // Trying to look for app's label, keeping its first word
  try
  {
   PackageManager pm  = context.getPackageManager();
   ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
   // Everything from the first whitespace on is dropped. A label starting with whitespace becomes
   // empty and falls back to the package name below.
   label = pm.getApplicationLabel(ai).toString().replaceAll("\\s.*$", "");
  }
  catch(Exception e) { /* do nothing */ }

  // Falling back to package name
  if(label == null || label.isEmpty()) label = packageName; 
  return label;
 }

 /** Returns app's settings opened in MODE_MULTI_PROCESS mode */
 public static SharedPreferences getPreferencesFor(Context context)
 {
  // "<package>_preferences" is the same file PreferenceManager's default shared preferences use,
  // so both APIs see the same settings.
  return context.getSharedPreferences(
    context.getPackageName() + "_preferences", 
    Context.MODE_MULTI_PROCESS);
 }

 /** Returns true if seems that the device is rooted */
 public static boolean checkRootedDevice()
 {
  String buildTags = android.os.Build.TAGS;

  if(buildTags != null && buildTags.contains("test-keys")) return true;
  try 
  {
    if((new File("/system/app/Superuser.apk")).exists()) return true;
  }
  catch(Exception e) {}

  return false;
 }

 /** Returns a local file path for the given URI, copying documents into the Content folder */
 public static String resolveUriToPath(Context context, Uri origUri, boolean offload)
 {
  // A null or empty URI means nothing to do
  if(origUri == null || Uri.EMPTY.equals(origUri)) return null;

  // Retrieving attributes for the origUri
  SAFFile origFile = new SAFFile(context, origUri);

  Log.i("emulib", "GetFileFromURI('"+origUri+"')...");
  Log.i("emulib", "    URI  = '"+origFile.toFileUri()+"'");
  Log.i("emulib", "    Path = '"+origFile.getPath()+"'");
  Log.i("emulib", "    Name = '"+origFile.getName()+"'");
  Log.i("emulib", "    Dir  = '"+origFile.getParentPath()+"'");

  // Origin file is an ordinary file and does not need copying
  if(!origFile.isDocument()) return origFile.getPath();

  // First, finding the default application directory
  String toDirName = getDefaultDir(context);
  SAFFile toFile   = null;

  // When offloading, files sharing the base name are copied from the
  // file's directory into the Content folder. Otherwise, only the file
  // itself is copied into the Content folder.

  if(offload)
  {
   SAFFile junkDir  = new SAFFile(context, origFile.getParentPath());
   SAFFile romDir   = new SAFFile(context, toDirName + "/" + "Content");
   // Everything from the first dot of the name is replaced by a dot, so "game.v1.rom" gives the
   // pattern "game\..+". That pattern matches "game.sav", "game.png" and the file itself.
   Pattern pattern  = Pattern.compile
     (escapeRegex(origFile.getName().replaceAll("\\..*?$", "."))+".+");
  
   // Copying the matching files
   if(junkDir.copyFilesTo(romDir, pattern, 0L) > 0)
    return romDir.getPath() + "/" + origFile.getName();
  }

  // Just copy the file itself
  toFile = new SAFFile(context, toDirName + "/" + "Content/" + origFile.getName());

  // Returning path to the imported file
  return origFile.copyTo(toFile) ? toFile.getPath() : null;
 }

 /** Returns any of the local device's IP addresses with XXX.XXX.XXX.XXX */
 public static String getLocalIpAddress()
 {
  // Preferring a local IP starting with 192.168.
  String local192 = null, localXXX = null;

  try 
  {
   // The inner break on a 192.168 address is followed by the outer break below, so the first such
   // address ends the search. Otherwise the last other dotted address seen is kept, and IPv6
   // addresses never match.
   for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
   {
    NetworkInterface intf = en.nextElement();

    for(Enumeration<InetAddress> ip = intf.getInetAddresses(); ip.hasMoreElements();) 
    {
     InetAddress inetAddress = ip.nextElement();
     String s = inetAddress.getHostAddress().toString();
    
     if(!inetAddress.isLoopbackAddress())
     {
      // A 192.168.X.X address is accepted right away
      if(s.matches("192\\.168\\.\\d+\\.\\d+"))
       { local192 = s; break; }

      // Will return some other local IP if no 192.168.X.X was found.
      if(s.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
       { localXXX = s; }
     }
    }

    // Found real 192, this is what we will use!
    if(local192 != null) break;
   }
  }
  catch(Exception e) { /* Just do nothing */ }

  // Returning suitable local IP address.
  return local192 != null? local192 : localXXX;
 }

 /** Returns true if hasPermanentMenuKey() is supported and returned TRUE */
 public static boolean hasPermanentMenuKey(Context context)
 {
  try 
  {
   // The method is looked up by reflection, so a platform without it throws here and the method
   // returns false.
   final Method method = 
     ViewConfiguration.class.getMethod("hasPermanentMenuKey");

   if( method != null && 
       Boolean.TRUE.equals(
         method.invoke(ViewConfiguration.get(context)))) 
    return true;
  }
  catch(Exception e) { }

  // There is no hasPermanentMenuKey() in this Android!
  return false;
 }

 /** Returns true if the app is running in TV mode */
 public static boolean checkTelevisionMode(Context context)
 {
  // The result is cached in a static field at initialization, so a later change of UI mode is not
  // seen by isTelevision().
  return 
    ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE))
    .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
 }

 /** Returns true if the package is not one of the known packages */
 public static boolean isCustomPackage(String pkgName)
 {
  // Only exact matches count, so "com.dalbenor.fmsx" without .deluxe is still treated as a custom
  // package.
  for(String pkg: knownPackages)
   if(pkgName.equals(pkg)) return false;

  return true;
 }

 // ==================================================================
 //                    Public non-static methods
 // ==================================================================

 /** Returns TRUE if Lucky Patcher is installed */
 public boolean isPatched() { return patched; }

 /** Returns TRUE if device is rooted */
 public boolean isRooted() { return rooted; }

 /** Sets a flag to prefer app dir */
 public void setPreferAppDir(boolean flag) { preferAppDir = flag; }

 /** Shares state with a screenshot of the given file, if one exists */
 public void shareWithScreenshot(String subject, String text, String file)
 {
  // If no filename given, behaving as regular sharing
  if(file == null || file.equals(""))
  {
   shareText(subject, text, null, null);
   return;
  }

  // Obtaining display name for the file
  final String name = FileInfo.getDisplayName(activity, file);

  // Looking for a screenshot
  SAFFile shotFile = getPreferredFile(file + ".png");
  final String shotpath =
    shotFile != null && shotFile.isFile()?shotFile.getPath():null;

  // No screenshot, sharing just the text
  if(shotpath == null)
  {
   shareText(subject, text, name, null);
   return;
  }

  // Trying to share with the screenshot's file URI first
  if(shareText(subject, text, name, shotFile.toFileUri())) return;

  // Otherwise, scanning the screenshot to get a media URI
  new MediaScannerConnection.MediaScannerConnectionClient() 
  {
   private MediaScannerConnection scanner = null;

   {
    // The instance initializer connects as soon as the anonymous client is built; no reference to
    // it is kept here.
    scanner = new MediaScannerConnection(activity.getApplicationContext(), this);
    scanner.connect();
   }

   public void onMediaScannerConnected() 
   {
    scanner.scanFile(shotpath, null);
   }

   public void onScanCompleted(String path, Uri uri)
   {
    scanner.disconnect();
    // uri is null when the scan failed, and shareText then sends the text without an attachment.
    shareText(subject, text, name, uri);
   }
  };
 }

 /** Shares the text with given   subject */
 public boolean shareText(String subject, String text, String name, Uri shot)
 {
  Intent i = new Intent(android.content.Intent.ACTION_SEND);
  i.setType("*/*");

  // If screenshot URI given, attaching it to the message
  if(shot != null) i.putExtra(android.content.Intent.EXTRA_STREAM, shot);

  // Defaulting subject 
  if(subject == null) subject = activity.getString(R.string.share_subject);
 
  // Defaulting sharing text
  if(text == null) text = activity.getString(R.string.share_text);

  // Defaulting emulator's name
  if(name == null) name = activity.getString(R.string.emulator_name);

  // Filling in all names and URL
  subject = subject.replaceAll("XXX", name).replaceAll("YYY", appLabel).replaceAll("ZZZ", storeUrl);
  text    = text.replaceAll("XXX", name).replaceAll("YYY", appLabel).replaceAll("ZZZ", storeUrl);

  // Setting text and subject
  i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
  i.putExtra(android.content.Intent.EXTRA_TEXT, text);

  // Trying to bring up a suitable app
  try
  {
   activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_via)));
  }
  catch(Exception e)
  {
   Log.e("emulib", "When sharing "+name+" screenshot, got '"+e.toString()+"'");
   // False only means the chooser could not be started; nothing tells whether the user actually
   // shared.
   return false;
  }

  Log.i("emulib", "Shared "+name+(shot != null? " screenshot "+shot.toString() : " no screenshot"));
  return true;
 } 

 /** Prompts the user to enter a pathname */
 public boolean showPathDialog(String title, final Handler handler)
 {
  LinearLayout layout = new LinearLayout(activity);
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  );

  layout.setLayoutParams(params);
  // Vertical, so the root buttons stack above the prompt and input field.
  layout.setOrientation(LinearLayout.VERTICAL);

  final EditText pathInput = new EditText(activity);
  pathInput.setLayoutParams(new ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
  ));
  pathInput.setInputType(InputType.TYPE_CLASS_TEXT);
  pathInput.setMaxLines(1);

  for( SAFFile root: (ArrayList<SAFFile>)SAFFile.getStorageRoots(activity) )
  {
   final String path = root.getPath();

   // Roots without a path get no button.
   if(path != null)
   {
    Button btn = new Button(activity);
    btn.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    btn.setGravity(Gravity.CENTER);
    btn.setText("Change to ...\n"+path);
    btn.setOnClickListener(new View.OnClickListener() 
    {
     public void onClick(View v) { pathInput.setText(path); }
    });
    layout.addView(btn);
   }
  }

  TextView text = new TextView(activity);
  text.setLayoutParams(new ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
  ));

  text.setPadding(15, 15, 15, 5);
  text.setGravity(Gravity.LEFT);
  text.setText("Enter path:");

  layout.addView(text);
  layout.addView(pathInput);

  AlertDialog.Builder alert = new AlertDialog.Builder(activity);
  alert.setTitle(title == null ? appLabel : title);
  alert.setView(layout);
  alert.setNegativeButton(
    activity.getString(R.string.dialogCancel),  
    new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
  });

  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
  {
   public void onClick(DialogInterface dialog, int whichButton)
   {
    // The handler receives what=1 with the entered path as obj. Cancel sends no message at all.
    handler.sendMessage(handler.obtainMessage(1, pathInput.getText().toString()));
   }
  });

  alert.create().show();
  return true;
 }

 /** Shows news from the changelog in app's assets */
 public boolean showChangelog(Runnable onCloseAction)
 {
  String news     = "\n";
  String share    = "";

  try
  {
   InputStream is = activity.getAssets().open("changelog.html");
   BufferedReader reader = new BufferedReader(new InputStreamReader(is));

   // State 0 looks for a line starting with "<UL ", state 1 collects lines starting with "<LI>",
   // and state 2 stops at "</UL>". Tags must begin at column 0 and each item must fit on one line.
   int state = 0;
   for(String s = reader.readLine(); s != null; s = reader.readLine())
   {
    switch(state)
    {
     case 0:
      // Looking for the start of the news list
      if(s.matches("^<UL .*"))
       state = 1;
      break;
    
     case 1:
      // Collecting news
      if(s.matches("^<LI>.*"))
        news += s
         .replaceAll("^<LI>\\s*", "* ")
         .replaceAll("<.*?\\/?>", "") + "\n";
      // Reached end of news
      else if(s.matches("^<\\/UL>.*"))
       state = 2;
      break;
    }

    if(state == 2) break;
   }

   is.close(); 

   String content = "";

   AlertDialog.Builder builder;
   String appname = activity.getString(R.string.emulator_name);
   share = activity.getString(R.string.share_subject)
          .replaceAll("XXX", appname)
          .replaceAll("YYY", appLabel + " " + versionName)
          .replaceAll("ZZZ", storeUrl);

   content = activity.getString(R.string.news_share_text)
          .replaceAll("XXX", appname)
          .replaceAll("YYY", appLabel + " " + versionName)
          .replaceAll("ZZZ", storeUrl) + news;

   WebView browser = new WebView(activity);
   browser.setLayoutParams(new ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT));

   browser.setBackgroundColor(0xFFFFFFFF);
   browser.loadUrl("file:///android_asset/changelog.html");

   // Television mode uses the default dialog theme instead of ChangelogDialog.
   if(!this.isTelevision())
   {
    builder = 
      new AlertDialog.Builder(activity, R.style.a);
   }
   else
   {
    builder = new AlertDialog.Builder(activity);
   }

   builder.setTitle(activity.getResources().getString(R.string.whats_new_in)+" "+appLabel);
   builder.setView(browser);
   builder.setCancelable(true);
   builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
   {
    public void onClick(DialogInterface dialog, int which)
    {
     dialog.cancel();
    }
   });
   builder.setNeutralButton("Rate Me!", new DialogInterface.OnClickListener()
   {
    public void onClick(DialogInterface dialog, int which)
    {
     logEvent("AppRate");
     openStore(activity.getPackageName(), null);
     dialog.cancel();
    }
   });

   final String _content = content;
   final String _title   = share;

   builder.setNegativeButton("Share", new DialogInterface.OnClickListener()
   {
    public void onClick(DialogInterface dialog, int which)
    {
     logEvent("NewsShare");
     shareWithScreenshot(_title, _content, null);
     dialog.cancel();
    }
   });

   builder.setOnCancelListener(
    new DialogInterface.OnCancelListener() 
    {
     public void onCancel(DialogInterface dialog)
     { 
      if(onCloseAction != null) 
       onCloseAction.run(); 
     }
    }
   );

   builder.create().show();
   return true;
  }
  catch(Exception e)
  {
   // Any failure, such as a missing changelog.html, shows no dialog and never runs onCloseAction.
   return false;
  }
 }

 /** Prompts the user to enter a String */
 public boolean showInputDialog(String title, final Handler target)
 {
  final EditText input = new EditText(activity);
  input.setInputType(InputType.TYPE_CLASS_TEXT);
  input.setMaxLines(1);

  AlertDialog.Builder alert = new AlertDialog.Builder(activity);
  alert.setTitle(title == null ? appLabel : title);
  alert.setView(input);
  alert.setNegativeButton(
    activity.getString(R.string.dialogCancel),  
    new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
  });

  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
  {
   public void onClick(DialogInterface dialog, int whichButton)
   {
    // Same contract as showPathDialog: what=1 with the entered text as obj, and nothing on cancel.
    target.sendMessage(target.obtainMessage(1, input.getText().toString()));
   }
  });

  alert.create().show();
  return true;
 }

 /** Copies files related to the given document from the Content folder back to its folder, using the timestamp */
 public boolean copyBackRelatedFiles(Uri uri, long timeStamp)
 {
  // A null or empty URI means nothing to do
  if(uri == null || Uri.EMPTY.equals(uri)) return true;

  // Retrieving attributes for the origUri
  SAFFile doc = new SAFFile(activity, uri);

  // If it is an ordinary file and not a document, nothing to do
  if(!doc.isDocument()) return true;

  SAFFile storeDir = new SAFFile(activity, getAppDirectory() + "/Content");
  SAFFile folder = new SAFFile(activity, doc.getParentPath());

  // Copying matching files from the Content folder to the document's folder
  storeDir.copyFilesTo(folder, Pattern.compile
    (escapeRegex(doc.getName().replaceAll("\\..*?$", "."))+".+"), timeStamp);

  // Always true; the outcome of the copy is not checked.
  return true;
 }

 /** Logs event with no additional parameters */
 public void logEvent(String id)
 {
  // Analytics is created lazily on the first logged event, which also sets the user ID from
  // getUserLabel().
  if(analytics != null || initAnalytics()) 
  {
   // Logging without additional parameters
   Bundle p = new Bundle();
   analytics.logEvent(id, p);
  }
 }

 /** Logs event with value */
 public void logEventWithValue(String id, long value)
 {
  if(analytics != null || initAnalytics()) 
  {
   Bundle p = new Bundle();
   p.putLong(FirebaseAnalytics.Param.VALUE, value);
   analytics.logEvent(id, p);
  }
 }

 /** Logs event with item name */
 public void logItemEvent(String id, String md5)
 {
  if(analytics != null || initAnalytics()) 
  {
   Bundle p = new Bundle();
   p.putString(FirebaseAnalytics.Param.ITEM_NAME, md5);
   analytics.logEvent(id, p);
  }
 }

 /** Returns preferred path to the file given filename */
 public SAFFile getPreferredFile(String file)
 {
  SAFFile preferred = new SAFFile(activity, file);
  SAFFile inAppDir  = new SAFFile(activity, appDir + "/" + preferred.getName());

  // The app-directory copy wins when it exists and the original is missing or older. preferAppDir
  // matters only when neither file exists, and then the missing app-directory path is returned.
  return preferAppDir && !preferred.exists() 
          || inAppDir.exists() 
              && (!preferred.exists() || inAppDir.lastModified() > preferred.lastModified())
           ? inAppDir
           : preferred;
 }

 /** Adds a shortcut to the launcher */
 public boolean createShortcut(SAFFile doc, int icon)
 {
  // Retrieving URI and display name
  Uri uri      = doc  != null ? doc.getUri()  : null;
  String title = doc  != null ? doc.getName() : null;
  String name  = title != null ? FileInfo.getDisplayName(activity, title) : null;

  // Prefer display name as the shortcut name if we have one
  if(name != null) title = name;

  // No URI or title given, nothing to create
  if(uri == null || title == null) return false;

  Log.i("emulib", "Adding shortcut to "+title+" => "+uri.toString());

  // Intent the shortcut will launch
  Intent i = new Intent(Intent.ACTION_VIEW, uri, activity, activity.getClass());
  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

  // If no icon specified, using the app's icon drawable
  if(icon == 0)
  {
   // getIdentifier() returns 0 when there is no drawable named "icon".
   icon = activity.getResources().getIdentifier("drawable/icon", null, activity.getPackageName());
  }

  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
  {
   ShortcutManager sm = 
     (ShortcutManager)activity.getSystemService(Context.SHORTCUT_SERVICE);

   if(sm != null && sm.isRequestPinShortcutSupported()) 
   {
    // Using Shortcut Manager
    ShortcutInfo si = new ShortcutInfo
            .Builder(activity, uri.toString())
            .setIntent(i)
            .setShortLabel(title)
            .setIcon(Icon.createWithResource(activity, icon))
            .build();

    try
    {
     // This should return TRUE is shortcut was added
     if(sm.requestPinShortcut(si, null))
     {
      Log.i("emulib", "Shortcut Manager added shortcut to "+title);
      return true;
     }
     else Log.e("emulib", "Shortcut Manager failed adding shortcut to "+title);
    }
    catch(Exception e)
    { 
     Log.e("emulib", "Shortcut Manager failed adding shortcut to "+title+": "+e.toString());
    }
   }
   else Log.e("emulib", "Shortcut Manager does not support adding shortcuts!");
  }

  // This is our intent on how the shortcut needs to be included
  Intent shortcut = new Intent();
  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, icon));

  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

  // Asking the launcher to install the shortcut
  try { activity.sendBroadcast(shortcut); }
  catch(Exception e) 
  {
   Log.e("emulib", "Launcher failed installing shortcut to "+title+": "+e.toString());
   return false; 
  }

  // Registered a shortcut!
  Log.i("emulib", "Launcher added shortcut to "+title);
  // True means the broadcast was sent; no launcher confirms it.
  return true;
 }

 /** Returns path to the file's local version in app's storage directory */
 public String getAppFilePath(String name)
 {
  // Only the last path component is kept, so "/sdcard/a/b.rom" maps to "<appDir>/b.rom".
  return appDir + "/" + new File(name).getName();
 }

 /** Open a URL */
 public boolean openUrl(String url) 
 {
  try
  {
   Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
   activity.startActivity(i);
  }
  catch(Exception e)
  {
   Toast.makeText(
     activity.getApplicationContext(),
     activity.getString(R.string.cannot_open_url),
     Toast.LENGTH_SHORT).show();
   return false;
  }

  return true;
 }

 /** Returns directory where to store files */
 public String getAppDirectory() { return appDir; }

 /** Returns app's icon */
 public Drawable getAppIcon() { return appIcon; }

 /** Checks for a new version available */
 public void checkForUpdates() 
 {
  try
  {
   SharedPreferences prefs = getSharedPrefs();
   final String pkg = activity.getPackageName();
   final String updatesUrl = "https://updates.example/versions.txt";

   // The Handler is bound to the calling thread's looper, so this must be called from a thread
   // with a looper, such as the UI thread.
   final Handler handler = new Handler();
   final Runnable check  = new Runnable()
   {
    public void run()
    {
     try
     {
      // Getting this app's version
      int versionCode = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
      // The stored value defaults to the installed version code, so nothing happens until the
      // server has reported a higher one.
      int gvc = prefs.getInt("GVC", versionCode); 

      // Newer version available?
      if(gvc > versionCode)
      {
       logEvent("OldVersion "+versionCode+"<"+gvc);
       // The activity closes once the store prompt is up.
       openStore(pkg, activity.getString(R.string.new_version_available).replace("XXX", appLabel));
       activity.finish();
      }
     }
     // Do nothing in case of failure
     catch(Exception e) { }
    }
   };

   Thread thread = new Thread()
   {
    public void run()
    {
     try
     {
      URL url                 = new URL(updatesUrl);
      BufferedReader in       = new BufferedReader(new InputStreamReader(url.openStream()));
      String gpkg             = pkg;
      SharedPreferences.Editor editor;

      // VGBA with version code 5000 and above looks up the .free package entry
      if(gpkg.equals("com.dalbenor.vgba") && activity.getPackageManager().getPackageInfo(gpkg, 0).versionCode >= 5000) gpkg += ".free";

      // We will update gpkg with VC data from the server
      Pattern pattern = Pattern.compile("\\s*"+gpkg+":\\s*(\\d+)\\s*");
 
      for(String s = in.readLine(); s != null; s = in.readLine())
      {
       Matcher m = pattern.matcher(s);

       if(m.matches())
       {
        int vc = Integer.parseInt(m.group(1));

        editor = prefs.edit();
        editor.putInt("GVC", vc);
        editor.commit();
        break;
       }
      }
 
      in.close();
     }
     // Do nothing in case of failure
     catch(Exception ie) { }
     // Checking VC after performing download or failing to do it
     handler.post(check);
    }
   };

   // Initiating the thread to download versions.txt
   thread.start();
  }
  // Do nothing if the whole thing fails
  catch(Exception e) { }
 }

 /** Returns application icon's resource ID */
 public int getIconResId() { return iconResId; }

 /** Creates a view with the launcher */
 public LinearLayout createLauncherView() 
 {
  LayoutInflater inflater = LayoutInflater.from(activity);
  LinearLayout   linear   = (LinearLayout)inflater.inflate(R.layout.launcher, null);

  if(linear == null) return null;

  // Currently running package
  final String curPackage = activity.getPackageName();

  // Mapping view IDs and onClicks to the launcher
  for(String[] aliasPkg: packageAliases)
  {
   final String tgtPackage = aliasPkg[1];
   // getIdentifier() returns 0 for an unknown ID name, and entries whose view is not found are
   // skipped.
   int tid = activity.getResources().getIdentifier(aliasPkg[0], "id", curPackage);
   TextView text = (TextView)linear.findViewById(tid);

   if(text != null)
   {
    // Making currently running emulator's name BOLD
    if(curPackage.equals(tgtPackage))
     text.setTypeface(Typeface.DEFAULT_BOLD);

    // Doing OnClick for the container view, not the TextView!
    View listItem = (View)text.getParent();

    // Allowing to click on the list item
    listItem.setOnClickListener(
     new View.OnClickListener() {
      public void onClick(View v) 
      {
       // If failed launching app, opening it in the store
       if((!launchEmulator(toDeluxePackage(tgtPackage))
       &&  !launchEmulator(tgtPackage)))
        openStore(tgtPackage, activity.getString(R.string.i0));
      }
     }
    );

    listItem.setClickable(true);
   }
  }

  return linear;
 }

 /** Returns the name of this application */
 public String getAppLabel() { return appLabel; }

 /** Deletes the given file from the document's folder and from the Content folder */
 public void clearContentFor(Uri uri, String file)
 {
  // Retrieving attributes for the origUri
  SAFFile doc       = new SAFFile(activity, uri);
  SAFFile folder    = new SAFFile(activity, doc.getParentPath());
  SAFFile storeDir  = new SAFFile(activity, getAppDirectory() + "/Content");

  // The file is deleted both beside the document and in Content, so neither copy is used again.
  folder.getChild(file).delete();
  storeDir.getChild(file).delete();
 }

 /** Returns application's version name */
 public String getAppVersionName() { return versionName; }

 /** Deletes everything from the application's Content folder */
 public void clearContentDir()
 {
  SAFFile contentDir = new SAFFile(activity, getAppDirectory() + "/Content");
  // ".*" matches every name, so the whole Content folder is emptied.
  contentDir.deleteMatching(Pattern.compile(".*"));
 }

 /** Returns the short name of emulator (no .deluxe/.free suffix) */
 public String getAppName() 
 {
  return stripVariantSuffix(activity.getPackageName());
 }

 /** Returns the user's complete identifier for Analytics */
 public String getUserLabel()
 {
  String rc = null;

  // Both values present give "account (id)", one present gives just that value, and neither gives
  // null. Both fields must already be set by the constructor.
  if(!accountName.equals("") || !androidId.equals(""))
  {
   rc =
    accountName.equals("") 
    ? androidId 
    : androidId.equals("") 
    ? accountName 
    : accountName+" ("+androidId+")";
  }

  return rc;
 }

 /** Returns CRC of classes.dex within the current package */
 public long getDexCrc() { return dexCrc; }

 /** Returns deluxe package associated with the current package */
 public String getDeluxePackage()
 {
  return toDeluxePackage(this.activity.getPackageName());
 }

 /** Returns app's settings opened in MODE_MULTI_PROCESS mode */
 public SharedPreferences getSharedPrefs()
 {
  return getPreferencesFor(activity);
 }

 /** Returns the deluxe package name if it is installed, otherwise the given one */
 public String resolveInstalledPackage(String packageName)
 {
  // Known packages are returned unchanged; only custom ones are mapped to an installed deluxe
  // variant.
  if(isCustomPackage(packageName))
  {
   try
   {
    String deluxePackage = toDeluxePackage(packageName);
    if(activity.getPackageManager().getPackageInfo(deluxePackage, PackageManager.GET_ACTIVITIES) != null)
     return deluxePackage;
   }
   catch(Exception e) { }
  }

  return packageName;
 }

 /** Returns this application's Android ID, or empty string */
 public String getAndroidId()
 {
  return androidId;
 }

 /** Extracts a Uri pointing to a file to a local file and returns its path */
 public String getFileFromUri(Uri origUri, boolean offload)
 {
  return resolveUriToPath(activity, origUri, offload);
 }

 /** Overrides the application's version name */
 public void setVersionName(String version)
 {
  versionName = version;
 }

 /** Returns TRUE if device has a hardware menu key */
 public boolean hasMenuKey() 
 {
  return hasPermanentMenuKey(activity);
 }

 /** Called when the launcher starts; nothing to do */
 public void onAppStart() { }

 /** Returns TRUE if the launcher toolbar must be skipped */
 public static boolean skipToolBar() { return false; }

 /** Opens up the FAQ page located on the Web */
 public void openFaq()
 {
  openUrl("http://www.emulators.example/EmuAndroid/#FAQ");
 }

 /** Returns true if is running in TV mode */
 public boolean isTelevision()
 {
  return television;
 }

 /** Returns true if the package is not one of the known packages */
 public boolean isStandalone()
 {
  return standalone;
 }

 /** Opens up the store with application's/emulator's package */
 public void openStore(String pkg, String amazonMsg)
 {
  String url = null;

  // If a message is given, showing it first and visiting the store afterwards
  if(amazonMsg != null)
  { 
   final String amazonPkg = pkg;

   // The store is opened by recursion with a null message once the dialog is cancelled. The OK
   // button also cancels, so every way of closing the dialog leads to the store.
   showMessageWithAction(
     activity, "Visiting Store",
     amazonMsg, "Visit Store", new Runnable() {
     public void run() { openStore(amazonPkg, null); }
   });
  
   return;
  }

  // Replacing VGBA/VGB/iNES with com.dalbenor.emu
  if(pkg != null && (pkg.equals("com.dalbenor.vgba") 
  || pkg.equals("com.dalbenor.ines")
  || pkg.equals("com.dalbenor.vgb")))
   pkg = "com.dalbenor.emu";

  // Using Amazon store on Amazon devices
  if(isAmazon())
  {
   url = 
     pkg != null 
     ? "http://www.amazon.com/gp/mas/dl/android?p="+pkg 
     : "http://www.amazon.com/gp/mas/dl/android?p="+activity.getPackageName()+"&showAll=1";

   // The event is logged only when a store page actually opened.
   if(!openUrl(url)) return;
   logEvent(pkg != null ? "KindleMarket "+pkg : "KindleMarket");
  }
  else 
  {
   Intent i = new Intent(
     android.content.Intent.ACTION_VIEW, 
     Uri.parse(
       pkg != null ? 
       "market://details?id="+pkg : 
       "market://search?q=pub:Example+Emulator+Studio"
     )
   );

   // Without a market: handler the start throws, and the web store page is opened instead.
   try { activity.startActivity(i); }
   catch(Exception e)
   {
    url = 
      pkg != null ? 
      "http://play.google.com/store/apps/details?id="+pkg : 
      "http://play.google.com/store/apps/developer?id=Example+Emulator+Studio";

    if(!openUrl(url)) return;
   }

   logEvent(pkg != null ? "EmuMarket "+pkg : "EmuMarket");
  }

  if(amazonMsg != null)
   Toast.makeText(
     activity.getApplicationContext(),
     amazonMsg, 
     Toast.LENGTH_LONG
   ).show();
 }
}
