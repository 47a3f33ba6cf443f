import javax.microedition.lcdui.Image;

/**
 * Draws into a mutable image: the tile buffer and the layer images of draw command 29.
 */
public class ImageRenderer extends Renderer {

  public ImageRenderer(Image image) {
    super(image.getGraphics());
  }

  // Drops the pixel scratch buffers that renderers keep between draws.
  public static void releaseCaches() {
    sourcePixels = null;
    targetPixels = null;
  }
}
