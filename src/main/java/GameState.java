/**
 * Game-wide state shared by the engine, the canvas and the script runtime.
 */
public class GameState {

  // Shown by the canvas once the game has stopped; only the first message is kept.
  public static String errorMessage = "";
  // Frame time in milliseconds, read from the config.
  public static int configSpeed = 50;
  public static int frameCounter = 0;
  public static int gameMode = 0;
  // Key events before this time are ignored.
  public static long inputBlockedUntil = 0L;
  public static boolean keyPressed = false;
  public static boolean keyReleased = false;
  public static int pendingSoundSetting = -1;

  /**
   * true clears only the press, false clears both key flags.
   */
  public static void resetInput(boolean pressOnly) {
    keyPressed = false;
    if (!pressOnly) {
      keyReleased = false;
    }
  }
}
