/*
 * Defines the contract for system drop-ins that are replaced by one string, and the static routine
 * that substitutes them inside marker-delimited text. Subclasses say which job-model properties
 * they need in isReplacementAllowed, produce their text in getReplacementContent and define
 * identity in isEqualTo. The equals method consults isEqualTo only for objects of exactly the same
 * class. The scanner parses each candidate and refuses a drop-in equal to the one the expansion
 * started for. It raises all collected parse errors together once the whole text has been
 * processed.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

import java.util.EnumSet;

public abstract class SysDropInBaseSimple
    extends SysDropInBase
{
    public enum JobModelPropertyAccess
    {
        SENDER_INFO,
        SELECTED_RECIPIENT_LIST,
        SENDABLE_RECIPIENT_PROFILE,
    }

    /**
     * No properties at all, so drop-ins that need sender, list or profile data are left
     * unreplaced. SysDropInCustomValue expands nested drop-ins with this set.
     */
    public static final EnumSet<JobModelPropertyAccess> LAYOUT_CUSTOMIZATION = EnumSet.noneOf(JobModelPropertyAccess.class);
    public static final EnumSet<JobModelPropertyAccess> STANDARD_JOB_CONTENT_EDIT_PREVIEW = EnumSet.of(JobModelPropertyAccess.SENDER_INFO, JobModelPropertyAccess.SELECTED_RECIPIENT_LIST);
    public static final EnumSet<JobModelPropertyAccess> JOB_CONTENT_READONLY_PREVIEW = EnumSet.of(JobModelPropertyAccess.SENDER_INFO, JobModelPropertyAccess.SELECTED_RECIPIENT_LIST);
    /**
     * Of these four sets, only this one offers the recipient profile, which
     * SysDropInCalculateSimple requires.
     */
    public static final EnumSet<JobModelPropertyAccess> LANDING_PAGE_READONLY_PREVIEW = EnumSet.of(JobModelPropertyAccess.SENDER_INFO, JobModelPropertyAccess.SELECTED_RECIPIENT_LIST, JobModelPropertyAccess.SENDABLE_RECIPIENT_PROFILE);

    public abstract boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> pJobModelProperties);
    /**
     * pStartedFor is the drop-in whose expansion led here, so nested expansions can detect
     * recursion; the scanner itself passes null.
     */
    public abstract String getReplacementContent(SysDropInBaseSimple pStartedFor, @NotNull CacheScope pCacheScope, @Nullable SysDropInReplacer.ContentPart pContentPart, boolean pForPreviewOrTestSend)
        throws InternalServerException, InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException;
    public abstract boolean isEqualTo(Object pOther);

    @Override
    public boolean equals(final Object pOther)
    {
        // The exact class comparison lets each isEqualTo cast its argument without a check, and a
        // subclass instance never equals a superclass one.
        return pOther != null
            && pOther.getClass() == this.getClass()// exact same class
            && this.isEqualTo(pOther);
    }

    /**
     * Replaces in place each pMarkerStart...pMarkerEnd span whose trimmed inner text starts with
     * '*' and parses as an allowed simple drop-in. Other spans, disallowed drop-ins and those
     * whose parsing fails stay as written.
     */
    public static void replaceSimpleSystemDropIns(StringBuilder pContentBuilder, String pMarkerStart, String pMarkerEnd, SysDropInBaseSimple pStartedFor, @NotNull CacheScope pCacheScope, MailJobPropertiesForDropInValidation pMailJobPropertiesForValidation, EnumSet<JobModelPropertyAccess> pJobModelProperties, @NotNull String pLocalizationBundleKeyForReplacement, SysDropInReplacer.ContentPart pContentPart, boolean pForPreviewOrTestSend)
        throws DropInElementCache.DropInReplacementException, InvalidRecursiveReplacementException
    {
        DropInElementCache.DropInErrorsContainer errors;
        int lStartMarkerLen;
        int lEndMarkerLen;
        int lPosMarkerStart;
        int lPosMarkerEnd;
        String lExpression;
        String lExpressionTrim;
        String lReplacement;
        SysDropInBase lSysDropIn;

        errors = new DropInElementCache.DropInErrorsContainer();

        lStartMarkerLen = pMarkerStart.length();
        lEndMarkerLen = pMarkerEnd.length();
        // Empty markers delimit nothing, so the content is returned unchanged.
        if (lStartMarkerLen < 1
            || lEndMarkerLen < 1
           )
        {
            return;
        }
        // Starting at minus the marker length makes the first search begin at offset zero.
        lPosMarkerStart = -lStartMarkerLen;
        while ((lPosMarkerStart = Util.indexIn(pContentBuilder, pMarkerStart, lPosMarkerStart + lStartMarkerLen)) > -1)
        {
            lPosMarkerEnd = Util.indexIn(pContentBuilder, pMarkerEnd, lPosMarkerStart + lStartMarkerLen);
            // Without an end marker the position is -1, so this start is skipped and the search
            // resumes just after it.
            if (lPosMarkerEnd > lPosMarkerStart)
            {
                lExpression = pContentBuilder.substring(lPosMarkerStart + lStartMarkerLen, lPosMarkerEnd);
                lExpressionTrim = lExpression.trim();
                if (!lExpressionTrim.isEmpty()
                    && lExpressionTrim.charAt(0) == "*".charAt(0)// quick check
                   )
                {
                    lReplacement = null;
                    try
                    {
                        lSysDropIn = parseSystemDropInText(pMarkerStart + lExpression + pMarkerEnd, lExpressionTrim, pMailJobPropertiesForValidation, null, pCacheScope, SysDropIn.SIMPLE_DROP_INS);
                        if (lSysDropIn instanceof SysDropInBaseSimple)
                        {
                            // A drop-in equal to the one being expanded would expand itself, so
                            // this aborts the whole call instead of being collected as an error.
                            if (lSysDropIn.equals(pStartedFor))
                            {
                                throw new InvalidRecursiveReplacementException(lExpressionTrim);
                            }
                            else if(((SysDropInBaseSimple)lSysDropIn).isReplacementAllowed(pJobModelProperties))
                            {
                                lReplacement = ((SysDropInBaseSimple)lSysDropIn).getReplacementContent(null, pCacheScope, pContentPart, pForPreviewOrTestSend);
                            }

                            if (lReplacement != null)
                            {
                                pContentBuilder.replace(lPosMarkerStart, lPosMarkerEnd + lEndMarkerLen, lReplacement);
                                // Resumes the scan right after the inserted text, so a replacement
                                // is never rescanned. In "a{{*X}}b" with a 5-character
                                // replacement, start 1 becomes 1+5-2=4, and the next search begins
                                // at 6, which is the 'b'.
                                lPosMarkerStart += lReplacement.length() - lStartMarkerLen;
                            }
                            else
                            {
                                // Skips past an unreplaced drop-in. With the end at 5 and "}}",
                                // the start becomes 5+2-2=5, so searching resumes at 7.
                                lPosMarkerStart = lPosMarkerEnd + lEndMarkerLen - lStartMarkerLen;
                            }
                        }
                    }

                    catch (DropInElementCache.DropInErrorsException e)
                    {
                        errors.add(e.getDropInErrors());
                    }

                    catch (final MessageForUserException|ZXObjectStoreException|InternalServerException ignore)
                    {
                        // ignore this SysDropIn
                    }
                }
            }
        }

        // This is raised only after every marker was visited, so replacements already made remain
        // in the builder.
        if (errors.hasErrors())
        {
            throw new DropInElementCache.DropInReplacementException(pLocalizationBundleKeyForReplacement, errors);
        }
    }
}
