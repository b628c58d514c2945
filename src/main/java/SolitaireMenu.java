/*
 * Builds the canvas that shows the menus and hands the screen and keys to whichever BaseScreen
 * game is active. The constructor measures the screen, loads the font, prepares the shared back
 * buffer, overlay and settings, then opens the main menu. While activeScreen is null, keys move
 * the highlight, and choose() either switches menus or creates a game and hands it over through
 * showGame. While a game is shown, keys only land in lastKey and drawScene leaves painting to the
 * game. The static fields are shared with the games, and settings persist as 22 ints in the
 * Settings record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The canvas: its menus, the shared images, the cursor, the keys and the settings. */
public final class SolitaireMenu extends DisplayInfo
{
  /**
   * Play area below the title row as x, y, width, height; e.g. a 240x320 screen with a 14-pixel
   * font gives lineHeight 16 and {0, 16, 240, 304}.
   */
  static int[] layout;
  static BitmapFont font;
  static Image backBuffer;
  static Image overlayImage;
  static int cursorX;
  static int cursorY;
  /**
   * Last raw key code pressed while a game is shown, for the game to read; 999999 maps to no
   * action.
   */
  static int lastKey = 999999;
  /**
   * 22 persistent values read and written by index; loaded once in the constructor and written
   * whole by saveSettings.
   */
  static int[] settings;
  static SoundPlayer soundPlayer = new SoundPlayer();
  private static Hashtable strings;

  private BaseScreen game;
  private int menuType;
  private String menuTitle;
  private Vector menuLines;
  private String[] menuOptions;
  private int highlighted;
  private int lineHeight;

  public SolitaireMenu()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    // 2 when the device reports pointer events; the field belongs to DisplayInfo.
    if (hasPointerEvents()) inputMode = 2;
    font = BitmapFont.load(midlet, "/font", 0, 0);
    // A null font triggers one retry with the default-font flag set.
    if (font == null) {
      BitmapFont.useDefaultFont = true;
      font = BitmapFont.load(midlet, "/font", 0, 0);
    }
    lineHeight = font.getHeight() + 2;
    layout = new int[] { 0, lineHeight, screenWidth, screenHeight - lineHeight };
    backBuffer = Image.createImage(screenWidth, screenHeight);
    Graphics g = backBuffer.getGraphics();
    g.setColor(0x00602C);
    g.fillRect(0, 0, screenWidth, screenHeight);
    overlayImage = Image.createImage(screenWidth, screenHeight);
    settings = new int[22];
    // Reads the first record's ints in order; a missing store, a short record or any error leaves
    // the remaining entries at zero.
    try {
      RecordStore store = RecordStore.openRecordStore("Settings", true);
      if (store.getNumRecords() > 0) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; i < settings.length; i++) settings[i] = data.readInt();
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
    addCommand(leftCommand);
    addCommand(rightCommand);
    setCommandListener(this);
    showMainMenu();
  }

  static void saveSettings()
  {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(output);
      for (int i = 0; i < settings.length; i++) data.writeInt(settings[i]);
      byte[] bytes = output.toByteArray();
      RecordStore store = RecordStore.openRecordStore("Settings", true);
      // A fresh store's first added record gets ID 1, the ID the constructor reads and later saves
      // overwrite; any error keeps the values only in memory.
      if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
      else store.setRecord(1, bytes, 0, bytes.length);
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  /**
   * Every change is saved at once.
   */
  static void incrementSetting(int index)
  {
    settings[index]++;
    saveSettings();
  }

  /**
   * Looks up /name.png; null when it is missing or unreadable.
   */
  static Image loadImage(String name)
  {
    try {
      return Image.createImage("/" + name + ".png");
    }
    catch (Exception e) {
      return null;
    }
  }

  /** The text of a key in /strings.txt (lines KEY=text), or the key itself. */
  static String localize(String key)
  {
    // Parsed only on the first call; if the resource is missing the table stays empty and every
    // key comes back unchanged.
    if (strings == null) {
      strings = new Hashtable();
      try {
        Reader in = new InputStreamReader(SolitaireMenu.class.getResourceAsStream("/strings.txt"), "UTF-8");
        StringBuffer line = new StringBuffer();
        // Runs one extra turn at end of stream while text is still buffered, so a last line with
        // no newline is still stored.
        for (int c = in.read(); c != -1 || line.length() > 0; c = in.read()) {
          if (c == '\n' || c == -1) {
            String text = line.toString();
            int equals = text.indexOf('=');
            // Lines with no '=' or starting with it are skipped, a repeated key keeps its later
            // text, and carriage returns are dropped so CRLF files work.
            if (equals > 0) strings.put(text.substring(0, equals), text.substring(equals + 1));
            line.setLength(0);
          }
          else if (c != '\r') line.append((char)c);
        }
        in.close();
      }
      catch (Exception e) {
      }
    }
    String text = (String)strings.get(key);
    return text == null ? key : text;
  }

  static void setCursor(int x, int y)
  {
    cursorX = x;
    cursorY = y;
  }

  static void drawCursor(Graphics g)
  {
    g.setColor(0xFFFFFF);
    // A 10-pixel white arrowhead with its tip at the cursor, its two outer edges outlined in
    // black.
    g.fillTriangle(cursorX, cursorY, cursorX + 9, cursorY + 4, cursorX + 4, cursorY + 9);
    g.setColor(0);
    g.drawLine(cursorX, cursorY, cursorX + 9, cursorY + 4);
    g.drawLine(cursorX, cursorY, cursorX + 4, cursorY + 9);
  }

  /** '*' 0, '#' 1, up 2, down 3, left 4, right 5, '1' 6, '3' 7, '7' 8, '9' 9, fire 10, '0' 11, soft keys 12, 13. */
  int mapKeyToAction(int keyCode)
  {
    // Soft keys are checked first.
    if (keyCode == softKeyLeft) return 12;
    if (keyCode == softKeyRight) return 13;
    // Only codes 1 to 127 are looked up as characters, and the index in the string is the action:
    // '8' is at index 3, down.
    int action = keyCode > 0 && keyCode < 128 ? "*#2846137950".indexOf(keyCode) : -1;
    if (action >= 0) return action;
    // Other codes go through the game actions; getGameAction may throw for an unknown code, which
    // then yields -1.
    try {
      switch (getGameAction(keyCode)) {
      case Canvas.UP: return 2;
      case Canvas.DOWN: return 3;
      case Canvas.LEFT: return 4;
      case Canvas.RIGHT: return 5;
      case Canvas.FIRE: return 10;
      }
    }
    catch (Exception e) {
    }
    return -1;
  }

  protected void keyPressed(int keyCode)
  {
    // While a game is shown the code is only stored for its update() to read; the menu and the
    // repaint are skipped.
    if (activeScreen != null) {
      lastKey = keyCode;
      return;
    }
    switch (mapKeyToAction(keyCode)) {
    case 2:
      // Wraps around: with 4 options, up from 0 gives (0 + 3) % 4 = 3.
      highlight((highlighted + menuOptions.length - 1) % menuOptions.length);
      break;
    case 3:
      highlight((highlighted + 1) % menuOptions.length);
      break;
    case 10:
    case 12:
      choose();
      break;
    // Back rebuilds the main menu, which also resets its highlight to 0; the win message (type 8)
    // has no Back.
    case 13:
      if (menuType != 8) showMainMenu();
    }
    repaint();
  }

  protected void showNotify()
  {
    // Lets the game restart its timer after the canvas was hidden.
    if (activeScreen != null) activeScreen.resetTimer();
  }

  void showMainMenu()
  {
    String[] keys = { "RESUME", "NEW_GAME", "RESTART", "SOLITAIRE", "SPIDER", "MINESWEEPER", "EXIT" };
    // Without a game the first three entries are dropped, leaving Solitaire, Spider, Minesweeper
    // and Exit.
    int first = game == null ? 3 : 0;
    String[] options = new String[keys.length - first];
    for (int i = 0; i < options.length; i++) options[i] = localize(keys[first + i]);
    showMenu(0, localize("TITLE"), null, options);
  }

  /** Type 0 main menu, 1 Spider, 2 Minesweeper, 8 the message of a won game. */
  void showMenu(int type, String title, Vector lines, String[] options)
  {
    // Clearing activeScreen hands keys and painting back to the menu.
    activeScreen = null;
    menuType = type;
    menuTitle = title;
    menuLines = lines;
    menuOptions = options;
    highlight(0);
  }

  private int itemY(int item)
  {
    // Title row, then the message lines plus one blank row, then the items; e.g. lineHeight 16 and
    // 2 lines put item 1 at 16 + 3 * 16 + 16 = 80.
    return layout[1] + (menuLines == null ? 0 : menuLines.size() + 1) * lineHeight + item * lineHeight;
  }

  private void highlight(int item)
  {
    highlighted = item;
    // Rebuilds the tap regions around the new highlight; regions 4 and 5 cover the left and right
    // halves of the bottom row, where OK and Back are drawn.
    clearHitRegions();
    layoutRegions(screenWidth, itemY(item), screenWidth, lineHeight);
    setHitRegion(4, 0, screenHeight - lineHeight, screenWidth >> 1, lineHeight);
    setHitRegion(5, screenWidth >> 1, screenHeight - lineHeight, screenWidth >> 1, lineHeight);
  }

  private void showGame(BaseScreen screen)
  {
    game = screen;
    clearHitRegions();
    // Forgets any key pressed in the menu, so the new game does not act on it.
    lastKey = 999999;
    activeScreen = screen;
  }

  void releaseGame()
  {
    // Cleared first so the canvas stops routing keys and painting to the game it releases.
    activeScreen = null;
    if (game != null) game.release();
    game = null;
  }

  private void choose()
  {
    int choice = highlighted;
    switch (menuType) {
    case 0:
      // Maps the item to its place in the full 7-item list: with 4 items, item 0 gives 0 + 7 - 4 =
      // 3, Solitaire.
      switch (choice + 7 - menuOptions.length) {
      case 0:
        game.start();
        showGame(game);
        break;
      case 1:
      case 2:
        // New Game (item 1) passes 0 to deal anew, Restart (item 2) passes 1 to replay the saved
        // deal.
        game.newGame(choice - 1);
        showGame(game);
        break;
      case 3:
        releaseGame();
        SolitaireScreen solitaire = new SolitaireScreen(this, localize("SOLITAIRE"));
        // The argument is 0 when Solitaire's record store exists and 1 otherwise.
        solitaire.loadOrDeal(hasStore(SolitaireScreen.storeName) ? 0 : 1);
        showGame(solitaire);
        break;
      case 4:
        String[] suits = { localize("CONTINUE"), localize("SUITS_1"), localize("SUITS_2"), localize("SUITS_4") };
        // Continue is offered only when a Spider record store exists.
        int first = hasStore(SpiderScreen.recordName) ? 0 : 1;
        String[] options = new String[suits.length - first];
        System.arraycopy(suits, first, options, 0, options.length);
        showMenu(1, localize("SPIDER"), null, options);
        break;
      case 5:
        showMenu(2, localize("MINESWEEPER"), null, new String[] { localize("BEGINNER"), localize("INTERMEDIATE"), localize("EXPERT"), localize("CUSTOM") });
        break;
      case 6:
        midlet.exit();
      }
      break;
    case 1:
      releaseGame();
      SpiderScreen spider = new SpiderScreen(this, localize("SPIDER"));
      // Shifts by a missing Continue item: with 3 items, item 0 gives 0 + 4 - 3 = 1, one suit.
      spider.startGame(choice + 4 - menuOptions.length);
      showGame(spider);
      break;
    case 2:
      releaseGame();
      MinesweeperBoard board = new MinesweeperBoard(this, localize("MINESWEEPER"));
      // 0 to 3 in the order Beginner, Intermediate, Expert, Custom.
      board.setDifficulty(choice);
      showGame(board);
      break;
    case 8:
      // After a win the game is released, its saved copy dropped and the reference cleared, so the
      // main menu comes back without Resume.
      game.release();
      game.onHide();
      game = null;
      showMainMenu();
    }
  }

  private static boolean hasStore(String name)
  {
    // listRecordStores returns null when the MIDlet has no stores.
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) return true;
    }
    return false;
  }

  public void drawScene(Graphics g)
  {
    // A shown game paints the whole screen itself.
    if (activeScreen != null) {
      activeScreen.paint(g);
      return;
    }
    g.drawImage(backBuffer, 0, 0, 20);
    // Anchor 17 is HCENTER|TOP, 20 TOP|LEFT and 24 TOP|RIGHT.
    if (menuTitle != null) font.drawText(g, menuTitle, screenWidth >> 1, 0, 17);
    for (int i = 0; menuLines != null && i < menuLines.size(); i++) {
      font.drawText(g, (String)menuLines.elementAt(i), screenWidth >> 1, layout[1] + i * lineHeight, 17);
    }
    for (int i = 0; i < menuOptions.length; i++) {
      if (i == highlighted) {
        g.setColor(0xFADC8A);
        g.drawRect(2, itemY(i), screenWidth - 5, lineHeight - 1);
      }
      font.drawText(g, menuOptions[i], screenWidth >> 1, itemY(i) + 1, 17);
    }
    font.drawText(g, localize("OK"), 2, screenHeight - lineHeight, 20);
    if (menuType != 8) font.drawText(g, localize("BACK"), screenWidth - 2, screenHeight - lineHeight, 24);
  }
}
