/*
 * The native part of Monitor: CPU, memory and per-process figures read from Linux's /proc.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_CPUS 256
#define TOP 5

/* MemTotal from /proc/meminfo, in MB. */
JNIEXPORT jint JNICALL Java_com_jalverex_systemon_Monitor_memTotal(JNIEnv *env, jclass cls) {
    FILE *f = fopen("/proc/meminfo", "r");
    char line[256];
    long kb = 0;
    if (!f) return 0;
    while (fgets(line, sizeof line, f))
        if (sscanf(line, "MemTotal: %ld kB", &kb) == 1) break;
    fclose(f);
    return (jint) (kb / 1024);
}

/* Busy and total ticks of each "cpu" line at the previous call; slot 0 is all CPUs, N+1 is cpuN. */
static unsigned long long lastBusy[MAX_CPUS + 1], lastTotal[MAX_CPUS + 1];

/*
 * a[0]: busy share of all CPUs in percent since the previous call; a[1..n]: that of each online
 * CPU. Returns n, at most a.length - 1.
 */
JNIEXPORT jint JNICALL Java_com_jalverex_systemon_Monitor_cpuTimes(JNIEnv *env, jclass cls, jintArray array) {
    jsize len = (*env)->GetArrayLength(env, array);
    jint out[MAX_CPUS + 1];
    jint n = 0;
    char line[512];
    FILE *f = fopen("/proc/stat", "r");
    if (!f || len < 1) {
        if (f) fclose(f);
        return 0;
    }
    memset(out, 0, sizeof out);
    while (fgets(line, sizeof line, f) && strncmp(line, "cpu", 3) == 0) {
        unsigned long long v[8] = {0}, busy, total;
        int cpu = -1, slot;
        char *p = line + 3;
        if (isdigit((unsigned char) *p)) cpu = (int) strtol(p, &p, 10);
        if (cpu >= MAX_CPUS) continue;
        sscanf(p, "%llu %llu %llu %llu %llu %llu %llu %llu",
               &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
        total = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
        busy = total - v[3] - v[4];           /* less idle and iowait */
        slot = cpu + 1;
        out[slot] = total > lastTotal[slot]
                ? (jint) ((busy - lastBusy[slot]) * 100 / (total - lastTotal[slot])) : 0;
        lastBusy[slot] = busy;
        lastTotal[slot] = total;
        if (cpu >= 0 && n < len - 1) {
            n++;
            out[n] = out[slot];
        }
    }
    fclose(f);
    (*env)->SetIntArrayRegion(env, array, 0, n + 1, out);
    return n;
}

typedef struct {
    int pid;
    unsigned long long ticks;
} Proc;

static Proc *last;
static int lastCount;

static int byPid(const void *a, const void *b) {
    return ((const Proc *) a)->pid - ((const Proc *) b)->pid;
}

/* The process's name: the first word of its command line, else the short name in its stat. */
static void procName(int pid, const char *comm, char *name, size_t size) {
    char path[64];
    size_t got = 0, i;
    FILE *f;
    snprintf(path, sizeof path, "/proc/%d/cmdline", pid);
    if ((f = fopen(path, "r"))) {
        got = fread(name, 1, size - 1, f);
        fclose(f);
    }
    name[got] = 0;
    name[strcspn(name, " ")] = 0;
    if (!name[0]) snprintf(name, size, "%s", comm);
    for (i = 0; name[i]; i++)
        if ((unsigned char) name[i] >= 0x80) name[i] = '?';
}

/*
 * The five processes that used the most CPU ticks since the previous call, busiest first: pids,
 * ticks used (uses) and names. Returns the ticks elapsed since boot, on the clock of the uses.
 */
JNIEXPORT jint JNICALL Java_com_jalverex_systemon_Monitor_pidTimes(JNIEnv *env, jclass cls,
        jintArray pids, jintArray uses, jobjectArray names) {
    int cap = 256, count = 0, i, j;
    Proc *now = malloc(cap * sizeof(Proc));
    Proc top[TOP];
    char comms[TOP][64], name[256], path[64], buf[1024];
    jint outPids[TOP], outUses[TOP];
    double uptime = 0;
    struct dirent *e;
    DIR *dir = opendir("/proc");
    FILE *f;

    memset(top, 0, sizeof top);
    memset(comms, 0, sizeof comms);
    while (dir && (e = readdir(dir))) {
        int pid = atoi(e->d_name);
        unsigned long utime, stime;
        char *open, *close;
        Proc p, *before;
        if (pid <= 0) continue;
        snprintf(path, sizeof path, "/proc/%d/stat", pid);
        if (!(f = fopen(path, "r"))) continue;
        buf[fread(buf, 1, sizeof buf - 1, f)] = 0;
        fclose(f);
        open = strchr(buf, '(');
        close = strrchr(buf, ')');
        if (!open || !close || sscanf(close + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu",
                                      &utime, &stime) != 2) continue;
        p.pid = pid;
        p.ticks = utime + stime;
        if (count == cap) now = realloc(now, (cap *= 2) * sizeof(Proc));
        now[count++] = p;
        before = last ? bsearch(&p, last, lastCount, sizeof(Proc), byPid) : NULL;
        if (before && before->ticks <= p.ticks) p.ticks -= before->ticks;
        for (i = 0; i < TOP && top[i].pid && top[i].ticks >= p.ticks; i++);
        if (i == TOP) continue;
        for (j = TOP - 1; j > i; j--) {
            top[j] = top[j - 1];
            memcpy(comms[j], comms[j - 1], sizeof comms[j]);
        }
        top[i] = p;
        *close = 0;
        snprintf(comms[i], sizeof comms[i], "%s", open + 1);
    }
    if (dir) closedir(dir);
    qsort(now, count, sizeof(Proc), byPid);
    free(last);
    last = now;
    lastCount = count;

    for (i = 0; i < TOP; i++) {
        outPids[i] = top[i].pid;
        outUses[i] = (jint) top[i].ticks;
        name[0] = 0;
        if (top[i].pid) procName(top[i].pid, comms[i], name, sizeof name);
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, name));
    }
    (*env)->SetIntArrayRegion(env, pids, 0, TOP, outPids);
    (*env)->SetIntArrayRegion(env, uses, 0, TOP, outUses);

    if ((f = fopen("/proc/uptime", "r"))) {
        if (fscanf(f, "%lf", &uptime) != 1) uptime = 0;
        fclose(f);
    }
    return (jint) (uptime * sysconf(_SC_CLK_TCK));
}
