/*
 * Stand-in for libxdisk, the USB fingerprint module's driver, and for the module behind it.
 * Neither can be had here. This library gives com.draronex.XDisk its four native methods and
 * answers the module's 8-byte packets from memory: the users and the match level live here,
 * and the finger on the sensor is the file named by $XDISK_FINGER (raw 8-bit grey,
 * 256 pixels a row, up to 320 rows; no file or an empty one is no finger).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROW 256
#define MAX_ROWS 320
#define FEATURE 193
#define MAX_USERS 100

enum { OK = 0, FAILED = 1, FULL = 4, NO_USER = 5, TAKEN = 6, EXISTS = 7, TIMEOUT = 8 };

static const unsigned char serial[3] = { 0x20, 0x26, 0x01 };
static struct { int id, privilege; unsigned char feature[FEATURE]; } users[MAX_USERS];
static int user_count, match_level = 5, opened;
static unsigned char queue[8 + 3 + ROW * MAX_ROWS + 256];
static int queued;
static unsigned char image[ROW * MAX_ROWS];

static unsigned char xor_of(const unsigned char *p, int n)
{
    unsigned char x = 0;
    while (n-- > 0)
        x ^= *p++;
    return x;
}

/* Puts the finger's image in image[] and answers its size, 0 when no finger is on. */
static int read_finger(void)
{
    const char *path = getenv("XDISK_FINGER");
    FILE *f = path ? fopen(path, "rb") : NULL;
    int n = 0;
    if (f) {
        n = (int)fread(image, 1, sizeof image, f);
        fclose(f);
    }
    return n - n % ROW;
}

static int feature_of_finger(unsigned char *feature)
{
    int n = read_finger();
    memset(feature, 0, FEATURE);
    for (int i = 0; i < n; i++)
        feature[i % FEATURE] += image[i];
    return n > 0;
}

static int find_user(int id)
{
    for (int i = 0; i < user_count; i++)
        if (users[i].id == id)
            return i;
    return -1;
}

static int find_feature(const unsigned char *feature)
{
    for (int i = 0; i < user_count; i++)
        if (!memcmp(users[i].feature, feature, FEATURE))
            return i;
    return -1;
}

static void put(const void *p, int n)
{
    if (queued + n <= (int)sizeof queue) {
        memcpy(queue + queued, p, n);
        queued += n;
    }
}

static void reply(unsigned char head, unsigned char cmd, int q1, int q2, int q3)
{
    unsigned char r[8] = { head, cmd, (unsigned char)q1, (unsigned char)q2, (unsigned char)q3, 0, 0, head };
    r[6] = xor_of(r + 1, 5);
    put(r, 8);
}

/* Data packet: 0xf5, the bytes, their XOR, 0xf5. */
static void put_data(const unsigned char *p, int n)
{
    unsigned char x = xor_of(p, n), end[2] = { x, 0xf5 };
    put("\xf5", 1);
    put(p, n);
    put(end, 2);
}

static int is_packet(const unsigned char *p, unsigned char head)
{
    return p[0] == head && p[7] == head && p[6] == xor_of(p + 1, 5);
}

static void command(const unsigned char *p, int size)
{
    unsigned char cmd = p[1], feature[3 + FEATURE];
    int id = (p[2] << 8) | p[3], u = find_user(id), finger;

    if (is_packet(p, 0xf6) && cmd == 0 && p[2] == 0x24) {
        int n = read_finger();
        reply(0xf6, 0, 0, (n / 2) >> 8, n / 2);
        if (n)
            put_data(image, n);
        return;
    }
    if (!is_packet(p, 0xf5))
        return;
    finger = feature_of_finger(feature + 3);
    switch (cmd) {
    case 0x01: case 0x02: case 0x03:
        if (!finger)
            reply(0xf5, cmd, p[2], p[3], TIMEOUT);
        else if (user_count == MAX_USERS)
            reply(0xf5, cmd, p[2], p[3], FULL);
        else if (u >= 0)
            reply(0xf5, cmd, p[2], p[3], TAKEN);
        else if (find_feature(feature + 3) >= 0)
            reply(0xf5, cmd, p[2], p[3], EXISTS);
        else {
            if (cmd == 0x03) {
                users[user_count].id = id;
                users[user_count].privilege = p[4];
                memcpy(users[user_count++].feature, feature + 3, FEATURE);
            }
            reply(0xf5, cmd, p[2], p[3], OK);
        }
        break;
    case 0x04:
        if (u >= 0)
            users[u] = users[--user_count];
        reply(0xf5, cmd, p[2], p[3], u >= 0 ? OK : NO_USER);
        break;
    case 0x05:
        user_count = 0;
        reply(0xf5, cmd, 0, 0, OK);
        break;
    case 0x09:
        reply(0xf5, cmd, serial[0], serial[1], serial[2]);
        break;
    case 0x0b:
        reply(0xf5, cmd, p[2], p[3], u < 0 ? NO_USER : !finger ? TIMEOUT
              : memcmp(users[u].feature, feature + 3, FEATURE) ? FAILED : OK);
        break;
    case 0x0c:
        u = finger ? find_feature(feature + 3) : -1;
        if (u >= 0)
            reply(0xf5, cmd, users[u].id >> 8, users[u].id, users[u].privilege);
        else
            reply(0xf5, cmd, 0, 0, finger ? NO_USER : TIMEOUT);
        break;
    case 0x23:
        if (!finger) {
            reply(0xf5, cmd, 0, 0, TIMEOUT);
            break;
        }
        reply(0xf5, cmd, 0, 3 + FEATURE, OK);
        reply(0xf5, cmd, 0, 3 + FEATURE, OK);
        memset(feature, 0, 3);
        put_data(feature, 3 + FEATURE);
        break;
    case 0x28:
        if (p[4] == 0 && p[3] <= 9)
            match_level = p[3];
        reply(0xf5, cmd, 0, match_level, p[4] <= 1 && p[3] <= 9 ? OK : FAILED);
        break;
    case 0x44:
        if (size < 8 + 3 + 3 + FEATURE || p[8] != 0xf5 || p[8 + 4 + FEATURE + 1] != 0xf5
            || p[8 + 4 + FEATURE] != xor_of(p + 9, 3 + FEATURE))
            return;
        reply(0xf5, cmd, 0, 0, !finger ? TIMEOUT : memcmp(p + 12, feature + 3, FEATURE) ? FAILED : OK);
        break;
    default:
        reply(0xf5, cmd, p[2], p[3], FAILED);
    }
}

JNIEXPORT jint JNICALL Java_com_draronex_XDisk_XDiskOpen(JNIEnv *env, jclass cls)
{
    opened = 1;
    queued = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_draronex_XDisk_XDiskClose(JNIEnv *env, jclass cls, jint handle)
{
    if (!opened || handle != 1)
        return -1;
    opened = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_draronex_XDisk_XDiskRead(JNIEnv *env, jclass cls, jint handle,
        jbyteArray data, jint offset, jint size, jint timeout)
{
    if (!opened || handle != 1 || size < 0 || size > queued)
        return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, data, offset, size, (const jbyte *)queue);
    memmove(queue, queue + size, queued - size);
    queued -= size;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_draronex_XDisk_XDiskWrite(JNIEnv *env, jclass cls, jint handle,
        jbyteArray data, jint offset, jint size, jint timeout)
{
    unsigned char p[8 + 6 + FEATURE];
    if (!opened || handle != 1 || size < 8 || size > (int)sizeof p)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *)p);
    command(p, size);
    return JNI_TRUE;
}
