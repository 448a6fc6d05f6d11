/*
 * Holds an HTTP status code and message. A response counts as successful only when the status is
 * exactly 200, which the shared OK constant meets.
 */
package com.sylato.fleksy.auth;

public class Response {
    public static final Response OK = new Response(200, "OK");
    private final int statusCode;
    private final String message;

    public Response(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public final boolean isSuccess() {
        return this.statusCode == 200;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final String getMessage() {
        return this.message;
    }
}
