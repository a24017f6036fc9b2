/*
 * Connects Java to native decoding libraries loaded when the class initialises. Native code runs
 * audio, video and the main decoder on three separate threads and calls back into the private
 * static On* methods to push frames and PCM samples. State lives mostly in static fields shared
 * through one instance, so set_url and set_surface must be called before run_core. run_core waits
 * for earlier threads to end, then starts audio, video and finally the main decoder. Decoded
 * frames go into a shared bitmap that update_image draws on the panel's surface.
 */
package com.zenratec.player.codec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zenratec.player.ffpanel;

//------------------------------------------------------------------------------

public class ffbridge
    {
       	public static final String TAG = " FFBBRIDGE  ";
        static { 
            System.loadLibrary("ffmpeg"); 
            System.loadLibrary("eBrotherPlayer");
        } 

        //native code 
        public static native int mod_init(String argv);
        public native int mod_videoinit(int w, int h);
        public native int mod_audioinit();
        public native int mod_pause();
        public native int mod_restart();
        public native int mod_stop();

        /**
         * While true, the sound and image callbacks drop incoming data.
         */
        static private boolean m_bstat_pause = false;
        /**
         * True from init or run_video until the first unpaused frame arrives in OnImageUpdate.
         */
        static private boolean m_bbuffing_stat = true;
        
        static private boolean m_bMODULE_RUN = false;
        
        static private boolean m_bAudioPlay = false;
        static private boolean m_bVideoPlay = false;

        /**
         * Volatile because worker threads set them and run_core polls them from another thread;
         * each is true only while its native call is running.
         */
        static private volatile boolean m_brun_main = false;
        static private volatile boolean m_brun_video = false;
        static private volatile boolean m_brun_audio = false;
        
        public static Bitmap mBitmap;
        public static AudioTrack mAudioTrack;
        static int m_naudiowrite = 0;
        static int m_ncnt = 0;
        
    private static ffbridge m_me = null;

    /**
     * Synchronized so that concurrent first callers all receive the same instance.
     */
    public static synchronized ffbridge get_Instance()
    {
        if (m_me == null)
        {
            m_me = new ffbridge();
        }
        return m_me;
    }
    
    public static void set_buffer(boolean b_stat)
    {
        m_bbuffing_stat = b_stat;
    }
    
    public static boolean get_buffer_stat()
    {
        return m_bbuffing_stat;        
    }
    
    /**
     * Returns the panel stored by set_surface; the size arguments are not used.
     */
    public static ffpanel get_panel(int n_width, int n_height)
    {
        return m_ffpanel;
    }
    
    public static int m_video_h = 0;
    public static int m_video_w = 0;
    
    /**
     * The holder and panel go into static fields that update_image reads. The size is read later
     * by the video thread for mod_videoinit, where 0 selects the 352x240 fallback.
     */
    public void set_surface(SurfaceHolder surfaceHolder, ffpanel panel, int n_width, int n_height)
    {
    	m_surface = surfaceHolder;
    	m_ffpanel = panel;
        
    	m_video_w = n_width;
    	m_video_h = n_height;
    }

    private Activity m_activity;
    public void set_activity(Activity act)
    {
        m_activity = act;
    }
    
    /**
     * Source argument; run_video prefixes it with " ffplay " before handing it to mod_init.
     */
    private static String m_szargv = "    ";
    
    public void set_url(String sz_url)
    {
        m_szargv = sz_url;        
    }

    public void set_pause(boolean b_stat)
    {
        m_bstat_pause = b_stat;
    }
    
    /**
     * Stopping also sets the pause flag so callbacks stop consuming data; passing false only
     * clears that flag.
     */
    public void set_stop(boolean b_stat)
    {
        m_bstat_pause = b_stat;
        if (b_stat)
        {
            mod_stop();
        }
    }        
    
    static int m_h = 0;
    static int m_w = 0;

    public boolean init()
    {
        set_buffer(true);
        
        return true;
    }
    
    static short[] m_audiobuff;
    static int m_audiosize = 0;
    static int m_max_audiosize = 0;
    /**
     * Writes the first m_audiosize samples of the shared buffer; in stream mode AudioTrack.write
     * blocks until they are queued.
     */
    public static void play_audio()
    {
        mAudioTrack.write(m_audiobuff, 0, m_audiosize);
    }
    
    public void run_audio()
    {   
        // Used both as the short array length and as the AudioTrack buffer size in bytes, so the
        // track buffers 128000 16-bit samples while the array holds 256000.
        int n_minsize = 256000;
        
        m_audiobuff = new short[n_minsize];
        
        for (int i = 0; i < n_minsize; i ++)
        {
            m_audiobuff[i] = 0;
        }
        m_max_audiosize = n_minsize;
                
        // 32000 Hz, 16-bit PCM, stream mode; the channel configuration is passed as the raw
        // integer 12.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 32000, 12, AudioFormat.ENCODING_PCM_16BIT, n_minsize, AudioTrack.MODE_STREAM);
        System.out.println("[FFBRIDGE] run_audio - MIN BUF SIZE : " + n_minsize);
        
        Thread c_thread = new Thread(new Runnable() {
            public void run() {
                
                // Set before anything else so that run_core sees the thread as live.
                m_brun_audio = true;

                mAudioTrack.play();
		// Blocks for as long as native audio decoding runs, with samples arriving through
		// OnSoundUpdate; afterwards the track is flushed, stopped and released, so the next
		// run_audio must create a new one.
		mod_audioinit(); 
		mAudioTrack.flush();
		mAudioTrack.stop();
		mAudioTrack.release();  
                m_brun_audio = false;
            }        
        });
        c_thread.start();
    }

    static final int m_nAudioSampleSize = 32000;
    public void run_video()
    {
        set_buffer(true);

        Thread c_thread = new Thread(new Runnable() {
            public void run() {

                m_brun_video = true;

                Log.d(TAG, "  RUN VIDEO : call : mod_videoinit - video size : " + m_video_w + ", " + m_video_h);

                // An unset surface size falls back to 352x240.
                if (m_video_w != 0 && m_video_h != 0)
                {
                    mod_videoinit(m_video_w, m_video_h);
                }
                else
                {
                    mod_videoinit(352, 240);
                }
                m_brun_video = false;
            }        
        });
        c_thread.start();

        // Give the video thread a moment to start before the main decoder.
        try
        {
            // This second blocks the caller, and with it run_core and run_play.
            Thread.sleep(1*1000);
        }
        catch (Exception e2)
        {
        }

        Thread t_thread = new Thread(new Runnable() {
            public void run() {
                m_brun_main = true;

                // For example, set_url("a.ts") produces " ffplay a.ts", an argv-style string with
                // the program name first.
                String sz_url = " ffplay " + m_szargv;

                Log.d(TAG, " ffbrige.run_core : " + sz_url);
                mod_init(sz_url);
                m_brun_main = false;
            }        
        });
        t_thread.start();
    }

    public void run_core()
    {
        Log.d(TAG, " ffbrige.run_core start :( " + m_w + "," + m_h + " )");
        // stop a running module before starting it again
        if (m_bMODULE_RUN == true)
        {
            mod_stop();
        }

        // Polls every 100 ms until all three workers have returned, so new native calls never
        // overlap old ones; it waits indefinitely if a native call never returns.
        while (m_brun_main == true || m_brun_audio == true || m_brun_video == true)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
        
        run_audio();
        run_video();
        // Marks the module as running, so the next run_core stops it first.
        m_bMODULE_RUN = true;
        m_bstat_pause = false;
        
        Log.d(TAG, " ffbrige.run_core finish :( " + m_w + "," + m_h + " )");
    }
   
    // callback 
    private static EventListener m_listener;

    public static void setListener(EventListener l)
    {
        m_listener = l;
    }

    public interface EventListener
    {
        public void OnInitGraphics(int w, int h);
        public void OnImageUpdate(int[] pixels, int x, int y, int w, int h);
        public void OnSoundUpdate(short[] buff, int nsize);
        public void OnSysError(String message);
        public void OnMessage(String text);
    }
   
    /**
     * Invoked from the native side; messages are dropped once the listener is cleared with
     * setListener(null).
     */
    private static void OnMessage(String text) 
    { 
        if (m_listener != null) { 
            m_listener.OnMessage(text);             
        }
    }
    
    /**
     * Replaces any previous frame bitmap with one sized to the decoded video; m_w and m_h are what
     * run_core logs.
     */
    private static void OnInitGraphics(int w, int h) 
    { 
        m_h = h;
        m_w = w;

        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Log.d(TAG, "ffbrige.OnInitGra phics(  " + w + "," + h + ")");
    }
     
    /**
     * Sets the playback rate to 29760 on every call before writing nsize samples; delta is only
     * logged.
     */
    private static void OnSoundUpdate(short[] buff, int nsize, double delta)
    {
        Log.d(TAG, "ffbrige.OnSoundUpdate -  " + nsize + "," + delta);

        if (m_bstat_pause == false)
        {
            mAudioTrack.setPlaybackRate(29760);
            mAudioTrack.write(buff, 0, nsize);
        
            m_bAudioPlay = true;
        }
    }

    /**
     * Copies the w by h region at (x, y), with row stride w, into the bitmap and draws it at once
     * on the calling native thread.
     */
    private static void OnImageUpdate(int[] pixels, int x, int y, int w, int h) 
    {    
        if (m_bstat_pause == false)
        {
            m_bbuffing_stat = false;    // stat off image have been rendered.
        
            mBitmap.setPixels(pixels, 0, w, x, y, w, h);
            update_image();
        
            m_bVideoPlay = true;
        }
    }  
    
    private static void OnSysError(String message)
    {   
        if (m_listener != null)
        {
            m_listener.OnSysError(message + " ==>Please report this error.");    
        }
    }
    
    static SurfaceHolder m_surface = null;
    static ffpanel m_ffpanel = null;
    // Draws the current frame bitmap onto the panel's surface.
    public static void update_image()
    {
        Canvas c = null;

        try
        {
            c = m_surface.lockCanvas(null);
            if (c != null)
            {
          	synchronized (m_surface)
        	{
                    m_ffpanel._scratch = mBitmap;
                    m_ffpanel.onDraw(c);
        	}
            }
        }
        finally 
        {
            if (c != null) 
            {
                m_surface.unlockCanvasAndPost(c);
            }
        }
    }
    
    public static void update_audio(byte[] data, int size)
    {          
        // Only logs the size; the data is not played.
        System.out.println("update_audio : " + size);
    }
    
    ///////// END //////
}
