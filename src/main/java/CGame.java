import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas and its thread: boots the engine, runs one frame every
 * GameState.configSpeed milliseconds and paints the loading, message and error screens.
 */
public class CGame extends Canvas implements Runnable {

  public static CGame canvas;
  public static GameMIDlet midlet;
  public static volatile boolean running = false;
  public static boolean soundEnabled = true;
  public static SoundPlayer soundPlayer;
  public static boolean urlRequested = false;
  public static boolean vibrationSupported = false;
  public static boolean vibrationEnabled = false;
  // The level a script's load line asked for, loaded once its frame is done; -1 for none.
  public static int pendingLevel = -1;
  // Recording and playback share the bit cursor, so a frame and a playback never overlap.
  static final Object frameLock = new Object();

  public CGame() {
    canvas = this;
    setFullScreenMode(true);
  }

  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    try {
      GameEngine.loadConfig("config.bin");
      GameEngine.initBitBuffer();
      GameEngine.cacheKeys = new int[10];
      for (int i = 0; i < GameEngine.cacheKeys.length; i++) {
        GameEngine.cacheKeys[i] = -1;
      }
      GameEngine.fonts = new BitmapFont[] {
              new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
              new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)),
              new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE))
      };
      GameEngine.viewWidth = getWidth();
      GameEngine.viewHeight = getHeight();
      GameEngine.loadRegistry();
      // vibrate(0) answers whether the phone can vibrate without vibrating.
      vibrationSupported = Display.getDisplay(midlet).vibrate(0);
      vibrationEnabled = true;
      GameEngine.bootScriptName = "boot";
      GameEngine.loaderActive = true;
      GameEngine.loadLevel(0, 0);
      GameEngine.remapEnabled = true;

      while (running) {
        long frameStart = System.currentTimeMillis();
        synchronized (frameLock) {
          GameEngine.updateFlags();
        }
        repaint();
        serviceRepaints();
        // loadLevel waits for paints, so it runs outside the frame lock.
        if (pendingLevel != -1 && running) {
          int level = pendingLevel;
          pendingLevel = -1;
          GameEngine.loaderActive = true;
          GameEngine.loadLevel(level, 0);
        }
        long rest = GameState.configSpeed - (System.currentTimeMillis() - frameStart);
        if (rest > 0) {
          Thread.sleep(rest);
        }
      }
    } catch (Throwable t) {
      // stopWithError does not throw, so loading goes on with null results until something fails.
      GameEngine.stopWithError(t.toString());
    }
    if (GameState.errorMessage.length() == 0) {
      midlet.notifyDestroyed();
    } else {
      repaint();
    }
  }

  protected void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    if (!running && GameState.errorMessage.length() > 0) {
      drawLines(g, GameState.errorMessage, w, h);
    } else if (GameEngine.loadingActive || !GameEngine.remapEnabled) {
      drawLines(g, GameEngine.gameTitle, w, h);
      int percent = Math.min(GameEngine.currentState, 100);
      g.drawRect(10, h * 2 / 3, w - 21, 8);
      g.fillRect(10, h * 2 / 3, (w - 20) * percent / 100, 9);
    } else if (GameEngine.messageVisible) {
      drawLines(g, GameEngine.messageText, w, h);
    } else {
      synchronized (frameLock) {
        GameEngine.paint(new Renderer(g));
      }
    }
  }

  // Clears the screen and centres the text's lines, split at '\n'.
  private static void drawLines(Graphics g, String text, int w, int h) {
    g.setClip(0, 0, w, h);
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(0xffffff);
    Font font = Font.getDefaultFont();
    g.setFont(font);
    int y = h / 3;
    int start = 0;
    while (text != null && start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      g.drawString(text.substring(start, end), w / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += font.getHeight();
      start = end + 1;
    }
  }

  protected void keyPressed(int keyCode) {
    // After an error the next key ends the MIDlet.
    if (!running && GameState.errorMessage.length() > 0) {
      midlet.notifyDestroyed();
      return;
    }
    if (System.currentTimeMillis() >= GameState.inputBlockedUntil) {
      GameState.keyPressed = true;
    }
  }

  protected void keyReleased(int keyCode) {
    if (System.currentTimeMillis() >= GameState.inputBlockedUntil) {
      GameState.keyReleased = true;
    }
  }
}
