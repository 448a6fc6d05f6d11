/*
 * Broadcast receiver that reads the referrer extra, URL-decodes it into query parameters and
 * checks the utm_campaign, utm_source and id values against fixed substrings; a missing extra or a
 * missing key ends processing.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle rBundle = intent.getExtras();
        if (rBundle != null && rBundle.containsKey("referrer")) {
            String referrer = rBundle.getString("referrer");
            // The key can be present but map to null, hence this second check.
            if (referrer != null) {
                new StringBuilder("Got referral: ").append(referrer);
                HashMap<String, String> map = parseReferrerParams(referrer);
                if (map.containsKey("utm_campaign") && map.containsKey("utm_source") && map.containsKey("id")) {
                    String cName = map.get("utm_campaign");
                    String cSource = map.get("utm_source");
                    String cID = map.get("id");
                    if (cName.contains("Acmefone Free") && cSource.contains("Acmefone") && cID.contains("com.sylato.fleksy.kb")) {
                    }
                }
            }
        }
    }

    /**
     * Example: "a?x=1&y=2" gives {x=1, y=2}, while "k=a=b" or "flag" are dropped for not splitting
     * into exactly two parts, and a repeated key keeps its last value.
     */
    private static HashMap<String, String> parseReferrerParams(String referrer) {
        String data;
        HashMap<String, String> params = new HashMap<>();
        try {
            data = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception e) {
            // A malformed escape makes decode throw, giving an empty map that fails every key
            // check in onReceive.
            return params;
        }
        String[] pairs = data.split("\\?");
        // With no '?' or more than one, the whole decoded string is parsed as the query.
        if (pairs.length == 2) {
            data = pairs[1];
        }
        pairs = data.split("&");
        for (String pair : pairs) {
            String[] variable = pair.split("=");
            if (variable.length == 2) {
                String key = variable[0];
                String value = variable[1];
                params.put(key, value);
            }
        }
        return params;
    }

}
