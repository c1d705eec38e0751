package midlet.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Draws directional arrows and diamond shapes in the Boebot's display.</p>
 *
 * <p>Shapes are filled with the fill color (when it is not negative) and
 * outlined with the outline color (when it is not negative).</p>
 */
public final class ArrowPainter {

    /**
     * fillColor and outlineColor start at 0, so a new painter fills and outlines in black until
     * the setters are called. A negative color skips that part.
     */
    private Graphics g;
    private int fillColor;
    private int outlineColor;

    public ArrowPainter(final Graphics g) {
        this.g = g;
    }

    /** <p>Returns the largest system font size (large, medium, small) whose
     * rendering of the given text fits the given bounds; the small font is
     * returned when none fits.</p>
     *
     * @param text Paintable text that will be drawn on the string
     * @param face Any of Font.FACE_*
     * @param style Any of Font.STYLE_*
     * @param width Target writable width for the label or 0 for unlimited
     * @param height Target writable height for the label or 0 for unlimited
     * @return A new font that best fits the string target size
     */
    public final static Font fitFont(final String text,
                                     final int face, final int style,
                                     final int width, final int height) {
        // Attempt to get a large font
        Font font = Font.getFont(face, style, Font.SIZE_LARGE);

        // if the large one does not fit, try medium
        if ((width > 0 && font.stringWidth(text) > width) ||
            (height > 0 && font.getHeight() > height)) {
            font = Font.getFont(face, style, Font.SIZE_MEDIUM);
        }
        // if the medium one does not fit either, use small
        if ((width > 0 && font.stringWidth(text) > width) ||
            (height > 0 && font.getHeight() > height)) {
            font = Font.getFont(face, style, Font.SIZE_SMALL);
        }

        return font;
    } // fitFont



    /**<p>Draws an outline for any shape (figure) just by joining the pair of
     * coordinates with lines in the given order and closing the polygon
     * back to the first point.</p>
     *
     * @param coords Pairs of coordinates of the polygon's vertices
     */
    private void drawOutline(final int[] coords) {
        // Expects an even-length array with at least one point. Each loop step joins point (i-3,
        // i-2) to (i-1, i). For 7 points (14 ints) this draws 6 segments, and the closing line
        // makes the seventh.
        final int max = coords.length;

        if (this.outlineColor >= 0) {
            g.setColor(this.outlineColor);
            // Draw the intermediate connections
            for (int i = 3; i < max; i += 2) {
                g.drawLine(coords[i - 3], coords[i - 2],
                           coords[i - 1], coords[i]);
            }
            // Draw the "closure"
            g.drawLine(coords[max - 2], coords[max - 1],
                       coords[0], coords[1]);
        }
    } // drawOutline

    /** Draws an arrow starting at (x, y) whose head points towards
     * increasing x
     *
     * @param x start X
     * @param y center Y
     * @param bodyHeight
     * @param bodyWidth
     * @param headHeight
     * @param headWidth
     */
    public final void drawRightArrow(final int x, final int y,
                                  final int bodyHeight, final int bodyWidth,
                                  final int headHeight,  final int headWidth) {
        // The body height is split so odd sizes still add up: bodyHeight 5 gives northBody 2 and
        // southBody 3, putting the body edges at y - 3 and y + 2. The head is split the same way
        // around y.
        final int northBody = bodyHeight / 2;
        final int southBody = bodyHeight - northBody;
        final int westHead = headHeight / 2;
        final int[] corners = {
            x,                  y - southBody,  // Body origin
            x + bodyWidth,      y - southBody,
            x + bodyWidth,      y - (headHeight - westHead),
            x + bodyWidth + headWidth, y,       // Point
            x + bodyWidth,      y + westHead,
            x + bodyWidth,      y + northBody,
            x,                  y + northBody,
        };

        // corners[0..1] is the body's top-left. The triangle uses points 2, 3 and 4, which are the
        // ends of the head's base and its tip.
        if (this.fillColor >= 0) {
            g.setColor(this.fillColor);
            g.fillRect(corners[0], corners[1], bodyWidth, bodyHeight);
            g.fillTriangle(corners[4], corners[5], corners[6], corners[7],
                           corners[8], corners[9]);
        }
        drawOutline(corners);
    } // drawRightArrow

    /**
     * Draws an arrow starting at (x, y) whose head points towards
     * decreasing x.
     * @see #drawRightArrow
     * @param x start X
     * @param y center Y
     * @param bodyWidth
     * @param bodyHeight
     * @param headWidth
     * @param headHeight
     */
    public final void drawLeftArrow(final int x, final int y,
                                    final int bodyHeight, final int bodyWidth,
                                    final int headHeight, final int headWidth) {
        final int northBody = bodyHeight / 2;
        final int southBody = bodyHeight - northBody;
        final int eastHead = headHeight / 2;
        final int[] corners = {
            x,                  y - southBody,  // Body origin
            x - bodyWidth,      y - southBody,
            x - bodyWidth,      y - (headHeight - eastHead),
            x - bodyWidth - headWidth,  y,      // Pointing
            x - bodyWidth,      y + eastHead,
            x - bodyWidth,      y + northBody,
            x,                  y + northBody,
        };

        if (this.fillColor >= 0) {
            g.setColor(this.fillColor);
            // The body extends towards decreasing x, so its top-left is point 1 (corners[2],
            // corners[3]) rather than the origin.
            g.fillRect(corners[2], corners[3], bodyWidth, bodyHeight);
            g.fillTriangle(corners[4], corners[5], corners[6], corners[7],
                           corners[8], corners[9]);
        }

        drawOutline(corners);
    } // drawLeftArrow

    /**
     * Draws an arrow starting at (x, y) whose head points towards
     * decreasing y.
     * @see #drawRightArrow
     * @param x center X
     * @param y start Y
     * @param bodyWidth
     * @param bodyHeight
     * @param headWidth
     * @param headHeight
     */
    public final void drawUpArrow(final int x, final int y,
                                    final int bodyHeight, final int bodyWidth,
                                    final int headHeight, final int headWidth) {
        // Axes are swapped: bodyHeight and headHeight are measured along x, and bodyWidth and
        // headWidth along y. The tip lies at y - bodyWidth - headWidth.
        final int northBody = bodyHeight / 2;
        final int southBody = bodyHeight - northBody;
        final int westHead = headHeight / 2;
        final int[] corners = {
            x - southBody,      y,              // Body origin
            x - southBody,      y - bodyWidth,
            x - (headHeight - westHead),  y - bodyWidth,
            x,                  y - bodyWidth - headWidth,  // Pointing
            x + westHead,       y - bodyWidth,
            x + northBody,      y - bodyWidth,
            x + northBody,      y,
        };

        if (this.fillColor >= 0) {
            g.setColor(this.fillColor);
            // Point 1 is the body's top-left, and the rectangle is bodyHeight wide and bodyWidth
            // tall.
            g.fillRect(corners[2], corners[3], bodyHeight, bodyWidth);
            g.fillTriangle(corners[4], corners[5], corners[6], corners[7],
                           corners[8], corners[9]);
        }

        drawOutline(corners);
    } // drawUpArrow

    /**
     * Draws an arrow starting at (x, y) whose head points towards
     * increasing y.
     * @see #drawRightArrow
     * @param x center X
     * @param y start Y
     * @param bodyWidth
     * @param bodyHeight
     * @param headWidth
     * @param headHeight
     */
    public final void drawDownArrow(final int x, final int y,
                                     final int bodyHeight, final int bodyWidth,
                                     final int headHeight, final int headWidth) {
        // Mirror of drawUpArrow along y: the tip lies at y + bodyWidth + headWidth, so the
        // origin point is the body's top-left.
        final int northBody = bodyHeight / 2;
        final int southBody = bodyHeight - northBody;
        final int westHead = headHeight / 2;
        final int[] corners = {
            x - southBody,      y,              // Body origin
            x - southBody,      y + bodyWidth,
            x - (headHeight - westHead),  y + bodyWidth,
            x,                  y + bodyWidth + headWidth,  // Pointing
            x + westHead,       y + bodyWidth,
            x + northBody,      y + bodyWidth,
            x + northBody,      y,
        };

        if (this.fillColor >= 0) {
            g.setColor(this.fillColor);
            g.fillRect(corners[0], corners[1], bodyHeight, bodyWidth);
            g.fillTriangle(corners[4], corners[5], corners[6], corners[7],
                           corners[8], corners[9]);
        }

        drawOutline(corners);
    } // drawDownArrow


    /**
     * <p>Draws a filled diamond-like octagon centered at (x, y).</p>
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void drawDiamond(final int x, final int y,
                                  final int width, final int height) {
        // width is the overall extent of the octagon and height the thickness of its two bands.
        // The corner triangles fan from the centre to fill the slanted edges. With width 27 and
        // height 11 the vertical band spans x - 6 to x + 5 and the horizontal one x - 14 to x +
        // 13.
        final int horizontal = height / 2;
        final int northEast = height - horizontal;

        final int vertical = width / 2;
        final int verticalRest = width - vertical;

        final int[] corners = {
            x - northEast,      y - verticalRest,
            x + horizontal,     y - verticalRest,
            x + vertical,       y - northEast,
            x + vertical,       y + horizontal,
            x + horizontal,     y + vertical,
            x - northEast,      y + vertical,
            x - verticalRest,   y + horizontal,
            x - verticalRest,   y - northEast,
        };

        if (this.fillColor >= 0) {
            // corners[0..1] is the top-left of the vertical band and corners[14..15] that of the
            // horizontal band.
            g.setColor(this.fillColor);

            // Vertical band
            g.fillRect(corners[0], corners[1], height, width);
            // Horizontal band
            g.fillRect(corners[14], corners[15], width, height);
            // Corner triangles
            g.fillTriangle(x, y, corners[2], corners[3],
                           corners[4], corners[5]);
            g.fillTriangle(x, y, corners[6], corners[7],
                           corners[8], corners[9]);
            g.fillTriangle(x, y, corners[10], corners[11],
                           corners[12], corners[13]);
            g.fillTriangle(x, y, corners[14], corners[15],
                           corners[0], corners[1]);
        } // if
        drawOutline(corners);
    } // drawDiamond

    public final void setFillColor(final int color) {
        this.fillColor = color;
    }

    public final void setOutlineColor(final int color) {
        this.outlineColor = color;
    }
}
