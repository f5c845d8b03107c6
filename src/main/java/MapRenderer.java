/*
 * Keeps a camera over a tile map made of 48x36-pixel tiles, and draws one map sprite and an
 * optional overlay sprite offset by that camera. setViewport fixes the screen rectangle and builds
 * the sprites. loadMap then sizes the visible tile window from that rectangle, so setViewport must
 * run first. setCamera clamps and wraps a pixel position and derives the tile indices that paint
 * reads. followTarget eases a scroll position toward a target before handing it to setCamera. All
 * state is static, so only one map is held at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer
{   
    /**
     * Tile size in pixels; every pixel-to-tile conversion below divides by these.
     */
    private static int TILE_WIDTH = 48;
    private static int TILE_HEIGHT = 36;

    /**
     * Map size in tiles, set by loadMap and multiplied by the tile size to get the map's pixel
     * extent for clamping.
     */
    private static int mapWidthTiles;
    private static int mapHeightTiles;

    private static int tileCol;
    private static int tileRow;

    private static short[] tileGrid;

	/**
	 * Tile columns and rows that cover the clip area, counting partial tiles at the edges.
	 */
	private static int viewCols;
	private static int viewRows;

    /**
     * Camera tile index modulo viewCols and viewRows; paint multiplies these by the tile size.
     */
    private static int firstCol;
    private static int firstRow;

    /**
     * Camera top-left in map pixels, as left by setCamera's clamping and wrapping.
     */
    static int cameraX;
    static int cameraY;

    /**
     * Visible pixel size; loadMap shrinks it to the map's pixel size when the map is smaller than
     * the viewport.
     */
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Screen offset added to every draw position, copied from viewX and viewY by loadMap.
     */
    private static int offsetX;
    private static int offsetY;

    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    private static int screenWidth;
    private static int screenHeight;

	private static Sprite mapLayer;
	private static Sprite overlayLayer;
    /**
     * Eased scroll position moved by followTarget; scrollShift sets how fast it closes the gap.
     */
    private static int scrollX;
    static int scrollY;
    private static int scrollShift;

    static
    {
        int[] firstTable = {6, 5, 6, 6};
        int[] secondTable = {7, 7, 6, 6};
    }
    
    public static void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;

        mapLayer = new Sprite(SpriteCache.createSprite(Assets.spriteIds[GameState2.selectedSlot], false), true);

        // The overlay exists only while slot 0 is selected and playerLevel is 3 or less; in any
        // other case an existing overlay is released and cleared.
        if(GameState2.selectedSlot == 0 && GameState2.playerLevel <= 3) {
  			overlayLayer = new Sprite(SpriteCache.createSprite(1900560, false), true);
		} else {
			if(overlayLayer != null)
				overlayLayer.release();
				
			overlayLayer = null;
		}
    }

    public static void release()
    {
        for(int mode_idx = 0; mode_idx < 4; mode_idx++) {
			if(mapLayer != null) {
				mapLayer.release();
				mapLayer = null;
			}
		}

		if(overlayLayer != null)
				overlayLayer.release();
				
		overlayLayer = null;
    }

    public static void loadMap(byte[] data, int width, int height)
    {
		screenWidth = AppUtil.getScreenWidth();
		screenHeight = AppUtil.getScreenHeight();

		cameraX = 0;
		cameraY = 0;

        //initialize dimensions
		mapWidthTiles = width;
		mapHeightTiles = height;
		cameraY = 0;
        cameraX = 0;
		tileCol = tileRow = firstCol = firstRow = 0;
        
		clipWidth = viewWidth; 
		clipHeight = viewHeight;
		// A viewport that is an exact multiple of the tile size needs one extra column for the
		// partial tile shown while scrolling, otherwise two; e.g. width 240 gives 240/48 = 5 + 1 =
		// 6, width 250 gives 5 + 2 = 7.
		viewCols = (clipWidth / TILE_WIDTH) + (clipWidth % TILE_WIDTH == 0 ? 1 : 2);
		viewRows = (clipHeight / TILE_HEIGHT) + (clipHeight % TILE_HEIGHT == 0 ? 1 : 2);

		// Capping clipWidth at the map's pixel width makes setCamera's upper bound, map width
		// minus clipWidth, zero rather than negative.
		if(viewCols > width) {
			viewCols = width;
			clipWidth = width * TILE_WIDTH;
		}

		if(viewRows > height) {
			viewRows = height;
			clipHeight = height * TILE_HEIGHT;
		}

	    tileGrid = new short[viewCols * viewRows];

		for(int idx = 0; idx < tileGrid.length; idx++) {
			tileGrid[idx] = -1;
		}
		
		offsetX = viewX;
		offsetY = viewY;
    }

    public static void reset()
    {
        cameraX = cameraY = 0;
        scrollX = scrollY = 0;
		// With scrollShift 1, each followTarget call moves half the remaining distance plus one
		// pixel.
		scrollShift = 1;
    }

    public static void setCamera(int x, int y, int minY, int bottomMargin)
	{
		// The x range is [0, mapPixelWidth - clipWidth]; the y range is [minY, mapPixelHeight -
		// clipHeight - bottomMargin].
		if(x < 0) {
			x = 0;
		} else  if(x >= (mapWidthTiles * TILE_WIDTH) - clipWidth) {
			x = ((mapWidthTiles * TILE_WIDTH) - clipWidth);
		}

		if(y < minY) {
			y = minY;
		} else if(y >= (mapHeightTiles * TILE_HEIGHT) - clipHeight - bottomMargin) {
		 	y = ((mapHeightTiles * TILE_HEIGHT) - clipHeight - bottomMargin);
		}

		// wrap the position into the map area
		while(x < 0) x += (mapWidthTiles * TILE_WIDTH);
		while(y < 0) y += (mapHeightTiles * TILE_HEIGHT);

		while(x >= (mapWidthTiles * TILE_WIDTH)) x -= (mapWidthTiles * TILE_WIDTH);
		while(y >= (mapHeightTiles * TILE_HEIGHT)) y -= (mapHeightTiles * TILE_HEIGHT);

		cameraX = x;
		cameraY = y;

		// Example: cameraX 100 gives tileCol 100/48 = 2, and with viewCols 7, firstCol 2.
		tileCol = cameraX / TILE_WIDTH;
		tileRow = cameraY / TILE_HEIGHT;
		firstCol = tileCol % viewCols;
		firstRow = tileRow % viewRows;
	}

    public static void followTarget(int x, int y, int bottomMargin)
    {
        // Each step is the distance shifted right by scrollShift plus one, so a small gap still
        // moves at least one pixel; e.g. scrollY 0, target 200, shift 1 gives scrollY 101.
        int position = 0 - (screenWidth / 2);
		int position1 = y - (screenHeight / 2);

		if(position > scrollX) {
			scrollX += ((position - scrollX) >> scrollShift) + 1;
		} else if(position < scrollX) {
			scrollX -= ((scrollX - position) >> scrollShift) + 1;
		}

		if(position1 > scrollY) {
			scrollY += ((position1 - scrollY) >> scrollShift) + 1;
		} else if(position1 < scrollY) {
			scrollY -= ((scrollY - position1) >> scrollShift) + 1;
		}

		// A minY of 108 keeps the camera from going above y 108.
		MapRenderer.setCamera(0 + scrollX, 0 + scrollY, 108, bottomMargin);
    }
    
    public static void centerOn(int y, int bottomMargin)
	{
		// Centres the given y in the viewport height, with no lower limit beyond 0.
		setCamera((0 - (viewCols >> 1)), y - (viewHeight >> 1), 0, bottomMargin);
	}

    public static void paint(Graphics graphics)
    {
        // Example: cameraX 100 with firstCol 2 gives tileOffsetX 4 and startX -4 - 96 = -100.
        int tileOffsetX = cameraX % TILE_WIDTH;
		int tileOffsetY = cameraY % TILE_HEIGHT;

		int startX = -(tileOffsetX) - (firstCol * TILE_WIDTH);
		int startY = -(tileOffsetY) - (firstRow * TILE_HEIGHT);
        
		 // The clip is opened to the whole screen before the draws and set again afterwards from
		 // the cached screen size.
		 graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());

		// draw background...
		mapLayer.draw(graphics, startX + offsetX, startY + offsetY);

		// ... then foreground
		if((GameState2.selectedSlot == 0 && GameState2.playerLevel <= 3)) {
			overlayLayer.draw(graphics, startX + offsetX, startY + offsetY);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
