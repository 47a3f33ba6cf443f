import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM as MicroEmulator does (each test class gets a JVM of its own) and
 * drives it the way a game author and a player do.
 */
public class TestGame {

  static void start() throws Exception {
    if (CGame.midlet == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
              System.getProperty("jad"), "GameMIDlet"});
    }
    waitFor("the first level", new Condition() {
      public boolean met() {
        return GameEngine.remapEnabled && !GameEngine.loadingActive && GameState.frameCounter > 1;
      }
    });
  }

  interface Condition {
    boolean met();
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + "; error: " + GameState.errorMessage);
      }
      Thread.sleep(10);
    }
  }

  // Waits until the game thread has run n more frames.
  static void frames(int n) throws Exception {
    final int target = GameState.frameCounter + n;
    waitFor(n + " frames", new Condition() {
      public boolean met() {
        return GameState.frameCounter >= target || !CGame.running;
      }
    });
  }

  /**
   * Loads a level whose build lines come from /NAME.scr, as a script's load line does, and waits
   * for its first frames.
   */
  static void load(String script) throws Exception {
    synchronized (CGame.frameLock) {
      GameEngine.scriptName = script;
      // loadLevel counts the frames from 0 again
      GameState.frameCounter = Integer.MIN_VALUE;
      CGame.pendingLevel = 0;
    }
    waitFor("level " + script, new Condition() {
      public boolean met() {
        return !GameEngine.loadingActive && GameState.frameCounter > 2 || !CGame.running;
      }
    });
  }

  // A key press as the player makes it, once input is no longer blocked.
  static void press() throws Exception {
    while (System.currentTimeMillis() < GameState.inputBlockedUntil + 10) {
      Thread.sleep(10);
    }
    CGame.canvas.keyPressed(Canvas.KEY_NUM5);
    CGame.canvas.keyReleased(Canvas.KEY_NUM5);
    frames(2);
  }

  // Paints the current frame into an image, as the canvas does.
  static int[] paint() {
    Image image = Image.createImage(GameEngine.viewWidth, GameEngine.viewHeight);
    synchronized (CGame.frameLock) {
      GameEngine.paint(new ImageRenderer(image));
    }
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return pixels;
  }

  static int pixel(int[] frame, int x, int y) {
    return frame[y * GameEngine.viewWidth + x] & 0xffffff;
  }

  // The tile of tv_set.bin at a level position, as the test data was made.
  static int tvTile(int x, int y) {
    return y < 4 && x % 4 == 0 ? 0 : (x * 7 + y * 13 + x * y) & 63;
  }

  // The flat colour of tile t in the test tile sets.
  static int tileColour(int t) {
    return t * 2 << 16 | 250 - t << 8 | 90;
  }
}
