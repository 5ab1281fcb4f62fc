package com.quanetix.android;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of SyncActivity's sign-in dialog: the server's sign-in page. A good sign-in saves
 * the customer key, closes the dialog and reopens sync; a refused one shows the server's message.
 * Given a product (iaa) it buys it, and with canRestore it restores the purchases the app owns;
 * a validated purchase reaches postBillingHandler. A SyncActivity that is finishing buys and
 * restores nothing.
 */
public class CentralsSignIn extends FrameLayout {

	private final SignInWebView siwv;

	public CentralsSignIn(final SyncActivity activity, boolean canRestore, InAppAction iaa, Handler postBillingHandler) {
		super(activity);
		final PropsLoader props = PropsLoader.getProperties(activity);
		siwv = new SignInWebView(activity, props.getBaseUrl(activity) + UBActivity.getMainServletName() + "/signin",
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							String ck = json.optString("customer_key");
							if (json.optInt("status") == 1 && !ck.isEmpty()) {
								props.setCustomerKey(activity, ck);
								props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
								props.setProperty(PropsLoader.Property.sign_in_flag, "" + OnBoardingWebView.SignInFlag.sign_in);
								props.save(activity);
								activity.dismissInitialDialogIfShowing();
								UBActivity.openSyncActivity(activity);
							} else {
								UBActivity.showMessageDialog(activity, json.optString("message",
										activity.getString(R.string.sign_in_failed)), null);
							}
						} catch (JSONException | NullPointerException e) {
							UBActivity.showMessageDialog(activity, activity.getString(R.string.sign_in_failed), null);
						}
						return false;
					}
				}), 0, "DATAOUT", false);
		addView(siwv.getView());
		if (activity.isFinishing()) {
			return;
		}
		if (iaa != null) {
			if (!Billing.purchase(activity, iaa.getProductId(), postBillingHandler)) {
				post(() -> UBActivity.showMessageDialog(activity, activity.getString(R.string.purchase_not_completed), null));
			}
		} else if (canRestore && Billing.restore(activity, postBillingHandler) == 0) {
			post(() -> UBActivity.showMessageDialog(activity, activity.getString(R.string.nothing_to_restore), null));
		}
	}

	/**
	 * Steps back in the sign-in page; false when there is nothing to go back to.
	 */
	public boolean goBack() {
		WebView wv = siwv.getView().findViewById(R.id.wv);
		if (wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return false;
	}
}
