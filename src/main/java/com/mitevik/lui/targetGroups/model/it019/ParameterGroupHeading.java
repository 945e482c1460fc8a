package com.mitevik.lui.targetGroups.model.it019;

/**
 * UI element representing a parameter group heading.
 * 
 *
 */
public class ParameterGroupHeading extends UIElement {

	static final long serialVersionUID = 2316697918789976099L;

	
	public ParameterGroupHeading() {
		super();
	}


	/**
	 * Copy constructor.
	 * 
	 * @param aGroupHeading the instance to clone
	 */
	public ParameterGroupHeading(final ParameterGroupHeading aGroupHeading) {
		// Copying delegates entirely to UIElement, because this class adds no fields.
		super(aGroupHeading);
	}
	
}
