/*
 * Builds the sign-in screen inside the given ViewGroup, whose ViewFlipper holds a four-page
 * slideshow as child 0 and a web sign-in form as child 1. setup must run before goBack, because
 * goBack uses the web view and back arrow that setup creates. The web view sends its reply string
 * to a Handler that parses it as JSON. On status 1 with a customer key, the key is saved and
 * signInHandler gets message 0. Other failures show a dialog and usually step back.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MedlSignIn
{
    private SignInWebView siwv;
    private ViewGroup vg;
    private ImageView backArrowIV;

    public MedlSignIn(ViewGroup vg)
    {
        this.vg = vg;
    }

    /**
     * Returns true when the back press was consumed. On the form it moves back through the web
     * history, or flips to the slideshow once there is no history. On the slideshow it returns
     * false so the caller can handle the press.
     */
    public boolean goBack()
    {
        ViewFlipper vf = vg.findViewById(R.id.vf);
        if (vf.getDisplayedChild() == 1) {
            WebView wv = siwv.getView().findViewById(R.id.wv);
            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    public void setup(final UBActivity activity, FragmentManager fm, final Handler signInHandler)
    {
        ActionBar ab = activity.getSupportActionBar();
        // This runs first because the back arrow is looked up in the custom view that this call
        // installs on the action bar.
        MedlSearchContainer.setUpMedlineActionBar(activity, ab, true, null);

        backArrowIV = ab.getCustomView().findViewById(R.id.back_button_iv);
        backArrowIV.setVisibility(View.GONE);

        // set a listener on the back arrow
        backArrowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewFlipper vf = vg.findViewById(R.id.vf);
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
        });

        final ViewPager vp = vg.findViewById(R.id.vp);
        final CircleIndicator ci = vg.findViewById(R.id.circle_indicator);
        vp.setAdapter(new FragmentPagerAdapter(fm) {

            @Override
            public int getCount() {
                // Must agree with the switch below: indexes 0 to 2 get their own pages, and any
                // higher index falls to page 3.
                return 4;
            }

            @Override
            public Fragment getItem(int i) {
                switch (i){
                    case 0:
                        return MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_0);
                    case 1:
                        return MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_1);
                    case 2:
                        return MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_2);
                    default:
                        return MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_3);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return super.instantiateItem(container, position);
            }
        });

        ci.setViewPager(vp);

        TextView getStartedTV = vg.findViewById(R.id.get_started_tv);
        getStartedTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFlipper vf = vg.findViewById(R.id.vf);
                vf.setDisplayedChild(1);
                backArrowIV.setVisibility(View.VISIBLE);
                // A result of -1 is taken as no connection. The flipper still shows the form and
                // the arrow, but the web view is hidden behind the dialog.
                if (UBActivity.getConnectionType(activity) == -1) {
                    UBActivity.showMessageDialog(activity, activity.getString(R.string.no_connection_prime_msg), null);
                    siwv.setWebViewVisibility(View.GONE);
                } else {
                    siwv.setWebViewVisibility(View.VISIBLE);
                }
            }
        });

        FrameLayout fl = vg.findViewById(R.id.sign_in_wv_fl);

        PropsLoader props = PropsLoader.getProperties(activity);
        // The form URL is the base URL plus the servlet name plus "/medlsignin", and replies
        // arrive as a String in msg.obj.
        siwv = new SignInWebView(activity, props.getBaseUrl(activity) + UBActivity.getMainServletName() + "/medlsignin",
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        String data = (String)msg.obj;
                        int status;
                        Log.i("jjj", "json length " + (data != null ? data.length() : 0));

                        // A null or empty reply does nothing. Unparseable json counts as failure.
                        if (data != null && data.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(data);
                                // A missing status reads as 0 and so counts as a failure.
                                status = json.optInt("status");
                                if (status != 1) {
                                    // The server's own message is preferred, with a generic
                                    // failure text as the fallback.
                                    String errorMsg = json.optString("message", activity.getString(R.string.medl_create_acct_failure_message));
                                    UBActivity.showMessageDialog(activity, errorMsg, null);
                                    goBack();
                                } else {   // validation successful
                                    String customerKey = json.optString("customer_key");
                                    // optString returns "" for a missing key, so the length check
                                    // catches it. In this case the form stays open with no goBack.
                                    if (customerKey == null || customerKey.length() == 0) {
                                        UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
                                    } else {
                                        // save customer key
                                        PropsLoader.getProperties(activity).setCustomerKey(activity, customerKey);
                                        // Message 0 tells the owner that sign-in finished.
                                        signInHandler.sendEmptyMessage(0);
                                    }
                                }
                            } catch (JSONException je) {
                                UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_create_acct_failure_message), null);
                                goBack();
                            }
                        }
                        // Returning false lets the Handler fall through to its own handleMessage.
                        return false;
                    }
                }), 0, "DATAOUT", false);
        siwv.setIgnorePrevUrlCheck(true);
        // The web view is attached only after its handler and options are set.
        fl.addView(siwv.getView());
    }

}
