import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Shared services. Engine part: resources are the files /res/&lt;decimal id&gt; on the class path.
 */
public final class AppUtil
{
    private static Painter painter = new Painter();

    private static Tint overlay = new Tint();

    /** The resource as a reader; an absent resource reads as empty. */
    public static DataReader openReader(int id)
    {
        return new DataReader(readBytes(id));
    }

    /** The whole resource, or null when it is absent. */
    public static byte[] readBytes(int id)
    {
        InputStream in = AppUtil.class.getResourceAsStream("/res/" + id);

        if(in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }

            in.close();
            return out.toByteArray();
        } catch(IOException e) {
            return null;
        }
    }

    /** A platform-encoded (PNG) image resource; a missing one gives a blank 1x1 placeholder. */
    public static Image loadImage(int id)
    {
        byte[] bytes = readBytes(id);

        if(bytes != null) {
            try {
                return Image.createImage(bytes, 0, bytes.length);
            } catch(IllegalArgumentException e) {
                ;
            }
        }

        return Image.createImage(1, 1);
    }

    /** The painter sprites draw through; bind the Graphics being painted with setGraphics. */
    public static Painter getPainter()
    {
        return painter;
    }

    /** The tint applied to images drawn next. */
    public static Tint getOverlay()
    {
        return overlay;
    }

    public static byte[] getFontData(int id) throws IOException
    {
        byte[] bytes = readBytes(id);

        if(bytes == null) {
            throw new IOException("no font data " + id);
        }

        return bytes;
    }

    public static Image getFontImage(int id) throws IOException
    {
        byte[] bytes = getFontData(id);
        return Image.createImage(bytes, 0, bytes.length);
    }
}
