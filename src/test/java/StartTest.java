/*
 * Starts the game and checks its boot state: title and speed from config, three fonts, a 176 x 220
 * view, and the first level's cache key, text and width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void bootsConfigFontsRegistryAndFirstLevel() throws Exception {
    TestGame.start();
    assertEquals("Tile Scroller", GameEngine.gameTitle);
    assertEquals(50, GameState.configSpeed);
    assertEquals(3, GameEngine.fonts.length);
    assertEquals(176, GameEngine.viewWidth);
    assertEquals(220, GameEngine.viewHeight);
    assertEquals("meadow".hashCode(), GameEngine.cacheKeys[2]);
    assertEquals("Welcome to the meadow", GameEngine.getText(0));
    assertEquals(40, GameEngine.levelWidth);
    int frame = GameState.frameCounter;
    TestGame.frames(3);
    // At least, since the game thread keeps counting while the test waits.
    assertTrue(GameState.frameCounter >= frame + 3);
    assertTrue(CGame.running);
  }
}
