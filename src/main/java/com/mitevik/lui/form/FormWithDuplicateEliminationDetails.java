package com.mitevik.lui.form;

import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;

/**
 * Interface to be implemented by Forms that carry duplicate elimination
 * details.
 */

public interface FormWithDuplicateEliminationDetails
{
    /**
     * Lets shared code read the details from any form that carries them, without knowing the
     * concrete form class.
     */
    public DuplicateEliminationDetails getmDuplicateEliminationDetails();
}
