import javax.microedition.media.Player;

/**
 * Holds the player of the sound that is playing. Nothing in the game starts sound yet.
 */
public class SoundPlayer {

  public Player player;

  public void stopSound() {
    try {
      player.stop();
    } catch (Exception ex) {
    }
  }

  public void closeSound() {
    try {
      player.close();
    } catch (Exception ex) {
    }
  }
}
