/*
 * Runs landing-page code through a fixed sequence of four transformation steps, kept in one static
 * list that every instance shares; getSteps hands them out in the order they were added.
 */
package com.mitevik.lui.model.transformations;

import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;

public
class LandingPageTransformerChain extends CodeTransformerChain {

    private static
    Vector<CodeTransformationStep> sTransformationSteps;

    static {

        sTransformationSteps = new Vector<>();

        sTransformationSteps.add(new ReplaceHTMLDropIns());

        sTransformationSteps.add(
                new ReplaceSimpleSysDropIns(true)
        );

        sTransformationSteps.add(new ProcessHTMLForView());

        sTransformationSteps.add(new CleanupAfterHTMLContentTransformation());

    }

    /**
     * Инициализация экземпляра здесь и сейчас
     */
    public LandingPageTransformerChain(Function<Boolean, String> getHTMLMarker) {
        // The marker function is only passed on to the base chain.
        super(getHTMLMarker);
    }

    @Override
    protected
    Iterator<CodeTransformationStep> getSteps() {
        return sTransformationSteps.iterator();
    }
}
