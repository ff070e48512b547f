package com.eltetec.ui;

import com.eltetec.lib.GameFonts;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text into a box set by setArea: wrapped lines, a table of columns and a scroll bar.
 * Each draw call clips to the box and gives the previous clip back when it is done.
 */
public final class TextLayout
{
    /**
     * One box for all draw calls: setArea must come first, and its box stays until the next
     * setArea.
     */
    private static int areaX;
    private static int areaY;
    private static int areaW;
    private static int areaH;

    /** Cuts text to maxWidth pixels, ending it with suffix when anything was cut. */
    public static String wrap(String text, Font font, int maxWidth, String suffix)
    {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        // Drops one char at a time; if even the suffix alone is too wide, end reaches 0 and only
        // the suffix is returned.
        while (end > 0 && font.stringWidth(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    public static void setArea(int x, int y, int w, int h)
    {
        areaX = x;
        areaY = y;
        areaW = w;
        areaH = h;
    }

    /** Draws lines[first...] one under the other, as many as the box holds, in the current colour. */
    public static void drawLines(Graphics g, String[] lines, int first, int lineHeight, int anchor, Font font)
    {
        int[] clip = clipToArea(g, font);
        // Only whole lines are drawn; a line that would pass the box bottom ends the loop. Every
        // line starts at areaX, whatever the anchor.
        for (int i = first, y = areaY; i < lines.length && y + lineHeight <= areaY + areaH; i++, y += lineHeight) {
            GameFonts.drawText(g, lines[i], areaX, y, anchor);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Lays cells out row by row, columns cells to a row, from row firstRow on. spec holds five
     * ints per column: x inside the box, style (1 = outlined), anchor, text colour, outline colour.
     */
    public static void drawColumns(Graphics g, String[] cells, int firstRow, int columns, int rowHeight, int[] spec, Font font)
    {
        int[] clip = clipToArea(g, font);
        // A row is drawn only when all its cells exist, so a short last row is skipped.
        for (int row = firstRow, y = areaY; (row + 1) * columns <= cells.length && y + rowHeight <= areaY + areaH; row++, y += rowHeight) {
            for (int c = 0; c < columns; c++) {
                // Five spec ints per column, so column c's start at c * 5.
                int s = c * 5;
                String cell = cells[row * columns + c];
                if (spec[s + 1] == 1) {
                    GameFonts.drawOutlinedText(g, cell, areaX + spec[s], y, spec[s + 2], spec[s + 4], spec[s + 3]);
                } else {
                    GameFonts.drawColoredText(g, cell, areaX + spec[s], y, spec[s + 2], spec[s + 3]);
                }
            }
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * A vertical scroll bar filling the box: a track in trackColor and a thumb in thumbColor
     * with a border, at least minLength long, for total rows of itemHeight of which first is
     * the top one shown. offset moves the bar down inside the box. Nothing is drawn when all
     * rows fit, unless always is set.
     */
    public static void drawScrollIndicator(Graphics g, int total, int first, int itemHeight, int offset,
            int trackColor, int thumbColor, int borderColor, boolean always, int minLength)
    {
        // itemHeight must not be zero.
        int visible = areaH / itemHeight;
        if (total <= visible && !always) {
            return;
        }
        // The bar draws no text, so the current font is left alone.
        int[] clip = clipToArea(g, null);
        int top = areaY + offset;
        int height = areaH - offset;
        // Example: height 100, 5 rows visible of 20, so thumb is max(minLength, 25). With first 15
        // or more, pos is 75 * 15 / 15 = 75: first is held at total - visible, so the thumb never
        // passes the track's end.
        int thumb = total <= visible ? height : Math.max(minLength, height * visible / total);
        int pos = total <= visible ? 0 : (height - thumb) * Math.min(first, total - visible) / (total - visible);
        GameFonts.fillColorRect(g, areaX, top, areaW, height, trackColor);
        GameFonts.fillColorRect(g, areaX, top + pos, areaW, thumb, thumbColor);
        GameFonts.drawRect(g, areaX, top + pos, areaW - 1, thumb - 1, borderColor);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private static int[] clipToArea(Graphics g, Font font)
    {
        int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        if (font != null) {
            g.setFont(font);
        }
        // clipRect intersects with the current clip, so drawing stays inside the caller's clip as
        // well; the saved clip is what each caller restores.
        g.clipRect(areaX, areaY, areaW, areaH);
        return clip;
    }
}
