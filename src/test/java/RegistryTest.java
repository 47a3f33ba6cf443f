/*
 * Saves registry fields through rg_level's key press, then clears them and reloads from the record
 * store to check that each came back, and that saveRegistry(9) replaces the stored value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistryTest {

  /**
   * Each field gets a value unlike the saved ones, so a passing assert proves loadRegistry read
   * it.
   */
  private static void reload() {
    GameEngine.registryStamp = -1;
    GameEngine.registryFlagA = false;
    GameEngine.registryValue = -1;
    GameEngine.registryFlagB = false;
    GameEngine.loadRegistry();
  }

  @Test
  public void savedFieldsComeBackAndASecondSaveReplacesTheRecord() throws Exception {
    TestGame.start();
    TestGame.load("rg_level");
    GameEngine.registryStamp = 1234;
    GameEngine.registryFlagE = 999;
    GameEngine.registryFlagB = true;
    TestGame.press();
    reload();
    assertEquals(1234, GameEngine.registryStamp);
    assertTrue(GameEngine.registryFlagA);
    assertEquals(7, GameEngine.registryValue);
    assertTrue(GameEngine.registryFlagB);

    GameEngine.saveRegistry(9);
    reload();
    assertEquals(9, GameEngine.registryValue);
  }
}
