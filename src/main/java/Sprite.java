import javax.microedition.lcdui.Graphics;

/**
 * Playback state over one SpriteSet per animation. A null set or id -1 draws nothing, reports
 * size 0 and length 0 and is finished. Play counts: n > 0 plays n times, -1 loops, 0 holds
 * without advancing, -2 uses the set's own loop flag.
 */
public final class Sprite
{
    /** The normal playback rate for setAnimFrame (1.0 in 1/1024 units). */
    public static int globalTick = 1024;

    /**
     * A shared empty array, so getCells never returns null.
     */
    private static final Cell[] NO_CELLS = new Cell[0];

    private SpriteSet[] sets;

    private boolean loop;

    private int anim;

    private int playCount;

    private int time;

    /**
     * -1 means no frame is held and time picks the frame.
     */
    private int heldFrame = -1;

    /**
     * Rate is in 1/1024 units, and this default equals the normal globalTick.
     */
    private int rate = 1024;

    private boolean flipped;

    private int level;

    private int posX, posY;

    public Sprite(SpriteSet set)
    {
        this(new SpriteSet[] { set }, false);
        // This runs after this(...), so -2 replaces the play count taken from loop.
        playCount = -2;
    }

    public Sprite(SpriteSet set, boolean loop)
    {
        this(new SpriteSet[] { set }, loop);
    }

    /** One set per animation; elements may be null. loop sets the default animation's play. */
    public Sprite(SpriteSet[] sets, boolean loop)
    {
        this.sets = sets;
        this.loop = loop;
        playCount = loop ? -1 : 1;
    }

    public Sprite(int id)
    {
        this(SpriteCache.createSprite(id));
    }

    /**
     * Selects animation anim (clamped) with a play count. With keepIfSame the running play goes
     * on when anim is already selected; otherwise it restarts at time 0.
     */
    public void setAnimation(int anim, int playCount, boolean keepIfSame)
    {
        if(anim >= sets.length) {
            anim = sets.length - 1;
        }

        // With an empty sets array the clamp above gives -1, and this lifts it to 0.
        if(anim < 0) {
            anim = 0;
        }

        // The running play keeps its play count as well as its time.
        if(keepIfSame && anim == this.anim) {
            return;
        }

        this.anim = anim;
        this.playCount = playCount;
        time = 0;
        // A new animation drops any held frame.
        heldFrame = -1;
    }

    /** Advances the elapsed time by dtMs at the current rate (not while holding). */
    public void update(int dtMs)
    {
        if(playCount != 0) {
            // Integer division truncates: 40 ms at rate 512 adds 20, but 1 ms at rate 512 adds 0.
            time += dtMs * rate / globalTick;
        }
    }

    public void setTime(int t)
    {
        time = t * rate / globalTick;
    }

    /** Sets the playback rate; globalTick is the normal rate. */
    public void setAnimFrame(int rate)
    {
        this.rate = rate;
    }

    /** Shows frame f (clamped) of the current animation until the next setAnimation. */
    public void setFrame(int frame)
    {
        int count = getFrameCount();
        // With no frames, any frame becomes -1, which means no frame is held.
        heldFrame = frame >= count ? count - 1 : frame < 0 ? 0 : frame;
    }

    public void setFlipped(boolean flipped)
    {
        this.flipped = flipped;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getAnimation()
    {
        return anim;
    }

    public SpriteSet getSet()
    {
        // sets[anim] may be null, for example after release.
        return sets.length == 0 ? null : sets[anim];
    }

    private int plays()
    {
        SpriteSet set = getSet();
        // -2 is resolved on each call, so it follows the current set's loop flag.
        return playCount == -2 ? (set != null && set.isLooping() ? -1 : 1) : playCount;
    }

    public int getFrameCount()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.size();
    }

    public int getLength()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.getLength();
    }

    public boolean isFinished()
    {
        int length = getLength();
        int plays = plays();
        // A looping (-1) or holding (0) play never finishes unless its length is 0. With length
        // 500 and 2 plays it finishes at time 1000.
        return length <= 0 || (plays > 0 && time >= plays * length);
    }

    /** Time within the current play. */
    private int playTime()
    {
        int length = getLength();

        if(length <= 0 || time < 0) {
            return 0;
        }

        // A finished play stays at its end time, so the last frame keeps showing.
        return isFinished() ? length : time % length;
    }

    public int getFrameIndex()
    {
        // A held frame wins over time.
        if(heldFrame >= 0) {
            return heldFrame;
        }

        SpriteSet set = getSet();
        return set == null || set.size() == 0 ? 0 : set.frameAt(playTime());
    }

    private SpriteFrame frame()
    {
        SpriteSet set = getSet();
        return set == null || set.size() == 0 ? null : set.getFrame(getFrameIndex());
    }

    public int getWidth()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.getWidth();
    }

    public int getHeight()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.getHeight();
    }

    public int getFrameWidth()
    {
        return getWidth();
    }

    /** Every frame of a set shares the set's box. */
    public int getFrameWidth(int frame)
    {
        return getWidth();
    }

    public int getFrameHeight(int frame)
    {
        return getHeight();
    }

    /** Distance from the box's left edge to the origin. */
    public int getOffsetX()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.getOffsetX();
    }

    public int getOffsetY()
    {
        SpriteSet set = getSet();
        return set == null ? 0 : set.getOffsetY();
    }

    /** Box left at the last position. */
    public int getX()
    {
        return posX - getOffsetX();
    }

    public int getY()
    {
        return posY - getOffsetY();
    }

    public int getBottom()
    {
        return getY() + getHeight();
    }

    /** Height of the box below the origin. */
    public int getBaseHeight()
    {
        return getHeight() - getOffsetY();
    }

    public Cell getCell(int id)
    {
        SpriteFrame frame = frame();
        return frame == null ? null : frame.findCell(id);
    }

    public Cell[] getCells()
    {
        SpriteFrame frame = frame();
        return frame == null ? NO_CELLS : frame.getCells();
    }

    /** A sprite over copies of the sets, with its own playback state. */
    public Sprite copy()
    {
        SpriteSet[] copies = new SpriteSet[sets.length];

        for(int i = 0; i < sets.length; i++) {
            copies[i] = sets[i] == null ? null : sets[i].copy();
        }

        Sprite sprite = new Sprite(copies, loop);
        // Only the play count is copied; time, rate, held frame, flip and level start fresh.
        sprite.playCount = playCount;
        return sprite;
    }

    /** Releases every set; the sprite then draws nothing. */
    public void release()
    {
        for(int i = 0; i < sets.length; i++) {
            if(sets[i] != null) {
                sets[i].release();
                sets[i] = null;
            }
        }
    }

    /** Draws the current frame with its origin at x, y. */
    public void draw(Graphics g, int x, int y)
    {
        AppUtil.getPainter().setGraphics(g);
        // draw only binds g; setPosition does the painting.
        setPosition(x, y);
    }

    /** Draws the current frame with its origin at x, y through AppUtil.getPainter(). */
    public void setPosition(int x, int y)
    {
        // The position is stored even when nothing is drawn, so getX and getY still follow it.
        posX = x;
        posY = y;
        SpriteFrame frame = frame();
        Painter painter = AppUtil.getPainter();

        if(frame == null || painter.getGraphics() == null) {
            return;
        }

        SpriteSet set = getSet();
        int t = playTime();
        boolean looping = plays() < 0;
        // Tracks 1 and 2 of the set add x and y offsets at the current play time.
        x += set.trackValue(1, t, looping);
        y += set.trackValue(2, t, looping);

        int axis = painter.getMirrorAxis();
        // A flipped sprite mirrors about its own origin x after the track offsets; afterwards the
        // previous mirror and axis are restored.
        boolean mirrored = flipped ? painter.setMirror(true, x) : false;
        frame.paint(x - frame.getOriginX(), y - frame.getOriginY(), level);

        if(flipped) {
            painter.setMirror(mirrored, axis);
        }
    }
}
