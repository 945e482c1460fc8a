/*
 * Renders the HTML input control for one subscriber profile column inside a JSP tag. When the tag
 * ends, it looks up the column definition by index and asks the subclass for that column's current
 * value. It parses the column's default style attributes for the list container's layout version.
 * It then picks a text box, a checkbox, a single-select or a multi-select control from the
 * column's data type, built with the v1 classes for layout V1 and the v2 classes otherwise, and
 * writes the result to the page. Subclasses supply the form's session key, the column values, the
 * UserColumns and the customization id. The setters must have run before doEndTag.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.custom.v1.BlockContent;
import com.mitevik.lui.hosted.subs.custom.v1.CheckboxPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v1.MultiSelectPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v1.MultiSelectionDescriptor;
import com.mitevik.lui.hosted.subs.custom.v1.SelectionDescriptorBase;
import com.mitevik.lui.hosted.subs.custom.v1.SelectionTypePropertyPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v1.SingleSelectPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v1.SingleSelectionDescriptor;
import com.mitevik.lui.hosted.subs.custom.v1.TextPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableControlStyleAttribute;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * The base class for subscriber profile field value controls
 * 
 */
public abstract class SubscriberColumnValueControlTagBase
	extends LUITagBase
{
	/**
	 * Index in the all-columns ordering; it is used both for getFromAll and as the argument to
	 * getUserColumnValue, so the two must agree.
	 */
	private int mColumnIndex;
	/**
	 * Passed to every placeholder and descriptor as the control's property name, and also used in
	 * the hidden "__multiselect_" field name.
	 */
	private String mPropertyName;
	/**
	 * Forwarded unchanged to each generated control.
	 */
	private boolean mDisabled;

	/**
	 * Session key of the page's form bean; selection descriptors receive it so they can find the
	 * form in the session.
	 */
	protected abstract String
	getBeanSessionKey();
	
	/**
	 * Uses the same index space as UserColumns.getFromAll. It is also called with the index of a
	 * subset source column. Booleans are checked against the string "T", and subset sources are
	 * parsed as a long from toString().
	 */
	protected abstract Object
	getUserColumnValue(
		int index
		);
	
	/**
	 * Never marks a column here; an override that returns true makes doEndTag pass "*" as
	 * indicator markup to the renderers that accept it.
	 */
	public boolean 
	isColumnMarkedForError(
		int index
		)
	{
		return false;
	}
	
	/**
	 * Gets the UserColumns object instance.
	 * 
	 * @return the UserColumns object instance.
	 */
	protected abstract UserColumns
	getUserColumns();
	
	/**
	 * Passed to the select, radio-grid and checkbox-grid builders of the selection-list controls.
	 */
	protected abstract CustomizationId
	getCustomizationId();

	/**
	 * Generates HTML content for the column's value control from the column's
	 * default attributes and outputs the content to the page.
	 */
	public int 
	doEndTag() throws JspException
	{
		Object userColumnValue = null;
		BlockContentBase blockContent = null;
		// The session's list container supplies the layout version, the list owner for the DB
		// values producer, and the subscriber page bundle.
		ListContainer listContainer = (ListContainer) this.pageContext.getSession().getAttribute(ListContainer.SESSION_KEY);
		try
		{
			JspWriter pageOut = this.pageContext.getOut();
			
			UserColumns userColumns = getUserColumns();
			UserColumnDefinition userColumnDefinition = userColumns.getFromAll(this.mColumnIndex);
			userColumnValue = this.getUserColumnValue(this.mColumnIndex);
			
			UserColumnDataType userColumnDataType = userColumnDefinition.getmType();
			// Only V1 selects the v1 classes; any other value takes the v2 branches below.
			DefaultLayoutVersion defaultLayoutVersion = listContainer.getDefaultLayoutVersion(false);
			// An AttributeValidationException from this parse is turned into an Error by the first
			// catch clause, not into a JspException.
			ParsedAttributesBase attributes = AttributeValidatorBase.parseAttributes(userColumnDefinition.getmDefaultAttributes(), defaultLayoutVersion);
			
			// Called for its effect on the parsed attributes (the return value is unused), so it
			// must run before any renderer reads them.
			attributes.cleanupAttributesForDataAdminPage();
			
			// Null means no indicator. The v1 checkbox and v1 selection-list paths never receive
			// it; those paths pass null in its place or omit it.
			String indicatorMarkup = this.isColumnMarkedForError(this.mColumnIndex) ? "*" : null;

			// STRING and LONG share the text control; only the v1 text builder receives a flag
			// telling it the value is a LONG.
			if (userColumnDataType == UserColumnDataType.STRING ||
					userColumnDataType == UserColumnDataType.LONG)
			{
				if (defaultLayoutVersion == DefaultLayoutVersion.V1)
				{
					blockContent = new BlockContent(
						TextPlaceholder.getContentForText(
							attributes,
							null, // not a list subscriber, so no model link
							this.mPropertyName,
							(userColumnValue == null) ? null : userColumnValue.toString(),
							this.mDisabled,
							userColumnDataType == UserColumnDataType.LONG,
							null, // no validator
							null, // no tooltip
							false, // not read-only
							indicatorMarkup
							).toString()
						);
				}
				else
				{
					blockContent = new com.mitevik.lui.hosted.subs.custom.v2.BlockContent(
						com.mitevik.lui.hosted.subs.custom.v2.TextPlaceholder.getContentForText(
							attributes,
							null, // not a list subscriber, so no model link
							null,	// local page
							this.mPropertyName,
							(userColumnValue == null) ? null : userColumnValue.toString(),
							this.mDisabled,
							null, // no validator
							null, // no tooltip
							null, // no fake style attribute
							false, // not read-only
							indicatorMarkup,
							false, // not bulkimportwizard
							false, // not bulkimport
							false // no mockup
							).toString()
						);
				}
			}
			else if (userColumnDataType.isBoolean())
			{
				// Only a value equal to the string "T" checks the box; null, "F" or any non-String
				// object such as Boolean.TRUE leaves it unchecked.
				boolean cbChecked = "T".equals(userColumnValue);

				// send in HTML / Plain label text if required
				String textInPlainText = null;
				String textInHTML = null;
				// Only TEXT_ONLY predefined fields get plain-text and HTML labels from the
				// subscriber page bundle; for others both labels stay null.
				if (userColumnDefinition.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY)
				{
					ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(listContainer);
					textInPlainText = bundle.getString("hosted/subs.msg.mailFormatPlain");
					textInHTML = bundle.getString("hosted/subs.msg.mailFormatHTML");					
				}
				
				if (defaultLayoutVersion == DefaultLayoutVersion.V1)
				{
					blockContent = CheckboxPlaceholder.getBlockContent(
							attributes,
							true, // true checkbox
							this.mPropertyName,
							this.mDisabled,
							null,  // no tooltip
							false, // not read-only
							cbChecked,
							false, // no text next to checkbox
							null,  // no text next to checkbox
							textInPlainText, textInHTML
							);
				}
				else
				{
					blockContent = com.mitevik.lui.hosted.subs.custom.v2.CheckboxPlaceholder.getBlockContent(
							attributes,
							true, // true checkbox
							this.mPropertyName,
							attributes.get(CustomizableControlStyleAttribute.styleid),
							this.mDisabled,
							cbChecked,
							false, // no text next to checkbox
							indicatorMarkup, 
							textInPlainText, textInHTML
							);					
				}
			}
			else if (userColumnDataType.isSelectionListBased())
			{
				// get subset value
				Object subsetSourceField = null;
				Long subsetSourceValue = null;
				// When the column names a subset source field, that other column's current value
				// is read and passed to the descriptors as subsetSourceValue; otherwise it stays
				// null.
				String subsetSourceFieldName = userColumnDefinition.getmSelectionListSource().getmSubsetSourceFieldName();
				if (subsetSourceFieldName != null)
				{
					// The name is resolved to a definition and then to its all-columns index, so
					// that getUserColumnValue gets the same kind of index as mColumnIndex.
					UserColumnDefinition udf = userColumns.getByName(subsetSourceFieldName);
					subsetSourceField = this.getUserColumnValue(userColumns.indexOfAll(udf));
					// For example a stored value "42" becomes 42L; a non-numeric value throws
					// NumberFormatException, which the last catch clause logs and wraps in a
					// JspException.
					subsetSourceValue = (subsetSourceField == null) ? null : Long.parseLong(subsetSourceField.toString());
				}
				
				if (userColumnDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
				{
					if (defaultLayoutVersion == DefaultLayoutVersion.V1)
					{
						SelectionTypePropertyPlaceholder.SelectionValuesProducer producer =	
							SelectionTypePropertyPlaceholder.createDBValuesProducer(
								userColumnDefinition,
								listContainer.getmOwner()
								);
						StringBuilder content = new StringBuilder();

						// The control type comes from the "type" style attribute, with the
						// single-select DEFAULT_TYPE as the fallback argument; only dropdown
						// yields a select tag, and any other type renders a radio grid.
						CustomizableControlType type = Util.safeValueOf(CustomizableControlType.class, 
								attributes.get(com.mitevik.lui.hosted.subs.custom.v1.CustomizableControlStyleAttribute.type), 
								SingleSelectPlaceholder.DEFAULT_TYPE);

						if (type == CustomizableControlType.dropdown)
						{
							// The dropdown is always built with REQUIRED input type, while the
							// radio-grid branch uses the column's own input type.
							SingleSelectionDescriptor ssd = new SingleSelectionDescriptor(
								this.mPropertyName,
								getBeanSessionKey(), 
								null, // no model link
								attributes,
								this.mDisabled,
								producer, 
								UserColumnInputType.REQUIRED // use as dorpdown
							);
							
							content.append(
								ssd.getSelectTag(
									false, // not read-only
									listContainer,
									getCustomizationId(),
									this.pageContext,
									new SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true // add initial "please select one" option for single-select dropdown.
									)
								);
						}
						else
						{
							SingleSelectionDescriptor ssd = new SingleSelectionDescriptor(
								this.mPropertyName,
								getBeanSessionKey(), 
								null, // no model link
								attributes,
								this.mDisabled,
								producer, 
								userColumnDefinition.getmInputType()
							);
							
							// In v1 only the radio grid is wrapped in the surrounding table; the
							// v1 dropdown is appended bare.
							ssd.appendSurroundingTableStart(content);
							
							content.append(
								ssd.getRadioGrid(
									listContainer,
									getCustomizationId(),
									this.pageContext,
									new SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true	// do not use auto-values for subscriber profile page
									)
								);
							
							ssd.appendSurroundingTableEnd(content, null, null);
						}
						
						blockContent = new BlockContent(content.toString());
					}
					else // default layout version is V2+
					{
						com.mitevik.lui.hosted.subs.custom.v2.SelectionTypePropertyPlaceholder.SelectionValuesProducer producer =	
							com.mitevik.lui.hosted.subs.custom.v2.SelectionTypePropertyPlaceholder.createDBValuesProducer(
									userColumnDefinition,
								listContainer.getmOwner()
								);
						StringBuilder content = new StringBuilder();

						CustomizableControlType type = Util.safeValueOf(CustomizableControlType.class, 
								attributes.get(CustomizableControlStyleAttribute.type), 
								com.mitevik.lui.hosted.subs.custom.v2.SingleSelectPlaceholder.DEFAULT_TYPE);

						if (type == CustomizableControlType.dropdown)
						{
							com.mitevik.lui.hosted.subs.custom.v2.SingleSelectionDescriptor ssd = new com.mitevik.lui.hosted.subs.custom.v2.SingleSelectionDescriptor(
								this.mPropertyName,
								attributes.get(CustomizableControlStyleAttribute.styleid),
								getBeanSessionKey(), 
								attributes,
								this.mDisabled,
								producer, 
								UserColumnInputType.REQUIRED // use as dorpdown
							);
							
							// In v2 both dropdown and radio grid are wrapped, and the wrapper end
							// carries the error indicator markup.
							ssd.appendWrapperStart(content);
							
							content.append(
								ssd.getSelectTag(
									false, // not read-only
									listContainer,
									getCustomizationId(),
									this.pageContext,
									new com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true // add initial "please select one" option for single-select dropdown.
									)
								);
							
							ssd.appendWrapperEnd(content, null, indicatorMarkup);
						}
						else
						{
							com.mitevik.lui.hosted.subs.custom.v2.SingleSelectionDescriptor ssd = new com.mitevik.lui.hosted.subs.custom.v2.SingleSelectionDescriptor(
								this.mPropertyName,
								attributes.get(CustomizableControlStyleAttribute.styleid),
								getBeanSessionKey(), 
								attributes,
								this.mDisabled,
								producer, 
								userColumnDefinition.getmInputType()
							);
							
							ssd.appendWrapperStart(content);
							
							content.append(
								ssd.getRadioGrid(
									listContainer,
									getCustomizationId(),
									this.pageContext,
									new com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true	// do not use auto-values for subscriber profile page
									)
								);
							
							ssd.appendWrapperEnd(content, null, indicatorMarkup);
						}
						
						blockContent = new com.mitevik.lui.hosted.subs.custom.v2.BlockContent(content.toString());
					}
				}
				else if (userColumnDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
				{
					if (defaultLayoutVersion == DefaultLayoutVersion.V1)
					{
						SelectionTypePropertyPlaceholder.SelectionValuesProducer producer =	
							SelectionTypePropertyPlaceholder.createDBValuesProducer(userColumnDefinition, listContainer.getmOwner());
		
						StringBuilder content = new StringBuilder();
		
						CustomizableControlType type = Util.safeValueOf(CustomizableControlType.class, 
								attributes.get(com.mitevik.lui.hosted.subs.custom.v1.CustomizableControlStyleAttribute.type), 
								MultiSelectPlaceholder.DEFAULT_TYPE);
		
						// A list type renders a multi-row select box; every other type renders a
						// checkbox grid.
						if (type == CustomizableControlType.list)
						{
							MultiSelectionDescriptor msd = new MultiSelectionDescriptor(
								this.mPropertyName,
								getBeanSessionKey(), 
								null, // no model link
								attributes,
								this.mDisabled,
								producer
								);
							msd.appendSurroundingTableStart(content);
							
							content.append(
								msd.getSelectTag(
									true, // is a list box
									listContainer, 
									getCustomizationId(),
									this.pageContext,
									new SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true
									)
								);
							
							msd.appendSurroundingTableEnd(content, null, null);
						}
						else
						{
							MultiSelectionDescriptor msd = new MultiSelectionDescriptor(
								this.mPropertyName,
								getBeanSessionKey(), 
								null, // no model link
								attributes,
								this.mDisabled,
								producer
								);
							msd.appendSurroundingTableStart(content);
							
							content.append(
								msd.getCheckboxGrid(
									listContainer,
									this.getCustomizationId(),
									this.pageContext,
									new SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue
									)
								);
							
							msd.appendSurroundingTableEnd(content, null, null);
						}
		
						// A hidden field follows the control; for property name "interests" it is
						// named "__multiselect_interests" with value "true". The v2 branch appends
						// the same field.
						content.append("<input name='")
							.append("__multiselect_")
							.append(this.mPropertyName)
							.append("' type='hidden' value='true'>");
								
						blockContent = new BlockContent(content.toString());
					}
					else // default layout version is V2+
					{
						com.mitevik.lui.hosted.subs.custom.v2.SelectionTypePropertyPlaceholder.SelectionValuesProducer producer =	
							com.mitevik.lui.hosted.subs.custom.v2.SelectionTypePropertyPlaceholder.createDBValuesProducer(userColumnDefinition, listContainer.getmOwner());
		
						StringBuilder content = new StringBuilder();
		
						CustomizableControlType type = Util.safeValueOf(CustomizableControlType.class, 
								attributes.get(CustomizableControlStyleAttribute.type), 
								com.mitevik.lui.hosted.subs.custom.v2.MultiSelectPlaceholder.DEFAULT_TYPE);
		
						if (type == CustomizableControlType.list)
						{
							com.mitevik.lui.hosted.subs.custom.v2.MultiSelectionDescriptor msd = new com.mitevik.lui.hosted.subs.custom.v2.MultiSelectionDescriptor(
								this.mPropertyName,
								attributes.get(CustomizableControlStyleAttribute.styleid),
								getBeanSessionKey(), 
								attributes,
								this.mDisabled,
								producer);


							msd.appendWrapperStart(content);
							
							content.append(
								msd.getSelectTag(
									true, // is a list box
									listContainer, 
									getCustomizationId(),
									this.pageContext,
									new com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue,
									true
									)
								);
							
							msd.appendWrapperEnd(content, null, indicatorMarkup);
						}
						else // default type is checkboxgrid
						{
							com.mitevik.lui.hosted.subs.custom.v2.MultiSelectionDescriptor msd = new com.mitevik.lui.hosted.subs.custom.v2.MultiSelectionDescriptor(
								this.mPropertyName,
								attributes.get(CustomizableControlStyleAttribute.styleid),
								getBeanSessionKey(), 
								attributes,
								this.mDisabled,
								producer);
							
							msd.appendWrapperStart(content);
							
							content.append(
								msd.getCheckboxGrid(
									listContainer,
									this.getCustomizationId(),
									this.pageContext,
									new com.mitevik.lui.hosted.subs.custom.v2.SelectionDescriptorBase.ZPreselectedValueWrapper(userColumnValue),
									subsetSourceValue
									)
								);
							
							msd.appendWrapperEnd(content, null, indicatorMarkup);
						}
		
						content.append("<input name='")
							.append("__multiselect_")
							.append(this.mPropertyName)
							.append("' type='hidden' value='true'>");
								
						blockContent = new com.mitevik.lui.hosted.subs.custom.v2.BlockContent(content.toString());
					}
				}
				else
				{
					// Other selection-list-based types end in an Error, which the catch clauses
					// below do not handle.
					throw new Error("unsupported type");
				}
			}
			else
			{
				// Any data type that is not text, boolean or selection-list based also ends in an
				// Error.
				throw new Error("unsupported type");
			}
			
			// All branches that reach here have assigned blockContent, so the written markup is
			// the control built above.
			pageOut.write(blockContent.getmContent());
			
			return EVAL_PAGE;
		}
		catch (AttributeValidationException e)
		{
			throw new Error("not suppose to happen");
		}
		catch (NumberFormatException|InternalServerException|IOException e)
		{
			// Number, server and I/O failures are logged with their stack trace and then rethrown
			// as a JspException wrapping the cause.
			LUIMain.sLogger.logAndNotify("Unable to write content for subscriber profile page: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
	}

	/**
	 * The JSP container calls these attribute setters before doEndTag, which reads all three
	 * fields.
	 */
	public void
	setColumnIndex(
		int index
		)
	{
		this.mColumnIndex = index;
	}

	public void
	setPropertyName(
		String propertyName
		)
	{
		this.mPropertyName = propertyName;
	}

	public void
	setDisabled(
		boolean disabled
		)
	{
		this.mDisabled = disabled;
	}
}
