/*
 * Player commands covering playback, playlist moves, tracks, delays, rate, volume, seeking, keys
 * and mode toggles, plus one status read.
 */
package com.eldenex.java.remote;

import com.eldenex.java.model.PlayerStatus;

/**
 * Commands return nothing, so the caller gets no sign of success. pollStatus is the only read.
 */
public interface PlayerControl {

    void clearPlaylist();

    void setAudioDelay(float delay);

    void setAudioTrack(int trackId);

    void pause();

    void setRate(float rate);

    void deleteItem(int id);

    void enqueue(String uri);

    void resume();

    void setSubtitleTrack(int trackId);

    void pauseItem(int id);

    void sendKey(String key);

    void playItem(int id);

    void play(String uri);

    PlayerStatus pollStatus();

    void setSubDelay(float delay);

    /**
     * Seek takes free text, so the caller chooses its form.
     */
    void seek(String value);

    void next();

    void setVideoTrack(int trackId);

    /**
     * Volume is text as well, unlike the float delays and rate.
     */
    void setVolume(String volume);

    void togglePause();

    void previous();

    void stop();

    void toggleFullscreen();

    void toggleLoop();

    void toggleRandom();

    void toggleRepeat();
}
