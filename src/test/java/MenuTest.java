/*
 * Drives the MIDlet through the Phone helper by key presses and taps, checking that the main menu
 * reaches each game and level, the key table, Resume, Restart and New Game, what survives an exit,
 * choosing by tap and the real update loop.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void eachGameAndLevelOpensFromTheMainMenuByKeys() throws Exception
  {
    // Fresh stores and no game, so the main menu lists only four items.
    Phone.startClean(1);
    assertNull(Phone.shown());
    assertEquals(4, ((String[])Phone.get(Phone.canvas, "menuOptions")).length);

    Phone.mainMenu("SOLITAIRE");
    assertTrue(Phone.shown() instanceof SolitaireScreen);

    // Each Spider level is checked by counting the distinct suits among its cards.
    int[] suits = { 1, 2, 4 };
    String[] labels = { "SUITS_1", "SUITS_2", "SUITS_4" };
    for (int i = 0; i < 3; i++) {
      Phone.mainMenu("SPIDER");
      Phone.choose(labels[i]);
      SpiderScreen spider = (SpiderScreen)Phone.shown();
      Vector seen = new Vector();
      Card[] cards = (Card[])Phone.get(spider, "cards");
      for (int j = 0; j < cards.length; j++) {
        if (!seen.contains(new Integer(cards[j].suit))) seen.addElement(new Integer(cards[j].suit));
      }
      assertEquals(suits[i], seen.size());
    }

    String[] levels = { "BEGINNER", "INTERMEDIATE", "EXPERT" };
    // Rows, columns and mines for each fixed level.
    int[][] sizes = { { 10, 10, 12 }, { 16, 16, 40 }, { 16, 30, 99 } };
    for (int i = 0; i < 3; i++) {
      Phone.mainMenu("MINESWEEPER");
      Phone.choose(levels[i]);
      MinesweeperBoard board = (MinesweeperBoard)Phone.shown();
      assertEquals(sizes[i][0], Phone.get(board, "rows"));
      assertEquals(sizes[i][1], Phone.get(board, "columns"));
      assertEquals(sizes[i][2], Phone.get(board, "minesLeft"));
    }
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("CUSTOM");
    // Custom sizes are random, so only their ranges are checked.
    int rows = ((Integer)Phone.get(Phone.shown(), "rows")).intValue();
    int columns = ((Integer)Phone.get(Phone.shown(), "columns")).intValue();
    int mines = ((Integer)Phone.get(Phone.shown(), "minesLeft")).intValue();
    assertTrue(rows >= 9 && rows <= 20 && columns >= 9 && columns <= 30 && mines >= 10 && mines <= 100);
  }

  @Test
  public void keyTable() throws Exception
  {
    Phone.startClean(1);
    String keys = "*#2846137950";
    // Characters are passed as their key codes; each one's place in the string is its action.
    for (int i = 0; i < keys.length(); i++) assertEquals(i, Phone.canvas.mapKeyToAction(keys.charAt(i)));
    // 999999, the value showGame puts in lastKey, maps to no action.
    int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_RIGHT, 999999 };
    int[] actions = { 2, 3, 4, 5, 10, 12, 13, -1 };
    for (int i = 0; i < codes.length; i++) assertEquals(actions[i], Phone.canvas.mapKeyToAction(codes[i]));
  }

  @Test
  public void resumeNewGameAndRestartActOnTheGameLeft() throws Exception
  {
    Phone.startClean(2);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("BEGINNER");
    BaseScreen board = Phone.shown();
    boolean[][] mines = (boolean[][])Phone.get(board, "mines");
    // Opens the tile under the cursor before leaving for the menu.
    Phone.keys('5');
    Phone.mainMenu("RESUME");
    assertSame(board, Phone.shown());
    // settings[2] counts Minesweeper boards: Resume leaves it at 1, Restart makes it 2 with the
    // same mines and all 100 tiles covered again, New Game makes it 3.
    assertEquals(1, SolitaireMenu.settings[2]);

    Phone.mainMenu("RESTART");
    assertSame(board, Phone.shown());
    assertEquals(2, SolitaireMenu.settings[2]);
    assertEquals(100, ((Integer)Phone.get(board, "unrevealedCount")).intValue());
    assertTrue(java.util.Arrays.deepEquals(mines, (boolean[][])Phone.get(board, "mines")));

    Phone.mainMenu("NEW_GAME");
    assertEquals(3, SolitaireMenu.settings[2]);
  }

  @Test
  public void settingsAndGamesAreKeptAcrossAnExit() throws Exception
  {
    // Exit releases the game, which saves it; the second start reads the same stores back.
    Phone.startClean(3);
    Phone.mainMenu("SOLITAIRE");
    SolitaireScreen solitaire = (SolitaireScreen)Phone.shown();
    Vector first = ((Vector[])Phone.get(solitaire, "tableau"))[0];
    int[] column = new int[first.size()];
    for (int i = 0; i < column.length; i++) column[i] = ((Card)first.elementAt(i)).id;
    Phone.mainMenu("EXIT");

    Phone.start();
    // The deal count stays 1 because the saved deal continues instead of a new one being counted.
    assertEquals(1, SolitaireMenu.settings[11]);
    Phone.mainMenu("SOLITAIRE");
    first = ((Vector[])Phone.get(Phone.shown(), "tableau"))[0];
    assertEquals(column.length, first.size());
    for (int i = 0; i < column.length; i++) assertEquals(column[i], ((Card)first.elementAt(i)).id);
    assertEquals(1, SolitaireMenu.settings[11]);
  }

  @Test
  public void aTapOnTheHighlightedItemChoosesIt() throws Exception
  {
    Phone.startClean(1);
    // Two pixels into item 0; 20 more lands in item 1, the Spider entry of the four-item menu.
    int itemY = SolitaireMenu.layout[1] + 2;
    Phone.tap(50, itemY + 20);
    // A first tap only moves the highlight; the second chooses, opening the Spider menu (type 1).
    assertEquals(1, ((Integer)Phone.get(Phone.canvas, "highlighted")).intValue());
    assertNull(Phone.shown());
    Phone.tap(50, itemY + 20);
    assertEquals(1, Phone.get(Phone.canvas, "menuType"));
  }

  @Test
  public void theLoopUpdatesTheShownGame() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("BEGINNER");
    // Starts a real loop thread again, since Phone stops the one started with the MIDlet.
    Phone.midlet.startApp();
    // With a game shown the key is only stored, so the menu returns once the loop's update()
    // handles it; the wait allows up to five seconds.
    Phone.canvas.keyPressed(Phone.SOFT_RIGHT);
    for (int i = 0; i < 500 && Phone.shown() != null; i++) Thread.sleep(10);
    assertNull(Phone.shown());
    Thread loop = Phone.midlet.loop;
    // pauseApp clears loop, so run() ends and join returns.
    Phone.midlet.pauseApp();
    loop.join();
  }
}
