/*
 * Reads the playlist and trims it around an item id.
 */
package com.eldenex.java.remote;

import com.eldenex.java.model.Playlist;

public interface PlaylistEditor {

    void removeAllExcept(Integer id);

    void removeItemsBefore(int itemId);

    Playlist fetchPlaylist();
    
}
