/*
 * Plays either the device's default ringtone or a named raw audio resource from a started service,
 * controlled by start intents and by AudioEventMode operators posted on EventBus. onStartCommand
 * releases any earlier player, reads the isSystem and isLooping extras, builds a MediaPlayer and
 * then calls handleAudioEvent with operator "1" directly, so start requests and bus events share
 * one play path. Operator "1" requests audio focus and starts or resumes playback, "2" pauses and
 * "3" stops and ends the service. The paused flag is shared with onAudioFocusChange, so a focus
 * regain resumes only what this service paused. For raw resources with looping on, onCompletion
 * moves through the playlist and posts "1" again.
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.telvolio.webapp.modes.AudioEventMode;
import com.telvolio.webapp.utils.ResourceUtils;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AudioPlayService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Raw resource id resolved from currentName; a fresh player is built from it on every play of
     * a non-system sound.
     */
    private int resourceId;
    private boolean systemSound;
    /**
     * For the ringtone this is passed to MediaPlayer.setLooping; for raw resources it means
     * advance to the next playlist entry on completion.
     */
    private boolean looping;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Uri ringtoneUri;
    /**
     * Set only after this service pauses a playing player, so a later play request or focus gain
     * calls start() on the same player instead of rebuilding it.
     */
    private boolean paused;
    /**
     * Read only on the raw-resource looping path in onCompletion.
     */
    private List<String> playlist;
    /**
     * Its index in playlist decides which name plays next.
     */
    private String currentName;

    public AudioPlayService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registering here lets handleAudioEvent receive AudioEventMode posts for the service's
        // whole lifetime; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of the sticky service; there is nothing to
        // play, so the current state is kept.
        if(intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        // Clearing paused together with the release keeps the "1" branch below from calling
        // start() on the new player through the resume shortcut.
        if(mediaPlayer != null) {
            mediaPlayer.release();
            paused = false;
        }
        systemSound = intent.getBooleanExtra("isSystem", false);
        looping = intent.getBooleanExtra("isLooping", false);
        if(systemSound){
            try {
                // The ringtone player only gets its data source here; prepare() is called later in
                // the "1" branch of handleAudioEvent.
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            } catch (IOException e) {
                e.printStackTrace();
                // If the data source cannot be set, the service stops and returns START_NOT_STICKY
                // so the system does not restart it.
                this.stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            currentName = intent.getStringExtra("rawName");
            // This player is released and replaced in handleAudioEvent, which builds a fresh one
            // from resourceId.
            resourceId = ResourceUtils.getRawId(this,currentName);
            playlist = (List<String>) intent.getSerializableExtra("musicNames");
            mediaPlayer = MediaPlayer.create(this,resourceId);
        }
        // Called directly, not posted, so playback begins before onStartCommand returns.
        handleAudioEvent(new AudioEventMode("1"));
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // Gives back the focus requested in handleAudioEvent.
        audioManager.abandonAudioFocus(this);
        audioManager = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Runs both from onStartCommand and from EventBus posts; other operator strings and a null
     * event do nothing.
     */
    @Subscribe
    public void handleAudioEvent(AudioEventMode eventMode){
        if(eventMode != null) {
            String operator = eventMode.getOperator();
            if("1".equals(operator)) {
                //request audio focus
                int hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // When focus is refused the request is dropped without playing anything.
                if (hasFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Resuming keeps the player's position and skips the rebuild below.
                    if(paused){
                        mediaPlayer.start();
                        paused = false;
                        return;
                    }
                    // A repeated "1" while already playing does nothing.
                    if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        return;
                    }
                    // MediaPlayer.create returns an already prepared player, so raw resources need
                    // no prepare(); the ringtone player was left unprepared in onStartCommand and
                    // needs prepare() before start().
                    if(!systemSound) {
                        if(mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(this,resourceId);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    else {
                        try {
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    if(systemSound) {
                        // Raw resources never loop in the player itself; their looping is done by
                        // onCompletion switching tracks.
                        mediaPlayer.setLooping(looping);
                    }
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.start();
                }
            }
            else if("2".equals(operator)) {
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    paused = true;
                }
            } else if("3".equals(operator)){
                if(mediaPlayer != null) {
                    // After stopSelf, onDestroy releases the player and abandons focus.
                    mediaPlayer.stop();
                    paused = false;
                    this.stopSelf();
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss and gain are handled; other focus change codes leave playback as it
        // is.
        if(AudioManager.AUDIOFOCUS_LOSS == focusChange){
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                paused = true;
            }
        } else if(AudioManager.AUDIOFOCUS_GAIN == focusChange){
            if(paused && mediaPlayer != null){
                mediaPlayer.start();
                paused = false;
            }
        }
    }

    /**
     * Called when the end of a media source has been reached during playback.
     *
     * @param mp the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(systemSound){
            if(!looping) {
                this.stopSelf();
            }
        } else {
            if(looping){
                // Example: playlist [a, b, c] with currentName c gives index 2 + 1 = 3, which is
                // at least the size 3, so position becomes 0 and a plays next. A name missing from
                // the list gives -1 + 1 = 0.
                int position = playlist.indexOf(currentName)+1;
                if(position >= playlist.size()){
                    position = 0;
                    currentName = playlist.get(0);
                }
                currentName = playlist.get(position);
                resourceId = ResourceUtils.getRawId(this, currentName);
                // The posted "1" reaches handleAudioEvent, which finds the player neither playing
                // nor paused and rebuilds it from the new resourceId.
                EventBus.getDefault().post(new AudioEventMode("1"));
            } else {
                this.stopSelf();
            }
        }
    }
}
