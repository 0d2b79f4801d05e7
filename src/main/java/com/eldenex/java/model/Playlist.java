/*
 * Holds the player's playlist as a list of top-level groups, plus the item marked as playing and a
 * version number. VlcRemote builds it from the parsed root node, then sets current and version
 * afterwards.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist implements Serializable {

    private final List<PlaylistNode> groups = new ArrayList<PlaylistNode>();
    /**
     * Starts as an empty PlaylistItem instead of null, so getCurrent returns null only after
     * setCurrent(null).
     */
    private PlaylistItem current = new PlaylistItem();
    private long version;

    public Playlist() {
        this(new PlaylistNode());
    }

    /**
     * Only the root's direct children are kept as groups. The root's own items and name are
     * dropped.
     */
    public Playlist(PlaylistNode root) {
        groups.addAll(root.getChildren());
    }

    public List<PlaylistItem> getItems() {
        // Returns the first group's items only. With no groups you get a new empty list, so
        // anything added to it is lost.
        return !groups.isEmpty() ? groups.get(0).getItems() : new ArrayList<PlaylistItem>();
    }

    public void setCurrent(final PlaylistItem current) {
        this.current = current;
    }

    public void setVersion(final long version) {
        this.version = version;
    }

    public List<PlaylistNode> getGroups() {
        return this.groups;
    }

    public PlaylistItem getCurrent() {
        return current;
    }

    public long getVersion() {
        return this.version;
    }
}
