import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and starts its thread.
 */
public class GameMIDlet extends MIDlet {

  protected void startApp() {
    // startApp runs again after a pause; the game is started only once.
    if (CGame.midlet != null) {
      return;
    }
    CGame.midlet = this;
    CGame game = new CGame();
    Display.getDisplay(this).setCurrent(game);
    game.start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    CGame.running = false;
  }

  public InputStream openResource(String name) {
    return getClass().getResourceAsStream(name);
  }

  // The same lookup through another class, the usual second try on phones.
  public InputStream openFallbackResource(String name) {
    return "".getClass().getResourceAsStream(name);
  }
}
