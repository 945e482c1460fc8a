/*
 * Lets an administrator write one plain-text notification e-mail and send it to the notification
 * addresses of all groups and users, of the session's current group, or of the session's account.
 * prepareBeforeExecute loads the group or account that recipientsType refers to from the HTTP
 * session. prepareForEdit fills the form from the registry's HUB/userNotify entries and refuses to
 * open it when no SMTP host or no address exists. send writes the edited texts back to those same
 * entries, gathers the recipients into a sorted set and mails them from a background thread, after
 * which showResult rereads the stored subject. Each error carries an ActionForward to the page
 * that getReturnPageURL also names for the chosen recipient type.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts2.interceptor.validation.SkipValidation;

public class SendNotificationEMailAction extends HUBStruts2ActionBase 
{
    // result codes
    public static final String  PREPARE_FOR_EDIT = "prepareForEdit";
    public static final String  SHOW_RESULT      = "showResult";
    public static final String  CANCEL           = "cancel";
    
    /**
     * Form fields bound through the setters below; send stores them in the registry, and the
     * mailing thread keeps reading them after the request has returned.
     */
    private String  fromAddress;
    private String  subject;
    private String  body;
        
    /**
     * Decides which object prepareBeforeExecute loads, which addresses are collected and which
     * page an error forwards back to.
     */
    public enum RecipientsType
    {
        ALL,
        GROUP, 
        ACCOUNT;
    }
        
    /**
     * Starts as ALL, and setRecipientsType passes ALL as its fallback, so without a submitted type
     * the message targets everyone.
     */
    private RecipientsType  recipientsType = RecipientsType.ALL;
    /**
     * account is set by prepareBeforeExecute only for ACCOUNT and groupInfo only for GROUP; for
     * the other types they stay null.
     */
    private User            account;
    private GroupInfo       groupInfo;
    
    /**
     * Skips validation because the form is being opened, not submitted; the texts of the last send
     * reappear, and the form is shown only if mail could actually go out.
     */
    @SkipValidation
    public String prepareForEdit()
    {
        return execute(() -> {
            try
            {
                MainRegistry    reg = RegistryHub.getMainRegistry();
                String          root = "HUB";
                        
                // get latest properties
                fromAddress = (String)reg.get(root, "userNotify", "fromAddr");
                subject = (String)reg.get(root, "userNotify", "subject");
                body = (String)reg.get(root, "userNotify", "body");
                    
                // check the possibility to send messages of the selected type
                String  smtpHost = (String)reg.get(root, "adminNotify", "smtpHost");
                // Each case checks the SMTP host first, so a missing host is reported even when
                // addresses exist; every error forwards back to the page the form was opened from.
                switch(recipientsType)
                {
                    case GROUP :
                        if(smtpHost == null)
                            throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/groupSettings.jsp", true)
                            );
                        // The full set, made of the group's own addresses plus its members'
                        // addresses, is built only to test that it is not empty; send builds it
                        // again.
                        if(collectGroupRecipientAddresses(groupInfo).isEmpty())
                            throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.addressesMissingForGroup"),
                                    new ActionForward("/JSP/groupSettings.jsp", true)
                            );
                        break;
                        
                    case ALL :
                        if(smtpHost == null)
                            throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/userList.jsp", true)
                            );
                        
                        // ALL only needs one address anywhere, so both loops stop at the first
                        // group or user with a non-empty list instead of collecting everything.
                        boolean         addressesExist = false;
                        UserList        ul = RegistryHub.getUserList();
                        
                        for(Iterator  it = ul.groupIterator(); it.hasNext() && !addressesExist;)
                        {
                            GroupInfo   gi = (GroupInfo)it.next();
                            String      addresses = gi.getmNotificationAddresses();
                            
                            addressesExist = ((addresses != null) && (!addresses.isEmpty()));
                        }
                            
                        // Every user is checked here, whether or not they belong to a group, while
                        // collectAllRecipientAddresses reaches grouped users only through
                        // getUsersInGroup.
                        for(Iterator  it = ul.userIterator(); it.hasNext() && !addressesExist;)
                        {
                            User        u = (User)it.next();
                            String      addresses = u.getmNotificationAddresses();
                            
                            addressesExist = ((addresses != null) && (!addresses.isEmpty()));
                        }
                        
                        if(!addressesExist)
                            throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.addressesMissingForAll"),
                                    new ActionForward("/JSP/userList.jsp", true)
                            );
    
                        break;
    
                    case ACCOUNT :
                        if(smtpHost == null)
                            throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/userSettings.jsp", true)
                            );
                        else
                        {
                            // Only the account's own list counts; an empty string is treated like
                            // null.
                            String  addresses = account.getmNotificationAddresses();
                
                            if((addresses == null) || (addresses.isEmpty()))
                                throw new ActionException(
                                    "sendNotificationEMail.err",
                                    new ActionError("sendNotificationEMail.err.addressesMissingForAccount"),
                                    new ActionForward("/JSP/userSettings.jsp", true)
                                );
                        }
                        break;
                }
                    
                return PREPARE_FOR_EDIT;
            }
            catch(ZXObjectStoreException zxose)
            {
                // Registry read failures are rethrown as an internal server error rather than the
                // checked store exception.
                throw new InternalServerException(
                        "Error reading from registry",
                        zxose
                );
            }
        });
    }
    
    public String send()
    {
        return execute(() ->
        {
            // The gatekeeper is closed when this block ends, which is right after the mailing
            // thread is started, not when the mails are sent.
            try(Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter();)
            {
                // save properties to the registry
                MainRegistry    reg = RegistryHub.getMainRegistry();
                String          root = "HUB";
                    
                // The texts are saved before any host or recipient check, so they persist even
                // when the send is then refused.
                reg.put(root, "userNotify", "fromAddr", fromAddress);
                reg.put(root, "userNotify", "subject", subject);
                reg.put(root, "userNotify", "body", body);
                
                // start sending messages
                String      smtpHost = (String)reg.get(root, "adminNotify", "smtpHost");
                // "25" is passed as the default port for when the registry has no entry.
                String      smtpPort = reg.get(
                                            root, 
                                            "adminNotify", 
                                            "smtpPort", 
                                            "25"
                                   );
                // A TreeSet drops duplicates, so an address listed on both a group and one of its
                // members gets a single message, and the sending order becomes alphabetical.
                TreeSet     recipients = new TreeSet();
                    
                switch(recipientsType)
                {
                    case GROUP :
                        if(smtpHost == null)
                            throw new ActionException(
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/groupSettings.jsp", true)
                            );
                        else
                        {
                            TreeSet  addresses = collectGroupRecipientAddresses(groupInfo);
                            
                            if(!addresses.isEmpty())
                                recipients.addAll(addresses);
                                
                            // Tests the merged set; since recipients started empty it is empty
                            // exactly when the group yielded no address.
                            if(recipients.isEmpty())
                                throw new ActionException(
                                        new ActionError("sendNotificationEMail.err.addressesMissingForGroup"),
                                        new ActionForward("/JSP/groupSettings.jsp", true)
                                );
    
                            RegistryHub.sLogger.log(
                                    groupInfo,
                                    "Sending notification e-mail \"" + subject + "\" to: " + Util.collectionToSeparatedList(recipients, "; ")
                            );
                        }
                        break;
                        
                    case ALL :
                        if(smtpHost == null)
                            throw new ActionException(
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/userList.jsp", true)
                            );
                        else
                        {
                            // Covers the addresses of each group, of each group's members and of
                            // users with no group.
                            recipients.addAll(collectAllRecipientAddresses());
                            
                            if(!recipients.isEmpty())
                                RegistryHub.sLogger.log("Sending notification e-mail \"" + subject + "\" to all: " + Util.collectionToSeparatedList(recipients, "; "));
                            else
                                throw new ActionException(
                                        new ActionError("sendNotificationEMail.err.addressesMissingForAll"),
                                        new ActionForward("/JSP/userList.jsp", true)
                                );
                        }
                        break;
    
                    case ACCOUNT :
                        if(smtpHost == null)
                            throw new ActionException(
                                    new ActionError("sendNotificationEMail.err.noSMTPHostDefined"),
                                    new ActionForward("/JSP/userSettings.jsp", true)
                            );
                        else
                        {
                            String  addresses = account.getmNotificationAddresses();
    
                            if((addresses == null) || (addresses.isEmpty()))
                                throw new ActionException(
                                    new ActionError("sendNotificationEMail.err.addressesMissingForAccount"),
                                    new ActionForward("/JSP/userSettings.jsp", true)
                                );
                            // The stored list is split with CRLF as separator before joining the
                            // recipient set.
                            recipients.addAll(Util.separatedListToTreeSet(addresses, "\r\n"));

                            RegistryHub.sLogger.log(
                                    account,
                                    "Sending notification e-mail \"" + subject + "\" to: " + Util.collectionToSeparatedList(recipients, "; ")
                            );
                        }
                        break;
                }
                    
                // send the message
                final int   smtpPortNumber = Integer.parseInt(smtpPort);
                
                // Mailing runs on a new thread so the response does not wait on SMTP; "success"
                // means only that the thread was started. The recipient set is not changed after
                // this point, so the thread can iterate it alone.
                new Thread(() -> {
                    for(Iterator  it = recipients.iterator(); it.hasNext();)
                    {
                        // capture the address
                        final String    recipient = (String)it.next();

                        // send and (if necessary) report errors
                        MailUtil.sendPlainTextMail(
                                fromAddress, 
                                recipient, 
                                subject, 
                                "ISO8859_1",
                                body,
                                "ISO8859_1",
                                smtpHost, 
                                smtpPortNumber, 
                                true, 
                                e -> 
                                {
                                    // The log entry names the failed address and includes the
                                    // stack trace, so one bad address can be found among many.
                                    RegistryHub.sLogger.log(
                                            "Unable to send notification message \"" + subject + "\" to: " + recipient + ", error was:\r\n" + Util.getStackTrace(e)
                                    );
                                }
                        );
                    }
                }).start();

                return "success";
            }
            catch(ZXObjectStoreException zxose)
            {
                // Covers registry failures in this block only; nothing thrown inside the mailing
                // thread reaches this handler.
                throw new InternalServerException(
                        "Error sending e-mail notification", 
                        zxose
                );
            }
        });
    }
    
    /**
     * Rereads only the subject that send stored, so the result page can name the message without
     * the form being resubmitted.
     */
    @SkipValidation
    public String showResult()
    {
        return execute(() -> {
            try
            {
                MainRegistry    reg = RegistryHub.getMainRegistry();
                String          root = "HUB";
        
                subject = (String)reg.get(root, "userNotify", "subject");            
    
                return SHOW_RESULT;
            }
            catch(ZXObjectStoreException zxose)
            {
                throw new InternalServerException(
                        "Error reading from registry",
                        zxose
                );
            }
        });
    }
    
    public String cancel()
    {
        // Returns CANCEL without touching the registry or sending anything.
        return execute(() -> CANCEL);
    }
    
    /**
     * Uses recipientsType as it stands at call time; for ALL nothing is loaded, and for GROUP a
     * missing session selection or a deleted group throws before the action body uses groupInfo.
     */
    @Override
    public void prepareBeforeExecute() throws InvalidUsageException, ActionException
    {
        switch(recipientsType)
        {
            case ACCOUNT :
                // The session's User attribute is taken as is, so an absent attribute leaves
                // account null.
                account = (User)mSession.getAttribute(User.SESSION_KEY);
                break;
                
            case GROUP :
                groupInfo = getGroupInfoForCurrentGroup(mSession);
                break;
                
            default :
                break;
        }
    }
    
    /**
     * The emailAddress validator rejects a malformed sender with this message key; subject and
     * body below use requiredString, so neither may be empty.
     */
    @CustomValidator(
            type = "emailAddress",
            key = "sendNotificationEMail.err.missingOrInvalidFromAddress"
    )
    public String getFromAddress()
    {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }
    
    @CustomValidator(
            type = "requiredString",
            key = "sendNotificationEMail.err.missingSubject"
    )
    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    @CustomValidator(
            type = "requiredString",
            key = "sendNotificationEMail.err.missingBody"
    )
    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    /**
     * Enum toString gives the constant's name, e.g. "GROUP", which setRecipientsType accepts back,
     * so the type can round-trip through the form.
     */
    public String getRecipientsType()
    {
        return recipientsType.toString();
    }
    
    /**
     * Converts the submitted name to the enum, passing ALL as the fallback value.
     */
    public void setRecipientsType(String recipientsType)
    {
        this.recipientsType = Util.safeValueOf(
                RecipientsType.class, 
                recipientsType, 
                RecipientsType.ALL
        );
    }
    
    /**
     * Returns the enum itself rather than its name.
     */
    public RecipientsType getmRecipientsTypeValue()
    {
        return recipientsType;
    }

    public User getmAccount()
    {
        return account;
    }
    
    public GroupInfo getmGroupInfo()
    {
        return groupInfo;
    }

    /**
     * Returns the same pages that the error forwards use for each type; no current enum constant
     * reaches the default branch.
     */
    public String getReturnPageURL()
    {
        switch(recipientsType)
        {
            case GROUP :
                return "/JSP/groupSettings.jsp";
                
            case ALL :
                return "/JSP/userList.jsp";

            case ACCOUNT :
                return "/JSP/userSettings.jsp";
                
            default :
                return "/JSP/userList.jsp";
        }
    }
    
    /**
     * Resolves the group selected in the session under SelectGroupAction's key. No selection is
     * treated as invalid usage, while a name that no longer matches a group gives a user-facing
     * error.
     */
    public static GroupInfo getGroupInfoForCurrentGroup(HttpSession session) throws InvalidUsageException, ActionException
    {
        String      groupName = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
        
        if(groupName == null)
            throw new InvalidUsageException();
                    
        UserList    ul = RegistryHub.getUserList();
        GroupInfo   gi = ul.getGroup(groupName);
        
        if(gi == null)
            throw new ActionException(
                    new ActionError("sendNotificationEMail.err.groupNoLongerExists")
            );
        
        return gi;
    }

    /**
     * Gathers every group's own addresses and its members' addresses, then the addresses of users
     * whose group is null or empty; grouped users are reached only through getUsersInGroup.
     */
    public static TreeSet<String> collectAllRecipientAddresses()
    {
        TreeSet     recipients = new TreeSet();

        // collect all addresses
        UserList    ul = RegistryHub.getUserList();
            
        for(Iterator  it = ul.groupIterator(); it.hasNext();)
        {
            GroupInfo   gi = (GroupInfo)it.next();
            String      addresses = gi.getmNotificationAddresses();
            
            if((addresses != null) && (!addresses.isEmpty()))
                recipients.addAll(
                        Util.separatedListToTreeSet(addresses, "\r\n")
                );
            
            collectGroupUserRecipientAddresses(recipients, ul, gi);
        }
            
        for(Iterator  it = ul.userIterator(); it.hasNext();)
        {
            User    u = (User)it.next();
                
            // Users with a group name are left to the group loop above.
            if((u.getmGroup() == null) || (u.getmGroup().isEmpty()))
            {
                String      addresses = u.getmNotificationAddresses();
                
                if((addresses != null) && (!addresses.isEmpty()))
                        recipients.addAll(
                                Util.separatedListToTreeSet(addresses, "\r\n")
                        );
            }
        }
        
        return recipients;
    }
    
    /**
     * gi must not be null, since its own address list is read first; its members' addresses are
     * then added to the same set.
     */
    public static TreeSet<String> collectGroupRecipientAddresses(GroupInfo gi)
    {
        TreeSet     recipients = new TreeSet();

        String      addresses = gi.getmNotificationAddresses();
        
        if((addresses != null) && (!addresses.isEmpty()))
            recipients.addAll(
                    Util.separatedListToTreeSet(addresses, "\r\n")
            );
            
        collectGroupUserRecipientAddresses(recipients, RegistryHub.getUserList(), gi);
        
        return recipients;
    }
    
    /**
     * Adds into the caller's set instead of returning a new one, so addresses shared between a
     * group and its members, or between groups, collapse into one entry.
     */
    private static void collectGroupUserRecipientAddresses(TreeSet<String> result, UserList ul, GroupInfoBase gib)
    {
        // pick addresses of the group members
        for(User u2 : ul.getUsersInGroup(gib))
        {
            // Members without notification addresses, null or empty, add nothing.
            String      addresses2 = u2.getmNotificationAddresses();
            
            if((addresses2 != null) && (!addresses2.isEmpty()))
                    result.addAll(
                                Util.separatedListToTreeSet(addresses2, "\r\n")
                    );
        }
    }
}
