/*
 * Shows a splash screen either as a custom web page or as a built-in layout with a progress bar,
 * chosen by whether a resource record of type "SPL" exists when the constructor runs. In the
 * built-in case, setContent shows the layout and starts a background thread; that thread polls the
 * value written by setProgress every 100 ms and posts each increase to the bar through a Handler.
 * addContent lays a WebView overlay over the current content, hides the action bar, and restores
 * both after the duration in milliseconds. The constructor must run on a thread with a Looper,
 * because the field Handler binds to it.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class SplashScreen {
	
	private static final String TAG = "SPL";
	
	public enum When { FG, LN }
	
	/**
	 * Default of 2000 ms, kept when there is no record or when the duration piece is not a number.
	 */
	private int duration = 2000;
	private When when = When.LN;
	private String url = "";
	private boolean isCustom = false;
	// If not custom, these are valid
	private volatile int curProg = 0;
	/**
	 * Written by setProgress on any thread and read by the polling thread, which copies it into
	 * curProg.
	 */
	private volatile int newProg = 0;
	private ProgressBar pb;
	
	// If not custom:
	private Handler setProgHandler = new Handler(new Handler.Callback() {
		// The message carries no data; the bar is set from curProg as it stands when the main
		// thread handles the message.
		@Override
		public boolean handleMessage(Message msg) { if (pb!=null) pb.setProgress(curProg); return false; }
	});
	
	// If not custom:
	private Runnable progListenerLoop = new Runnable() {
		// Progress only moves forward, and the loop ends only once curProg reaches 100. For
		// example, setProgress(40) shows 40 on the bar within about 100 ms, and setProgress(100)
		// sends a last update and ends the thread.
		public void run() {
			while (curProg<100) {
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				if (newProg>curProg) {
					curProg=newProg;
					setProgHandler.sendEmptyMessage(0);
				}
			}
		}
	};
	
	private RelativeLayout splashRL;
	private WebView splashWV;
	
	
	public SplashScreen(UBActivity activity) {
		ResourceRec rec = ResourceDB.getResourceDB(activity).getResourceByType(activity,"SPL");
		
		// Extra format: <when>-<duration>-<url>
		if (rec!=null) {
			// Extra is split on the first two "-" as when-duration-url. For example,
			// "FG-1500-splash-1.html" gives FG, 1500 ms and "splash-1.html". Fewer than three pieces
			// or an unknown when name throws here.
			List<String> extras = Arrays.asList(rec.getExtra().split("-", 3));
			isCustom = true;
			url = extras.get(2);
			when = When.valueOf(extras.get(0));
			// On a bad number only the duration stays at its default; when, url and isCustom are
			// already set.
			try { duration = Integer.parseInt(extras.get(1)); } catch (NumberFormatException e) { Log.e(TAG,e.getMessage()); }
		}
	}
	
	public void addContent(final UBActivity activity) {
		activity.getSupportActionBar().hide();	
		
		LayoutInflater li = activity.getLayoutInflater();
		// Inflated with no parent, so its layout parameters come from the WRAP_CONTENT params
		// added below.
		splashRL = (RelativeLayout)li.inflate(R.layout.web_rl, null);
		
		splashWV = splashRL.findViewById(R.id.wv);
				
		splashWV.loadUrl(getUrl());
		
		RelativeLayout.LayoutParams splashRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		activity.addContentView(splashRL, splashRLParams);
		
		// After the duration the overlay is set to GONE but stays in the view tree.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() { splashRL.setVisibility(View.GONE); if (activity!=null) activity.getSupportActionBar().show(); }
		}, getDuration());
	}
	
	public int getCurProg() { return curProg; }
	
	
	public int getDuration() { return duration; }
	
	public boolean getIsCustom() { return isCustom; }
	
	public String getUrl() { return url; }
	
	public When getWhen() { return when; }
	
	public void setContent(UBActivity activity) {
		if (getIsCustom()) {
			WebView wv = new WebView(activity);
			// Clearing the cache makes a changed splash page load fresh rather than from a cached
			// copy.
			wv.clearCache(true);
			wv.loadUrl(url);
			activity.setContentView(wv);
		} else {
			activity.setContentView(R.layout.splash_screen_rl);
			pb = activity.findViewById(R.id.pb);
		
			pb.setProgress(0);
			// Without trial enabled the bar is hidden, but the polling thread still starts and
			// runs until progress reaches 100.
			if (!UBActivity.appIsTrialEnabled(activity)) pb.setVisibility(View.GONE);
			Thread splashThread = new Thread(progListenerLoop);
			splashThread.start();
		}
	}
	
	// If not custom
	public void setProgress(int newProg) { synchronized (this) { this.newProg=newProg; } }
}
