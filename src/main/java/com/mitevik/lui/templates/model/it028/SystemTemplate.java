package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.HTMLPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * These special templates can be localized and may contain tags referencing language-dependent texts.
 * A unique representation of such a localized template is its template ID that
 * is made up from a separated list of its available language codes and the template name,
 * like this: "en,zh;template name".
 */
public class SystemTemplate extends Template {

    /** Additional tag that must be processed only for system templates; it allows for language-specific text. */
    public static final String MESSAGE_TAG = "mitevik:msg";

    /** The language separator for templates. */
    private static final char LANGUAGE_SEPARATOR = ',';

    /** The language name separator. */
    public static final char LANGUAGE_NAME_SEPARATOR = ';';

    private static final long serialVersionUID = 11456161016575338L;

    /** The language specific property files for text substitutions. */
    private volatile Hashtable<String, Properties> mProperties = new Hashtable<>();

    /**
     * Creates a SystemTemplate object instance with the given values.
     * @param pUserTemplate The template to take the settings and source from.
     * @param pLanguagePropertyFiles The properties for each language.
     *
     * @throws java.io.IOException If a system error occurs.
     * @throws InternalServerException If a property file does not define exactly the keys used in the template.
     */
    public SystemTemplate(final UserTemplate pUserTemplate, HashMap<String, File> pLanguagePropertyFiles) throws IOException, InternalServerException {
        setmName(pUserTemplate.getmName());
        setmSubject(pUserTemplate.getmSubject());
        setmUseDropIns(pUserTemplate.ismUseDropIns());
        setmHasAltText(pUserTemplate.ismHasAltText());
        setmContentType(pUserTemplate.getmContentType());
        setmOpeningTag(pUserTemplate.getmOpeningTag());
        setmClosingTag(pUserTemplate.getmClosingTag());
        setmTemplateCharset(pUserTemplate.getmTemplateCharset());
        TemplateSource lTemplateSource = pUserTemplate.getmTemplateSource().clone();
        // Convert the "shadow box" markers into data attributes and an end marker
        StringBuilder lHTMLBuilder = new StringBuilder(lTemplateSource.getmHTMLSource());
        int lShadowBoxIdx = lHTMLBuilder.indexOf("<!--SHADOW_BOX-->");
        if (lShadowBoxIdx > -1) {
            boolean lShadowColor = lHTMLBuilder.indexOf("/*shadowColor98:") > -1;
            int lSurroundColorIdx = lHTMLBuilder.indexOf("style=\"background-color:/*backgroundColor:Surrounding Area*/", lShadowBoxIdx);
            lHTMLBuilder.insert(lSurroundColorIdx, "data-fluid-content-box-shadow=\"" + (lShadowColor ? "1" : "0") + "\" " +
                                                   "data-template-background-color=\"" + "Surrounding Area" + "\" ");
            // end of shadow box: before the second-to-last closing tbody preceding the end marker
            int lClosingTblIdx1 = lHTMLBuilder.lastIndexOf("</tbody>", lHTMLBuilder.indexOf("<!--/SHADOW_BOX-->"));
            // Offsets are computed after the insertion above, so they are current. The end marker
            // goes before the second </tbody> counting back from <!--/SHADOW_BOX-->, and both
            // markers are removed only after their positions are used.
            int lClosingTblIdx2 = lHTMLBuilder.lastIndexOf("</tbody>", lClosingTblIdx1 - 1);
            lHTMLBuilder.insert(lClosingTblIdx2, "<!--fluid-contentBox-shadowEnd-->");
            Util.replaceStringBuilder(lHTMLBuilder, "<!--SHADOW_BOX-->", "");
            Util.replaceStringBuilder(lHTMLBuilder, "<!--/SHADOW_BOX-->", "");
        }
        lTemplateSource.setmHTMLSource(lHTMLBuilder.toString());
        setmTemplateSource(lTemplateSource);
        // Language specific text substitutions are not only supported for HTML but for the text as well.
        String lTotalText = getmTemplateSource().getmHTMLSource() + (ismHasAltText() ? getmTemplateSource().getmPlainText() : "");
        // All distinct keys, sorted.
        TreeSet<String> lKeys = new TreeSet<>();
        int lFrom = 0;
        int lTagStart;
        // '<' + MESSAGE_TAG is the string <mitevik:msg. Only attributes of exactly key="..." are
        // accepted: <mitevik:msg key="greeting"> yields greeting, 5 being the length of key=". The
        // next search starts at the tag's '>'.
        while ((lTagStart = lTotalText.indexOf('<' + MESSAGE_TAG, lFrom)) > -1) {
            int lAttributesStart = lTagStart + 1 + MESSAGE_TAG.length();
            // Assume that the start HTML tag is closed within[!] the same template part.
            lFrom = lTotalText.indexOf('>', lAttributesStart);
            String lAttributes = lTotalText.substring(lAttributesStart, lFrom).trim();
            if (lAttributes.startsWith("key=\"") && lAttributes.endsWith("\"")) {
                lKeys.add(lAttributes.substring(5, lAttributes.length() - 1));
            } // else: invalid attributes only result in the tag being ignored.
        }
        // For each language check that all text substitutions are defined.
        for (String lLanguage : pLanguagePropertyFiles.keySet()) {
            File lPropertyFile = pLanguagePropertyFiles.get(lLanguage);
            Properties lLanguageProperties = new Properties();
            // Read-in and check if fully defined.
            try (InputStreamReader lIn = new InputStreamReader(new FileInputStream(lPropertyFile), StandardCharsets.UTF_8)) {
                lLanguageProperties.load(lIn);
            }
            // Equal counts plus every template key being present mean a file holds exactly the
            // keys used, no more. With no keys in the template, each file must be empty.
            if (lLanguageProperties.keySet().size() != lKeys.size()) {
                throw new InternalServerException("Invalid number of keys in property file: " + lPropertyFile.getAbsolutePath());
            }
            for (String lKey : lKeys) {
                String lValue = lLanguageProperties.getProperty(lKey);
                if (lValue == null || lValue.isEmpty()) {
                    throw new InternalServerException("Missing or empty value for key " + lKey + " in property file: " + lPropertyFile.getAbsolutePath());
                }
            }
            // A language is stored only after its file passes the checks; any failure aborts the
            // whole constructor.
            mProperties.put(lLanguage, lLanguageProperties);
        }
    }

    /**
     * The available languages of this system template.
     */
    public Collection<String> getAvailableLanguages() {
        // This is the live key set of the Hashtable. Its order follows hash iteration, not the
        // order of pLanguagePropertyFiles, and this order goes into the template ID.
        return mProperties.keySet();
    }

    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pMessageSoFar) {
        return pMessageSoFar.append("System Template '").append(getmName()).append('\'');
    }

    /**
     * Unique identifier for this system template:
     * made up of all of its available languages, plus the template's name.
     */
    @NotNull
    public String getTemplateID() {
        try (Sync.Lock ignored = Sync.getReadLock(this)) {
            return getTemplateID(getmName(), getAvailableLanguages());
        }
    }

    /**
     * Unique identifier for a system template: made up of all of its available languages, plus the template's name.
     */
    @NotNull
    public static String getTemplateID(String pSystemTemplateName, Collection<String> pSystemTemplateLanguages) {
        // Example: languages en and zh with the name Newsletter give "en,zh;Newsletter".
        return Util.collectionToSeparatedList(pSystemTemplateLanguages, String.valueOf(LANGUAGE_SEPARATOR)) + LANGUAGE_NAME_SEPARATOR +
               pSystemTemplateName;
    }

    /** Extracts available languages from unique system template ID */
    public static Vector<String> getAvailableLanguages(String pSystemTemplateID) {
        // Both parsers split at the first ';', so a name may contain ';' but language codes may
        // not. Without a ';', this one throws StringIndexOutOfBoundsException, while
        // getDisplayName returns the whole ID.
        return Util.splitSimple(pSystemTemplateID.substring(0, pSystemTemplateID.indexOf(LANGUAGE_NAME_SEPARATOR)), LANGUAGE_SEPARATOR);
    }

    /** Extracts system template name from unique system template ID */
    public static String getDisplayName(String pSystemTemplateID) {
        return pSystemTemplateID.substring(pSystemTemplateID.indexOf(LANGUAGE_NAME_SEPARATOR) + 1);
    }

    /**
     * HTML of this system template with all language-dependent text substitutions complete.
     * @param pLanguage The required language.
     */
    public HTMLPage getHTMLPage(String pLanguage) {
        try (Sync.Lock ignored = Sync.getReadLock(this)) {
            // Substitution is applied to the new page's code only, so the stored page keeps its
            // tags for the next language.
            HTMLPage lResult = new HTMLPage(getmTemplateSource().getmHTMLPage());
            lResult.setmHTMLCode(replaceLanguageDependentText(lResult.getmHTMLCode(), pLanguage));
            return lResult;
        }
    }


    /**
     * HTML and Text of this system template with all language-dependent text substitutions complete.
     * @param pLanguage The required language.
     */
    public TemplateSource getTemplateSource(String pLanguage) {
        try (Sync.Lock ignored = Sync.getReadLock(this)) {
            TemplateSource lResult = getmTemplateSource().clone();
            lResult.setmHTMLSource(replaceLanguageDependentText(lResult.getmHTMLSource(), pLanguage));
            if (ismHasAltText()) {
                lResult.setmPlainText(replaceLanguageDependentText(lResult.getmPlainText(), pLanguage));
            }
            return lResult;
        }
    }


    /**
     * Replaces every <i>mitevik:msg</i> tag with a valid key attribute by the value of that key
     * from the property file of the given language.
     */
    private String replaceLanguageDependentText(String pText, String pLanguage) {
        Properties lProperties = mProperties.get(pLanguage);
        StringBuilder lBuilder = new StringBuilder();
        int lFrom = 0;
        int lTagStart;
        while ((lTagStart = pText.indexOf('<' + MESSAGE_TAG, lFrom)) > -1) {
            lBuilder.append(pText, lFrom, lTagStart);
            int lAttributesStart = lTagStart + 1 + MESSAGE_TAG.length();
// Assume that the start HTML tag is closed within[!] the same template part.
            lFrom = pText.indexOf('>', lAttributesStart);
            String lAttributes = pText.substring(lAttributesStart, lFrom).trim();
            if (lAttributes.startsWith("key=\"") && lAttributes.endsWith("\"")) {
                // Replace the whole tag with the corresponding property value
                lBuilder.append(lProperties.getProperty(lAttributes.substring(5, lAttributes.length() - 1)));
                // For a valid tag the output skips to after </mitevik:msg>, so text between the
                // opening and closing tag is dropped: <mitevik:msg key="hi">x</mitevik:msg> becomes
                // the value of hi.
                lFrom = pText.indexOf("</" + MESSAGE_TAG + '>', lFrom) + ("</" + MESSAGE_TAG + '>').length();
            } else {
                // invalid attributes only result in the tag being ignored.
                lBuilder.append(pText, lTagStart, lFrom);
            }
        }
        // Add remainder of the text.
        lBuilder.append(pText.substring(lFrom));
        return lBuilder.toString();
    }
}
