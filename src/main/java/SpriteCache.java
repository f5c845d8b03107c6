/*
 * Loads colour palettes and decodes image resources into a growable table of cached slots, keyed
 * by id, type and scale, each with a reference count; a second table holds shared layer sprites
 * with their own counts. cacheSprite finds or claims a slot, then either decodes at once or
 * appends a request to a queue kept sorted by id. loadNextQueued decodes one request per call
 * until the queue drains. addReferences adjusts slot and layer counts from a sprite set's draw
 * commands, and purgeUnused drops loaded images whose count is zero. decodeImage turns
 * palette-indexed, RGB or RGBA data into an Image, scaled in 10-bit fixed point and optionally
 * flipped.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteCache
{
    /**
     * Decoded ImageBuffers by slot; the index matches the parallel arrays below, which grow
     * together by doubling.
     */
    private static Vector slots = new Vector(656, 656);

    private static int[][] palettes;
    
    /**
     * Per-slot reference count changed by addReferences; purgeUnused frees loaded slots whose
     * count is zero.
     */
    private static short[] slotRefs = new short[656];
    
    /**
     * Per-slot id; -1 marks a freed slot that cacheSprite can reuse.
     */
    private static int[] slotKeys = new int[656];
    
    /**
     * Holds the type passed to cacheSprite as flag; findSlot compares it unsigned.
     */
    private static byte[] slotLevels = new byte[656];

    /**
     * Holds the scale key (scale - 1) << 8, so scale 1 is stored as 0 and scale 2 as 256.
     */
    private static short[] slotScales = new short[656];


    /**
     * Layer sprites, their use counts and their ids, all indexed by layer slot and allocated by
     * the first registerLayer call.
     */
    private static Vector layers;

    private static short[] layerCounters;

    private static int[] layerKeys;

    /**
     * A single shared object put into a layer slot while its sprite is being created, so the slot
     * is non-null during that time.
     */
    private static Object placeholderLock;
    
    /**
     * Flat queue holding five ints per entry: slot, id, type, transform (always 0 when queued),
     * scale.
     */
    private static int[] queue;

    /**
     * Index of the next queue entry for loadNextQueued to decode.
     */
    private static int queueHead;

    /**
     * Number of entries in the queue.
     */
    private static int queueSize;

    public static void loadPalettes()
    {
        DataReader stream;
        // The index resource holds one 4-byte palette id per palette, so its size divided by 4 is
        // the palette count; each palette resource holds 3 bytes per colour.
        palettes = new int[(stream = AppUtil.openReader(8716289)).size() >> 2][];
        
        for(int index = 0; index < palettes.length; index++) {
            // A read failure skips the rest of that palette, leaving it null or partly filled.
            try {
                int id = stream.readInt();
                DataReader stream1;
                palettes[index] = new int[(stream1 = AppUtil.openReader(id)).size() / 3];
                
                for(int index1 = 0; index1 < palettes[index].length; index1++) {
                    int red = stream1.readUnsignedByte();
                    int green = stream1.readUnsignedByte();
                    int blue = stream1.readUnsignedByte();
                    
                    // Components are read unsigned, so values of 128 or more stay in their own
                    // channel. Alpha is forced to opaque.
                    palettes[index][index1] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }

                // Entry 0 becomes 0, so colour index 0 decodes as fully transparent.
                palettes[index][0] = 0;
            } catch(IOException e) {
                ;
            }
        }
    }

    public static void resetQueueHead()
    {
        queueHead = 0;
    }

    public static SpriteSet createSprite(int id, boolean loadNow)
    {
        if(!loadNow) {
            // Any creation that queues its images resets queueHead to 0, so pending queue entries are
            // decoded again from the start.
            queueHead = 0;
        }
        
        SpriteSet set = null;

        try {
            // A failed load leaves set null, which is what gets returned.
            set = new SpriteSet(id, loadNow);
        } catch(IOException e) {
             ;
        }

        return set;
    }

    public static SpriteSet createSprite(int id)
    {
        return createSprite(id, false);
    }

    public static SpriteSet[] createSprites(int[] ids, boolean loadNow)
    {
        SpriteSet[] sets = new SpriteSet[ids.length];

        for(int index = 0; index < ids.length; index++) {
            sets[index] = createSprite(ids[index], loadNow);
        }
        
        return sets;
    }

    public static SpriteSet[] createSprites(int[] ids)
    {
        return createSprites(ids, false);
    }

    public static Image getImage(int n)
    {
        return loadImage(n).image;
    }

    private static ImageBuffer loadImage(int id)
    {
        ImageBuffer image = null;

        // An id of -1 yields a null image.
        if(id != -1) {
            DataReader reader;

            // A 6-byte resource refers to another image: its first byte's high nibble n gives
            // scale (n + 1) << 10, so nibble 0 is 1x and 1 is 2x, followed by a 4-byte target id
            // and a 1-byte type; it is decoded directly without a cache slot.
            if((reader = AppUtil.openReader(id)).size() == 6) {
                try {
                    int scale = ((reader.readUnsignedByte() >> 4) + 1) << 10;
                    int targetId = reader.readInt();
                    image = decodeImage(targetId, reader.readUnsignedByte(), 0, scale, -1);
                } catch(IOException e) {
                    ;
                }
            } else {
                // Any other resource is loaded as a sprite at once; the first image of frame 0 is
                // taken and the set released.
                ImageBuffer[] images = new ImageBuffer[1];
                SpriteSet set = createSprite(id, true);

                set.getFrame(0).collectImages(images);    
                image = images[0];
                set.release();
            }
        }
        
        return image;
    }

    public static void cacheSprite(int id, int flag, int mode, int scale, boolean loadNow, int[] result)
    {
        result[1] = 0;

        // Example: scale 3 gives key 512, which findSlot matches together with id and type.
        int scaleKey = (scale - 1) << 8;

        int slotIndex;

        // A slot is chosen in this order: an exact id, type and scale match, then a freed slot,
        // then a new slot at the end; a full table doubles all four arrays, e.g. from 656 to 1312
        // entries.
        if((slotIndex = findSlot(id, flag, scaleKey)) == -1) {
            if((slotIndex = findSlot(-1, 0, 0)) == -1) {
                if((slotIndex = slots.size()) == slotKeys.length) {
                    int[] keysBuffer = new int[slotIndex << 1];
                    byte[] levelsBuffer = new byte[slotIndex << 1];
                    short[] refsBuffer = new short[slotIndex << 1];
                    short[] scalesBuffer = new short[slotIndex << 1];

                    System.arraycopy(slotKeys, 0, keysBuffer, 0, slotIndex);
                    System.arraycopy(slotLevels, 0, levelsBuffer, 0, slotIndex);
                    System.arraycopy(slotRefs, 0, refsBuffer, 0, slotIndex);
                    System.arraycopy(slotScales, 0, scalesBuffer, 0, slotIndex);

                    slotKeys = keysBuffer;
                    slotLevels = levelsBuffer;
                    slotRefs = refsBuffer;
                    slotScales = scalesBuffer;
                }
                
                // A new slot starts at zero references; a reused freed slot keeps whatever count
                // it had.
                slotRefs[slotIndex] = 0;
            }

            slotKeys[slotIndex] = id;
            slotLevels[slotIndex] = (byte) flag;
            slotScales[slotIndex] = (short) scaleKey;

            // The Vector gets a null entry so it stays the same length as the slot count.
            if(slotIndex == slots.size()) {
                slots.addElement(null);
            }

            if(loadNow) {
                // The whole-number scale becomes 10-bit fixed point here, e.g. 2 becomes 2048.
                ImageBuffer image = decodeImage(id, flag, 0, scale << 10, -1);
                slots.setElementAt(image, slotIndex);
            } else {
                if(queue == null) {
                    // 3280 ints hold 656 five-int entries; the queue doubles when full.
                    queue = new int[3280];
                }

                int index;

                if((index = queueSize * 5) == queue.length) {
                    int[] buffer = new int[queue.length << 1];
                    System.arraycopy(queue, 0, buffer, 0, index);
                    queue = buffer;
                }

                queue[index] = slotIndex;
                queue[index + 1] = id;
                queue[index + 2] = flag;
                queue[index + 3] = 0;
                queue[index + 4] = scale;
                queueSize++;
                
                // move the new entry back so the queue stays sorted by id
                for(; index > 0 && queue[index + 1] < queue[index + 1 - 5]; index -= 5) {
                    // Insertion sort: the five ints of the new entry are swapped with the previous
                    // entry until that entry's id is not larger, so equal ids keep their queued
                    // order.
                    int count = 5;
                    int prev = index - 5;
                    int cur = index;
					
                    while(--count >= 0) {
                        int swap = queue[cur];
                        queue[cur] = queue[prev];
                        queue[prev] = swap;
                        cur++;
                        prev++;
                    }
                }
            }

            result[0] = slotIndex;
            result[1] = mode;
			
            return;
        }
        
        // An existing match returns its slot without decoding or queueing again.
        result[0] = slotIndex;
        result[1] = mode;
    }

    public static int getQueueSize()
    {
        return queueSize;
    }

    public static void loadNextQueued()
    {
        // load next queued sprite
        // in slot indicated via queue[index] = slotValue;
        int index = queueHead * 5;
        // Needs a non-null queue and queueHead below queueSize; a slot that already has an image,
        // e.g. from a duplicate request or a rescan after createSprite reset queueHead, is
        // skipped.
        int slot = queue[index++];
		
        if(getImageAt(slot) == null) {
            ImageBuffer image = decodeImage(queue[index++], queue[index++], queue[index++], queue[index] << 10, -1);
            slots.setElementAt(image, slot);
        }
        
        // Once the last entry has been handled, the queue is dropped and both counters return to
        // 0.
        if(++queueHead == queueSize) {
            queue = null;

            queueHead = 0;
            queueSize = 0;
        }
    }
    
    private static ImageBuffer decodeImage(int id, int type, int transform, int scale, int alpha)
    {
        if(type == 253) {
            // Type 253 wraps the id itself without reading pixel data.
            return new ImageBuffer(id);
        }

        byte[] bytes = AppUtil.readBytes(id);
        // The first two bytes are a big-endian pixel width.
        int bytesPerRow = (bytes[0] << 8) | (bytes[1] & 0xFF);
        int offset = 0;
        int rows = 0;
        int[] palette = null;

        // Type 254 is opaque RGB at 3 bytes per pixel and 255 is RGBA at 4, after a 2-byte header;
        // e.g. width 10 and 402 bytes of type 255 give (400 / 10) >> 2 = 10 rows.
        if(type == 254 || type == 255) {
            alpha = type;
            offset = 2;
            rows = ((bytes.length - offset) / bytesPerRow);
            rows = type == 254  ? rows / 3 : rows >> 2;
        } else {
            // Other types use a 10-byte header, one palette index byte per pixel, and the palette
            // at that type's index.
            offset = 10;
            rows = ((bytes.length - offset) / bytesPerRow);
            palette = palettes[type];
            alpha = -1;
        }

        int sourceWidth = bytesPerRow;
        int sourceRows = rows;

        int[] pixels = new int[rows * bytesPerRow];
        int destOffset = 0;
        int rowCtr = rows;
		
        while(--rowCtr >= 0) {
            // palette indexed
            if(alpha == -1) {
                int colCtr = bytesPerRow;
                while(--colCtr >= 0) {
                    pixels[destOffset++] = palette[bytes[offset++] & 0xFF];
                }

                continue;
            }
            
            // direct colour
            int colCtr = bytesPerRow;
            while(--colCtr >= 0) {
                int col_r = (bytes[offset++] & 0xFF) << 16;
                int col_g = (bytes[offset++] & 0xFF) << 8;
                int col_b = bytes[offset++] & 0xFF;
                int col_a =  0xFF000000;

                if(alpha == 255) {
                    col_a = (bytes[offset++] & 0xFF) << 24;
                }
            
                pixels[destOffset++] = col_a | col_r | col_g | col_b;
            }
        }

        // Nearest-neighbour scaling where 1024 means 1x; e.g. width 10 at scale 512 gives 5
        // columns sampled from source columns 0, 2, 4, 6 and 8.
        if(scale != (1 << 10)) {
            int destOffset1 = 0;
			int pixelsLength1 = scaleDimension(bytesPerRow, scale) * scaleDimension(rows, scale);
         	int[] pixels1 = new int[pixelsLength1];
            int w2 = scaleDimension(bytesPerRow, scale);
            int h2 = scaleDimension(rows, scale);

            for(int row = 0; row < h2; ++row) {
                int outerOffset = (row * rows / h2) * bytesPerRow;
                
                for(int column = 0; column < w2; ++column) {
                    int sourceOffset = outerOffset + (column * bytesPerRow / w2);
                    pixels1[destOffset1++] = pixels[sourceOffset];
                }
            }

            pixels = pixels1;
            bytesPerRow = scaleDimension(bytesPerRow, scale);
            rows = scaleDimension(rows, scale);
        }

        // With both low bits set the pixel array is reversed end for end; bit 0 alone mirrors each
        // row; any other value mirrors the rows top to bottom.
        if(transform != 0) {
            // flip vertically and/or horizontally
            if((transform & 3) == 3) {
                // 180 rotation
                // flip vertically & horizontally
                int x1 = 0;
				int[] pixels_ = pixels;
                int pixelMidpoint = (bytesPerRow * rows) >> 1;
                int j1 = bytesPerRow * rows - 1;
                while(j1 >= pixelMidpoint) {
                    int j = pixels[j1];
                    pixels_[j1--] = pixels_[x1];
                    pixels_[x1++] = j;
                }
            } else if((transform & 1) != 0) {
                // mirror horizontally
                int j;
                // Each row swaps its first half with its second half in reverse; y then skips the
                // untouched right half, including a middle pixel on odd widths.
                int n4 = bytesPerRow >> 1;
                int y = 0;
                int y1 = rows;
                while (--y1 >= 0) {
                    int x1 = y + bytesPerRow - 1;
                    int j1 = y + n4;
                    while(y < j1) {
                        j = pixels[y];
                        pixels[y++] = pixels[x1];
                        pixels[x1--] = j;
                    }
                    y += bytesPerRow - n4;
                }
            } else {
                // mirror vertically
                int j;
                int k = (rows - 1) * bytesPerRow;
                int i1 = (rows >> 1) * bytesPerRow;
                for(int i = bytesPerRow; --i >= 0;) {
                    int i2 = i;
                    int j2 = k + i;
                    int j3 = i2 + i1;
                    while(i2 < j3) {
                        j = pixels[i2];
                        pixels[i2] = pixels[j2];
                        pixels[j2] = j;
                        i2 += bytesPerRow;
                        j2 -= bytesPerRow;
                    }
                }
            }
        }

        // The size is recomputed from the unscaled width and height, matching the scaled buffer;
        // only type 254 is created without alpha processing.
        return new ImageBuffer(Image.createRGBImage(pixels, scaleDimension(sourceWidth, scale), scaleDimension(sourceRows, scale), alpha != 254));
    }
    
    private static int scaleDimension(int i, int j)
    {
        int k;
        // Result is i * j / 1024, never below 1; e.g. 3 at scale 256 gives 0, returned as 1.
        return (k = i * j >> 10) <= 0 ? 1 : k;
    }

    public static void addReferences(SpriteSet set, int delta)
    {
        if(set == null) {
			return;
		}

        // Walks the commands of every frame that isn't shared: command 1 names a slot in element
        // 3, whose count is changed by delta and floored at 0; command 9 names a layer in element
        // 4, released and cleared once its count falls to 0 or below.
        for(int index = set.size(); --index >= 0;) {
			if(set.isShared(index)) {
				continue;
			}

			SpriteFrame frame = set.getFrame(index);
			int[][] command;
			int idx = (command = frame.getCommands()).length;

			while(--idx >= 0) {
				int[] buffer;
				int args;
				if((args = (buffer = command[idx])[0]) == 1) {
					int cid = buffer[3];

					if((cid = slotRefs[cid] + delta) < 0) {
						cid = 0;
					}

					slotRefs[buffer[3]] = (short) cid;
				} else if(args == 9) {
					int pix = buffer[4];
					SpriteCache.layerCounters[pix] += delta;

					if(SpriteCache.layerCounters[pix] <= 0) {
						SpriteCache.layerCounters[pix] = 0;

						Sprite lay1;

						if((lay1 = SpriteCache.getLayerAt(pix)) != null) {
							lay1.release();
							SpriteCache.layers.setElementAt(null, pix);
						}
					}
				}
			}
		}
    }

    private static int findSlot(int id, int mode, int scale)
	{
		int idx = SpriteCache.slots.size();

		while(--idx >= 0) {
			// An id of -1 matches any freed slot whatever its type and scale; the search runs from
			// the end, so the highest matching index wins.
			if(slotKeys[idx] == id && (id == -1 || (mode == (slotLevels[idx] & 0xFF) && scale == slotScales[idx]))) {
				return idx;
			}
		}

		return -1;
	}

    public static void purgeUnused()
    {
        int index = SpriteCache.slots.size();

		while(--index >= 0) {
            // Only loaded images are dropped, so slots still waiting in the queue keep their
            // entries.
            if(slotRefs[index] == 0 && !(SpriteCache.getImageAt(index) == null)) {
   				 slots.setElementAt(null, index);
   				 slotKeys[index] = -1;
   			}
		}
    }

    public static int registerLayer(int id, boolean loadNow)
    {
        if(SpriteCache.layerKeys == null) {
			SpriteCache.layerKeys = new int[656];
			SpriteCache.layerCounters = new short[656];
         	SpriteCache.layers = new Vector(656);
		}

		int size = SpriteCache.layers.size();
		int slot;
		Sprite spr1 = null;

		// A layer already loaded with the same id is copied instead of being read again.
		for(slot = 0; slot < size; slot++) {
			if(id == SpriteCache.layerKeys[slot] && !(SpriteCache.layers.elementAt(slot) == null)) {
                SpriteSet tmp = getLayerAt(slot).getSet().copy();
                spr1 = new Sprite(tmp);
   				 break;
            }
		}

		// slot ends at the first empty layer entry, or at size when none is empty.
		for(slot = 0; slot < size; slot++) {
			if(SpriteCache.layers.elementAt(slot) == null) {
				break;
            }
		}

		// Only the counter and id arrays need doubling here; the Vector grows by itself when an
		// element is added.
		if(slot >= SpriteCache.layerKeys.length) {
			int i;
			short[] clayerUses = new short[i = (SpriteCache.layerKeys.length << 1)];
			int[] clayerId = new int[i];

			 System.arraycopy(SpriteCache.layerCounters, 0, clayerUses, 0, i >> 1);
         	System.arraycopy(SpriteCache.layerKeys, 0, clayerId, 0, i >> 1);

         	SpriteCache.layerCounters = clayerUses;
         	SpriteCache.layerKeys = clayerId;
		}

		if(slot == size) {
			SpriteCache.layers.addElement(null);
        }

		Object pointer = SpriteCache.placeholderLock == null
		                   ? SpriteCache.placeholderLock = new Object()
						   : SpriteCache.placeholderLock;

		if(spr1 == null) {
			SpriteCache.layers.setElementAt(pointer, slot);
			SpriteSet tmp = createSprite(id, loadNow);
            spr1 = new Sprite(tmp);
        }

		// The layer's use count isn't changed here; addReferences adjusts it through command 9.
		spr1.setAnimation(0, -2, false);
		SpriteCache.layers.setElementAt(spr1, slot);
		SpriteCache.layerKeys[slot] = id;
		return slot;
    }

    public static ImageBuffer getImageAt(int index)
	{
		return (ImageBuffer) slots.elementAt(index);
    }
    
    public static Sprite getLayerAt(int index)
	{
		return (Sprite) layers.elementAt(index);
    }

    public static int blendColor(int a, int b, int step, int total)
	{
		// The alpha byte is taken with >>> so it interpolates as unsigned; green is interpolated
		// in place and then masked.
		int alpha = SpriteCache.lerp(a >>> 24, b >>> 24, step, total) << 24;
		int red = SpriteCache.lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, step, total) << 16;
		int green = SpriteCache.lerp(a & 0xFF00, b & 0xFF00, step, total) & 0xFF00;
		int blue = SpriteCache.lerp(a & 0xFF, b & 0xFF, step, total);

		return alpha | red | green | blue;
    }

    public static int lerp(int from, int to, int step, int total)
	{
		// Integer division truncates toward zero, e.g. lerp(0, 255, 1, 2) is 127; a total of 0
		// throws ArithmeticException.
		return from + (((to - from) * step) / (total));
	}
}
