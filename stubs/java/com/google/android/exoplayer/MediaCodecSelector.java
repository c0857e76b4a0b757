package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecSelector (see ExoPlayer): which decoder a MediaCodec
 * renderer uses. The stand-in renderers decode nothing, so there is only the default.
 */
public interface MediaCodecSelector {
    /**
     * Declares no methods, unlike the library's interface, which answers decoder lookups.
     */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
