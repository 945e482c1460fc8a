package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Immutable value object describing an entry in a piece's journal.
 */
public class MailJobComponentJournalEntry implements Serializable {

	/**
	 * All fields are final and set only here, so an entry never changes after construction.
	 */
	public MailJobComponentJournalEntry(long pTimestamp, @NotNull String pUserInfo, @NotNull MailJobComponentType pComponent,
			@NotNull MailJobComponentLifeCycleEvent pEvent, @Nullable String pSourceJobID, @Nullable String pSourceJobTitle) {
		mTimestamp = pTimestamp;
		mUserInfo = pUserInfo;
		mComponentType = pComponent;
		mEvent = pEvent;
		mSourceJobID = pSourceJobID;
		mSourceJobTitle = pSourceJobTitle;
	}
	
	/**
	 * Time of the entry
	 */
	public final long mTimestamp;
	
	/**
	 * Info about the user who has triggered the pieces event. 
	 */
	@NotNull
	public final String mUserInfo;
	
	@NotNull
	public final MailJobComponentType mComponentType;
	
	@NotNull
	public final MailJobComponentLifeCycleEvent mEvent;
	
	/**
	 * ID of the other mailjob from which this piece has origined (for copy and 
	 * restore operations). Otherwise null.
	 */
	@Nullable
	public final String mSourceJobID;
	
	/**
	 * Title of the other mailjob from which this piece has origined (for copy and 
	 * restore operations). Otherwise null.
	 */
	@Nullable
	public final String mSourceJobTitle;
	
	/**
	 * Returns a "display ready" text for the component type of this entry.
	 */
	public String getComponentText(String pLUIstrID, ResourceBundle pResMgr) {		
		// The resource key is the prefix, ".msg." and the type's key part, e.g. "x.msg.delivered".
		// A missing key throws MissingResourceException.
		return pResMgr.getString(pLUIstrID + ".msg." + mComponentType.mResourceKeyPart);
	}
	
	/**
	 * Returns a "display ready" version of the event described in this entry.
	 * 
	 * @return a "display ready" String that contains the entry's "mEvent" 
	 * and, if {@link MailJobComponentLifeCycleEvent#mRefersToOtherJob} is true, the 
	 * id (or an "unknown" text) and title of the other job from which this piece has origined.
	 */
	public String getEventText(String pLUIstrID, ResourceBundle pResMgr) {
		String baseTemplate = pResMgr.getString(pLUIstrID + ".msg." + mEvent.mResourceKeyPart);
		
		// Only events that refer to another job get the source ID and title filled into the
		// template.
		if (mEvent.mRefersToOtherJob) {
			// A null source ID is replaced by the localized "idUnknown" text. The title is passed
			// as is and may be null.
			String sourceJobId = mSourceJobID != null ?  mSourceJobID : pResMgr.getString(pLUIstrID + ".msg.idUnknown"); 
			
			// The ID is passed as the first template argument and the title as the second.
			return Util.format(baseTemplate, new Object[] { sourceJobId, mSourceJobTitle });
		} else {
			return baseTemplate;
		}
	}
	
	private static final long serialVersionUID = -2350695986252277614L;
}
