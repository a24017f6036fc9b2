/*
 * Stand-in for the native player libraries (ffmpeg, ubiplayer, eBrotherPlayer), which can't be
 * had here. It decodes nothing and opens no connection: it keeps the source it was given, prints
 * it, and while a source is set and playback runs, the video loop reports a video event every
 * 500 ms, so the Java watchdog sees a live stream. The loops end on stop.
 * Built three times: -DUBIPLAYER (FFMpegPlayer), -DEBROTHER (ffbridge), and plain (ffmpeg, empty).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static volatile int running;
static char source[1024];

/* Prints through Java's System.out, so the line goes where the program's own output goes. */
static void say(JNIEnv *env, const char *text) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Keeps the source it is given and prints it after the label. */
static void keep_source(JNIEnv *env, jstring given, const char *label) {
	const char *s = (*env)->GetStringUTFChars(env, given, NULL);
	snprintf(source, sizeof source, "%s", s);
	(*env)->ReleaseStringUTFChars(env, given, s);
	char text[1100];
	snprintf(text, sizeof text, "[player stand-in] %s: %s", label, source);
	say(env, text);
}

static void wait_stop(void) {
	while (running)
		usleep(100 * 1000);
}

#ifdef UBIPLAYER
#define P(name) Java_com_zenratec_ffmpeg_FFMpegPlayer_##name

JNIEXPORT void JNICALL P(native_1init)(JNIEnv *env, jobject thiz, jint w, jint h) {
	char text[64];
	running = 1;
	snprintf(text, sizeof text, "[player stand-in] init %dx%d", w, h);
	say(env, text);
}

JNIEXPORT void JNICALL P(movie_1skip)(JNIEnv *env, jclass clazz, jint skip) {}
JNIEXPORT void JNICALL P(notify_1buffered_1apkt_1nm)(JNIEnv *env, jclass clazz, jint nm) {}

JNIEXPORT void JNICALL P(setDataSource)(JNIEnv *env, jobject thiz, jstring path) {
	keep_source(env, path, "data source");
}

JNIEXPORT void JNICALL P(prepare)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL P(_1start)(JNIEnv *env, jobject thiz) { running = 1; }

JNIEXPORT void JNICALL P(_1stop)(JNIEnv *env, jobject thiz) {
	running = 0;
	source[0] = 0;
}

JNIEXPORT void JNICALL P(scale_1video)(JNIEnv *env, jobject thiz, jint w, jint h, jint scale) {}
JNIEXPORT void JNICALL P(opengl_1render)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jint JNICALL P(getVideoWidth)(JNIEnv *env, jobject thiz) { return 640; }
JNIEXPORT jint JNICALL P(getVideoHeight)(JNIEnv *env, jobject thiz) { return 480; }
JNIEXPORT void JNICALL P(setmaxqueuesize)(JNIEnv *env, jobject thiz, jint size) {}

JNIEXPORT void JNICALL P(video_1event_1listener)(JNIEnv *env, jobject thiz) {
	jclass clazz = (*env)->GetObjectClass(env, thiz);
	jmethodID event = (*env)->GetStaticMethodID(env, clazz, "native_video_event", "(III)V");
	while (running) {
		if (source[0])
			(*env)->CallStaticVoidMethod(env, clazz, event, 1, 0, 0);
		usleep(500 * 1000);
	}
}

JNIEXPORT void JNICALL P(audio_1event_1listener)(JNIEnv *env, jobject thiz) { wait_stop(); }
#endif

#ifdef EBROTHER
#define B(name) Java_com_zenratec_player_codec_ffbridge_##name

JNIEXPORT jint JNICALL B(mod_1init)(JNIEnv *env, jclass clazz, jstring argv) {
	keep_source(env, argv, "source");
	running = 1;
	wait_stop();
	return 0;
}

JNIEXPORT jint JNICALL B(mod_1videoinit)(JNIEnv *env, jobject thiz, jint w, jint h) {
	running = 1;
	wait_stop();
	return 0;
}

JNIEXPORT jint JNICALL B(mod_1audioinit)(JNIEnv *env, jobject thiz) {
	running = 1;
	wait_stop();
	return 0;
}

JNIEXPORT jint JNICALL B(mod_1pause)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL B(mod_1restart)(JNIEnv *env, jobject thiz) { return 0; }

JNIEXPORT jint JNICALL B(mod_1stop)(JNIEnv *env, jobject thiz) {
	running = 0;
	return 0;
}
#endif
