/*
 * Runs the premium upgrade screen. After a short delay it sets up the billing helper and queries
 * the inventory, which shows the price and detects an earlier purchase. A tap on the button posts
 * to "iab/request", and the server's reply becomes the developer payload for the purchase flow.
 * When the purchase finishes, the order id is stored as the token, a ReportTask posts the purchase
 * details to "iab/report", and the screen closes. The payload and SKU price fields are shared by
 * the listeners and both background tasks, and they are kept across recreation through the saved
 * instance state.
 */
package com.bratevan.diary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevan.diary.R;
import com.bratevan.diary.billing.IabHelper;
import com.bratevan.diary.billing.IabResult;
import com.bratevan.diary.billing.Inventory;
import com.bratevan.diary.billing.Purchase;
import com.bratevan.diary.billing.SkuDetails;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InAppBillingActivity extends BaseActivity2 {

	/**
	 * Public key handed to IabHelper in setupBilling. It is assembled at class load from several
	 * literals, each cut to its first 69 characters (one also has a ten-character prefix
	 * replaced), and then joined with a final piece.
	 */
	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjcGxLBpYNMJoGrJMqWK45UF1oJx+7a5"
			.substring(0, 69)
			+ "Jx+7a5hsSJbjLCNMVFHxVbmqYjn+58fwkhjmQUGYuab9BJEMVFa6pSpr9+BmWwSACa264dFYoybgm"
					.substring(0, 69)
			+ "SS8BdbazQFs/JqG6BwhlYMiyIuPpOEwQYXbxplUbIWqxfbWXGQwLxdECjk0XudFYoybgmXk2yHwq"
					.substring(0, 69)
			+ "gWGar4ggcOxp1rnn3yOnqEKL0FelvPK/hWEsunHy/9pFepaavzXmt+27l45iIOXk2yHwq2Jb"
					.substring(0, 69)
					.replace("gWGar4ggcO", "VqhLsKCm7D")
			+ "wSpBDRYq4vtFGOQIxXI+sUnX7TpG0YkXf7ZsNmt3e5HrXykuRHhh1RpA+luqTjEi2JbAVxGp1pm5gB"
					.substring(0, 69)
			+ "7wThQBg/4X4OFjnmyjxGp1pm5gBP7bmVGxYbEjTvQIDAQAB";

	/**
	 * Server reply from iab/request. It is used as the developer payload for launchPurchaseFlow
	 * and sent back as "rpayload" in the report, where ReportTask substitutes "NA" for null.
	 */
	private String payload;
	/**
	 * Set just before launchPurchaseFlow and cleared at the start of purchaseFinishedListener, so
	 * onRequestResult launches at most one flow at a time.
	 */
	private boolean purchaseInProgress = false;
	private Button purchaseButton;
	/**
	 * Only RequestTask is kept here so onDestroy can cancel it; ReportTask is not tracked.
	 */
	private AsyncTask<Void, Void, String> currentTask;

	private IabHelper billingHelper;
	private BroadcastReceiver receiver;

	private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Cleared first so that any outcome, including a failure or cancel, lets a later tap
			// start a new flow.
			purchaseInProgress = false;
			Logger.log("result=" + result + ", purchase=" + purchase);
			Logger.log("result isFailure=" + result.isFailure());
			if (result.isFailure()) {
				// Response -1005 is only logged as a user cancellation, with no toast; every other
				// failure shows the helper's message.
				if (result.getResponse() == -1005) {
					Logger.log("User cancelled!");
				} else {
					Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
				}

			} else {

				// Only a successful purchase of the premium SKU activates premium. The order id
				// becomes the stored token, which both reports then send as "token".
				if (purchase != null && purchase.getSku().equals("com.writediary.premium")) {
					preferences.setToken(purchase.getOrderId());
					showMessage(R.string.premium_activated);
					analytics.logEvent("ecommerce_purchase", new Bundle());
					// The report starts before finish(). Because the task holds only a weak
					// reference, it returns null without posting if the activity has already been
					// collected when it runs.
					new ReportTask(InAppBillingActivity.this, result, purchase).execute();
					InAppBillingActivity.this.finish();
				}

			}
		}
	};

	/**
	 * Posts the outcome of a purchase to "iab/report" off the main thread, combining the user
	 * emails, install id, locale, purchase fields and cached SKU price data.
	 */
	private static class ReportTask extends AsyncTask<Void, Void, String> {

		private final WeakReference<InAppBillingActivity> activityRef;
		private final IabResult result;
		private final Purchase purchase;

		ReportTask(InAppBillingActivity activity, IabResult result, Purchase purchase) {
			this.activityRef = new WeakReference<>(activity);
			this.result = result;
			this.purchase = purchase;
		}

		@Override
		protected String doInBackground(Void... params) {
			InAppBillingActivity activity = activityRef.get();
			if (activity == null) {
				return null;
			}

			// Prefixing with "" turns a null value into the text "null" instead of a null entry.
			String email1 = "" + activity.preferences.getPrimaryEmail();
			String email2 = "" + activity.preferences.getSecondaryEmail();
			String installId = "" + activity.getInstallId();
			String lang = "" + Locale.getDefault().getLanguage();
			String country = "" + Locale.getDefault().getCountry();

			String resultString = result.toString();
			String success = (result.isSuccess() ? "1" : "0");
			String developerPayload = "";
			String itemType = "";
			String orderId = "";
			String originalJson = "";
			String packageName = "";
			String signature = "";
			String sku = "";
			String purchaseToken = "";
			String purchaseState = "";
			String purchaseTime = "";

			// With no purchase, every purchase field stays empty, so the report still goes out
			// carrying only the result text and the success flag.
			if (purchase != null) {
				developerPayload = purchase.getDeveloperPayload();
				itemType = purchase.getItemType();
				orderId = purchase.getOrderId();
				originalJson = purchase.getOriginalJson();
				packageName = purchase.getPackageName();
				signature = purchase.getSignature();
				sku = purchase.getSku();
				purchaseToken = purchase.getPurchaseToken();
				purchaseState = purchase.getPurchaseState() + "";
				purchaseTime = purchase.getPurchaseTime() + "";
			}

			if (activity.payload == null) {
				activity.payload = "NA";
			}

			// Free-text values such as the result, payload, order id, JSON, signature, token and
			// SKU details are URL-encoded, while short fields like type, package and state go in
			// unchanged. If an encoding call throws, the entries added before it are kept and the
			// map is still posted.
			Map<String, String> data = new HashMap<>();
			try {
				data.put("email1", email1);
				data.put("email2", email2);
				data.put("install_id", installId);
				data.put("lang", lang);
				data.put("country", country);
				data.put("pid", "com.writediary.premium");
				data.put("app_ver", activity.getAppName() + " " + activity.getAppVersion());
				data.put("token", activity.preferences.getToken());
				data.put("success", success);
				data.put("result", URLEncoder.encode(resultString, "UTF-8"));
				data.put("payload", URLEncoder.encode(developerPayload, "UTF-8"));
				data.put("type", itemType);
				data.put("order_id", URLEncoder.encode(orderId, "UTF-8"));
				data.put("json", URLEncoder.encode(originalJson, "UTF-8"));
				data.put("package", packageName);
				data.put("sig", URLEncoder.encode(signature, "UTF-8"));
				data.put("psku", sku);
				data.put("ptoken", URLEncoder.encode(purchaseToken, "UTF-8"));
				data.put("pstate", purchaseState);
				data.put("ptime", purchaseTime);
				data.put("rpayload", activity.payload);
				data.put("sdetails", URLEncoder.encode(activity.skuDetails, "UTF-8"));
				data.put("sprice", URLEncoder.encode(activity.skuPrice, "UTF-8"));
				data.put("scurrency", activity.skuCurrency);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return Analytics.postRequest(activity, "iab/report", data);
		}

		@Override
		protected void onPostExecute(String response) {
			onReportSent(response);
		}

		/**
		 * The reply is only logged; nothing on the screen depends on it.
		 */
		protected void onReportSent(String response) {
			Logger.log("RFP report sent! resonse = " + response);
		}
	}

	/**
	 * Asks the server at "iab/request" before a purchase, then on the main thread hands the reply
	 * to the purchase flow as its payload.
	 */
	private static class RequestTask extends AsyncTask<Void, Void, String> {

		private final WeakReference<InAppBillingActivity> activityRef;

		private RequestTask(InAppBillingActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Void... params) {
			InAppBillingActivity activity = activityRef.get();
			if (activity == null) {
				return null;
			}
			Logger.dump();
			// Reads a fresh AppPreferences built on the activity instead of the activity's own
			// preferences field.
			AppPreferences preferences = new AppPreferences(activity);
			Map<String, String> data = new HashMap<>();
			String email1 = "" + preferences.getPrimaryEmail();
			String email2 = "" + preferences.getSecondaryEmail();
			String installId = "" + activity.getInstallId();
			String lang = "" + Locale.getDefault().getLanguage();
			String country = "" + Locale.getDefault().getCountry();

			try {
				data.put("email1", email1);
				data.put("email2", email2);
				data.put("install_id", installId);
				data.put("lang", lang);
				data.put("country", country);
				data.put("pid", "com.writediary.premium");
				data.put("app_ver", activity.getAppName() + " " + activity.getAppVersion());
				data.put("token", preferences.getToken());
				data.put("sdetails", URLEncoder.encode(activity.skuDetails, "UTF-8"));
				data.put("sprice", URLEncoder.encode(activity.skuPrice, "UTF-8"));
				data.put("scurrency", activity.skuCurrency);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return Analytics.postRequest(activity, "iab/request", data);
		}

		protected void onPostExecute(String response) {
			onRequestResult(response);
		}

		protected void onRequestResult(String response) {
			InAppBillingActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			Logger.log("RFP init response = " + response);

			// The button is re-enabled whatever the reply is, so a failed request does not leave
			// the screen locked.
			activity.requestInProgress = false;
			activity.purchaseButton.setEnabled(true);
			activity.purchaseButton.setClickable(true);

			// The reply is stored even when null; ReportTask later replaces a null payload with
			// "NA".
			activity.payload = response;
			if (!activity.purchaseInProgress) {
				activity.purchaseInProgress = true;
				// The flow's result comes back through onActivityResult, which gives it to
				// billingHelper.handleActivityResult first.
				activity.billingHelper.launchPurchaseFlow(activity, "com.writediary.premium", 10001, activity.purchaseFinishedListener, activity.payload);
			}
		}
	}

	/**
	 * Filled by inventoryListener. They start empty so both tasks send empty values if the
	 * inventory query has not finished yet.
	 */
	private String skuDetails = "", skuPrice = "", skuCurrency = "";

	private final IabHelper.OnQueryInventoryListener inventoryListener = new IabHelper.OnQueryInventoryListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				// handle error here
				Logger.log("result.isFailure == true !" + result.getMessage() );
				Toast.makeText(getApplicationContext(), "Inventory Query failed", Toast.LENGTH_LONG).show();

			} else {
				// Only when details for the premium SKU come back does it show the price, hide the
				// progress indicator and cache details, price and currency for the reports;
				// otherwise the progress indicator stays visible.
				if (inventory.hasDetails("com.writediary.premium")) {
					SkuDetails s = inventory.getSkuDetails("com.writediary.premium");
					Logger.log("MY SKU details:  " + s.toString());
					TextView priceText = (TextView) findViewById(R.id.price);
					priceText.setText(s.getPrice());
					priceText.setVisibility(View.VISIBLE);
					findViewById(R.id.splash_progress).setVisibility(View.GONE);
					skuDetails = s.toString();
					skuCurrency = s.getPriceCurrency();
					skuPrice = s.getPrice();
				}

				// does the user have the premium upgrade?
				if (inventory.hasPurchase("com.writediary.premium") && inventory.getPurchase("com.writediary.premium").getPurchaseState() == 0) {
					// An existing purchase in state 0 counts as premium. Its order id is stored as
					// the token and the screen closes, the same ending as a fresh purchase.
					Logger.log("IS PREMIUM! " + inventory.getPurchase("com.writediary.premium").toString());
					String token = inventory.getPurchase("com.writediary.premium").getOrderId();
					preferences.setToken(token);
					showMessage(R.string.premium_activated);
					finish();
				} else {
					Logger.log("IS *not* PREMIUM!");
				}
			}
		}
	};

	/**
	 * Set in startPurchase and cleared in onRequestResult; while it is true, further taps return
	 * at once.
	 */
	private boolean requestInProgress = false;

	/**
	 * Creates the helper with the key and, once setup reports success, queries the inventory
	 * together with details for the premium SKU. A failed setup shows its result, and an exception
	 * while creating or starting the helper shows a generic error.
	 */
	private void setupBilling() {

		try {

			billingHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);

			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Logger.log("In-app Billing setup failed: " + result);
						showMessage("In-app Billing setup failed: " + result);
					} else {
						// Hooray, IAB is fully set up!
						Logger.log("In-app Billing is set up OK");
						List<String> additionalSkuList = new ArrayList<>();
						additionalSkuList.add("com.writediary.premium");
						billingHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
					}
				}
			});
		} catch (Exception e) {
			showMessage(R.string.an_error_occurred);
		}
	}

	private void cancelCurrentTask() {
		// Cancelling interrupts the background request; the reference is dropped so a second call
		// does nothing.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is still null if the screen closes before the 750 ms delayed setup has run.
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
		cancelCurrentTask();

		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
		}
	}

	private void startPurchase() {

		Logger.dump();

		// The checks run in order: a pending request ignores the tap, an existing premium shows a
		// message, and no network shows an error; only then is a request sent.
		if (requestInProgress) {
			return;
		}

		if (isPremium()) {
			showMessage("Already upgraded to premium!");
		} else {

			if (!isNetworkAvailable()) {
				showNetworkError();
			} else {

				analytics.logEvent("begin_checkout", new Bundle());
				requestInProgress = true;
				// The button stays disabled until onRequestResult re-enables it.
				purchaseButton.setEnabled(false);
				purchaseButton.setClickable(false);
				currentTask = new RequestTask(this);
				currentTask.execute();
			}
		}
	}

	private void registerReceiver() {
		// Creates a receiver that only logs each action it receives; onDestroy unregisters it
		// inside a try that ignores any exception.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.log("onReceive: " + intent.getAction());
			}

		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results the helper does not claim are passed on to the superclass.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inappbilling);

		findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		purchaseButton = (Button) findViewById(R.id.purchase);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPurchase();
			}
		});

		// Billing setup runs 750 ms after onCreate through a Handler on the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setupBilling();
			}
		}, 750);

		Logger.log("DEBUG = false");
		registerReceiver();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the values written by onSaveInstanceState, so a recreated screen still has the
		// payload and price data for the report.
		payload = savedInstanceState.getString("payload");
		skuDetails = savedInstanceState.getString("sku_details");
		skuPrice = savedInstanceState.getString("sku_price");
		skuCurrency = savedInstanceState.getString("sku_currency");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("payload", payload);
		outState.putString("sku_details", skuDetails);
		outState.putString("sku_price", skuPrice);
		outState.putString("sku_currency", skuCurrency);
	}

}
