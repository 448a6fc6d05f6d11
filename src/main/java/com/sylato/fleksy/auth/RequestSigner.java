package com.sylato.fleksy.auth;

final class RequestSigner extends com.amazonaws.a.e {
    // Requests are not signed by this signer.
    @Override
    public final void a(com.amazonaws.j<?> request, com.amazonaws.a.a credentials) {
    }

    // HMAC-SHA256 signature of the data with the given key, or null on failure.
    public static String sign(String data, String signKey) {
        // Data is encoded as UTF-8 first. Any exception gives null, so callers must check the
        // result.
        try {
            return com.amazonaws.a.e.a(data.getBytes("UTF-8"), signKey, com.amazonaws.a.k.HmacSHA256);
        } catch (Exception e) {
            return null;
        }
    }
}
