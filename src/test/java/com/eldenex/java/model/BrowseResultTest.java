/*
 * Checks that parentPath cuts a path at its last forward or back slash, that "/home" gives an
 * empty string and that "~" gives "/".
 */
package com.eldenex.java.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowseResultTest {

    @Test
    public void parentPathCutsAtTheLastSeparator() {
        assertEquals("/home/user", BrowseResult.parentPath("/home/user/Music"));
        assertEquals("", BrowseResult.parentPath("/home"));
        assertEquals("C:\\Users", BrowseResult.parentPath("C:\\Users\\Music"));
        assertEquals("/", BrowseResult.parentPath("~"));
    }
}
