/*
 * Holds the S3 and DynamoDB clients used for cloud sync, built from AWS credentials obtained by
 * exchanging a Google ID token through the security token service. login hands the work to a
 * LoginTask, which calls refreshGoogleToken when no provider exists and then createClients; the
 * task reads the credentialsProvider and context fields directly, so they are package-visible.
 * reset discards the provider and clients so the next login starts from a fresh Google token.
 */
package com.sylato.fleksy.cloud.sync;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.WebIdentityFederationSessionCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.IOException;

public final class AmazonClientManager {
    private static final String serverClientId = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    AmazonS3Client s3Client;
    AmazonDynamoDBClient dynamoDbClient;
    WebIdentityFederationSessionCredentialsProvider credentialsProvider;
    Context context;
    private EventTracker settings;

    public AmazonClientManager(Context context) {
        this.context = context;
        this.settings = EventTracker.getInstance(context);
    }

    /**
     * Null until a login has built the clients, and null again after reset; the same holds for
     * getDynamoDbClient.
     */
    public final AmazonS3Client getS3Client() {
        return s3Client;
    }

    public final AmazonDynamoDBClient getDynamoDbClient() {
        return dynamoDbClient;
    }

    /**
     * Returns at once; the callback fires from the task's onPostExecute, which AsyncTask runs on
     * the main thread.
     */
    public final void login(LoginCallback pendingCallback) {
        new LoginTask(this, pendingCallback).execute(new String[0]);
    }

    /**
     * Clearing the provider makes the next LoginTask call refreshGoogleToken instead of reusing
     * the old web identity session.
     */
    public final void reset() {
        this.credentialsProvider = null;
        this.s3Client = null;
        this.dynamoDbClient = null;
    }

    // Creates the web identity federation credentials provider from a fresh Google token.
    void refreshGoogleToken() throws GoogleTokenException {
        String token = fetchGoogleToken(this.context);
        // A null token means fetchGoogleToken swallowed a failure; raising GoogleTokenException
        // lets LoginTask return it without logging it as an unexpected exception.
        if (token == null) {
            throw new GoogleTokenException("token from Google was null");

        } else {
            // The STS client needs no AWS credentials of its own, because the web identity call is
            // authenticated by the Google token.
            AWSSecurityTokenServiceClient sts = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials());
            sts.setEndpoint(context.getString(R.string.cloud_endpoint));
            this.credentialsProvider = new WebIdentityFederationSessionCredentialsProvider(
                    token,
                    null,
                    "arn:aws:iam::YOUR_ACCOUNT_ID:role/YOUR_ROLE_NAME",
                    sts);
        }
    }

    /**
     * Requires credentialsProvider to be set, otherwise the first line throws
     * NullPointerException; both clients share the same credentials object.
     */
    void createClients() {
        AWSCredentials aWSCredentials = credentialsProvider.getCredentials();
        this.s3Client = new AmazonS3Client(aWSCredentials);
        this.dynamoDbClient = new AmazonDynamoDBClient(aWSCredentials);
        // Endpoints are set after the region so cloud_endpoint overrides the regional default for
        // both clients.
        this.dynamoDbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        this.s3Client.setEndpoint(context.getString(R.string.cloud_endpoint));
        this.dynamoDbClient.setEndpoint(context.getString(R.string.cloud_endpoint));
    }

    // Requests a token from Google Play Services. Returns null when no token could be obtained,
    // e.g. while the user has not yet granted access to their Google account; in that case
    // getTokenWithNotification posts a notification asking the user for that permission.
    @WorkerThread
    public final String fetchGoogleToken(Context context) {
        String token = null;
        try {
            // The audience-style scope asks for an ID token issued for the server client, for the
            // account email stored by CloudAccounts; no extras bundle is passed.
            token = GoogleAuthUtil.getTokenWithNotification(context,
                    CloudAccounts.getAccountEmail(context),
                    serverClientId,
                    null);

        } catch (UserRecoverableNotifiedException e) {
        } catch (GoogleAuthException e) {
            // This is likely unrecoverable.
            getClass();
            new StringBuilder("Unrecoverable authentication exception: ").append(e.getMessage());

        } catch (IOException e) {
            getClass();
            new StringBuilder("transient error encountered: ").append(e.getMessage());

        } catch (Exception e) {
        }

        // Every catch leaves token null, so failures reach callers only as a null return, never as
        // an exception.
        return token;
    }

    /**
     * onSuccess receives the subject of the web identity session; onError may receive null when
     * login finished without a provider.
     */
    public abstract static class LoginCallback {
        public abstract void onSuccess(String email);

        public abstract void onError(Exception e);
    }

    /**
     * These exceptions are inner, non-static classes, so code outside creates them through a
     * manager instance, as in manager.new NoInternetException().
     */
    public final class GoogleTokenException extends Exception {
        private static final long serialVersionUID = 1L;

        public GoogleTokenException(String message) {
            super(message);
        }
    }

    public final class AmazonLoginException extends Exception {
        private static final long serialVersionUID = 1L;

        public AmazonLoginException() {
            super("Google token was fine, Amazon login failed");
        }
    }

    public final class NoInternetException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoInternetException() {
            super("Could not find Internet :(");
        }
    }
}
