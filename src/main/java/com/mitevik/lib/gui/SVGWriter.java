/*
 * Builds SVG markup step by step. A factory method on SVGWriter creates one element at a time, and
 * that element's constructor appends the start of its tag to the shared mBuffer. Chained set,
 * cssId and cssClass calls then append attributes. finish() lets the current element close its
 * tag, writes the buffer to mOut and clears it. mCurrent holds the single open element, so the
 * factories refuse to start another until finish() has run, and coordinates pass through
 * roundScalar or the polar helpers before they are written.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class SVGWriter {

    /**
     * Base of every element: attribute calls are forwarded to the writer, which appends them to
     * the buffer immediately, so they appear in call order and must all come before finish().
     */
    public abstract static class SVGElement {
        protected SVGWriter mWriter;

        private SVGElement(SVGWriter writer) {
            mWriter = writer;
        }

        public SVGElement set(String attribute, String value) {
            mWriter.set(attribute, value);
            return this;
        }

        public SVGElement set(String attribute, double value) {
            mWriter.set(attribute, value);
            return this;
        }

        public SVGElement cssId(String cssId) {
            mWriter.cssId(cssId);
            return this;
        }

        public SVGElement cssClass(String cssClass) {
            mWriter.cssClass(cssClass);
            return this;
        }

        /**
         * Finishes mWriter.mCurrent, not necessarily this object, and throws a
         * NullPointerException if nothing is current. Clearing mCurrent afterwards is what lets
         * the next factory call succeed.
         */
        public void finish() throws IOException {
            mWriter.mCurrent.finishInternal();
            mWriter.mOut.write(mWriter.mBuffer.toString());
            mWriter.mBuffer = new StringBuilder();
            // Runs only with assertions enabled, giving each element a fresh set of recorded
            // attribute keys.
            assert mWriter.assert_initProperties();
            mWriter.mCurrent = null;
        }

        protected abstract void finishInternal();
    }

    /**
     * Draws an X as two diagonal lines inside a group, so id, class and other attributes set on
     * the cross go on the group.
     */
    public class SVGCross extends SVGElement {
        private String mTitle;
        private final String mFirstLine;
        private final String mSecondLine;

        public SVGCross(SVGWriter writer, double centerX, double centerY, double lineLength) {
            super(writer);
            // Both offsets are half the length times cos 45° or sin 45°. lineLength 10 gives 5 ×
            // 0.7071 ≈ 3.54, so a cross at (0,0) runs from (-3.54,-3.54) to (3.54,3.54) and from
            // (-3.54,3.54) to (3.54,-3.54).
            double length45Per2 = getRawXFromPolar(lineLength / 2.0, 45);
            double length135Per2 = getRawYFromPolar(lineLength / 2.0, 45);
            // The lines are built now but written only in finishInternal, after the group's start
            // tag is closed. Because roundScalar returns strings, MessageFormat inserts them as
            // they are, with no locale number formatting.
            mFirstLine = MessageFormat.format("<line x1=\"{0}\" y1=\"{1}\" x2=\"{2}\" y2=\"{3}\"/>",
                    roundScalar(centerX - length45Per2),
                    roundScalar(centerY - length135Per2),
                    roundScalar(centerX + length45Per2),
                    roundScalar(centerY + length135Per2));
            mSecondLine = MessageFormat.format("<line x1=\"{0}\" y1=\"{1}\" x2=\"{2}\" y2=\"{3}\"/>",
                    roundScalar(centerX - length45Per2),
                    roundScalar(centerY + length135Per2),
                    roundScalar(centerX + length45Per2),
                    roundScalar(centerY - length135Per2));
            // The tag is left open so later attribute calls land on the group element.
            mWriter.write("<g");
        }

        public SVGCross title(String title) {
            mTitle = title;
            return this;
        }

        @Override
        protected void finishInternal() {
            // With a title the group gets a data-title attribute plus a title child, the latter
            // escaped by escapeText; either way the start tag is closed before the lines are
            // written.
            if (mTitle != null) {
                mWriter.write(" data-title=\"").write(Util.encodeStringForJavaScriptInHTMLAttribute(mTitle)).write("\">");
                mWriter.write("<title>").write(escapeText(mTitle)).write("</title>");
            } else {
                mWriter.write(">");
            }

            mWriter.write(mFirstLine);
            mWriter.write(mSecondLine);
            mWriter.write("</g>");
        }
    }

    public class SVGCircle extends SVGElement {
        private String mTitle;

        /**
         * The radius is rounded to two decimals; the centre is set separately through center().
         */
        public SVGCircle(SVGWriter writer, double radius) {
            super(writer);
            mWriter.write("<circle");
            set("r", roundScalar(radius));
        }

        public SVGCircle title(String title) {
            mTitle = title;
            return this;
        }

        public SVGCircle center(double centerX, double centerY) {
            set("cx", roundScalar(centerX)).set("cy", roundScalar(centerY));
            return this;
        }

        @Override
        protected void finishInternal() {
            // With no title the tag self-closes. Otherwise the start tag is closed so a title
            // child and an explicit end tag can follow.
            if (mTitle == null) {
                mWriter.write("/>\n");
            } else {
                mWriter.write(" data-title=\"").write(Util.encodeStringForJavaScriptInHTMLAttribute(mTitle)).write("\">");
                mWriter.write("<title>").write(escapeText(mTitle)).write("</title></circle>");
            }
        }
    }

    public class SVGLine extends SVGElement {
        private String mTitle;

        /**
         * Endpoints are set at once. non-scaling-stroke keeps the stroke width unaffected by
         * transforms, per the SVG standard.
         */
        public SVGLine(SVGWriter writer, double startX, double startY, double endX, double endY) {
            super(writer);
            mWriter.write("<line");
            start(startX, startY);
            end(endX, endY);
            set("vector-effect", "non-scaling-stroke");
        }

        private SVGLine start(double startX, double startY) {
            set("x1", roundScalar(startX)).set("y1", roundScalar(startY));
            return this;
        }

        private SVGLine end(double endX, double endY) {
            set("x2", roundScalar(endX)).set("y2", roundScalar(endY));
            return this;
        }

        public SVGLine title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * The title handling mirrors SVGCircle: either self-close or a data-title attribute plus a
         * title child and an explicit closing tag.
         */
        @Override
        protected void finishInternal() {
            if (mTitle != null) {
                mWriter.write(" data-title=\"").write(Util.encodeStringForJavaScriptInHTMLAttribute(mTitle)).write("\">");
                mWriter.write("<title>").write(escapeText(mTitle)).write("</title></line>");
            } else {
                mWriter.write("/>\n");
            }
        }
    }

    public class SVGRectangle extends SVGElement {
        private String mTitle;

        /**
         * Position and size are written as rounded x, y, width and height attributes right after
         * the tag name.
         */
        public SVGRectangle(SVGWriter writer, double x, double y, double width, double height) {
            super(writer);
            mWriter.write("<rect");
            origin(x, y).size(width, height);
            set("vector-effect", "non-scaling-stroke");
        }

        public SVGRectangle title(String title) {
            mTitle = title;
            return this;
        }

        private SVGRectangle origin(double x, double y) {
            set("x", roundScalar(x)).set("y", roundScalar(y));
            return this;
        }

        private SVGRectangle size(double width, double height) {
            set("width", roundScalar(width)).set("height", roundScalar(height));
            return this;
        }

        @Override
        protected void finishInternal() {
            if (mTitle != null) {
                mWriter.write(" data-title=\"").write(Util.encodeStringForJavaScriptInHTMLAttribute(mTitle)).write("\">");
                mWriter.write("<title>").write(escapeText(mTitle)).write("</title></rect>");
            } else {
                mWriter.write("/>\n");
            }
        }
    }

    /**
     * Gathers CSS rules, keyframe blocks and drop-shadow filters during construction of a drawing.
     * It emits them only at finish, so rules can be added in any order relative to other work.
     */
    public class SVGStyleContainer extends SVGElement {
        /**
         * Keyed by selector in insertion order; repeated selectors are merged into one block, with
         * declarations kept in the order they were added.
         */
        private final LinkedHashMap<String, Vector<String>> mStyleDeclarations = new LinkedHashMap<>();
        /**
         * Animation name maps to its keyframe selectors (such as percentages), each with its own
         * declaration list.
         */
        private final LinkedHashMap<String, LinkedHashMap<String, Vector<String>>> mAnimationKeyframeDeclarations = new LinkedHashMap<>();
        /**
         * Created on the first drop-shadow request. Keyed by filter id, so definitions are emitted
         * in string order of their ids.
         */
        private TreeMap<String, ZDropShadowFilter> mDropShadowFilters;
        /**
         * Pre-incremented before use, so the first suffix is 1.
         */
        private int mFilterIdSuffixCount;
        private final static String DROP_SHADOW_ID_PREFIX = "dropShadow_";

        public SVGStyleContainer(SVGWriter writer) {
            super(writer);
            mWriter.write("<style>");
        }

        /**
         * The declaration should omit its trailing semicolon; finishInternal appends one after
         * each.
         */
        public SVGStyleContainer addRule(String selector, String declaration) {
            Vector<String> declarations = mStyleDeclarations.computeIfAbsent(selector, k -> new Vector<>());
            declarations.add(declaration);
            return this;
        }

        public SVGStyleContainer addAnimationKeyFrame(String animationName, String selector, String declaration) {
            LinkedHashMap<String, Vector<String>> keyFrameDeclarations = mAnimationKeyframeDeclarations.computeIfAbsent(animationName, k -> new LinkedHashMap<>());
            Vector<String> declarations = keyFrameDeclarations.computeIfAbsent(selector, k -> new Vector<>());
            declarations.add(declaration);
            return this;
        }

        public SVGStyleContainer addEmptyAnimation(String animationName) {
            mAnimationKeyframeDeclarations.computeIfAbsent(animationName, k -> new LinkedHashMap<>());
            return this;
        }

        /**
         * Reuses any existing filter with the same stdDeviation and returns its id, even when the
         * caller passed a different baseId.
         */
        public String getIdForDropShadow(String baseId, int stdDeviation) {
            if (mDropShadowFilters == null) {
                mDropShadowFilters = new TreeMap<>();
            }
            String filterId;
            String filterDefinition;
            for (ZDropShadowFilter filter : mDropShadowFilters.values()) {
                if (filter.mDropShadowWidth == stdDeviation) {
                    return filter.mFilterId;
                }
            }
            // The id is the baseId, then the prefix, then the counter. baseId "chart" with
            // stdDeviation 3 yields "chartdropShadow_1"; a later call with 3 returns that id
            // again, while 5 yields "chartdropShadow_2".
            filterId = baseId + DROP_SHADOW_ID_PREFIX + ++mFilterIdSuffixCount;
            // The filter region is widened well beyond the element's bounding box so the blur is
            // not clipped. feComponentTransfer scales the blurred alpha, and feMerge draws the
            // source graphic on top of that result.
            filterDefinition = "<filter id=\"" + filterId + "\" x=\"-300%\" y=\"-300%\" width=\"600%\" height=\"600%\">\n" +
                    "    <feGaussianBlur in=\"SourceAlpha\" stdDeviation=\"" + stdDeviation + "\"/>\n" +
                    "    <feComponentTransfer>\n" +
                    "      <feFuncA type=\"linear\" slope=\"1.45\"/> <!-- slope is the opacity of the shadow -->\n" +
                    "    </feComponentTransfer>\n" +
                    "    <feMerge> \n" +
                    "      <feMergeNode/> <!-- this contains the offset blurred image -->\n" +
                    "      <feMergeNode in=\"SourceGraphic\"/> <!-- this contains the element that the filter is applied to -->\n" +
                    "    </feMerge>\n" +
                    "  </filter>";
            mDropShadowFilters.put(filterId, new ZDropShadowFilter(filterId, stdDeviation, filterDefinition));
            return filterId;
        }

        @Override
        protected void finishInternal() {
            // Output order is the plain rules, then the keyframe blocks, then the closing style
            // tag, then any filter definitions.
            mWriter.write("\n");
            for (Map.Entry<String, Vector<String>> entry : mStyleDeclarations.entrySet()) {
                mWriter.write(entry.getKey()).write(" {\n");
                for (String declaration: entry.getValue()) {
                    mWriter.write(declaration).write(";\n");
                }
                mWriter.write("}\n");
            }
            // Each animation becomes "@keyframes name {", then one block per keyframe selector,
            // then a closing brace.
            for (Map.Entry<String, LinkedHashMap<String, Vector<String>>> entry : mAnimationKeyframeDeclarations.entrySet()) {
                mWriter.write("\n@keyframes ").write(entry.getKey()).write(" {");
                for (Map.Entry<String, Vector<String>> keyFrameEntry : entry.getValue().entrySet()) {
                    mWriter.write("\n");
                    mWriter.write(keyFrameEntry.getKey()).write(" {\n");
                    for (String declaration: keyFrameEntry.getValue()) {
                        mWriter.write(declaration).write(";\n");
                    }
                    mWriter.write("}\n");
                }
                mWriter.write("}\n");
            }
            mWriter.write("\n</style>\n");
            // Filters are written as raw markup after the style element, one per line.
            if (mDropShadowFilters != null) {
                mWriter.write("\n");
                for (ZDropShadowFilter filter :mDropShadowFilters.values()) {
                    mWriter.write(filter.mFilterDefinition).write("\n");
                }
            }
        }
    }

    /**
     * Opens a text element whose x/y can be set through the anchor methods. Lines become tspan
     * children, so any attributes on the text must be set before the first line() call.
     */
    public class SVGText extends SVGAnchoredElement {
        /**
         * Guards that the start tag's ">" is written exactly once, whether by line() or by
         * finishInternal.
         */
        private boolean mStartTagClosed;

        public SVGText(SVGWriter writer) {
            super(writer);
            mWriter.write("<text");
        }

        /**
         * The returned line is not stored in mCurrent; the text element remains current until its
         * own finish().
         */
        public SVGTextLine line(String text) {
            closeStartTag();
            return new SVGTextLine(mWriter, text);
        }

        @Override
        protected void finishInternal() {
            closeStartTag();
            mWriter.write("</text>\n");
        }

        private void closeStartTag() {
            if (!mStartTagClosed) {
                mWriter.write(">");
            }
            mStartTagClosed = true;
        }
    }

    /**
     * One tspan inside an SVGText. Its attributes go between the tspan name and the ">" that its
     * finish writes.
     */
    public class SVGTextLine extends SVGElement {
        private final String mText;

        public SVGTextLine(SVGWriter writer, String text) {
            super(writer);
            mWriter.write("<tspan");
            mText = text;
        }

        /**
         * Only closes the tspan in the buffer. It does not flush, reset the buffer or clear
         * mCurrent, so the enclosing text stays open for more lines.
         */
        @Override
        public void finish() {
            finishInternal();
        }

        @Override
        protected void finishInternal() {
            // Leading and trailing whitespace is trimmed before the text is escaped.
            mWriter.write(">").write(escapeText(mText.trim())).write("</tspan>\n");
        }

    }

    /**
     * Adds x/y placement; the generic return type lets callers chain without a cast, with the type
     * inferred at the call site.
     */
    public abstract class SVGAnchoredElement extends SVGElement {

        protected SVGAnchoredElement(SVGWriter writer) {
            super(writer);
        }

        /**
         * The position is radius and angle in degrees about the origin, converted and rounded to
         * two decimals.
         */
        public <T> T anchorPolar(double radius, double angle) {
            set("x", getXFromPolar(radius, angle)).set("y", getYFromPolar(radius, angle));
            return (T) this;
        }

        public <T> T anchorScalar(double x, double y) {
            set("x", roundScalar(x)).set("y", roundScalar(y));
            return (T) this;
        }
    }

    /**
     * Collects path commands in mPathDefinition and writes them as a single d attribute at finish.
     */
    public class SVGPath extends SVGElement {
        private final StringBuilder mPathDefinition = new StringBuilder();
        private String mPathTitle;

        public SVGPath(SVGWriter writer) {
            super(writer);
            // vector-effect is already in the start tag, so it must not be set again through
            // set().
            mWriter.write("<path vector-effect=\"non-scaling-stroke\"");
        }

        public SVGPath moveTo(double x, double y) {
            mPathDefinition.append(" M ").append(roundScalar(x)).append(" ").append(roundScalar(y));
            return this;
        }

        /**
         * Appends the coordinates verbatim, allowing values that were formatted elsewhere.
         */
        public SVGPath moveTo(String x, String y) {
            mPathDefinition.append(" M ").append(x).append(" ").append(y);
            return this;
        }

        public SVGPath moveToPolar(double radius, double angle) {
            moveTo(getXFromPolar(radius, angle), getYFromPolar(radius, angle));
            return this;
        }

        public SVGPath lineTo(double x, double y) {
            mPathDefinition.append(" L ").append(roundScalar(x)).append(" ").append(roundScalar(y));
            return this;
        }

        /**
         * Appended without a leading space, unlike the other commands, so the caller supplies any
         * separator.
         */
        public SVGPath appendCommand(String command) {
            mPathDefinition.append(command);
            return this;
        }

        /**
         * The endpoint is the polar point converted and rounded like moveToPolar.
         */
        public SVGPath lineToPolar(double radius, double angle) {
            mPathDefinition
                    .append(" L ")
                    .append(getXFromPolar(radius, angle))
                    .append(" ")
                    .append(getYFromPolar(radius, angle))
            ;
            return this;
        }

        /**
         * Emits an elliptical arc with equal radii and zero rotation. The flags map to SVG's
         * large-arc and sweep flags. radius 10, angle 90, small, clockwise gives " A 10.0 10.0 0 0
         * 1 0 10"; the radius is not rounded, but the cos 90° noise in x rounds to 0.
         */
        public SVGPath arcToPolar(double radius, double angle, boolean isGreaterThan180, boolean isClockwise) {
            mPathDefinition
                    .append(" A ")
                    .append(radius)
                    .append(" ")
                    .append(radius)
                    .append(isGreaterThan180 ? " 0 1 " : " 0 0 ")
                    .append(isClockwise ? "1 " : "0 ");
            String x = getXFromPolar(radius, angle),
                    y = getYFromPolar(radius, angle);
            mPathDefinition
                    .append(x)
                    .append(" ")
                    .append(y);
            return this;
        }

        /**
         * Z closes the current subpath back to its last move point.
         */
        public SVGPath close() {
            mPathDefinition.append(" Z");
            return this;
        }

        public SVGPath title(String title) {
            mPathTitle = title;
            return this;
        }

        @Override
        protected void finishInternal() {
            mWriter.write(" d=\"").write(mPathDefinition.toString()).write("\"");
            // Unlike the other shapes, a titled path gets only a title child, with no data-title
            // attribute.
            if (mPathTitle == null) {
                mWriter.write("/>\n");
            } else {
                mWriter.write("><title>").write(escapeText(mPathTitle)).write("</title></path>");
            }
        }
    }

    /**
     * Markup for the element in progress; emptied after each finish().
     */
    protected StringBuilder mBuffer = new StringBuilder();
    protected Writer mOut;
    /**
     * Attribute keys recorded for the current element; assigned only inside assertion checks.
     */
    private TreeSet<String> mProperties;
    /**
     * The open element, or null when a new one may be started.
     */
    protected SVGElement mCurrent;

    /**
     * Leaves mOut null. finish() writes to mOut, so it must be assigned before any element is
     * finished.
     */
    protected SVGWriter() {
        assert assert_initProperties();
    }

    public boolean assert_initProperties() {
        mProperties = new TreeSet<>();
        return true;
    }

    /**
     * Returns false if the key was already recorded, and records it either way.
     */
    private boolean assert_propertyOnlyOnce(String key) {
        boolean result = !mProperties.contains(key);
        mProperties.add(key);
        return result;
    }

    /**
     * Discards the buffered markup without writing it.
     */
    public void reset() {
        mBuffer = new StringBuilder();
    }

    public SVGWriter(Writer out) {
        mOut = out;
    }

    /**
     * All writes go only to the buffer; nothing reaches mOut until finish().
     */
    private SVGWriter write(String s) {
        mBuffer.append(s);
        return this;
    }

    private SVGWriter write(double d) {
        mBuffer.append(d);
        return this;
    }

    private SVGWriter write(int i) {
        mBuffer.append(i);
        return this;
    }

    /**
     * The value is written as given, without escaping, so it must not contain a double quote.
     */
    public SVGWriter set(String key, String value) {
        write(" ").write(key).write("=\"").write(value).write("\"");
        return this;
    }

    /**
     * Writes the raw double (10 becomes "10.0"). The element classes pass roundScalar strings
     * instead.
     */
    public SVGWriter set(String key, double value) {
        write(" ").write(key).write("=\"").write(value).write("\"");
        return this;
    }

    public SVGWriter set(String key, int value) {
        write(" ").write(key).write("=\"").write(value).write("\"");
        return this;
    }

    public SVGWriter cssId(String id) {
        set("id", id);
        return this;
    }

    public SVGWriter cssClass(String cssClass) {
        set("class", cssClass);
        return this;
    }

    /**
     * Checks for an open element but does not store the result in mCurrent.
     */
    public SVGRootElement root() {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        return new SVGRootElement(this);
    }

    public SVGGroupElement group() throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        return new SVGGroupElement(this);
    }

    /**
     * Each shape factory stores the new element in mCurrent so finish() can find it and later
     * factories are blocked.
     */
    public SVGPath path() throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGPath(this);
        return (SVGPath) mCurrent;
    }

    public SVGCircle circle(double radius) throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGCircle(this, radius);
        return (SVGCircle) mCurrent;
    }

    public SVGCross cross(double centerX, double centerY, double lineLength) throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGCross(this, centerX, centerY, lineLength);
        return (SVGCross) mCurrent;
    }

    public SVGRectangle rectangle(double x, double y, double width, double height) throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGRectangle(this, x, y, width, height);
        return (SVGRectangle) mCurrent;
    }

    public SVGLine line(double startX, double startY, double endX, double endY) throws IOException {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGLine(this, startX, startY, endX, endY);
        return (SVGLine) mCurrent;
    }

    public SVGText text() {
        if (mCurrent != null) {
            throw new IllegalArgumentException("Current element not yet finished");
        }

        mCurrent = new SVGText(this);
        return (SVGText) mCurrent;
    }

    /**
     * Copies the pending buffer without clearing it.
     */
    public void appendTo(StringBuilder sb) {
        sb.append(mBuffer);
    }

    /**
     * Inserts external markup into the pending buffer at its current end.
     */
    public void append(StringBuilder sb) {
        mBuffer.append(sb);
    }

    private String getXFromPolar(double radius, double angleInDegrees) {
        return roundScalar(getRawXFromPolar(radius, angleInDegrees));
    }

    /**
     * Standard polar conversion. Since SVG's y axis points down, increasing angles turn clockwise
     * on screen.
     */
    protected double getRawXFromPolar(double radius, double angleInDegrees) {
        double angleInRadians = angleInDegrees * Math.PI / 180.0;
        return radius * Math.cos(angleInRadians);
    }

    /**
     * radius 10 at 90° gives raw x ≈ 6e-16 and y = 10; rounding turns these into "0" and "10".
     */
    private String getYFromPolar(double radius, double angleInDegrees) {
        return roundScalar(getRawYFromPolar(radius, angleInDegrees));
    }

    protected double getRawYFromPolar(double radius, double angleInDegrees) {
        double angleInRadians = angleInDegrees * Math.PI / 180.0;
        return radius * Math.sin(angleInRadians);
    }

    /**
     * Rounds to two decimals and drops a trailing ".0". 3.14159 → 314 → "3.14"; 2.0 → "2.0" → "2";
     * 2.5 stays "2.5"; -0.001 rounds to "0".
     */
    protected String roundScalar(double input) {
        String result = String.valueOf(Math.round(input * 100.0) / 100.0);
        if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Escapes only &, < and >, which is enough for element text; quotes pass through unchanged. An
     * empty string yields an empty string.
     */
    private static String escapeText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Remembers one emitted filter: its id, the stdDeviation used to look it up again, and its
     * full markup.
     */
    private static class ZDropShadowFilter {
        private final String mFilterId;
        private final int mDropShadowWidth;
        private final String mFilterDefinition;

        private ZDropShadowFilter(String filterId, int dropShadowWidth, String filterDefinition) {
            mFilterId = filterId;
            mDropShadowWidth = dropShadowWidth;
            mFilterDefinition = filterDefinition;
        }
    }
}
