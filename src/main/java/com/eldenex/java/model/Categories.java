package com.eldenex.java.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Categories implements Serializable {

    /**
     * Transient, so the map is not serialized and reads back as null after deserialization.
     */
    private final transient Map<String, Category> categories = new HashMap<String, Category>();

	public Map<String, Category> getCategories() {
		return this.categories;
	}

}
