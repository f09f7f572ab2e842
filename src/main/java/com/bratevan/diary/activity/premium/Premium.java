/*
 * Upgrade screen that shows the premium price from the Billing singleton and starts a purchase
 * when the button is tapped. The price label is filled once in onCreate. upgrade2 reads the price
 * again, so a price that arrives later still allows buying while the label shows the error text.
 * Owners see an owner notice and their getGpa text, and tapping the button only shows a toast.
 */
package com.bratevan.diary.activity.premium;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevan.diary.R;

import base.BaseActivity;

import billing.Billing;

import util.AppLog;

import util.AppUtils;

public class Premium extends BaseActivity {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private methods

    private void onPurchaseClicked(View view) {
        // Delegates to upgrade2, which checks in order: ownership, then connectivity, then price.
        upgrade2();
    }

    private void upgrade2() {
        AppLog.log("BILLING upgrade() ...");
        // Ownership is checked first, so an owner gets this toast even when offline.
        if(prefs.isPremiumOwned()) { // if already own item
            // show error message
            Toast.makeText(this, R.string.you_already_own_item, Toast.LENGTH_LONG).show();
        } else {
            Billing bill = Billing.getInstance(this);

            if(!AppUtils.isOffline()) {
                // A null price means product details are not loaded, so no purchase is attempted.
                if (bill.getPrice() == null) {
                    // show error message
                    Toast.makeText(this, R.string.product_info_not_available, Toast.LENGTH_LONG).show();
                } else {
                    showLoading(300); // show loading

                    // start payment
                    bill.purchase(this);
                }
            } else {
                Toast.makeText(this, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // protected methods

    // ## OVERRIDE ## //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_upgrade);

        // link variables
        final Button btnPurchase = (Button) findViewById(R.id.purchase);
        final TextView txPrice = (TextView) findViewById(R.id.price);

        // get price
        final String price = Billing.getInstance(this).getPrice();

        // detect screen configuration change
        final int orientation = getResources().getConfiguration().orientation;
        // Only landscape is handled; in any other orientation the decorative circle keeps the
        // visibility set by the layout.
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                // hide decorative circle
                findViewById(R.id.ic_circle).setVisibility(View.GONE);
            }
            break;
        }

        // apply text or error
        if(price != null) {
            txPrice.setText(price);
        } else {
            txPrice.setText(R.string.product_info_not_available);
            // setTextSize with one argument uses scaled pixels, so the error text shows at 20sp.
            txPrice.setTextSize(20);
        }

        // add events
        btnPurchase.setOnClickListener(this::onPurchaseClicked);


        // check if already owned
        if(prefs.isPremiumOwned()) {
            // show the owner message
            findViewById(R.id.owner).setVisibility(View.VISIBLE);

            // show gpa
            final TextView txGpa = findViewById(R.id.gpa);
            txGpa.setVisibility(View.VISIBLE);
            txGpa.setText(prefs.getGpa());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Billing is unbound on every stop, including when another screen covers this one, not
        // only when finishing.
        unbindBilling();
    }
}
