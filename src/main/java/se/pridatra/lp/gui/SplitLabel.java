package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

/**
 * Draws a label made of an optional framed text box followed by a main text.
 * A main text that is too wide is split at a '/' onto a second line.
 */
public class SplitLabel {
    /** The main text line. */
    private String leftText;

    /** The text in the framed box. */
    private String rightText;

    /** The second text line, if the main text was split. */
    private String subText;

    /** Size of split label that have been calculated. */
    public int width, height;

    /** Horizontal offset of the label frame. */
    private int offsetX;

    /** X-offset of the framed box. */
    private int rightX;

    /** Y-coordinate of the framed box. */
    private int rightY;

    /** Width of the framed box. */
    private int rightWidth;

    /** Height of the framed box. */
    private int rightHeight;

    /** Cached text parameter, used to detect when to reposition text. */
    private String cachedText;

    /** Maximum length used for caching text layout. */
    private int cachedWidth;

    /**
     * Lays out the main text and the framed box text within the given width.
     * Layout is only recalculated when the texts or the width change.
     */
    public void layout(String[] name, int maxWidth, int roadClass) {
        // Reserves the 5-pixel text inset on both sides of the frame.
        maxWidth -= 10;

        String newText = name[0];
        String newType = name[1];
        // Compares strings by reference, so an equal text in a new String object still forces a
        // relayout. When nothing changed, all layout fields keep their previous values.
        if(newType != rightText || newText != cachedText || maxWidth != cachedWidth) {
            TextRenderer font = WidgetScreen.fontBase;
            int rightTextWidth = 0;

            cachedText = newText;
            rightText = newType;
            cachedWidth = maxWidth;

            if(rightText != null) {
                rightText = font.ellipsize(rightText, cachedWidth);
                rightTextWidth = font.textWidth(rightText);
            }

            // The main text gets what the box and its 10-pixel padding leave. For example,
            // maxWidth 200 gives cachedWidth 190, and a 40-pixel box text leaves 140.
            int leftMaxWidth = cachedWidth - (rightTextWidth > 0 ? rightTextWidth + 10 : 0);
            leftText = cachedText;
            subText = null;
            if(leftText != null) {
                if(roadClass == 1) {
                    leftText = font.ellipsize(cachedText, leftMaxWidth);

                } else {
                    int textWidth = font.textWidth(leftText);
                    int lastSlash = leftText.lastIndexOf('/');
                    if(textWidth > leftMaxWidth) {
                        // Splits at the last '/' and drops one character on each side of it, which
                        // suits " / " separators: "A / B" gives "A" on the first line and "B" on
                        // the second. Each pass moves the split to an earlier slash, so the second
                        // line always holds everything after the current slash.
                        while(textWidth > leftMaxWidth && (lastSlash != -1)) {
                            leftText = cachedText.substring(0, lastSlash - 1);
                            subText  = cachedText.substring(lastSlash + 2);
                            lastSlash = leftText.lastIndexOf('/');
                            textWidth = font.textWidth(leftText);
                        }

                        // No slash is left and the text is still too wide. With a framed box, the
                        // whole text moves to the second line at full width; otherwise the first
                        // line is ellipsized.
                        if(lastSlash == -1 && textWidth > leftMaxWidth) {
                            if(rightText == null) {
                                leftText = font.ellipsize(cachedText, cachedWidth);
                                subText  = null;
                            } else {
                                leftText = null;
                                subText  = font.ellipsize(cachedText, cachedWidth);
                            }
                        } else if(subText != null) {
                            subText = font.ellipsize(subText, cachedWidth);
                        }
                    }
                }
            }

            int mainWidth = (leftText  != null ? font.textWidth(leftText)  + 10 : 0) +
                            rightTextWidth +
                            (rightText != null ? 10 : 0);
            int subWidth  = subText != null ? font.textWidth(subText) + 10 : 0;
            int outerWidth = Math.max(mainWidth, subWidth);
            // A negative half width lets paint center the frame on its x argument. For example,
            // outerWidth 120 gives offsetX -60.
            offsetX = -(outerWidth / 2);

            // The 3 extra pixels match the y + 3 text inset used in paint.
            height = subText != null ? font.lineHeight * 2 + 3 : font.lineHeight + 3;
            if(cachedText != null) {
                rightX = - (outerWidth / 2);
                // With only the box on the first line and the text below it, the box spans the
                // full frame width.
                if(rightText != null && leftText == null && subText != null) {
                    rightWidth = outerWidth - 1;
                } else {
                    rightWidth =
                        ((rightTextWidth > 0 ? rightTextWidth + 10 : 0) - 1);
                }
            } else {
                rightX = -(outerWidth / 2);
                rightWidth = outerWidth - 1;
            }

            // Graphics.drawRect covers width + 1 pixels, so the stored size is one less than the
            // measured width.
            width = outerWidth - 1;
        }
    }

    /**
     * Paints a split label with type and text.
     *
     * @param g Graphics context to paint in
     * @param x Positioned of area to draw street name in
     * @param y Positioned of area to draw street name in
     */
    public void paint(Graphics g, int x, int y) {
        TextRenderer font = WidgetScreen.fontBase;
        if(leftText != null || rightText != null) {
            int bottom = y + height;
            if(rightText != null) {
                // This always equals y.
                rightY = bottom - height;
                if(subText != null) {
                    // With a second line, the box covers only the first line. For example,
                    // lineHeight 14 gives height 31 and a box 15 high.
                    rightHeight = height - font.lineHeight - 2;
                } else {
                    rightHeight = height;
                }
            }

            g.setColor(Colors.palette[184]);
            g.fillRect(x + offsetX, y, width, height);
            if(rightText != null) {
                g.setColor(Colors.palette[185]);
                g.fillRect(x + rightX, rightY, rightWidth, rightHeight);
                g.setColor(Colors.palette[182]);
                g.drawRect(x + rightX, rightY, rightWidth, rightHeight);
                g.setColor(Colors.palette[183]);
                font.drawText(g, rightText, x + rightX + 5, rightY + 3);
            }

            g.setColor(Colors.palette[182]);
            g.drawRect(x + offsetX, y, width, height);

            g.setColor(Colors.palette[183]);
            if(leftText != null) {
                // The main text starts just right of the box's right edge.
                int xPos = rightText != null ? x + rightX + rightWidth + 1 : x + offsetX;
                font.drawText(g, leftText, xPos + 5, y + 3);
            }

            if(subText != null) {
                font.drawText(g, subText, x + offsetX + 5, y + 3 + font.lineHeight);
            }
        }
    }
}
