import javax.microedition.lcdui.Image;

/**
 * The overlay tint applied to images drawn next (AppUtil.getOverlay()). setColor(argb) scales each
 * channel by component/128, so 0xFF808080 is neutral and clears the tint; setTint(a, r, g, b) adds
 * signed offsets to the channels, weighted by a/255.
 */
public final class Tint
{
    /**
     * A value of 128 means x1, since apply shifts right by 7. For example, channel 200 with mul 64
     * gives 200*64>>7 = 100.
     */
    private static int mulR = 128, mulG = 128, mulB = 128;

    private static int addR, addG, addB;

    private static boolean active;

    public void setColor(int argb)
    {
        mulR = (argb >> 16) & 0xFF;
        mulG = (argb >> 8) & 0xFF;
        mulB = argb & 0xFF;
        addR = addG = addB = 0;
        // The fields are static, so every Tint instance sets and reads one shared tint.
        active = mulR != 128 || mulG != 128 || mulB != 128;
    }

    public void setTint(int a, int r, int g, int b)
    {
        // For example, r = 100 with a = 128 adds 50 to red.
        addR = r * a / 255;
        addG = g * a / 255;
        addB = b * a / 255;
        // This turns the tint on even when all offsets are 0; only setColor with neutral channels
        // turns it off.
        active = true;
    }

    static int apply(int argb)
    {
        int r = clamp((((argb >> 16) & 0xFF) * mulR >> 7) + addR);
        int g = clamp((((argb >> 8) & 0xFF) * mulG >> 7) + addG);
        int b = clamp(((argb & 0xFF) * mulB >> 7) + addB);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** The image itself when no tint is set, else a tinted copy. */
    static Image apply(Image image)
    {
        if(!active) {
            return image;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);

        for(int i = pixels.length; --i >= 0;) {
            // Fully transparent pixels are left as they are, and apply keeps each pixel's alpha.
            if((pixels[i] >>> 24) != 0) {
                pixels[i] = apply(pixels[i]);
            }
        }

        return Image.createRGBImage(pixels, w, h, true);
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
