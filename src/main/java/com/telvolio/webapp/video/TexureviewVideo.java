/*
 * Drives one MediaPlayer that draws into this view's SurfaceTexture. Callers use setUrl, then
 * setListener, which prepares the player asynchronously, and call start after onPrepared. The
 * surface goes to the player in setListener if the texture already exists, otherwise in
 * onSurfaceTextureAvailable once it does. While playing, progressTask reposts itself on the view
 * every second. stop removes that task and releases the player, so a new setUrl is needed before
 * it can play again.
 */
package com.telvolio.webapp.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video file on a TextureView and reports the seconds left every second.
 */
public class TexureviewVideo extends TextureView implements TextureView.SurfaceTextureListener {
    private static final int PROGRESS_INTERVAL = 1000;
    private MediaPlayer mediaPlayer;
    private VideoPlayerListener listener;
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Integer division truncates: a 5500 ms duration at position 1200 ms gives 4300 /
                // 1000 = 4 seconds left.
                int left = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
                // Clamped to 1 while playing, so that 0 comes only from the completion callback;
                // with 800 ms left, 0 becomes 1.
                if (listener != null) listener.onProgress(Math.max(left, 1));
                // Reposts only while playing, so after a pause the chain ends and start has to
                // post it again.
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public TexureviewVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setUrl(String path) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Prepares the player set by setUrl; a player that could not be set up reports initError.
     */
    public void setListener(final VideoPlayerListener listener) {
        this.listener = listener;
        if (mediaPlayer == null) {
            // The listener must not be null, because this call and the player callbacks below use
            // it without a check.
            listener.initError();
            return;
        }
        if (isAvailable()) mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
        mediaPlayer.setOnPreparedListener(listener::onPrepared);
        // Completion stops the progress chain first and then sends 0, so a listener's last
        // onProgress is 0, before onCompletion.
        mediaPlayer.setOnCompletionListener(mp -> {
            removeCallbacks(progressTask);
            listener.onProgress(0);
            listener.onCompletion(mp);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError(mp, what, extra);
            // Returning false lets MediaPlayer go on to call the completion listener after the
            // error.
            return false;
        });
        mediaPlayer.prepareAsync();
    }

    public void start() {
        if (mediaPlayer == null) return;
        mediaPlayer.start();
        // Queues the first progress report now; progressTask then reposts itself every
        // PROGRESS_INTERVAL ms while playing.
        post(progressTask);
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public void stop() {
        removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) mediaPlayer.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the texture itself once it is destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
