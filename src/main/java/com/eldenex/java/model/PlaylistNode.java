/*
 * One node of a playlist tree: an id, a name, child nodes and the items directly under it. Both
 * lists start empty and are filled through their getters.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistNode implements Serializable {

    private int id;
    private String name = "";
    private final List<PlaylistNode> children = new ArrayList<PlaylistNode>();
    private final List<PlaylistItem> items = new ArrayList<PlaylistItem>();

    public List<PlaylistItem> getItems() {
        return this.items;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<PlaylistNode> getChildren() {
        return children;
    }
}
