import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws through a MIDP Graphics: shapes, images with the four tile transforms, and scaled and
 * turned image regions, blended at the alpha set by draw command 18.
 */
public class Renderer {

  // Tile transform 0 none, 1 mirrored left-right, 2 mirrored top-bottom, 3 both, as Sprite
  // transforms.
  private static final int[] TRANSFORMS = {0, 2, 1, 3};
  // Pixel scratch buffers kept between draws; ImageRenderer.releaseCaches drops them.
  static int[] sourcePixels;
  static int[] targetPixels;

  final Graphics g;
  private int alpha = 255;

  public Renderer(Graphics g) {
    this.g = g;
  }

  public void setClip(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public void setColor(int r, int gr, int b) {
    g.setColor(r, gr, b);
  }

  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  public void fillRect(int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  public void drawEllipse(int x, int y, int w, int h) {
    g.drawArc(x, y, w, h, 0, 360);
  }

  public void fillEllipse(int x, int y, int w, int h) {
    g.fillArc(x, y, w, h, 0, 360);
  }

  // A filled quad around the line, thickness pixels across.
  public void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
    double len = Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
    if (len == 0) {
      return;
    }
    int nx = (int) Math.floor(-(y2 - y1) * thickness / (2 * len) + 0.5);
    int ny = (int) Math.floor((x2 - x1) * thickness / (2 * len) + 0.5);
    g.fillTriangle(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny);
    g.fillTriangle(x1 + nx, y1 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny);
  }

  /**
   * Draws the whole image with its top-left at (x, y), mirrored by transform. With blend and an
   * alpha below 255 the visible pixels are drawn at that alpha.
   */
  public void drawImage(Image img, int x, int y, int transform, boolean blend) {
    int w = img.getWidth();
    int h = img.getHeight();
    if (!blend || alpha >= 255) {
      g.drawRegion(img, 0, 0, w, h, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int left = Math.max(x, g.getClipX());
    int top = Math.max(y, g.getClipY());
    int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
    int cw = right - left;
    int ch = bottom - top;
    if (cw <= 0 || ch <= 0) {
      return;
    }
    boolean mirrorX = (transform & 1) != 0;
    boolean mirrorY = (transform & 2) != 0;
    // The source rectangle that lands on the visible part.
    int srcX = mirrorX ? x + w - right : left - x;
    int srcY = mirrorY ? y + h - bottom : top - y;
    int[] src = sourceBuffer(cw * ch);
    int[] dst = targetBuffer(cw * ch);
    img.getRGB(src, 0, cw, srcX, srcY, cw, ch);
    for (int row = 0; row < ch; row++) {
      int v = mirrorY ? ch - 1 - row : row;
      for (int col = 0; col < cw; col++) {
        int u = mirrorX ? cw - 1 - col : col;
        dst[row * cw + col] = fade(src[v * cw + u]);
      }
    }
    blit(dst, left, top, cw, ch);
  }

  /**
   * Draws the region (srcX, srcY, srcW, srcH) scaled by scaleX / 100 and scaleY / 100 (negative
   * mirrors) and turned by rotation tenths of a degree about the region point (paramA, paramB),
   * which lands on (x, y). Pixels are sampled nearest and drawn at the current alpha. Every caller
   * passes transform 0.
   */
  public void drawRegion(Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int rotation,
                         int scaleX, int scaleY, int paramA, int paramB, int transform) {
    if (scaleX == 0 || scaleY == 0 || srcW <= 0 || srcH <= 0) {
      return;
    }
    double sx = scaleX / 100.0;
    double sy = scaleY / 100.0;
    double angle = rotation * Math.PI / 1800.0;
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    // The bounding box of the four turned corners, cut by the clip.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (int corner = 0; corner < 4; corner++) {
      double px = ((corner & 1) == 0 ? -paramA : srcW - paramA) * sx;
      double py = ((corner & 2) == 0 ? -paramB : srcH - paramB) * sy;
      double tx = x + px * cos - py * sin;
      double ty = y + px * sin + py * cos;
      minX = Math.min(minX, tx);
      minY = Math.min(minY, ty);
      maxX = Math.max(maxX, tx);
      maxY = Math.max(maxY, ty);
    }
    int left = Math.max((int) Math.floor(minX), g.getClipX());
    int top = Math.max((int) Math.floor(minY), g.getClipY());
    int right = Math.min((int) Math.ceil(maxX), g.getClipX() + g.getClipWidth());
    int bottom = Math.min((int) Math.ceil(maxY), g.getClipY() + g.getClipHeight());
    int cw = right - left;
    int ch = bottom - top;
    if (cw <= 0 || ch <= 0) {
      return;
    }
    int[] src = sourceBuffer(srcW * srcH);
    int[] dst = targetBuffer(cw * ch);
    img.getRGB(src, 0, srcW, srcX, srcY, srcW, srcH);
    for (int row = 0; row < ch; row++) {
      double dy = top + row + 0.5 - y;
      for (int col = 0; col < cw; col++) {
        double dx = left + col + 0.5 - x;
        // The pixel centre turned back and unscaled into the region.
        int u = (int) Math.floor((dx * cos + dy * sin) / sx + paramA);
        int v = (int) Math.floor((dy * cos - dx * sin) / sy + paramB);
        if (u >= 0 && u < srcW && v >= 0 && v < srcH) {
          dst[row * cw + col] = fade(src[v * srcW + u]);
        } else {
          dst[row * cw + col] = 0;
        }
      }
    }
    blit(dst, left, top, cw, ch);
  }

  // Through an image, since drawRGB need not blend with what is already drawn.
  private void blit(int[] argb, int x, int y, int w, int h) {
    g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  private int fade(int argb) {
    return ((argb >>> 24) * alpha / 255) << 24 | argb & 0xffffff;
  }

  private static int[] sourceBuffer(int size) {
    if (sourcePixels == null || sourcePixels.length < size) {
      sourcePixels = new int[size];
    }
    return sourcePixels;
  }

  private static int[] targetBuffer(int size) {
    if (targetPixels == null || targetPixels.length < size) {
      targetPixels = new int[size];
    }
    return targetPixels;
  }
}
