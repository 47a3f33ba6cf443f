import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text with a MIDP system font, in the colours, effect and letter spacing that
 * draw command 21 sets.
 */
public class BitmapFont {

  private final Font font;
  // Half the height, so that drawText's y + (lineHeight >> 1) - baseline is the glyph top.
  public int baseline;
  public int primaryColor = 0xffffff;
  public int secondaryColor = 0;
  // 0 plain, 1 shadow, 2 outline, in the secondary colour.
  public int effectMode = 0;
  public int letterSpacing = 0;

  public BitmapFont(Font font) {
    this.font = font;
    baseline = font.getHeight() / 2;
  }

  public int getHeight() {
    return font.getHeight();
  }

  public int getBaselineOffset() {
    return font.getBaselinePosition();
  }

  // The char's advance, the letter spacing included.
  public int charWidth(int ch) {
    return font.charWidth((char) ch) + letterSpacing;
  }

  // A length of -1 measures to the end of the array.
  public int charsWidth(char[] chars, int offset, int length) {
    if (length == -1) {
      length = chars.length - offset;
    }
    int width = 0;
    for (int i = offset; i < offset + length; i++) {
      width += charWidth(chars[i]);
    }
    return width;
  }

  // The trailing spacing that charWidth adds after each char.
  public int getSpacing(int ch) {
    return letterSpacing;
  }

  /**
   * Draws the chars with their tops at y and returns the x after the text. fixedWidth gives every
   * char the width of '0', for padded numbers.
   */
  public int drawChars(Renderer target, char[] chars, int offset, int length, int x, int y, boolean fixedWidth) {
    int effect = GameEngine.textEffect != 0 ? GameEngine.textEffect : effectMode;
    Graphics g = target.g;
    g.setFont(font);
    for (int i = offset; i < offset + length; i++) {
      char c = chars[i];
      if (effect == 1) {
        drawChar(g, c, x + 1, y + 1, secondaryColor);
      } else if (effect == 2) {
        drawChar(g, c, x - 1, y, secondaryColor);
        drawChar(g, c, x + 1, y, secondaryColor);
        drawChar(g, c, x, y - 1, secondaryColor);
        drawChar(g, c, x, y + 1, secondaryColor);
      }
      drawChar(g, c, x, y, primaryColor);
      x += fixedWidth ? charWidth('0') : charWidth(c);
    }
    return x;
  }

  private static void drawChar(Graphics g, char c, int x, int y, int color) {
    g.setColor(color);
    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
