/*
 * Builds four scripts that each hold one bad line and checks that each error starts with "Bad
 * script" followed by the line number, the file and the line's text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptRulesTest {

  @Test
  public void badLinesStopTheGameNamingTheLine() throws Exception {
    TestGame.start();
    String[][] cases = {
            {"se_number", "line 3 in se_number.scr: scroll 10 1O"},
            {"se_command", "line 2 in se_command.scr: every jump 10 10"},
            {"se_missing", "line 1 in se_missing.scr: at 5 draw 1 2 3"},
            {"se_field", "line 1 in se_field.scr: set tileSetSpeed 3"}
    };
    for (int i = 0; i < cases.length; i++) {
      // Cleared for each case, so a message left from an earlier case cannot pass the check.
      GameState.errorMessage = "";
      new Script(cases[i][0], false);
      assertTrue(GameState.errorMessage, GameState.errorMessage.startsWith("Bad script " + cases[i][1]));
    }
  }
}
