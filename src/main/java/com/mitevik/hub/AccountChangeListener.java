package com.mitevik.hub;

import com.mitevik.hub.adminui.DeleteUserDetails;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *  An object implementing this interface will be invoked when user account changes are committed to the
 *  system database, group is removed, etc.
 */
public interface AccountChangeListener extends Remote
{
    /**
     * Declares only RemoteException, so implementations cannot let the object store or remote
     * exceptions that other callbacks allow escape. They must catch or wrap them.
     */
    public void accountWasCreated(
        final int accountSeqNo) throws RemoteException;

    public void accountWasCopied(
        final int sourceAccountSeqNo,
        final int targetAccountSeqNo) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    public void groupWasCopied(
        final String sourceUniqueGroupId,
        final String targetUniqueGroupId) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    public void accountHasChanged(
        final int accountSeqNo,
        final String primitive,
        final String old,
        final int credentials) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    /**
     *  Action taken on an account deletion.
     *
     *  @param  accountSeqNo        sequence number of the account being deleted
     *  @param  msg                 message to be logged, may be null
     *  @param  deleteUserDetails   details from the delete dialog
     *  @param  batchMode           true if we are deleting this account as part of a bulk
     *                              delete operation
     */
    public void deletingAccount(
        final int accountSeqNo,
        final String msg,
        final DeleteUserDetails deleteUserDetails,
        final boolean batchMode) throws RemoteException, ZXObjectStoreException;

    /**
     *  Resets the preferences of an account.
     *
     *  @param  accountSeqNo    sequence number of the account
     */
    public void resetPreferencesForAccount(
        final int accountSeqNo) throws RemoteException, ZXObjectStoreException;

    /**
     *  Action taken upon deleting an identity.
     *
     *  @param  accountSeqNo    sequence number of the identity being deleted
     */
    public void identityWasDeleted(
        final int accountSeqNo) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    public void groupWasDeleted(
        final String groupId) throws RemoteException, ZXObjectStoreException, ZXRemoteException;
    
    /**
     * Declared never to return null. The result has the type that deleteOwnerlessGroupObjects
     * takes.
     */
    public @NotNull OwnerlessObjects getOwnerlessGroupObjects(
        final @NotNull String groupId) throws RemoteException, InternalServerException;
    
    public void deleteOwnerlessGroupObjects(
        final @NotNull OwnerlessObjects ownerlessObjects,
        final boolean batchMode) throws RemoteException, ZXObjectStoreException, InternalServerException;

    public void socialMediaApplicationWasAdded(
        final String socialMediaApplicationName,
        final Integer accountId) throws RemoteException, ZXObjectStoreException;
    
    /**
     * Overload of the two-argument form above. A call with a literal null as the first argument
     * matches both forms and does not compile unless it is cast to String or Integer.
     */
    public void socialMediaApplicationWasAdded(
        final Integer applicationId,
        final Integer newSocialMediaSharingApplicationId) throws RemoteException, ZXObjectStoreException;

    /**
     * Like accountWasCreated, only RemoteException may escape.
     */
    public void socialMediaApplicationWasChanged(
        final SocialMediaSharingApplication application) throws RemoteException;

}
