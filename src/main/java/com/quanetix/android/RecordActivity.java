package com.quanetix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Base of the record screens.
 */
public class RecordActivity extends UBActivity {

	/**
	 * Hands the PDF file (in the data dir) to a PDF viewer through the app's FileProvider; with a
	 * chooserTitle the user picks the viewer.
	 */
	public static void launchPDF(Activity activity, File pdf, String chooserTitle) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".provider", pdf), "application/pdf")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(chooserTitle == null ? view : Intent.createChooser(view, chooserTitle));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
		}
	}
}
