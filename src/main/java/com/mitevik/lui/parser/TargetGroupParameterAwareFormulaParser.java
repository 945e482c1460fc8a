/*
 * Extends the merge-field-aware parser so that placeholders between a configured opening and
 * closing tag are recognized, and every tree it creates is a LUIFormulaTree carrying those same
 * tags. The constructor registers a TargetGroupParameterHandler built from the same tags, and that
 * handler casts the tree to LUIFormulaTree when it adds parameter nodes, so the handler and
 * createTree depend on each other.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;

/**
 * A MergeFieldAwareFormulaParser that additionally recognizes target group parameter placeholders
 * delimited by the given opening and closing tags, and creates LUIFormulaTree instances.
 */
public class TargetGroupParameterAwareFormulaParser extends MergeFieldAwareFormulaParser {

	private String mParameterPlaceholderOpeningTag;
	private String mParameterPlaceholderClosingTag;

	public TargetGroupParameterAwareFormulaParser(@NotNull SelectionListSource.LookupTableSecondaryColumnDefinitionCache secondaryColumnCache, @NotNull String parameterPlaceholderOpeningTag, @NotNull String parameterPlaceholderClosingTag, @NotNull SecondaryColumnReferenceType allowedSecondaryColumnReferenceType) {
		super(secondaryColumnCache, true, allowedSecondaryColumnReferenceType, null);
		
		mParameterPlaceholderOpeningTag = parameterPlaceholderOpeningTag;
		mParameterPlaceholderClosingTag = parameterPlaceholderClosingTag;
		addSequenceHandler(new TargetGroupParameterHandler(parameterPlaceholderOpeningTag, parameterPlaceholderClosingTag));
	}

	@Override
	protected FormulaTree createTree(int startIndex, int endIndex, boolean parsedCommand) {
		// This must stay a LUIFormulaTree, because TargetGroupParameterHandler casts the tree it
		// is given to that type; any other tree type would make the cast throw a
		// ClassCastException while parsing.
		return new LUIFormulaTree(startIndex, endIndex, parsedCommand, mParameterPlaceholderOpeningTag, mParameterPlaceholderClosingTag);
	}

}
