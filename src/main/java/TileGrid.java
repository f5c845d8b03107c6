/*
 * Runs the playfield: two rows of tiles whose breakage is tracked per column, camera bounds taken
 * from the TileMap row count, and level progress counters. initMap builds sprites and arrays and
 * then calls resetMap to clear all state. updateGrid runs each tick, advancing waves, sprites,
 * tile marker timers and the stacks of units spawned above broken lower-row tiles. handleEvent
 * takes unit events to count moves, gold and arrivals and to break tiles. render draws the map,
 * the broken tiles and the units, while isCleared and isComplete report end conditions. Positions
 * use fixed point with 15 fractional bits, and tiles are 48 by 36 pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class TileGrid {
   // fixed-point value with 15 fractional bits
   public static final int ORIGIN = 144 << 15;
   /**
    * Screen x that centres the map horizontally.
    */
   public static int mapLeft = 0;
   private static int minVisibleY = 0;
   public static int maxY = 0;
   public static int cameraY = 0;
   public static int lowerY = 0;
   public static boolean active = false;
   private static int delayTicks;
   public static int scrollOffset;
   public static int viewHeight;
   private static Sprite tileSprite;
   private static Sprite markerSprite;
   private static Sprite borderSprite;
   private static Sprite overlaySprite;
   private static Sprite bottomSprite;
   /**
    * Per row and column: -2 means not playable or marker finished, -1 means idle, and 0 or more
    * means a marker is playing.
    */
   private static int[][] tileState;
   private static int[][] tileTimers;
   /**
    * Tile frame per cell: 0 intact, 4 broken, 2 or 3 for an intact tile left or right of a broken
    * one, and 1 when both neighbours are broken.
    */
   private static int[][] tileFlags;
   public static int spriteOffset = 0;
   private static int rowLeft = 0;
   private static int columns;
   /**
    * Indexed by column minus TileMap.offsetX; a row of -1 means no spawning in that column.
    */
   private static int[] pieceTimers;
   private static int[] pieceRows;
   private static int elapsed;
   public static int moveCount;
   public static int targetCount;
   private static int arrivedCount;
   private static boolean forceEnd = false;
   public static boolean flagged = false;

   public static void initMap() {
      // Row counts are turned into pixels and then into fixed point. With padRows 1, minVisibleY
      // is 3 * 36 = 108 pixels, stored as 108 << 15.
      minVisibleY = (2 + TileMap.padRows) * 36 << 15;
      maxY = (TileMap.rows - 3) * 36 << 15;
      cameraY = (5 + TileMap.padRows) * 36 << 15;
      lowerY = (TileMap.rows - 4) * 36 << 15;
      // The border, bottom and overlay sprites are built once and kept across maps until
      // releaseMap.
      if(borderSprite == null) {
         borderSprite = new Sprite(SpriteCache.createSprite(1048621, false), false);
         bottomSprite = new Sprite(SpriteCache.createSprite(1048623, false), false);
         overlaySprite = new Sprite(SpriteCache.createSprite(1048622, false), true);
      }

      computeLayout();
      // These arrays are sized from the columns that computeLayout has just set, and they are only
      // rebuilt after releaseMap has cleared tileSprite.
      if(tileSprite == null) {
         tileState = new int[2][columns];
         tileTimers = new int[2][columns];
         tileSprite = new Sprite(SpriteCache.createSprite(Assets.levelSprites[GameState2.selectedSlot], false), false);
         tileSprite.setFrame(0);
         // Height of frame 0; row 0 is drawn raised by this amount.
         spriteOffset = tileSprite.getBottom() - tileSprite.getY();
         markerSprite = new Sprite(SpriteCache.createSprites(new int[]{1048627, 1048628}, false), false);
      }

      tileFlags = new int[2][columns];
      pieceTimers = new int[TileMap.cellWidth];
      pieceRows = new int[TileMap.cellWidth];
      resetMap();
   }

   public static void releaseMap() {
      tileFlags = null;
      pieceTimers = null;
      pieceRows = null;
      if(borderSprite != null) {
         borderSprite.release();
         borderSprite = null;
         bottomSprite.release();
         bottomSprite = null;
         overlaySprite.release();
         overlaySprite = null;
      }

      if(tileSprite != null) {
         tileState = null;
         tileTimers = null;
         tileSprite.release();
         tileSprite = null;
         markerSprite.release();
         markerSprite = null;
      }

   }

   public static void resetMap() {
      delayTicks = 1;
      // The level is complete after one arrival per wave unit, plus one more when the level has an
      // extra phase.
      targetCount = WaveManager.totalCount;
      if(Assets.hasExtraPhase(GameState.currentLevel)) {
         ++targetCount;
      }

      moveCount = 0;
      arrivedCount = 0;
      active = true;
      scrollOffset = 0;
      elapsed = 0;

      for(int row = 0; row < 2; ++row) {
         for(int col = 0; col < columns; ++col) {
            // Only columns offsetX through maxX are playable; the others start at -2 and never get
            // a marker.
            if(col >= TileMap.offsetX && col <= TileMap.maxX) {
               tileState[row][col] = -1;
            } else {
               tileState[row][col] = -2;
            }

            tileTimers[row][col] = 0;
            tileFlags[row][col] = 0;
         }
      }

      for(int i = 0; i < TileMap.cellWidth; ++i) {
         pieceTimers[i] = 0;
         pieceRows[i] = -1;
      }

      forceEnd = false;
      flagged = false;
   }

   public static void computeLayout() {
      // Subtraction binds before the shift: on a 240-wide display with 4 columns, (240 - 192) >> 1
      // = 24.
      mapLeft = Display2.width - TileMap.columns * 48 >> 1;
      columns = TileMap.columns;
      int rowWidth = 48 * columns;
      rowLeft = Display2.width - rowWidth >> 1;
   }

   public static void setScroll(int offset) {
      scrollOffset = offset;
   }

   public static int toPixelX(int x) {
      return x * 48;
   }

   public static int toPixelY(int x) {
      return x * 36;
   }

   /**
    * Cell index to pixels: with 5 columns, index 7 gives column 2 at 96 pixels and row 1 at 36
    * pixels.
    */
   public static int columnPixel(int x) {
      return x % TileMap.columns * 48;
   }

   public static int rowPixel(int x) {
      return x / TileMap.columns * 36;
   }

   public static int cellX(int x) {
      return mapLeft + columnPixel(x);
   }

   public static int cellY(int x) {
      return 0 + rowPixel(x) - MapRenderer.cameraY;
   }

   public static int tileIndex(int x, int y) {
      // 1572864 is 48 << 15 and 1179648 is 36 << 15, so fixed-point positions are divided by whole
      // tiles. For x 100 pixels, y 40 pixels and 5 columns, the index is 1 * 5 + 2 = 7.
      int column = x / 1572864;
      return y / 1179648 * TileMap.columns + column;
   }

   public static boolean inRange(int y) {
      return y >= minVisibleY && y <= maxY;
   }

   /**
    * True when a span from y to y + height touches the band between minVisibleY and maxY.
    */
   public static boolean overlapsRange(int y, int height) {
      return y + height >= minVisibleY && y <= maxY;
   }

   public static void updateGrid(int delta) {
      elapsed += delta;
      // Debug bit 128 forces isComplete true and isCleared false; bit 64 makes isCleared true.
      if(GameState2.cheatUnlocked && (Display2.debugKeys & 128) != 0) {
         forceEnd = true;
      }

      if(GameState2.cheatUnlocked && (Display2.debugKeys & 64) != 0) {
         flagged = true;
      }

      // Waves and sprites advance only while active, which resetMap sets.
      if(active) {
         WaveManager.update(delta);
         SpriteManager.update(delta);
      }

      MapRenderer.followTarget(0, scrollOffset, viewHeight);

      for(int row = 0; row < 2; ++row) {
         // Selecting the row's animation makes getLength below return that row's marker length.
         markerSprite.setAnimation(row, -1, false);

         for(int col = TileMap.offsetX; col <= TileMap.maxX; ++col) {
            if(tileState[row][col] > -1) {
               tileTimers[row][col] += delta;
               // A marker plays once; when its timer reaches the animation length the tile drops
               // to -2.
               if(tileTimers[row][col] >= markerSprite.getLength()) {
                  tileState[row][col] = -2;
               }
            }
         }
      }

      Unit.updateTimers(delta);

      for(int i = 0; i < TileMap.cellWidth; ++i) {
         // Each broken lower-row column spawns four units, at rows 0 to 3, one every 400 time
         // units. The first spawns on the tick after the break, because the timer is at zero or
         // below.
         if(pieceRows[i] > -1 && pieceRows[i] < 4) {
            pieceTimers[i] -= delta;
            if(pieceTimers[i] < 0) {
               int column = i + TileMap.offsetX;
               // Each step rises one tile: with pieceRows 2, the unit appears 72 pixels above the
               // lower row.
               Unit unit = Unit.acquire(34, 5, column * 48, (lowerY >> 15) - pieceRows[i] * 36);
               if(unit != null) {
                  // 1572864 and 1179648 are one tile's width and height in fixed point.
                  unit.stats[10] = 1572864;
                  unit.stats[11] = 1179648;
                  unit.stats[7] = 9999;
               }
               pieceTimers[i] = 400;
               ++pieceRows[i];
            }
         }
      }

      if(overlaySprite != null) {
         overlaySprite.update(delta);
      }

   }

   public static void handleEvent(int event, Unit unit) {
      switch(event) {
      // With delayTicks at 1, the first event 0 after resetMap drops it to 0, and isCleared then
      // reports true; later events 0 do nothing.
      case 0:
         if(delayTicks > 0) {
            --delayTicks;
            return;
         }
         break;
      case 1:
         ++moveCount;
         GameState.counterBar.setAnimation(0, 1, true);
         // Every event 1 counts a move, and gold is added only when the reward for this unit type
         // and level is positive.
         if(Assets.goldReward(unit.typeId, unit.level) > 0) {
            GameState.addGold(Assets.goldReward(unit.typeId, unit.level));
            GameState.counting = true;
         }
         break;
      case 2:
      // Event 4 counts both a move and an arrival; event 2 counts only an arrival.
      case 4:
         if(event == 4) {
            ++moveCount;
            GameState.counterBar.setAnimation(0, 1, true);
         }

         ++arrivedCount;
         break;
      case 3:
      case 5:
         // A non-flying unit breaks only the column under its centre. A flying unit breaks every
         // column from its left to its right edge, clamped to the playable range.
         int centerX = unit.pointX(0) + (Unit.widthTable[0][unit.typeId] >> 1);
         int last;
         int column = last = SpriteManager.toColumn(centerX);
         if(Assets.isFlying(unit.typeId)) {
            column = SpriteManager.toColumn(unit.pointX(0));
            last = SpriteManager.toColumn(unit.pointX(0) + Unit.widthTable[0][unit.typeId]);
            if(column < TileMap.offsetX) {
               column = TileMap.offsetX;
            }

            if(last > TileMap.maxX) {
               last = TileMap.maxX;
            }
         }

         // Event 3 breaks the lower row and event 5 the upper row.
         int row = event == 3 ? 1 : 0;

         while(column <= last) {
            // A tile already broken is skipped, so its marker is not restarted.
            if(tileFlags[row][column] != 4) {
               tileState[row][column] = 0;
               int length = tileFlags[0].length;
               // mark this tile as broken and its neighbours as edges
               if(column < length && tileFlags[row][column] != 4) {
                  // Marking neighbours keeps the frame rule: an intact tile next to one break gets
                  // 2 or 3, and one between two breaks gets 1.
                  tileFlags[row][column] = 4;
                  if(column > 0) {
                     if(tileFlags[row][column - 1] == 0) {
                        tileFlags[row][column - 1] = 2;
                     } else if(tileFlags[row][column - 1] != 4) {
                        tileFlags[row][column - 1] = 1;
                     }
                  }

                  if(column < length - 1) {
                     if(tileFlags[row][column + 1] == 0) {
                        tileFlags[row][column + 1] = 3;
                     } else if(tileFlags[row][column + 1] != 4) {
                        tileFlags[row][column + 1] = 1;
                     }
                  }
               }

               // Breaking a lower-row tile starts that column's spawn stack and, for a non-flying
               // unit, sets the unit's state to 14.
               if(row == 1) {
                  if(!Assets.isFlying(unit.typeId)) {
                     unit.setState(14);
                  }

                  pieceRows[column - TileMap.offsetX] = 0;
               }
            }

            ++column;
         }
         break;
      }

   }

   public static void render(Graphics g) {
      TileMap.render(g);
      // Centres the sprite by its x against a 240-pixel-wide layout: on a 320-wide display with
      // sprite x 0, it is drawn at 40.
      int bottomX = Display2.width - 240 + bottomSprite.getX() >> 1;
      bottomSprite.draw(g, bottomX, -MapRenderer.cameraY);

      for(int row = 0; row < 2; ++row) {
         // Only the broken pass runs here, so intact tiles and markers are not drawn by render.
         renderRows(g, row, true);
      }

      SpriteManager.paint(g);
      if(Unit.units != null) {
         // Units are drawn after the sprite manager so they appear on top; only slots below
         // slotsInUse that are flagged in use are drawn.
         for(int i = 0; i < Unit.slotsInUse; ++i) {
            if(Unit.slotInUse[i]) {
               Unit.units[i].draw(g);
            }
         }
      }

   }

   public static void renderRows(Graphics g, int row, boolean broken) {
      // Row 1 also draws markers for idle tiles, while row 0 draws only markers that are playing.
      int minState = row == 0?-1:-2;
      int rowY = row == 0?cameraY:lowerY;
      int borderX = 0;
      // Screen y is the row's fixed-point y in pixels minus the camera.
      int drawY = (rowY >> 15) - MapRenderer.cameraY;
      if(row == 0) {
         drawY -= spriteOffset;
      }

      for(int col = 0; col < columns; ++col) {
         int drawX = col * 48 + rowLeft;
         // The broken pass draws broken tiles in playable columns only; the other pass draws every
         // tile not broken.
         if(broken && tileFlags[row][col] == 4 && col >= TileMap.offsetX && col <= TileMap.maxX || !broken && tileFlags[row][col] != 4) {
            tileSprite.setFrame(tileFlags[row][col]);
            tileSprite.draw(g, drawX, drawY);
         }

         if(!broken && tileState[row][col] > minState) {
            markerSprite.setAnimation(row, -1, false);
            markerSprite.update(tileTimers[row][col]);
            markerSprite.draw(g, drawX, drawY);
         }
      }

      // Only the lower row gets the border and overlay, placed the same way as the bottom sprite.
      if(row == 1) {
         borderX = Display2.width - 240 + borderSprite.getX() >> 1;
         borderSprite.draw(g, borderX, drawY);
         overlaySprite.draw(g, borderX, drawY);
      }

   }

   public static boolean isCleared() {
      // forceEnd takes priority, then flagged, and otherwise the first event 0 must have arrived.
      return forceEnd?false:(flagged?true:(delayTicks == 0?true:false));
   }

   public static boolean isLowerEmpty() {
      for(int col = TileMap.offsetX; col <= TileMap.maxX; ++col) {
         // Edge frames count too, so any break in a playable lower column makes this false.
         if(tileFlags[1][col] != 0) {
            return false;
         }
      }

      return true;
   }

   public static boolean isComplete() {
      // forceEnd overrides the counters; otherwise the level is complete once arrivals reach
      // targetCount.
      return forceEnd?true:(arrivedCount >= targetCount);
   }
}
