/*
 * Activity that browses a remote software archive as a list and downloads a chosen program for the
 * emulator. A history stack of BrowseLevel entries records each visited level, and
 * CatalogAdapter.loadList fills the list through callbacks that read the static currentItems.
 * Picking a folder pushes a level, picking a program shows its details through
 * SoftwareInfoAdapter, and picking a RUN line downloads and unpacks the file on a background
 * thread. The result is then started in MainActivity or handed back to the calling activity. The
 * back key and the title-bar home button pop one level.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class WorldOfSpectrum extends ListActivity
{
	/**
	 * Worked out once when the class loads; every download and extraction goes into this folder.
	 */
	public static final String speccyDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Speccy";

	/**
	 * Static list shared with the loading callbacks; it holds the items of the level on screen.
	 */
	public static ArrayList currentItems = null;

	private EMULib emuLib;
	/**
	 * Stack of BrowseLevel entries; the last one is the level on screen and the first is the
	 * archive's start page.
	 */
	private ArrayList history;
	/**
	 * Non-null while a program's details are shown, which makes list clicks pick a detail line
	 * instead of a catalog entry.
	 */
	private SoftwareEntry currentItem;

	private class BrowseLevel
	{
		BrowseLevel(String url) { this.url = url; this.items = null; }
		public String url;
		/**
		 * Stays null until the user leaves the level, then keeps its items so the back key can
		 * show them again without reloading.
		 */
		public ArrayList items;
	}

	// Download file via HTTP or FTP and, if zip, extract it
	private String downloadAndExtract(String url)
	{
		String result = null;

		Pattern patUrl = Pattern.compile("(https|http|ftp)://(.*?)(/.*)/(.*?)");
		Matcher mUrl = patUrl.matcher(url);
		if(!mUrl.matches()) return null;

		String server = mUrl.group(2), folder = mUrl.group(3);
		String filename = mUrl.group(4);
		String romname = filename.replaceAll("(?i)\\.zip$", "");
		// The filter matches zip entries with the program's extension, e.g. romname "Foo.tzx"
		// accepts any entry ending in ".tzx", ignoring case.
		Pattern patFilter = Pattern.compile("(?i).*\\." + romname.replaceAll("^.*\\.", ""));

		try {
			// Make sure output folder exists
			File outDir = new File(speccyDirectory);
			if(!outDir.exists() || !outDir.isDirectory()) outDir.mkdir();

			// Download file
			File inFile = new File(speccyDirectory + "/" + filename);
			OutputStream out = new FileOutputStream(inFile);
			if(url.startsWith("http://") || url.startsWith("https://")) {
				InputStream in = new URL(url).openStream();
				byte[] buffer = new byte[4096]; int numRead;
				while((numRead = in.read(buffer, 0, 4096)) > 0) out.write(buffer, 0, numRead);
				in.close();
			} else {
				FTPClient ftp = new FTPClient();
				ftp.connect(InetAddress.getByName(server));
				// Anonymous login; the file is fetched in binary, passive mode into the open
				// output stream.
				ftp.login("anonymous", "anonymous@");
				ftp.changeWorkingDirectory(folder);
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				ftp.enterLocalPassiveMode();
				ftp.retrieveFile(filename, out);
				ftp.logout();
				ftp.disconnect();
			}
			out.close();

			// See if this is a zip and we can extract
			ZipFile zipFile;
			try { zipFile = new ZipFile(inFile); }
			catch (ZipException e) {
				// Not a zip: the downloaded file is the program itself, named without ".zip"
				if(inFile.length() > 0 && inFile.renameTo(new File(speccyDirectory + "/" + romname))) return speccyDirectory + "/" + romname;
				throw e;
			}
			Enumeration zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) zipEntries.nextElement());

				// Skip directories and files that don't match filter
				if(entry.isDirectory() || !patFilter.matcher(entry.getName()).matches()) continue;

				// Only the first matching entry is extracted and saved under romname, and the loop
				// then stops; with no match result stays null.
				result = speccyDirectory + "/" + romname;

				// Create output file
				InputStream zipInput = zipFile.getInputStream(entry);
				byte[] buffer = new byte[16384];
				out = new FileOutputStream(result);
				int n;
				while ((n = zipInput.read(buffer)) != -1) out.write(buffer, 0, n);
				out.close();

				zipInput.close();
				break;
			}
			zipFile.close();
		}
		catch (Exception e) {
			// Any failure leaves result null, and the caller shows an error for that.
			Log.e("emulib", "Failed downloading '" + url + "': " + e.toString());
		}

		// Clean up
		File zipFile = new File(speccyDirectory + "/" + filename);
		// Deletes the downloaded archive, or a partial download after a failure, so only the
		// extracted program remains.
		if(zipFile.exists()) zipFile.delete();

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sets the same list view again after a configuration change.
		setContentView(this.getListView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cancelled stays the result unless a download later sets RESULT_OK.
		setResult(android.app.Activity.RESULT_CANCELED);

		emuLib = new EMULib(this);
		history = new ArrayList();
		currentItem = null;
		downloadedPath = null;

		final Activity activity = this;
		SharedPreferences settings = emuLib.getSharedPrefs();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if(emuLib.isTelevision()) {
			EMULib.setFullscreen(activity, settings.getBoolean("AddOverscan", true));
		}
		getListView().setDrawSelectorOnTop(true);

		// Start loading first page of the archive
		history.add(new BrowseLevel("archive.html"));

		// The depth passed is the index of the new top level, 0 for the start page.
		CatalogAdapter.loadList(this, ((BrowseLevel)history.get(history.size() - 1)).url, history.size() - 1, new Runnable() {
			public void run() {
				if(currentItems.size() > 0) {
					setListAdapter(new CatalogAdapter(activity, R.layout.catalog_item, currentItems));
				} else if(emuLib.openUrl("https://www.worldofspectrum.org/archive/")) {
					Toast.makeText(getApplicationContext(), "Unable to parse WorldOfSpectrum website, going there directly...", Toast.LENGTH_LONG).show();
					activity.finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(history.size() <= 1) {
				// Close program if in first level
				finish();
			} else {
				// Pops the top level and shows the saved items of the one below; clearing
				// currentItem also leaves a program's detail view.
				history.remove(history.size() - 1);
				currentItems = ((BrowseLevel)history.get(history.size() - 1)).items;
				currentItem = null;
				setListAdapter(new CatalogAdapter(this, R.layout.catalog_item, currentItems));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// If browsing catalog
		if(currentItem == null) {
			if(currentItems == null || position < 0 || position >= currentItems.size()) return;

			final SoftwareEntry entry = (currentItems == null) ? null : (SoftwareEntry)currentItems.get(position);
			if(entry == null) return;

			// Set current items back to this level
			((BrowseLevel)history.get(history.size() - 1)).items = currentItems;

			// Add link and reload list
			history.add(new BrowseLevel(entry.id));

			// If folder, go into it
			final Activity activity = this;
			// A program also pushed a level above, so the back key from its details pops that
			// level and returns to the parent list.
			if(entry.type.equals("FOLDER")) {
				CatalogAdapter.loadList(this, ((BrowseLevel)history.get(history.size() - 1)).url, history.size() - 1, new Runnable() {
					public void run() {
						setListAdapter(new CatalogAdapter(activity, R.layout.catalog_item, currentItems));
					}
				});
				return;
			}

			// If program, show details for it
			currentItem = entry;
			SoftwareInfoAdapter.loadInfo(this, entry);
			return;
		}

		// If info for a program, only RUN entries start a download
		if(position < 0 || position >= currentItem.details.size()) return;
		Pair item = (Pair)currentItem.details.get(position);
		// Detail lines are Pairs whose first value is a label and whose second is the download
		// URL; only labels starting with "RUN " act.
		if(!((String)item.first).startsWith("RUN ")) return;

		// Standalone builds open the store page instead of downloading.
		if(emuLib.isStandalone()) {
			emuLib.openStore(getPackageName() + ".deluxe", getString(R.string.h0).replace("XXX", "Speccy"));
			emuLib.logEvent("WOSBlock " + currentItem.toString());
			return;
		}

		final Activity activity = this;
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessage("Downloading program...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();

		final Handler handler = new Handler();
		final Runnable postDownload = new Runnable() {
			public void run() {
				// The user cancelled the download: nothing is run
				if(!dialog.isShowing()) return;
				dialog.cancel();
				if(downloadedPath == null) Toast.makeText(getApplicationContext(), "Unable to download the program.", Toast.LENGTH_LONG).show();
				if(downloadedPath != null && currentItem != null) {
					if(emuLib.isStandalone()) {
						new File(downloadedPath).delete();
						emuLib.openStore(getPackageName() + ".deluxe", getString(R.string.h0).replace("XXX", "Speccy"));
						emuLib.logEvent("WOSBlock " + currentItem.toString());
					} else {
						// Remove stale state and screenshot files
						new File(downloadedPath.replaceAll("\\.[^\\.]+$", ".sta")).delete();
						new File(downloadedPath + ".png").delete();

						// Run the file we downloaded
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, new SAFFile(activity, downloadedPath).getUri());
						emuLib.logEvent("WOSRun " + currentItem.toString());
						// Started from the launcher, the program opens in MainActivity; otherwise
						// it goes back to the caller as the result.
						if(getIntent().getAction().equals(android.content.Intent.ACTION_MAIN)) {
							intent.setClassName(getPackageName(), "com.dalbenor.emulib.MainActivity");
							startActivity(intent);
						} else {
							setResult(android.app.Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		};

		// Invoke the following code in background (to not slow down UI)
		final Pair content = item;
		Thread t = new Thread() { public void run() {
			// downloadedPath is written here on the worker thread and read in postDownload, which
			// the handler created on the main thread runs there.
			downloadedPath = downloadAndExtract((String)content.second);
			handler.post(postDownload);
		} };
		t.start();
	}

	/**
	 * Path of the last extracted program, or null when the download failed.
	 */
	private String downloadedPath;

	// Handle back button on titlebar
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Back button on titlebar emulates pressing back key
		if(item.getItemId() == android.R.id.home) {
			// Only a key-down event is sent, and onKeyDown treats it as a back press.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
