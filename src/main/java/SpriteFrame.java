/**
 * Holds one frame of a sprite set: an origin, id-tagged cell rectangles, and a list of drawing
 * commands, all read by load from a DataReader. paint replays the commands through AppUtil's
 * Painter with the origin translated to a given point, drawing cached images and colored shapes,
 * switching clip rectangles and positioning nested layer sprites that overlap the clip. copy makes
 * a frame for another SpriteSet that shares the cell, command and image data but gets fresh layer
 * objects. collectImages gathers the cached images that image commands refer to. Frames built with
 * the shared flag start with empty arrays; others have none until load runs.
 */
public final class SpriteFrame {
    /**
     * Cell rectangles, searched by id in findCell.
     */
    private Cell[] cells;
    /**
     * Command records: cmd[0] is the kind, and the remaining slots depend on it as laid out by
     * load.
     */
    private int[][] commands;

    private ImageBuffer image;
    /**
     * SpriteSet this frame belongs to; copy assigns the one passed in.
     */
    private SpriteSet owner;

    /**
     * Shared zero-length arrays let loops over empty frames run without null checks.
     */
    private static final Cell[] EMPTY_CELLS = new Cell[0];
    private static final Layer[] EMPTY_LAYERS = new Layer[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * Scratch output for SpriteCache.cacheSprite, shared by all frames and read right after each
     * call.
     */
    private static int[] tmpResult = new int[2];

    private int originX;
    private int originY;
    private Layer[] layers;

    private SpriteFrame() {
    }

    /**
     * Cells, commands and image are shared by reference, so changes through one frame show in the
     * other. Layers are rebuilt, each with new default Tile objects of the same count, copied
     * sprites and the scalar settings, while sizeTable is shared.
     */
    public final SpriteFrame copy(SpriteSet set) {
        SpriteFrame clone = new SpriteFrame();
        clone.owner = set;
        clone.image = this.image;
        clone.commands = this.commands;
        clone.cells = this.cells;
        clone.originX = this.originX;
        clone.originY = this.originY;
        if (this.layers != null) {
            // the copy gets one layer per non-null entry, taken from the front of the array
            int count = 0;
            if (this.layers != null) {
                int length = this.layers.length;

                for(int i = 0; i < length; ++i) {
                    if (this.layers[i] != null) {
                        ++count;
                    }
                }
            }

            clone.layers = new Layer[count];

            for(int index = 0; index < count; ++index) {
                Layer src = this.layers[index];
                Layer dst = new Layer();
                dst.tiles = new Tile[src.tiles.length];

                for(int i = dst.tiles.length; --i >= 0; ) {
                    dst.tiles[i] = new Tile();
                }

                dst.sprites = new Sprite[src.sprites.length];

                for(int i = 0; i < src.sprites.length; ++i) {
                    dst.sprites[i] = src.sprites[i].copy();
                }

                dst.sizeTable = src.sizeTable;
                dst.offsetX = src.offsetX;
                dst.offsetY = src.offsetY;
                dst.width = src.width;
                dst.height = src.height;
                dst.scrollX = src.scrollX;
                dst.scrollY = src.scrollY;
                dst.mode = src.mode;
                dst.speed = src.speed;
                dst.phase = src.phase;
                dst.phaseStep = src.phaseStep;
                dst.alpha = src.alpha;
                dst.left = src.left;
                dst.top = src.top;
                dst.right = src.right;
                dst.bottom = src.bottom;
                dst.moveX = src.moveX;
                dst.moveY = src.moveY;
                dst.anchorX = src.anchorX;
                dst.anchorY = src.anchorY;
                dst.flipX = src.flipX;
                dst.flipY = src.flipY;
                dst.loopCount = src.loopCount;
                dst.cycleLength = src.cycleLength;
                dst.enabled = src.enabled;
                clone.layers[index] = dst;
            }
        }

        return clone;
    }

    /**
     * With isSharedFrame true the arrays start empty; otherwise they stay null, so load must run
     * before cells or commands are used.
     */
    public SpriteFrame(boolean isSharedFrame, SpriteSet set) {
        if (isSharedFrame) {
            this.cells = EMPTY_CELLS;
            this.layers = EMPTY_LAYERS;
            this.commands = EMPTY_COMMANDS;
        }

        this.owner = set;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    /**
     * Reads the origin, then the cells, then the commands. The compact format uses bytes for the
     * origin and cell sizes and signed shorts for positions, while the full format uses unsigned
     * shorts throughout. The count fields hold at most 255 cells and 65535 commands.
     */
    public final void load(DataReader in, boolean useCompact, boolean loadNow) throws java.io.IOException {
        int x;
        int y;
        if (useCompact) {
            this.originX = in.readUnsignedByte();
            this.originY = in.readUnsignedByte();
        } else {
            this.originX = in.readUnsignedShort();
            this.originY = in.readUnsignedShort();
        }

        int cellCount;
        int cnt = cellCount = in.readUnsignedByte();
        if (cellCount == 0) {
            this.cells = EMPTY_CELLS;
        } else {
            this.cells = new Cell[cnt];

            for(int i = 0; i < cnt; ++i) {
                int id = in.readUnsignedByte();
                int width;
                int height;
                if (useCompact) {
                    x = in.readShort();
                    y = in.readShort();
                    width = in.readUnsignedByte();
                    height = in.readUnsignedByte();
                } else {
                    x = in.readUnsignedShort();
                    y = in.readUnsignedShort();
                    width = in.readUnsignedShort();
                    height = in.readUnsignedShort();
                }

                this.cells[i] = new Cell(x, y, width, height, id);
            }
        }

        // cellCount is reused for the command count.
        cellCount = in.readUnsignedShort();
        if (cellCount == 0) {
            this.commands = EMPTY_COMMANDS;
        } else {
            this.commands = new int[cellCount][];
        }

        for(int i = 0; i < cellCount; ++i) {
            x = in.readUnsignedByte();
            int[] cmd;
            if (x == 1) {
                cmd = new int[5];
                if (useCompact) {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                } else {
                    cmd[1] = in.readUnsignedShort();
                    cmd[2] = in.readUnsignedShort();
                }

                y = in.readUnsignedByte();
                // The high nibble is the scale minus one and the low nibble the flip bits. For
                // example, 0x32 gives scale 4 and flip bits 2.
                int scale = (y >> 4) + 1;
                int flipBits = y & 15;
                // Java evaluates arguments left to right, so the int is read before the byte. The
                // two values left in tmpResult become cmd[3] and cmd[4], which paint uses as image
                // index and flip bits.
                SpriteCache.cacheSprite(in.readInt(), in.readUnsignedByte(), flipBits, scale, loadNow, tmpResult);
                cmd[3] = tmpResult[0];
                cmd[4] = tmpResult[1];
            } else if (x == 9) {
                cmd = new int[5];
                if (useCompact) {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                } else {
                    cmd[1] = in.readUnsignedShort();
                    cmd[2] = in.readUnsignedShort();
                }

                // This byte is read only to advance the stream; cmd[3] stays 0 for nested layers.
                y = in.readUnsignedByte();
                cmd[4] = SpriteCache.registerLayer(in.readInt(), loadNow);
            } else if (x == 7) {
                // Clip command: x, y, width and height.
                cmd = new int[5];
                if (useCompact) {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                    cmd[3] = in.readUnsignedByte();
                    cmd[4] = in.readUnsignedByte();
                } else {
                    cmd[1] = in.readUnsignedShort();
                    cmd[2] = in.readUnsignedShort();
                    cmd[3] = in.readUnsignedShort();
                    cmd[4] = in.readUnsignedShort();
                }
            } else {
                // Shape commands keep the color int in cmd[1] and four coordinates after it. In
                // compact form only kind 4 reads the last two as signed shorts; other kinds read
                // unsigned bytes.
                y = in.readInt();
                cmd = new int[6];
                if (useCompact) {
                    cmd[2] = in.readShort();
                    cmd[3] = in.readShort();
                    if (x == 4) {
                        cmd[4] = in.readShort();
                        cmd[5] = in.readShort();
                    } else {
                        cmd[4] = in.readUnsignedByte();
                        cmd[5] = in.readUnsignedByte();
                    }
                } else {
                    for(int k = 0; k < 4; ++k) {
                        cmd[k + 2] = in.readUnsignedShort();
                    }
                }

                cmd[1] = y;
            }

            cmd[0] = x;
            this.commands[i] = cmd;
        }

    }


    /**
     * Image and shape commands use frame-relative coordinates and rely on the translation, while
     * clip and nested-layer positions add x and y explicitly. flags is passed to each nested
     * sprite as its level. Translation and any changed clip are restored at the end.
     */
    public final void paint(int x, int y, int flags) {
        boolean needRestore = false;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipW = 0;
        int savedClipH = 0;
        int savedTransX = 0;
        int savedTransY = 0;
        Painter g = AppUtil.getPainter();
        savedTransX = g.getTranslateX();
        savedTransY = g.getTranslateY();
        g.setTranslate(x, y);
        int cmdIdx = 0;

        // command kinds: 1 image, 7 clip rectangle, 9 nested sprite, others are colored shapes
        for(int len = this.commands.length; cmdIdx < len; ++cmdIdx) {
            int[] cmd = this.commands[cmdIdx];
            int type = cmd[0];
            int sx;
            int sy;
            int flipBits;
            if (type == 1) {
                sx = cmd[1];
                sy = cmd[2];
                int imageIndex = cmd[3];
                ImageBuffer img = SpriteCache.getImageAt(imageIndex);
                flipBits = cmd[4];
                // Only the low two flip bits pass through, so flipBits 3 gives flip 3 and 4 gives
                // 0.
                int flip = 0;
                if ((flipBits & 1) != 0) {
                    flip = 1;
                }

                if ((flipBits & 2) != 0) {
                    flip |= 2;
                }

                g.drawImage(img, sx, sy, flip, 20);
            } else if (type == 7) {
                // The first clip command saves the clip in force, and later ones restore it before
                // setting theirs, so each rectangle starts from the original clip.
                if (!needRestore) {
                    needRestore = true;
                    savedClipX = g.getClipX();
                    savedClipY = g.getClipY();
                    savedClipW = g.getClipWidth();
                    savedClipH = g.getClipHeight();
                } else {
                    g.restoreClip(savedClipX, savedClipY, savedClipW, savedClipH);
                }

                g.setClipRect(cmd[1] + x, cmd[2] + y, cmd[3], cmd[4]);
            } else if (type == 9) {
                sx = cmd[1] + x;
                sy = cmd[2] + y;
                Sprite layerSprite = SpriteCache.getLayerAt(cmd[4]);
                SpriteSet set = layerSprite.getSet();
                // A nested sprite is positioned only when its box overlaps the clip; for sx 100,
                // offset 10 and width 30 the box spans 90 to 120. Edges that only touch count as
                // outside, and nothing is drawn here.
                if (sx - set.getOffsetX() + set.getWidth() > g.getClipX() && sy - set.getOffsetY() + set.getHeight() > g.getClipY() && sx - set.getOffsetX() < g.getClipX() + g.getClipWidth() && sy - set.getOffsetY() < g.getClipY() + g.getClipHeight()) {
                    layerSprite.setLevel(flags);
                    layerSprite.setPosition(sx, sy);
                }
            } else {
                // Kinds other than 2, 4 and 5 only change the color.
                g.setColor(cmd[1]);
                if (type == 4) {
                    g.drawRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 2) {
                    g.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                } else if (type == 5) {
                    g.drawLine(cmd[2], cmd[3], cmd[4], cmd[5]);
                }
            }
        }

        if (needRestore) {
            g.restoreClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        g.setTranslate(savedTransX, savedTransY);
    }

    public final Cell[] getCells() {
        return this.cells;
    }

    /**
     * Searches from the last cell, so with duplicate ids the later cell wins; returns null when
     * none matches.
     */
    public final Cell findCell(int id) {
        for(int i = this.cells.length; --i >= 0; ) {
            if (this.cells[i].id == id) {
                return this.cells[i];
            }
        }

        return null;
    }

    public final int[][] getCommands() {
        return this.commands;
    }

    /**
     * Drops only this frame's reference; copies sharing the image keep theirs.
     */
    public final void release() {
        if (this.image != null) {
            this.image = null;
        }

    }

    /**
     * Returns the number of image commands even when it exceeds the array. With three image
     * commands and a two-slot array, the first two images are stored and 3 is returned, so a
     * caller can size a new array from that count.
     */
    public final int collectImages(ImageBuffer[] buffers) {
        int collected = 0;
        int idx = 0;

        int cap = buffers.length;
        int i = 0;

        // counts every image command, filling the array only as far as it reaches
        for(int len = this.commands.length; i < len; ++i) {
            int[] cmd;
            if ((cmd = this.commands[i])[0] == 1) {
                if (collected < cap) {
                    buffers[collected] = SpriteCache.getImageAt(cmd[3]);
                }

                ++collected;
            }
        }

        return collected;
    }
}
