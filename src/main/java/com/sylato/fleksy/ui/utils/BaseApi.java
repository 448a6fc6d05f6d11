/*
 * Base for clients that fetch JSON over HTTP and hand the parsed result to callbacks. A subclass
 * builds a URL and calls execute or executeWithCallback with a params object, which cancels the
 * previous request. A QueryTask then fetches the body and parses it with Gson into getResultType.
 * On the main thread mergeResults folds params into the result, every listener and then the
 * per-call callback receive it, and ApiUrlLoader lets Glide load an ApiResult by the URL it
 * reports.
 */
package com.sylato.fleksy.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

public abstract class BaseApi {

    public abstract int getPageSize();

    protected final Context context;
    private QueryTask task;
    protected final SharedPreferences preferences;
    /**
     * A set, so adding the same listener twice registers it once; the order in which listeners are
     * called is not defined.
     */
    private final HashSet<ResultCallback> listeners = new HashSet<>();

    protected BaseApi(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void addListener(ResultCallback listener) {
        this.listeners.add(listener);
    }

    public final void removeListener(ResultCallback listener) {
        this.listeners.remove(listener);
    }

    protected abstract String getBaseUrl();

    protected abstract String getApiKey();

    public static String toQueryString(String input) {
        StringBuilder retString = new StringBuilder();
        // An input of two spaces, Happy Cat!, then two spaces gives happy and cat!, joined as
        // happy+cat! and cut to happy+cat once non-letters are removed. Digits are removed too,
        // two spaces in a row give ++, and empty input gives an empty string.
        String[] splitter = input.toLowerCase().trim().split(" ");
        retString.append(splitter[0]);
        for (int i = 1; i < splitter.length; i++) {
            retString.append("+");
            retString.append(splitter[i]);
        }
        return retString.toString().replaceAll("[^a-zA-Z+]", "");
    }

    protected final void execute(String url, Object params) {
        executeWithCallback(url, params, null);
    }

    protected final void executeWithCallback(String url, Object params, ResultCallback callback) {
        // Only one request runs per instance: a newer call cancels the older task, whose result is
        // then dropped in onPostExecute.
        if (task != null) {
            task.cancel(true);
        }
        task = new QueryTask(url, params, callback);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    protected abstract Class getResultType();

    /**
     * This is the result returned when the request or parsing fails.
     */
    protected abstract Object createResult();

    protected abstract Object mergeResults(Object result, Object params);

    public interface ApiStateListener {

        void onLoadStarted();

        void onLoadFinished();
    }

    public static class ApiResult {
        public String getURL() {
            return null;
        }
    }

    private final class QueryTask extends AsyncTask<Void, Void, Object> {
        private String url;
        private Object params;
        private ResultCallback callback;

        public QueryTask(String url, Object params, ResultCallback callback) {
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Void[] voids) {
            return fetch();
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task delivers nothing, so only the latest request reaches the callbacks.
            if (!isCancelled()) {
                Object append = mergeResults(object, this.params);
                Iterator i = listeners.iterator();
                // Listeners and the per-call callback receive the same merged object.
                while (i.hasNext()) {
                    ((ResultCallback) i.next()).onResult(append);
                }
                if (this.callback != null){
                    callback.onResult(append);
                }
            }
        }


        private Object fetch() {
            URL toURL;
            try {
                Thread.currentThread().setName("QueryAsyncTask");
                toURL = new URL(this.url);
                InputStream input = null;
                HttpURLConnection urlConnection = null;
                // The result is created before the request, so any failure below still returns an
                // empty result rather than null.
                Object returnValue = createResult();
                try {
                    urlConnection = (HttpURLConnection) toURL.openConnection();
                    // Connecting and reading each time out after 4 seconds, and a timeout counts
                    // as a failure.
                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setReadTimeout(4000);
                    input = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(input);
                    com.google.gson.Gson parser = new com.google.gson.Gson();
                    returnValue = parser.fromJson(reader, BaseApi.this.getResultType());
                } catch (Exception e) {
                    // a failed request yields the empty result
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return returnValue;
            } catch (MalformedURLException e) {
                // A malformed URL is thrown unchecked on the worker thread instead of giving the
                // empty result.
                throw new RuntimeException(e);
            }
        }
    }

    public static final class ApiUrlLoader extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader {
        public ApiUrlLoader(Context context) {
            super(context);
        }

        private static String urlOf(ApiResult result) {
            return result.getURL();
        }

        @Override
        protected final String getUrl(Object urlSource, int width, int height) {
            // Width and height are ignored; Glide loads whatever URL the result's getURL picks,
            // which is null by default.
            return urlOf((ApiResult) urlSource);
        }

        public static final class ApiUrlLoaderFactory implements ModelLoaderFactory<ApiResult, InputStream> {

            @Override
            public final com.bumptech.glide.load.model.ModelLoader<ApiResult, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory factories) {
                // Each build returns a new loader, and teardown has nothing to release.
                return new BaseApi.ApiUrlLoader(context);
            }

            @Override
            public final void teardown() {
            }
        }
    }

    public interface ResultCallback {

        void onResult(Object obj);
    }
}
