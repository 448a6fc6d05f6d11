/*
 * Reads and writes one item per user in the DynamoDB table flstore, keyed by user id, through the
 * client held by AmazonClientManager. Each call starts an AsyncTask that sends the request off the
 * calling thread and reports to a callback from onPostExecute. Writes turn Bundle entries into
 * attribute updates: ints and booleans become numbers, and string lists become string sets added
 * to whatever the item already holds. Reads turn the returned attributes back into a Bundle with
 * the same types. Only the attribute names listed in AttributeKeys are written or read back.
 */
package com.sylato.fleksy.cloud.backup.sync;

import android.os.AsyncTask;
import android.os.Bundle;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.sylato.fleksy.cloud.sync.AmazonClientManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CloudStore {
    private static final String TABLE_NAME = "flstore";
    private AmazonClientManager client;

    public CloudStore(AmazonClientManager client) {
        this.client = client;
    }

    /**
     * A null or empty bundle starts no task, so the callback is never called in that case.
     */
    public final void putItem(String userId, Bundle data, UpdateCallback callback) {
        if (data != null && !data.isEmpty()) {
            new PutItemTask(data, callback).execute(new String[]{userId});
        }
    }

    /**
     * An empty options array fetches the whole item and then reads back all seven known
     * attributes.
     */
    public final void getItem(String userId, String[] options, QueryCallback callback) {
        new GetItemTask(callback, options).execute(new String[]{userId});
    }

    /**
     * Builds the primary key map holding only the user id as a string attribute, shared by reads
     * and writes.
     */
    private static HashMap<String, AttributeValue> buildKey(String userId) {
        HashMap<String, AttributeValue> key = new HashMap();
        key.put(AttributeKeys.USER_ID, new AttributeValue().withS(userId));
        return key;
    }

    /**
     * Absent keys add no update, so attributes not in the bundle keep their stored values. PUT
     * replaces the stored number.
     */
    private static void putIntUpdate(String key, Bundle data, HashMap<String, AttributeValueUpdate> updateItems) {
        if (data.containsKey(key)) {
            updateItems.put(key, new AttributeValueUpdate().withValue(new AttributeValue().withN(String.valueOf(data.getInt(key)))).withAction(AttributeAction.PUT));
        }
    }

    /**
     * Booleans are stored as the numbers 1 and 0, which bundleFromItem turns back into booleans by
     * testing for nonzero.
     */
    private static void putBoolUpdate(String key, Bundle data, HashMap<String, AttributeValueUpdate> updateItems) {
        if (data.containsKey(key)) {
            Integer dataValue = Integer.valueOf(0);
            if (data.getBoolean(key)) {
                dataValue = Integer.valueOf(1);
            }
            updateItems.put(key, new AttributeValueUpdate().withValue(new AttributeValue().withN(String.valueOf(dataValue))).withAction(AttributeAction.PUT));
        }
    }

    /**
     * ADD merges the given strings into the stored set instead of replacing it, so entries are
     * never removed this way. An empty list is skipped. A key mapped to null makes the HashSet
     * constructor throw, which PutItemTask reports through onFailure.
     */
    private static void putStringSetUpdate(String key, Bundle data, HashMap<String, AttributeValueUpdate> updateItems) {
        if (data.containsKey(key)) {
            Set newData = new HashSet(data.getStringArrayList(key));
            if (!newData.isEmpty()) {
                updateItems.put(key, new AttributeValueUpdate().withValue(new AttributeValue().withSS(newData)).withAction(AttributeAction.ADD));
            }
        }
    }

    /**
     * Keys are matched case-insensitively, and any key not in the item or not among the seven
     * known names is skipped. For example, an item with remaining_days "5" and tutorial_shown "0"
     * gives remaining_days=5 and tutorial_shown=false.
     */
    private static Bundle bundleFromItem(String[] options, HashMap<String, AttributeValue> itemData) {
        Bundle data = new Bundle();
        if (options.length == 0) {
            options = new String[]{AttributeKeys.REMAINING_DAYS, AttributeKeys.TUTORIAL_SHOWN, AttributeKeys.DIALOG_SHOWN, AttributeKeys.FREE_THEMES, AttributeKeys.FREE_EXTENSIONS, AttributeKeys.PAID_ITEMS, AttributeKeys.REWARD_ITEMS};
        }
        String[] keys = options;
        int i = 0;
        int length = keys.length;
        while (i < length) {
            String key = keys[i];
            if (itemData.containsKey(key)) {
                if (key.equalsIgnoreCase(AttributeKeys.REMAINING_DAYS)) {
                    data.putInt(key, Integer.valueOf(((AttributeValue) itemData.get(key)).getN()).intValue());
                } else if (key.equalsIgnoreCase(AttributeKeys.TUTORIAL_SHOWN)) {
                    data.putBoolean(key, Integer.valueOf(((AttributeValue) itemData.get(key)).getN()).intValue() != 0);
                } else if (key.equalsIgnoreCase(AttributeKeys.DIALOG_SHOWN)) {
                    data.putBoolean(key, Integer.valueOf(((AttributeValue) itemData.get(key)).getN()).intValue() != 0);
                } else if (key.equalsIgnoreCase(AttributeKeys.FREE_THEMES)) {
                    data.putStringArrayList(key, new ArrayList(((AttributeValue) itemData.get(key)).getSS()));
                } else if (key.equalsIgnoreCase(AttributeKeys.FREE_EXTENSIONS)) {
                    data.putStringArrayList(key, new ArrayList(((AttributeValue) itemData.get(key)).getSS()));
                } else if (key.equalsIgnoreCase(AttributeKeys.PAID_ITEMS)) {
                    data.putStringArrayList(key, new ArrayList(((AttributeValue) itemData.get(key)).getSS()));
                } else if (key.equalsIgnoreCase(AttributeKeys.REWARD_ITEMS)) {
                    data.putStringArrayList(key, new ArrayList(((AttributeValue) itemData.get(key)).getSS()));
                }
            }
            i++;
        }
        return data;
    }

    /**
     * Receives read results on the main thread: onResult with the decoded bundle, or onNotFound
     * when no item came back.
     */
    public static abstract class QueryCallback {
        public abstract void onNotFound();

        public abstract void onResult(Bundle bundle);
    }

    /**
     * Receives write outcomes on the main thread, with the exception that stopped the update on
     * failure.
     */
    public static abstract class UpdateCallback {
        public abstract void onFailure(Exception exception);

        public abstract void onSuccess();
    }

    /**
     * Pairs the attribute names to read with the callback that should receive them.
     */
    public static final class QueryRequest {
        private QueryCallback callback;
        private String[] keys;

        public QueryRequest(String[] keys, QueryCallback callback) {
            this.keys = keys;
            this.callback = callback;
        }

        public final String[] getKeys() {
            return this.keys;
        }

        public final QueryCallback getCallback() {
            return this.callback;
        }
    }

    /**
     * Pairs the bundle of values to write with the callback that should hear the outcome.
     */
    public static final class UpdateRequest {
        private UpdateCallback callback;
        private Bundle values;

        public UpdateRequest(Bundle values, UpdateCallback callback) {
            this.values = values;
            this.callback = callback;
        }

        public final Bundle getValues() {
            return this.values;
        }

        public final UpdateCallback getCallback() {
            return this.callback;
        }
    }

    /**
     * Runs the update off the main thread and returns either null or the caught exception as its
     * result, so onPostExecute can pick the callback.
     */
    private final class PutItemTask extends AsyncTask {
        private UpdateCallback callback;
        private CloudStore store;
        private Bundle values;

        public PutItemTask(Bundle values, UpdateCallback callback) {
            super();
            this.store = CloudStore.this;
            this.values = values;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return putItem((String[]) params);
        }

        /**
         * Only userId[0] is used. Every known attribute present in the bundle goes into one
         * updateItem call, so they are written together in a single request.
         */
        private Exception putItem(String... userId) {
            try {
                Thread.currentThread().setName("PutItemAsyncTask");
                HashMap<String, AttributeValueUpdate> updateItems = new HashMap();
                CloudStore.putIntUpdate(AttributeKeys.REMAINING_DAYS, this.values, updateItems);
                CloudStore.putBoolUpdate(AttributeKeys.TUTORIAL_SHOWN, this.values, updateItems);
                CloudStore.putBoolUpdate(AttributeKeys.DIALOG_SHOWN, this.values, updateItems);
                CloudStore.putStringSetUpdate(AttributeKeys.FREE_THEMES, this.values, updateItems);
                CloudStore.putStringSetUpdate(AttributeKeys.FREE_EXTENSIONS, this.values, updateItems);
                CloudStore.putStringSetUpdate(AttributeKeys.PAID_ITEMS, this.values, updateItems);
                CloudStore.putStringSetUpdate(AttributeKeys.REWARD_ITEMS, this.values, updateItems);
                this.store.client.getDynamoDbClient().updateItem(new UpdateItemRequest().withTableName(CloudStore.TABLE_NAME).withKey(CloudStore.buildKey(userId[0])).withAttributeUpdates(updateItems));
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Exception exception = (Exception) obj;
            super.onPostExecute(exception);
            if (exception == null) {
                this.callback.onSuccess();
                return;
            }
            this.callback.onFailure(exception);
        }
    }

    private final class GetItemTask extends AsyncTask {
        private QueryCallback callback;
        private String[] options;
        private CloudStore store;

        public GetItemTask(QueryCallback callback, String[] options) {
            super();
            this.store = CloudStore.this;
            this.callback = callback;
            this.options = options;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchItem((String[]) params);
        }

        /**
         * A null return covers both a failed request and a response carrying no item, and both end
         * in onNotFound.
         */
        private HashMap<String, AttributeValue> fetchItem(String... userId) {
            try {
                GetItemRequest getItemRequest = new GetItemRequest().withTableName(CloudStore.TABLE_NAME).withKey(CloudStore.buildKey(userId[0]));
                // Limits the fetch to the requested attributes; with no options the whole item is
                // read.
                if (this.options.length != 0) {
                    getItemRequest.withAttributesToGet(this.options);
                }
                return (HashMap) this.store.client.getDynamoDbClient().getItem(getItemRequest).getItem();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object obj) {
            HashMap<String, AttributeValue> item = (HashMap) obj;
            super.onPostExecute(item);
            if (item == null) {
                this.callback.onNotFound();
            } else {
                // Decoding uses the same options as the request, so only the requested attributes
                // reach the bundle.
                this.callback.onResult(CloudStore.bundleFromItem(this.options, item));
            }
        }
    }

    /**
     * Attribute names in the flstore item. USER_ID is the key attribute used by buildKey, and the
     * other seven are the values read and written.
     */
    public static final class AttributeKeys {
        private static String DIALOG_SHOWN = "dialog_shown";
        private static String FREE_EXTENSIONS = "free_extensions";
        private static String FREE_THEMES = "free_themes";
        private static String PAID_ITEMS = "paid_items";
        private static String REMAINING_DAYS = "remaining_days";
        private static String REWARD_ITEMS = "reward_items";
        private static String TUTORIAL_SHOWN = "tutorial_shown";
        private static final String USER_ID = "user_id";
    }
}
