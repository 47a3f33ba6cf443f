/**
 * Keeps the loading screen drawn while the game thread is busy loading.
 */
public class LoaderThread extends Thread {

  private volatile boolean done = false;

  public void run() {
    while (!done) {
      CGame.canvas.repaint();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
      }
    }
  }

  // Ends the loop and waits for the thread to end.
  public void finish() {
    done = true;
    try {
      join();
    } catch (InterruptedException ex) {
    }
  }
}
