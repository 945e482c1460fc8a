package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.form.SelectionListProvider;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSelectFromList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamSelectionListSingleValue;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterConditionChangeInfo;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UIElement;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Struts form backing the parameter list page
 */
public class ParameterListForm extends ParameterSettingsForm implements SelectionListProvider {
   /** The element whose definition is currently being edited by the user */
   private UIElement mSelectedElement;
   /**
    * The type of the currently selected parameter.
    */
   private UserParameterType mSelectedParameterType;

   /** Whether to use LDAP (defaults to false) */
   private boolean mLDAPUsed;

   /** The form for editing the selection list of the selected parameter */
   private SelectionListForm mSelectionListForm = new SelectionListForm(this);

   /**
    * This is null until prepareForSubscribersFilter runs. The reset loop and the indexed getters
    * rely on its order.
    */
   private Vector<SubscribersFilterConditionChangeInfo> mSubscribersFilterConditionChangeInfoElements;

   public ParameterListForm(final ParameterSettingsProvider aParameterSettingsProvider) {
      super(aParameterSettingsProvider);
	}

   public boolean ismLDAPUsed() {
      return mLDAPUsed;
   }

   public void setmLDAPUsed(final boolean mLDAPUsed) {
      this.mLDAPUsed = mLDAPUsed;
  }

   public void reset(final HttpServletRequest request) {
		// Submissions from other pages carry none of these checkboxes, so clearing here would set
		// every flag to false.
		if (!"parameters".equals(request.getParameter("currentPage"))) {	//$NON-NLS-1$
			// don't reset fields not displayed
			return;
		}
		if(mSubscribersFilterConditionChangeInfoElements != null) {
			// unchecked checkboxes are not submitted, so clear the flag for each missing one
			for (int i = 0; i < mSubscribersFilterConditionChangeInfoElements.size(); i++) {
				// This name must match the indexed property getmConditionChangeInfo(i) bound on
				// the page. Index i only lines up while the vector keeps the order it had when the
				// page was rendered.
				if(request.getParameter("mParameterListForm.mConditionChangeInfo[" + i + "].valueChangeableInRecipientsWizard") == null) {
					mSubscribersFilterConditionChangeInfoElements.get(i).setValueChangeableInRecipientsWizard(false);
				}
			}
		}
	}

	/**
	 * Initializes the form with SubscribersFilterParameterSettings from the condition definition
	 * derived from the user column.
	 *
	 * @param pSource the recipients source. Must not be null. No parameter validation is performed
	 *        upon input.
	 */
	public void prepareForSubscribersFilter(final HostedObjectRecipientsSource pSource) {
		final ZUserColumnsInfo lZUserColumnsInfo = pSource.getUserColumnsInfo();
		// Without column info the previous list, possibly null, is kept as it is.
		if (lZUserColumnsInfo == null) {
			return;
		}
		final SubscribersFilterConditionGroup lTopLevelGroup = pSource.getCustomSearchCondition();
		final Iterator lUserColumns = lZUserColumnsInfo.mUserColumns.iteratorAll();
		final SubscribersFilterParameterSettings lSettings = (SubscribersFilterParameterSettings)getmParameterSettings();
		// The list is rebuilt on each call in this order: existing change-info elements, then
		// user-column conditions, then leaf-through list system columns. Duplicates by condition
		// sequence number are dropped.
		mSubscribersFilterConditionChangeInfoElements = new Vector<SubscribersFilterConditionChangeInfo>();
		final ParameterList.UIElementsWithGroupHeadings lParameters = lSettings.getmUIElements();
		// collect existing permanent elements of type SubscribersFilterConditionChangeInfo
		for (Iterator it = lParameters.iterator(); it.hasNext();) {
			final UIElement uiElement = (UIElement) it.next();
			if(uiElement instanceof SubscribersFilterConditionChangeInfo) {
				mSubscribersFilterConditionChangeInfoElements.add((SubscribersFilterConditionChangeInfo)uiElement);
			}
		}
		while (lUserColumns.hasNext()) {
			final UserColumnDefinition lColumn = (UserColumnDefinition)lUserColumns.next();

			// Each column's condition group is looked up at the columns info's latest time stamp.
			final SubscribersFilterConditionGroup lConditionGroup = (SubscribersFilterConditionGroup)lTopLevelGroup.getCondition(lColumn, lZUserColumnsInfo.mLatestTimeStamp);
			// allow for the possibility that a user column has been deleted during an edit session
			// (user columns can only be deleted when they aren't referenced in any recipient source)
			if (lConditionGroup == null) {
				continue;
			}

			addForConditionGroup(lSettings, lConditionGroup);
		}
		// and for the hardcoded leaf-through list columns
		final LeafThroughListSystemColumn[] columns = LeafThroughListSystemColumn.values();

		for(int i=0;i<columns.length;i++) {
			final LeafThroughListSystemColumn column = columns[i];
			// System columns without a condition group are skipped.
			final SubscribersFilterConditionGroup lConditionGroup = (SubscribersFilterConditionGroup)lTopLevelGroup.getConditionForLeafThroughListSystemColumn(column);
			if (lConditionGroup != null) {
				// it exist so add it to list of parameters
				addForConditionGroup(lSettings, lConditionGroup);
			}
		}

		// Editing restarts at the first list entry with an empty edit buffer.
		lParameters.setmListEditIndex(0);
		lParameters.resetEditBuffer();
	}

	private void addForConditionGroup(SubscribersFilterParameterSettings settings, SubscribersFilterConditionGroup cg) {
		for (final Iterator it = cg.getConditions().iterator(); it.hasNext();) {
			final SubscribersFilterCondition lCondition = (SubscribersFilterCondition)it.next();

			if ( ! lCondition.isParameterSupported()) {
				continue;
			}
			// The result is dereferenced, so every supported condition must have a parameter in
			// the settings.
			SubscribersFilterConditionChangeInfo parameter = settings.getParameter(lCondition.getConditionSeqNo());
			// This skips conditions already listed, including elements collected from the settings
			// earlier. The lookup is a linear scan.
			if(getChangeInfoForCondition(parameter.getConditionSeqNo()) == null) {
				mSubscribersFilterConditionChangeInfoElements.add((parameter));
			}
		}
	}

	/**
	 * Returns the label of the first element that is:<br>
	 * - intended for recipients wizard<br>
	 *	-and has non-unique label<br>
	 *	<br>
	 *	This is for validation to speed up getting one element vs all.
	 * @return the first non-unique label, or null if all labels are unique
	 */
	public String findFirstNonUniqueLabel() {
		final Iterator uiElements = getmParameterSettings().getUIElements();
		// Labels compare by exact, case-sensitive String order. Null labels are ignored.
		final TreeSet set = new TreeSet();
		// A null iterator yields null, meaning no duplicate.
		while (uiElements != null && uiElements.hasNext()) {
			final UIElement lElem = (UIElement)uiElements.next();
			// Change-info elements hidden from the recipients wizard do not count toward
			// uniqueness.
			if (lElem instanceof SubscribersFilterConditionChangeInfo && !((SubscribersFilterConditionChangeInfo)lElem).isValueChangeableInRecipientsWizard()) {
				continue;
			}
			final String lLabel = lElem.getmLabel();
			if (lLabel != null) {
				if (set.contains(lLabel)) {
					return lLabel; // it is not unique
				}
				set.add(lLabel);
			}
		}
		return null;
	}

	public Vector<SubscribersFilterConditionChangeInfo> getmConditionChangeInfoElements() {
		return mSubscribersFilterConditionChangeInfoElements;
	}

	public SubscribersFilterConditionChangeInfo getmConditionChangeInfo(int i) {
		// Throws if called before prepareForSubscribersFilter has built the list, or with an index
		// outside it.
		return mSubscribersFilterConditionChangeInfoElements.get(i);
	}

	public SubscribersFilterConditionChangeInfo getChangeInfoForCondition(long aConditionSeqNo) {
		// Requires the list built by prepareForSubscribersFilter. Before that the vector is null.
		for (Iterator it = mSubscribersFilterConditionChangeInfoElements.iterator(); it.hasNext();) {
			SubscribersFilterConditionChangeInfo changeInfo = (SubscribersFilterConditionChangeInfo)it.next();
			if(aConditionSeqNo == changeInfo.getConditionSeqNo() ) {
				return changeInfo;
			}
		}
		return null;
	}

	/**
	 * Applies the formatting to uncompleted parameters and adds the links for displaying the
	 * parameters for editing in the parameter list page.
	 *
	 * @param pExpressionWithTags the expression as a string with parameters enclosed in tags
	 * @param pFormName the form name to reference in the parameter hyperlinks
	 */
	public String prepareExpressionWithSelectionLinks(final String pExpressionWithTags, final String pFormName) {
		// apply formatting to uncompleted parameters
		final String lDefaultStartTag = "<span class='textmarker'>";		//NON-NLS
		final String lDefaultEndTag = "</span>";										//NON-NLS
		final StringBuilder lStringBuilder = new StringBuilder(pExpressionWithTags);
		int lFromIndex = 0;
		int lParmStartLoc;
		final ParameterList lParmList = (ParameterList)getmParameterSettings();
		// Each pass wraps one placeholder, tags included, in a link. Incomplete parameters also
		// get the marker span inside the link.
		while ((lParmStartLoc = lStringBuilder.indexOf(lParmList.getmPlaceholderOpeningTag(), lFromIndex)) > -1) {
			final int lParmEndLoc = lStringBuilder.indexOf(lParmList.getmPlaceholderClosingTag(), lParmStartLoc);
			if (lParmEndLoc > -1) {
				// The text between the tags is taken as the parameter name. It must resolve
				// through getmParameter, because the result is dereferenced below.
				final String lName = lStringBuilder.substring(lParmStartLoc + lParmList.getmPlaceholderOpeningTag().length(), lParmEndLoc);
				String lLinkStartTag = "<a href=\"\" onclick=\"submitForm(" + pFormName + ", 'selectedAttribute=" + lName + "'); return false\">"; 		//NON-NLS
				String lLinkEndTag = "</a>";		//NON-NLS
				if (!lParmList.getmParameter(lName).isDefinitionComplete()) {
					lLinkStartTag += lDefaultStartTag;
					lLinkEndTag = lDefaultEndTag + lLinkEndTag;
				}
				// Example: opening tag at 5, closing tag at 12 (length 2), and a 60-char link
				// start. After this insert the closing tag sits at 72, so the link end goes in at
				// 74 and the search resumes at 74.
				lStringBuilder.insert(lParmStartLoc, lLinkStartTag);
				lStringBuilder.insert(lParmEndLoc + lLinkStartTag.length() + lParmList.getmPlaceholderClosingTag().length(), lLinkEndTag);
				lFromIndex = lParmEndLoc + lLinkStartTag.length() + lParmList.getmPlaceholderClosingTag().length();
			} else {
				// unterminated placeholder: nothing more to link
				break;
			}
		}
		return lStringBuilder.toString();
	}

	/**
	 * Returns the name of the currently selected parameter, in String format.
	 *
	 * @return the name of the parameter, or null if no parameter is selected
	 */
	public String getmSelectedParameter_String() {
		// Any other kind of selected element, or none, yields null.
		if (mSelectedElement instanceof UserParameter) {
			return ((UserParameter)mSelectedElement).getmName();
		}
      return null;
   }

	/**
	 * Sets the selected parameter from String input.
	 *
	 * @param pParmName the parameter's name
	 */
	public void setmSelectedParameter_String(final String pParmName) {
		// Unlike setmSelectedParameter, this leaves the selected parameter type unchanged.
		mSelectedElement = ((ParameterList)mParameterSettingsProvider.getmParameterSettings()).getmParameter(pParmName);
	}

	/**
	 * Returns the type of the selected parameter (in String format).
	 *
	 * @return the selected parameter's type.    May be null.
	 */
	public String getmSelectedParameterType_String() {
		if (mSelectedParameterType != null) {
			return mSelectedParameterType.toString();
      }
		return null;
   }

	/**
	 * Sets the type of the selected parameter, provided as a String with the corresponding
	 * parameter's name.
	 *
	 * @param pParmType the selected parameter type String representation
	 */
	public void setmSelectedParameterType_String(final String pParmType) {
		setmSelectedParameterType(UserParameterType.getTypeByName(pParmType));
	}

	/**
	 * Returns the currently selected parameter type.
	 *
	 * @return the type (may be null)
   */
	public UserParameterType getmSelectedParameterType() {
		return mSelectedParameterType;
    }

	/**
	 * Sets the parameter type.
	 *
	 * @param pParmType the type
    */
	public void setmSelectedParameterType(final UserParameterType pParmType) {
		mSelectedParameterType = pParmType;
    }

	/**
	 * Sets the currently selected parameter.
	 *
	 * @param pSelectedParameter the selected parameter
	 */
	public void setmSelectedParameter(final UserParameter pSelectedParameter) {
		// A null clears the selection but keeps the previously selected type.
		mSelectedElement = pSelectedParameter;
		if (pSelectedParameter != null) {
			setmSelectedParameterType(pSelectedParameter.getType());
		}
	}

   /**
    * Returns the currently selected parameter.
    */
   @Override
   public UserParameter getmSelectedParameter() {
      // Throws ClassCastException if the selected element is not a UserParameter.
      return (UserParameter) mSelectedElement;
   }

   /**
    * Selects the first parameter, if any, and resets the selection list form when the
    * parameter's selection list is supplied manually.
    */
   public void initSelectedAttribute() {
      if (mParameterSettingsProvider.getmParameterSettings().getParameterCount() > 0) {
         // The first parameter returned by the settings becomes the selection. With no parameters
         // nothing changes.
         setmSelectedParameter((UserParameter) mParameterSettingsProvider.getmParameterSettings().getParameters().next());
         if (getmSelectionList() != null && getmSelectionList().ismSuppliedManually())  {
            // Only a manually supplied selection list has its editing form reset.
            mSelectionListForm.reset();
         }
      }
   }

   /**
    * Returns the selection list corresponding to the selected parameter if it has a corresponding
    * selection list. I.e., this method returns a non-null value if the element is an
    * ExpressionParameterSelectFromList or a HostedRecipCondParamSelectionListSingleValue.
    * <p>
	 *
	 * @return the selection list if the corresponding element has one; null otherwise.
    */
   @Override
   public SelectionList getmSelectionList() {
      SelectionList lList = null;
      if (mSelectedElement instanceof ExpressionParameterSelectFromList) {
         lList = ((ExpressionParameterSelectFromList)mSelectedElement).getmSelectionList();
      } else if (mSelectedElement instanceof HostedRecipCondParamSelectionListSingleValue) {
         lList = ((HostedRecipCondParamSelectionListSingleValue)mSelectedElement).getmSelectionList();
      }

      // Returns null for any other element type, or when nothing is selected.
      return lList;
   }

   /**
    * API specified in the SelectionListProvider interface.
    * <p>
    * Return the form for editing the selection list corresponding to the selected parameter.
    */
   @Override
   public SelectionListForm getmSelectionListForm() {
      return mSelectionListForm;
   }
}
