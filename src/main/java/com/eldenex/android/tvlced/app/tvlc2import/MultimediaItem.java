/*
 * Holds one bookmarked media entry: its title, location, images, host and ordering data, stored in
 * the bookmark table through MultimediaItemMapping. Field names the Java fields that mapping
 * persists; rating, current and playlistId are not mapped and exist only in memory. String fields
 * start as empty strings, and wrapper number fields start as null.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

public class MultimediaItem {
    public static final String CONTENT_URI = "content://com.eldenex.android.vlccontrol/multimediaitems";

    /**
     * Each constant must equal the name of a Java field below, because MultimediaItemMapping
     * passes it to DatabaseFieldConfig as a field name. Renaming a field without its constant
     * breaks the mapping.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String FAVORITE = "favorite";

        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String LENGTH = "length";

        public static final String MRL = "mrl";

        public static final String PATH = "path";

        public static final String IMAGE_URL = "imageUrl";
        public static final String THUMBNAIL_URL_HQ = "thumbnailHqUrl";
        public static final String THUMBNAIL_URL_SQ = "thumbnailSqUrl";

        public static final String HOST = "host";

        public static final String COLLECTION = "collection";
        public static final String COLLECTION_COUNT = "collectionCount";

        public static final String CATEGORY = "category";

        public static final String ORDINAL_POSITION = "ordinalPosition";

        public static final String CREATED = "created";

        public static final String HISTORY = "history";
    }

    /**
     * Stays null until the item is inserted, because the mapping marks id as generated by the
     * database.
     */
    private Integer id;
    private boolean favorite;
    private String title = "";
    private String description = "";
    private Integer length;
    private String mrl = "";
    private String path = "";
    private String imageUrl = "";
    private String thumbnailHqUrl = "";
    private String thumbnailSqUrl = "";
    /**
     * Only the host's id is stored, through a foreign mapping. Null means the item has no host.
     */
    private MultimediaHost host;
    private boolean collection;
    private Integer collectionCount;
    /**
     * The empty-string start value matches both the mapping default and the DEFAULT '' given to
     * rows that existed before the version 5 upgrade.
     */
    private String category = "";
    private Integer ordinalPosition;
    private Long created;
    private boolean history;

    /**
     * These three fields have no mapping entry, so they are never read from or written to the
     * bookmark table.
     */
    private float rating;
    private boolean current;

    private Integer playlistId;

    public String getCategory() {
        return category;
    }

    public Integer getCollectionCount() {
        return collectionCount;
    }

    public Long getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public MultimediaHost getHost() {
        return host;
    }

    public Integer getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns null when no length is stored, and unboxing that null into an int throws
     * NullPointerException. The other Integer and Long getters behave the same way.
     */
    public Integer getLength() {
        return length;
    }

    public String getMrl() {
        return mrl;
    }

    public Integer getOrdinalPosition() {
        return ordinalPosition;
    }

    public String getPath() {
        return path;
    }

    public Integer getPlaylistId() {
        return playlistId;
    }

    public float getRating() {
        return rating;
    }

    public String getThumbnailHqUrl() {
        return thumbnailHqUrl;
    }

    public String getThumbnailSqUrl() {
        return thumbnailSqUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isHistory() {
        return history;
    }

    /**
     * Seven setters return void: setCategory, setCreated, setCurrent, setHistory,
     * setOrdinalPosition, setPlaylistId and setRating. Unlike the other setters, they cannot be
     * chained.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public MultimediaItem setCollection(boolean collection) {
        this.collection = collection;
        return this;
    }

    public MultimediaItem setCollectionCount(Integer collectionCount) {
        this.collectionCount = collectionCount;
        return this;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public MultimediaItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public MultimediaItem setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public MultimediaItem setHost(MultimediaHost host) {
        this.host = host;
        return this;
    }

    public MultimediaItem setId(Integer id) {
        this.id = id;
        return this;
    }

    public MultimediaItem setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public MultimediaItem setLength(Integer length) {
        this.length = length;
        return this;
    }

    /**
     * The mapping declares mrl, path and both thumbnail URLs not null. These setters still accept
     * null, which breaks that column rule.
     */
    public MultimediaItem setMrl(String mrl) {
        this.mrl = mrl;
        return this;
    }

    public void setOrdinalPosition(Integer ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public MultimediaItem setPath(String path) {
        this.path = path;
        return this;
    }

    public void setPlaylistId(Integer playlistId) {
        this.playlistId = playlistId;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public MultimediaItem setThumbnailHqUrl(String thumbnailHqUrl) {
        this.thumbnailHqUrl = thumbnailHqUrl;
        return this;
    }

    public MultimediaItem setThumbnailSqUrl(String thumbnailSqUrl) {
        this.thumbnailSqUrl = thumbnailSqUrl;
        return this;
    }

    public MultimediaItem setTitle(String title) {
        this.title = title;
        return this;
    }

}
