package com.bratevan.diary.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

import java.util.List;

/**
 * The app's in-app billing helper. It talks to the store ({@link BillingStore}) and hands each
 * answer to the caller's listener on the main thread. Nothing is delivered after dispose().
 * The store's purchase data comes unsigned, so the public key is not used to check it.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryInventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final OnQueryInventoryListener listener) {
		final Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try {
			for (String json : BillingStore.getPurchases()) {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, json, ""));
			}
		} catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inv.addSkuDetails(sku, new SkuDetails(sku, BillingStore.getPrice(sku), BillingStore.getCurrency(sku)));
			}
		}
		final IabResult finalResult = result;
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	/**
	 * The store answers the purchase at once: the listener gets the purchase, or the result
	 * IABHELPER_USER_CANCELLED when the flow ended not bought.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		String json = BillingStore.buy(context.getPackageName(), sku, extraData);
		IabResult result;
		Purchase purchase = null;
		if (json == null) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, json, "");
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		final IabResult finalResult = result;
		final Purchase finalPurchase = purchase;
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(finalResult, finalPurchase);
			}
		});
	}

	/**
	 * The purchase flow opens no screen of its own (see launchPurchaseFlow), so no activity
	 * result is the helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		});
	}
}
