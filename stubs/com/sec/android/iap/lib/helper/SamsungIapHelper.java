package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung IAP SDK v3 helper (not served by any registry; the Samsung store
 * cannot be had here). It answers "not purchased": empty item and inbox lists, and every payment
 * ends with a failure result (a non-null receipt with an error code), so the purchase flow ends.
 */
public class SamsungIapHelper {
    public static final int IAP_ERROR_PAYMENT_FAILED = -1003;
    private static SamsungIapHelper instance;

    public static SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        return instance;
    }

    public void getItemInboxList(String groupId, int start, int end, String startDate, String endDate,
                                 OnGetInboxListener listener) {
        listener.onGetItemInbox(new ErrorVo(0), new ArrayList<InboxVo>());
    }

    public void getItemList(String groupId, int start, int end, String itemType, int mode, OnGetItemListener listener) {
        listener.onGetItem(new ErrorVo(0), new ArrayList<ItemVo>());
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        listener.onPayment(new ErrorVo(IAP_ERROR_PAYMENT_FAILED), new PurchaseVo(itemId, null, null));
    }

    public void dispose() {
        instance = null;
    }
}
