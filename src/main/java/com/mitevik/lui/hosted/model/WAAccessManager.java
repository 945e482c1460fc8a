package com.mitevik.lui.hosted.model;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hubplugin.it019.form.WAInterfaceLinkForm;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;
import com.mitevik.lui.menu.MainMenu;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservConnection.BadListservCommandException;
import com.mitevik.lui.model.ListservConnection.BadListservPasswordException;
import com.mitevik.lui.model.ListservConnection.LISTSERVCommunicationFailedException;
import com.mitevik.lui.model.ListservConnection.ListservIOException;
import com.mitevik.lui.model.ListservConnection.MissingListservPasswordException;
import com.mitevik.lui.model.ListservConnection.MissingPostmasterPrivilegeException;
import com.mitevik.lui.model.ListservConnection.NoListservDefinedException;
import com.mitevik.lui.model.ListservConnection.WATemplateAlreadyDefinedByOtherInstanceException;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

public class WAAccessManager {

    // Cannot be instantiated
    private WAAccessManager()
    {
    }

    /**
     * Defines a interface link between LUI and the User Management Menu (Web Admin) on the given LISTSERV. This method
     * requires Postmaster access to LISTSERV and there must not already be a Web Admin template called
     * "MAESTRO-MENU" that was not written by this instance of LUI.<p/>
     * For LISTSERVs running Web Admin version 16.5 or higher, this method also creates a template called
     * "MAESTRO-MEMBER-AREA".
     *
     * @param host           LISTSERV host for which a Listserv connection is established.
     * @param postmasterAddress Postmaster address used to connect to LISTSERV.
     * @param postmasterPassword Postmaster password used to connect to LISTSERV.
     * @param port           TCPGUI port of LISTSERV.
     * @param base           The base URL of a fully qualified LUI URL, i.e. http://host:port/lui. If this parameter is null then the
     *                       LUI link is removed.
     * @param forceReplace   If set to true, then the given base URL will be used to replace any interface link on
     *                       {@param host}. Set this to true to force an update of the link on the LISTSERV if the user knows that
     *                       {@param base} is the correct URL for the LUI instance.
     * @throws ListservConnection.ListservIOException
     *                               Raised if a connection to LISTSERV could not be established.
     * @throws ListservConnection.BadListservCommandException
     *                               Raised if the commands issued to create the interface link to LUI caused a syntax
     *                               error.
     * @throws ListservConnection.NoListservDefinedException  Thrown if the LISTSERV could not be identified.
     * @throws WATemplateAlreadyDefinedByOtherInstanceException
     *                               Raised if the template "MAESTRO-MENU" already exists at LISTSERV and was not
     *                               written by this instance of LUI.
     * @throws ZXObjectStoreException Raised if LUI's registry could not be accessed.
     * @throws ListservConnection.BadListservPasswordException Raised if the password we know is wrong.
     * @throws ListservConnection.MissingListservPasswordException Raised if there is no password for the given LISTSERV host
     * @throws MissingPostmasterPrivilegeException
     */
    public static void defineInterfaceLink(String host, String postmasterAddress, String postmasterPassword, int port,
        String base, boolean forceReplace) throws ListservIOException, NoListservDefinedException,
        BadListservPasswordException, BadListservCommandException, WATemplateAlreadyDefinedByOtherInstanceException,
        ZXObjectStoreException, InternalServerException, MissingListservPasswordException, MissingPostmasterPrivilegeException
    {
        ListservConnection listservConnection = new ListservConnection(
            new ZListservConnectionInfo(host, host, port, postmasterAddress, postmasterPassword),
            ListservConnection.ConnectionType.ADDRESS);
        String marker = "{{{*LMA_" + LUIMain.getInstanceID() + "*}}}";
        Pair<String, String> templateBody = listservConnection.getWASiteTemplate("MAESTRO-MENU");
        if(base!=null)
        {
            if(forceReplace==false && templateBody!=null && !templateBody.mSecond.contains(marker))
                // The template MAESTRO-MENU already exists and it was not written by this LUI instance. Be conservative and don't do anything at all.
                throw new WATemplateAlreadyDefinedByOtherInstanceException();
            HUBRegLocal hubReg = LUIMain.getHubRegistry();
            // Check if the HUB registry already has a LUI URL stored for the interface link of this host.
            // That URL is preferred.
            String hubUrl = (String)hubReg.
                get(HUBReg.Key.INTERFACE_LINKS.subkey(host), HUBReg.Entry.INTERFACE_LINK_LUI_URL);
            if(hubUrl!=null)
            {
                hubUrl = hubUrl + "/lui";
            }
            else
            {
                // Otherwise fall back to the server context of this LUI.
                hubUrl = LUIMain.getServerContext(null);
            }
            String urlToJSP = hubUrl + "/JSP/waInterfaceLinkJavaScript.jsp?base=" + Util.encodeURLString(base) +
                "&+OPTXY;";
            listservConnection.setWASiteTemplate("MAESTRO-MENU",
                "Maestro Access Menu",
                "+* This template is automatically generated by LISTSERV Maestro.\r\n+* Do NOT edit or delete this template!\r\n+* {{{*LMA_{0}*}}}\r\n+BB &+LOGGED_IN;\r\n+SE LMA_OPEN_SCRIPT lma_openLUIWindow\r\n+SE LMA_SHOW_HUB_MENUITEM true\r\n<script language=\"JavaScript\" src=\"{1}\"></script>\r\n<script language=\"JavaScript\">lma_init('&+PREF(GLOBAL_SUBNAV_MAESTRO);'=='1', '&+PREF(GLOBAL_SUBNAV_SUBSCRIBER_AREA);'=='1', '&+SKIN;', '&+SUBNAV-LINK-COLOR;', '&+HIDEOPTXY;'=='1', '&+EMAIL-ADDRESS;');</script>\r\n+EB\r\n"
                    .replace("{0}", LUIMain.getInstanceID()).replace("{1}", urlToJSP));
            LUIMain.sLogger.log("WA interface link to LUI created for LISTSERV host "+host);

            // We always set the container links (the MAESTRO-MEMBER-AREA template) if possible
            writeContainerLinksToWA_16_5(host);

            if(listservConnection.getWASiteTemplate("MAESTRO-REDIRECTS")==null)
            {
                // The redirect template is not defined at LISTSERV yet, so define it.
                listservConnection.setWASiteTemplate("MAESTRO-REDIRECTS",
                    "Target associations for LMA -> WA",
                    "+BB &+LISTNAME;\r\nlistAdmin WIZARD=&+LNAME;&t=1\r\narchiveSearch REPORT&z=4&1=&+LNAME;&L=&+LNAME;\r\n+ELSE\r\nlistAdmin OWNER\r\narchiveSearch REPORT&z=4\r\n+EB\r\nserverAdmin ADMINDASH\r\nsiteConfig SYSCFG&t=1\r\nserverArchives INDEX\r\nserverUsage REPORT&z=6&9=R&9=C&9=D&9=I&9=T&9=Y&9=%5C&f=on&s=0\r\nvirusSpam REPORT&z=6&9=R&9=Z&9=X&9=Y&9=%5D&9=%5B&9=%5C&f=on&s=0\r\nserverActivity LOG&t=1&0=0+1+2+3+4+5+6+7+8&2=2c%7FMAIL%7F%7F%01&2=2c%7FDIST-NJE%7F%7F%01&2=2c%7FMAIL-MERGE%7F%7F%01&2=2c%7FVIRUS%7F%7F%01\r\n");
                LUIMain.sLogger.log("MAESTRO-REDIRECTS written to LISTSERV host "+host);
            }
            Pair<String, String> globalSubNav = listservConnection.getWASiteTemplate("BODY-GLOBAL-SUBNAV");
            if(globalSubNav!=null && globalSubNav.mSecond.contains("+IM MAESTRO-MENU")==false)
            {
                // Make sure that "+IM MAESTRO-MENU" is included in the global sub nav template
                listservConnection.setWASiteTemplate("BODY-GLOBAL-SUBNAV",
                    globalSubNav.mFirst, globalSubNav.mSecond + (globalSubNav.mSecond.endsWith("\n") ? "" : "\r\n")+
                        "+IM MAESTRO-MENU");
            }
        }
        else if(templateBody!=null && templateBody.mSecond.contains(marker))
        {
            // The user tried to delete the interface link
            listservConnection.deleteWASiteTemplate("MAESTRO-MENU");
            LUIMain.sLogger.log("WA interface link to LUI deleted for LISTSERV host "+host);
            
            removeContainerLinksFromWA_16_5(listservConnection);
        }
        MainMenu.updateListservForAdminMenus();
    }

    /**
     * Establishes the interface link from LISTSERV to LUI for all LISTSERV hosts that are known to LUI.
     * @param scopes Set of scopes that should undergo the refresh. If null is given in this parameter, then the
     * refresh will be performed for all LISTSERV hosts known to LUI.
     */
    public static void refreshAllInterfaceLinks(TreeSet<CacheScope> scopes) throws ZXObjectStoreException,
        InternalServerException, ZXRemoteException
    {
        // Scan over all scopes (both accounts and groups) in the registry and get the list of all LISTSERV hosts
        // available to the LUI instance.
        HUBRegLocal reg = LUIMain.getHubRegistry();
        TreeSet<String> hosts = new TreeSet<String>();
        Vector<WAInterfaceLinkForm.ZListservHostInfo> toDo = new Vector<WAInterfaceLinkForm.ZListservHostInfo>();
        RecoveringRemoteAccountValidatorWrapper av1 = LUIMain.getAccountValidator();
        Vector<UserAccount> accounts = (Vector<UserAccount>)(Vector)av1.getAccountsInGroup(null);
        for(UserAccount account: accounts)
        {
            CacheScope scope = new CacheScope(Integer.valueOf(account.getmSeqNo()));
            if(scopes!=null && !scopes.contains(scope))
                // Ignore this scope
                continue;
            String host = (String)PluginMain.getRegistryValueForAccount(account.getmSeqNo(), reg,
                HUBReg.Entry.LISTSERV_HOST);
            if(host!=null && !hosts.contains(host))
            {
                hosts.add(host);
                String address = (String)PluginMain.getRegistryValueForAccount(account.getmSeqNo(), reg,
                    HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
                String password = (String)PluginMain.getRegistryValueForAccount(account.getmSeqNo(), reg,
                    HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
                String port = (String)PluginMain.getRegistryValueForAccount(account.getmSeqNo(), reg,
                    HUBReg.Entry.LISTSERV_TCPGUI_PORT);
                toDo.add(
                    new WAInterfaceLinkForm.ZListservHostInfo(host.toLowerCase(),
                        address, password,
                        port != null ? port : "2306"));
            }
        }
        Vector<GroupInfoBase> groups = (Vector<GroupInfoBase>)(Vector)av1.getGroups();
        for(GroupInfoBase group: groups)
        {
            CacheScope scope = new CacheScope(group);
            if(scopes!=null && !scopes.contains(scope))
                // Ignore this scope
                continue;
            String host = (String)PluginMain.getRegistryValueForGroup(group, reg, HUBReg.Entry.LISTSERV_HOST);
            if(host!=null && !hosts.contains(host))
            {
                hosts.add(host);
                String address = (String)PluginMain.getRegistryValueForGroup(group, reg,
                    HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
                String password = (String)PluginMain.getRegistryValueForGroup(group, reg,
                    HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
                String port = (String)PluginMain.getRegistryValueForGroup(group, reg, HUBReg.Entry.LISTSERV_TCPGUI_PORT);
                toDo.add(
                    new WAInterfaceLinkForm.ZListservHostInfo(host.toLowerCase(),
                        address, password,
                        port != null ? port : "2306"));
            }
        }
        LUIMain.sLogger.log("Start updating WA interface links.");
        for(WAInterfaceLinkForm.ZListservHostInfo hostInfo: toDo)
        {
            HUBReg.Key k = HUBReg.Key.INTERFACE_LINKS.subkey(hostInfo.mHost);
            String url = (String)reg.get(k, HUBReg.Entry.INTERFACE_LINK_URL);
            if(url==null)
            {
                if(hostInfo.mPostmasterAddress!=null && hostInfo.mPostmasterPassword!=null)
                    // There are Postmaster credentials for this LISTSERV host. That means that there may be an
                    // interface link to be deleted.
                    try
                    {
                        defineInterfaceLink(hostInfo.mHost, hostInfo.mPostmasterAddress, hostInfo.mPostmasterPassword,
                            Integer.parseInt(hostInfo.mTCPGUIPort),
                            null, false);
                    } catch(LISTSERVCommunicationFailedException are)
                    {
                        LUIMain.sLogger.log("Unable to delete WA interface link at LISTSERV "+hostInfo.mHost+":"+
                            hostInfo.mTCPGUIPort+" using "+hostInfo.mPostmasterAddress+": "+are);
                    } catch(WATemplateAlreadyDefinedByOtherInstanceException atdboie)
                    {
                        // Weirdness. We did not provide a URL for LUI so we didn't expect an
                        // WATemplateAlreadyDefinedByOtherInstanceException.
                        LUIMain.sLogger.log("Unable to delete WA interface link at LISTSERV "+hostInfo.mHost+":"+
                            hostInfo.mTCPGUIPort+" using "+hostInfo.mPostmasterAddress+": "+atdboie);
                    }
                continue;
            }

            String address = (String)reg.get(k, HUBReg.Entry.INTERFACE_LINK_ADDRESS);
            String password = (String)reg.get(k, HUBReg.Entry.INTERFACE_LINK_PASSWORD);
            String port = (String)reg.get(k, HUBReg.Entry.INTERFACE_LINK_PORT);
            try
            {
                defineInterfaceLink(hostInfo.mHost, address, password, Integer.parseInt(port), url,
                    false);
            } catch(LISTSERVCommunicationFailedException are)
            {
                LUIMain.sLogger.log("Unable to refresh WA interface link at LISTSERV "+hostInfo.mHost+":"+
                    port+" using "+address+": "+are);
            } catch(WATemplateAlreadyDefinedByOtherInstanceException atdboie)
            {
                LUIMain.sLogger.log("Unable to refresh WA interface link at LISTSERV "+hostInfo.mHost+":"+
                    port+" using "+address+": "+atdboie);
            }
        }
        LUIMain.sLogger.log("Done updating WA interface links.");
    }

    /**
     * Tells you whether an interface link for the given scope has been added to LISTSERV.
     * @param scope
     */
    public static boolean isInterfaceLinkDefined(CacheScope scope)
    {
        return isInterfaceLinkDefined(ScopeLevelListservConnector.getAdminHostForScope(scope));
    }

    /**
     * Tells you whether an interface link is defined on the given LISTSERV host.
     * @param listservHost
     */
    public static boolean isInterfaceLinkDefined(String listservHost)
    {
        return LUIMain.getHubRegistry().
            get(HUBReg.Key.INTERFACE_LINKS.subkey(listservHost), HUBReg.Entry.INTERFACE_LINK_URL)!=null;
    }

    /**
     * Creates a ListservConnection object for listservHost using the settings stored in the HUB registry for the given
     * LISTSERV host. Unlike the ListservConnection objects created in {@link ScopeLevelListservConnector},
     * the connection object created here only uses the credentials that are stored in the HUB registry for the
     * interface link.<p/>
     * Callers of this method must be aware that the connection object returned by this method may have invalid
     * credentials.
     * @param listservHost
     * @return The connection, or null if the address, password or port of the interface link is not known.
     */
    public static ListservConnection getConnectionForLink(String listservHost)
    {
        HUBReg.Key hkey = HUBReg.Key.INTERFACE_LINKS.subkey(listservHost);
        HUBRegLocal hub = LUIMain.getHubRegistry();
        String address = (String)hub.get(hkey, HUBReg.Entry.INTERFACE_LINK_ADDRESS);
        String password = (String)hub.get(hkey, HUBReg.Entry.INTERFACE_LINK_PASSWORD);
        String portS = (String)hub.get(hkey, HUBReg.Entry.INTERFACE_LINK_PORT);
        int port = -1;
        if(portS!=null)
        {
            try
            {
                port = Integer.parseInt(portS);
            } catch(NumberFormatException nfe)
            {
            }
        }
        if(address==null || password==null || port==-1)
            return null;
        else
            return new ListservConnection(new ZListservConnectionInfo(listservHost, listservHost, port, address,
                password), ListservConnection.ConnectionType.ADDRESS);
    }

    /**
     * Generates the list of links to container pages that will go into the MAESTRO-MEMBER-AREA template. The
     * method requires a set of containers to be linked.
     * @param listservHost
     * @param reg
     * @param containerNames
     * @return The returned list contains one item per link to be included in the template. The {@link Pair#mFirst} object
     * in each item corresponds to the caption to be displayed on the page, while the {@link Pair#mSecond}
     * object is the URL to the container link page.
     */
    @NotNull
    public static TreeSet<Pair<String, String>> getContainerLinksToWA(String listservHost, LUIReg reg,
        TreeSet<String> containerNames) throws InternalServerException
    {
        try
        {
            Vector<LUIReg.Key> listContainerKeys = reg.getSubkeys(LUIReg.Key.LIST_CONTAINER.subkeyForGroup());
            listContainerKeys.addAll(reg.getSubkeys(LUIReg.Key.LIST_CONTAINER.subkeyForSingle()));

            String interfaceLinkUrl = (String)LUIMain.getHubRegistry().
                get(HUBReg.Key.INTERFACE_LINKS.subkey(listservHost), HUBReg.Entry.INTERFACE_LINK_URL);

            TreeSet<Pair<String, String>> links = new TreeSet<Pair<String, String>>(
                new Comparator<Pair<String, String>>()
                {
                    public int compare(Pair<String, String> p, Pair<String, String> q)
                    {
                        return p.mFirst.compareTo(q.mFirst);
                    }
                });
            ListContainerCache cache = LUIMain.getListContainerCache();
            for(LUIReg.Key listContainerKey: listContainerKeys)
            {
                for(LUIReg.Entry listContainerEntry: reg.getEntries(listContainerKey))
                {
                    if(containerNames.contains(listContainerEntry.mName))
                    {
                        ListContainer container = cache.getEntry(null, listContainerEntry.mName);
                        if(container==null)
                            continue;

                        String uRLString = HostedUtil.getSubscriberPagesServerContext(container) +
                                "/action/login.do?wa&ticket=#TICKET#&addr=#ADDRESS#&X=#X_PARAM#";

                        String link = interfaceLinkUrl + "?WATOLMA&+OPTXY;&url=" +
                            Util.encodeURLString(ListContainerBaseAction.addContainerToURL(uRLString, container,
                                null).toString());

                        links.add(new Pair<String, String>(
                            Util.encodeHTMLString(container.getmName()), link));
                    }
                }
            }
            return links;
        } catch(ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to read container WA links", e);
        }
    }

    /**
     * Tells you whether the given LISTSERV host is a Web Admin host running version 16.5 or higher.
     * @param connection Connection to LISTSERV as postmaster. If this is null then the outcome of this method
     *                   is "no".
     * @return True if the LISTSERV host is running Web Admin version 16.5 or higher.
     * @throws InternalServerException
     *
     */
    private static boolean isWA_16_5(@Nullable ListservConnection connection) throws InternalServerException,
        ListservIOException, MissingPostmasterPrivilegeException, BadListservPasswordException,
        MissingListservPasswordException
    {
        try
        {
            // Check template MAESTRO-MEMBER-AREA-LINK. If this template is defined then we know the LISTSERV is
            // running Web Admin version 16.5 or higher. We can safely create MAESTRO-MEMBER-AREA templates.
            return connection!=null &&
                connection.getWASiteTemplate("MAESTRO-MEMBER-AREA-LINK")!=null;
        } catch(BadListservCommandException e)
        {
            throw new InternalServerException("Unable to check WA version at LISTSERV", e);
        } catch(NoListservDefinedException e)
        {
            // A NoListservDefinedException is not expected here
            throw new Error(e);
        }
    }

    /**
     * A convenience method that invokes {@link #writeContainerLinksToWA_16_5} using the set of containers
     * stored in the LUI registry as linked to WA for the given host.
     * @param host
     * @throws ZXObjectStoreException
     * @throws InternalServerException
     */
    public static void writeContainerLinksToWA_16_5(@NotNull String host) throws ZXObjectStoreException,
        InternalServerException, ListservIOException, BadListservPasswordException,
        MissingListservPasswordException, MissingPostmasterPrivilegeException
    {
        LUIReg reg = LUIMain.getRegistry();
        TreeSet<String> linkedContainers = (TreeSet<String>)reg.get(
            LUIReg.Key.CONTAINERS_ACTUALLY_LINKED_TO_WA, LUIReg.Entry.make(host));
        writeContainerLinksToWA_16_5(host, reg, linkedContainers);
    }

    /**
     *
     * Writes the template that contains the links to container pages to LISTSERV for the association between
     * the given LISTSERV host and containers. This method only adds MAESTRO-MEMBER-AREA to LISTSERV if the LISTSERV is
     * running Web Admin version 16.5 or higher. If there are no links, the template is deleted.
     * @param host
     * @param reg
     * @param containerNames
     * @throws ListservIOException
     * @throws InternalServerException
     */
    public static void writeContainerLinksToWA_16_5(@NotNull String host, @NotNull LUIReg reg,
        @Nullable TreeSet<String> containerNames)
        throws ListservIOException, BadListservPasswordException,
        MissingListservPasswordException, MissingPostmasterPrivilegeException, InternalServerException
    {
        ListservConnection lsc = WAAccessManager.getConnectionForLink(host);
        if(WAAccessManager.isWA_16_5(lsc))
        {
            assert lsc!=null;
            StringBuilder drPlank = null;
            if(containerNames!=null && !containerNames.isEmpty())
            {
                TreeSet<Pair<String, String>> containerLinks = getContainerLinksToWA(host, reg, containerNames);
                if(!containerLinks.isEmpty())
                {
                    drPlank = new StringBuilder();
                    drPlank.append("+* This template is automatically generated by LISTSERV Maestro.\r\n");
                    drPlank.append("+* Do NOT edit or delete this template!\r\n");
                    drPlank.append("+BB &+").append("LMA_AREA_FLAG").append(";\r\n");
                    drPlank.append("+BB &+EQU(&+").append("LMA_AREA_FLAG").append(";,1);\r\n");
                    int n = 0;
                    for(Pair<String, String> qs: containerLinks)
                    {
                        drPlank.append("case \"member.").append("lmaAreaID").append(n).
                            append("\" :\r\n");
                        drPlank.append("self.location.href=\"").append(qs.mSecond).append("\";\r\n");
                        drPlank.append("break;\r\n");
                        n += 1;
                    }
                    drPlank.append("+SE ").append("LMA_AREA_FLAG").append(" 2\r\n");
                    drPlank.append("+ELSE\r\n");
                    n = 0;
                    for(Pair<String, String> qs: containerLinks)
                    {
                        if(n>0)
                        {
                            drPlank.append("+IM ").append("MAESTRO-MEMBER-AREA-LINK-SEPARATOR")
                                .append("\r\n");
                        }
                        drPlank.append("+SE ").append("LMA_AREA_NAME").append(' ');
                        drPlank.append(qs.mFirst).append("\r\n");
                        drPlank.append("+SE ").append("LMA_AREA_ID").append(' ');
                        drPlank.append("lmaAreaID").append(n).append("\r\n");
                        drPlank.append("+IM ").append("MAESTRO-MEMBER-AREA-LINK").
                            append("\r\n");
                        n += 1;
                    }
                    drPlank.append("+EB").append("\r\n");
                    drPlank.append("+ELSE\r\n").append("+SE ").append("LMA_AREA_FLAG").
                        append(" 1\r\n");
                    drPlank.append("+EB\r\n");
                }
            }
            try
            {
                if(drPlank!=null)
                {
                    lsc.setWASiteTemplate("MAESTRO-MEMBER-AREA",
                        "Maestro Member-Area Links", drPlank.toString());
                    LUIMain.sLogger
                        .log("WA interface links to containers refreshed for LISTSERV host " + host);
                }
                else
                {
                    lsc.deleteWASiteTemplate("MAESTRO-MEMBER-AREA");
                    LUIMain.sLogger.log("WA interface links to containers deleted for LISTSERV host " + host);
                }
            } catch(BadListservCommandException e)
            {
                throw new InternalServerException("Unable to define template at LISTSERV", e);
            } catch(NoListservDefinedException e)
            {
                // A NoListservDefinedException is not expected here
                throw new Error(e);
            }
        }
    }

    /**
     * Deletes the MAESTRO-MEMBER-AREA template at the given LISTSERV connection object. This method can safely be called
     * on LISTSERVs running any of the pre-16.5 version of Web Admin.
     * @param lsc
     */
    private static void removeContainerLinksFromWA_16_5(@NotNull ListservConnection lsc) throws ZXObjectStoreException,
        ListservIOException, BadListservPasswordException, InternalServerException,
        MissingListservPasswordException, MissingPostmasterPrivilegeException
    {
        String host = lsc.getmConnectionInfo().mHost;
        TreeSet<String> curList = (TreeSet<String>)LUIMain.getRegistry().
            get(LUIReg.Key.CONTAINERS_ACTUALLY_LINKED_TO_WA, LUIReg.Entry.make(host));
        if(curList!=null && !curList.isEmpty() && isWA_16_5(lsc))
        {
            // There are containers linked to WA, and the WA is 16.5 or higher so it
            // is safe to delete the template.
            try
            {
                lsc.deleteWASiteTemplate("MAESTRO-MEMBER-AREA");
                LUIMain.sLogger.log("WA interface links to containers deleted for LISTSERV host " + host);
            } catch(BadListservCommandException e)
            {
                throw new InternalServerException("Unable to define template at LISTSERV", e);
            } catch(NoListservDefinedException e)
            {
                // A NoListservDefinedException is not expected here
                throw new Error(e);
            }
        }
    }

}
