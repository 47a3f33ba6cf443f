import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text as tx_level.scr lays it out and draws it, from tx_text.txt: 0 "AB", 1 "AB|ABAB",
 * 2 "H|(A4)6H|H", 3 "H(AA)2H", 4 "H(AC)5H(AC)6H", 5 "v^!" (in brackets the command chars' codes).
 * The painted text is compared with the glyphs of the same phone fonts drawn straight where the
 * numbers put them. Small font: height 12, baseline 9, A 6, B 7, H 7, digits 6 pixels.
 */
public class TextTest {

  static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
  static int[] frame;
  Image expected = Image.createImage(176, 220);
  Graphics g = expected.getGraphics();

  @BeforeClass
  public static void load() throws Exception {
    TestGame.start();
    TestGame.load("tx_level");
    frame = TestGame.paint();
  }

  // Draws text with its glyph tops at y, char by char, in black over the effect in red.
  void put(String s, int x, int y, int size, int effect) {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[size]);
    g.setFont(font);
    // shadow: one pixel right and down; outline: one pixel off in the four directions
    int[] off = effect == 1 ? new int[] {1, 1} : effect == 2 ? new int[] {-1, 0, 1, 0, 0, -1, 0, 1}
            : new int[0];
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      g.setColor(0xff0000);
      for (int d = 0; d < off.length; d += 2) {
        g.drawChar(c, x + off[d], y + off[d + 1], Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0);
      g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
      x += font.charWidth(c);
    }
  }

  // The painted rows top..bottom are the expected ones.
  void compare(int top, int bottom) {
    int[] want = new int[176];
    boolean inked = false;
    for (int y = top; y <= bottom; y++) {
      expected.getRGB(want, 0, 176, 0, y, 176, 1);
      for (int x = 0; x < 176; x++) {
        assertEquals(x + "," + y, Integer.toHexString(want[x] & 0xffffff),
                Integer.toHexString(TestGame.pixel(frame, x, y)));
        inked |= (want[x] & 0xffffff) != 0xffffff;
      }
    }
    assertTrue(inked);
  }

  @Test
  public void alignsEntriesOnTheirAnchor() {
    // "AB" (13 wide) centred on (60, 20); on its baseline at (20, 50)
    put("AB", 54, 14, 0, 0);
    put("AB", 20, 41, 0, 0);
    // "AB|ABAB" right and bottom at (150, 70): each line one pixel narrower, 24 high in all
    put("AB", 138, 46, 0, 0);
    put("ABAB", 125, 58, 0, 0);
    compare(0, 75);
  }

  @Test
  public void followsInlineLineHeightFontAndEffectCommands() {
    // entry 2 at (10, 80): (A4)'6' makes its line 2 pixels higher than the font
    put("H", 10, 80, 0, 0);
    put("H", 10, 92, 0, 0);
    put("H", 10, 106, 0, 0);
    // entry 3 at (40, 80) goes on in the large font; entry 4 at (80, 80) plain, shadow, outline
    put("H", 40, 80, 0, 0);
    put("H", 47, 80, 2, 0);
    put("H", 80, 80, 0, 0);
    put("H", 87, 80, 0, 1);
    put("H", 94, 80, 0, 2);
    // entry 4 again in the medium font at (80, 100), so each paint measures it afresh
    int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth('H');
    put("H", 80, 100, 1, 0);
    put("H", 80 + h, 100, 1, 1);
    put("H", 80 + 2 * h, 100, 1, 2);
    // entry 5 at (130, 80) with the value -7
    put("v-7!", 130, 80, 0, 0);
    compare(76, 124);
  }

  @Test
  public void padsNumbersToTheirDigitCount() {
    // 42 in 5 digits: with '0' at (10, 130), with spaces at (60, 130), right aligned at (170, 130)
    // on 5 digit widths less one
    put("00042", 10, 130, 0, 0);
    put("42", 78, 130, 0, 0);
    put("00042", 141, 130, 0, 0);
    // more digits than asked for, and a value past 16 bits
    put("123456", 10, 150, 0, 0);
    compare(126, 166);
  }

  @Test
  public void drawsRuntimeStringsAsTheyWereWhenRecorded() {
    // -2 is "AB" when drawn at (10, 190), then "HH" (14 wide) when drawn centred on (60, 190)
    put("AB", 10, 190, 0, 0);
    put("HH", 53, 190, 0, 0);
    compare(185, 205);
  }

  @Test
  public void wrapsTextIntoEntriesAtSpaces() {
    // "aaa bbb ccc" at 44 pixels (a, b, c 6, space 3), each line from -40 on
    assertEquals("aaa bbb", GameEngine.getText(-40));
    assertEquals("ccc", GameEngine.getText(-39));
    assertEquals("", GameEngine.getText(-38));
  }

  @Test
  public void wrapsJoinedHyphenatedAndAtForcedBreaks() {
    // mode 1 joins the lines in one entry
    assertEquals("aaa bbb|ccc", GameEngine.getText(-37));
    // "aaaa~bbbb" at 30 pixels: "aaaa-" fits
    assertEquals("aaaa-", GameEngine.getText(-35));
    assertEquals("bbbb", GameEngine.getText(-34));
    // "ab|cd": mode 2 breaks at '|', mode 1 takes it as a space
    assertEquals("ab", GameEngine.getText(-32));
    assertEquals("cd", GameEngine.getText(-31));
    assertEquals("ab cd", GameEngine.getText(-30));
  }

  @Test
  public void truncatesTextPastItsWidth() {
    // "abcdef" at 18 pixels: "abc" fills them
    assertEquals("abc", GameEngine.getText(-15));
  }

  @Test
  public void expandsNamesFromTheAppAndOverrides() {
    // "$(MIDlet-Name) $(who)" at 45 pixels: expanded before it is wrapped
    assertEquals("Tile", GameEngine.getText(-28));
    assertEquals("Scroller", GameEngine.getText(-27));
    assertEquals("Bob", GameEngine.getText(-26));
    // an app property wins over an override; unknown names and an open "$(" stay
    assertEquals("Tile Scroller Developers 1.0.0 nothing $(x", GameEngine.getText(-25));
  }
}
