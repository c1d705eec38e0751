package midlet.graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the status screen of the BoeBot: the background with the
 * thermometer icon, the status label, the lights indicator and the
 * navigation buttons.
 */
public final class StatusPanel {
    
    /** Bitwise OR-able flag that tells this widget that some settings have
     * changed and that it should redraw a subset or all of its parts */
    private int dirty;

    private int selected = BTN_OK;
    /** The status bar label to be shown */
    private String label = "";

    // -------------------------------------------
    // Screen sizes
    // -------------------------------------------
    /** Screen usable width */
    private int width;
    /** Screen usable height */
    private int height;
    /** Height of header panel */
    private int headHeight;

    /** Height of footer panel */
    private int footerHeight;

    /** A unit of movement derived from the header height */        
    private int miniStep;

    /** Step unit used to size the navigation buttons, in pixels */
    private int stepSize;

    // -------------------------------------------
    // Layout
    // -------------------------------------------
    private Font boldFont, italicFont;

    private int barWidth, thermometerAreaWidth;
    private int lightsWidth;

    // -------------------------------------------
    // Button
    // -------------------------------------------
    private static final int BTN_HASH = 0;
    private static final int BTN_RIGHT = 1;
    private static final int BTN_LEFT = 2;
    private static final int BTN_UP = 3;
    private static final int BTN_DOWN = 4;
    /**
     * BTN_OK shares index 0 with BTN_HASH, and both name the centre button.
     */
    private static final int BTN_OK = BTN_HASH;

    // Button colors, the selected one highlighted
    private int[] buttonColors = new int[5];

    // -------------------------------------------
    // Images
    // -------------------------------------------
    private Image modeHeadImage;

    private Image thermometerImage;
    private Image lightsOnImage;
    private Image lightsOffImage;

    private boolean lightsOn = false;

    // Position of the thermometer icon
    private int iconX;
    private int iconY;
    
    // DRAWING FLAGS
    // =============================================
    private static final int FLAG_LABEL = 0x01;
    private static final int FLAG_BUTTONS = 0x02;
    /**
     * dirty == -1 sets every bit, including the background, which has no flag of its own.
     */
    private static final int FLAG_LIGHTS = 0x40;

    public StatusPanel() {
        thermometerImage = ImageLoader.loadImage("/termometro.png");
        lightsOnImage = ImageLoader.loadImage("/lights-on.png");
        lightsOffImage = ImageLoader.loadImage("/lights-off.png");

        modeHeadImage = ImageLoader.loadImage("/mode-head.png");
        ImageLoader.loadImage("/mode-base.png");
        ImageLoader.loadImage("/mode-send.png");
        ImageLoader.loadImage("/mode-learn.png");
    } // constructor

    // GRAPHICS ======================================
    public final synchronized void layout(final Canvas canvas) {
        // Mark everything as needing to be drawn
        this.dirty = -1;

        italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC,
                                  Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                Font.SIZE_SMALL);
        
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        // ImageLoader returns null for an image it cannot read, and these lines dereference the
        // images, so layout throws if any is missing. layout must run before paint, which needs
        // the fonts and sizes set here.
        this.headHeight = modeHeadImage.getHeight();
        this.footerHeight = lightsOnImage.getHeight() - 4;

        // Leaves room beside the icon for a reading as wide as "40 C".
        thermometerAreaWidth = thermometerImage.getWidth() +
                               italicFont.stringWidth("40 C") + 2;
        lightsWidth = lightsOnImage.getWidth() + 2;
        barWidth = width - thermometerAreaWidth - lightsWidth;

        // Divide into twelfths, rounded down to an even number
        this.stepSize = (height - this.footerHeight - this.headHeight +
                         11) / 12 & ~1;
        // As with stepSize above, '/' binds tighter than '&': the value is rounded up to twelfths,
        // then cleared to even. 250 px available gives 261 / 12 = 21, then 20. A 30 px head gives
        // 41 / 12 = 3, then 2.
        this.miniStep = (headHeight + 11) / 12 & ~1;

        System.out.println("screen " + width + "x" + height +
                           " mini-step " + this.miniStep);
    } // layout

    private void resetButtonColors() {
        for (int i = 0; i < 5; i++) {
            this.buttonColors[i] = 0x9E9E9E;
        }
        this.buttonColors[this.selected] = 0xC00202;
    }

    private void drawBackground(final Graphics g) {
        // Only drawn when everything is marked dirty (after layout)
        if (dirty != -1) {
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        iconX= 1;
        iconY= 2;
        g.drawImage(thermometerImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
    } // drawBackground

    private void drawButtons(final Graphics g) {
        if ((dirty & FLAG_BUTTONS) != 0) {
            dirty &= ~FLAG_BUTTONS;
            this.resetButtonColors();
        } else {
            return;
        }

        final int midX = width / 2;
        final int midY = (height - this.headHeight + this.footerHeight) / 2;

        final int s = this.stepSize;

        final int frameSize = 2 * s + 7;
        final int fillSize = 2 * s + 1;

        // Just use an instance for everything
        final ArrowPainter ap = new ArrowPainter(g);
        ap.setOutlineColor(0x000000);
        ap.setFillColor(0xffffff);
        // The center frame
        ap.drawDiamond(midX, midY, frameSize, s + 1);

        // The center main button
        ap.setFillColor(this.buttonColors[BTN_OK]);
        ap.setOutlineColor(this.buttonColors[BTN_OK]);
        // Smaller than the frame: with s = 10 the frame is 27 long with 11 px bands and this fill
        // 21 long with 9 px bands. That leaves a 1 px border along the bands and 3 px at their
        // ends.
        ap.drawDiamond(midX, midY, fillSize, s - 1);

        // Left arrow
        ap.setOutlineColor(0x000000);
        ap.setFillColor(this.buttonColors[BTN_LEFT]);
        ap.drawLeftArrow(midX - 2 * s, midY, 2 * s + 1, 3 * s, 4 * s + 1, s);

        // Right arrow
        ap.setFillColor(this.buttonColors[BTN_RIGHT]);
        ap.drawRightArrow(midX + 2 * s - 1, midY, 2 * s + 1, 3 * s, 4 * s + 1, s);

        // Up arrow
        ap.setFillColor(this.buttonColors[BTN_UP]);
        ap.drawUpArrow(midX, midY - 2 * s, 2 * s + 1, 3 * s, 4 * s + 1, s);

        // Down arrow
        ap.setFillColor(this.buttonColors[BTN_DOWN]);
        ap.drawDownArrow(midX, midY + 2 * s - 1, 2 * s + 1, 3 * s, 4 * s + 1, s);
    } // drawButtons

    private void drawLabel(final Graphics g) {
        boolean update = (dirty & FLAG_LABEL) != 0;
        if (update) {
            dirty &= ~FLAG_LABEL;
        } else {
            return;
        }

        
        final int h = boldFont.getHeight();
        // With a 14 px font on a 320 px screen, vcenter is 307 and the cleared strip runs from 293
        // to 307, 36 px wide from the left edge.
        final int vcenter = height - 6 - h / 2;

        // Clear the label area
        g.setColor(0xffffff);
        g.fillRect(0, vcenter - h, 36, h);

        if (this.label.length() > 0) {
            // Draw the label text
            g.setColor(0xff0000);
            g.setFont(boldFont);
            g.drawString(this.label, 3, vcenter, Graphics.BOTTOM | Graphics.LEFT);
        }
    } // drawLabel

    private void drawLights(final Graphics g) {
        boolean dirt = (dirty & FLAG_LIGHTS) != 0;
        if (!dirt) {
            return;
        } else {
            dirty &= ~FLAG_LIGHTS;
        }

        if (lightsOn) {
            g.drawImage(this.lightsOnImage, width, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(this.lightsOffImage, width, 0, Graphics.TOP | Graphics.RIGHT);
        }
    } // drawLights

    public final synchronized void paint(final Graphics g) {        
        // drawBackground must come first: it only runs while dirty is exactly -1, and each later
        // step clears its own bit.
        this.drawBackground(g);
        this.drawLabel(g);
        this.drawLights(g);
        this.drawButtons(g);
    } // paint

    public final synchronized void setLabel(final String text) {
        // Compared by reference, so a different String object with the same text still marks the
        // label for redraw.
        if (this.label != text)  {
            this.label = text;
            this.dirty |= FLAG_LABEL;
        }
    }

    /**
     * where indexes buttonColors, so it must be 0 to 4; any other value throws on the next button
     * repaint.
     */
    public final synchronized void setSelected(final int where) {
        if (this.selected != where) {
            this.selected = where;
            this.dirty |= FLAG_BUTTONS;
        }
    }
}
