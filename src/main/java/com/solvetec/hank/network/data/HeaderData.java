/*
 * Holds one header's name and value, read through getters once filled from JSON.
 */
package com.solvetec.hank.network.data;

/**
 * One header of Header, {"key":...,"value":...}.
 */
public class HeaderData {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
