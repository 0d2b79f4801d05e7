package com.eldenex.java.scan;

import com.eldenex.java.model.Playlist;
import com.eldenex.java.model.PlayerStatus;
import com.eldenex.java.player.PlayerCommands;
import com.eldenex.java.remote.Browser;
import com.eldenex.java.remote.PlayerControl;
import com.eldenex.java.remote.PlaylistEditor;

/**
 * Combines browsing, playlist editing and playback control with the identity, playlist and
 * status getters a player exposes.
 */
public interface Scanner extends Browser, PlaylistEditor, PlayerControl {

    void setName(String name);

    String getName();

    String getPassword();

    int getMaxVolume();

    Playlist getPlaylist();

    PlayerStatus getStatus();

    String getDescription();

    void reset();

    /**
     * Sends one of the player's hotkey commands.
     */
    void sendCommand(PlayerCommands.CommandNames command);

    /**
     * Sends a navigation command by name, such as "back" or "context".
     */
    void sendCommand(String command);
}
