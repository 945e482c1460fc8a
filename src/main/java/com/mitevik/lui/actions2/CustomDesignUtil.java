/*
 * Static helpers that store, read and delete a per-scope custom design (a colour list and an
 * uploaded logo) in the application registry, plus helpers that pull stylesheet URLs out of a
 * fetched HTML page. Each registry helper derives the scope's subkey under the custom design key
 * and wraps registry failures in InternalServerException. The logo helpers release the persistent
 * reference of the logo already stored before a new logo is stored or the entry is deleted. For
 * page parsing, getBaseURL and getRootURL produce the two bases that extractStyleSheetURLs hands
 * to getAbsoluteURL for each link, and getSourceCode fetches the page text.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.v06.CustomColorsList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

public abstract class CustomDesignUtil
{
    /**
     * Private and throwing, so the class has no instances and outside code cannot subclass it; all
     * members are static.
     */
    private CustomDesignUtil()
    {
        throw new UnsupportedOperationException();
    }


    public static CustomColorsList loadCustomColors(CacheScope pCacheScope) throws InternalServerException
    {
        try
        {
            // Each scope maps to its own subkey, so colours saved for one scope never overwrite
            // those of another.
            final LUIReg.Key lKey = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope);
            return (CustomColorsList)LUIMain.getRegistry().get(lKey, LUIReg.Entry.CUSTOM_DESIGN_COLORS);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(
                "Unable to get colors for scope " + pCacheScope.getUserInfoTextForLogging(),
                e);
        }
    }


    public static void saveCustomColors(CacheScope pCacheScope, CustomColorsList pColorsList) throws InternalServerException
    {
        try
        {
            final LUIReg.Key lKey = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope);
            LUIMain.getRegistry().put(lKey, LUIReg.Entry.CUSTOM_DESIGN_COLORS, pColorsList);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(
                "Unable to set colors for scope " + pCacheScope.getUserInfoTextForLogging(),
                e);
        }
    }


    public static void deleteCustomColors(CacheScope pCacheScope) throws InternalServerException
    {
        try
        {
            final LUIReg.Key lKey = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope);
            LUIMain.getRegistry().delete(lKey, LUIReg.Entry.CUSTOM_DESIGN_COLORS);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(
                "Unable to delete colors for scope " + pCacheScope.getUserInfoTextForLogging(),
                e);
        }
    }


    public static HTMLBinary getCustomLogoBinary(CacheScope pCacheScope) throws InternalServerException
    {
        try
        {
            // Shares the registry lookup with isCustomLogoDefined and setCustomLogo; a scope
            // without a stored logo yields null here and so a null binary.
            final PersistentLargeObject lPLO = getCustomLogo(pCacheScope);
            if (lPLO == null)
            {
                return null;
            }
            final byte[] lData = lPLO.getData();
            if (lData == null)
            {
                return null;
            }
            // The stored content type picks the file name, e.g. "image/x-png" gives "logo.png";
            // matching ignores case.
            final String lContentDescription = lPLO.getContentDescription();
            if ("image/pjpeg".equalsIgnoreCase(lContentDescription)
                    || "image/jpeg".equalsIgnoreCase(lContentDescription))
            {
                return new HTMLBinary("logo.jpg", lContentDescription, lData);
            }
            else if ("image/gif".equalsIgnoreCase(lContentDescription))
            {
                return new HTMLBinary("logo.gif", lContentDescription, lData);
            }
            else if ("image/png".equalsIgnoreCase(lContentDescription) ||
                     "image/x-png".equalsIgnoreCase(lContentDescription))
            {
                return new HTMLBinary("logo.png", lContentDescription, lData);
            }
            else
            {
                // An Error is not caught by the catch below, so an unknown content type reaches
                // the caller unwrapped instead of as an InternalServerException.
                throw new Error("Unsupported image type");
            }
        }
        catch (IOException | ZXObjectStoreException e)
        {
            // Failures from reading the logo's data or from the registry both surface as the same
            // InternalServerException.
            throw new InternalServerException("Error reading logo", e);
        }
    }


    /**
     * Checks whether there is a uploaded custom logo for the specified custom design scope.
     * @param pCacheScope (nullable)
     * @return true if such a logo exists, else false
     * @throws InternalServerException
     */
    public static boolean isCustomLogoDefined(CacheScope pCacheScope) throws InternalServerException
    {
        // The null check short-circuits, so getCustomLogo is never called with a null scope.
        return pCacheScope != null && getCustomLogo(pCacheScope) != null;
    }


    public static PersistentLargeObject getCustomLogo(CacheScope pCacheScope) throws InternalServerException
    {
        try
        {
            final LUIReg.Key lKey = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope);
            return (PersistentLargeObject)LUIMain.getRegistry().get(lKey, LUIReg.Entry.CUSTOM_DESIGN_LOGO);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(
                "Unable to get logo for scope " + pCacheScope.getUserInfoTextForLogging(),
                e);
        }
    }


    public static void setCustomLogo(CacheScope pCacheScope, PersistentLargeObject pPLO) throws InternalServerException
    {
        try
        {
            // -- remove existent
            final PersistentLargeObject lExisting = getCustomLogo(pCacheScope);
            // The old logo's persistent reference is released before it is replaced, since the put
            // below drops the registry's only handle to it.
            if (lExisting != null)
            {
                lExisting.releasePersistentRef(LUIMain.sLogger);
            }

            // -- write new
            pPLO.lockPersistentRef();
            LUIMain.getRegistry().put(LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope),
                                      LUIReg.Entry.CUSTOM_DESIGN_LOGO,
                                      pPLO);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException(
                "Unable to set logo for scope " + pCacheScope.getUserInfoTextForLogging(),
                e);
        }
    }


    public static void deleteCustomLogo(CacheScope pCacheScope) throws InternalServerException
    {
        try
        {
            final LUIReg.Key lKey = LUIReg.Key.CUSTOM_DESIGN.subkeyForScope(pCacheScope);
            final PersistentLargeObject lExisting =
                (PersistentLargeObject)LUIMain.getRegistry().get(lKey, LUIReg.Entry.CUSTOM_DESIGN_LOGO);
            // The reference is released while the entry is still readable; after the delete there
            // would be no way to reach the object.
            if (lExisting != null)
            {
                lExisting.releasePersistentRef(LUIMain.sLogger);
            }
            LUIMain.getRegistry().delete(lKey, LUIReg.Entry.CUSTOM_DESIGN_LOGO);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to delete uploaded logo", e);
        }
    }


    /**
     * Reads the custom logo entry of every single and group custom design key, so that the
     * registry counts the references to the stored logo objects.
     */
    public static void triggerCountingOfPloReferences() throws ZXObjectStoreException
    {
        final Vector<LUIReg.Key> lList = LUIMain.getRegistry().getSubkeys(LUIReg.Key.CUSTOM_DESIGN.subkeyForSingle());
        // addAll extends the vector returned for single keys, so one loop covers both single and
        // group scopes.
        lList.addAll(LUIMain.getRegistry().getSubkeys(LUIReg.Key.CUSTOM_DESIGN.subkeyForGroup()));
        for (final LUIReg.Key lKey : lList)
        {
            // The value is discarded; only the read itself matters here.
            LUIMain.getRegistry().get(lKey, LUIReg.Entry.CUSTOM_DESIGN_LOGO);
        }
    }


    public static Vector<String> extractStyleSheetURLs(String pHtml, String pBaseURL, String pRootURL)
    {
        final Vector<String> lStyleSheetURLS = new Vector<String>();

        // Starting lTagEnd at -1 makes the first search begin at index 0; each later search
        // resumes just past the previous '>'.
        int lTagStart = -1;
        int lTagEnd = -1;
        while ((lTagStart = Util.indexIn(pHtml, "<link", lTagEnd + 1, true)) > -1)
        {
            lTagEnd = pHtml.indexOf('>', lTagStart);
            // An unterminated tag ends the scan, so links after it are never examined.
            if (lTagEnd == -1)
            {
                break;
            }

            // The end index is exclusive, so lTagEnd + 1 includes the closing '>'.
            final ParsedHTMLTag lParsedHTMLTag =
                new ParsedHTMLTag(pHtml, lTagStart, lTagEnd + 1);
            // The tag name is checked again because the prefix search also matches longer names
            // such as "<linkx"; rel must equal "stylesheet" as a whole, so a value like "alternate
            // stylesheet" is skipped.
            if ("link".equalsIgnoreCase(lParsedHTMLTag.mTagName) &&
                lParsedHTMLTag.hasAttribute("href") &&
                lParsedHTMLTag.hasAttribute("rel") &&
                "stylesheet".equalsIgnoreCase(lParsedHTMLTag.getAttributeValue("rel").mValue))
            {
                final ParsedHTMLTag.ZTagAttributeValue lAttributeValue =
                    lParsedHTMLTag.getAttributeValue("href");
                try
                {
                    // The href is trimmed, then resolved against the page base or site root
                    // depending on its form.
                    lStyleSheetURLS.add(getAbsoluteURL(lAttributeValue.mValue.trim(), pBaseURL, pRootURL));
                }
                catch (URISyntaxException e)
                {
                    // -- ignore
                }
            }
        }

        return lStyleSheetURLS;
    }


    public static String getBaseURL(String pURL, String pHTML)
    {
        // -- Search for <base href=""...
        final int lTagStart = Util.indexIn(pHTML, "<base", 0, true);
        if (lTagStart > -1)
        {
            // -- try to parse
            try
            {
                final HTMLBinaryUtil.ZURLInHTMLInfo lURLInHTMLInfo =
                    HTMLBinaryUtil.extractURL(pHTML, "href", lTagStart);
                if (lURLInHTMLInfo != null)
                {
                    return lURLInHTMLInfo.mURL;
                }
            }
            catch (HTMLBinaryUtil.HTMLBinaryException e)
            {
                // -- ignore
            }
        }

        // -- alternatively, extract base URL from original URL, strip off last part after '/'
        final int lLastSlashPos = pURL.lastIndexOf('/');
        // Note: index 7 not e.g. 0 as argument, otherwise the case when URL has no separate
        // context also matches
        if (lLastSlashPos > 7)
        {
            return pURL.substring(0, lLastSlashPos + 1);
        }
        else
        {
            return pURL + "/";
        }
    }


    /**
     * Returns the site root part of an URL without context, returns null if no root part is present.
     * @param pURL
     * @return
     */
    public static String getRootURL(String pURL)
    {
        // -- strip out protocol part
        final int lDoubleSlashPos = pURL.indexOf("//");
        if (lDoubleSlashPos > -1)
        {
            // The search starts after the "//" so the protocol's own slashes are skipped.
            final int lContextSlashPos = pURL.indexOf('/', lDoubleSlashPos + 2);

            // Note: no slash is found when the URL has no separate context
            if (lContextSlashPos > -1)
            {
                return pURL.substring(0, lContextSlashPos);
            }
            else
            {
                return pURL;
            }
        }
        else
        {
            // A URL without "//", such as a relative path, has no site root.
            return null;
        }
    }


    public static String getAbsoluteURL(String pURL, String pBaseURL, String pRootURL) throws URISyntaxException
    {
        // Parsing first throws URISyntaxException on malformed input, which extractStyleSheetURLs
        // uses to skip the link.
        final URI lURI = new URI(pURL);
        if (lURI.isAbsolute())
        {
            // -- this URL is already absolute
            return pURL;
        }
        else if (pURL.startsWith("/"))
        {
            // -- needs the root URL as base
            return new URI(pRootURL).resolve(lURI).toString();
        }

        // -- needs current base as base
        return new URI(pBaseURL).resolve(pURL).toString();
    }


    public static String getSourceCode(String pURL) throws Struts2Action.StepFailedException
    {
        try
        {
            // The response is decoded as ISO-8859-1, which maps every byte to one character, so no
            // byte sequence fails to decode.
            return NetUtil.getResultFromURL(new URL(pURL), "ISO8859_1");
        }
        catch (Throwable lDummy)
        {
            // Every failure, including malformed URLs and errors, becomes the same
            // StepFailedException, and the original cause is not attached.
            throw new Struts2Action.StepFailedException();
        }
    }
}
