package com.dalbenor.emulib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * This class handles location and installation of cheats data
 */
public class CheatHelper
{
  /**
   * Locate and/or install cheats data
   * @param context Application context
   * @param application Optional subfolder holding ROOT.chts
   * @return Returns the path to cheats, if the cheat data has been installed
   */
  public static String findCheatsRoot(Context context,String application)
  { String rootPath = null;
    SAFFile root,candidate,dir,zip = null;
    Uri uri;
    Intent intent;

    String cheatsPath;
    String rootChts = "ROOT.chts";
    // With an application set, ROOT.chts is looked up inside that subfolder.
    if(application!=null) rootChts = application+"/"+rootChts;

    // Locate the cheats folder
    if((root=new SAFFile(context,EMULib.getDefaultDir(context))).getChild(rootChts).isFile()) rootPath=root.getPath();

    // Walk through subfolders searching for the cheats root file
    if(rootPath==null) for(SAFFile subdir: root.listFiles())
    { if(!subdir.isDirectory()) continue;
      if(subdir.getChild(rootChts).isFile()) { rootPath=subdir.getPath(); break; }
    }

    // Locate the optional cheats archive
    candidate = new SAFFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    // On Q and later, Downloads is reached through the storage volume's document tree URI. Without
    // a URI, the plain filesystem path stays.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
    {
       StorageManager manager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
      StorageVolume volume = manager.getStorageVolume(new File(candidate.getPath()));

      intent = (volume!=null)? volume.createOpenDocumentTreeIntent():null;
      uri    = (intent!=null)? (Uri)intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI):null;

      if(uri!=null) candidate = (new SAFFile(context,uri)).getChild(candidate.getName());
    }

    // Found optional cheats archive?
    if(candidate!=null) zip = candidate.getChild(CheatHelper.getCheatsZipName(context));

    // Cheats not found? Use default cheats path
    if((cheatsPath=rootPath)==null) cheatsPath=CheatHelper.getDefaultCheatsDir(context);
    else
    { // Keep existing cheats unless there is a newer archive at Downloads
      candidate=new SAFFile(context,rootPath+"/"+rootChts);
      // Existing cheats are kept unless the archive exists and is strictly newer than their
      // ROOT.chts.
      if((zip==null) || !zip.isFile() || !candidate.isFile() || (zip.lastModified()<=candidate.lastModified())) return(cheatsPath);
    }

    // Extract cheats from archive (if archive is provided)
    // Only return the path if there is a valid cheats directory
    return(!(zip!=null && EMULib.extractZip(context,cheatsPath,zip.getPath())) || !(new SAFFile(context,cheatsPath)).getChild(rootChts).isFile()? null:cheatsPath);
  }

  /**
   * @param context Application context
   * @return Returns the default path to cheats
   */
  public static String getDefaultCheatsDir(Context context)
  { return(EMULib.getDefaultDir(context)+"/Cheats");
  }

  /**
   * @param context Application context
   * @return Returns the filename of cheats archive
   */
  public static String getCheatsZipName(Context context)
  { return(EMULib.getAppFolderName(context)+"-Cheats.zip");
  }

  /**
   * Restore cheats from archive
   * @param context Application context
   * @param zipfile Full path to the cheats file
   * @return Returns true if the cheats file was properly restored
   */
  public static boolean restoreCheats(Context context,String zipfile)
  { if((zipfile==null)||!Uri.decode(zipfile).endsWith("/"+getCheatsZipName(context)))
    { return(false);
    }

    // Always extracts into the default cheats folder, not into a subfolder found by
    // findCheatsRoot().
    return(EMULib.extractZip(context,getDefaultCheatsDir(context),zipfile));
  }
}
