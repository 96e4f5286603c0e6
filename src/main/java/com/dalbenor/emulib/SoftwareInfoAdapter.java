/*
 * Downloads one program's info page on a background thread and parses it line by line into
 * label/value pairs stored in the entry's details list. Once the thread finishes, it posts back to
 * the main thread, which installs a new adapter over that list. Rows show plain details as text
 * and RUN links as a file name on a highlighted background. SCREENSHOT rows show images that are
 * fetched lazily and cached in the entry's image map, keyed by row position. The main thread and
 * the loader threads reach that map only while holding its lock.
 */
package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A list adapter to present game information.

class SoftwareInfoAdapter extends ArrayAdapter
{

	// Constructor
	public SoftwareInfoAdapter(Context context, int layoutId, SoftwareEntry _entry, ArrayList _details)
	{
		super (context, layoutId, _details);
		
		// The adapter keeps its own reference to the same list given to super, so getItem and
		// getView read exactly the rows the base class counts.
		items = _details;
		entry = _entry;
		this.context = context;
		this.layoutId = layoutId;
	}

	// Load a program's information into the list adapter
	public static void loadInfo(final ListActivity activity, final SoftwareEntry software)
	{
		// Start a loading dialog
		final ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessage("Downloading program info...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The callback handler when done
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
										public void run() {
											// This runs on the main thread and reads
											// software.details only now, after the loader thread
											// has replaced it, so the new adapter shows the fresh
											// list. It runs even after a failed download, showing
											// whatever rows were parsed before the error.
											activity.setListAdapter(new SoftwareInfoAdapter(activity, R.layout.info_item, software, software.details));
											dialog.dismiss();
										}
									};

		// Download and parse the page in the background (interrupted on cancel)
		final Thread thread = new Thread() {
										public void run() {
											BufferedReader reader = null;
											try {
												// Open a connection
												final URL url = new URL("https://www.worldofspectrum.org/infoseekid.cgi?id=" + software.id);
												reader = new BufferedReader(new InputStreamReader(url.openStream()));
												// The first group is the label and the second the
												// raw value. In the two link patterns, the whole URL
												// of a zipped tape, snapshot or disk file is
												// captured along with its extension: urlPattern
												// matches absolute ftp or http links and
												// localPattern matches site-relative ones.
												final Pattern detailsPattern = Pattern.compile ("<FONT FACE=.*? COLOR=.*?>(.*?)</FONT><TD WIDTH=.*?><FONT FACE=.*?>(.*?)</FONT>");
												final Pattern screenPattern = Pattern.compile ("<IMG SRC=\"/(pub/sinclair/screens/.*?)\"");
												final Pattern urlPattern = Pattern.compile ("<A HREF=\"((ftp|http)://.*?\\.(tap|tzx|sna|szx|z80|dsk)\\.zip)\".*?>(.*?)</A>");
												final Pattern localPattern = Pattern.compile ("<A HREF=\"/(.*?\\.(tap|tzx|sna|szx|z80|dsk)\\.zip)\".*?>(.*?)</A>");

												// i counts the screenshots inserted so far. Index 0
												// holds SOFTWARE, screenshots go at 1..i, and RUN
												// rows are inserted at i+1. For example, with two
												// screenshots a RUN row lands at index 3, and a RUN
												// link found later also goes to 3, pushing the
												// earlier one down to 4.
												int i = 0;
												String line;
												
												// A new list, so that reloading the same entry does
												// not append a second copy of every row, nor change
												// the list that a shown adapter still reads.
												software.details = new ArrayList();
												software.details.add(new Pair("SOFTWARE", software.title));
												
												// Parse the HTML downloaded from WoS
												while ((line = reader.readLine()) != null) {
													// Each value has its tags stripped along with the
													// whitespace around them, so "<B> 1984 </B>" becomes
													// "1984".
													Matcher m = detailsPattern.matcher(line);
													while (m.find())
														software.details.add(new Pair(m.group(1), m.group(2).replaceAll("\\s*</?.*?>\\s*", "")));

													m = screenPattern.matcher(line);
													while (m.find())
														software.details.add(++i, new Pair("SCREENSHOT", "https://www.worldofspectrum.org/"+ m.group(1)));

													m = urlPattern.matcher(line);
													while (m.find())
														software.details.add(i + 1, new Pair("RUN " + m.group(3).toUpperCase(), m.group(1)));

													m = localPattern.matcher(line);
													while (m.find())
														software.details.add(i + 1, new Pair("RUN " + m.group(2).toUpperCase(), "https://www.worldofspectrum.org/" + m.group (1)));
												}
											}
											catch (Exception e) {}
											finally { if (reader != null) try { reader.close(); } catch (Exception e) {} }

											// That's it, let the main thread know it's done
											handler.post(runnable);
										}
									};

		// Cancelling interrupts the loader thread, but that thread still always ends by posting
		// the completion runnable.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dialog) {thread.interrupt();}
											});

		// The dialog is shown before the thread starts, so a fast load cannot try to dismiss a
		// dialog that is not yet showing.
		dialog.show();
		thread.start();
	}

	// Load an image obtained via HTTP
	private static BitmapDrawable loadImage(Context context, String url)
	{
		try {
			final InputStream in = new URL(url).openConnection().getInputStream();
			final Bitmap img;
			// If the stream cannot be decoded, img is null and the getWidth call below throws, so
			// the method returns null.
			try { img = BitmapFactory.decodeStream(in); } finally { in.close(); }
			
			// Scales by 3 without filtering to keep pixels sharp, so a 256x192 screen becomes
			// 768x576.
			return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(img, 3 * img.getWidth(), 3 * img.getHeight(), false));
		}
		catch (Exception e) {return null;}
	}
	
	// Get an item from the list
	@Override
	public Pair getItem(int i) { return i >= 0? (Pair) items.get(i) : null;}

	// Render a list view entry
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int pos = position;
		final Pair pair = (Pair) items.get(pos);
		// Rows are recycled, so every branch below resets the image, text and background that an
		// earlier pair may have left.
		final View row = convertView != null? convertView: LayoutInflater.from(context).inflate(layoutId, null);
		final ImageView img = (ImageView) row.findViewById(R.id.item_image);
		img.setTag(pair); // A late screenshot load is shown only if the row still shows this pair
		final TextView label = (TextView) row.findViewById(R.id.item_title);
		final TextView value = (TextView) row.findViewById(R.id.item_value);

		// Screenshots
		if (((String) pair.first).equals("SCREENSHOT")) {
			final BitmapDrawable drawable;
			// The cache is keyed by the boxed row position, not by URL.
			synchronized (entry.images) { drawable = (BitmapDrawable) entry.images.get (pos); }
			
			label.setText(null);
			value.setText(null);
			img.setImageDrawable(drawable);
			img.setBackgroundResource(R.drawable.t);
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			row.setBackgroundColor((pos & 1) != 0? 0xfff0fff0: 0xffffffff);

			// If the image hasn't been (async) loaded, fetch it and update the image view later
			if (drawable == null) {
				// getView runs on the main thread, so this handler posts the loaded image back to
				// it. The runnable compares tags by reference, so a recycled row that now shows
				// another pair is left unchanged.
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() { public void run() { if (img.getTag() == pair) synchronized (entry.images) { img.setImageDrawable((Drawable) entry.images.get(pos)); }}};
				
				(new Thread() {
					public void run() {
						final String url = (String) pair.second;

						final BitmapDrawable loaded = loadImage(context, url);
						// A failed load stores null, so the next time this row is rendered another
						// fetch starts.
						synchronized (entry.images) { entry.images.put(pos, loaded); }
						handler.post(runnable);
					}}).start();
			}
		}

		// Program details
		else {
			label.setText((CharSequence) pair.first);
			// These resets undo what a screenshot row may have set on a recycled view.
			img.setImageResource(R.drawable.info_icon);
			img.setBackgroundResource(0);
			img.setScaleType(ImageView.ScaleType.CENTER);

			if (((String) pair.first).startsWith("RUN ")) {
				// Only the file name without the zip suffix is shown, so ".../game.tap.zip" is
				// displayed as "game.tap".
				value.setText(((String) pair.second).replaceAll("^.*/", "").replaceAll("\\.zip$", ""));
				row.setBackgroundColor(0xffffffe0);
			}
			else {
				value.setText((CharSequence) pair.second);
				row.setBackgroundColor((pos & 1) != 0? 0xfff0fff0: 0xffffffff);
			}
		}

		return row;
	}

	private Context context;
	/**
	 * The entry owns the screenshot cache that this adapter and its loader threads share.
	 */
	private SoftwareEntry entry;
	private int layoutId;
	private ArrayList items;
}
