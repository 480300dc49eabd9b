package com.ralvidor.multimedia.activity;

import com.ralvidor.multimedia.model.InAppPurchase;

public abstract class BaseStoreActivity extends AdFragmentActivity {

    /**
     * Empty by default. Subclasses may override it to handle a selected purchase item.
     */
    public void onStoreItemSelected(InAppPurchase iapItem) {
    }
}
