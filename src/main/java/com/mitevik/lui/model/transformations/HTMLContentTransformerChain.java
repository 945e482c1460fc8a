/*
 * Chain for viewing HTML content, run in this order: ReplaceTemplatePlaceholdersInHTML,
 * ReplaceHTMLDropIns, ReplaceSimpleSysDropIns, ProcessHTMLForView,
 * CleanupAfterHTMLContentTransformation and finally PrepareStationeryBlocksInHTML. The step list
 * is static and built once, so every instance shares the same step objects, and getSteps returns a
 * fresh iterator per transformation.
 */
package com.mitevik.lui.model.transformations;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

public class HTMLContentTransformerChain extends CodeTransformerChain {

    /**
     * chain of transformations
     */
    private static Vector<CodeTransformationStep> sTransformationSteps = new Vector<>();
    
    static {
        sTransformationSteps.add(new ReplaceTemplatePlaceholdersInHTML());
        sTransformationSteps.add(new ReplaceHTMLDropIns());
        sTransformationSteps.add(new ReplaceSimpleSysDropIns(true));
        sTransformationSteps.add(new ProcessHTMLForView());
        sTransformationSteps.add(new CleanupAfterHTMLContentTransformation());
        sTransformationSteps.add(new PrepareStationeryBlocksInHTML());
    }
    
    public HTMLContentTransformerChain(Function<Boolean, String> codeSupplier) {
        super(codeSupplier);
    }

    @Override
    protected Iterator<CodeTransformationStep> getSteps() {
        return sTransformationSteps.iterator();
    }
}
