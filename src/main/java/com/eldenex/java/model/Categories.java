/*
 * Holds Category objects keyed by string, in a map filled in place through getCategories.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Categories implements Serializable {

    private final Map<String, Category> categories = new HashMap<String, Category>();

	public Map<String, Category> getCategories() {
		return this.categories;
	}

}
