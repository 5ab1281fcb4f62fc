/*
 * Shows a list of export formats for one PubMed record. Tapping a row starts a background thread
 * that downloads that format to a temp file and, for email, also fetches an HTML body. The Handler
 * made during the click then fills the share intent with the text and a content URI for the file,
 * logs an analytics event and starts the share.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener
{
	private Intent share;
	private Activity activity;
	private String pmid;
	private String appToShareWith;
	private Dialog dialog;
	private MedlineCategory mc;
	private boolean isEmail;
	
	 /**
	  * Row positions follow this list's order. PDF and HTML are optional, so the click index is
	  * used directly and must stay in step with the adapter built from the same list.
	  */
	 ArrayList<MedlineFormat> mfs;
	
	/**
	 * For pmid 12345 and format xml, the file is "Prime PubMed PMID 12345.xml".
	 */
	private static final String FILENAME = "Prime PubMed PMID ";
	
	public SocialFormatListView(Activity activity, String pmid, boolean hasPdf, String appToShareWith, boolean includeHtml, boolean isEmail, Intent share, MedlineCategory mc)
	{
		super(activity);
		this.activity = activity;
		mfs = new ArrayList<MedlineFormat>();
		
		if (hasPdf) mfs.add(new MedlineFormat("Fulltext (PDF)", "PDF", "pdf"));
		mfs.add(new MedlineFormat("ASN.1", "ASN1", "asn1"));
		mfs.add(new MedlineFormat("ABSTRACT (text)", "Abstract", "txt"));
		mfs.add(new MedlineFormat("XML", "XML", "xml"));
		if (includeHtml) mfs.add(new MedlineFormat("HTML", "HTML", "html"));
		mfs.add(new MedlineFormat("Prime PubMed (for EndNote, etc)", "MEDLINE", "txt"));
		
		setOnItemClickListener(this);
		setAdapter(new MedlineFormatAdapter(activity, this, mfs));

		this.share = share;
		this.pmid = pmid;
		this.appToShareWith = appToShareWith;
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);

		this.mc = mc;
		this.isEmail = isEmail;
	}

	private void addHtml(Intent share, String html)
	{
		share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(stripHtmlStyleStuff(html), Html.FROM_HTML_MODE_LEGACY));
	}

	/**
	 * "<html><head><style>x</style></head><body class=a>Hi</body></html>" becomes
	 * "<html><body>Hi</body></html>". The search from p + 5 finds the '>' that closes the body
	 * tag. With no body tag, or no closing tag, s is returned unchanged.
	 */
	private String stripHtmlStyleStuff(String s)
	{
		// remove all the html page styling stuff
		int p, p0;
		if ((p = s.indexOf("<body")) != -1 && (p = s.indexOf(">", p + 5)) != -1)
		{
			if ((p0 = s.indexOf("</body", p)) != -1)
			{
				s = "<html><body>" + s.substring(p + 1, p0) + "</body></html>";
			}
		}
		return s;
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int index, long id)
	{		
		File dir = new File(UBActivity.getDataDir(activity) + "/tmp/");
		dir.mkdirs();
		
		MedlineFormat mf = mfs.get(index);
		String ext = mf.getExtension();
		final File file = new File(dir, FILENAME + pmid + "." + ext);
		// The authority is the package name plus ".provider" and must match a FileProvider the app
		// declares for this directory.
		final Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
		
		// Closes the chooser dialog given through setDialog before the slow work starts.
		if (dialog != null) dialog.dismiss();
		
		// Built on the clicking thread, so the intent is filled and started there once the worker
		// thread messages it.
		final Handler ptHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				String htmlBody = (String)msg.obj;
				// obj stays null when isEmail is false, so only the file is shared.
				if (htmlBody != null)
				{
					// Html.fromHtml with a flags argument exists only from API 24, and older
					// devices use the one-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						addHtml(share, htmlBody);
					else
						share.putExtra(Intent.EXTRA_TEXT,   Html.fromHtml(stripHtmlStyleStuff(htmlBody)));   // deprecated as of API level 24 (Build.VERSION_CODES.N)
				}

				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				((UBAndroid)(activity.getApplication())).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share, null, null, activity.getClass().getSimpleName(), null, "pmid:" + pmid + " app:[" + appToShareWith + "] format:" + mf.getFormat());
				getContext().startActivity(share);

				return false;
			}
		});

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String customerKey = PropsLoader.getProperties(activity).getCustomerKey();
				Message msg = new Message();
				// The email case makes a second request, in html mode, for the body text before
				// downloading the file.
				if (isEmail)
				{
					String bodyContentUrl = mc.getBaseUrl() + "ecittext?ck=" + customerKey + "&pmid=" + pmid + "&mode=html";
					String s =  PalmHelper.readUrl(null, bodyContentUrl);
					msg.obj = stripHtmlStyleStuff(s);
					Log.i("jjj", "SocialFormatLV(), ecittext, getting body content html for email body, pmid: " + pmid);
				}
				try
				{
					// Returns false if the file exists, and FileOutputStream then truncates it, so
					// a repeated export overwrites the old file.
					file.createNewFile();
					try (FileOutputStream f = new FileOutputStream(file))
					{
						String url = mc.getBaseUrl() + "ecittext?ck=" + customerKey + "&pmid=" + pmid + "&mode=text&format=" + mf.getFormat();
						Log.i("jjj", "SocialFormatLV(), ecittext, getting file to share or attach, pmid: " + pmid + ", format: " + mf.getFormat());
						PalmHelper.downloadFile(f, url);
					}
				}
				catch (IOException ioe)
				{
					// Failures are only logged, and the handler is still messaged below.
					Log.e("jjj", "SocialFormatLV(), " + ioe.toString());
					ioe.printStackTrace();
				}

				ptHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * The dialog given here is dismissed on the next row click.
	 */
	public void setDialog(Dialog dialog) {this.dialog = dialog;}

}
