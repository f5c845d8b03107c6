import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas. Keys and pointer events are queued here (event thread) and handed to
 * the MIDlet by AppUtil.pollInput on the callback thread; paint draws the MIDlet's frame and the
 * soft-key bar.
 */
final class AppCanvas extends Canvas
{
    /** Key codes of the left and right soft keys. */
    static final int SOFT_LEFT = -6;

    static final int SOFT_RIGHT = -7;

    /** Queued events, 4 ints each: kind (0 key, 1 pointer), then key, type or x, y, type. */
    private int[] queue = new int[64 * 4];

    /**
     * Number of events in the queue, at most 64 (queue.length / 4).
     */
    private int queued;

    AppCanvas()
    {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        // Draws nothing while paused or before the MIDlet exists, so a system repaint never
        // reaches a missing game.
        if(AppUtil.phase == 0 || GameMidlet.instance == null) {
            return;
        }

        AppUtil.getPainter().setGraphics(g);
        GameMidlet.instance.paint(g);
        // The frame may have narrowed the clip; reset it so the bar covers the full bottom edge.
        g.setClip(0, 0, getWidth(), getHeight());
        drawSoftKeys(g);
    }

    private void drawSoftKeys(Graphics g)
    {
        String left = AppUtil.getSoftKeyLabel(0);
        String right = AppUtil.getSoftKeyLabel(1);

        if(left == null && right == null) {
            return;
        }

        int h = AppUtil.getSoftKeyHeight();
        int y = getHeight() - h;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x101010);
        g.fillRect(0, y, getWidth(), h);
        g.setColor(0xFFFFFF);

        // Centres the labels in the bar: with h = 20 and a 14-pixel font the text starts 3 pixels
        // down.
        y += (h - font.getHeight()) / 2;

        if(left != null) {
            g.drawString(left, 3, y, Graphics.TOP | Graphics.LEFT);
        }

        if(right != null) {
            g.drawString(right, getWidth() - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void keyPressed(int keyCode)
    {
        if(keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            softKey(keyCode == SOFT_LEFT ? 0 : 1);
        } else {
            put(0, keyCode, 0, 0);
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Soft keys act on press only, so their release is never queued.
        if(keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT) {
            put(0, keyCode, 1, 0);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        // a tap on the soft-key bar presses the soft key of that half
        int slot = x < getWidth() / 2 ? 0 : 1;

        // A tap on the bar over an empty soft key falls through as an ordinary pointer press.
        if(y >= getHeight() - AppUtil.getSoftKeyHeight() && AppUtil.getSoftKey(slot) != -1) {
            softKey(slot);
        } else {
            put(1, x, y, 0);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        put(1, x, y, 1);
    }

    /** A soft-key press reaches the states as a keyType-3 event carrying its command. */
    private void softKey(int slot)
    {
        int command = AppUtil.getSoftKey(slot);

        if(command != -1) {
            put(0, command, 3, 0);
        }
    }

    /**
     * Synchronized because put runs on the event thread and take on the callback thread.
     */
    private synchronized void put(int kind, int a, int b, int c)
    {
        // A full queue drops the new event and keeps the older ones.
        if(queued == queue.length / 4) {
            return;
        }

        int i = queued++ * 4;
        queue[i] = kind;
        queue[i + 1] = a;
        queue[i + 2] = b;
        queue[i + 3] = c;
    }

    /** Takes the queued events, oldest first, as {kind, a, b, c} rows. */
    synchronized int[] take()
    {
        // Copies and empties under the lock, so events that arrive later wait for the next take.
        int[] events = new int[queued * 4];
        System.arraycopy(queue, 0, events, 0, events.length);
        queued = 0;
        return events;
    }
}
