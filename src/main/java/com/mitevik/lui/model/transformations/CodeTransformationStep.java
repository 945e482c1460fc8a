package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

/**
 * This class defines the interface for code transformation steps.
 *
 */
public interface CodeTransformationStep
{
	/**
	 * Executes the transformation step on the given source
	 * @param configuration
	 * @param source
	 * @param errorsContainer
	 * @throws InvalidUsageException
	 * @throws InternalServerException
	 */
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer) throws InvalidUsageException, InternalServerException;
}
