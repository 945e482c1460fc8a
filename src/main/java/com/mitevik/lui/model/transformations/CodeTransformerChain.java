package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.function.Function;

/**
 * A chain of code transformations to get it ready for viewing
 */
public abstract class CodeTransformerChain {
    
    /**
     * the (supplier of the) original code
     */
    private final Function<Boolean, String> mCodeSupplier;
    
    /**
     * possibly buffered transformed code
     */
    protected BufferedCode mBufferedCode;
    
    /**
     * Real class implements this to return the list of transformation steps
     * 
     * @return an iterator over the transformation steps to apply
     */
    protected abstract Iterator<CodeTransformationStep> getSteps();
    
    protected CodeTransformerChain(Function<Boolean, String> codeSupplier) {
        super();

        mCodeSupplier = codeSupplier;
    }

    /**
     * Returns the code for this config. A bufferable config gets a stored result when its buffer
     * key has one. Otherwise the code is rebuilt from the supplier through every step and stored
     * when the config is bufferable. Never returns null.
     */
    public String transform(CodeTransformationConfiguration config, TransformationErrorsContainer errorContainer, boolean refresh)
        throws InvalidUsageException, InternalServerException {
        String myResult = null;

        if (mBufferedCode!=null) {
            myResult = mBufferedCode.getmContent(config);
        }

        //We need to do transformation if nothing is buffered or if we can't use buffers
        if (myResult==null || !config.isBufferable()) {
            // The refresh flag reaches the supplier only on a rebuild. A buffered hit ignores it,
            // so call clearBuffers() first to force fresh code.
            String transformedTemplate = mCodeSupplier.apply(refresh);
            
            // A null supplier result is neither transformed nor buffered, so the next call asks
            // the supplier again and this call returns "".
            if (transformedTemplate!=null) {
                
                //Apply all transformations to the current template code
                StringBuilder builder = new StringBuilder(transformedTemplate); 
                // Steps run in list order on one shared builder, so each step sees the previous
                // step's output.
                for (Iterator<CodeTransformationStep> it = getSteps(); it.hasNext();) {
                    CodeTransformationStep ts = it.next();
                    ts.execute(config, builder, errorContainer);
                }
            
                //The transformed code should go into the buffer if it is enabled
                myResult = builder.toString();
                if (config.isBufferable()) {
                    if (mBufferedCode==null) {
                        mBufferedCode = new BufferedCode();
                    }
                    
                    mBufferedCode.setmContent(myResult, config);
                }
            }
        }
        
        //Return the transformed code, or an empty string if there is none
        return (myResult==null ? "" : myResult);
    }
    
    /**
     * Drops every buffered variant at once, whatever its key.
     */
    public void clearBuffers() {
        mBufferedCode = null;
    }
    
    /**
     * Small container class for code for certain buffer IDs
     */
    public static class BufferedCode {
        /**
         * buffered HTML code
         */
        private Hashtable<Integer, String> mBuffer = new Hashtable<>();

        
        public BufferedCode() {
            super();
        }

        /**
         * Null when nothing is stored under this config's key, which makes transform() rebuild.
         */
        public String getmContent(CodeTransformationConfiguration config) {
            return mBuffer.get(config.getBufferKey());
        }
        
        public void setmContent(String value, CodeTransformationConfiguration config) {
            mBuffer.put(config.getBufferKey(), value);
        }
    }
}
