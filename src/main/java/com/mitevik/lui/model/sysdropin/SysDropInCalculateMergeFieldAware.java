/*
 * Recipient-specific drop-in whose data comes from a FormulaRecipientSpecificDataProvider built
 * from the formula; the provider's string is used unchanged as the merge value.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lui.parser.LUIFormulaTree;

public class SysDropInCalculateMergeFieldAware
    extends SysDropInRecipientSpecific
{
    private String mFormula;

    public SysDropInCalculateMergeFieldAware(String pFormula, LUIFormulaTree pFormulaTree)
    {
        super(new FormulaRecipientSpecificDataProvider(pFormula, pFormulaTree));

        mFormula = pFormula;
    }

    @Override
    public String getProcessedMergeValue(final RecipientSpecificData pRecipientSpecificData)
    {
        return ((RecipientSpecificDataString)pRecipientSpecificData).mValue;
    }

    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor pOther)
    {
        // Compares formula text only, and pOther must be of this class or the cast fails.
        return mFormula.equals(((SysDropInCalculateMergeFieldAware)pOther).mFormula);
    }
}
