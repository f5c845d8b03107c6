import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers plus the shared widget sprites and drawing helpers of the menus, the result
 * and upgrade screen and the units. The widgets are loaded at boot (preload) and kept.
 */
public final class Rng {
    // placeholder ids: up arrow, down arrow, coin badge
    private static final int[] ICON_IDS = { 0x200007, 0x200008 };
    private static final int COIN_ID = 0x200009;

    private static final Random random = new Random();

    // [0] up arrow, [1] down arrow
    public static Sprite[] icons;
    public static Sprite coinIcon;
    // blink time of the list cursor
    private static int cursorTime;

    /** Random number in [0, n); 0 when n is not positive. */
    public static int nextInt(int n) {
        // The >>> 1 clears the sign bit, so the remainder is never negative; nextInt(6) gives 0 to
        // 5.
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    public static int next(int n) {
        return nextInt(n);
    }

    /** Shuffles the first count entries in place and returns the array. */
    public static int[] shuffle(int[] array, int count) {
        // A count of 0 or 1 makes end not above start, so nothing moves.
        return shuffleRange(array, 0, count - 1);
    }

    /** Shuffles array[start..end] (inclusive) in place and returns the array. */
    public static int[] shuffleRange(int[] array, int start, int end) {
        for (int i = end; i > start; i--) {
            // j lies in [start, i]; swapping from the top down shuffles only the given range.
            int j = start + nextInt(i - start + 1);
            int t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
        return array;
    }

    /** a / b in units of scale (a * scale / b); 0 when b is 0. */
    public static int ratio(int a, int b, int scale) {
        // a * scale must fit in an int; ratio(3, 4, 100) gives 75.
        return b == 0 ? 0 : a * scale / b;
    }

    /** Playback rate scaled by speed / baseSpeed (rate in the units of Sprite.globalTick). */
    public static int scaleRate(int speed, int baseSpeed, int rate) {
        // The long product avoids int overflow: rate 1024 at speed 3 over base 2 gives 1536.
        return baseSpeed <= 0 ? rate : (int) ((long) rate * speed / baseSpeed);
    }

    public static void preload() {
        icons = new Sprite[ICON_IDS.length];
        for (int i = 0; i < ICON_IDS.length; i++)
            icons[i] = new Sprite(SpriteCache.createSprite(ICON_IDS[i], true), false);
        coinIcon = new Sprite(SpriteCache.createSprite(COIN_ID, true), false);
    }

    /**
     * Sprites are released and nulled, so preload can build them again.
     */
    public static void clear() {
        if (icons != null)
            for (int i = 0; i < icons.length; i++)
                icons[i].release();
        if (coinIcon != null)
            coinIcon.release();
        icons = null;
        coinIcon = null;
    }

    public static void updateCoin(int ms) {
        if (coinIcon != null)
            coinIcon.update(ms);
    }

    public static void advance(int ms) {
        cursorTime += ms;
    }

    public static void updateArrows(int ms) {
        if (icons != null)
            for (int i = 0; i < icons.length; i++)
                icons[i].update(ms);
    }

    public static void tickSecondary(int ms) {
        advance(ms);
    }

    /** Plays the pressed animation of arrow dir (0 up, 1 down) once. */
    public static void pressArrow(int dir) {
        // Each arrow holds a single set, so animation 1 clamps to 0; this restarts it at time 0
        // and plays it once.
        icons[dir].setAnimation(1, 1, false);
    }

    /** Row highlight: a white frame that blinks yellow. */
    public static void drawCursor(Graphics g, int x, int y, int w, int h) {
        // The colour switches every 300 ms: yellow for 0 to 299, white for 300 to 599.
        g.setColor(cursorTime / 300 % 2 == 0 ? 0xFFFF00 : 0xFFFFFF);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** Panel with a gradient fill, a double border and its title centred at the top. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, String title, MenuFont font,
            int fill1, int fill2, int border1, int border2) {
        ListMenu.fillGradient(g, x, y, w, h, fill1, fill2, 1);
        g.setColor(border1);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(border2);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        if (title != null)
            font.drawString(g, title, x + (w >> 1), y + 2, 17);
    }

    /** Dark band behind a title strip. */
    public static void fillBand(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x0B2230);
        // The band reaches 2 px beyond the strip above and below.
        g.fillRect(x, y - 2, w, h + 4);
    }

    /** Text centred vertically in a box, starting at its left edge. */
    public static void drawLabel(Graphics g, String text, MenuFont font, int x, int y, int w, int h) {
        if (text != null)
            font.drawString(g, text, x, y + (h - font.getHeight()) / 2, 20);
    }

    /**
     * Draws sprite repeatedly over length pixels from y, upwards when up is set (a negative length
     * turns the direction), one tile every step pixels; flip mirrors it.
     */
    public static void drawSprite(Graphics g, Sprite sprite, int x, int y, int width, int length,
            int step, boolean up, boolean flip) {
        // A step below 1 becomes 1, so the loop always ends.
        if (step <= 0)
            step = 1;
        sprite.setFlipped(flip);
        // With up set and a positive length, sign is -1 and tiles go upwards; a negative length
        // reverses this.
        int sign = (length < 0) == up ? 1 : -1;
        for (int d = 0; d < Math.abs(length); d += step)
            sprite.draw(g, x, y + sign * d);
        // The flip is cleared afterwards because the sprite is shared with other drawing.
        sprite.setFlipped(false);
    }
}
