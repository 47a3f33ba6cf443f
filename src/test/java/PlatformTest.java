/*
 * Checks that a script message stays up for at least 300 ms, that a press made during it is
 * dropped while a later one reaches the script, and that pf_exit ends the game with code 8 and no
 * error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlatformTest {

  @Test
  public void messageShowsForItsTimeAndClearsKeysThenExitEndsTheGame() throws Exception {
    TestGame.start();
    TestGame.load("pf_level");
    TestGame.waitFor("the message", new TestGame.Condition() {
      public boolean met() {
        return GameEngine.messageVisible;
      }
    });
    long shown = System.currentTimeMillis();
    assertEquals("Hold on", GameEngine.messageText);
    // A key pressed while the message shows is not taken as game input.
    CGame.canvas.keyPressed(Canvas.KEY_NUM5);
    TestGame.waitFor("the message to clear", new TestGame.Condition() {
      public boolean met() {
        return !GameEngine.messageVisible;
      }
    });
    assertFalse(System.currentTimeMillis() - shown < 300);
    // Two frames pass first, so an input kept from the message would already have set string 1.
    TestGame.frames(2);
    assertEquals("", ScriptRuntime.getString(1));
    TestGame.press();
    assertEquals("pressed", ScriptRuntime.getString(1));

    TestGame.load("pf_exit");
    TestGame.press();
    assertFalse(CGame.running);
    assertEquals(8, GameEngine.exitCode);
    assertEquals("", GameState.errorMessage);
  }
}
