/*
 * Renders a multi-selection control, either as a placeholder instruction to be expanded later or
 * as a finished grid of checkboxes. Both paths read the same parameter map, mParams, which the
 * constructor fills and marks as multi. getCheckboxGrid reads numbered "valueN"/"textN"/"onlySelN"
 * entries, settles each one's preselection, filters them through isOptionDisplayed and lays the
 * survivors out row by row. When nothing survives, it outputs the "text0" message instead.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.awt.Dimension;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class MultiSelectionDescriptor extends SelectionDescriptorBase
	{
	private static final String SD_MULTI = "multi";
	private static final AtomicLong sUniqueIDForDisabledGrid = new AtomicLong(); // gives grids without a property a unique input name
	
	public MultiSelectionDescriptor(String unused)
		{
		super(unused);
		}

	public MultiSelectionDescriptor(
			String name, 
			String dataTable, 
			String attrName,
			ParsedAttributesBase parsedAttributes, 
			boolean disabled,
			SelectionTypePropertyPlaceholder.SelectionValuesProducer producer)
			throws InternalServerException
		{
		super(name, dataTable, attrName, parsedAttributes, disabled, producer);
	
		// The "multi" flag is stored as the string "true" because every parameter is later
		// serialized through Util.mapToParamString.
		mParams.put(SD_MULTI, "true");
	
		String maxRowsStr = parsedAttributes.get(CustomizableControlStyleAttribute.maxrows); 
		// The visible height is only set when both a producer and a maxrows attribute exist, and
		// it is capped at the real option count: maxrows 5 with 12 values gives size "5", and
		// maxrows 5 with 3 values gives "3". A non-numeric maxrows makes parseInt throw.
		if (producer != null && maxRowsStr != null)
			{
			 int maxRows=Integer.parseInt(maxRowsStr); 
			 int valueCount=producer.getValueCount();
		 	 mParams.put("size", String.valueOf(Math.min(maxRows, valueCount)));
			}
		}

	public String getDynamicPlaceholder(boolean isCheckboxGrid)
		{
		StringBuilder builder = new StringBuilder();
		// The instruction is wrapped in the surrounding table markup, and the closing part
		// receives the "prop" parameter.
		appendSurroundingTableStart(builder);
		// add back the instruction
        builder.append(BlockTagBase.create(isCheckboxGrid
			? "#checkboxGrid:" : "#multiSelect:",
			Util.mapToParamString(mParams)));

		appendSurroundingTableEnd(builder, mParams.get("prop"), null);
		return builder.toString();
		}
	
	// renders the selection values as a grid of checkboxes

	public String getCheckboxGrid(
			ListContainer list, 
			CustomizationId customizationId, 
			PageContext pageContext,
			SelectionDescriptorBase.ZPreselectedValueWrapper wrapper,
			Long transactionId) throws InternalServerException, JspException
	    {
	    StringBuilder builder=new StringBuilder();
	    String dataTable = mParams.get("prop"); 
	    // Only the presence of a "dis" key matters, not its value.
	    boolean disabled = mParams.get("dis") != null; 
	    String formName=mParams.get("form");
	    // check for dependant fields
	    Object form = pageContext.getSession().getAttribute(formName);
	    // Dependency information comes from the session form stored under the "form" name.
	    // Anything that is not a SubscriberBaseForm counts as having no dependants.
	    boolean sourceField = (form instanceof SubscriberBaseForm? ((SubscriberBaseForm) form).isSourceFieldForDependantFields(getIndexForIndexedProperty(dataTable)) : false);
	    
	    String countStr = mParams.get("count");
        int index = getIndexForIndexedProperty(dataTable);
        Vector<SelectionTypePropertyPlaceholder.SelectionValue> values = new Vector<SelectionTypePropertyPlaceholder.SelectionValue>();
        // Without a "count" parameter no options are collected, so the method falls through to the
        // "text0" output.
        if (countStr != null)
            {
            ServletRequest request = pageContext.getRequest();
            boolean debugMode = request.getParameter("testDelivery") != null;
            DBSelectionList.Subset subset = null;
            // The subset is skipped when a testDelivery request parameter is present, so
            // isOptionDisplayed then receives null.
            if (!debugMode)
                {
                subset = getSubset(list, customizationId, pageContext, transactionId);
                }
            int count = Integer.parseInt(countStr);
            // do we need to update the selection values (only for dependant fields we should be able to determine if we
            // did a selection)
            boolean updateOptions = (form instanceof SubscriberBaseForm? ((SubscriberBaseForm) form).areSourceAndDependantFields(index,
                    DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request)) : false);
            // preselected values (if supported)
            Object allPreselectedValues = null;
            String allPreselectedValuesStr = null;
            // "force" names a page attribute expected to hold a long[] of preselected values. It
            // takes precedence over the current value.
            if ((allPreselectedValuesStr = mParams.get("force")) != null)
                {
                allPreselectedValues = pageContext.getAttribute(allPreselectedValuesStr);
                }
            // currently selected values
            Object value = null;
            // A supplied wrapper's value wins over looking up the property on the form.
            if (wrapper != null)
                {
                value = wrapper.mValue;
                }
            else if (dataTable != null)
                {
                value = RequestUtils.lookup(pageContext, formName, dataTable, null);
                }
            String valueStr = null;
            // Numbering starts at 1 because index 0 is kept for the fallback text. With count 4,
            // entries value1 to value3 are read.
            for (int i = 1; i < count; i++)
                {
                valueStr = mParams.get("value" + i);
                boolean preSelected = false;
                // Every valueN must parse as a long. A missing entry or a non-numeric value
                // throws.
                long longValue = Long.parseLong(valueStr);
                if (allPreselectedValues != null)
                    {
                    // This is a linear search that stops at the first match in the forced array.
                    for (int j = 0; !preSelected && j < ((long[]) allPreselectedValues).length; j++)
                        {
                        preSelected = (((long[]) allPreselectedValues)[j] == longValue);
                        }
                    }
                else if (value != null)
                    {
                    for (int j = 0; !preSelected && j < ((long[]) value).length; j++)
                        {
                        preSelected = ((long[]) value)[j] == longValue;
                        }
                    }
                else
                    {
                    // With neither forced nor current values, only the entry whose value is -1
                    // starts checked.
                    preSelected = -1L == longValue;
                    }
                    boolean onlySelectableItem = mParams.get("onlySel" + i) != null;
                    boolean addOption = isOptionDisplayed(valueStr, subset, preSelected, true, updateOptions, onlySelectableItem);
                    if (addOption)
                        {
                        SelectionTypePropertyPlaceholder.SelectionValue selectionValue = new SelectionTypePropertyPlaceholder.SelectionValue(valueStr, mParams.get("text"+i), preSelected);
                        values.add(selectionValue);
                        }
                }                   
            }

        // Items are placed by calculateDimension's grid, and the "grid" parameter picks the fill
        // order, with DEFAULT_GRID_ORDER passed as the fallback.
        if (!values.isEmpty())
            {
            Dimension grid = calculateDimension(values.size());
            boolean evenRow = true;
            
            SelectionTypePropertyPlaceholder.GridOrder order = Util.safeValueOf(SelectionTypePropertyPlaceholder.GridOrder.class, mParams.get("grid"), SelectionTypePropertyPlaceholder.DEFAULT_GRID_ORDER);
            appendGridTableStart(builder);
            
            // Without a property, each render draws a fresh name from the shared atomic counter,
            // e.g. CHECKBOXGRID0, then CHECKBOXGRID1.
            String inputName = dataTable != null? dataTable : "CHECKBOXGRID" + sUniqueIDForDisabledGrid.getAndIncrement();
            // The && binds before ?:, so the form is asked only for a non-negative index.
            boolean fieldDisabled = (index > -1) && form instanceof SubscriberBaseForm ? (((SubscriberBaseForm) form).isDependantFieldDisabled(index)) : false;
            
            for (int y = 0; y < grid.height; y++)
                {
                appendGridRowStart(builder, evenRow);
                for (int x = 0; x < grid.width; x++)
                    {
                    int valueIndex = getValueIndexForGridPosition(grid, order, y, x, false);
                    // Once a grid position maps past the last value, one empty cell is written and
                    // the rest of that row is skipped.
                    if (valueIndex < values.size())
                        {
                        SelectionTypePropertyPlaceholder.SelectionValue selectionValue = values.get(valueIndex);
                        appendGridControl(builder, SelectionTypePropertyPlaceholder.GridType.CHECKBOX, inputName, index, selectionValue.mValue, selectionValue.mDisplayText, selectionValue.mSelected, disabled || fieldDisabled, false, sourceField, grid, false);
                        }
                    else
                        {
                        appendGridEmptyCell(builder, x, grid, order);
                        break;
                        }
                    }
                appendGridRowEnd(builder);
                // The flag alternates so consecutive rows get different row-start markup.
                evenRow = !evenRow;
                }
            
            appendGridTableEnd(builder);
            
            // The apply-change link is added after the table and receives both the global and the
            // dependent-field disabled state.
            appendApplyChangeLink(builder, dataTable, index, formName, form, list, disabled, fieldDisabled, true, true);
            return builder.toString();
            }
        else
            {
            // The fallback text is HTML-encoded. When "cClass" is set it is wrapped in a span,
            // with the class value inserted as given.
            String text = Util.encodeHTMLString(mParams.get("text0"));;
            String cssClass = mParams.get("cClass");
            if (cssClass == null)
                {
                return text;
                }
            else
                {
                return "<span class=\"" + cssClass + "\">" + text + "</span>";
                }
            }
	    }

	
	}  // end of MultiselectionDescriptor
