/*
 * Stand-in for the native media engine (libmediaengine), see mediaengine.c: nfs:// files and
 * folders through Debian's libnfs (NFSv3), smb:// through Debian's libsmbclient limited to SMB2
 * and later, and the JNI natives openNativeFile, readNativeFile, seekNativeFile, sizeNativeFile,
 * closeNativeFile, openNativeFSDirectory, nextItemNativeFSDirectory, closeNativeFSDirectory.
 * Errors are negative errno values (-EACCES for a refused login, -ENOENT for a missing path).
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <libgen.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <nfsc/libnfs.h>
#include <nfsc/libnfs-raw-mount.h>
#include <nfsc/libnfs-raw-nfs.h>
#include <libsmbclient.h>

#include "nativefs.h"

#define NFS_TIMEOUT_MS 10000

struct creds { char user[256], pass[256], domain[256]; };

/* libsmbclient is not safe for calls from several threads at once (each thumbnail thread opens
 * its own context): every smbc_ call runs under this one lock. */
static pthread_mutex_t smb_lock = PTHREAD_MUTEX_INITIALIZER;
#define SMB_LOCKED(e) ({ pthread_mutex_lock(&smb_lock); __typeof__(e) r_ = (e); pthread_mutex_unlock(&smb_lock); r_; })

struct nfile {
    struct nfs_context *nfs; struct nfsfh *fh;
    SMBCCTX *smb; SMBCFILE *sf; struct creds cr;
    int64_t pos;
};

struct ndir {
    struct nfs_context *nfs; struct nfsdir *dir;
    SMBCCTX *smb; SMBCFILE *sd; struct creds cr;
};

void url_decode(char *dst, const char *src, size_t len, size_t cap, int plus_is_space)
{
    size_t o = 0;
    for (size_t i = 0; i < len && o + 1 < cap; i++) {
        if (src[i] == '%' && i + 2 < len) {
            char hex[3] = { src[i + 1], src[i + 2], 0 };
            dst[o++] = (char) strtol(hex, NULL, 16);
            i += 2;
        } else dst[o++] = src[i] == '+' && plus_is_space ? ' ' : src[i];
    }
    dst[o] = 0;
}

/* Copies the smb:// URL without its query into base and takes d, u and p from the query. */
static void smb_split(const char *url, char *base, size_t cap, struct creds *cr)
{
    const char *q = strchr(url, '?');
    size_t n = q ? (size_t) (q - url) : strlen(url);
    if (n >= cap) n = cap - 1;
    memcpy(base, url, n);
    base[n] = 0;
    while (q && *q) {
        const char *k = q + 1, *e = strchr(k, '&'), *v = strchr(k, '=');
        if (!e) e = k + strlen(k);
        if (v && v < e) {
            char *dst = !strncmp(k, "u=", 2) ? cr->user : !strncmp(k, "p=", 2) ? cr->pass
                      : !strncmp(k, "d=", 2) ? cr->domain : NULL;
            if (dst) url_decode(dst, v + 1, (size_t) (e - v - 1), sizeof cr->user, 1);
        }
        q = *e ? e : NULL;
    }
}

static void smb_auth(SMBCCTX *c, const char *srv, const char *shr, char *wg, int wglen,
                     char *un, int unlen, char *pw, int pwlen)
{
    struct creds *cr = smbc_getOptionUserData(c);
    (void) srv; (void) shr;
    /* SMB2 bookmarks carry a '$' before the domain (SmbFileSystem drops it) */
    const char *dom = cr->domain[0] == '$' ? cr->domain + 1 : cr->domain;
    if (dom[0]) snprintf(wg, wglen, "%s", dom);
    snprintf(un, unlen, "%s", cr->user);
    snprintf(pw, pwlen, "%s", cr->pass);
}

static SMBCCTX *smb_context(struct creds *cr)
{
    SMBCCTX *c = smbc_new_context();
    if (!c) return NULL;
    smbc_setOptionUserData(c, cr);
    smbc_setFunctionAuthDataWithContext(c, smb_auth);
    smbc_setOptionProtocols(c, "SMB2_02", "SMB3");
    smbc_setOptionNoAutoAnonymousLogin(c, cr->user[0] != 0);
    smbc_setOptionUseKerberos(c, 0);
    smbc_setOptionFallbackAfterKerberos(c, 1);
    if (!smbc_init_context(c)) {
        smbc_free_context(c, 0);
        return NULL;
    }
    return c;
}

static int neg_errno(void) { return errno ? -errno : -EIO; }

/* Mounts the export of the server that holds path (the longest listed one, else the folder
 * itself) and returns the rest of the path relative to it. */
static int nfs_connect(struct nfs_context *nfs, struct nfs_url *u, int isdir, char *rel, size_t cap)
{
    char exp[PATH_MAX];
    const char *path = u->path && u->path[0] ? u->path : "/";
    size_t best = 0;
    int found = 0;
    struct exportnode *list = mount_getexports(u->server), *e;
    for (e = list; e; e = e->ex_next) {
        size_t l = strlen(e->ex_dir);
        while (l > 1 && e->ex_dir[l - 1] == '/') l--;
        if (!strncmp(path, e->ex_dir, l) && (path[l] == '/' || path[l] == 0 || l == 1)
                && (!found || l > best)) {
            best = l;
            found = 1;
        }
    }
    if (list) mount_free_export_list(list);
    if (found) {
        snprintf(exp, sizeof exp, "%.*s", (int) best, path);
        snprintf(rel, cap, "/%s", path + best + (path[best] == '/'));
    } else if (isdir) {
        snprintf(exp, sizeof exp, "%s", path);
        snprintf(rel, cap, "/");
    } else {
        char tmp[PATH_MAX];
        snprintf(tmp, sizeof tmp, "%s", path);
        snprintf(rel, cap, "/%s", basename(tmp));
        snprintf(tmp, sizeof tmp, "%s", path);
        snprintf(exp, sizeof exp, "%s", dirname(tmp));
    }
    return nfs_mount(nfs, u->server, exp);
}

static struct nfs_context *nfs_start(const char *url, int isdir, char *rel, size_t cap, int *err)
{
    struct nfs_context *nfs = nfs_init_context();
    if (!nfs) { *err = -ENOMEM; return NULL; }
    nfs_set_timeout(nfs, NFS_TIMEOUT_MS);
    struct nfs_url *u = nfs_parse_url_dir(nfs, url);
    if (!u || !u->server) {
        *err = -EINVAL;
    } else {
        *err = nfs_connect(nfs, u, isdir, rel, cap);
    }
    if (u) nfs_destroy_url(u);
    if (*err) {
        if (*err > 0) *err = -EIO;
        nfs_destroy_context(nfs);
        return NULL;
    }
    return nfs;
}

nfile *nf_open(const char *url, int *err)
{
    nfile *f = calloc(1, sizeof *f);
    char path[PATH_MAX];
    *err = -EINVAL;
    if (has_prefix(url, "nfs://")) {
        f->nfs = nfs_start(url, 0, path, sizeof path, err);
        if (f->nfs && (*err = nfs_open(f->nfs, path, O_RDONLY, &f->fh)) == 0) return f;
    } else if (has_prefix(url, "smb://")) {
        smb_split(url, path, sizeof path, &f->cr);
        f->smb = SMB_LOCKED(smb_context(&f->cr));
        errno = 0;
        if (f->smb && (f->sf = SMB_LOCKED(smbc_getFunctionOpen(f->smb)(f->smb, path, O_RDONLY, 0)))) {
            *err = 0;
            return f;
        }
        *err = neg_errno();
    }
    nf_close(f);
    return NULL;
}

int nf_read(nfile *f, uint8_t *buf, int len)
{
    int n;
    if (f->nfs) n = nfs_pread(f->nfs, f->fh, f->pos, len, buf);
    else n = (int) SMB_LOCKED(smbc_getFunctionRead(f->smb)(f->smb, f->sf, buf, len));
    if (n > 0) f->pos += n;
    return n < 0 && !f->nfs ? neg_errno() : n;
}

int64_t nf_seek(nfile *f, int64_t pos)
{
    if (pos < 0) return -EINVAL;
    if (f->smb && SMB_LOCKED(smbc_getFunctionLseek(f->smb)(f->smb, f->sf, pos, SEEK_SET)) < 0) return neg_errno();
    return f->pos = pos;
}

int64_t nf_size(nfile *f)
{
    if (f->nfs) {
        struct nfs_stat_64 st;
        return nfs_fstat64(f->nfs, f->fh, &st) ? -EIO : (int64_t) st.nfs_size;
    }
    struct stat st;
    return SMB_LOCKED(smbc_getFunctionFstat(f->smb)(f->smb, f->sf, &st)) < 0 ? neg_errno() : (int64_t) st.st_size;
}

void nf_close(nfile *f)
{
    if (!f) return;
    if (f->nfs) {
        if (f->fh) nfs_close(f->nfs, f->fh);
        nfs_destroy_context(f->nfs);
    }
    if (f->smb) {
        if (f->sf) SMB_LOCKED(smbc_getFunctionClose(f->smb)(f->smb, f->sf));
        SMB_LOCKED(smbc_free_context(f->smb, 1));
    }
    free(f);
}

ndir *nd_open(const char *url, const char *user, const char *pass, const char *domain, int *err)
{
    ndir *d = calloc(1, sizeof *d);
    char path[PATH_MAX];
    *err = -EINVAL;
    if (has_prefix(url, "nfs://")) {
        d->nfs = nfs_start(url, 1, path, sizeof path, err);
        if (d->nfs && (*err = nfs_opendir(d->nfs, path, &d->dir)) == 0) return d;
    } else if (has_prefix(url, "smb://")) {
        smb_split(url, path, sizeof path, &d->cr);
        if (user) snprintf(d->cr.user, sizeof d->cr.user, "%s", user);
        if (pass) snprintf(d->cr.pass, sizeof d->cr.pass, "%s", pass);
        if (domain) snprintf(d->cr.domain, sizeof d->cr.domain, "%s", domain);
        d->smb = SMB_LOCKED(smb_context(&d->cr));
        errno = 0;
        if (d->smb && (d->sd = SMB_LOCKED(smbc_getFunctionOpendir(d->smb)(d->smb, path)))) {
            *err = 0;
            return d;
        }
        *err = neg_errno();
    }
    nd_close(d);
    return NULL;
}

int nd_next(ndir *d, const char **name, int *isdir, int64_t *size, int64_t *mtime_ms)
{
    for (;;) {
        if (d->nfs) {
            struct nfsdirent *e = nfs_readdir(d->nfs, d->dir);
            if (!e) return 0;
            *name = e->name;
            *isdir = S_ISDIR(e->mode) || e->type == NF3DIR;
            *size = *isdir ? 0 : (int64_t) e->size;
            *mtime_ms = (int64_t) e->mtime.tv_sec * 1000 + e->mtime.tv_usec / 1000;
        } else {
            struct stat st;
            const struct libsmb_file_info *e = SMB_LOCKED(smbc_getFunctionReaddirPlus2(d->smb)(d->smb, d->sd, &st));
            if (!e) return 0;
            *name = e->name;
            *isdir = S_ISDIR(st.st_mode);
            *size = *isdir ? 0 : (int64_t) e->size;
            *mtime_ms = (int64_t) e->mtime_ts.tv_sec * 1000 + e->mtime_ts.tv_nsec / 1000000;
        }
        if (strcmp(*name, ".") && strcmp(*name, "..")) return 1;
    }
}

void nd_close(ndir *d)
{
    if (!d) return;
    if (d->nfs) {
        if (d->dir) nfs_closedir(d->nfs, d->dir);
        nfs_destroy_context(d->nfs);
    }
    if (d->smb) {
        if (d->sd) SMB_LOCKED(smbc_getFunctionClosedir(d->smb)(d->smb, d->sd));
        SMB_LOCKED(smbc_free_context(d->smb, 1));
    }
    free(d);
}

/* ---- JNI: handles are slots of these tables ---- */

#define MAX_HANDLES 64

static nfile *files[MAX_HANDLES];
static ndir *dirs[MAX_HANDLES];
static pthread_mutex_t fs_lock = PTHREAD_MUTEX_INITIALIZER;

static int put_slot(void **table, void *p)
{
    int h = -EMFILE;
    pthread_mutex_lock(&fs_lock);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!table[i]) { table[i] = p; h = i; break; }
    pthread_mutex_unlock(&fs_lock);
    return h;
}

static void *get_slot(void **table, int h)
{
    return h >= 0 && h < MAX_HANDLES ? table[h] : NULL;
}

static void *take_slot(void **table, int h)
{
    void *p = NULL;
    pthread_mutex_lock(&fs_lock);
    if (h >= 0 && h < MAX_HANDLES) { p = table[h]; table[h] = NULL; }
    pthread_mutex_unlock(&fs_lock);
    return p;
}

JNI(jint, openNativeFile)(JNIEnv *env, jclass cls, jstring jurl)
{
    (void) cls;
    int err;
    const char *url = jstr(env, jurl);
    nfile *f = url ? nf_open(url, &err) : (err = -EINVAL, NULL);
    jstr_free(env, jurl, url);
    if (!f) return err;
    int h = put_slot((void **) files, f);
    if (h < 0) nf_close(f);
    return h;
}

JNI(jint, readNativeFile)(JNIEnv *env, jclass cls, jint h, jobject buf, jint len)
{
    (void) cls;
    nfile *f = get_slot((void **) files, h);
    uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!f || !p) return -EBADF;
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    return nf_read(f, p, len > cap ? (int) cap : len);
}

JNI(jlong, seekNativeFile)(JNIEnv *env, jclass cls, jint h, jlong pos)
{
    (void) env; (void) cls;
    nfile *f = get_slot((void **) files, h);
    return f ? nf_seek(f, pos) : -EBADF;
}

JNI(jlong, sizeNativeFile)(JNIEnv *env, jclass cls, jint h)
{
    (void) env; (void) cls;
    nfile *f = get_slot((void **) files, h);
    return f ? nf_size(f) : -EBADF;
}

JNI(void, closeNativeFile)(JNIEnv *env, jclass cls, jint h)
{
    (void) env; (void) cls;
    nf_close(take_slot((void **) files, h));
}

JNI(jint, openNativeFSDirectory)(JNIEnv *env, jclass cls, jstring jurl, jstring juser, jstring jpass, jstring jdomain)
{
    (void) cls;
    int err;
    const char *url = jstr(env, jurl), *user = jstr(env, juser), *pass = jstr(env, jpass), *dom = jstr(env, jdomain);
    ndir *d = url ? nd_open(url, user, pass, dom, &err) : (err = -EINVAL, NULL);
    jstr_free(env, jurl, url);
    jstr_free(env, juser, user);
    jstr_free(env, jpass, pass);
    jstr_free(env, jdomain, dom);
    if (!d) return err;
    int h = put_slot((void **) dirs, d);
    if (h < 0) nd_close(d);
    return h;
}

/* One entry as "d|size|modifiedMs|name" ('d' folder, 'f' file), null at the end. */
JNI(jstring, nextItemNativeFSDirectory)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ndir *d = get_slot((void **) dirs, h);
    const char *name;
    int isdir;
    int64_t size, mtime;
    char line[PATH_MAX + 64];
    if (!d || !nd_next(d, &name, &isdir, &size, &mtime)) return NULL;
    snprintf(line, sizeof line, "%c|%lld|%lld|%s", isdir ? 'd' : 'f', (long long) size, (long long) mtime, name);
    return (*env)->NewStringUTF(env, line);
}

JNI(void, closeNativeFSDirectory)(JNIEnv *env, jclass cls, jint h)
{
    (void) env; (void) cls;
    nd_close(take_slot((void **) dirs, h));
}
