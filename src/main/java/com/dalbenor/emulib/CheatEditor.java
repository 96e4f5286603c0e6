/*
 * Edits the cheat codes of one file in a list screen. onCreate takes a path from a VIEW intent,
 * swaps its extension for getExtension(), and loads the lines that isCheatLine accepts, each
 * turned into a cheat by parseCheat. Subclasses supply those hooks and getPattern. The list ends
 * with a placeholder entry parsed from a string resource; the delete and move handlers keep it
 * last, and tapping it opens the add dialog. Saving writes only valid cheats and sets RESULT_OK,
 * or RESULT_CANCELED if writing fails.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheatEditor extends ListActivity
{
 
  /**
   * Adapter over the same list object the activity holds. Items are read straight from that list,
   * so handlers change the list and then call notifyDataSetChanged.
   */
  public class CheatList extends ArrayAdapter<Cheat>
  {
    private Context context;
    private int     layout;
    private List    cheats;

    public CheatList(Context ctx,int layout,List<Cheat> cheats)
    { super(ctx,layout,cheats);
      this.context=ctx;
      this.layout=layout;
      this.cheats=cheats;
    }

    @Override
    public Cheat getItem(int pos) { return((Cheat)cheats.get(pos)); }

    @Override
    public View getView(int pos,View view,ViewGroup parent) 
    { if(view==null)
      { LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(layout,null);
      }

      // Odd rows get a translucent black tint (alpha 0x40) and even rows get none, which stripes
      // the list. Every row is set explicitly because recycled views keep their old background.
      view.setBackgroundColor((pos&1)!=0? 0x40000000:0x00000000);
      ((TextView)view.findViewById(R.id.d1)).setText(((Cheat)cheats.get(pos)).toString());
      return(view);
    }
  }

  private boolean      whiteTheme;
  private EMULib       emuLib;
  private String       cheatFilePath;
  protected CheatList  adapter;
  /**
   * The list on screen, shared with the adapter and changed directly by the button, menu and
   * dialog handlers.
   */
  protected ArrayList  cheats;

  /**
   * With these defaults no line counts as a cheat line and there is no pattern, so loading finds
   * nothing and adding text inserts nothing.
   */
  protected Cheat    parseCheat(String Code) { return(null); }
  protected Pattern  getPattern() { return(null); }
  protected boolean  isCheatLine(String Code) { return(false); }
  protected String   getExtension() { return(".cht"); }

// ============================================================================
// ============================================================================
// ============================================================================

  @Override
  public void onConfigurationChanged(Configuration conf)
  { super.onConfigurationChanged(conf);
    // Reattaches the existing list view, so the screen is laid out again for the new configuration
    // without recreating the activity.
    setContentView(getListView());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  { Intent intent;
    super.onCreate(savedInstanceState);
    // Cancelled is the starting result; only saveCheats changes it.
    setResult(RESULT_CANCELED);

    // Create EMULib instance
    emuLib = new EMULib(this);
    cheatFilePath = null;

    // Extract filepath from intent
    if((intent=getIntent()).getAction().equals(Intent.ACTION_VIEW) && (intent.getData()!=null)) cheatFilePath = intent.getData().getPath();
    // Without a file path there is nothing to edit, so the activity closes at once.
    if(cheatFilePath==null) { finish(); return; }

    // Set action bar
    if(!EMULib.checkTelevisionMode(this)) getActionBar().setDisplayHomeAsUpEnabled(true);

    // Load and apply application preferences
    SharedPreferences prefs = emuLib.getSharedPrefs();
    // The white theme is used when the preference has never been set.
    whiteTheme = prefs.getBoolean("WhiteUI",true);

    if(emuLib.isTelevision()) EMULib.setFullscreen(this,prefs.getBoolean("AddOverscan",false));
    getListView().setBackgroundResource(whiteTheme? R.drawable.u:R.drawable.a);

    int count = prefs.getInt("CheatsRunCount",0);
    // The disclaimer appears on the first four runs (counts 0 to 3). commit() writes the new count
    // synchronously.
    if(count<4)
    { // Show disclaimer
      EMULib.showMessage(this, "Disclaimer",getString(R.string.s).replace("XXX","http://developer.example/EmuAndroid"),getString(R.string.F0));

      // Increment run count in settings
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("CheatsRunCount",count+1);
      editor.commit();
    }

    // Change extension
    Matcher m = Pattern.compile("\\.\\w+?$", Pattern.CASE_INSENSITIVE).matcher(cheatFilePath);
    // Example: "/roms/game.nes" becomes "/roms/game.cht" with the default extension, and
    // "/roms/game", which has no extension, becomes "/roms/game.cht". The $ anchor makes the lazy
    // \w+? still run to the end of the path.
    cheatFilePath= m.find(0)? m.replaceAll(getExtension()):(cheatFilePath+getExtension());

    // Load cheat codes
    reloadCheats();

    // Show message box
    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) Toast.makeText(this,getString(R.string.h),Toast.LENGTH_SHORT).show();
  }

// ============================================================================
// ============================================================================
// ============================================================================

  private void showEditDialog(final int pos,final boolean isNew)
  { final Cheat cheat = adapter.getItem(pos);
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    final EditText input = new EditText(this);
    input.setText(cheat.toString());
    input.setSingleLine(true);

    alert.setTitle(getString(R.string.M));
    alert.setView(input);

    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    { public void onClick(DialogInterface dialog,int button)
      { String s = input.getText().toString().replaceAll("^ *","").replaceAll(" *$","").replaceAll("  *"," ");
        if(isCheatLine(s)) { cheat.setCode(s); adapter.notifyDataSetChanged(); }
        else { Toast.makeText(getApplicationContext(),getString(R.string.k),Toast.LENGTH_SHORT).show();
               if(isNew) { cheats.remove(pos); adapter.notifyDataSetChanged(); }
        }
      }
    });

    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    { public void onClick(DialogInterface dialog,int button)
      { if(isNew) { cheats.remove(pos); adapter.notifyDataSetChanged(); }
      }
    });

    alert.show();
  }

// ----------------------------------------------------------------------------
  // Load cheat codes from file

  private ArrayList loadCheats(String FilePath)
  { ArrayList l = new ArrayList();

    try
    { // Open cheat file
      // getPreferredFile chooses which file to read. Any failure, such as a missing file, ends
      // loading quietly and returns whatever was read so far, possibly an empty list.
      BufferedReader in = new BufferedReader(new InputStreamReader((emuLib.getPreferredFile(FilePath)).openInputStream()));

      // Load cheat codes
      String line;
      // Lines that isCheatLine rejects are dropped here, so they are not written back when the
      // list is saved.
      while((line=in.readLine()) != null) { if(isCheatLine(line)) l.add(parseCheat(line)); }

      // Close cheat file
      in.close();
    }
    catch(Exception e) {}

    return(l);
  }

// ============================================================================
// ============================================================================
// ============================================================================

  private void showAddDialog(final int pos)
  { AlertDialog.Builder alert = new AlertDialog.Builder(this);

    final EditText input = new EditText(this);
    input.setText("");
    input.setSingleLine(true);

    alert.setTitle(getString(R.string.M));
    alert.setView(input);

    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    { public void onClick(DialogInterface dialog,int button)
      { if(addCheatsFromText(pos,input.getText().toString())<=0) Toast.makeText(CheatEditor.this.getApplicationContext(),getString(R.string.k),Toast.LENGTH_SHORT).show();
      }
    });

    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    { public void onClick(DialogInterface dialog,int button)
      {
      }
    });

    alert.show();
  }

// ----------------------------------------------------------------------------

  private int addCheatsFromText(int pos,String s)
  { Pattern p = this.getPattern();
    // The text is matched with one space appended. A null pattern adds nothing and returns 0.
    Matcher m = (p==null)? null:p.matcher(s+" ");
    if(m==null) return(0);

    int res = 0;
    while(m.find())
    { Cheat cheat = parseCheat(m.group(0).replaceAll("\\s+"," ").replaceAll("^\\s+","").replaceAll("\\s+$",""));
      // Valid cheats go in at pos, pos+1 and so on, keeping the order they had in the text.
      // Invalid matches are skipped, and res counts only the inserted ones.
      if(cheat.isValid()) { cheats.add(pos+res,cheat); ++res; }
    }

    if(res>0) adapter.notifyDataSetChanged();
    return(res);  
  }

// ============================================================================
// ============================================================================
// ============================================================================

  private void reloadCheats()
  { cheats = loadCheats(this.cheatFilePath);
    cheats.add(parseCheat(getString(R.string.e0)));
    setListAdapter(adapter=new CheatList(this,whiteTheme? R.layout.b:R.layout.a,cheats));
    adapter.notifyDataSetChanged();
  } 

  /**
   * Fewer than two entries means only the placeholder is left, so the file is deleted instead of
   * written, and RESULT_OK is still set.
   */
  private void saveCheats(String FilePath,ArrayList Chs)
  { setResult(RESULT_OK);

    // Delete empty cheat files
    if(Chs.size()<2) { (emuLib.getPreferredFile(FilePath)).delete(); return; }

    // Try opening cheat file
    FileWriter fw = null;
    try
    { // Falls back to the app file path when the given path cannot be opened.
      try { fw=new FileWriter(FilePath); }
      catch(FileNotFoundException ei) { fw=new FileWriter(emuLib.getAppFilePath(FilePath)); }

      BufferedWriter out = new BufferedWriter(fw);

      // Save cheat codes
      Iterator<Cheat> j = Chs.iterator();
      while(j.hasNext())
      { Cheat ch = j.next();
        // Only cheats whose isValid() is true are written, one per line.
        if(ch.isValid()) { out.write(ch.toString()); out.newLine(); }
      }

      // Close cheat file
      out.close();

      // The reported count is Chs.size()-1, the list without its placeholder: three cheats plus
      // the placeholder report 3.
      Toast.makeText(getApplicationContext(),getString(R.string.z0).replaceAll("XXX",new Integer(Chs.size()-1).toString()).replaceAll("YYY",FilePath),Toast.LENGTH_SHORT).show();
    }
    catch(Exception e)
    { setResult(RESULT_CANCELED);
      Toast.makeText(getApplicationContext(),getString(R.string.save_failed).replace("XXX",FilePath),Toast.LENGTH_SHORT).show();
    }
    finally { try { if(fw!=null) fw.close(); } catch(Exception e) {} }
  }

// ============================================================================
// ============================================================================
// ============================================================================

  public void OnBtnDelete(View v)
  { int pos = getListView().getPositionForView((View)v.getParent());
    if(pos<cheats.size()-1) { cheats.remove(pos); adapter.notifyDataSetChanged(); }
  }

  public void OnBtnDown(View v)
  { int pos = getListView().getPositionForView((View)v.getParent());
    // Moving down needs a real cheat below, so pos must be at most size-3. With four entries
    // (three cheats plus the placeholder), only rows 0 and 1 can move down.
    if(pos<cheats.size()-2)
    { Cheat cht=(Cheat)cheats.get(pos);
      cheats.remove(pos);
      cheats.add(pos+1,cht);
      adapter.notifyDataSetChanged();
    }
  }

  public void OnBtnUp(View v)
  { int pos = getListView().getPositionForView((View)v.getParent());
    // Row 0 cannot move up, and the placeholder cannot move at all.
    if((pos>0)&&(pos<cheats.size()-1))
    { Cheat cht=(Cheat)cheats.get(pos);
      cheats.remove(pos);
      cheats.add(pos-1,cht);
      adapter.notifyDataSetChanged();
    }
  }


// ============================================================================
// ============================================================================
// ============================================================================

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  { getMenuInflater().inflate(R.menu.c,menu);
    menu.findItem(R.id.S).setVisible(false);
    return(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  { int id = item.getItemId();
    // Home leaves without saving. E0 saves and then closes, k0 adds cheats above the placeholder,
    // and B0 rebuilds the list from disk the same way reloadCheats does, dropping unsaved edits.
    if(id==android.R.id.home) { finish(); return(true); }
    if(id==R.id.E0)           { saveCheats(cheatFilePath,cheats); finish(); return(true); }
    if(id==R.id.k0)           { showAddDialog(cheats.size()-1); return(true); }
    if(id==R.id.B0)           { cheats=loadCheats(cheatFilePath);
                                cheats.add(parseCheat(getString(R.string.e0)));
                                setListAdapter(adapter=new CheatList(this,whiteTheme?R.layout.b:R.layout.a,cheats));
                                adapter.notifyDataSetChanged();
                                return(true);
    }
    return(super.onOptionsItemSelected(item));
  }

// ============================================================================
// ============================================================================
// ============================================================================

  @Override
  public boolean onKeyDown(int code,KeyEvent evt)
  { switch(code) 
    { // Handle Back key as saving
      case KeyEvent.KEYCODE_BACK:
        saveCheats(this.cheatFilePath,this.cheats);
        // The code breaks here instead of returning, so the platform's usual Back handling still
        // runs after the save.
        break;
      // X saves and closes, and Y reloads from disk; both consume the key.
      case KeyEvent.KEYCODE_BUTTON_X: saveCheats(this.cheatFilePath,this.cheats); finish(); return(true);
      case KeyEvent.KEYCODE_BUTTON_Y: reloadCheats(); return(true);
    }
    return(super.onKeyDown(code,evt));
  }

  @Override
  protected void onListItemClick(ListView l,View v,int pos,long id)
  { super.onListItemClick(l,v,pos,id);
    // Tapping a cheat opens it for editing. Tapping the last row, the placeholder, opens the add
    // dialog, which inserts before it.
    if(pos<cheats.size()-1) showEditDialog(pos,false); else showAddDialog(cheats.size()-1);
  }
}
