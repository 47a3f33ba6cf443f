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
    // Glyphs are clipped like the other draw commands, not by what the last one left.
    boolean visible = Script.clipTo(target, 0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    Graphics g = target.g;
    g.setFont(font);
    for (int i = offset; i < offset + length; i++) {
      if (visible) {
        drawGlyph(g, chars[i], x, y, effect);
      }
      x += fixedWidth ? charWidth('0') : charWidth(chars[i]);
    }
    return x;
  }

  // The effect in the secondary colour first, then the glyph in the primary colour.
  private void drawGlyph(Graphics g, char c, int x, int y, int effect) {
    g.setColor(secondaryColor);
    if (effect == 1) {
      g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    } else if (effect == 2) {
      g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(primaryColor);
    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
