/*
 * SurfaceView that the bridge draws decoded frames onto. The constructor registers this panel and
 * its holder with the bridge, and onDraw paints whatever bitmap is in _scratch at the top-left
 * corner. An icon resource stands in until update_image swaps in the frame bitmap.
 */
package com.zenratec.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvavik.android.activity.R;
import com.zenratec.player.codec.ffbridge;

//------------------------------------------------------------------------------

public class ffpanel extends SurfaceView implements SurfaceHolder.Callback
{
    static final String TAG = "FFPANEL";
    public int _x = 0;
    public int _y = 0;
    public Bitmap _scratch = null;
    ffbridge m_ffbridge;
    public int m_width = 0;
    public int m_height = 0;

    public ffpanel(Context context, ffbridge c_ff,int n_width, int n_height)
    {
        super(context);
        getHolder().addCallback(this);
        // Placeholder shown until the bridge assigns its frame bitmap here.
        _scratch = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        m_ffbridge = c_ff;
        m_ffbridge.set_surface(this.getHolder(), this,n_width,n_height);

        m_width = n_width;
        m_height = n_height;
        
        setFocusable(true);
    }
    
    /**
     * Registers the new size with the bridge so the next video start uses it.
     */
    public void set_size(int n_width, int n_height)
    {
        m_ffbridge.set_surface(this.getHolder(), this,n_width,n_height);

        m_width = n_width;
        m_height = n_height;
    }
    
    /**
     * Left empty; drawing relies on lockCanvas succeeding in update_image, not on these events.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        // Drawn unscaled at (0, 0), so a bitmap larger than the view is clipped.
        if(_scratch != null)
        {
            canvas.drawBitmap(_scratch, 0, 0, null);
        }
    }   
    	
}
