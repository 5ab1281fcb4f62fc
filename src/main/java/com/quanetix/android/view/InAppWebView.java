/*
 * Builds a self-contained web page panel: it inflates a layout holding an optional toolbar, a
 * progress indicator and a WebView, loads the given URL with JavaScript and DOM storage on, and
 * exposes this object to page scripts as appInterface. A nested WebViewClient shows the progress
 * indicator while a page loads and reveals the WebView once it finishes. It also passes each
 * clicked link through a chain of handlers: intent links, mail and phone links, viewdb medline
 * links, custom URIs and PDFs. Page scripts and toolbar buttons close the panel by posting an
 * empty message to the dismiss Handler given at construction. The caller places getView() in its
 * own layout, and may set a link Handler later to receive unhandled link URLs and resource request
 * headers.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.UBUrl;

import java.text.ParseException;
import java.util.Map;

/**
 * Container to load a web page in-app, including ability to interact with a loaded page.
 */
public class InAppWebView {
    public static final String TAG = "ub_inappwebview";
    /**
     * Root of the inflated layout, returned by getView; the toolbar, progress indicator and
     * WebView are all found inside it by id.
     */
    private RelativeLayout rl;
    private WebView wv;
    /**
     * May be null, in which case every dismiss request from buttons or scripts is dropped.
     */
    private Handler dismissHandler;
    private Activity activity;

    /**
     * Constructor
     * @param activity Activity
     * @param url Url of page to load. Content must use appInterface to call JavaScript functions; see functions below.
     * @param dismissHandler Handler to receive JavaScript calls that indicate the webview wants to finish(). If null,
     *                       InAppWebView ignores any request from JavaScript to finish().
     * @param showToolbar Whether to show the toolbar for this webview
     * @param title Optional title for the webview
     * @param showBack Whether to show the back button in the toolbar
     * @param showDone Whether to show the done button in the toolbar
     * @param doneText Optional done button text; the default text is kept if null/empty
     */
    public InAppWebView(Activity activity, String url, Handler dismissHandler, boolean showToolbar,
                        String title, boolean showBack, boolean showDone, String doneText) {
        this.activity = activity;
        // Inflated with a null parent, so nothing is attached here; the caller must add getView()
        // to its own hierarchy.
        rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
        this.dismissHandler = dismissHandler;

        RelativeLayout toolbarRl = rl.findViewById(R.id.toolbar_rl);
        if (showToolbar) {
            toolbarRl.setVisibility(View.VISIBLE);
            Toolbar toolbar = rl.findViewById(R.id.toolbar);
            if (title != null) {
                toolbar.setTitle(title);
            }
            FrameLayout backFl = rl.findViewById(R.id.back_fl);
            if (showBack) {
                backFl.setVisibility(View.VISIBLE);
                backFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back first steps through the WebView's own history and dismisses the
                        // panel only when there is no earlier page to return to.
                        if (!navigateBack()) {
                            callDismiss();
                        }
                    }
                });
            }
            else {
                backFl.setVisibility(View.GONE);
            }
            Button b = rl.findViewById(R.id.done_b);
            if (showDone) {
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callDismiss();
                    }
                });
                // A null or empty doneText keeps whatever text the layout gives the button.
                if (doneText != null && !doneText.isEmpty()) {
                    b.setText(doneText);
                }
            }
            else {
                b.setVisibility(View.GONE);
            }
        }
        else {
            toolbarRl.setVisibility(View.GONE);
        }

        final RelativeLayout progressRl = rl.findViewById(R.id.progress_wheel_rl);
        // The progress indicator shows from the start, and the WebView stays hidden until
        // onPageFinished swaps the two.
        progressRl.setVisibility(View.VISIBLE);
        wv = rl.findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wv.getSettings().setTextZoom(100);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        HttpConn.loadUrlWithHeaders(wv.getContext(), wv, url);
        // Every public method here marked @JavascriptInterface becomes callable from page scripts
        // as appInterface.name(...); unannotated methods such as navigateBack are not exposed.
        wv.addJavascriptInterface(this, "appInterface");
        wv.setVisibility(View.GONE); // completely invisible until page is loaded

        class InAppWVC extends WebViewClient {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "in app webview onPageFinished: " + url);
                progressRl.setVisibility(View.GONE);
                // After the first page, onPageStarted shows the progress indicator again over the
                // now visible WebView, and this hides it again.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "in app webview onPageStarted: " + url);
                progressRl.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // The activity comes only from the constructor, so this branch is taken only when
                // null was passed in.
                if (activity == null) {
                    return true; // no activity: block further navigation
                }
                String url = req.getUrl().toString();
                Log.i(TAG, "in app webview shouldOverrideUrlLoading: " + url);

                // Returning true from shouldOverrideUrlLoading stops the WebView from loading the
                // link itself, so each handled case below ends there.
                if (RecordViewClient.checkIntentUrl(v, url)) {
                    return true;
                }

                Bundle b = new Bundle();
                // The mail and phone keys are read only when hitTest returns 1; a mail link is
                // tried before a phone link.
                if(RecordViewClient.hitTest(activity, v, url, b, false, false) == 1) {
                    String link = b.getString(RecordView.BundleKey.MAILTO.name());
                    if(link != null) {
                        UBActivity.emailLaunch(link, activity);
                        return true;
                    }
                    link = b.getString(RecordView.BundleKey.PHONE.name());
                    if(link != null) {
                        UBActivity.phoneLaunch(link, activity);
                        return true;
                    }
                }

                // Built fresh for each clicked link, so the enabled setting is checked at click
                // time.
                MedlineCategory medlineCategory = new MedlineCategory(activity);
                if(medlineCategory.getMedlineEnabled()) {
                    if (url.startsWith("viewdb://medline")) {
                        Handler medlineLinkHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The bundle b is read only when the message arrives, after
                                // handleViewdbMedlineLink has had its chance to fill MEDLINE_LINK;
                                // if the key is absent nothing opens. A link that fails to parse
                                // shows an error dialog instead.
                                String link = b.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                                if (link != null) {
                                    try {
                                        Citation citation = new Citation(link);
                                        UBActivity.openMedlineActivity(activity, medlineCategory, citation);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_bad_link), null);
                                    }
                                }
                                return false;
                            }
                        });
                        MedlCitationFrag.handleViewdbMedlineLink(activity, url, medlineCategory, b, medlineLinkHandler);
                        return true;
                    }
                }

                // A non-null Intent means the URL was recognised as a custom app link.
                Intent result = NotifActivity.handleCustomUri(url, activity.getApplicationContext(), null, -1);
                if (result != null) {
                    activity.startActivityForResult(result, 0);
                    // This is a plain substring test anywhere in the URL; a match finishes the
                    // whole hosting activity, not just this panel.
                    if (url.contains("exitwebview=true")) {
                        // the link asks to close this webview as well
                        activity.finish();
                    }
                    return true;
                }

                if (UBUrl.launchIfPDF(activity, url, false)) {
                    return true;
                }

                // The link handler is only told about the URL; it cannot stop the load, since the
                // method then falls through to the default client behaviour.
                if (linkHandler != null) {
                    Message linkMsg = new Message();
                    linkMsg.obj = url;
                    linkHandler.sendMessage(linkMsg);
                }

                return super.shouldOverrideUrlLoading(v, req);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This callback runs off the UI thread, so results reach linkHandler through its
                // own Looper.
                String headers = getRequestHeaders(request);
                Log.i(TAG, "in app webview shouldInterceptRequest: " + headers);
                // The test matches the header string built by getRequestHeaders, so a key or a
                // value containing this text both count. Returning the default response lets the
                // WebView fetch the resource normally.
                if (linkHandler != null && headers.contains("X-Requested-With")) { // this is a resource, not top level load
                    Message linkMsg = new Message();
                    linkMsg.obj = headers;
                    linkHandler.sendMessage(linkMsg);
                }
                return super.shouldInterceptRequest(view, request);
            }
        }
        wv.setWebViewClient(new InAppWVC());
        wv.requestFocus(View.FOCUS_DOWN);

        // Regain focus on touch so that the page's input controls get focus
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }
                // Returning false leaves the touch to the WebView, so scrolling and taps still
                // work after focus is taken.
                return false;
            }
        });
    }

    // JavaScript callbacks when no-longer editing the account profile
    @JavascriptInterface
    public void accountSetupSkipped() {
        // Script callbacks arrive on a background thread; callDismiss only posts a message, so the
        // dismiss Handler's own thread does the closing.
        Log.i(TAG, "accountSetupSkipped");
        callDismiss();
    }
    @JavascriptInterface
    public void accountUpdateSkipped() {
        Log.i(TAG, "accountUpdateSkipped");
        callDismiss();
    }

    // JavaScript callback: signs out and restarts the app
    @JavascriptInterface
    public void signOut() {
        Log.i(TAG, "signOut");
        // Both signOut overloads end in the same restart.
        signOutAndRestart();
    }
    // JavaScript callback: signs out and restarts the app; the json is only logged
    @JavascriptInterface
    public void signOut(String result) {
        Log.i(TAG, "signOut, json: " + result);
        signOutAndRestart();
    }

    // JavaScript callback: "back" navigates back in the webview, any other command dismisses it
    @JavascriptInterface
    public void browserAction(String command) {
        Log.i(TAG, "browserAction, command: " + command);
        // Only the exact, case-sensitive text "back" navigates; null or any other command
        // dismisses the panel.
        if (command != null && command.equals("back")) {
             // the bridge calls in on its own thread; the web view takes calls on the UI thread only
             activity.runOnUiThread(this::goBack);
        }
        else {
            callDismiss();
        }
    }

    // JavaScript callback without a command: dismisses the webview
    @JavascriptInterface
    public void browserAction() {
        Log.i(TAG, "browserAction");
        callDismiss();
    }

    @JavascriptInterface
    public void logStatsEvent(String eventJson) {
        Log.i(TAG, "logStatsEvent: " + eventJson);
        // Without an activity there is no application to log through, so the event is dropped.
        if (activity != null) {
            logStatsFBEvent(activity, UBAndroid.AnalyticsView.in_app_webview,
                    activity.getClass().getSimpleName(), eventJson);
        }
    }

    public static void logStatsFBEvent(Activity a, UBAndroid.AnalyticsView view, String parentViewClassName,
                                       String eventJson) {
        UBAndroid app = ((UBAndroid) a.getApplication());
        // Events are logged with an empty item id; the JSON travels as the json parameter.
        String itemId = "";
        app.logFirebaseAnalyticsEvent(view, UBAndroid.ParamName.json, null,
                parentViewClassName, itemId, eventJson);
    }

    private void signOutAndRestart() {
        UBActivity.deleteContentAndRestart(null,
                activity, false,true);
    }

    /**
     * Returns true only when a message was posted; the message carries what 0 as its only content.
     */
    private boolean callDismiss() {
        if (dismissHandler != null) {
            dismissHandler.sendEmptyMessage(0);
            return true;
        }
        return false;
    }

    public RelativeLayout getView() {
        return rl;
    }

    public WebView getWebView() {
        // Looks the WebView up by id on each call; it is the same view held in wv.
        return rl.findViewById(R.id.wv);
    }

    /**
     * Null until set; until then both link reports in the client are skipped.
     */
    private Handler linkHandler = null;
    public void setLinkHandler(Handler linkHandler) {
        this.linkHandler = linkHandler;
    }

    /**
     * Joins each header as [key=value], for example Accept=text/html and Range=bytes=0- give
     * "[Accept=text/html][Range=bytes=0-]". Order follows the map's iteration, and an empty map
     * gives "".
     */
    public static String getRequestHeaders(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        String result = "";
        for (String key : headers.keySet()) {
            result += "[" + key + "=" + headers.get(key) + "]";
        }
        return result;
    }

    /**
     * Returns true when it went back a page, letting the back button choose between navigating and
     * dismissing.
     */
    public boolean navigateBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    private boolean canGoBack() {
        return wv != null && wv.canGoBack();
    }

    /**
     * WebView calls must be made on the UI thread, which is why browserAction posts this through
     * runOnUiThread.
     */
    private void goBack() {
        wv.goBack();
    }
}
