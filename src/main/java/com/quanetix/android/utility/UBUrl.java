/*
 * Static helpers that turn URLs coming from the app's pages into actions. They parse query
 * parameters, start an in-app purchase by product id, open a citation by PMID, start a database
 * search, open web pages, and download PDFs. Slow or remote steps report back through Handler
 * callbacks. Each callback runs on the looper of the thread that built its Handler, so the
 * follow-up work, such as opening an activity, happens there.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.sync.HttpConn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

// methods related to launching different kinds of URLs
public class UBUrl {

    public static final String GOOGLE_DRIVE_PREFIX = "http://drive.google.com/viewerng/viewer?embedded=true&url=";

    /**
     * Gives the host part of the URL. A malformed URL yields an empty string instead of an
     * exception.
     */
    private static String getDomainName(String url) {
        String domain = "";
        try {
            URL uri = new URL(url);
            domain = uri.getHost();
        } catch (MalformedURLException e) {
        }
        return domain;
    }

    /**
     * A url without a query string gives no params. Only "key=value" pairs that split into exactly
     * two tokens are kept. For "a=1&b&c=x=y", only a maps to 1. A repeated key keeps its last value.
     */
    public static HashMap<String, String> getUrlParams(String url) {
        // get params
        HashMap<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        if (query == null) {
            return params;
        }
        // StringTokenizer skips empty tokens, so "a=" or "=1" is a single token and is dropped by
        // the count check below.
        StringTokenizer st = new StringTokenizer(query, "&");    // subsequent parameter or param/value pair
        while (st.hasMoreTokens()) {
            String key = null, value;
            String thisParam = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(thisParam, "=");
            if (st2.countTokens() == 2) {
                try {
                    key = URLDecoder.decode(st2.nextToken(), "UTF-8");
                    value = URLDecoder.decode(st2.nextToken(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    value = null;
                }
                if (key != null) {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    /**
     * Does nothing unless the activity is the active MainActivity. Otherwise the calls are
     * chained: billing is initialised, its callback asks for the in-app actions, and that callback
     * processes only the first action whose product id equals the one taken from the URL.
     */
    public static void iapLaunch(String url, Activity activity) {
        if (activity instanceof MainActivity && MainActivity.activityIsActive) {
            final String productIdFromUrl = Billing.getProductIdFromCatalogButton(url);
            final MainActivity ma = (MainActivity) activity;
            Billing.init(ma, false, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Billing billing = Billing.getInstance();
                    // Billing.getInstance() can be null after init, and then the action lookup is
                    // skipped.
                    if (billing == null) {
                        return false;
                    }
                    billing.getInAppActions(ma, new Handler(new Handler.Callback() {
                        @Override public boolean handleMessage(Message msg) {
                            Bundle bundle = msg.getData();
                            ArrayList<InAppAction> inAppActions = bundle
                                    .getParcelableArrayList("ACTION_LIST");
                            if (inAppActions != null && inAppActions.size() > 0) {
                                for (InAppAction inAppAction : inAppActions) {
                                    String productId = inAppAction.getProductId();
                                    if (productId.equals(productIdFromUrl)) {
                                        // process it, we found it
                                        ma.processInAppAction(inAppAction);
                                        break;
                                    }
                                }
                            }
                            return false;
                        }
                    }));
                    return false;
                }
            }));
        }
    }

    public static void pmidLaunch(String url, final Activity activity, final MedlineCategory mc) {
        HashMap<String, String> params = UBUrl.getUrlParams(url);
        // The PMID comes from the "id" query parameter. Without it nothing happens.
        final String pmid = params.get("id");
        if (pmid != null) {
            final Handler getCitationHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    String title = (String) msg.obj;
                    Citation citation = new Citation(pmid, title);
                    UBActivity.openMedlineActivity(activity, mc, citation, false, false, null,
                            MedlCitationFrag.UIMode.citation_view, null);
                    return false;
                }
            });
            // The title is fetched asynchronously with a fresh MedlineCategory. When it arrives,
            // the handler builds the Citation and opens it with the caller's mc in citation view
            // mode.
            MedlCitationFrag.getCitationTitleFromJSONGivenPMID(activity, new MedlineCategory(activity), pmid, getCitationHandler);
        }
    }

    /**
     * Returns false only when the query cannot be parsed into SearchData. In every other case it
     * returns true and sends the search to medlSearchHandler if one is given, otherwise opens the
     * search directly.
     */
    public static boolean searchDBLaunch(String url, Activity activity, MedlineCategory medlineCat, Handler medlSearchHandler) {
        boolean proceed = true;
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        SearchData sd = null;
        try {
            sd = new SearchData(query);
        } catch (ParseException e) {
            proceed = false;
            Log.e("jjj", "searchDBLaunch: "  + e.toString());
        }
        if (sd != null) {
            if (medlSearchHandler != null) {
                Message msg = new Message();
                msg.obj = sd;
                medlSearchHandler.sendMessage(msg);
            } else {
                UBActivity.openMedlineActivity(activity, medlineCat, sd);
            }
        }
        return proceed;
    }

    public static void webLaunch(String absoluteUrl, Activity activity) {

        boolean forceDeviceBrowser = false;

        if (absoluteUrl == null || activity == null) {
            return;
        }

        // only this format with a prefix of "web:" is external (start device browser), all other formats go to internal browser that we control
        if (absoluteUrl.startsWith("web:")) {
            forceDeviceBrowser = true;
            absoluteUrl = absoluteUrl.substring("web:".length());
        }
        if (absoluteUrl.startsWith("svc:")) {
            absoluteUrl = absoluteUrl.substring("svc:".length());
        }
        if (!forceDeviceBrowser) {
            launchInInternalBrowser(activity, absoluteUrl);

        } else {
            launchInDeviceBrowser(activity, absoluteUrl);
        }
    }

    public static void launchInInternalBrowser(Activity activity, String absoluteUrl) {
        Intent i = new Intent();
        i.setClass(activity, WebActivity.class);
        // customer key insertion
        absoluteUrl = absoluteUrl.replace("%id%", PropsLoader.getProperties(activity).getCustomerKey());
        i.putExtra(UBActivity.IntentExtraField.url.name(), absoluteUrl);
        i.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true);
        i.putExtra(UBActivity.IntentExtraField.app_bar_title.name(), activity.getResources().getString(R.string.app_title));
        i.putExtra(UBActivity.IntentExtraField.use_back_arrow.name(), true);
        i.putExtra(UBActivity.IntentExtraField.use_done_button.name(), true);
        // The activity is started for a result with request code 0.
        activity.startActivityForResult(i, 0);
    }

    public static void launchInDeviceBrowser(Activity activity, String absoluteUrl) {
        // try to launch device browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // A null URL makes Uri.parse throw, and then a fixed fallback address is used instead.
            intent.setData(Uri.parse(absoluteUrl));

        } catch (NullPointerException npe) {
            Log.e("ub", "webLaunch error: " + npe.toString());
            intent.setData(Uri.parse("http://www.vendor.example/404"));  // TODO: this is very hacky!  How can we handle this?

        } finally {
            // This runs in the finally block, so the browser is started on both the normal and the
            // fallback path. When no app can handle the intent, the error and its stack frames are
            // logged and nothing is shown.
            try {
                activity.startActivity(intent);

            } catch (ActivityNotFoundException ex) {
                Log.e("ub", "webLaunch error: " + ex.toString());
                for (StackTraceElement stl : ex.getStackTrace()) {
                    Log.e("ub", stl.getClassName());
                }
            }
        }
    }

    // forcePdf: treat the url as a PDF whatever its ending
    public static boolean launchIfPDF(Activity activity, String url, boolean forcePdf) {
        // url must not be null. The ending check ignores case, so "Report.PDF" and "file_pdf" are
        // both treated as PDFs.
        String lowerUrl = url.toLowerCase();

        if (!forcePdf && !lowerUrl.endsWith(".pdf") && !lowerUrl.endsWith("_pdf")) {
            return false;
        }
        // *** pdf handling
        downloadAndLaunchPDF(activity, url);
        return true;
    }

    private static void downloadAndLaunchPDF(final Activity activity, String urlString) {

        // Built on the calling thread, so that thread needs a Looper. The launch then runs there,
        // not on the download thread. A null file name is ignored.
        final Handler postDownloadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String pdfFileName = (String) msg.obj;
                if (pdfFileName != null) { // got the file
                    File imageDir = new File(UBActivity.getDataDir(activity), "images/");
                    File thisImageFile = new File(imageDir, pdfFileName);
                    RecordActivity.launchPDF(activity, thisImageFile, null);
                }
                return false;
            }
        });

        if (urlString != null && urlString.length() > 0) {
            int lastSlash = urlString.lastIndexOf("/");
            String pdfFileName = null;
            if (lastSlash != -1) {
                pdfFileName = urlString.substring(lastSlash + 1);
            }
            final String pdfFileName2 = pdfFileName;

            // now process it (slow part fork off as a thread)
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pdfFileName2 == null) {
                            return;
                        }
                        File imageDir = new File(UBActivity.getDataDir(activity), "images/");
                        imageDir.mkdirs();
                        File thisImageFile = new File(imageDir, pdfFileName2);
                        // An earlier download under the same name is removed first, so the new
                        // bytes fully replace it.
                        if (thisImageFile.exists()) {
                            thisImageFile.delete();
                        }

                        // download the PDF into the file
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(thisImageFile);
                            int bytesRead = HttpConn.readBinaryUrlToFileOrArray(fos, null, urlString, null,
                                    -1, false, null, null, null, null);
                            // Only a positive byte count triggers the launch. A failed or empty
                            // download leaves the file in images/ without opening it.
                            if (bytesRead > 0) {
                                Message msg = new Message();
                                msg.obj = pdfFileName2;
                                postDownloadHandler.sendMessage(msg);
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed even after a failure. An IOException from
                            // close, or from the download, is caught by the outer handler and
                            // logged.
                            if (fos != null) {
                                fos.close();
                            }
                        }

                    } catch (IOException ioe) {
                        Log.e("ub-pdf", "PDFActivity onCreate(), ioe: " + ioe);
                    }
                }
            });
            t.start();
        }
    }

}
