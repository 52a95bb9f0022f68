package com.lambda.adorigin;

/**
 * Names of the events that the conversion call reports through SdkInternal.logEvent.
 */
public final class LogConstants {

    public static final String NAME_CONVERSION_REQ_SUC = "conversion_req_suc";
    public static final String NAME_CONVERSION_REQ_FAIL = "conversion_req_fail";
    public static final String NAME_CONVERSION_RESP_TIME = "conversion_resp_time";
    public static final String PARAMS_REASON = "reason";

    private LogConstants() {
    }
}
