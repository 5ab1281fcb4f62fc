package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * An index the UI walks by position; it keeps a current position and can hand out sub-indexes that
 * report a parent.
 */
public interface Index {

	/**
	 * The position set here is what getCurPosition returns; getCurrent is a separate query.
	 */
	void setCurPosition(int pos);
	int getCurPosition();
	int getCurrent();
	
	/**
	 * Return a specific entry.
	 * @param ctx Context providing Application object
	 * @param pos Position of the item to grab
	 */
	IndexEntry getItem(Context ctx, ContentCategory category, int pos);
	
	// either returns a record index or marks subindex
	Index getSubIndex(IndexEntry entry, int filePage);
	
	/**
	 * Lets a caller climb back from an index obtained through getSubIndex.
	 */
	boolean hasParent();
	Index getParent();

	/**
	 * Find the position of the entry matching the given string.
	 * @param str String to search for
	 * @param glim Set for a glimpse-style lookup
	 */
	int findEntry(String str, boolean glim);

	int findEntries(Context ctx,
			ArrayList<ArrayList<IndexEntry>> lists, String fragment, int forceKlingonsToPlay, boolean notStartof);

	/**
	 * Get a list of the interactions for this index.
	 * @param checked The entries for the presently selected drugs
	 */
	public Vector<DrugInteraction> runInteractions(
			HashSet<IndexEntry> checked);
	
	String getName();
	int getSize();
	boolean isInteraction();
	boolean isAlphabetical();
	IndexEntry glimpse(String text);
	
	/** For use with non-record indexes, ones where search strings
	 * won't be returned by the search */
	String getSectionData(ArrayList<IndexSection> sections);
	
	IndexEntry getEntryFromCode(int code);  		// find index entry associated with the given code
	
	// get pbm imagename
	String getImageName();
	
	// gets catcode associated with this index
	int getCatCode();
	
	HashMap<Integer, ExamProg> getExamProgMap(Context ctx, ContentCategory cat, boolean close);

}
