/*
 * Fixes the step order for plain text content pages. Placeholders are replaced first, so that
 * their errors are recorded before the drop-in steps read them; then come drop-ins, simple system
 * drop-ins, view processing, character replacement and cleanup. The list is built once and shared
 * by every instance.
 */
package com.mitevik.lui.model.transformations;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

/**
 * {@link CodeTransformerChain} for plain text content page transformations
 */
public class PlainTextContentTransformerChain extends CodeTransformerChain {
	
	private static final Vector<CodeTransformationStep> TRANSFORMATION_STEPS;
	
	static {
		TRANSFORMATION_STEPS = new Vector<>();
		TRANSFORMATION_STEPS.add(new ReplaceTemplatePlaceholdersInPlainText());
		TRANSFORMATION_STEPS.add(new ReplaceDropIns());
		// false selects plain text rather than HTML mode.
		TRANSFORMATION_STEPS.add(new ReplaceSimpleSysDropIns(false));
		TRANSFORMATION_STEPS.add(new ProcessPlainTextForView());
		TRANSFORMATION_STEPS.add(new ReplaceUnrepresentableChars());
		TRANSFORMATION_STEPS.add(new CleanupAfterContentTransformation());
	}
	
	public PlainTextContentTransformerChain(Function<Boolean, String> copyrightStringFunction) {
		super(copyrightStringFunction);
	}
	
	@Override
	protected Iterator<CodeTransformationStep> getSteps() {
		// Each call gives the base chain a fresh iterator over the shared list.
		return TRANSFORMATION_STEPS.iterator();
	}
	
}
