/*
 * Offers the premium purchase. It shows the price from the shared billing instance and reveals the
 * owner views for an existing owner. On a click, it starts the purchase flow once the ownership,
 * network and price checks pass. Billing is released each time the activity stops.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevan.diary.R;

import h1.BillingActivity;

import billing.Billing;

import util.AppUtils;
import p1.DebugLog;

public class PremiumActivity extends BillingActivity {

	private void onPurchaseClick(View v) {
		startUpgrade();
	}

	private void startUpgrade() {
		DebugLog.log("BILLING upgrade() ...");

		if (recoveryInfo.isOwner()) {
			Toast.makeText(this, R.string.you_already_own_item, Toast.LENGTH_LONG).show();
			return;
		}

		Billing billing = Billing.getInstance(this);

		int message;

		// Network is checked before price, so an offline user sees the connection message whatever
		// the price state. The purchase starts only when a price is known.
		if (!AppUtils.isNetworkAvailable()) {
			message = R.string.check_internet_connection;
		} else
		if (billing.getPrice() != null) {
			BillingActivity.suspendLock(300);
			billing.launchPurchase(this);
			return;
		}
		else
			message = R.string.product_info_not_available;


		Toast.makeText(this, message, Toast.LENGTH_LONG)
			.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_upgrade);

		// Purchase
		((Button) findViewById(R.id.purchase)).setOnClickListener(this::onPurchaseClick);

		// Price
		TextView priceView = findViewById(R.id.price);
		String price = Billing.getInstance(this).getPrice();
		if (price != null) {
			priceView.setText(price);
		} else {
			priceView.setText(R.string.product_info_not_available);
			priceView.setTextSize(20);
		}

		// For an owner, the owner view and the stored owner name are made visible.
		if (recoveryInfo.isOwner()) {
			findViewById(R.id.owner).setVisibility(View.VISIBLE);
			TextView gpaView = findViewById(R.id.gpa);
			gpaView.setVisibility(View.VISIBLE);
			gpaView.setText(recoveryInfo.getOwnerName());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BillingActivity.releaseBilling();
	}
}
