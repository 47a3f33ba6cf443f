import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level loading as level scripts drive it. lv_set.png holds 128 flat tiles, lv_base.png and
 * lv_over.png four each. lv_set.bin is 24 x 20 byte tiles (x + 2y) % 8, lv_wide.bin 300 x 15
 * 16-bit tiles 64 + (x + 3y) % 64 and lv_ovl.bin the overlay (x + y) & 3, all with transform bits.
 */
public class LevelTest {

  private static final int PLAIN = 0;
  private static final int WIDE = 1;
  private static final int BASE = 2;
  private static final int OVER = 3;

  @BeforeClass
  public static void start() throws Exception {
    TestGame.start();
  }

  @Test
  public void tileSetAndByteLevelOfItsName() throws Exception {
    TestGame.load("lv_plain");
    assertEquals(24, GameEngine.levelWidth);
    assertEquals(20, GameEngine.levelHeight);
    assertTrue(GameEngine.tilesAreBytes);
    assertTiles(PLAIN);
  }

  @Test
  public void overrideReads16BitLevelWithWideHeader() throws Exception {
    TestGame.load("lv_wide");
    assertEquals(300, GameEngine.levelWidth);
    assertEquals(15, GameEngine.levelHeight);
    assertFalse(GameEngine.tilesAreBytes);
    assertTiles(WIDE);
  }

  @Test
  public void baseSetHoldsTheLowIds() throws Exception {
    TestGame.load("lv_base");
    assertEquals(4, GameEngine.baseTileCount);
    assertTiles(BASE);
  }

  @Test
  public void overlayShowsWhereTheBaseTileIsZero() throws Exception {
    TestGame.load("lv_over");
    assertTiles(OVER);
  }

  @Test
  public void secondLoadKeepsImagesAndRestartsScript() throws Exception {
    TestGame.load("lv_over");
    Image set = GameEngine.tileSetImage;
    Image base = GameEngine.baseImage;
    Image over = GameEngine.overlayImage;
    Script script = GameEngine.levelScript;
    TestGame.load("lv_over");
    assertEquals("lv_set".hashCode(), GameEngine.cacheKeys[0]);
    assertSame(set, GameEngine.tileSetImage);
    assertSame(base, GameEngine.baseImage);
    assertSame(over, GameEngine.overlayImage);
    assertSame(script, GameEngine.levelScript);
    // the restarted build lines named the tile set again
    assertTiles(OVER);
  }

  @Test
  public void onePixelTileSetLoadsTwiceInARow() throws Exception {
    // a tile set one pixel wide counts as none; lv_ovl holds only the base set's ids 0..3
    TestGame.load("lv_px");
    TestGame.load("lv_px");
    assertTrue(GameState.errorMessage, CGame.running);
    assertEquals(0xff0000, TestGame.pixel(TestGame.paint(), 0, 0));
  }

  // Fails unless the view, at scroll (0, 0), shows each tile of the level in its colour.
  private static void assertTiles(int mode) {
    int[] frame = TestGame.paint();
    for (int y = 0; y < 220; y++) {
      for (int x = 0; x < 176; x++) {
        int tx = x / 16;
        int ty = y / 16;
        int v = mode == WIDE ? 64 + (tx + 3 * ty) % 64 : (tx + 2 * ty) % 8;
        int want = TestGame.tileColour(v);
        if (mode >= BASE) {
          want = v < 4 ? 0xff0000 | v * 60 << 8 : TestGame.tileColour(v - 4);
        }
        if (mode == OVER && v == 0) {
          want = ((tx + ty) & 3) * 60 << 8 | 255;
        }
        assertEquals("pixel " + x + "," + y, want, TestGame.pixel(frame, x, y));
      }
    }
  }
}
