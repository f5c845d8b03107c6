/** A tile of a frame layer. Frame layers are never loaded, so it carries nothing. */
public final class Tile
{
}
