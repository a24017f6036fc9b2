/*
 * Activity that shows the video panel and starts playback. onCreate builds the panel around the
 * shared bridge and moves run_play onto a background thread. run_play sets the source, registers
 * this activity as listener, starts the bridge with run_core, waits a second, then starts a stream
 * feed chosen by two test flags. Native callbacks arrive through the EventListener methods, and
 * image updates are posted to a handler for drawing. onDestroy detaches the listener and stops the
 * bridge.
 */
package com.zenratec.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvavik.android.activity.R;
import com.zenratec.player.codec.UdpRelay;
import com.zenratec.player.codec.ffbridge;
import com.zenratec.utv.settop.relay.RelayService;

//------------------------------------------------------------------------v------

public class ffplay extends Activity implements ffbridge.EventListener
{  
    public static final String TAG = "FFPLAY  ";
    public static final String LOG = "FFPLAY_AAC";

    private static ImageView mView;

    /**
     * These select the feed; run_play sets both to true, so the RelayService branch runs and the
     * local UdpRelay branch is skipped.
     */
    static boolean m_bUDPTEST = false;
    static boolean m_bUDPREAL = false;

    boolean m_bPlayerStarted = false;
    
    private ffbridge m_ffbridge = null;
    public static ffpanel m_panel;

    int m_player_width = 0;
    int m_player_height = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (m_ffbridge == null)
        {
        	// The field starts null on each new activity, so every instance fetches the shared
        	// bridge here.
        	m_ffbridge = com.zenratec.player.codec.ffbridge.get_Instance();
        }
        
        // Both sizes are still 0, so the bridge's video thread falls back to 352x240 unless
        // set_size is called before playback starts.
        m_panel = new ffpanel(this, m_ffbridge,m_player_width,m_player_height);

        setContentView(m_panel);

        // run_play sleeps and waits for the native threads and the box, so it runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                run_play();
            }
        }).start();
    } 

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The bridge and its listener are static; they must not keep this activity or call it.
        ffbridge.setListener(null);
        m_ffbridge.set_activity(null);
        m_ffbridge.set_stop(true);
    }
    
    /**
     * Created when the class loads, bound to the looper of the thread that loads it.
     */
    public static final Handler mHandler = new Handler();   

    static int m_nimage = 0;

    private boolean stopped;

    private void setImageSize(int w, int h)
    {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        lp.width = w;
        lp.height = h;
    }

    private void run_play()
    {
        init_ui();

        m_ffbridge.set_activity(this);
        
        Log.e(TAG, "ffbridge load try ");
        // init always returns true, so the else branch runs.
        if (m_ffbridge.init() == false)
        {
            Log.e(TAG, "ffbridge load err");

        }
        else
        {
            Log.e(TAG, " ffbridge load success");
            
            m_bUDPTEST = true;
            m_bUDPREAL = true;
            
            int n_port = 1234;

            if (m_bUDPTEST || m_bUDPREAL)
            {
                Log.e(TAG, "ffbridge open file :  UDP ... ");
                m_ffbridge.set_url("http://192.168.1.227:10227/mitarix.ts");
            }
            else
            {
                Log.e(TAG, "ffbridge open file : /sdcard/arm_and/bin/tv_dump.mpg");
                m_ffbridge.set_url("/asdcard/arm_and/bin/tv_dump.mpg ");
            } 

            // Registered before run_core so the first native callbacks reach this activity.
            ffbridge.setListener(this);

            m_ffbridge.run_core();

            // Give the native playback threads a moment to start.
            try
            {
                Thread.sleep(1*1000);
            }
            catch (Exception e2)
            {
            }

            
            // Local file relay to n_port on loopback, used only when testing without the real
            // feed.
            if (m_bUDPTEST && (!m_bUDPREAL))
            {
                UdpRelay udprelay = new UdpRelay("/sdcard/arm_and/bin/tv_dump.mpg", n_port);
                Thread c_thread = new Thread(udprelay);
                c_thread.start();
            }
            
            // Each step has its own try, so a failure is printed and the next step still runs. If
            // the constructor throws, service stays null and the later calls raise a
            // NullPointerException that their catch blocks print.
            if (m_bUDPTEST && m_bUDPREAL)
            {
                RelayService service = null;

                try {
                    service = new RelayService();
                } catch (Exception e_1) {
                    e_1.printStackTrace();
                }

                
                try {
                    service.Authentication("430d", "1");
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                
                try {
                    service.changeBitrate("512KB");
                    service.StartStreaming("512KB");
                } catch (Exception e_3) {
                    e_3.printStackTrace();
                }
            }
        }        
    }  
    
    ////////////////////////////////////////////////////////////////////    
    
    private void init_ui() 
    {     
       
    }    
    
    public void OnInitGraphics(int w, int h)
    {
        Log.d(TAG, "  ffbridge JNI CALL : OnInitGraphics creating  Bitmap of " + w + " by " + h);
        // ARGB_8888 takes 4 bytes per pixel; for example, 352 by 240 is 337,920 bytes.
        ffbridge.mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }
    
    public void OnImageUpdate(int[] pixels, int x, int y, int w, int h)
    {
        // Pixels are copied on the calling thread while the draw runs later on the handler's
        // thread, so a newer frame may overwrite the bitmap before it is drawn.
        ffbridge.mBitmap.setPixels(pixels, 0, w, x, y, w, h);

        mHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    ffbridge.update_image();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        });
    }  
    

    public void OnSoundUpdate(short[] buff, int nsize)
    {
        
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public static AlertDialog createAlertDialog(Context ctx,String title, String message)
    {        
        return new AlertDialog.Builder(ctx)       
            .setIcon(R.drawable.icon)       
            .setTitle(title)       
            .setMessage(message)    
            .create();
        }
        
    public static void MessageBox(Context ctx, String title, String text)
    {      
        AlertDialog d = createAlertDialog(ctx,title,text);
        // The listener is empty; clicking the button just closes the dialog.
        d.setButton("Dismiss", new DialogInterface.OnClickListener() {       
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }    
        });        
        d.show();
    }
    
    /////////// CALL BACK /////////////////////
   
    public void OnMessage(String text)
    {
        System.out.println("ffplay Message: " + text);
    }

    public void OnSysError(String text)
    {
            // Posts an empty runnable, then blocks the calling thread for eight seconds before
            // returning.
            mHandler.post(new Runnable()
            {               
                public void run()
                {
                }
            });
            
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
            }
    }
}
