/*
 * Stand-in for the native media engine (libmediaengine), see mediaengine.c: the file and folder
 * layer for nfs:// (libnfs) and smb:// (libsmbclient, SMB2 and later) that open() and the
 * *NativeFile / *NativeFSDirectory calls share, and the helpers both C files use.
 */
#ifndef NATIVEFS_H
#define NATIVEFS_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <string.h>
#include <strings.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_net_dramezo_videoplayer_mediaengine_MediaEngineJNI_##name

static inline int has_prefix(const char *s, const char *p) { return strncasecmp(s, p, strlen(p)) == 0; }
static inline const char *jstr(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static inline void jstr_free(JNIEnv *env, jstring s, const char *c) { if (c) (*env)->ReleaseStringUTFChars(env, s, c); }

/* Decodes the %XX escapes of the first len chars of src into dst, which holds cap bytes with the
 * closing NUL; '+' becomes a space when plus_is_space is set (query values), else stays. */
void url_decode(char *dst, const char *src, size_t len, size_t cap, int plus_is_space);

typedef struct nfile nfile;
typedef struct ndir ndir;

/* Opens an nfs:// or smb:// file; smb:// URLs may carry d, u, p (and v) in the query as
 * SmbFileSystem.buildUrl writes them. NULL on failure with *err set to a negative errno. */
nfile *nf_open(const char *url, int *err);
int nf_read(nfile *f, uint8_t *buf, int len);          /* bytes, 0 at the end, <0 error */
int64_t nf_seek(nfile *f, int64_t pos);                /* new position or <0 */
int64_t nf_size(nfile *f);
void nf_close(nfile *f);

/* Opens a folder for listing; user, password and domain are used for smb:// only. */
ndir *nd_open(const char *url, const char *user, const char *pass, const char *domain, int *err);
/* Next entry other than . and ..; 0 at the end. */
int nd_next(ndir *d, const char **name, int *isdir, int64_t *size, int64_t *mtime_ms);
void nd_close(ndir *d);

#endif
