package com.sylato.fleksy.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.sylato.common.license.LicenseChecker;
import com.sylato.fleksy.kb.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the URLs, JSON bodies and Basic auth header for the subscriber list endpoints.
 */
public class SubscriptionApi {

    public static void subscribe(Context context, String email) {
        new SubscribeTask(email).execute(context);
    }

    /**
     * The body holds the email, the first profile name part, and the custom fields AppType, Locale
     * and Build. AppType is PAID for the paid app, otherwise UPGRADED if purchased, otherwise
     * FREE. A JSONException returns the partly filled object instead of failing.
     */
    static String buildSubscriberJson(Context context, String email, boolean isAdmin) {
        JSONObject JSON = new JSONObject();

        try {
            JSON.put("EmailAddress", email);
            JSON.put("Name", DeviceUtils.getProfileNameParts(context, "", "")[0]);

            JSONArray jsonArray = new JSONArray();

            JSON.put("CustomFields", jsonArray);

            if (LicenseChecker.isPaidApp(context)) {
                jsonArray
                        .put(new JSONObject()
                                .put("Key", "AppType")
                                .put("Value", AppType.PAID.name()));
            } else if (TrialManager.getInstance(context).isPurchased()) {
                jsonArray
                        .put(new JSONObject()
                                .put("Key", "AppType")
                                .put("Value", AppType.UPGRADED.name()));
            } else {
                jsonArray
                        .put(new JSONObject()
                                .put("Key", "AppType")
                                .put("Value", AppType.FREE.name()));
            }

            jsonArray
                    .put(new JSONObject()
                            .put("Key", "Locale")
                            .put("Value", Locale.getDefault().toString()));

            jsonArray
                    .put(new JSONObject()
                            .put("Key", "Build")
                            .put("Value", Build.VERSION.SDK_INT));

            JSON.put("Resubscribe", true);
        } catch (JSONException ignored) {
        }
        return JSON.toString();
    }

    /**
     * api selects the ".json" or ".xml" suffix. The service address is the subscription_api_url
     * setting.
     */
    static String buildSubscribersUrl(Context context, boolean api) {
        return context.getString(R.string.subscription_api_url) + "/subscribers/YOUR_LIST_ID" +
                (api ? ".json" : ".xml");
    }

    /**
     * Uses the JSON endpoint, with the email URI-encoded as a query parameter.
     */
    static String buildLookupUrl(Context context, String email, boolean api) {
        return buildSubscribersUrl(context, true) + "?email=" + Uri.encode(email);
    }

    /**
     * HTTP Basic credentials "key:password", Base64-encoded without line breaks, as a single
     * header value requires.
     */
    static String authHeader() {
        String username = "YOUR_API_KEY";
        String password = "";
        String cred     = username + ":" + password;

        return "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
    }
}
