/* Stand-in for the login SDK's Response (com.solnonia.login), which can't be had. */
package com.solnonia.login;

public class Response {

    private final Exception error;
    private final String rawResponse;

    Response(Exception error, String rawResponse) {
        this.error = error;
        this.rawResponse = rawResponse;
    }

    /** Null on a 2xx answer, else the failure. */
    public Exception getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
