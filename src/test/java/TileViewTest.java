import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tile view over tv_set.bin (48 x 40) and tv_thin.bin (12 x 40): flat tiles of TestGame.tvTile(x, y),
 * TestGame.tileColour(id), drawn into the wrapping buffer and copied to the 176 x 220 screen.
 */
public class TileViewTest {

  private static final Level PLAIN = new Level();

  @BeforeClass
  public static void start() throws Exception {
    TestGame.start();
  }

  @Test
  public void easedScrollCoversAQuarterOfTheRestEachFrame() throws Exception {
    TestGame.load("tv_ease");
    for (int n = 0; n < 12; n++) {
      TestGame.frames(n < 11 ? 1 : 30);
      synchronized (CGame.frameLock) {
        // the jump put the view centre at (88, 110); frames 2 on ease toward (400, 300)
        int x = 88 << 7;
        int y = 110 << 7;
        for (int frame = 2; frame < GameState.frameCounter; frame++) {
          x += ((400 << 7) - x) / 4;
          y += ((300 << 7) - y) / 4;
        }
        assertEquals((x >> 7) - 88, GameEngine.scrollX);
        assertEquals((y >> 7) - 110, GameEngine.scrollY);
        assertView(0, 0, 0, 0, PLAIN);
      }
    }
  }

  @Test
  public void jumpsInEveryDirectionRedrawTheBuffer() throws Exception {
    TestGame.load("tv_jump");
    int frame = 0;
    while (frame < 21) {
      TestGame.frames(1);
      synchronized (CGame.frameLock) {
        frame = GameState.frameCounter;
        assertView(0, 0, 0, 0, PLAIN);
        if (frame >= 21) {
          // the last jump, frame 19 to the right edge, is at once
          assertEquals(768 - 176, GameEngine.scrollX);
          assertEquals(340 - 110, GameEngine.scrollY);
        }
      }
    }
  }

  @Test
  public void insetsInPixelsAndIn64thsOfATile() throws Exception {
    String[] scripts = {"tv_inset", "tv_scaled"};
    for (int i = 0; i < scripts.length; i++) {
      TestGame.load(scripts[i]);
      synchronized (CGame.frameLock) {
        // scrolled to the far corner: the level's last tiles end at the insets
        assertEquals(768 - 144, GameEngine.scrollX);
        assertEquals(640 - 200, GameEngine.scrollY);
        assertView(8, 16, 24, 4, PLAIN);
      }
    }
  }

  @Test
  public void paletteRemapsRowsOrColumns() throws Exception {
    TestGame.load("tv_row");
    assertView(0, 0, 0, 0, new Level() {
      int tile(int x, int y) {
        return super.tile(x, get(new int[] {7, 3, 265, 5}, y));
      }
    });
    // centred skew view: no row shifts, and rows 0 and 1 have curve value 1000, the rest 1024
    TestGame.load("tv_col");
    assertView(0, 0, 0, 0, new Level() {
      int tile(int x, int y) {
        return super.tile(get(y < 2 ? new int[] {11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1}
                : new int[] {5, 6, 7, 8, 1, 2, 3, 4, 9, 10, 11}, x), y);
      }
    });
  }

  @Test
  public void showTilesPendingHidesTilesAndHideTilesPendingShowsThem() throws Exception {
    TestGame.load("tv_hide");
    TestGame.waitFor("frame 12", new TestGame.Condition() {
      public boolean met() {
        return GameState.frameCounter >= 12;
      }
    });
    synchronized (CGame.frameLock) {
      assertTrue(GameState.frameCounter < 40);
      // insets over the whole screen: all white
      assertView(176, 0, 0, 0, PLAIN);
    }
    TestGame.waitFor("frame 42", new TestGame.Condition() {
      public boolean met() {
        return GameState.frameCounter >= 42;
      }
    });
    synchronized (CGame.frameLock) {
      assertView(0, 0, 0, 0, PLAIN);
    }
  }

  // The level's tile at a level position, after any remap.
  private static class Level {
    int tile(int x, int y) {
      return TestGame.tvTile(x, y);
    }

    // A script array as getArrayValue reads it, limited to 0..255.
    static int get(int[] array, int i) {
      return i < array.length ? array[i] & 255 : 0;
    }
  }

  // Fails unless the screen inside the insets shows the level at the engine's scroll, white around.
  private static void assertView(int left, int top, int right, int bottom, Level level) {
    int[] frame = TestGame.paint();
    for (int y = 0; y < 220; y++) {
      for (int x = 0; x < 176; x++) {
        int want = 0xffffff;
        if (x >= left && y >= top && x < 176 - right && y < 220 - bottom) {
          int t = level.tile((GameEngine.scrollX + x - left) / 16, (GameEngine.scrollY + y - top) / 16);
          want = TestGame.tileColour(t);
        }
        if (TestGame.pixel(frame, x, y) != want) {
          fail("frame " + GameState.frameCounter + " pixel " + x + "," + y + " is "
                  + Integer.toHexString(TestGame.pixel(frame, x, y)) + ", not " + Integer.toHexString(want));
        }
      }
    }
  }
}
