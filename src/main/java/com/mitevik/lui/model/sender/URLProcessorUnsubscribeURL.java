/*
 * Rewrites the unsubscribe placeholder link into a leave-page URL for a hosted list and supplies
 * the matching pass-through parameters. The constructor fixes the counting data value from the job
 * ID, an optional reason with the body type code, and an optional layout version. processLink
 * resolves the owner, container and list named by the placeholder, stores the list's password
 * column name, and sets two URLs: a shared one registered for tracking and a per-recipient one
 * carrying address, password-column and counting-data parameters. applyQueryParameters packs those
 * same three values into a JSON passMap suffix, reading the password column name that the latest
 * matching processLink call stored.
 */
package com.mitevik.lui.model.sender;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.LeaveAction;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropInUnsubscribeURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.regex.Matcher;

public class URLProcessorUnsubscribeURL
    extends URLProcessor {

    /**
     * Assigned only by processLink when a placeholder matches, and null until then.
     */
    private String mSysPasswordColumnName;
    private String mCountingDataParamValue;
    private final ContentTransformerResultInfoForDelivery mResultInfo;

    public URLProcessorUnsubscribeURL(
        @Nullable
        String unsubscribeReason,
        @NotNull MailJobPropertiesForURLProcessors job,
        TrackingReferenceIDs.BodyType type,
        ContentTransformerResultInfoForDelivery resultInfo,
        Integer layoutVersion
    ) {
        mResultInfo = resultInfo;
        // With both options present the value reads: encoded job ID, encoded comma, "&" reason
        // ";", encoded comma, type code, encoded comma, "&" layout version.
        mCountingDataParamValue = Util.encodeURLString(job.getmID());
        if (unsubscribeReason != null) {
            mCountingDataParamValue += Util.encodeURLString(",") + "&" + unsubscribeReason+";" + Util.encodeURLString(",") + type.mTypeCode;
        }
        if (layoutVersion != null) {
            mCountingDataParamValue += Util.encodeURLString(",") + "&" + layoutVersion;
        }
    }

    @Override
    public void applyQueryParameters(URLProcessingInfo linkInfo)
        throws InternalServerException {
        JSONObject passThroughParametersJ = new JSONObject();
        try {
            passThroughParametersJ.put("address", "&*URLENCODE(&*TO;);");
            passThroughParametersJ.put("val", "&"+mSysPasswordColumnName+";");
            passThroughParametersJ.put("d", mCountingDataParamValue);
        } catch (JSONException e) {
            throw new InternalServerException(e);
        }
        // The JSON is encoded for URL use and attached as a single passMap parameter, rather than
        // as separate query parameters the way processLink builds them.
        linkInfo.setPassThroughParametersSuffix("&passMap=" + ContentTransformationUtil.encodeJSONForURL(passThroughParametersJ));
    }


    @Override
    public URLProcessingInfo processLink(URLProcessingInfo linkInfo)
        throws MessageForUserException, InternalServerException {
        Matcher matcher = SysDropInUnsubscribeURL.PLACEHOLDER_URL_PATTERN.matcher(linkInfo.mSourceURL);
        URLProcessingInfo result = linkInfo;
        // A link that does not match the placeholder pattern is returned as the same object; only
        // a match produces a copy.
        if (matcher.find()) {
            if (mResultInfo != null) {
                // Flags on the delivery result that an unsubscribe link was present.
                mResultInfo.setUnsubscribeURLFound(true);
            }
            result = new URLProcessingInfo(linkInfo);
            CacheScope owner = CacheScope.decodeCacheScope(matcher.group("owner"));
            String listContainerKey = matcher.group("container");
            String listId = matcher.group("list");
            ListContainer container = LUIMain.getListContainerCache().getEntry(owner, listContainerKey);
            // A missing container, a missing list and an invalid list ID all raise the same
            // user-facing message key.
            if (container == null) {
                throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
            }
            try {
                // The list group is decoded only for the lookup; the raw, still-encoded group is
                // what goes into the URLs below.
                String decodedListID = Util.decodeURLString(matcher.group("list"));
                HostedListBase lst = container.getList(new CustomizationId(decodedListID));
                if (lst == null) {
                    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
                }
                // Listserv lists carry their own password column; other lists use the container's.
                if (lst instanceof HostedListservList) {
                    mSysPasswordColumnName = ((HostedListservList) lst).getSysPasswordColumnName();
                } else {
                    mSysPasswordColumnName = container.getSysPasswordColumnName();
                }
            } catch (CustomizationId.InvalidFullListIdException ex) {
                throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
            }

            String standartSuffix =
                "?mContainer=" + listContainerKey + "&mOwner=" + CacheScope.encodeCacheScope(owner) + "&mListId=" + listId;

            // The tracked URL holds no recipient data, so every recipient's link registers as the
            // same URL.
            result.setURLToRegisterForTracking(LeaveAction.getLeaveURLPath(owner, false) + standartSuffix);

            // The recipient URL extends the same suffix with the address placeholder, the password
            // column wrapped as "&name;", and the counting data value.
            String recipientSpecificSuffix =
                standartSuffix + "&address=&*URLENCODE(&*TO;);"+"&val=&" + mSysPasswordColumnName + ";&d="+ mCountingDataParamValue;
            result.setURLForRecipients(LeaveAction.getLeaveURLPath(owner, true) + recipientSpecificSuffix);
        }
        return result;
    }
}
