/*
 * Action for the staggered sending settings (block size and waiting minutes) of one of several
 * recipient forms held in the session. Each prepareFor handler binds the view data to one form's
 * session key and to the JSP to return to; save then validates the two text fields and puts a new
 * ZStaggeredSendingSettings, or null when staggering is off, into that form. Input errors are
 * gathered as action and field errors, and the step fails only after both fields were checked.
 * Save needs a prior prepareFor call on the same view data, since the target form comes from init.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

public class StaggeredSendingSettingsAction extends LUIStruts2ModelDrivenAction<StaggeredSendingSettingsViewData> {

    /**
     * Result names returned by cancel and the prepareFor handlers.
     */
    private static final String CANCEL = "cancel";
    private static final String EDIT = "edit";

    /**
     * Inclusive lower bound for the block size.
     */
    private static final int MIN_BLOCK_SIZE = 1000;

    /**
     * Inclusive upper bound, read once when the class loads from the DISTRIBUTE_CHUNK_SIZE ini
     * entry, with 100000 used as the default.
     */
    private static final int MAX_BLOCK_SIZE = LUIMain.sIniValues.getIniInteger(LUIIni.Entry.DISTRIBUTE_CHUNK_SIZE, 100000);

    /**
     * Waiting time must lie in 1 to 120 inclusive.
     */
    private static final int MIN_WAITING_TIME = 1;

    private static final int MAX_WAITING_TIME = 120;

    @Override
    protected StaggeredSendingSettingsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        return new StaggeredSendingSettingsViewData(mBundle);
    }

    /**
     * The prepareFor handlers differ only in the return JSP and in the session key of the
     * recipients form they bind.
     */
    public String prepareForCSVListRecipients() {
        return execute(
                () -> {
                    mViewData.init("/JSP/recipients/CSV/advancedSettings.jsp", "csvListRecipientsForm", mSession);

                    return EDIT;
                }
        );
    }

    public String prepareForDBListRecipients() {
        return execute(
                () -> {
                    mViewData.init("/JSP/recipients/DBList/advancedSettings.jsp", "dbListRecipientsForm", mSession);

                    return EDIT;
                }
        );
    }

    public String prepareForJobResponseRecipients() {
        return execute(
                () -> {
                    mViewData.init("/JSP/recipients/jobResponse/advancedSettings.jsp", "jobResponseRecipientsForm", mSession);

                    return EDIT;
                }
        );
    }

    public String prepareForSimpleHostedRecipients() {
        return execute(
                () -> {
                    mViewData.init("/JSP/recipients/simpleHosted/advancedSettings.jsp", "simpleHostedRecipientsForm", mSession);

                    return EDIT;
                }
        );
    }

    public String prepareForTargetGroupRecipients() {
        return execute(
                () -> {
                    mViewData.init("/JSP/recipients/targetGroup/advancedSettings.jsp", "targetGroupRecipientsForm", mSession);

                    return EDIT;
                }
        );
    }

    /**
     * Returns INPUT directly, without running execute.
     */
    public String edit() {
        return INPUT;
    }

    public String save() {
        return execute(
                () -> {
                    // Stays null when staggering is disabled, so saving then clears any settings
                    // on the form.
                    ZStaggeredSendingSettings staggeredSendingSettings = null;

                    if (mViewData.isStaggeringEnabled()) {
                        // Placeholder that reaches the settings object only if no error was
                        // registered.
                        int blocksize = -1;
                        String blocksizeString = mViewData.getBlockSize().trim();

                        try {
                            if (blocksizeString.isEmpty()) {
                                registerBlockSizeInputError("recipients/staggeredSendingSettings.err.blockSizeEmpty");
                            } else {
                                blocksize = Integer.parseInt(blocksizeString);

                                // With the default maximum, "500" is too small, "1000" and
                                // "100000" pass, and "100001" is too big.
                                if (blocksize < MIN_BLOCK_SIZE) {
                                    registerBlockSizeInputError("recipients/staggeredSendingSettings.err.blockSizeTooSmall");
                                } else if (MAX_BLOCK_SIZE < blocksize) {
                                    registerBlockSizeInputError("recipients/staggeredSendingSettings.err.blockSizeTooBig");
                                }
                            }
                        } catch (NumberFormatException e1) {
                            registerBlockSizeInputError("recipients/staggeredSendingSettings.err.blockSizeInvalid");
                        }

                        String waitingSecondsString = mViewData.getWaitingTime().trim();
                        int waitingMinutes = -1;

                        try {
                            if (waitingSecondsString.isEmpty()) {
                                registerWaitingTimeInputError("recipients/staggeredSendingSettings.err.waitingTimeEmpty");
                            } else {
                                // The parsed value is checked against the waiting time bounds, 1
                                // to 120.
                                waitingMinutes = Integer.parseInt(waitingSecondsString);

                                if (waitingMinutes < MIN_WAITING_TIME) {
                                    registerWaitingTimeInputError("recipients/staggeredSendingSettings.err.waitingTimeTooShort");
                                } else if (MAX_WAITING_TIME < waitingMinutes) {
                                    registerWaitingTimeInputError("recipients/staggeredSendingSettings.err.waitingTimeTooLong");
                                }
                            }
                        } catch (NumberFormatException e) {
                            registerWaitingTimeInputError("recipients/staggeredSendingSettings.err.waitingTimeInvalid");
                        }

                        // Both fields are checked before this point, so the page shows every error
                        // at once.
                        if (hasActionErrors()) {
                            throw new Struts2Action.StepFailedException();
                        }

                        staggeredSendingSettings = new ZStaggeredSendingSettings(blocksize, waitingMinutes);
                    }

                    // Writes to the form bound by init, replacing whatever settings it held.
                    mViewData.getRecipientForm().setmStaggeredSendingSettings(staggeredSendingSettings);

                    return SUCCESS;
                }
        );
    }

    public String cancel() {
        return CANCEL;
    }

    /**
     * The JSP path that the prepareFor handler passed to init.
     */
    public String getReturnURL() {
        return mViewData.getReturnURL();
    }

    public String getMinWaitingTimeForDisplay() {
        return String.valueOf(MIN_WAITING_TIME);
    }

    public String getMaxWaitingTimeForDisplay() {
        return String.valueOf(MAX_WAITING_TIME);
    }

    /**
     * The block size bounds go through the session's number formatter, while the waiting time
     * bounds are plain String.valueOf text.
     */
    public String getMinBlockSizeForDisplay() {
        return LUIMain.getNumberFormatter(mSession).format(MIN_BLOCK_SIZE);
    }

    public String getMaxBlockSizeForDisplay() {
        return LUIMain.getNumberFormatter(mSession).format(MAX_BLOCK_SIZE);
    }

    /**
     * The message gets the raw entered text as its first argument and the formatted minimum and
     * maximum as the next two, and the blockSize field is marked as faulty.
     */
    private void registerBlockSizeInputError(final String key_) {
        addActionError(
                getText(
                        key_,
                        new String[]{
                                mViewData.getBlockSize()
                                , getMinBlockSizeForDisplay()
                                , getMaxBlockSizeForDisplay()
                        }
                )
        );

        addFieldError("blockSize", getText("app.err.fieldMarker"));
    }

    /**
     * Same pattern as for the block size, with the waiting time text and its bounds, marking the
     * waitingTime field.
     */
    private void registerWaitingTimeInputError(final String key_) {
        addActionError(
                getText(
                        key_,
                        new String[]{
                                mViewData.getWaitingTime()
                                , getMinWaitingTimeForDisplay()
                                , getMaxWaitingTimeForDisplay()
                        }
                )
        );

        addFieldError("waitingTime", getText("app.err.fieldMarker"));
    }
}
