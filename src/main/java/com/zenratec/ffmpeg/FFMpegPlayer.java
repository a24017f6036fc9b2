package com.zenratec.ffmpeg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps the native player. Play state, audio track and listener are static, so only one player is
 * active at a time.
 */
public class FFMpegPlayer {

	private final static String TAG = "FFMPegPlayer";

	/**
	 * Initializes the native player with the display resolution.
	 */
	public native void native_init(int resolution_w, int resolution_h) throws RuntimeException;

	public static native void movie_skip(int opt_skip);

	public static native void notify_buffered_apkt_nm(int apkt_nm);

	/**
	 * Sets the data source (file-path or http URL) to use.
	 * 
	 * @param path
	 *            the path of the file, or the http URL
	 * 
	 *            <p>
	 *            When <code>path</code> refers to a local file, the file may
	 *            actually be opened by a process other than the calling
	 *            application. This implies that the pathname should be an
	 *            absolute path (as any other process runs with unspecified
	 *            current working directory), and that the pathname should
	 *            reference a world-readable file.
	 */
	public native void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException;

	/**
	 * Prepares the media player for playback, synchronously.
	 */
	public native void prepare() throws IOException, IllegalStateException;

	/**
	 * Starts or resumes playback.
	 */
	private native void _start() throws IllegalStateException;

	/**
	 * Stops playback.
	 */
	private native void _stop() throws IllegalStateException;

	/**
	 * Scales the video to the surface size.
	 */
	public native void scale_video(int surface_width, int surface_height, int scale);

	/**
	 * Move opengl renderer.
	 */
	public native void opengl_render();

	/**
	 * Returns the width of the video.
	 * 
	 * @return the width of the video
	 */
	public native int getVideoWidth();

	/**
	 * Returns the height of the video.
	 * 
	 * @return the height of the video
	 */
	public native int getVideoHeight();

	/**
	 * Sets the maximum size of the native queue.
	 */
	public native void setmaxqueuesize(int size);

	/* Video event loop to get from native to java */
	public native void video_event_listener();

	/* Audio event loop to get from native to java */
	public native void audio_event_listener();

	/**
	 * Static, so the last listener set receives events for every player.
	 */
	private static NativeVideoEventListener m_Videolistener;
	private static AudioTrack mAudioTrack = null;
	private static boolean sLoaded = false;
	public static final String[] LIBS = { "ffmpeg", "ubiplayer" };

	/**
	 * Read by the view and the audio write loop. Clearing it ends the current audio write loop.
	 */
	public static boolean mbPlay = false;
	private int mNativeContext;
	private int mresolution_w = 800;
	private int mresolution_h = 480;

	private static final int MOVIE_BUFFER_SIZE = 1280;

	private static int mZappingTime = 5000;
	private static boolean mbAudio_skip = false;

	/**
	 * Counts shorts written to the current track. It is reset with each new track because the
	 * playback head restarts at zero.
	 */
	private static int writtenTotal = 0;
	private static boolean IsAudioWorking = false;

	/**
	 * Builds the track, blocks in the native audio loop, then releases the track once the loop
	 * returns.
	 */
	class AudioThread extends Thread {

		@Override
		public void run() {
			audio_init();
			audio_event_listener();
			audio_stop();
			Log.e(TAG, "audio_event_listener() end");

		}
	}

	private AudioThread mAudioThread = null;

	class VideoThread extends Thread {

		@Override
		public void run() {
			video_event_listener();
			Log.e(TAG, "video_event_listner() end");
		}
	}

	private VideoThread mVideoThread = null;

	public FFMpegPlayer(int resolution_w, int resolution_h) {
		// If any library fails to load, no native call is made, the 800x480 defaults stay and no
		// threads start.
		if (loadLibs()) {
			mresolution_w = resolution_w;
			mresolution_h = resolution_h;

			ThreadStart();
		}
	}

	/**
	 * sLoaded becomes true only if every library loads. A partial failure tries all of them again
	 * on the next call.
	 */
	private static boolean loadLibs() {
		if (!sLoaded) {
			boolean err = false;
			for (int i = 0; i < LIBS.length; i++) {
				try {
					System.loadLibrary(LIBS[i]);
				} catch (UnsatisfiedLinkError e) {
					Log.d("FFMpeg", "Couldn't load lib: " + LIBS[i] + " - " + e.getMessage());
					err = true;
				}
			}
			if (!err) {
				sLoaded = true;
			}
		}
		return sLoaded;
	}

	/**
	 * Order matters: queue size before init and data source, flags before the threads read them.
	 * Earlier threads are neither joined nor stopped.
	 */
	public void ThreadStart() {
		// before set datasource, need to set buffer Length
		setmaxqueuesize(MOVIE_BUFFER_SIZE); // native buffer set

		mbPlay = true;
		mbAudio_skip = false;

		native_init(mresolution_w, mresolution_h);
		InitAudioValue();
		IsAudioWorking = false;

		/* THREAD START VideoListener */
		mVideoThread = new VideoThread();
		mVideoThread.setDaemon(true);
		mVideoThread.start();

		mAudioThread = new AudioThread();
		mAudioThread.setDaemon(true);
		mAudioThread.start();
	}

	private void InitAudioValue() {
		writtenTotal = 0;
		IsAudioWorking = false;
	}

	public void Zapping(int ZappingTime) {
		// Only one zap at a time. The thread clears the reference itself about 1.2 s later.
		if (null != mZappingThread) {
			/* 이미 재핑 중이면 무시한다 */
			Log.i(TAG, "Zapping...() cancel!!!!");
		} else {
			mZappingTime = ZappingTime;
			mZappingThread = new ZappingThread();
			mZappingThread.setDaemon(true);
			mZappingThread.start();
		}
	}

	/**
	 * A positive value drops incoming audio. Zero or less pauses a playing track and clears
	 * IsAudioWorking, so audio rebuffers before it plays again.
	 */
	public void set_movie_skip(int opt_skip) {
		movie_skip(opt_skip);
		if (opt_skip > 0) {
			mbAudio_skip = true;
		} else {
			if (IsAudioWorking) {
				mAudioTrack.pause();
				Log.e(TAG, "AudioTrack - pause ");
			} else {
				Log.e(TAG, "AudioTrack - don't pause because not playing ");
			}
			IsAudioWorking = false;
			mbAudio_skip = false;
		}
	}

	/**
	 * Starts or resumes playback. If playback had previously been paused,
	 * playback will continue from where it was paused. If playback had been
	 * stopped, or never started before, playback will start at the beginning.
	 * 
	 * @throws IllegalStateException
	 *             if it is called in an invalid state
	 */
	public void start() throws IllegalStateException {
		// mbPlay is set first so the audio loop accepts samples. Fixed 100 ms pauses separate
		// prepare, native start and audio start.
		mbPlay = true;
		videoprepare();
		try {
			Thread.sleep(100);
			Log.e(TAG, "[10]sleep(100)");

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_start();
		try {
			Thread.sleep(100);
			Log.e(TAG, "[11]sleep(100)");

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audio_start();
	}

	public void stop() throws IllegalStateException {
		// Cleared before _stop so the audio write loop leaves on its next check.
		mbPlay = false;
		_stop();
	}

	public void resume() throws IllegalStateException {
		start();
	}

	public void openglrender() throws IllegalStateException {
		opengl_render();
	}

	public void videoprepare() throws IllegalStateException {
		try {
			// An IOException is only printed, so start() goes on to _start regardless.
			prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets whether the screen should stay on while video playback is
	 * occurring.
	 * 
	 * @param screenOn
	 *            Supply true to keep the screen on, false to allow it to turn
	 *            off.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (mScreenOnWhilePlaying != screenOn) {
			mScreenOnWhilePlaying = screenOn;
		}
	}

	private boolean mScreenOnWhilePlaying;
	private boolean mStayAwake;
	private PowerManager.WakeLock mWakeLock = null;

	public static void setVideoListener(NativeVideoEventListener l) {
		Log.d(TAG, "setListener video call");
		m_Videolistener = l;
	}

	public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
	public static final int MEDIA_ERROR_SERVER_DIED = 100;
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	public static final int MEDIA_INFO_FRAMERATE_VIDEO = 900;
	public static final int MEDIA_INFO_FRAMERATE_AUDIO = 901;
	public static final int MEDIA_INFO_UNKNOWN = 1;
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	/*
	 * source scale flags.
	 */
	public static final int SWS_FAST_BILINEAR = 1;
	public static final int SWS_BILINEAR = 2;
	public static final int SWS_BICUBIC = 4;
	public static final int SWS_X = 8;
	public static final int SWS_POINT = 0x10;
	public static final int SWS_AREA = 0x20;
	public static final int SWS_BICUBLIN = 0x40;
	public static final int SWS_GAUSS = 0x80;
	public static final int SWS_SINC = 0x100;
	public static final int SWS_LANCZOS = 0x200;
	public static final int SWS_SPLINE = 0x400;
	/* number of movie buffer */
	public static final int NM_BUFFER = 10;

	private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	private void audio_init() {
		// Track buffer is 10 times the minimum for 44100 Hz stereo 16-bit PCM.
		m_nAudioBuffsize = AudioTrack.getMinBufferSize(m_nAudioSampleSize, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_nAudioSampleSize, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, m_nAudioBuffsize * 10, AudioTrack.MODE_STREAM);
	}

	private void audio_start() {
		Log.e(TAG, "audio start");
	}

	private void audio_stop() {
		// The track is released here, so a later ThreadStart has to build a new one in audio_init.
		mAudioTrack.flush();
		Log.e(TAG, "audiotrack flush");
		mAudioTrack.stop();
		Log.e(TAG, "audiotrack stop");
		mAudioTrack.release();
		IsAudioWorking = false;
		Log.e(TAG, "audiotrack release");
	}

	/*
	 * This method is called from JNI library to pass the video event data.
	 */
	@SuppressWarnings("unused")
	private static void native_video_event(int msg, int arg1, int arg2) {
		// Called from native code on the video thread. Events are only logged until a listener is
		// set.
		if (m_Videolistener != null)
			m_Videolistener.native_video_event(msg, arg1, arg2);
		else
			Log.d(TAG, "listner == NULL...native_event msg=" + msg + "wp=" + arg1 + "lp=" + arg2);
	}

	private static final int m_nAudioSampleSize = 44100;
	private static int m_nAudioBuffsize = 0;

	@SuppressWarnings("unused")
	private static void native_audio_event(short[] sample, int size, int sampleperitem) {
		int written = 0;
		int writtenNow = 0;
		int buffered = 0;
		int ln = size;

		if (mbAudio_skip == false) {
			while (mbPlay) {
				// too fast for playback, sleeping...
				if ((writtenNow != 0) || (buffered > 8 * m_nAudioBuffsize)) {
					// a clock synch should be much cleverer
					Log.e(TAG, "too fast for playback, sleeping...");
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}

				// Writes the part of sample not yet written: offset writtenNow, length ln.
				written = mAudioTrack.write(sample, writtenNow, ln);

				if (written < 0) {
					Log.e(TAG, "error in playback  " + written);
					// A write error stops all playback, not just audio, by clearing the shared
					// flag.
					mbPlay = false;
					break;
				}

				writtenTotal += written;
				// The head position counts frames and a stereo frame holds two shorts, e.g. 10000
				// written minus 3000 frames times 2 leaves 4000 pending.
				buffered = writtenTotal - mAudioTrack.getPlaybackHeadPosition() * 2;

				if (!IsAudioWorking) {
					// 버퍼의 절반이 채워졌을 때 오디오트랙 시작
					if (buffered * 2 >= 5 * m_nAudioBuffsize) {
						Log.e(TAG, "start of AudioTrack - buffered " + buffered + " samples");
						mAudioTrack.play();
						IsAudioWorking = true;
					} else {
						Log.e(TAG, "start buffer not filled enough - AudioTrack not started yet");
					}
				}
				writtenNow += written;
				ln -= written;
				if (ln <= 0)
					break;
			}
			if (IsAudioWorking) {
				// Report the number of buffered audio packets to native code.
				int pktnm = buffered / 2048;
				notify_buffered_apkt_nm(pktnm); // ignore packet
			}
		} else {
			Log.e(TAG, "channel Zapping Audio Skip...");
		}
	}

	private ZappingThread mZappingThread = null;

	class ZappingThread extends Thread {

		@Override
		public void run() {
			// Waits 200 ms, skips for about 1 s while playing, then always turns the skip off and
			// frees the slot for the next zap.
			Log.e(TAG, "movie skip..!!!!");
			try {
				Thread.sleep(200);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mbPlay) {
				Log.e(TAG, "set_movie_skip(1)..!!!!");
				set_movie_skip(1);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "set_movie_skip(0)..!!!!");
			set_movie_skip(0);
			Log.e(TAG, "set_movie_skip(0)end..!!!!");
			mZappingThread = null;
		}
	}

	/**
	 * Interface definition of a callback to be invoked indefinitely while the
	 * media is playing.
	 */

	public interface NativeVideoEventListener {
		/**
		 * Called from native code for each video event.
		 */
		void native_video_event(int msg, int arg1, int arg2);
	}
}
