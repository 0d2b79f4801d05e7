/*
 * Stands in for a player with no behaviour behind it: every command method returns at once without
 * effect, and every getter returns either a newly built empty model object or a fixed value.
 * Callers can therefore use it wherever a Scanner is expected, and nothing they send is recorded
 * or can fail.
 */
package com.eldenex.java.scan;

import com.eldenex.java.model.BrowseResult;
import com.eldenex.java.model.Playlist;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.player.PlayerCommands;

public class DummyScanner implements Scanner {

    @Override
    public BrowseResult browse(String path) {
	// A new empty result is built on every call, so two callers never receive the same instance.
	return new BrowseResult();
    }

    @Override
    public void seek(String time) { }

    @Override
    public void setAudioDelay(float delayMs) { }

    @Override
    public void setSubDelay(float delayMs) { }

    @Override
    public void previous() { }

    @Override
    public void next() { }

    @Override
    public void clearPlaylist() { }

    @Override
    public void stop() { }

    @Override
    public void play(String path) { }

    @Override
    public void setVolume(String vol) { }

    @Override
    public void setAudioTrack(int track) { }

    @Override
    public void setSubtitleTrack(int track) { }

    @Override
    public void setVideoTrack(int track) { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void togglePause() { }

    @Override
    public void toggleFullscreen() { }

    @Override
    public void setRate(float rate) { }

    @Override
    public void enqueue(String path) { }

    /**
     * Index arguments are not checked, so any value, including null here, is accepted silently.
     */
    @Override
    public void removeAllExcept(Integer playlistIndex) { }

    @Override
    public void removeItemsBefore(int playlistIndex) { }

    @Override
    public void playItem(int playlistIndex) { }

    @Override
    public void pauseItem(int playlistIndex) { }

    @Override
    public void deleteItem(int playlistIndex) { }

    @Override
    public void sendKey(String key) { }

    @Override
    public void setName(String name) { }

    @Override
    public void toggleRandom() { }

    @Override
    public void toggleRepeat() { }

    @Override
    public void toggleLoop() { }

    /**
     * fetchPlaylist and getPlaylist each build a separate empty Playlist, so nothing is kept
     * between calls.
     */
    @Override
    public Playlist fetchPlaylist() {
	return new Playlist();
    }

    @Override
    public String getName() {
	// getName always returns this fixed text; setName does not change it.
	return "Dummy";
    }

    @Override
    public String getPassword() {
	return "";
    }

    @Override
    public int getMaxVolume() {
	return 0;
    }

    @Override
    public Playlist getPlaylist() {
	return new Playlist();
    }

    @Override
    public PlayerStatus getStatus() {
	return new PlayerStatus();
    }

    /**
     * pollStatus and getStatus both create a fresh PlayerStatus, so repeated polling yields the
     * same default status every time.
     */
    @Override
    public PlayerStatus pollStatus() {
	return new PlayerStatus();
    }

    @Override
    public String getDescription() {
	return "Dummy";
    }

    /**
     * There is no state to clear.
     */
    @Override
    public void reset() { }

    /**
     * Both sendCommand overloads ignore their argument, including null.
     */
    @Override
    public void sendCommand(PlayerCommands.CommandNames command) { }

    @Override
    public void sendCommand(String command) { }

}
