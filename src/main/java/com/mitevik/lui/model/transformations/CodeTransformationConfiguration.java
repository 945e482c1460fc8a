package com.mitevik.lui.model.transformations;

/**
 * A configuration that may be passed from one {@link CodeTransformationStep} to the next. theoretically, each step could work with its own configuration. 
 *
 */
public interface CodeTransformationConfiguration
{
	/**
	 * 
	 * @return true, if the result of a transformation may be stored for later re-use with this configuration
	 */
	boolean isBufferable();
	
	
	/**
	 * 
	 * @return An integer that can be used to identify the configuration when a buffered content transformation result is looked up
	 */
	int getBufferKey();
}
