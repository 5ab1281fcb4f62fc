package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.UBAndroid;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

// this class is for internal record popup-window alerts in JS only
public class RecordWebChromeClient extends WebChromeClient {

    private final String TAG = "UB_ChromeClient";

    private Activity activity;
    RecordViewClient rvc;
    private Handler updateSectionsIndexHandler;
    private Handler notesHandler;
    private Handler glimpseDialogHandler;
    private Handler fulltextSearchHandler;
    private Handler medlSearchHandler;

    /**
     * Any of the handlers may be null. The fts, sectionindex, glimpse and medlsearch branches then
     * do nothing, and a saved note is not passed on, but the alert is still confirmed at the end.
     */
    public RecordWebChromeClient(Activity activity, RecordViewClient rvc, Handler updateSectionsIndexHandler,
                                 Handler notesHandler, Handler glimpseDialogHandler, Handler fulltextSearchHandler,
                                 Handler medlSearchHandler) {
        this.activity = activity;
        this.rvc = rvc;
        this.updateSectionsIndexHandler = updateSectionsIndexHandler;
        this.notesHandler = notesHandler;
        this.glimpseDialogHandler = glimpseDialogHandler;
        this.fulltextSearchHandler = fulltextSearchHandler;
        this.medlSearchHandler = medlSearchHandler;
    }

    // currently we override this method but use it to provide special post-back functionality to javascript
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        // Every path that does not return early reaches the final confirm, including after a
        // JSONException. The JS side is never left waiting on the alert.
        try {
            Log.i(TAG, "RecordWebChromeClient.onJsAlert(), url: " + url);
            // The branches are tested in order, and the first three use contains. A message
            // holding "ubjs:" anywhere goes here, even if it also starts with another prefix.
            if (message.contains("ubjs:")) { // JS-generated popup dialogs
                RecPopupViews.displayAlgorithmDialog(message, rvc, view);

            } else if (message.contains("fts:")) { // FULL-TEXT SEARCH:
                if (fulltextSearchHandler != null) {
                    // Only a leading "fts:" is removed. If the marker appears later in the
                    // message, the whole message is passed on unchanged.
                    message = message.replaceFirst("^fts:", "");
                    Message msg = new Message();
                    msg.obj = message;
                    msg.setTarget(fulltextSearchHandler);
                    msg.sendToTarget();
                    result.confirm();   // we must call this
                }

            } else if (message.contains("sectionindex")) {
                // ok JS told us which text section is at the top of screen, do something:
                if (updateSectionsIndexHandler != null) {
                    // The whole message must be a JSON object with a string "sectionindex".
                    // Anything else throws JSONException and is only logged.
                    JSONObject jo = new JSONObject(message);
                    String section = jo.getString("sectionindex");
                    Message msg = new Message();
                    msg.obj = section;
                    msg.setTarget(updateSectionsIndexHandler);
                    msg.sendToTarget();
                    result.confirm();   // we must call this
                }

            } else if (message.startsWith("ubglimpse:")) {
                message = message.substring("ubglimpse:".length());
                JSONObject jo = new JSONObject(message);
                String text = jo.getString("text");
                // The length is capped at 50. For example, 80 becomes 50 and 12 stays 12. The text
                // must be at least that long for the substring below.
                int length = jo.getInt("length");
                // we only want 50 chars max
                if (length > 50) {
                    length = 50;
                }

                // A zero or negative length sends no dialog and logs no analytics event.
                if (glimpseDialogHandler != null && length > 0) {
                    Message msg = new Message();
                    msg.obj = text.substring(0, length);
                    glimpseDialogHandler.sendMessage(msg);
                    UBAndroid application = (UBAndroid) activity.getApplication();
                    application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.glimpse_view, UBAndroid.ParamName.action, UBAndroid.ParamValue.displayed,
                            (activity != null) ? (activity.getClass().getSimpleName()) : "", "glimpse search, url:" + url + " text:" + msg.obj, null);
                }

            } else if (message.startsWith("ubcopy:")) {
                message = message.substring("ubcopy:".length());
                JSONObject jo = new JSONObject(message);
                String text = jo.getString("text");
                ClipboardManager clipman = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData dat = ClipData.newPlainText("record plain text", text);
                clipman.setPrimaryClip(dat);

            } else if (message.startsWith("ubnote:")) { // record notes
                // The remainder must be JSON with "text" and "length".
                message = message.substring("ubnote:".length());   // 7
                JSONObject jo = new JSONObject(message);
                // These are kept in fields so the notes callback can attach them when the user
                // saves. A newer ubnote alert overwrites them before an earlier dialog's callback
                // runs.
                startLocation = jo.getString("text");
                selectedLength = jo.getInt("length");
                // An empty selection returns at once with no notes dialog.
                if (selectedLength == 0) {        // can this even happen?  we will not do anything with such
                    result.confirm();   // we must call this
                    return true;
                }

                Handler localNotesHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        // 1 saves the note with its selection and forwards it. 0 only closes the
                        // dialog. 2 is consumed with no action. Any other code is left unhandled.
                        switch (msg.what) {
                            case 1: // pass the note on together with the selection it belongs to
                                nv.closeNotesDialog();       // can we just close it now?
                                Message newMsg = new Message();
                                newMsg.what = 1;
                                Note note = (Note) msg.obj;
                                note.setStartLocation(startLocation);
                                note.setLength(selectedLength);
                                newMsg.obj = note;
                                if (notesHandler != null) {
                                    newMsg.setTarget(notesHandler);
                                    newMsg.sendToTarget();
                                }
                                return true;

                            case 0: // only close the dialog
                                nv.closeNotesDialog();       // can we just close it now?
                                return true;
                            case 2:
                                return true;
                        }
                        return false;
                    }
                });

                // create note for this selection
                Note note = new Note();
                // The nv field is replaced on each ubnote alert. The callback closes whichever
                // dialog nv holds when the message arrives.
                nv = new NotesView(activity, localNotesHandler, note);
                nv.showNotesDialog(nv);

            } else if (message.startsWith("medlsearch:")) {
                // The rest after the prefix is sent raw, without JSON parsing.
                message = message.substring("medlsearch:".length());
                if (medlSearchHandler != null) {
                    Message msg = new Message();
                    msg.obj = message;
                    medlSearchHandler.sendMessage(msg);
                    result.confirm();   // we must call this
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        result.confirm();   // we must call this
        return true;
    }

    /**
     * These fields are shared between onJsAlert and the notes callback created there.
     */
    private String startLocation;
    private int selectedLength;
    private NotesView nv;

}
