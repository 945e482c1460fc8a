/*
 * Serves a subscriber list page through Struts 2 actions that work on the
 * SubscribersLeafThroughList held in the model-driven SubscribersFilterViewData. The sorting
 * actions change the order-by, abort the list's retrieval and start filling its memory buffer
 * again asynchronously, then send back the new header HTML. The header, body and footer HTML each
 * come from a separate internal action. That action is called by URL, from the subclass's base
 * path plus the create type's suffix, and its output is written as CDATA into a DataAjaxResult.
 * The refresh actions send back fresh HTML together with whether the server-side buffer is
 * complete.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.LUILeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.res.LUIResources;

import java.util.TreeMap;
import java.util.Vector;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Subclasses supply only getBaseActionURLPath, and every fetch URL is built from that path.
 */
public abstract class SubscribersListActionBase extends LUIStruts2ModelDrivenAction<SubscribersFilterViewData> {

    /* AJAX result keys */
    public static final String POLL_CYCLE_DUMMY_TABLE_HTML = "pollCycleDummyTableHTML";

    /* AJAX result keys */
    public static final String HEADER_BODY_HTML = "headerCellHTML";

    /* AJAX result keys */
    public static final String FOOTER_HTML = "footerHTML";

    /* AJAX result keys */
    public static final String RETRIEVAL_COMPLETE = "retrievalComplete";

    /* AJAX result keys */
    public static final String CONDITION_EMPTY = "conditionEmtpy";

    /* AJAX result keys */
    public static final String COUNT_OF_ROWS_NOT_SHOWN = "countOfRowsNotShown";

    /**
     * Bound by Struts through setSystemColumnName and read back through getSystemColumnName.
     */
    private String mSystemColumnName;

    @SuppressWarnings("UnusedDeclaration") // for struts
    public String addFirstOrderBy() {
        // Finds the result-value key whose unique key equals the column key from the view data and
        // makes it the first order-by column. If no key matches, the order stays as it was, but
        // the buffer is still refilled and the header is still rewritten.
        return executeAjax(
            result -> {
                final SubscribersLeafThroughList leafList = mViewData.getmLeafList();
                final Vector resultValueKeys = leafList.getResultValueKeys(mBundle);

                String uniqueKey = mViewData.getUniqueKeyForColumn();

                for (Object resultValueKey : resultValueKeys) {
                    LUILeafThroughList.ZResultValueKey rvKey = (LUILeafThroughList.ZResultValueKey) resultValueKey;

                    // The break stops at the first match, so the order-by is changed at most once
                    // per call.
                    if (rvKey.mUniqueKey.equals(uniqueKey)) {
                        mViewData.getOrderBy().addFirstOrderByColumnForResultValueKey(rvKey);
                        mViewData.applyOrderByToLeafListAndRestartRetrieval();

                        break;
                    }
                }

                // Runs whether or not a key matched, so a call with an unknown column still aborts
                // the list's retrieval and starts it again.
                leafList.abortRetrieval(true);

                leafList.populateResultSetMemoryBufferAsynchronously(mCurrentUser, (LUIResources) mBundle, mViewData.getCreateType());

                writeHeader(result);
            }
        );
    }

    @SuppressWarnings("UnusedDeclaration") // for struts
    public String toggleDescending() {
        // Flips the descending flag of the column that matches the view data's column key, then
        // refills the buffer and returns the header, in the same way as addFirstOrderBy.
        return executeAjax(
            result -> {
                SubscribersLeafThroughList leafList = mViewData.getmLeafList();
                Vector resultValueKeys = leafList.getResultValueKeys(mBundle);

                String uniqueKey = mViewData.getUniqueKeyForColumn();

                for (Object resultValueKey : resultValueKeys) {
                    LUILeafThroughList.ZResultValueKey rvKey = (LUILeafThroughList.ZResultValueKey) resultValueKey;

                    // There is no break here, so every key with this unique key is toggled and the
                    // order-by is reapplied for each one.
                    if (rvKey.mUniqueKey.equals(uniqueKey)) {
                        mViewData.getOrderBy().toggleDescending(rvKey);
                        mViewData.applyOrderByToLeafListAndRestartRetrieval();
                    }
                }

                leafList.abortRetrieval(true);

                leafList.populateResultSetMemoryBufferAsynchronously(mCurrentUser, (LUIResources) mBundle, mViewData.getCreateType());

                writeHeader(result);
            }
        );
    }
    /**
     * With a base path "p", the request goes to "p_showHeaderBody.action?" plus the create-type
     * suffix, using the current request, response and application context. A failed fetch becomes
     * an InternalServerException, which ends the AJAX call.
     */
    protected void writeHeader(final DataAjaxResult result_) throws InternalServerException {

        // The header is rendered by an internal action and fetched via its URL
        String baseMediaFileURL = getBaseActionURLPath() + "_showHeaderBody.action?";

        // Adding the suffix lets the internal action render for the same create type as this
        // request.
        baseMediaFileURL = baseMediaFileURL + mViewData.getCreateType().toURLSuffix();

        // Now we go and read in the document
        try {
            result_.writeCData(HEADER_BODY_HTML, NetUtil.getResultFromURL(baseMediaFileURL, mRequest, mResponse, LUIMain.getContext ()));
        } catch (NetUtil.UnableToGetResponseFromURLException e) {
            throw new InternalServerException("Unable to populate body table", e);
        }

    }

    @SuppressWarnings("UnusedDeclaration") // for struts
    public String prepareFilterForEdit() {
        // Drops the condition-group view data from the session before the "showFilter" result is
        // shown.
        return execute(
            () -> {
                mSession.removeAttribute(SubscribersFilterConditionGroupViewData.SESSION_KEY);

                return "showFilter";
            }
        );
    }

    @SkipValidation
    @SuppressWarnings("UnusedDeclaration") // for struts
    public String showList() {
        return execute(
            () -> {
                SubscribersLeafThroughList leafList = mViewData.getmLeafList();

                // With no leaf list, nothing is computed or started and SUCCESS is still returned.
                if(leafList != null) {
                    final long selectedSegmentSeqNo = leafList.getSelectedSegmentSeqNo();

                    // A sequence number below zero means no segment is selected, so the
                    // incompatible set is cleared to an empty map.
                    if(selectedSegmentSeqNo > -1) {
                        // process for selected segment

                        final HostedListBase hostedList = (HostedListBase) leafList.getmHostedObject();

                        // determine the incompatible base segments while holding the gatekeeper
                        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                            // The incompatible base segments are computed inside the gatekeeper,
                            // and try-with-resources closes it even if the computation throws.
                            leafList.setIncompatibleBaseSegments(leafList
                                    .getSelectedSegmentCondition()
                                    .getIncompatibleBaseSegments(hostedList, selectedSegmentSeqNo));
                        }
                    } else {
                        // process for subscribers list
                        leafList.setIncompatibleBaseSegments(new TreeMap<>());
                    }

                    // The buffer is filled only when no incompatible base segments were found, or
                    // when a segment is being edited, in which case it is filled anyway.
                    if(
                        leafList.getIncompatibleBaseSegments().isEmpty()
                        || mViewData.getCreateType() == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT
                    ){
                        // start filling the memory buffer for the list
                        leafList.populateResultSetMemoryBufferAsynchronously(mCurrentUser, (LUIResources) mBundle, mViewData.getCreateType());
                    }
                }

                return SUCCESS;
            }
        );
    }

    @SkipValidation
    @SuppressWarnings("UnusedDeclaration") // for struts
    public String showBodyTable() {
        // Together with showHeaderBody and showFooter, this only names the view to render, and
        // each of them is the target of a URL that the fetch methods build.
        return execute(
            () -> "subscribersListBodyTable"
        );
    }

    @SkipValidation
    @SuppressWarnings("UnusedDeclaration") // for struts
    public String showHeaderBody() {
        return execute(
            () -> "subscribersListHeaderBody"
        );
    }

    @SkipValidation
    @SuppressWarnings("UnusedDeclaration") // for struts
    public String showFooter() {
        return execute(
            () -> "subscribersListFooterBody"
        );
    }

    public void setSystemColumnName(String systemColumnName) {
        mSystemColumnName = systemColumnName;
    }

    public String getSystemColumnName() {
        return mSystemColumnName;
    }

    /**
     * Action names are appended to this path with no separator, as in "_showBodyTable.action?".
     */
    public abstract String getBaseActionURLPath();

    @SuppressWarnings("UnusedDeclaration") // for struts
    public String refreshBodyTableAndFooter() {
        // Writes the body HTML under POLL_CYCLE_DUMMY_TABLE_HTML, then the footer fields, then the
        // completion flag, all in one response.
        return executeAjax(
            result -> {
                SubscribersLeafThroughList leafList = mViewData.getmLeafList();

                // populate body table
                String baseMediaFileURL = getBaseActionURLPath() + "_showBodyTable.action?";

                baseMediaFileURL = baseMediaFileURL + mViewData.getCreateType().toURLSuffix();

                try {
                    // The body fragment is fetched in the same way as the header, and a failure is
                    // wrapped with its own message.
                    result.writeCData(POLL_CYCLE_DUMMY_TABLE_HTML, NetUtil.getResultFromURL(baseMediaFileURL, mRequest, mResponse, LUIMain.getContext ()));
                } catch (NetUtil.UnableToGetResponseFromURLException e) {
                    throw new InternalServerException("Unable to populate body table", e);
                }

                writeFooter(result);

                // set whether the server-side retrieval has been completed
                result.writeBoolean(RETRIEVAL_COMPLETE, leafList.isServerSideBufferComplete());
            }
        );
    }

    @SuppressWarnings("UnusedDeclaration") // for struts
    public String refreshFooter() {
        // The same as refreshBodyTableAndFooter, but without the body table.
        return executeAjax(
            result -> {
                SubscribersLeafThroughList leafList = mViewData.getmLeafList();

                // write footer
                writeFooter(result);

                // set whether the server-side retrieval has been completed
                result.writeBoolean(RETRIEVAL_COMPLETE, leafList.isServerSideBufferComplete());
            }
        );
    }

    /**
     * Writes three fields: the footer HTML, the CONDITION_EMPTY flag and the count of rows not
     * shown.
     */
    private void writeFooter(final DataAjaxResult result_) throws InternalServerException {
        String baseMediaFileURL = getBaseActionURLPath() + "_showFooter.action?";

        baseMediaFileURL = baseMediaFileURL + mViewData.getCreateType().toURLSuffix();

        // Now we go and read in the document
        try {
            result_.writeCData(FOOTER_HTML, NetUtil.getResultFromURL(baseMediaFileURL, mRequest, mResponse, LUIMain.getContext ()));
        } catch (NetUtil.UnableToGetResponseFromURLException e) {
            throw new InternalServerException("Unable to populate footer", e);
        }

        boolean conditionEmpty = false;

        // The create type is read from the request here, not from the view data. The condition is
        // checked against the hosted object's user columns only for segment editing, and in every
        // other case the flag is false.
        if(SubscribersFilterCreateType.getFromRequest(mRequest) == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
            conditionEmpty = mViewData.getSelectedSegmentCondition().isEmpty(HostedUtil.getUserColumnsInfo(mViewData.getmHostedObject()));
        }

        result_.writeBoolean(CONDITION_EMPTY, conditionEmpty);

        // Example: 1500 filtered rows gives "500" in the session's number format; with 1000 rows or
        // fewer none is hidden, which is sent as "0".
        long countNotShown = mViewData.getmLeafList().getmFilteredResultRowCount() - 1000;
        String toDisplay = countNotShown > 0 ? LUIMain.getNumberFormatter(mSession).format(countNotShown) : "0";

        result_.writeString(COUNT_OF_ROWS_NOT_SHOWN, toDisplay);
    }
}
