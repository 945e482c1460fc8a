/*
 * Deprecated recipient-specific drop-in whose provider gets the full reference text, the name
 * extracted from its parentheses and an optional emptiness checker. The provider's string result
 * is used unchanged as the merge value.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;

@Deprecated
public class SysDropInHasContent
    extends SysDropInRecipientSpecific
{
    public SysDropInHasContent(@NotNull String pReferencedName, @Nullable DropInReplacer.DropInNotEmptyChecker pReferencedNotEmptyChecker)
        throws DropInElementCache.DropInErrorsException
    {
        super(new HasContentRecipientSpecificDataProvider(pReferencedName, getReferencedName(pReferencedName), pReferencedNotEmptyChecker));
    }

    /**
     * Returns the text between the first '(' and the following ')', so "hasContent(foo)" gives
     * "foo". Non-blank text after ')' is a syntax error, and a reference without a complete pair
     * yields the empty string.
     */
    private static String getReferencedName(@NotNull String pReference)
        throws DropInElementCache.DropInErrorsException
    {
        int lOpeningBrace;
        int lClosingBrace;

        lOpeningBrace = pReference.indexOf('(');
        if (lOpeningBrace > -1)
        {
            lClosingBrace = pReference.indexOf(')', lOpeningBrace);
            if (lClosingBrace > lOpeningBrace)
            {
                if (!pReference.substring(lClosingBrace + 1).trim().isEmpty())
                {
                    throw new DropInElementCache.DropInErrorsException(pReference, DropInElementCache.DropInError.SYNTAX_ERROR, pReference);
                }
                return pReference.substring(lOpeningBrace + 1, lClosingBrace);
            }
        }
        return "";
    }

    @Override
    public String getProcessedMergeValue(final RecipientSpecificData pRecipientSpecificData)
    {
        return ((RecipientSpecificDataString)pRecipientSpecificData).mValue;
    }

    @Override
    public boolean isLogicallyEqualProcessor(final RecipientSpecificDataToMergeValueProcessor pOther)
    {
        // Equal when the provider keys match; pOther must be of this class.
        return this.getRecipientSpecificDataProvider().mKey.equals(((SysDropInHasContent)pOther).getRecipientSpecificDataProvider().mKey);// TODO differentiate by EmptyChecker
    }
}
