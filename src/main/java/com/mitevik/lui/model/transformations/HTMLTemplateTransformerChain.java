/*
 * Chain for viewing HTML templates. It runs the same first four steps as
 * HTMLContentTransformerChain, then CleanupAfterTemplateHTMLTransformation and last
 * AddScrollPositionJavaScript. The steps live in one static list built once, so every instance
 * shares the same step objects, and getSteps hands out a new iterator on each call.
 */
package com.mitevik.lui.model.transformations;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

public class HTMLTemplateTransformerChain extends CodeTransformerChain {

    /**
     * chain of transformations
     */
    private static Vector<CodeTransformationStep> sTransformationSteps = new Vector<>();
    
    static {
        sTransformationSteps.add(new ReplaceTemplatePlaceholdersInHTML());
        sTransformationSteps.add(new ReplaceHTMLDropIns());
        sTransformationSteps.add(new ReplaceSimpleSysDropIns(true));
        sTransformationSteps.add(new ProcessHTMLForView());
        sTransformationSteps.add(new CleanupAfterTemplateHTMLTransformation());
        sTransformationSteps.add(new AddScrollPositionJavaScript());
    }

    public HTMLTemplateTransformerChain(Function<Boolean, String> codeSupplier) {
        super(codeSupplier);
    }

    @Override
    protected Iterator<CodeTransformationStep> getSteps() {
        return sTransformationSteps.iterator();
    }
}
