package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product the user can buy in the app: its store product id and the catalog URL that names it.
 */
public class InAppAction implements Parcelable {

	private final String url;
	private final String productId;

	public InAppAction(String url, String productId) {
		this.url = url;
		this.productId = productId;
	}

	public String getUrl() {
		return url;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(productId);
	}

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(in.readString(), in.readString());
		}

		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};
}
