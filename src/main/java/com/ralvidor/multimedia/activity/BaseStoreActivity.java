package com.ralvidor.multimedia.activity;

import android.widget.Toast;

import com.ralvidor.multimedia.model.InAppPurchase;
import com.ralvidor.video.R;

import billing.BillingService;

public abstract class BaseStoreActivity extends AdFragmentActivity {

    /**
     * Hands the selected item to billing. Nothing is unlocked here: only key activation does that.
     */
    public void onStoreItemSelected(InAppPurchase iapItem) {
        if (!BillingService.purchase(iapItem.getBillingId())) {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
        }
    }
}
