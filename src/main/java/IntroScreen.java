/*
 * Plays a per-level intro: init chooses sprites, a picture, picture offsets and two or three text
 * strings from GameState.currentLevel. update advances the layer animations each tick. render
 * scrolls one text line at a time leftwards through a text box, lays out the framed picture,
 * advances the line index and, for some levels, switches frame and layers line by line. state 1 or
 * 2 picks the picture frame and -1 hides it, while 0, set by onStateKey, makes the next update
 * return an exit code taken from Display2.cutscene. Call init, then setRenderer, before render;
 * release frees the layers.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScreen {
   /**
    * Ten slots: 0 gives the text box through its cell 0, 6 and 7 frame the picture in states 2 and
    * 1, 8 is the picture, 5 is an overlay, and 9 exists only for levels 29, 30 and 39.
    */
   private static Sprite[] layers = null;
   /**
    * -1 hides the picture, 1 and 2 choose the frame, and 0 ends the intro on the next update.
    */
   private static int state;
   private static String[] lines;
   private static MenuFont textRenderer;
   /**
    * Left edge of the current line, in the same 15-bit fixed point as the scroll step in render.
    */
   private static int scrollX = 0;
   private static int lineIndex;
   private static boolean started;
   private static int offsetX;
   private static int offsetY;
   /**
    * Set the first time the last line finishes, so music stops and the command is queued only
    * once.
    */
   private static boolean textDone;
   private static int frameDelta;
   /**
    * When true, layer 9 is positioned in place of layer 1 and its !skipRequested update is
    * skipped.
    */
   private static boolean skipRequested;
   /**
    * When true, the overlay layer 5 is neither updated nor positioned.
    */
   private static boolean finished;
   /**
    * Set only at the end of level 39's text; layer 9 then takes layer 4's place.
    */
   private static boolean skipAll;

   static {
      int[] levels = new int[]{0, 4, 9, 10, 14, 19, 20, 24, 29, 30, 34, 39};
   }

   /**
    * Builds every layer and text line for the current GameState.currentLevel. A level with no case leaves
    * textIds null, so lines = new String[textIds.length] throws; only the listed levels may reach
    * this screen.
    */
   public static void init() {
      state = -1;
      layers = new Sprite[10];
      layers[0] = new Sprite(SpriteCache.createSprite(1966084), false);
      layers[2] = new Sprite(SpriteCache.createSprite(1966083), false);
      layers[3] = new Sprite(SpriteCache.createSprite(1966090), false);
      layers[9] = null;
      int overlayId = -1;
      int pictureId = -1;
      int[] textIds = null;
      int frameTwoId = -1;
      int frameOneId = -1;
      offsetX = 0;
      offsetY = 0;
      // Cases 3/4, 13/14, 23/24 and 33/34 share settings; offsetX and offsetY shift the picture
      // away from the centre of its frame.
      switch(GameState.currentLevel) {
         case 0:
            textIds = new int[]{65596, 65597, 65598};
            overlayId = 1966097;
            pictureId = 1376260;
            frameTwoId = 1966087;
            frameOneId = 1966089;
            break;
         case 3:
         case 4:
            textIds = new int[]{65599, 131072};
            offsetY = 30;
            overlayId = 1966088;
            pictureId = 1835008;
            frameTwoId = 1966087;
            frameOneId = 1966089;
            break;
         case 9:
            textIds = new int[]{131073, 131074, 131075};
            offsetX = 30;
            offsetY = 25;
            overlayId = 1966101;
            pictureId = 1048629;
            frameTwoId = 1966087;
            frameOneId = 1966089;
            break;
         case 10:
            textIds = new int[]{131076, 131077, 131078};
            overlayId = 1966088;
            pictureId = 1310740;
            frameTwoId = 1966091;
            frameOneId = 1966096;
            break;
         case 13:
         case 14:
            textIds = new int[]{131079, 131080};
            overlayId = 1966100;
            pictureId = 1245184;
            frameTwoId = 1966091;
            frameOneId = 1966096;
            offsetY = 5;
            break;
         case 19:
            textIds = new int[]{131081, 131082, 131083};
            offsetX = 30;
            offsetY = 5;
            overlayId = 1966101;
            pictureId = 1179654;
            frameTwoId = 1966091;
            frameOneId = 1966096;
            break;
         case 20:
            textIds = new int[]{131084, 131085, 131086};
            offsetX = 0;
            offsetY = 30;
            overlayId = 1966097;
            pictureId = 1376283;
            frameTwoId = 1966094;
            frameOneId = 1966092;
            break;
         case 23:
         case 24:
            textIds = new int[]{131087, 131088};
            overlayId = 1966097;
            pictureId = 1703936;
            frameTwoId = 1966094;
            frameOneId = 1966092;
            break;
         case 29:
            textIds = new int[]{131089, 131090, 131091};
            overlayId = 1966101;
            pictureId = 1835010;
            frameTwoId = 1966094;
            frameOneId = 1966092;
            layers[9] = new Sprite(SpriteCache.createSprite(1966098), false);
            break;
         case 30:
            textIds = new int[]{131092, 131093, 131094};
            offsetX = 10;
            offsetY = 10;
            pictureId = 1310723;
            frameTwoId = 1966095;
            frameOneId = 1966093;
            layers[9] = new Sprite(SpriteCache.createSprite(1966098), false);
            break;
         case 33:
         case 34:
            textIds = new int[]{131095, 131096};
            pictureId = 1179648;
            frameTwoId = 1966095;
            frameOneId = 1966093;
            offsetX = 65;
            offsetY = 30;
            break;
         case 39:
            textIds = new int[]{131097, 131098, 131099};
            offsetX = 65;
            offsetY = 30;
            pictureId = 1114115;
            frameTwoId = 1966095;
            frameOneId = 1966093;
            layers[9] = new Sprite(SpriteCache.createSprite(1966099), false);
      }

      // overlayId stays -1 for levels 30, 33, 34 and 39, and each of those sets finished below, so
      // that layer 5 is never updated or positioned.
      layers[1] = new Sprite(SpriteCache.createSprite(1966085), false);
      layers[4] = new Sprite(SpriteCache.createSprite(1966086), false);
      layers[6] = new Sprite(SpriteCache.createSprite(frameTwoId), false);
      layers[7] = new Sprite(SpriteCache.createSprite(frameOneId), false);
      layers[5] = new Sprite(SpriteCache.createSprite(overlayId), false);
      layers[8] = new Sprite(SpriteCache.createSprite(pictureId), false);
      layers[0].setAnimation(0, -1, false);
      layers[1].setAnimation(0, -1, false);
      if(layers[9] != null) {
         layers[9].setAnimation(0, -1, false);
      }

      layers[5].setAnimation(0, -1, false);
      layers[4].setAnimation(0, -1, false);
      layers[8].setAnimation(0, -1, false);
      // One string per id, so each level shows two or three lines.
      lines = new String[textIds.length];

      for(int i = 0; i < textIds.length; ++i) {
         lines[i] = AppUtil.getString(textIds[i]);
      }

      Cell frame;
      if((frame = layers[0].getCell(0)) != null) {
         // scroll position is fixed-point with 15 fractional bits
         scrollX = frame.width << 15;
      }

      lineIndex = 0;
      started = true;
      state = 1;
      textDone = false;
      skipRequested = false;
      finished = false;
      skipAll = false;
      // Level 30 starts with the picture hidden and layer 9 shown; 33 and 34 start on frame 2; 39
      // starts on frame 1. All four hide the overlay.
      if(GameState.currentLevel == 30) {
         skipRequested = true;
         state = -1;
         finished = true;
      } else if(GameState.currentLevel != 34 && GameState.currentLevel != 33) {
         if(GameState.currentLevel == 39) {
            finished = true;
         }

      } else {
         finished = true;
         state = 2;
      }
   }

   public static void setRenderer(MenuFont renderer) {
      textRenderer = renderer;
      AppUtil.queueCommand(14, 3);
   }

   /**
    * Returns -1 while the intro runs. Once onStateKey has set state 0, the next call consumes
    * Display2.cutscene and returns 22, 13 or 14, with 14 as the default for any other key.
    */
   public static int update(int delta) {
      // init sets started, so the command is queued once on the first update after each init.
      if(started) {
         AppUtil.queueCommand(14, 3);
         started = false;
      }

      int result = -1;
      // Once a skip key has been seen, no layers advance; the cutscene value is cleared and mapped
      // to an exit code.
      if(state == 0) {
         if(Display2.cutscene == 1) {
            Display2.cutscene = 0;
            result = 22;
         } else if(Display2.cutscene == 2) {
            Display2.cutscene = 0;
            result = 13;
         } else if(Display2.cutscene == 3) {
            Display2.cutscene = 0;
            result = 14;
         } else {
            Display2.cutscene = 0;
            result = 14;
         }

         return result;
      } else {
         // Kept so render can turn the same tick into a scroll step.
         frameDelta = delta;
         layers[0].update(delta);
         layers[1].update(delta);
         if(!finished) {
            layers[5].update(delta);
         }

         if(layers[9] != null && !skipRequested) {
            layers[9].update(delta);
         }

         if(layers[9] != null && !skipAll) {
            layers[9].update(delta);
         }

         layers[4].update(delta);
         layers[8].update(delta);
         return result;
      }
   }

   public static void render(Graphics g) {
      int width = AppUtil.getScreenWidth();
      int height = AppUtil.getScreenHeight();
      Cell frame = null;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      layers[0].setPosition(0, 0);
      int picX;
      int picY;
      // State 2 frames the picture with layer 6 and state 1 with layer 7; states -1 and 0 position
      // neither frame nor picture.
      if(state == 2) {
         layers[6].setPosition(0, 0);
         frame = layers[6].getCell(0);
         picX = layers[6].getX();
         picY = layers[6].getY();
         // Without cell 0 in the frame sprite the clip defaults to 100 by 100.
         int clipWidth = 100;
         int clipHeight = 100;
         if(frame != null) {
            // center the picture inside the frame
            picX = frame.x + (frame.width - layers[8].getWidth() >> 1);
            picY = frame.y + (frame.height - layers[8].getHeight() >> 1);
            clipWidth = frame.width;
            clipHeight = frame.height;
         }

         g.setClip(frame.x, frame.y, clipWidth, clipHeight);
         layers[8].setPosition(picX + offsetX, picY + offsetY);
         g.setClip(0, 0, width, height);
         layers[3].setPosition(0, 0);
      } else if(state == 1) {
         layers[7].setPosition(0, 0);
         frame = layers[7].getCell(0);
         picX = layers[7].getX();
         picY = layers[7].getY();
         int clipWidth = 100;
         int clipHeight = 100;
         if(frame != null) {
            // Subtraction binds before the shift. For a frame at x 20 and 120 wide with an 80-wide
            // picture, picX = 20 + (40 >> 1) = 40, and with offsetX 30 the picture sits at 70.
            picX = frame.x + (frame.width - layers[8].getWidth() >> 1);
            picY = frame.y + (frame.height - layers[8].getHeight() >> 1);
            clipWidth = frame.width;
            clipHeight = frame.height;
         }

         g.setClip(frame.x, frame.y, clipWidth, clipHeight);
         layers[8].setPosition(picX + offsetX, picY + offsetY);
         g.setClip(0, 0, width, height);
         if(!finished) {
            layers[5].setPosition(0, 0);
         }

         layers[3].setPosition(0, 0);
      }

      if(!skipRequested) {
         layers[1].setPosition(0, 0);
      } else {
         layers[9].setPosition(0, 0);
      }

      Cell textFrame = layers[0].getCell(0);
      // Without a text box cell, the box starts at a quarter of the width and half the height and
      // spans three quarters of the width; on a 240-wide screen that is x 60, width 180.
      int textX = width >> 2;
      int textY = height >> 1;
      int textWidth = width - (width >> 2);
      if(textFrame != null) {
         textX = textFrame.x;
         textY = textFrame.y;
         textWidth = textFrame.width;
      }

      // Clipping to one font height cuts the scrolling text off at the box edges.
      g.setClip(textX, textY, textWidth, textRenderer.getHeight());
      // The baseline sits half a font height plus 3 pixels below the box top.
      textRenderer.drawString(g, lines[lineIndex], scrollX >> 15, textY + (textRenderer.getHeight() >> 1) + 3, 0);
      g.setClip(0, 0, width, height);
      // 1638400 is 50 << 15, so text moves 50 pixels per 1000 delta units; a delta of 40 gives
      // 65536, which is 2 pixels.
      int step = 1638400 * frameDelta / 1000;
      scrollX -= step;
      // Pixels the line has moved left of x 0.
      int scrolled = -(scrollX >> 15);
      // The line changes once its right end passes the screen centre: with width 240 and a
      // 300-pixel string, that is when scrolled exceeds 180.
      if(scrolled > textRenderer.stringWidth(lines[lineIndex]) - (width >> 1)) {
         ++lineIndex;
         if(lineIndex >= lines.length) {
            if(!textDone) {
               textDone = true;
               AppUtil.stopMusic();
               AppUtil.queueCommand(15, 0);
            }

            // Level 39 has three lines, so this fires at its first wrap and hides everything
            // through skipAll and state -1.
            if(lineIndex == 3 && GameState.currentLevel == 39) {
               skipAll = true;
               state = -1;
               AppUtil.endGame();
            } else {
               state = 1;
            }

            lineIndex = 0;
         }

         if(GameState.currentLevel == 29) {
            if(!textDone) {
               if(lineIndex == 0) {
                  skipRequested = false;
               } else if(lineIndex == 1) {
                  skipRequested = true;
                  state = 2;
               } else if(lineIndex == 2) {
                  skipRequested = true;
                  state = -1;
               }
            } else {
               skipRequested = true;
               state = -1;
            }
         } else if(GameState.currentLevel == 30) {
            if(textDone) {
               skipRequested = false;
               state = 2;
            } else {
               if(lineIndex == 0) {
                  skipRequested = true;
                  state = -1;
               }

               if(lineIndex == 1) {
                  skipRequested = false;
                  state = 2;
               } else if(lineIndex == 2) {
                  skipRequested = false;
                  state = 1;
               }
            }
         } else if(GameState.currentLevel != 33 && GameState.currentLevel != 34) {
            if(GameState.currentLevel != 39) {
               if(lineIndex == 1) {
                  state = 2;
               } else {
                  state = 1;
               }
            }
         } else {
            state = 2;
         }

         // The next line starts with its left edge at x equal to the text box width.
         scrollX = textWidth << 15;
      }

      layers[2].setPosition(0, 0);
      if(!skipAll) {
         layers[4].setPosition(0, 0);
      } else {
         layers[9].setPosition(0, 0);
      }

   }

   public static void onStateKey(int key, int event) {
      // Keys 14 and 15 with event 3, or a key that mapKey turns into 53 with event 0, all end the
      // intro.
      if(event == 3 && key == 14 || event == 3 && key == 15 || event == 0 && AppUtil.mapKey(key) == 53) {
         state = 0;
      }

   }

   public static void release() {
      // Every slot is released and nulled, so init must run again before update or render.
      for(int i = 0; i < layers.length; ++i) {
         if(layers[i] != null) {
            layers[i].release();
         }

         layers[i] = null;
      }

   }
}
