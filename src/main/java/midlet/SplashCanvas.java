package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.config.ConfigStore;
import midlet.graphics.ArrowPainter;
import midlet.graphics.ImageLoader;

/**
 * The splash screen displayed before any other screen.
 */
public final class SplashCanvas extends Canvas {
    /** The logo image. */
    private Image logoImage;

    /** The intro image. */
    private Image introImage;

    /** The string used to display the version of the application. */
    private String versionText;

    /** The application's name. */
    private String appName;

    /** The height of the 'introImage'. */
    private int introHeight;

    /** The height of the 'logoImage'. */
    private int logoHeight;

    /** The width of the 'logoImage'. */
    private int logoWidth;

    /** The width available for display. */
    private int canvasWidth;

    /** The height available for display. */
    private int canvasHeight;

    /** The font used to render the title BoeBot. */
    private Font bannerFont;

    /** The font used to render the copyright, version and name texts. */
    private Font smallFont;

    /** The height of the 'bannerFont'. */
    private int bannerHeight;

    /** The height of the 'smallFont'. */
    private int smallFontHeight;

    /** The width of the copyright text in the 'smallFont'. */
    private int copyrightWidth;

    /** Whether to show the banner composed of text (BoeBot). */
    private boolean showBanner;

    /** Whether to show the logo. */
    private boolean showLogo;

    /** Whether to show the copyright text. */
    private boolean showCopyright;

    /** Usable y position. */
    private int contentY;

    /**
     * Creates the splash screen.
     *
     * @param name The application's name.
     * @param version The application's version.
     */
    public SplashCanvas(final String name, final String version) {
        // Maximize the canvas unless running on Nokia 6600 or Sony P910.
        if (!ConfigStore.isNokia6600 && !ConfigStore.isSonyP910) {
            // The Sony P910 is switched to full screen in paint() instead, because it reports the
            // new size only after the first paint.
            this.setFullScreenMode(true);
        }

        // Set application name.
        appName = name;

        // Set version text and load image.
        versionText = "Ver" + version;

        // Both images are loaded once here and their sizes cached below, so layout() and paint()
        // never query the images again.
        logoImage = ImageLoader.loadImage("/robotech-logo.png");
        introImage = ImageLoader.loadImage("/robot-intro.png");

        introHeight = introImage.getHeight();
        logoHeight = logoImage.getHeight();

        logoWidth = logoImage.getWidth();
    }

    /** {@inheritDoc} */
    protected final void showNotify() {
        // Perform the layout so we know the sizes of everything...
        layout();
        this.repaint();
    }

    /** {@inheritDoc} */
    protected final void hideNotify() {
        // The fonts exist only while the canvas is shown. layout() recreates them, so showNotify()
        // must run layout() before repaint().
        smallFont = null;
        bannerFont = null;
    }

    /** {@inheritDoc} */
    protected final void sizeChanged(final int w, final int h) {
        layout();
        this.repaint();
    }

    /**
     * Performs the layout of the display.
     */
    private void layout() {
        // Sizes are read again on every layout because sizeChanged() and the P910 path may report
        // new dimensions.
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();

        // Derive font sizes from canvas width.
        bannerFont = ArrowPainter.fitFont("BoeBot", Font.FACE_SYSTEM,
                Font.STYLE_BOLD, canvasWidth, 0);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // Get font heights for layouting of texts.
        bannerHeight = bannerFont.getHeight();
        smallFontHeight = smallFont.getHeight();

        copyrightWidth = smallFont.stringWidth("Copyright 2009");

        // Determine vertical position from element heights.
        contentY = canvasHeight - introHeight;

        showBanner = false;
        if (contentY >= 4 + bannerHeight) {
            // Show banner if available space is 4 pixels more than banner.
            contentY -= 4 + bannerHeight;
            showBanner = true;
        }

        showLogo = false;
        showCopyright = false;
        if (contentY >= 4 + logoHeight) {
            // Show logo if available space is 4 pixels more than logo.
            contentY -= 4 + logoHeight;
            showLogo = true;
            showCopyright = true;
        } else if (contentY >= 4 + smallFontHeight) {
            // Show copyright if available space can render it.
            contentY -= 4 + smallFontHeight;
            showCopyright = true;
        }

        // Halving the leftover centres the stack vertically. With 42 left over, the intro image
        // starts at y 21 and 21 px remain below.
        contentY /= 2;

        // Intentionally do *NOT* call repaint() as we might not be visible
        // yet and no-op anyway. Client must call if necessary.
    }

    /** {@inheritDoc} */
    public final void paint(final Graphics g) {
        // On Sony P910 the resize notification is received after the first
        // paint, so full-screen mode and layout are applied here.
        if (!ConfigStore.isNokia6600) {
            // This re-layouts on every paint on the P910, not only the first.
            if (ConfigStore.isSonyP910) {
                this.setFullScreenMode(true);
                // Force a re-layout.
                layout();
            }
        }

        // Fill white background.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Display the intro image.
        g.setColor(0x000000);

        int centerX = canvasWidth / 2;
        int y = contentY;
        g.drawImage(introImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += introHeight + 4;

        if (showBanner) {
            // Display the banner text.
            g.setFont(bannerFont);
            g.drawString("BoeBot", centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += bannerHeight + 4;
        }

        // Calculate the starting position of logo and copyright text.
        int x = centerX;
        if (showCopyright) {
            x -= (copyrightWidth + 4) / 2;
        }

        // Display the logo.
        if (showLogo) {
            x -= (logoWidth + 4) / 2;
            g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += logoWidth + 4;
            // Shifts the text down so it is vertically centred against the logo.
            y += (logoHeight - smallFontHeight) / 2;
        }

        // Display the copyright text.
        if (showCopyright) {
            g.setFont(smallFont);
            g.drawString("Copyright 2009", x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(smallFont);

        // Put version to top right corner.
        g.drawString(versionText, canvasWidth - 4, 4, Graphics.TOP
                | Graphics.RIGHT);
        // Put app name at top left corner.
        g.drawString(appName, 4, 4, Graphics.TOP | Graphics.LEFT);
    }
}
