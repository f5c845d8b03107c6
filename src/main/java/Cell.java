/**
 * A rectangle of a sprite frame, looked up by its id byte. x and y are relative to the frame's
 * origin. type is the id.
 */
public final class Cell
{
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;
    public int type;

    public Cell(int x, int y, int width, int height, int id)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
        // type starts as a copy of id; both fields are public and may later differ.
        this.type = id;
    }
}
