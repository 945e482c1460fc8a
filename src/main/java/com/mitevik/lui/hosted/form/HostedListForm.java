/*
 * Holds the state of a wizard form that defines a hosted subscriber list on top of a list
 * container, and validates it. The container's columns (mContainerUserColumns) come first in every
 * combined index, and the list's own columns (the inherited mUserColumns) follow. This matters for
 * name-field selection, the combined column iterator and isNameColumn. While the form is being
 * edited, the consent-to-terms field is kept outside mUserColumns.
 * defineConsentFieldAfterModelToBean takes it out after loading, and
 * applyConsentFieldBeforeBeanToModel puts it back before saving, so the two calls must bracket
 * editing. Growth-rate inputs are held twice, as a parsed Double and as page text, and
 * validateGeneralInfo reconciles the two. Subclasses supply cloneForm and getListNameSuffix.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.form.RecipientNameFieldEditor;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.UserColumnInputControl;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v1.UserColumnControlInfo;
import com.mitevik.lui.hosted.subs.custom.v2.CheckboxPlaceholder;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public abstract class HostedListForm
extends HostedObjectBaseForm
implements CSVFileProvider, RecipientNameFieldEditor
{
	/**
	 * Says where the list's container comes from. isListInNewContainerOrStandaloneList treats
	 * every value except EXISTING as a new container.
	 */
	public static enum ListContainerType
	{
		NEW_DEFAULT,
		/**
		 * List will be created in a new standard container.
		 */
		NEW_STANDARD,
		/**
		 * With this value and mListForSingleListContainer false,
		 * isListInNewContainerOrStandaloneList returns false, and isDefaultValuesTabVisible and
		 * isFieldsDefinedByUpload change accordingly.
		 */
		EXISTING;
	}

	/**
	 * Container columns, whose count offsets the list's own column indexes in the name-field
	 * methods. The copy constructor clones this without a null check, so it must be set before a
	 * form is copied.
	 */
	protected UserColumns mContainerUserColumns;

	/**
	 * Consent field kept apart from the user columns; its index in the model is -1 if it is not
	 * part of the model.
	 */
	private UserColumnDefinition mConsentField;
	/**
	 * Records where the consent field sat in the model's columns when it was read.
	 * applyConsentFieldBeforeBeanToModel reuses it for the column mapping, and
	 * isDefaultValueForConsentFieldNeeded tests it for -1.
	 */
	private int mConsentFieldIndexInModel = -1;

	/**
	 * When true, isGeneralInfoComplete also requires non-empty subscription terms.
	 */
	private boolean mExplicitSubscriptionConsentRequired;
	private String mSubscriptionTerms;

	/**
	 * The upload option, the import choice and the new-container check must all be true for
	 * isFieldsDefinedByUpload to return true.
	 */
	private boolean mShowCreateColumnsViaFileUploadOption;
	private boolean mDefineColumnsByImport;
	/**
	 * The constructor sets this to a fresh CSVFile, and getUploadedSubscribersFileName
	 * dereferences it without a null check.
	 */
	private CSVFile mSubscriberDataFile;

	/**
	 * When true, validateGeneralInfo also validates the container settings, and
	 * verifyNameColumnsCompatibleWithCurrentContainerColumns does nothing.
	 */
	protected boolean mListForSingleListContainer;
	protected ListContainerType mListContainerType;
	protected SharedListContainerSettings mContainerSettings;

	/**
	 * Each growth rate is held as a Double plus page text. The Double setters rewrite the text
	 * through mNumberFormat. The text setters leave the Double alone until validateGeneralInfo
	 * parses the text.
	 */
	private Double mCustomExpectedNinetyDaysGrowth;
	private String mCustomExpectedNinetyDaysGrowth_Page;
	private Double mCustomExpectedThirtyDaysGrowth;
	private String mCustomExpectedThirtyDaysGrowth_Page;
	private Double mCustomExpectedSevenDaysGrowth;
	private String mCustomExpectedSevenDaysGrowth_Page;
	private Boolean mCustomConsiderAdminAddsDeletes;
	private String mCustomConsiderAdminAddsDeletes_Page;
	/**
	 * Percent formatter taken from the session. The copy constructor shares it between copies
	 * instead of creating a new one.
	 */
	private NumberFormat mNumberFormat;
	private String mListType_Page;
	private boolean mSwitchToAdvancedModeEnabled;

	private boolean mConvertBetweenListTypes;
	private boolean mConfirmConversion;
	private boolean mConfirmRenameOfImportedHLL;
	private boolean mConfirmSwitchToStandardList;
	private boolean mListHasSubscribers;

	private String mMultiListDatasetSeqNo;

	protected ZCustomizableControlDisplayDetails mSubscriptionStatusControlDisplayDetails;
	/**
	 * When true, getmNameColumnIndexes returns mContainerNameColumnIndexes instead of the
	 * inherited name-column indexes.
	 */
	private volatile boolean mUseContainerNameFieldIndexes;
	private int[] mContainerNameColumnIndexes;

	protected HostedListForm(
		boolean aFullInitFlag,
		boolean aSwitchToAdvancedModeEnabled,
		HttpSession aHttpSession)
	{
		// Leaves mContainerUserColumns and mConsentField null. The container columns must be set
		// before the copy constructor or any index-offsetting method runs.
		super(aFullInitFlag, aHttpSession);
		// applyNewTextFile passes the current file into the new CSVFile it builds, so the current
		// file must exist.
		mSubscriberDataFile = new CSVFile(); // Must be an object even if it remains empty
		mNumberFormat = LUIMain.getPercentFormatter(aHttpSession);
		mListType_Page = ListservListType.STANDARD_ANNOUNCEMENT.toString();
		mSwitchToAdvancedModeEnabled = aSwitchToAdvancedModeEnabled;
		mContainerSettings =  new SharedListContainerSettings(aHttpSession);
		// The subscription status control gets default display details with the
		// "subscriptionStatus" label. They are read from the subscriber page bundle in the user's
		// preferred subscriber language, falling back to the default customization locale.
		mSubscriptionStatusControlDisplayDetails =
			ListContainer.getDefaultControlDisplayDetails(
				HostedUtil.getSubscriberPageBundle(PreferencesUser.getFromSession(aHttpSession).getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE, HostedUtil.getDefaultCustomizationLocale())),
				"hosted/subs.label.subscriptionStatus",
				null);
	}

	/**
	 * Copy constructor. The container user columns and the consent field are cloned, the
	 * container settings are copied, other object references are shared.
	 */
	protected HostedListForm(HostedListForm aHostedListForm)
	{
		super(aHostedListForm);

		// Cloning keeps column edits on the copy from reaching the source form.
		mContainerUserColumns = (UserColumns) aHostedListForm.mContainerUserColumns.clone();
		mContainerSettings =  new SharedListContainerSettings(aHostedListForm.mContainerSettings);
		mNumberFormat = aHostedListForm.mNumberFormat;
		mSwitchToAdvancedModeEnabled = aHostedListForm.mSwitchToAdvancedModeEnabled;
		mConvertBetweenListTypes = aHostedListForm.mConvertBetweenListTypes;
		mConfirmConversion = aHostedListForm.mConfirmConversion;
		mConfirmRenameOfImportedHLL = aHostedListForm.mConfirmRenameOfImportedHLL;
		mListHasSubscribers = aHostedListForm.mListHasSubscribers;
		mListForSingleListContainer = aHostedListForm.mListForSingleListContainer;
		mListContainerType = aHostedListForm.mListContainerType;
		mMultiListDatasetSeqNo = aHostedListForm.mMultiListDatasetSeqNo;
		mDefineColumnsByImport = aHostedListForm.mDefineColumnsByImport;
		// The uploaded data file is shared, not cloned, so both forms refer to the same CSVFile.
		mSubscriberDataFile = aHostedListForm.mSubscriberDataFile;
		mConsentField = (aHostedListForm.mConsentField == null) ? null : (UserColumnDefinition) aHostedListForm.mConsentField.clone();
		mConsentFieldIndexInModel = aHostedListForm.mConsentFieldIndexInModel;
		mExplicitSubscriptionConsentRequired = aHostedListForm.mExplicitSubscriptionConsentRequired;
		mSubscriptionTerms = aHostedListForm.mSubscriptionTerms;
		mCustomExpectedNinetyDaysGrowth = aHostedListForm.mCustomExpectedNinetyDaysGrowth;
		mCustomExpectedNinetyDaysGrowth_Page = aHostedListForm.mCustomExpectedNinetyDaysGrowth_Page;
		mCustomExpectedThirtyDaysGrowth = aHostedListForm.mCustomExpectedThirtyDaysGrowth;
		mCustomExpectedThirtyDaysGrowth_Page = aHostedListForm.mCustomExpectedThirtyDaysGrowth_Page;
		mCustomExpectedSevenDaysGrowth = aHostedListForm.mCustomExpectedSevenDaysGrowth;
		mCustomExpectedSevenDaysGrowth_Page = aHostedListForm.mCustomExpectedSevenDaysGrowth_Page;
		mCustomConsiderAdminAddsDeletes = aHostedListForm.mCustomConsiderAdminAddsDeletes;
		mShowCreateColumnsViaFileUploadOption = aHostedListForm.mShowCreateColumnsViaFileUploadOption;
		mUseContainerNameFieldIndexes = aHostedListForm.mUseContainerNameFieldIndexes;
		// The container name indexes are copied into a new array so that writing an element in one
		// form does not show up in the other.
		if(aHostedListForm.mContainerNameColumnIndexes == null)
			mContainerNameColumnIndexes = null;
		else
		{
			mContainerNameColumnIndexes = new int[aHostedListForm.mContainerNameColumnIndexes.length];
			System.arraycopy(aHostedListForm.mContainerNameColumnIndexes, 0, mContainerNameColumnIndexes, 0, mContainerNameColumnIndexes.length);
		}
		// Takes the subscription status display details from the source through
		// getSubscriptionStatusFieldDisplayDetails. Without this, the copy would keep no value for
		// that field.
		readProfileFieldDisplayDetailsFrom(aHostedListForm);
	}

	/**
	 * Creates a copy of this form.
	 */
	public abstract HostedListForm cloneForm();

	@Override
	public DefaultLayoutVersion getmDefaultLayoutVersion()
	{
		// The layout version decides whether getControlInfo builds the v1 or v2 control info for
		// the consent field.
		return mContainerSettings.getmDefaultLayoutVersion();
	}

	public UserColumnDefinition getConsentField()
	{
		return mConsentField;
	}

	/**
	 * Clones the other form's consent field and takes over its model index. If the other form has
	 * no consent field, the index is reset to -1 so later steps treat the model as having none.
	 */
	public void cloneConsentField(HostedListForm aHostedListForm)
	{
		mConsentField = aHostedListForm.mConsentField;
		if(mConsentField != null)
		{
			mConsentField = (UserColumnDefinition)mConsentField.clone();
			mConsentFieldIndexInModel = aHostedListForm.mConsentFieldIndexInModel;
		}
		else
		{
			mConsentFieldIndexInModel = -1;
		}
	}


	public Boolean getConsentFieldDefaultValue()
	{
		// A consent field must be defined, or this dereferences null. The stored default value is
		// cast to Boolean.
		return (Boolean)mConsentField.getDefaultValue();
	}

	public void setConsentFieldDefaultValue(Boolean aConsentFieldDefaultValue)
	{
		mConsentField.setDefaultValue(aConsentFieldDefaultValue);
	}

	public void removeConsentField()
	{
		// Only the field is cleared. mConsentFieldIndexInModel keeps its value.
		mConsentField = null;
	}

	/**
	 * Defines a new consent field with localized defaults, using a name and display name that
	 * don't clash with the existing fields.
	 *
	 * @param aResourceBundle
	 */
	public void defineConsentField(ResourceBundle aResourceBundle)
	{
		// Makes the internal name unique by appending "_n". For example, if the bundle name X
		// exists and so does X_1, the loop tries X_1, then X_2, and stops at the first name not in
		// mUserColumns.
		String tempFieldName = aResourceBundle.getString("hosted/subs.msg.consentToTermsDefaultFieldName");
		int tempSequence = 1;
		String tempNewName = tempFieldName;
		while(mUserColumns.containsFieldWithName(tempNewName))
		{
			tempNewName = tempFieldName + "_" + tempSequence++;
		}


		String tempDisplayName = aResourceBundle.getString("hosted/subs.label.consentToTermsDefaultLabel");
		// Display names get " (n)" instead, checked without regard to case. For example, if the
		// label Y is taken, the loop tries "Y (1)", then "Y (2)".
		tempSequence = 1;
		String tempNewDisplayName = tempDisplayName;
		while(mUserColumns.containsFieldWithDisplayNameIgnoreCase(tempNewDisplayName))
		{
			tempNewDisplayName = tempDisplayName + " (" + tempSequence++ + ")";
		}

		// The new consent field is always created as a required CONSENT_TO_TERMS column.
		mConsentField = new UserColumnDefinition(
			tempNewName,
			tempNewDisplayName,
			UserColumnDataType.CONSENT_TO_TERMS,
			UserColumnInputType.REQUIRED);

		// Serializes the checkbox defaults into a single attribute string, one
		// appendAttributeValue call per map entry, in the map's iteration order.
		Map<CustomizableControlStyleAttributeBase, String> tempDefaultAttributeMap =
			CheckboxPlaceholder.getDefaultAttributesForConsentField(aResourceBundle);
		StringBuilder tempAttributes = new StringBuilder();
		for(Map.Entry<CustomizableControlStyleAttributeBase, String> tempEntry: tempDefaultAttributeMap.entrySet())
		{
			CustomizableControlDisplayDetailsForm.appendAttributeValue(
					tempAttributes,
					tempEntry.getKey(),
					tempEntry.getValue());
		}
		mConsentField.setmDefaultAttributes(tempAttributes.toString());
		// The current terms become the field's description only when set. Later calls to
		// setSubscriptionTerms do not update the field.
		if(mSubscriptionTerms != null)
		{
			mConsentField.setmDescription(mSubscriptionTerms);
		}

	}

	/**
	 * Define the consent field after it had been read from the data model. Will also modify the model,
	 * because it would otherwise be difficult to keep the model in sync.
	 *
	 */
	public void defineConsentFieldAfterModelToBean()
	{
		// Clears the field first so a model without a consent column leaves none behind from an
		// earlier read. When the model has one, UserColumns.removeConsentField takes it out of
		// both mUserColumns and mUserColumnsMapping and returns it. After that, every index at or
		// above mUserColumns.sizeOfAll() refers to the consent field.
		mConsentField = null;
		mConsentFieldIndexInModel = mUserColumns.getConsentFieldIndex();
		if(mConsentFieldIndexInModel != -1)
		{
			mConsentField = UserColumns.removeConsentField(mUserColumns, mUserColumnsMapping);
		}
	}

	public void applyConsentFieldBeforeBeanToModel()
	{
		// Appends the consent field to the end of mUserColumns through the edit buffer. It also
		// adds a mapping entry carrying the index the field had in the model, which is -1 if the
		// model had none. Nothing happens when there is no consent field.
		if(mConsentField != null)
		{
			mUserColumns.addElementForEdit(mConsentField);
			mUserColumns.applyEditBuffer();
			mUserColumnsMapping.add(new MappedUserColumnInfo(mConsentFieldIndexInModel, UserColumnDataType.CONSENT_TO_TERMS));
		}
	}

	public void removeNonConsentFields()
	{
		// Strips every column except the consent column from mUserColumns and the mapping.
		UserColumns.removeNonConsentFields(mUserColumns, mUserColumnsMapping);
		if(mConsentFieldIndexInModel != -1)
		{
			// The consent field is the only remaining field
			mConsentFieldIndexInModel = 0;
		}
	}

	public String getSubscriptionTerms()
	{
		return mSubscriptionTerms;
	}

	public void setSubscriptionTerms(String aNewValue)
	{
		// Marks the form changed only on a real change, comparing with Util.areObjectsEqual so
		// null values are handled.
		if(!Util.areObjectsEqual(mSubscriptionTerms, aNewValue))
		{
			mSubscriptionTerms = aNewValue;
			setChanged(true);
		}
	}

	public boolean isExplicitSubscriptionConsentRequired()
	{
		return mExplicitSubscriptionConsentRequired;
	}

	public void setExplicitSubscriptionConsentRequired(boolean aNewValue)
	{
		if(mExplicitSubscriptionConsentRequired != aNewValue)
		{
			mExplicitSubscriptionConsentRequired = aNewValue;
			setChanged(true);
		}
	}

	/**
	 * These m-prefixed accessors write the fields directly and never call setChanged, unlike
	 * setSubscriptionTerms and setExplicitSubscriptionConsentRequired.
	 */
	public String getmSubscriptionTerms()
	{
		return mSubscriptionTerms;
	}

	public void setmSubscriptionTerms(String aSubscriptionTerms)
	{
		mSubscriptionTerms = aSubscriptionTerms;
	}

	public boolean ismExplicitSubscriptionConsentRequired()
	{
		return mExplicitSubscriptionConsentRequired;
	}

	public void setmExplicitSubscriptionConsentRequired(boolean aExplicitSubscriptionConsentRequired)
	{
		mExplicitSubscriptionConsentRequired = aExplicitSubscriptionConsentRequired;
	}

	public boolean isDefaultValueForConsentFieldNeeded()
	{
		// True only when editing is restricted, the columns are not defined by import, and the
		// loaded model had no consent column.
		return isEditRestricted() && !ismDefineColumnsByImport() && (mConsentFieldIndexInModel == -1);
	}

	@Override
	public boolean isGeneralInfoComplete()
	{
		// Adds to the base check: when explicit consent is required, the terms must be non-null
		// and non-empty. For example, an empty string makes the general info incomplete.
		return super.isGeneralInfoComplete()
			&& (!mExplicitSubscriptionConsentRequired || ((mSubscriptionTerms != null) && !mSubscriptionTerms.isEmpty()));
	}

	@Override
	protected Vector<CustomizableInputControl> getUserColumnControls()
	{
		// The consent control goes after all other controls. Its index equals their count, so with
		// five column controls the consent control gets index 5.
		Vector<CustomizableInputControl> tempControls = super.getUserColumnControls();
		if(mConsentField != null)
		{
			tempControls.add(new UserColumnInputControl(tempControls.size()));
		}
		return tempControls;
	}

	@Override
	public CustomizableControlInfo getControlInfo(int aInputControlIndex, ResourceBundle aBundle)
	{
		// Routes by index. Indexes below the count of the list's own columns go to the base class,
		// and the first index past them goes to the consent field. For example, with 3 columns,
		// index 2 is a normal column and index 3 is the consent field. If there is no consent
		// field, an Error is thrown.
		int tempNonConsentFieldCount = mUserColumns.sizeOfAll();
		if(aInputControlIndex < tempNonConsentFieldCount)
		{
			return super.getControlInfo(aInputControlIndex, aBundle);
		}
		else if(mConsentField != null)
		{
			// The V1 layout uses the v1 UserColumnControlInfo; every other layout version uses the
			// v2 class.
			if(getmDefaultLayoutVersion() == DefaultLayoutVersion.V1)
			{
				return new UserColumnControlInfo(tempNonConsentFieldCount, mConsentField, aBundle);
			}
			else
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.UserColumnControlInfo(tempNonConsentFieldCount, mConsentField, aBundle);
			}
		}
		else
		{
			throw new Error("Consent field expected but missing");
		}
	}

	@Override
	public AttributeValidatorBase getProfileFieldStyleValidator(int aIndex)
	{
		// Uses the same index routing as getControlInfo. The consent field's validator depends on
		// the current layout version.
		if(aIndex < mUserColumns.sizeOfAll())
		{
			return super.getProfileFieldStyleValidator(aIndex);
		}
		else if(mConsentField != null)
		{
			return mConsentField.getProfileFieldStyleValidator(getmDefaultLayoutVersion());
		}
		else
		{
			throw new Error("Consent field expected but missing");
		}
	}

	@Override
	public void setDisplayDetails(int aInputControlIndex, ZCustomizableControlDisplayDetails aDisplayDetails)
	{
		// Uses the same index routing as getControlInfo. For the consent field, only the label,
		// description and default style attributes are copied from the details.
		if(aInputControlIndex < mUserColumns.sizeOfAll())
		{
			super.setDisplayDetails(aInputControlIndex, aDisplayDetails);
		}
		else if(mConsentField != null)
		{
			mConsentField.setmDisplayName(aDisplayDetails.mLabel);
			mConsentField.setmDescription(aDisplayDetails.mDescription);
			mConsentField.setmDefaultAttributes(aDisplayDetails.mDefaultStyleAttributes);
		}
		else
		{
			throw new Error("Consent field expected but missing");
		}
	}

	@Override
	public ZCustomizableControlDisplayDetails getDisplayDetails(ExposedProfileFieldBase aProfileField)
	{
		// Subscription status details are held on this form. Every other profile field is read
		// from the shared container settings.
		if(aProfileField.isSubscriptionStatus())
			return mSubscriptionStatusControlDisplayDetails;
		return mContainerSettings.getDisplayDetails(aProfileField);
	}

	@Override
	public void setDisplayDetails(ExposedProfileFieldBase aProfileField, ZCustomizableControlDisplayDetails aDetails)
	{
		if(aProfileField.isSubscriptionStatus())
			mSubscriptionStatusControlDisplayDetails = aDetails;
		else
			mContainerSettings.setDisplayDetails(aProfileField, aDetails);
	}

	@Override
	public void readProfileFieldDisplayDetailsFrom(CustomizableObjectWithProfileFields aObjectWithProfileFields)
	{
		mSubscriptionStatusControlDisplayDetails = aObjectWithProfileFields.getSubscriptionStatusFieldDisplayDetails();
	}

	/**
	 * @return the mSubscriberDataFile
	 */
	@Override
	public CSVFile getmCSVFile()
	{
		return mSubscriberDataFile;
	}

	@Override
	public void applyNewTextFile(String aOriginalFileName, String aContentType, PersistentLargeObject aBlobRef, Date aUploadDateTime, User aUser, HttpSession aHttpSession)
	{
		// Replaces the data file with a new CSVFile built from the stored blob and upload
		// metadata, passing the previous file as the last argument. The user and session arguments
		// are not used.
		mSubscriberDataFile = new CSVFile(aBlobRef, aOriginalFileName, aUploadDateTime, aContentType, getmCSVFile());
	}

	@Override
	public void applyNewSpreadsheetFile(SpreadsheetDocumentSheetInfo aSpreadsheetDocumentSheetInfo, User aUser)
		throws InternalServerException
	{
		// The data file is replaced before the lock is attempted. If locking fails, the new file
		// stays set while the exception is thrown.
		CSVFile tempCSVFile = aSpreadsheetDocumentSheetInfo.getmCSVFile();
		setmCSVFile(tempCSVFile);
		try
		{
			PersistentLargeObject tempRawData = tempCSVFile.getmRawData();
			if(tempRawData != null)
				tempRawData.lockTransientRef();
		}
		catch(ZXObjectStoreException atta)
		{
			throw new InternalServerException("Unable to lock transient ref for uploaded spreadsheet document", atta.getCause());
		}
	}

	@Override
	public boolean isJustInTime()
	{
		return false;
	}

	/**
	 * @param <em>aCSVFile</em> the mSubscriberDataFile to set
	 */
	@Override
	public void setmCSVFile(CSVFile aCSVFile)
	{
		mSubscriberDataFile = aCSVFile;
	}


	/**
	 * @param <em>aDefineColumnsByImport</em> the mDefineColumnsByImport to set
	 */
	public void setmDefineColumnsByImport(boolean aDefineColumnsByImport)
	{
		// Marks the form changed only when the flag actually changes.
		if(mDefineColumnsByImport != aDefineColumnsByImport)
		{
			mDefineColumnsByImport = aDefineColumnsByImport;
			setChanged(true);
		}
	}


	/**
	 * @return the mDefineColumnsByImport
	 */
	public boolean ismDefineColumnsByImport()
	{
		return mDefineColumnsByImport;
	}


	public SharedListContainerSettings getContainerSettings()
	{
		return mContainerSettings;
	}

	public boolean isFieldsDefinedByUpload()
	{
		return (isListInNewContainerOrStandaloneList()
			&& isShowCreateColumnsViaFileUploadOption() && ismDefineColumnsByImport());
	}

	public boolean isListInNewContainerOrStandaloneList()
	{
		// For example, a list in an EXISTING container returns false, unless the single-list
		// container flag is set, in which case it returns true.
		return (mListForSingleListContainer || (mListContainerType != ListContainerType.EXISTING));
	}

	public ListContainerType getListContainerType()
	{
		return mListContainerType;
	}

	public void setListContainerType(ListContainerType aListContainerType)
	{
		// Marks the form changed only when the type actually changes.
		if(aListContainerType != mListContainerType)
		{
			mListContainerType = aListContainerType;
			setChanged(true);
		}
	}

	public boolean isListForSingleListContainer()
	{
		return mListForSingleListContainer;
	}

	public void setListForSingleListContainer(boolean aSingleContainer)
	{
		if(aSingleContainer != mListForSingleListContainer)
		{
			mListForSingleListContainer = aSingleContainer;
			setChanged(true);
		}
	}

	public boolean isShowCreateColumnsViaFileUploadOption()
	{
		return mShowCreateColumnsViaFileUploadOption;
	}

	public void setShowCreateColumnsViaFileUploadOption(boolean aNewValue)
	{
		// Unlike the other flag setters, this never marks the form changed.
		mShowCreateColumnsViaFileUploadOption = aNewValue;
	}

	public String getUploadedSubscribersFileName()
	{
		return mSubscriberDataFile.getmFilename();
	}

	@Override
	public boolean isDefaultValuesTabVisible()
	{
		UserColumns tempUserColumns = getmUserColumns();
		// The threshold is one column for a list in a new container or a standalone list, and zero
		// otherwise. For example, a single column shows the tab only when the list uses an
		// existing container.
		return (tempUserColumns.sizeOfAll() > (isListInNewContainerOrStandaloneList() ? 1 : 0));
	}

	public boolean isSwitchToAdvancedModeEnabled()
	{
		return mSwitchToAdvancedModeEnabled;
	}

	/**
	 * @return the mListType_Page
	 */
	public String getListType_Page()
	{
		return mListType_Page;
	}

	/**
	 * @param <em>aListType_Page</em> the mListType_Page to set
	 */
	public void setListType_Page(String aListType_Page)
	{
		mListType_Page = aListType_Page;
	}

	@Override
	public void validateFields(ActionErrors aActionErrors)
	{
		// The nulls are placeholders, because the override below ignores its list arguments and
		// builds its own lists.
		validateColumns(aActionErrors, null, null);
	}

	@Override
	public String getCharset()
	{
		return mContainerSettings.getCharset();
	}

	@Override
	public ActionErrors validateInputValidationSettings(User aUser)
		throws InternalServerException
	{
		// Refreshes and checks selection lists against the container columns, not against the
		// list's own columns.
		return refreshAndVerifySelectionLists(aUser, mContainerUserColumns);
	}

	/**
	 * Whether the name field configuration of the container is used instead of the one of the list.
	 */
	public boolean ismUseContainerNameFieldIndexes()
	{
		return mUseContainerNameFieldIndexes;
	}

	 /**
	  * Stores the array itself without copying it, and does not mark the form changed.
	  */
	 public void setmContainerNameColumnIndexes(int[] aContainerNameColumnIndexes)
	{
		mContainerNameColumnIndexes = aContainerNameColumnIndexes;
	}

	public void setmUseContainerNameFieldIndexes(boolean aUseContainerNameFieldIndexes)
	{
		// Marks the form changed only when the flag actually changes.
		if(mUseContainerNameFieldIndexes != aUseContainerNameFieldIndexes)
		{
			mUseContainerNameFieldIndexes = aUseContainerNameFieldIndexes;
			setChanged(true);
		}
	}

	@Override
	public int[] getmNameColumnIndexes()
	{
		if(mUseContainerNameFieldIndexes)
		{
			return mContainerNameColumnIndexes;
		}
		else
		{
			return super.getmNameColumnIndexes();
		}
	}

	/**
	 * Rechecks the name-column indexes against new container columns; nothing happens for a
	 * single-list container or when no indexes are set. An index inside the old container's single
	 * columns must still point to an equal column in the new container, where differences in
	 * display name and description are ignored. Otherwise the indexes are cleared, a clone of the
	 * new columns is adopted, and an input error forwards to the profileFieldsDetails page. On
	 * success, the stored container columns are left unchanged.
	 */
	public void verifyNameColumnsCompatibleWithCurrentContainerColumns(
		UserColumns aNewContainerUserColumns, ActionMapping aActionMapping)
		throws ActionUserInputException
	{
		if((mNameColumnIndexes != null) && !mListForSingleListContainer)
		{
			// Update the container user column indexes if needed
			for(int i = 0; i < mNameColumnIndexes.length; i++)
			{
				if(mNameColumnIndexes[i] < mContainerUserColumns.sizeOfSingle())
				{
					if((mNameColumnIndexes[i] >= aNewContainerUserColumns.sizeOfSingle())
						||!mContainerUserColumns.getFromSingle(mNameColumnIndexes[i]).
							equalsIgnoreAttributes(aNewContainerUserColumns.getFromSingle(mNameColumnIndexes[i]), UserColumnDefinition.Attribute.DISPLAY_NAME, UserColumnDefinition.Attribute.DESCRIPTION))
					{
						mNameColumnIndexes = null;
						setmContainerUserColumns((UserColumns) aNewContainerUserColumns.clone());
						throw new ActionUserInputException(
								"hosted.err",
								new ActionError("hosted.err.listContainerFullNameColumnsChanged"),
								aActionMapping.findForward("profileFieldsDetails")); //$NON-NLS-1$
					}
				}
				else
				{
					// An index past the container is shifted by the change in container size. For
					// example, with 4 old and 6 new single columns, index 5 becomes 7.
					mNameColumnIndexes[i] += aNewContainerUserColumns.sizeOfSingle() - mContainerUserColumns.sizeOfSingle();
				}
			}
		}
	}

	public boolean isConvertBetweenListTypes()
	{
		return mConvertBetweenListTypes;
	}

	public void setConvertBetweenListTypes(boolean aConvertBetweenListTypes)
	{
		mConvertBetweenListTypes = aConvertBetweenListTypes;
	}

	public boolean isConfirmConversion()
	{
		return mConfirmConversion;
	}

	public void setConfirmConversion(boolean aConfirmConversion)
	{
		mConfirmConversion = aConfirmConversion;
	}

	public boolean isConfirmRenameOfImportedHLL()
	{
		return mConfirmRenameOfImportedHLL;
	}

	public void setConfirmRenameOfImportedHLL(boolean aConfirmRenameOfImportedHLL)
	{
		mConfirmRenameOfImportedHLL = aConfirmRenameOfImportedHLL;
	}

	public boolean isListHasSubscribers()
	{
		return mListHasSubscribers;
	}

	public void setListHasSubscribers(boolean aListHasSubscribers)
	{
		mListHasSubscribers = aListHasSubscribers;
	}

	public boolean isConfirmSwitchToStandardList()
	{
		return mConfirmSwitchToStandardList;
	}

	public void setConfirmSwitchToStandardList(boolean aConfirmSwitchToStandardList)
	{
		mConfirmSwitchToStandardList = aConfirmSwitchToStandardList;
	}


	@Override
	public UserColumns getmContainerUserColumns()
	{
		return mContainerUserColumns;
	}

	@Override
	public UserColumnDefinition getContainerUserColumn(int aIndex)
	{
		// The index is into all container columns, as returned by getFromAll.
		return mContainerUserColumns.getFromAll(aIndex);
	}

	/**
	 * @param <em>aContainerUserColumns</em> the mContainerUserColumns to set
	 */
	public void setmContainerUserColumns(UserColumns aContainerUserColumns)
	{
		mContainerUserColumns = aContainerUserColumns;
	}

	public UserColumnDefinition getmContainerUserColumn(int aIndex)
	{
		return mContainerUserColumns.getFromAll(aIndex);
	}

	// Convenience functions that wrap pass-through logic so that view pages do not have to
	// deal with multiple iterators and explicit index offsetting
	@Override
	public Iterator<UserColumnDefinition> getAllUserColumns()
	{
		// Container columns come first, then the list's own columns, so the iteration order
		// matches the combined index used by name-column indexes.
		@SuppressWarnings("unchecked")
		IteratorChain tempIteratorChain = new IteratorChain(mContainerUserColumns.iteratorAll());
		tempIteratorChain.addToChain(mUserColumns.iteratorAll());
		return tempIteratorChain;
	}

	public int getFieldIndex(UserColumnDefinition aField)
	{
		// Returns a position among the list's own columns only, without the container offset.
		return mUserColumns.indexOf(aField);
	}

	@Override
	protected void validateColumns(
		ActionErrors aActionErrors,
		Vector<UserColumnDefinition> aUnusedNonConsentColumnArg,
		Vector<UserColumnDefinition> aUnusedConsentColumnArg)
	{
		// Validates the container columns plus the consent field, if any. The consent list stays
		// null when there is no consent field.
		Vector<UserColumnDefinition> tempNonConsentColumns = new Vector<UserColumnDefinition>();
		Vector<UserColumnDefinition> tempConsentColumns = null;

		for(int i = 0; i < mContainerUserColumns.sizeOfAll(); i++)
			tempNonConsentColumns.add(mContainerUserColumns.getFromAll(i));

		if(mConsentField != null)
		{
			tempConsentColumns = new Vector<UserColumnDefinition>();
			tempConsentColumns.add(mConsentField);
		}

		super.validateColumns(aActionErrors, tempNonConsentColumns, tempConsentColumns);
	}

	/**
	 * aIndex counts among the list's own columns and is shifted by the container size. For
	 * example, with 3 container columns, local index 2 matches a stored name index of 5.
	 */
	public boolean isNameColumn(int aIndex)
	{
		if(mNameColumnIndexes == null)
			return false;
		int tempIndex = mContainerUserColumns.sizeOfAll() + aIndex;
		for(int tempNameColumnIndex: mNameColumnIndexes)
		{
			if(tempNameColumnIndex == tempIndex)
				return true;
		}
		return false;
	}

	/*------------------------Custom growth configuration-------------------------*/

	public Double getmCustomExpectedSevenDaysGrowth()
	{
		return mCustomExpectedSevenDaysGrowth;
	}

	public void setmCustomExpectedSevenDaysGrowth(
		Double aCustomExpectedSevenDaysGrowth)
	{
		mCustomExpectedSevenDaysGrowth = aCustomExpectedSevenDaysGrowth;
		// A null rate sets the page text to an empty string. Otherwise the rate is rendered with
		// the session's percent formatter. The same holds for the 30- and 90-day setters below.
		mCustomExpectedSevenDaysGrowth_Page = (mCustomExpectedSevenDaysGrowth == null) ? "" : mNumberFormat.format(mCustomExpectedSevenDaysGrowth);
	}

	public Double getmCustomExpectedThirtyDaysGrowth()
	{
		return mCustomExpectedThirtyDaysGrowth;
	}

	public void setmCustomExpectedThirtyDaysGrowth(
		Double aCustomExpectedThirtyDaysGrowth)
	{
		mCustomExpectedThirtyDaysGrowth = aCustomExpectedThirtyDaysGrowth;
		mCustomExpectedThirtyDaysGrowth_Page = (mCustomExpectedThirtyDaysGrowth == null) ? "" : mNumberFormat.format(mCustomExpectedThirtyDaysGrowth);
	}

	public Double getmCustomExpectedNinetyDaysGrowth()
	{
		return mCustomExpectedNinetyDaysGrowth;
	}

	public void setmCustomExpectedNinetyDaysGrowth(
		Double aCustomExpectedNinetyDaysGrowth)
	{
		mCustomExpectedNinetyDaysGrowth = aCustomExpectedNinetyDaysGrowth;
		mCustomExpectedNinetyDaysGrowth_Page = (mCustomExpectedNinetyDaysGrowth == null) ? "" : mNumberFormat.format(mCustomExpectedNinetyDaysGrowth);
	}

	public String getCustomExpectedSevenDaysGrowth_Page()
	{
		return mCustomExpectedSevenDaysGrowth_Page;
	}

	public void setCustomExpectedSevenDaysGrowth_Page(
		String aCustomExpectedSevenDaysGrowth_Page)
	{
		// Marks the form changed only on a real change. The parsed Double is updated later, in
		// validateGeneralInfo.
		if(!Util.areObjectsEqual(mCustomExpectedSevenDaysGrowth_Page, aCustomExpectedSevenDaysGrowth_Page))
		{
			mCustomExpectedSevenDaysGrowth_Page = aCustomExpectedSevenDaysGrowth_Page;
			setChanged(true);
		}
	}

	public String getCustomExpectedThirtyDaysGrowth_Page()
	{
		return mCustomExpectedThirtyDaysGrowth_Page;
	}

	public void setCustomExpectedThirtyDaysGrowth_Page(
		String aCustomExpectedThirtyDaysGrowth_Page)
	{
		if(!Util.areObjectsEqual(mCustomExpectedThirtyDaysGrowth_Page, aCustomExpectedThirtyDaysGrowth_Page))
		{
			mCustomExpectedThirtyDaysGrowth_Page = aCustomExpectedThirtyDaysGrowth_Page;
			setChanged(true);
		}
	}

	public String getCustomExpectedNinetyDaysGrowth_Page()
	{
		return mCustomExpectedNinetyDaysGrowth_Page;
	}

	public void setCustomExpectedNinetyDaysGrowth_Page(
		String aCustomExpectedNinetyDaysGrowth_Page)
	{
		if(!Util.areObjectsEqual(mCustomExpectedNinetyDaysGrowth_Page, aCustomExpectedNinetyDaysGrowth_Page))
		{
			mCustomExpectedNinetyDaysGrowth_Page = aCustomExpectedNinetyDaysGrowth_Page;
			setChanged(true);
		}
	}

	public Boolean getmCustomConsiderAdminAddsDeletes()
	{
		return mCustomConsiderAdminAddsDeletes;
	}

	public void setmCustomConsiderAdminAddsDeletes(Boolean aConsiderAdminAddsDeletes)
	{
		mCustomConsiderAdminAddsDeletes = aConsiderAdminAddsDeletes;
		// A null value stays null in the page text, while true or false becomes "true" or "false".
		mCustomConsiderAdminAddsDeletes_Page = (mCustomConsiderAdminAddsDeletes == null) ? null : String.valueOf(mCustomConsiderAdminAddsDeletes);
	}

	public String getCustomConsiderAdminAddsDeletes_Page()
	{
		return mCustomConsiderAdminAddsDeletes_Page;
	}

	public void setCustomConsiderAdminAddsDeletes_Page(String aConsiderAdminAddsDeletes_Page)
	{
		if(!Util.areObjectsEqual(mCustomConsiderAdminAddsDeletes_Page, aConsiderAdminAddsDeletes_Page))
		{
			// An empty string clears the value to null. Any other text goes through
			// Boolean.valueOf, which yields true only for "true" in any letter case. For example,
			// "yes" becomes false.
			mCustomConsiderAdminAddsDeletes = aConsiderAdminAddsDeletes_Page.isEmpty() ? null : Boolean.valueOf(aConsiderAdminAddsDeletes_Page);
			mCustomConsiderAdminAddsDeletes_Page = aConsiderAdminAddsDeletes_Page;
			setChanged(true);
		}
	}

	@Override
	public ActionErrors validateGeneralInfo(
		ActionErrors aActionErrors)
	{
		// Makes sure the base validation and the steps below always have an error collection to
		// add to.
		if(aActionErrors == null)
		{
			aActionErrors = new ActionErrors();
		}
		ActionErrors tempActionErrors = super.validateGeneralInfo(aActionErrors);
		if(tempActionErrors == null)
		{
			tempActionErrors = new ActionErrors();
		}
		if(mListForSingleListContainer)
		{
			// Container settings are validated only when the list has its own single-list
			// container.
			tempActionErrors = mContainerSettings.validate(tempActionErrors);
		}
		// Non-empty text is parsed with bounds -100.0 and 100.0 and then reformatted, so the page
		// shows the normalized percent. On failure, the previous Double is kept, and a general
		// message (with the text and the period "7") is added, plus a marker on the field. Null or
		// empty text clears the Double.
		if((mCustomExpectedSevenDaysGrowth_Page != null) && !mCustomExpectedSevenDaysGrowth_Page.isEmpty())
		{
			try
			{
				mCustomExpectedSevenDaysGrowth = Util.parseDoubleValueString(mCustomExpectedSevenDaysGrowth_Page,
					-100.0, 100.0);
				mCustomExpectedSevenDaysGrowth_Page = mNumberFormat.format(mCustomExpectedSevenDaysGrowth);
			}
			catch(NullPointerException|NumberFormatException atta)
			{
				tempActionErrors.add(
					"errors",
					new ActionError(
						"hosted.err.invalidGrowthRate",
						mCustomExpectedSevenDaysGrowth_Page,
						"7"));
				tempActionErrors.add("customExpectedSevenDaysGrowth_Page", new ActionError("hosted.err.fieldMarker"));
			}
		}
		else
		{
			mCustomExpectedSevenDaysGrowth = null;
		}

		// Same handling as the 7-day rate, with period "30" and its own field marker.
		if((mCustomExpectedThirtyDaysGrowth_Page != null) && !mCustomExpectedThirtyDaysGrowth_Page.isEmpty())
		{
			try
			{
				mCustomExpectedThirtyDaysGrowth = Util.parseDoubleValueString(mCustomExpectedThirtyDaysGrowth_Page,
					-100.0, 100.0);
				mCustomExpectedThirtyDaysGrowth_Page = mNumberFormat.format(mCustomExpectedThirtyDaysGrowth);
			}
			catch(NullPointerException|NumberFormatException atta)
			{
				tempActionErrors.add(
					"errors",
					new ActionError(
						"hosted.err.invalidGrowthRate",
						mCustomExpectedThirtyDaysGrowth_Page,
						"30"));
				tempActionErrors.add("customExpectedThirtyDaysGrowth_Page", new ActionError("hosted.err.fieldMarker"));
			}
		}
		else
		{
			mCustomExpectedThirtyDaysGrowth = null;
		}

		// Same handling as the 7-day rate, with period "90" and its own field marker.
		if((mCustomExpectedNinetyDaysGrowth_Page != null) && !mCustomExpectedNinetyDaysGrowth_Page.isEmpty())
		{
			try
			{
				mCustomExpectedNinetyDaysGrowth = Util.parseDoubleValueString(mCustomExpectedNinetyDaysGrowth_Page,
					-100.0, 100.0);
				mCustomExpectedNinetyDaysGrowth_Page = mNumberFormat.format(mCustomExpectedNinetyDaysGrowth);
			}
			catch(NullPointerException|NumberFormatException atta)
			{
				tempActionErrors.add(
					"errors",
					new ActionError(
						"hosted.err.invalidGrowthRate",
						mCustomExpectedNinetyDaysGrowth_Page,
						"90"));
				tempActionErrors.add("customExpectedNinetyDaysGrowth_Page", new ActionError("hosted.err.fieldMarker"));
			}
		}
		else
		{
			mCustomExpectedNinetyDaysGrowth = null;
		}


		return tempActionErrors;
	}

	protected UserColumnDataType[] getAllowedTypesForNameFields()
	{
		// Returns the shared constant array itself, so callers must not modify it.
		return ALLOWED_TYPES_FOR_NAME_FIELDS;
	}

	/**
	 * Returns the container fields followed by the local fields that can be used for the subscriber
	 * name. The result is empty if none of them is a string field.
	 *
	 * @see #getSelectedNameFields()
	 */
	@Override
	public Vector<UserColumnDefinition> getAvailableNameFields()
	{
		Vector<UserColumnDefinition> tempFields = new Vector<UserColumnDefinition>();

		// Find out whether there are any string available for the name fields
		boolean tempContainsString = false;

		// Container fields are collected first, so the result order matches the combined index.
		UserColumns tempContainerColumns = getmContainerUserColumns();

		for(int tempIndex = 0; tempIndex < tempContainerColumns.sizeOfAll(); tempIndex++)
		{
			UserColumnDefinition tempField = tempContainerColumns.getFromAll(tempIndex);

			// The first container field cannot be used in the name
			if(tempField.isVisibleForSubscriber() && (tempIndex != 0))
			{
				for(UserColumnDataType tempType: ALLOWED_TYPES_FOR_NAME_FIELDS)
				{
					// Collect all allowed fields
					if(tempField.getmType() == tempType)
					{
						tempFields.addElement(tempField);
						// A field of an allowed type is always added. tempContainsString becomes
						// true once a STRING field is seen. For example, fields of a non-string
						// allowed type followed by a STRING field end with the flag true.
						if((!tempContainsString) && (tempField.getmType() != UserColumnDataType.STRING))
						{
							break;
						}
						tempContainsString = true;
						break;
					}
				}
			}
		}

		// The list's own columns start at index 0 here and are all eligible if visible to
		// subscribers.
		for(int tempIndex = 0; tempIndex < mUserColumns.sizeOfAll(); tempIndex++)
		{
			UserColumnDefinition tempField = mUserColumns.getFromAll(tempIndex);

			if(tempField.isVisibleForSubscriber())
			{
				for(UserColumnDataType tempType: ALLOWED_TYPES_FOR_NAME_FIELDS)
				{
					// Collect all allowed fields
					if(tempField.getmType() == tempType)
					{
						tempFields.addElement(tempField);
						if((!tempContainsString) && (tempField.getmType() != UserColumnDataType.STRING))
						{
							break;
						}
						tempContainsString = true;
						break;
					}
				}
			}
		}

		// If no STRING field was seen, the list is emptied. For example, allowed non-string fields
		// alone give an empty result.
		if(!tempContainsString)
		{
			tempFields.clear();
		}

		return tempFields;
	}

	/**
	 * Returns the selected name fields. Indexes below the container field count refer to container
	 * fields, the others to local fields.
	 *
	 * @see #getAvailableNameFields()
	 */
	@Override
	public Vector<UserColumnDefinition> getSelectedNameFields()
	{
		Vector<UserColumnDefinition> tempSelectedFields = new Vector<UserColumnDefinition>();

		UserColumns tempContainerUserColumns = getmContainerUserColumns();
		int tempContainerFieldCount = tempContainerUserColumns.sizeOfAll();

		// Goes through getmNameColumnIndexes, so these may be the container's own indexes when
		// that option is on.
		int[] tempNameColumnIndexes = getmNameColumnIndexes();
		for(int tempNameColumnsIndex = 0;
			(tempNameColumnIndexes != null) && (tempNameColumnsIndex < tempNameColumnIndexes.length);
			tempNameColumnsIndex++)
		{
			int tempUserColumnsIndex = tempNameColumnIndexes[tempNameColumnsIndex];
			// For example, with 3 container columns, index 1 selects container column 1 and index
			// 4 selects the list's column 1.
			if(tempUserColumnsIndex < tempContainerFieldCount)
			{
				tempSelectedFields.addElement(tempContainerUserColumns.getFromAll(tempUserColumnsIndex));
			}
			else
			{
				tempSelectedFields.addElement(mUserColumns.getFromAll(tempUserColumnsIndex - tempContainerFieldCount));
			}
		}

		return tempSelectedFields;
	}

	public abstract String getListNameSuffix();

	/**
	 * The index is relative to the local fields and gets offset by the container field count.
	 */
	@Override
	public void moveNameColumnIndex(int aIndex, boolean aMoveUp)
	{
		// For example, with 3 container columns, local index 0 moves the stored name index 3.
		aIndex += mContainerUserColumns.sizeOfAll();
		super.moveNameColumnIndex(aIndex, aMoveUp);
	}

	public int getNameFieldCandidateCount()
	{
		// Counts candidates over the container columns followed by the list's own columns, using
		// the inherited overload.
		return getNameFieldCandidateCount(getAllUserColumns());
	}

	/**
	 * @see #getSelectedNameFields()
	 * @return whether the subscriber name definition is not defined or contains a string field; an invalid
	 *         definition is reset and also reported as complete
	 */
	public boolean isSubscriberNameDefinitionComplete()
	{
		// Returns true at the first STRING name field and false if none is found. Having no name
		// definition counts as complete.
		int[] tempNameColumnIndexes = getmNameColumnIndexes();
		if(tempNameColumnIndexes == null)
			return true;

		int tempContainerUserColumnsSizeOfAll = getmContainerUserColumns().sizeOfAll();
		for(int tempIndex: tempNameColumnIndexes)
		{
			// From local fields
			if(tempIndex >= tempContainerUserColumnsSizeOfAll)
			{
				UserColumnDataType tempType;
				try
				{
					// Only lookups into the list's own columns are guarded. An index beyond them
					// is logged and notified, the definition is cleared, the form is marked
					// changed, and the definition is reported as complete.
					tempType = mUserColumns.getFromAll(tempIndex - tempContainerUserColumnsSizeOfAll).getmType();
				}
				catch(ArrayIndexOutOfBoundsException atta)
				{
					LUIMain.sLogger.logAndNotify(
						"Subscriber list " + getmName() +
						": Exception while validating the full name definition. Please re-define the desired full name definition in the wizard. " +
						"The invalid full name definition in the subscriber list will remain until the list definition wizard is finished properly. " +
						"Exception was: " + Util.getStackTrace(atta));
					mNameColumnIndexes = null;
					setChanged(true);
					return true;
				}
				if(tempType == UserColumnDataType.STRING)
					return true;
			}
			else
			{
				// Container indexes are read from all container columns without a range check.
				if(getmContainerUserColumns().getFromAll(tempIndex).getmType() == UserColumnDataType.STRING)
					return true;
			}
		}
		return false;
	}

	public NumberFormat getNumberFormatter()
	{
		// This is the same percent formatter that renders the growth rates.
		return mNumberFormat;
	}
}
