/*
 * Builds a device registration URL from the host, scheme flag, uid and key supplied at
 * construction.
 */
package com.sylato.fleksy.auth;

public final class RegisterDeviceUrlBuilder extends UrlBuilder {
    private final String host;
    private final String key;
    private final boolean secure;
    private final String uid;

    public RegisterDeviceUrlBuilder(String host, boolean secure, String uid, String key) {
        this.host = host;
        this.secure = secure;
        this.uid = uid;
        this.key = key;
    }

    @Override
    public final String buildUrl() {
        StringBuilder builder = new StringBuilder(this.secure ? "https://" : "http://").append(this.host).append("/");
        builder.append("registerdevice");
        // Only uid and key are URL-encoded, so characters such as "&" in them are escaped instead
        // of splitting the query.
        builder.append("?uid=" + com.amazonaws.util.HttpUtils.urlEncode(this.uid, false));
        return builder.append("&key=" + com.amazonaws.util.HttpUtils.urlEncode(this.key, false)).toString();
    }
}
