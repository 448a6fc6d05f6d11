package com.twitter.sdk.android.core.services;

import android.content.Context;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import a.a.a.a.d_2;

/**
 * Stand-in for Twitter Kit's statuses service (Twitter Kit is not served): userTimeline asks the
 * timeline server named by the app's string resource twitter_api_url (localserver/TimelineServer
 * stands for it) on the calling thread and hands the tweets, or the failure, to the callback.
 */
public class StatusesService {
    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    public void userTimeline(Long userId, String screenName, Integer count, Long sinceId, Long maxId, Boolean trimUser,
                             Boolean excludeReplies, Boolean contributeDetails, Boolean includeRetweets, Callback<List<Tweet>> cb) {
        try {
            Context context = d_2.getContext();
            String base = context.getString(context.getResources().getIdentifier("twitter_api_url", "string", context.getPackageName()));
            String name = screenName != null ? screenName : session.getUserName();
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "statuses/user_timeline.json?screen_name="
                    + URLEncoder.encode(name, "UTF-8") + (count != null ? "&count=" + count : "")).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            JSONArray items = new JSONArray(body.toString("UTF-8"));
            List<Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                tweets.add(new Tweet(items.getJSONObject(i).getString("text")));
            }
            cb.success(new Result<>(tweets));
        } catch (Exception e) {
            cb.failure(new TwitterException(String.valueOf(e.getMessage())));
        }
    }
}
