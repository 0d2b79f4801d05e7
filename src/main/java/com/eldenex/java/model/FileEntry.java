/*
 * Describes one entry of a browse reply: its id, name, uri, path, size in bytes and type. The
 * strings start empty and the type starts as UNKNOWN.
 */
package com.eldenex.java.model;

import java.io.Serializable;

public class FileEntry implements Serializable {

    private int id;
    /**
     * Stays UNKNOWN until setType runs; nothing here works out the type from the name or path.
     */
    private FileType type = FileType.UNKNOWN;
    private String name = "";
    private String uri = "";
    private String path = "";
    /** Bytes, as the player reports them; 0 if it doesn't. */
    private long size;

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setType(final FileType type) {
        this.type = type;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    /**
     * Only DIRECTORY counts, so FILE and the UNKNOWN default both give false.
     */
    public boolean isDirectory() {
        return FileType.DIRECTORY.equals(this.type);
    }

    public enum FileType {
        DIRECTORY,
        FILE,
        UNKNOWN
    }

}
