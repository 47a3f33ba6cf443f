/*
 * Loads cf_config.bin and checks the values it sets, then loads a file that does not exist and
 * checks that the speed, buffer capacity, layer and frame settings go back to their defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

  @Test
  public void fileValuesAreAppliedAndDefaultsWithoutAFile() throws Exception {
    TestGame.start();
    assertTrue(GameEngine.loadConfig("cf_config.bin"));
    assertEquals(40, GameState.configSpeed);
    assertEquals(3000, GameEngine.bitBufferCapacity);
    assertFalse(GameEngine.twoLayers);
    assertEquals(2, GameEngine.frameMultiplier);
    assertEquals(70, GameEngine.color3R);
    assertEquals(4, GameEngine.cfgLevelE);
    // Read past the optional blocks, so the fields after them land where they belong.
    assertEquals(7, GameEngine.cfgOriginX);
    assertEquals(400, GameEngine.cfgSizeE);
    assertEquals("Config Test", GameEngine.gameTitle);

    // Set true first, so the false read after the failed load shows that the default was written
    // rather than left over from the file.
    GameEngine.twoLayers = true;
    assertFalse(GameEngine.loadConfig("cf_missing.bin"));
    assertEquals(50, GameState.configSpeed);
    assertEquals(2000, GameEngine.bitBufferCapacity);
    assertFalse(GameEngine.twoLayers);
    assertEquals(1, GameEngine.frameMultiplier);
  }
}
