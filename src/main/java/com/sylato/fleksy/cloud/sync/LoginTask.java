/*
 * Performs a cloud login off the main thread for an AmazonClientManager and reports the outcome to
 * a LoginCallback. doInBackground checks the network, creates the Google-token-based provider if
 * missing and builds the clients, returning any failure as a Throwable or null on success;
 * onPostExecute then turns that value into exactly one callback call. It reads and writes the
 * manager's package-visible fields.
 */
package com.sylato.fleksy.cloud.sync;

import android.os.AsyncTask;

import com.amazonaws.services.securitytoken.model.ExpiredTokenException;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class LoginTask extends AsyncTask {
    private AmazonClientManager manager;
    private AmazonClientManager.LoginCallback callback;
    private AmazonClientManager.LoginCallback pendingCallback;

    LoginTask(AmazonClientManager manager, AmazonClientManager.LoginCallback pendingCallback) {
        this.manager = manager;
        this.callback = pendingCallback;
        this.pendingCallback = this.callback;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return loginInBackground();
    }

    @Override
    protected final void onPostExecute(Object object) {
        // Only a Throwable or null can arrive here, since loginInBackground is the sole source of
        // the result.
        Throwable th = (Throwable) object;
        if (th == null) {
            if (this.manager.credentialsProvider != null) {
                // The web identity subject is what SyncManager receives as its email argument.
                this.pendingCallback.onSuccess(this.manager.credentialsProvider.getSubjectFromWIF());
                return;
            } else {
                this.pendingCallback.onError(null);
                return;
            }
        }
        if (th instanceof AmazonClientManager.NoInternetException) {
            this.pendingCallback.onError((AmazonClientManager.NoInternetException) th);
        } else {
            // Every failure other than missing internet, including GoogleTokenException and
            // errors, reaches the caller as AmazonLoginException, so the original cause is not
            // passed on.
            this.pendingCallback.onError(this.manager.new AmazonLoginException());
        }
    }

    private Throwable loginInBackground() {
        Thread.currentThread().setName("AmazonClientManagerLogin");
        Throwable th = null;
        // Without a network the manager is left untouched and NoInternetException is returned.
        if (!DeviceUtils.isNetworkAvailable(false, this.manager.context, false)) {
            th = this.manager.new NoInternetException();
        } else {
            try {
                if (this.manager.credentialsProvider == null) {
                    this.manager.refreshGoogleToken();
                }
                // Runs even when a provider already existed, so repeated logins rebuild both
                // clients from the current credentials.
                this.manager.createClients();
            } catch (ExpiredTokenException e) {
                // The credentials expired: fetch a new Google token and retry once
                try {
                    // The retry refreshes the token even when a provider exists, replacing the
                    // expired session; a second failure is returned as it is.
                    this.manager.refreshGoogleToken();
                    this.manager.createClients();
                } catch (Exception e2) {
                    th = e2;
                    if (!(th instanceof AmazonClientManager.GoogleTokenException)) {
                        EventTracker.logException(th);
                    }
                } catch (Error e2) {
                    EventTracker.logException(e2);
                    th = e2;
                }
            } catch (Exception e2) {
                th = e2;
                // GoogleTokenException is expected when no token is available, so it is returned
                // without being logged.
                if (!(th instanceof AmazonClientManager.GoogleTokenException)) {
                    EventTracker.logException(th);
                }
            } catch (Error e3) {
                th = e3;
                EventTracker.logException(th);
            }
        }
        return th;
    }

    private void deliverResult(Throwable th) {
        if (th == null) {
            if (this.manager.credentialsProvider != null) {
                this.pendingCallback.onSuccess(this.manager.credentialsProvider.getSubjectFromWIF());
                return;
            } else {
                this.pendingCallback.onError(null);
                return;
            }
        }
        if (th instanceof AmazonClientManager.NoInternetException) {
            this.pendingCallback.onError((AmazonClientManager.NoInternetException) th);
        } else {
            this.pendingCallback.onError(this.manager.new AmazonLoginException());
        }
    }
}
