/*
 * STAND-IN: a virtual CAN bus on this machine for the native CAN driver stand-ins (no CAN hardware
 * here). Every open channel binds a UDP port on the loopback address in the range
 * VCAN_BASE_PORT .. VCAN_BASE_PORT+VCAN_PORTS-1; a frame that one channel writes is sent to every
 * other port of the range, so every other open channel, in this process or another, receives it.
 * Datagram: id (4 bytes, big-endian), flags (bit 0 extended, bit 1 remote), length, 8 data bytes.
 * stubs/java/meldatro/stubs/CanUsbAdapter.java uses the same datagrams.
 */
#ifndef VCANBUS_H
#define VCANBUS_H

#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define VCAN_BASE_PORT 47310
#define VCAN_PORTS 16
#define VCAN_EXT 1
#define VCAN_RTR 2

/* Opens a channel; returns the socket or -1, and its port in *port. */
static int vcan_open(int *port)
{
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return -1;
    for (int i = 0; i < VCAN_PORTS; i++) {
        struct sockaddr_in a;
        memset(&a, 0, sizeof a);
        a.sin_family = AF_INET;
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        a.sin_port = htons(VCAN_BASE_PORT + i);
        if (bind(fd, (struct sockaddr *)&a, sizeof a) == 0) {
            fcntl(fd, F_SETFL, O_NONBLOCK);
            *port = VCAN_BASE_PORT + i;
            return fd;
        }
    }
    close(fd);
    return -1;
}

/* Sends the first len ints (bytes) of a Java array as one frame. */
static void vcan_send(JNIEnv *env, int fd, int ownPort, unsigned id, int flags, jintArray data, int len)
{
    jint buf[8] = {0};
    jint n = (*env)->GetArrayLength(env, data);
    (*env)->GetIntArrayRegion(env, data, 0, n > 8 ? 8 : n, buf);
    unsigned char d[14];
    memset(d, 0, sizeof d);
    d[0] = id >> 24; d[1] = id >> 16; d[2] = id >> 8; d[3] = id;
    d[4] = flags;
    d[5] = len > 8 ? 8 : len;
    for (int i = 0; i < d[5]; i++)
        d[6 + i] = buf[i];
    for (int p = VCAN_BASE_PORT; p < VCAN_BASE_PORT + VCAN_PORTS; p++) {
        if (p == ownPort)
            continue;
        struct sockaddr_in a;
        memset(&a, 0, sizeof a);
        a.sin_family = AF_INET;
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        a.sin_port = htons(p);
        sendto(fd, d, sizeof d, 0, (struct sockaddr *)&a, sizeof a);
    }
}

/* Reads one frame; returns 1 and fills the arguments, or 0 when none is waiting. */
static int vcan_recv(int fd, unsigned *id, int *flags, int *data, int *len)
{
    unsigned char d[14];
    if (recv(fd, d, sizeof d, 0) != (ssize_t)sizeof d)
        return 0;
    *id = ((unsigned)d[0] << 24) | (d[1] << 16) | (d[2] << 8) | d[3];
    *flags = d[4];
    *len = d[5];
    for (int i = 0; i < 8; i++)
        data[i] = d[6 + i];
    return 1;
}

/* The frame as the drivers read it: id, 8 data bytes, length, flags. */
static jintArray vcan_frame_array(JNIEnv *env, unsigned id, const int *data, int len, int flags)
{
    jint m[11];
    m[0] = id;
    for (int i = 0; i < 8; i++)
        m[1 + i] = data[i];
    m[9] = len;
    m[10] = flags;
    jintArray a = (*env)->NewIntArray(env, 11);
    (*env)->SetIntArrayRegion(env, a, 0, 11, m);
    return a;
}

#endif
