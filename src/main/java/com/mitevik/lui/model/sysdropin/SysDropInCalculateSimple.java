/*
 * Simple drop-in that evaluates a formula once, in the constructor, and substitutes that text
 * wherever the drop-in appears. The result is computed with a null argument and reused for every
 * replacement, yet replacement is allowed only where the recipient profile is offered.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.LUICalculateErrorReason;
import com.mitevik.lui.parser.LUIFormulaTree;

import java.util.EnumSet;

public class SysDropInCalculateSimple
    extends SysDropInBaseSimple
{
    private String mFormulaResult;

    // requires the recipient profile
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> pJobModelProperties)
    {
        return pJobModelProperties != null
            && pJobModelProperties.contains(JobModelPropertyAccess.SENDABLE_RECIPIENT_PROFILE);
    }

    public SysDropInCalculateSimple(LUIFormulaTree pFormulaTree)
        throws CalculateException
    {
        Object lResult;
        String lResultString;

        lResult = pFormulaTree.getResult(null);
        // Set-typed results are rejected with RESULT_OF_TYPE_SET_NOT_SUPPORTED, while a null
        // result becomes the empty string.
        if (ResultType.isSet(lResult))
        {
            throw new CalculateException(LUICalculateErrorReason.RESULT_OF_TYPE_SET_NOT_SUPPORTED, 0, -1);
        }
        if (lResult == null)
        {
            mFormulaResult = "";
        }
        else
        {
            lResultString = lResult.toString();
            // Results longer than 900 characters are rejected; exactly 900 is still accepted.
            if (lResultString.length() > 900)
            {
                throw new CalculateException(LUICalculateErrorReason.RESULT_TOO_LONG, 0, -1);
            }
            mFormulaResult = lResultString;
        }
    }

    @Override
    public boolean isEqualTo(final Object pOther)
    {
        // Instances are equal when their results match, whatever the formula, and the recursion
        // check in replaceSimpleSystemDropIns relies on this.
        return mFormulaResult.equals(((SysDropInCalculateSimple)pOther).mFormulaResult);
    }

    @Override
    public String getReplacementContent(final SysDropInBaseSimple pStartedFor, final CacheScope pCacheScope, @Nullable final SysDropInReplacer.ContentPart pContentPart, final boolean pForPreviewOrTestSend)
    {
        return mFormulaResult;
    }
}
