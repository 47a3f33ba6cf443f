import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Stops the game, so it has a JVM of its own.
 */
public class LevelErrorTest {

  @Test
  public void missingLevelDataStopsTheGame() throws Exception {
    TestGame.start();
    TestGame.load("lv_none");
    assertFalse(CGame.running);
    assertEquals("Unable to load level data: lv_none.bin", GameState.errorMessage.split("\n")[0]);
  }
}
