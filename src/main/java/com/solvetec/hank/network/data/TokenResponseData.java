package com.solvetec.hank.network.data;

/**
 * Body of the renew-token answer, {"token": ...}.
 */
public class TokenResponseData {

    private String token;

    public String getToken() {
        return token;
    }
}
