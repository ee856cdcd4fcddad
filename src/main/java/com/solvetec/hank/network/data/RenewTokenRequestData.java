/*
 * Plain data holder carrying one access_cup string, read and written through its getter and
 * setter.
 */
package com.solvetec.hank.network.data;

public class RenewTokenRequestData {

    private String access_cup;

    public String getAccess_cup() {
        return access_cup;
    }

    public void setAccess_cup(String access_cup) {
        this.access_cup = access_cup;
    }


}
