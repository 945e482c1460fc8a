package com.mitevik.lui.form;

import com.mitevik.lib.io.PersistentLargeObject;

/**
 * This interface is to be implemented by all Actions and Forms participating
 * in the 'Remove duplicate recipients' process by creating the structure
 * containing all recipients that are duplicates according to the duplicate
 * elimination details.
 */
public interface DuplicateRecipientsCreatorForm extends FormWithDuplicateEliminationDetails {

    PersistentLargeObject getmFinalRecipients();

    PersistentLargeObject getmDuplicateRecipients();

    boolean ismQuoted();

    char getmQuote();

    char getmSeparator();

    boolean ismGuessable();
}
