/*
 * Adds an abstract double progress value to ProgressReporter; the shorter constructors chain down,
 * defaulting cancellation to allowed and the sub-name to null.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.NotNull;

public abstract class CompletionReporter extends ProgressReporter {
    protected CompletionReporter( @NotNull String aName )
    {
        this( aName, true );
	}

    protected CompletionReporter( @NotNull String aName, boolean aAllowCancel )
    {
		this( aName, null, aAllowCancel );
	}

    protected CompletionReporter( @NotNull String aName, String aSubName, boolean aAllowCancel )
    {
		super( aName, aSubName, aAllowCancel );
	}

	public abstract double getProgress();
}
