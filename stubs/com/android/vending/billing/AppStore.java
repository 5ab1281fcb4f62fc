package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. As shipped it answers
 * unpaid: it owns nothing and no purchase completes. Only a test's own call to
 * setAnswersPaidForTesting makes it sell; a sold purchase is {purchase JSON, signature}.
 */
public final class AppStore {

	private static boolean answersPaid = false;
	private static final List<String[]> owned = new ArrayList<>();

	/** For tests only. */
	public static synchronized void setAnswersPaidForTesting(boolean paid) {
		answersPaid = paid;
		owned.clear();
	}

	/**
	 * Buys the product for the app; null when the purchase did not complete.
	 */
	public static synchronized String[] buy(String packageName, String productId) {
		if (!answersPaid) {
			return null;
		}
		try {
			JSONObject p = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
					.put("productId", productId).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseToken", UUID.randomUUID().toString());
			String[] purchase = {p.toString(), ""};
			owned.add(purchase);
			return purchase;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The purchases the app owns.
	 */
	public static synchronized List<String[]> getOwned(String packageName) {
		return new ArrayList<>(owned);
	}
}
