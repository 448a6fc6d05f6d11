package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): the item-list callback.
 */
public interface OnGetItemListener {
    void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList);
}
