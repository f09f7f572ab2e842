package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.bratevan.diary.activity.premium.PremiumActivated;
import com.bratevan.diary.activity.premium.PremiumCancel;

/**
 * The premium product of the store (the billing stand-in, which answers unpaid). A finished
 * purchase turns on "premium" in the preferences store and shows PremiumActivated; a flow that
 * ends not bought shows PremiumCancel.
 */
public class Billing {

    private static final String SKU = "com.writediary.premium";
    private static Billing instance;

    private final String price;

    private Billing() {
        price = BillingStore.getPrice(SKU);
    }

    /** Binds the store and loads the product's price. */
    public static synchronized Billing getInstance(Context context) {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }

    /** Unbinds the store: the next getInstance binds it again. */
    public static synchronized void release() {
        instance = null;
    }

    /** The product's price, or null when its details are not loaded. */
    public String getPrice() {
        return price;
    }

    public void purchase(Activity activity) {
        String purchase = BillingStore.buy(activity.getPackageName(), SKU, null);
        if (purchase == null) {
            activity.startActivity(new Intent(activity, PremiumCancel.class));
            return;
        }
        activity.getSharedPreferences("diary", Context.MODE_PRIVATE).edit().putBoolean("premium", true).apply();
        activity.startActivity(new Intent(activity, PremiumActivated.class));
    }

    /** PremiumActivity's name of purchase. */
    public void launchPurchase(Activity activity) {
        purchase(activity);
    }
}
