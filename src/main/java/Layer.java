/** A frame layer, only as SpriteFrame.copy reads it; load never fills one. */
public final class Layer
{
    /**
     * Every field keeps its Java default (null, 0 or false).
     */
    public Tile[] tiles;
    public Sprite[] sprites;
    public Object sizeTable;
    public int offsetX, offsetY, width, height, scrollX, scrollY, mode, speed, phase, phaseStep, alpha;
    public int left, top, right, bottom, moveX, moveY, anchorX, anchorY, loopCount, cycleLength;
    public boolean flipX, flipY, enabled;
}
