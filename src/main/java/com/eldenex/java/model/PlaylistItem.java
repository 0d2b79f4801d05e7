/*
 * Carries one leaf of the player's playlist: the player's id for it, its name, title, link,
 * duration and whether it is the one playing. VlcRemote fills it from playlist.xml, and
 * MultimediaItem.newFromPlaylistLeaf turns it into a list entry.
 */
package com.eldenex.java.model;

import java.io.Serializable;

/**
 * Text fields start empty rather than null. current starts false.
 */
public class PlaylistItem implements Serializable {
	
    private String name = "";
    private String uri = "";
    private boolean current;
    /**
     * The player's own identifier for the leaf, read from its id attribute; MultimediaItem keeps
     * it as playlistId.
     */
    private int id;
    /**
     * Stays -1 until setDuration is called, so -1 marks an unset duration.
     */
    private int duration = -1;
    /**
     * Can stay empty while name is set; newFromPlaylistLeaf then shows name instead.
     */
    private String title = "";

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCurrent(final boolean current) {
        this.current = current;
    }
    
    public void setId(final int id) {
        this.id = id;
    }
    
    public int getId() {
        return this.id;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUri() {
        return this.uri;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isCurrent() {
        return this.current;
    }
    
}
