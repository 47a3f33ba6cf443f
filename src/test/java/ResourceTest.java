import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceTest {

  @Test
  public void packIsReadBeforeTheJarAndAMissingScriptStops() throws Exception {
    TestGame.start();
    // rs_level.scr is in data.pak and on the class path; the pack's copy runs, and the tile set it
    // names comes from the class path.
    TestGame.load("rs_level");
    assertEquals("pak", GameEngine.getProperty("RS_FROM"));
    assertNotNull(GameEngine.tileSetImage);
    assertEquals(ResourcePack.getSize("/rs_level.scr"), GameEngine.getFileSize("RS_LEVEL.scr"));

    TestGame.load("rs_missing");
    assertFalse(CGame.running);
    assertTrue(GameState.errorMessage, GameState.errorMessage.startsWith("Failed to load script rs_missing.scr"));
  }
}
