import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with a system Font (glyphs == null) or a bitmap font: glyph data plus a strip image.
 * Glyph data, big-endian: u16 count, then per glyph u16 char, u16 x in the strip, u8 width; every
 * glyph is as high as the strip.
 */
public final class MenuFont
{
    public char[] glyphs;

    public int[] glyphWidths;

    public int letterSpacing;

    public Font font;

    public boolean needsPadding;

    private int[] glyphX;

    private Image image;

    private int colour;

    /**
     * data/image null: wrap font, drawn in colour (0 keeps the Graphics colour). spacing is the
     * bitmap font's letter spacing; a negative value pads wrapped system-font lines by 2 px.
     */
    public MenuFont(byte[] data, Image image, Font font, int colour, int spacing) throws IOException
    {
        this.font = font != null ? font : Font.getDefaultFont();
        this.colour = colour;
        letterSpacing = spacing;
        needsPadding = spacing < 0;

        // Both data and image are needed; otherwise glyphs stays null and every call uses the
        // system font.
        if(data != null && image != null) {
            DataReader in = new DataReader(data);
            int count = in.readUnsignedShort();
            glyphs = new char[count];
            glyphX = new int[count];
            glyphWidths = new int[count];

            for(int i = 0; i < count; i++) {
                // Each record is 5 bytes: char, x and width.
                glyphs[i] = (char) in.readUnsignedShort();
                glyphX[i] = in.readUnsignedShort();
                glyphWidths[i] = in.readUnsignedByte();
            }

            this.image = image;
        }
    }

    /** Index of ch in the bitmap font; unknown characters use glyph 0. */
    public int glyphIndex(char ch)
    {
        // The search runs from the end, so with a duplicated char the later entry wins.
        for(int i = glyphs.length; --i >= 0;) {
            if(glyphs[i] == ch) {
                return i;
            }
        }

        // Glyph 0 stands for every unknown char, and it also matches its own char.
        return 0;
    }

    public int getHeight()
    {
        return glyphs == null ? font.getHeight() : image.getHeight();
    }

    public int stringWidth(String s)
    {
        if(glyphs == null) {
            return font.stringWidth(s);
        }

        int width = 0;

        for(int i = 0; i < s.length(); i++) {
            // Spacing follows every glyph, the last one too: widths 5 and 6 with spacing 1 give
            // 13.
            width += glyphWidths[glyphIndex(s.charAt(i))] + letterSpacing;
        }

        return width;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if(s == null) {
            return;
        }

        // Anchor 0 puts the baseline at y: IntroScreen's ticker clips one line from its frame's
        // top and passes the middle of it plus 3.
        if(anchor == 0) {
            anchor = Graphics.BASELINE | Graphics.LEFT;
        }

        if(glyphs == null) {
            if(colour != 0) {
                g.setColor(colour);
            }

            g.setFont(font);
            g.drawString(s, x, y, anchor);
            return;
        }

        if((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }

        if((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // The strip has no baseline, so BASELINE places the strip's bottom at y, just as
            // BOTTOM does.
            y -= getHeight();
        }

        for(int i = 0; i < s.length(); i++) {
            int index = glyphIndex(s.charAt(i));

            // A zero-width glyph draws nothing, but its letter spacing still advances x.
            if(glyphWidths[index] > 0) {
                g.drawRegion(image, glyphX[index], 0, glyphWidths[index], image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += glyphWidths[index] + letterSpacing;
        }
    }
}
