import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Draw commands as dr_level.scr records them each frame, checked in the painted frame. dr_q.png is
 * 8 x 8 in 4 x 4 quadrants: red, green / blue, yellow.
 */
public class DrawTest {

  static final int R = 0xff0000, G = 0x00ff00, B = 0x0000ff, Y = 0xffff00, W = 0xffffff;
  // paintR/G/B 32, 64, 128
  static final int P = 0x204080;
  static int[] frame;

  @BeforeClass
  public static void load() throws Exception {
    TestGame.start();
    TestGame.load("dr_level");
    frame = TestGame.paint();
  }

  // Each x, y pair has the colour.
  static void is(int rgb, int... xy) {
    for (int i = 0; i < xy.length; i += 2) {
      assertEquals(xy[i] + "," + xy[i + 1], Integer.toHexString(rgb),
              Integer.toHexString(TestGame.pixel(frame, xy[i], xy[i + 1])));
    }
  }

  @Test
  public void drawsSpritesByTheirAnchor() {
    // region (2, 2, 4, 4) of dr_q, anchor (2, 2) at (20, 20): 2 x 2 of each colour, x 18..21
    is(R, 18, 18);
    is(G, 21, 19);
    is(B, 18, 21);
    is(Y, 21, 21);
    is(W, 17, 18, 22, 18, 18, 17, 18, 22);
    // turned 90 degrees clockwise at 200 % about the anchor at (60, 20): its left side on top
    is(B, 56, 16, 59, 19);
    is(R, 60, 16, 63, 19);
    is(G, 60, 20, 63, 23);
    is(Y, 56, 20, 59, 23);
    is(W, 55, 16, 64, 16, 60, 15, 60, 24);
  }

  @Test
  public void drawsImagesRegionsAndScaledPictures() {
    is(R, 80, 20);
    is(G, 87, 20);
    is(B, 80, 27);
    is(Y, 87, 27);
    is(W, 79, 20, 88, 27, 80, 19, 80, 28);
    // at (-4, -4) only the yellow quadrant is on screen
    is(Y, 0, 0, 3, 3);
    is(W, 4, 0, 0, 4);
    // picture at scale -200 %, 100 % about its point (4, 0) at (100, 40): mirrored, x 92..107
    is(G, 92, 40, 99, 43);
    is(R, 100, 40, 107, 43);
    is(Y, 92, 47);
    is(B, 107, 47);
    is(W, 91, 40, 108, 40, 100, 39, 100, 48);
    // region (2, 2, 4, 4) turned 180 degrees about its corner at (130, 20)
    is(R, 129, 19, 128, 18);
    is(G, 126, 19);
    is(B, 129, 16);
    is(Y, 126, 16);
    is(W, 125, 16, 130, 19, 129, 15, 129, 20);
  }

  @Test
  public void drawsShapesInThePaintColour() {
    // filled 10 x 6 at (10, 60), outline at (30, 60)
    is(P, 10, 60, 19, 65, 30, 60, 39, 60, 30, 65, 39, 65, 35, 60, 30, 62);
    is(W, 9, 60, 20, 60, 10, 59, 10, 66, 31, 61, 38, 64, 40, 60, 30, 66, 29, 60);
    // 12 x 8 ellipses centred on (60, 63), filled, and (80, 63), outline
    is(P, 60, 63, 54, 63, 65, 63, 60, 60, 60, 66, 74, 63, 86, 63, 80, 59, 80, 67);
    is(W, 53, 63, 66, 63, 54, 60, 60, 58, 80, 63, 73, 63, 87, 63, 80, 58, 80, 68);
    // line from (110, 60) by (-10, 5); 6 pixels thick from (120, 70) by (20, -4)
    is(P, 110, 60, 100, 65, 130, 66, 130, 70);
    is(W, 111, 60, 99, 65, 110, 65, 100, 60, 130, 63, 130, 72);
    // world (262, 150) less the scroll (112, 90)
    is(P, 150, 60, 153, 63);
    is(W, 149, 60, 154, 63);
  }

  @Test
  public void clipsToShapeRectangles() {
    // 16 with no clip sets (20, 120, 10, 10), saved; 16 again cuts it to (25, 120, 5, 5);
    // clipsave 0 gives back the first; 13 sets (40, 120, 10, 10); each fill, in a new colour,
    // covers them all
    is(P, 20, 120, 24, 124, 29, 127);
    is(0xff4080, 25, 120, 29, 124);
    is(0xff4000, 20, 128, 29, 129, 40, 120, 49, 129);
    is(W, 19, 120, 30, 120, 20, 119, 20, 130, 39, 125, 50, 125, 35, 125);
    // cleared by 13 with no size
    is(R, 50, 160);
  }

  @Test
  public void mixesImagesHalfTransparent() {
    // mix 50 50: dr_q by blit at (10, 160) and as a picture at (30, 160) over white; then mix 100 0
    is(0xff8080, 10, 160, 30, 160);
    is(0x8080ff, 10, 167, 30, 167);
    is(R, 50, 160);
  }

  @Test
  public void drawsTextInItsFontColours() {
    // entry 0 red at (4, 200), and red with a blue shadow at (4, 184): each full red pixel stays,
    // with blue one pixel right and down where nothing red covers it
    int shadowed = 0;
    for (int y = 200; y < 214; y++) {
      for (int x = 4; x < 140; x++) {
        int p = TestGame.pixel(frame, x, y);
        assertTrue(p != B);
        if (p == R) {
          is(R, x, y - 16);
          if (TestGame.pixel(frame, x + 1, y + 1) == W) {
            is(B, x + 1, y - 15);
            shadowed++;
          }
        }
      }
    }
    assertTrue(shadowed > 10);
  }

  @Test
  public void drawsIntoLayerImages() {
    // a 6 x 6 fill at (2, 2) in the white 20 x 10 layer, blitted at (110, 155) over dark green
    is(0xff4000, 112, 157, 117, 162);
    is(W, 110, 155, 129, 164, 118, 157, 5, 5, 7, 7);
    is(0x004000, 109, 155, 130, 155, 110, 154, 110, 165);
  }

  @Test
  public void aFrameEndingInsideALayerLeavesTheViewWhole() throws Exception {
    TestGame.load("dr_layer");
    TestGame.paint();
    assertTrue(TestGame.pixel(TestGame.paint(), 100, 100) != W);
  }
}
