import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprite frames into the Graphics being painted (bind it with setGraphics). The translation
 * is absolute and applies to images and shapes only, never to clips. Flip bits: 1 horizontal,
 * 2 vertical. A mirror axis set by a flipped Sprite mirrors everything drawn horizontally.
 */
public final class Painter
{
    private Graphics g;

    private int translateX;

    private int translateY;

    private boolean mirrored;

    private int mirrorAxis;

    public void setGraphics(Graphics g)
    {
        this.g = g;
    }

    public Graphics getGraphics()
    {
        return g;
    }

    public int getTranslateX()
    {
        return translateX;
    }

    public int getTranslateY()
    {
        return translateY;
    }

    public void setTranslate(int x, int y)
    {
        translateX = x;
        translateY = y;
    }

    /** Mirrors later drawing about the absolute x axis; returns whether a mirror was active. */
    public boolean setMirror(boolean on, int axis)
    {
        boolean was = mirrored;
        mirrored = on;
        mirrorAxis = axis;
        return was;
    }

    public int getMirrorAxis()
    {
        return mirrorAxis;
    }

    private int mirrorX(int x, int w)
    {
        // The box is reflected about the axis: with axis 50, x 60 and w 10 the result is 30, so
        // [60,70) becomes [30,40).
        return mirrored ? 2 * mirrorAxis - x - w : x;
    }

    public void drawImage(ImageBuffer img, int x, int y, int flip, int anchor)
    {
        if(img == null || img.image == null) {
            return;
        }

        Image image = Tint.apply(img.image);
        int w = image.getWidth();
        int h = image.getHeight();

        if(mirrored) {
            // Under a mirror the image itself is also reversed, on top of the reflected position.
            flip ^= 1;
        }

        // MIDP numbers the mirrors the other way round: TRANS_MIRROR (2) is horizontal and
        // TRANS_MIRROR_ROT180 (1) vertical.
        int transform = flip == 1 ? 2 : flip == 2 ? 1 : flip == 3 ? 3 : 0;
        // The translation is added before mirroring, so the axis is in absolute coordinates.
        g.drawRegion(image, 0, 0, w, h, transform, mirrorX(x + translateX, w), y + translateY, Graphics.TOP | Graphics.LEFT);
    }

    public int getClipX()
    {
        return g.getClipX();
    }

    public int getClipY()
    {
        return g.getClipY();
    }

    public int getClipWidth()
    {
        return g.getClipWidth();
    }

    public int getClipHeight()
    {
        return g.getClipHeight();
    }

    public void setClipRect(int x, int y, int w, int h)
    {
        // Clips are mirrored but never translated.
        g.clipRect(mirrorX(x, w), y, w, h);
    }

    public void restoreClip(int x, int y, int w, int h)
    {
        // setClip replaces the clip, while clipRect only narrows it, so pass the saved absolute
        // values here.
        g.setClip(x, y, w, h);
    }

    public void setColor(int argb)
    {
        // The top byte is dropped because MIDP Graphics has no alpha.
        g.setColor(argb & 0xFFFFFF);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(mirrorX(x + translateX, w), y + translateY, w, h);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(mirrorX(x + translateX, w), y + translateY, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        // Line end points are mirrored with width 0, as single points.
        g.drawLine(mirrorX(x1 + translateX, 0), y1 + translateY, mirrorX(x2 + translateX, 0), y2 + translateY);
    }
}
