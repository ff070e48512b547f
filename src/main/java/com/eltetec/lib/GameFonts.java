/*
 * Provides a full-screen canvas base that draws a fixed 176x208 scene centred on the real screen,
 * turns key codes into action codes and direction flags, and keeps a lazily decoded image cache
 * along with static drawing and resource helpers. Subclasses supply renderScene, which paint calls
 * inside translated coordinates, and onHide and onShow, which run once per change of visibility.
 * The key handlers write the public key fields, which game code polls and clears through
 * consumeKeyPress. Images need loadImageListFromPath before ensureImage or reloadImages can be
 * used: loadImageList fills the offset table and the shared byte block, and each slot is decoded
 * on demand. All image state is static, so every instance shares it.
 */
package com.eltetec.lib;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameFonts extends FullCanvas implements Runnable
{
    /**
     * While true, keyPressed and keyReleased return at once; run sets it back to false.
     */
    public boolean keyLocked;
    public static int screenWidth;
    public static int screenHeight;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    /**
     * Set by each accepted key press and cleared by consumeKeyPress, so each press is reported
     * once.
     */
    public boolean keyPending;
    /**
     * The code mapKey gave for the last handled key, or -1 when the key has no mapping.
     */
    public int keyAction;
    /**
     * Tracks visibility so that onHide and onShow fire once per change.
     */
    public boolean hidden;

    public static Font font;
    /**
     * Read through isReleased; the SoundManager worker keeps looping while it is false.
     */
    private static boolean released;
    /**
     * One row per image: [0] holds the first 3-byte field of its list entry and [1] the running
     * end offset of its bytes in imageData.
     */
    private static int[][] imageOffsets;
    /**
     * All encoded images, concatenated in list order.
     */
    private static byte[] imageData;
    /**
     * Set by loadImageListFromPath; ensureImage throws until it is true.
     */
    private static boolean listLoaded;
    /**
     * Shared by readResource and reset on each call.
     */
    static ByteArrayOutputStream buffer;
    /**
     * Pixels that drawText adds to y for anchors without BOTTOM.
     */
    public static int textOffset;
    /**
     * Decoded images, indexed like imageOffsets; a null slot is decoded on the next ensureImage.
     */
    public static Image[] images;

    static 
    {
        // Only the third font is kept, as the small monospace font that paint sets. The 176x208
        // size holds until a constructor reads the real canvas size.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
        // Both constructors end here, so the static screen size reflects the last canvas built.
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
        // Full-screen mode is switched on before the size is read, so the values stored are those
        // of the full-screen canvas.
        this.setFullScreenMode(true);
        GameFonts.screenWidth = this.getWidth();
        GameFonts.screenHeight = this.getHeight();
    }
    
    public static boolean isReleased()
    {
        return GameFonts.released;
    }
    
    /**
     * Maps a key code to a small action code. Digits give 0-9, except that 5 and 6 are swapped:
     * NUM6 gives 5 (right) and NUM5 gives 6 (fire). Star and pound give 19 and 20, and the raw
     * codes -6, -7 and -5 give 21, 22 and 23. Other keys go through getGameAction: GAME_A to
     * GAME_D give 10 to 13, UP 14, DOWN 15, LEFT 16, RIGHT 17 and FIRE 18. Unknown keys, and keys
     * for which getGameAction throws, give -1.
     */
    private int mapKey(final int keyCode)
    {
        switch (keyCode) {
            case KEY_NUM0: {
                return 0;
            }
            case KEY_NUM1: {
                return 1;
            }
            case KEY_NUM2: {
                return 2;
            }
            case KEY_NUM3: {
                return 3;
            }
            case KEY_NUM4: {
                return 4;
            }
            case KEY_NUM6: {
                return 5;
            }
            case KEY_NUM5: {
                return 6;
            }
            case KEY_NUM7: {
                return 7;
            }
            case KEY_NUM8: {
                return 8;
            }
            case KEY_NUM9: {
                return 9;
            }
            case KEY_STAR: {
                return 19;
            }
            case KEY_POUND: {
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
                try {
                    switch (this.getGameAction(keyCode)) {
                        case GAME_D: {
                            return 13;
                        }
                        case GAME_A: {
                            return 10;
                        }
                        case GAME_B: {
                            return 11;
                        }
                        case GAME_C: {
                            return 12;
                        }
                        case UP: {
                            return 14;
                        }
                        case RIGHT: {
                            return 17;
                        }
                        case DOWN: {
                            return 15;
                        }
                        case LEFT: {
                            return 16;
                        }
                        case FIRE: {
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
    
    public final void keyPressed(final int keyCode) {
        if (this.keyLocked) {
            return;
        }
        // Each direction accepts both a digit code and a game-action code; for example NUM2 gives
        // 2 and the UP game action gives 14, and both set keyUp. Fire also takes 23, from raw code
        // -5. Every flag is rewritten, so only the latest key's flags stay set.
        this.keyUp = ((this.keyAction = this.mapKey(keyCode)) == 2 || this.keyAction == 14);
        this.keyDown = (this.keyAction == 8 || this.keyAction == 15);
        this.keyLeft = (this.keyAction == 4 || this.keyAction == 16);
        this.keyRight = (this.keyAction == 5 || this.keyAction == 17);
        this.keyFire = (this.keyAction == 6 || this.keyAction == 18 || this.keyAction == 23);
        this.keyPending = true;
    }
    
    public final void keyReleased(final int keyCode) {
        if (this.keyLocked) {
            return;
        }
        // Recomputes the flags from the released key's code. Unlike keyPressed it leaves
        // keyPending alone, so only presses reach consumeKeyPress.
        this.keyUp = ((this.keyAction = this.mapKey(keyCode)) == 2 || this.keyAction == 14);
        this.keyDown = (this.keyAction == 8 || this.keyAction == 15);
        this.keyLeft = (this.keyAction == 4 || this.keyAction == 16);
        this.keyRight = (this.keyAction == 5 || this.keyAction == 17);
        this.keyFire = (this.keyAction == 6 || this.keyAction == 18 || this.keyAction == 23);
    }
    
    /**
     * Run as a Runnable only to clear keyLocked, after which key input is accepted again.
     */
    public final void run() {
        this.keyLocked = false;
    }
    
    public abstract void renderScene(final Graphics g);
    
    public final void refresh() {
        this.repaint();
    }
    
    // Draws the 176x208 scene centred on the screen and blacks out the borders.
    public final void paint(final Graphics graphics) {
        // Subtraction binds tighter than the shift, so on a 240x320 screen offsetX = (240-176)>>1
        // = 32 and offsetY = (320-208)>>1 = 56.
        final int offsetX = GameFonts.screenWidth - 176 >> 1;
        final int offsetY = GameFonts.screenHeight - 208 >> 1;
        graphics.setFont(GameFonts.font);
        graphics.translate(offsetX, offsetY);
        this.renderScene(graphics);
        graphics.translate(-offsetX, -offsetY);
        // Back in screen coordinates, the clip is reset to the whole screen so that no clip left
        // by renderScene cuts off the black borders.
        graphics.setColor(0);
        graphics.setClip(0, 0, GameFonts.screenWidth, GameFonts.screenHeight);
        if (offsetY > 0) {
            // Full-width top and bottom strips; on a 240x320 screen they cover y 0..56 and
            // 264..320.
            fillRect(graphics, 0, 0, GameFonts.screenWidth, offsetY);
            fillRect(graphics, 0, offsetY + 208, GameFonts.screenWidth, offsetY);
        }
        if (offsetX > 0) {
            // The left and right strips cover only the scene's rows, because the top and bottom
            // strips already filled the corners; on 240x320 they span x 0..32 and 208..240.
            fillRect(graphics, 0, offsetY, offsetX, 208);
            fillRect(graphics, offsetX + 176, offsetY, offsetX, 208);
        }
    }
    
    /**
     * Reads a list whose header is a 3-byte count followed, for each image, by two 3-byte fields:
     * the first is stored in imageOffsets[i][0] and the second is a byte length added to the
     * running end offset. The image bytes follow as one block. For lengths 40, 60 and 20 the ends
     * are 40, 100 and 120, and imageData is 120 bytes. Any exception is printed, and whatever was
     * set before it stays in place.
     */
    public static void loadImageList(final String path) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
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
            // A read may return fewer bytes than asked for, so this repeats until n bytes are in
            // or the stream returns 0 or -1.
            for (int off = 0; off < n && (read = resourceAsStream.read(GameFonts.imageData, off, n - off)) > 0; off += read) {
            }
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
            // Every slot starts empty; images are decoded only when ensureImage asks for them.
            for (int j = 0; j < imageNum; ++j) {
                 GameFonts.images[j] = null;
                  
            }

            
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * This is the only place that sets listLoaded, which ensureImage requires. The first six
     * characters of path are dropped, and listLoaded is set even if loading then fails.
     */
    public static void loadImageListFromPath(final String path) {
        GameFonts.listLoaded = true;
        loadImageList(path.substring(6));
    }
    
    /**
     * Decodes an image from the shared byte block on first use and keeps it until it is unloaded.
     * An index outside the list throws.
     */
    public static void ensureImage(final int index) throws Exception, Error {
        if (!GameFonts.listLoaded) {
            throw new Exception("Please set Image file list first.");
        }
        if (GameFonts.images[index] == null) {
            // createImage decodes only this index's slice of the shared block, located from the
            // end offsets.
            GameFonts.images[index] = Image.createImage(GameFonts.imageData, imageDataOffset(index), imageDataLength(index));
        }
    }
    
    /**
     * Drops every cached image not listed in indices, then decodes the listed ones. Unlisted images
     * are released first so their memory is freed before new decodes. Duplicate indices decode
     * only once.
     */
    public static void reloadImages(final int[] indices) throws Exception, Error {
        for (int i = 0; i < GameFonts.images.length; ++i) {
            boolean unlisted = true;
            if (GameFonts.images[i] != null) {
                for (int j = 0; j < indices.length; ++j) {
                    if (i == indices[j]) {
                        unlisted = false;
                        break;
                    }
                }
                if (unlisted) {
                    GameFonts.images[i] = null;
                }
            }
        }
        // A slot kept by the first loop is already decoded, so only the missing ones reach
        // ensureImage.
        for (int k = 0; k < indices.length; ++k) {
            if (GameFonts.images[indices[k]] == null) {
                ensureImage(indices[k]);
            }
        }
    }
    
    public static void unloadImage(final int index) {
        // Nulling the slot lets the image be collected; ensureImage decodes it again from
        // imageData if it is needed later.
        GameFonts.images[index] = null;
    }
    
    public static void unloadAllImages() {
        for (int i = 0; i < GameFonts.images.length; ++i) {
            unloadImage(i);
        }
    }
    
    /**
     * An image starts where the one before it ends. With ends 100 and 150, image 1 starts at 100
     * and is 50 bytes long.
     */
    private static int imageDataOffset(final int index) {
        if (index > 0) {
            return GameFonts.imageOffsets[index - 1][1];
        }
        return 0;
    }
    
    /**
     * Image 0 has no predecessor, so its length is its own end offset; with ends 70 and 90, image
     * 0 is 70 bytes and image 1 is 20.
     */
    private static int imageDataLength(final int index) {
        if (index > 0) {
            return GameFonts.imageOffsets[index][1] - GameFonts.imageOffsets[index - 1][1];
        }
        return GameFonts.imageOffsets[index][1];
    }
    
    // Reads a 3-byte little-endian integer.
    public static int readInt3(final InputStream inputStream) {
        // If a read throws, the exception is printed and 0 is returned.
        int read = 0;
        try {
            // Low byte first: the bytes 0x10, 0x00, 0x01 give 16 + 65536 = 65552.
            read = (inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return read;
    }
    
    /**
     * Reads a whole resource byte by byte into the shared buffer and returns a copy of it. A
     * missing resource gives an empty array, not an exception.
     */
    public static byte[] readResource(final String path) throws IOException {
        final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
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
    
    /**
     * Repeats and all pointer events are ignored; these overrides are final, so subclasses cannot
     * handle them.
     */
    public final void keyRepeated(final int keyCode) {
    }
    
    public final void pointerPressed(final int x, final int y) {
    }
    
    public final void pointerReleased(final int x, final int y) {
    }
    
    public final void pointerDragged(final int x, final int y) {
    }
    
    public static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Uses whatever colour is already set on graphics, as paint does for its black borders.
     */
    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Draws a frame inside (x, y, width, height) with side bars barWidth wide and top and bottom
     * bars barHeight high. For a 100x50 frame with 4 and 2, that is two 4x50 sides and two 92x2
     * strips between them.
     */
    public static void fillFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int barWidth, final int barHeight, final int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, barWidth, height);
        graphics.fillRect(x + width - barWidth, y, barWidth, height);
        graphics.fillRect(x + barWidth, y, width - (barWidth << 1), barHeight);
        graphics.fillRect(x + barWidth, y + height - barHeight, width - (barWidth << 1), barHeight);
    }
    
    public static void drawRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }
    
    public static void fillRoundRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight, final int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public static void drawRoundRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight, final int color) {
        graphics.setColor(color);
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public static void drawRoundFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight, final int fillColor, final int rimColor) {
        fillRoundRect(graphics, x, y, width, height, arcWidth, arcHeight, rimColor);
        // The inner fill is inset by 2 pixels on each side, leaving a 2-pixel rim in rimColor.
        fillRoundRect(graphics, x + 2, y + 2, width - 4, height - 4, arcWidth, arcHeight, fillColor);
    }
    
    public static void drawColoredText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color) {
        graphics.setColor(color);
        drawText(graphics, text, x, y, anchor);
    }
    
    public static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        // Only text with another vertical anchor than BOTTOM is shifted down by textOffset.
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            graphics.drawString(s, x, y, anchor);
            return;
        }
        graphics.drawString(s, x, y + GameFonts.textOffset, anchor);
    }
    
    /**
     * Stamps the text at the eight neighbouring pixels in outlineColor, then draws it on top in
     * textColor.
     */
    public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int outlineColor, final int textColor) {
        graphics.setColor(outlineColor);
        drawText(graphics, text, x - 1, y, anchor);
        drawText(graphics, text, x - 1, y - 1, anchor);
        drawText(graphics, text, x - 1, y + 1, anchor);
        drawText(graphics, text, x + 1, y, anchor);
        drawText(graphics, text, x + 1, y + 1, anchor);
        drawText(graphics, text, x + 1, y - 1, anchor);
        drawText(graphics, text, x, y - 1, anchor);
        drawText(graphics, text, x, y + 1, anchor);
        drawColoredText(graphics, text, x, y, anchor, textColor);
    }
    
    public static void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }
    
    /**
     * Shows the width x height window of the image that starts at (srcX, srcY) at (x, y); 20 is
     * TOP|LEFT. The narrowed clip stays in effect until resetClip is called.
     */
    public static void drawImageClip(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    public static void resetClip(final Graphics graphics) {
        // Resets the clip to the 176x208 scene in the coordinates renderScene draws in, not to the
        // full screen.
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Returns true once per press: reading clears the pending flag, so a second call before
     * another press returns false.
     */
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
    
    /**
     * The hidden flag makes onHide run only on the first hide after a show, and showNotify runs
     * onShow only after a hide; repeated notifications are ignored.
     */
    public final void hideNotify() {
        super.hideNotify();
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
