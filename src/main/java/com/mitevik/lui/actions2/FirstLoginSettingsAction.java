/*
 * Handles the first-login settings dialog as a model-driven action whose view data is tied to the
 * session key FirstLoginSettingsViewData.SESSION_KEY and built from the resource bundle and
 * session by createNewViewData. showInput renders the form, loadClassicListDetails fills in
 * classic list details and redisplays it, save stores the chosen preferences, and importLists
 * picks the next page for list import.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.model.PendingClassicListservListsConversionTask;
import com.mitevik.lui.preferences.PreferencesUser;

public class FirstLoginSettingsAction extends LUIStruts2ModelDrivenAction<FirstLoginSettingsViewData> {

    @Override
    protected FirstLoginSettingsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        return new FirstLoginSettingsViewData(mBundle, mSession);
    }

    protected String getModelSessionKey() {
        return FirstLoginSettingsViewData.SESSION_KEY;
    }

    public String showInput() {
        return INPUT;
    }

    /**
     * Ajax save of the dialog. Time zone, week start and number format are stored only when a time
     * zone was chosen, and choosing one also deletes the entry that marks the zone as guessed by
     * the app. The hidden-info flag is only ever set to TRUE here, never cleared. When a classic
     * list conversion is already running, the current user's conversion set is stored in the
     * session. The result is always ok.
     */
    public String save() {
        return executeAjax(
                result->{
                    PreferencesUser prefs = PreferencesUser.getFromSession(mSession);

                    if (mViewData.getTimeZoneID() != null) {
                        prefs.putDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__ZONE, mViewData.getTimeZoneID());
                        // remove this reminder if user chose time zone
                        prefs.deleteDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__ZONE__GUESSED_BY_APP);

                        prefs.putDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY, mViewData.isSundayFirstDayOfWeek());

                        prefs.putDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__NUMBER, mViewData.getNumberFormat());
                    }

                    if(mViewData.isInfoAboutImportableClassicListsHidden()) {
                        prefs.putDefaultEntry(PreferencesUser.Key.HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN, Boolean.TRUE);
                    }

                    // The count is only trusted once details were loaded. For example, loaded
                    // details with 0 importable lists hide the import dialog for this session,
                    // while unloaded details leave it as it was.
                    if(mViewData.isClassicListDetailsLoaded() && mViewData.getCountOfClassicListsAvailableForImport() == 0) {
                        mViewData.setImportDialogHiddenForSession(true);
                    }

                    if(mViewData.isClassicListConversionAlreadyRunning()) {
                        mSession.setAttribute(
                                ClassicListservListConversionSet.SESSION_KEY,
                                PendingClassicListservListsConversionTask.getInstance().getConversionSetForScope(mCurrentUser)
                        );
                    }

                    result.writeOk();
                }
        );
    }

    /**
     * Loads the classic list details into the view data, then returns INPUT so the same form is
     * shown again with them.
     */
    public String loadClassicListDetails() {
        return execute(
                () -> {
                    mViewData.loadClassicListDetails();
                    return INPUT;
                }
        );
    }

    /**
     * Sends the user to the conversions overview when a conversion is already running, otherwise
     * to the selection of lists to convert.
     */
    public String importLists() {
        return execute(
                ()-> {
                    if(mViewData.isClassicListConversionAlreadyRunning()) {
                        return "listConversionsOverview";
                    }
                    else {
                        return "selectListservListsForConversion";
                    }
                }
        );
    }

}
