/*
 * Stand-in for the native emulator core (library "main") that com.dalbenor.emulib loads.
 * Not an emulator: it logs every call and command through android.util.Log with the tag
 * "EmuCore", draws a plain 256x192 frame into the Bitmap it is given, plays silence,
 * writes a small state file on "!freeze <path>" and reads it back on "!restore <path>".
 * A bare "!freeze" or "!restore" means slot 0: the last ROM path sent, with its extension
 * replaced by ".sta". Calls made every frame are logged once per start, stop, pause or resume,
 * and jniSetFrame when its rect changes. Its draw-ready flags ask for a redraw; "!ready <n>"
 * (a word only this stand-in knows) adds the event byte n & 0xFF00 to that activity's next
 * answer, as a game asking to vibrate or to toggle the keyboard would.
 * Calls come from the Timer, GL and UI threads, so it uses only the env it is given.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "EmuCore"
#define FRAME_W 256
#define FRAME_H 192
#define STATE_MAGIC "ZXSTATE"

static int drawLogged, readyLogged, overlayLogged, audioLogged;
static int readyEvent;
static jweak readyTarget; /* the activity "!ready" came from; kept, as a Timer thread may compare it */
static int lastFrame[4] = { -1, -1, -1, -1 };
static char romPath[4096];

/* Every-frame calls are logged again after a start, stop, pause or resume */
static void relog(void)
{
  drawLogged = readyLogged = overlayLogged = audioLogged = 0;
}

/* Logs one line through the Java android.util.Log.i(String,String). */
static void logi(JNIEnv *env, const char *fmt, ...)
{
  char buf[4096];
  va_list ap;
  jclass log;
  jmethodID mid;
  jstring tag, msg;
  size_t n;

  va_start(ap, fmt);
  n = (size_t)vsnprintf(buf, sizeof(buf), fmt, ap);
  va_end(ap);
  /* A cut line loses any partial multi-byte character at its end */
  if (n >= sizeof(buf))
    for (n = strlen(buf); n > 0 && (unsigned char)buf[n - 1] >= 0x80; ) buf[--n] = 0;

  log = (*env)->FindClass(env, "android/util/Log");
  if (!log) return;
  mid = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  if (mid)
  {
    tag = (*env)->NewStringUTF(env, TAG);
    msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, mid, tag, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
  }
  (*env)->DeleteLocalRef(env, log);
}

/* True the first time only, for calls made every frame */
static int first(int *flag) { return !__sync_lock_test_and_set(flag, 1); }

/* ---- MainActivity ---- */

/* The checksum the app computed: EMULib's private static long dexCrc */
JNIEXPORT jlong JNICALL Java_com_dalbenor_emulib_MainActivity_jniCheck(JNIEnv *env, jobject obj, jobject context)
{
  jclass cls = (*env)->FindClass(env, "com/dalbenor/emulib/EMULib");
  jfieldID fid;
  jlong crc = 0;

  if (!cls) return 0;
  fid = (*env)->GetStaticFieldID(env, cls, "dexCrc", "J");
  if (fid) crc = (*env)->GetStaticLongField(env, cls, fid);
  (*env)->DeleteLocalRef(env, cls);
  if (fid) logi(env, "jniCheck: %llx", (unsigned long long)crc);
  return crc;
}

/* 3 = redraw; never 4 (close) */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawReady(JNIEnv *env, jobject obj, jlong elapsed)
{
  int event = readyEvent && (*env)->IsSameObject(env, obj, readyTarget) ? __sync_lock_test_and_set(&readyEvent, 0) : 0;

  if (first(&readyLogged)) logi(env, "jniDrawReady: %lld", (long long)elapsed);
  if (event) logi(env, "jniDrawReady: event %x", event);
  return 3 | event;
}

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_MainActivity_jniInitAudio(JNIEnv *env, jobject obj, jint rate, jint latency)
{
  logi(env, "jniInitAudio: %d %d", rate, latency);
  return JNI_TRUE;
}

/* Slot 0 of the last ROM: "/x/game.tap" gives "/x/game.sta", "/x.d/game" gives "/x.d/game.sta" */
static const char *slot0(char *out, size_t size)
{
  char *slash, *dot;

  if (!romPath[0]) return NULL;
  snprintf(out, size, "%s", romPath);
  slash = strrchr(out, '/');
  dot = strrchr(out, '.');
  if (dot && (!slash || dot > slash)) *dot = 0;
  if (strlen(out) + 5 > size) return NULL;
  strcat(out, ".sta");
  return out;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_handleNatively(JNIEnv *env, jobject obj, jstring command)
{
  const char *cmd, *path = NULL;
  FILE *f;
  char buf[sizeof(STATE_MAGIC)], sta[sizeof(romPath)];
  int ok;

  if (!command) { logi(env, "handleNatively: null"); return; }
  cmd = (*env)->GetStringUTFChars(env, command, NULL);
  if (!cmd) return;
  logi(env, "handleNatively: %s", cmd);

  /* A bare path loads that ROM */
  if (cmd[0] && cmd[0] != '!' && cmd[0] != '+' && cmd[0] != '-')
    snprintf(romPath, sizeof(romPath), "%s", cmd);
  else if (!strncmp(cmd, "!ready ", 7))
  {
    readyTarget = (*env)->NewWeakGlobalRef(env, obj);
    __sync_lock_test_and_set(&readyEvent, (int)strtol(cmd + 7, NULL, 0) & 0xFF00);
  }

  if ((!strncmp(cmd, "!freeze ", 8) && cmd[8]) || (!strcmp(cmd, "!freeze") && slot0(sta, sizeof(sta))))
  {
    path = cmd[7] ? cmd + 8 : sta;
    ok = (f = fopen(path, "wb")) != NULL;
    if (ok)
    {
      ok = fputs(STATE_MAGIC " 256x192\n", f) >= 0;
      ok = !fclose(f) && ok;
    }
    logi(env, "freeze %s: %s", path, ok ? "written" : "failed");
  }
  else if ((!strncmp(cmd, "!restore ", 9) && cmd[9]) || (!strcmp(cmd, "!restore") && slot0(sta, sizeof(sta))))
  {
    path = cmd[8] ? cmd + 9 : sta;
    ok = (f = fopen(path, "rb")) != NULL;
    if (ok)
    {
      ok = fread(buf, 1, sizeof(buf) - 1, f) == sizeof(buf) - 1 && !memcmp(buf, STATE_MAGIC, sizeof(buf) - 1);
      fclose(f);
    }
    logi(env, "restore %s: %s", path, ok ? "read ok" : "failed");
  }

  (*env)->ReleaseStringUTFChars(env, command, cmd);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawOverlay(JNIEnv *env, jobject obj, jobject bitmap, jboolean force)
{
  if (force || first(&overlayLogged))
    logi(env, "jniDrawOverlay: %s%s", bitmap ? "bitmap" : "null", force ? " force" : "");
  return 0;
}

/* One row of the frame: a blue border, a white paper with coloured stripes */
static void frameRow(jint *row, int y)
{
  static const jint stripes[] = { (jint)0xFFD70000, (jint)0xFFD7D700, (jint)0xFF00D700, (jint)0xFF00D7D7 };
  int x;

  for (x = 0; x < FRAME_W; x++)
    if (y < 24 || y >= FRAME_H - 24 || x < 32 || x >= FRAME_W - 32)
      row[x] = (jint)0xFF0000D7;
    else if (y >= 120 && y < 152 && x >= 160 - (y - 120) && x < 208 - (y - 120))
      row[x] = stripes[(y - 120) >> 3];
    else
      row[x] = (jint)0xFFD7D7D7;
}

/* Draws the frame centred into the bitmap (clipped if smaller); returns (192<<16)|256 */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniHandleDraw(JNIEnv *env, jobject obj, jobject bitmap, jboolean force, jboolean full)
{
  jclass cls;
  jmethodID getW, getH, setPixels;
  jintArray pixels;
  jint row[FRAME_W];
  int bw, bh, dx, dy, sx, sy, w, h, y;

  if (!bitmap)
  {
    if (first(&drawLogged)) logi(env, "jniHandleDraw: null%s%s", force ? " force" : "", full ? " full" : "");
    return (FRAME_H << 16) | FRAME_W;
  }

  cls = (*env)->GetObjectClass(env, bitmap);
  getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
  getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
  setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
  (*env)->DeleteLocalRef(env, cls);
  if (!getW || !getH || !setPixels) return 0;

  bw = (*env)->CallIntMethod(env, bitmap, getW);
  if ((*env)->ExceptionCheck(env)) return 0;
  bh = (*env)->CallIntMethod(env, bitmap, getH);
  if ((*env)->ExceptionCheck(env)) return 0;
  dx = (bw - FRAME_W) / 2;  sx = dx < 0 ? -dx : 0;  dx = dx < 0 ? 0 : dx;
  dy = (bh - FRAME_H) / 2;  sy = dy < 0 ? -dy : 0;  dy = dy < 0 ? 0 : dy;
  w = FRAME_W - sx < bw - dx ? FRAME_W - sx : bw - dx;
  h = FRAME_H - sy < bh - dy ? FRAME_H - sy : bh - dy;
  if (w <= 0 || h <= 0) return (FRAME_H << 16) | FRAME_W;

  pixels = (*env)->NewIntArray(env, FRAME_W * FRAME_H);
  if (!pixels) return 0;
  for (y = 0; y < FRAME_H; y++)
  {
    frameRow(row, y);
    (*env)->SetIntArrayRegion(env, pixels, y * FRAME_W, FRAME_W, row);
  }
  (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, sy * FRAME_W + sx, FRAME_W, dx, dy, w, h);
  (*env)->DeleteLocalRef(env, pixels);
  /* Logged once the frame is in the bitmap */
  if (!(*env)->ExceptionCheck(env) && first(&drawLogged))
    logi(env, "jniHandleDraw: bitmap%s%s", force ? " force" : "", full ? " full" : "");
  return (FRAME_H << 16) | FRAME_W;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniPause(JNIEnv *env, jobject obj, jboolean paused)
{
  relog();
  logi(env, "jniPause: %s", paused ? "true" : "false");
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniSetFrame(JNIEnv *env, jobject obj, jint x, jint y, jint width, jint height)
{
  /* Logged when it changes: SurfView sets it on every frame until the surface has a size */
  if (x != lastFrame[0] || y != lastFrame[1] || width != lastFrame[2] || height != lastFrame[3])
  {
    lastFrame[0] = x;  lastFrame[1] = y;  lastFrame[2] = width;  lastFrame[3] = height;
    logi(env, "jniSetFrame: %d,%d %dx%d", x, y, width, height);
  }
  return 0;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStart(JNIEnv *env, jobject obj, jstring directory, jbyteArray data)
{
  const char *dir = directory ? (*env)->GetStringUTFChars(env, directory, NULL) : NULL;

  relog();
  lastFrame[0] = -1;
  if (data)
    logi(env, "jniStart: %s %d bytes", dir ? dir : "null", (int)(*env)->GetArrayLength(env, data));
  else
    logi(env, "jniStart: %s null", dir ? dir : "null");
  if (dir) (*env)->ReleaseStringUTFChars(env, directory, dir);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStop(JNIEnv *env, jobject obj)
{
  relog();
  lastFrame[0] = -1;
  logi(env, "jniStop");
}

/* ---- GLESView (static natives) ---- */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniInitGLES(JNIEnv *env, jclass cls)
{
  logi(env, "jniInitGLES");
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniResizeGLES(JNIEnv *env, jclass cls, jint width, jint height)
{
  logi(env, "jniResizeGLES: %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniMoveGLES(JNIEnv *env, jclass cls, jint x, jint y, jint width, jint height)
{
  logi(env, "jniMoveGLES: %d,%d %dx%d", x, y, width, height);
}

/* ---- AudioThread ---- */

/* Fills the buffer with silence and returns its size */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniPlayAudio(JNIEnv *env, jobject obj, jshortArray buf, jint size)
{
  jint len = buf ? (*env)->GetArrayLength(env, buf) : 0;
  jshort zero[256];
  jint i, n;

  if (first(&audioLogged)) logi(env, "jniPlayAudio: %d", size);
  if (size > len) size = len;
  memset(zero, 0, sizeof(zero));
  for (i = 0; i < size; i += n)
  {
    n = size - i < 256 ? size - i : 256;
    (*env)->SetShortArrayRegion(env, buf, i, n, zero);
  }
  return size;
}

/* ---- InputHandler ---- */

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTilt(JNIEnv *env, jobject obj, jdouble x, jdouble y, jdouble z)
{
  logi(env, "jniHandleTilt: %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleLight(JNIEnv *env, jobject obj, jint l)
{
  logi(env, "jniHandleLight: %d", l);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTouch(JNIEnv *env, jobject obj, jint event, jint count,
  jintArray pointerIds, jfloatArray x, jfloatArray y)
{
  char buf[1024];
  jint id;
  jfloat px, py;
  int i, n = 0;

  buf[0] = 0;
  for (i = 0; i < count && i < 32 && pointerIds && x && y && n < (int)sizeof(buf) - 64; i++)
  {
    (*env)->GetIntArrayRegion(env, pointerIds, i, 1, &id);
    (*env)->GetFloatArrayRegion(env, x, i, 1, &px);
    (*env)->GetFloatArrayRegion(env, y, i, 1, &py);
    n += snprintf(buf + n, sizeof(buf) - n, " %d:%g,%g", id, px, py);
  }
  logi(env, "jniHandleTouch: %d %d%s", event, count, buf);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleKey(JNIEnv *env, jobject obj, jint key)
{
  logi(env, "jniHandleKey: %08x", (unsigned)key);
}
