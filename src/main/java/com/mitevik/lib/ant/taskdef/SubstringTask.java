/*
 * Stores a substring of the text attribute in the named property, following Java String.substring
 * index rules.
 */
package com.mitevik.lib.ant.taskdef;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SubstringTask extends Task {
	
	private String mText;
	private int mFromIndex;
	private int mToIndex = -1;
	private String mProperty;

	@Override
	public void execute() throws BuildException {
		// mToIndex starts at -1, so when toIndex is unset or not above fromIndex the rest of the
		// text is taken: "abcdef" with from 2 gives "cdef", and with to 4 gives "cd".
		if ( mToIndex > mFromIndex ) {
			getProject().setProperty(mProperty,
					mText.substring(mFromIndex, mToIndex));
		} else {
			getProject().setProperty(mProperty, mText.substring(mFromIndex));
		}

	}
	
	public void setText( String text ) {
		mText = text;
	}

	public void setFromIndex( int fromIndex ) {
		mFromIndex = fromIndex;
	}

	public void setToIndex( int toIndex ) {
		mToIndex = toIndex;
	}

	public void setProperty( String property ) {
		mProperty = property;
	}

}
