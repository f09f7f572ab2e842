package h1;

import billing.Billing;

/**
 * A screen that may hand over to the store's purchase flow: com.bratevan.diary.activity.BaseActivity
 * with a longer open lock session while the flow is in front, and the store released.
 */
public abstract class BillingActivity extends com.bratevan.diary.activity.BaseActivity {

    /** The lock stays open for the next seconds. */
    public static void suspendLock(int seconds) {
        extendSession(seconds);
    }

    public static void releaseBilling() {
        Billing.release();
    }
}
