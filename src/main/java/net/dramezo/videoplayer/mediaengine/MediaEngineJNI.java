/*
 * Declares the Java side of a native media engine and loads its native libraries when the class is
 * first initialized. Most methods take an int instance handle, the kind of value open returns and
 * close accepts. Methods without a handle set engine-wide options such as display frame rate,
 * audio gain or pre-buffer size. getStreamMetaItemString is the only method with Java code; it
 * turns a metadata item from bytes into a string. Native files and native file system directories
 * use their own int handles, and genThumbnail works from a URL and a data stream rather than an
 * instance handle.
 */
package net.dramezo.videoplayer.mediaengine;

import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * JNI bindings of the native media engine.
 *
 */
public class MediaEngineJNI {
    public static native int getNumberOfStreams(int hInstance);
    public static native int getStreamType(int hInstance, int index);
    public static native int getStreamExtradata(int hInstance, int index, ByteBuffer dstBuffer, int maxLen);
    public static native byte[] getStreamMetaItem(int hInstance, int index, String key);
    // Returns the metadata item decoded as UTF-8, or null when missing or undecodable
    static public String getStreamMetaItemString(int hInstance, int index, String key) {
        // The native call returns the raw bytes, and null is passed straight through as a missing
        // item.
        final byte[] itemBytes = getStreamMetaItem(hInstance, index, key);
        if (itemBytes == null) {
            return null;
        }
        try {
            // Any decoding exception also maps to null, so callers cannot tell a bad item from an
            // absent one.
            return new String(itemBytes, "UTF-8");
        }
        catch (Exception e) {
            return null;
        }
    }
    public static native int getDurationMsec(int hInstance);
    public static native void setCurrentVideoStreamIndex(int hInstance, int streamIndex, int mode);
    public static native void setCurrentAudioStreamIndex(int hInstance, int streamIndex, int mode);
    public static native void setCurrentSubtitleStreamIndex(int hInstance, int streamIndex);
    public static native boolean isStreamForced(int hInstance, int streamIndex);
    public static native boolean isStreamDefault(int hInstance, int streamIndex);
    public static native float getVideoAspect(int hInstance, int streamIndex);
    public static native void setHasDolbyVision(int mode);
    public static native boolean getIsVideoHdr(int hInstance, int streamIndex);
    public static native int getVideoWidth(int hInstance, int streamIndex);
    public static native int getVideoHeight(int hInstance, int streamIndex);
    public static native float getVideoFramerate(int hInstance, int streamIndex);
    public static native int getAudioChannels(int hInstance, int streamIndex, boolean downmix);
    public static native int getAudioSampleRate(int hInstance, int streamIndex, int mode);
    public static native String getAudioLayoutName(int hInstance, int streamIndex);
    public static native void setDisplayFramerate(float fps);
    public static native void setExtractDCACore(boolean dcaCore);
    public static native void setAudioGainPercent(int percent, boolean centerBoost, boolean drc);
    public static native void setPreBufferSize(int durationSec);
    public static native void setLowQualitySubtitles(boolean halfRes);
    public static native void setMaxAudioCapabilities(int maxSampleRate, int channelMask);
    public static native String getCodecMimeType(int hInstance, int streamIndex);
    public static native String getCodecCodecs(int hInstance, int streamIndex);
    public static native void setSubtitleSizeColor(int hInstance, int subtitleSize, int subtitleColor);
    /**
     * The data stream is passed as a plain Object alongside the URL and a header string.
     */
    public static native int open(String url, String headers, Object dataStream);
    public static native void close(int hInstance);
    public static native int getPreparedESFrame(int hInstance, ByteBuffer dstBuffer, int offset);
    public static native boolean getLastESFrameIsKeyframe(int hInstance);
    public static native long getLastESFramePTS(int hInstance);
    public static native long getMaxPTS(int hInstance);
    public static native long getBufferedPTS(int hInstance);
    public static native int prepareNextESFrame(int hInstance, int streamIndex);
    public static native int getNextESFrame(int hInstance, int streamIndex, ByteBuffer dstBuffer, ByteBuffer spillBuffer,
                                            int offset, int freeSpace);
    public static native boolean isContainerSeekable(int hInstance);
    public static native void seekMsec(int hInstance, long seekTarget);
    public static native long sfPickESFrame(int hInstance, long ptsHint);
    public static native void updateSubtitleTimestamp(int hInstance, long timestamp);
    public static native void setSubtitleSurface(int hInstance, Surface holderSurface);
    public static native void setSfSurface(int hInstance, Surface holderSurface);
    public static native void interruptAll();
    public static native int bufferSomeFrames(int hInstance);
    public static native String getContainerType(int hInstance);
    public static native int getChapterCount(int hInstance);
    public static native long getChapterStartTimeUsec(int hInstance, int chapterIndex);
    public static native String getChapterTitle(int hInstance, int chapterIndex);
    /**
     * Takes a source URL and data stream directly instead of an open instance handle, and fills
     * the given buffer.
     */
    public static native int genThumbnail(String srcUrl, Object dataStream,
                                          ByteBuffer gtvBuffer, long seekTargetMsec);
    /**
     * Native file calls use a fileHandle of their own, separate from the engine instance handles.
     */
    public static native int openNativeFile(String url);
    public static native int readNativeFile(int fileHandle, ByteBuffer dstBuffer, int len);
    public static native long seekNativeFile(int fileHandle, long pos);
    public static native long sizeNativeFile(int fileHandle);
    public static native void closeNativeFile(int fileHandle);
    /**
     * Directory listing uses an int id that is passed to nextItemNativeFSDirectory and
     * closeNativeFSDirectory.
     */
    public static native int openNativeFSDirectory(String url, String username, String password, String domain);
    public static native String nextItemNativeFSDirectory(int id);
    public static native void closeNativeFSDirectory(int id);

    /**
     * Runs once, at class initialization and before any native method here can run, so a library
     * that fails to load fails on first use of this class.
     */
    static
    {
        // NEON builds of the libraries are used on armeabi-v7a or when the override is set
        final String archAbi = Build.SUPPORTED_ABIS[0];
        // isOverrideEnabled always returns false, so in practice the ABI alone decides.
        if (archAbi.equals("armeabi-v7a") || AbiFlags.isOverrideEnabled()) {
            System.loadLibrary("avutil_neon");
            System.loadLibrary("swresample_neon");
            System.loadLibrary("avformat_neon");
            System.loadLibrary("avcodec_neon");
            System.loadLibrary("swscale_neon");
        }
        else {
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("avformat");
            System.loadLibrary("avcodec");
            System.loadLibrary("swscale");
        }
        // The engine library is loaded after all five codec libraries, whichever set was chosen.
        System.loadLibrary("mediaengine");
    }
}
