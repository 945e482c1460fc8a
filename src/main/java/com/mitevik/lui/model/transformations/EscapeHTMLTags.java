/*
 * Transformation step that escapes ampersands and angle brackets in the builder, using the raw
 * character, ASCII replacement and HTML text forms defined in ContentTransformationUtil. PRE_POST
 * goes straight from raw characters to HTML text in one pass. PRE, POST and UNDO_PRE split that
 * work so other steps can run in between: PRE swaps raw characters for ASCII replacements, POST
 * turns those into HTML text, and UNDO_PRE restores the raw characters.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.util.Util;

public class EscapeHTMLTags implements CodeTransformationStep {

    public enum Type {
        PRE, POST, PRE_POST, UNDO_PRE
    }

    private Type mType;

    /**
     * Defaults to PRE_POST, the single-pass full escape.
     */
    public EscapeHTMLTags() {
        this(Type.PRE_POST);
    }
    
    public EscapeHTMLTags(Type type) {
        super();

        mType = type;
    }

    @Override
    public void execute(final CodeTransformationConfiguration config, 
        StringBuilder p_builder, TransformationErrorsContainer errors) {
        // Ignores config and errors; the builder is changed in place.
        escapeTags(mType, p_builder);
    }
    
    public static StringBuilder escapeTags(Type type, StringBuilder p_builder) {
        // There is no default branch: all four types are handled, and a null type makes the switch
        // throw NullPointerException.
        switch (type) {
            case PRE_POST:
                // Ampersand goes first, so any ampersand that the LT and GT replacements insert is
                // not escaped a second time.
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.AMP.oriChar(), ContentTransformationUtil.AMP.htmlText());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.LT.oriChar(), ContentTransformationUtil.LT.htmlText());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.GT.oriChar(), ContentTransformationUtil.GT.htmlText());
                break;
    
            case PRE:
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.AMP.oriChar(), ContentTransformationUtil.AMP.asciiReplacement());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.LT.oriChar(), ContentTransformationUtil.LT.asciiReplacement());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.GT.oriChar(), ContentTransformationUtil.GT.asciiReplacement());
                break;
    
            case POST:
                // The reverse passes handle ampersand last, mirroring the forward order.
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.LT.asciiReplacement(), ContentTransformationUtil.LT.htmlText());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.GT.asciiReplacement(), ContentTransformationUtil.GT.htmlText());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.AMP.asciiReplacement(), ContentTransformationUtil.AMP.htmlText());
                break;
    
            case UNDO_PRE:
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.LT.asciiReplacement(), ContentTransformationUtil.LT.oriChar());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.GT.asciiReplacement(), ContentTransformationUtil.GT.oriChar());
                Util.replaceStringBuilder(p_builder, ContentTransformationUtil.AMP.asciiReplacement(), ContentTransformationUtil.AMP.oriChar());
                break;
        }
        
        return p_builder;
    }
}
