package com.sylato.fleksy.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background upsert of one email. A GET lookup decides between a PUT that updates the existing
 * subscriber and a POST that adds a new one. Encoding, protocol and IO errors are caught and
 * dropped, so failure is silent.
 */
final class SubscribeTask extends AsyncTask<Context, Void, Void> {

    private String email;

    public SubscribeTask(String email) {
        super();
        this.email = email;
    }

    /**
     * params[0] is the only context used, for building the URL and body.
     */
    @Override
    protected final Void doInBackground(Context... params) {
        try {
            HttpResponse response;
            boolean isAlreadyRegisteredEmail;

            //find out if user was already subscribed
            {
                // Each request builds its own DefaultHttpClient; no connection is shared between
                // the lookup and the write.
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(SubscriptionApi.buildLookupUrl(params[0], email, true));
                request.setHeader("Authorization", SubscriptionApi.authHeader());
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                response = httpClient.execute(request);

                // Only status 200 counts as already subscribed. Any other status, including server
                // errors, leads to the add branch.
                if (response.getStatusLine().getStatusCode() == 200) {
                    isAlreadyRegisteredEmail = true;
                    SubscriptionApi.class.getName();
                    new StringBuilder("User: ").append(email).append(" IS ALREADY SUBSCRIBED");
                } else {
                    isAlreadyRegisteredEmail = false;
                    SubscriptionApi.class.getName();
                    new StringBuilder("User: ").append(email).append(" IS NOT YET SUBSCRIBED");
                }
                httpClient.getConnectionManager().shutdown();
            }

            if (isAlreadyRegisteredEmail) { //UPDATE CUSTOM FIELDS
                HttpClient httpClient = new DefaultHttpClient();
                // The update targets the same lookup URL, so the subscriber is addressed by the
                // email query parameter.
                HttpPut request = new HttpPut(SubscriptionApi.buildLookupUrl(params[0], email, true));

                request.setEntity(new StringEntity(SubscriptionApi.buildSubscriberJson(params[0], email, true)));
                request.setHeader("Authorization", SubscriptionApi.authHeader());
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                response = httpClient.execute(request);
                SubscriptionApi.class.getName();
                new StringBuilder("UPDATE: ").append(response.getStatusLine().getReasonPhrase());
                SubscriptionApi.class.getName();
                new StringBuilder("UPDATE: ").append(response.getEntity().getContent().toString());
                httpClient.getConnectionManager().shutdown();
            } else { //ADD
                HttpClient httpClient = new DefaultHttpClient();
                // The add posts the same body as the update, but to the list URL without the email
                // parameter.
                HttpPost request = new HttpPost(SubscriptionApi.buildSubscribersUrl(params[0], true));

                request.setEntity(new StringEntity(SubscriptionApi.buildSubscriberJson(params[0], email, true)));
                request.setHeader("Authorization", SubscriptionApi.authHeader());
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                response = httpClient.execute(request);

                SubscriptionApi.class.getName();
                new StringBuilder("ADD: ").append(response.getStatusLine().getReasonPhrase());
                SubscriptionApi.class.getName();
                new StringBuilder("ADD: ").append(response.getEntity().getContent().toString());
                httpClient.getConnectionManager().shutdown();
            }
        } catch (UnsupportedEncodingException e) {
            SubscriptionApi.class.getName();
        } catch (ClientProtocolException e) {
            SubscriptionApi.class.getName();
        } catch (IOException e) {
            SubscriptionApi.class.getName();
        }
        // Nothing is returned or delivered to the UI thread.
        return null;
    }
}
