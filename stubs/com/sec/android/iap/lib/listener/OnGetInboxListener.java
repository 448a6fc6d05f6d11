package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): the owned-items callback.
 */
public interface OnGetInboxListener {
    void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
