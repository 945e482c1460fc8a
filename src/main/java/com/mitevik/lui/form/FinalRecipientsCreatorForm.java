package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

/**
 * A form that can create the final recipients from its recipients source.
 */

public interface FinalRecipientsCreatorForm extends ListRecipientsProvider
{

    /**
     * @return an object describing the source of the generated final
     *         recipients
     */
    public RecipientsSource getSource();

    /**
     * Creates the final recipients.
     *
     * @param scope
     *            the cache scope to work in
     * @return a reporter for the progress of the creation
     */
    ProgressReporter createFinalRecipients( @NotNull CacheScope scope ) throws ExternalDataAccessException,
            InternalServerException;

}
