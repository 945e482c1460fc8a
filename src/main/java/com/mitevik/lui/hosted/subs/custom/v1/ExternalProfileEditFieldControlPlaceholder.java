/*
 * Renders the input control for the profile column that the surrounding repeat is currently on,
 * and writes the resulting HTML to the JSP writer. The column comes from the repeat info kept in
 * the session. The earlier submitted value comes from the "externalProfileEditForm" bean. The
 * column's data type picks one of four branches: text field, checkbox or two-label boolean
 * control, single-choice dropdown or radio grid, and multi-choice list or checkbox grid. The
 * parsed "type" attribute picks the style inside a branch. Columns the form flagged as in error
 * get the bundle's error marker passed to the renderer.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class ExternalProfileEditFieldControlPlaceholder
		extends ExternalProfileEditFieldPlaceholder
{

	/**
	 * Declares no body and allows a surrounding element; the other flags are passed through
	 * unchanged.
	 */
	protected ExternalProfileEditFieldControlPlaceholder(String mName,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(mName, false, true, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	@Override
	public void writeContent(
			JspWriter aWriter,
			PageBlockContentResolverBase accessConstraintsResolver,
			ListContainer listContainer,
			CustomizationId aID,
			PageContext pageContext)
			throws JspException,
			IOException
	{
		UserColumnDefinition uc = this.getColumnToRender(pageContext);

		UserColumnDataType userColumnDataType = uc.getmType();
		// Struts searches the page, request, session and application scopes for the bean; it has
		// to be present, since its methods are called directly below.
		ExternalProfileEditForm externalForm = (ExternalProfileEditForm)RequestUtils.lookup(
				pageContext,
				"externalProfileEditForm",
				null);

		boolean isErrorField = externalForm.isColumnMarkedForInputError(uc);

		ExPropertyResourceBundle a_bundle = HostedUtil.getSubscriberPageBundle(listContainer);
		// The marker text is fetched every time, but it is only handed to renderers when
		// isErrorField is true; otherwise null is passed.
		String errorFieldMarker = a_bundle.getString("app.err.fieldMarker");

		BlockContent blockContent;
		try
		{

			// The same session object that getColumnToRender reads; its current column index ties
			// the control's field name to the slot in the form's indexed value arrays.
			RepeatPlaceholderExternallyEditedProfileFields.RepeatInfo repeatInfo = (RepeatPlaceholderExternallyEditedProfileFields.RepeatInfo)pageContext.getSession().getAttribute(
					RepeatPlaceholderExternallyEditedProfileFields.REPEAT_INFO_SESSION_KEY);


			// The column's default attribute string is parsed against this placeholder's
			// validator; a validation failure ends in the Error thrown below.
			ParsedAttributesBase attributeList = this.mAttributeValidator.parseAttributeList(
					uc.getmName(),
					uc.getmDefaultAttributes(),
					false);

			//get the value which has been submitted by the user if existing
			//(i could be the previous user input if an error has occured)
			Object previousValue = externalForm.getmUserColumnValue(repeatInfo.getmCurrentColumnIndex());

			// STRING and LONG share one text field; the LONG flag passed below is true only for
			// LONG columns.
			if (userColumnDataType == UserColumnDataType.STRING || userColumnDataType == UserColumnDataType.LONG)
			{

				// For a current column index of 2 this yields "mUserColumnValue_String[2]", which
				// binds to element 2 of the form's String array.
				String fieldName = "mUserColumnValue_String[" + repeatInfo.getmCurrentColumnIndex() + "]";
				blockContent = new BlockContent(TextPlaceholder.getContentForText(
						attributeList,
						null,
						fieldName,
						//value may be null
						previousValue == null ? null : previousValue.toString(),
						false,
						userColumnDataType == UserColumnDataType.LONG,
						null,
						null,
						false,
						isErrorField ? errorFieldMarker : null).toString());
			}
			else if (userColumnDataType.isBoolean())
			{
				String fieldName = "mUserColumnValue_Boolean[" + repeatInfo.getmCurrentColumnIndex() + "]";
				// Worked cases: null or "-1" gives null (neither option chosen), "T" gives true,
				// and any other value such as "F" gives false.
				Boolean selected = previousValue == null || String.valueOf(-1L).equals(
						previousValue) ? null : "T".equals(previousValue);

				String label1 = null;
				String label2 = null;

				// Only TEXT_ONLY boolean columns get the two mail-format captions from the bundle;
				// every other boolean column passes null labels.
				if (uc.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY)
				{
					label1 = a_bundle.getString("hosted/subs.msg.mailFormatPlain");
					label2 = a_bundle.getString("hosted/subs.msg.mailFormatHTML");
				}

				blockContent = CheckboxPlaceholder.getBlockContent(
						attributeList,
						true,
						fieldName,
						false,
						null,
						false,
						selected,
						false,
						isErrorField ? errorFieldMarker : null,
						label1,
						label2);

				// The hidden marker is added only when the resolved style is checkbox, with
				// CheckboxPlaceholder.DEFAULT_TYPE given as the default; other boolean styles are
				// left as rendered.
				if (Util.safeValueOf(
						CustomizableControlType.class,
						attributeList.get(CustomizableControlStyleAttribute.type),
						CheckboxPlaceholder.DEFAULT_TYPE) == CustomizableControlType.checkbox)
				{
					//to avoid that a checkbox with false value is not included for a form submission
					blockContent = new BlockContent(blockContent.getmContent()
							+ "<input name='__checkbox_"
							+ fieldName
							+ "' type='hidden' value='true'>");
				}
			}
			else if (userColumnDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
			{
				// Single-choice values bind to the same String array as text fields, at the same
				// index.
				String fieldName = "mUserColumnValue_String[" + repeatInfo.getmCurrentColumnIndex() + "]";

				// The choices come from the column definition together with the owner of the list
				// container.
				SelectionTypePropertyPlaceholder.SelectionValuesProducer valuesProducer = SelectionTypePropertyPlaceholder.createDBValuesProducer(
						uc,
						listContainer.getmOwner());

				StringBuilder buffer = new StringBuilder();
				// A dropdown is built with the input type fixed to REQUIRED. The radio branch
				// below uses the column's own input type instead.
				if (Util.safeValueOf(
						CustomizableControlType.class,
						attributeList.get(CustomizableControlStyleAttribute.type),
						SingleSelectPlaceholder.DEFAULT_TYPE) == CustomizableControlType.dropdown)
				{
					//single suggestion list dropdown
					SingleSelectionDescriptor descriptor = new SingleSelectionDescriptor(
							fieldName,
							"externalProfileEditForm",
							null,
							attributeList,
							false,
							valuesProducer,
							UserColumnInputType.REQUIRED);

					buffer.append(descriptor.getSelectTag(
							false,
							listContainer,
							aID,
							pageContext,
							null,
							null,
							false));
					// The dropdown appends the error marker itself after the select tag; the radio
					// and multi branches pass it to appendSurroundingTableEnd instead.
					if (isErrorField)
					{
						PropertyPlaceholderBase.appendErrorFieldMarker(buffer, false, null, errorFieldMarker);
					}
				}
				else
				{
					//single suggestion list radio
					SingleSelectionDescriptor descriptor = new SingleSelectionDescriptor(
							fieldName,
							"externalProfileEditForm",
							null,
							attributeList,
							false,
							valuesProducer,
							uc.getmInputType());

					// The table start and end wrap the radio grid and must be appended around it
					// in this order.
					descriptor.appendSurroundingTableStart(buffer);

					buffer.append(descriptor.getRadioGrid(
							listContainer,
							aID,
							pageContext,
							null,
							null,
							false));

					descriptor.appendSurroundingTableEnd(buffer, null, isErrorField ? errorFieldMarker : null);
				}

				blockContent = new BlockContent(buffer.toString());
			}
			else if (userColumnDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				// Multi-choice values bind to a separate Multi array, so one index can be used by
				// different arrays depending on the column type.
				String fieldName = "mUserColumnValue_Multi[" + repeatInfo.getmCurrentColumnIndex() + "]";

				//multi suggestion list checkboxes or multi-select
				SelectionTypePropertyPlaceholder.SelectionValuesProducer valuesProducer = SelectionTypePropertyPlaceholder.createDBValuesProducer(
						uc,
						listContainer.getmOwner());

				StringBuilder buffer = new StringBuilder();

				// The "list" style gives a multi-select tag; any other resolved style,
				// MultiSelectPlaceholder.DEFAULT_TYPE included, falls to the checkbox grid.
				if (Util.safeValueOf(
						CustomizableControlType.class,
						attributeList.get(CustomizableControlStyleAttribute.type),
						MultiSelectPlaceholder.DEFAULT_TYPE) == CustomizableControlType.list)
				{
					//multi suggestion list shown as multi-select
					MultiSelectionDescriptor descriptor = new MultiSelectionDescriptor(
							fieldName,
							"externalProfileEditForm",
							null,
							attributeList,
							false,
							valuesProducer);
					descriptor.appendSurroundingTableStart(buffer);
					buffer.append(descriptor.getSelectTag(
							true,
							listContainer,
							aID,
							pageContext,
							null,
							null,
							false));
					descriptor.appendSurroundingTableEnd(buffer, null, isErrorField ? errorFieldMarker : null);
				}
				else
				{
					//multi suggestion checkboxes
					MultiSelectionDescriptor descriptor = new MultiSelectionDescriptor(
							fieldName,
							"externalProfileEditForm",
							null,
							attributeList,
							false,
							valuesProducer);
					descriptor.appendSurroundingTableStart(buffer);
					buffer.append(descriptor.getCheckboxGrid(
							listContainer,
							aID,
							pageContext,
							null,
							null));
					descriptor.appendSurroundingTableEnd(buffer, null, isErrorField ? errorFieldMarker : null);
				}

				//multiselect may have no selection. thus this information is submitted hidden
				buffer.append("<input name='")
						.append("__multiselect_")
						.append(fieldName)
						.append("' type='hidden' value='true'>");

				// The hidden "__multiselect_" input appended above is added in both styles, after
				// the table end.
				blockContent = new BlockContent(buffer.toString());
			}
			else
			{
				// Any data type not matched above reaches here, and rendering stops with an Error
				// instead of a JspException.
				throw new Error("unsupported type");
			}
		}
		catch (InternalServerException e)
		{
			// The full stack trace is logged and a notification sent before the failure is passed
			// to the JSP layer as a JspException.
			LUIMain.sLogger.logAndNotify("Unable to write content for external edit profile page: "
					+ Util.getStackTrace(e));
			throw new JspException(e);
		}
		catch (AttributeValidationException e)
		{
			// Parse failures of the stored default attributes are turned into an unchecked Error
			// instead of being reported to the page.
			throw new Error("not suppose to happen");
		}

		// Reached only when one branch assigned blockContent without throwing.
		aWriter.write(blockContent.getmContent());
	}
}
