import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The frames of one sprite resource (one animation). Stream format, big-endian:
 * <pre>
 * u8  flags          bit0 compact frame records, bit1 keyframe tracks follow, bit2 loops by default
 * s16 width, height, offsetX, offsetY    the set's box; offset = origin from the box's top-left
 * u8  frameCount
 * per frame: u8 shared (1 = empty frame, no record); u16 durationMs; SpriteFrame.load record
 * if bit1: u8 trackCount; per track: u8 type, then Interpolator.read(in, compact)
 * </pre>
 * Track times run over the set's length and the first key is at time 0; types 1 and 2 shift the
 * drawing by x and y, other types are kept but not applied. An id with no /res file is built from
 * its row in /placeholders.txt (a blank placeholder box).
 */
public final class SpriteSet
{
    /** Row used for an id that has no file and no row. */
    static final String DEFAULT_ROW = "808080 16 16 0 0 1 100";

    /**
     * Filled on the first placeholder call and kept for the life of the class; maps an Integer id
     * to the rest of its row after the id.
     */
    private static Hashtable rows;

    private SpriteFrame[] frames;

    private boolean[] shared;

    private int[] durations;

    private int length;

    private int width, height, offsetX, offsetY;

    private boolean loop;

    private int[] trackTypes = new int[0];

    private Interpolator[] tracks = new Interpolator[0];

    private boolean released;

    public SpriteSet(int id, boolean loadNow) throws IOException
    {
        if(id == -1) {
            throw new IOException("no sprite");
        }

        byte[] data = AppUtil.readBytes(id);
        // An id with no /res data gets a generated record in the same format, so both go through
        // one reader.
        load(new DataReader(data != null ? data : placeholder(id)), loadNow);
    }

    private SpriteSet()
    {
    }

    private void load(DataReader in, boolean loadNow) throws IOException
    {
        int flags = in.readUnsignedByte();
        boolean compact = (flags & 1) != 0;
        loop = (flags & 4) != 0;
        width = in.readShort();
        height = in.readShort();
        offsetX = in.readShort();
        offsetY = in.readShort();

        int count = in.readUnsignedByte();
        frames = new SpriteFrame[count];
        shared = new boolean[count];
        durations = new int[count];

        for(int i = 0; i < count; i++) {
            shared[i] = in.readUnsignedByte() != 0;
            durations[i] = in.readUnsignedShort();
            // Tracks are read after every frame so that they see the full length. Moving them
            // earlier would give them only part of it.
            length += durations[i];
            // Every index gets a SpriteFrame, including shared ones, so getFrame never returns
            // null; only non-shared frames read a record.
            frames[i] = new SpriteFrame(shared[i], this);

            if(!shared[i]) {
                frames[i].load(in, compact, loadNow);
            }
        }

        if((flags & 2) != 0) {
            int n = in.readUnsignedByte();
            trackTypes = new int[n];
            tracks = new Interpolator[n];

            for(int i = 0; i < n; i++) {
                trackTypes[i] = in.readUnsignedByte();
                tracks[i] = new Interpolator(trackTypes[i], length);
                tracks[i].read(in, compact);
            }
        }

        // One cache reference per set; release drops it and copy adds its own.
        SpriteCache.addReferences(this, 1);
    }

    public int size()
    {
        return frames.length;
    }

    public SpriteFrame getFrame(int i)
    {
        return frames[i];
    }

    /** True for an empty shared frame, which holds nothing to count. */
    public boolean isShared(int i)
    {
        return shared[i];
    }

    /** Total duration of one play in ms. */
    public int getLength()
    {
        return length;
    }

    public boolean isLooping()
    {
        return loop;
    }

    /** The frame shown at time t of one play (t clamped to the play). */
    public int frameAt(int t)
    {
        int i = 0;

        // Past the end, the loop stops on the last frame, and a negative t gives frame 0. With
        // four 100 ms frames, t = 250 gives frame 2 and t = 450 gives frame 3.
        while(i < durations.length - 1 && t >= durations[i]) {
            t -= durations[i++];
        }

        return i;
    }

    /** Value of the first track of the given type at time t, or 0 without such a track. */
    public int trackValue(int type, int t, boolean looping)
    {
        for(int i = 0; i < tracks.length; i++) {
            // A track with no keys is passed over, so a later track of the same type can still
            // answer.
            if(trackTypes[i] == type && tracks[i].size() > 0) {
                return tracks[i].valueAt(t, looping);
            }
        }

        return 0;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    /** A set sharing this one's frames; it holds its own cache references. */
    public SpriteSet copy()
    {
        SpriteSet set = new SpriteSet();
        set.frames = new SpriteFrame[frames.length];

        for(int i = 0; i < frames.length; i++) {
            set.frames[i] = frames[i].copy(set);
        }

        // These arrays and the tracks are the same objects as in the source set, not copies, so a
        // change through either set shows in both.
        set.shared = shared;
        set.durations = durations;
        set.length = length;
        set.width = width;
        set.height = height;
        set.offsetX = offsetX;
        set.offsetY = offsetY;
        set.loop = loop;
        set.trackTypes = trackTypes;
        set.tracks = tracks;
        SpriteCache.addReferences(set, 1);
        return set;
    }

    /** Drops this set's cache references (once). */
    public void release()
    {
        // The flag makes a second call do nothing, so the count is never lowered twice for one
        // set.
        if(!released) {
            released = true;
            SpriteCache.addReferences(this, -1);
        }
    }

    /** The blank placeholder record for an id without a file, from its placeholders.txt row. */
    static byte[] placeholder(int id) throws IOException
    {
        if(rows == null) {
            rows = readRows();
        }

        // An id with no row uses DEFAULT_ROW, which has seven fields and no cells, so it gives the
        // grey 16x16 box.
        String row = (String) rows.get(new Integer(id));
        String[] f = split(row != null ? row : DEFAULT_ROW);
        int colour = Integer.parseInt(f[0], 16);
        int w = Integer.parseInt(f[1]);
        int h = Integer.parseInt(f[2]);
        int ox = Integer.parseInt(f[3]);
        int oy = Integer.parseInt(f[4]);
        int count = Integer.parseInt(f[5]);
        int ms = Integer.parseInt(f[6]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Flags 5 are compact records (bit0) plus looping (bit2), with no tracks.
        out.writeByte(5);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(ox);
        out.writeShort(oy);
        // writeByte keeps only the low 8 bits, so a count above 255 wraps.
        out.writeByte(count);

        for(int i = 0; i < count; i++) {
            out.writeByte(0);
            out.writeShort(ms);
            // compact record: origin, cells, then the box filled in pieces of at most 255 px
            out.writeByte(ox);
            out.writeByte(oy);
            out.writeByte(f.length - 7);

            for(int c = 7; c < f.length; c++) {
                // Each cell field is written as byte, short, short, byte, byte.
                String[] cell = splitCell(f[c]);
                out.writeByte(Integer.parseInt(cell[0]));
                out.writeShort(Integer.parseInt(cell[1]));
                out.writeShort(Integer.parseInt(cell[2]));
                out.writeByte(Integer.parseInt(cell[3]));
                out.writeByte(Integer.parseInt(cell[4]));
            }

            // This is the piece count, ceil(w/255) * ceil(h/255). For example, w = 300 and h = 16
            // give 2 pieces: 255 wide at x 0, then 45 wide at x 255. Zero width or height gives 0,
            // which matches the loops below.
            out.writeShort(((w + 254) / 255) * ((h + 254) / 255));

            for(int y = 0; y < h; y += 255) {
                for(int x = 0; x < w; x += 255) {
                    out.writeByte(2);
                    out.writeInt(colour);
                    out.writeShort(x);
                    out.writeShort(y);
                    out.writeByte(Math.min(255, w - x));
                    out.writeByte(Math.min(255, h - y));
                }
            }
        }

        out.flush();
        return bytes.toByteArray();
    }

    private static Hashtable readRows() throws IOException
    {
        Hashtable table = new Hashtable();
        // Without the file the table stays empty, and every id falls back to DEFAULT_ROW.
        InputStream in = SpriteSet.class.getResourceAsStream("/placeholders.txt");

        if(in == null) {
            return table;
        }

        StringBuffer line = new StringBuffer();
        int ch;

        do {
            ch = in.read();

            // Reaching end of input also closes the last line, so a final row needs no newline.
            if(ch == '\n' || ch == -1) {
                String text = line.toString();
                int hash = text.indexOf('#');
                String body = hash >= 0 ? text.substring(0, hash) : text;
                String[] f = split(body);

                if(f.length >= 8) {
                    // A later row with the same id replaces the earlier one. A non-numeric id
                    // throws NumberFormatException.
                    table.put(Integer.valueOf(f[0]), body.substring(body.indexOf(f[0]) + f[0].length()));
                }

                line.setLength(0);
            } else {
                // Each byte becomes one char. A '\r' left at a line end is harmless, because split
                // treats it as a separator.
                line.append((char) ch);
            }
        } while(ch != -1);

        in.close();
        return table;
    }

    private static String[] split(String s)
    {
        Vector parts = new Vector();
        int start = -1;

        for(int i = 0; i <= s.length(); i++) {
            // Any char at or below ' ' separates fields. Running to s.length() flushes a field
            // that ends the string.
            boolean space = i == s.length() || s.charAt(i) <= ' ';

            if(space && start >= 0) {
                parts.addElement(s.substring(start, i));
                start = -1;
            } else if(!space && start < 0) {
                start = i;
            }
        }

        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    private static String[] splitCell(String s)
    {
        String[] out = new String[5];
        int start = 0;

        for(int i = 0; i < 5; i++) {
            // This needs at least four ':' separators. With fewer, indexOf returns -1 and
            // substring throws, and any extra colons stay in the fifth field.
            int end = i < 4 ? s.indexOf(':', start) : s.length();
            out[i] = s.substring(start, end);
            start = end + 1;
        }

        return out;
    }
}
