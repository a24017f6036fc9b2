/*
 * A GLSurfaceView that plays video through a native FFMpegPlayer and reports an error when frames
 * stop arriving. Construction creates the player at the default display's resolution, registers
 * this view as the player's static video listener, and starts a watchdog thread. Each video event
 * that arrives while the player's static play flag is set marks the watchdog alive and requests a
 * render; the renderer then asks the player to draw, so frames are drawn only on demand. The
 * watchdog and the error listener are static, so all instances share them. Stop and Pause halt the
 * player and tell the watchdog to exit, and Resume restarts both.
 */
package com.zenratec.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenratec.ffmpeg.FFMpegPlayer;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FFMpegMovieViewAndroid extends GLSurfaceView implements
		FFMpegPlayer.NativeVideoEventListener {
	/* MOVIE VIEW Callback */
	public interface MovieViewErrorListener {
		void MovieViewError(int error, int ex);
	};

	// 모든 GLSurfaceView.Renderer에서 구현이 필요한 부분
	class MyRenderer implements GLSurfaceView.Renderer {
		// 표면이 생성되었을 경우
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// 네이티브 함수 호출
			Log.e(TAG, "onSurfaceCreated!");
			// This runs on the GL thread, and the player's start prepares and starts native
			// playback with two 100 ms sleeps, so drawing waits until it returns.
			mPlayer.start();
		}

		// 네이티브 함수 호출
		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			Log.e(TAG, "onSurfaceChange!");
			// The value 4 equals FFMpegPlayer.SWS_BICUBIC, and it is passed with the new surface
			// size on every resize.
			mPlayer.scale_video(w, h, 4); // SWS_BICUBIC
		}

		// 화면갱신이 필요한 경우 호출
		@Override
		public void onDrawFrame(GL10 gl) {
			// 네이티브 함수 호출
			mPlayer.openglrender();
		}
	}

	/* WATCHDOG ====== */
	public static class WatchDogThread extends Thread {
		/**
		 * These flags are static, so they are shared with the view: stopWatchDogThread clears
		 * mbContinue to end the loop, and native_video_event sets mbAlive.
		 */
		static boolean mbContinue = true;
		static boolean mbAlive = false;
		int mNoResponseCnt = 0;

		/**
		 * The loop ticks every 500 ms and fires once the count exceeds 60, so 61 silent ticks in a
		 * row, about 30.5 s, raise the error.
		 */
		final int waitcount = 60;
		public WatchDogThread() { }

		public void run() {
			while (true) {
				// 30초간 반응이 없다. 그럼 Error를 날려준다.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (mbContinue) {
					// The flag is cleared after each read, so every tick needs a new frame event
					// to count as alive.
					if (mbAlive == true) {
						mNoResponseCnt = 0;
						UpdateAliveFlag(false);
					} else {
						++this.mNoResponseCnt;
						Log.e(TAG, "no input video!!NoResCnt=" + mNoResponseCnt);
					}
					if (mNoResponseCnt > waitcount) {
						// The error goes to the static listener, if one is set, and the thread
						// then ends instead of reporting again.
						FFMpegMovieViewAndroid.MovieViewError(0, 0);
						mNoResponseCnt = 0;
						break;
					}
				} else {
					break;
				}
			}
			// Clearing the static reference lets a later startWatchDogThread create a fresh
			// thread.
			mWatchDogThread = null;
		}
		/**
		 * Because the method is static and synchronized, it locks the class object.
		 */
		public synchronized static void UpdateAliveFlag(boolean bflag) {
			mbAlive = bflag;
		}
	};

	/* ======================================== ATTRIBUTE */

	private static final String TAG = "FFMpegMovieViewAndroid";

	/* SURFACE */
	private SurfaceHolder mSurfaceHolder;
	private Context mContext;

	/* PLAYER */
	private FFMpegPlayer mPlayer = null;

	/* APP SIZE */
	private int mWidth;
	private int mHeight;

	private int mFlag;

	/* MOVIE/CONTROLLER SIZE */
	public static final int MOVIE_ORIGINAL = 0;
	public static final int MOVIE_VIEW_SIZE = 1;
	public static final int MOVIE_FULL_SCREEN = 2;
	public static final int DEFAULT_NETWORK_ERR_TIMEOUT = 30000; // 30초 안에 맞춤.
	public static final int DEFAULT_MOVIE_WIDTH = 640; // 무비 디폴트 너비
	public static final int DEFAULT_MOVIE_HEIGHT = 480; // 무비 디폴트 높이

	private int miMovieSizeMode = MOVIE_FULL_SCREEN; /* movie size mode */

	private int miPrevMovieSizeMode = MOVIE_VIEW_SIZE; /*
														 * movie size mode before
														 * this change
														 */

	/* WATCHDOG THREAD */
	public static WatchDogThread mWatchDogThread = null;

	/* CALLBACK */
	private static MovieViewErrorListener m_MovieViewlistener;

	// 생성자
	public FFMpegMovieViewAndroid(Context context) {
		super(context);
		initVideoView(context);
	}

	private void initVideoView(Context context) {
		mContext = context;
		mWidth = 0;
		mHeight = 0;

		// 렌더러 설정
		setRenderer(new MyRenderer());
		// 렌더 모드를 연속 모드가 아닌 개체의 상태가 변경되었을 경우로 설정
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// 생성할때 해상도를 알아내어 넘겨줌
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display_resolution = wm.getDefaultDisplay();
		int r_w = display_resolution.getWidth();
		int r_h = display_resolution.getHeight();

		// When the native libraries load, the player's constructor also starts its own video and
		// audio threads.
		mPlayer = new FFMpegPlayer(r_w, r_h);

		/* FOR CHECKING ALIVE */
		FFMpegPlayer.setVideoListener(this);
		
		/* WATCHDOG THREAD */
		startWatchDogThread();
	}

	/* WATCHDOG */
	public void startWatchDogThread() {
		// An earlier watchdog that still holds the reference, even one told to stop but not yet
		// woken, is kept running instead.
		if (mWatchDogThread == null) {
			Log.e(TAG, "startWatchDogThread");
			mWatchDogThread = new WatchDogThread();
			// The flags are reset before start(), so the new thread begins in continue mode and
			// counts from a not-alive state.
			WatchDogThread.mbContinue = true;
			WatchDogThread.UpdateAliveFlag(false);
			mWatchDogThread.setDaemon(true);
			mWatchDogThread.start();
		} else {
			WatchDogThread.mbContinue = true;
		}
	}

	/* WATCHDOG */
	public void stopWatchDogThread() {
		Log.e(TAG, "stopWatchDogThread");
		if (mWatchDogThread != null) {
			WatchDogThread.mbContinue = false;
		}
	}

	/** CALLBACK error, ex */
	private static void MovieViewError(int error, int ex) {
		if (m_MovieViewlistener != null) {
			m_MovieViewlistener.MovieViewError(error, ex);
		}
	}

	/** listener, add */
	public static void setMovieViewErrorListener(
			MovieViewErrorListener l) {
		Log.e(TAG, "setMovieViewErrorListener setting");
		m_MovieViewlistener = l;
	}

	/* playback */
	public void setVideoPath(String filePath)
			throws IllegalArgumentException, IllegalStateException, IOException {		
		// A cleared play flag means the player was stopped, so the native player is re-initialised
		// and new threads are started before the source is set.
		if (FFMpegPlayer.mbPlay == false ) {
			Log.e(TAG, "ThreadStart Call at SetVideoPath!");
			mPlayer.ThreadStart();
		}
		mPlayer.setDataSource(filePath);
	}

	public void ChannelZapping(int length) {
		// The player ignores a zap request while an earlier zap thread is still running.
		if (FFMpegPlayer.mbPlay)
			mPlayer.Zapping(length);
		else
			Log.i(TAG, "!!!mPlayer not Playing!");
	}

	/* STOP */
	public void Stop() {
		Log.e(TAG, "stop Call!");
		if (FFMpegPlayer.mbPlay)
			mPlayer.stop();
		stopWatchDogThread();
	}

	/* Pause */
	public void Pause() {
		Log.e(TAG, "stop Call!");
		if (FFMpegPlayer.mbPlay)
			mPlayer.stop();
		stopWatchDogThread();
		// GLSurfaceView.onPause suspends the GL thread, and Resume undoes this with onResume.
		onPause();
	}

	/* Resume */
	public void Resume() {
		Log.e(TAG, "Resume Call!");
		if (FFMpegPlayer.mbPlay == false) {
			mPlayer.resume();
		}

		/* WATCHDOG */
		startWatchDogThread();

		/* onResume */
		onResume();
	}

	/* SET SIZE */
	public void setSurfaceSize(int width, int height) {
		// This needs existing layout params, so the view must already be in a parent; otherwise
		// getLayoutParams returns null.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	/* SET SCALE VIDEO */
	public void setScaleVideo(int mode) {
		switch (mode) {
		case MOVIE_ORIGINAL:
			mWidth = mPlayer.getVideoWidth();
			mHeight = mPlayer.getVideoHeight();
			setSurfaceSize(mWidth, mHeight);
			miMovieSizeMode = MOVIE_ORIGINAL;
			break;
		case MOVIE_VIEW_SIZE:
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			mHeight = display.getHeight();
			mWidth = display.getWidth();
			// Each side is capped on its own. An 800x480 display gives 640x480, and a 480x320
			// display keeps 480x320.
			if (mHeight >= DEFAULT_MOVIE_HEIGHT) {
				mHeight = DEFAULT_MOVIE_HEIGHT;
			}
			if (mWidth >= DEFAULT_MOVIE_WIDTH) {
				mWidth = DEFAULT_MOVIE_WIDTH;
			}
			setSurfaceSize(mWidth, mHeight);
			miMovieSizeMode = MOVIE_VIEW_SIZE;
			break;
		case MOVIE_FULL_SCREEN:
			wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			mWidth = display.getWidth();
			mHeight = display.getHeight();
			setSurfaceSize(mWidth, mHeight);
			miMovieSizeMode = MOVIE_FULL_SCREEN;
			break;
		default:
			break;
		}
	}

	/* CALLBACK */
	public void native_video_event(int msg, int arg1, int arg2) {
		// Events that arrive while stopped neither feed the watchdog nor draw.
		if (FFMpegPlayer.mbPlay == true) {// playing now
			/* 한 프레임이 체크되었음을 체크해 주고, */
			WatchDogThread.UpdateAliveFlag(true);
			// The render mode is RENDERMODE_WHEN_DIRTY, so without this call onDrawFrame would not
			// run for new frames.
			requestRender();
		}
	}
}
