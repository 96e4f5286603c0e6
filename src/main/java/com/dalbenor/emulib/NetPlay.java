/*
 * Lets the user pick a netplay peer and returns the choice as the activity result, with the
 * address as the result Intent's action. The list starts with two fixed rows (become a server, or
 * connect to a typed address), followed by entries parsed from a downloaded server list and by
 * Bluetooth devices as they are discovered. onCreate reads the player name and saved address from
 * preferences, derives id from the opened ROM file or the calling package, adds the fixed rows,
 * then starts fetchServerList and Bluetooth discovery. Choosing a fetched or discovered row also
 * passes its port as the "Port" extra.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetPlay extends ListActivity
{

	private boolean whiteUi;
	private ClientAdapter adapter;
	private Bluetooth bluetooth;
	private String playerName;
	private String savedIp;
	private String localIp;
	/**
	 * Backs the adapter; positions 0 and 1 always hold the two fixed rows that onListItemClick
	 * handles itself.
	 */
	private ArrayList clients;
	/**
	 * Sent to the server list with every request.
	 */
	private String id;
	private String romPath;

	public class ClientInfo
	{
		public String name;
		public String address;
		public long port;
		public long timestamp;

		/**
		 * Port 0 hides the port suffix in the row; the timestamp is the current time in seconds.
		 */
		public ClientInfo(String name, String address)
		{
			this.name = name;
			this.address = address;
			this.port = 0;
			timestamp = System.currentTimeMillis() / 1000;
		}

		public ClientInfo(String name, String address, int port, long timestamp)
		{
			this.name = name;
			this.address = address;
			this.port = port;
			this.timestamp = timestamp;
		}
	}

	public class ClientAdapter extends ArrayAdapter<ClientInfo>
	{

		private Context context;
		private int layoutResId;
		private ArrayList items;

		public ClientAdapter(Context context, int layoutResId, ArrayList items)
		{
			super(context, layoutResId, items);
			this.items = items;
			this.context = context;
			this.layoutResId = layoutResId;
		}

		@Override
		public ClientInfo getItem(int position) {
			return (ClientInfo) items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ClientInfo client = (ClientInfo) items.get(position);
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(layoutResId, null);
			}
			// Odd rows get a translucent tint to stripe the list; even rows are reset because
			// views are recycled.
			v.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);

			View icon = v.findViewById(R.id.d0);
			icon.setVisibility(View.GONE);

			TextView nameView = (TextView) v.findViewById(R.id.e1);
			nameView.setText(client.name == null ? "Unknown" : client.name);

			TextView valueView = (TextView) v.findViewById(R.id.f1);
			valueView.setText(client.address != null ? client.address + (client.port > 0 ? ":" + client.port : "") : "Unknown");

			return v;
		}
	}

	/**
	 * true edits the player name and registers as a server; false edits the address to connect to.
	 */
	private void showInputDialog(final boolean becomingServer)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(becomingServer ? playerName : savedIp);
		input.setSingleLine(true);
		alert.setTitle(getString(becomingServer ? R.string.P : R.string.O));
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Removes all whitespace, e.g. " my name " becomes "myname".
				String text = input.getText().toString().replaceAll("\\s*", "");
				SharedPreferences.Editor prefs = EMULib.getPreferencesFor(getApplicationContext()).edit();
				if (becomingServer)
					prefs.putString("NetPlayName", playerName = text);
				else
					prefs.putString("NetPlayIP", savedIp = text);
				// The value is stored even when empty, but empty text goes no further.
				prefs.commit();

				if (!text.equals(""))
				{
					Toast.makeText(getApplicationContext(), becomingServer ? "Becoming server at " + localIp + "..." : "Connecting to " + savedIp + "...", Toast.LENGTH_LONG).show();
					if (!becomingServer)
					{
						// The client result carries the typed address as the Intent action.
						setResult(RESULT_OK, new Intent(savedIp));
						finish();
					}
					else
					{
						Thread registerThread = new Thread()
						{
							public void run() {
								try
								{
									URL url;
									// The reply is opened and discarded; any failure is ignored,
									// and the activity finishes with an empty-action OK result
									// either way.
									url = new URL("https://netplay.example/netplay/?name=" + URLEncoder.encode(playerName, "UTF-8") + "&id=" + id + "&server=yes&ip=" + localIp);
									new InputStreamReader(url.openStream()).close();
								}
								catch (Exception ex)
								{
								}

								setResult(RESULT_OK, new Intent(""));
								finish();
							}
						};
						registerThread.start();
					}
				}
			}
		});

		// Cancel only closes the dialog.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.show();
	}

	/**
	 * Downloads the server list in the background and appends it to clients after the two fixed
	 * rows. The rows are collected apart and added on the UI thread, where the list is shown.
	 */
	private void fetchServerList()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setMessage(getString(R.string.J));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Created on the UI thread, so the refresher posted from the worker runs there.
		final Handler handler = new Handler();
		// Filled only by the worker thread and read by refresher after the post.
		final ArrayList found = new ArrayList();
		final Runnable refresher = new Runnable()
		{
			public void run()
			{
				clients.addAll(found);
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		};

		final Thread getThread = new Thread()
		{
			public void run()
			{
				BufferedReader in = null;
				try
				{
					URL url;
					Matcher regex;

					url = new URL("https://netplay.example/netplay/?name=" + URLEncoder.encode(playerName, "UTF-8") + "&id=" + id + "&ip=" + localIp);
					in = new BufferedReader(new InputStreamReader(url.openStream()));

					Pattern entryPattern = Pattern.compile("<name>\\s*(\\S.*?)\\s*</name>.*?<ip>\\s*(\\S+?)\\s*</ip>.*?<port>\\s*(\\d+)\\s*</port>.*?<date>\\s*(\\d+)\\s*</date>");
					String line;
					while ((line = in.readLine()) != null)
					{
						regex = entryPattern.matcher(line);
						while (regex.find())
							found.add(new ClientInfo(regex.group(1), regex.group(2), Integer.parseInt(regex.group(3)), Long.parseLong(regex.group(4))));
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null) try { in.close(); } catch (Exception e) {}
				}
				// Posted after failure too, so the spinner always closes and any rows parsed
				// before an error are still shown.
				handler.post(refresher);
			}
		};

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling interrupts the worker; refresher is still posted when it ends.
				getThread.interrupt();
			}
		});

		progressDialog.show();
		getThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		setContentView(getListView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = EMULib.getPreferencesFor(this);
		whiteUi = prefs.getBoolean("WhiteUI", true);
		bluetooth = new Bluetooth();
		clients = new ArrayList();
		adapter = new ClientAdapter(this, whiteUi ? R.layout.p : R.layout.o, clients);
		playerName = prefs.getString("NetPlayName", "Newbie1");
		savedIp = prefs.getString("NetPlayIP", "");
		localIp = EMULib.getLocalIpAddress();
		id = null;
		romPath = null;

		// Stays cancelled unless a row or dialog choice sets a result.
		setResult(RESULT_CANCELED);

		if (!EMULib.checkTelevisionMode(this))
			getActionBar().setDisplayHomeAsUpEnabled(true);

		if (EMULib.checkTelevisionMode(this))
			EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));

		Intent i = getIntent();
		if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null)
		{
			romPath = i.getData().getPath();
			// The ROM path's file id is used when the activity is opened on a file.
			id = romPath != null ? FileInfo.getFileId(romPath) : null;
		}

		if (id == null)
			id = getCallingActivity().getPackageName();

		// Without a local address or an id the activity closes at once.
		if (localIp == null || id == null)
			finish();
		else
		{
			setListAdapter(adapter);
			getListView().setBackgroundResource(whiteUi ? R.drawable.u : R.drawable.a);
			// The first fixed row's text has "XXX" replaced by the local IP.
			clients.add(new ClientInfo(getString(R.string.l), getString(R.string.g).replaceAll("XXX", localIp != null ? localIp : "???")));
			clients.add(new ClientInfo(getString(R.string.v), getString(R.string.m)));
			adapter.notifyDataSetChanged();
			fetchServerList();
			Bluetooth.startDiscovery(this, new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (action.equals(BluetoothDevice.ACTION_FOUND))
					{
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						Toast.makeText(context, device.getName() + " - " + device.getAddress(), Toast.LENGTH_LONG).show();
						// Bluetooth rows carry the device address and port 0.
						clients.add(new ClientInfo("Bluetooth " + device.getName(), device.getAddress()));
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Positions 0 and 1 open the input dialog; any later position returns that row's address
		// and port.
		switch (position)
		{
			case 0:
				showInputDialog(true);
				break;
			case 1:
				showInputDialog(false);
				break;
			default:
				ClientInfo client = adapter.getItem(position);
				setResult(RESULT_OK, new Intent(client.address).putExtra("Port", client.port));
				finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
