/*
 * Shows the files of a folder that have a .png or .box image as a rotating cover-flow gallery, and
 * returns the picked file's Uri to the caller. onCreate reads settings from shared preferences and
 * lists the folder through SAFFile with the FCFactory filter. It keeps only files for which EMULib
 * finds an image and hands that list to ImageAdapter, which GalleryView draws with a perspective
 * tilt. Selecting an item fills the overlay texts and icons in the inflated layout, and clicking
 * it sets RESULT_OK and finishes. Key events, including those from the com.bda.controller
 * Controller, are remapped to Enter and Back before the Gallery sees them, and the Controller is
 * forwarded pause, resume and exit from the matching lifecycle methods.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGallery extends Activity implements ControllerListener
  {
  private GalleryView gallery;
  private ImageAdapter adapter;
  private FrameLayout container;
  private EMULib emuLib;
  /**
   * Timestamp from the "LastTime" preference; a file modified after it gets the R.drawable.p icon
   * when selected. When the preference is missing it defaults to the current time, so only files
   * with a later time qualify.
   */
  private long lastTime;
  /**
   * Read once in onCreate. controllerAttached only turns true on a connect event and stays true
   * afterwards, which gates the connection toasts.
   */
  private boolean showBAFirst, showRealNames, useIcade, useWiimote, hasWoS, controllerAttached;
  /**
   * Set only when the activity was started with ACTION_VIEW and a data Uri.
   */
  private SAFFile folder;
  private Controller controller;
  
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    emuLib = new EMULib(this);
    // Canceled is the default result, so leaving by Back, by home or by any early finish reports
    // no selection; only an item click replaces it.
    setResult(RESULT_CANCELED);
    
    controller = Controller.getInstance(this);
    controllerAttached = false;
    controller.init();
    // Callbacks are posted through a Handler on the thread running onCreate, so onKeyEvent and
    // onStateEvent can touch views and show toasts directly.
    controller.setListener(this, new Handler());
    
    Intent intent = getIntent();
    Uri dataUri = intent.getData();
    folder = (Intent.ACTION_VIEW.equals(intent.getAction()) && dataUri != null) ? new SAFFile(this, dataUri) : null;
    // Without a folder there is nothing to show.
    if (folder == null)
      { finish(); return; }
    
    SharedPreferences prefs = emuLib.getSharedPrefs();
    lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
    
    if (prefs.getBoolean("ShowRealNames", true))
      showRealNames = true;
    else
      showRealNames = false;
    if (prefs.getBoolean("ShowBAFirst", false))
      showBAFirst = true;
    else
      showBAFirst = false;

    if (prefs.getBoolean("CfgICADE", false))
      useIcade = true;
    else
      useIcade = false;

    if (prefs.getBoolean("CfgWMOTE", false))
      useWiimote = true;
    else
      useWiimote = false;

    // hasWoS comes from the boolean "hasWoS" meta-data in the app's manifest. Any exception,
    // including a missing meta-data bundle, leaves it false, which hides the R.id.s1 menu item.
    try
      {
      PackageManager pm = this.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
      pm.getPackageInfo(this.getPackageName(), 0);
      hasWoS = ai.metaData.getBoolean("hasWoS");
      }
    catch (Exception e) { hasWoS = false; }
      
    if (!EMULib.checkTelevisionMode(this))
      getActionBar().setDisplayHomeAsUpEnabled(true);

    if (emuLib.isTelevision())
      EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));

    ArrayList<SAFFile> screenshots = new ArrayList<SAFFile>();
    FCFactory.FCFilter filter = new FCFactory.FCFilter();

    String title = folder.getName(); 
    
    setTitle((title == null) ? emuLib.getAppLabel() : title);
    
    try
      {
      // A file is kept only if getPreferredFile finds an existing image for its path plus ".png"
      // or ".box". For example, "/roms/game.zip" is kept when
      // getPreferredFile("/roms/game.zip.png") exists.
      for (SAFFile file : folder.listFiltered(filter.getPattern(), false))
        {
        String name = file.getPath();
        
        if (emuLib.getPreferredFile(name + ".png").exists() || emuLib.getPreferredFile(name + ".box").exists())
          screenshots.add(file);
        }
      }
    catch (Exception e)
      {
      Toast.makeText(this, "Android denied listing " + folder.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
      finish();
      }
      
    if (screenshots.isEmpty())
      {
      Toast.makeText(this, "No screenshots in this folder!", Toast.LENGTH_SHORT).show();
      finish();
      }
    else
      {
      // The overlay is inflated before the listeners are set, because the selection listener looks
      // up its text and image views in it.
      container = (FrameLayout) View.inflate(this, R.layout.i, null);

      gallery = new GalleryView(this);
      
      adapter = new ImageAdapter(this, screenshots);

      gallery.setOnItemClickListener
        (
        new Gallery.OnItemClickListener()
          {
          public void onItemClick(AdapterView parent, View v, int position, long id)
            {
            // The caller receives the chosen file's Uri as the data of an ACTION_VIEW intent.
            setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, adapter.getItem(position).getUri()));
            finish();
            }
          }
          );
      
      final Context context = this;
      
      gallery.setOnItemSelectedListener
        (
        new AdapterView.OnItemSelectedListener()
          {
          // Refreshes the overlay for the centred item. The title is the FileInfo display name
          // when showRealNames is on and one is found, otherwise the file name; below it come the
          // FileInfo text and the size with date.
          public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
            TextView title = (TextView) container.findViewById(R.id.e1);
            TextView subTitle = (TextView) container.findViewById(R.id.f1);
            TextView date = (TextView) container.findViewById(R.id.g1);
            SAFFile file = adapter.getItem(position);
            
            String realName = showRealNames ? FileInfo.getDisplayName(getApplicationContext(), file.getPath()) : null;
            
            title.setText((realName == null) ? file.getName() : realName);
            subTitle.setText(new FileInfo(file).toString());
            date.setText(describeFile(file));
            // Strips the last extension to look for sibling files: "/roms/game.zip" becomes
            // "/roms/game", so the .sav check uses "/roms/game.sav". Only the .mid check uses the
            // full path, "/roms/game.zip.mid". Each icon is set when its file exists and cleared
            // with resource 0 otherwise.
            String base = file.getPath().replaceFirst("\\.[^\\.]*$", "");
            ((ImageView) container.findViewById(R.id.b0)).setImageResource((new SAFFile(context, base + ".sav")).exists() ? R.drawable.r : 0);
            ((ImageView) container.findViewById(R.id.V)).setImageResource((new SAFFile(context, base + ".cht")).exists() ? R.drawable.m : 0);
            ((ImageView) container.findViewById(R.id.X)).setImageResource((new SAFFile(context, base + ".ips")).exists() ? R.drawable.n : 0);
            ((ImageView) container.findViewById(R.id.Z)).setImageResource(file.lastModified() > lastTime ? R.drawable.p : 0);
            ((ImageView) container.findViewById(R.id.Y)).setImageResource((new SAFFile(context, file.getPath() + ".mid")).exists() ? R.drawable.o : 0);
            ((ImageView) container.findViewById(R.id.c0)).setImageResource((new SAFFile(context, base + ".vba")).exists() ? R.drawable.s : 0);
            ((ImageView) container.findViewById(R.id.a0)).setImageResource((new SAFFile(context, base + ".pal")).exists() ? R.drawable.q : 0);
            }
          
          // Shows the app label and the file count, e.g. 12 files gives "12 titles", and clears
          // every icon.
          public void onNothingSelected(AdapterView parent)
            {
            TextView title = (TextView) container.findViewById(R.id.e1);
            TextView subTitle = (TextView) container.findViewById(R.id.f1);
            TextView date = (TextView) container.findViewById(R.id.g1);
            
            title.setText(emuLib.getAppLabel());
            subTitle.setText(null);
            date.setText(screenshots.size() + " titles");
            ((ImageView) container.findViewById(R.id.b0)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.V)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.X)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.Z)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.Y)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.c0)).setImageResource(0);
            ((ImageView) container.findViewById(R.id.a0)).setImageResource(0);
            }
          }
          );

      gallery.setAdapter(adapter);
      gallery.setSpacing(75);
      // Starts at the middle item: 5 files select index 2, and 4 files also select index 2.
      gallery.setSelection(screenshots.size() / 2, true);
      gallery.setAnimationDuration(1000);
      gallery.setFocusableInTouchMode(true);
      gallery.setFocusable(true);
      // Index 0 puts the gallery beneath the layout's existing children, so the overlay texts and
      // icons draw on top of it.
      container.addView(gallery, 0);
      
      setContentView(container);
      
      // The gallery takes focus so D-pad and remapped Enter keys reach it.
      gallery.requestFocus();
      }
    }
    
  public boolean onCreateOptionsMenu(Menu menu)
    {
    getMenuInflater().inflate(R.menu.g, menu);
    // The R.id.s1 entry, which opens WorldOfSpectrum, stays visible only when the manifest flag
    // was found.
    if (!hasWoS)
      menu.findItem(R.id.s1).setVisible(false);
    return true;
    }

  protected void onDestroy()
    {
    // Releases the Controller obtained in onCreate.
    if (controller != null)
      controller.exit();
    super.onDestroy();
    }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    // With iCade, letter keys become D-pad keys, and a null result swallows the key. A changed key
    // code is re-dispatched, so it comes back through this method as the new key while the
    // original is consumed. The Wiimote mapping below works the same way for D-pad keys turned
    // into buttons.
    if (useIcade)
      {
      event = InputHandler.mapLetterKeyToDpad(event);
      if (event == null)
        return true;
      if (event.getKeyCode() != keyCode)
        { dispatchKeyEvent(event); return true; }
      }

    if (useWiimote)
      {
      event = InputHandler.mapDpadKeyToButton(event);
      if (event.getKeyCode() != keyCode)
        { dispatchKeyEvent(event); return true; }
      }
    
    // Map gamepad and keyboard buttons to Enter (select) and Back
    switch (keyCode)
      {
      // The replacement keeps the original action, so press and release both get converted. ENTER
      // and BACK are not in this switch, so the re-dispatched event falls through to
      // super.onKeyDown without looping.
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_X:
        { dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER)); return true; }
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2:
      case KeyEvent.KEYCODE_BUTTON_B:
      case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_ESCAPE:
      case KeyEvent.KEYCODE_FORWARD_DEL:
        { dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK)); return true; }
      default:
        break;
      }
    return super.onKeyDown(keyCode, event);
    }
  
  public void onKeyEvent(com.bda.controller.KeyEvent event)
    {
    // Controller keys are rebuilt as Android key events with the same action and code, so they
    // pass through the same remapping in onKeyDown and onKeyUp.
    dispatchKeyEvent(new android.view.KeyEvent(event.getAction(), event.getKeyCode()));
    }

  public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    // Mirrors onKeyDown so that every remapped press gets a matching remapped release.
    if (useIcade)
      {
      event = InputHandler.mapLetterKeyToDpad(event);
      if (event == null)
        return true;
      if (event.getKeyCode() != keyCode)
        { dispatchKeyEvent(event); return true; }
      }

    if (useWiimote) 
      {
      event = InputHandler.mapDpadKeyToButton(event);
      if (event.getKeyCode() != keyCode)
        { dispatchKeyEvent(event); return true; }
      }
    
    // Map gamepad and keyboard buttons to Enter (select) and Back
    switch (keyCode)
      {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_X:
        { dispatchKeyEvent(new android.view.KeyEvent(event.getAction(), android.view.KeyEvent.KEYCODE_ENTER)); return true; }
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2:
      case KeyEvent.KEYCODE_BUTTON_B:
      case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_ESCAPE:
      case KeyEvent.KEYCODE_FORWARD_DEL:
        { dispatchKeyEvent(new android.view.KeyEvent(event.getAction(), android.view.KeyEvent.KEYCODE_BACK)); return true; }
      default:
        break;
      }
    return super.onKeyUp(keyCode, event);
    }
  
  public boolean onOptionsItemSelected(MenuItem item) 
    {
    int id = item.getItemId();
    
    // The up arrow only finishes, leaving RESULT_CANCELED.
    if (id == android.R.id.home)
      { finish(); return true; }
    if (id == R.id.U)
      { emuLib.openFaq(); return true; }
    if (id == R.id.c1)
      { emuLib.logEvent("AppShare"); emuLib.shareWithScreenshot(null, null, null); return true; }
    if (id == R.id.s1)
      {
      // A failure to start WorldOfSpectrum is ignored, and the item still counts as handled.
      try
        {
        Intent myIntent = new Intent(Intent.ACTION_MAIN, null, getBaseContext(), WorldOfSpectrum.class);
        startActivity(myIntent);
        emuLib.logEvent("WoS");
        }
      catch (Exception e) { }
      return true;
      }
    return false;
    }

  protected void onPause()
    {
    // The Controller is paused before the activity pauses; onResume resumes it after the activity
    // resumes.
    if (controller != null)
      controller.onPause();
    super.onPause();
    }

  protected void onResume()
    {
    super.onResume();
    if (controller != null)
      controller.onResume();
    }

  /**
   * Folders show "Folder". Other files show the size in MB from 1048576 bytes up, in kB above
   * 1024, and in bytes otherwise, followed by the localized date. For example, 1572864 gives
   * "1.50MB", 2048 gives "2.00kB" and exactly 1024 gives "1024 bytes".
   */
  private String describeFile(SAFFile file)
    {
    if (file.isDirectory())
      return "Folder";
    
    long size = file.length();
    String text;
    
    if (size >= 1024 * 1024)
      text = String.format("%.2f", size / 1024.0 / 1024.0) + "MB";
    else if (size > 1024)
      text = String.format("%.2f", size / 1024.0) + "kB";
    else
      text = String.format("%d", size) + " bytes";

    return text + " (" + DateFormat.getDateInstance().format(new Date(file.lastModified())) + ")";
    }

  public void onStateEvent(StateEvent event)
    {
    // Only connection events count. A connect sets controllerAttached and shows the on toast; a
    // disconnect shows the off toast only after a connect has been seen.
    if (event.getState() == StateEvent.STATE_CONNECTION)
      {
      if (event.getAction() == StateEvent.ACTION_CONNECTED)
        controllerAttached = true;
      if (controllerAttached)
        Toast.makeText(this, getString((event.getAction() == StateEvent.ACTION_CONNECTED) ? R.string.controllerOn : R.string.controllerOff), Toast.LENGTH_SHORT).show();
      }
    }

  public void onMotionEvent(com.bda.controller.MotionEvent event)
    {
    }

  // Gallery that rotates and pushes back items away from the center
  public class GalleryView extends Gallery
    {
    /**
     * usableWidth is the padded content width and center is its horizontal midpoint in view
     * coordinates; both are refreshed in onSizeChanged.
     */
    private int center, usableWidth;
    private Camera camera;
    /**
     * maxAngle caps the Y rotation in degrees, and depth is the base camera z translation applied
     * to every child.
     */
    private int maxAngle = 60;
    private int depth = -400;

    public GalleryView(Context context)
      {
      super(context);

      camera = new Camera();
      // Makes the Gallery call getChildStaticTransformation for each child on every draw.
      setStaticTransformationsEnabled(true);
      }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) 
      {
      int cWidth = child.getWidth();
      int childCenter = child.getLeft() + cWidth / 2;
      int angle;

      t.clear();
      t.setTransformationType(Transformation.TYPE_MATRIX);

      if (childCenter == center)
        angle = 0;
      else
        {
        // The angle grows linearly with distance from the centre and reaches maxAngle at half the
        // usable width. With usableWidth 1000 and center 500, a child centred at 250 gets
        // (250*2/1000)*60 = 30 degrees, and one at -100 would get 72, which is clamped to 60.
        angle = (int) (((center - childCenter) * 2.0f / usableWidth) * maxAngle);

        if (Math.abs(angle) > maxAngle)
          angle = (angle < 0) ? -maxAngle : maxAngle;
        }

      camera.save();

      Matrix imageMatrix = t.getMatrix();

      int imageWidth = child.getLayoutParams().width;
      int imageHeight = child.getLayoutParams().height;

      int rotate = Math.abs(angle);
      // The more a child is tilted, the less deep it is pushed: 0 degrees gives z -400, 30 gives
      // -347.5 and 60 gives -295.
      float zoom = depth + rotate * 1.75f;

      camera.translate(0.0f, 0.0f, zoom);
      camera.rotateY(angle);
      camera.getMatrix(imageMatrix);
      // Shifting by half the layout size (65 for the 130x130 views) makes the rotation and depth
      // act around the child's centre rather than its top-left corner.
      imageMatrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
      imageMatrix.postTranslate((imageWidth/2), (imageHeight/2));
      camera.restore();

      return true;
      }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
      {
      super.onSizeChanged(w, h, oldw, oldh);
      usableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
      center = usableWidth / 2 + getPaddingLeft();
      }
    }

  public class ImageAdapter extends BaseAdapter 
    {
    private Context context;
    private ArrayList files;

    /**
     * files holds SAFFile entries, which getItem and getView cast back.
     */
    public ImageAdapter(Context context, ArrayList files) 
      {
      this.context = context;
      this.files = files;
      }

    public SAFFile getItem(int i)
      {
      return (SAFFile) files.get(i);
      }

    public long getItemId(int position)
      {
      return position;
      }

    public int getCount()
      {
      return files.size();
      }

    public View getView(int position, View convertView, ViewGroup parent)
      {
      ImageView i = null;
      SAFFile file = null;

      // Recycled views keep their settings; only new ones get the 130x130 layout and
      // inside-centred scaling.
      if (convertView == null)
        {
        i = new ImageView(context);
        i.setLayoutParams(new Gallery.LayoutParams(130, 130));
        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
      else
        i = (ImageView) convertView;

      // Prefers .box when showBAFirst is set and .png otherwise, then falls back to the other.
      // onCreate kept only files with at least one of the two.
      if (showBAFirst)
        file = emuLib.getPreferredFile(((SAFFile) files.get(position)).getPath() + ".box");
      else
        file = emuLib.getPreferredFile(((SAFFile) files.get(position)).getPath() + ".png");
        
      if (!file.exists())
        {
        if (!showBAFirst)
          file = emuLib.getPreferredFile(((SAFFile) files.get(position)).getPath() + ".box");
        else
          file = emuLib.getPreferredFile(((SAFFile) files.get(position)).getPath() + ".png");
        }
      
      InputStream in = file.openInputStream();
      try
        {
        i.setImageBitmap(BitmapFactory.decodeStream(in));
        }
      finally
        {
        // The stream is closed even if decoding throws, and errors while closing are ignored.
        try { in.close(); } catch (Exception e) { }
        }

      // Antialiasing smooths the bitmap once the gallery rotates and scales it.
      BitmapDrawable d = (BitmapDrawable) i.getDrawable();
      d.setAntiAlias(true);

      return i;
      }
    }
  }
