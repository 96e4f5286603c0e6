package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A list adapter to present software catalog pages.

class CatalogAdapter extends ArrayAdapter
{
	// Pre-compile the link patterns
	private static final Pattern folderLinkPattern = Pattern.compile ("<A HREF=\"((games|textadv|educatio|demos|utils|misc|compilations|covertapes|disks|type-ins|tieins|basedon).*?)\">(.*?)</A>");
	/**
	 * Matches only one-character page names such as "a.html".
	 */
	private static final Pattern htmlLinkPattern = Pattern.compile ("<A HREF=\"(.\\.html)\">(.*?)</A>");
	/**
	 * Group 1 is the numeric id. Group 4 is the trailing digits, possibly empty, and becomes the
	 * entry type.
	 */
	private static final Pattern gameLinkPattern = Pattern.compile ("<A HREF=\"/infoseekid\\.cgi\\?id=(\\d+)\">(.*?)</A>(\\s+|</FONT><TD.*?><FONT.*?>)(\\d*)");

	// Constructor
	public CatalogAdapter(Context context, int layoutId, ArrayList _items)
	{
		super (context, layoutId, _items);
		
		items = _items;
		this.context = context;
		this.layoutId = layoutId;
	}

	// Load the given software list page while showing a progress dialog
	public static void loadList(final Activity activity, final String path, final int mode, final Runnable run)
	{
		// Start a loading dialog
		final ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessage("Downloading software list...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The callback handler when done
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
										public void run() {
											// Skips the dismiss and the caller's callback once the
											// activity is finishing.
											if (!activity.isFinishing()) {
												dialog.dismiss();
												if (run != null)
													run.run();
											}
										}
									};

		// Download and parse the page in the background (interrupted on cancel)
		final Thread thread = new Thread() {
										public void run() {
											final ArrayList list = new ArrayList();
											BufferedReader reader = null;

											try {
												// Open a connection
												final URL url = new URL("https://www.worldofspectrum.org/" + path);
												reader = new BufferedReader(new InputStreamReader(url.openStream()));
												// Keeps the part up to the first slash, so
												// "games/a.html" gives "games/" and relative links
												// are resolved against it; a path without a slash
												// gives "".
												final String pathname = path.contains("/")? path.replaceAll("/.*?$", "/"): "";
												String line;

												// Parse the HTML downloaded from WoS
												while ((line = reader.readLine()) != null) {

													// Top-level menu: category folders
													if (mode == 0) {
														final Matcher fm = folderLinkPattern.matcher (line);
													
														while (fm.find())
															list.add(new SoftwareEntry(fm.group(3), pathname + fm.group(1), "FOLDER"));
													}
													
													// Sub-menu: links to .html pages
													else if (mode == 1) {
														final Matcher hm = htmlLinkPattern.matcher (line);
													
														while (hm.find())
															list.add(new SoftwareEntry(hm.group(2), pathname + hm.group(1), "FOLDER"));
													}

													// Game links are matched on every page
													final Matcher gm = gameLinkPattern.matcher (line);
												
													while (gm.find())
														list.add(new SoftwareEntry(gm.group(2), gm.group(1), gm.group(4)));
												}
											}
											catch (Exception e) {
												Log.e("emulib", "Failed loading 'https://www.worldofspectrum.org/" + path + "': " + e.toString());
											}
											finally { if (reader != null) try { reader.close(); } catch (Exception e) {} }
	
											// That's it, save the list and let the main thread know it's done
											WorldOfSpectrum.currentItems = list;
											handler.post(runnable);
										}
									};

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dialog) {thread.interrupt();}
											});

		dialog.show();
		thread.start();
	}

	// Get an item from the list
	@Override
	public SoftwareEntry getItem(int i) { return i >= 0? (SoftwareEntry) items.get(i): null;}

	// Render a list view entry
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SoftwareEntry entry = (SoftwareEntry) items.get (position);
		final View row = convertView != null? convertView: LayoutInflater.from(context).inflate(layoutId, null);

		((TextView) row.findViewById(R.id.item_title)).setText(entry.title);
		((TextView) row.findViewById(R.id.item_value)).setText(entry.type);
		row.setBackgroundColor((position & 1) != 0? 0xfff0fff0: 0xffffffff);
		return row;
	}

	private ArrayList items;
	private Context context;
	private int layoutId;
}
