/*
 * STAND-IN for the native Kvaser CANlib binding libJKvaser (no Kvaser hardware or library here).
 * It implements exactly the native methods of meldatro.can.JKvaser on the virtual CAN bus of
 * vcanbus.h: a channel is open on this machine's loopback, what it writes every other channel
 * receives, writes are acknowledged at once and the status is error-active.
 */
#include <jni.h>
#include "vcanbus.h"

#define LIBRARY_VERSION 18
#define MAX_HANDLES 16
#define canMSG_RTR 0x0001
#define canMSG_STD 0x0002
#define canMSG_EXT 0x0004
#define canSTAT_ERROR_ACTIVE 0x00000008
#define canERR_PARAM (-1)

static struct { int fd, port; unsigned code, mask; } ch[MAX_HANDLES];

static int valid(int h) { return h >= 0 && h < MAX_HANDLES && ch[h].fd > 0; }

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeInit(JNIEnv *env, jclass c) { return LIBRARY_VERSION; }

JNIEXPORT void JNICALL Java_meldatro_can_JKvaser_nativeTest(JNIEnv *env, jobject o) {}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeOpen(JNIEnv *env, jobject o, jint channel)
{
    for (int h = 0; h < MAX_HANDLES; h++) {
        if (ch[h].fd <= 0) {
            int port, fd = vcan_open(&port);
            if (fd < 0)
                return canERR_PARAM;
            ch[h].fd = fd;
            ch[h].port = port;
            ch[h].code = ch[h].mask = 0;
            return h;
        }
    }
    return canERR_PARAM;
}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeConfigure(JNIEnv *env, jobject o, jint h, jint bitRate,
        jint tseg1, jint tseg2, jint tseg3, jint sjw)
{
    return valid(h) ? 0 : canERR_PARAM;
}

/* A frame is accepted when the bits set in mask equal those of code. */
JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeSetMasks(JNIEnv *env, jobject o, jint h, jint code, jint mask, jint ext)
{
    if (!valid(h))
        return canERR_PARAM;
    ch[h].code = code;
    ch[h].mask = mask;
    return 0;
}

JNIEXPORT void JNICALL Java_meldatro_can_JKvaser_nativeClose(JNIEnv *env, jobject o, jint h)
{
    if (valid(h)) {
        close(ch[h].fd);
        ch[h].fd = 0;
    }
}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeBusOn(JNIEnv *env, jobject o, jint h) { return valid(h) ? 0 : canERR_PARAM; }

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeBusOff(JNIEnv *env, jobject o, jint h) { return valid(h) ? 0 : canERR_PARAM; }

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeWrite(JNIEnv *env, jobject o, jint h, jint id, jintArray data,
        jint dlc, jint flag, jint timeout)
{
    if (!valid(h))
        return canERR_PARAM;
    vcan_send(env, ch[h].fd, ch[h].port, id, ((flag & canMSG_EXT) ? VCAN_EXT : 0) | ((flag & canMSG_RTR) ? VCAN_RTR : 0),
              data, dlc);
    return 0;
}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeWriteSync(JNIEnv *env, jobject o, jint h, jint timeout)
{
    return valid(h) ? 0 : canERR_PARAM;
}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeReadSync(JNIEnv *env, jobject o, jint h, jint timeout)
{
    return valid(h) ? 0 : canERR_PARAM;
}

JNIEXPORT jintArray JNICALL Java_meldatro_can_JKvaser_nativeReadErrorCounters(JNIEnv *env, jobject o, jint h)
{
    jint ctrs[3] = {0, 0, 0};
    jintArray a = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, a, 0, 3, ctrs);
    return a;
}

JNIEXPORT jint JNICALL Java_meldatro_can_JKvaser_nativeReadStatus(JNIEnv *env, jobject o, jint h)
{
    return canSTAT_ERROR_ACTIVE;
}

/* id, 8 data bytes, length, flags; an empty array when no accepted frame is waiting. */
JNIEXPORT jintArray JNICALL Java_meldatro_can_JKvaser_nativeRead(JNIEnv *env, jobject o, jint h)
{
    unsigned id;
    int flags, len, data[8];
    while (valid(h) && vcan_recv(ch[h].fd, &id, &flags, data, &len)) {
        if (((id ^ ch[h].code) & ch[h].mask) != 0)
            continue;
        return vcan_frame_array(env, id, data, len,
                                ((flags & VCAN_EXT) ? canMSG_EXT : canMSG_STD) | ((flags & VCAN_RTR) ? canMSG_RTR : 0));
    }
    return (*env)->NewIntArray(env, 0);
}
