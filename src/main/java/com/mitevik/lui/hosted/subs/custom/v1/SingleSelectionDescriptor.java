/*
 * Builds the HTML for a single-choice field from the string parameter map mParams, inherited from
 * SelectionDescriptorBase. In that map, option i is stored as value<i> and text<i>, and count
 * gives the number of options. The constructors and setRadioSeparator fill the map, and
 * getDynamicPlaceholder serializes it into a block tag whose name selects read-only, radio-grid or
 * select rendering. At render time getReadOnlyValue or getRadioGrid read the same keys back, along
 * with the form bean held in the session under the name in the form parameter. getRadioGrid picks
 * either a table grid laid out by the base-class helpers or a flat list of radio inputs joined by
 * a separator.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

import java.awt.Dimension;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class SingleSelectionDescriptor extends SelectionDescriptorBase {

    private static final String SD_POSITION_OF_DEFAULT_VALUE = "defpos";
    private static final String SD_RADIO_BUTTON_SEPARATOR = "radiosep";
    private static final String SD_MANDATORY = "mandatory";
    /**
     * Supplies a distinct radio group name to each grid that has no property, so that two unnamed
     * grids on one page do not merge into one group of mutually exclusive buttons.
     */
    private static final AtomicLong sUniqueIDForDisabledGrid = new AtomicLong();

    public SingleSelectionDescriptor(String pValue) {
        super(pValue);
    }

    public SingleSelectionDescriptor(String pName, String pPropertyName) {
        super(pName, pPropertyName);
    }

    public SingleSelectionDescriptor(String pBlockName, String pPropertyName, String pFormName,
            ParsedAttributesBase pAttributes, boolean pUseForceValue, SelectionTypePropertyPlaceholder.SelectionValuesProducer pProducer, UserColumnInputType pInputType) throws InternalServerException {
        super(pBlockName, pPropertyName, pFormName, pAttributes, pUseForceValue, pProducer);
        // A required field stores only the mandatory flag, and only optional fields keep a
        // default-value position. getFullRadioGrid depends on this: when mandatory is set it reads
        // no position and draws no separate default option above, below or at the end.
        if (pInputType == UserColumnInputType.REQUIRED) {
            addParam(SD_MANDATORY, "true");
        } else {
            String position = pAttributes.get(
                    CustomizableControlStyleAttribute.defaultvalueposition);
            addParam(SD_POSITION_OF_DEFAULT_VALUE, position);
        }
    }

    /**
     * A separator makes getRadioGrid use the flat radio list instead of the table grid. It is
     * written straight into mParams, so it reaches the serialized tag only if it is set before
     * getDynamicPlaceholder is called.
     */
    public void setRadioSeparator(String pSeparator) {
        mParams.put(SD_RADIO_BUTTON_SEPARATOR, pSeparator);
    }

    /**
     * Read-only takes precedence when both flags are set, but the surrounding table is still added
     * whenever pAllowGrids is true. Without grids, an error-field marker for the prop parameter
     * follows the tag instead.
     */
    public String getDynamicPlaceholder(boolean pAllowGrids, boolean pReadOnly) {
        String name;
        if (pReadOnly) {
            name = "#singleReadOnlyValue:";
        } else if (pAllowGrids) {
            name = "#radioGrid:";
        } else {
            name = "#singleSelect:";
        }

        StringBuilder result = new StringBuilder();
        if (pAllowGrids) {
            appendSurroundingTableStart(result);
        }
        result.append(BlockTagBase.create(name, Util.mapToParamString(mParams)));
        if (pAllowGrids) {
            appendSurroundingTableEnd(result, mParams.get("prop"), null);
        } else {
            PropertyPlaceholderBase.appendErrorFieldMarker(result, (false/*pPreview*/), mParams.get("prop"), null);
        }
        return result.toString();
    }

    /**
     * Returns the HTML-encoded text of the option whose value equals the current value of the
     * indexed user column in the session form. It returns "---" when count is missing, the session
     * object is not a SubscriberBaseForm, the property index is below 0, or no option matches.
     */
    public String getReadOnlyValue(PageContext pPageContext) {
        assert pPageContext != null;

        String formName = mParams.get("form");
        String property = mParams.get("prop");
        String countStr = mParams.get("count");

        Object form = pPageContext.getSession().getAttribute(formName);
        int index = getIndexForIndexedProperty(property);
        if (countStr != null && form instanceof SubscriberBaseForm && index > -1) {
            int count = Integer.parseInt(countStr);
            String curValue = ((SubscriberBaseForm) form).getmUserColumnValue_String(index);
            for (int i = 0; i < count; ++i) {
                String value = mParams.get("value" + i);
                if (value.equals(curValue)) {
                    String text = mParams.get("text" + i);
                    return Util.encodeHTMLString(text);
                }
            }
        }
        return "---";
    }



    /**
     * The simple rendering, chosen by a separator, uses only the page context and the preselected
     * value; the container, customization, profile and preview arguments go unused on that path.
     */
    public String getRadioGrid(
            ListContainer pContainer, CustomizationId pCustomizationId,
            PageContext pPageContext, ZPreselectedValueWrapper pValue, Long pUserProfileId, boolean pForPreview
            ) throws InternalServerException, JspException {
        String separator = mParams.get(SD_RADIO_BUTTON_SEPARATOR);
        if (separator == null) { //full grid
            return getFullRadioGrid(
                    pContainer, pCustomizationId, pPageContext, pValue, pUserProfileId, pForPreview);
        } else {
            return getSimpleRadioGrid(separator, pPageContext, pValue);
        }
    }

    /**
     * Produces an empty string when count is missing. Otherwise it collects the displayed options
     * and decides where the default option goes; the default option is element 0 of the collected
     * list. It then fills a table sized by calculateDimension and ends with the apply-change link.
     */
    private String getFullRadioGrid(
            ListContainer pContainer, CustomizationId pCustomizationId,
            PageContext pPageContext, ZPreselectedValueWrapper pValue, Long pUserProfileId, boolean pForPreview
            ) throws JspException, InternalServerException {
        StringBuilder result = new StringBuilder();

        String countStr = mParams.get("count");
        if (countStr != null) {
            ServletRequest request = pPageContext.getRequest();
            // For a test delivery the subset lookup is skipped, so isOptionDisplayed receives
            // null, and autoselect is turned off further down.
            boolean forTestDelivery = request.getParameter("testDelivery") != null;

            Object value = null;
            Object forcedValue = null;

            DBSelectionList.Subset subset = null;
            if (!forTestDelivery) {
                subset = getSubset(pContainer, pCustomizationId, pPageContext, pUserProfileId);
            }

            int count = Integer.parseInt(countStr);

            String property = mParams.get("prop");
            String formName = mParams.get("form");
            int index = getIndexForIndexedProperty(property);

            Object form = pPageContext.getSession().getAttribute(mParams.get("form"));
            boolean disabled = mParams.get("dis") != null;
            // True when the form is a SubscriberBaseForm and this field is not the dependant of
            // the source field named by the subset-update request parameter; the flag only feeds
            // isOptionDisplayed.
            boolean dependancyExcluded = (form instanceof SubscriberBaseForm) &&
                !((SubscriberBaseForm) form).areSourceAndDependantFields(index, DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request));

            // A value found in the page attribute named by the force parameter overrides the form
            // value when deciding which options are checked.
            String forceValueAttributeName = mParams.get("force");
            if (forceValueAttributeName != null) {
                forcedValue = pPageContext.getAttribute(forceValueAttributeName);
            }

            if (pValue != null) {
                value = pValue.mValue;
            } else if (property != null) {
                value = RequestUtils.lookup(pPageContext, formName, property, null);
            }

            boolean atLeastOneButtonChecked = false;

            Vector valuesVector = new Vector();
            for (int i = 0; i < count; ++i) {
                String valueString = mParams.get("value" + i);

                boolean checked = false;
                // The forced value is compared as an Object, while the form value is compared
                // through toString. For example, an Integer 3 matches option value "3" only on the
                // form-value path.
                if (forcedValue != null) {
                    checked = valueString.equals(forcedValue);
                } else if (property != null && value != null) {
                    checked = valueString.equals(value.toString());
                }

                // Options rejected here never enter valuesVector, so buttonCount, the grid indexes
                // and the default option all refer to displayed options only.
                if (isOptionDisplayed(
                        valueString, subset, checked, false, dependancyExcluded, mParams.get("onlySel" + i) != null)) {
                SelectionTypePropertyPlaceholder.SelectionValue selValue = new SelectionTypePropertyPlaceholder.SelectionValue(
                        valueString,
                        mParams.get("text" + i),
                        checked
                    );
                valuesVector.add(selValue);

                atLeastOneButtonChecked = atLeastOneButtonChecked || checked;
            }
            }

            Dimension dims;
            int buttonCount;
            SingleSelectPlaceholder.PositionOfDefaultValue positionDefaultValue = null;
            boolean addAtBeginning;
            boolean addAtEnd;

            buttonCount = valuesVector.size();
            // Only optional fields parse a position, passing DEFAULT_POSITION_OF_DEFAULT_VALUE to
            // safeValueOf as the fallback. For required fields positionDefaultValue stays null.
            if (mParams.get(SD_MANDATORY) == null) {
                positionDefaultValue = Util.safeValueOf(
                        SingleSelectPlaceholder.PositionOfDefaultValue.class,
                        mParams.get(SD_POSITION_OF_DEFAULT_VALUE),
                        SingleSelectPlaceholder.DEFAULT_POSITION_OF_DEFAULT_VALUE
                        );
            } else {
                // A required field with one displayed option is printed as plain text, wrapped in
                // a span when cClass is set. The text is taken from the only displayed option.
                if (buttonCount == 1) {
                    String correctText = Util.encodeHTMLString(
                            ((SelectionTypePropertyPlaceholder.SelectionValue) valuesVector.get(0)).mDisplayText);
                    String className = mParams.get("cClass");
                    if (className == null) {
                        return correctText;
                    } else {
                        return "<span class=\"" + className + "\">" + correctText + "</span>";
                    }
                }
            }

            // With first or last, the default option occupies a grid cell, so the grid is sized
            // for all options. Otherwise it is kept out of the grid; for example, 5 displayed
            // options with position above give calculateDimension(4) plus one extra row on top.
            if (positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.first || positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.last) {
                dims = calculateDimension(buttonCount);
            } else {
                dims = calculateDimension(buttonCount - 1);
            }
            // addAtBeginning is true for every position except first, null included, and only
            // feeds getValueIndexForGridPosition. addAtEnd starts true only for last and is
            // cleared once the default option has filled a cell.
            addAtBeginning = positionDefaultValue != SingleSelectPlaceholder.PositionOfDefaultValue.first;
            addAtEnd = positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.last;

            boolean oddRow = true;

            SelectionTypePropertyPlaceholder.GridOrder gridOrder = Util.safeValueOf(
                    SelectionTypePropertyPlaceholder.GridOrder.class, mParams.get("grid"),
                    SelectionTypePropertyPlaceholder.DEFAULT_GRID_ORDER);

            // Autoselect needs all of the following: an enabled field, no customization status on
            // the request, a form in which this column is a source for dependant fields, and no
            // test delivery.
            boolean enableAutoselect = !disabled && DisplayPageAction.getCustomizationStatus(request) == null &&
                form instanceof SubscriberBaseForm &&
                ((SubscriberBaseForm) form).isSourceFieldForDependantFields(index) &&
                !forTestDelivery;

            SelectionTypePropertyPlaceholder.SelectionValue defSelValue = (SelectionTypePropertyPlaceholder.SelectionValue) valuesVector.get(0);
            String defValue = defSelValue.mValue;
            String defText = defSelValue.mDisplayText;
            // The default option counts as checked if it is itself checked or if no displayed
            // option is, so when nothing matches the current value, the default shows as selected.
            boolean defSelected = defSelValue.mSelected | !atLeastOneButtonChecked;

            String grpName = property != null ? property : "RADIOGRID" + sUniqueIDForDisabledGrid.getAndIncrement();

            appendGridTableStart(result);
            if (positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.above) {
                appendGridRowStart(result, oddRow);

                appendGridControl(
                        result, SelectionTypePropertyPlaceholder.GridType.RADIO, grpName, index,
                        defValue, defText, defSelected,
                        disabled, true/*special*/, enableAutoselect, dims, pForPreview
                        );

                appendGridRowEnd(result);
                oddRow = !oddRow;
            }


            // Dependant-disabled state applies only to options drawn inside the grid; the separate
            // default controls above, below or at the end use only disabled.
            boolean dependancyDisabled = index > -1 && (form instanceof SubscriberBaseForm) &&
                ((SubscriberBaseForm) form).isDependantFieldDisabled(index);

            for (int row = 0; row < dims.height; ++row) {
                appendGridRowStart(result, oddRow);

                for (int col = 0; col < dims.width; ++col) {
                    int valueIndex = getValueIndexForGridPosition(dims, gridOrder, row, col, addAtBeginning);
                    // Cells past the last displayed option either take the default option once,
                    // when addAtEnd is still set, or get one empty cell that ends the current row.
                    if (valueIndex < buttonCount) {
                        SelectionTypePropertyPlaceholder.SelectionValue selValue = (SelectionTypePropertyPlaceholder.SelectionValue) valuesVector.get(valueIndex);
                        // At position first, index 0 is the default option and uses defSelected,
                        // so it appears checked when no other option matched.
                        appendGridControl(
                                result, SelectionTypePropertyPlaceholder.GridType.RADIO, grpName, index,
                                selValue.mValue, selValue.mDisplayText,
                                valueIndex == 0 && positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.first ? defSelected : selValue.mSelected,
                                disabled || dependancyDisabled, false/*special*/, enableAutoselect,
                                dims, pForPreview
                                );

                    } else {
                        if (addAtEnd) {
                            appendGridControl(
                                    result, SelectionTypePropertyPlaceholder.GridType.RADIO, grpName, index,
                                    defValue, defText, defSelected,
                                    disabled, true/*special*/, enableAutoselect, dims, pForPreview
                                    );
                            addAtEnd = false;

                        } else {
                            appendGridEmptyCell(result, col, dims, gridOrder);
                            break; //stop filling the row
                        }
                    } //end if (there is no more buttons)
                } //end for each column

                appendGridRowEnd(result);

                oddRow = !oddRow;
            } //end for each row

            if (positionDefaultValue == SingleSelectPlaceholder.PositionOfDefaultValue.below) {
                appendGridRowStart(result, oddRow);

                appendGridControl(
                        result, SelectionTypePropertyPlaceholder.GridType.RADIO, grpName, index,
                        defValue, defText, defSelected,
                        disabled, true/*special*/, enableAutoselect, dims, pForPreview
                        );

                appendGridRowEnd(result);
                oddRow = !oddRow;
            }
            appendGridTableEnd(result);

            appendApplyChangeLink(
                    result, property, index, formName, form, pContainer, disabled, dependancyDisabled,
                    true, false
                    );
        } //end if

        return result.toString();
    }

    /**
     * Renders each displayed option as a radio input with its own label, joining the entries with
     * pSeparator; returns an empty string when count is missing.
     */
    private String getSimpleRadioGrid(
            String pSeparator,
            PageContext pPageContext, ZPreselectedValueWrapper pValue
            ) throws JspException {
        StringBuilder result = new StringBuilder();

        String countStr = mParams.get("count");
        if (countStr != null) {
            String property = mParams.get("prop");

            Object value = null;
            if (pValue != null) {
                value = pValue.mValue;
            } else {
                value = RequestUtils.lookup(pPageContext, mParams.get("form"), property, null);
            }
            // Converting to a string lets the equality check compare string to string, so an
            // Integer 3 in the bean matches option value "3".
            if (value != null) {
                value = value.toString();
            }

            int count = Integer.parseInt(countStr);
            for (int i = 0; i < count; ++i) {
                String valueStr = mParams.get("value" + i);
                String textStr = mParams.get("text" + i);
                boolean checked = Util.areObjectsEqual(valueStr, value);

                // An onlySel option appears only while it is the checked one; options without that
                // key are always listed.
                if (checked || mParams.get("onlySel" + i) == null) {
                    // The separator is placed between entries only, never before the first one.
                    if (result.length() > 0) {
                        result.append(pSeparator);
                    }

                    // The id combines the property and the option value, so each label's for
                    // attribute points at its own input; the whole id is HTML-encoded once.
                    String objectID = Util.encodeHTMLString(
                        "radio_" + property + "_option[" + valueStr + "]");

                    result.append("<input type=\"radio\"");
                    result.append(" id=\"").append(objectID).append('"');
                    result.append(" name=\"").append(Util.encodeHTMLString(property)).append('"');
                    result.append(" value=\"").append(Util.encodeHTMLString(valueStr)).append('"');
                    if (checked) {
                        result.append(" checked");
                    }
                    result.append('>');
                    result.append("<label for=\"").append(objectID).append("\">");
                    result.append("&nbsp;").append(Util.encodeHTMLString(textStr));
                    result.append("</label>");
                }
            }
        }

        return result.toString();
    }

}
