/*
 * Provides one process-wide Cognito caching credentials provider for a fixed identity pool.
 * getInstance builds it lazily under a class lock and gives it an identity client that signs its
 * own calls anonymously, targets US East 1 and sends requests to the cloud_endpoint resource.
 * Callers then get session credentials through fetchCredentials on a background thread.
 */
package com.sylato.fleksy.cloud.cognito;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.sylato.fleksy.kb.R;

public final class CognitoCredentialsManager extends CognitoCachingCredentialsProvider {
    private static final String identityPoolId = "us-east-1:YOUR_IDENTITY_POOL_ID";
    private static CognitoCredentialsManager instance;

    private CognitoCredentialsManager(final Context context) {
        // No account id and no role ARNs are given, so only the pool id and the prepared identity
        // client configure the provider.
        super(context, null, identityPoolId, null, null, identityClient(context), null);
    }

    private static AmazonCognitoIdentityClient identityClient(final Context context) {
        AmazonCognitoIdentityClient client = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        client.setRegion(Region.getRegion(Regions.US_EAST_1));
        client.setEndpoint(context.getString(R.string.cloud_endpoint));
        return client;
    }

    /**
     * Only the context from the first call builds the instance; later calls return it and ignore
     * their argument.
     */
    public static CognitoCredentialsManager getInstance(final Context context) {
        synchronized (CognitoCredentialsManager.class) {
            if (instance == null) {
                instance = new CognitoCredentialsManager(context);
            }

            return instance;
        }
    }

    /**
     * Delegates to the caching provider, whose credential lookup may block on network requests,
     * hence the worker-thread annotation.
     */
    @WorkerThread
    public final AWSSessionCredentials fetchCredentials() {
        return getCredentials();
    }

    /**
     * Pairs credentials with a flag telling whether they came from cache; construction and getters
     * are private to the enclosing class.
     */
    public static final class CredentialsResult {
        private AWSSessionCredentials credentials;
        private boolean cached;

        private CredentialsResult(final AWSSessionCredentials credentials, final boolean cached) {
            this.credentials = credentials;
            this.cached = cached;
        }

        private AWSSessionCredentials getCredentials() {
            return this.credentials;
        }

        private boolean isCached() {
            return this.cached;
        }
    }
}
