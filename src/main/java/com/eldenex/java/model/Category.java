/*
 * A named category holding string info pairs; the name starts empty and the info map is filled in
 * place through getInfo.
 */
package com.eldenex.java.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Category implements Serializable {

    private String name = "";
    private final Map<String, String> info = new HashMap<String, String>();

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Map<String, String> getInfo() {
        return info;
    }

}
