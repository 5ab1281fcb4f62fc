package com.quanetix.android.index;

import com.quanetix.android.utility.PalmHelper;

/**
 * Ordering comes from toComp, so two entries compare equal only when the lowercased name, catcode
 * and link fields all match; equals is not overridden here.
 */
public class IndexEntry implements Comparable<IndexEntry> {
	
	/**
	 * Bit flags tested against the first byte of a four-byte record; bit 0 marks a page link, the
	 * high bit a link to another index.
	 */
	public static byte PAGELINK = 0x01;
	public static byte INDEXLINK = (byte)0x80;
	public static byte INDEX_NONALPHA = (byte)0x40;
	public static byte INDEX_TREE = (byte)0x10;
	public static byte INDEX_INTERACTION = (byte)0x20;
	
	private String name;
	private int id, page;	// or codes
	
	// set when this entry links to a sub-index instead of a record
	private boolean subindex;
	
	private boolean isalpha = false;
	
	// level indicates how much this entry is indented
	private int level = 0;
	
	// whether or not stuff indexed by this record is expanded (box is opened)
	private boolean expanded = false;
	
	// the toc that this entry will lead us to
	private int toc = 0;
	
	// indexPosition refers to the actual position of this index in the tree, 
	// (as opposed to the displayed list when some sub-indexes might be closed up)
	private int indexPosition = -1;
	
	// only used for sub-indexes
	private int offset, file;
	private byte type;

	// catcode associated with this index entry
	private int catcode;
	
	// if this index entry has an associated image, the fileName is here
	private String imgName = null, parentName = null, anchor = null, searchString = null;
	
	// Since this is not a uniform list, we need to specify when the signicance header
	// shows up
	private boolean isSignificanceHeader = false;
	private boolean isSelectedDrugsHeader = false;
	private boolean isInteractionsHeader = false;
	
	// if this entry itself is an interaction (vs a container for them), it will be set
	private boolean isInteraction = false;
	
	// remember which type of catind we have
	private int catindType = 1;
	
	// constructor for custom entries
	public IndexEntry(String name) {
		
		this.name = name;
		
	}
	
	/**
	 * Builds a plain record link: not a sub-index, not alphabetical, catind type 1.
	 */
	public IndexEntry(String name, int id, int page, int catcode, String imgName) {
		this(name, id, page, catcode, false, false, imgName, null, null, 1);
	
	}
	
	public IndexEntry(String name, int id, int page, int catcode, boolean special, boolean isAlpha, String imgName, 
			String parentName, String anchor, int catindType) {
		
		this.isalpha = isAlpha;
		this.subindex = special;
		this.name = name;
		this.id = id;
		this.page = page;
		this.catcode = catcode;
		this.imgName = imgName;
		this.parentName = parentName;
		this.anchor = anchor;
		this.catindType = catindType;
		
	}
	
	
	/**
	 * Reads the four bytes at src[offs] to src[offs+3], so the caller must leave at least four
	 * bytes from offs.
	 */
	public IndexEntry(byte[] src, int offs, String org, int catcode) {
		
		this.catcode = catcode;
		
		this.name = org;

		if((src[offs + 0] & PAGELINK) != 0) {
			
			// Page is the upper seven bits of the first byte; masking with 0xfe also drops sign
			// extension. Example: 0x0B gives 0x0A >> 1 = 5.
			page = (src[offs+0] & 0xfe) >> 1;
			id = PalmHelper.getInt((byte)0, src[offs+1], src[offs+2], src[offs+3]);
			subindex = false;
		}
		else {
			if((src[offs + 0] & INDEXLINK) != 0) {	// linked index
				// The whole first byte is kept so its other flag bits, such as INDEX_NONALPHA or
				// INDEX_TREE, can be tested later.
				type = src[offs + 0];
				subindex = true;
				file = src[offs + 1];
				offset = PalmHelper.getShort(src[offs + 2], src[offs + 3]);
			} else {
				// With neither flag bit set, all four bytes make up the id and there is no page.
				page = 0;
				id = PalmHelper.getInt(src[offs+0], src[offs+1], src[offs+2], src[offs+3]);
				subindex = false;
			}
			
		}
		
	}

	// ordinary getters and setters
	
	public boolean isAlpha() {
		return isalpha;
	}
	
	public String toString() {
		return name;
	}
	
	// debug description of this entry
	public String getInfo() {
		
		// if it's a sub index, add a plus
		String ret = (subindex ? "+" : "") + name;
		
		if(!subindex)
			ret += " code:" + id + " page:" + page;
		else
			ret += " offset:" + offset + " file:" + file;
		
		return ret;
	}
	
	public String getName() {
		return name;
	}

	public boolean isSubindex() {
		return subindex;
	}

	public int getId() {
		return id;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	public byte getType() {
		return type;
	}

	public int getOffset() {
		return offset;
	}

	public int getFile() {
		return file;
	}

	public void setName(String name) {
		this.name = name;
	}

	void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public int getToc() {
		return toc;
	}

	public int getPage() {
		return page;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setIndexPosition(int pos) {
		indexPosition = pos;
	}
	
	public int getIndexPosition() {
		return indexPosition;
	}
	
	public void setIsSignificanceHeader(boolean set) {
		isSignificanceHeader = set;
	}
	
	public void setIsSelectedDrugsHeader(boolean set) {
		isSelectedDrugsHeader = set;
	}
	
	public void setIsInteractionsHeader(boolean set) {
		isInteractionsHeader = set;
	}
	
	public boolean getIsSignificanceHeader() {
		return isSignificanceHeader;
	}
	
	public boolean getIsSelectedDrugsHeader() {
		return isSelectedDrugsHeader;
	}
	
	public boolean getIsInteractionsHeader() {
		return isInteractionsHeader;
	}
	
	public void setIsInteraction(boolean set) {
		isInteraction = set;
	}
	
	public boolean getIsInteraction() {
		return isInteraction;
	}
	
	// just for comparison functions
	public String toComp() {
		// Name must be non-null here. Example: "Aspirin", catcode 7, id 12, page 3 gives "aspirin
		// 7 12 3".
		String str = name.toLowerCase();
	
		str += "   " + catcode + " ";
		
		if(!subindex)
			str += "" + id + " " + page;
		else
			str += "" + offset + " " + file;
		
		return str;
	}
	
	// return the link that might lead you to this entry
	public String getUrl() {
		int toc = getToc();
		String anch = getAnchor();
		
		// A toc of -1 is written as 0 in the link.
		if(toc == -1)
			toc = 0;
		
		if(anch != null) {
			// Example: id 42, toc 0, page 5, anchor "dose" gives "42-0-5#dose".
			return getId() + "-" + toc + "-" + getPage() + "#" + anch;
		} else
			return getId() + "-" + toc + "-" + getPage();	
	}
	
	public int compareTo(IndexEntry another) {
		return toComp().compareTo(another.toComp());
	}

	public int getCatCode() {
		return catcode;
	}
	
	public boolean hasImageName() {
		
		// An empty name counts as no image.
		return imgName != null && imgName.length() > 0;
		
	}
	
	public String getImageName() {
		
		// Without an image name, the decimal id is used as the name.
		if(!hasImageName())
			return "" + getId();
		
		return imgName;
		
	}
	
	public String getParentName() {
		return parentName;
	}
	
	public String getAnchor() {
		return anchor;
	}
	
	public String getSearchString() {
		return searchString;
	}
	
	public void setSearchString(String str) {
		searchString = str;
	}
	
	public int getCatindType() {
		return catindType;
	}
}
