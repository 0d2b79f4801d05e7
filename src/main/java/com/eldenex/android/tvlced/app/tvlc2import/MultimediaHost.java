/*
 * Holds one host connection read from the older app's database: its id, display name, address,
 * port and login. The fields are exposed through getters only, and each is a wrapper or String, so
 * a missing column reads as null.
 */
package com.eldenex.android.tvlced.app.tvlc2import;

/**
 * A saved host row of tvlc.db. The field names are the column names MultimediaHostMapping lists.
 */
public class MultimediaHost {

    private Integer id;
    private String name;
    private String host;
    private Integer port;
    private String user;
    private String password;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
