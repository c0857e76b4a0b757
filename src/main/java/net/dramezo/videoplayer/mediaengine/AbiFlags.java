/*
 * Reports whether the NEON library override is on; it always returns false.
 */
package net.dramezo.videoplayer.mediaengine;

class AbiFlags {
    public static boolean isOverrideEnabled() {
        return false;
    }
}
