/*
 * Carries a reply's body, status code and success flag as an int. Only the body has a getter; the
 * other two fields are set and never read here.
 */
package com.solvetec.hank.network.data;

/**
 * What every CallBack.onResponse gets as JSON, {"body":...,"code":...,"isSuccess":1|0}.
 */
public class ResponseData {

    private String body;
    private int code;
    private int isSuccess;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setIsSuccess(int isSuccess) {
        this.isSuccess = isSuccess;
    }
}
