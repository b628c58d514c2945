/*
 * Full-screen MIDP canvas base class that turns touch input and soft-key commands into keyPressed
 * calls, so that subclasses handle only key codes and paint through drawScene. Touch points are
 * matched against a static table of rectangles, one for each entry of keyCodes. In the quadrant
 * touch mode, taps instead move cursorSlot between screen quarters and a bottom strip acts as the
 * soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class DisplayInfo extends Canvas
  implements CommandListener
{
  protected BaseScreen activeScreen;
  int cursorSlot;
  public static int screenHeight;
  protected int touchMode = -1;
  protected int touchIndex;
  static MM midlet;
  boolean dragging = false;
  static int softKeyLeft;
  static int pendingKey = 0;
  static boolean swapSoftKeys;
  static int softKeyRight;
  static int state = 0;
  static boolean platformRequestEnabled = false;

  /**
   * This block runs before the keyCodes initializer below because it comes first in the text, so
   * keyCodes captures -6 and -7 rather than zeros.
   */
  static
  {
    swapSoftKeys = false;
    softKeyLeft = -6;
    softKeyRight = -7;
  }

  static Command leftCommand = new Command(" ", Command.OK, 1);
  static Command rightCommand = new Command(" ", Command.SCREEN, 2);
  public static int screenWidth = 0;
  public static int inputMode = -1;

  /**
   * Each row holds left, right, top and bottom edges for the key at the same index in keyCodes;
   * the bounds are exclusive, so an all-zero row never matches.
   */
  private static final int[][] hitRegions = new int[14][4];
  private static int[] keyCodes = { KEY_STAR, KEY_POUND, KEY_NUM0, KEY_NUM5, softKeyLeft, softKeyRight, KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9 };

  public DisplayInfo() {
    this.activeScreen = null;

    setFullScreenMode(true);
  }

  static void clearHitRegions()
  {
    for (int i = 0; i < 14; i++) {
      for (int j = 0; j < 4; j++) {
        hitRegions[i][j] = 0;
      }
    }
  }

  /**
   * An OK command presses the left soft key and a SCREEN command the right one, with the two
   * swapped when swapSoftKeys is set; other command types are ignored.
   */
  public void commandAction(Command cmd, Displayable disp)
  {
    if (cmd.getCommandType() == Command.OK) {
      if (!swapSoftKeys) keyPressed(softKeyLeft);
      else
        keyPressed(softKeyRight);
    } else {
      if (cmd.getCommandType() != Command.SCREEN) return;
      if (swapSoftKeys) {
        keyPressed(softKeyLeft);
      }
      else
        keyPressed(softKeyRight);
    }
  }

  /**
   * Returns false when requests are disabled or when the request throws; otherwise it returns what
   * platformRequest reports.
   */
  static final boolean openUrl(String url) {
    if (!platformRequestEnabled) return false;
    try {
      return midlet.platformRequest(url);
    }
    catch (Exception e) {
    }
    return false;
  }

  public void paint(Graphics g)
  {
    drawScene(g);
  }

  public abstract void drawScene(Graphics g);

  /**
   * A drag is treated as a stream of presses; the dragging flag keeps a quadrant tap from firing
   * select more than once.
   */
  protected void pointerDragged(int x, int y)
  {
    pointerPressed(x, y);
  }

  protected void pointerPressed(int x, int y)
  {
    // Quadrant mode: a touch in the bottom 15 pixels presses the left or right soft key by screen
    // half; elsewhere the touch sets cursorSlot to 0 or 1 in the top half and 2 or 3 in the bottom
    // half, left then right.
    if ((inputMode == 3) && (this.touchMode == 1)) {
      if (y > screenHeight - 15) {
        if (x < screenWidth >> 1) {
          keyPressed(keyCodes[4]);
        }
        else {
          keyPressed(keyCodes[5]);
        }
        return;
      }
      int previousSlot = this.cursorSlot;
      if (x < screenWidth >> 1)
        this.cursorSlot = (y < screenHeight >> 1 ? 0 : 2);
      else {
        this.cursorSlot = (y < screenHeight >> 1 ? 1 : 3);
      }

      // tapping the already selected quadrant acts as the select key
      if ((previousSlot == this.cursorSlot) && !this.dragging)
        keyPressed(keyCodes[3]);
      this.dragging = true;
      return;
    }

    if ((inputMode == 3) && (this.touchMode != 1)) {
      for (int i = 0; i < 14; i++) {
        if ((x > hitRegions[i][0]) && (x < hitRegions[i][1]) && (y > hitRegions[i][2]) && (y < hitRegions[i][3]))
        {
          keyPressed(keyCodes[i]);
          return;
        }
      }
    }
    else if ((inputMode == 2) && (this.activeScreen != null) && this.activeScreen.handlePointer(x, y)) {
      return;
    }for (int i = 0; i < 14; i++)
    {
      // The fallback for any mode not handled above, and for a pointer that the active screen did
      // not consume.
      if ((x > hitRegions[i][0]) && (x < hitRegions[i][1]) && (y > hitRegions[i][2]) && (y < hitRegions[i][3]))
      {
        keyPressed(keyCodes[i]);
        return;
      }
    }
  }

  /**
   * Clears dragging so that the next tap can count as a select, and reports a release with key
   * code 0.
   */
  protected void pointerReleased(int x, int y)
  {
    this.dragging = false;
    keyReleased(0);
  }

  public final void refresh()
  {
    // serviceRepaints blocks until the queued paint has run, so the screen is current when refresh
    // returns.
    repaint();
    serviceRepaints();
  }

  public static void setHitRegion(int keyIndex, int x, int y, int w, int h)
  {
    // Setting a soft-key region first copies the current soft-key codes into keyCodes, so later
    // changes to softKeyLeft or softKeyRight take effect.
    if ((keyIndex == 4) || (keyIndex == 5)) {
      keyCodes[4] = softKeyLeft;
      keyCodes[5] = softKeyRight;
    }
    hitRegions[keyIndex][0] = x;
    hitRegions[keyIndex][1] = (x + w);
    hitRegions[keyIndex][2] = y;
    hitRegions[keyIndex][3] = (y + h);
  }

  static void layoutRegions(int x, int y, int width, int height)
  {
    // Lays out keypad regions around a centre box at y with the given size; extents of screenWidth
    // or screenHeight carry regions to the screen edge, and regions given zero width (indexes 2,
    // 8, 10 and 12) can never be hit.
    setHitRegion(2, 0, 0, 0, 0);

    setHitRegion(3, 0, y, width, height);

    setHitRegion(6, 0, 0, width, y);

    setHitRegion(7, 0, y + height, width, screenHeight);

    setHitRegion(8, 0, y, 0, height);

    setHitRegion(9, x + 0, y, screenWidth, height);

    setHitRegion(10, 0, 0, 0, y);

    setHitRegion(11, x + 0, 0, screenWidth, y);

    setHitRegion(12, 0, y + height, 0, screenHeight);

    setHitRegion(13, x + 0, y + height, screenWidth, screenHeight);
  }
}
