/*
 * Builds multi-selection form controls from the parameter map mParams inherited from
 * SelectionDescriptorBase. The constructor marks the map as multi. getDynamicPlaceholder
 * serialises the map into a "#checkboxGrid:" or "#multiSelect:" block tag inside the wrapper
 * markup. getCheckboxGrid reads the numbered options from the map and decides which are selected
 * from a preselected value or the session form bean. It keeps those that isOptionDisplayed accepts
 * and lays them out column by column with an apply-change link, or falls back to the text0 label
 * when none remain.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class MultiSelectionDescriptor
        extends SelectionDescriptorBase
{
    private static final String SD_MULTI = "multi";
    /**
     * Shared by all instances, so grids without a "prop" parameter get distinct names even across
     * concurrent requests; it advances only when such a grid is rendered.
     */
    private static final AtomicLong sUniqueIDForDisabledGrid = new AtomicLong();

    public MultiSelectionDescriptor(String aValue,
                                    String aFormName,
                                    String aBeanName,
                                    ParsedAttributesBase aParsedAttributes,
                                    boolean aDefaultTypeIsList,
                                    SelectionTypePropertyPlaceholder.SelectionValuesProducerBase aSelectionValuesSupplier)
            throws InternalServerException
    {
        super(aValue, aFormName, aBeanName, aParsedAttributes, aDefaultTypeIsList, aSelectionValuesSupplier);
        // Stored in mParams, so "multi=true" ends up in the parameter string of every block tag
        // getDynamicPlaceholder builds.
        mParams.put(SD_MULTI, "true");
    }

    @SuppressWarnings("unchecked")
    public String getDynamicPlaceholder(boolean aCheckboxGrid)
    {
        StringBuilder returnValue = new StringBuilder();

        appendWrapperStart(returnValue);

        // Only the tag differs between the two kinds; both carry the same parameter string.
        String tag = aCheckboxGrid ? "#checkboxGrid:" : "#multiSelect:";
        String params = Util.mapToParamString(mParams);

        returnValue.append(BlockTagBase.create(tag, params));

        appendWrapperEnd(returnValue, mParams.get("prop"), null);

        return returnValue.toString();
    }

    public String getCheckboxGrid(
    		ListContainer aListContainer,
    		CustomizationId aPatientId,
            PageContext aPageContext,
            ZPreselectedValueWrapper aPreselectedValue,
            Long aSubscriberId)
            throws InternalServerException, JspException
    {
        String property = mParams.get("prop");
        // Presence alone disables the grid; the parameter's value is never read.
        boolean disabled = mParams.get("dis") != null;
        String form = mParams.get("form");
        // The "form" parameter names a session attribute; the dependent-field checks below apply
        // only when that attribute is a SubscriberBaseForm.
        Object bean = aPageContext.getSession().getAttribute(form);
        boolean dependantFieldSource = bean instanceof SubscriberBaseForm && ((SubscriberBaseForm) bean).isSourceFieldForDependantFields(getIndexForIndexedProperty(property));
        String sCount = mParams.get("count");
        int index = getIndexForIndexedProperty(property);
        Vector<SelectionTypePropertyPlaceholder.SelectionValue> visibleValues = new Vector<SelectionTypePropertyPlaceholder.SelectionValue>();
        if (sCount != null)
        {
            ServletRequest request = aPageContext.getRequest();
            // With a testDelivery parameter no subset is fetched, so isOptionDisplayed receives a
            // null subset.
            boolean testMode = request.getParameter("testDelivery") != null;
            long[] selectedValues = null;
            DBSelectionList.Subset subset = null;
            if (!testMode)
            {
                subset = getSubset(aListContainer, aPatientId, aPageContext, aSubscriberId);
            }
            // Options are numbered from 1 to count-1, with slot 0 reserved for the fallback label;
            // for example, count=4 reads value1 to value3. A non-numeric count or value throws
            // NumberFormatException.
            int count = Integer.parseInt(sCount);
            boolean dependantFieldsSyncing = (bean instanceof SubscriberBaseForm)
                    && ((SubscriberBaseForm) bean).areSourceAndDependantFields(index, DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request));

            // A preselected value takes precedence over the form bean lookup, and both must hold a
            // long[].
            if (aPreselectedValue != null)
            {
                selectedValues = (long[]) aPreselectedValue.mValue;
            }
            else if (property != null)
            {
                selectedValues = (long[]) RequestUtils.lookup(aPageContext, form, property, null);
            }
            for (int i = 1; i < count; ++i)
            {
                String value = mParams.get("value" + i);
                boolean isSelected = false;
                long val = Long.parseLong(value);
                if (selectedValues != null)
                {
                    // read selected flag from the form values
                    for (int t = 0; !isSelected && t < selectedValues.length; ++t)
                    {
                        isSelected = selectedValues[t] == val;
                    }
                }
                else
                {
                    // no form values: only the -1 option is preselected
                    isSelected = (-1L == val);
                }
                // The last argument is true when an "onlySel" parameter exists for this option
                // number.
                if (isOptionDisplayed(value, subset, isSelected, true, dependantFieldsSyncing, mParams.get("onlySel" + i) != null))
                {
                    visibleValues.add(new SelectionTypePropertyPlaceholder.SelectionValue(value, mParams.get("text" + i), isSelected));
                }
            }
        }

        String returnValue;
        if (!visibleValues.isEmpty())
        {
            StringBuilder buf = new StringBuilder();
            appendGridOuterStart(buf);

            String gridName = property != null ? property : "CHECKBOXGRID" + sUniqueIDForDisabledGrid.getAndIncrement();

            // The bean is asked about disabled dependent fields only for a non-negative index.
            boolean dependantDisabled = index > -1 && bean instanceof SubscriberBaseForm && ((SubscriberBaseForm) bean).isDependantFieldDisabled(index);

            int actualOption = 0;
            int optionCount = visibleValues.size();

            int columns = getMaxColumns(optionCount);
            // Rows is the ceiling of options over columns. For example, 7 options in 3 columns
            // give 3 rows, filled top to bottom: 3, 3, then 1.
            int rows = (int) Math.round(Math.ceil((double) optionCount / columns));

            // Display options columnwise
            float columnWidth = 1.0f / columns;
            for (int col = 0; col < columns; col++)
            {
                buf.append("<div class=\"mitevik_lma_responsiveGridColumn\"");
                // Each column gets an equal share of the width, about 33.33% for three columns.
                buf.append(" style=\"width:").append(100F * columnWidth).append("%\">");
                for (int row = 0; row < rows; row++)
                {
                    // Later columns can run short; with 4 options in 3 columns (2 rows) the third
                    // column is written as an empty div.
                    if (actualOption < optionCount)
                    {
                        SelectionTypePropertyPlaceholder.SelectionValue option = visibleValues.get(actualOption);
                        appendGridControl(buf, SelectionTypePropertyPlaceholder.GridType.CHECKBOX, gridName, index, option.mValue, option.mDisplayText, option.mSelected, disabled
                                || dependantDisabled, dependantFieldSource, false);
                        actualOption++;
                    }
                }
                buf.append("</div>\r\n");
            }

            appendGridOuterEnd(buf);
            appendApplyChangeLink(buf, property, index, form, bean, aListContainer, disabled, dependantDisabled, true, true);

            returnValue = buf.toString();
        }
        else
        {
            // With no visible options the HTML-encoded text0 label is returned, wrapped in a span
            // only when a cClass parameter is given.
            String text = Util.encodeHTMLString(mParams.get("text0"));
            String cssClass = mParams.get("cClass");
            if (cssClass == null)
            {
                returnValue = text;
            }
            else
            {
                returnValue = "<span class=\"" + cssClass + "\">" + text + "</span>";
            }
        }

        return returnValue;
    }
}
