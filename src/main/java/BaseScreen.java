import javax.microedition.lcdui.Graphics;

/** A game shown on the SolitaireMenu canvas, updated by the MIDlet's loop. */
public abstract class BaseScreen
{
  protected SolitaireMenu menu;
  protected String title;
  protected int state;
  protected boolean dirty;

  public BaseScreen(SolitaireMenu menu, String title)
  {
    this.menu = menu;
    this.title = title;
  }

  /** A tap on the screen; false leaves it to the canvas's hit regions. */
  public boolean handlePointer(int x, int y)
  {
    return false;
  }

  public abstract void paint(Graphics g);

  public abstract void update();

  /** Shown again: cursor, timer base. */
  public abstract void start();

  /** Saves the game and frees its images. */
  public abstract void release();

  /** Drops the saved game. */
  public abstract void onHide();

  /** 0 deals anew, else the saved deal again. */
  public abstract void newGame(int option);

  /** Back from an interruption. */
  public abstract void resetTimer();
}
