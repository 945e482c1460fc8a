/*
 * Renders a single-choice form control (select list, radio buttons or read-only text) from a flat
 * parameter map, mParams, that holds "count", "valueN", "textN", optional "onlySelN", "form",
 * "prop", "dis" and "cClass" entries. The constructor records either the mandatory flag or the
 * position of the default entry. setRadioSeparator decides which radio renderer getRadioGrid uses.
 * getDynamicPlaceholder serialises the whole map into a block tag. getReadOnlyValue and both radio
 * renderers read the bound form from the session, or through Struts lookup, to work out which
 * value is selected.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Placeholder definition for a combo,  radio button group and text
 */
public class SingleSelectionDescriptor
    extends SelectionDescriptorBase
{
    private static final String SD_POSITION_OF_DEFAULT_VALUE = "defpos";

    private static final String SD_RADIO_BUTTON_SEPARATOR = "radiosep";

    private static final String SD_MANDATORY = "mandatory";

    /**
     * Shared by every instance and thread, so an atomic counter gives each radio grid without a
     * "prop" parameter its own input name.
     */
    private static final AtomicLong sUniqueIDForDisabledGrid = new AtomicLong();

    public SingleSelectionDescriptor(String name)
    {
        super(name);
    }

    public SingleSelectionDescriptor(String name, String type, String prop)
    {
        super(name, type, prop);
    }

    public SingleSelectionDescriptor(String name, String type, String prop,
                                     ParsedAttributesBase attributes,
                                     boolean templateInstance,
                                     SelectionTypePropertyPlaceholder.SelectionValuesProducer producer,
                                     UserColumnInputType inputType)
            throws InternalServerException
    {
        super(name, type, prop, attributes, templateInstance, producer);

        // A required column stores only the mandatory flag and never a default-entry position;
        // getFullRadioGrid relies on this, because a non-null mandatory entry skips parsing the
        // position.
        if (inputType == UserColumnInputType.REQUIRED)
        {
            addParam(SD_MANDATORY, "true");
        }
        else
        {
            // specify where to place the default entry
            String posOfDefaultValue = attributes.get(CustomizableControlStyleAttribute.defaultvalueposition);
            // The attribute value is stored as given; getFullRadioGrid later parses it into a
            // PositionOfDefaultValue and falls back to the standard position when it does not
            // match a constant.
            addParam(SD_POSITION_OF_DEFAULT_VALUE, posOfDefaultValue);
        }
    }

    public void setRadioSeparator(String separator)
    {
        // Once a separator is set, getRadioGrid produces the simple separator-joined inputs
        // instead of the column grid with its default entry.
        mParams.put(SD_RADIO_BUTTON_SEPARATOR, separator);
    }

    public String getDynamicPlaceholder(boolean asRadioGrid, boolean asReadOnly)
    {
        String tag;
        // The read-only form wins over the radio grid when both flags are set, so (true, true)
        // yields the "#singleReadOnlyValue:" tag.
        if (asReadOnly)
        {
            tag = "#singleReadOnlyValue:";
        }
        else if (asRadioGrid)
        {
            tag = "#radioGrid:";
        }
        else
        {
            tag = "#singleSelect:";
        }
        final StringBuilder builder =
            new StringBuilder();

        appendWrapperStart(builder);

        // Every collected parameter, including value/text pairs and flags, is flattened into the
        // tag so the renderer can rebuild the control from the tag alone.
        final String tagParams =
            Util.mapToParamString(mParams);

        final String wrapped =
            BlockTagBase.create(tag, tagParams);

        builder.append(wrapped);

        // The wrapper end is keyed on the bound form property, which may be absent for unbound
        // controls.
        appendWrapperEnd(
            builder,
            mParams.get("prop"),
            null
        );

        return builder.toString();
    }

    public String getReadOnlyValue(PageContext pageContext)
    {
        assert pageContext != null;

        // get the bean from the session
        final String formName =
            mParams.get("form");

        // get the property of the form
        final String propName =
            mParams.get("prop");

        // get the count
        final String countStr =
            mParams.get("count");

        // The form bean is read straight from the session under the "form" parameter, not through
        // the request scope.
        final HttpSession session = pageContext.getSession();

        final Object sessionObj =
            session.getAttribute(formName);

        final int index =
            getIndexForIndexedProperty(propName);

        // A result is produced only for an indexed property (index above -1), a session form of
        // the expected type and known options; any other case falls through to the "---"
        // placeholder.
        if (countStr != null &&
            sessionObj instanceof SubscriberBaseForm &&
            index > -1)
        {
            final int count = Integer.parseInt(countStr);

            // for this subscriber, get the string value for the property
            final SubscriberBaseForm subForm =
                (SubscriberBaseForm)sessionObj;

            // The stored value is compared as a string against value0..value(count-1), and the
            // first match wins; for example, with value1 "B" and a stored value of "B", the
            // HTML-encoded text1 is returned.
            final String sValue =
                subForm.getmUserColumnValue_String(index);

            for (int i = 0; i < count; i++)
            {
                if (mParams.get("value" + i).equals(sValue))
                {
                    return Util.encodeHTMLString(mParams.get("text" + i));
                }
            }
        }

        // if no content set, then use default
        return "---";
    } // getReadOnlyValue


    public String getRadioGrid(ListContainer container,
                               CustomizationId customizationId,
                               PageContext pageContext,
                               ZPreselectedValueWrapper preselectedValueFromList,
                               Long subsetIdFromRequest,
                               boolean isInTemplate)
            throws
            InternalServerException,
            JspException
    {
        final String radioSeparator =
            mParams.get(SD_RADIO_BUTTON_SEPARATOR);

        // No separator means the full responsive grid; any separator, even an empty string,
        // selects the plain input list.
        if (radioSeparator == null)
        {
            return getFullRadioGrid(
                container,
                customizationId,
                pageContext,
                preselectedValueFromList,
                subsetIdFromRequest,
                isInTemplate
            );
        }
        else
        {
            return getSimpleRadioGrid(
                radioSeparator,
                pageContext,
                preselectedValueFromList
            );
        }
    } // getRadioGrid


    private String getFullRadioGrid(ListContainer container,
                                    CustomizationId customizationId,
                                    PageContext pageContext,
                                    ZPreselectedValueWrapper preselectedValueFromList,
                                    Long subsetIdFromRequest,
                                    boolean isInTemplate)
            throws
            JspException,
            InternalServerException
    {
        final StringBuilder builder =
            new StringBuilder();

        // get the count
        final String countStr =
            mParams.get("count");

        // Without a count, no option has been collected yet, and an empty string is returned
        // before the session or request is touched.
        if (countStr == null)
        {
            // if selection values are not specified, assume there is no data for now
            return builder.toString();
        }

        final ServletRequest request =
            pageContext.getRequest();

        // The mere presence of a testDelivery request parameter, whatever its value, skips the
        // subset lookup, leaving subset null for isOptionDisplayed, and later turns off selectAll.
        final boolean testDelivery =
            request.getParameter("testDelivery") != null;

        DBSelectionList.Subset subset = null;
        Object selectedValue = null;
        if (!testDelivery)
        {
            subset =
                getSubset(
                    container,
                    customizationId,
                    pageContext,
                    subsetIdFromRequest
                );
        }
        final int count =
            Integer.parseInt(countStr);

        // get the property of the form
        final String propName =
            mParams.get("prop");

        final String formName =
            mParams.get("form");

        final int index =
            getIndexForIndexedProperty(propName);

        final HttpSession session =
            pageContext.getSession();

        final Object sessionObj =
            session.getAttribute(mParams.get("form"));

        final boolean disabled =
            mParams.get("dis") != null;

        // True whenever the session holds a subscriber form and this field and the source index
        // named by the subset-update request parameter are not a source/dependant pair; without
        // such a form it is false.
        final boolean sourceFieldChanged =
            sessionObj instanceof SubscriberBaseForm &&
            !((SubscriberBaseForm)sessionObj).areSourceAndDependantFields(
                index,
                DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request)
            );

        // A value preselected from a list overrides the form bean; otherwise the bean property is
        // read only when the control is bound to a property.
        if (preselectedValueFromList != null)
        {
            selectedValue =
                preselectedValueFromList.mValue;
        }
        else if (propName != null)
        {
            selectedValue =
                RequestUtils.lookup(pageContext, formName, propName, null);
        }

        // should process each item and check selected and whether to display
        // and determine whether a No selection is needed
        boolean noSelection = false;
        final Vector<SelectionTypePropertyPlaceholder.SelectionValue> selectionValues =
            new Vector<SelectionTypePropertyPlaceholder.SelectionValue>();
        for (int i = 0; i < count; i++)
        {
            final String sValue =
                mParams.get("value" + i);

            // Options are matched by string; a non-string bean value is compared through its
            // toString, so Integer 3 matches value "3".
            final boolean sSelected =
                propName != null &&
                selectedValue != null &&
                sValue.equals(selectedValue.toString());

            if (isOptionDisplayed(
                sValue,
                subset,
                sSelected,
                false,
                sourceFieldChanged,
                mParams.get("onlySel" + i) != null
            ))
            {
                selectionValues.add(
                    new SelectionTypePropertyPlaceholder.SelectionValue(
                        sValue,
                        mParams.get("text" + i),
                        sSelected
                    )
                );
                // Despite its name, this becomes true as soon as any displayed option is selected,
                // and is used below to decide whether the default entry is checked.
                noSelection |= sSelected;
            }
        }

        SingleSelectPlaceholder.PositionOfDefaultValue defPos = null;
        final int numItems = selectionValues.size();

        // Only optional controls get a default-entry position; for a mandatory control, defPos
        // stays null, so the first option is never rendered as a separate default entry.
        if (mParams.get(SD_MANDATORY) == null)
        {
            defPos =
                Util.safeValueOf(
                    SingleSelectPlaceholder.PositionOfDefaultValue.class,
                    mParams.get(SD_POSITION_OF_DEFAULT_VALUE),
                    SingleSelectPlaceholder.DEFAULT_POSITION_OF_DEFAULT_VALUE
                );
        }
        else
        {
            // A mandatory control with exactly one displayed option has nothing to choose, so its
            // encoded text is returned alone, wrapped in a span when a "cClass" parameter is
            // given.
            if (numItems == 1)
            {
                // mandatory and only one option present - display it only
                final String text =
                    Util.encodeHTMLString(selectionValues.get(0).mDisplayText);

                final String cssClass =
                    mParams.get("cClass");

                if (cssClass == null)
                {
                    return text;
                }
                else
                {
                    return "<span class=\"" + cssClass + "\">" + text + "</span>";
                }
            }
            // else defPos is still null and default values will not be shown
        }

        final int numCols =
            getMaxColumns(numItems);

        // default value position
        final boolean showDefaultValuePositionFirst =
            defPos == SingleSelectPlaceholder.PositionOfDefaultValue.first;

        // Disabling here affects only the default entry and the apply-change link; grid items
        // below also consider disabledSource.
        final boolean showRadioButtonsDisabled =
            // if entire combo is disabled, grid should be as well
            disabled ||
            // not while rendering for customization
            DisplayPageAction.getCustomizationStatus(request) != null;

        // Select-all is requested only for an enabled field that is a source for dependant fields,
        // outside test delivery.
        final boolean selectAll =
            !showRadioButtonsDisabled &&
            sessionObj instanceof SubscriberBaseForm &&
            ((SubscriberBaseForm)sessionObj).isSourceFieldForDependantFields(index) &&
            !testDelivery;

        // the first value is the default entry
        final SelectionTypePropertyPlaceholder.SelectionValue firstValue =
            selectionValues.get(0);

        String defaultValue =
            firstValue.mValue;

        String defaultValueDisplay =
            firstValue.mDisplayText;

        // The default entry is checked when it is itself the selected option, or when no displayed
        // option is selected at all.
        boolean defaultValueSelected =
            firstValue.mSelected || !noSelection;

        String name;
        if (propName == null)
        {
            // Produces names such as RADIOGRID0, then RADIOGRID1, so that separate unbound grids
            // on one page do not share a radio group.
            name = "RADIOGRID" + sUniqueIDForDisabledGrid.getAndIncrement();
        }
        else
        {
            name = propName;
        }

        appendGridOuterStart(builder);

        // An "above" default sits in its own full-width column before the option columns; "below"
        // mirrors this after them, and "last" appends it inside the final column.
        if (defPos == SingleSelectPlaceholder.PositionOfDefaultValue.above)
        {
            builder.append("<div class=\"").
                append("mitevik_lma_responsiveGridColumn").
                append("\" style=\"width:100%\">");

            appendGridControl(
                builder,
                SelectionTypePropertyPlaceholder.GridType.RADIO,
                name,
                index,
                defaultValue,
                defaultValueDisplay,
                defaultValueSelected,
                disabled,
                selectAll,
                isInTemplate
            );
            builder.append("</div>\r\n");
        }

        boolean disabledSource;
        if (index > -1 &&
            sessionObj instanceof SubscriberBaseForm)
        {
            // Grid items additionally grey out when the form marks this dependant field disabled;
            // the separately placed default entry ignores this and uses only "dis".
            disabledSource = ((SubscriberBaseForm)sessionObj).isDependantFieldDisabled(index);
        }
        else
        {
            disabledSource = false;
        }
        // pos for iterating entries
        int pos = 0;

        // fraction of the width taken by each column
        final float spaceTaken = 1.0f / numCols;

        // adjust maximum rows in column
        int rowsPerColumn = (int)Math.round(Math.ceil((double)numItems / (double)numCols));


        for (int col = 0; col < numCols; col++)
        {
            // Each column width is an equal float share; 3 columns give 1/3 × 100, about 33.33%.
            builder.append("<div class=\"").
                append("mitevik_lma_responsiveGridColumn").
                append("\" style=\"width:").
                append(spaceTaken * 100).
                append("%\">");

            for (int row = 0; row < rowsPerColumn; row++)
            {
                if (pos < selectionValues.size())
                {
                    // Position 0 is the default entry and appears inline only for the "first"
                    // position; for the other positions it is drawn outside this loop, and with a
                    // null defPos it is left out.
                    if (pos != 0 || showDefaultValuePositionFirst)
                    {
                        final SelectionTypePropertyPlaceholder.SelectionValue sv =
                            selectionValues.get(pos);

                        appendGridControl(
                            builder,
                            SelectionTypePropertyPlaceholder.GridType.RADIO,
                            name,
                            index,
                            sv.mValue,
                            sv.mDisplayText,
                            (pos == 0 && defPos == SingleSelectPlaceholder.PositionOfDefaultValue.first) ?
                                defaultValueSelected : sv.mSelected,
                            disabled || disabledSource,
                            selectAll,
                            isInTemplate
                        );
                    }

                    // iterate
                    pos++;
                }
            }

            // add default value entry if positioned last
            if (col == numCols - 1 &&
                defPos == SingleSelectPlaceholder.PositionOfDefaultValue.last)
            {
                appendGridControl(
                    builder,
                    SelectionTypePropertyPlaceholder.GridType.RADIO,
                    name,
                    index,
                    defaultValue,
                    defaultValueDisplay,
                    defaultValueSelected,
                    disabled,
                    selectAll,
                    isInTemplate
                );
            }

            builder.append("</div>\r\n");
        }

        if (defPos == SingleSelectPlaceholder.PositionOfDefaultValue.below)
        {
            builder.append("<div class=\"").
                append("mitevik_lma_responsiveGridColumn").
                append("\" style=\"width:100%\">");

            appendGridControl(
                builder,
                SelectionTypePropertyPlaceholder.GridType.RADIO,
                name,
                index,
                defaultValue,
                defaultValueDisplay,
                defaultValueSelected,
                disabled,
                selectAll,
                isInTemplate
            );
            builder.append("</div>\r\n");
        } // if default value should be placed below items

        appendGridOuterEnd(builder);

        // The link receives both disabled flags and the session object so that it can reflect the
        // dependant-field state of this control.
        appendApplyChangeLink(
            builder,
            propName,
            index,
            formName,
            sessionObj,
            container,
            disabled,
            disabledSource,
            true,
            false
        );

        return builder.toString();
    } // getFullRadioGrid


    private String getSimpleRadioGrid(String radioSeparator,
                                      PageContext pageContext,
                                      ZPreselectedValueWrapper preselectedValueFromList)
            throws JspException
    {
        // Unlike the full grid, this renderer adds no default entry, wrapper or column markup, and
        // does not consult any subset.
        final StringBuilder builder =
            new StringBuilder();

        // get the count
        final String countStr =
            mParams.get("count");

        if (countStr == null)
        {
            // if selection values are not specified, assume there is no data for now
            return builder.toString();
        }

        // get the property of the form
        final String propName =
            mParams.get("prop");

        Object selectedValue = null;

        if (preselectedValueFromList != null)
        {
            selectedValue =
                preselectedValueFromList.mValue;
        }
        else
        {
            selectedValue =
                RequestUtils.lookup(pageContext, mParams.get("form"), propName, null);
        }

        // Converting to a string lets a bean value of any type be compared with the string option
        // values below.
        if (selectedValue != null)
        {
            selectedValue = selectedValue.toString();
        }

        // serialize the original items
        final int count = Integer.parseInt(countStr);
        for (int i = 0; i < count; i++)
        {
            final String sValue = mParams.get("value" + i);
            final String sText = mParams.get("text" + i);

            final boolean sSelected =
                Util.areObjectsEqual(sValue, selectedValue);

            // only render it when (1) it is selected OR (2) "only selected" is not specified for it
            if (sSelected ||
                mParams.get("onlySel" + i) == null)
            {
                // The separator goes only between rendered inputs; three shown options with
                // separator "<br>" produce exactly two separators.
                if (builder.length() > 0)
                {
                    builder.append(radioSeparator);
                }

                // The id joins the property and value, for example "radio_color_option[red]" for
                // prop "color" and value "red", and is HTML-encoded before being used in both id
                // and label for.
                final String uniKey = "radio_" + propName + "_option[" + sValue + "]";
                final String encodedKey = Util.encodeHTMLString(uniKey);

                builder.append("<input type=\"radio\"");
                builder.append(" id=\"").append(encodedKey).append('"');
                builder.append(" name=\"").append(Util.encodeHTMLString(propName)).append('"');
                builder.append(" value=\"").append(Util.encodeHTMLString(sValue)).append('"');
                if (sSelected)
                {
                    builder.append(" checked");
                }
                builder.append('>');
                builder.append("<label for=\"").append(encodedKey).append("\">");
                builder.append("&nbsp;").append(Util.encodeHTMLString(sText));
                builder.append("</label>");
            }
        }

        return builder.toString();
    } // getSimpleRadioGrid
}
