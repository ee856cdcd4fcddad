/*
 * Copies a response's body text and status code into a ResponseData. isSuccess is 1 for codes 200
 * to 299 and 0 otherwise, so a 301 gives 0.
 */
package com.solvetec.hank.network;

import com.solvetec.hank.network.data.ResponseData;

import java.io.IOException;

import okhttp3.Response;

public class ResponseDataBuilder {

    private static final String TAG = ResponseDataBuilder.class.getSimpleName();

    public ResponseData createResponseData(Response response) throws IOException {
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once.
        String strBody = response.body().string();
        ResponseData responseData = new ResponseData();
        responseData.setBody(strBody);
        responseData.setCode(response.code());
        if (response.isSuccessful()) {
            responseData.setIsSuccess(1);
        } else {
            responseData.setIsSuccess(0);
        }
        return responseData;
    }


}
