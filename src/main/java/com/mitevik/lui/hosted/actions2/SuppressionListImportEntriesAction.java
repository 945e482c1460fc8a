/*
 * Drives the import of addresses into a suppression list, with one import view data object kept in
 * the HTTP session. createViewData seeds that object from the import settings cached for the
 * current user. prepareBeforeExecute rejects requests that lack a list, lack view data, or come
 * from a user without edit rights. selectDatabasePlugin keeps the chosen connection number in step
 * with the settings' database source. launch saves the settings to the cache, starts a
 * SuppressionListImporter with a progress reporter stored in the session, and the result pages
 * then branch on the SQL message the settings hold.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.UploadSuppressionListAddressesForm;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.SuppressionListImporter;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.UserRightType;

public class SuppressionListImportEntriesAction extends SuppressionListEntriesActionBase<SuppressionListImportViewData>
{
    /**
     * The key is built from the simple class name, giving
     * "SuppressionListImportEntriesAction.settingsSessionKey", so a session holds only one import
     * view data at a time.
     */
    public static final String VIEW_DATA_SESSION_KEY = SuppressionListImportEntriesAction.class.getSimpleName() + ".settingsSessionKey";

    public static final String                  SHOW_LAUNCH_RESULT  = "showLaunchResult";
    public static final String                  SHOW_UPLOAD_PAGE    = "showUploadPage";
    public static final String                  SELECT_DATABASE_PLUGIN    = "selectDatabasePlugin";

    public static final String LAUNCH_RESULT = "launchResult";

    @Override
    protected SuppressionListImportViewData getViewDataFromSession()
    {
        // Returns null when nothing is stored under the key.
        return (SuppressionListImportViewData) mSession.getAttribute(VIEW_DATA_SESSION_KEY);
    }

    @Override
    public void setViewDataInSession()
    {
        mSession.setAttribute(VIEW_DATA_SESSION_KEY, mViewData);
    }

    @Override
    protected SuppressionListImportViewData createViewData() throws InternalServerException
    {
        SuppressionListImportSettings settings =
            SuppressionListCache.getImportSettingsForScope(mCurrentUser);

        // The current user is passed as the CacheScope, so connection lookups and completeness
        // checks use the user's scope.
        return new SuppressionListImportViewData(mSuppressionList, settings, LUIMain.getBundle(mSession), mCurrentUser);
    }

    @Override
    public void prepareBeforeExecute(Enum<?> methodName) throws InvalidUsageException, InternalServerException
    {
        // The list and view data are checked before rights. Admins pass without the
        // EDIT_SUPPRESSION_LIST_DATA right.
        if (
            mSuppressionList == null ||
            mViewData == null ||
            !(
                mCurrentUser.isAdmin() ||
                mCurrentUser.hasUserRight(UserRightType.EDIT_SUPPRESSION_LIST_DATA)
            )
        )
        {
            throw new InvalidUsageException();
        }
    }

    public String showUploadPage()
    {
        // A new upload form is built from the current settings each time, replacing any form
        // already in the session.
        mSession.setAttribute("uploadSuppressionListAddressesForm", new UploadSuppressionListAddressesForm(mViewData.getSettings()));

        return "showUploadPage";
    }

    public String selectDatabasePlugin()
    {
        return execute(() -> {
            String connToPreselect;

            // a connection marked for preselection wins over the current one and replaces it
            if (mViewData.getDatabaseConnectionSeqNoToPreselect() != null)
            {
                connToPreselect = mViewData.getDatabaseConnectionSeqNoToPreselect();

                // Storing the preselected number as the current one keeps
                // getDatabaseConnectionSeqNo in step with what is written to the database source
                // below.
                mViewData.setDatabaseConnectionSeqNo(connToPreselect);
            }
            else
            {
                connToPreselect = mViewData.getDatabaseConnectionSeqNo();
            }

            // An empty number, which is the "please select" entry, gives null values. Neither
            // branch below then replaces the source, and the source only has its number set to "".
            DatabaseConnectionSettings.Values values =
                    connToPreselect.isEmpty() ?
                            null :
                            LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(
                                    mCurrentUser, String.valueOf(connToPreselect));

            // if the newly preselected connection is JDBC, and it's a different type from the one in settings now
            if (values instanceof DatabaseConnectionValuesJDBC &&
                    !(mViewData.getSettings().getDatabaseSource() instanceof DatabaseSourceJDBC))
            {
                // A fresh source drops the old source's settings. A source of the same type is
                // kept as is, with only its connection number updated below.
                mViewData.getSettings().setDatabaseSource(new DatabaseSourceJDBC());
            }
            else if (values instanceof DatabaseConnectionValuesLDAP &&
                    !(mViewData.getSettings().getDatabaseSource() instanceof DatabaseSourceLDAP))
            {
                mViewData.getSettings().setDatabaseSource(new DatabaseSourceLDAP());
            }

            // The source is still null when no connection was chosen and none existed before. In
            // that case the number is recorded only in the view data.
            if (mViewData.getSettings().getDatabaseSource() != null)
            {
                mViewData.getSettings().getDatabaseSource().setDatabaseConnectionSeqNo(connToPreselect);
            }

            return SELECT_DATABASE_PLUGIN;
        });
    }

    public String prepareForImport()
    {
        return execute(() -> "input");
    }

    public String launch()
    {
        return execute(() -> {
            // The settings are cached for the user's scope inside a gatekeeper section closed by
            // try-with-resources, before the importer is created.
            try (Gatekeeper
                 g = LUIMain.GATEKEEPER.enter())
            {
                SuppressionListCache.setImportSettingsForScope(mCurrentUser, mViewData.getSettings());
            }

            SimpleCountingActivityReporter reporter =
                    new SimpleCountingActivityReporter("hosted/suppressionList.msg.importingToSuppressionList", "hosted/suppressionList.msg.rows");
            // The progress flow goes on to showLaunchSuccess when the import succeeds and to the
            // error JSP when it fails.
            reporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY,
                    "/hosted/suppressionList/listImportEntries_showLaunchSuccess.action");
            reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp");
            // The importer receives the session's view data, the same object that
            // getLaunchResultAction and the result pages read afterwards.
            new SuppressionListImporter(mSuppressionList, mViewData, reporter).start();
            // The reporter is stored in the session so that later requests for the progress page
            // can find it.
            mSession.setAttribute(ProgressReporter.SESSION_KEY, reporter);
            return reporter.getCompletionResult(SHOW_LAUNCH_RESULT, "progress");
        });
    }

    public String getLaunchResultAction()
    {
        // A non-null SQL message from the launch sends the user to the errors page; otherwise the
        // success page is shown.
        return mViewData.getSQLMessageDuringLaunch() != null ? "showLaunchErrors" : "showLaunchSuccess";
    }

    public String showLaunchErrors()
    {
        return "input";
    }

    public String showLaunchSuccess()
    {
        return LAUNCH_RESULT;
    }

    public String confirmLaunchResult()
    {
        return "showAddresses";
    }
}
