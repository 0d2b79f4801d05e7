/*
 * Carries one browse reply: a root FileEntry and a list of entries, both created empty and filled
 * through their getters.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BrowseResult implements Serializable {

	public static String HOME_PREFIX = "~";
	public static String EMPTY = "";
	public static String SEPARATOR = "/";
	
	public static String parentPath(String path) {
		int lastSeparator = path.lastIndexOf(SEPARATOR);
		if (lastSeparator < 0) {
			lastSeparator = path.lastIndexOf('\\');
		}
		// Looks for '/' first and for '\' only if there is none. So "a/b/c" gives "a/b", "C:\x\y"
		// gives "C:\x", and a path with neither separator gives "/".
		return lastSeparator < 0 ? SEPARATOR : path.substring(0, lastSeparator);
	}
	
	private final FileEntry root = new FileEntry();
	private final List<FileEntry> entries = new ArrayList<FileEntry>();

	public FileEntry getRoot() {
		return root;
	}

	public List<FileEntry> getEntries() {
		return entries;
	}
	
}
