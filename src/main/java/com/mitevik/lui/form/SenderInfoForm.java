package com.mitevik.lui.form;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.ExStringTokenizer;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.XHeaderField;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for a job's sender information. mChanged collects edits made through the setters.
 * mAddressChanged and mReplyToAddressChanged drive a one-time query for addresses that contain
 * merge fields.
 */
public class SenderInfoForm extends ModelFormBase implements SenderProfileDetailsProvider
{
	public static final String NAME = "senderInfoForm";
	
	/** Button names in the page form */
	public static final String ADD_XHEADER = "addXHeader";
	public static final String ADVANCED_SETTINGS = "advanced";
	public static final String DKIM_SETTINGS = "dkimSettings";
	
	/** Values for some fields */
	public static final String VALUE_SHOW = "show";
	public static final String VALUE_HIDE = "hide";
	public static final String VALUE_TOGGLE_CUSTOM = "toggleUseCustom";
	
	protected String mAddress = "";
	private String mName = "";
	private boolean mUseCustomDKIMSetting;
	private boolean mSignForDKIM;
	protected String mReplyToAddress = "";
	private String mBounceAddress = "";
	private String mToHeaderOverride;
	private String mListUnsubscribeHeader;
	@SuppressWarnings("squid:S1948") // Vector is Serializable
	private PetrifiableVector<XHeaderField> mXHeaders;

	private String mBounceHandling = BOUNCE_HANDLING_AUTO;
	public static final String BOUNCE_HANDLING_AUTO = "auto";
	public static final String BOUNCE_HANDLING_MANUAL = "manual";
	
	protected boolean mChanged;
	
// TODO move profile fileds to descendant
	private String mProfileCopySourceSeqNo = "";
	
	/** true for CopySourceSeqNo being symbolic (-1 or -2) */
	private boolean mProfileSourceDynamic;
	
	private String mProfileSeqNo = "";

	/** true if the user doesn't have an MD or has the flag of using profiles only set at the role level */
	private boolean mForceSenderProfilesOnly;
	
	// true - address/Reply-To fields have been changed between page displays
	private boolean mAddressChanged;
	private boolean mReplyToAddressChanged;

// end TODO

	/** Minimum number of extended header fields provided by getmXHeader() */
	public static final int MIN_SIZE = 3;
	
	public SenderInfoForm()
	{
		super();
	}
	
	/**
	 * Copies only the sender fields. Profile sequence numbers, the title and the change flags
	 * start fresh. Advanced visibility is derived from the copied fields, so that call must stay
	 * last.
	 */
	public SenderInfoForm(final SenderInfoForm form)
	{
		super();
	
		this.mName = form.mName;
		this.mAddress = form.mAddress;
		this.mReplyToAddress = form.mReplyToAddress;
		this.mBounceHandling = form.mBounceHandling;
		// With automatic bounce handling, the bounce address is not carried over.
		this.mBounceAddress = BOUNCE_HANDLING_AUTO.equals(this.mBounceHandling) ? "" : form.mBounceAddress;
		this.mToHeaderOverride = form.mToHeaderOverride;
		this.mListUnsubscribeHeaderAvailable = form.mListUnsubscribeHeaderAvailable;
		this.mListUnsubscribeHeader = form.mListUnsubscribeHeader;
		if( form.mXHeaders != null )
		{
			for( int i = 0; i < form.mXHeaders.size(); ++i )
			{
				// If every header is empty, the copy keeps mXHeaders null.
				if( !form.mXHeaders.elementAt(i).isEmpty() ) // empty XHeaders are not copied
				{
					if( this.mXHeaders == null )
						this.mXHeaders = new PetrifiableVector<XHeaderField>(XHeaderField.class);
					this.mXHeaders.addElement(new XHeaderField(form.mXHeaders.elementAt(i)));
				}
			}
		}
		
		this.mUseCustomDKIMSetting = form.mUseCustomDKIMSetting;
		this.mSignForDKIM = form.mSignForDKIM;
		
		initAdvancedSettingsVisibility();
	}
	
	/**
	 * Returns null when nothing failed. The header and footer messages are added only when at
	 * least one field error exists.
	 */
	@Override
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request)
	{
		// skip this validation when copying from profile or switching advanced settings mode
		if( request.getParameter("copyFromProfile") != null ||
				request.getParameter(ADVANCED_SETTINGS) != null ||
				request.getParameter(ADD_XHEADER) != null ||
				request.getParameter(DKIM_SETTINGS) != null)
			return null;
		
		ActionErrors errors = new ActionErrors();

		validAddressAndReplyTo(errors, request);
		validateXHeaders(errors);
		validateListUnsubscribeHeader(errors);
		// The bounce address is checked only in manual mode. In auto mode any leftover value is
		// ignored.
		if( mBounceHandling.equals(BOUNCE_HANDLING_MANUAL) )
		{
			if( !MailUtil.isValidMailAddress(mBounceAddress) )
			{
				errors.add("errors", new ActionError("editSender.err.illegalBounceAddress"));
				errors.add("mBounceAddress", new ActionError("editSender.err.fieldMarker"));
			}
		}

		if (!errors.empty())
		{
			// ShowStopper errors
			errors.add("header", new ActionError("editSender.err.header"));
			errors.add("footer", new ActionError("editSender.err.footer"));
		}
		else
		{
			errors = null;
		}
		return errors;
	}

	/** Validate list unsubscribe header for plain ASCII because no other charsets are allowed.
	
	@param errors list of errors to append possible errors to
	*/
	private void validateListUnsubscribeHeader(final ActionErrors errors)
	{
		// Null means no header and is not checked. Any text passes only when the detected charset
		// is plain ASCII.
		if( mListUnsubscribeHeader != null )
			if( !LUIMain.Encoding.ASCII.getmCharsetName().equals(LUIMain.findCharset(mListUnsubscribeHeader, true)) )
			{
				errors.add("mListUnsubscribeHeader", new ActionError("editSender.err.fieldMarker"));
				errors.add("errors", new ActionError("editSender.err.invalidListUnsubscribeHeader"));
			}
	}

	/** Validate extended headers only if advanced settings are enabled and the mXHeaders array is created
	
	@param errors list of errors to append possible errors to
	*/
	private void validateXHeaders(final ActionErrors errors)
	{
		if( !mAdvancedSettingsVisible ) return; // advanced settings disabled for the job, nothing to validate
		if( mXHeaders == null ) return;

		int nNameErrors = 0;
		int nBodyErrors = 0;
		for( int i = 0; i < mXHeaders.size(); ++i )
		{
			final XHeaderField f = mXHeaders.elementAt(i);
			if( !f.isEmpty() )
			{
				if( isInvalidFieldName(f.getmName()) )
				{
					++nNameErrors;
					
					// The key uses the vector index, so the marker lands on the row that
					// getmXHeader(i) fills.
					final String field = "mXHeader["+i+"].mName"; 
					errors.add(field, new ActionError("editSender.err.fieldMarker"));
				}
				
				if( isInvalidFieldBody(f.getmBody()) )
				{
					++nBodyErrors;

					final String field = "mXHeader["+i+"].mBody"; 
					errors.add(field, new ActionError("editSender.err.fieldMarker"));
				}
			}
		}
		// One summary message per kind, however many rows fail.
		if( nNameErrors > 0 )
			errors.add("errors", new ActionError("editSender.err.invalidXHeaderFieldName"));
		if( nBodyErrors > 0 )
			errors.add("errors", new ActionError("editSender.err.invalidXHeaderFieldBody"));
	}

	
	/** A field name character must be a US-ASCII character excluding control characters, space or colon,
	that is a character from the [33..57],[59..127] range. The first two leading characters
	must be "X-".
	
	Used for the mXHeader[i].mName field. 
	
	@param name name of extended header field, may be empty
	@return true if supplied name contains invalid characters
	*/
	private boolean isInvalidFieldName(final String name)
	{
		// The name must be non-null, and anything shorter than three characters fails, so "X-"
		// alone is rejected. Example: "X-Tag" passes; "X-My Tag" fails on the space and "X-a:b" on
		// the colon.
		if( name.length() < 3 ) return true;
		if( name.charAt(0) != 'X' || name.charAt(1) != '-' ) return true; // must start with "X-" prefix
		for( int i = 2; i < name.length(); ++i )
		{
			final char c = name.charAt(i);
			if( c < 33 || c == ':' || c > 127 ) return true;
		}
		return false;
	}

	/** Any characters with code >127 are prohibited in the body, so the set is limited to [0..127] range.
	
	Used for the mXHeader[i].mBody fields.
	
	@param body body of extended header field, may be empty
	@return true if supplied body contains invalid characters
	*/
	private boolean isInvalidFieldBody(final String body)
	{
		// An empty body is invalid. Spaces and control characters below 128 are accepted.
		if( body.isEmpty() ) return true;
		for( int i = 0; i < body.length(); ++i )
			if( body.charAt(i) > 127 )
				return true;
		return false;
	}

	/** Basic validation for sender address and Reply To address/path field. */	
	protected void validAddressAndReplyTo(final ActionErrors errors, final HttpServletRequest request)
	{
		// A syntax failure on an address with merge fields is reported only once after each
		// change. The flag is cleared when the query error is added, so resubmitting the same
		// value passes.
		if( mAddress.isEmpty() )
		{
			errors.add("errors", new ActionError("editSender.err.emptySenderAddress"));
			errors.add("mAddress", new ActionError("editSender.err.fieldMarker"));
		}
		else if( !MailUtil.isValidMailAddress(mAddress) )
		{
			// an address containing merge fields is only queried once after each change
			if( SenderInfo.extractMergeFields(mAddress).isEmpty() )
			{
				errors.add("errors", new ActionError("editSender.err.illegalSenderAddress"));
				errors.add("mAddress", new ActionError("editSender.err.fieldMarker"));
			}
			else if( mAddressChanged )
			{
				errors.add("errors", new ActionError("editSender.err.queryIfSenderAddressWithMergeFieldsIsOK"));
				errors.add("mAddress", new ActionError("editSender.err.fieldMarker"));
				// Cleared here so the next submit with the unchanged address is accepted.
				mAddressChanged = false;
			}
		}
		
		if( !mReplyToAddress.isEmpty() )
		{
			final ExStringTokenizer st = new ExStringTokenizer(mReplyToAddress, ",");
			boolean valid = true;
			while( valid && st.hasMoreTokens() )
			{
				final String token = st.nextToken().trim();
				valid = !token.isEmpty() && MailUtil.isValidMailAddress(token); // an empty token is invalid too
			}
			
			if( !valid )
			{
				// an address containing merge fields is only queried once after each change
				if( SenderInfo.extractMergeFields(mReplyToAddress).isEmpty() )
				{
					errors.add("errors", new ActionError("editSender.err.illegalReplyToAddress"));
					errors.add("mReplyToAddress", new ActionError("editSender.err.fieldMarker"));
				}
				else if( mReplyToAddressChanged )
				{
					errors.add("errors", new ActionError("editSender.err.queryIfReplyAddressWithMergeFieldsIsOK"));
					errors.add("mReplyToAddress", new ActionError("editSender.err.fieldMarker"));
					mReplyToAddressChanged = false;
				}
			}
		}
	}

	@Override
	public String getmBounceHandling()
	{
		return mBounceHandling;
	}
	
	public void setmBounceHandling(final String s)
	{
		this.mChanged |= !this.mBounceHandling.equals(s);
		this.mBounceHandling = s;
	}

	@Override
	public String getmAddress()
	{
		return mAddress;
	}

	public void setmAddress(final String s)
	{
		// Once set, this stays true until validation raises the merge-field query or
		// resetSpecialChangedFlags runs.
		this.mAddressChanged |= !this.mAddress.equals(s);

		this.mChanged |= !this.mAddress.equals(s);
		
		this.mAddress = s;
	}
	
	@Override
	public String getmName()
	{
		return mName;
	}
	
	public void setmName(final String s)
	{
		this.mChanged |= !this.mName.equals(s);

		this.mName = s;
	}
	
	@Override
	public String getmReplyToAddress()
	{
		return mReplyToAddress;
	}
	
	public void setmReplyToAddress(final String s)
	{
		this.mReplyToAddressChanged |= !this.mReplyToAddress.equals(s);

		this.mChanged |= !this.mReplyToAddress.equals(s);
		
		this.mReplyToAddress = s;
	}

	@Override
	public String getmBounceAddress()
	{
		return mBounceAddress;
	}

	public void setmBounceAddress(final String s)
	{
		// A changed bounce address marks the form changed only while handling is manual.
		this.mChanged |= !this.mBounceAddress.equals(s) && mBounceHandling.equals(BOUNCE_HANDLING_MANUAL);

		this.mBounceAddress = s;
	}

	/** Gets TO header message header field contents.
	@return TO field contents (unfolded) */
	@Override
	public String getmToHeaderOverride()
	{
		return mToHeaderOverride;
	}
	
	/** Sets TO header field contents.
	
	@param toHeaderOverride new TO field contents (unfolded and unencoded), null for use default
	*/
	public void setmToHeaderOverride(String toHeaderOverride)
	{
		// Empty text is stored as null, so an empty field equals no override and does not make
		// advanced settings visible.
		if( toHeaderOverride != null && toHeaderOverride.isEmpty() )
			toHeaderOverride = null;
		
		this.mChanged |= !Util.areObjectsEqual(this.mToHeaderOverride, toHeaderOverride);

		this.mToHeaderOverride = toHeaderOverride;
	}
	
	public String getmListUnsubscribeHeader()
	{
		return mListUnsubscribeHeader;
	}
	
	public void setmListUnsubscribeHeader(String listUnsubscribeHeader)
	{
		// Empty text is stored as null, for the same reasons as the TO override.
		if( listUnsubscribeHeader != null && listUnsubscribeHeader.isEmpty() )
			listUnsubscribeHeader = null;
		
		this.mChanged |= !Util.areObjectsEqual(this.mListUnsubscribeHeader, listUnsubscribeHeader);

		this.mListUnsubscribeHeader = listUnsubscribeHeader;
	}
	
	@Override
	public PetrifiableVector<XHeaderField> getmXHeaders()
	{
		return mXHeaders;
	}
	
	/** Sets extended headers contents. The setter always marks the form as changed.
	
	@param xheaders new array of extended headers, may be null
	*/
	public void setmXHeaders(final PetrifiableVector<XHeaderField> xheaders)
	{
		this.mChanged = true;
		// Stores a clone rather than the caller's vector. A null argument leaves no list.
		this.mXHeaders = xheaders != null ? (PetrifiableVector<XHeaderField>)xheaders.clone() : null;
	}
	
	/** Removes empty XHeader fields from the array.
	If no valid XHeader fields are left, the array is deleted. Pays attention to advanced settings switch
	and for advanced settings disabled the array is deleted always.
	*/
	public void removeEmptyXHeaders()
	{
		if( mXHeaders != null )
			if( mAdvancedSettingsVisible )
			{
				// Walking from the end keeps the indices not yet visited stable while elements are
				// removed.
				for( int i = mXHeaders.size()-1; i >= 0; --i ) // in descending order
					if( mXHeaders.elementAt(i).isEmpty() )
						mXHeaders.remove(i);
				if( mXHeaders.isEmpty() ) mXHeaders = null;
			}
			else
			{
				mXHeaders = null;
			}
	}
	
	public void addEmptyXHeader()
	{
		if( mXHeaders == null ) mXHeaders = new PetrifiableVector<XHeaderField>(XHeaderField.class);
		mXHeaders.addElement(new XHeaderField());
	}
	
	/** Getter for a single header. For an index below MIN_SIZE, lazily allocates the array
	and fills it up to MIN_SIZE elements with empty headers.
	
	@param index required index (0..)
	@return XHeaderField object at the specified position
	*/
	public XHeaderField getmXHeader(final int index)
	{
		// Struts fills indexed properties through this getter. Example: with no list, index 1
		// creates three empty headers and returns the second one. An index of MIN_SIZE or more
		// must already exist, for example after addEmptyXHeader.
		if( index < MIN_SIZE )
		{
			if( mXHeaders == null ) mXHeaders = new PetrifiableVector<XHeaderField>(XHeaderField.class);
			for( int i = mXHeaders.size(); i < MIN_SIZE; ++i )
				addEmptyXHeader();
		}
		
		return mXHeaders.elementAt(index);
	}

	public boolean ismChanged()
	{
		if( this.mChanged == true ) return true;
		
		// Headers edited in place through getmXHeader do not go through a setter, so their own
		// change flags are consulted too.
		if( mXHeaders != null )
			for( int i = 0; i < mXHeaders.size(); ++i )
				if( mXHeaders.elementAt(i).isChanged() )
					return true;
		return false;
	}

	public void setmChanged(final boolean b)
	{
		this.mChanged = b;
	}	

	@Override
	public void reset(final ActionMapping mapping, final HttpServletRequest request)
	{
		// this is to reset checked checkbox to an unchecked state 
		if (request.getParameter("mUseCustomDKIMSetting") == null) {
			setmUseCustomDKIMSetting(false);
		}
	}
	
	public void resetSpecialChangedFlags()
	{
		this.mAddressChanged = false;
		this.mReplyToAddressChanged = false;
	}
// TODO move profile fields to descendant

	public String getmProfileSeqNo()
	{
		return mProfileSeqNo;
	}
	
	public void setmProfileSeqNo(final String seqNo)
	{
		this.mProfileSeqNo = seqNo;
	}

	public String getProfileCopySourceSeqNo()
	{
		return mProfileCopySourceSeqNo;
	}

	public void setProfileCopySourceSeqNo(final String sourceSeqNo)
	{
		this.mProfileCopySourceSeqNo = sourceSeqNo; 
	}

	public boolean isProfileSourceDynamic()
	{
		return mProfileSourceDynamic;
	}

	public boolean isForceSenderProfilesOnly()
	{
		return mForceSenderProfilesOnly;
	}

	public void setForceSenderProfilesOnly(boolean forceSenderProfilesOnly)
	{
		mForceSenderProfilesOnly = forceSenderProfilesOnly;
	}

	public void setProfileSourceDynamic(boolean profileSourceDynamic)
	{
		mProfileSourceDynamic = profileSourceDynamic;
	}

// end TODO

	private boolean mAdvancedSettingsVisible;
	
	@Override
	public boolean ismAdvancedSettingsVisible()
	{
		return mAdvancedSettingsVisible;
	}
	
	/** Sets the visibility of advanced settings. Default is false.
	
	@param advancedSettingsVisible new state, true to show all advanced settings fields 
	*/
	public void setmAdvancedSettingsVisible(final boolean advancedSettingsVisible)
	{
		this.mAdvancedSettingsVisible = advancedSettingsVisible;
	}
	
	public void initAdvancedSettingsVisibility()
	{
		// An empty header list does not count here. The List-Unsubscribe header counts only when
		// that header is available, unlike the interface default.
		mAdvancedSettingsVisible = mToHeaderOverride != null
				|| (mXHeaders != null && !mXHeaders.isEmpty())
				|| (mListUnsubscribeHeaderAvailable && mListUnsubscribeHeader != null);
	}

	private boolean mListUnsubscribeHeaderAvailable;
	
	public boolean isListUnsubscribeHeaderAvailable()
	{
		return mListUnsubscribeHeaderAvailable;
	}
	
	public void setListUnsubscribeHeaderAvailable(final boolean listUnsubscribeHeaderAvailable)
	{
		mListUnsubscribeHeaderAvailable = listUnsubscribeHeaderAvailable;
	}
	
	/**
	 * Setters are used so mChanged reflects any difference from the current values. The bounce
	 * address is set before the handling mode, so its own change check uses the previous mode.
	 * Switching the mode flags the form anyway.
	 */
	public void loadFromProfile(SenderProfile p)
	{
		setmName(p.getmName());
		setmAddress(p.getmAddress());
		setmBounceAddress(p.getmBounceAddress());
		setmReplyToAddress(p.getmReplyToAddress());
		if(getmBounceAddress().isEmpty()) {
			setmBounceHandling(BOUNCE_HANDLING_AUTO);
		} else {
			setmBounceHandling(BOUNCE_HANDLING_MANUAL);
		}
		setmToHeaderOverride(p.getmToHeaderOverride());
		setmListUnsubscribeHeader(p.getmListUnsubscribeHeader());
		setmXHeaders(p.getmXHeaders());
		setmUseCustomDKIMSetting(p.ismUseCustomDKIMSetting());
		setmSignForDKIM(p.ismSignForDKIM());
		initAdvancedSettingsVisibility();
		// Sets the symbolic source value "-1". mProfileSourceDynamic is not changed here.
		mProfileCopySourceSeqNo = "-1";
	}

	@Override
	public boolean ismSignForDKIM() {
		return mSignForDKIM;
	}

	public void setmSignForDKIM(boolean mSignForDKIM) {
		// Only a real change marks the form changed.
		if(this.mSignForDKIM != mSignForDKIM)
		{
			mChanged = true;
			this.mSignForDKIM = mSignForDKIM;
		}
	}
	
	@Override
	public boolean ismUseCustomDKIMSetting() {
		return mUseCustomDKIMSetting;
	}

	public void setmUseCustomDKIMSetting(boolean mUseCustomDKIMSetting) {
		if(this.mUseCustomDKIMSetting != mUseCustomDKIMSetting)
		{
			mChanged = true;
			this.mUseCustomDKIMSetting = mUseCustomDKIMSetting;
		}
	}
}
