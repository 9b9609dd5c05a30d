/*
 * Stand-in for libgba_android.so, the game's native core (an emulator and recompiler for the
 * cartridge), which is not part of this repository and is not rebuilt here. It gives every
 * `external fun` of NativeBridge a plain working body so the app can run: it keeps the ROM's
 * header, counts frames, keeps the keys, draws a plain picture from them, makes a tone for the
 * sound path, opens its own save and name-entry screens (Select and Start) that taps close, and
 * writes its save memory to the save file. It runs no game code.
 */
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define SAVE_BYTES 0x8000
#define QUEUE_SAMPLES 96000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int loaded, failed, prepared, save_screen, name_entry, reader;
static long frames, taps, save_read;
static int pressed;
static double phase;
static char title[13], code[5], save_path[4096], status[512] = "No ROM loaded";
static unsigned char save_memory[SAVE_BYTES];
static short queue[QUEUE_SAMPLES];
static int queued;
static int parallel_zoom, zoom_workers, character_metrics, reference_frame, reference_dialogue, ui_profile;

static void text_copy(char *out, const jbyte *in, int length) {
    for (int i = 0; i < length; i++) out[i] = in[i] >= 32 && in[i] < 127 ? (char) in[i] : ' ';
    out[length] = 0;
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaLoadRom(JNIEnv *env, jobject self, jbyteArray bytes, jstring savePath) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    const char *path = (*env)->GetStringUTFChars(env, savePath, NULL);
    jint result = 0;
    pthread_mutex_lock(&lock);
    loaded = prepared = save_screen = name_entry = 0;
    if (length < 192) {
        snprintf(status, sizeof status, "ROM too small: %d bytes", (int) length);
    } else {
        jbyte header[192];
        (*env)->GetByteArrayRegion(env, bytes, 0, 192, header);
        text_copy(title, header + 160, 12);
        text_copy(code, header + 172, 4);
        snprintf(save_path, sizeof save_path, "%s", path);
        memset(save_memory, 0xff, SAVE_BYTES);
        save_read = 0;
        FILE *save = fopen(save_path, "rb");
        if (save) {
            save_read = (long) fread(save_memory, 1, SAVE_BYTES, save);
            fclose(save);
        }
        if (!save && errno != ENOENT) {
            snprintf(status, sizeof status, "Cannot read save %s: %s", save_path, strerror(errno));
        } else {
            loaded = 1; failed = 0; frames = taps = 0; pressed = 0; queued = 0;
            snprintf(status, sizeof status, "Loaded %s (%s), save %ld bytes", title, code, save_read);
            result = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, savePath, path);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaPrepare(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    prepared = loaded;
    if (!loaded) snprintf(status, sizeof status, "No ROM loaded");
    pthread_mutex_unlock(&lock);
    return prepared;
}

JNIEXPORT jstring JNICALL Java_com_privaza_port_NativeBridge_gbaStatus(JNIEnv *env, jobject self) {
    char copy[640];
    pthread_mutex_lock(&lock);
    if (loaded && !failed)
        snprintf(copy, sizeof copy, "%s (%s) frame %ld, taps %ld%s%s", title, code, frames, taps,
            save_screen ? ", save screen" : "", name_entry ? ", name entry" : "");
    else
        snprintf(copy, sizeof copy, "%s", status);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, copy);
}

JNIEXPORT jstring JNICALL Java_com_privaza_port_NativeBridge_gbaDiagnostics(JNIEnv *env, jobject self) {
    char text[1024];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text,
        "Core: stand-in (stubs/gba_android.c)\nROM: %s (%s), prepared %d\nFrames: %ld, taps: %ld, keys: 0x%03x\n"
        "Save: %s (%ld bytes read)\nZoom: parallel %d, workers %d; metrics %d; reference %d/%d; UI profile %d\n",
        loaded ? title : "none", loaded ? code : "-", prepared, frames, taps, pressed,
        loaded ? save_path : "none", save_read, parallel_zoom, zoom_workers, character_metrics,
        reference_frame, reference_dialogue, ui_profile);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaTap(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean back) {
    pthread_mutex_lock(&lock);
    taps++;
    save_screen = 0;
    if (!back) name_entry = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaSave(JNIEnv *env, jobject self) {
    jint result = 0;
    pthread_mutex_lock(&lock);
    if (!loaded) {
        snprintf(status, sizeof status, "No ROM loaded");
    } else {
        snprintf((char *) save_memory, 64, "frames %ld taps %ld\n", frames, taps);
        FILE *save = fopen(save_path, "wb");
        if (save && fwrite(save_memory, 1, SAVE_BYTES, save) == SAVE_BYTES) result = 1;
        if (save && fclose(save) != 0) result = 0;
        if (!result) failed = snprintf(status, sizeof status, "Cannot write save %s: %s", save_path, strerror(errno));
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_privaza_port_NativeBridge_gbaSaveScreen(JNIEnv *env, jobject self) {
    return save_screen;
}

JNIEXPORT jboolean JNICALL Java_com_privaza_port_NativeBridge_gbaNameEntry(JNIEnv *env, jobject self) {
    return name_entry;
}

JNIEXPORT jboolean JNICALL Java_com_privaza_port_NativeBridge_gbaMenuBackground(JNIEnv *env, jobject self) {
    return save_screen || name_entry;
}

JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaNormalAudioReader(JNIEnv *env, jobject self, jboolean enabled) {
    pthread_mutex_lock(&lock);
    reader = enabled;
    queued = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaPullNormalAudio(JNIEnv *env, jobject self, jshortArray audio) {
    pthread_mutex_lock(&lock);
    jsize count = (*env)->GetArrayLength(env, audio) & ~1;
    if (count > queued) count = queued;
    (*env)->SetShortArrayRegion(env, audio, 0, count, queue);
    memmove(queue, queue + count, (size_t) (queued - count) * sizeof(short));
    queued -= count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaFrame(JNIEnv *env, jobject self,
        jint keys, jint extraX, jint extraY, jfloat speed, jboolean sound, jint audioMode,
        jobject pixels, jshortArray audio, jboolean touch, jfloat baseWidth, jfloat uiSize,
        jfloat uiLength, jint screenWidth, jint screenHeight, jboolean fill, jobject ui,
        jfloatArray uiParams, jobject uiBackground) {
    int width = 240 + 2 * extraX, height = 160 + 2 * extraY;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, pixels);
    jint result = 0;
    pthread_mutex_lock(&lock);
    if (!loaded) {
        snprintf(status, sizeof status, "No ROM loaded");
        result = -1;
    } else if (!out || (*env)->GetDirectBufferCapacity(env, pixels) < (jlong) width * height * 4) {
        failed = snprintf(status, sizeof status, "Pixel buffer too small for %dx%d", width, height);
        result = -1;
    } else {
        int now = ~keys & 0x3ff, edge = now & ~pressed;
        pressed = now;
        if (edge & 4) save_screen = 1;
        if (edge & 8) name_entry = 1;
        frames++;
        /* BGRA: a moving gradient, a band for each open screen and a white square per held key. */
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                unsigned char *p = out + ((size_t) y * width + x) * 4;
                int key = y >= 8 && y < 24 && x >= 8 && x < 228 && (x - 8) % 22 < 16 && (pressed >> ((x - 8) / 22) & 1);
                int band = (save_screen && y >= height - 40) || (name_entry && y < 40);
                p[0] = key ? 255 : band ? 200 : (unsigned char) (x + frames);
                p[1] = key ? 255 : band ? (name_entry ? 200 : 60) : (unsigned char) (y + frames / 2);
                p[2] = key ? 255 : band ? 60 : 40;
                p[3] = 255;
            }
        }
        int count = 0;
        if (sound) {
            int pairs = (int) (48000.0 / (59.7275 * speed) + 0.5);
            short samples[2 * 2048];
            if (pairs > 2048) pairs = 2048;
            double frequency = 0;
            for (int bit = 0; bit < 10; bit++) if (pressed >> bit & 1) { frequency = 220.0 + 55.0 * bit; break; }
            for (int i = 0; i < pairs; i++) {
                short value = frequency > 0 && fmod(phase, 1.0) < 0.5 ? 3000 : frequency > 0 ? -3000 : 0;
                samples[2 * i] = samples[2 * i + 1] = value;
                phase += frequency / 48000.0;
            }
            count = 2 * pairs;
            if (speed > 1 && audioMode == 2) {
                if (reader) {
                    if (queued + count > QUEUE_SAMPLES) queued = 0;
                    memcpy(queue + queued, samples, (size_t) count * sizeof(short));
                    queued += count;
                }
                count = 0;
            } else {
                jsize room = (*env)->GetArrayLength(env, audio);
                if (count > room) count = room;
                (*env)->SetShortArrayRegion(env, audio, 0, count, samples);
            }
        }
        jsize params = (*env)->GetArrayLength(env, uiParams);
        jfloat zeros[128] = {0};
        (*env)->SetFloatArrayRegion(env, uiParams, 0, params < 128 ? params : 128, zeros);
        result = count;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaVideoPalette(JNIEnv *env, jobject self, jobject out, jint screen, jfloat darken, jfloat brightness) {
    unsigned char *table = (*env)->GetDirectBufferAddress(env, out);
    if (!table || (*env)->GetDirectBufferCapacity(env, out) < 0x20000) return 0;
    static const float tint[3][3] = {{1, 1, 1}, {0.9f, 1, 0.7f}, {0.75f, 0.85f, 1}};
    const float *t = tint[screen >= 0 && screen < 3 ? screen : 0];
    float shade = brightness * (darken > 0 ? 1 - (darken < 1 ? darken : 1) : 1);
    for (int colour = 0; colour < 0x8000; colour++) {
        int channel[3] = {colour & 31, colour >> 5 & 31, colour >> 10 & 31};
        for (int i = 0; i < 3; i++) {
            float value = channel[i] * 255.0f / 31.0f * shade * t[i];
            table[colour * 4 + i] = (unsigned char) (value > 255 ? 255 : value < 0 ? 0 : value + 0.5f);
        }
        table[colour * 4 + 3] = 255;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_privaza_port_NativeBridge_gbaPreferPerformanceCpu(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_com_privaza_port_NativeBridge_gbaCamera(JNIEnv *env, jobject self) { return -1; }
JNIEXPORT jstring JNICALL Java_com_privaza_port_NativeBridge_gbaCharacters(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_privaza_port_NativeBridge_gbaBenchmarkSnapshot(JNIEnv *env, jobject self, jboolean load) { return 1; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaCharacterMetrics(JNIEnv *env, jobject self, jboolean enabled) { character_metrics = enabled; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaParallelZoom(JNIEnv *env, jobject self, jboolean enabled) { parallel_zoom = enabled; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaReferenceFrame(JNIEnv *env, jobject self, jboolean reference) { reference_frame = reference; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaReferenceDialogue(JNIEnv *env, jobject self, jboolean reference) { reference_dialogue = reference; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaUiProfile(JNIEnv *env, jobject self, jboolean enabled, jboolean reference) { ui_profile = enabled; }
JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaZoomWorkers(JNIEnv *env, jobject self, jint limit) { zoom_workers = limit; }

JNIEXPORT void JNICALL Java_com_privaza_port_NativeBridge_gbaUiTimings(JNIEnv *env, jobject self, jlongArray out) {
    jlong zeros[16] = {0};
    jsize length = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, length < 16 ? length : 16, zeros);
}
