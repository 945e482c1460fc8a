/*
 * Keeps a set of unsubscribe links keyed by integer refs and exposes it in three shapes: an
 * unordered list of ref/link pairs, a list sorted by name, and select options built from that
 * sorted order. add draws refs from an internal counter, while put and remove take refs chosen by
 * the caller and leave the counter alone. load and save read and write the whole object under the
 * same registry key and entry for a given cache scope, so the counter is kept together with the
 * links.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CaseIgnoringStringComparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class UnsubscribeLinks implements Serializable
{
    private static final long serialVersionUID = 4277193556148451841L;

    public record LinkInfo(int linkRef, UnsubscribeLink link)
    {
    }

    /**
     * The counter starts at -1 because getNextLinkRef pre-increments it, so the first add gets ref
     * 0 and later adds get 1, 2 and so on. A ref is not handed out again after its link is
     * removed.
     */
    private int mNextLinkRef = -1;
    private final HashMap<Integer, UnsubscribeLink> mLinks = new HashMap<Integer, UnsubscribeLink>();

    /**
     * Adds the given unsubscribe link.
     *
     * @param aLink is a new link.
     * @return the link ref to this link.
     */
    public synchronized int add(UnsubscribeLink aLink) {
        // The ref is taken before the map is written, so the value returned to the caller is the
        // key the link is stored under.
        final int ref = getNextLinkRef();
        mLinks.put(ref, aLink);
        return ref;
    }

    public UnsubscribeLink get(int ref) {
        return mLinks.get(ref);
    }

    public void put(int ref, UnsubscribeLink srcLink) {
        mLinks.put(ref, srcLink);
    }

    public void remove(int linkRef) {
        mLinks.remove(linkRef);
    }

    /**
     * Returns the unsubscribe links.
     *
     * @return the links.
     */
    public Vector<LinkInfo> getLinks() {
        Vector<LinkInfo> links = new Vector<LinkInfo>();
        for(Map.Entry<Integer,UnsubscribeLink> entry : mLinks.entrySet()) {
            final int linkRef = entry.getKey();
            final UnsubscribeLink link = entry.getValue();

            links.add(new LinkInfo(linkRef, link));
        }
        return links;
    }

    /**
     * Returns the unsubscribe links in alphabetical order.
     * <p>
     * This method supports correct translation of link names in presentation layer,
     * by using wrapper for link which contains also it's ref.
     *
     * @return alphabetically sorted list of unsubscribe links.
     */
    public Collection<LinkInfo> getSortedLinks()
    {
        // The TreeMap orders links by name, ignoring case, so "apple" sorts before "Banana". The
        // links come out of the map's values in that order.
        TreeMap<String, LinkInfo> linksWithRef = new TreeMap<String, LinkInfo>(new CaseIgnoringStringComparator());

        for(Map.Entry<Integer,UnsubscribeLink> entry : mLinks.entrySet()) {
            LinkInfo link = new LinkInfo(entry.getKey(), entry.getValue());

            linksWithRef.put(link.link().mName, link);
        }

        return linksWithRef.values();
    }

    /**
     * Returns the unsubscribe links as selection options, sorted by name.
     *
     * @return the options for selection.
     */
    public Vector<HTMLSelectOption> getLinksForUserSelection()
    {
        final CaseIgnoringStringComparator byName = new CaseIgnoringStringComparator();
        Vector<LinkInfo> linksWithRef = new Vector<LinkInfo>();

        for (Map.Entry<Integer, UnsubscribeLink> entry : mLinks.entrySet()) {
            LinkInfo link = new LinkInfo(entry.getKey(), entry.getValue());
            linksWithRef.add(link);
        }
        // Names are compared ignoring case, and ties fall back to the ref, so the order does not
        // depend on HashMap iteration. For example, two links named "Help" with refs 3 and 1 come
        // out as 1, then 3.
        linksWithRef.sort((a, b) -> {
            int c = byName.compare(a.link().mName, b.link().mName);
            return c != 0 ? c : Integer.compare(a.linkRef(), b.linkRef());
        });

        Vector<HTMLSelectOption> linkOptions = new Vector<HTMLSelectOption>();
        for (LinkInfo link : linksWithRef) {
            // Each option's value is the ref as a decimal string, such as "0", and its label is
            // the link name.
            linkOptions.add(new HTMLSelectOption(String.valueOf(link.linkRef()), link.link().mName));
        }
        return linkOptions;
    }

    private synchronized int getNextLinkRef() {
        return ++mNextLinkRef;
    }

    public static UnsubscribeLinks load(CacheScope scope)
        throws InternalServerException
    {
        try {
            // The scope decides the registry subkey. A store failure is rethrown as
            // InternalServerException with the scope's logging text.
            return (UnsubscribeLinks)LUIMain.getRegistry().get(LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(scope), LUIReg.Entry.UNSUBSCRIBE_LINKS);
        }
        catch (ZXObjectStoreException ex) {
            throw new InternalServerException("Unable to get unsubscribe links for scope " + scope.getUserInfoTextForLogging(), ex);
        }
    }

    public static UnsubscribeLink get(CacheScope cs, Integer linkRef) throws InternalServerException {
        // A null linkRef returns null without reading the registry. If the registry holds nothing
        // for the scope, the result is also null.
        UnsubscribeLinks unsLinks = linkRef == null ? null : UnsubscribeLinks.load(cs);
        return unsLinks == null ? null : unsLinks.get(linkRef);
    }

    public void save(CacheScope scope)
        throws InternalServerException
    {
        try {
            // The whole object is stored, counter included, so refs that add hands out after a
            // later load continue from where they stopped.
            LUIMain.getRegistry().put(LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(scope), LUIReg.Entry.UNSUBSCRIBE_LINKS, this);
        }
        catch (ZXObjectStoreException ex) {
            throw new InternalServerException("Unable to set unsubscribe links for scope " + scope.getUserInfoTextForLogging(), ex);
        }
    }
}
