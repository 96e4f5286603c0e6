/*
 * Opens one insecure RFCOMM Bluetooth connection, either as a server that waits for a peer or as a
 * client that dials a given address, and offers a helper that starts device discovery. The
 * connected socket is kept in a field. When the worker thread runs, it calls openConnection with
 * remoteAddress, so a null address there selects server mode.
 */
package com.dalbenor.emulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

class Bluetooth
{
  private BluetoothServerSocket serverSocket = null;
  private BluetoothSocket socket = null;

  private String remoteAddress = null;
  private Thread worker = new Thread(new Runnable() { public void run() { openConnection(remoteAddress); } });

  public Bluetooth() {}

// -----------------------------------------------------------------------------

  public static boolean startDiscovery(Context context,BroadcastReceiver receiver)
  { try 
    { BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

      // Any scan already running is cancelled so that startDiscovery begins a fresh one. The
      // receiver is registered for ACTION_FOUND before the scan starts, so found-device broadcasts
      // from the very start of the scan reach it.
      if(ba.isDiscovering()) ba.cancelDiscovery();
      context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

      ba.startDiscovery();
      return true;
    }
    catch (Exception e)
    { Log.i("emulib","BT Discovery: Failed ("+e.toString()+")");
      return false;
    }
  }

// -----------------------------------------------------------------------------
// Open bluetooth connection

  public boolean openConnection(String address)
  { try
    { BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

      if(address==null)
      { Log.i("emulib", "BT Server: Starting...");

	   serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("NetPlay",UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
           // accept() blocks until a peer connects. The listening socket is then closed and
           // cleared, because only this one connection is served.
           socket = serverSocket.accept();
           serverSocket.close();
           serverSocket = null;
      }

      else
      { Log.i("emulib", "BT Client: Connecting to "+address+"...");
        
        socket = ba.getRemoteDevice(address).createInsecureRfcommSocketToServiceRecord(UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
        // Discovery is cancelled before connect(), since an active scan slows down or disrupts
        // connection attempts on Android.
        ba.cancelDiscovery();
        socket.connect();
      }

      Log.i("emulib","BT "+((address!=null)? "Client":"Server")+": Connection "+(socket!=null? "succeeded":"failed"));
      return(socket!=null);
    }
    catch (Exception e)
    { Log.i("emulib","BT "+((address!=null)? "Client":"Server")+": Connection failed (" + e.toString() + ")");
      // Any failure closes both sockets and leaves them null, so callers see no connection.
      if(serverSocket!=null) try { serverSocket.close(); } catch (Exception x) {}
      if(socket!=null) try { socket.close(); } catch (Exception x) {}
      serverSocket=null;
      socket=null;
      return(false);
    }
  }
}
