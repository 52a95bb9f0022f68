package com.lambda.adorigin.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The back end's answer to the conversion call; d holds the origin.
 */
public final class ResponseData {

    @SerializedName("d")
    private LambdaOrigin d;

    public LambdaOrigin getD() {
        return d;
    }
}
