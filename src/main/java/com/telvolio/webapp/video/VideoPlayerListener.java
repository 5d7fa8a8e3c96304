/*
 * Callbacks that TexureviewVideo makes from its MediaPlayer's events; onProgress gives whole
 * seconds left, never less than 1 while playing.
 */
package com.telvolio.webapp.video;

import android.media.MediaPlayer;

public interface VideoPlayerListener {
    void onPrepared(MediaPlayer mp);

    /** @param progress the seconds left to play, 0 at the end */
    void onProgress(int progress);

    void onCompletion(MediaPlayer mp);

    void onError(MediaPlayer mp, int what, int extra);

    /** The player could not be set up for the file. */
    void initError();
}
