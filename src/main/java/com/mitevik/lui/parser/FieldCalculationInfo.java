package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaCalculationInfo;

/**
 * Calculation info that also supplies merge field values by index to field nodes.
 */
public abstract class FieldCalculationInfo extends FormulaCalculationInfo  {

	protected FieldCalculationInfo(Long inDeliverySeqNo)
	{
		super(inDeliverySeqNo);
	}

	/**
	 * Returns the merge field's value.
	 *
	 * @param	idx
	 *     		Index of the merge field
	 */
	public abstract Object getMergeValue(int idx);
}
