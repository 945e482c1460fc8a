/*
 * Base type for actions that can be started from outside a user session. Each instance is
 * serializable, carries the cache scope that owns it, and offers two perform variants, with
 * isResponseNeededToPerformAction telling which one the action needs. Subclasses supply a log
 * message, and by default an action may be triggered again after it runs.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.TriggeredActionResult;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.upload.FormFile;

public abstract class TriggerableAction
        implements Serializable
{
    private static final long serialVersionUID = 3634726904260000475L;
    /**
     * Subclasses use this owner to locate their target objects, for example as the scope of a
     * cache lookup.
     */
    @NotNull
    protected CacheScope mOwner;

    protected TriggerableAction(@NotNull CacheScope pOwner)
    {
        this.mOwner = pOwner;
    }

    @NotNull
    public CacheScope getmOwner()
    {
        return this.mOwner;
    }

    /**
     * Variant for actions that need only the request; the key is passed on to the work the action
     * starts.
     */
    public abstract TriggeredActionResult perform(HttpServletRequest pRequest, String pExternallyTriggeredActionKey)
            throws InternalServerException, InvalidActionStateException, ActionNotExecutableException, ActionException, ZXObjectStoreException;

    public abstract TriggeredActionResult perform(HttpServletRequest pRequest, HttpServletResponse pResponse, String pExternallyTriggeredActionKey)
            throws InvalidActionStateException, ActionNotExecutableException;

    public abstract String getLogMessage();

    public abstract boolean isResponseNeededToPerformAction();

    /**
     * Subclasses override this to stop re-triggering, for example once a delivery is finished.
     */
    public boolean isReTriggerableAfterPerform()
    {
        return true;
    }

    /**
     * Carries an error message key, an optional value merged into that message, and a log message
     * explaining why the action could not run.
     */
    public static class ActionNotExecutableException
            extends Exception
    {
        public final String mAdditionalLogMessage;
        public final String mErrorKey;
        public final String mErrorMergeValue;

        /**
         * The two-argument form leaves the merge value null.
         */
        public ActionNotExecutableException(String pErrorKey, String pAdditionalLogMessage)
        {
            this(pErrorKey, null, pAdditionalLogMessage);
        }

        public ActionNotExecutableException(String pErrorKey, String pErrorMergeValue, String pAdditionalLogMessage)
        {
            this.mErrorKey = pErrorKey;
            this.mErrorMergeValue = pErrorMergeValue;
            this.mAdditionalLogMessage = pAdditionalLogMessage;
        }

        /**
         * The log-only form leaves both the error key and the merge value null.
         */
        public ActionNotExecutableException(String pAdditionalLogMessage)
        {
            this.mErrorKey = null;
            this.mErrorMergeValue = null;
            this.mAdditionalLogMessage = pAdditionalLogMessage;
        }

        public ActionNotExecutableException(String pAdditionalLogMessage, Throwable pCause)
        {
            this.mErrorKey = null;
            this.mErrorMergeValue = null;
            this.mAdditionalLogMessage = null;
        }
    }

    public static class InvalidActionStateException
            extends Exception
    {
    }

    /**
     * Implemented by actions that accept an uploaded file and its character encoding, which must
     * be supplied before perform runs.
     */
    public static abstract interface ActionWithAdditionalData
    {
        public abstract void setDataFile(FormFile pDataFile, String pCharacterEncoding);
    }
}
