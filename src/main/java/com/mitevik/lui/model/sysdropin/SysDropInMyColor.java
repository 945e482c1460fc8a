/*
 * Resolves a customer-defined color named in a drop-in's parameters to its hex value at
 * construction. It fails with a drop-in error when the reference is absent or unknown. Replacement
 * later returns that hex value unchanged, and equality compares only the color identifier.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.CustomColorsList;

import java.util.EnumSet;

public class SysDropInMyColor extends SysDropInBaseSimple {
    private final String mColor;
    private final String mReplacementText;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        return contextInformation != null;
    }

    public SysDropInMyColor(String originalContentAndParams, CustomColorsList customColorList) throws DropInElementCache.DropInErrorsException {
        // The color ID is everything after the first whitespace, trimmed: for "myColor  c1 " it is
        // "c1". With no whitespace there is no ID.
        int firstWhiteSpacePos = Util.indexOfWhitespace(originalContentAndParams);

        String colorId = firstWhiteSpacePos < 0 ? null : originalContentAndParams.substring(firstWhiteSpacePos).trim();

        // A missing ID or a missing color list is reported as missing required attributes.
        if (colorId == null || customColorList == null) {
            throw new DropInElementCache.DropInErrorsException(
                originalContentAndParams, DropInElementCache.DropInError.MISSING_REQUIRED_ATTRIBUTES, originalContentAndParams
            );
        } else {
            CustomColorsList.CustomColor customColor = customColorList.getById(colorId);
            // An ID that is not found in the list is reported as a syntax error.
            if (customColor == null) {
                throw new DropInElementCache.DropInErrorsException(
                    originalContentAndParams, DropInElementCache.DropInError.SYNTAX_ERROR, originalContentAndParams
                );
            } else {
                this.mReplacementText = customColor.getHexValue();
                this.mColor = colorId; // color is globally unique (in its customer scope) so color identifier is enough to check logical equality
            }
        }

    }

    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) {
        // The hex value is returned as is; encodeHTML has no effect here.
        return this.mReplacementText;
    }

    @Override
    public boolean isEqualTo(Object dn2) {
        SysDropInMyColor myColor = (SysDropInMyColor) dn2;
        return myColor.mColor.equals(this.mColor);
    }
}
