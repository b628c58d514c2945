/*
 * Plays Minesweeper boards through the Phone helper, reading the board's private fields to check
 * laying, opening, flagging, scrolling, winning and taps. Fixed seeds make the random layouts
 * repeat, and beginner() replaces a layout by rewriting the mines array and choosing Restart,
 * which lays the same array again. The tile types asserted here are 0 covered, 1 opened, 2
 * question mark, 3 flag and 5 a shown mine.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MinesweeperTest
{
  static MinesweeperBoard board()
  {
    return (MinesweeperBoard)Phone.shown();
  }

  static byte[][] types()
  {
    return (byte[][])Phone.get(board(), "tileTypes");
  }

  /** A Beginner board whose mines are the given cells (row, column pairs), laid by Restart. */
  static void beginner(int[] cells) throws Exception
  {
    Phone.startClean(4);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("BEGINNER");
    boolean[][] mines = (boolean[][])Phone.get(board(), "mines");
    // Beginner is 10 by 10, so every row is cleared before the given cells are set.
    for (int i = 0; i < 10; i++) java.util.Arrays.fill(mines[i], false);
    for (int i = 0; i < cells.length; i += 2) mines[cells[i]][cells[i + 1]] = true;
    Phone.mainMenu("RESTART");
  }

  @Test
  public void playsABoardByKeys() throws Exception
  {
    Phone.startClean(4);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("BEGINNER");
    boolean[][] mines = (boolean[][])Phone.get(board(), "mines");
    int count = 0;
    for (int i = 0; i < 10; i++) for (int j = 0; j < 10; j++) if (mines[i][j]) count++;
    // Beginner lays 12 mines and counts one board in settings[2].
    assertEquals(12, count);
    assertEquals(1, SolitaireMenu.settings[2]);

    // walk the first row to a safe tile and open it: the timer starts
    int col = 0;
    while (mines[0][col]) col++;
    // The cursor starts at column 0, so col presses right reach the first safe tile.
    for (int i = 0; i < col; i++) Phone.keys(Phone.RIGHT);
    assertEquals(col, Phone.num(board(), "cursorCol"));
    assertFalse((Boolean)Phone.get(board(), "timerStarted"));
    Phone.keys('5');
    assertTrue((Boolean)Phone.get(board(), "timerStarted"));
    assertEquals(1, types()[0][col]);

    // flag a mine, then open another one: every mine shows and the game ends
    int row = 0;
    // Scans row by row for the first mine; other is the next mine after it in the same order,
    // numbered row * 10 + column.
    for (col = 0; !mines[row][col]; ) if (++col == 10) { col = 0; row++; }
    int other = row * 10 + col + 1;
    while (!mines[other / 10][other % 10]) other++;
    while (Phone.num(board(), "cursorCol") > 0) Phone.keys(Phone.LEFT);
    for (int i = 0; i < row; i++) Phone.keys(Phone.DOWN);
    for (int i = 0; i < col; i++) Phone.keys(Phone.RIGHT);
    Phone.keys('1');
    // The flag takes one from the 12 left.
    assertEquals(11, Phone.num(board(), "minesLeft"));
    while (Phone.num(board(), "cursorCol") > other % 10) Phone.keys(Phone.LEFT);
    while (Phone.num(board(), "cursorCol") < other % 10) Phone.keys(Phone.RIGHT);
    while (Phone.num(board(), "cursorRow") < other / 10) Phone.keys(Phone.DOWN);
    Phone.keys('5');
    // Opening a mine sets gameState 1 and shows every mine, and only mines, as type 5; the left
    // soft key then leaves the game.
    assertEquals(1, Phone.num(board(), "gameState"));
    for (int i = 0; i < 10; i++) for (int j = 0; j < 10; j++) assertEquals(mines[i][j], types()[i][j] == 5);
    Phone.keys(Phone.SOFT_LEFT);
    assertNull(Phone.shown());
  }

  @Test
  public void anEmptyTileOpensItsRegionAndItsBorderShowsTheCounts() throws Exception
  {
    // Mines down column 3 from row 0 to 3 and along row 3 from column 0 to 2 fence off the 3 by 3
    // corner, so opening (0, 0) opens all nine; e.g. (2, 2) touches (1, 3), (2, 3), (3, 3), (3, 2)
    // and (3, 1), giving 5.
    beginner(new int[] { 0, 3, 1, 3, 2, 3, 3, 3, 3, 2, 3, 1, 3, 0 });
    Phone.keys('5');
    byte[][] counts = (byte[][])Phone.get(board(), "neighborCounts");
    int[][] expected = { { 0, 0, 2 }, { 0, 0, 3 }, { 2, 3, 5 } };
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        assertEquals(1, types()[i][j]);
        assertEquals(expected[i][j], counts[i][j]);
      }
    }
    // 100 tiles less the nine opened.
    assertEquals(91, Phone.num(board(), "unrevealedCount"));
  }

  @Test
  public void aFlagThenAQuestionMarkThenNothing() throws Exception
  {
    // A mine at (0, 1) gives (0, 0) a count, so opening it later opens no region.
    beginner(new int[] { 0, 1 });
    // '1' turns covered into flagged, '*' turns a flag into a question mark and gives the mine
    // back to the counter, and '1' turns a question mark into covered.
    Phone.keys('1');
    assertEquals(3, types()[0][0]);
    assertEquals(11, Phone.num(board(), "minesLeft"));
    Phone.keys('*');
    assertEquals(2, types()[0][0]);
    assertEquals(12, Phone.num(board(), "minesLeft"));
    Phone.keys('1');
    assertEquals(0, types()[0][0]);
    // a tap on the mines counter is the flag key
    Phone.tap(SolitaireMenu.layout[2] / 4 - 6, SolitaireMenu.layout[1] + 5);
    assertEquals(3, types()[0][0]);
    assertEquals(11, Phone.num(board(), "minesLeft"));
    // a question-marked tile opens like a covered one
    Phone.keys('*', '5');
    assertEquals(1, types()[0][0]);
  }

  @Test(timeout = 20000)
  public void aCustomBoardLaysNoMoreMinesThanItHasCells() throws Exception
  {
    // With seed 2186 the custom board comes out 9 by 9, and the mines laid must equal mineCount;
    // the timeout ends the test if laying never finishes.
    Phone.startClean(2186);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("CUSTOM");
    assertEquals(81, Phone.num(board(), "rows") * Phone.num(board(), "columns"));
    boolean[][] mines = (boolean[][])Phone.get(board(), "mines");
    int count = 0;
    for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++) if (mines[i][j]) count++;
    assertEquals(Phone.num(board(), "mineCount"), count);
  }

  @Test
  public void theCursorScrollsALargeBoardAndTheMinimapFrameFollows() throws Exception
  {
    Phone.startClean(4);
    Phone.mainMenu("MINESWEEPER");
    Phone.choose("EXPERT");
    // Expert is 16 by 30, larger than the view.
    int viewCols = Phone.num(board(), "viewCols"), viewRows = Phone.num(board(), "viewRows");
    for (int i = 0; i < viewCols + 2; i++) Phone.keys(Phone.RIGHT);
    for (int i = 0; i < viewRows + 1; i++) Phone.keys(Phone.DOWN);
    assertEquals(viewCols + 2, Phone.num(board(), "cursorCol"));
    // The view scrolls just enough to keep the cursor in sight: column viewCols + 2 needs
    // scrollCol 3, row viewRows + 1 needs scrollRow 2.
    assertEquals(3, Phone.num(board(), "scrollCol"));
    assertEquals(2, Phone.num(board(), "scrollRow"));
    // The minimap frame's corner sits at 3 plus the scroll offsets, here (6, 5), and is drawn
    // black.
    int[] pixel = new int[1];
    ((Image)Phone.get(board(), "backBuffer")).getRGB(pixel, 0, 1, 3 + 3, 3 + 2, 1, 1);
    assertEquals(0xFF000000, pixel[0]);
    for (int i = 0; i < viewCols + 2; i++) Phone.keys(Phone.LEFT);
    // Going back to column 0 scrolls fully left.
    assertEquals(0, Phone.num(board(), "scrollCol"));
  }

  @Test
  public void openingEverySafeTileWinsAndKeepsTheBestTime() throws Exception
  {
    // Twelve mines fill rows 7 to 9, columns 6 to 9, so one opening at (0, 0) opens every safe
    // tile and wins.
    int[] block = { 7, 6, 7, 7, 7, 8, 7, 9, 8, 6, 8, 7, 8, 8, 8, 9, 9, 6, 9, 7, 9, 8, 9, 9 };
    beginner(block);
    // Against a best time of 60, a win at 7 seconds shows the WIN_MSG_MS text, counts a win in
    // settings[5] and lowers settings[8].
    SolitaireMenu.settings[8] = 60;
    Phone.set(MinesweeperBoard.class, board(), "seconds", new Integer(7));
    Phone.keys('5');
    assertEquals(8, Phone.get(Phone.canvas, "menuType"));
    assertEquals(SolitaireMenu.font.wrapText(SolitaireMenu.localize("WIN_MSG_MS"), SolitaireMenu.layout[2]), Phone.get(Phone.canvas, "menuLines"));
    assertEquals(1, SolitaireMenu.settings[5]);
    assertTrue(SolitaireMenu.settings[8] < 60);

    beginner(block);
    // Against a best of 5, a win at 50 seconds shows the plain WIN_MSG text and keeps the best
    // time.
    SolitaireMenu.settings[8] = 5;
    Phone.set(MinesweeperBoard.class, board(), "seconds", new Integer(50));
    Phone.keys('5');
    assertEquals(SolitaireMenu.font.wrapText(SolitaireMenu.localize("WIN_MSG"), SolitaireMenu.layout[2]), Phone.get(Phone.canvas, "menuLines"));
    assertEquals(5, SolitaireMenu.settings[8]);
  }

  @Test
  public void aTapMovesTheCursorAndASecondTapOpens() throws Exception
  {
    beginner(new int[] { 9, 9 });
    // Tiles are 22 pixels apart, so this point lies inside column 2, row 3; the first tap only
    // moves the cursor there and the second opens the tile.
    int x = Phone.num(board(), "boardX") + 2 * 22 + 5, y = Phone.num(board(), "boardY") + 3 * 22 + 5;
    Phone.tap(x, y);
    assertEquals(2, Phone.num(board(), "cursorCol"));
    assertEquals(3, Phone.num(board(), "cursorRow"));
    assertEquals(0, types()[3][2]);
    Phone.tap(x, y);
    assertEquals(1, types()[3][2]);
  }
}
