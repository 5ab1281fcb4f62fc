package com.quanetix.android.index;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class stores the title of a tree index node, along with the (optional) 
 * entry code associated with it.
 *
 */
public class IndexNode implements Parcelable{ 

	private String name;
	/**
	 * -1 marks a parent node, so a record cannot use code -1.
	 */
	private int code = -1;
	
	// ----------------- Constructors ------------------
	
	/** The name only constructing means this is a parent, not a record */
	public IndexNode(String nam) {
		name = nam;
	}
	
	public IndexNode(String nam, int code) {
		
		name = nam;
		this.code = code;
		
	}
	
	public IndexNode(Parcel source) {
		
		// Fields are read in the order writeToParcel writes them, name then code; changing one
		// order requires changing the other.
		name = source.readString();
		code = source.readInt();
			
	}
	
	public static final Parcelable.Creator<IndexNode> CREATOR
			= new Parcelable.Creator<IndexNode>() {
		public IndexNode createFromParcel(Parcel in) {
		    return new IndexNode(in);
		}
		public IndexNode[] newArray(int size) {
		    return new IndexNode[size];
		}		
	};
	
	// ----------------- Simple getters and setters ---------------
	
	public String getName() {
		return name;
	}
	
	/** Can be used to determine if node is parent or actual record */
	public boolean isRecord() {
		// True for any code other than -1, including 0 and negative codes.
		return code != -1;
	}
	
	public int getCode() {
		return code;
	}
	
	// Parcelable methods
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	    dest.writeInt(code);
	}
		
}
