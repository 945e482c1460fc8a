/*
 * Serves small PNG pieces for drawing rounded boxes with an optional outline and drop shadow:
 * quarter-circle corners and one-pixel-thick edge strips. doGet turns the last path segment, minus
 * its last four characters, into a key and looks up finished PNG bytes in a static cache shared by
 * every request. On a miss it splits the key on dashes into a RoundedBoxImage, and the image's
 * Position picks one of four renderers: inner or outer, corner or edge strip. Corner renderers
 * paint quarter pies through drawArc, edge renderers fill one-pixel rectangles, and the result is
 * encoded as PNG, cached under the key and written with its exact length.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.util.SoftRefHashtable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Vytvori obrazek se zakulacenym rohem nebo zakulacenou hranou (jen jeji cast).
 * Pozadi (je-li) vzdy pred zakulacenim.
 */
public class RoundedBoxImageServlet extends HttpServlet {

    /*
     * Globalni RefHashtable pro ukladani vyrobenych obrazku.
     */
    private static SoftRefHashtable<String, byte[]> sBufferedImages = new SoftRefHashtable<>();


    /**
     * Translucent blacks with alpha 10, 23, 36 and 51, painted as nested pies or runs from widest
     * to narrowest, so the pixel closest to the box is covered by all four layers and comes out
     * darkest, while the outermost pixel gets only alpha 10.
     */
    private static final Color SHADOW_COLOR_1 = new Color(0, 0, 0, 10);
    private static final Color SHADOW_COLOR_2 = new Color(0, 0, 0, 23);
    private static final Color SHADOW_COLOR_3 = new Color(0, 0, 0, 36);
    private static final Color SHADOW_COLOR_4 = new Color(0, 0, 0, 51);

    /**
     * Only a cache miss parses, draws and encodes; a hit writes the stored bytes straight away. A
     * key that RoundedBoxImage rejects with InvalidParameterException yields a 400 response, while
     * an image with no type is raised as IOException.
     */
    @Override
    public final void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
        String part = pRequest.getPathInfo();
        // Keeps the text after the last slash and cuts the last four characters, so /img/abc.png
        // gives abc; those four characters are not checked, so any trailing four are removed.
        String partName = part.substring(part.lastIndexOf('/') + 1, part.length() - 4);

        // A null result, whether the key was never stored or the cache no longer holds it, leads
        // to rendering the image again.
        byte[] bytes = sBufferedImages.getRefObject(partName);
        if (bytes == null) {
            // The whole key, split on dashes, is handed to RoundedBoxImage for parsing; parts[0]
            // is also quoted in the error below.
            String[] parts = partName.split("-");
            RoundedBoxImage image;
            try {
                image = new RoundedBoxImage(parts);
            } catch (RoundedBoxImage.InvalidParameterException ex) {
                pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            RoundedBoxImage.Position position = image.getImageType();
            // A constructed image can still report no position; that case ends in an IOException
            // naming parts[0] rather than a 400 response.
            if (position == null) {
                throw new IOException("Invalid image position " + parts[0] + " in " + this.getClass().getSimpleName());
            }

            BufferedImage bufferedImage;

            // Dispatch uses the Position's own flags, not the image's shadow setting: mOuter picks
            // the renderers that paint no full-image background, and mShadow picks an edge strip
            // instead of a quarter-circle corner.
            if (position.mOuter) {
                // outer
                if (position.mShadow)
                    bufferedImage = createEdgeImageOuter(position, image);
                else
                    bufferedImage = createCornerImageOuter(position, image);
            } else {
                // inner
                if (position.mShadow)
                    bufferedImage = createEdgeImage(position, image);
                else
                    bufferedImage = createCornerImage(position, image);
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // ImageIO.write returns false when no PNG writer is available; that is thrown as an
            // Error rather than reported to the client.
            if (!ImageIO.write(bufferedImage, "png", buffer))
                throw new Error("No appropriate writer for PNG found");

            buffer.flush();
            bytes = buffer.toByteArray();
            // The key has no extension, so the same name under a different four-character
            // extension gets the same cached bytes.
            sBufferedImages.putRefObject(partName, bytes);
        }

        pResponse.setContentType("image/png");
        // The length comes from the finished array, which is complete before anything is written.
        pResponse.setContentLength(bytes.length);
        OutputStream outputStream = pResponse.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
    }

    /**
     * Draws an inner corner: opaque background everywhere except a quarter disc, which is cleared
     * through a separate grayscale mask, while the outline and shadow bands drawn around it stay.
     * The side is getSize() + 1, plus 4 when the image has a shadow; size 10 gives 11 pixels, or
     * 15 with shadow.
     */
    private BufferedImage createCornerImage(RoundedBoxImage.Position pPosition, RoundedBoxImage pImage) {
        BufferedImage mainImage = new BufferedImage(
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D mainGraphics = mainImage.createGraphics();
        mainGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // pozadi celeho obrazku
        mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
        // The background is filled first so the shadow and line pies blend over it; new Color(int)
        // uses only the RGB bits and is fully opaque.
        mainGraphics.fillRect(0, 0, mainImage.getWidth(), mainImage.getHeight());

        // stinovaci elipsy (jsou-li)
        if (pImage.isShadow()) {
            // stinovaci elipsa 1
            mainGraphics.setColor(SHADOW_COLOR_1);
            // Each later shadow pie moves one pixel inward and shrinks by 2 in diameter, from
            // translation 0 with getDoubleSize() + 10 down to translation 3 with + 4, while pSize
            // drops from getSize() + 4 to + 1. Later, darker pies cover the inside of earlier
            // ones, leaving a one-pixel band of each alpha.
            drawArc(pPosition, pImage.getSize() + 4, pImage.getDoubleSize() + 10D, false, 0D, mainGraphics);

            // stinovaci elipsa 2
            mainGraphics.setColor(SHADOW_COLOR_2);
            drawArc(pPosition, pImage.getSize() + 3, pImage.getDoubleSize() + 8D, false, 1D, mainGraphics);

            // stinovaci elipsa 3
            mainGraphics.setColor(SHADOW_COLOR_3);
            drawArc(pPosition, pImage.getSize() + 2, pImage.getDoubleSize() + 6D, false, 2D, mainGraphics);

            // stinovaci elipsa 4 - tam, kde je nejvic barva
            mainGraphics.setColor(SHADOW_COLOR_4);
            drawArc(pPosition, pImage.getSize() + 1, pImage.getDoubleSize() + 4D, false, 3D, mainGraphics);
        }

        // je-li barva cary, nakresli jeji elipsu
        if (pImage.getLineColor() != -1) {
            mainGraphics.setColor(new Color(pImage.getLineColor()));
            // With a shadow, the line pie sits at translation 4, one pixel inside the fourth
            // shadow pie, and is 2 wider than the plain getDoubleSize() disc, so a mask disc
            // shifted by one pixel leaves a one-pixel outline.
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize() + 2D, false, pImage.isShadow() ? 4D : 0D, mainGraphics);
        }

        // vytvor obrazek s alpha kanalem - pocitej s odsazenim kvuli stinovaci elipse, je-li pouzita
        BufferedImage alphaImage = new BufferedImage(
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D alphaGraphics = alphaImage.createGraphics();
        alphaGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // maska: bila plocha (nepruhledne), cerna elipsa (pruhledne)
        alphaGraphics.setColor(Color.WHITE);
        // The mask's brightness becomes alpha later: white keeps a pixel opaque, black clears it,
        // and antialiased edge pixels give partial transparency.
        alphaGraphics.fillRect(0, 0, mainImage.getWidth(), mainImage.getHeight());

        // vykresli elipsu vsude kolem sebe, nebo jen v obrysu
        alphaGraphics.setColor(Color.BLACK);
        // Without an outline, the cleared disc matches the line-sized pie. With one, the disc is 2
        // smaller in diameter and shifted by one pixel through pUseCenter, so the ring of line
        // color stays opaque.
        if (pImage.getLineColor() == -1)
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize() + 2D, false, pImage.isShadow() ? 4D : 0D, alphaGraphics);
        else
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize(), true, pImage.isShadow() ? 4D : 0D, alphaGraphics);

        // projdi vsechny body alphaImage a nastav je jako alphu bodu na stejne pozici v mainImage tim, ze napred vynuluji jeho alphu, a posunu u alpha
        for (int x = 0; x < mainImage.getWidth(); x++) {
            // Copies the mask's low (blue) byte into each main pixel's alpha byte and keeps its
            // RGB; the mask is pure gray, so blue equals brightness. A main pixel 0xFF336699 under
            // mask 0xFF000000 becomes 0x00336699, and under white it stays 0xFF336699.
            for (int y = 0; y < mainImage.getHeight(); y++) {
                mainImage.setRGB(x, y, mainImage.getRGB(x, y) & 0x00FFFFFF // vynuluj alphu
                        | (alphaImage.getRGB(x, y) & 0xFF) << 24); // nastav do alphy jas masky
            }
        }

        return mainImage;
    }

    /**
     * Draws an outer corner on a transparent canvas, with the same sizes and offsets as the inner
     * corner: shadow pies, then the line pie, then a background-colored quarter disc on top.
     * Pixels outside all pies stay fully transparent without a mask pass.
     */
    private BufferedImage createCornerImageOuter(RoundedBoxImage.Position pPosition, RoundedBoxImage pImage) {
        BufferedImage mainImage = new BufferedImage(
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                pImage.getSize() + 1 + (pImage.isShadow() ? 4 : 0),
                BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D mainGraphics = mainImage.createGraphics();
        mainGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // bez vyplne pozadi => obrazek je mimo elipsu transparentni

        // stinovaci elipsy (jsou-li)
        if (pImage.isShadow()) {
            // stinovaci elipsa 1
            mainGraphics.setColor(SHADOW_COLOR_1);
            drawArc(pPosition, pImage.getSize() + 4, pImage.getDoubleSize() + 10D, false, 0D, mainGraphics);

            // stinovaci elipsa 2
            mainGraphics.setColor(SHADOW_COLOR_2);
            drawArc(pPosition, pImage.getSize() + 3, pImage.getDoubleSize() + 8D, false, 1D, mainGraphics);

            // stinovaci elipsa 3
            mainGraphics.setColor(SHADOW_COLOR_3);
            drawArc(pPosition, pImage.getSize() + 2, pImage.getDoubleSize() + 6D, false, 2D, mainGraphics);

            // stinovaci elipsa 4 - tam, kde je nejvic barva
            mainGraphics.setColor(SHADOW_COLOR_4);
            drawArc(pPosition, pImage.getSize() + 1, pImage.getDoubleSize() + 4D, false, 3D, mainGraphics);
        }

        // je-li barva cary, nakresli jeji elipsu
        if (pImage.getLineColor() != -1) {
            mainGraphics.setColor(new Color(pImage.getLineColor()));
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize() + 2D, false, pImage.isShadow() ? 4D : 0D, mainGraphics);
        }

        // Drawn last so it covers the inner part of the line and shadow pies. With an outline, the
        // shifted disc that is 2 smaller leaves a one-pixel line ring; without one, it covers the
        // full line-sized pie.
        mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
        if (pImage.getLineColor() == -1) {
            // pouze pozadi, bez cary - lehce zvetsi
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize() + 2D, false, pImage.isShadow() ? 4D : 0D, mainGraphics);
        } else {
            // je tam barva a cara
            drawArc(pPosition, pImage.getSize(), pImage.getDoubleSize(), true, pImage.isShadow() ? 4D : 0D, mainGraphics);
        }

        return mainImage;
    }

    /**
     * Draws a four-pixel shadow run one pixel thick: 1 by 4 for TOP and BOTTOM, 4 by 1 for every
     * other position. A background color other than -1 is laid down first so the shadow alpha
     * darkens it; otherwise the strip holds only translucent shadow.
     */
    private BufferedImage createEdgeImage(RoundedBoxImage.Position pPosition, RoundedBoxImage pImage) {
        BufferedImage mainImage;
        if (pPosition == RoundedBoxImage.Position.TOP || pPosition == RoundedBoxImage.Position.BOTTOM) {
            mainImage = new BufferedImage(
                    1,
                    4,
                    BufferedImage.TYPE_INT_ARGB
            );
            Graphics2D mainGraphics = mainImage.createGraphics();

            // pozadi celeho obrazku, je-li
            if (pImage.getBackgroundColor() != -1) {
                mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
                mainGraphics.fillRect(0, 0, 1, 4);
            }

            // stiny
            mainGraphics.setColor(SHADOW_COLOR_1);
            // The four runs all end on the same side. For TOP they start at y 0, 1, 2 and 3, so y
            // 3 is covered four times and y 0 once; for BOTTOM they all start at 0, so y 0 is
            // darkest.
            mainGraphics.fillRect(
                    0,
                    0,
                    1,
                    4
            );
            mainGraphics.setColor(SHADOW_COLOR_2);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOP ? 1 : 0,
                    1,
                    3
            );
            mainGraphics.setColor(SHADOW_COLOR_3);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOP ? 2 : 0,
                    1,
                    2
            );
            mainGraphics.setColor(SHADOW_COLOR_4);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOP ? 3 : 0,
                    1,
                    1
            );
        } else {
            mainImage = new BufferedImage(
                    4,
                    1,
                    BufferedImage.TYPE_INT_ARGB
            );
            Graphics2D mainGraphics = mainImage.createGraphics();

            // pozadi celeho obrazku, je-li
            if (pImage.getBackgroundColor() != -1) {
                mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
                mainGraphics.fillRect(0, 0, 4, 1);
            }

            // stiny
            mainGraphics.setColor(SHADOW_COLOR_1);
            mainGraphics.fillRect(
                    0,
                    0,
                    4,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_2);
            // Same layering along x: LEFT puts the darkest pixel at x 3, any other position at x
            // 0.
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFT ? 1 : 0,
                    0,
                    3,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_3);
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFT ? 2 : 0,
                    0,
                    2,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_4);
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFT ? 3 : 0,
                    0,
                    1,
                    1
            );
        }

        return mainImage;
    }

    /**
     * Draws a strip of length getSize() + 5, equal to the side of a shadowed corner image
     * (getSize() + 1 + 4). It holds four shadow pixels at one end and the optional background over
     * the other length - 4 pixels, vertical for TOPOUTER and BOTTOMOUTER and horizontal otherwise.
     */
    private BufferedImage createEdgeImageOuter(RoundedBoxImage.Position pPosition, RoundedBoxImage pImage) {
        BufferedImage mainImage;

        // Size 10 gives 15. For BOTTOMOUTER the background covers y 0 to 10, the outline y 10 and
        // the shadow y 11 to 14, darkest at 11. For TOPOUTER the shadow covers y 0 to 3, darkest
        // at 3, and the outline is at y 4.
        int length = pImage.getSize() + 5;
        if (pPosition == RoundedBoxImage.Position.TOPOUTER || pPosition == RoundedBoxImage.Position.BOTTOMOUTER) {
            // hrany svisle
            mainImage = new BufferedImage(
                    1,
                    length,
                    BufferedImage.TYPE_INT_ARGB
            );
            Graphics2D mainGraphics = mainImage.createGraphics();

            // stiny
            mainGraphics.setColor(SHADOW_COLOR_1);
            // For the bottom variant every run starts at length - 4 and only its length varies, so
            // the darkest pixel is next to the box content and the lightest at the far end.
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOPOUTER ? 0 : length - 4,
                    1,
                    4
            );
            mainGraphics.setColor(SHADOW_COLOR_2);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOPOUTER ? 1 : length - 4,
                    1,
                    3
            );
            mainGraphics.setColor(SHADOW_COLOR_3);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOPOUTER ? 2 : length - 4,
                    1,
                    2
            );
            mainGraphics.setColor(SHADOW_COLOR_4);
            mainGraphics.fillRect(
                    0,
                    pPosition == RoundedBoxImage.Position.TOPOUTER ? 3 : length - 4,
                    1,
                    1
            );

            // pozadi celeho obrazku, je-li
            if (pImage.getBackgroundColor() != -1) {
                // The background range does not overlap the shadow pixels, so the two never blend;
                // with no background, those pixels stay transparent.
                mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
                mainGraphics.fillRect(
                        0,
                        pPosition == RoundedBoxImage.Position.TOPOUTER ? 4 : 0,
                        1,
                        length - 4
                );
            }
            // obrysova cara, je-li nastavena
            if (pImage.getLineColor() != -1) {
                mainGraphics.setColor(new Color(pImage.getLineColor()));
                // The outline overwrites the background pixel next to the shadow, at 4 for
                // TOPOUTER or length - 5 for the bottom variant.
                mainGraphics.fillRect(
                        0,
                        pPosition == RoundedBoxImage.Position.TOPOUTER ? 4 : length - 5,
                        1,
                        1
                );
            }
        } else {
            // hrany vodorovne
            mainImage = new BufferedImage(
                    length,
                    1,
                    BufferedImage.TYPE_INT_ARGB
            );
            Graphics2D mainGraphics = mainImage.createGraphics();

            // stiny
            mainGraphics.setColor(SHADOW_COLOR_1);
            // Horizontal form of the same layout: LEFTOUTER keeps the shadow at x 0 to 3, any
            // other position at x length - 4 to length - 1.
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFTOUTER ? 0 : length - 4,
                    0,
                    4,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_2);
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFTOUTER ? 1 : length - 4,
                    0,
                    3,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_3);
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFTOUTER ? 2 : length - 4,
                    0,
                    2,
                    1
            );
            mainGraphics.setColor(SHADOW_COLOR_4);
            mainGraphics.fillRect(
                    pPosition == RoundedBoxImage.Position.LEFTOUTER ? 3 : length - 4,
                    0,
                    1,
                    1
            );

            // pozadi celeho obrazku, je-li
            if (pImage.getBackgroundColor() != -1) {
                mainGraphics.setColor(new Color(pImage.getBackgroundColor()));
                mainGraphics.fillRect(
                        pPosition == RoundedBoxImage.Position.LEFTOUTER ? 4 : 0,
                        0,
                        length - 4,
                        1
                );
            }
            // obrysova cara, je-li nastavena
            if (pImage.getLineColor() != -1) {
                mainGraphics.setColor(new Color(pImage.getLineColor()));
                // The outline pixel is at x 4 for LEFTOUTER, otherwise at length - 5; both lie
                // next to the shadow.
                mainGraphics.fillRect(
                        pPosition == RoundedBoxImage.Position.LEFTOUTER ? 4 : length - 5,
                        0,
                        1,
                        1
                );
            }
        }

        return mainImage;
    }

    /**
     * Fills a quarter-ellipse pie in a square frame of side pDoubleSize. pTranslation moves the
     * frame away from the image's left or top edge, while for right and bottom corners the frame
     * starts at -pSize - 1, so only its right or lower quarter reaches into the image. pUseCenter
     * only moves the frame one pixel right and down, since the arc type is PIE in every case.
     * Positions not listed draw nothing.
     */
    private void drawArc(RoundedBoxImage.Position pPosition, int pSize, double pDoubleSize, boolean pUseCenter, double pTranslation, Graphics2D pGraphics2D) {
        switch (pPosition) {
            case TOPLEFT:
            case TOPLEFTOUTER:
                // Start 90 with extent 90 is the upper-left quarter, as Arc2D measures angles
                // counterclockwise from three o'clock.
                pGraphics2D.fill(new Arc2D.Double(
                        pTranslation + (pUseCenter ? 1D : 0D),
                        pTranslation + (pUseCenter ? 1D : 0D),
                        pDoubleSize,
                        pDoubleSize,
                        90,
                        90,
                        Arc2D.PIE));
                break;
            case TOPRIGHT:
            case TOPRIGHTOUTER:
                // Upper-right quarter, 0 to 90. For each inner shadow ring pSize drops by 1 and
                // the diameter by 2, so the frame's left edge moves right by 1 and its right edge
                // left by 1, matching how pTranslation moves the top edge down by 1.
                pGraphics2D.fill(new Arc2D.Double(
                        -pSize - 1D + (pUseCenter ? 1D : 0D),
                        pTranslation + (pUseCenter ? 1D : 0D),
                        pDoubleSize,
                        pDoubleSize,
                        0,
                        90,
                        Arc2D.PIE));
                break;
            case BOTTOMLEFT:
            case BOTTOMLEFTOUTER:
                // Lower-left quarter, 180 to 270; here pSize sets the vertical offset and
                // pTranslation the horizontal one.
                pGraphics2D.fill(new Arc2D.Double(
                        pTranslation + (pUseCenter ? 1D : 0D),
                        -pSize - 1D + (pUseCenter ? 1D : 0D),
                        pDoubleSize,
                        pDoubleSize,
                        180,
                        90,
                        Arc2D.PIE));
                break;
            case BOTTOMRIGHT:
            case BOTTOMRIGHTOUTER:
                // Lower-right quarter, 270 to 360, with both offsets derived from pSize, so
                // pTranslation has no effect.
                pGraphics2D.fill(new Arc2D.Double(
                        -pSize - 1D + (pUseCenter ? 1D : 0D),
                        -pSize - 1D + (pUseCenter ? 1D : 0D),
                        pDoubleSize,
                        pDoubleSize,
                        270,
                        90,
                        Arc2D.PIE));
                break;
        }
    }

    /**
     * Pairs each image setting with a two-letter prefix string held in mParamPrefix.
     */
    public enum ImageParam {
        LINE_COLOR("lc"),
        BACKGROUND_COLOR("bc"),
        SHADOW("sh"),
        SIZE("si");

        public final String mParamPrefix;

        ImageParam(String pParamPrefix) {
            mParamPrefix = pParamPrefix;
        }

    }
}
