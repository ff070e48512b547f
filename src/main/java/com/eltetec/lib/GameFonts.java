package com.eltetec.lib;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract full-screen canvas that draws a fixed 176x208 scene centred on the display. It also
 * tracks logical key state and lazily decodes images from one packed resource.
 */
public abstract class GameFonts extends FullCanvas implements Runnable
{
    public boolean keyLocked;
    public static int screenWidth;
    public static int screenHeight;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keyPending;
    public int keyAction;
    public boolean hidden;

    public static Font font;
    private static boolean released;
    private static int[][] imageOffsets;
    private static byte[] imageData;
    private static boolean listLoaded;
    static ByteArrayOutputStream buffer;
    public static int textOffset;
    public static Image[] images;

    static 
    {
        Font.getFont(64, 1, 16);
        Font.getFont(32, 0, 0);
        font = Font.getFont(32, 0, 8);
        // These are defaults only; initScreen overwrites them with the real canvas size whenever a
        // GameFonts is constructed.
        screenWidth = 176;
        screenHeight = 208;
        GameFonts.images =null;
		released=false; 
		imageOffsets=null;
		imageData=null; 
		listLoaded=false;
		buffer=new ByteArrayOutputStream(); 
		textOffset=2;
    }
    
    public GameFonts()
    {
        keyLocked = false;
        keyPending = false;
        hidden = false;
        this.initScreen();
    }
    
    public GameFonts(MIDlet midlet)
    {
        keyLocked = false; 
        keyPending = false; 
        hidden = false;
        this.initScreen();
    }
    
    private void initScreen()
    {
        // Full-screen mode is set before the size is read so that getWidth and getHeight report
        // the whole display.
        this.setFullScreenMode(true);
        GameFonts.screenWidth = this.getWidth();
        GameFonts.screenHeight = this.getHeight();
    }
    
    public static boolean isReleased()
    {
        return GameFonts.released;
    }
    
    /**
     * Maps a raw key code to a logical action: digits to 0-9, '*' to 19, '#' to 20, three fixed
     * negative codes to 21-23, and game actions to 10-18. Anything else gives -1.
     */
    private int mapKey(final int n)
    {
        switch (n) {
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            // Keys '5' and '6' are swapped on purpose. '5' becomes 6, which keyPressed treats as
            // fire, and '6' becomes 5, which it treats as right.
            case 54: {
                return 5;
            }
            case 53: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
            case 42: {
                return 19;
            }
            case 35: {
                return 20;
            }
            case -5: {
                return 23;
            }
            case -7: {
                return 22;
            }
            case -6: {
                return 21;
            }
            default: {
                // getGameAction throws on a code the device does not know, so that case also
                // yields -1 instead of escaping keyPressed.
                try {
                    switch (this.getGameAction(n)) {
                        case 12: {
                            return 13;
                        }
                        case 9: {
                            return 10;
                        }
                        case 10: {
                            return 11;
                        }
                        case 11: {
                            return 12;
                        }
                        case 1: {
                            return 14;
                        }
                        case 5: {
                            return 17;
                        }
                        case 6: {
                            return 15;
                        }
                        case 2: {
                            return 16;
                        }
                        case 8: {
                            return 18;
                        }
                        default: {
                            return -1;
                        }
                    }
                }
                catch (Exception ex) {
                    return -1;
                }
            }
        }
    }
    
    public final void keyPressed(final int n) {
        // While keyLocked is set, key events are dropped entirely, including keyAction. run()
        // clears the lock.
        if (this.keyLocked) {
            return;
        }
        this.keyUp = ((this.keyAction = this.mapKey(n)) == 2 || this.keyAction == 14);
        this.keyDown = (this.keyAction == 8 || this.keyAction == 15);
        this.keyLeft = (this.keyAction == 4 || this.keyAction == 16);
        this.keyRight = (this.keyAction == 5 || this.keyAction == 17);
        this.keyFire = (this.keyAction == 6 || this.keyAction == 18 || this.keyAction == 23);
        // Only presses set this flag; consumeKeyPress reports each press once.
        this.keyPending = true;
    }
    
    public final void keyReleased(final int n) {
        if (this.keyLocked) {
            return;
        }
        // A release recomputes the flags from the released key and leaves keyPending untouched.
        this.keyUp = ((this.keyAction = this.mapKey(n)) == 2 || this.keyAction == 14);
        this.keyDown = (this.keyAction == 8 || this.keyAction == 15);
        this.keyLeft = (this.keyAction == 4 || this.keyAction == 16);
        this.keyRight = (this.keyAction == 5 || this.keyAction == 17);
        this.keyFire = (this.keyAction == 6 || this.keyAction == 18 || this.keyAction == 23);
    }
    
    public final void run() {
        this.keyLocked = false;
    }
    
    public abstract void renderScene(final Graphics p0);
    
    public final void refresh() {
        this.repaint();
    }
    
    // Draws the 176x208 scene centred on the screen and blacks out the borders.
    public final void paint(final Graphics graphics) {
        // Subtraction binds tighter than the shift, so on a 240x320 screen n = (240-176)>>1 = 32
        // and n2 = (320-208)>>1 = 56.
        final int n = GameFonts.screenWidth - 176 >> 1;
        final int n2 = GameFonts.screenHeight - 208 >> 1;
        graphics.setFont(GameFonts.font);
        graphics.translate(n, n2);
        this.renderScene(graphics);
        // The translation is undone before the borders are drawn, so they use screen coordinates.
        // The clip is reset because renderScene may have narrowed it.
        graphics.translate(-n, -n2);
        graphics.setColor(0);
        graphics.setClip(0, 0, GameFonts.screenWidth, GameFonts.screenHeight);
        // Borders are drawn only when the screen is larger than the scene. On a smaller screen the
        // offset is negative and the scene is cropped.
        if (n2 > 0) {
            fillRect(graphics, 0, 0, GameFonts.screenWidth, n2);
            fillRect(graphics, 0, n2 + 208, GameFonts.screenWidth, n2);
        }
        if (n > 0) {
            fillRect(graphics, 0, n2, n, 208);
            fillRect(graphics, n + 176, n2, n, 208);
        }
    }
    
    /**
     * Layout: a 3-byte image count, then per image a 3-byte value kept in [i][0] and a 3-byte
     * length, then all image bytes back to back. [i][1] holds the running end offset; lengths 100
     * and 50 give ends 100 and 150.
     */
    public static void loadImageList(final String s) {
        try {
            // A name without a leading '/' would be resolved relative to the java.lang package, so
            // callers pass an absolute path.
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(s);
            // A missing resource makes readInt3 return 0, which leaves empty arrays and no
            // exception.
            final int imageNum = readInt3(resourceAsStream);
            GameFonts.images = new Image[imageNum];
            GameFonts.imageOffsets = new int[imageNum][2];
            int n = 0;
            for (int i = 0; i < imageNum; ++i) {
                GameFonts.imageOffsets[i][0] = readInt3(resourceAsStream);
                n += readInt3(resourceAsStream);
                GameFonts.imageOffsets[i][1] = n;
            }
            GameFonts.imageData = new byte[n];
            int read;
            // The loop stops early if the stream ends, leaving the rest of imageData zero.
            for (int off = 0; off < n && (read = resourceAsStream.read(GameFonts.imageData, off, n - off)) > 0; off += read) {
            }
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
            for (int j = 0; j < imageNum; ++j) {
                 // Images are created on demand by ensureImage; here every slot starts empty.
                 GameFonts.images[j] = null;
                  
            }

            
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * This is the only place that sets listLoaded, which ensureImage requires. The first six
     * characters of s are dropped, and listLoaded is set even if loading then fails.
     */
    public static void loadImageListFromPath(final String s) {
        GameFonts.listLoaded = true;
        loadImageList(s.substring(6));
    }
    
    /**
     * Decodes image n from the shared byte block on first use and keeps it until it is unloaded.
     * An index outside the list throws.
     */
    public static void ensureImage(final int n) throws Exception, Error {
        if (!GameFonts.listLoaded) {
            throw new Exception("Please set Image file list first.");
        }
        if (GameFonts.images[n] == null) {
            GameFonts.images[n] = Image.createImage(GameFonts.imageData, imageDataOffset(n), imageDataLength(n));
        }
    }
    
    /**
     * Drops every cached image not listed in array, then decodes the listed ones. Unlisted images
     * are released first so their memory is freed before new decodes. Duplicate indices decode
     * only once.
     */
    public static void reloadImages(final int[] array) throws Exception, Error {
        for (int i = 0; i < GameFonts.images.length; ++i) {
            boolean b = true;
            if (GameFonts.images[i] != null) {
                for (int j = 0; j < array.length; ++j) {
                    if (i == array[j]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    GameFonts.images[i] = null;
                }
            }
        }
        for (int k = 0; k < array.length; ++k) {
            if (GameFonts.images[array[k]] == null) {
                ensureImage(array[k]);
            }
        }
    }
    
    public static void unloadImage(final int n) {
        GameFonts.images[n] = null;
    }
    
    public static void unloadAllImages() {
        for (int i = 0; i < GameFonts.images.length; ++i) {
            unloadImage(i);
        }
    }
    
    /**
     * The start of image n is the end of image n-1. With ends 100 and 150, image 1 starts at 100
     * and is 50 bytes long.
     */
    private static int imageDataOffset(final int n) {
        if (n > 0) {
            return GameFonts.imageOffsets[n - 1][1];
        }
        return 0;
    }
    
    private static int imageDataLength(final int n) {
        if (n > 0) {
            return GameFonts.imageOffsets[n][1] - GameFonts.imageOffsets[n - 1][1];
        }
        return GameFonts.imageOffsets[n][1];
    }
    
    // Reads a 3-byte little-endian integer.
    public static int readInt3(final InputStream inputStream) {
        int read = 0;
        try {
            read = (inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return read;
    }
    
    /**
     * Reuses the static buffer, so two calls must not run at once. A missing resource returns an
     * empty array.
     */
    public static byte[] readResource(final String s) throws IOException {
        final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(s);
        GameFonts.buffer.reset();
        if (resourceAsStream != null) {
            int read = 0;
            while ((read = resourceAsStream.read()) != -1) {
                GameFonts.buffer.write(read);
            }
            resourceAsStream.close();
        }
        return GameFonts.buffer.toByteArray();
    }
    
    public final void keyRepeated(final int n) {
    }
    
    public final void pointerPressed(final int n, final int n2) {
    }
    
    public final void pointerReleased(final int n, final int n2) {
    }
    
    public final void pointerDragged(final int n, final int n2) {
    }
    
    public static void fillColorRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color) {
        graphics.setColor(color);
        graphics.fillRect(n, n2, n3, n4);
    }
    
    public static void fillRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.fillRect(n, n2, n3, n4);
    }
    
    /**
     * Draws a frame inside (n, n2, n3, n4) with side bars n5 wide and top and bottom bars n6 high.
     * For a 100x50 frame with 4 and 2, that is two 4x50 sides and two 92x2 strips between them.
     */
    public static void fillFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        graphics.setColor(color);
        graphics.fillRect(n, n2, n5, n4);
        graphics.fillRect(n + n3 - n5, n2, n5, n4);
        graphics.fillRect(n + n5, n2, n3 - (n5 << 1), n6);
        graphics.fillRect(n + n5, n2 + n4 - n6, n3 - (n5 << 1), n6);
    }
    
    public static void drawRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color) {
        graphics.setColor(color);
        graphics.drawRect(n, n2, n3, n4);
    }
    
    public static void fillRoundRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(n, n2, n3, n4, n5, n6);
    }
    
    public static void drawRoundRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        graphics.setColor(color);
        graphics.drawRoundRect(n, n2, n3, n4, n5, n6);
    }
    
    public static void drawRoundFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        fillRoundRect(graphics, n, n2, n3, n4, n5, n6, n8);
        // The inner fill is inset by 2 pixels on each side, leaving a 2-pixel rim in colour n8.
        fillRoundRect(graphics, n + 2, n2 + 2, n3 - 4, n4 - 4, n5, n6, n7);
    }
    
    public static void drawColoredText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int color) {
        graphics.setColor(color);
        drawText(graphics, s, n, n2, n3);
    }
    
    public static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        // 0x20 is Graphics.BOTTOM. Only text with another vertical anchor is shifted down by
        // textOffset.
        if ((anchor & 0x20) != 0x0) {
            graphics.drawString(s, x, y, anchor);
            return;
        }
        graphics.drawString(s, x, y + GameFonts.textOffset, anchor);
    }
    
    /**
     * Stamps the text at the eight neighbouring pixels in colour n4, then draws it on top in
     * colour n5.
     */
    public static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(n4);
        drawText(graphics, s, n - 1, n2, n3);
        drawText(graphics, s, n - 1, n2 - 1, n3);
        drawText(graphics, s, n - 1, n2 + 1, n3);
        drawText(graphics, s, n + 1, n2, n3);
        drawText(graphics, s, n + 1, n2 + 1, n3);
        drawText(graphics, s, n + 1, n2 - 1, n3);
        drawText(graphics, s, n, n2 - 1, n3);
        drawText(graphics, s, n, n2 + 1, n3);
        drawColoredText(graphics, s, n, n2, n3, n5);
    }
    
    public static void drawImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        graphics.drawImage(image, n, n2, n3);
    }
    
    /**
     * Shows the n5 x n6 window of the image that starts at (n3, n4) at position (n, n2); 20 is
     * TOP|LEFT. The narrowed clip stays in effect until resetClip is called.
     */
    public static void drawImageClip(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
    }
    
    public static void resetClip(final Graphics graphics) {
        // Resets to the 176x208 scene size, not the screen size.
        graphics.setClip(0, 0, 176, 208);
    }
    
    public final boolean consumeKeyPress() {
        if (this.keyPending) {
            this.keyPending = false;
            return true;
        }
        return false;
    }
    
    public static int imageWidth(final Image image) {
        return image.getWidth();
    }
    
    public static int imageHeight(final Image image) {
        return image.getHeight();
    }
    
    public static int stringWidth(final String s, final Font font) {
        return font.stringWidth(s);
    }
    
    public static int charWidth(final char c, final Font font) {
        return font.charWidth(c);
    }
    
    public static int fontHeight(final Font font) {
        return font.getHeight();
    }
    
    public final void hideNotify() {
        super.hideNotify();
        // The hidden flag makes onHide and onShow fire only on a real change of visibility, not on
        // repeated notifications.
        if (!this.hidden) {
            this.hidden = true;
            this.onHide();
        }
    }
    
    public final void showNotify() {
        super.showNotify();
        if (this.hidden) {
            this.hidden = false;
            this.onShow();
        }
    }
    
    public abstract void onHide();
    
    public abstract void onShow();
}
