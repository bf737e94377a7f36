/*
 * STAND-IN for the native Lawicel CANUSB driver binding libJLawicel (no CANUSB adapter or driver
 * here). It implements exactly the native methods of meldatro.can.JLawicelNative on the virtual
 * CAN bus of vcanbus.h: one adapter, what it writes every other channel receives, writes succeed
 * at once and the status flags are clear (error-active). The acceptance filter is the
 * SJA1000 dual filter of the adapter: code and mask bytes as packed by JLawicelNative, mask bit
 * 1 = don't care.
 */
#include <jni.h>
#include <stdio.h>
#include "vcanbus.h"

#define LIBRARY_VERSION 0x10
#define MAX_HANDLES 16
#define canMSG_EXT 0x0080
#define canMSG_RTR 0x0040

static struct { int fd, port; unsigned acr, amr; } ch[MAX_HANDLES + 1];

static int valid(int h) { return h > 0 && h <= MAX_HANDLES && ch[h].fd > 0; }

JNIEXPORT jint JNICALL Java_meldatro_can_JLawicelNative_nativeInit(JNIEnv *env, jclass c) { return LIBRARY_VERSION; }

JNIEXPORT jstring JNICALL Java_meldatro_can_JLawicelNative_nativeGetFirstAdapter(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "VCAN0001");
}

JNIEXPORT jstring JNICALL Java_meldatro_can_JLawicelNative_nativeGetNextAdapter(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "");
}

/* Returns a handle above 0, or 0 on failure. */
JNIEXPORT jint JNICALL Java_meldatro_can_JLawicelNative_nativeOpen(JNIEnv *env, jobject o, jstring port, jstring baud,
        jint acceptanceFilter, jint accMask, jint flags)
{
    for (int h = 1; h <= MAX_HANDLES; h++) {
        if (ch[h].fd <= 0) {
            int p, fd = vcan_open(&p);
            if (fd < 0)
                return 0;
            ch[h].fd = fd;
            ch[h].port = p;
            ch[h].acr = acceptanceFilter;
            ch[h].amr = accMask;
            return h;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_meldatro_can_JLawicelNative_nativeClose(JNIEnv *env, jobject o, jint h)
{
    if (valid(h)) {
        close(ch[h].fd);
        ch[h].fd = 0;
    }
}

JNIEXPORT jint JNICALL Java_meldatro_can_JLawicelNative_nativeWrite(JNIEnv *env, jobject o, jint h, jint id,
        jintArray data, jint len, jint flags)
{
    if (!valid(h))
        return -1;
    vcan_send(env, ch[h].fd, ch[h].port, id, ((flags & canMSG_EXT) ? VCAN_EXT : 0) | ((flags & canMSG_RTR) ? VCAN_RTR : 0),
              data, len);
    return 1;
}

/* Register bytes 0..3 are the int's bytes from the lowest up; filter 1 is bytes 0-1, filter 2 bytes 2-3. */
static int accepted(unsigned acr, unsigned amr, unsigned id, int flags)
{
    unsigned v = (flags & VCAN_EXT) ? (id >> 13) & 0xFFFF : ((id << 5) | ((flags & VCAN_RTR) ? 0x10 : 0)) & 0xFFF0;
    unsigned care = (flags & VCAN_EXT) ? 0xFFFF : 0xFFF0;
    for (int f = 0; f < 2; f++) {
        unsigned a = (((acr >> (16 * f)) & 0xFF) << 8) | ((acr >> (16 * f + 8)) & 0xFF);
        unsigned m = (((amr >> (16 * f)) & 0xFF) << 8) | ((amr >> (16 * f + 8)) & 0xFF);
        if (((v ^ a) & ~m & care) == 0)
            return 1;
    }
    return 0;
}

/* id, 8 data bytes, length, flags; an empty array when no accepted frame is waiting. */
JNIEXPORT jintArray JNICALL Java_meldatro_can_JLawicelNative_nativeRead(JNIEnv *env, jobject o, jint h)
{
    unsigned id;
    int flags, len, data[8];
    while (valid(h) && vcan_recv(ch[h].fd, &id, &flags, data, &len)) {
        if (!accepted(ch[h].acr, ch[h].amr, id, flags))
            continue;
        return vcan_frame_array(env, id, data, len,
                                ((flags & VCAN_EXT) ? canMSG_EXT : 0) | ((flags & VCAN_RTR) ? canMSG_RTR : 0));
    }
    return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jint JNICALL Java_meldatro_can_JLawicelNative_nativeGetStatus(JNIEnv *env, jobject o, jint h)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_meldatro_can_JLawicelNative_nativeGetVersionInfo(JNIEnv *env, jobject o, jint h)
{
    char s[64];
    snprintf(s, sizeof s, "VCAN0001 virtual CAN bus stand-in, port %d", valid(h) ? ch[h].port : 0);
    return (*env)->NewStringUTF(env, s);
}
