/*
 * Native side of com.velvono.xert.NativeFit: writes a FIT activity file from the records that
 * FitActivityHelper.generateValidFitFile packs with RealmDataPoint.write. Each record is a
 * native-order long timestamp in ms and a RealmDataPoint.Type byte, then the type's values:
 *   SPEED (kph), DISTANCE (km), CADENCE, HEARTRATE, POWER  one double
 *   LOCATION                                              latitude, longitude, altitude (doubles)
 *   EVENT                                                 FIT event and event type (shorts)
 *   LAP, SESSION_*                                        nothing
 *   DEV_FIELD_FLOAT32                                     developer field id (byte), float
 *   WORKOUT_REFERENCE                                     zero-terminated UTF-8 path
 * A timestamp of -1 ends the list. Values are merged into one record message per second; LAP and
 * SESSION_* points close the running lap or session and open the next one.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { SPEED, DISTANCE, CADENCE, HEARTRATE, POWER, LOCATION, EVENT, LAP, SESSION_GENERIC,
       SESSION_CYCLING, SESSION_RUNNING, SESSION_SWIMMING, DEV_FIELD_FLOAT32, WORKOUT_REFERENCE };
enum { LAT = 5, LON, ALT, NVAL };                 /* record values after the types 0..4 */
enum { L_FILE_ID, L_RECORD, L_EVENT, L_LAP, L_SESSION, L_ACTIVITY, L_DEV_ID, L_FIELD_DESC };

#define FIT_EPOCH 631065600LL   /* 1989-12-31 00:00:00 UTC in Unix seconds */
#define MAX_DEV 32
#define DEV_ENTRY (1 + 1 + 1 + 64 + 16)
#define WKT_FIELD 100           /* developer field number of the workout reference */
#define WKT_SIZE 32

typedef struct { uint8_t num, size, type; } field;
typedef struct { uint8_t id, type, size; char name[64], units[16]; } devfield;
typedef struct { uint8_t *b; size_t n, cap; } out;

typedef struct {
    long long start, end;       /* ms */
    double sum[5], max[5], dist0, dist, work;
    int cnt[5];
} summary;

typedef struct {
    out o;
    int v2, ndev, open, sport, laps, first_lap, sessions, records;
    devfield dev[MAX_DEV + 1];  /* the last one is the workout reference */
    long long sec, last_ms, timer_ms;
    double val[NVAL], last_dist;
    int has[NVAL], devhas[MAX_DEV];
    float devval[MAX_DEV];
    summary lap, ses;
    char wkt[WKT_SIZE];
} fit;

static const field file_id_fields[] = {{0, 1, 0x00}, {1, 2, 0x84}, {2, 2, 0x84}, {4, 4, 0x86}};
static const field record_fields[] = {{253, 4, 0x86}, {0, 4, 0x85}, {1, 4, 0x85}, {2, 2, 0x84},
    {3, 1, 0x02}, {4, 1, 0x02}, {5, 4, 0x86}, {6, 2, 0x84}, {7, 2, 0x84}};
static const field event_fields[] = {{253, 4, 0x86}, {0, 1, 0x00}, {1, 1, 0x00}};
/* lap and session share their first 18 fields, in this order, under their own numbers */
static const field lap_fields[] = {{254, 2, 0x84}, {253, 4, 0x86}, {0, 1, 0x00}, {1, 1, 0x00},
    {2, 4, 0x86}, {7, 4, 0x86}, {8, 4, 0x86}, {9, 4, 0x86}, {13, 2, 0x84}, {14, 2, 0x84},
    {15, 1, 0x02}, {16, 1, 0x02}, {17, 1, 0x02}, {18, 1, 0x02}, {19, 2, 0x84}, {20, 2, 0x84},
    {41, 4, 0x86}, {25, 1, 0x00}};
static const field session_fields[] = {{254, 2, 0x84}, {253, 4, 0x86}, {0, 1, 0x00}, {1, 1, 0x00},
    {2, 4, 0x86}, {7, 4, 0x86}, {8, 4, 0x86}, {9, 4, 0x86}, {14, 2, 0x84}, {15, 2, 0x84},
    {16, 1, 0x02}, {17, 1, 0x02}, {18, 1, 0x02}, {19, 1, 0x02}, {20, 2, 0x84}, {21, 2, 0x84},
    {48, 4, 0x86}, {5, 1, 0x00}, {25, 2, 0x84}, {26, 2, 0x84}};
static const field activity_fields[] = {{253, 4, 0x86}, {0, 4, 0x86}, {1, 2, 0x84}, {2, 1, 0x00},
    {3, 1, 0x00}, {4, 1, 0x00}, {5, 4, 0x86}};
static const field dev_id_fields[] = {{3, 1, 0x02}, {4, 4, 0x86}};
static const field field_desc_fields[] = {{0, 1, 0x02}, {1, 1, 0x02}, {2, 1, 0x02}, {3, 64, 0x07},
    {8, 16, 0x07}};

#define N(a) (int) (sizeof(a) / sizeof(a[0]))

static void put(out *o, const void *p, size_t n) {
    if (o->n + n > o->cap) {
        o->cap = (o->n + n) * 2;
        o->b = realloc(o->b, o->cap);
    }
    memcpy(o->b + o->n, p, n);
    o->n += n;
}
static void u8(out *o, uint32_t v) { uint8_t b = (uint8_t) v; put(o, &b, 1); }
static void u16(out *o, uint32_t v) { u8(o, v & 0xFF); u8(o, v >> 8); }
static void u32(out *o, uint32_t v) { u16(o, v & 0xFFFF); u16(o, v >> 16); }
static long rnd(double x) { return (long) (x < 0 ? x - 0.5 : x + 0.5); }
static uint32_t fit_time(long long ms) { return (uint32_t) (ms / 1000 - FIT_EPOCH); }

/* The CRC of the FIT protocol, four bits at a time. */
static uint16_t crc(const uint8_t *p, size_t n) {
    static const uint16_t t[16] = {0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
                                   0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400};
    uint16_t c = 0;
    for (size_t i = 0; i < n; i++) {
        c = (uint16_t) (((c >> 4) & 0x0FFF) ^ t[c & 0xF] ^ t[p[i] & 0xF]);
        c = (uint16_t) (((c >> 4) & 0x0FFF) ^ t[c & 0xF] ^ t[(p[i] >> 4) & 0xF]);
    }
    return c;
}

/* A definition message (little endian), with developer fields dev[0..nd-1] of data index 0. */
static void define(out *o, int local, int global, const field *f, int n, const devfield *dev, int nd) {
    u8(o, 0x40 | (nd ? 0x20 : 0) | local);
    u8(o, 0);
    u8(o, 0);
    u16(o, global);
    u8(o, n);
    for (int i = 0; i < n; i++) {
        u8(o, f[i].num);
        u8(o, f[i].size);
        u8(o, f[i].type);
    }
    if (nd) {
        u8(o, nd);
        for (int i = 0; i < nd; i++) {
            u8(o, dev[i].id);
            u8(o, dev[i].size);
            u8(o, 0);
        }
    }
}

static void event(fit *f, long long ms, int ev, int type) {
    u8(&f->o, L_EVENT);
    u32(&f->o, fit_time(ms));
    u8(&f->o, ev);
    u8(&f->o, type);
}

static void open_summary(fit *f, summary *s, long long ms) {
    memset(s, 0, sizeof *s);
    s->start = ms;
    s->dist0 = s->dist = f->last_dist;
}

/* A lap or session message; the averages and maxima count the seconds that had a value. */
static void write_summary(fit *f, summary *s, long long end, int session) {
    out *o = &f->o;
    s->end = end > s->start ? end : s->start;
    u8(o, session ? L_SESSION : L_LAP);
    u16(o, session ? f->sessions : f->laps);
    u32(o, fit_time(s->end));
    u8(o, session ? 8 : 9);     /* event session / lap */
    u8(o, 1);                   /* stop */
    u32(o, fit_time(s->start));
    u32(o, (uint32_t) (s->end - s->start));
    u32(o, (uint32_t) (s->end - s->start));
    u32(o, (uint32_t) rnd((s->dist - s->dist0) * 100000));
    u16(o, s->cnt[SPEED] ? rnd(s->sum[SPEED] / s->cnt[SPEED] / 3.6 * 1000) : 0xFFFF);
    u16(o, s->cnt[SPEED] ? rnd(s->max[SPEED] / 3.6 * 1000) : 0xFFFF);
    u8(o, s->cnt[HEARTRATE] ? rnd(s->sum[HEARTRATE] / s->cnt[HEARTRATE]) : 0xFF);
    u8(o, s->cnt[HEARTRATE] ? rnd(s->max[HEARTRATE]) : 0xFF);
    u8(o, s->cnt[CADENCE] ? rnd(s->sum[CADENCE] / s->cnt[CADENCE]) : 0xFF);
    u8(o, s->cnt[CADENCE] ? rnd(s->max[CADENCE]) : 0xFF);
    u16(o, s->cnt[POWER] ? rnd(s->sum[POWER] / s->cnt[POWER]) : 0xFFFF);
    u16(o, s->cnt[POWER] ? rnd(s->max[POWER]) : 0xFFFF);
    u32(o, (uint32_t) rnd(s->work));
    u8(o, f->sport);
    if (session) {
        u16(o, f->first_lap);
        u16(o, f->laps - f->first_lap);
        if (f->v2) put(o, f->wkt, WKT_SIZE);
        f->timer_ms += s->end - s->start;
        f->sessions++;
    } else {
        f->laps++;
    }
}

/* Writes the record of the pending second and adds its values to the lap and the session. */
static void flush(fit *f) {
    out *o = &f->o;
    if (f->sec < 0) return;
    u8(o, L_RECORD);
    u32(o, (uint32_t) (f->sec - FIT_EPOCH));
    u32(o, f->has[LAT] ? (uint32_t) rnd(f->val[LAT] * 2147483648.0 / 180) : 0x7FFFFFFF);
    u32(o, f->has[LON] ? (uint32_t) rnd(f->val[LON] * 2147483648.0 / 180) : 0x7FFFFFFF);
    u16(o, f->has[ALT] ? rnd((f->val[ALT] + 500) * 5) : 0xFFFF);
    u8(o, f->has[HEARTRATE] ? rnd(f->val[HEARTRATE]) : 0xFF);
    u8(o, f->has[CADENCE] ? rnd(f->val[CADENCE]) : 0xFF);
    u32(o, f->has[DISTANCE] ? (uint32_t) rnd(f->val[DISTANCE] * 100000) : 0xFFFFFFFF);
    u16(o, f->has[SPEED] ? rnd(f->val[SPEED] / 3.6 * 1000) : 0xFFFF);
    u16(o, f->has[POWER] ? rnd(f->val[POWER]) : 0xFFFF);
    for (int i = 0; i < f->ndev; i++) {
        uint32_t bits = 0xFFFFFFFF;
        if (f->devhas[i]) memcpy(&bits, &f->devval[i], 4);
        for (int k = 0; k < f->dev[i].size; k++) u8(o, k < 4 ? bits >> (8 * k) : 0xFF);
    }
    summary *s[2] = {&f->lap, &f->ses};
    for (int j = 0; j < 2; j++) {
        for (int k = 0; k <= POWER; k++) {
            if (!f->has[k] || k == DISTANCE) continue;
            s[j]->sum[k] += f->val[k];
            if (!s[j]->cnt[k]++ || f->val[k] > s[j]->max[k]) s[j]->max[k] = f->val[k];
        }
        if (f->has[DISTANCE]) s[j]->dist = f->val[DISTANCE];
        if (f->has[POWER]) s[j]->work += f->val[POWER];  /* one second each */
    }
    if (f->has[DISTANCE]) f->last_dist = f->val[DISTANCE];
    memset(f->has, 0, sizeof f->has);
    memset(f->devhas, 0, sizeof f->devhas);
    f->sec = -1;
    f->records++;
}

static void open_session(fit *f, long long ms, int sport) {
    if (!f->sessions && !f->open) event(f, ms, 0, 0);   /* timer start */
    f->open = 1;
    f->sport = sport;
    f->first_lap = f->laps;
    f->records = 0;
    open_summary(f, &f->ses, ms);
    open_summary(f, &f->lap, ms);
}

static void close_session(fit *f, long long ms) {
    write_summary(f, &f->lap, ms, 0);
    write_summary(f, &f->ses, ms, 1);
    f->open = 0;
}

/* Makes the second of ms the pending one. */
static void second(fit *f, long long ms) {
    if (!f->open) open_session(f, ms, 0);
    if (ms / 1000 != f->sec) {
        flush(f);
        f->sec = ms / 1000;
    }
}

static void sample(fit *f, long long ms, int k, double v) {
    second(f, ms);
    f->val[k] = v;
    f->has[k] = 1;
}

static void write_fit(const char *path, long long time, const uint8_t *p, size_t len,
                      const uint8_t *devtab, int ndev, uint32_t version, int v2) {
    static const int sports[] = {0, 2, 1, 5};  /* generic, cycling, running, swimming */
    fit *f = calloc(1, sizeof *f);
    out *o = &f->o;
    const uint8_t *end = p + len;
    f->v2 = v2;
    f->sec = -1;
    f->ndev = ndev < MAX_DEV ? ndev : MAX_DEV;
    for (int i = 0; i < f->ndev; i++, devtab += DEV_ENTRY) {
        f->dev[i].id = devtab[0];
        f->dev[i].type = devtab[1];
        f->dev[i].size = devtab[2];
        memcpy(f->dev[i].name, devtab + 3, 64);
        memcpy(f->dev[i].units, devtab + 67, 16);
    }
    devfield *wkt = &f->dev[f->ndev];
    *wkt = (devfield) {WKT_FIELD, 0x07, WKT_SIZE, "workout", ""};

    put(o, "\x0e", 1);
    u8(o, v2 ? 0x20 : 0x10);    /* protocol 2.0 carries developer fields, 1.0 does not */
    u16(o, 2100);
    u32(o, 0);
    put(o, ".FIT", 4);
    u16(o, 0);

    define(o, L_FILE_ID, 0, file_id_fields, N(file_id_fields), NULL, 0);
    u8(o, L_FILE_ID);
    u8(o, 4);                   /* activity */
    u16(o, 255);                /* development */
    u16(o, 0);
    u32(o, (uint32_t) (time - FIT_EPOCH));
    if (v2) {
        define(o, L_DEV_ID, 207, dev_id_fields, N(dev_id_fields), NULL, 0);
        u8(o, L_DEV_ID);
        u8(o, 0);
        u32(o, version);
        define(o, L_FIELD_DESC, 206, field_desc_fields, N(field_desc_fields), NULL, 0);
        for (int i = 0; i <= f->ndev; i++) {
            u8(o, L_FIELD_DESC);
            u8(o, 0);
            u8(o, f->dev[i].id);
            u8(o, f->dev[i].type);
            put(o, f->dev[i].name, 64);
            put(o, f->dev[i].units, 16);
        }
    }
    define(o, L_RECORD, 20, record_fields, N(record_fields), f->dev, v2 ? f->ndev : 0);
    define(o, L_EVENT, 21, event_fields, N(event_fields), NULL, 0);
    define(o, L_LAP, 19, lap_fields, N(lap_fields), NULL, 0);
    define(o, L_SESSION, 18, session_fields, N(session_fields), wkt, v2);
    define(o, L_ACTIVITY, 34, activity_fields, N(activity_fields), NULL, 0);

    while (p + 9 <= end) {
        long long ms;
        double d[3];
        float v;
        memcpy(&ms, p, 8);
        int type = p[8];
        p += 9;
        if (ms == -1) break;
        if (ms > f->last_ms) f->last_ms = ms;
        if (type <= POWER) {
            memcpy(d, p, 8);
            sample(f, ms, type, d[0]);
            p += 8;
        } else if (type == LOCATION) {
            memcpy(d, p, 24);
            for (int k = 0; k < 3; k++) sample(f, ms, LAT + k, d[k]);
            p += 24;
        } else if (type == DEV_FIELD_FLOAT32) {
            memcpy(&v, p + 1, 4);
            second(f, ms);
            for (int i = 0; i < f->ndev; i++) {
                if (f->dev[i].id == p[0]) {
                    f->devval[i] = v;
                    f->devhas[i] = 1;
                }
            }
            p += 5;
        } else if (type == WORKOUT_REFERENCE) {
            strncpy(f->wkt, (const char *) p, WKT_SIZE - 1);
            p += strlen((const char *) p) + 1;
        } else if (type == EVENT) {
            int16_t e[2];
            memcpy(e, p, 4);
            flush(f);
            if (!f->open) open_session(f, ms, 0);
            event(f, ms, e[0], e[1]);
            p += 4;
        } else if (type == LAP) {
            flush(f);
            if (!f->open) open_session(f, ms, 0);
            write_summary(f, &f->lap, ms, 0);
            open_summary(f, &f->lap, ms);
        } else if (type >= SESSION_GENERIC && type <= SESSION_SWIMMING) {
            flush(f);
            if (f->open && !f->records && f->laps == f->first_lap) {
                f->sport = sports[type - SESSION_GENERIC];  /* nothing recorded yet: only the sport */
            } else {
                if (f->open) close_session(f, ms);
                open_session(f, ms, sports[type - SESSION_GENERIC]);
            }
        } else {
            break;                  /* an unknown type has no known length */
        }
    }
    flush(f);
    if (f->open) close_session(f, f->last_ms);
    if (f->sessions) event(f, f->last_ms, 0, 4);       /* timer stop all */

    long long last = f->last_ms ? f->last_ms : time * 1000;
    time_t t = (time_t) (last / 1000);
    struct tm local;
    localtime_r(&t, &local);
    u8(o, L_ACTIVITY);
    u32(o, fit_time(last));
    u32(o, (uint32_t) f->timer_ms);
    u16(o, f->sessions);
    u8(o, 0);                   /* manual */
    u8(o, 26);                  /* activity */
    u8(o, 1);                   /* stop */
    u32(o, fit_time(last) + (uint32_t) local.tm_gmtoff);

    uint32_t size = (uint32_t) (o->n - 14);
    memcpy(o->b + 4, (uint8_t[]) {size, size >> 8, size >> 16, size >> 24}, 4);
    uint16_t hc = crc(o->b, 12);
    memcpy(o->b + 12, (uint8_t[]) {hc, hc >> 8}, 2);
    u16(o, crc(o->b, o->n));

    FILE *file = fopen(path, "wb");
    if (file) {
        fwrite(o->b, 1, o->n, file);
        fclose(file);
    }
    free(o->b);
    free(f);
}

JNIEXPORT void JNICALL Java_com_velvono_xert_NativeFit_process(JNIEnv *env, jclass cls, jstring filename,
        jlong time, jobject it, jobject ia, jint num_points) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int ndev = (int) ((*env)->GetDirectBufferCapacity(env, ia) / DEV_ENTRY);
    /* num_points is the constant the caller passes; it goes out as the application version */
    write_fit(path, time, (*env)->GetDirectBufferAddress(env, it), (size_t) (*env)->GetDirectBufferCapacity(env, it),
              (*env)->GetDirectBufferAddress(env, ia), ndev, (uint32_t) num_points, 1);
    (*env)->ReleaseStringUTFChars(env, filename, path);
}

JNIEXPORT void JNICALL Java_com_velvono_xert_NativeFit_process_1v10(JNIEnv *env, jclass cls, jstring filename,
        jlong time, jobject buf) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    write_fit(path, time, (*env)->GetDirectBufferAddress(env, buf), (size_t) (*env)->GetDirectBufferCapacity(env, buf),
              NULL, 0, 0, 0);
    (*env)->ReleaseStringUTFChars(env, filename, path);
}
