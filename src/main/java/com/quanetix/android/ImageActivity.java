/*
 * Shows one channel image full-screen: the extra's first entry selects the channel database
 * through CategoriesDB, and the second names the image whose bytes are read and decoded into a
 * bare ImageView.
 */
package com.quanetix.android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

/**
 * Shows an image of a channel: the "image_link_info" extra, {channel code, image name}.
 */
public class ImageActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] info = getIntent().getStringArrayExtra(IntentExtraField.image_link_info.name());
		ImageView iv = new ImageView(this);
		iv.setId(R.id.image_iv);
		setContentView(iv);
		// Fewer than two entries or a code that isn't all digits gives no channel, leaving the
		// view blank rather than failing.
		SQLiteRec channel = info.length < 2 || !info[0].matches("\\d+") ? null
				: CategoriesDB.getCategoriesDB(this).getSQLiteRec(Integer.parseInt(info[0]));
		byte[] data = channel == null ? null : channel.readData(this, info[1]);
		if (data != null) {
			iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
	}
}
