/*
 * Serves PNG images of a downward-pointing triangle, as used for a speech-bubble pin, and caches
 * the encoded bytes in a static SoftRefHashtable shared by every request. doGet derives a key from
 * the request path and looks it up. On a miss it splits the key on hyphens, builds a
 * SpeechBubblePinImage from the parts, renders it with createImage and encodes it to PNG before
 * storing it. createImage layers filled triangles and an outline through drawTriangle.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.util.SoftRefHashtable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpeechBubblePinImageServlet extends HttpServlet {
    private static SoftRefHashtable<String, byte[]> sBufferedImages =
            new SoftRefHashtable<String, byte[]>();

    private static final Color SHADOW_COLOR_1 = new Color(0x00, 0x00, 0x00, 0x0a);
    private static final Color SHADOW_COLOR_2 = new Color(0x00, 0x00, 0x00, 0x17);
    private static final Color SHADOW_COLOR_3 = new Color(0x00, 0x00, 0x00, 0x24);
    private static final Color SHADOW_COLOR_4 = new Color(0x00, 0x00, 0x00, 0x33);

    private static final double SQUARE_ROOT_OF_TWO = Math.sqrt(2d);

    public final void doGet(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        // the key is the last path segment without its four character extension
        String pathInfo = request.getPathInfo();

        // Strips everything up to the last slash and the final four characters, so "/a/b-c.png"
        // gives "b-c"; pathInfo must be non-null and long enough, or substring throws.
        String key =
                pathInfo.substring(pathInfo.lastIndexOf('/') + 1, pathInfo.length() - 4);

        byte[] lImageBytes = sBufferedImages.getRefObject(key);

        if (lImageBytes == null) {
            // create the image if we couldn't find a cached copy
            String[] lKeys = key.split("-");
            BufferedImage lImage = createImage(new SpeechBubblePinImage(lKeys));

            ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();

            // ImageIO.write returns false rather than throwing when no PNG writer is registered,
            // so that case is turned into an Error here.
            if (!ImageIO.write(lImage, "png", lOutputStream))
                throw new Error("No appropriate writer for PNG found");

            lOutputStream.flush();
            lImageBytes = lOutputStream.toByteArray();
            // Two concurrent misses on the same key each render the image and each store it.
            sBufferedImages.putRefObject(key, lImageBytes);
        }

        response.setContentType("image/png");
        OutputStream lOutput = response.getOutputStream();
        lOutput.write(lImageBytes);
        lOutput.flush();
    }

    private BufferedImage createImage(SpeechBubblePinImage map) {
        // 8√2 ≈ 11.31 rounds to 11 and 4√2 ≈ 5.66 rounds to 6, so a size of 20 yields a 32 by 27
        // canvas.
        int lShadowWidth = (int)Math.round(8d * SQUARE_ROOT_OF_TWO);
        int lShadowHeight = (int)Math.round(4d * SQUARE_ROOT_OF_TWO);
        BufferedImage lImage =
            new BufferedImage(map.getSize() + 1 + lShadowWidth,
                map.getSize() + 1 + lShadowHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = lImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // -1 means no color
        if (!map.isShadow() && map.getBackgroundColor() != -1) {
            // Without a shadow the background is filled here at plain size; with a shadow it is
            // painted after the shadow layers instead.
            g.setColor(new Color(map.getBackgroundColor()));
            drawTriangle(g, 0d, map.getSize(), map.getSize(), true);
        }
        if (map.isShadow()) {
            // Four enlarged triangles, each shifted up by a further √2 and darker, overlap so the
            // shade deepens toward the top.
            g.setColor(SHADOW_COLOR_1);
            drawTriangle(g, 0d, map.getSize() + lShadowWidth, map.getSize() + lShadowHeight,
                true);
            g.setColor(SHADOW_COLOR_2);
            drawTriangle(g, -SQUARE_ROOT_OF_TWO, map.getSize() + lShadowWidth, map.getSize() +
                lShadowHeight, true);
            g.setColor(SHADOW_COLOR_3);
            drawTriangle(g, -2d * SQUARE_ROOT_OF_TWO, map.getSize() + lShadowWidth,
                map.getSize() + lShadowHeight, true);
            g.setColor(SHADOW_COLOR_4);
            drawTriangle(g, -3d * SQUARE_ROOT_OF_TWO, map.getSize() + lShadowWidth,
                map.getSize() + lShadowHeight, true);
            if (map.getBackgroundColor() != -1) {
                // Drawn last at -4√2, the background covers most of the shadow and leaves only the
                // lower band visible.
                g.setColor(new Color(map.getBackgroundColor()));
                drawTriangle(g, -4d * SQUARE_ROOT_OF_TWO, map.getSize() + lShadowWidth,
                    map.getSize() + lShadowHeight, true);
            }
        }
        if (map.getLineColor() != -1) {
            g.setColor(new Color(map.getLineColor()));
            // The outline is unshifted and drawn over everything else.
            drawTriangle(g, 0d, map.getSize(), map.getSize(), false);
        }
        g.dispose();
        return lImage;
    }

    private void drawTriangle(Graphics2D g, double aYOffset, int aWidth, int aHeight,
        boolean aFill) {
        Path2D.Double lPath = new Path2D.Double();
        // Vertices are (0,y), ((w-1)/2, y+h) and (w,y); for w=h=20, y=0 this gives (0,0),
        // (9.5,20), (20,0). An unfilled path stays open, so only the two slanted sides are
        // stroked.
        lPath.moveTo(0d, aYOffset);
        lPath.lineTo(0.5d * (aWidth - 1), aYOffset + aHeight);
        lPath.lineTo(aWidth, aYOffset);
        if (aFill) {
            lPath.closePath();
            g.fill(lPath);
        } else {
            g.draw(lPath);
        }
    }
}
