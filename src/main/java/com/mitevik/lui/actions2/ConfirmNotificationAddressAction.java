/*
 * Handles a notification-address confirmation request without requiring a login. setA and setT
 * receive the account sequence number and the token as strings. execute parses the number, loads
 * the pending NotificationAddressChangeRequest from the registry and requires the token to match.
 * Then, inside the gatekeeper, it builds the account info text and confirms and deletes the
 * request. getAccountInfoText and getLoginURL expose the values execute leaves in mAccountInfoText
 * and mUser.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.NotificationAddressChangeRequest;
import com.mitevik.lui.model.it019.User;

public class ConfirmNotificationAddressAction extends LUIStruts2ActionBase
{
  // ================================================================================================================
  // Fields
  // ================================================================================================================
  private String mAccountSeqNoParam;
  
  private String mConfirmToken;
  
  private User mUser;
  
  private String mAccountInfoText = "";
  
  // ================================================================================================================
  // Methods
  // ================================================================================================================
  
  public void setA(String pAccountSeqNoParam)
  {
    mAccountSeqNoParam = pAccountSeqNoParam;
  }
  
  public void setT(String pConfirmToken)
  {
    mConfirmToken = pConfirmToken;
  }
  
  public String execute()
  {
    return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () ->
    {
      NotificationAddressChangeRequest changeRequest = null;
      
      // -1 means there is no usable account number. A missing or unparsable parameter leaves it at
      // -1, and a parsed negative value such as "-5" also fails the check below, so no registry
      // lookup happens.
      int accountSeqNo = -1;
      
      try
      {
        if (mAccountSeqNoParam != null)
        {
          accountSeqNo = Integer.parseInt(mAccountSeqNoParam);
        }
      }
      catch (NumberFormatException nfe)
      {
        //let the next if handle the error
      }
      
      if (accountSeqNo > -1)
      {
        changeRequest = NotificationAddressChangeRequest.getFromRegistry(accountSeqNo);
      }
      
      // An unknown request and a wrong token produce the same error message.
      if (changeRequest == null || !changeRequest.getConfirmToken().equals(mConfirmToken))
      {
        //unknown request or token mismatch
        addActionError(getText("userSettings/pushService/defineNewNotificationAddress.err.invalidDataInRequest"));
        // StepFailedException ends the step, and the action error added just before it is shown.
        throw new Struts2Action.StepFailedException();
      }
      
      
      //get user for that seq no
      mUser = LUIMain.getUserCache().getUser(accountSeqNo);
      
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
        //get text to display to user
        if (mUser == null)
        {
          // A user missing from the cache only empties the info text; the confirmation still goes
          // ahead.
          mAccountInfoText = "";
        }
        else
        {
          mAccountInfoText = mUser.getUserInfoTextForDisplay(mBundle);
        }
  
        //change the notification address
        changeRequest.confirmAndDelete();
      }
      catch (ZXObjectStoreException | ZXRemoteException e)
      {
        LUIMain.sLogger.logAndNotify("Unable to confirm user-triggered notification address change, error was: \r\n"+
          Util.getStackTrace(e));
        //error confirming notification change
        addActionError(getText("userSettings/pushService/defineNewNotificationAddress.err.internalServerError"));
        throw new Struts2Action.StepFailedException();
      }

      return "redirectToSuccess";
    });


  }
  
  public String showSuccess()
  {
    return SUCCESS;
  }
  
  public String getAccountInfoText()
  {
    return mAccountInfoText;
  }
  
  public String getLoginURL()
  {
    // mUser may be null here when the account was not in the user cache.
    return LUIMain.getLoginContext(mUser);
  }
}
