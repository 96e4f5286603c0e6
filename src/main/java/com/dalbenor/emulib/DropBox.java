/*
 * Runs Dropbox uploads, downloads and folder listings for an activity on one background thread,
 * and reports each result to a caller's Handler. Queue methods add a TransferRequest to one of
 * three locked lists. They then either wake the worker or, when there is no client yet, start the
 * OAuth login. After the login screen returns, onResume must be called so the token is stored and
 * the worker is woken. The worker drains uploads, then listings, then downloads in each pass,
 * calling the blocking uploadPath, listFolder and downloadPath. Local files map to the Dropbox
 * root by name alone.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.WriteMode;

public class DropBox
{


	/**
	 * One queued operation: path is a local SAFFile path for transfers and a Dropbox folder path
	 * for listings, overwrite is ignored for listings, and a null handler means no result message
	 * is sent.
	 */
	private class TransferRequest
	{
		public String  path;
		public boolean overwrite;
		public Handler handler;

		public TransferRequest(String path, boolean overwrite, Handler handler)
		{
			this.path = path;
			this.overwrite = overwrite;
			this.handler = handler;
		}
	}


	/**
	 * Null until a token is read from preferences or received in onResume; every transfer and
	 * listing goes through it.
	 */
	private DbxClientV2       client;
	private Activity          activity;
	/**
	 * Queue calls use this state: at 2 they wake the worker, at 0 they start login, and at 1 they
	 * only enqueue until onResume wakes the worker.
	 */
	private int loginState; // 0=nothing, 1=waiting for login response, 2=logged in.
	private Thread            worker;
	private LinkedList<TransferRequest> uploadQueue;
	private LinkedList<TransferRequest> downloadQueue;
	private LinkedList<TransferRequest> listQueue;


	public DropBox(Activity activity)
	{
		SharedPreferences prefs = EMULib.getPreferencesFor(activity);

		String token = prefs.getString("ACCESS_TOKEN", null);

		this.activity = activity;

		listQueue     = new LinkedList<TransferRequest>();
		uploadQueue   = new LinkedList<TransferRequest>();
		downloadQueue = new LinkedList<TransferRequest>();

		// A token saved by onResume lets a new instance start logged in, without the login flow.
		client = token != null ? new DbxClientV2(new DbxRequestConfig("emulib"), token) : null;
		loginState = client != null ? 2 : 0;

		worker = new Thread()
		{
			@Override
			public void run()
			{
				// stop() sets worker to null, which ends this loop after the current pass or
				// straight after the wait.
				while (worker != null)
				{
					Log.i("emulib", "DropBox: WAITING...");

					// The worker waits only when all three queues are empty, so requests added
					// while it is busy are handled in the same pass.
					// This monitor is the thread object itself, the same one the queue methods
					// lock on worker before notify(), so the check and the wait miss no notify.
					synchronized (this)
					{
						try
						{
							while (uploadQueue.isEmpty() && downloadQueue.isEmpty() && listQueue.isEmpty())
								wait();
						}
						catch (Exception e)
						{
							// Interrupted by cancelAll(), which keeps the worker, or by stop(),
							// which clears worker for the check below.
						}
					}

					if (worker == null)
						break;

					Log.i("emulib", "DropBox: WORKING(UQ=" + uploadQueue.size() + ", FQ=" + listQueue.size() + ", DQ=" + downloadQueue.size() + ")...");
					// Uploads run before the listings and downloads handled in the same pass.
					while (!uploadQueue.isEmpty())
					{
						TransferRequest req;
						synchronized (uploadQueue) { req = uploadQueue.poll(); }
						// Cleared by cancelAll() or stop() since the check above.
						if (req == null)
							break;
						String path = req.path;
						boolean res = false;
						try
						{
							res = uploadPath(path, req.overwrite);
						}
						catch (Exception e)
						{
							Log.i("emulib", "DropBox: Failed uploading " + path + ": " + e.toString());
						}

						// An upload result is message what 4, with arg1 1 on success and 0 on
						// failure, and the path as obj.
						if (req.handler != null)
							req.handler.sendMessage(req.handler.obtainMessage(4, res ? 1 : 0, 0, path));
					}

					while (!listQueue.isEmpty())
					{
						TransferRequest req;
						synchronized (listQueue) { req = listQueue.poll(); }
						// Cleared by cancelAll() or stop() since the check above.
						if (req == null)
							break;
						String path = req.path;
						List res = null;

						try
						{
							res = listFolder(path);
						}
						catch (Exception e)
						{
							Log.i("emulib", "DropBox: Failed listing " + path + ": " + e.toString());
						}

						// A listing result is message what 1, with the entry list as obj, or null
						// with arg1 0 when listing failed.
						if (req.handler != null)
							req.handler.sendMessage(req.handler.obtainMessage(1, res != null ? 1 : 0, 0, res));
					}


					while (!downloadQueue.isEmpty())
					{
						TransferRequest req;
						synchronized (downloadQueue) { req = downloadQueue.poll(); }
						// Cleared by cancelAll() or stop() since the check above.
						if (req == null)
							break;
						String path = req.path;
						boolean res = false;

						try
						{
							res = downloadPath(path, req.overwrite);
						}
						catch (Exception e)
						{
							Log.i("emulib", "DropBox: Failed downloading " + path + ": " + e.toString());
						}

						// A download result is message what 2, reported the same way as uploads.
						if (req.handler != null)
							req.handler.sendMessage(req.handler.obtainMessage(2, res ? 1 : 0, 0, path));
					}
				}

				Log.i("emulib", "DropBox: DONE.");
			}
		};

		worker.start();
	}

	public void cancelAll()
	{
		synchronized (uploadQueue) { uploadQueue.clear(); }
		synchronized (downloadQueue) { downloadQueue.clear(); }
		synchronized (listQueue) { listQueue.clear(); }
		// The interrupt sends a waiting worker back round its loop, where it finds the queues
		// empty and waits again.
		worker.interrupt();
	}

	public boolean downloadFile(SAFFile f, boolean overwrite)
	{
		Log.i("emulib", "DropBox: Downloading '" + f.getPath() + "'...");
		// With overwrite set and a local copy present, the download is skipped when the sizes
		// match and the local time is not older than the remote client-modified time. For example,
		// a local file of 2048 bytes at 5000 ms against a remote file of 2048 bytes at 4000 ms
		// returns true at once. A failed metadata check falls through to a full download.
		if (overwrite && f.exists())
			try
			{
				// Only the file name is used, so the remote file sits in the Dropbox root whatever
				// the local folder is.
				FileMetadata ent = (FileMetadata) client.files().getMetadata("/" + f.getName());
				if (ent != null && f.length() == ent.getSize() && f.lastModified() >= ent.getClientModified().getTime())
					return true;
			}
			catch (Exception e)
			{
				Log.i("emulib", "DropBox::Download(): " + e);
			}


		OutputStream out = null;
		try
		{
			out = f.openOutputStream();
			FileMetadata res = client.files().downloadBuilder("/" + f.getName()).start().download(out);
			Log.i("emulib", "DropBox::Download(): " + res.toString());
			return true;
		}
		catch (Exception e)
		{
			Log.i("emulib", "DropBox::Download(): " + e);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (Exception x)
			{
			}
		}

		// Reached only after a failed download; it removes the partly written local file.
		f.delete();
		return false;
	}


	public boolean downloadPath(String path, boolean overwrite)
	{
		return downloadFile(new SAFFile(activity, path), overwrite);
	}

	public boolean queueDownload(String path, boolean overwrite, Handler handler)
	{
		Log.i("emulib", "DropBox: Queueing Download('" + path + "')");
		synchronized (downloadQueue) { downloadQueue.add(new TransferRequest(path, overwrite, handler)); }

		if (loginState == 2)
			synchronized (worker)
			{
				worker.notify();
			}
		else if (loginState == 0)
			login();

		// The return value is always true; the outcome of the download itself reaches the caller
		// only through the handler message.
		return true;
	}

	public void stop()
	{
		Thread w = worker;

		// Cleared before the interrupt so the worker, once out of its wait, sees null and leaves
		// its loop; join then blocks until the thread has finished any transfer it was running.
		worker = null;

		synchronized (uploadQueue) { uploadQueue.clear(); }
		synchronized (downloadQueue) { downloadQueue.clear(); }
		synchronized (listQueue) { listQueue.clear(); }

		w.interrupt();

		try
		{
			w.join();
		}
		catch (Exception e)
		{
		}
	}



	public List listFolder(String path)
	{
		Log.i("emulib", "DropBox: Listing '" + path + "'...");
		try
		{
			ListFolderResult listing = client.files().listFolder(path);
			List res = listing.getEntries();
			// Listings come in pages; each cursor fetches the next page, whose entries are
			// appended to the first page's list.
			while (listing.getHasMore())
			{
				listing = client.files().listFolderContinue(listing.getCursor());
				res.addAll(listing.getEntries());
			}
			return res;
		}
		catch (Exception e)
		{
			Log.i("emulib", "DropBox::GetFolder(): " + e);
			// Any listing error resets the login state, so the next queue call starts the login
			// flow again.
			loginState = 0;
			return null;
		}
	}

	public boolean queueListFolder(String path, Handler handler)
	{
		Log.i("emulib", "DropBox: Queueing GetFolder('" + path + "')");
		// The Dropbox API names its root folder with an empty path, not a slash.
		if (path.equals("/"))
			path = "";

		synchronized (listQueue) { listQueue.add(new TransferRequest(path, false, handler)); }

		if (loginState == 2)
			synchronized (worker)
			{
				worker.notify();
			}
		else if (loginState == 0)
			login();

		return true;
	}

	public void login()
	{
		if (loginState == 0)
		{
			// Set before the login screen starts, so further queue calls only enqueue instead of
			// launching it again.
			loginState = 1;
			try
			{
			    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			    // The app key comes from the manifest meta-data entry DBOX_KEY.
			    Auth.startOAuth2Authentication(activity, ai.metaData.getString("DBOX_KEY"));
			}
			catch (Exception e)
			{
			    final String msg = e.toString();
			    // A failed start returns to state 0 so a later queue call can retry. The toast is
			    // posted to the UI thread because queue methods may call login from any thread.
			    loginState = 0;
			    activity.runOnUiThread(new Runnable()
			    {
				@Override
				public void run()
				{
				    Toast.makeText(activity, "Failed DropBox login: " + msg, Toast.LENGTH_SHORT).show();
				}
			    });
			}
		}
	}

	public boolean uploadFile(SAFFile f, boolean overwrite)
	{
		if (!f.isFile())
			return false;

		Log.i("emulib", "DropBox: Uploading '" + f.getPath() + "'...");
		if (overwrite)
			try
			{
				// Skip the upload when the sizes match and the local file is not newer than the
				// remote client-modified time. The upload below sets that time from the local
				// file, so an unchanged file is not sent again.
				FileMetadata ent = (FileMetadata) client.files().getMetadata("/" + f.getName());

				if (ent != null && f.length() == ent.getSize() && f.lastModified() <= ent.getClientModified().getTime())
					return true;
			}
			catch (Exception e)
			{
				Log.i("emulib", "DropBox::Upload(): " + e);
			}

		InputStream in = null;
		try
		{
			in = f.openInputStream();
			// OVERWRITE replaces any remote file of this name, and the client-modified time is set
			// to the local lastModified, which is the value the checks in uploadFile and
			// downloadFile compare against.
			FileMetadata res = client.files().uploadBuilder("/" + f.getName()).withMode(WriteMode.OVERWRITE).withClientModified(new Date(f.lastModified())).uploadAndFinish(in);

			Log.i("emulib", "DropBox::Upload(): " + res.toString());
			return true;
		}
		catch (Exception e)
		{
			Log.i("emulib", "DropBox::Upload(): " + e);
			return false;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	public boolean queueUploadFile(SAFFile f, boolean overwrite, Handler handler)
	{
		// Only the path is queued; the worker builds a new SAFFile from it when the request runs.
		return queueUpload(f.getPath(), overwrite, handler);
	}

	public boolean uploadPath(String path, boolean overwrite)
	{
		return uploadFile(new SAFFile(activity, path), overwrite);
	}

	public boolean queueUpload(String path, boolean overwrite, Handler handler)
	{
		Log.i("emulib", "DropBox: Queueing Upload('" + path + "')");

		synchronized (uploadQueue) { uploadQueue.add(new TransferRequest(path, overwrite, handler)); }

		if (loginState == 2)
			synchronized (worker)
			{
				worker.notify();
			}
		else if (loginState == 0)
			login();

		return true;
	}

	public void onResume()
	{
		// Acts only after login() has started the auth flow; in other states resuming the activity
		// changes nothing.
		if (loginState == 1)
		{
			try
			{
				String t = Auth.getOAuth2Token();
				// A null token means no access was granted, so the state returns to 0 and queued
				// requests stay until the next login.
				if (t == null)
				{
					Log.i("emulib", "DropBox::onResume(): Failed login, Token==null");
					loginState = 0;
				}
				else
				{
					client = new DbxClientV2(new DbxRequestConfig("emulib"), t);
					SharedPreferences prefs = EMULib.getPreferencesFor(activity);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("ACCESS_TOKEN", t);
					edit.commit();
					loginState = 2;
					// Wakes the worker for requests queued while login was pending.
					synchronized (worker)
					{
						worker.notify();
					}
				}
			}
			catch (Exception e)
			{
				Log.i("emulib", "DropBox::onResume(): " + e);
				loginState = 0;
			}
		}
	}
}
