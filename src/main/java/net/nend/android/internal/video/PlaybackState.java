/*
 * Stages of video playback: preparing, playing, paused and completed.
 */
package net.nend.android.internal.video;

public enum PlaybackState {
    PREPARING,
    PLAYING,
    PAUSING,
    COMPLETED
}
