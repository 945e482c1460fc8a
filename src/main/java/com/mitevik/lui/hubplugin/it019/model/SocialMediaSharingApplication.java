/*
 * Represents one sharing target. It is either built from a SocialMediaApplicationType or defined
 * with its own ref, type, name, share URL template and icon. Share URLs are templates whose tokens
 * are a name wrapped in MERGE_TOKEN_START and MERGE_TOKEN_END. The name, icon, default-enabled
 * flag and unique ID are held by SocialSharingBase.
 */
package com.mitevik.lui.hubplugin.it019.model;

import java.util.ResourceBundle;
import java.util.Vector;

public class SocialMediaSharingApplication extends SocialSharingBase {

    private int mRef;
    private SocialMediaApplicationType mType;
    private String mShareURL;

    public enum ShareURLMergeToken {

        URL("URL"),
        SUBJECT("Subject");

        public final String mName;

        private ShareURLMergeToken(String name) {
            mName = name;
        }

        /**
         * URL yields {{URL}} and SUBJECT yields {{Subject}}.
         */
        public String getAsFullMergeToken() {
            return MERGE_TOKEN_START + mName + MERGE_TOKEN_END;
        }

    }

    /**
     * These are compile-time constant strings, so the enum templates can call getAsFullMergeToken
     * during class initialization without depending on which class loads first.
     */
    public static final String MERGE_TOKEN_START = "{{";
    public static final String MERGE_TOKEN_END = "}}";

    /**
     * First ref of the range used for user-defined media/applications.
     */
    public static final int FIRST_USER_MEDIA_REF = 500;
    
	private static final long serialVersionUID = -9172709564780325759L;

	public SocialMediaSharingApplication() {
	    // Creates an empty instance: ref 0, no type, name, URL or icon, and enabled by default.
	    this(0, null, null, null, null, true);
    }

    /**
     * The name is read from the bundle under explorer/jobDetails.option.type. plus the constant
     * name, for example explorer/jobDetails.option.type.REDDIT. The ref and template come from the
     * type, and the app starts disabled by default. ResourceBundle.getString throws
     * MissingResourceException if the key is absent.
     */
    public SocialMediaSharingApplication(SocialMediaApplicationType applicationType, ResourceBundle mlsBundle) {
        this(applicationType.mRef, applicationType,
                mlsBundle.getString("explorer/jobDetails.option.type." + applicationType),
                applicationType.mDefaultShareURL, null, false);
    }

    public SocialMediaSharingApplication(int aRef, SocialMediaApplicationType type, String name,
            String shareURL, SocialSharingIcon socialMediaIcon, boolean enabledByDefault) {
        super(name, socialMediaIcon, enabledByDefault);
		mRef = aRef;
        mShareURL = shareURL;
        mType = type;
	}

	@Override
	public int getRef() {
		return mRef;
	}

	public void setRef(int aRef) {
		mRef = aRef;
	}

    public String getShareURL() {
        return mShareURL;
    }

    /**
     * Trims the input and stores null for a blank string, so three spaces become null and ' x '
     * becomes 'x'.
     */
    public void setShareURL(String shareURL) {
        if (shareURL != null) {
            shareURL = shareURL.trim();
            if (shareURL.isEmpty()) {
                shareURL = null;
            }
        }
        mShareURL = shareURL;
    }

    @Override
    public SocialMediaApplicationType getType() {
        return mType;
    }

    public void setType(SocialMediaApplicationType type) {
        mType = type;
    }

    /**
     * Joins the names as merge tokens separated by a comma and a space: [URL, Subject] gives
     * '{{URL}}, {{Subject}}', and an empty vector gives an empty string.
     */
    public static String tokenNameListToString(Vector<String> tokenNames) {
        StringBuilder tokenStringBuilder = new StringBuilder();
        for (String tokenName : tokenNames) {
            if (tokenStringBuilder.length() > 0) {
                tokenStringBuilder.append(", ");
            }
            tokenStringBuilder.append(MERGE_TOKEN_START).append(tokenName).append(MERGE_TOKEN_END);
        }
        return tokenStringBuilder.toString();
    }
}
