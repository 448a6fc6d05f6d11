/*
 * Declares the callbacks a web store listener receives: inventory and price updates, inventory
 * query results, purchase results and keyboard size changes.
 */
package com.sylato.fleksy.webstore;

import com.sylato.fleksy.utils.billing.ProductDetails;

import java.util.List;

public interface WebStoreListener {

	 public void onUpdateInventoryJSON();
	 public void onUpdatePrices();
	 public void onPurchaseFailed(String status, boolean showMsg);
	 public void onQueryInventoryFinished(List<ProductDetails> prodList);
	 public void onQueryFreeInventoryFinished(List<ProductDetails> prodList);
	 public void onKeyboardSizeChanged();
	 public void onItemPurchased(ProductDetails product);	
	 
	
}
