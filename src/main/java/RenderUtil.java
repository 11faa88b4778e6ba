/*
 * Drawing helpers for a Graphics sized to the canvas buffer. One fills the play area white. The
 * other two draw part of a larger image by clipping to a destination rectangle. Each drawing call
 * leaves the clip reset to the full buffer bounds, which EggCatcherCanvas provides.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
   /**
    * Negative codes pick fixed grays: -5 black, -4 dark, -3 light, and -2 and -1 white. Any other
    * value is passed on as a 0xRRGGBB color.
    */
   private static void setPaletteColor(Graphics graphics, int color) {
      switch(color) {
      case -5:
         graphics.setColor(0, 0, 0);
         return;
      case -4:
         graphics.setColor(85, 85, 85);
         return;
      case -3:
         graphics.setColor(170, 170, 170);
         return;
      case -2:
         graphics.setColor(255, 255, 255);
         return;
      case -1:
         graphics.setColor(255, 255, 255);
         return;
      default:
         graphics.setColor(color);
      }
   }

   public static void clearScreen(Graphics graphics) {
      // The caller's current color is saved and restored around the white fill.
      int previousColor = graphics.getColor();
      setPaletteColor(graphics, -2);
      graphics.fillRect(0, 0, EggCatcherCanvas.bufferWidth, EggCatcherCanvas.playHeight);
      graphics.setColor(previousColor);
   }

   public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
      graphics.setClip(x, y, width, height);
      // The image is shifted so that its pixel (srcX, srcY) lands at (x, y). For example, srcX 16
      // and x 40 draw it at 24, and the clip shows columns 16 to 16+width-1.
      graphics.drawImage(image, x - srcX, y - srcY, 0);
      // Resets the clip to the whole buffer rather than to the caller's earlier clip.
      graphics.setClip(0, 0, EggCatcherCanvas.bufferWidth, EggCatcherCanvas.playHeight);
   }

   public static void drawImageClippedTop(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
      graphics.setClip(x, y, width, height);
      // Anchored at its top left corner; the variant above passes 0.
      graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, EggCatcherCanvas.bufferWidth, EggCatcherCanvas.playHeight);
   }
}
