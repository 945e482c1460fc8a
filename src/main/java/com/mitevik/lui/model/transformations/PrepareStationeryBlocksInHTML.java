/*
 * Rewrites an HTML document held in a StringBuilder so it can be edited in a browser page. execute
 * first turns each numbered block-start/block-end div pair into a contenteditable element with a
 * fixed id and, unless a system template is being copied, adds a CKEDITOR.inline call after it.
 * For system templates, or documents containing data-template-background-color, it then scans
 * style attributes, the first style element and gradientColor comments for color, font and
 * gradient markers. It records them in ColorInfoList, GradientList and plain vectors, and tags the
 * matching elements with numbered TempIDForEditor ids taken from one shared counter. Those
 * collections are serialized as JavaScript variables into a script inserted before </head>,
 * together with editor scripts, a style element and, outside TEMPLATE mode, body attributes and a
 * wrapping container div.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.BasicTemplateStyles;
import com.mitevik.lui.model.BasicTemplateStyles.ColorMarker;
import com.mitevik.lui.model.CustomTemplateStyles;
import com.mitevik.lui.model.TemplateColorGradient.GradientDir;
import com.mitevik.lui.model.TemplateColorGroup.ColorType;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ParsedHTMLTag.ZTagAttributeValue;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.preferences.PreferencesUser.Key;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.CKEditorTag;
import com.mitevik.lui.servlet.CKEditorTag.FormElementsToolbarState;
import com.mitevik.lui.servlet.CodeMirrorTag;
import com.mitevik.lui.servlet.CodeMirrorTag.Widgets;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Has no fields besides the two constants; all per-document state lives in locals of execute.
 */
public class PrepareStationeryBlocksInHTML
implements CodeTransformationStep {

    /**
     * Prefix of the ids given to editable blocks, so block 3 becomes MiteVikStationeryBlock3.
     * ZColorInfo.appendAsJSON also checks it, so that an existing id of that form is emitted as an
     * id rather than as a CSS selector.
     */
    public static final String ID_PREFIX = "MiteVikStationeryBlock";
    /**
     * Prefix of the temporary ids inserted on tags that carry color, font or gradient markers or
     * are the main table. The suffix is the shared elementCounter value, and the gradient pass
     * parses that suffix back out of tags that already have one.
     */
    public static final String TEMP_ID_FOR_EDITOR = "TempIDForEditor";

    /**
     * One place where a named color is applied: either a numbered element (mID set, mSelector
     * null) or a selector string (mSelector set, mID -1). The selector string may be a CSS
     * selector or an element's existing id.
     */
    private static class ZColorInfo {

        //
        // For inline style
        //
        private final int mID;

        //
        // For CSS styles
        //
        private final String mSelector;

        /**
         * Key under which ColorInfoList groups this entry in its JSON output.
         */
        private final String mColorName;
        /**
         * Stored camel-cased for the script side, e.g. backgroundColor.
         */
        private final String mStyleProperty;

        private ZColorInfo(
            int id,
            String colorName,
            String styleProperty
            ) {
            mID = id;
            mSelector = null;
            mColorName = colorName;
            mStyleProperty = propertyToCamelHump(styleProperty);
        }

        private ZColorInfo(
            String cssSelector,
            String colorName,
            String styleProperty
            ) {
            mSelector = cssSelector;
            mID = -1;
            mColorName = colorName;
            mStyleProperty = propertyToCamelHump(styleProperty);
        }

        /**
         * Converts properties with dash notation (e.g. "background-color") to
         * camel hump counterpart (e.g. backgroundColor).
         */
        private static String propertyToCamelHump(String property) {
            int index = property.indexOf('-');
            if (index == -1) {
                return property;
            }

            // Each pass removes the dash and upper-cases the letter that slid into its place, then
            // looks for the next dash from that spot: "border-top-color" becomes "borderTop-color"
            // and then "borderTopColor". Inputs from ColorInfoList.add always end in "color", so a
            // dash is never the last character.
            StringBuilder b = new StringBuilder(property);
            do {
                b.deleteCharAt(index);
                b.setCharAt(index, Character.toUpperCase(b.charAt(index)));
                index = b.indexOf("-", index);
            }
            while (index > -1);

            return b.toString();
        }

        public void appendAsJSON(StringBuilder b) {
            // A numbered entry gives an unquoted number like {id:4,property:'color'}, and an
            // existing block id gives {id:'MiteVikStationeryBlock2',property:'color'}. Any other
            // selector, including other existing ids, is written as
            // {selector:'td.header',property:'color'}.
            if (mSelector == null || mSelector.startsWith(ID_PREFIX)) {
                b.append("{id:")
                .append(mSelector != null ? "'" + Util.encodeStringForJavaScript(mSelector) + "'" : Integer.valueOf(mID))
                .append(",property:'")
                .append(Util.encodeStringForJavaScript(mStyleProperty))
                .append("'}");
            } else {
                b.append("{selector:'")
                .append(Util.encodeStringForJavaScript(mSelector))
                .append("',property:'")
                .append(Util.encodeStringForJavaScript(mStyleProperty))
                .append("'}");
            }
        }
    }

    /**
     * Collects color entries for either inline styles or CSS. execute reads mColorInfo directly,
     * both to see whether a tag added entries and to decide whether anything needs emitting.
     */
    private static class ColorInfoList {
        /**
         * Sorted and without duplicates, so the emitted object lists colors alphabetically with
         * one key per name.
         */
        private final TreeSet<String> mColorNamesFound = new TreeSet<>();
        /**
         * All entries in insertion order; duplicates are kept.
         */
        private final Vector<ZColorInfo> mColorInfo = new Vector<>();

        /**
         * Writes var name={'a':[...],'b':[...]}; with entries grouped under their color name. For
         * each name the whole entry list is scanned, so the cost grows with names times entries.
         */
        public void appendAsJSON(StringBuilder b, String varName) {
            b.append("var ").append(varName).append("={");
            boolean isFirst = true;
            for (String colorName : mColorNamesFound) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    b.append(',');
                }
                b.append('\'').append(Util.encodeStringForJavaScript(colorName)).append("':[");
                boolean isFirst2 = true;
                for (ZColorInfo ci : mColorInfo) {
                    if (ci.mColorName.equals(colorName)) {
                        if (isFirst2) {
                            isFirst2 = false;
                        } else {
                            b.append(',');
                        }
                        ci.appendAsJSON(b);
                    }
                }
                b.append(']');
            }
            b.append("};\r\n");
        }

        /**
         * Appends -color unless the property already ends in color. So "background" and "border"
         * become background-color and border-color, while "color" and "background-color" stay as
         * they are; ZColorInfo then camel-cases the result.
         */
        public void add(int id, String colorName, String property) {
            mColorNamesFound.add(colorName);
            if (!property.endsWith("color")) {
                property += "-color";
            }
            mColorInfo.add(new ZColorInfo(id, colorName, property));
        }

        /**
         * Same normalisation, for a selector or existing id instead of an element number.
         */
        public void add(String cssSelector, String colorName, String property) {
            mColorNamesFound.add(colorName);
            if (!property.endsWith("color")) {
                property += "-color";
            }
            mColorInfo.add(new ZColorInfo(cssSelector, colorName, property));
        }
    }

    /**
     * Maps each gradient name to the element numbers that use it and to the direction from the
     * first add for that name. Later adds with another direction keep the first one.
     */
    private static class GradientList {
        private HashMap<String, Pair<Vector<Integer>, GradientDir>> mGradients = new HashMap<String, Pair<Vector<Integer>, GradientDir>>();

        /**
         * Writes var name={"g":{dir:'...',ids:["0","5"]}};. The direction comes from its toString,
         * and the ids become quoted strings via appendAsArray. HashMap iteration gives no fixed
         * key order.
         */
        public void appendAsJSON(StringBuilder b, String varName) {
            b.append("var ").append(varName).append("={");
            boolean isFirst = true;
            for (String gradientName : mGradients.keySet()) {
                Pair<Vector<Integer>, GradientDir> curData = mGradients.get(gradientName);
                if (!isFirst) {
                    b.append(',');
                }
                isFirst = false;

                b.append('"').append(Util.encodeStringForJavaScript(gradientName)).append("\":");
                b.append("{dir:'").append(curData.mSecond).append("',ids:");
                appendAsArray(curData.mFirst, b, null);
                b.append('}');
            }
            b.append("};\r\n");
        }

        public void add(int id, String gradientName, GradientDir dir) {
            Pair<Vector<Integer>, GradientDir> curData =
                mGradients.get(gradientName);
            if (curData == null) {
                curData = new Pair<Vector<Integer>, GradientDir>(
                    new Vector<Integer>(),
                    dir);
                mGradients.put(gradientName, curData);
            }

            curData.mFirst.add(id);
        }
    }

    /**
     * Writes a JavaScript array of every element's toString as quoted, encoded strings, so
     * integers come out as "3". With a null varName only the bare array is written, for embedding;
     * otherwise it is wrapped as var name=[...];.
     */
    private static void appendAsArray(
        Vector<?> vector,
        StringBuilder b,
        String varName
        ) {
        if (varName != null) {
            b.append("var ").append(varName).append('=');
        }
        b.append('[');

        boolean isFirst = true;
        for (Object curElem : vector) {
            if (!isFirst) {
                b.append(',');
            }
            isFirst = false;
            b.append('"')
            .append(Util.encodeStringForJavaScript(curElem.toString()))
            .append('"');
        }
        b.append(']');
        if (varName != null) {
            b.append(";\r\n");
        }
    }

    /**
     * Requires a ContentViewHTMLReplacementConfig and a document containing </head>, since
     * StringBuilder.insert at index -1 throws.
     */
    @Override
    public void execute(
        CodeTransformationConfiguration config_,
        StringBuilder htmlData,
        TransformationErrorsContainer errorContainer_
        ) throws InvalidUsageException, InternalServerException {
        // Any other configuration type throws ClassCastException here.
        ContentViewHTMLReplacementConfig config = (ContentViewHTMLReplacementConfig)config_;
        boolean isCopyingSystemTemplate = config.ismCopySystemTemplate();
        HTMLContentEditMode editMode = config.getmEditMode();

        // Copying a system template always proceeds. Otherwise STANDARD mode, and TEMPLATE mode on
        // a non-system template, return with htmlData unchanged, while every other mode, and a
        // system template in TEMPLATE mode, carry on.
        if (!isCopyingSystemTemplate) {
            if (editMode == HTMLContentEditMode.STANDARD ||
                (editMode == HTMLContentEditMode.TEMPLATE &&
                    !config.ismSystemTemplate()
                ) ) {
                return;
            }
        }



        // Blocks are numbered from 1 and looked up one number at a time. The loop stops at the
        // first number whose opening marker is absent, so with blocks 1, 2 and 4, block 4 is never
        // prepared. On exit curBlock is that first missing number, so curBlock > 1 later means
        // block 1 was found.
        int curBlock = 1;
        for (
            ; ; curBlock++
            ) {
            //
            // Find opening side
            //
            String blockOpeningText =
                MessageFormat.format("<!--block-start:{0}--><div", (Integer)curBlock);
            // Searched from the start each time, so blocks may appear in any order in the
            // document.
            int blockOpeningIndex = htmlData.indexOf(blockOpeningText);
            if (blockOpeningIndex == -1) {
                //
                // No more blocks - jump out of the loop!!!
                //
                break;
            }

            //
            // Find closing side
            //
            String blockClosingText =
                MessageFormat.format("</div><!--block-end:{0}-->", (Integer)curBlock);
            // The closing marker is looked for only after the opening one. A block with no closing
            // marker is skipped, but the numbering continues.
            int blockClosingIndex =
                htmlData.indexOf(blockClosingText, blockOpeningIndex);
            if (blockClosingIndex > blockOpeningIndex) {
                //
                // We've found the block!!!
                //
                String preparedBlockID = ID_PREFIX + curBlock;
                String insertText =
                    " id='" + preparedBlockID + "' contenteditable='true'";
                // Inserted right after <div, inside the opening tag, giving e.g.
                // <!--block-start:1--><div id='MiteVikStationeryBlock1' contenteditable='true'
                // ...>.
                htmlData.insert(
                    blockOpeningIndex + blockOpeningText.length(),
                    insertText
                );
                if (!isCopyingSystemTemplate) {
                    String postBlockText =
                        "<script>CKEDITOR.inline('" +
                            preparedBlockID +
                            "', ckEditor.mConfig" +
                            ");</script>";
                    // The insert above moved the closing marker right by insertText.length(). For
                    // block 1 that is 52 characters, so a closing marker found at 500 now starts
                    // at 552, and with its 24 characters the script goes in at 576, just after
                    // <!--block-end:1-->.
                    htmlData.insert(
                        blockClosingIndex +
                            insertText.length() +
                            blockClosingText.length(),
                        postBlockText
                    );
                }
            }
        }

        // Collectors filled by the scan below and serialized into the head script. The global
        // lists hold inline-style entries; the css lists hold selectors.
        ColorInfoList globalColorInfo = new ColorInfoList();
        ColorInfoList cssColorInfo = new ColorInfoList();
        // cssFontFaceInfo holds selectors, while globalFontFaceInfo holds element numbers.
        Vector<String> cssFontFaceInfo = new Vector<String>();
        Vector<Integer> globalFontFaceInfo = new Vector<Integer>();

        GradientList globalGradientInfo = new GradientList();
        // Element number of the table chosen as main table; null until one is found.
        Integer tableID = null;

        // The marker scan runs only for system templates or documents containing
        // data-template-background-color. Otherwise all collectors stay empty and no
        // TempIDForEditor ids are added.
        if (
            config.ismSystemTemplate() ||
            htmlData.indexOf("data-template-background-color") != -1
            ) {
            //
            // Process tags with style attribute: add temporary id (if it's
            // needed) and extract style information
            //
            int curIndex = -1;
            // Next temporary id number. It advances only when an id is actually inserted, so the
            // numbers run consecutively from 0 and are shared with the gradient pass below.
            int elementCounter = 0;
            // Every occurrence of style= in the buffer is tried, including ones in text or CSS.
            // getTagAtPosition returns null for those, and the search resumes one character
            // further.
            while ((curIndex = htmlData.indexOf("style=", curIndex + 1)) != -1) {

                //
                // Get tag range: opening and closing tag indices
                //
                ParsedHTMLTag tag = ParsedHTMLTag.getTagAtPosition(htmlData, curIndex);
                if (tag == null) {
                    continue;
                }

                // Tentative number for this tag; recorded entries use it, but it is consumed only
                // if the id is inserted below.
                int tagID = elementCounter;

                ParsedHTMLTag.ZTagAttributeValue styleAttribute =
                    tag.getAttributeValue("style");

                // The sizes before extraction let the insert decision below tell whether this tag
                // added entries.
                int colorElementsCountBeforeProcessing = globalColorInfo.mColorInfo.size();
                int fontDefCountBeforeProcessing = globalFontFaceInfo.size();

                if (styleAttribute != null) {
                    if (editMode == HTMLContentEditMode.STATIONERY) {
                        //
                        // Check if current tag has background color definition
                        //
                        for (
                            BasicTemplateStyles.ColorMarker curMarker :
                                BasicTemplateStyles.ColorMarker.values()
                            ) {
                            extractColorInfoFromStyleInBasicStationery(
                                tagID,
                                styleAttribute,
                                curMarker,
                                globalColorInfo
                            );
                        }
                    } else {
                        //
                        // Check if the current tag has color definition
                        //
                        for (
                            ColorType curColor: ColorType.values()
                            ) {
                            extractColorInfoFromStyleInDesignStationery(
                                tagID,
                                tag,
                                styleAttribute,
                                curColor,
                                globalColorInfo
                            );
                        }
                        extractColorInfoFromStyleInDesignStationery(
                            tagID,
                            tag,
                            styleAttribute,
                            "/*color:",
                            "*/",
                            globalColorInfo
                        );
                        extractColorInfoFromStyleInDesignStationery(
                            tagID,
                            tag,
                            styleAttribute,
                            "/*shadowColor",
                            "*/",
                            globalColorInfo
                        );
                    }
                }

                // Outside TEMPLATE mode, the first table reached by this scan that has no class
                // attribute becomes the main table. Only tags containing style= are reached, and
                // later tables are ignored once one is chosen.
                if (editMode != HTMLContentEditMode.TEMPLATE) {
                    if (tableID == null) {
                        if (
                            "table".equals(tag.mTagName) &&
                            tag.getAttributeValue("class") == null
                            ) {
                            //
                            // It's the first table - candidate for MAIN TABLE
                            //
                            tableID = tagID;
                        }
                    }
                }

                if (styleAttribute != null) {
                    //
                    // Extract info about font definition
                    //
                    extractBaseFontInfoFromStyle(tagID, styleAttribute, globalFontFaceInfo);
                }

                //
                // If the current element contains either color definition or font-definition
                // put ID inside and increase ID
                //
                if (
                    (tableID != null && tableID.intValue() == tagID) ||
                        globalColorInfo.mColorInfo.size() > colorElementsCountBeforeProcessing &&
                            tag.getAttributeValue("id") == null ||
                        globalFontFaceInfo.size() > fontDefCountBeforeProcessing
                    ) {
                    // Inserted one position before mTagEndIndex, as id='TempIDForEditor0' for the
                    // first such tag.
                    htmlData.insert(
                        tag.mTagEndIndex - 1,
                        " id='" + TEMP_ID_FOR_EDITOR + tagID + "'"
                    );
                    ++elementCounter;
                }
                // Resumes after this tag, so other style= text within it is not taken as a new
                // tag.
                curIndex = tag.mTagEndIndex;
            }

            //
            // CSS styles (including media query)
            //
            int cssStartIndex = htmlData.indexOf("<style");
            int cssEndIndex = htmlData.indexOf("</style");
            //
            // Basic Stationary
            //
            if (editMode == HTMLContentEditMode.STATIONERY) {
                for (
                    BasicTemplateStyles.ColorMarker curMarker :
                        BasicTemplateStyles.ColorMarker.values()
                    ) {
                    extractColorInfoFromCssInBasicStationery(
                        curMarker,
                        htmlData,
                        cssStartIndex,
                        cssEndIndex,
                        cssColorInfo
                    );
                }
            } else {
                //
                // Design Studio
                //
                for (
                    ColorType curColor : ColorType.values()
                    ) {
                    extractColorInfoFromCssInDesignStationery(
                        curColor.mBeginMarker,
                        curColor.mEndMarker,
                        htmlData,
                        cssStartIndex,
                        cssEndIndex,
                        cssColorInfo
                    );
                }
                extractColorInfoFromCssInDesignStationery(
                    "/*color:",
                    "*/",
                    htmlData,
                    cssStartIndex,
                    cssEndIndex,
                    cssColorInfo
                );
            }

            // Collects the selectors of rules that carry a font-definition marker.
            extractBaseFontInfoFromCss(
                htmlData,
                cssStartIndex,
                cssEndIndex,
                cssFontFaceInfo
            );

            //
            // Add identification attribute to the style tag
            //
            if (cssStartIndex != -1) {
                // 6 is the length of "<style", so the title lands inside the opening tag. It runs
                // after extraction because the extractors rely on cssStartIndex and cssEndIndex,
                // which this insert would shift.
                htmlData.insert(cssStartIndex + 6, " title='templateStyles'");
            }

            //
            // Search for gradient colors
            //
            if (editMode == HTMLContentEditMode.DESIGN_STATIONERY ||
                editMode == HTMLContentEditMode.TEMPLATE
                ) {
                // Each comment is read as <!--gradientColor:DIR:a:b:NAME-->. The text up to the
                // first colon must name a GradientDir constant, the next two colon-separated parts
                // are skipped, and the rest up to --> is the gradient name. Malformed comments are
                // skipped by searching again past them.
                int index = Util.indexIn(htmlData, "<!--gradientColor:");
                while (index > -1) {

                    //
                    // Get gradient name
                    //
                    int startIndex = index + "<!--gradientColor:".length();
                    int endIndex = Util.indexIn(htmlData, "-->", startIndex);
                    // With no --> after the prefix, the search restarts from the prefix end.
                    if (endIndex <= startIndex) {
                        index = Util.indexIn(htmlData, "<!--gradientColor:", startIndex);
                        continue;
                    }

                    int curEndIndex = Util.indexIn(htmlData, ':', startIndex);
                    if (curEndIndex <= startIndex) {
                        index = Util.indexIn(htmlData, "<!--gradientColor:", endIndex);
                        continue;
                    }
                    // safeValueOf yields null for text that is not a constant name, which skips
                    // this comment.
                    GradientDir dir =
                        Util.safeValueOf(
                            GradientDir.class,
                            htmlData.substring(startIndex, curEndIndex)
                            );
                    if (dir == null) {
                        index = Util.indexIn(htmlData, "<!--gradientColor:", endIndex);
                        continue;
                    }
                    int gradientNameStart = curEndIndex + 1;

                    int hardColorSeparator = Util.indexIn(htmlData, ':', gradientNameStart);
                    if (hardColorSeparator < gradientNameStart) {
                        index = Util.indexIn(htmlData, "<!--gradientColor:", endIndex);
                        continue;
                    }
                    //
                    // Skip hard color text
                    //
                    curEndIndex = Util.indexIn(htmlData, ':', hardColorSeparator + 1);
                    // The third colon must fall before -->, so a comment with too few parts does
                    // not borrow a colon from later markup.
                    if (curEndIndex <= hardColorSeparator ||
                        curEndIndex >= endIndex) {
                        index = Util.indexIn(htmlData, "<!--gradientColor:", endIndex);
                        continue;
                    }

                    // For <!--gradientColor:DIR:p:q:main--> the name is main.
                    String gradientName =
                        htmlData.subSequence(curEndIndex + 1, endIndex).toString();

                    //
                    // Find nearest tag
                    //
                    startIndex = Util.indexIn(htmlData, "filter:", endIndex);
                    if (startIndex > -1) {
                        startIndex = Util.indexIn(htmlData, '"', startIndex);
                        if (startIndex > -1) {
                            startIndex += 1;
                            int tagEndIndex = Util.indexIn(htmlData, '>', startIndex);
                            if (tagEndIndex >= startIndex) {
                                //
                                // Check if we already have id on that tag
                                //
                                int tempID = Util.indexIn(
                                    htmlData,
                                    " id='" + TEMP_ID_FOR_EDITOR,
                                    startIndex
                                );
                                if (tempID < startIndex ||
                                    tempID >= tagEndIndex) {
                                    //
                                    // No id - add it
                                    //
                                    globalGradientInfo.add(
                                        elementCounter,
                                        gradientName,
                                        dir
                                        );
                                    htmlData.insert(
                                        startIndex,
                                            " id='" +
                                            TEMP_ID_FOR_EDITOR +
                                            elementCounter + "'"
                                    );
                                    elementCounter++;
                                } else {
                                    // Reads the number after TempIDForEditor up to the closing
                                    // quote: for id='TempIDForEditor7' the gradient is recorded
                                    // for element 7. A non-numeric suffix is ignored.
                                    startIndex = Util.indexIn(
                                        htmlData,
                                        '\'',
                                        tempID + " id='".length() + TEMP_ID_FOR_EDITOR.length()
                                    );
                                    if (startIndex > tempID) {
                                        int id;
                                        try {
                                            id =
                                                Integer.parseInt(
                                                    htmlData.substring(
                                                        tempID + " id='".length() + TEMP_ID_FOR_EDITOR.length(),
                                                        startIndex
                                                    )
                                                );
                                            globalGradientInfo.add(
                                                id,
                                                gradientName,
                                                dir
                                                );
                                        } catch (NumberFormatException e) {
                                            //
                                            // Do nothing
                                            //
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Searching on from endIndex is valid after the insert above, because every
                    // insert in this loop lies after endIndex.
                    index = Util.indexIn(htmlData, "<!--gradientColor:", endIndex);
                }
            }
        }

        LUIResources bundle = config.getmBundle();

        //
        // Extract global info and styles
        //
        int headClosingTagIndex = htmlData.indexOf("</head>");
        // Collects everything that goes before </head>.
        StringBuilder scripts = new StringBuilder();

        // Stays null in TEMPLATE mode; only the body step reads it, and TEMPLATE mode skips that
        // step.
        FormElementsToolbarState initialFormToolbarState = null;

        //
        // Skip all scripts in case of template editor
        //
        if (editMode != HTMLContentEditMode.TEMPLATE) {
            String ckeditorFolder = "/ckeditor";
            //
            // Switch to the CKEditor code version only when assertions are enabled
            //
            assert !"true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion")) ||
                "true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion")) &&
                    (ckeditorFolder = "/ckeditorCode/ckeditor") != null;

            //
            // Append ckeditor scripts
            //
            if (!isCopyingSystemTemplate) {
                // The editor scripts (widgets, ckeditor.js, ckEditor.js) are left out when copying
                // a system template. lui.js, lib.js and colorpicker.js are always added in this
                // branch.
                CodeMirrorTag.appendWidgetScriptTags(
                    scripts,
                    Widgets.ALL_EXCEPT_TEMPLATE,
                    bundle
                );
                scripts
                .append("<script type='text/javascript' src='/lui")
                .append(ckeditorFolder)
                .append("/ckeditor.js'>")
                .append("</script>\r\n");

                //
                // Append ckeditor init script
                //
                scripts
                .append("<script type='text/javascript' src='/lui/js/ckEditor.js'>")
                .append("</script>\r\n");
            }

            scripts
            .append("<script type='text/javascript' src='/lui/js/lui.js'>")
            .append("</script>\r\n");

            //
            // Append needed util functions and utils js script
            //
            scripts
            .append("<script type='text/javascript' src='/lui/lib-js/lib.js'>")
            .append("</script>\r\n");
            scripts
            .append("<script type='text/javascript' src='/lui/js/colorpicker.js'>")
            .append("</script>\r\n");

            //
            // Start javascript variables init script
            //
            scripts.append("<script type='text/javascript'>\r\n");

            // getSession() creates a session if none exists; its id is exposed to the page script.
            HttpSession session = config.getmRequest().getSession();
            //
            // Add session id
            //
            scripts
            .append("AppConstants.SESSION_ID = '")
            .append(session.getId())
            .append("';\r\n");

            //
            // Add base path of the SVG icons
            //
            scripts
            .append("AppConstants.SVG_ICON_BASE_PATH = '")
            .append(
                IconTag.computeURL(
                    "",
                    null,
                    config.getmRequest()
                    )
            )
            .append("';\r\n");

            //
            // Add CKEditor non-inline mode flag and form rendering info
            //
            if (!isCopyingSystemTemplate) {
                // Turns off CKEditor's automatic inline editors, so only the CKEDITOR.inline calls
                // added after each block create editors.
                scripts
                .append("CKEDITOR.disableAutoInline = true;\r\n");
            }

            {
                // Toolbar state from the session's preferences. At the end it selects a 74px
                // toolbar container instead of 50px when it is SHOW.
                initialFormToolbarState =
                    CKEditorTag.getFormElementsToolbarStateFromPreferences(
                        Key.CK_EDITOR__EMAIL,
                        session
                    );
            }

            if (!isCopyingSystemTemplate) {
                // Fonts of the session user plus the configured web fonts, handed to the styles
                // object from which the editor init script is built.
                FontList fontList =
                    FontList.get(
                        (User)LUIMain.getFromSessionSafely(
                            config.getmRequest().getSession(),
                            User.SESSION_KEY
                            )
                        ).
                    addAllNotPresent(config.getmWebFonts());
                //
                // Init ckeditor
                //
                CustomTemplateStyles styles;
                // STATIONERY uses BasicTemplateStyles and every other mode uses
                // AdvancedTemplateStyles, both built from htmlData with the inserts made so far.
                if (editMode == HTMLContentEditMode.STATIONERY) {
                    styles = new BasicTemplateStyles(htmlData, fontList);
                } else {
                    styles = new AdvancedTemplateStyles(htmlData, fontList);
                }
                // The boolean argument is true only in DESIGN_STATIONERY mode.
                scripts
                .append(
                    CKEditorTag.getCKEditorInitScriptForEditableDesignTemplateBlocks(
                        "mContentEditBuffer",
                        config.getmOpeningTag(),
                        config.getmClosingTag(),
                        initialFormToolbarState,
                        styles,
                        "triggerAutoSaveTimer",
                        editMode == HTMLContentEditMode.DESIGN_STATIONERY,
                        config.getmLandingPagesSupplier(),
                        Key.CK_EDITOR__EMAIL,
                        bundle,
                        config.getmRequest()
                        )
                );
            }

            scripts.append("\r\n");
            if (!isCopyingSystemTemplate) {
                //
                // Add on toggle callback
                //
                scripts
                .append("ckEditor.mOnToggleEditorCallback = ")
                .append("function() { top.ckEditorToggled(ckEditor.mVisible); };\r\n");
            }
            //
            // Add resize method
            //
            scripts
            .append("function fitContent() {\r\n")
            .append("var elem = top.document.getElementById('ckEditorDiv');\r\n")
            .append("var container = document.getElementById('CKEditorContentContainer');\r\n")
            .append("if (this.leftOffset == null) {\r\n")
            .append("\tthis.topOffset = (document.body.style.marginTop == '' ? 8 : parseInt(document.body.style.marginTop)) + (document.body.style.paddingTop == '' ? 0 : parseInt(document.body.style.paddingTop));\r\n")
            .append("\tthis.bottomOffset = (document.body.style.marginBottom == '' ? 8 : parseInt(document.body.style.marginBottom)) + (document.body.style.paddingBottom == '' ? 0 : parseInt(document.body.style.paddingBottom));\r\n")
            .append("\tthis.leftOffset = (document.body.style.marginLeft == '' ? 8 : parseInt(document.body.style.marginLeft)) + (document.body.style.paddingLeft == '' ? 0 : parseInt(document.body.style.paddingLeft));\r\n")
            .append("\tthis.rightOffset = (document.body.style.marginRight == '' ? 8 : parseInt(document.body.style.marginRight)) + (document.body.style.paddingRight == '' ? 0 : parseInt(document.body.style.paddingRight));\r\n")
            .append("\tif (container != null) {\r\n")
            .append("\t\tcontainer.style.paddingTop = topOffset + 'px';\r\n")
            .append("\t\tcontainer.style.paddingBottom = bottomOffset + 'px';\r\n")
            .append("\t\tcontainer.style.paddingLeft = leftOffset + 'px';\r\n")
            .append("\t\tcontainer.style.paddingRight = rightOffset + 'px';\r\n")
            .append("\tdocument.body.style.margin = '0';\r\n")
            .append("\tdocument.body.style.padding = '0';\r\n")
            .append("\t}\r\n")
            .append("}\r\n")
            .append("if (container != null) {\r\n")
            .append("\tcontainer.style.width = (elem.offsetWidth - this.leftOffset - this.rightOffset) + 'px';\r\n")
            .append("\tcontainer.style.height = (elem.offsetHeight - this.topOffset - this.bottomOffset - (document.getElementById('CKEditorToolbarContainer') ? document.getElementById('CKEditorToolbarContainer').offsetHeight : 0)) + 'px';\r\n")
            .append("}\r\n")
            .append("}\r\n")
            ;

            //
            // Add mouse listener helpers
            //
            scripts
            .append("function addOnMouseMoveListener(listener) { document.onmousemove = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n")
            .append("function addOnMouseDownListener(listener) { document.onmousedown = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n")
            .append("function addOnMouseUpListener(listener) { document.onmouseup = function(mouseEvent) { listener(mouseEvent || event); }; }\r\n")
            ;
        } else {
            // TEMPLATE mode gets only an opening script tag, so the collected data variables below
            // are still emitted.
            scripts.append("<script>\r\n");
        }

        // Each variable is written only when it has content, so page scripts find it undefined
        // when nothing was found.
        if (!globalColorInfo.mColorInfo.isEmpty()) {
            globalColorInfo.appendAsJSON(scripts, "inlineColorInfo");
        }

        if (!cssColorInfo.mColorInfo.isEmpty()) {
            cssColorInfo.appendAsJSON(scripts, "cssColorInfo");
        }
        if (!globalGradientInfo.mGradients.isEmpty()) {
            globalGradientInfo.appendAsJSON(scripts, "inlineGradientInfo");
        }

        if (!globalFontFaceInfo.isEmpty()) {
            appendAsArray(globalFontFaceInfo, scripts, "inlineBaseFontInfo");
        }
        if (!cssFontFaceInfo.isEmpty()) {
            appendAsArray(cssFontFaceInfo, scripts, "cssBaseFontInfo");
        }

        // Emitted as a string, e.g. var mainTableID='3'; that number matches the table's
        // TempIDForEditor3 id.
        if (tableID != null) {
            scripts
                .append("var mainTableID='")
                .append(tableID)
                .append("';\r\n");
        }

        scripts.append("</script>\r\n");

        // Both inserts use the same index, so the style element ends up before the scripts.
        htmlData.insert(headClosingTagIndex, scripts);

        // The rules disable link clicks in the content container, except inside contenteditable
        // blocks.
        htmlData.insert(headClosingTagIndex, "<style>" +
            ".mitevik-template-no-before-margin>span.cke_magicLineWrapper+p {margin-top: 0;}" +
            "div#CKEditorContentContainer a {pointer-events: none !important;}" +
            "div#CKEditorContentContainer div[contenteditable] a {pointer-events: auto !important;}" +
            "</style>"
            );

        //
        // Index of the closing bracket of the body opening tag
        //
        int bodyOpeningTagIndex = htmlData.indexOf("<body");
        // Position of the > that closes the body opening tag; the attributes go right before it.
        // onresize is inserted second at the same index, so it ends up before onload.
        bodyOpeningTagIndex = htmlData.indexOf(">", bodyOpeningTagIndex);
        if (editMode != HTMLContentEditMode.TEMPLATE) {
            if (!isCopyingSystemTemplate) {
                htmlData.insert(bodyOpeningTagIndex, " onload='ckEditor.initColorPicker()'");
            }
            htmlData.insert(bodyOpeningTagIndex, " onresize='fitContent()'");
            // Found again because the inserts moved the >.
            int insertIndex = htmlData.indexOf(">", bodyOpeningTagIndex);

            StringBuilder insertedTag = new StringBuilder();
            if (!isCopyingSystemTemplate) {
                // curBlock > 1 means block 1 was found, so editors exist and get a toolbar
                // container; otherwise the parent page is told there are none.
                if (curBlock > 1) {
                    //
                    // Add the ckeditor toolbar container
                    //
                    int height = 50;
                    if (initialFormToolbarState == FormElementsToolbarState.SHOW) {
                        height = 74;
                    }
                    insertedTag.append(
                        "<div id='CKEditorToolbarContainer' class='cke_top' style='height:"
                            ).append(height).append("px; border:none; padding:0;'></div>");
                } else {
                    //
                    // No editable blocks, damn - no ckeditor toolbar
                    //
                    insertedTag.append("<script type='text/javascript'>\r\n");
                    insertedTag.append("top.preparePanelIfNoEditableBlocks();\r\n");
                    insertedTag.append("</script>\r\n");
                }
                insertedTag.append("<div id='CKEditorContentContainer' style='overflow:auto; position:relative'>");
            }
            // The toolbar and the opened content container go right after the body tag. When
            // copying a system template, insertedTag is empty and nothing changes.
            htmlData.insert(insertIndex + 1, insertedTag);
            insertIndex = htmlData.indexOf("</body");
            if (!isCopyingSystemTemplate) {
                // Closes CKEditorContentContainer just before </body, which is searched for after
                // the insert above.
                htmlData.insert(insertIndex, "</div>");
            }
        }
    }

    private void extractColorInfoFromCssInBasicStationery(
        BasicTemplateStyles.ColorMarker colorMarker,
        StringBuilder htmlData,
        int cssStartIndex,
        int cssEndIndex,
        ColorInfoList cssColorInfo
        ) {
        // Searching from cssStartIndex + 7 skips the <style text; a match at or past cssEndIndex
        // ends the loop.
        int index = cssStartIndex + 6;
        String colorText = "/*" + colorMarker.mText + "-start*/";
        while ((index =
            htmlData.indexOf(colorText, index + 1)) != -1 &&
            index < cssEndIndex
            ) {
            int propertySeparator = htmlData.indexOf(":", index + colorText.length());
            String property = htmlData.substring(index + colorText.length(), propertySeparator);

            // The selectors lie between the last { before the marker and either the previous
            // rule's } or, for the first rule, the > of <style ...>. For example, "}h1, TD.Head {"
            // yields h1 and td.head, lower-cased.
            int curSelectorStartIndex = htmlData.lastIndexOf("{", index);
            int curSelectorEndIndex = htmlData.lastIndexOf("}", curSelectorStartIndex);
            curSelectorEndIndex = Math.max(curSelectorEndIndex, htmlData.lastIndexOf(">", curSelectorStartIndex));
            String selectors = htmlData.substring(curSelectorEndIndex + 1, curSelectorStartIndex).trim();
            StringTokenizer curTokenizer = new StringTokenizer(selectors, ",");
            while (curTokenizer.hasMoreTokens()) {
                String curSelector = curTokenizer.nextToken().trim().toLowerCase();
                cssColorInfo.add(curSelector, colorMarker.mText, property);
            }
        }
    }

    private void extractColorInfoFromCssInDesignStationery(
        String beginColorMarker,
        String endColorMarker,
        StringBuilder htmlData,
        int cssStartIndex,
        int cssEndIndex,
        ColorInfoList cssColorInfo
        ) {
        int index = cssStartIndex - 1;
        while ((index =
            htmlData.indexOf(beginColorMarker, index + 1)) != -1 &&
            index < cssEndIndex
            ) {
            String colorName =
                htmlData.substring(
                    index + 2,
                    htmlData.indexOf(endColorMarker, index)
                    );
            int separatorIndex = htmlData.lastIndexOf(":", index);
            int curSelectorEndIndex = htmlData.lastIndexOf("{", index);
            String property =
                htmlData.substring(
                    Math.max(
                        Math.max(
                            curSelectorEndIndex,
                            htmlData.lastIndexOf("\n", separatorIndex)
                            ),
                        htmlData.lastIndexOf(";", separatorIndex)
                        ) + 1,
                    separatorIndex
                    ).trim();

            int curSelectorStartIndex =
                Math.max(
                    Math.max(
                        htmlData.lastIndexOf("}", curSelectorEndIndex),
                        htmlData.lastIndexOf(">", curSelectorEndIndex)
                        ),
                    htmlData.lastIndexOf("/", curSelectorEndIndex)
                    );
            String selectors =
                htmlData.substring(
                    curSelectorStartIndex + 1,
                    curSelectorEndIndex
                    ).trim();

            StringTokenizer curTokenizer = new StringTokenizer(selectors, ",");
            while (curTokenizer.hasMoreTokens()) {
                String curSelector = curTokenizer.nextToken().trim().toLowerCase();
                cssColorInfo.add(curSelector, colorName, property);
            }
        }
    }

    private void extractBaseFontInfoFromCss(
        StringBuilder htmlData,
        int cssStartIndex,
        int cssEndIndex,
        Vector<String> cssBaseFontInfo
        ) {
        int markerIndex = cssStartIndex + 6;
        while ((markerIndex =
            htmlData.indexOf("/*font-definition-start*/", markerIndex + 1)) != -1 &&
            markerIndex < cssEndIndex
            ) {
            int curSelectorEndIndex = htmlData.lastIndexOf("{", markerIndex);
            curSelectorEndIndex =
                Math.max(
                    htmlData.lastIndexOf("}", curSelectorEndIndex),
                    htmlData.lastIndexOf(">", curSelectorEndIndex)
                    );

            String selectors =
                htmlData.substring(
                    curSelectorEndIndex + 1,
                    htmlData.lastIndexOf("{", markerIndex)
                    ).trim();
            StringTokenizer curTokenizer = new StringTokenizer(selectors, ",");
            while (curTokenizer.hasMoreTokens()) {
                String curFont = curTokenizer.nextToken().trim();
                cssBaseFontInfo.add(curFont);
            }
        }
    }

    /**
     * Adds at most one entry per marker and tag, however often the marker appears. The property is
     * background-color or color, depending on the marker.
     */
    private void extractColorInfoFromStyleInBasicStationery(
        int tagID,
        ZTagAttributeValue styleAttribute,
        ColorMarker curMarker,
        ColorInfoList globalColorInfo
        ) {
        if (styleAttribute.mValue.contains("/*" + curMarker.mText + "-start*/")) {
            globalColorInfo.add(
                tagID,
                curMarker.mText,
                curMarker.mIsBackgroundColor ? "background-color" : "color"
            );
        }
    }

    /**
     * If the ColorType names a color attribute that the tag carries, the tag is recorded as
     * property:value of that attribute under the ColorType's inline style name, and its style
     * markers are not read. Otherwise the ColorType's markers in the style attribute are scanned.
     * A tag with an id is recorded by that id, and one without by the numbered tagID.
     */
    private void extractColorInfoFromStyleInDesignStationery(
        int tagID,
        ParsedHTMLTag tag,
        ZTagAttributeValue styleAttribute,
        ColorType curColor,
        ColorInfoList globalColorInfo
        ) {
        ZTagAttributeValue colorAttributeValue =
            curColor.mColorAttribute == null ? null :
                tag.getAttributeValue(curColor.mColorAttribute.mName);
        if (colorAttributeValue != null) {
            if (tag.hasAttribute("id")) {
                globalColorInfo.add(
                    tag.getAttributeValue("id").mValue,
                    curColor.mProperty + ":" + colorAttributeValue.mValue,
                    curColor.mInlineStyleName
                );
            } else {
                globalColorInfo.add(
                    tagID,
                    curColor.mProperty + ":" + colorAttributeValue.mValue,
                    curColor.mInlineStyleName
                );
            }
        } else {
            extractColorInfoFromStyleInDesignStationery(
                tagID,
                tag,
                styleAttribute,
                curColor.mBeginMarker,
                curColor.mEndMarker,
                globalColorInfo
            );
        }
    }

    private void extractColorInfoFromStyleInDesignStationery(
        int tagID,
        ParsedHTMLTag tag,
        ZTagAttributeValue styleAttribute,
        String beginColorMarker,
        String endColorMarker,
        ColorInfoList globalColorInfo
        ) {
        int fromIndex = -1;
        while ((fromIndex =
            styleAttribute.mValue.indexOf(beginColorMarker, fromIndex + 1)) != -1
            ) {
            int propertyEndIndex = styleAttribute.mValue.lastIndexOf(';', styleAttribute.mValue.lastIndexOf(':', fromIndex));
            propertyEndIndex =
                Math.max(propertyEndIndex, styleAttribute.mValue.lastIndexOf('"', styleAttribute.mValue.lastIndexOf(':', fromIndex)));
            propertyEndIndex =
                Math.max(propertyEndIndex, styleAttribute.mValue.lastIndexOf('\'', styleAttribute.mValue.lastIndexOf(':', fromIndex)));
            String colorName =
                styleAttribute.mValue.substring(
                    fromIndex + 2,
                    styleAttribute.mValue.indexOf(endColorMarker, fromIndex)
                    );
            String property =
                styleAttribute.mValue.substring(
                    propertyEndIndex + 1,
                    styleAttribute.mValue.lastIndexOf(':', fromIndex)
                    ).trim();
            // Recording by the existing id means execute adds no temporary id for this entry,
            // since it inserts one only when the tag has no id.
            if (tag.hasAttribute("id")) {
                globalColorInfo.add(
                    tag.getAttributeValue("id").mValue,
                    colorName,
                    property
                    );
            } else {
                globalColorInfo.add(
                    tagID,
                    colorName,
                    property
                    );
            }
        }
    }

    /**
     * Records the number once per tag that has the marker. execute then always inserts a temporary
     * id for that tag, whether or not it already has an id.
     */
    private void extractBaseFontInfoFromStyle(
        int tagID,
        ZTagAttributeValue styleAttribute,
        Vector<Integer> globalFontFaceInfo
        ) {
        if (styleAttribute.mValue.contains("/*font-definition-start*/")) {
            globalFontFaceInfo.add(tagID);
        }
    }
}
