/*
 * Contract for billing: connecting, requesting a purchase, reading premium state, lifecycle hooks,
 * and listeners for readiness and for state changes.
 */
package core;

import billing.BillingHelper;

public interface BillingController {
	void connect();
	void addReadyListener(ReadyListener listener);
	void queryPurchases(BillingHelper.ResultListener listener);
	void addStateListener(StateListener listener);
	boolean isPremium();
	void onDestroy();
	void onResume();

	public static interface ReadyListener {
		void onReady();
	}

	public static interface StateListener {
		void onStateChanged(boolean hasProPack);
	}

}
