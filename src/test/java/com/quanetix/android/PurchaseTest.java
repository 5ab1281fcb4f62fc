package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.AppStore;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private Application app;
	private PropsLoader props;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		props = PropsLoader.getProperties(app);
	}

	@After
	public void unpaid() {
		// Runs after every test, failed ones included, so a paid answer set through this static
		// call cannot carry into the next test.
		AppStore.setAnswersPaidForTesting(false);
	}

	/**
	 * Builds SyncActivity as a buy link would: show_init plus an iap_buy extra whose InAppAction
	 * carries the product id both in its URL and as its id.
	 */
	private SyncActivity buy(String productId) {
		Intent i = new Intent().putExtra("show_init", true).putExtra("iap_buy", new InAppAction("iap://buy?productId=" + productId, productId));
		return Robolectric.buildActivity(SyncActivity.class, i).setup().get();
	}

	@Test
	public void catalogButtonNamesTheProduct() {
		assertEquals("prime_annual", Billing.getProductIdFromCatalogButton("iap://buy?productId=prime_annual"));
		assertNull(Billing.getProductIdFromCatalogButton("iap:prime_annual"));
	}

	@Test
	public void inAppActionsComeFromTheServer() throws Exception {
		props.setCustomerKey(app, "CK-DEMO-1");
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<InAppAction> got = new ArrayList<>();
		// getInAppActions is called from the init callback, so Billing.getInstance is used only
		// after init has reported; the actions come back in a second handler as a parcelable list
		// under ACTION_LIST.
		Billing.init(ma, false, new Handler(Looper.getMainLooper(), m -> {
			Billing.getInstance().getInAppActions(ma, new Handler(Looper.getMainLooper(), r -> got.addAll(r.getData().getParcelableArrayList(Billing.ACTION_LIST))));
			return true;
		}));
		Host.await(() -> !got.isEmpty());
		assertEquals("prime_annual", got.get(0).getProductId());
		assertEquals("iap://buy?productId=prime_annual", got.get(0).getUrl());
	}

	@Test
	public void unpaidStoreSellsNothingAndCancelResets() throws Exception {
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the activity MainActivity starts on its own at launch, so Host.next below finds
		// the one processInAppAction opens.
		shadowOf(ma).getNextStartedActivity();
		ma.processInAppAction(new InAppAction("iap://buy?productId=prime_annual", "prime_annual"));
		SyncActivity sa = Host.next(ma, SyncActivity.class);
		assertEquals("prime_annual", ((InAppAction) sa.getIntent().getParcelableExtra("iap_buy")).getProductId());
		// With the store answering unpaid, the purchase ends in the not-completed alert;
		// cancelling it finishes SyncActivity with reset_app and leaves no preliminary key.
		Host.await(() -> Host.alert().equals(app.getString(R.string.purchase_not_completed)));
		ShadowDialog.getShownDialogs().get(0).cancel();
		Host.await(sa::isFinishing);
		assertTrue(shadowOf(sa).getResultIntent().hasExtra("reset_app"));
		assertNull(props.getPreliminaryCustomerKey());
	}

	@Test
	public void paidPurchaseIsValidatedAndItsKeySyncs() throws Exception {
		// When the store answers paid, the purchase yields a CK-IAP- key, marks the preliminary
		// key [LOADED], sets sign_in_flag to google_purchased and starts a second SyncActivity
		// that finishes with initial_syncing_done.
		AppStore.setAnswersPaidForTesting(true);
		SyncActivity sa = buy("prime_annual");
		Host.await(() -> shadowOf(sa).peekNextStartedActivity() != null);
		assertTrue(props.getCustomerKey().startsWith("CK-IAP-"));
		assertEquals("[LOADED]", props.getPreliminaryCustomerKey());
		assertEquals("google_purchased", props.getProperty(PropsLoader.Property.sign_in_flag, null));
		SyncActivity sync = Host.next(sa, SyncActivity.class);
		Host.await(sync::isFinishing);
		assertTrue(shadowOf(sync).getResultIntent().hasExtra("initial_syncing_done"));
		Dialog d = ShadowDialog.getLatestDialog();
		Host.back(sa, sync);
		Host.await(() -> ShadowDialog.getLatestDialog() != d);
		// After the sync result goes back to the buyer, exactly one product is owned under the
		// package name.
		assertEquals(1, AppStore.getOwned(app.getPackageName()).size());

		// A product id the store does not know ends in the generic purchase error toast.
		buy("no_such_product");
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("An error occurred while processing your purchase, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreWithNothingOwnedRestoresNothing() throws Exception {
		Robolectric.buildActivity(SyncActivity.class, new Intent().putExtra("can_restore", true)).setup();
		// can_restore with nothing owned shows nothing_to_restore and stores no preliminary key.
		Host.await(() -> Host.alert().equals(app.getString(R.string.nothing_to_restore)));
		assertNull(props.getPreliminaryCustomerKey());
	}
}
