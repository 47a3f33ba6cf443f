import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Skewed rows (view modes 4 and 5) over tv_set.bin, 48 x 40 flat tiles of TestGame.tvTile(x, y): each level
 * row is shifted by its value in the curve array skewPhase names, and layers A and B draw level rows
 * at other rows, over the view.
 */
public class SkewTest {

  // Curve 1 of both scripts by level row; rows past it have 1024, no shift.
  private static final int[] CURVE = {
          1024, 0, 30000, -30000, 1536, 256, 1024, 768, 1280, 1800, 100, 1024, 0, 2048, 700, 1024, 300, 900
  };

  @BeforeClass
  public static void start() throws Exception {
    TestGame.start();
  }

  @Test
  public void rowsShiftByTheirCurveValuesWhileEasing() throws Exception {
    TestGame.load("sk_rows");
    int first = GameEngine.scrollX;
    for (int n = 0; n < 10; n++) {
      TestGame.frames(1);
      synchronized (CGame.frameLock) {
        assertFrame(rows(0));
      }
    }
    // view mode 4 eases
    assertTrue(GameEngine.scrollX > first);
  }

  @Test
  public void aTopInsetMovesTheRowsDown() throws Exception {
    TestGame.load("sk_inset");
    TestGame.frames(3);
    synchronized (CGame.frameLock) {
      assertFrame(rows(8));
    }
  }

  @Test
  public void layersDrawRowsOverTheViewAroundTheScriptPasses() throws Exception {
    TestGame.load("sk_layers");
    synchronized (CGame.frameLock) {
      int[] want = rows(0);
      // layer A, over the rows; its pair after the ending 0 is not drawn
      layer(want, 2, 30);
      // the screen-coordinate rectangle is drawn before layer B and the world one after it
      rect(want, 10, 100);
      layer(want, 3, 33);
      rect(want, 100, 100);
      assertFrame(want);
    }
  }

  @Test
  public void shape14DrawsTheTilesUnskewedUpToTheTopLeftCorner() throws Exception {
    TestGame.load("sk_tiles");
    synchronized (CGame.frameLock) {
      int[] want = new int[176 * 220];
      for (int i = 0; i < want.length; i++) {
        // over the white box; the first column starts left of the view
        int t = TestGame.tvTile((GameEngine.scrollX + i % 176) / 16, (GameEngine.scrollY + i / 176) / 16);
        want[i] = t > 0 ? TestGame.tileColour(t) : 0xffffff;
      }
      assertFrame(want);
    }
  }

  // Where a level row starts: the centred scroll 296 moved by the curve's share of the distance to scrollX.
  private static int shift(int row) {
    int curve = row < CURVE.length ? CURVE[row] : 1024;
    return 296 + ((GameEngine.scrollX - 296) * curve >> 10);
  }

  // The skewed rows at the engine's scroll, below a white top inset.
  private static int[] rows(int top) {
    int[] want = new int[176 * 220];
    for (int y = 0; y < 220; y++) {
      int row = (GameEngine.scrollY + y - top) / 16;
      for (int x = 0; x < 176; x++) {
        want[y * 176 + x] = y < top ? 0xffffff : TestGame.tileColour(TestGame.tvTile((shift(row) + x) / 16, row));
      }
    }
    return want;
  }

  // Level row `row` drawn at world row `at`, wrapping round the level; tile 0 leaves what is under it.
  private static void layer(int[] want, int row, int at) {
    int top = at * 16 - GameEngine.scrollY;
    for (int y = Math.max(top, 0); y < Math.min(top + 16, 220); y++) {
      for (int x = 0; x < 176; x++) {
        int t = TestGame.tvTile(Math.floorMod(shift(row) + x, 768) / 16, row);
        if (t > 0) {
          want[y * 176 + x] = TestGame.tileColour(t);
        }
      }
    }
  }

  // A 60 x 30 rectangle in the scripts' paint colour, magenta.
  private static void rect(int[] want, int left, int top) {
    for (int y = top; y < top + 30; y++) {
      for (int x = left; x < left + 60; x++) {
        want[y * 176 + x] = 0xff00ff;
      }
    }
  }

  private static void assertFrame(int[] want) {
    int[] frame = TestGame.paint();
    for (int i = 0; i < want.length; i++) {
      if ((frame[i] & 0xffffff) != want[i]) {
        fail("scroll " + GameEngine.scrollX + "," + GameEngine.scrollY + " pixel " + i % 176 + "," + i / 176 + " is "
                + Integer.toHexString(frame[i] & 0xffffff) + ", not " + Integer.toHexString(want[i]));
      }
    }
  }
}
