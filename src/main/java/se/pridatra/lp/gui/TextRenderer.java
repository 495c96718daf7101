package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.Rect;

/**
 * A helper class for painting text with a given font.
 */
public final class TextRenderer {
    /** The current font in use. */
    public Font font = null;

    /** Height of a line, font height plus spacing. */
    public int lineHeight = 0;

    /** Vertical offset added to the Y-coordinate when drawing. */
    public int baseline = 0;

    /** Vertical spacing below a line. */
    public int padding = 0;

    /**
     * Constructs a label paint helper.
     */
    public TextRenderer(int fontFamily, int fontStyle, int fontSize, int vpad, int baseShift) {
        font = Font.getFont(fontFamily, fontStyle, fontSize);
        // The line height includes the vertical padding.
        lineHeight = font.getHeight() + vpad;
        padding = vpad;
        baseline = baseShift;
    }

    public final int textWidth(String s) {
        // A null text measures 0, so callers can pass absent texts.
        return (s == null ? 0 : font.stringWidth(s));
    }

    /**
     * Draws a line of text.
     *
     * @param g The graphics context
     * @param s The string to paint
     * @param x Top/left X-coordinate
     * @param y Top/left Y-coordinate
     */
    public final void drawText(Graphics g, String s, int x, int y) {
        if(s != null) {
            g.setFont(font);
            g.drawString(s, x, y + baseline, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Provides the width of text plus 8 pixels of padding.
     *
     * @param  text Text to calculate padded text width for
     * @return Text extent plus padding (in pixels)
     */
    public final int paddedTextWidth(String text) {
        return textWidth(text) + 8;
    }

    /**
     * Draws a speech bubble style text balloon.
     *
     * @param g          Graphics context to use.
     * @param text       The text to render in balloon.
     * @param middleX    The middle X-coordinate of the balloon to render.
     * @param bottom     The Y-coordinate of the bottom of the balloon.
     * @param hasArrow   If an arrow is drawn left of the text.
     * @param screenWidth The screen width, used to trim balloon width.
     *
     * @return Bounds of the balloon, or null if the text is empty
     */
    public final Rect drawBubble(Graphics g, String text, int middleX, int bottom, boolean hasArrow, int screenWidth) {
        // Empty text draws nothing and returns null. A null text is not accepted.
        if(text.length() > 0) {
            boolean headingTowards = Lightpilot.navigator.isSpecialRoute();
            int padding = 10;
            // The height is at least 16 pixels plus 3. For example, lineHeight 14 gives 19, and
            // lineHeight 20 gives 24.
            int height = Math.max(16, lineHeight + 1) + 3; // corner size
            int arrowSize = 7;
            int textX = 5;
            String cornerIcon = Colors.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png";

            if(hasArrow) {
                // The arrow takes 2 * 7 + 2 = 16 pixels, added both to the padding and to the text
                // offset.
                padding += arrowSize * 2 + 2;
                textX += arrowSize * 2 + 2;
            }

            int top = bottom - height;
            // Trims the text so the padded bubble fits within screenWidth, then centers it on
            // middleX.
            text = ellipsize(text, screenWidth - padding);
            int width = padding + textWidth(text);
            int left = middleX - (width / 2);

            GraphicsUtil.drawFrame(g, left, top, width, height, 127, 129, cornerIcon);

            if(hasArrow) {
                GraphicsUtil.drawArrow(g, 90, left + 1 + arrowSize + 2, top + 2 + height / 2, arrowSize, headingTowards, true);
            }

            g.setColor(Colors.palette[192]);
            // Centers the line vertically in the bubble, plus the 3-pixel inset.
            drawText(g, text, left + textX, 3 + top + (height - lineHeight) / 2);
            return new Rect(left, top, width, height);
        }
        return null;
    }

    /**
     * Draws text horizontally centered on the given X-coordinate, top aligned.
     */
    public final void drawTextBaseline(Graphics g, String text, int posX, int posY) {
        if(text != null) {
            g.setFont(font);
            g.drawString(text, posX, posY + baseline, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws an outlined text.
     *
     * @param g            Graphics context to use when drawing.
     * @param text         Text to draw.
     * @param centered     If the text is centered on x, else drawn from top/left.
     * @param x            X-coordinate of the anchor.
     * @param y            Y-coordinate of top.
     * @param outlineIndex Palette index of background/outline.
     * @param textIndex    Palette index of foreground text.
     */
    public final void drawOutlinedText(Graphics g, String text, boolean centered, int x, int y, int outlineIndex, int textIndex) {
        if(text != null) {
            g.setColor(Colors.palette[outlineIndex]);
            // An anchor of 0 is treated as TOP | LEFT by Graphics.drawString.
            int vFlag = centered ? Graphics.TOP | Graphics.HCENTER : 0;
            int posY = y + baseline;

            g.setFont(font);
            // Eight one-pixel offsets in the outline color form the border, then the text is drawn
            // on top.
            g.drawString(text, x + 1, posY + 1, vFlag);
            g.drawString(text, x + 1, posY, vFlag);
            g.drawString(text, x + 1, posY - 1, vFlag);
            g.drawString(text, x, posY + 1, vFlag);
            g.drawString(text, x, posY - 1, vFlag);
            g.drawString(text, x - 1, posY + 1, vFlag);
            g.drawString(text, x - 1, posY, vFlag);
            g.drawString(text, x - 1, posY - 1, vFlag);

            g.setColor(Colors.palette[textIndex]);
            g.drawString(text, x, posY, vFlag);
        }
    }

    /**
     * Limits the text to have a certain length within the given width, adding
     * '...' to indicate that the text has been trimmed.
     *
     * @param text  Text to ensure fit within given width
     * @param width Width limit of text, in pixels
     *
     * @return Shorter string that fits when drawn using given font within the
     * given width
     */
    public String ellipsize(String text, int width) {
        // Null and texts that already fit are returned unchanged.
        if(text != null && font.stringWidth(text) > width) {
            int ellipsisWidth = font.stringWidth("...");
            int allowedWidth = width - ellipsisWidth;
            int index;
            // Starts two characters short and shrinks until the prefix plus "..." fits. At index 0
            // the prefix is empty, so the loop stops there whenever allowedWidth is not negative.
            for(index = text.length() - 2; font.substringWidth(text, 0, index) > allowedWidth; --index) { }
            // Drops a trailing space so the "..." follows the last word directly.
            if(index > 0 && text.charAt(index - 1) == ' ') {
                --index;
            }
            text = text.substring(0, index) + "...";
        }
        return text;
    }
}
