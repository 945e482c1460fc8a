package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.CaseIgnoringStringList;

import java.io.Serializable;
import java.util.Vector;

/*
 *	Posting privileges for list subscribers. Default is Normal.
 */

public enum ListservListPostingPrivilege implements Serializable, ListservListDefaultOptionsSetting {

	NORMAL,	
	/** NORMAL to post without editor approval, EDITOR to require editor approval for posts.*/
	EDITOR, 
	/** REVIEW to require editor approval of all messages.*/
	REVIEW, 
	/** NOPOST to prevent any postings.*/
	NOPOST;

	@Override
	public void addToValues(final Vector<String> values)
	{
		switch (this) {
			case NORMAL :
				// NORMAL is written as three keywords, and parseFromValues ignores all of them, so
				// they read back as NORMAL.
				values.add("Post");
				values.add("NoEditor");
				values.add("NoReview");
				break;
			case EDITOR :
				values.add("Editor");
				break;
			case REVIEW :
				values.add("Review");
				break;
			case NOPOST :
				values.add("NoPost");
				break;
			default :
				// This only fires when assertions are enabled; otherwise an uncovered constant
				// adds nothing.
				assert false : "Not all enum values covered";
				break;
		}
	}

	/* NOPOST takes precedence over REVIEW, which takes precedence over EDITOR. */
	public static ListservListPostingPrivilege parseFromValues(final CaseIgnoringStringList values) 
	{
		boolean editorOption = false;
		boolean reviewOption = false;
		boolean noPostOption = false;
		for ( String aValue : values)
		{
			// Each value sets at most one flag, and values it does not recognise are skipped.
			if ("EDITOR".equalsIgnoreCase(aValue)) editorOption = true;
			else if ("REVIEW".equalsIgnoreCase(aValue)) reviewOption = true;
			else if ("NOPOST".equalsIgnoreCase(aValue)) noPostOption = true;	
		}

		if (noPostOption) return NOPOST;
		if (reviewOption) return REVIEW;
		if (editorOption) return EDITOR;

		return NORMAL;
	}
}
