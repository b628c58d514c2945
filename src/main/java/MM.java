import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the SolitaireMenu canvas and runs the loop that updates the active game. */
public class MM extends MIDlet
  implements Runnable
{
  private static Random random = new Random();
  SolitaireMenu canvas;
  Thread loop;

  protected void startApp()
  {
    if (canvas == null) {
      DisplayInfo.midlet = this;
      canvas = new SolitaireMenu();
    }
    Display.getDisplay(this).setCurrent(canvas);
    if (loop == null) {
      loop = new Thread(this);
      loop.start();
    }
  }

  public void run()
  {
    // The thread ends after its current frame once pauseApp or destroyApp clears loop; startApp
    // then starts a new one.
    while (loop == Thread.currentThread()) {
      BaseScreen screen = canvas.activeScreen;
      if (screen != null) screen.update();
      canvas.refresh();
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException e) {
      }
    }
  }

  protected void pauseApp()
  {
    loop = null;
  }

  protected void destroyApp(boolean unconditional)
  {
    loop = null;
    if (canvas != null) canvas.releaseGame();
  }

  void exit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

  /** A random number from min to max, both included. */
  static int randomInt(int min, int max)
  {
    // Needs max >= min; for example randomInt(9, 20) gives one of 12 values.
    return min + random.nextInt(max - min + 1);
  }
}
