import javax.microedition.lcdui.Graphics;

/**
 * Battle HUD parts: the digit font, the HUD sprites and the number, box and frame drawing that
 * GameState uses. Loaded with the battle sprites and kept until the end.
 */
public final class Hud {
    // placeholder ids: digit font (frames 0-9 digits, 10 '/') and the five HUD sprites
    private static final int GLYPHS_ID = 0x200001;
    /**
     * Entries 1 to 3 are -1, and loadHud still builds a Sprite for each of them.
     */
    private static final int[] HUD_IDS = { 0x200002, -1, -1, -1, 0x200006 };

    public static Sprite glyphs;
    // [0] top bar, [4] strip below the slot panel; nothing reads [1] to [3]
    public static Sprite[] hudSprites;

    public static void loadHud() {
        // Each part is built only while null, so calling loadHud again keeps the loaded sprites.
        if (glyphs == null)
            glyphs = new Sprite(SpriteCache.createSprite(GLYPHS_ID, false), false);
        if (hudSprites == null) {
            hudSprites = new Sprite[HUD_IDS.length];
            for (int i = 0; i < HUD_IDS.length; i++)
                hudSprites[i] = new Sprite(SpriteCache.createSprite(HUD_IDS[i], false), true);
        }
    }

    /** Height of the top bar. */
    public static int getHudHeight() {
        // Before loadHud this returns 0.
        return hudSprites == null ? 0 : hudSprites[0].getHeight();
    }

    public static void updateHud(int ms) {
        // Unlike getHudHeight this has no null check, so loadHud must come first.
        for (int i = 0; i < hudSprites.length; i++)
            hudSprites[i].update(ms);
    }

    /** Decimal digits of a value, at least 1. */
    public static int digitCount(int value) {
        int count = 1;
        // The sign is not counted, so -305 gives 3.
        for (value = Math.abs(value); value >= 10; value /= 10)
            count++;
        return count;
    }

    /** Pixel width of a number drawn with the digit font. */
    public static int textWidth(int value, int digits) {
        // Every glyph shares the font box, so 3 digits with 7 px frames are 21 px wide.
        return digits * glyphs.getFrameWidth(0);
    }

    /**
     * Draws value with digits digits (zero-padded) from x, y, or ending at x when rightAlign is set.
     */
    public static void drawNumber(Graphics g, Sprite font, int value, int digits, int x, int y,
            boolean rightAlign) {
        int step = font.getFrameWidth(0);
        // Right alignment moves the start left by the whole field width.
        if (rightAlign)
            x -= digits * step;
        value = Math.abs(value);
        // Digit i is value / 10^i. Higher digits that do not fit are dropped and missing ones
        // become 0: 1234 with 3 digits draws "234", and 7 draws "007".
        for (int i = digits - 1; i >= 0; i--) {
            int digit = value;
            for (int k = 0; k < i; k++)
                digit /= 10;
            font.setFrame(digit % 10);
            font.draw(g, x, y);
            x += step;
        }
    }

    /** Outline rectangle. */
    public static void drawBox(Graphics g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        // MIDP drawRect covers width + 1 pixels, so w - 1 makes the outline exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Frame of the bottom panel: a light top edge over a dark line. */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x86E8DD);
        g.drawLine(x, y, x + w - 1, y);
        g.setColor(0x0190B3);
        g.drawLine(x, y + 1, x + w - 1, y + 1);
    }

    /** Highlight of the selected slot: a double yellow frame. */
    public static void drawSelection(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFF00);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
