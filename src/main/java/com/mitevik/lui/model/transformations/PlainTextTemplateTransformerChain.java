/*
 * Fixes the step order for plain text template pages in a static list that is built once, shared
 * by every instance and handed to the base chain through getSteps. Unlike the content chain, it
 * starts with EscapeHTMLTags, has no view processing, and ends with template cleanup followed by
 * AddScrollPositionJavaScript.
 */
package com.mitevik.lui.model.transformations;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

/**
 * {@link CodeTransformerChain} for plain text template page transformations
 */
public class PlainTextTemplateTransformerChain extends CodeTransformerChain {
	
	private static Vector<CodeTransformationStep> sTransformationSteps;
	
	static {
		sTransformationSteps = new Vector<>();
		// Runs first, on the template text, before any placeholder or drop-in values are inserted.
		sTransformationSteps.add(new EscapeHTMLTags());
		sTransformationSteps.add(new ReplaceTemplatePlaceholdersInPlainText());
		sTransformationSteps.add(new ReplaceDropIns());
		sTransformationSteps.add(new ReplaceSimpleSysDropIns(false));
		sTransformationSteps.add(new ReplaceUnrepresentableChars());
		sTransformationSteps.add(new CleanupAfterTemplateTransformation());
		sTransformationSteps.add(new AddScrollPositionJavaScript());
	}
	
	public PlainTextTemplateTransformerChain(Function<Boolean, String> copyrightStringFunction) {
		super(copyrightStringFunction);
	}
	
	@Override
	protected Iterator<CodeTransformationStep> getSteps() {
		return sTransformationSteps.iterator();
	}
	
}
