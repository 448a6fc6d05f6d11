/*
 * The default factory wraps the status and raw body unchanged; CredentialsDecryptor overrides
 * createResponse to decrypt 200 bodies.
 */
package com.sylato.fleksy.auth;

public class ResponseFactory {
    public Response createResponse(int statusCode, String body) {
        return new Response(statusCode, body);
    }
}
