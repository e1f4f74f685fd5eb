/*
 * Stand-in for libtzf, the native driver of the HF (ISO 15693) reader, and for the reader itself:
 * one simulated reader whose field holds the tags named in the environment variable TZF_TAGS
 * (comma-separated UIDs of 16 hex digits), laid afresh at each successful connect. Each tag has
 * 32 blocks of 4 bytes, an AFI and a DSFID, each lockable, and an EAS bit. Nothing is sent to a
 * port or a network. Return codes: 0 done; 0x30 link error (bad connect, or a handle that is not
 * the open link); 0xFB no tag (UID not in the field, or RF off); 0xFC the tag refused, with its
 * ISO 15693 error code in ErrorCode[0]; 0xFD bad parameter.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <stdlib.h>
#include <string.h>

#define LINK 0x30
#define NOTAG 0xFB
#define TAGERR 0xFC
#define PARAM 0xFD
#define MAXTAGS 16
#define BLOCKS 32
#define F(name, ...) JNIEXPORT jint JNICALL Java_com_milerio_hf_hflib_##name(JNIEnv *e, jobject o, __VA_ARGS__)
#define TAG Tag *t; if (fd != openFd) return LINK; if (!(t = find(e, uid))) return NOTAG
#define LINKED if (fd != openFd) return LINK

typedef struct {
    unsigned char uid[8], data[BLOCKS][4], locked[BLOCKS], afi, dsfid, afiLock, dsfidLock, eas;
} Tag;

static Tag tags[MAXTAGS];
static int ntags, openFd, handles, rf, ant, power, temp, swrInt, swrDec;
static unsigned char items[8][32], itemLen[8];

static void put(JNIEnv *e, jbyteArray a, int n, const unsigned char *v) {
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) v);
}

static void put1(JNIEnv *e, jbyteArray a, int v) {
    unsigned char b = v;
    put(e, a, 1, &b);
}

static jint fail(JNIEnv *e, jbyteArray err, int code) {
    put1(e, err, code);
    return TAGERR;
}

static Tag *find(JNIEnv *e, jbyteArray uid) {
    unsigned char u[8];
    (*e)->GetByteArrayRegion(e, uid, 0, 8, (jbyte *) u);
    for (int i = 0; rf && i < ntags; i++)
        if (!memcmp(u, tags[i].uid, 8)) return &tags[i];
    return NULL;
}

static jint layField(JNIEnv *e, jintArray fdOut) {
    const char *s = getenv("TZF_TAGS");
    memset(tags, 0, sizeof tags);
    ntags = 0;
    for (char *end; s && *s && ntags < MAXTAGS; s = *end ? end + 1 : end) {
        unsigned long long v = strtoull(s, &end, 16);
        for (int i = 0; i < 8; i++) tags[ntags].uid[i] = v >> (56 - 8 * i);
        ntags++;
    }
    rf = 1;
    openFd = ++handles;
    (*e)->SetIntArrayRegion(e, fdOut, 0, 1, &openFd);
    return 0;
}

F(ConnectRS232, jstring serial, jint speed, jintArray fdOut, jint log) {
    const char *s = (*e)->GetStringUTFChars(e, serial, NULL);
    int ok = *s && speed > 0;
    (*e)->ReleaseStringUTFChars(e, serial, s);
    return ok ? layField(e, fdOut) : LINK;
}

F(ConnectTcp, jstring ip, jint port, jintArray fdOut, jint log) {
    struct in_addr a;
    const char *s = (*e)->GetStringUTFChars(e, ip, NULL);
    int ok = inet_pton(AF_INET, s, &a) == 1 && port >= 1 && port <= 65535;
    (*e)->ReleaseStringUTFChars(e, ip, s);
    return ok ? layField(e, fdOut) : LINK;
}

static jint disconnect(jint fd) {
    LINKED;
    openFd = 0;
    return 0;
}

F(DisconnectRS232, jint fd) { return disconnect(fd); }
F(DisconnectTcp, jint fd) { return disconnect(fd); }
F(OpenRf, jint fd) { LINKED; rf = 1; return 0; }
F(CloseRf, jint fd) { LINKED; rf = 0; return 0; }

F(GetReaderInfo, jbyteArray version, jbyteArray rfu, jbyteArray type, jbyteArray trType, jbyteArray scanTime, jint fd) {
    LINKED;
    put(e, version, 2, (const unsigned char[]) {0x01, 0x02});
    put(e, rfu, 2, (const unsigned char[]) {0x03, 0x00});
    put1(e, type, 0xC0);
    put1(e, trType, 0x01);
    put1(e, scanTime, 10);
    return 0;
}

F(SetActiveANT, jbyte a, jint fd) { LINKED; ant = a & 0xFF; return 0; }
F(SetAntenna, jbyteArray a, jint fd) {
    jbyte b;
    LINKED;
    (*e)->GetByteArrayRegion(e, a, 0, 1, &b);
    ant = b & 0xFF;
    return 0;
}
F(GetActiveANT, jbyteArray a, jint fd) { LINKED; put1(e, a, ant); return 0; }
F(SetPower, jbyte p, jint fd) { LINKED; power = p & 0xFF; return 0; }
F(GetPower, jbyteArray p, jint fd) { LINKED; put1(e, p, power); return 0; }

F(GetReaderRunStatus, jbyteArray volt, jbyteArray cur, jbyteArray forward, jbyteArray reverse, jbyteArray temperature, jint fd) {
    LINKED;
    put1(e, volt, 12);
    put1(e, cur, 2);
    put1(e, forward, rf ? power : 0);
    put1(e, reverse, 0);
    put1(e, temperature, 35);
    return 0;
}

F(GetAntennaSWR, jbyteArray whole, jbyteArray tenths, jint fd) { LINKED; put1(e, whole, 1); put1(e, tenths, 2); return 0; }
F(OperatingVoltage, jbyteArray v, jint fd) { LINKED; put1(e, v, 24); return 0; }
F(GetNoiseMeasurement, jbyteArray n, jint fd) { LINKED; put1(e, n, 20); return 0; }

F(SetSafeThreshold, jbyte t, jbyte whole, jbyte tenths, jint fd) {
    LINKED;
    temp = t & 0xFF;
    swrInt = whole & 0xFF;
    swrDec = tenths & 0xFF;
    return 0;
}

F(GetSafeThreshold, jbyteArray t, jbyteArray whole, jbyteArray tenths, jint fd) {
    LINKED;
    put1(e, t, temp);
    put1(e, whole, swrInt);
    put1(e, tenths, swrDec);
    return 0;
}

F(GetTagSNR, jbyteArray uid, jbyteArray snr, jbyteArray noise, jint fd) {
    TAG;
    put1(e, snr, 40);
    put1(e, noise, 20);
    return 0;
}

static jint inventory(JNIEnv *e, jbyteArray uids, jintArray count, jbyteArray ants, jint fd) {
    unsigned char buf[8 * MAXTAGS], a[MAXTAGS];
    jint n = rf ? ntags : 0;
    LINKED;
    for (int i = 0; i < n; i++) memcpy(buf + 8 * i, tags[i].uid, 8);
    put(e, uids, 8 * n, buf);
    memset(a, ant, n);
    if (ants) put(e, ants, n, a);
    (*e)->SetIntArrayRegion(e, count, 0, 1, &n);
    return 0;
}

F(Inventory, jbyte state, jbyteArray uids, jintArray count, jint fd) { return inventory(e, uids, count, NULL, fd); }
F(Inventory_1Collection, jbyte option, jbyteArray ants, jbyteArray uids, jintArray count, jint fd) {
    return inventory(e, uids, count, ants, fd);
}

F(ResetToReady, jbyte state, jbyteArray uid, jbyteArray err, jint fd) { TAG; return 0; }

static jint readBlocks(JNIEnv *e, jbyteArray uid, int start, int n, jbyteArray security, jbyteArray data, jbyteArray err, jint fd) {
    TAG;
    if (start + n > BLOCKS) return fail(e, err, 0x10);
    put(e, security, n, t->locked + start);
    put(e, data, 4 * n, t->data[start]);
    return 0;
}

F(ReadSingleBlock, jbyte state, jbyteArray uid, jbyte block, jbyteArray security, jbyteArray data, jbyteArray err, jint fd) {
    return readBlocks(e, uid, block & 0xFF, 1, security, data, err, fd);
}

F(ReadMultipleBlock, jbyte state, jbyteArray uid, jbyte start, jbyte n, jbyteArray security, jbyteArray data, jbyteArray err, jint fd) {
    return readBlocks(e, uid, start & 0xFF, n & 0xFF, security, data, err, fd);
}

F(WriteSingleBlock, jbyte state, jbyteArray uid, jbyte block, jbyteArray data, jbyteArray err, jint fd) {
    int b = block & 0xFF;
    TAG;
    if (b >= BLOCKS) return fail(e, err, 0x10);
    if (t->locked[b]) return fail(e, err, 0x12);
    (*e)->GetByteArrayRegion(e, data, 0, 4, (jbyte *) t->data[b]);
    return 0;
}

static jint lockByte(JNIEnv *e, jbyteArray err, unsigned char *locked) {
    if (*locked) return fail(e, err, 0x11);
    *locked = 1;
    return 0;
}

static jint writeByte(JNIEnv *e, jbyteArray err, unsigned char *value, unsigned char locked, jbyte v) {
    if (locked) return fail(e, err, 0x12);
    *value = v;
    return 0;
}

F(LockBlock, jbyte state, jbyteArray uid, jbyte block, jbyteArray err, jint fd) {
    TAG;
    if ((block & 0xFF) >= BLOCKS) return fail(e, err, 0x10);
    return lockByte(e, err, &t->locked[block & 0xFF]);
}

F(WriteAFI, jbyte state, jbyteArray uid, jbyte afi, jbyteArray err, jint fd) { TAG; return writeByte(e, err, &t->afi, t->afiLock, afi); }
F(LockAFI, jbyte state, jbyteArray uid, jbyteArray err, jint fd) { TAG; return lockByte(e, err, &t->afiLock); }
F(WriteDSFID, jbyte state, jbyteArray uid, jbyte dsfid, jbyteArray err, jint fd) { TAG; return writeByte(e, err, &t->dsfid, t->dsfidLock, dsfid); }
F(LockDSFID, jbyte state, jbyteArray uid, jbyteArray err, jint fd) { TAG; return lockByte(e, err, &t->dsfidLock); }

F(SetTCPItem, jbyte no, jbyte len, jbyteArray data, jint fd) {
    LINKED;
    if (no < 0 || no > 7 || len < 0 || len > 32) return PARAM;
    (*e)->GetByteArrayRegion(e, data, 0, len, (jbyte *) items[no]);
    itemLen[no] = len;
    return 0;
}

F(GetTCPItem, jbyte no, jbyteArray len, jbyteArray data, jint fd) {
    LINKED;
    if (no < 0 || no > 7) return PARAM;
    put1(e, len, itemLen[no]);
    put(e, data, itemLen[no], items[no]);
    return 0;
}

F(GetSystemInformation, jbyte state, jbyteArray uid, jbyteArray flag, jbyteArray dsfid, jbyteArray afi, jbyteArray memory, jint fd) {
    TAG;
    put1(e, flag, 0x0F);
    put1(e, dsfid, t->dsfid);
    put1(e, afi, t->afi);
    put(e, memory, 2, (const unsigned char[]) {31, 3});
    return 0;
}

/* set 1 or 0 writes the tag's EAS bit; set -1 detects it. */
static jint eas(JNIEnv *e, jbyteArray uid, jint fd, int set) {
    TAG;
    if (set >= 0) t->eas = set;
    else if (!t->eas) return NOTAG;
    return 0;
}

F(SetEASAlarm, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, 1); }
F(ReSetEAS, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, 0); }
F(DetectEASAlarm, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, -1); }
F(SetEASAlarm_1Tzf, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, 1); }
F(ReSetEAS_1Tzf, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, 0); }
F(DetectEASAlarm_1Tzf, jbyte state, jbyteArray uid, jint fd) { return eas(e, uid, fd, -1); }
