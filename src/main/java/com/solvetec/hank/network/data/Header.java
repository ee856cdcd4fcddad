package com.solvetec.hank.network.data;

import java.util.List;

/**
 * Extra request headers handed in as JSON, {"headers":[{"key":...,"value":...}]}.
 */
public class Header {

    private List<HeaderData> headers;

    public List<HeaderData> getHeaders() {
        return headers;
    }
}
