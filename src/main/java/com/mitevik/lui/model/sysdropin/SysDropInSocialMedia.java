package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.servlet.SocialMediaSharingServlet;
import com.mitevik.trk.TrackingReferenceIDs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The social media system drop-in replacer.
 *
 */

public class SysDropInSocialMedia extends SysDropInBaseSimple {

    private static final String PLACEHOLDER_URL_START = "http://socialMediaShare/L-Soft.MediaRef";
    public static final String MEDIA_REF_GROUP = "mediaRef";
    public static final String JOB_ID_GROUP = "jobId";
    /**
     * Matches the string built by getReplacementContent. The media reference must be digits, and
     * the job ID runs up to the next '/'. With reference 12 and job ID J1, the URL ends in
     * ":12:J1".
     */
    public static final Pattern PLACEHOLDER_URL_PATTERN = Pattern.compile(PLACEHOLDER_URL_START + ":(?<" + MEDIA_REF_GROUP + ">\\d+):(?<" + JOB_ID_GROUP + ">[^/]+)");
    /**
     * -1 means the reference could not be parsed. getReplacementContent then returns null.
     */
    private int mMediaRef = -1;
    private String mJobID;

    /**
     * Constructs a new instance of the <code>SysDropInSocialMedia</code> class.
     * 
     * @param inMediaRef The media reference of the drop-in in the database.
     * @param inJobID The ID of the mail job that gets sent to social networks. You can provide null if the job isn't known at the time.
     */
    public SysDropInSocialMedia(String inMediaRef, String inJobID){
        
        // Any failure during parsing is swallowed. mJobID is assigned after the parse, so it also
        // stays null when the reference is not a number.
        try {
            mMediaRef = Integer.parseInt(inMediaRef);
            mJobID = inJobID;
        } catch (Throwable e) {}
    }
    
    @Override
    public String getReplacementContent(SysDropInBaseSimple inThis, CacheScope inContainer,
            @Nullable SysDropInReplacer.ContentPart inContentPart, boolean inOffline) {

        if (mMediaRef == -1)
            return null;
        else {
            // A null job ID is concatenated as the text "null", which the job ID group of
            // PLACEHOLDER_URL_PATTERN also matches.
            return PLACEHOLDER_URL_START + ":" + mMediaRef + ":" + mJobID;
        }
    }

    @Override
    public boolean isEqualTo(Object inObject) {
        
        if (inObject instanceof SysDropInSocialMedia) {
            SysDropInSocialMedia sysDropInSocialMediaObj = (SysDropInSocialMedia)inObject;
            // Two instances are equal only when both the media reference and the job ID match.
            return (mMediaRef == sysDropInSocialMediaObj.mMediaRef) && (Util.areObjectsEqual(mJobID, sysDropInSocialMediaObj.mJobID));
        }
        else
            return false;
    }
    
    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> inAccess) {
        // System drop-in is allowed everywhere.
        return true;
    }

    /**
     * Replaces all social sharing system drop-ins with system drop-ins that contain URLs with references to the
     * corresponding sharing application, and inserts all application references and their respective settings in the
     * database. 
     * 
     * @param inHTMLBuilder The HTML content of the mail.
     * @param inTextBuilder The text content of the mail.
     * @param inScope The scope in which to search for applications.
     * @param inSendableMailData The sendable mail data.
     * @param ioRegisteredBinaries Registered binary data for output mapping.
     * @param inZXObjectRef The name of the object to be used for exceptions.
     * @return true if at least one invitation in inSendableMailData is a forward-to-friend invitation, or one of the
     *          sharing URL entities around the mail content uses the corresponding placeholder, otherwise false.
     * @throws InternalServerException
     * @throws DropInElementCache.DropInReplacementException 
     */
    public static boolean replaceSocialSharingDropsInWithURLDropInsAndCheckIfF2FPresent(@Nullable StringBuilder inHTMLBuilder,
            @Nullable StringBuilder inTextBuilder, @NotNull CacheScope inScope, @NotNull SendableMailData inSendableMailData,
                    @Nullable Hashtable<String, HTMLBinary> ioRegisteredBinaries, @NotNull String inZXObjectRef)
            throws InternalServerException, DropInElementCache.DropInReplacementException {
        
        // The database connection is only opened for a MailJob. For any other sendable mail data
        // it is null, and no mappings are written.
        try (Gatekeeper gateKeeper = LUIMain.GATEKEEPER.enter();
                Connection connection = inSendableMailData instanceof MailJob ? LUIMain.getMainDBConnection() : null) {
            if (connection != null) {
                // Clears the job's previous application mappings first, so that processing the
                // same job again replaces its rows instead of adding to them.
                try (PreparedStatement pstmt = connection.prepareStatement("delete from " + JobSocialMediaApplicationsMapTable.name() + " where job_id=?")) {
                    pstmt.setString(1, inSendableMailData.getmID());
                    pstmt.executeUpdate();
                }
            }
            String openingTag = inSendableMailData.getContentDropInOpeningTag();
            String closingTag = inSendableMailData.getContentDropInClosingTag();
            
            StringBuilder htmlSharingBuilder = (containsSystemDropIn(inHTMLBuilder, SysDropIn.SOCIAL_MEDIA, openingTag, closingTag)
                    ? new StringBuilder() : null);
            StringBuilder textSharingBuilder = (containsSystemDropIn(inTextBuilder, SysDropIn.SOCIAL_MEDIA, openingTag, closingTag)
                    ? new StringBuilder() : null);
            boolean isF2FPresent = false;
            TreeMap<Integer, SocialMediaSharingApplicationSettings> registeredApplications = new TreeMap<>();
            if (htmlSharingBuilder != null || textSharingBuilder != null) {
                try {
                    boolean firstHTML = true;
                    boolean firstText = true;
                    EnabledSocialSharingApplicationsIterator applicationsIterator = 
                            new EnabledSocialSharingApplicationsIterator(inScope, inSendableMailData);
                    // A social media drop-in with no enabled applications is an error, not an
                    // empty replacement.
                    if (!applicationsIterator.hasNext()) {
                        throw new DropInElementCache.DropInErrorsException(SysDropIn.SOCIAL_MEDIA.mName,
                                DropInElementCache.DropInError.SOCIAL_MEDIA_NOT_USABLE_WITHOUT_ENABLED_APPLICATIONS, null);
                    }
                    while (applicationsIterator.hasNext()) {
                        SocialMediaSharingApplicationSettings sharingApplication = applicationsIterator.next();
                        isF2FPresent |= sharingApplication.isForwardToFriend();
                        registeredApplications.put(sharingApplication.getRef(), sharingApplication);
                        if (connection != null) {
                            JobSocialMediaApplicationsMapTable.registerSharingApp(inSendableMailData.getmID(), sharingApplication.getRef(), connection);
                        }
                        if (htmlSharingBuilder != null) {
                            htmlSharingBuilder.append("<a ");
                            // Every link except the first gets a left margin to separate it from
                            // the one before.
                            if (!firstHTML) {
                                htmlSharingBuilder.append(" style=\"margin-left:5px\"");
                            }
                            firstHTML = false;
                            htmlSharingBuilder.append(" title=\"");
                            htmlSharingBuilder.append(sharingApplication.getHTMLSafeDisplayName());
                            htmlSharingBuilder.append("\" alt=\"");
                            htmlSharingBuilder.append(sharingApplication.getHTMLSafeDisplayName());
                            htmlSharingBuilder.append("\" href=\"");
                            // The href is itself a drop-in, either the forward-to-friend URL or
                            // the social media drop-in with the application reference. It is
                            // resolved in a later replacement pass.
                            htmlSharingBuilder.append(openingTag);
                            if (sharingApplication.isForwardToFriend()) {
                                htmlSharingBuilder.append(SysDropIn.FORWARD_TO_FRIEND_URL.mName);
                            }
                            else {
                                htmlSharingBuilder.append(SysDropIn.SOCIAL_MEDIA.mName);
                                htmlSharingBuilder.append(' ');
                                htmlSharingBuilder.append(sharingApplication.getRef());
                            }
                            htmlSharingBuilder.append(closingTag);
                            htmlSharingBuilder.append("\">");
                            SocialSharingIcon sharingIcon = sharingApplication.getIcon();
                            if (sharingIcon == null) {
                                // Without an icon, the link text is the display name with its
                                // spaces turned into &nbsp;, so the name does not wrap.
                                htmlSharingBuilder.append(Util.replaceStringIgnoreCase(sharingApplication.getHTMLSafeDisplayName(), " ", "&nbsp;"));
                            } else {
                                // This is only an assertion. Callers must pass a binaries table
                                // whenever an application has an icon, or the CID lookup below
                                // gets null.
                                assert ioRegisteredBinaries != null;

                                htmlSharingBuilder.append("<img border=\"0\" ");
                                htmlSharingBuilder.append("alt=\"");
                                htmlSharingBuilder.append(sharingApplication.getHTMLSafeDisplayName());
                                htmlSharingBuilder.append("\" src=\"");
                                htmlSharingBuilder.append("cid:");
                                htmlSharingBuilder.append(getCIDForSocialSharingIcon(sharingApplication, ioRegisteredBinaries));
                                htmlSharingBuilder.append("\" width=\"");
                                htmlSharingBuilder.append(sharingIcon.getWidth());
                                htmlSharingBuilder.append("\" height=\"");
                                htmlSharingBuilder.append(sharingIcon.getHeight());
                                htmlSharingBuilder.append("\">");
                            }
                            htmlSharingBuilder.append("</a>");
                        }
                        if (textSharingBuilder != null) {
                            if (!firstText) {
                                // In text content, entries are separated by CRLF.
                                textSharingBuilder.append("\r\n");    //line break instead of <br />
                            }
                            firstText = false;
                            textSharingBuilder.append(sharingApplication.getDisplayName());
                            textSharingBuilder.append(": ");
                            // In the text part, the URL drop-in is wrapped in <"...">.
                            textSharingBuilder.append("<\"");
                            textSharingBuilder.append(openingTag);
                            if (sharingApplication.isForwardToFriend()) {
                                textSharingBuilder.append(SysDropIn.FORWARD_TO_FRIEND_URL.mName);
                            }
                            else {
                                textSharingBuilder.append(SysDropIn.SOCIAL_MEDIA.mName);
                                textSharingBuilder.append(' ');
                                textSharingBuilder.append(sharingApplication.getRef());
                            }
                            textSharingBuilder.append(closingTag);
                            textSharingBuilder.append("\">");
                        }
                    }
                } catch (ExceptionAwareIterator.IteratorException exc) {
                    // The iterator's wrapper is dropped and only its cause is passed on.
                    throw new InternalServerException("Unable to determine replacement for social networks system drop-in", exc.getCause()); //$NON-NLS-1$
                }
    
                if (htmlSharingBuilder != null) {
                    replaceSystemDropIn(inHTMLBuilder, htmlSharingBuilder.toString(), SysDropIn.SOCIAL_MEDIA.mName, openingTag, closingTag);
                }
                if (textSharingBuilder != null) {
                    replaceSystemDropIn(inTextBuilder, textSharingBuilder.toString(), SysDropIn.SOCIAL_MEDIA.mName, openingTag, closingTag);
                }
            }
            
            // URL drop-ins are handled after the sharing block has been replaced and its
            // applications recorded in registeredApplications. Applications that appear in both
            // places are therefore registered only once.
            SocialMediaSharingSettings allSettings
                = LUIMain.getSocialMediaSettingsCache().getEntry(inScope);
            
            if (inHTMLBuilder != null) {
                isF2FPresent |=
                        replaceSocialSharingURLDropInsAndCheckIfF2FPresent(inHTMLBuilder, openingTag, closingTag,
                                allSettings, registeredApplications, inSendableMailData, connection);
            }
            if (inTextBuilder != null) {
                isF2FPresent |=
                        replaceSocialSharingURLDropInsAndCheckIfF2FPresent(inTextBuilder, openingTag, closingTag,
                                allSettings, registeredApplications, inSendableMailData, connection);
            }
            
            if (connection!=null){
                // The commit is only reached after every registration has succeeded. An exception
                // thrown earlier leaves it out.
                connection.commit();
            }

            return isF2FPresent;
        } catch (DropInElementCache.DropInErrorsException exc) {
            DropInElementCache.DropInErrorsContainer errors = new DropInElementCache.DropInErrorsContainer();
            errors.add(exc.getDropInErrors());
            throw new DropInElementCache.DropInReplacementException(inZXObjectRef, errors);
        } catch (SQLException | ZXObjectStoreException exc) {
            throw new InternalServerException("Unable to process social network mapping for job", exc);
        }
    }

    /**
     * Replaces all URL drop-ins of the given sharing settings with the contents associated with
     * the corresponding unique IDs.
     * 
     * @param ioOutputBuilder The output content.
     * @param inOpeningTag The opening drop-in tag.
     * @param inClosingTag The closing drop-in tag.
     * @param inSettings The social networks sharing settings.
     * @param ioRegisteredApplications The already registered applications, mapped from their references.
     * @param inSendableMailData The mail job to set.
     * @param inConnection The connection to use for database operations, or null if no mail job data
     *          will be registered in the database.
     * @return true if one of the sharing URL entities uses the forward-to-friend placeholder, otherwise false.
     * @throws DropInElementCache.DropInErrorsException If an application for an URL references is missing.
     * @throws SQLException If a database error occurs.
     */
    private static boolean replaceSocialSharingURLDropInsAndCheckIfF2FPresent(@NotNull StringBuilder ioOutputBuilder,
            @NotNull String inOpeningTag, @NotNull String inClosingTag,
                    @NotNull SocialMediaSharingSettings inSettings,
                            @NotNull TreeMap<Integer, SocialMediaSharingApplicationSettings> ioRegisteredApplications,
                                    @NotNull SendableMailData inSendableMailData,
                                            @Nullable Connection inConnection) throws DropInElementCache.DropInErrorsException, SQLException {
        

        int openingTagLength = inOpeningTag.length();
        int closingTagLength = inClosingTag.length();
        boolean isF2FPresent = false;
        // Starts one tag length before zero, because the loop adds the opening tag length before
        // each search. The first search therefore starts at position 0.
        int nextPos = -openingTagLength;
        DropInElementCache.DropInErrorsContainer errors = new DropInElementCache.DropInErrorsContainer();
        while ((nextPos = Util.indexIn(ioOutputBuilder, inOpeningTag, nextPos + openingTagLength)) > -1) {
            int closingTagPos = Util.indexIn(ioOutputBuilder, inClosingTag, nextPos + openingTagLength);
            
            // When no closing tag follows, nextPos stays the same, and the next pass searches
            // again from just after this opening tag.
            if (closingTagPos > nextPos) {
                String contents =
                        ioOutputBuilder.substring(nextPos + openingTagLength, closingTagPos).trim();           
                String replacement = null;
                
                if (contents.startsWith(SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL)) {                  
                    SocialMediaSharingApplicationSettings application = null;
                    String id = contents.substring(
                            SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL.length());
                    // The loop does not stop at the first match, so if several candidates share
                    // the unique ID, the last one in the list wins.
                    for (SocialMediaSharingApplicationSettings candidate
                            : inSettings.getApplicationSettings()) {
                        if (!candidate.isForwardToFriend() && !candidate.isDisabledForSocialMediaShareURLSysDropIn()
                                && candidate.getUniqueID().equals(id)) {
                            application = candidate;
                        }
                    }
                    if (application == null) {
                        errors.addError(contents, DropInElementCache.DropInError.INVALID_SYSTEM_NAME, contents);
                    }
                    else {
                        replacement =
                                inOpeningTag
                                + SysDropIn.SOCIAL_MEDIA.mName
                                + " "
                                + application.getRef()
                                + inClosingTag;
                        // Applications already registered by the sharing block, or by an earlier
                        // URL drop-in, are not registered again. This keeps each reference to one
                        // database row per job.
                        if (!ioRegisteredApplications.containsKey(application.getRef())) {
                            isF2FPresent |= application.isForwardToFriend();
                            ioRegisteredApplications.put(application.getRef(), application);
                            if (inConnection != null) {
                                JobSocialMediaApplicationsMapTable.registerSharingApp(
                                        inSendableMailData.getmID(), application.getRef(), inConnection);
                            }
                        }
                    }
                }
                if (replacement != null) {
                    ioOutputBuilder.replace(nextPos, closingTagPos + closingTagLength, replacement);
                    // Moves the search start to just past the inserted replacement, so the drop-in
                    // it contains is not scanned again. With an opening tag of length 2 and a
                    // replacement of length 20 put in at 10, nextPos becomes 28 and the next
                    // search starts at 30.
                    nextPos += replacement.length() - openingTagLength;
                }
                else {
                    // Drop-ins that are not share URLs, or that are unknown, are left as they are,
                    // and the search moves on past their closing tag.
                    nextPos = closingTagPos + closingTagLength - openingTagLength;
                }
            }
        }
        
        // Errors are collected over the whole content and thrown together. Valid drop-ins found
        // before or after an invalid one have already been replaced in the builder by then.
        if (errors.hasErrors()) {
            throw new DropInElementCache.DropInErrorsException(errors);
        }

        return isF2FPresent;
    }
    
    /**
     * Returns the Content ID under which the social network's icon has been registered in the specified HTML binary
     * collection. If the icon wasn't registered yet, it is added.
     * 
     * @param inSharingApplication The application representing the social network.
     * @param ioRegisteredBinaries The already registered binaries.
     * @return The Content ID that refers to the social network's icon.
     */
    @NotNull private static String getCIDForSocialSharingIcon(
            @NotNull SocialMediaSharingApplicationSettings inSharingApplication,
            @NotNull Hashtable<String, HTMLBinary> ioRegisteredBinaries) {
        
        // The CID depends only on the application reference. Each icon is therefore added once to
        // a given binaries table, however many links use it.
        final String PREFIX_IMAGE = "L-SoftSocialMedia";
        String cid = PREFIX_IMAGE + inSharingApplication.getRef();
        
        if (!ioRegisteredBinaries.containsKey(cid)) {
            SocialSharingIcon sharingIcon = inSharingApplication.getIcon();
            // The file name always ends in ".png", whatever content type the icon reports.
            ioRegisteredBinaries.put(
                    cid,
                    new HTMLBinary(inSharingApplication.getUniqueID() + ".png",
                            sharingIcon.getIconContentType(),
                            sharingIcon.getIconData()));
        }
        
        return cid;
    }
    
    
    /**
     * jobId and socialMediaRef are joined by '_' into a single job ID parameter, and no value is
     * URL-encoded. For scope 5, job J1 and reference 3, the result is "/<instance>/5.shr?<job
     * param>=J1_3&<body type param>=<type code>".
     */
    public static String getSharingURL(String jobId, Integer socialMediaRef, int scopeRef, TrackingReferenceIDs.BodyType bodyType) {
        final StringBuilder sbJsUrl = new StringBuilder();
        sbJsUrl.append("/").append(LUIMain.getInstanceID()).append("/")
                .append(scopeRef).append(".shr?")
                .append(SocialMediaSharingServlet.ShareUrlParam.JOB_ID.mName).append("=").append(jobId).append("_").append(socialMediaRef).append("&")
                .append(SocialMediaSharingServlet.ShareUrlParam.BODY_TYPE.mName).append("=").append(bodyType.mTypeCode)
        ;
        return sbJsUrl.toString();
    }
    
    /**
     * An iterator for enabled social sharing applications in a given scope.
     */
    public static class EnabledSocialSharingApplicationsIterator
                                                  implements ExceptionAwareIterator<SocialMediaSharingApplicationSettings> {
        
        private final Iterator<SocialMediaSharingApplicationSettings> mApplications;
        private SocialMediaSharingApplicationSettings mCurrent;
        private boolean mSkipForwardToFriend;
        
        /**
         * Constructs a new instance of the <code>EnabledSocialSharingApplicationsIterator</code> class.
         * 
         * @param inScope The scope in which to search for enabled sharing applications.
         * @param inSendableMailData The sendable mail data; forward-to-friend applications are skipped if it has no
         *          recipients list or dataset.
         * @throws InternalServerException If an internal server error occurs.
         */
        public EnabledSocialSharingApplicationsIterator(@NotNull CacheScope inScope, @NotNull SendableMailData inSendableMailData) throws InternalServerException {
            
            try {
                mApplications =
                        LUIMain.getSocialMediaSettingsCache().getEntry(inScope).getSocialMediaSysDropInContents().iterator();
                // Forward-to-friend applications are skipped only when the mail has neither a
                // hosted recipients list nor a dataset.
                mSkipForwardToFriend = (inSendableMailData.getRecipientsHostedList() == null 
                        && inSendableMailData.getRecipientsDataset() == null);
            } catch (ZXObjectStoreException | HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException exc) {
                throw new InternalServerException(exc);
            }
        }
        
        @Override
        public synchronized SocialMediaSharingApplicationSettings next() throws IteratorException {
            // next() pre-fetches through hasNext(), so it can be called without calling hasNext()
            // first.
            if (mCurrent == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            SocialMediaSharingApplicationSettings result = mCurrent;
            // Clearing the current element makes the next hasNext() fetch a new one.
            mCurrent = null;
            return result;
        }

        @Override
        public synchronized boolean hasNext() throws IteratorException {

            // A fetched element is held in mCurrent until next() takes it. Calling hasNext() more
            // than once therefore does not skip elements.
            if (mCurrent == null && mApplications.hasNext()) {
                mCurrent = mApplications.next();
                if (mSkipForwardToFriend && mCurrent.isForwardToFriend()) {
                    this.mCurrent = null;
                    // Each skipped forward-to-friend entry adds one level of recursion. The depth
                    // grows with the number of such entries in a row.
                    return hasNext();
                }
            }
            return mCurrent != null;
        }
    }

}
