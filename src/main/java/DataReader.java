import java.io.EOFException;
import java.io.IOException;

/**
 * Big-endian reader over one resource held in memory. Reads past the end throw EOFException.
 */
public final class DataReader
{
    private byte[] data;

    private int pos;

    public DataReader(byte[] data)
    {
        // Null data reads as empty, so every read throws EOFException.
        this.data = data == null ? new byte[0] : data;
    }

    /** Total length of the resource in bytes. */
    public int size()
    {
        return data.length;
    }

    public int readUnsignedByte() throws IOException
    {
        // A multi-byte read that runs out keeps the bytes it took, so pos moves past them.
        if(pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xFF;
    }

    public int readByte() throws IOException
    {
        // 0xFF gives -1.
        return (byte) readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException
    {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readShort() throws IOException
    {
        // Sign-extends, e.g. 0xFFFE gives -2.
        return (short) readUnsignedShort();
    }

    public int readInt() throws IOException
    {
        // High short first: 00 01 00 02 gives 65538.
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    /** A keyframe position value in the full format: s32. */
    public int readValue() throws IOException
    {
        return readInt();
    }

    /** A keyframe position value in the compact format: s16. */
    public int readCompactValue() throws IOException
    {
        return readShort();
    }
}
