package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBRegistryProxy;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Container for lists
 *
 */
public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {
    private volatile String mCharset;

    private transient volatile HostedListCache mHostedListCache;

    private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;

    private volatile boolean mWAInterfaceLink;

    private volatile MembershipAreaMode mMembershipAreaMode;

    /**
     * A sequence number of -1 is what the callers here treat as "address not in container". The
     * one-argument constructor marks the member unconfirmed.
     */
    public static class ZMemberInfo {
        private long mSeqNo;
        public final boolean mConfirmed;

        public ZMemberInfo(long seqNo) {
            this(seqNo, false);
        }

        public ZMemberInfo(long mSeqNo, boolean mConfirmed) {
            this.mSeqNo = mSeqNo;
            this.mConfirmed = mConfirmed;
        }

        public long getSeqNo() {
            return mSeqNo;
        }
    }

    public static class UnableToVerifyPasswordException extends Exception {
    }

    /**
     * Returns the default notification mail template for this membership area.
     *
     * @return the default notification mail template for this membership area.
     * @throws InternalServerException InternalServerException.
     */
    @NotNull
    public NotificationMailTemplate getSystemDefaultNotificationMailTemplate(boolean includeNew, HttpServletRequest request) throws InternalServerException {
        // Returning default value instead of a null-value

        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            DefaultLayoutVersion defaultLayoutVersion = getDefaultLayoutVersion(includeNew);
            // V1 builds the template inline. Other versions render the HTML and plain parts from
            // JSPs, trim them and mark the template as simple mode.
            if (defaultLayoutVersion == DefaultLayoutVersion.V1) {
                return getV1SystemDefaultNotificationMailTemplate();
            } else {
                String html = getSystemDefaultNotificationMailTemplateHTML(request);
                String plain = getSourceFromJSP("/V2/JSP/defaultSubscriberNotificationMailTemplatePlain.jsp", null, request);
                NotificationMailTemplate template = new NotificationMailTemplate(html.trim(), plain.trim());
                template.setSimpleMode(true);
                return template;
            }
        }
    }

    public NotificationMailTemplate getV1SystemDefaultNotificationMailTemplate() throws InternalServerException {
        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            // The logo image placeholder is included only when a custom logo is defined. The plain
            // part is always just the body placeholder.
            final String htmlTemplate = CustomDesignUtil.isCustomLogoDefined(getmOwner())?
              "<html>\r\n" +
              "<body>\r\n" +
              "<img src=\"" + "{{maestro:logoURL}}" + "\">\r\n" +
              "{{maestro:body}}" + "\r\n" +
              "</body>\r\n" +
              "</html>" : "<html>\r\n" +
                                 "<body>\r\n" +
                                 "{{maestro:body}}" + "\r\n" +
                                 "</body>\r\n" +
                                 "</html>";
            return new NotificationMailTemplate(htmlTemplate, "{{maestro:body}}");
        }
    }

    public String getSystemDefaultNotificationMailTemplateHTML(HttpServletRequest request) throws InternalServerException {
        boolean hasLogo = CustomDesignUtil.isCustomLogoDefined(getmOwner());
        InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();
        if (hasLogo) {
            params.put("logo", "true");
        }
        // Contact fields are shown only when none of the contact fields is undefined.
        if (!LUIMain.getContactDataCache().isAnyContactFieldUndefined(getmOwner())) {
            params.put("showContactFields", "true");
        }
        return NetUtil.getResultFromJSP("/V2/JSP/defaultSubscriberNotificationMailTemplateHTML.jsp", params, IconTag.SVGWriter.SPRITE, HostedUtil.getSubscriberPageLocale(this), request, LUIMain.getListContext());
    }

    private String getSourceFromJSP(String s, InternalJSPRequest.Parameters params, HttpServletRequest request) throws InternalServerException {
        return NetUtil.getResultFromJSP(s, params, IconTag.SVGWriter.SPRITE, HostedUtil.getSubscriberPageLocale(this), request, LUIMain.getListContext());
    }

    /**
     * Returns the default subscriber pages template for this membership area.
     *
     * @return the default subscriber pages template for this membership area.
     * @throws InternalServerException InternalServerException.
     */
    public @NotNull String getSystemDefaultTemplate(DefaultLayoutVersion version, HttpServletRequest request) throws InternalServerException {
        // Returning default value instead of a null-value
        try (Sync.Lock sl2 = Sync.getReadLock(this)) {
            String res = null;
            String defaultJSPTemplate;
            CacheScope scope = getmOwner();
            InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();
            // logo is put unconditionally, but params is only passed when a custom logo is
            // defined.
            params.put("logo", "true");
            if (version == DefaultLayoutVersion.V2) {
                defaultJSPTemplate = "/V2/JSP/defaultSubscriberPagesTemplate.jsp";
                if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                    res = getSourceFromJSP(defaultJSPTemplate, params, request);
                    return res;
                }
            } else {

                defaultJSPTemplate = "/V1/JSP/defaultTemplate.jsp";
                if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE) {
                    if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                        res = getSourceFromJSP(defaultJSPTemplate, params, request);
                        return res;
                    }
                } else {
                    // Single-list mode always passes singleList and adds logo only when a custom
                    // logo is defined. Multi-list and V2 pass the logo parameter only with a
                    // custom logo, and otherwise fall through to the call without parameters.
                    InternalJSPRequest.Parameters params1 = new InternalJSPRequest.Parameters();
                    params1.put("singleList", "true");
                    if (CustomDesignUtil.isCustomLogoDefined(scope)) {
                        params1.putAll(params);
                    }
                    res = getSourceFromJSP(defaultJSPTemplate, params1, request);
                    return res;
                }

            }
            res = getSourceFromJSP(defaultJSPTemplate, null, request);
            return res;
        }
    }

    /**
     * Returns the user defined subscriber pages template for this membership area
     * (if mMemberAreaCustomization == null then null is returned).
     *
     * @return the user defined subscriber pages template for this membership area.
     */
    public String getUserDefinedSubscriberPagesTemplate() {
        // The volatile field is copied once, so the null check and the template lookup use the
        // same object.
        MemberAreaLayoutCustomization mMemberAreaCustomization = this.mMemberAreaCustomization;
        if (mMemberAreaCustomization == null) {
            return null;
        }
        PageLayout template = mMemberAreaCustomization.getTemplate(getMasterPageTemplateKey(CustomizationVersion.PRODUCTION), CustomizationVersion.PRODUCTION);
        return template == null ? null : template.getmInnerBody();
    }

    /**
     * Returns <code>true</code> if default subscriber pages template (with default layout)
     * is currently used as a user defined page template, otherwise <code>false</code>.
     * This template is used if
     * <code>mMemberAreaCustomization</code> == null
     * or if the production master page template of <code>mMemberAreaCustomization</code> == null.
     * In all other cases <code>false</code> is returned.
     *
     * @return <code>true</code> if default page template is currently used, otherwise <code>false</code>.
     */
    public boolean isDefaultSubscriberPagesTemplateUsed() {
        // The field is read once into a local, so the null check and the lookup cannot see
        // different customizations.
        MemberAreaLayoutCustomization mMemberAreaCustomization = this.mMemberAreaCustomization;
        return mMemberAreaCustomization == null ||
                 mMemberAreaCustomization.getTemplate(getMasterPageTemplateKey(CustomizationVersion.PRODUCTION), CustomizationVersion.PRODUCTION) == null;
    }

    public long verifyPassword(String emailAddress, String password, Connection con) throws SQLException, InternalServerException, UnableToVerifyPasswordException, HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer {
        try (Sync.Lock sl1 = Sync.getReadLock(this);
             Sync.Lock sl2 = getDatabaseWriteLock()) {
            if (isLinkedToWA() && WAAccessManager.isInterfaceLinkDefined(getmOwner())) {
               return verifyAndSyncListservPassword(emailAddress, password, con);
            }
            else {
                return verifyPassword(emailAddress, password, 2, con);
            }
        }
        catch(HostedUtil.ZXAddressNotInContainer | HostedUtil.ZXAddressAlreadyPendingForConfirmation e) {
            return -1;
        }
    }

    public long verifySystemPassword(String emailAddress, String systemPassword, Connection con) throws HostedUtil.ZXAddressNotInContainer, SQLException, InternalServerException {
        try {
            return verifyPassword(emailAddress, systemPassword, 3, con);
        }
        catch(HostedUtil.ZXAddressAlreadyPendingForConfirmation impossible) {
            throw new Error(impossible);
        }
    }
    /**
     * Checks if password matches password associated with given email address
     * or SEQUALS in SYSTEM_VALUES profile (depending on passwordIndex
     * argument) and returns subscriber ID of provided email address if matches
     * or -1 if password does not match.
     *
     * @param emailAddress  email address of subscriber to verify password for
     * @param password      password to be verified
     * @param passwordIndex field to check: 2 - PASSWORD field, 3 - SEQUALS in SYSTEM_VALUES profile
     * @param connection    connection to be utilised
     * @return if password match
     * @throws SQLException                                                  SQLException.
     * @throws HostedUtil.ZXAddressNotInContainer                            if emailAddress not exists in the container
     * @throws HostedUtil.ZXAddressAlreadyPendingForConfirmation             if
     *                                                                       <code>passwordIndex</code> = 2 and user trying to change password before confirmation.
     * @throws InternalServerException                                       if any underlying exception occurred that prevents further operation.
     */
    private long verifyPassword(String emailAddress, String password, int passwordIndex, Connection connection) throws HostedUtil.ZXAddressNotInContainer, HostedUtil.ZXAddressAlreadyPendingForConfirmation, SQLException, InternalServerException {
        assert passwordIndex == 2 || passwordIndex == 3 : "incorrect passwordIndex";
        try (ConnectionGetter cg = new ConnectionGetter(connection);
             Sync.Lock sl1 = Sync.getReadLock(this);
                 Sync.Lock sl2 = getDatabaseWriteLock()) {
            final ZMemberInfo mi = getMemberInfo(emailAddress, cg.mConn);
            if (mi.getSeqNo() == -1) {
                throw new HostedUtil.ZXAddressNotInContainer(emailAddress);
            }

            Object[] uc = getSubscriberValues(mi.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn);
            if (passwordIndex == 2) {
                // Index 2 is only reached when the container is not WA-linked with an interface
                // link defined. That case goes through verifyAndSyncListservPassword instead.
                assert !isLinkedToWA() || !WAAccessManager.isInterfaceLinkDefined(getmOwner());
                // An unconfirmed member is rejected unless its uc[1] value starts with '.'. This
                // check runs before the password comparison, so a correct password does not get
                // past it.
                if(!mi.mConfirmed && ((String)uc[1]).charAt(0) != '.') {
                    throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, mi.getSeqNo());
                }

                if (PasswordUtil.checkIfPasswordMatchesDigest(password, (String) uc[passwordIndex])) {
                    // A matching password is re-stored when its digest needs updating, so the
                    // digest is refreshed at login without a separate step.
                    if(PasswordUtil.mustUpdateDigest((String) uc[passwordIndex])) {
                        changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                    }
                    return mi.getSeqNo();
                }
            } else {
                // Index 3 is a plain string comparison, not a digest check. The
                // pending-confirmation exception is only thrown in the index 2 branch, which is
                // why verifySystemPassword treats it as impossible.
                if (password.equals(uc[passwordIndex])) {
                    return mi.getSeqNo();
                }
            }
            return -1;
        }
    }

    /**
     * @param emailAddress email address of the subscriber to verify the password for.
     * @param password     password to be checked.
     * @param conn         connection to be utilised.
     * @return id of the user
     * @throws SQLException                                                        SQLException.
     * @throws InternalServerException                                             InternalServerException.
     * @throws HostedUtil.ZXAddressNotInContainer                                  if emailAddress is not found in the container
     * @throws UnableToVerifyPasswordException                                     when communication with LISTSERV failed
     * @throws HostedUtil.ZXAddressAlreadyPendingForConfirmation                   when user trying to change password before confirmation
     * @throws HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer         when there is a valid LISTSERV password for emailAddress but the address does not exist in container
     */
    private long verifyAndSyncListservPassword(String emailAddress, String password, Connection conn) throws SQLException, InternalServerException, HostedUtil.ZXAddressNotInContainer, UnableToVerifyPasswordException, HostedUtil.ZXAddressAlreadyPendingForConfirmation, HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer {
        // The caller must already hold the database write lock. verifyPassword(String, String,
        // Connection) takes it before calling this method.
        assert checkIfDatabaseWriteAllowed(this);
        try (ConnectionGetter cg = new ConnectionGetter(conn)) {
            final ListservConnection listAdminConn = ScopeLevelListservConnector.getConnector(getmOwner()).getmListAdminConnection();
            try {
                final ListservConnection.ListservPasswordState backendPasswordState = listAdminConn.checkListservPasswordForAddress(emailAddress, password);
                // Any state other than VALID or NO_PASSWORD falls through to the final -1 without
                // touching the container. VALID means LISTSERV is the authority. NO_PASSWORD means
                // the local digest decides, and a match is then copied back to LISTSERV.
                if (backendPasswordState == ListservConnection.ListservPasswordState.VALID
                        || backendPasswordState == ListservConnection.ListservPasswordState.NO_PASSWORD) {
                        final ZMemberInfo mi = getMemberInfo(emailAddress, cg.mConn);
                        if (mi.getSeqNo() == -1) {
                            // An address LISTSERV knows with a valid password but the container
                            // lacks gets its own exception, so callers can tell it apart from an
                            // unknown address.
                            if(backendPasswordState == ListservConnection.ListservPasswordState.VALID) {
                                throw new HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer(emailAddress);
                            }
                            // a subscriber without a LISTSERV password that is not found in the container
                            throw new HostedUtil.ZXAddressNotInContainer(emailAddress);
                        }
                        Object[] uc = getSubscriberValues(mi.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn);

                        if (!mi.mConfirmed && ((String) uc[1]).charAt(0) != '.') {
                            throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, mi.getSeqNo());
                        }

                        if (backendPasswordState == ListservConnection.ListservPasswordState.VALID) {
                            // A password LISTSERV accepts is always accepted here, but it is
                            // copied into the local digest only when it has at least 6 characters.
                            // A shorter one returns the subscriber ID and leaves the stored digest
                            // unchanged.
                            if(password.length() >= 6) {
                                changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                            }
                        } else {
                            // LISTSERV holds no password here, so the local digest in uc[2] is the
                            // only check. A mismatch returns -1 before anything is written.
                            if (!PasswordUtil.checkIfPasswordMatchesDigest(password, (String) uc[2])) {
                                return -1;
                            }
                            if (PasswordUtil.mustUpdateDigest((String) uc[2])) {
                                changeMemberPasswordAndCommit(mi.getSeqNo(), password, cg);
                            }
                            // do not change backend password if it has illegal characters
                            if (ListservConnection.isPasswordWithLegalCharacters(password)) {
                                listAdminConn.setListservPasswordForAddress(emailAddress, password, false);
                            }
                        }
                        return mi.getSeqNo();
                }
            } catch (ListservConnection.LISTSERVCommunicationFailedException e) {
                throw new UnableToVerifyPasswordException();
            }
            return -1;
        }
    }

    private void changeMemberPasswordAndCommit(long seqNo, String password, ConnectionGetter cg) throws SQLException, InternalServerException {
        Connection c = null;
        try {
            try {
                // When cg reports its own connection, that connection is committed and left open.
                // Otherwise a main DB connection is taken, committed and released in the finally
                // block, and errors during release are ignored.
                c = cg.ismHasOwnConnection() ? cg.mConn : LUIMain.getMainDBConnection();
                changeMemberPassword(seqNo, password, c);
                c.commit();
            } catch (HostedUtil.ZXSeqNoNotInContainer impossible) {
                throw new Error(impossible);
            }
        } finally {
            if(!cg.ismHasOwnConnection()) {
                try {
                    LUIMain.releaseMainDBConnection(c);
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns hosted lists that belong with this object container.
     *
     * @return Iterator&lt;HostedListBase&gt;.
     * @throws InternalServerException InternalServerException.
     */
    public Iterator<HostedListBase> getHostedLists() throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getListsIgnoreNameDuplicates();
        }
    }

    /**
     * Returns hosted lists including lists that belong to name duplicate group with this object container.
     *
     * @return Iterator&lt;HostedListBase&gt;.
     * @throws InternalServerException InternalServerException.
     */
    private Iterator<HostedListBase> getHostedListsIncludingNameDuplicates() throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getListsIncludingNameDuplicates();
        }
    }

    /**
     * Returns a Hosted object for the given hosted object ID
     * or null if there is no such object.
     *
     * @param hostedObjID hosted object ID
     * @return HostedObjectBase for the given hosted object ID
     * or null if there is no such object
     * @throws InternalServerException InternalServerException.
     */
    public @Nullable
    HostedListBase getHostedList(String hostedObjID) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getList(hostedObjID);
        }
    }
    /**
     * Finds hosted list with matching list seq no and replaces it with new instance.
     *
     * @param listSeqNo SeqNo of hosted object ID
     * @param newList new hosted list instance
     * @throws InternalServerException InternalServerException.
     */
    public void replaceHostedList(String listSeqNo, HostedListBase newList) throws InternalServerException {
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            mHostedListCache.replace(listSeqNo, newList);
        }
    }

    /**
     * Returns hosted list with matching customization id if exists in this container.
     *
     * @param customizationId the customization id to check.
     * @return the hosted list with matching customization id or null if no matching list found.
     * @throws InternalServerException InternalServerException.
     */
    public HostedListBase getList(CustomizationId customizationId) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            return mHostedListCache.getList(customizationId.mID);
        }
    }

    /**
     * This count is read without the container lock. addHostedList calls it while already holding
     * the write lock.
     */
    public int getHostedListsCount() throws InternalServerException {
        return mHostedListCache.getListCount();
    }

    /**
     * Adds the hosted list to the list of hosted lists.
     *
     * @param list a hosted list to add to the member area
     * @throws InternalServerException InternalServerException.
     */
    public void addHostedList(HostedListBase list) throws InternalServerException {
        try {
            try (Sync.Lock sl = Sync.getWriteLock(this)) {
                // The container table is created lazily on the first list added.
                if (!mTableCreated) {
                    createTable(DummyConnection.GET_INTERNAL_CONNECTION);
                }

                mHostedListCache.addListToCache(list);

                // A single-list container switches to multi-list mode as soon as it holds more
                // than one list. It never switches back here.
                if (mMembershipAreaMode != MembershipAreaMode.MULTIPLE) {
                    if (getHostedListsCount() > 1) {
                        switchToMultiListMode();
                    }
                }
            }
        } catch (InternalServerException e) {
            try {
                list.delete(true);
            } catch (Exception ex) {
                LUIMain.sLogger.logAndNotify(list,"Unable to delete hosted list after add to container failed. Error during delete: " + Util.getStackTrace(ex));
            }
            throw e;
        }
    }

    /**
     * Checks if hosted list exists in the Container, and if so removes it.
     *
     * @param listSeqNo the id of the list to remove.
     * @param force <code>true</code> - operation is forced so it will not break when another operation is already in progress.
     * @return <code>true</code> if the list exist in the container and has been deleted.
     * @throws InternalServerException InternalServerException.
     */
    public boolean checkIfHostedListExistsAndDelete(String listSeqNo, boolean force, boolean removeObsoleteFiles) throws InternalServerException {
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            boolean result = mHostedListCache.checkIfListExistsAndDelete(listSeqNo, force);

            try (Connection con = LUIMain.getMainDBConnection()){
                // The table is dropped only when no lists remain and the subscriber count is zero.
                // Subscribers left without lists keep the table.
                if(mHostedListCache.getListCount() == 0) {
                    long totalSubscriberCount = getTotalSubscriberCount(con);
                    if(totalSubscriberCount == 0L) {
                        dropTableAndCleanupDatabase(con, false);
                        con.commit();
                    }
                }
            }

            // Single-list page layouts are adapted only when a list was actually removed. They are
            // stored only if at least one layout was prepared.
            if (mMembershipAreaMode != MembershipAreaMode.MULTIPLE && result && mMemberAreaCustomization != null) {
                int res = mMemberAreaCustomization.preparePagesToAdaptStructureChange(HostedObjectChangeType.LIST_FIELDS_CHANGED, false,
                        getDefaultLayoutVersion(true), getDefaultLayoutVersion(false));
                if (res > 0) {
                    LUIMain.sLogger.log(this, getmOwner(), "Hosted list with seq no " + listSeqNo + " deleted, prepared " + res + " single list mode page layouts to adapt to changes");
                    store(getmOwner());
                }
            }
            return result;
        }
        catch(SQLException e) {
            throw new InternalServerException("Unable to delete hosted list " + listSeqNo, e);
        }
    }

    /**
     * This updates the container's own table, while updateUploadIdForSubscriber updates the given
     * list's table. Each commits through cg.
     */
    public void updateUploadIdForMember(long subscriberId, int uploadId, Connection connection) throws SQLException {
        assert mTableCreated : "Container table has not been created yet";
        assert checkIfDatabaseWriteAllowed(this);

        try (ConnectionGetter cg = new ConnectionGetter(connection)) {
            try (PreparedStatement updateStatement = cg.mConn.prepareStatement("update "+ mTableWrapper.getmDatabaseTable().getName() +
                                                                                        " set " + getUploadIDColumnName() + "=? where " + getSeqNoColumnName() + "=?")) {
                updateStatement.setInt(1, uploadId);
                updateStatement.setLong(2, subscriberId);
                updateStatement.executeUpdate();
                cg.commit();
            }
        }
    }

    public void updateUploadIdForSubscriber(HostedListBase hostedList, long subscriberId, int uploadId, Connection connection) throws SQLException, InternalServerException {
        assert mTableCreated : "Container table has not been created yet";
        assert getHostedList(hostedList.getmSeqNo()) == hostedList : "Not the same list";
        assert hostedList.ismTableCreated() : "List table has not been created yet";
        assert checkIfDatabaseWriteAllowed(this);

        try (ConnectionGetter cg = new ConnectionGetter(connection)) {
            try (PreparedStatement updateStatement = cg.mConn.prepareStatement("update "+ hostedList.getmTableWrapper().getmDatabaseTable().getName() +
                                                                                " set "+ hostedList.getUploadIDColumnName() +"=? where "+hostedList.getSeqNoColumnName()+"=?")) {
                updateStatement.setInt(1, uploadId);
                updateStatement.setLong(2, subscriberId);
                updateStatement.executeUpdate();
                cg.commit();
            }
        }
    }

    public HUBRegistryProxy.ZContainerProblems notifyAboutChangedLISTSERVConnection(CacheScope cacheScope, String newWAInterfaceAddress) throws InternalServerException {
        try (Sync.Lock sl = Sync.getWriteLock(this)) {
            // set back link in the list container
            if(newWAInterfaceAddress != null && mWAInterfaceLink) {
                try {
                    ListContainerCache.setContainerLinkedToWaWithoutWritingToWa(newWAInterfaceAddress, this, true);
                }
                catch(ZXObjectStoreException e) {
                    return new HUBRegistryProxy.ZContainerProblems(e.getMessage());
                }
            }

            // notify lists
            Hashtable<HostedListBase, String> listErrors = null;
            // Errors are collected per list and the map is created on the first error. The result
            // is null when every LISTSERV list reported no error.
            for(Iterator<HostedListBase> it = getHostedLists(); it.hasNext();) {
                HostedListBase list = it.next();
                if(list instanceof HostedListservList) {
                    final HostedListservList listservList = (HostedListservList) list;
                    final String error = listservList.notifyAboutChangedLISTSERVConnection(cacheScope);
                    if(error != null) {
                        if(listErrors == null) {
                            listErrors = new Hashtable<>();
                        }
                        listErrors.put(list, error);
                    }
                }
            }

            return listErrors != null ? new HUBRegistryProxy.ZContainerProblems(listErrors) : null;
        }
    }

    @Override
    public String getSubscriberAccessSQL(String selectList, String selectCondition) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            if (getmJoinTree() != null) {
                return LUIMain.getMainDBPlugin().getJoin(selectList, getmJoinTree(), selectCondition);
            } else {
                StringBuilder sql = new StringBuilder();
                // Without a join tree, the container table is queried under the alias "cont".
                // selectList and selectCondition are inserted as given, and a null or empty
                // condition omits the where clause.
                sql.append("select ").append(selectList).append(" from ").append(mTableWrapper.getmDatabaseTable().getName()).append(" cont");
                if (selectCondition != null && !selectCondition.isEmpty()) {
                    sql.append(" where ").append(selectCondition);
                }
                return sql.toString();
            }
        }
    }

    @Override
    public boolean isSubscriberStatisticsReportResultOutdated(long cacheEntryMemberSeqNo, long targetCacheEntrySeqNo, Connection conn) throws InternalServerException, SQLException {
        return isSubscriberStatisticsReportResultOutdated(HostedObjectType.LIST_CONTAINER, cacheEntryMemberSeqNo, targetCacheEntrySeqNo, conn);
    }

    @Override
    public String getConfirmedSubscribersWhereSQL() {
        // The confirmed and unconfirmed conditions split rows on the same literal with > and <=.
        // They must change together to stay complementary, and a NULL column matches neither.
        return "(" + getTableAlias() + "." + getUEMailColumnName() + ">'" + ".9999999999999999999" + "')";
    }

    @Override
    public String getUnconfirmedSubscribersWhereSQL() {
        return "(" + getTableAlias() + "." + getUEMailColumnName() + "<='" + ".9999999999999999999" + "')";
    }

    /* Returns most advanced charset from all of the lists */
    public String getCommonCharset() throws InternalServerException {
       return getCommonCharset(null);
    }

    /* Returns most advanced charset from all of the lists, merged with listToJoin (if listToJoin param is not null)
       listToJoin list could be either new or already added
     */
    public String getCommonCharset(HostedListBase listToJoin) throws InternalServerException {
        try (Sync.Lock sl = Sync.getReadLock(this)) {
            // A LISTSERV list never affects the result, so the container charset is returned
            // without looking at any columns.
            if(listToJoin instanceof HostedListservList) {
                return mCharset;
            }

            // With listToJoin, the joined column set is examined instead of the container's own
            // columns, so the result predicts the charset after that list is added.
            final UserColumns userColumns = listToJoin == null ? mUserColumns : HostedUtil.joinUserColumns(listToJoin);

            String charset = mCharset;
            // The loop stops as soon as the charset reaches UTF-8. ASCII lists never change it,
            // the first non-ASCII list is adopted, and any second non-ASCII list forces UTF-8.
            // Example: starting from ASCII, lists ASCII, ISO-8859-1 and windows-1252 give
            // ISO-8859-1 and then UTF-8. Two lists that are both ISO-8859-1 also end in UTF-8.
            for(int i=0, n=userColumns.sizeOfAll(); !"UTF-8".equals(charset) && i<n; i++) {
                final SelectionListSource src = userColumns.getFromAll(i).getmSelectionListSource();
                if(src == null || src.getmSelectionListSeqNo() == null) {
                    continue;
                }

                final DBSelectionList list = LUIMain.getSelectionListCache().getEntry(getmOwner(), src.getmSelectionListSeqNo());
                if(list == null) {
                    continue;
                }

                final String listCharset = list.getmCharset();
                if("ASCII".equals(listCharset)) {
                    // do nothing
                }
                else if("ASCII".equals(charset)) {
                    charset = listCharset;
                }
                else {
                    // both listCharset and charset are not ASCII here
                    charset = "UTF-8";
                }
            }

            return charset;
        }
    }
}
