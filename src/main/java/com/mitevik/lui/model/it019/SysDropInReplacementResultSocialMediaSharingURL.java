/*
 * Holds a social-media-sharing drop-in replacement result: one replacement string serves as both
 * the HTML and text replacement and is also kept as the app URL, next to an app id, app reference,
 * opening and closing tags and a type flag; clone() copies all of these through the private copy
 * constructor.
 */
package com.mitevik.lui.model.it019;

/**
 * Simple specialized container for the social media sharing support.
 *
 */
public class SysDropInReplacementResultSocialMediaSharingURL extends SysDropInReplacementResult {
    private final String mAppUniqueId;

    private final int mAppRef;

    private final String mDropInOpeningTag;

    private final String mDropInClosingTag;
    
    /**
     * The app URL; copied along by the copy constructor.
     */
    private String mAppURL;

    private static final long serialVersionUID = -6672493024140726376L;
    
    private final boolean mTypeOther;

    public SysDropInReplacementResultSocialMediaSharingURL(
    		String appUniqueId,
    		int appRef,
    		boolean typeOther,
    		String openingTag, 
    		String closingTag, 
    		String replacement) {
        // the same replacement is used for HTML and text
        super(replacement, replacement);
        this.mTypeOther = typeOther;
        this.mAppUniqueId = appUniqueId;
        this.mAppRef = appRef;
        
        this.mDropInOpeningTag = openingTag;
        this.mDropInClosingTag = closingTag;
        this.mAppURL = replacement;
    }

	/** Copy constructor */
    private SysDropInReplacementResultSocialMediaSharingURL(SysDropInReplacementResultSocialMediaSharingURL aResult) {
    	// Takes the parent's two replacements as they stand, since only the public constructor
    	// sets both to the same string.
    	super(aResult.mHTMLReplacement, aResult.mTextReplacement);
    	 
    	this.mAppUniqueId = aResult.mAppUniqueId;
        this.mTypeOther = aResult.mTypeOther;
        this.mDropInOpeningTag = aResult.mDropInOpeningTag;
        this.mDropInClosingTag = aResult.mDropInClosingTag;
        this.mAppURL = aResult.mAppURL;
        this.mAppRef = aResult.mAppRef;
    }

    @Override
    public SysDropInReplacementResult clone() {
    	// Going through the copy constructor keeps the clone of this subclass type with all its
    	// fields.
    	return new SysDropInReplacementResultSocialMediaSharingURL(this);
    }
    
    public String getAppURL() {
    	return mAppURL;
    }

}
