package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg.Entry;
import com.mitevik.lui.LUIReg.Key;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * An ordered set of fonts held in a TreeSet, so FontDefinition's ordering decides both iteration
 * order and which entries count as duplicates. add, delete and addAllNotPresent return new lists
 * and leave this one unchanged. A list must hold at least one font, because getDefaultFont falls
 * back to the first element.
 */
public class FontList
    implements
        Serializable,
        Iterable<FontDefinition>
    {
    private static final long serialVersionUID = -913646926453026822L;

    /*
     * Public constructors
     */
    /**
     * Create a FontList containing only the given {@link FontDefinition}.
     *
     * @param fontDefinition
     */
    public FontList(
            @NotNull FontDefinition fontDefinition)
        {
        mFonts.add( fontDefinition );
        }

    /**
     * Create a FontList with the elements delivered by the given Iterator parameter.
     *
     * @param fontIterator
     */
    public FontList(
            @NotNull Iterator<? extends FontDefinition> fontIterator)
        {
        // This is only checked when assertions are enabled. Without it, an empty iterator gives an
        // empty list, and getDefaultFont then throws on mFonts.first().
        assert fontIterator.hasNext() : "Each FontList must have at least one font in it, so the iterator must have at least one element";       //$NON-NLS-1$

        fontIterator.forEachRemaining( fd -> mFonts.add( fd ) );
        }

    /**
     * Create a FontList with the elements contained in the given Collection.
     *
     * @param fontCollection
     */
    public FontList(
            @NotNull Collection<? extends FontDefinition> fontCollection)
        {
        this( fontCollection.iterator() );
        }

    /*
     * Our public methods
     */
    /**
     * Copy this FontList and add the given {@link FontDefinition} to the copy.
     *
     * @param fontName
     * @param cssFontFamily
     * @param fallback
     * @param fontURL
     * @return
     */
    public FontList add(
            @NotNull String fontName,
            @Nullable String cssFontFamily,
            @NotNull FontDefinition.Fallback fallback,
            @Nullable String fontURL)
        {
        FontDefinition fontDefinition;
        if( fontURL == null )
            {
            fontDefinition = new FontDefinition( fontName, cssFontFamily, fallback );
            }
        else
            {
            fontDefinition = new FontDefinitionWeb( fontName, cssFontFamily, fallback,
                    fontURL );
            }

        // The copy carries mDefaultFontName, so a chosen default font is kept.
        @SuppressWarnings("unchecked")
        TreeSet<FontDefinition> newFonts = (TreeSet<FontDefinition>) mFonts.clone();
        // TreeSet.add keeps an element that compares equal and drops the new one. Removing first
        // lets the new definition, for example a web variant carrying a URL, replace the old one.
        newFonts.remove( fontDefinition );
        newFonts.add( fontDefinition );
        FontList newList = new FontList( newFonts );
        newList.mDefaultFontName = mDefaultFontName;
        return newList;
        }

    /**
     * Copy this list without the fonts whose name equals fontName exactly, case included.
     * getByFontName, by contrast, ignores case. The result must still hold at least one font.
     */
    public @NotNull FontList delete(
            @NotNull String fontName)
        {
        @SuppressWarnings("unchecked")
        TreeSet<FontDefinition> newFonts = (TreeSet<FontDefinition>) mFonts.clone();
        newFonts.removeIf( fd -> fd.getFontName().equals( fontName ) );
        assert !newFonts.isEmpty();
        FontList newList = new FontList( newFonts );
        newList.mDefaultFontName = mDefaultFontName;
        return newList;
        }

    /**
     * Copy this FontList and add the given {@link FontList} to the copy;
     * only add fonts the current FontList doesn't already contain.
     *
     * @param fontsToAdd
     * @return
     */
    public @NotNull FontList addAllNotPresent(
            @Nullable FontList fontsToAdd)
        {
        if( fontsToAdd != null )
            {
            @SuppressWarnings("unchecked")
            TreeSet<FontDefinition> newFonts = (TreeSet<FontDefinition>) mFonts.clone();

            for( FontDefinition fd : fontsToAdd )
                {
                newFonts.add( fd );
                }

            FontList newList = new FontList( newFonts );
            newList.mDefaultFontName = mDefaultFontName;
            return newList;
            }

        // The fontsToAdd parameter is null - return unchanged font list
        return this;
        }

    /**
     * Return an Iterator over all non-web font definitions.
     *
     * @return
     */
    public @NotNull Iterator<FontDefinition> getNonWebFonts()
        {
        return mFonts.stream().filter( f -> !(f instanceof FontDefinitionWeb) ).iterator();
        }

    /**
     * Return an Iterator over all web font definitions.
     *
     * @return
     */
    public @NotNull Iterator<FontDefinitionWeb> getWebFonts()
        {
        return mFonts.stream().filter( f -> f instanceof FontDefinitionWeb ).map(
                f -> (FontDefinitionWeb) f ).iterator();
        }

    /**
     * Return a new FontList containing all web fonts found in the given content parameter.
     *
     * @param content
     * @return the new FontList, or null if no fonts are found.
     */
    public @Nullable FontList getWebFontsInUse(
            @NotNull CharSequence content)
        {
        return getWebFontsInUse( content, null );
        }

    /**
     * Return a new FontList containing all web fonts found in the given content parameter.
     * May contain the font specified by currentFontName, if it is indeed a web font.
     * If that currentFontName is null, only search for web fonts in content.
     *
     * @param content
     * @param currentFontName
     * @return the new FontList, or null if no fonts are found.
     */
    public @Nullable FontList getWebFontsInUse(
            @NotNull CharSequence content,
            @Nullable String currentFontName)
        {
        // The filter runs lazily, once per web font, while the iterator is consumed.
        Iterator<FontDefinitionWeb> fi = new FilteredIterator<>( getWebFonts(), fd ->
            {
            // Both quote groups are optional and nothing is required after the name. So content
            // such as font-family: &quot;Open Sans&quot; matches Open Sans, and "Roboto" also
            // matches font-family: Roboto Slab. &quot; covers quotes escaped inside HTML
            // attributes.
            Pattern sp = Pattern.compile( "font-family\\s*:\\s*('|\"|&quot;)?" +
                    Pattern.quote( fd.getFontName() ) + "('|\"|&quot;)?", Pattern.CASE_INSENSITIVE );
            Matcher m = sp.matcher( content );
            return m.find();
            } );

        if( currentFontName != null )
            {
            FontDefinition dfd = getByFontNameFromFamilyString( currentFontName );
            if( dfd instanceof FontDefinitionWeb )
                {
                // The current font goes first, and it may come again from the content search. The
                // FontList constructor adds into a TreeSet, so the duplicate collapses.
                fi = new IteratorChain<>( new OneElementIterator<>( (FontDefinitionWeb) dfd ),
                        fi );
                }
            }

        // hasNext() pulls the first match through the filter. It returns null rather than an empty
        // list, which the static helpers below accept.
        return fi.hasNext() ? new FontList( fi ) : null;
        }

    /**
     * Get all of the <code>&lt;link&gt;</code> HTML tags for this FontList, optionally
     * excluding Montserrat.
     *
     * @return a String consisting of &lt;link&gt; tags.
     */
    public @NotNull String getWebFontLinkTags(
            boolean includeMontserrat)
        {
        StringBuilder linkTags = new StringBuilder();
        Iterator<FontDefinitionWeb> fi = getWebFonts();
        while( fi.hasNext() )
            {
            FontDefinitionWeb fontDefinition = fi.next();
            if( includeMontserrat || !"Montserrat".equals( fontDefinition.getFontName() )) //$NON-NLS-1$
                {
                linkTags.append(
                        "<link href='" ). //$NON-NLS-1$
                        append( fontDefinition.getFontURL() ).
                        append( "' rel='stylesheet'>\n" ); //$NON-NLS-1$
                }
            }

        return linkTags.toString();
        }

    /**
     * Create web font &lt;link&gt; tags as DOM nodes, and add them to the given Element:
     *
     * @param document
     * @param headElement
     * @param addMontserrat
     */
    public void addWebFontLinkTagsToDocument(
            Document document,
            Element headElement,
            boolean addMontserrat)
        {
        Iterator<FontDefinitionWeb> fi = getWebFonts();
        while( fi.hasNext() )
            {
            FontDefinitionWeb fontDefinition = fi.next();
            if( addMontserrat || !"Montserrat".equals( fontDefinition.getFontName() )) //$NON-NLS-1$
                {
                Element linkEl = document.createElement( "link" ); //$NON-NLS-1$
                linkEl.attr( "href", fontDefinition.getFontURL() ); //$NON-NLS-1$
                linkEl.attr( "rel", "stylesheet" ); //$NON-NLS-1$ //$NON-NLS-2$
                // Each tag is prepended, so the tags end up before the existing head children and
                // in reverse iteration order.
                headElement.prependChild( linkEl );
                }
            }
        }

    /**
     * Get all of the <code>@import</code> statements for this FontList, optionally
     * excluding Montserrat.
     *
     * @return
     */
    public @NotNull String getWebFontImports(
            boolean includeMontserrat)
        {
        StringBuilder importStatements = new StringBuilder();
        Iterator<FontDefinitionWeb> fi = getWebFonts();
        while( fi.hasNext() )
            {
            FontDefinitionWeb fontDefinition = fi.next();
            if( includeMontserrat || !"Montserrat".equals( fontDefinition.getFontName() )) //$NON-NLS-1$
                {
                importStatements.append(
                        "@import url('" ). //$NON-NLS-1$
                        append( fontDefinition.getFontURL() ).
                        append( "');\n" ); //$NON-NLS-1$
                }
            }
        return importStatements.toString();
        }

    /**
     * Get the JavaScript object to put into the CKEditor global configuration.
     * The text returned is to be used as a raw object literal, not a string.
     *
     * @return
     */
    public @NotNull String getFontsForCKEditor()
        {
        @SuppressWarnings("StringBufferReplaceableByString") StringBuilder sb = new StringBuilder();
        sb.append( "{selectableFonts:" ); //$NON-NLS-1$
        sb.append( '\'' );

        Iterator<FontDefinition> fi = iterator();
        while( fi.hasNext() )
            {
            FontDefinition fontDefinition = fi.next();

            sb.append( Util.encodeStringForJavaScript( fontDefinition.getFontName() ) ).
                    append( '/' ).
                    append( Util.encodeStringForJavaScript(
                            fontDefinition.getCssFontFamily() ) );
            if( fi.hasNext() )
                {
                sb.append( ';' );
                }
            }

        sb.append( "'," ); //$NON-NLS-1$

        sb.append( "webFontURLs:[" ); //$NON-NLS-1$
        Iterator<FontDefinitionWeb> wi = getWebFonts();
        while( wi.hasNext() )
            {
            FontDefinitionWeb fontDefinition = wi.next();
            sb.append('"').append( Util.encodeStringForJavaScript( fontDefinition.getFontURL() ) ).append('"');
            if( wi.hasNext() )
                {
                sb.append( ',' );
                }
            }
        sb.append( "]}" ); //$NON-NLS-1$

        return sb.toString();
        }

    @SuppressWarnings("unused")
    public int size()
        {
        return mFonts.size();
        }

    @SuppressWarnings("unused")
    public boolean isEmpty()
        {
        return mFonts.isEmpty();
        }

    /**
     * The match ignores case and the first hit in iteration order wins. A null name never matches,
     * so the result is null.
     */
    public @Nullable FontDefinition getByFontName(
            @Nullable String fontName)
        {
        for( FontDefinition fd : this )
            {
            if( fd.getFontName().equalsIgnoreCase( fontName ) )
                {
                return fd;
                }
            }
        return null;
        }

    /**
     * A null argument never matches, so the result is null.
     */
    @SuppressWarnings("unused")
    public @Nullable FontDefinition getByCssFontFamily(
            @Nullable String cssFontFamily)
        {
        for( FontDefinition fd : this )
            {
            if( fd.getCssFontFamily().equalsIgnoreCase( cssFontFamily ) )
                {
                return fd;
                }
            }
        return null;
        }

    /**
     * Provided familyNameWithFallback will have one of the following forms (spaces fuzzed for clarity):
     * <ol>
     * <li>'Montserrat Medium', Arial, Helvetica, sans-serif
     * <li>"Montserrat Medium", Arial, Helvetica, sans-serif
     * <li>monospace
     * </ol>
     * This method will return either the FontDefinition instance that matches
     * the font name in familyNameWithFallback 1) honoring whichever quote mark it uses
     * or 2) ignoring the quote marks and using everything up to the first comma, or return null.
     *
     * @param familyNameWithFallback
     * @return
     */
    public @Nullable FontDefinition getByFontNameFromFamilyString(
            @NotNull String familyNameWithFallback)
        {
        FontDefinition fd = null;
        // For "'Montserrat Medium', Arial" the name is Montserrat Medium, read up to the matching
        // closing quote. For Open Sans, Arial it is Open Sans, read up to the first comma. A bare
        // name with no comma is read whole. An unclosed quote or blank input gives null.
        String cleanFamilyName = familyNameWithFallback.trim();
        if( !cleanFamilyName.isEmpty() )
            {
            int startPos;
            int endPos;

            char quoteMark = cleanFamilyName.charAt( 0 );

            if( quoteMark == '"' || quoteMark == '\'' )
                {
                startPos = 1;
                endPos = cleanFamilyName.indexOf( quoteMark, 1 );
                }
            else
                {
                startPos = 0;
                endPos = cleanFamilyName.indexOf( ',' ) > -1 ? cleanFamilyName.indexOf( ',' ) : cleanFamilyName.length();
                }
            if( endPos > -1 )
                {
                String fontName = cleanFamilyName.substring( startPos, endPos );
                fd = getByFontName( fontName );
                }
            }

        return fd;
        }

    /**
     * Prefers the remembered name, then the fixed preference list. The last list entry, the first
     * font in the set, always matches a non-empty list. The name found is stored in
     * mDefaultFontName, which is serialized with the list, so later calls skip the search.
     */
    public @NotNull FontDefinition getDefaultFont()
        {
        FontDefinition fullyDefdFont = null;
        if( mDefaultFontName != null )
            {
            fullyDefdFont = getByFontName( mDefaultFontName );
            }
        if( fullyDefdFont == null )
            {
            final String defaultFontName[] =
                {
                "Montserrat",  //$NON-NLS-1$
                "Open Sans",  //$NON-NLS-1$
                "Roboto",  //$NON-NLS-1$
                "Segoe UI",  //$NON-NLS-1$
                "Verdana",  //$NON-NLS-1$
                "Calibri",  //$NON-NLS-1$
                "Helvetica",  //$NON-NLS-1$
                "Arial",  //$NON-NLS-1$
                mFonts.first().getFontName()
                };
            for( String dfn : defaultFontName )
                {
                fullyDefdFont = getByFontName( dfn );
                if( fullyDefdFont != null )
                    {
                    // we found a font in this list
                    // set it to be the default font, so we don't have to traverse
                    // the above list again.
                    mDefaultFontName = fullyDefdFont.getFontName();
                    break;
                    }
                }
            assert (fullyDefdFont != null);
            }

        return fullyDefdFont;
        }

    /**
     * The name is not checked here. If no font matches it, getDefaultFont falls back to the
     * preference list and overwrites it.
     */
    public void setDefaultFont(String fontName)
        {
        mDefaultFontName = fontName;
        }

    /**
     * Return an Iterator over the {@link FontDefinition}s in this {@link FontList}.
     */
    @Override
    public @NotNull Iterator<FontDefinition> iterator()
        {
        // This is the backing set's own iterator, so its remove() does change this list.
        return mFonts.iterator();
        }

    @Override
    public void forEach(
            Consumer<? super FontDefinition> action)
        {
        mFonts.forEach( action );
        }

    @Override
    public Spliterator<FontDefinition> spliterator()
        {
        return mFonts.spliterator();
        }

    public void store(
            @NotNull CacheScope cacheScope) throws ZXObjectStoreException
        {
        /*
         * Generate the key and entry for the registry, and update the registry
         * and cache.
         */
        Key key = Key.FONTS_DEFINITION.subkeyForSingleOrGroup( cacheScope );
        Entry entry = Entry.make( cacheScope );

        // The cache is set before the registry write. If the write throws, this scope's cache
        // still serves this list.
        sCache.putRefObject( getCacheKey( key, entry ), this );

        LUIMain.getRegistry().put( key, entry, this );
        }

    @Override
    public boolean equals(
            Object obj)
        {
        // Equality compares only the fonts; mDefaultFontName is ignored.
        return this == obj || obj instanceof FontList &&
                mFonts.equals( ((FontList) obj).mFonts );
        }

    /**
     * Retrieve the font definitions for the given cache scope.
     *
     * @param cacheScope
     * @return
     */
    public static @NotNull FontList get(
            @NotNull CacheScope cacheScope)
        {
        Key key = Key.FONTS_DEFINITION.subkeyForSingleOrGroup( cacheScope );
        Entry entry = Entry.make( cacheScope );
        // The loader runs only when the key has no cached value. Load errors are logged rather
        // than thrown, and Defaults.FONTS_DEFINITION is then cached under this scope's key until
        // store or delete replaces it.
        return sCache.computeRefObjectIfAbsent(
                getCacheKey( key, entry ),
                ck ->
                    {
                    FontList fonts = null;
                    try
                        {
                        fonts = (FontList) LUIMain.getRegistry().get( key, entry );
                        } // end try to get the FontDefinitions from the LUIRegistry
                    catch( ZXObjectStoreException zxose )
                        {
                        LUIMain.sLogger.logAndNotify(
                                cacheScope,
                                "Error loading fonts definition: " + Util.getStackTrace( zxose ) ); //$NON-NLS-1$
                        }

                    return fonts != null ? fonts : Defaults.FONTS_DEFINITION;
                    } );
        }

    /**
     * Delete any FontList instances for the given cache scope.
     *
     * @param cacheScope
     */
    public static void delete(
            @NotNull CacheScope cacheScope)
        {
        try
            {
            Key key = Key.FONTS_DEFINITION.subkeyForSingleOrGroup( cacheScope );
            Entry entry = Entry.make( cacheScope );
            // The registry entry is deleted before the cache entry. If the registry delete throws,
            // the cached list remains.
            LUIMain.getRegistry().delete( key, entry );
            sCache.remove( getCacheKey( key, entry ) );
            }
        catch( ZXObjectStoreException zxose )
            {
            LUIMain.sLogger.logAndNotify(
                    cacheScope,
                    "Error deleting fonts definition: " + Util.getStackTrace( zxose ) ); //$NON-NLS-1$
            }
        }

    private static String getCacheKey(
            Key key,
            Entry entry)
        {
        return key.toString() + entry;
        }

    /**
     * Insert all of the web font <code>&lt;link&gt;</code> tags into the head tag of the
     * already formatted HTML / XHTML document fragment contained in the given content buffer.
     * The tags inserted include Montserrat.
     *
     * @param content
     * @param fontsOfInterest
     * @param forOutlook
     */
    public static void insertWebFontTagsIntoHead(
            @NotNull StringBuilder content,
            @Nullable FontList fontsOfInterest,
            boolean forOutlook)
        {
        /*
         * If there is a FontList, get the web <link> tags and insert them into the content.
         */
        if( fontsOfInterest != null )
            {
            String webFontLinkTags = fontsOfInterest.getWebFontLinkTags( true );
            if( forOutlook )
                {
                // Wrap the tags in an MSO conditional comment.
                webFontLinkTags = "<!--[if gte mso 19]><!-- -->\n" + webFontLinkTags + "<!--<![endif]-->\n"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            ContentTransformationUtil.insertIntoHead( content, webFontLinkTags );
            }
        }

    /**
     * If appropriate, add the web font link tags to the head element for the given FontList.
     *
     * @param document
     * @param head
     * @param fontsOfInterest
     * @param forOutlook
     */
    public static void addWebFontTagsToElement(
            @NotNull Document document,
            @NotNull Element head,
            @Nullable FontList fontsOfInterest,
            boolean forOutlook)
        {
        if( fontsOfInterest != null )
            {
            /*
             * For Outlook, add MSO conditional comments around the web font tags.
             */
            if( forOutlook )
                {
                // jsoup wraps the data in <!-- and -->, so this renders as <!--[if gte mso
                // 19]><!-- -->, the same opening used in insertWebFontTagsIntoHead.
                Comment comment = new Comment( "[if gte mso 19]><!-- " ); //$NON-NLS-1$
                head.appendChild( comment );
                }
            fontsOfInterest.addWebFontLinkTagsToDocument( document, head, true );
            if( forOutlook )
                {
                // This renders as <!--<![endif]-->.
                Comment comment = new Comment( "<![endif]" ); //$NON-NLS-1$
                head.appendChild( comment );
                }
            }
        }

    /**
     * Append the web font <code>&lt;link&gt;</code> tags to the given content buffer.
     * The tags appended include Montserrat.
     *
     * @param content
     * @param fontsOfInterest
     */
    public static void appendWebFontTags(
            @NotNull StringBuilder content,
            @Nullable FontList fontsOfInterest)
        {
        if( fontsOfInterest != null )
            {
            content.append( fontsOfInterest.getWebFontLinkTags( true ) );
            }
        }

    /**
     * Write the web font @import statements into the CSS content of the given writer.
     * The imports written include Montserrat.
     *
     * @param writer
     * @param cssWebFonts
     * @throws IOException
     */
    public static void writeWebFontImports(
            @NotNull Writer writer,
            @Nullable FontList cssWebFonts) throws IOException
        {
        if( cssWebFonts != null )
            {
            String fontImports = cssWebFonts.getWebFontImports( true );
            writer.write( fontImports );
            }
        }

    /*
     * Our private fields
     */
    @NotNull
    private TreeSet<FontDefinition> mFonts = new TreeSet<>();
    private String mDefaultFontName;
    private static SoftRefHashtable<String, FontList> sCache = new SoftRefHashtable<>();

    }
