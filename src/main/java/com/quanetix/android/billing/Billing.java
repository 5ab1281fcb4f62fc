package com.quanetix.android.billing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.vending.billing.AppStore;
import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchases: the products on offer, buying and restoring them in the app store, and the
 * server's validation of a purchase, which gives the purchase's customer key.
 */
public class Billing {

	public static final String ACTION_LIST = "ACTION_LIST";

	private static Billing instance = null;

	/**
	 * The product id a catalog button's URL names, such as "iap://buy?productId=prime_annual".
	 */
	public static String getProductIdFromCatalogButton(String url) {
		Uri uri = Uri.parse(url);
		return uri.isHierarchical() ? uri.getQueryParameter("productId") : null;
	}

	/**
	 * Makes Billing ready (anew when force) and tells handler.
	 */
	public static void init(MainActivity activity, boolean force, Handler handler) {
		if (instance == null || force) {
			instance = new Billing();
		}
		handler.sendEmptyMessage(0);
	}

	public static Billing getInstance() {
		return instance;
	}

	/**
	 * Hands the server's products on offer to handler, as InAppActions in ACTION_LIST of msg.getData().
	 */
	public void getInAppActions(final Activity activity, final Handler handler) {
		new Thread(() -> {
			ArrayList<InAppAction> actions = new ArrayList<>();
			JSONObject json = PalmHelper.readJSON(activity, UBActivity.getServletCallUrl(activity, "inappactions"));
			JSONArray list = json == null ? null : json.optJSONArray("actions");
			for (int i = 0; list != null && i < list.length(); i++) {
				actions.add(new InAppAction(list.optJSONObject(i).optString("url"), list.optJSONObject(i).optString("productId")));
			}
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putParcelableArrayList(ACTION_LIST, actions);
			msg.setData(b);
			handler.sendMessage(msg);
		}).start();
	}

	/**
	 * Buys the product in the store and has the purchase validated; false when the store did not
	 * sell it.
	 */
	public static boolean purchase(Activity activity, String productId, Handler postBillingHandler) {
		String[] p = AppStore.buy(activity.getPackageName(), productId);
		if (p != null) {
			validate(activity, new UBPurchase("inapp", p[0], p[1]), postBillingHandler);
		}
		return p != null;
	}

	/**
	 * Has each purchase the store says the app owns validated again; returns how many.
	 */
	public static int restore(Activity activity, Handler postBillingHandler) {
		List<String[]> owned = AppStore.getOwned(activity.getPackageName());
		for (String[] p : owned) {
			validate(activity, new UBPurchase("inapp", p[0], p[1]), postBillingHandler);
		}
		return owned.size();
	}

	/**
	 * The server's validation (GIAPS): a JSON answer's customer key becomes the preliminary key and
	 * postBillingHandler gets what 0; an answer that isn't JSON gives what 3.
	 */
	private static void validate(final Context context, final UBPurchase purchase, final Handler postBillingHandler) {
		new Thread(() -> {
			JSONObject json = PalmHelper.readJSON(context, UBActivity.getServletCallUrl(context, "giaps?data="
					+ Uri.encode(purchase.getPurchaseData()) + "&sig=" + Uri.encode(purchase.getSignature())));
			if (json != null) {
				PropsLoader.getProperties(context).setPreliminaryCustomerKey(context, json.optString("customer_key"));
			}
			postBillingHandler.sendEmptyMessage(json == null ? 3 : 0);
		}).start();
	}
}
