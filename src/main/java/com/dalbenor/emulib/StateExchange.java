/*
 * Lists shared save states for the game whose file path arrives as the ACTION_VIEW intent data.
 * The user can download one into the local state and screenshot files, or upload the local pair
 * under a new name. loadEntries runs fetchList on a worker thread, which also sets stateFile and
 * screenFile from the path, then installs a new StateAdapter on the UI thread. Row 0 of every
 * fetched list is a placeholder for the upload action; other rows are StateEntry objects whose
 * screenshot and state bytes are fetched over HTTP when needed and cached in the entry. Confirming
 * an entry runs saveEntry, which writes the downloaded bytes and finishes with RESULT_OK.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result stays RESULT_CANCELED unless saveEntry writes a state, so the caller can tell whether
 * a state was taken.
 */
public class StateExchange extends ListActivity
{
  private EMULib emuLib;

  private StateAdapter adapter;
  /**
   * Raw list from the last fetchList call, with the placeholder entry at index 0. It is written by
   * the worker thread and read in the runnable posted to the UI thread.
   */
  private ArrayList entries;
  private boolean whiteUi;
  /**
   * Path taken from the intent data; a null value makes onCreate finish at once.
   */
  private String selectedPath;
  /**
   * Local files derived by fetchList from selectedPath; saveEntry writes into them, so a fetch
   * must have completed before any entry is saved.
   */
  private SAFFile screenFile;
  private SAFFile stateFile;

  /**
   * Maps position 0 to the upload row and every other position to its StateEntry, loading
   * screenshots off the UI thread.
   */
  private class StateAdapter extends ArrayAdapter
  {
    private ArrayList items;
    private Context context;
    private int layoutRes;

    public StateAdapter(Context context, int layoutResource, ArrayList entries)
    {
      super(context, layoutResource, entries);
      this.items = entries;
      this.context = context;
      layoutRes = layoutResource;
    }

    @Override
    public StateEntry getItem(int position)
    {
      // Position 0 yields null, so callers treat it as the upload row rather than as the
      // placeholder entry with id 0.
      return (position > 0) ? (StateEntry) items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      final StateEntry state = (position > 0) ? (StateEntry) items.get(position) : null;
      View view = convertView;
      final int width = parent.getWidth();

      if (view == null)
        view = LayoutInflater.from(context).inflate(layoutRes, null); 
      // Odd rows get a translucent black background (alpha 0x40), which gives alternating stripes.
      view.setBackgroundColor(((position & 1) != 0) ? 0x40000000 : 0);

      TextView dateTextView = view.findViewById(R.id.e1);
      TextView nameTextView = view.findViewById(R.id.f1);
      final ImageView shot = view.findViewById(R.id.d0);

      // Clears the image first because a recycled row would otherwise show another entry's
      // screenshot until this fetch completes. The tag lets a late fetch see the row was reused.
      shot.setImageBitmap(null); shot.setBackgroundResource(0); shot.setTag(state);

      if (state == null)
      {
        dateTextView.setText(getString(R.string.L0));
        nameTextView.setText(getString(R.string.K0));
      }
      else
      {
        // date holds seconds since the epoch; 0 or less shows nothing. For example, 1000 becomes
        // 1,000,000 ms for Date.
        dateTextView.setText(
          (state.date <= 0) ?
          "" :
          DateFormat.getDateTimeInstance().format(new Date(state.date * 1000))
        );
        nameTextView.setText((state.name != null) ? state.name : "");

        // Fetch screenshot asynchronously.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable()
        {
          public void run()
          {
            if (shot.getTag() != state) return;
            Bitmap image = state.screenshot; 
            // A third of the list width, or 192 when the parent has not been laid out yet and its
            // width is 0.
            int w= width; if(w>0)w/=3; else w=192;
 
            shot.setImageBitmap(image);
            shot.setBackgroundResource(R.drawable.t);
            shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Keeps the image's aspect ratio at width w and falls back to 4:3. With a 900-pixel
            // list, w is 300, so a 256x192 screenshot and a missing screenshot both get a minimum
            // height of 225.
            shot.setMinimumHeight(
              (image != null) ?
              w * image.getHeight() / image.getWidth() :
              w * 3 / 4 
            );
            shot.setMinimumWidth(w);
          }
        };

        new Thread()
        {
          @Override
          public void run() {
            try {
              // The fetch runs here because it blocks on the network. getScreenshot catches its
              // own errors and returns null, so the runnable is still posted and shows the empty
              // framed slot.
              state.getScreenshot();
              handler.post(runnable);
            } catch(Exception f) {}
          }
        }.start();
      }
      return view;
    }
  }

  /**
   * One server-side state. id is the server key used in every request, date is in seconds, and
   * screenshot and state cache the downloaded data.
   */
  private static class StateEntry
  {
    public int id;
    public long date;
    public String name;
    public Bitmap screenshot;
    public byte[] state;

    public StateEntry(int id, String name, long date)
    {
      this.id = id;
      this.date = date;
      this.name = name;
      screenshot = null;
      state = null;
    }

    /**
     * Downloads and decodes the screenshot once. A failed fetch leaves the cache null, so the next
     * call tries again. Blocks on the network, so callers run it off the UI thread.
     */
    public Bitmap getScreenshot()
    {
      if (screenshot == null)
      {
        InputStream input = null;

        try
        {
          URLConnection connection = new URL("https://state-exchange.example/exchange/?action=screen&key=" + id).openConnection();
        
          input = new BufferedInputStream(connection.getInputStream());
          screenshot = BitmapFactory.decodeStream(input);
        }
        catch (Exception e)
        {
          Log.i("emulib", "StateExchange:GameState:GetScreenshot(): " + e.toString());
          screenshot = null;
        }

        if (input != null)
          try { input.close(); } catch (Exception x) {}
      }

      return screenshot;
    }

    /**
     * Downloads the state into an array sized from Content-Length. When the length is unknown or
     * zero (-1 or 0), nothing is read and null is returned. An early end of stream also yields
     * null, so a non-null result holds all the announced bytes. Failures are not cached.
     */
    public byte[] getState()
    {
      if (state == null)
      {
        InputStream input = null;

        try
        {
          URLConnection connection = new URL("https://state-exchange.example/exchange/?action=state&key=" + id).openConnection();
          int size = connection.getContentLength();
        
          if (size > 0)
          {
            input = new BufferedInputStream(connection.getInputStream());
            int offset = 0;

            state = new byte[size];
            while (offset < size)
            {
              // read may return fewer bytes than requested, so the loop advances offset until the
              // whole size has arrived.
              int count = input.read(state, offset, size - offset);

              if (count <= 0)
              {
                state = null;
                break;
              }
              offset += count;
            }
          }
        }
        catch (Exception e)
        {
          Log.i("emulib", "StateExchange:GameState:GetState(): " + e.toString());
          state = null;
        }

        if (input != null)
          try { input.close(); } catch (Exception x) {}
      }

      return state;
    }
  }

  /**
   * Fetches the entry's state on a worker thread, then on the UI thread writes it to stateFile and
   * any cached screenshot to screenFile. A non-cancelable spinner covers the whole operation. If
   * the state could not be fetched, nothing is written and the activity stays open.
   */
  private void saveEntry(StateEntry entry)
  {
    final ProgressDialog progress = new ProgressDialog(this);
    final StateEntry e = entry;
    final Activity owner = this;

    progress.setCancelable(false);
    progress.setMessage(getString(R.string.K));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.show();

    final Handler handler = new Handler();
    final Runnable runnable = new Runnable()
    {
      public void run() {
        OutputStream output = null;
        if (e.state != null)
          try
          {
            output = stateFile.openOutputStream();

            // When the preferred location can't be opened, retries the same path as resolved by
            // emuLib.getAppFilePath.
            if (output == null)
              output = (new SAFFile(owner, emuLib.getAppFilePath(stateFile.getPath()))).openOutputStream();
            if (output != null)
            {
              output.write(e.state);
              output.close();
            }

            // Written only when the row's own screenshot fetch has already filled the cache;
            // saveEntry never downloads it.
            if (e.screenshot != null)
            {
              output = screenFile.openOutputStream();
              if (output == null)
                output = (new SAFFile(owner, emuLib.getAppFilePath(screenFile.getPath()))).openOutputStream();
              if (output != null)
              {
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                e.screenshot.compress(Bitmap.CompressFormat.PNG, 0, output);
                output.close();
              }
            }

            // Success is reported only after every write above finished without an exception.
            setResult(Activity.RESULT_OK);
            finish();
          } catch(Exception f) { EMULib.showMessage(owner, getString(R.string.H), f.toString(), "Ok"); }
          finally { if (output != null) try { output.close(); } catch(Exception x) {} }
        progress.dismiss();
      }
    };

    new Thread()
    {
      @Override
      public void run() {
        // The result is cached in e.state, which the posted runnable checks. Errors are ignored
        // and the runnable still runs, so the spinner is always dismissed.
        try { e.getState(); } catch(Exception f) {}
        handler.post(runnable);
      }
    }.start();
  }

  /**
   * Runs fetchList on a worker thread behind a spinner, then installs a fresh adapter on the UI
   * thread. A null name only lists; a non-null name also uploads the local state under that name,
   * hence the two messages.
   */
  private void loadEntries(final String name)
  {
    final ProgressDialog progress = new ProgressDialog(this);

    progress.setCancelable(false);
    progress.setMessage(getString((name == null) ? R.string.Y : R.string.M0));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.show();

    final Handler handler = new Handler();
    final Runnable runnable = new Runnable()
    {
      public void run() {
        // fetchList returns null on failure, and the current adapter then stays in place.
        if (entries != null)
        {
          adapter = new StateAdapter(
            getBaseContext(),
            whiteUi ? R.layout.p : R.layout.o, entries
          );
          setListAdapter(adapter);
        }
        progress.dismiss();
      }
    };

    new Thread()
    {
      @Override
      public void run() {
        try { entries = fetchList(name, selectedPath); } catch(Exception f) {}
        handler.post(runnable);
      }
    }.start();
  }

  /**
   * Builds the placeholder at index 0, followed by one entry per server record. Returns null when
   * the file has no id or when any network or parse step fails. As a side effect, it chooses the
   * local state and screenshot files for path.
   */
  private ArrayList fetchList(String name, String path)
  {
    ArrayList list = new ArrayList();
    InputStream input = null;
    OutputStream output = null;

    list.add(new StateEntry(0, null, 0));

    String id = FileInfo.getFileId(path);
    if (id == null)
      return null;
    // The state file replaces the last extension with .sta: "/roms/game.rom" and "/roms/game" both
    // become "/roms/game.sta". The screenshot keeps the full name, giving "/roms/game.rom.png".
    stateFile = emuLib.getPreferredFile(path.matches("^.*\\.[^/\\.]*$") ? path.replaceAll("\\.[^/\\.]*$", ".sta") : path + ".sta");
    screenFile = emuLib.getPreferredFile(path + ".png");

    byte state[] = null, screen[] = null;

    // Uploads only when both files are readable. A missing screenshot drops the state too, so the
    // server receives both or neither.
    if (name != null)
    {
      state = readFile(stateFile);
      if (state != null)
        screen = readFile(screenFile);
      if (screen == null)
        state = null;
    }

    try
    {
      // Request parameters: action, id, name, state, screen.
      HttpURLConnection connection = (HttpURLConnection)(new URL("https://state-exchange.example/exchange/").openConnection());

      connection.setReadTimeout(10000);
      connection.setConnectTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);

      Uri.Builder builder = new Uri.Builder()
        .appendQueryParameter("action", "list")
        .appendQueryParameter("id", id)
        .appendQueryParameter("name", (name != null) ? name : "");

      // Binary contents travel Base64 encoded inside the encoded query string that forms the POST
      // body.
      if (state != null)
        builder.appendQueryParameter("state", Base64.encodeToString(state, Base64.DEFAULT));
      if (screen != null)
        builder.appendQueryParameter("screen", Base64.encodeToString(screen, Base64.DEFAULT));
      output = connection.getOutputStream();

      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
      writer.write(builder.build().getEncodedQuery());

      writer.flush();
      writer.close();
      output.close();
      output = null;
      connection.connect();

      input = connection.getInputStream();

      BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      // Each record is a key in digits, a name and a date in digits; several records may share a
      // line. A record with an empty name does not match and is skipped. A key too large for int
      // throws, and the catch then discards the whole list.
      Pattern pattern = Pattern.compile("<key>(\\d+)</key><name>(.+?)</name><date>(\\d+)</date>");
      String line;

      while ((line = reader.readLine()) != null)
      {
        Matcher matcher = pattern.matcher(line);

        while (matcher.find())
          list.add(new StateEntry(Integer.parseInt(matcher.group(1)), matcher.group(2), Long.parseLong(matcher.group(3))));
      }
    }
    catch (Exception e)
    {
      Log.i("emulib", "StateExchange:LoadList(): " + e.toString());
      // Any failure discards the partial list, placeholder included, so callers see null rather
      // than a truncated list.
      list = null;
    }

    if (input != null)
      try { input.close(); } catch (Exception e) {}
    if (output != null)
      try { output.close(); } catch (Exception e) {}

    return list;
  }

  /**
   * Reads the whole file with a single read call. A file that is empty, can't be opened, or
   * returns fewer bytes in that call yields null.
   */
  private byte[] readFile(SAFFile file)
  {
    int size;

    try
    {
      if ((size = (int)file.length()) <= 0)
        return null;

      InputStream input = file.openInputStream();

      if (input == null)
        return null;

      byte[] buffer = new byte[size];
      if (input.read(buffer, 0, size) != size)
        buffer = null;
      input.close();
      return buffer;
    }
    catch (Exception e) { return null; }
  }

  /**
   * Only reattaches the existing ListView, so the loaded entries and adapter are kept.
   */
  @Override
  public void onConfigurationChanged(Configuration config)
  {
    super.onConfigurationChanged(config);
    setContentView(getListView());
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    emuLib = new EMULib(this);
    selectedPath = null;
    entries = null;
    adapter = null;
    screenFile = stateFile = null;
    SharedPreferences prefs = emuLib.getSharedPrefs();
    whiteUi = prefs.getBoolean("WhiteUI", true); 

    // This default means that leaving by back, by home, or because of a missing path reports
    // RESULT_CANCELED.
    setResult(Activity.RESULT_CANCELED);
    Intent intent = getIntent(); 
    if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null)
      selectedPath = intent.getData().getPath();
    if (selectedPath == null)
      finish();
    else
    {
      // Up navigation is shown only outside television mode; onOptionsItemSelected turns it into
      // finish.
      if (!EMULib.checkTelevisionMode(this))
        getActionBar().setDisplayHomeAsUpEnabled(true);

      if (emuLib.isTelevision())
        EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));

      ListView options = getListView();
      // The divider fades from fully transparent gray on the left to opaque gray on the right.
      int gradientColors[] = new int[] { 0x808080, 0xFF808080 };

      options.setBackgroundResource(whiteUi ? R.drawable.u : R.drawable.a);
      options.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors));
      options.setDividerHeight(2);
      // The first load only lists states, with no upload.
      loadEntries(null);
    }
  }

  protected void onListItemClick(ListView list, View view, int position, long id)
  {
    super.onListItemClick(list, view, position, id);

    // The entry shown in the row: a failed refresh leaves the old list in view.
    StateEntry entry = (adapter != null) ? adapter.getItem(position) : null;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setNegativeButton(getString(R.string.n), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });

    // The upload row asks for a name and trims surrounding whitespace. An empty result is
    // rejected; otherwise the local state is uploaded under that name and the list is reloaded.
    if (entry == null)
    {
      final EditText input = new EditText(this);
      final Activity owner = this;

      builder.setTitle(getString(R.string.I0));
      builder.setMessage(getString(R.string.J0));
      builder.setView(input);

      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          String name = input.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");

          if (name.equals(""))
            EMULib.showMessage(owner, getString(R.string.I0), getString(R.string.F), "Ok"); 
          else
            loadEntries(name);
        }
      });
    }
    else if (emuLib.isStandalone())
    {
      // Standalone builds cannot download states. They open the store page for the deluxe package,
      // log the event, and return before any dialog is shown.
      emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.h0).replace("XXX", emuLib.getAppLabel()));
      emuLib.logEvent("ExchStatesBlock");
      return;
    }
    else
    {
      // saveEntry writes into the local state file, so it runs only after the user confirms with
      // Ok.
      final StateEntry selected = entry;

      builder.setTitle(getString(R.string.H));
      builder.setMessage(getString(R.string.I));
      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          saveEntry(selected);
        }
      });
    }
    builder.create().show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
