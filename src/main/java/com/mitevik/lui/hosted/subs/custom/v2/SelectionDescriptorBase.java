/*
 * Builds HTML form controls for a selection field from a flat string-to-string parameter map.
 * Constructors fill mParams either by parsing a parameter string or from a property name, bean
 * name, style attributes and a values producer, and options are stored as indexed value/text
 * entries with a running count. getSelectTag reads these back and finds the selected options from
 * a preloaded value or the bean. It can filter options by a list subset, which getSubset may
 * resolve from another field's value. It then renders a select element, or plain text when no
 * option is left. Helpers append no-script apply/change buttons, re-enable scripts for dependent
 * fields, a wrapper, and grid markup for checkbox or radio layouts.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Subclasses share mParams as the only description of the control, so whatever keys the
 * constructors and addOptionParam write decide what the render methods produce.
 */
public abstract class SelectionDescriptorBase
{
	/**
	 * Keyed by the SD_ constants; option entries combine a prefix with a zero-based index, e.g.
	 * "value0", "text0", "onlySel0".
	 */
	protected Map<String, String> mParams;
	/**
	 * Count of options added so far; mirrored into mParams under "count" on every addition, so the
	 * map alone carries the number of options getSelectTag loops over.
	 */
	protected int mOptionCount;

	/**
	 * Keys into mParams; getSelectTag, getSubset and the grid helpers read values back under these
	 * same names.
	 */
	protected static final String SD_PROPERTY = "prop";
	protected static final String SD_BEAN_NAME = "form";
	protected static final String SD_CLASS = "class";
	protected static final String SD_STYLE_ID = "styleId";
	protected static final String SD_DISABLED = "dis";
	protected static final String SD_SIZE = "size";
	protected static final String SD_RESPONSIVE_COLS = "rspCols";
	protected static final String SD_TABLECLASS = "tClass";
	protected static final String SD_CELLCLASS = "cClass";
	/**
	 * Set only by the full constructor when the producer carries a selection list source;
	 * getSubset returns null without it.
	 */
	protected static final String SD_SELECTION_LIST_SEQ_NO = "list";
	protected static final String SD_SUBSET_SEQ_NO = "subset";
	/**
	 * These three keys are written only when the subset number is -1, i.e. for a subset driven by
	 * another field.
	 */
	protected static final String SD_SUBSET_SOURCE_FIELD_NAME = "sName";
	protected static final String SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO = "sSeqNo";
	protected static final String SD_SUBSET_SOURCE_MAPPING = "sMap";
	
	protected static final String SD_OPTION_COUNT = "count";
	protected static final String SD_PREFIX_VALUE = "value";
	protected static final String SD_PREFIX_TEXT = "text";
	protected static final String SD_PREFIX_SHOW_ONLY_IF_SELECTED = "onlySel";

	protected static final String SD_APPLY_LINK_TEXT = "apply";
	protected static final String SD_CHANGE_LINK_TEXT = "change";
	protected static final String SD_APPLY_CHANGE_LINK_CLASS = "acClass";

	/**
	 * Fallback classes for the no-script apply/change button when no "acClass" attribute is given.
	 */
	public static final String DEFAULT_APPLY_CHANGE_LINK_CLASSES = "mitevik_lma_maestroFakeLink mitevik_lma_small";
	
	/**
	 * Rebuilds a descriptor from a serialized parameter string; only the option count is parsed
	 * into a field, so later addOptionParam calls keep counting from it. A non-numeric count
	 * throws NumberFormatException.
	 */
	protected SelectionDescriptorBase(final String inSelectionTypeParams)
	{
		mParams = Util.paramStringToMap(inSelectionTypeParams);
		
		final String optionCountString = mParams.get(SD_OPTION_COUNT);		
		if (optionCountString != null)
		{
			mOptionCount = Integer.parseInt(optionCountString);
		}
	}
	
	protected SelectionDescriptorBase(
		final String inPropertyName,
		final String inBeanName,
		final String inStyleId)
	{
		// Each value is null-checked because a Hashtable throws NullPointerException on null
		// values; a missing key means the attribute is not rendered.
		mParams = new Hashtable<String, String>();

		if (inPropertyName != null)
		{
			mParams.put(SD_PROPERTY, inPropertyName);
		}
		if (inBeanName != null)
		{
			mParams.put(SD_BEAN_NAME, inBeanName);
		}
		if (inStyleId != null)
		{
			mParams.put(SD_STYLE_ID, inStyleId);
		}
	}

	/**
	 * Starts from the basic three values, then adds the disabled flag, style attributes, list and
	 * subset source, and one option entry per produced value.
	 */
	protected SelectionDescriptorBase(
		final String inPropertyName, 
		final String inStyleId, 
		final String inBeanName, 
		final ParsedAttributesBase inAttributes, 
		final boolean inWrapperOn,
		final SelectionTypePropertyPlaceholder.SelectionValuesProducerBase inProducer) throws InternalServerException
	{
		this(inPropertyName, inBeanName, inStyleId);

		// A wrapped control is marked disabled; getSelectTag then adds "disabled" and suppresses
		// the onchange submit and the hidden multi-select marker.
		if (inWrapperOn)
		{
			mParams.put(SD_DISABLED, "true");
		}
		
		// addParam drops nulls, so absent style attributes leave no key and readers use their
		// defaults.
		addParam(SD_CLASS, PropertyPlaceholderBase.getStyleClass(inAttributes, inWrapperOn));

		addParam(SD_RESPONSIVE_COLS, inAttributes.get(CustomizableControlStyleAttribute.responsivecols));
		addParam(SD_TABLECLASS, inAttributes.get(CustomizableControlStyleAttribute.tablestyleclass));
		addParam(SD_CELLCLASS, inAttributes.get(CustomizableControlStyleAttribute.cellstyleclass));
		addParam(SD_APPLY_LINK_TEXT, inAttributes.get(CustomizableControlStyleAttribute.applytext));
		addParam(SD_CHANGE_LINK_TEXT, inAttributes.get(CustomizableControlStyleAttribute.changetext));
		addParam(SD_APPLY_CHANGE_LINK_CLASS, inAttributes.get(CustomizableControlStyleAttribute.applychangeclass));
		
		final SelectionTypePropertyPlaceholder.SelectionValuesProducer vp;
					
		// Only this producer type carries a selection list source; other producers still supply
		// options but leave no "list" key, so no subset filtering happens for them.
		if (inProducer instanceof SelectionTypePropertyPlaceholder.SelectionValuesProducer)
		{
			vp = (SelectionTypePropertyPlaceholder.SelectionValuesProducer) inProducer;
			
			final SelectionListSource selListSource = vp.getmSelectionListSource();
			
			final String selListSeqNo = selListSource.getmSelectionListSeqNo();
			if (selListSeqNo != null)
			{
				mParams.put(SD_SELECTION_LIST_SEQ_NO, selListSeqNo);
			}
			
			// The subset number is always stored, even when the list number is null.
			final int subsetSeqNo = selListSource.getmSubsetSeqNo();
			mParams.put(SD_SUBSET_SEQ_NO, String.valueOf(subsetSeqNo));
			
			// -1 marks a subset that depends on the value of another field
			if (subsetSeqNo == -1)
			{
				mParams.put(SD_SUBSET_SOURCE_FIELD_NAME, selListSource.getmSubsetSourceFieldName());
				mParams.put(SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO, selListSource.getmSubsetSourceFieldSelectionListSeqNo());
				// The mapping is turned into a string so the map stays string-only; getSubset
				// converts it back with stringToSubsetSourceMapping.
				mParams.put(SD_SUBSET_SOURCE_MAPPING, SelectionListSource.subsetSourceMappingToString(selListSource.getmSubsetSourceMapping()));
			}
		}

		// Options are numbered 0, 1, 2 and so on in iterator order, which matches the 0..count-1
		// loop in getSelectTag for single selects.
		if (inProducer != null)
		{
			int i = 0;
			
			for (Iterator valueIterator = inProducer.getValues(); valueIterator.hasNext();)
			{
				final SelectionTypePropertyPlaceholder.SelectionValue v = (SelectionTypePropertyPlaceholder.SelectionValue) valueIterator.next();
				
				addOptionParam(i, v.mValue, v.mDisplayText, false);
				
				++i;
			}
			
			// Size is clamped to the value count, e.g. maxrows "10" with 4 values gives size "4";
			// a non-numeric maxrows throws NumberFormatException.
			final String maxRowsValue = inAttributes.get(CustomizableControlStyleAttribute.maxrows);			
			if (maxRowsValue != null)
			{
				mParams.put(SD_SIZE, String.valueOf(Math.min(Integer.parseInt(maxRowsValue), inProducer.getValueCount())));
			}
		}
	}
	
	/**
	 * Skips null values so an absent key keeps meaning "use the default".
	 */
	protected void addParam(final String inName, final String inValue)
	{
		if (inValue != null)
		{
			mParams.put(inName, inValue);
		}
	}
	
	/**
	 * An explicit default text wins; otherwise the text comes from the bundle under inKey, and
	 * ResourceBundle.getString throws MissingResourceException if the key is absent.
	 */
	public void addOptionParam(
		final int inIndex,
		final String inValue,
		final String inDefaultDisplayTextOrNull,
		final ResourceBundle inBundle,
		final String inKey,
		final boolean inShowOnlyIfSelected)
	{
		addOptionParam(
			inIndex, 
			inValue, 
			inDefaultDisplayTextOrNull != null ?
				inDefaultDisplayTextOrNull :
				inBundle.getString(inKey),
			inShowOnlyIfSelected);
	}
	
	/**
	 * The count rises by one on every call whatever inIndex is, so callers must use consecutive
	 * indexes from 0 for the count to cover them; reusing an index overwrites its entries but
	 * still raises the count.
	 */
	protected void addOptionParam(
		final int inIndex,
		final String inValue,
		final String inDisplayText,
		final boolean inShowOnlyIfSelected)
	{
		mParams.put(SD_PREFIX_VALUE + inIndex, inValue);
		mParams.put(SD_PREFIX_TEXT + inIndex, inDisplayText);

		++mOptionCount;
		mParams.put(SD_OPTION_COUNT, String.valueOf(mOptionCount));
		
		// Stored only when true; readers test only whether the key is present.
		if (inShowOnlyIfSelected)
		{
			mParams.put(SD_PREFIX_SHOW_ONLY_IF_SELECTED + inIndex, "true");
		}
	}	
	
	/**
	 * Returns the select markup with its companions, or plain text when no option survives
	 * filtering.
	 */
	public String getSelectTag(
		final boolean inMultiSelect,
		final ListContainer inContainer,
		final CustomizationId inStaticListId,
		final PageContext inPageContext,
		final ZPreselectedValueWrapper inPreloadedValue,
		final Long inIdFromNonStandardSource,
		final boolean inUrlDelimiterIsQuestionMark) throws JspException, InternalServerException
	{
		assert inPageContext != null;

		final ServletRequest request = inPageContext.getRequest();
		final HttpSession session = inPageContext.getSession();

		// A "testDelivery" request parameter turns off subset filtering, dependent-field
		// disabling, the onchange submit and the apply/change button.
		final boolean testDelivery = request.getParameter("testDelivery") != null;

		final String beanName = mParams.get(SD_BEAN_NAME);
		final String propertyName = mParams.get(SD_PROPERTY);
		final String optionCountString = mParams.get(SD_OPTION_COUNT);

		final Object bean = session.getAttribute(beanName);
		
		// E.g. "mUserColumnValue_String[3]" gives 3; -1 for a non-indexed property turns off all
		// dependent-field behavior below.
		final int index = getIndexForIndexedProperty(propertyName);

		final Vector<SelectionTypePropertyPlaceholder.SelectionValue> values = new Vector<SelectionTypePropertyPlaceholder.SelectionValue>();
		// Without a count nothing is added, so values stays empty and the plain-text branch is
		// taken.
		if (optionCountString != null)
		{
			Object propertyValue = null;
			DBSelectionList.Subset subset = null;

			if (!testDelivery)
			{
				subset = getSubset(inContainer, inStaticListId, inPageContext, inIdFromNonStandardSource);
			}

			final int optionCount = Integer.parseInt(optionCountString);
			
			// Index of the source field whose change triggered this request, or -1 when none did.
			final int subsetUpdateIndex = DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request);

			// True when no update was triggered or the triggering field is not this field's
			// source; then a selected option stays visible even outside the subset. When this
			// field's own source changed, selected values must also lie in the new subset.
			final boolean subsetUpdate =
			(bean instanceof SubscriberBaseForm) && 
			(subsetUpdateIndex == -1 ||
			 !((SubscriberBaseForm) bean).areSourceAndDependantFields(index, subsetUpdateIndex));

			// A preloaded value takes precedence over the bean lookup.
			if (inPreloadedValue != null)
			{
				propertyValue = inPreloadedValue.mValue;
			}
			else if (propertyName != null)
			{
				propertyValue = RequestUtils.lookup(inPageContext, beanName, propertyName, null);
			}
			
			// Multi-select starts at index 1 and skips option 0; single select iterates all
			// options from 0.
			for (int i = inMultiSelect ? 1 : 0 ; i < optionCount; ++i)
			{
				final String value = mParams.get(SD_PREFIX_VALUE + i);

				boolean isSelected = false;

				if (inMultiSelect)
				{
					// Multi-select option values must parse as longs, and the property value is
					// read as a long[] of selected ids.
					final long id = Long.parseLong(value);

					if (propertyValue != null)
					{
						for (int j = 0 ; !isSelected && j < ((long[]) propertyValue).length ; ++j)
						{
							isSelected = ((long[]) propertyValue)[j] == id;
						}
					}
				}
				else
				{
					if (propertyName != null && propertyValue != null)
					{
						// Compared as strings, e.g. a property value of Long 42 selects the option
						// with value "42".
						isSelected = value.equals(propertyValue.toString());
					}
				}
	
				if (isOptionDisplayed(
					value, 
					subset, 
					isSelected, 
					inMultiSelect, 
					subsetUpdate,
					mParams.get(SD_PREFIX_SHOW_ONLY_IF_SELECTED + i) != null))
				{
					values.add(new SelectionTypePropertyPlaceholder.SelectionValue(
						value,
						mParams.get(SD_PREFIX_TEXT + i),
						isSelected));
				}				
			}
		}

		// Empty when there were no options or all were filtered out.
		if (!values.isEmpty())
		{
			final StringBuilder result = new StringBuilder();
			
			result.append("<select");
			
			final String styleId = mParams.get(SD_STYLE_ID);
			if (styleId != null)
			{
				result.append(" id=\"").append(styleId).append('"');
			}

			if (inMultiSelect)
			{
				result.append(" multiple=\"multiple\"");
			}

			if (propertyName != null)
			{
				result.append(" name=\"").append(propertyName).append('"');
			}
			
			final String styleClass = mParams.get(SD_CLASS);
			if (styleClass != null)
			{
				result.append(" class=\"").append(styleClass).append('"');
			}
			
			final boolean disabledThroughAttribute = mParams.get(SD_DISABLED) != null;
			// A single select left with exactly one option is rendered disabled.
			final boolean disabledThroughSingleOption = !inMultiSelect && values.size() == 1;
			
			// Asks the form only for indexed properties outside test delivery; this flag also
			// decides between "change" and "apply" text and whether the re-enable script is
			// written.
			final boolean depFieldDisabled =
				(bean instanceof SubscriberBaseForm) &&
				index > -1 && 
				!testDelivery && 
				((SubscriberBaseForm) bean).isDependantFieldDisabled(index); 
			
			if (disabledThroughAttribute || disabledThroughSingleOption || depFieldDisabled)
			{
				result.append(" disabled");
			}

			final String sizeString = mParams.get(SD_SIZE);
			if (sizeString != null)
			{
				result.append(" size=\"").append(sizeString).append('"');
			}

			// Auto-submit is added only to enabled single selects that feed dependent fields and
			// only when no customization status is set. E.g. bean "f", index 2, '&' delimiter
			// gives onchange="f.action += '&subsetUpdate2'; f.submit()".
			if (!disabledThroughAttribute &&
				!disabledThroughSingleOption &&
				!inMultiSelect &&
				!testDelivery &&
				index > -1 &&
				DisplayPageAction.getCustomizationStatus(request) == null &&
				bean instanceof SubscriberBaseForm &&
				((SubscriberBaseForm) bean).isSourceFieldForDependantFields(index))
			{
				result.append(" onchange=\"").append(beanName).append(".action += '")
					.append(inUrlDelimiterIsQuestionMark ? '?' : '&').append("subsetUpdate").append(index);
				result.append("'; ").append(beanName).append(".submit()\"");
			}

			result.append('>');

			for (final SelectionTypePropertyPlaceholder.SelectionValue v : values)
			{
				// The display text is HTML-encoded; the value is written as it is.
				result.append("<option").append(" value =\"").append(v.mValue).append('"');
				if (v.mSelected)
				{
					result.append(" selected");
				}
				result.append('>').append(Util.encodeHTMLString(v.mDisplayText));
				result.append("</option>\r\n");
			}
			
			result.append("</select>");

			// Written only for enabled multi-selects and sent along with the select's own values.
			if (inMultiSelect && !disabledThroughAttribute && !disabledThroughSingleOption)
			{
				result.append("<input name='")
					.append("__multiselect_").append(propertyName)
					.append("' type='hidden' value='true'>");
			}

			// The disabled flag passed combines the attribute and single-option cases;
			// inMultiSelect is passed as inPreserveOnReset, and the grid flag is false for a
			// select.
			if (bean instanceof SubscriberBaseForm && !testDelivery)
			{
				appendApplyChangeLink(
					result,
					propertyName,
					index,
					beanName,
					bean,
					inContainer,
					disabledThroughAttribute || disabledThroughSingleOption,
					depFieldDisabled,
					false,
					inMultiSelect);
			}

			return result.toString();
		}
		else
		{
			// Falls back to option 0's encoded text, or an empty string if there is none, wrapped
			// in a span when a class is set.
			String textString = Util.encodeHTMLString(mParams.get(SD_PREFIX_TEXT + "0"));
			
			if (textString == null)
			{
				textString = "";
			}

			final String styleClass = mParams.get(SD_CLASS);
			
			return styleClass != null ?
				"<span class=\"" + styleClass + "\">" + textString + "</span>" :
				textString;
		}
	}

	/**
	 * Writes nothing when the field is disabled through an attribute or is not an indexed
	 * property.
	 */
	protected void appendApplyChangeLink(
		final StringBuilder inBuilder,
		final String inPropertyName,
		final int inIndex,
		final String inBeanName,
		final Object inBean,
		final ListContainer inContainer,
		final boolean inDisabledThroughAttribute,
		final boolean inDepFieldDisabled,
		final boolean inGridCheckboxOrRadio,
		final boolean inPreserveOnReset)
	{
		if (!inDisabledThroughAttribute && inIndex > -1)
		{
			final boolean dependingOnEnabledField =
				inBean instanceof SubscriberBaseForm &&
				((SubscriberBaseForm) inBean).isDependingOnEnabledField(inIndex);

			final boolean sourceFieldForDependantFields =
				inBean instanceof SubscriberBaseForm &&
				((SubscriberBaseForm) inBean).isSourceFieldForDependantFields(inIndex);

			// The no-script submit button is named "subsetUpdateN", the same name the onchange
			// handler appends, so a source field change reaches the server with or without
			// scripts.
			if (!inPreserveOnReset && !dependingOnEnabledField && sourceFieldForDependantFields)
			{
				inBuilder.append("<noscript>");
				inBuilder.append("<input type=\"submit\" name=\"").append("subsetUpdate").append(inIndex).append("\" value=\"");
				
				// Shows "change" while the dependent field is disabled and "apply" otherwise;
				// attribute text wins over the bundle caption.
				if (inDepFieldDisabled)
				{
					String changeText = mParams.get(SD_CHANGE_LINK_TEXT);
					if (changeText == null)
					{
						changeText = HostedUtil.getSubscriberPageBundle(inContainer).getString("hosted/subs.caption.change");
					}
					inBuilder.append(changeText);
				}
				else
				{
					String applyText = mParams.get(SD_APPLY_LINK_TEXT);
					if (applyText == null)
					{
						applyText = HostedUtil.getSubscriberPageBundle(inContainer).getString("hosted/subs.caption.apply");
					}
					inBuilder.append(applyText);
				}

				String linkClasses = mParams.get(SD_APPLY_CHANGE_LINK_CLASS);
				
				if (linkClasses == null)
				{
					linkClasses = DEFAULT_APPLY_CHANGE_LINK_CLASSES;
				}
				
				inBuilder.append("\" class=\"").append(linkClasses).append("\">");
				inBuilder.append("</noscript>");
			}
			
			// with scripting available, the disabled control(s) get re-enabled on the client
			if (inDepFieldDisabled)
			{
				// The hidden field starts as "true" and the script below sets it to "false", so it
				// stays "true" only when scripts do not run.
				if (inPreserveOnReset)
				{
					inBuilder.append("<input type=\"hidden\" name=\"")
						.append("doNoReset").append(inIndex)
						.append("\" value=\"true\">");
				}
				
				inBuilder.append("<script>");
				
				// A named element collection has a null length for a single control, so that case
				// is enabled directly; otherwise each control in the collection is enabled in a
				// loop.
				if (inGridCheckboxOrRadio)
				{
					inBuilder.append("if (document.").append(inBeanName).append(".elements[\"").append(inPropertyName)
						.append("\"].length==null)");
					inBuilder.append("document.").append(inBeanName).append(".elements[\"").append(inPropertyName)
						.append("\"].disabled=false;");
					inBuilder.append("else ");
					inBuilder.append("for (var i_AJDKA__SJDH_08DDUI_4 = 0; i_AJDKA__SJDH_08DDUI_4 < ").append("document.")
						.append(inBeanName).append(".elements[\"").append(inPropertyName).append("\"].length; i_AJDKA__SJDH_08DDUI_4++)");
					inBuilder.append("document.").append(inBeanName).append(".elements[\"").append(inPropertyName)
						.append("\"][i_AJDKA__SJDH_08DDUI_4].disabled=false;");
				}
				else
				{
					inBuilder.append("document.").append(inBeanName).append(".elements[\"").append(inPropertyName)
						.append("\"].disabled=false;");
				}
				
				if (inPreserveOnReset)
				{
					inBuilder.append("document.").append(inBeanName).append(".elements[\"")
						.append("doNoReset").append(inIndex)
						.append("\"].value=\"false\";");
				}
				
				inBuilder.append("</script>");
			}
		}
	}

	/**
	 * E.g. subset {5,7}: an unselected "9" is hidden, an unselected "7" marked onlySel is hidden,
	 * and a selected "9" is shown only when inSubsetUpdate is true.
	 */
	protected boolean isOptionDisplayed(
		final String inValue,
		final DBSelectionList.Subset inSubset,
		final boolean inSelected,
		final boolean inMultiSelect,
		final boolean inSubsetUpdate,
		final boolean inShowOnlyIfSelected)
	{
		if (inSelected && inSubsetUpdate)
		{
			return true;
		}
		else
		{
			final boolean isSubsetEntry;
			
			// A null subset means no filtering, so every entry counts.
			if (inSubset == null)
			{
				isSubsetEntry = true;
			}
			else
			{
				// With a subset present, values must parse as longs; -1 passes for single selects
				// even for the empty subset, which matches no other entry.
				final long entryId = Long.parseLong(inValue);
				
				isSubsetEntry = 
					(!inMultiSelect && entryId == -1L) ||
					(inSubset != DBSelectionList.EMPTY_SUBSET &&
					 inSubset.containsEntry(entryId));
			}
						
			return isSubsetEntry && (inSelected || !inShowOnlyIfSelected);
		}
	}

	/**
	 * Returns null when there is nothing to filter by; otherwise returns a fixed subset, or one
	 * chosen from the value of another field.
	 */
	protected DBSelectionList.Subset getSubset(final ListContainer inContainer, final CustomizationId inStaticListId, final PageContext inPageContext, final Long inIdFromNonStandardSource) throws InternalServerException
	{
		final String selectionListSeqNo = mParams.get(SD_SELECTION_LIST_SEQ_NO);

		if (selectionListSeqNo == null)
		{
			return null;
		}

		final String subsetSeqNoString = mParams.get(SD_SUBSET_SEQ_NO);
		if (subsetSeqNoString == null)
		{
			return null;
		}

		// Cache lookup by the container owner and the list number; an unknown list disables
		// filtering.
		final DBSelectionList sourceList = LUIMain.getSelectionListCache().getEntry(inContainer.getmOwner(), selectionListSeqNo);
		if (sourceList == null)
		{
			return null;
		}

		final int subsetSeqNo = Integer.parseInt(subsetSeqNoString);
		
		if (subsetSeqNo != -1)
		{
			return sourceList.getSubset(subsetSeqNo);
		}

		final String subsetSourceFieldName = mParams.get(SD_SUBSET_SOURCE_FIELD_NAME);
		final String subsetSourceFieldSelListSeqNo = mParams.get(SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO);
		final PetrifiableHashtable subsetSourceMapping = SelectionListSource.stringToSubsetSourceMapping(mParams.get(SD_SUBSET_SOURCE_MAPPING));
		
		if (subsetSourceFieldName == null || subsetSourceFieldSelListSeqNo == null || subsetSourceMapping == null)
		{
			return null;
		}
		
		// Looks up the source field's definition, first among the static list's user columns, else
		// in the dynamic list named by inStaticListId or the "list" request parameter.
		HostedListBase currentDynamicList = null;
		
		final String listId = inPageContext.getRequest().getParameter("list"); 
		
		boolean sourceIsUserColumn = false; 
		
		UserColumnDefinition sdu = null;
		
		final UserColumns staticListUserColumns = inContainer.getmUserColumns();
		
		int sci = staticListUserColumns.indexOfAll(subsetSourceFieldName);
		if (sci > -1)
		{
			sdu = staticListUserColumns.getFromAll(sci);
			sourceIsUserColumn = true;
		}
		else if (inStaticListId != null || listId != null)
		{
			currentDynamicList = inContainer.getHostedList(inStaticListId != null ? inStaticListId.mID : listId);
			
			if (currentDynamicList != null)
			{
				final UserColumns dynamicListUserColumns = currentDynamicList.getmUserColumns();
				
				sci = dynamicListUserColumns.indexOfAll(subsetSourceFieldName);
				if (sci > -1)
				{
					sdu = dynamicListUserColumns.getFromAll(sci);
				}
			}
		}

		// The source must be a single-value suggestion list on the same selection list this
		// descriptor expects; otherwise no filtering applies.
		if (sdu == null || 
			sdu.getmType() != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST || 
			!sdu.getmSelectionListSource().getmSelectionListSeqNo().equals(subsetSourceFieldSelListSeqNo))
		{
			return null;
		}
		try
		{
			// The source entry id comes from, in order: the explicit argument, the value of the
			// source column on the page, a forced profile value, or the subscriber's stored
			// values.
			Long sourceEntryId = null;
			
			if (inIdFromNonStandardSource != null)
			{
				sourceEntryId = inIdFromNonStandardSource;
			}
			else
			{
				// This page attribute gives the source column's position on the page; its current
				// value is read from the bean's indexed property.
				final Integer columnIndexOnPage = (Integer) inPageContext.getAttribute(
					"columnIndexOnPage#" + subsetSourceFieldName);
				
				if (columnIndexOnPage != null)
				{
					final String beanName = mParams.get(SelectionDescriptorBase.SD_BEAN_NAME);
					
					if (beanName != null)
					{
						final String propertyValue = (String) RequestUtils.lookup(inPageContext, beanName,
							"mUserColumnValue_String[" +
							columnIndexOnPage + ']', null);
						
						if (propertyValue != null)
						{
							sourceEntryId = Long.valueOf(propertyValue);
						}
					}
				}
				else if (sourceIsUserColumn)
				{
					final Object o = inPageContext.getAttribute("profile" + subsetSourceFieldName + "#forceValue");
					
					if(o instanceof String)
					{
						sourceEntryId = Long.valueOf((String) o);
					}
					else
					{
						final String beanName = mParams.get(SelectionDescriptorBase.SD_BEAN_NAME);
		
						if (beanName != null)
						{
							final Long subscriberSeqNo = (Long) RequestUtils.lookup(inPageContext, beanName,
								"mSubscriberSeqNo", null);
							
							final Object[] subscriberUserValues =
								inContainer.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, DummyConnection.GET_INTERNAL_CONNECTION);
						
							if (subscriberUserValues != null)
							{
								// sci is the source column's position among all user columns, used
								// here as the index into the returned values.
								sourceEntryId = Long.valueOf((String) subscriberUserValues[sci]);
							}
						}
					}
				}
				else
				{
					// Reached only when the definition came from the dynamic list, so
					// currentDynamicList is non-null here.
					final String beanName = mParams.get(SelectionDescriptorBase.SD_BEAN_NAME);

					if (beanName != null)
					{
						final Long subscriberSeqNo = (Long) RequestUtils.lookup(inPageContext, beanName,
							"mSubscriberSeqNo", null);
						
						final Object[] lineValues = 
							currentDynamicList.getSubscriberValues(
								subscriberSeqNo, 
								SubscriberValuesType.USER_ALL, 
								inContainer.getmUserColumns(), 
								inContainer.getmCharset(),
								inContainer.getmOwner(),
								DummyConnection.GET_INTERNAL_CONNECTION);
						
						if (lineValues != null)
						{
							sourceEntryId = Long.valueOf((String) lineValues[sci]);
						}
					}
				}
			}
			
			// sourceEntryId may still be null here, e.g. when no page, profile or stored value was
			// found.
			return DBSelectionList.getDependantSubset(sourceEntryId, subsetSourceMapping, sourceList);
		}
		catch (final NumberFormatException nfe)
		{
			// no one should ever set user values with invalid ids, hopefully...
			return null;
		}
		catch (final JspException jspe)
		{
			// A failed bean lookup also disables filtering instead of failing the page.
			return null;
		}
		catch (final SQLException sqle)
		{
			// Database failures are wrapped so callers see only InternalServerException.
			throw new InternalServerException("Error determining subset", sqle);
		}
	}
	
	/**
	 * E.g. page maximum 4 with rspCols "3" gives 3; without rspCols the default of 1 applies.
	 */
	protected int getMaxColumns(final int inMaxColumnsOnPage)
	{
		return Math.min(inMaxColumnsOnPage, PropertyPlaceholderBase.getIntAttribute(mParams, SD_RESPONSIVE_COLS, 1));	
	}

	public void appendWrapperStart(final StringBuilder ioBuilder)
	{
		ioBuilder.append("<div class='mitevik_lma_inputWrapperSelect'>\r\n");
	}

	/**
	 * The error marker is written inside the wrapper, before its closing div.
	 */
	public void appendWrapperEnd(final StringBuilder ioBuilder, final String inPropertyName, final String inBeanName)
	{
		PropertyPlaceholderBase.appendErrorFieldMarker(ioBuilder, false, inPropertyName, inBeanName);
		
		ioBuilder.append("</div>");
	}
	
	/**
	 * The table class is appended after the base class; the style id, if set, goes on this outer
	 * div.
	 */
	protected void appendGridOuterStart(final StringBuilder inBuilder)
	{
		final String tableStyleClass = mParams.get(SD_TABLECLASS);		
		final String outerStyleClass = tableStyleClass == null ?
				"mitevik_lma_responsiveGridColumnOuter" :
				"mitevik_lma_responsiveGridColumnOuter" + ' ' + tableStyleClass; 

		inBuilder.append("<div");
		
		final String id = mParams.get(SD_STYLE_ID);
		if (id != null)
		{
			inBuilder.append(" id=\"").append(id).append('"');
		}

		inBuilder.append(" class=\"").append(outerStyleClass).append("\">");
	}

	protected void appendGridOuterEnd(final StringBuilder inBuilder)
	{
		inBuilder.append("\t\t\t</div>\r\n");
	}
	
	protected void appendGridControl(
		final StringBuilder inBuilder,
		final SelectionTypePropertyPlaceholder.GridType inGridType,
		final String inPropertyName,
		final int inIndex,
		final String inValue,
		final String inLabel,
		final boolean inSelected,
		final boolean inDisabled,
		final boolean inSubmitOnClick,
		final boolean inUrlDelimiterIsQuestionMark)
	{
		final String cellStyleClass = mParams.get(SD_CELLCLASS);		
		// The cell class is placed before the base class.
		final String optionStyleClasses = cellStyleClass == null ?
				"mitevik_lma_responsiveGridColumnInner" :
				cellStyleClass + ' ' + "mitevik_lma_responsiveGridColumnInner"; 
			
		inBuilder.append("\t<div class=\"").append(optionStyleClasses).append("\">");

		inBuilder.append("<table cellspacing=\"0\" cellpadding=\"0\"><tr>");

		final String type = inGridType == SelectionTypePropertyPlaceholder.GridType.CHECKBOX ? "checkbox" : "radio";
		// E.g. checkbox, property "p", value "5" gives "checkbox_p_option[5]", which the label's
		// for attribute points to.
		final String controlId = type + '_' + inPropertyName + "_option[" + inValue + ']'; 
		
		inBuilder.append("<td style=\"vertical-align:text-top;\">");
		inBuilder.append("<input type=\"").append(type).append('"');
		inBuilder.append(" id=\"").append(controlId).append('"');
		inBuilder.append(" name=\"").append(inPropertyName).append('"');
		inBuilder.append(" value=\"").append(inValue).append('"');
		if (inDisabled)
		{
			inBuilder.append(" disabled");
		}
		if (inSelected)
		{
			inBuilder.append(" checked");
		}
		// Uses the same "subsetUpdateN" auto-submit as the select's onchange handler.
		if (inSubmitOnClick)
		{
			final String beanName = mParams.get(SD_BEAN_NAME);
			
			inBuilder.append(" onclick=\"").append(beanName).append(".action += '").append(inUrlDelimiterIsQuestionMark ? '?' : '&').append("subsetUpdate").append(inIndex);
			inBuilder.append("'; ").append(beanName).append(".submit()\"");
		}
		inBuilder.append(">&nbsp;</td>");
		inBuilder.append("<td style=\"vertical-align:text-top;\">");
		// Disabled controls get no label, so their text is not a click target.
		if (!inDisabled)
		{
			inBuilder.append("<label for=\"").append(controlId).append("\">");
		}
		inBuilder.append(Util.encodeHTMLString(inLabel));
		if (!inDisabled)
		{
			inBuilder.append("</label>");
		}
		inBuilder.append("</td>");

		inBuilder.append("</tr></table>");
			
		inBuilder.append("\t</div>\r\n");
	}
	
	/**
	 * Parses the text between the first '[' and the next ']': "a[12].b" gives 12, "a[]" or no
	 * bracket gives -1, and non-digits throw NumberFormatException.
	 */
	protected int getIndexForIndexedProperty(final String inPropertyName)
	{
		if (inPropertyName == null)
		{
			return -1;
		}

		final int open = inPropertyName.indexOf('[');
		if (open > -1)
		{
			final int close = inPropertyName.indexOf(']', open + 1);
			if (close > open + 1)
			{
				return Integer.parseInt(inPropertyName.substring(open + 1, close));
			}
		}
		
		return -1;
	}

	/**
	 * Carries a value that getSelectTag uses instead of the bean lookup; for multi-select it must
	 * be a long[] of selected ids.
	 */
	public static class ZPreselectedValueWrapper
	{
		public final Object mValue;
		
		public ZPreselectedValueWrapper(final Object inValue)
		{
			mValue = inValue;
		}
	}
}
