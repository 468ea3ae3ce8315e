package com.dalrinor.tompi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player. Playback is still to be written.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int retryCount;
    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public String getPlayAction() {
        return "com.dalrinor.tompi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dalrinor.tompi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dalrinor.tompi.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.dalrinor.tompi.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.dalrinor.tompi.audio.action.PREVIOUS";
    }
}
