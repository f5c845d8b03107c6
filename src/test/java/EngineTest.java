/*
 * Builds small sprite, image and palette resources byte by byte, stores them through TestDevice
 * under test ids, then loads them through SpriteCache, Sprite and MapRenderer and checks decoded
 * fields, pixels and timing. The static bytes buffer is replaced on each out() call, so every
 * resource must be read with toByteArray() and stored before the next out() starts.
 * TestDevice.setUp runs once for the whole class, so stored resources and cache state carry over
 * between tests, and each test that needs the RGB image calls putRgb itself.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest
{
    // test-only resource ids, in a pack the game does not use
    private static final int SET = (250 << 16) | 1, RGB = SET + 1, RGBA = SET + 2, INDIRECT = SET + 3,
        PAL = SET + 4, TRACKED = SET + 5;

    @BeforeClass
    public static void device()
    {
        TestDevice.setUp();
    }

    /**
     * Target of the stream from out(); it holds only the latest resource being written.
     */
    private static ByteArrayOutputStream bytes;

    private static DataOutputStream out()
    {
        bytes = new ByteArrayOutputStream();
        return new DataOutputStream(bytes);
    }

    /**
     * Reads the whole image as ARGB ints in row-major order, so index y * width + x is pixel (x,
     * y).
     */
    private static int[] pixels(Image image)
    {
        int[] p = new int[image.getWidth() * image.getHeight()];
        image.getRGB(p, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return p;
    }

    /** 2x1 RGB image: red, blue. */
    private static void putRgb() throws IOException
    {
        DataOutputStream o = out();
        // Width 2 as a short, then two R, G, B triples: 255, 0, 0 and 0, 0, 255.
        o.writeShort(2);
        o.write(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
        TestDevice.putResource(RGB, bytes.toByteArray());
    }

    @Test
    public void setFromResourceReadsCellsCommandsOriginsAndCountsReferences() throws IOException
    {
        putRgb();
        DataOutputStream o = out();
        o.writeByte(0);                                   // full records
        // Header: box 20x10 with offset (5, 10), then a frame count of 2.
        o.writeShort(20); o.writeShort(10); o.writeShort(5); o.writeShort(10);
        o.writeByte(2);
        // Frame 0 is not shared and lasts 100 ms, so its full SpriteFrame record follows.
        o.writeByte(0); o.writeShort(100);
        o.writeShort(5); o.writeShort(10);                // origin
        o.writeByte(1);                                   // cell id 3
        o.writeByte(3); o.writeShort(1); o.writeShort(2); o.writeShort(4); o.writeShort(5);
        // Two commands: type 1 draws the RGB resource at (7, 8) with flag byte 0x01 and a trailing
        // 254; type 2 fills 0xFF00FF00 over 1, 2, 3, 4.
        o.writeShort(2);
        o.writeByte(1); o.writeShort(7); o.writeShort(8); o.writeByte(0x01); o.writeInt(RGB); o.writeByte(254);
        o.writeByte(2); o.writeInt(0xFF00FF00); o.writeShort(1); o.writeShort(2); o.writeShort(3); o.writeShort(4);
        o.writeByte(1); o.writeShort(50);                 // shared frame
        TestDevice.putResource(SET, bytes.toByteArray());

        SpriteSet set = SpriteCache.createSprite(SET, true);
        assertEquals(2, set.size());
        assertTrue(set.isShared(1));
        // The shared frame writes no record but still counts: 100 + 50 = 150 ms.
        assertEquals(150, set.getLength());
        SpriteFrame frame = set.getFrame(0);
        assertEquals(5, frame.getOriginX());
        assertEquals(10, frame.getOriginY());
        Cell cell = new Sprite(set, false).getCell(3);
        assertEquals(1, cell.x);
        assertEquals(5, cell.height);
        assertEquals(3, cell.type);
        int[][] cmds = frame.getCommands();
        // The image command's fourth field is the cache slot chosen at load, so it is read back
        // instead of fixed; the decoded command keeps 1, x, y and ends with 1.
        int slot = cmds[0][3];
        assertArrayEquals(new int[] { 1, 7, 8, slot, 1 }, cmds[0]);
        assertArrayEquals(new int[] { 2, 0xFF00FF00, 1, 2, 3, 4 }, cmds[1]);

        // a copy holds its own reference: the image survives until both are released
        SpriteSet copy = set.copy();
        // set's load and copy() each added one cache reference; releasing set alone leaves the
        // copy's, so purgeUnused keeps the image until copy is released too.
        set.release();
        SpriteCache.purgeUnused();
        assertNotNull(SpriteCache.getImageAt(slot));
        copy.release();
        SpriteCache.purgeUnused();
        assertNull(SpriteCache.getImageAt(slot));
    }

    @Test
    public void playOnceEndsAndLoopWraps()
    {
        SpriteSet pips = SpriteCache.createSprite(1572878);   // 4 frames of 100 ms
        Sprite once = new Sprite(pips, false);
        // 399 ms lies in frame 3 (300 to 399 ms), one short of the 400 ms play.
        once.update(399);
        assertFalse(once.isFinished());
        assertEquals(3, once.getFrameIndex());
        // At 400 ms the play is over: the sprite finishes and stays on the last frame.
        once.update(1);
        assertTrue(once.isFinished());
        assertEquals(3, once.getFrameIndex());

        Sprite loop = new Sprite(pips, true);
        // A looping sprite wraps: 450 - 400 = 50 ms, inside frame 0.
        loop.update(450);
        assertFalse(loop.isFinished());
        assertEquals(0, loop.getFrameIndex());
        loop.setAnimation(0, -1, true);
        assertEquals(0, loop.getFrameIndex());
        loop.update(100);
        assertEquals(1, loop.getFrameIndex());
        loop.setAnimation(0, 1, false);
        assertEquals(0, loop.getFrameIndex());
    }

    @Test
    public void decodesRgbAndScaledIndirectRgba() throws IOException
    {
        putRgb();
        int[] result = new int[2];
        SpriteCache.cacheSprite(RGB, 254, 0, 1, true, result);
        // Both pixels come back opaque: red, then blue.
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF0000FF }, pixels(SpriteCache.getImageAt(result[0]).image));

        DataOutputStream o = out();
        o.writeShort(1);
        o.write(new byte[] { 0x10, 0x20, (byte) 0x90, (byte) 0xFF });
        TestDevice.putResource(RGBA, bytes.toByteArray());
        // scale byte 0x10 = x2; type 255 must not be read as -1
        TestDevice.putResource(INDIRECT, new byte[] { 0x10, 0, (byte) 250, 0, 3, (byte) 255 });
        // Bytes 0, 250, 0, 3 form the big-endian int (250 << 16) | 3, which is RGBA's id, so
        // INDIRECT points at the one-pixel RGBA image; doubled it is 2x2 and pixel 3, the
        // bottom-right copy, keeps 0x102090 with alpha 0xFF.
        Image image = SpriteCache.getImage(INDIRECT);
        assertEquals(2, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals(0xFF102090, pixels(image)[3]);
    }

    @Test
    public void decodesScaledPaletteImageWithHighComponents() throws IOException
    {
        SpriteCache.loadPalettes();
        DataOutputStream o = out();
        o.writeShort(2);
        o.write(new byte[8]);
        o.write(new byte[] { 10, 0, 3, 1 });              // 2x2 indices into palette 0
        TestDevice.putResource(PAL, bytes.toByteArray());
        int[] result = new int[2];
        // With these arguments the 2x2 index image decodes 4 wide, each index filling a 2x2 block,
        // so pixel (x, y) takes index (x / 2, y / 2).
        SpriteCache.cacheSprite(PAL, 0, 0, 2, true, result);
        Image image = SpriteCache.getImageAt(result[0]).image;
        assertEquals(4, image.getWidth());
        int[] p = pixels(image);
        assertEquals(0xFFFFC080, p[0]);                   // entry 10 = FF C0 80
        // p[5] is pixel (1, 1), still inside the block of index 10.
        assertEquals(0xFFFFC080, p[5]);
        // p[2] is pixel (2, 0), which takes index 0.
        assertEquals(0, p[2] >>> 24);                     // entry 0 is transparent
        // p[8] is pixel (0, 2), which takes index 3.
        assertEquals(0xFF3C78C8, p[8]);
    }

    @Test
    public void keyframeTrackShiftsTheDrawing() throws IOException
    {
        DataOutputStream o = out();
        o.writeByte(2);                                   // full records, tracks
        o.writeShort(2); o.writeShort(2); o.writeShort(0); o.writeShort(0);
        o.writeByte(1);
        o.writeByte(0); o.writeShort(100);
        // Origin 0, 0, no cells, then one fill command: 0xFF0000 over a 2x2 rectangle at 0, 0.
        o.writeShort(0); o.writeShort(0); o.writeByte(0);
        o.writeShort(1);
        o.writeByte(2); o.writeInt(0xFF0000); o.writeShort(0); o.writeShort(0); o.writeShort(2); o.writeShort(2);
        o.writeByte(1);
        o.writeByte(1);                                   // type 1: x offset
        // Two keys, each written as an int time, a byte and an int value: value 0 at 0 ms and 10
        // at 100 ms.
        o.writeByte(2);
        o.writeInt(0); o.writeByte(0); o.writeInt(0);
        o.writeInt(100); o.writeByte(0); o.writeInt(10);
        TestDevice.putResource(TRACKED, bytes.toByteArray());

        Sprite sprite = new Sprite(SpriteCache.createSprite(TRACKED), false);
        // Halfway through the 100 ms play the x track gives 5, so the 2 px red box covers canvas x
        // 5 and 6 while x 4 and 7 stay white.
        sprite.update(50);
        Image canvas = Image.createImage(20, 4);
        sprite.draw(canvas.getGraphics(), 0, 0);
        int[] p = pixels(canvas);
        assertEquals(0xFFFFFFFF, p[4]);
        assertEquals(0xFFFF0000, p[5]);
        assertEquals(0xFFFF0000, p[6]);
        assertEquals(0xFFFFFFFF, p[7]);
    }

    @Test
    public void mapDrawsAtTheViewportYWithTheLevel3OverlayAndCentresOnARow()
    {
        GameState2.selectedSlot = 0;
        GameState2.playerLevel = 3;
        // The viewport starts at y 10 and is 320 tall, so canvas rows 0 to 9 are left as they
        // were.
        MapRenderer.setViewport(0, 10, 240, 320);
        MapRenderer.loadMap(null, 5, 14);                 // 240x504 map
        Image canvas = Image.createImage(240, 320);
        MapRenderer.paint(canvas.getGraphics());
        int[] p = pixels(canvas);
        assertEquals(0xFFFFFFFF, p[5 * 240]);             // above the viewport
        assertEquals(0xFF808080, p[12 * 240]);            // overlay: the default 16x16 grey box
        assertEquals(0xFF2E4A2E, p[12 * 240 + 20]);       // map
        // Centring subtracts half the 320 px viewport height: 300 - 160 = 140.
        MapRenderer.centerOn(300, 0);
        assertEquals(300 - 160, MapRenderer.cameraY);
    }
}
