/*
 * Checked exception carrying a SubscriberInputErrors list, either wrapped around a single error in
 * a new list or taken as given.
 */
package com.mitevik.lui.hosted.model;

public class SubscriberInputException extends Exception {
	
	
	private final SubscriberInputErrors mInputErrors;
	
	
	public SubscriberInputException(SubscriberInputError pInputError) {
		
		super();
		
		mInputErrors = new SubscriberInputErrors();
		mInputErrors.add(pInputError);
		
	}
	
	public SubscriberInputException(SubscriberInputErrors pInputErrors) {
		
		super();
		
		mInputErrors = pInputErrors;
		
	}
	
	public SubscriberInputErrors getmInputErrors(){
		return this.mInputErrors;
	}
	
	
}
