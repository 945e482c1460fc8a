/*
 * Declares what a recipients form offers when it can report how many recipients were loaded even
 * though they are built just in time. A caller checks for support first, then counts either
 * synchronously or through a returned ProgressReporter, and reads the count. A failure is read
 * back as a message key with a merge value and can be cleared.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;

import javax.servlet.http.HttpSession;

/**
 * Rozhrani umoznujici rozpoznat, ze jsme schopni zjistit kolik recipientu bylo nacteno
 * i pri just-in-time tvorbe
 *
 */
public interface JustInTimeCountAwareRecipientsForm {

    boolean isJustInTimeRecipientsCountSupported() throws InternalServerException;

    ZJustInTimeRecipientsCount getJustInTimeRecipientsCount();

    ProgressReporter countJustInTimeRecipientsAsynchronously(@NotNull User pCurrentUser, @NotNull HttpSession pHttpSession) throws InternalServerException, InvalidUsageException;

    String getJustInTimeRecipientsCountErrorKey();

    String getJustInTimeRecipientsCountErrorMergeValue();

	void resetJustInTimeRecipientsCountError();

    void countJustInTimeRecipients(@NotNull User pCurrentUser, @NotNull HttpSession pHttpSession) throws InternalServerException, InvalidUsageException;

}
