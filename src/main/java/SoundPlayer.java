/*
 * Plays one WAV resource at a time through a media Player. play first stops the previous player,
 * and stop closes it and clears the id, so getCurrentSound reports an id only while the player is
 * STARTED.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the sound "/sound_<id>.wav"; a player that cannot start is skipped. */
public final class SoundPlayer
{
  private Player player;
  private int current = -1;

  public void play(int id, int loopCount)
  {
    stop();
    try {
      InputStream in = getClass().getResourceAsStream("/sound_" + id + ".wav");
      player = Manager.createPlayer(in, "audio/x-wav");
      player.setLoopCount(loopCount);
      player.start();
      current = id;
    }
    catch (Exception e) {
      // A failure at any step closes a partly built player and leaves the id at -1.
      stop();
    }
  }

  public void stop()
  {
    if (player != null) {
      try {
        player.close();
      }
      catch (Exception e) {
      }
      player = null;
    }
    current = -1;
  }

  /** The id playing, or -1. */
  public int getCurrentSound()
  {
    if (player == null || player.getState() != Player.STARTED) return -1;
    return current;
  }
}
