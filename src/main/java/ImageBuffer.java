/*
 * Wraps an LCDUI Image together with an optional logical width and height that replaces the
 * image's own size. A Graphics exists only when the image is mutable. reset stores the logical
 * size and clips drawing either to it or, when it is unset, to the whole image. getWidth and
 * getHeight report the logical size in preference to the real one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
   Image image;
   Graphics graphics;
   int[] pixels;
   int[][] pixelRows;
   int lastTick;
   int offsetX;
   int width;
   int height;

   public ImageBuffer(Image image) {
      this.image = image;
      // An immutable image gets no Graphics, so graphics stays null and reset skips clipping for
      // it.
      if(image.isMutable()) {
         this.graphics = image.getGraphics();
      }

   }

   public ImageBuffer(int width, int height) {
      this.image = Image.createImage(width, height);
      this.graphics = this.image.getGraphics();
   }

   public ImageBuffer(int imageId) {
      this(AppUtil.loadImage(imageId));
   }

   public final void reset(int mode, int width, int height) {
      this.lastTick = 0;
      this.offsetX = 0;
      this.width = width;
      this.height = height;
      if(this.image.isMutable()) {
         if(this.hasSize()) {
            this.graphics.setClip(0, 0, width, height);
         } else {
            this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
         }

      }
   }

   /**
    * Both dimensions must be nonzero; a size of 100 by 0 counts as unset, and reset then clips to
    * the full image.
    */
   public final boolean hasSize() {
      return this.width == 0 || this.height == 0?false:true;
   }

   public final int getHeight() {
      return this.height != 0?this.height:this.image.getHeight();
   }

   public final void getRgb(int[] rgbData, int offset, int scanLength, int x, int y, int regionWidth, int regionHeight) {
      if(this.hasSize()) {
         ;
      }

      Image source = this.image;
      source.getRGB(rgbData, offset, scanLength, x, y, regionWidth, regionHeight);
   }

   /**
    * Each dimension falls back on its own: with width 0 and height 50, this returns the image
    * width while getHeight returns 50.
    */
   public final int getWidth() {
      return this.width != 0?this.width:this.image.getWidth();
   }
}
