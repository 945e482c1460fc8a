/*
 * Parses and builds the dash-separated names that describe one rendered box piece, such as
 * "topleft-si5-bcffffff-sh". The static getFileName overloads build such a name, plus ".png", from
 * a position and an optional size, colours and shadow flag. The constructor takes that name, split
 * on dashes, and turns it back into a position, a size, two colours read as hexadecimal and a
 * shadow flag. The servlet's renderers then read these through the getters. Values that are not
 * given stay at -1 or false, and the renderers test for -1 to leave out a background or a line.
 */
package com.mitevik.lib.servlet;

/**
 * Representa textovou informaci o vykreslovanem obrazku.
 *
 */
public class RoundedBoxImage {

    /**
     * Vyjmenovani typu obrazku - hrany a rohy, vnitrni nebo vnejsi.
     *
     */
    public enum Position {
        // hrany
        TOP(true, false),
        LEFT(true, false),
        RIGHT(true, false),
        BOTTOM(true, false),
        // rohy
        TOPLEFT(false, false),
        TOPRIGHT(false, false),
        BOTTOMLEFT(false, false),
        BOTTOMRIGHT(false, false),
        // vnejsi hrany
        TOPOUTER(true, true),
        LEFTOUTER(true, true),
        RIGHTOUTER(true, true),
        BOTTOMOUTER(true, true),
        // vnejsi rohy
        TOPLEFTOUTER(false, true),
        TOPRIGHTOUTER(false, true),
        BOTTOMLEFTOUTER(false, true),
        BOTTOMRIGHTOUTER(false, true);

        /**
         * True for the eight edge constants and false for the eight corners; the servlet uses it
         * to pick a strip renderer instead of an arc renderer.
         */
        public final boolean mShadow;
        /**
         * True for the eight constants ending in OUTER, which the servlet draws with the outer
         * variants of its renderers.
         */
        public final boolean mOuter;

        Position(boolean pShadow, boolean pOuter) {
            this.mShadow = pShadow;
            this.mOuter = pOuter;
        }
    }

    private Position mPosition;
    /**
     * -1 marks each numeric value as not given; the getters return it unchanged and the renderers
     * compare against it.
     */
    private int mSize = -1;
    private int mBackgroundColor = -1;
    private int mLineColor = -1;
    private boolean mShadow;
    /**
     * Twice mSize, used by the renderers as the arc diameter; it stays 0.0 when no size was given.
     */
    private double mDoubleSize;

    public RoundedBoxImage(String[] pPartName) throws InvalidParameterException {
        try {
            boolean firstItemSkipped = false;
            for (String item : pPartName) {
                if (!firstItemSkipped) {
                    // The first item is always the position, whatever its text; the later items
                    // are recognised only by their prefix.
                    mPosition = Position.valueOf(item.toUpperCase());

                    firstItemSkipped = true;
                } else if (item.startsWith(RoundedBoxImageServlet.ImageParam.SIZE.mParamPrefix)) {
                    mSize = Integer.parseInt(item.substring(RoundedBoxImageServlet.ImageParam.SIZE.mParamPrefix.length()));
                } else if (item.startsWith(RoundedBoxImageServlet.ImageParam.BACKGROUND_COLOR.mParamPrefix)) {
                    String backColor = item.substring(RoundedBoxImageServlet.ImageParam.BACKGROUND_COLOR.mParamPrefix.length());
                    // The six-X placeholder that the short getFileName overloads write means no
                    // colour, so the field keeps -1.
                    if (!"XXXXXX".equals(backColor)) {
                        mBackgroundColor = Integer.parseInt(backColor, 16);
                    }
                } else if (item.startsWith(RoundedBoxImageServlet.ImageParam.LINE_COLOR.mParamPrefix)) {
                    String lineColor = item.substring(RoundedBoxImageServlet.ImageParam.LINE_COLOR.mParamPrefix.length());
                    if (!"XXXXXX".equals(lineColor)) {
                        mLineColor = Integer.parseInt(lineColor, 16);
                    }
                } else if (item.startsWith(RoundedBoxImageServlet.ImageParam.SHADOW.mParamPrefix)) {
                    // Only the prefix is checked and any text after it is ignored; items that
                    // match no prefix are skipped without error.
                    mShadow = true;
                }
            }

            if (mSize > -1)
                mDoubleSize = 2 * mSize;
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown position, and parseInt's
            // NumberFormatException is a subclass of it, so both failures end up here.
            throw new InvalidParameterException(e);
        }
    }

    /**
     * Vytvori <code>String</code> definujici parametry obrazku
     */
    public static String getFileName(Position pPosition) {
        // Example: TOP gives "top-bcXXXXXX-sh.png", whose placeholder colour parses back as no
        // background.
        return getFileName(pPosition, -1, "XXXXXX", null, true);
    }

    /**
     * Vytvori <code>String</code> definujici parametry obrazku
     */
    public static String getFileName(Position pPosition, String pBackgroundColor) {
        return getFileName(pPosition, -1, pBackgroundColor, null, true);
    }

    /**
     * Vytvori <code>String</code> definujici parametry obrazku
     */
    public static String getFileName(Position pPosition, int pSize, String pBackgroundColor, boolean pShadow) {
        return getFileName(pPosition, pSize, pBackgroundColor, null, pShadow);
    }

    /**
     * Vytvori <code>String</code> definujici parametry obrazku
     */
    public static String getFileName(Position pPosition, int pSize, String pBackgroundColor, String pLineColor, boolean pShadow) {
        // Example: (TOPLEFT, 5, "ffffff", null, true) yields "topleft-si5-bcffffff-sh.png". Colour
        // strings are appended as given, so they must be hex digits or the placeholder for the
        // constructor to accept them.
        StringBuilder builder = new StringBuilder();

        builder.append(pPosition.toString().toLowerCase());
        if (pSize > -1) {
            builder.append('-');
            builder.append(RoundedBoxImageServlet.ImageParam.SIZE.mParamPrefix).append(pSize);
        }

        if (pBackgroundColor != null) {
            // The position name is already in the builder, so each later part gets a dash in front
            // of it.
            if (builder.length() > 0) {
                builder.append('-');
            }

            builder.append(RoundedBoxImageServlet.ImageParam.BACKGROUND_COLOR.mParamPrefix).append(pBackgroundColor);
        }

        if (pLineColor != null) {
            if (builder.length() > 0) {
                builder.append('-');
            }

            builder.append(RoundedBoxImageServlet.ImageParam.LINE_COLOR.mParamPrefix).append(pLineColor);

        }

        if (pShadow) {
            if (builder.length() > 0) {
                builder.append('-');
            }

            builder.append(RoundedBoxImageServlet.ImageParam.SHADOW.mParamPrefix);
        }
        builder.append(".png");

        return builder.toString();
    }

    public Position getImageType() {
        return mPosition;
    }

    public int getSize() {
        return mSize;
    }

    public double getDoubleSize() {
        return mDoubleSize;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public boolean isShadow() {
        return mShadow;
    }

    /**
     * Wraps the parse failure from the constructor; the servlet answers it with 400 Bad Request.
     */
    public static class InvalidParameterException extends Exception {
        public InvalidParameterException(Throwable pCause) {
            super(pCause);
        }
    }
}
