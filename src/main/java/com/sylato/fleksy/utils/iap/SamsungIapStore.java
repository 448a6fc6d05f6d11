/*
 * Adapts the Samsung IAP helper to the app's AuthProvider billing contract. onError creates the
 * helper and marks the provider logged in. onResponse (purchase inbox), onScopes (item list) and
 * login (payment) each store the caller's callback in a field and pass this object as the
 * listener. The matching onGetItemInbox, onGetItem or onPayment then turns the helper's value
 * objects into PurchaseRecord or ItemRecord entries and answers that callback with a PaymentResult
 * of code 0 on success or 6 on failure. The request methods use iapHelper, which is null until
 * onError runs and again after logout.
 */
package com.sylato.fleksy.utils.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.sylato.fleksy.utils.billing.AuthProvider;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.AuthSession;
import com.sylato.fleksy.utils.billing.iab.ItemRecord;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;
import com.sylato.fleksy.utils.billing.iab.PurchaseRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public final class SamsungIapStore extends AuthProvider implements OnGetInboxListener, OnGetItemListener, OnPaymentListener {

    // Defines Response codes.
    private static final int noError = 0;


    /**
     * Created by onError and disposed and nulled by logout.
     */
    private SamsungIapHelper iapHelper = null;


    /**
     * Set by onResponse and answered by onGetItemInbox.
     */
    private AuthCallbacks.AuthResponse inventoryCallback;
    private String inboxItemId;
    private String inboxPaymentId;

    /**
     * Set by login and answered by onPayment.
     */
    private AuthCallbacks.AuthListener purchaseCallback;
    private String purchaseItemId;
    private String purchasePaymentId;
    private String purchaseDateText;


    private String itemPriceText;
    /**
     * Set by onScopes and answered by onGetItem.
     */
    private AuthCallbacks.AuthScopes itemInfoCallback;

    private String itemGroupId;


    public SamsungIapStore(Context context){
        super(context);
        InventoryManager invManager = InventoryManager.getInstance(context);
        // The group is fixed once, from InventoryManager's gifts flag, and every inbox, item and
        // payment request uses it.
        itemGroupId = invManager.isSamsungGifts() ? "YOUR_SAMSUNG_ITEM_GROUP_ID_GIFTS" : "YOUR_SAMSUNG_ITEM_GROUP_ID";
    }

    @Override
    public final void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Results that arrive with no pending callback, for example after logout has cleared it,
        // or with a null payload are dropped without reply.
        if (purchaseCallback == null || errorVo == null || purchaseVo == null) return;

        int result = errorVo.getErrorCode();
        if (result == noError){
            String purchaseId = purchaseVo.getPurchaseId();
            String itemId = purchaseVo.getItemId();
            Date date = null;
            try {
                // Parsed with the default-locale date format. Because the callback call sits in
                // finally, it still runs when parsing throws, so the purchase is reported as
                // successful with a null date before the catch's return completes.
                date = DateFormat.getDateInstance().parse(purchaseVo.getPurchaseDate());
            }catch (ParseException e){
                return;
            }finally {
                purchaseCallback.onPurchase(new PaymentResult(0, "Purchase successful."), new PurchaseRecord(itemId, purchaseId, date, false));
            }
            return;
        }
        // Every nonzero error code collapses to result 6 with a null record.
        purchaseCallback.onPurchase(new PaymentResult(6, "Purchase failed."), null);
    }

    @Override
    public final void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxVoList) {
        if (inventoryCallback == null || errorVo == null || inboxVoList == null) return;

        int result = errorVo.getErrorCode();
        if (result == noError){
            AuthSession inventory = new AuthSession();
            for (InboxVo inboxVo : inboxVoList){
                String paymentId = inboxVo.getPaymentId();
                String itemId = inboxVo.getItemId();
                Date date = null;
                try {
                    // An unparseable date is ignored; the finally block still adds the record,
                    // with a null date.
                    date = DateFormat.getDateInstance().parse(inboxVo.getPurchaseDate());
                }catch (ParseException e){

                }finally {
                    inventory.addRecord(new PurchaseRecord(itemId, paymentId, date, false));
                }
            }
            // session is the field that onResponse stored. Its records are appended after the
            // inbox records, so the callback gets both lists merged.
            if (session != null) inventory.addRecords(session.getRecords());
            inventoryCallback.onResponse(new PaymentResult(0, "Inventory check successful."), inventory);
            return;
        }
        inventoryCallback.onResponse(new PaymentResult(6, "Inventory failed."), null);
    }

    @Override
    public final void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemVoList) {
        if (itemInfoCallback == null) return;

        int result = errorVo.getErrorCode();
        if (result == noError){
            // This local session shadows the inherited field, so item info never mixes with the
            // stored inventory session.
            AuthSession session = new AuthSession();
            for (ItemVo itemVo : itemVoList){
                String priceText = itemVo.getItemPriceString();
                double itemPrice = itemVo.getItemPrice();
                String itemId = itemVo.getItemId();
                String currency = itemVo.getCurrencyUnit();
                // Keeps the numeric price, the store's formatted price string and the currency
                // unit for each item.
                session.addItem(new ItemRecord(itemId, itemPrice, priceText, currency));
            }

            itemInfoCallback.onScopes(new PaymentResult(0, "Inventory INFO check successful."), session);
            return;
        }
        itemInfoCallback.onScopes(new PaymentResult(6, "Inventory INFO  failed."), null);
    }

    @Override
    public final void onResponse(AuthCallbacks.AuthResponse callback, AuthSession session) {
        // The callback and session are stored before the asynchronous request so that
        // onGetItemInbox can answer and merge with them.
        inventoryCallback = callback;
        this.session = session;

        InventoryManager invManager = InventoryManager.getInstance(appContext);
        // The item count from InventoryManager is the end of the requested range, so the inbox is
        // asked for entries 1 through itemCount.
        int itemCount = invManager.getItemCount();
        Date currentDate = Calendar.getInstance().getTime();
        // Both bounds use yyyyMMdd. The window runs from the fixed start day below up to today in
        // the default time zone.
        String formatedCurrentDate = new SimpleDateFormat("yyyyMMdd").format(currentDate);
        String startDate = "20140101";
        iapHelper.getItemInboxList(itemGroupId, 1, itemCount, startDate , formatedCurrentDate, this);

    }

    @Override
    public final void onScopes(AuthCallbacks.AuthScopes callback, Set<String> scopes) {
        itemInfoCallback = callback;
        // Only the size of scopes is used as the end of the range, not its contents; an empty set
        // asks for items 1 to 0.
        iapHelper.getItemList(itemGroupId, 1, scopes.size(), "10", 0, this);
    }

    @Override
    public final void login(Activity activity, String itemId, int requestCode, AuthCallbacks.AuthListener callback, String OwnedItem) {
        purchaseCallback = callback;
        // The activity, request code and OwnedItem arguments are not used; the outcome arrives
        // through onPayment.
        iapHelper.startPayment(itemGroupId, itemId, true, this);
    }

    @Override
    public final void onError(AuthCallbacks.AuthError callback) {
        // Setup reports success as soon as the helper instance exists, without querying the store.
        iapHelper = SamsungIapHelper.getInstance(appContext, 0);
        loggedIn = true;
        callback.onSetupFinished(new PaymentResult(0, "Setup successful."));
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false: purchases complete through the onPayment listener, not through activity
        // results.
        return false;
    }

    @Override
    public final void logout() {
        // Clearing the callbacks below makes late listener calls hit the null guards and return.
        loggedIn = false;
        if (iapHelper != null){
            iapHelper.dispose();
            iapHelper= null;
        }

        inventoryCallback = null;
        purchaseCallback = null;
        itemInfoCallback = null;
    }
}
