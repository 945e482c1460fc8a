package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.EditableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.struts.action.ActionErrors;

/**
 * Base class for parameter lists consisting of UI elements
 * (parameter group headings and parameters) which are
 * referenced by placeholders.
 * 
 *
 */
public abstract class ParameterList extends TargetGroupParameterSettings
		implements UIElementList {

	static final long serialVersionUID = 8602482592087007847L;

	/**
	 * Vector containing UI elements for parameter
	 * input by subscribers (parameter groups and parameters).
	 */
	protected UIElementsWithGroupHeadings mUIElements;

	/**
	 * The opening tag for placeholders
	 */
	protected String mPlaceholderOpeningTag = "{{";
	
	/**
	 * The closing tag for placeholders
	 */
	protected String mPlaceholderClosingTag = "}}";
	
	/**
	 * Temporary reference for declaring copy references
	 * during cloning.
	 */
	protected transient ParameterList mCloneUnderConstruction = this;
	

	/**
	 * Create empty object.
	 */
	protected ParameterList() {
	}

	
	/**
	 * Copy constructor. The changed flag is not cloned.
	 * @param aListToClone
	 */
	protected ParameterList(ParameterList aListToClone) {
		
		super();
		
		// While the elements are cloned below, the source points at the copy being built, so the
		// copy can be reached through getmCloneUnderConstruction().
		aListToClone.setmCloneUnderConstruction(this);
		
		this.mPlaceholderOpeningTag =
			aListToClone.getmPlaceholderOpeningTag();
		this.mPlaceholderClosingTag =
			aListToClone.getmPlaceholderClosingTag();
		// The elements are deep-copied through clone(). A null element vector stays null in the
		// copy.
		if (aListToClone.mUIElements != null) {
			this.mUIElements =
				(UIElementsWithGroupHeadings)aListToClone.mUIElements.clone();
		}

		// Once copying is done, the source points back at itself.
		aListToClone.setmCloneUnderConstruction(aListToClone);
	}
	
	
	/**
	 * A transient field is neither restored nor re-initialised on deserialization. Without this
	 * reset it would be null instead of this.
	 */
	private void readObject(ObjectInputStream aStream)
			throws IOException, ClassNotFoundException {
		
		mCloneUnderConstruction = this;
		
		aStream.defaultReadObject();
	}
	

	@Override
	public boolean isChanged() {
		
		// The list counts as changed if the list itself, the vector, or any element changed.
		if (mUIElements == null) {
			return super.isChanged();
		}
		
		return mUIElements.isChanged() || super.isChanged();
	}
	
	
	@Override
	public void setChanged(boolean aChanged) {
		// The flag is pushed down to the vector and, through it, to every element.
		super.setChanged(aChanged);
		if (mUIElements != null) {
			mUIElements.setChanged(aChanged);
		}
	}
	
	
	/**
	 * Two parameter lists are equal if their UI elements
	 * and placeholder tags are equal.
	 * 
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if(!(o instanceof ParameterList)) {
			return false;
		}
		final ParameterList aOther = (ParameterList)o;
		// Only the elements and both tags are compared. The concrete subclass is not part of this
		// test.
		return
				Util.areObjectsEqual(this.mUIElements, aOther.mUIElements) &&
				Util.areObjectsEqual(
					this.mPlaceholderOpeningTag,
					aOther.getmPlaceholderOpeningTag()) &&
				Util.areObjectsEqual(
					this.mPlaceholderClosingTag,
					aOther.getmPlaceholderClosingTag());		
	}


	@Override
	public void petrify() {
		
		super.petrify();
		
		// Petrifying the elements as well keeps them from being changed through the list.
		if (mUIElements != null) {
			mUIElements.petrify();
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public Iterator<? extends UIElement> getUIElements() {
		
		// This returns null rather than an empty iterator when there are no elements, so callers
		// must check for null.
		if (mUIElements == null) {
			return null;
		}
		
		return mUIElements.iterator();
	}
	
	
	@Override
	public int getUIElementCount() {
		
		if (mUIElements == null) {
			return 0;
		}
		
		return mUIElements.size();
	}
	

	@Override
	public UIElementsWithGroupHeadings getmUIElements() {
		return mUIElements;
	}
	

	@Override
	public boolean isParameterDefinitionComplete() {
		
		// Parameter definitions are checked first, then the group headings found among the
		// elements.
		if (!areParameterDefinitionsComplete(null)) {
			return false;
		}
		
		for (
				Iterator<? extends UIElement> i = getUIElements();
				i != null && i.hasNext();
		) {
			final Object aObject = i.next();
			
			if (aObject instanceof ParameterGroupHeading &&
					!((ParameterGroupHeading)aObject).isDefinitionComplete()) {
				return false;
			}
		}
		
		return true;
	}
	


	/**
	 * Check whether all parameter definitions are complete. Only
	 * definitions for parameters in this list are checked. Parameter
	 * groups are not considered.
	 * 
	 * @param aParameterToExclude An optional parameter which will not
	 * 			be considered during checking. Set this parameter to null
	 * 			if no parameter is to be excluded.
	 * @return True, if all parameter definitions complete, false otherwise
	 */
	@Override
	public boolean areParameterDefinitionsComplete(
			UIElement aParameterToExclude) {
		if (mUIElements != null) {
			for (Iterator j = getParameters();
				j.hasNext();
			) {
				final UserParameter aParameter = (UserParameter) j.next();
				
				// The exclusion is by name and applies only when the excluded element is a
				// UserParameter. Null excludes nothing.
				if ((aParameterToExclude instanceof UserParameter &&
						((UserParameter)aParameterToExclude).getmName().equals(
							aParameter.getmName())) ||
						aParameter.isDefinitionComplete()) {
					continue;
				}
			
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Check whether all parameter values are supplied.
	 * @return true, if all parameter values are supplied, false otherwise
	 */
	@Override
	public boolean areParameterValuesSupplied() {
		return areParameterValuesSupplied(null);
	}


	/**
	 * Check wether all parameter values are supplied
	 * @param aParameterToExclude an optional parameter which is not checked, or null
	 * @return true, if all parameter values are supplied, false otherwise
	 */
	public boolean areParameterValuesSupplied(UserParameter aParameterToExclude) {
		
		// A list without elements counts as having all values supplied.
		if (mUIElements != null) {
			for (Iterator j = getParameters();
				j.hasNext();
			) {
				final UserParameter aParameter = (UserParameter) j.next();
				
				if ((aParameterToExclude != null &&
						aParameterToExclude.getmName().equals(
							aParameter.getmName())) ||
						aParameter.isValueSupplied()) {
					continue;
				}
			
				return false;
			}
		}
		
		return true;
	}


	@Override
	public UIElement getmUIElement(int aIndex) {
		// This returns null for a missing or empty vector. Otherwise the index must lie within 0
		// to size-1.
		if (mUIElements == null || mUIElements.isEmpty()) {
			return null;
		}

		return mUIElements.elementAt(aIndex);
	}
	
	
	/**
	 * Returns the first UserParameter with this name and skips other elements. The name must be
	 * non-null whenever the vector has entries.
	 */
	protected UserParameter getParameterByName(
			Vector<? extends UIElement> aParameters,
			String aParameterName) {
		
		if (aParameters == null) {
			return null;
		}
		
		for (int i = 0; i < aParameters.size(); ++i) {
			final Object aIterObj = aParameters.elementAt(i);
			if (aIterObj instanceof UserParameter &&
					aParameterName.equals(
							((UserParameter)aIterObj).getmName())) { 
				return (UserParameter)aIterObj;
			}
		}
		
		return null;
	}


	/**
	 * Set a parameter by name. The selection
	 * in the list of parameters does not change.
	 * 
	 * The method can only be used if the parameter
	 * with the specified name already exists.
	 * If no parameter exists, false is returned.
	 * 
	 * @param aParameterName
	 * @param aParameter
	 */
	protected boolean replaceParameterByName(
			EditableVector<UIElement> aParameters,
			String aParameterName, UserParameter aParameter) {
		
		for (int i = 0; i < aParameters.size(); ++i) {
			final Object aIterObj = aParameters.elementAt(i);
			if (aIterObj instanceof UserParameter &&
					aParameterName.equals(
							((UserParameter)aIterObj).getmName())) {
				// The edit index is saved and restored so that replacing the element leaves the
				// selection where it was.
				final int aEditIndex = aParameters.getmListEditIndex();
				aParameters.setElementAt(aParameter, i);
				aParameters.setmListEditIndex(aEditIndex);
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Exception class for signalling
	 * illegal duplicate parameters.
	 * 
	 *
	 */
	public static class IllegalDuplicateParameterException extends Exception {

		/**
		 * These fields hold the duplicated name, the two value types that clash, and the affected
		 * field.
		 */
		public final String mParameterName;
		public final UserParameterValueType mParameterContext;
		public final UserParameterValueType mConflictingContext;
		public final String mFieldName;

		public IllegalDuplicateParameterException(
				String aParameterName,
				UserParameterValueType aParameterContext,
				UserParameterValueType aConflictingContext,
				String aFieldName) {
			this.mParameterName = aParameterName;
			this.mParameterContext = aParameterContext;
			this.mConflictingContext = aConflictingContext;
			this.mFieldName = aFieldName;
		}
	}

	
	/**
	 * Editable vector of UI elements (parameter group
	 * headings and user parameters). New elements are
	 * initialized as parameter group headings.
	 * 
	 *
	 */
	public static class UIElementsWithGroupHeadings
		extends EditableVector<UIElement> {
		
		static final long serialVersionUID = 3989077547019557924L;
		
		public UIElementsWithGroupHeadings() {
			super(UIElement.class);
		}
		
		@Override
		protected UIElement initNewElement() {
			// An element added through the editable vector starts as a group heading.
			return new ParameterGroupHeading();
		}

		public UIElement getmCurrent() {
			return getmEditBuffer();
		}
		
		@Override
		public boolean isChanged() {
			
			if(super.isChanged()) {
				return true;
			}
			
			// Elements track their own changed flag, so each one is consulted.
			for(int i = 0; i < size(); i++) {
				if(elementAt(i).isChanged()) {
					return true;
				}
			}
			
			return false;
		}
		
		@Override
		public void setChanged(boolean aChanged) {
			super.setChanged(aChanged);
			
			for(int i = 0; i < size(); i++) {
				elementAt(i).setChanged(aChanged);
			}
		}
	}


	@Override
	public ActionErrors validateParameterInput(ActionErrors aValidationErrors) {
		
		for(
				Iterator<? extends UIElement> uiElementsIterator = getUIElements();
				uiElementsIterator != null && uiElementsIterator.hasNext();) {
			UIElement uiElement = uiElementsIterator.next();
			
			if(uiElement instanceof UserParameter) {
				// Each parameter receives the accumulated errors and returns the collection to
				// pass on, which may be newly created.
				aValidationErrors = ((UserParameter)uiElement).validateInput(aValidationErrors);
			}
		}
			
		return aValidationErrors;
	}
	

	@Override
	public void resetParameterInput() {
		
		if(ismPetrified()) {
			throw new PetrificationException();
		}
		
		for(
				Iterator<? extends UIElement> uiElementsIterator = getUIElements();
				uiElementsIterator != null && uiElementsIterator.hasNext();) {
			UIElement uiElement = uiElementsIterator.next();
			
			if(uiElement instanceof UserParameter) {
				((UserParameter)uiElement).resetValue();
			}
		}
	}


	public String getmPlaceholderOpeningTag() {
		return mPlaceholderOpeningTag;
	}


	public void setmPlaceholderOpeningTag(String aPlaceholderOpeningTag) {

		if(ismPetrified()) {
			throw new PetrificationException();
		}

		// Surrounding whitespace is removed before comparing, so "{{ " sets the same tag as "{{".
		// The closing tag is stored as given.
		if (aPlaceholderOpeningTag != null) {
			aPlaceholderOpeningTag = aPlaceholderOpeningTag.trim();
		}

		// The changed flag is set only when the value actually differs.
		if (this.mPlaceholderOpeningTag == null ||
				!this.mPlaceholderOpeningTag.equals(aPlaceholderOpeningTag)) {
			this.mPlaceholderOpeningTag = aPlaceholderOpeningTag;

			setChanged(true);
		}
	}


	public String getmPlaceholderClosingTag() {
		return mPlaceholderClosingTag;
	}


	public void setmPlaceholderClosingTag(String aPlaceholderClosingTag) {

		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if (this.mPlaceholderClosingTag == null ||
				!this.mPlaceholderClosingTag.equals(aPlaceholderClosingTag)) {
			this.mPlaceholderClosingTag = aPlaceholderClosingTag;

			setChanged(true);
		}
	}

	
	/**
	 * Get a parameter by name. The selection
	 * in the list of parameters remains unchanged.
	 * 
	 * Returns null if this list has no UI elements
	 * or no parameter with the specified name.
	 * 
	 * @param aParameterName
	 */
	public UserParameter getmParameter(String aParameterName) {

		if (mUIElements == null) {
			return null;
		}

		return getParameterByName(mUIElements, aParameterName);
	}
	
	
	/**
	 * Set a parameter by name. The selection
	 * in the list of parameters does not change.
	 * 
	 * The method can only be used if this list
	 * of attributes has a mUIelements vector.
	 * The method can only be used if the parameter
	 * with the specified name already exists.
	 * 
	 * @param aParameterName
	 * @param aParameter
	 */
	public void setmParameter(String aParameterName, UserParameter aParameter) {
		
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		// Both preconditions are checked only when assertions are enabled.
		assert aParameter != null : "attribute must be non-null";
		assert mUIElements != null :
			"Attributes must be non-null when calling this method";
				
		boolean lReplaceResult =
				replaceParameterByName(mUIElements,aParameterName, aParameter);

		assert lReplaceResult :
				"Non-existing target group attribute can not be set by calling this method";

		// This marks the list and every element as changed.
		setChanged(true);
	}


	public ParameterList getmCloneUnderConstruction() {
		return mCloneUnderConstruction;
	}
	
	public void setmCloneUnderConstruction(
			ParameterList aCloneUnderConstruction) {
		this.mCloneUnderConstruction = aCloneUnderConstruction;
	}

}
