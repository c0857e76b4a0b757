/*
 * Stand-in for the app's native media engine, libmediaengine: the JNI library behind
 * net.dramezo.videoplayer.mediaengine.MediaEngineJNI, whose own demuxer and renderer are not part
 * of this project. This plain replacement hands the work to Debian's FFmpeg 5.1 (libavformat,
 * libavcodec, libswscale, libswresample, libavutil), and nfs:// and smb:// to nativefs.c (libnfs,
 * libsmbclient). Built by stubs/native/build.sh during the Maven build.
 *
 * Conventions, as the Java callers read them:
 * - open() gives a handle >= 0, -1 when the media can't be opened, -2 when no slot is free;
 *   close(-1) closes every open handle.
 * - stream types: 0 audio, 1 video, 3 subtitle, 2 anything else; codec types as Android mimes.
 * - timestamps of frames, getMaxPTS (the latest frame handed out) and getBufferedPTS (the latest
 *   packet read from the container, -1 before any) are microseconds from the start of the media;
 *   seekMsec, getDurationMsec and genThumbnail's offset are milliseconds, chapter starts
 *   microseconds.
 * - frames: only streams that were selected (setCurrent*StreamIndex) or asked for keep their
 *   packets. prepareNextESFrame gives the size of the next frame of a stream (0 none ready yet,
 *   -1 end of stream) and getPreparedESFrame copies it into the buffer at the given offset;
 *   getNextESFrame does both, putting a frame that exceeds the free space into the spill buffer.
 *   Audio selected with mode 0 (decode) comes out as 16-bit interleaved PCM with the stream's
 *   channels and rate; H.264/HEVC video selected with a mode other than 0 (MediaCodec) comes out
 *   in Annex B. bufferSomeFrames reads ahead until MAX_QUEUED_BYTES are queued and gives 0, or -1
 *   at the end of the input.
 * - setters keep their value; the surfaces (subtitle and software video) are not drawn on.
 * - genThumbnail writes a JPEG of the first frame at or after the offset and gives its length,
 *   or a negative value.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libavformat/avformat.h>
#include <libavutil/dovi_meta.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#include "nativefs.h"

#define MAX_ENGINES 8
#define MAX_QUEUED_BYTES (32 << 20)
#define MAX_READS_PER_FRAME 4096
#define IO_BUFFER 65536
#define THUMB_MAX_WIDTH 480

static JavaVM *jvm;

/* values of the global setters */
static float display_fps;
static int dca_core, gain_percent = 100, center_boost, drc, prebuffer_sec, low_quality_subs;
static int max_sample_rate, max_channel_mask, dolby_vision;

/* ---- input: a URL, an FFMpegDataStream or an nfs/smb file ---- */

typedef struct {
    jobject obj;                 /* global ref of the FFMpegDataStream */
    jmethodID read, seek, buffer, size, close;
    nfile *nf;
    AVIOContext *avio;
} Input;

static JNIEnv *jenv(void)
{
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    return env;
}

static int ds_read(void *opaque, uint8_t *buf, int size)
{
    Input *in = opaque;
    JNIEnv *env = jenv();
    jint n = (*env)->CallIntMethod(env, in->obj, in->read, size);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return AVERROR(EIO);
    }
    if (n <= 0) return n == 0 ? AVERROR_EOF : AVERROR(EIO);
    if (n > size) n = size;
    jobject b = (*env)->CallObjectMethod(env, in->obj, in->buffer);
    void *p = b ? (*env)->GetDirectBufferAddress(env, b) : NULL;
    if (p) {
        memcpy(buf, p, n);
    } else if (b) {
        /* a heap buffer: copy from its array */
        jclass bc = (*env)->GetObjectClass(env, b);
        jbyteArray arr = (*env)->CallObjectMethod(env, b, (*env)->GetMethodID(env, bc, "array", "()[B"));
        jint off = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
        if (arr) (*env)->GetByteArrayRegion(env, arr, off, n, (jbyte *) buf);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, bc);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        n = AVERROR(EIO);
    }
    (*env)->DeleteLocalRef(env, b);
    return n;
}

static int64_t ds_seek(void *opaque, int64_t offset, int whence)
{
    Input *in = opaque;
    JNIEnv *env = jenv();
    whence &= ~AVSEEK_FORCE;
    jlong r = whence == AVSEEK_SIZE ? (*env)->CallLongMethod(env, in->obj, in->size)
                                    : (*env)->CallLongMethod(env, in->obj, in->seek, (jlong) offset, (jint) whence);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return AVERROR(EIO);
    }
    return r < 0 ? AVERROR(EIO) : r;
}

static int nf_avio_read(void *opaque, uint8_t *buf, int size)
{
    int n = nf_read(opaque, buf, size);
    return n > 0 ? n : n == 0 ? AVERROR_EOF : AVERROR(EIO);
}

static int64_t nf_avio_seek(void *opaque, int64_t offset, int whence)
{
    whence &= ~AVSEEK_FORCE;
    if (whence == AVSEEK_SIZE) return nf_size(opaque);
    if (whence == SEEK_END) offset += nf_size(opaque);
    else if (whence != SEEK_SET) return AVERROR(EINVAL);
    int64_t r = nf_seek(opaque, offset);
    return r < 0 ? AVERROR(EIO) : r;
}

static void close_input(JNIEnv *env, AVFormatContext **fmt, Input *in)
{
    avformat_close_input(fmt);
    if (in->avio) {
        av_freep(&in->avio->buffer);
        avio_context_free(&in->avio);
    }
    if (in->obj) {
        (*env)->CallVoidMethod(env, in->obj, in->close);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, in->obj);
        in->obj = NULL;
    }
    nf_close(in->nf);
    in->nf = NULL;
}

/* Opens url (a path, file://, http(s)://, nfs:// or smb://), or reads through the data stream
 * when one is given. headers go to http(s) as extra request lines. */
static AVFormatContext *open_input(JNIEnv *env, const char *url, const char *headers, jobject stream,
                                   Input *in, AVIOInterruptCB cb)
{
    AVFormatContext *fmt = avformat_alloc_context();
    AVDictionary *opts = NULL;
    char *path = NULL;
    void *opaque = NULL;
    int (*readf)(void *, uint8_t *, int) = NULL;
    int64_t (*seekf)(void *, int64_t, int) = NULL;
    int err;

    memset(in, 0, sizeof *in);
    fmt->interrupt_callback = cb;
    if (stream) {
        jclass c = (*env)->GetObjectClass(env, stream);
        in->read = (*env)->GetMethodID(env, c, "readData", "(I)I");
        in->seek = (*env)->GetMethodID(env, c, "seek", "(JI)J");
        in->buffer = (*env)->GetMethodID(env, c, "getBuffer", "()Ljava/nio/ByteBuffer;");
        in->size = (*env)->GetMethodID(env, c, "size", "()J");
        in->close = (*env)->GetMethodID(env, c, "close", "()V");
        (*env)->DeleteLocalRef(env, c);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            avformat_free_context(fmt);
            return NULL;
        }
        in->obj = (*env)->NewGlobalRef(env, stream);
        opaque = in;
        readf = ds_read;
        seekf = ds_seek;
    } else if (has_prefix(url, "nfs://") || has_prefix(url, "smb://")) {
        if (!(in->nf = nf_open(url, &err))) {
            avformat_free_context(fmt);
            return NULL;
        }
        opaque = in->nf;
        readf = nf_avio_read;
        seekf = nf_avio_seek;
    }
    if (opaque) {
        uint8_t *buf = av_malloc(IO_BUFFER);
        in->avio = avio_alloc_context(buf, IO_BUFFER, 0, opaque, readf, NULL, seekf);
        fmt->pb = in->avio;
        fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
    } else if (has_prefix(url, "file://")) {
        size_t n = strlen(url + 7);
        path = av_malloc(n + 1);
        url_decode(path, url + 7, n, n + 1, 0);    /* a '+' in a file name stays */
        url = path;
    } else if (headers && headers[0] && (has_prefix(url, "http://") || has_prefix(url, "https://"))) {
        av_dict_set(&opts, "headers", headers, 0);
    }
    err = avformat_open_input(&fmt, url, NULL, &opts);
    av_dict_free(&opts);
    av_free(path);
    if (err < 0 || avformat_find_stream_info(fmt, NULL) < 0) {
        close_input(env, &fmt, in);
        return NULL;
    }
    return fmt;
}

/* ---- engines ---- */

typedef struct pktnode { AVPacket *pkt; struct pktnode *next; } pktnode;
typedef struct { pktnode *head, *tail; } pktqueue;

typedef struct {
    int refs, ready;
    volatile int interrupted;
    pthread_mutex_t lock;
    AVFormatContext *fmt;
    Input in;
    int nb;
    pktqueue *queues;
    char *active;
    int64_t queued_bytes, start;
    int eof;
    int video, video_mode, audio, audio_mode, subtitle;
    AVBSFContext *bsf;
    AVCodecContext *adec;
    SwrContext *swr;
    AVFrame *frame;
    AVPacket *pkt;
    uint8_t *prep;
    int prep_size, prep_cap, prep_stream, prep_key, has_prep;
    int64_t prep_pts, last_pts, max_pts, buffered_pts, sub_ts;
    int last_key, sub_size, sub_color;
} Engine;

static Engine *engines[MAX_ENGINES];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static int interrupt_cb(void *opaque) { return ((Engine *) opaque)->interrupted; }

static void queue_flush(Engine *e, int idx)
{
    pktnode *n = e->queues[idx].head;
    while (n) {
        pktnode *next = n->next;
        e->queued_bytes -= n->pkt->size;
        av_packet_free(&n->pkt);
        free(n);
        n = next;
    }
    e->queues[idx].head = e->queues[idx].tail = NULL;
}

static void queue_put(Engine *e, AVPacket *pkt)
{
    pktnode *n = malloc(sizeof *n);
    pktqueue *q = &e->queues[pkt->stream_index];
    n->pkt = pkt;
    n->next = NULL;
    if (q->tail) q->tail->next = n; else q->head = n;
    q->tail = n;
    e->queued_bytes += pkt->size;
}

static AVPacket *queue_get(Engine *e, int idx)
{
    pktnode *n = e->queues[idx].head;
    if (!n) return NULL;
    AVPacket *pkt = n->pkt;
    e->queues[idx].head = n->next;
    if (!n->next) e->queues[idx].tail = NULL;
    e->queued_bytes -= pkt->size;
    free(n);
    return pkt;
}

static void free_engine(JNIEnv *env, Engine *e)
{
    for (int i = 0; i < e->nb; i++) queue_flush(e, i);
    av_bsf_free(&e->bsf);
    avcodec_free_context(&e->adec);
    swr_free(&e->swr);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    close_input(env, &e->fmt, &e->in);
    free(e->queues);
    free(e->active);
    av_free(e->prep);
    pthread_mutex_destroy(&e->lock);
    free(e);
}

/* Takes a reference and the engine's lock; NULL for a closed or unknown handle. */
static Engine *get_engine(int h)
{
    Engine *e = NULL;
    pthread_mutex_lock(&table_lock);
    if (h >= 0 && h < MAX_ENGINES && engines[h] && engines[h]->ready) {
        e = engines[h];
        e->refs++;
    }
    pthread_mutex_unlock(&table_lock);
    if (e) pthread_mutex_lock(&e->lock);
    return e;
}

static void put_engine(JNIEnv *env, Engine *e)
{
    int last;
    pthread_mutex_unlock(&e->lock);
    pthread_mutex_lock(&table_lock);
    last = --e->refs == 0;
    pthread_mutex_unlock(&table_lock);
    if (last) free_engine(env, e);
}

static AVStream *stream_of(Engine *e, int idx) { return idx >= 0 && idx < e->nb ? e->fmt->streams[idx] : NULL; }

static int64_t to_us(Engine *e, AVStream *st, int64_t ts)
{
    if (ts == AV_NOPTS_VALUE) return e->last_pts;
    return av_rescale_q(ts, st->time_base, AV_TIME_BASE_Q) - e->start;
}

static int64_t packet_us(Engine *e, AVPacket *pkt)
{
    return to_us(e, e->fmt->streams[pkt->stream_index], pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts);
}

/* Reads one packet into the queue of its stream: 0, or -1 at the end of the input or when
 * interrupted. */
static int read_packet(Engine *e)
{
    int err = av_read_frame(e->fmt, e->pkt);
    if (err < 0) {
        if (err != AVERROR(EAGAIN)) e->eof = 1;
        return -1;
    }
    int idx = e->pkt->stream_index;
    if (idx >= e->nb || !e->active[idx]) {
        av_packet_unref(e->pkt);
        return 0;
    }
    int64_t us = packet_us(e, e->pkt);
    if (us > e->buffered_pts) e->buffered_pts = us;
    if (idx == e->video && e->bsf) {
        if (av_bsf_send_packet(e->bsf, e->pkt) < 0) {
            av_packet_unref(e->pkt);
            return 0;
        }
        for (;;) {
            AVPacket *out = av_packet_alloc();
            if (av_bsf_receive_packet(e->bsf, out) < 0) {
                av_packet_free(&out);
                break;
            }
            out->stream_index = idx;
            queue_put(e, out);
        }
    } else {
        AVPacket *out = av_packet_alloc();
        av_packet_move_ref(out, e->pkt);
        queue_put(e, out);
    }
    return 0;
}

static int prep_reserve(Engine *e, int size)
{
    if (size > e->prep_cap) {
        uint8_t *p = av_realloc(e->prep, size);
        if (!p) return -1;
        e->prep = p;
        e->prep_cap = size;
    }
    return 0;
}

/* Decodes one audio packet into the prepared buffer as s16 interleaved PCM; its byte count. */
static int decode_audio(Engine *e, AVPacket *pkt)
{
    int total = 0;
    int64_t pts = AV_NOPTS_VALUE;
    if (avcodec_send_packet(e->adec, pkt) < 0) return 0;
    while (avcodec_receive_frame(e->adec, e->frame) == 0) {
        AVFrame *f = e->frame;
        int ch = f->ch_layout.nb_channels;
        if (!e->swr) {
            if (swr_alloc_set_opts2(&e->swr, &f->ch_layout, AV_SAMPLE_FMT_S16, f->sample_rate,
                                    &f->ch_layout, f->format, f->sample_rate, 0, NULL) < 0
                    || swr_init(e->swr) < 0) {
                swr_free(&e->swr);
                av_frame_unref(f);
                return 0;
            }
        }
        int room = swr_get_out_samples(e->swr, f->nb_samples);
        if (prep_reserve(e, total + room * ch * 2) < 0) break;
        uint8_t *out = e->prep + total;
        int n = swr_convert(e->swr, &out, room, (const uint8_t **) f->extended_data, f->nb_samples);
        if (n > 0) total += n * ch * 2;
        if (pts == AV_NOPTS_VALUE) pts = f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : f->pts;
        av_frame_unref(f);
    }
    if (total > 0) {
        e->prep_pts = to_us(e, e->fmt->streams[pkt->stream_index], pts != AV_NOPTS_VALUE ? pts : pkt->pts);
        e->prep_key = 1;
    }
    return total;
}

/* Puts the next frame of stream idx into the prepared slot: its size, 0 when none is ready,
 * -1 at the end of the stream. */
static int next_frame(Engine *e, int idx)
{
    if (!stream_of(e, idx)) return -1;
    if (e->has_prep && e->prep_stream == idx) return e->prep_size;
    e->active[idx] = 1;
    for (int reads = 0;;) {
        AVPacket *pkt = queue_get(e, idx);
        if (pkt) {
            int n;
            if (idx == e->audio && e->adec) {
                n = decode_audio(e, pkt);
            } else if ((n = prep_reserve(e, pkt->size)) == 0) {
                memcpy(e->prep, pkt->data, pkt->size);
                n = pkt->size;
                e->prep_pts = packet_us(e, pkt);
                e->prep_key = (pkt->flags & AV_PKT_FLAG_KEY) || e->fmt->streams[idx]->codecpar->codec_type != AVMEDIA_TYPE_VIDEO;
            }
            av_packet_free(&pkt);
            if (n > 0) {
                e->has_prep = 1;
                e->prep_stream = idx;
                e->prep_size = n;
                return n;
            }
            continue;
        }
        if (e->eof) return -1;
        if (e->queued_bytes > MAX_QUEUED_BYTES || ++reads > MAX_READS_PER_FRAME) return 0;
        if (read_packet(e) < 0 && !e->eof) return 0;
    }
}

/* Hands the prepared frame out: copies up to cap bytes to dst. */
static int take_frame(Engine *e, uint8_t *dst, int cap)
{
    int n = e->prep_size < cap ? e->prep_size : cap;
    if (!e->has_prep || n < 0) return 0;
    memcpy(dst, e->prep, n);
    e->has_prep = 0;
    e->last_pts = e->prep_pts;
    e->last_key = e->prep_key;
    if (e->last_pts > e->max_pts) e->max_pts = e->last_pts;
    return n;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    jvm = vm;
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
    return JNI_VERSION_1_6;
}

JNI(jint, open)(JNIEnv *env, jclass cls, jstring jurl, jstring jopts, jobject stream)
{
    (void) cls;
    int h = -1;
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_ENGINES && h < 0; i++)
        if (!engines[i]) h = i;
    Engine *e = h >= 0 ? calloc(1, sizeof *e) : NULL;
    if (e) engines[h] = e;    /* reserved; not handed out before it is filled */
    pthread_mutex_unlock(&table_lock);
    if (!e) return -2;

    pthread_mutex_init(&e->lock, NULL);
    e->refs = 1;
    const char *url = jstr(env, jurl), *opts = jstr(env, jopts);
    AVIOInterruptCB cb = { interrupt_cb, e };
    pthread_mutex_lock(&e->lock);
    e->fmt = url ? open_input(env, url, opts, stream, &e->in, cb) : NULL;
    jstr_free(env, jurl, url);
    jstr_free(env, jopts, opts);
    if (!e->fmt) {
        pthread_mutex_lock(&table_lock);
        engines[h] = NULL;
        pthread_mutex_unlock(&table_lock);
        pthread_mutex_unlock(&e->lock);
        free_engine(env, e);
        return -1;
    }
    e->nb = e->fmt->nb_streams;
    e->queues = calloc(e->nb + 1, sizeof *e->queues);
    e->active = calloc(e->nb + 1, 1);
    e->start = e->fmt->start_time != AV_NOPTS_VALUE ? e->fmt->start_time : 0;
    e->video = e->audio = e->subtitle = -1;
    e->max_pts = e->buffered_pts = e->last_pts = -1;
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    pthread_mutex_unlock(&e->lock);
    pthread_mutex_lock(&table_lock);
    e->ready = 1;
    pthread_mutex_unlock(&table_lock);
    return h;
}

static void close_handle(JNIEnv *env, int h)
{
    Engine *e = NULL;
    pthread_mutex_lock(&table_lock);
    if (h >= 0 && h < MAX_ENGINES && (e = engines[h]) && e->ready) {
        engines[h] = NULL;
        e->interrupted = 1;
        e->refs++;
    }
    pthread_mutex_unlock(&table_lock);
    if (!e) return;
    pthread_mutex_lock(&e->lock);
    e->refs--;               /* the table's reference */
    put_engine(env, e);
}

JNI(void, close)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    if (h >= 0) close_handle(env, h);
    else for (int i = 0; i < MAX_ENGINES; i++) close_handle(env, i);
}

JNI(void, interruptAll)(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_ENGINES; i++)
        if (engines[i]) engines[i]->interrupted = 1;
    pthread_mutex_unlock(&table_lock);
}

/* ENGINE(h, fallback) opens a block with Engine *e locked, returning fallback for a bad handle. */
#define ENGINE(h, fallback) Engine *e = get_engine(h); if (!e) return fallback;
#define DONE(value) do { __typeof__(value) r_ = (value); put_engine(env, e); return r_; } while (0)
#define DONE_VOID() do { put_engine(env, e); return; } while (0)

JNI(jint, getNumberOfStreams)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, 0);
    DONE(e->nb);
}

JNI(jint, getStreamType)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, -1);
    AVStream *st = stream_of(e, idx);
    int t = !st ? -1 : st->codecpar->codec_type == AVMEDIA_TYPE_AUDIO ? 0
          : st->codecpar->codec_type == AVMEDIA_TYPE_VIDEO ? 1
          : st->codecpar->codec_type == AVMEDIA_TYPE_SUBTITLE ? 3 : 2;
    DONE(t);
}

static const char *mime_of(AVCodecParameters *p)
{
    switch (p->codec_id) {
    case AV_CODEC_ID_H264: return "video/avc";
    case AV_CODEC_ID_HEVC: return "video/hevc";
    case AV_CODEC_ID_AV1: return "video/av01";
    case AV_CODEC_ID_H263: return "video/3gpp";
    case AV_CODEC_ID_MPEG4: return "video/mp4v-es";
    case AV_CODEC_ID_MSMPEG4V1: case AV_CODEC_ID_MSMPEG4V2: case AV_CODEC_ID_MSMPEG4V3: return "video/mp4v-ms";
    case AV_CODEC_ID_MPEG1VIDEO: case AV_CODEC_ID_MPEG2VIDEO: return "video/mpeg2";
    case AV_CODEC_ID_WMV1: case AV_CODEC_ID_WMV2: case AV_CODEC_ID_WMV3: return "video/x-ms-wmv";
    case AV_CODEC_ID_VC1: return "video/wvc1";
    case AV_CODEC_ID_VP6: case AV_CODEC_ID_VP6F: case AV_CODEC_ID_VP6A: return "video/x-vnd.on2.vp6";
    case AV_CODEC_ID_VP8: return "video/x-vnd.on2.vp8";
    case AV_CODEC_ID_VP9: return "video/x-vnd.on2.vp9";
    case AV_CODEC_ID_MJPEG: return "video/mjpeg";
    case AV_CODEC_ID_RAWVIDEO: return "video/raw";
    case AV_CODEC_ID_AAC: case AV_CODEC_ID_AAC_LATM: return "audio/mp4a-latm";
    case AV_CODEC_ID_MP1: case AV_CODEC_ID_MP2: case AV_CODEC_ID_MP3: return "audio/mpeg";
    case AV_CODEC_ID_AMR_NB: return "audio/3gpp";
    case AV_CODEC_ID_AMR_WB: return "audio/amr-wb";
    case AV_CODEC_ID_VORBIS: return "audio/vorbis";
    case AV_CODEC_ID_OPUS: return "audio/opus";
    case AV_CODEC_ID_FLAC: return "audio/flac";
    case AV_CODEC_ID_WMAV1: case AV_CODEC_ID_WMAV2: case AV_CODEC_ID_WMAPRO: case AV_CODEC_ID_WMALOSSLESS: return "audio/x-ms-wma";
    case AV_CODEC_ID_ALAC: return "audio/alac";
    case AV_CODEC_ID_APE: return "audio/ape";
    case AV_CODEC_ID_DSD_LSBF: case AV_CODEC_ID_DSD_MSBF: case AV_CODEC_ID_DSD_LSBF_PLANAR: case AV_CODEC_ID_DSD_MSBF_PLANAR: return "audio/dsd";
    case AV_CODEC_ID_WAVPACK: return "audio/x-wavpack";
    case AV_CODEC_ID_AC3: return "audio/ac3";
    case AV_CODEC_ID_EAC3: return "audio/eac3";
    case AV_CODEC_ID_TRUEHD: return "audio/true-hd";
    case AV_CODEC_ID_DTS:
        return p->profile == FF_PROFILE_DTS_HD_MA || p->profile == FF_PROFILE_DTS_HD_HRA ? "audio/vnd.dts.hd" : "audio/vnd.dts";
    case AV_CODEC_ID_QCELP: return "audio/qcelp";
    case AV_CODEC_ID_SUBRIP: case AV_CODEC_ID_SRT: case AV_CODEC_ID_TEXT: return "application/x-subrip";
    case AV_CODEC_ID_ASS: return "application/x-ass";
    case AV_CODEC_ID_SSA: return "application/x-ssa";
    case AV_CODEC_ID_MOV_TEXT: return "application/x-mov-text";
    case AV_CODEC_ID_WEBVTT: return "text/vtt";
    case AV_CODEC_ID_DVB_SUBTITLE: return "image/vnd.dvb.subtitle";
    case AV_CODEC_ID_DVD_SUBTITLE: return "image/vnd.dvd.subtitle";
    case AV_CODEC_ID_HDMV_PGS_SUBTITLE: return "image/x-pgs";
    case AV_CODEC_ID_EIA_608: return "application/cea-608";
    default:
        if (p->codec_id >= AV_CODEC_ID_FIRST_AUDIO && p->codec_id < AV_CODEC_ID_ADPCM_IMA_QT) return "audio/raw";
        return p->codec_type == AVMEDIA_TYPE_VIDEO ? "video/unknown"
             : p->codec_type == AVMEDIA_TYPE_AUDIO ? "audio/unknown" : "application/octet-stream";
    }
}

JNI(jstring, getCodecMimeType)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, NULL);
    AVStream *st = stream_of(e, idx);
    DONE(st ? (*env)->NewStringUTF(env, mime_of(st->codecpar)) : NULL);
}

/* RFC 6381 codecs string for H.264 (from avcC) and Dolby Vision; "" otherwise. */
JNI(jstring, getCodecCodecs)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, NULL);
    char s[32] = "";
    AVStream *st = stream_of(e, idx);
    if (st) {
        AVCodecParameters *p = st->codecpar;
        size_t size = 0;
        const AVDOVIDecoderConfigurationRecord *dv =
            (const void *) av_stream_get_side_data(st, AV_PKT_DATA_DOVI_CONF, &size);
        if (dv && size >= sizeof *dv)
            snprintf(s, sizeof s, "%s.%02d.%02d", p->codec_id == AV_CODEC_ID_AV1 ? "dav1" : "dvhe", dv->dv_profile, dv->dv_level);
        else if (p->codec_id == AV_CODEC_ID_H264 && p->extradata_size >= 4 && p->extradata[0] == 1)
            snprintf(s, sizeof s, "avc1.%02x%02x%02x", p->extradata[1], p->extradata[2], p->extradata[3]);
    }
    DONE((*env)->NewStringUTF(env, s));
}

JNI(jint, getStreamExtradata)(JNIEnv *env, jclass cls, jint h, jint idx, jobject buf, jint maxLen)
{
    (void) cls;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    uint8_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    int n = 0;
    if (st && dst) {
        jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
        if (maxLen > 0 && maxLen < cap) cap = maxLen;   /* 0: the whole buffer */
        n = st->codecpar->extradata_size;
        if (n > cap) n = (int) cap;
        memcpy(dst, st->codecpar->extradata, n);
    }
    DONE(n);
}

JNI(jbyteArray, getStreamMetaItem)(JNIEnv *env, jclass cls, jint h, jint idx, jstring jkey)
{
    (void) cls;
    ENGINE(h, NULL);
    AVStream *st = stream_of(e, idx);
    AVDictionary *d = idx == -1 ? e->fmt->metadata : st ? st->metadata : NULL;
    const char *key = jstr(env, jkey);
    AVDictionaryEntry *t = d && key ? av_dict_get(d, key, NULL, 0) : NULL;
    jstr_free(env, jkey, key);
    jbyteArray r = NULL;
    if (t) {
        jsize n = (jsize) strlen(t->value);
        r = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) t->value);
    }
    DONE(r);
}

JNI(jint, getDurationMsec)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, 0);
    DONE((jint) (e->fmt->duration != AV_NOPTS_VALUE ? e->fmt->duration / 1000 : 0));
}

JNI(jboolean, isStreamForced)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, JNI_FALSE);
    AVStream *st = stream_of(e, idx);
    DONE((jboolean) (st && (st->disposition & AV_DISPOSITION_FORCED)));
}

JNI(jboolean, isStreamDefault)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, JNI_FALSE);
    AVStream *st = stream_of(e, idx);
    DONE((jboolean) (st && (st->disposition & AV_DISPOSITION_DEFAULT)));
}

JNI(jfloat, getVideoAspect)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    float a = 0;
    if (st && st->codecpar->height > 0) {
        AVRational sar = av_guess_sample_aspect_ratio(e->fmt, st, NULL);
        a = (float) st->codecpar->width / st->codecpar->height;
        if (sar.num > 0 && sar.den > 0) a *= (float) av_q2d(sar);
    }
    DONE(a);
}

JNI(jboolean, getIsVideoHdr)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, JNI_FALSE);
    AVStream *st = stream_of(e, idx);
    int hdr = st && (st->codecpar->color_trc == AVCOL_TRC_SMPTE2084 || st->codecpar->color_trc == AVCOL_TRC_ARIB_STD_B67
                     || av_stream_get_side_data(st, AV_PKT_DATA_DOVI_CONF, NULL));
    DONE((jboolean) hdr);
}

JNI(jint, getVideoWidth)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    DONE(st ? st->codecpar->width : 0);
}

JNI(jint, getVideoHeight)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    DONE(st ? st->codecpar->height : 0);
}

JNI(jfloat, getVideoFramerate)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    float fps = 0;
    if (st) fps = (float) av_q2d(st->avg_frame_rate.num > 0 ? st->avg_frame_rate : st->r_frame_rate);
    DONE(fps);
}

JNI(jint, getAudioChannels)(JNIEnv *env, jclass cls, jint h, jint idx, jboolean downmix)
{
    (void) cls; (void) downmix;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    DONE(st ? st->codecpar->ch_layout.nb_channels : 0);
}

JNI(jint, getAudioSampleRate)(JNIEnv *env, jclass cls, jint h, jint idx, jint mode)
{
    (void) cls; (void) mode;
    ENGINE(h, 0);
    AVStream *st = stream_of(e, idx);
    DONE(st ? st->codecpar->sample_rate : 0);
}

JNI(jstring, getAudioLayoutName)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, NULL);
    AVStream *st = stream_of(e, idx);
    char s[64] = "";
    if (st) av_channel_layout_describe(&st->codecpar->ch_layout, s, sizeof s);
    DONE((*env)->NewStringUTF(env, s));
}

JNI(jstring, getContainerType)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, (*env)->NewStringUTF(env, ""));
    DONE((*env)->NewStringUTF(env, e->fmt->iformat->name));
}

JNI(jboolean, isContainerSeekable)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, JNI_FALSE);
    DONE((jboolean) (e->fmt->pb && (e->fmt->pb->seekable & AVIO_SEEKABLE_NORMAL) && e->fmt->duration > 0));
}

JNI(jint, getChapterCount)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, 0);
    DONE((jint) e->fmt->nb_chapters);
}

JNI(jlong, getChapterStartTimeUsec)(JNIEnv *env, jclass cls, jint h, jint i)
{
    (void) cls;
    ENGINE(h, 0);
    jlong t = 0;
    if (i >= 0 && i < (int) e->fmt->nb_chapters) {
        AVChapter *c = e->fmt->chapters[i];
        t = av_rescale_q(c->start, c->time_base, AV_TIME_BASE_Q) - e->start;
    }
    DONE(t);
}

JNI(jstring, getChapterTitle)(JNIEnv *env, jclass cls, jint h, jint i)
{
    (void) cls;
    ENGINE(h, NULL);
    AVDictionaryEntry *t = i >= 0 && i < (int) e->fmt->nb_chapters
                         ? av_dict_get(e->fmt->chapters[i]->metadata, "title", NULL, 0) : NULL;
    DONE(t ? (*env)->NewStringUTF(env, t->value) : NULL);
}

/* ---- stream selection ---- */

static void select_stream(Engine *e, int *cur, int idx)
{
    if (*cur >= 0 && *cur != idx) {
        queue_flush(e, *cur);
        e->active[*cur] = 0;
        if (e->has_prep && e->prep_stream == *cur) e->has_prep = 0;
    }
    *cur = stream_of(e, idx) ? idx : -1;
    if (*cur >= 0) e->active[*cur] = 1;
}

JNI(void, setCurrentVideoStreamIndex)(JNIEnv *env, jclass cls, jint h, jint idx, jint mode)
{
    (void) cls;
    ENGINE(h, );
    select_stream(e, &e->video, idx);
    e->video_mode = mode;
    av_bsf_free(&e->bsf);
    AVStream *st = stream_of(e, e->video);
    AVCodecParameters *p = st ? st->codecpar : NULL;
    /* MediaCodec takes H.264/HEVC in Annex B with the parameter sets in band */
    if (p && mode != 0 && (p->codec_id == AV_CODEC_ID_H264 || p->codec_id == AV_CODEC_ID_HEVC)
            && p->extradata_size > 0 && p->extradata[0] == 1) {
        const AVBitStreamFilter *f = av_bsf_get_by_name(p->codec_id == AV_CODEC_ID_H264 ? "h264_mp4toannexb" : "hevc_mp4toannexb");
        if (f && av_bsf_alloc(f, &e->bsf) == 0) {
            avcodec_parameters_copy(e->bsf->par_in, p);
            e->bsf->time_base_in = st->time_base;
            if (av_bsf_init(e->bsf) < 0) av_bsf_free(&e->bsf);
        }
    }
    DONE_VOID();
}

JNI(void, setCurrentAudioStreamIndex)(JNIEnv *env, jclass cls, jint h, jint idx, jint mode)
{
    (void) cls;
    ENGINE(h, );
    select_stream(e, &e->audio, idx);
    e->audio_mode = mode;
    avcodec_free_context(&e->adec);
    swr_free(&e->swr);
    AVStream *st = stream_of(e, e->audio);
    if (st && mode == 0) {
        const AVCodec *c = avcodec_find_decoder(st->codecpar->codec_id);
        e->adec = c ? avcodec_alloc_context3(c) : NULL;
        if (e->adec) {
            avcodec_parameters_to_context(e->adec, st->codecpar);
            e->adec->pkt_timebase = st->time_base;
            if (avcodec_open2(e->adec, c, NULL) < 0) avcodec_free_context(&e->adec);
        }
    }
    DONE_VOID();
}

JNI(void, setCurrentSubtitleStreamIndex)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, );
    e->subtitle = stream_of(e, idx) ? idx : -1;
    DONE_VOID();
}

/* ---- frames ---- */

JNI(jint, prepareNextESFrame)(JNIEnv *env, jclass cls, jint h, jint idx)
{
    (void) cls;
    ENGINE(h, -1);
    DONE(next_frame(e, idx));
}

JNI(jint, getPreparedESFrame)(JNIEnv *env, jclass cls, jint h, jobject buf, jint offset)
{
    (void) cls;
    ENGINE(h, 0);
    uint8_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    int n = dst && offset >= 0 && offset <= cap ? take_frame(e, dst + offset, (int) (cap - offset)) : 0;
    DONE(n);
}

JNI(jint, getNextESFrame)(JNIEnv *env, jclass cls, jint h, jint idx, jobject dst, jobject spill, jint pos, jint freeSpace)
{
    (void) cls;
    ENGINE(h, -1);
    int n = next_frame(e, idx);
    if (n > 0) {
        uint8_t *d = dst ? (*env)->GetDirectBufferAddress(env, dst) : NULL;
        uint8_t *s = spill ? (*env)->GetDirectBufferAddress(env, spill) : NULL;
        jlong dcap = dst ? (*env)->GetDirectBufferCapacity(env, dst) : 0;
        jlong scap = spill ? (*env)->GetDirectBufferCapacity(env, spill) : 0;
        if (d && n <= freeSpace && pos + (jlong) n <= dcap) take_frame(e, d + pos, n);
        else if (s) take_frame(e, s, (int) (n < scap ? n : scap));
        else if (d && pos < dcap) take_frame(e, d + pos, (int) (dcap - pos));
    }
    DONE(n);
}

JNI(jboolean, getLastESFrameIsKeyframe)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, JNI_FALSE);
    DONE((jboolean) (e->last_key != 0));
}

JNI(jlong, getLastESFramePTS)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, -1);
    DONE((jlong) e->last_pts);
}

JNI(jlong, getMaxPTS)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, -1);
    DONE((jlong) e->max_pts);
}

JNI(jlong, getBufferedPTS)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, -1);
    DONE((jlong) e->buffered_pts);
}

JNI(jint, bufferSomeFrames)(JNIEnv *env, jclass cls, jint h)
{
    (void) cls;
    ENGINE(h, -1);
    int any = 0;
    for (int i = 0; i < e->nb; i++) any |= e->active[i];
    while (any && !e->eof && e->queued_bytes < MAX_QUEUED_BYTES)
        if (read_packet(e) < 0) break;
    DONE(e->eof ? -1 : 0);
}

JNI(void, seekMsec)(JNIEnv *env, jclass cls, jint h, jlong ms)
{
    (void) cls;
    ENGINE(h, );
    int64_t ts = ms * 1000 + e->start;
    avformat_seek_file(e->fmt, -1, INT64_MIN, ts, ts, 0);
    for (int i = 0; i < e->nb; i++) queue_flush(e, i);
    e->eof = 0;
    e->has_prep = 0;
    if (e->adec) avcodec_flush_buffers(e->adec);
    if (e->bsf) av_bsf_flush(e->bsf);
    e->max_pts = e->buffered_pts = e->last_pts = ms * 1000;
    DONE_VOID();
}

/* Software video: drops the video frames due by ptsHint (us) and gives the pts of the last one,
 * the frame that would be shown, or -1. */
JNI(jlong, sfPickESFrame)(JNIEnv *env, jclass cls, jint h, jlong ptsHint)
{
    (void) cls;
    ENGINE(h, -1);
    jlong picked = -1;
    for (int reads = 0; e->video >= 0 && reads < MAX_READS_PER_FRAME; reads++) {
        pktnode *n = e->queues[e->video].head;
        if (!n) {
            if (e->eof || e->queued_bytes > MAX_QUEUED_BYTES || read_packet(e) < 0) break;
            continue;
        }
        int64_t pts = packet_us(e, n->pkt);
        if (pts > ptsHint) break;
        AVPacket *pkt = queue_get(e, e->video);
        av_packet_free(&pkt);
        picked = e->last_pts = pts;
        if (pts > e->max_pts) e->max_pts = pts;
    }
    DONE(picked);
}

/* ---- setters ---- */

JNI(void, updateSubtitleTimestamp)(JNIEnv *env, jclass cls, jint h, jlong ts)
{
    (void) cls;
    ENGINE(h, );
    e->sub_ts = ts;
    DONE_VOID();
}

JNI(void, setSubtitleSizeColor)(JNIEnv *env, jclass cls, jint h, jint size, jint color)
{
    (void) cls;
    ENGINE(h, );
    e->sub_size = size;
    e->sub_color = color;
    DONE_VOID();
}

JNI(void, setSubtitleSurface)(JNIEnv *env, jclass cls, jint h, jobject surface) { (void) env; (void) cls; (void) h; (void) surface; }
JNI(void, setSfSurface)(JNIEnv *env, jclass cls, jint h, jobject surface) { (void) env; (void) cls; (void) h; (void) surface; }
JNI(void, setDisplayFramerate)(JNIEnv *env, jclass cls, jfloat fps) { (void) env; (void) cls; display_fps = fps; }
JNI(void, setExtractDCACore)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; dca_core = b; }
JNI(void, setPreBufferSize)(JNIEnv *env, jclass cls, jint sec) { (void) env; (void) cls; prebuffer_sec = sec; }
JNI(void, setLowQualitySubtitles)(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; low_quality_subs = b; }
JNI(void, setHasDolbyVision)(JNIEnv *env, jclass cls, jint mode) { (void) env; (void) cls; dolby_vision = mode; }

/* The callers pass the gain percent, the centre boost and the DRC switch. */
JNI(void, setAudioGainPercent)(JNIEnv *env, jclass cls, jint percent, jboolean boost, jboolean compress)
{
    (void) env; (void) cls;
    gain_percent = percent;
    center_boost = boost;
    drc = compress;
}

/* The callers pass the highest sample rate and the channel mask of the audio output. */
JNI(void, setMaxAudioCapabilities)(JNIEnv *env, jclass cls, jint rate, jint channelMask)
{
    (void) env; (void) cls;
    max_sample_rate = rate;
    max_channel_mask = channelMask;
}

/* ---- thumbnails ---- */

static int no_interrupt(void *opaque) { (void) opaque; return 0; }

static int encode_jpeg(AVFrame *src, uint8_t *dst, jlong cap)
{
    int w = src->width, h = src->height, n = -1;
    if (w > THUMB_MAX_WIDTH) {
        h = (int) ((int64_t) h * THUMB_MAX_WIDTH / w);
        w = THUMB_MAX_WIDTH;
    }
    w &= ~1;
    h &= ~1;
    if (w <= 0 || h <= 0) return -1;
    const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = c ? avcodec_alloc_context3(c) : NULL;
    AVFrame *out = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    struct SwsContext *sws = sws_getContext(src->width, src->height, src->format, w, h, AV_PIX_FMT_YUVJ420P,
                                            SWS_BICUBIC, NULL, NULL, NULL);
    if (!enc || !sws) goto end;
    enc->width = w;
    enc->height = h;
    enc->pix_fmt = AV_PIX_FMT_YUVJ420P;
    enc->time_base = (AVRational) { 1, 25 };
    enc->flags |= AV_CODEC_FLAG_QSCALE;
    enc->global_quality = FF_QP2LAMBDA * 4;
    if (avcodec_open2(enc, c, NULL) < 0) goto end;
    out->width = w;
    out->height = h;
    out->format = AV_PIX_FMT_YUVJ420P;
    out->quality = enc->global_quality;
    if (av_frame_get_buffer(out, 0) < 0) goto end;
    sws_scale(sws, (const uint8_t *const *) src->data, src->linesize, 0, src->height, out->data, out->linesize);
    if (avcodec_send_frame(enc, out) < 0 || avcodec_send_frame(enc, NULL) < 0) goto end;
    if (avcodec_receive_packet(enc, pkt) == 0 && pkt->size <= cap) {
        memcpy(dst, pkt->data, pkt->size);
        n = pkt->size;
    }
end:
    sws_freeContext(sws);
    av_packet_free(&pkt);
    av_frame_free(&out);
    avcodec_free_context(&enc);
    return n;
}

JNI(jint, genThumbnail)(JNIEnv *env, jclass cls, jstring jurl, jobject stream, jobject buf, jlong offsetMs)
{
    (void) cls;
    uint8_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    const char *url = jstr(env, jurl);
    Input in;
    AVIOInterruptCB cb = { no_interrupt, NULL };
    AVFormatContext *fmt = dst && url ? open_input(env, url, NULL, stream, &in, cb) : NULL;
    jstr_free(env, jurl, url);
    if (!fmt) return -1;

    int n = -1;
    const AVCodec *c = NULL;
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int vi = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &c, 0);
    if (vi < 0 || !(dec = avcodec_alloc_context3(c))) goto end;
    avcodec_parameters_to_context(dec, fmt->streams[vi]->codecpar);
    dec->pkt_timebase = fmt->streams[vi]->time_base;
    dec->thread_count = 1;
    if (avcodec_open2(dec, c, NULL) < 0) goto end;
    int64_t start = fmt->start_time != AV_NOPTS_VALUE ? fmt->start_time : 0;
    int64_t target = av_rescale_q(offsetMs > 0 ? offsetMs * 1000 + start : 0, AV_TIME_BASE_Q, fmt->streams[vi]->time_base);
    if (offsetMs > 0) avformat_seek_file(fmt, -1, INT64_MIN, offsetMs * 1000 + start, offsetMs * 1000 + start, 0);
    int done = 0, draining = 0;
    for (int packets = 0; !done && packets < 2000; packets++) {
        if (!draining) {
            if (av_read_frame(fmt, pkt) < 0) {
                draining = 1;
                avcodec_send_packet(dec, NULL);
            } else if (pkt->stream_index != vi) {
                av_packet_unref(pkt);
                continue;
            } else {
                avcodec_send_packet(dec, pkt);
                av_packet_unref(pkt);
            }
        }
        int got = 0;
        while (!done && avcodec_receive_frame(dec, frame) == 0) {
            got = 1;
            if (frame->best_effort_timestamp == AV_NOPTS_VALUE || frame->best_effort_timestamp >= target || draining) {
                n = encode_jpeg(frame, dst, cap);
                done = 1;
            }
            av_frame_unref(frame);
        }
        if (draining && !got) break;
    }
end:
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    close_input(env, &fmt, &in);
    return n;
}
