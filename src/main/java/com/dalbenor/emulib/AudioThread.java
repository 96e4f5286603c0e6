package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

// ===========================================================================
// ===========================================================================
// ===========================================================================

// ===========================================================================
// Internal audio playback thread

class AudioThread extends Thread 
{
  private int    rate, lat, size;
  private short  buf[];
  private volatile boolean paused;
  private AudioTrack at;

// ---------------------------------------------------------------------------

  public AudioThread(int Rate,int Lat,int Size) 
  { rate  = 0!=Rate && 8000>Rate? 22050:Rate;
    lat   = 10>Lat? 10:Lat;
    size  = 0<Size? Size:256;
    buf   = new short[size];
    paused= false;

    Log.i("emulib","Creating audio thread for Rate="+rate+"Hz, Latency="+lat+"ms");

    // Audio generation turned off?
    if(rate<=0) 
    { Log.i("emulib","Audio rate not supplied, audio off");
      return;
    }

    // Create AudioTrack object
    int par1 = AudioTrack.getMinBufferSize(rate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT)/2;
    // Samples needed for the requested latency, e.g. 22050 Hz * 100 ms / 1000 = 2205.
    int par2 = rate*lat/1000;

    // Adjust parameters to buffer size
    par1=((par1+size-1)/size)*size;
    par2=((par2+size-1)/size)*size;

    // Audio buffer sizes must be in BYTES!
    par1*=2;
    par2*=2;

    Log.i("emulib","Audio requires BufSize="+par2
                        +", minimal BufSize="+par1
                        +" bytes"
    );

    // ...create audiotrack
    at = new AudioTrack
    (
      AudioManager.STREAM_MUSIC,rate,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT,par1>par2? par1:par2,
      AudioTrack.MODE_STREAM
    );

    // AudioTrack initialized properly?
    if(at.getState()!=AudioTrack.STATE_INITIALIZED) 
    { Log.i("emulib","Failed initializing audio");
      // The track is released and the thread never started, so setPaused() and run() see no
      // playing track.
      at.release();
      return;
    }

    // Start audio thread
    start();
  }

// ---------------------------------------------------------------------------

  // Pause  audio playback
  public void setPaused(boolean Paused) 
  { // Abort if audio is turned off
    // No-op when audio is off or the track failed to initialize.
    if(at==null || at.getState()!=AudioTrack.STATE_INITIALIZED) return;

    // Do the pausing/unpausing thing
    if(Paused) 
    { // Pause when running
      if(at.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) at.pause();
    } 
    else 
    { // Unpause when paused
      if(at.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING) at.play();
    }

    // Unpausing above the playing thread will become active
    if(paused != Paused) 
    { paused = Paused;
      if(!paused) synchronized(this) { notify(); }
    }
  }

  public void stopPlayback() 
  { rate = 0;
    if(paused) synchronized(this) { paused=false; notify(); }
  }

// ---------------------------------------------------------------------------
// AudioTrack writer

  public void run() 
  { int len;

    if(at==null) return;

    // Raise thread priority for audio
    Process.setThreadPriority(Process.myTid(),Process.THREAD_PRIORITY_AUDIO);

    at.play();

    synchronized(this) 
    { while(rate > 0) 
      { // Waiting for pause to end
        // The rate is rechecked so stopPlayback() can end a pause. An interrupt drops out of the
        // wait and writes one more buffer.
        while(paused && rate>0)
          try { wait(); }
          catch(Exception e) { break; }

        // Play audio sample buffer
        len=jniPlayAudio(buf,size);
        if(len>0) at.write(buf,0,len<size? len:size);
        else      Thread.yield();
      }
    }

    // Stop audio playback
    at.stop();  at.flush();
    at.release();
    Log.i("emulib","Exiting audio thread");
  }

// ---------------------------------------------------------------------------

  private native int jniPlayAudio(short buf[],int size);
}
