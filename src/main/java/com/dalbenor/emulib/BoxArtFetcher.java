/*
 * Downloads box art for ROM files and keeps it as a scaled PNG named after the ROM with a ".box"
 * suffix. queueBoxArt adds requests to a shared queue, and one worker thread started by the
 * constructor takes them off one at a time. For each request the worker runs downloadBoxArt, which
 * calls searchBoxArt for an image URL, downloads the image, saves it and rescales it with
 * scaleAndSave. reply posts each outcome to the request's listener on the main thread. clearQueue
 * drops pending work, and stop ends the worker thread for good.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

// Fetches box art for ROM files, queued requests are handled by a worker thread
class BoxArtFetcher
{
	private String folder;
	private EMULib emuLib;
	private Activity activity;

	/**
	 * Set to null by stop() to tell the loop to exit; volatile so the worker thread sees the
	 * change without holding a lock.
	 */
	private volatile Thread worker;
	/**
	 * Holds pending BoxArtEntry items and is also the monitor for wait/notify, so every read or
	 * change happens inside synchronized(queue).
	 */
	private LinkedList queue;

	// Task for worker thread; state 1 = not found or failed, 2 = fetched
	static class BoxArtEntry {
		public String path, platformId, title;
		public OnCompleteListener listener;
		/**
		 * Stays 0 until reply sets it, so a listener always sees 1 or 2.
		 */
		public int state;

		public BoxArtEntry(String path, String platformId, String title, OnCompleteListener listener) {
			this.path = path;
			this.platformId = platformId;
			this.title = title;
			this.listener = listener;
		}
	}

	// Called on the main thread when a request completes
	interface OnCompleteListener { void onComplete(BoxArtEntry entry); }

	// Posts the result to the listener on the main thread
	private static void reply(final BoxArtEntry entry, boolean fetched)
	{
		// The state is set before the post, so the listener reads the final value on the main
		// thread.
		entry.state = fetched ? 2 : 1;
		if(entry.listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { entry.listener.onComplete(entry); } });
	}

	public BoxArtFetcher(Activity a, String boxPath)
	{
		activity = a;
		folder = boxPath;
		queue = new LinkedList();
		emuLib = new EMULib(activity);

		// The worker sleeps on the queue while it is empty, then drains it item by item; only
		// stop() ends the outer loop.
		worker = new Thread() {
			public void run() {
				while(worker != null) {
					Log.i("emulib", "BoxArt: WAITING...");
					// Waits only on an empty queue, so a notify sent before the wait is never
					// missed; an interrupt from clearQueue or stop ends the wait and its exception
					// is ignored.
					synchronized (queue) { if(queue.isEmpty()) try { queue.wait(); } catch(Exception e) {} }
					// After stop() the loop exits here without draining the items that remain.
					if(worker == null) break;
					Log.i("emulib", "BoxArt: WORKING...");

					while(true) {
						BoxArtEntry item;
						synchronized (queue) { item = (BoxArtEntry)queue.poll(); }
						if(item == null) break;
						// The && skips all network work when EMULib.isWifiConnected reports false,
						// and the request is then answered as not fetched.
						boolean fetched = EMULib.isWifiConnected(activity) && fetchBoxArt(activity, item.path, item.platformId, item.title);
						reply(item, fetched);
						// Pauses two seconds between requests; an interrupt from clearQueue breaks
						// out to the outer loop, which waits again.
						try { Thread.sleep(2000); } catch(Exception e) {break;}
					}
				}
				Log.i("emulib", "BoxArt: DONE.");
			}
		};
		worker.start();
	}

	// Resize box cover and save to file (can be same as source filename)
	public static boolean scaleAndSave(String outFile, String inFile)
	{
		Bitmap bmp = BitmapFactory.decodeFile(inFile);
		if(bmp == null) return false;

		// Width is fixed at 256 and height keeps the aspect ratio using integer math, e.g. 512x768
		// becomes 256x384.
		Bitmap smallBmp = Bitmap.createScaledBitmap(bmp, 256, bmp.getHeight() * 256 / bmp.getWidth(), true);
		if(smallBmp == null) { bmp.recycle(); return false; }

		boolean result = true;
		File out = new File(outFile);
		try	{
			FileOutputStream fout = new FileOutputStream(out, false);
			smallBmp.compress(Bitmap.CompressFormat.PNG, 0, fout);
			fout.close();
		} catch(Exception e) {
			// Removes a partly written output file so no broken image stays behind.
			result = false; Log.i("emulib", "BoxArt:Scale(): " + e.toString()); out.delete();
		}
		bmp.recycle(); smallBmp.recycle();
		return result;
	}

	public void clearQueue()
	{
		Log.i("emulib", "BoxArt: Clearing queue.");
		synchronized (queue) { queue.clear(); }
		// The interrupt cuts short the worker's pause or wait, so it returns to waiting on the now
		// empty queue.
		if(worker != null) worker.interrupt();
	}

	public boolean fetchBoxArt(Context c, String romFile, String platformId, String title)
	{
		return downloadBoxArt(c, romFile, platformId, title, false);
	}

	public boolean downloadBoxArt(Context c, String romFile, String platformId, String title, boolean force)
	{
		// See if it is in cache already
		File out = new File(romFile + ".box");
		// A cached file ends the call unless force is set, in which case the art is fetched again
		// and overwritten.
		if(emuLib.getPreferredFile(out.getPath()).exists() && !force) return true;

		// Get platform for this game
		if(platformId == null) platformId = FileInfo.getFileId(romFile);

		// May already have title from database, otherwise look up using title database
		if(title == null && platformId != null) title = FileInfo.getTitle(c, platformId);

		// No title available: use filename
		if(title == null) title = romFile.replaceAll("^.*/", "").replaceAll("\\..*$", "").replaceAll("[^A-Za-z0-9]+", " ").replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("([A-Za-z])([0-9])", "$1 $2");

		// Search for art using given title and platform
		Log.i("emulib", "BoxArt: Searching for " + platformId + " / '" + title + "'...");
		// Without a platform ID no search is made and the call fails.
		String fetchUrl = (platformId == null || title == null) ? null : searchBoxArt(c, platformId, title);
		if(fetchUrl == null) { Log.i("emulib", "BoxArt: Search for " + platformId + " / '" + title + "' failed."); return false; }

		// Search was successful: fetch it
		Log.i("emulib", "BoxArt: Downloading " + fetchUrl + "...");
		ByteArrayOutputStream data = EMULib.downloadUrl(fetchUrl);

		// Save it for caching
		if(data != null && data.size() > 0) {
			Log.i("emulib", "BoxArt: Downloaded " + data.size() + " bytes from " + fetchUrl);
			FileOutputStream fout = null;
			try {
				// If the file can't be opened next to the ROM, the path from emuLib.getAppFilePath
				// is used, and both the save and the rescale below then use that path.
				try {
					// Try to save next to the ROM file first
					fout = new FileOutputStream(out);
				} catch (FileNotFoundException e2) {
					// Saving to SD card didn't work
					// Try to save to the app's default folder
					out = new File(emuLib.getAppFilePath(out.getAbsolutePath()));
					fout = new FileOutputStream(out);
				}

				data.writeTo(fout);
				fout.close();
			} catch(Exception e) {
				Log.i("emulib", "BoxArt: " + e.toString());
				if(fout != null) try { fout.close(); } catch(Exception ex) {}
				// Deletes the partial file so a later cache check can't treat it as done.
				out.delete();
				return false;
			}

			// Rescale to reduced size
			return scaleAndSave(out.getAbsolutePath(), out.getAbsolutePath());
		}

		// Download did not succeed
		Log.i("emulib", "BoxArt: Failed downloading " + fetchUrl);
		return false;
	}

	// Posts the result at once if box art is already cached
	public boolean queueBoxArt(String romFile, String platformId, String title, OnCompleteListener listener)
	{
		// See if it is in cache already
		File out = new File(romFile + ".box");
		// Cached art is still answered through reply, so the listener always runs later on the
		// main thread, never inside this call.
		if(emuLib.getPreferredFile(out.getPath()).exists()) {
			reply(new BoxArtEntry(romFile, platformId, title, listener), true);
			return true;
		}

		synchronized (queue) {
			for(Iterator i = queue.iterator(); i.hasNext();) {
				BoxArtEntry item = (BoxArtEntry)i.next();
				// A path already queued isn't added again; the new listener is dropped and true is
				// returned.
				if(romFile.equals(item.path)) return true;
			}

			Log.i("emulib", "BoxArt: Queueing " + platformId + " / '" + romFile + "'...");
			if(!queue.add(new BoxArtEntry(romFile, platformId, title, listener))) return false;
			// Wakes the worker if it is waiting on the empty queue.
			queue.notify();
		}

		return true;
	}

	// Kill worker thread for quit events
	public void stop()
	{
		Thread thread = worker;
		if(thread == null) return;
		// worker is cleared before the interrupt so the woken thread sees null and exits; join
		// then blocks until it has finished.
		worker = null;
		synchronized (queue) { queue.clear(); }
		thread.interrupt();
		try { thread.join(); } catch(Exception e) {}
	}

	// All systems
	public String searchBoxArt(Context context, String platformId, String boxTitle)
	{
		String url = null;

		// GBA: replace the last character of the ID with 'x'
		if(platformId != null && platformId.startsWith("GBA-")) platformId = platformId.replaceAll(".$", "x");

		String title = boxTitle;
		if(title != null && !title.equals("")) {
			// Drops parenthesised parts and joins words with "+", e.g. "Super Mario 3" with an NES
			// ID gives "Super+Mario+3+NES+box", sent lowercased.
			title = title.replaceAll("\\(.*?\\)", " ").replaceAll("[^A-Za-z0-9]+", " ").replaceAll("\\s+", "+");
			if(platformId != null) {
				if(platformId.startsWith("GB-")) title += "+GameBoy";
				else if(platformId.startsWith("GBA-")) title += "+GBA";
				else if(platformId.startsWith("NES-")) title += "+NES";
				else if(platformId.startsWith("SMS-")) title += "+MasterSystem";
				else if(platformId.startsWith("GG-")) title += "+GameGear";
				// Condense into single systems for others
				else {
					String pkg = activity.getPackageName();
					// Other platform IDs get a system name chosen from the app's package name, or
					// none if no name matches.
					if(pkg.contains("colem")) title += "+Coleco";
					else if(pkg.contains("fmsx")) title += "+MSX";
					else if(pkg.contains("speccy")) title += "+Sinclair";
				}
			}
			title += "+box";
		}

		try {
			// Server returns URL of image on success, empty line on failure
			URL searchUrl = new URL("https://covers.example/boxart/?id=" + platformId + ((title != null && !title.equals("")) ? "&name=" + title.toLowerCase() : ""));
			BufferedReader in = new BufferedReader(new InputStreamReader(searchUrl.openStream()));
			String line; try { line = in.readLine(); } finally { in.close(); }
			// An empty first line from the server means not found and becomes null; any exception
			// also leaves null.
			if(line != null && line.equals("")) line = null;
			Log.i("emulib", "BoxArt: Requested " + searchUrl.toString());
			url = line;
		} catch(Exception e) {
			Log.i("emulib", "BoxArt:Search(): " + e.toString());
		}
		return url;
	}
}
