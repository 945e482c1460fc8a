/*
 * Declares a remote interface whose operations can be invoked over Java RMI, which is why it
 * extends java.rmi.Remote and every method declares RemoteException. It covers several groups of
 * operations: checks on the running and unlocked state and on disposable passwords, notices about
 * LISTSERV host and connection setting changes, setting up a WA interface link, follow-up work
 * after an imported cache scope is enabled, and suppression list lookup and numbering. Store and
 * remote failures surface as ZXObjectStoreException or ZXRemoteException alongside
 * RemoteException.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface HUBPluginCallbackForLUI
  extends Remote
{
  public boolean isLUIRunningAndUnlocked()
    throws RemoteException;

  public void notifyLISTSERVHostAboutToChange(Integer aHostNumber, String aDomain)
    throws RemoteException, ZXObjectStoreException;

  public void notifyLISTSERVConnectionSettingsChanged(Integer aHostNumber, String aDomain, boolean aAutoConnect)
    throws RemoteException, ZXObjectStoreException;

  /**
   * Besides remote and store failures, this may throw any of the listed ListservConnection
   * exceptions or InternalServerException.
   */
  public void defineWAInterfaceLink(String aDomain, String aListName, String aReplyTo, String aMailNotify, String aCallbackURL, boolean aOverwriteWebAdmin)
    throws RemoteException, ListservConnection.NoListservDefinedException, ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.WATemplateAlreadyDefinedByOtherInstanceException, InternalServerException, ListservConnection.MissingListservPasswordException, ListservConnection.MissingPostmasterPrivilegeException, ZXObjectStoreException;

  public void doAfterEnableImportedScope(int aHostNumber, CacheScope aScope)
    throws RemoteException, ZXObjectStoreException, ZXRemoteException;

  /**
   * Unlike the other methods, which take a String domain, this one takes the domain as an int.
   */
  public boolean isValidDisposablePassword(int aDomain, String aUserPassword)
    throws RemoteException;

  public Vector<ZSuppressionList> getAvailableSuppressionLists()
    throws RemoteException, ZXObjectStoreException, ZXRemoteException;

  public int getNewSuppressionListSeqNoForUniqueName(String aUniqueName)
    throws RemoteException, ZXObjectStoreException, ZXRemoteException;


  /**
   * Carries a Reason of MISSING or INVALID, fixed at construction in the public final field
   * mReason.
   */
  public class InvalidScopeImportFileException
    extends Exception
  {
    public enum Reason { MISSING, INVALID };

    public final Reason mReason;

    public InvalidScopeImportFileException(Reason aReason)
    {
      mReason = aReason;
    }

  }

}
