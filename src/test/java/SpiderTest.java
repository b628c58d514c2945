/*
 * Drives the Spider screen through a simulated phone, by menu choices, key presses, taps and frame
 * ticks, and checks its state by reading fields by name through Phone. The helpers game, column
 * and top read the shown screen's columns. position writes a saved game into the record store and
 * continues it from the menu, so a test can start from a chosen layout. Each test calls
 * Phone.startClean(1) before anything else.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SpiderTest
{
  static SpiderScreen game()
  {
    return (SpiderScreen)Phone.shown();
  }

  static Vector column(int i)
  {
    // The columns field is an array of Vectors, one per column, read from whichever screen is
    // shown.
    return ((Vector[])Phone.get(game(), "columns"))[i];
  }

  static Card top(int i)
  {
    // The top card is the Vector's last element; an empty column makes lastElement throw.
    return (Card)column(i).lastElement();
  }

  /**
   * Saves a four-suit position as the game saves it ("~" marks a face-down card, the stock holds
   * the cards left over) and continues it from the Spider menu.
   */
  static void position(int dealsDone, int completed, String[] columns) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    // Card ids run 0 to 103 over two decks; marking each id taken sends a second copy of a card to
    // the other deck and keeps the stock from reusing it.
    boolean[] used = new boolean[104];
    data.writeInt(3);
    data.writeInt(500);
    data.writeInt(0);
    data.writeInt(dealsDone);
    data.writeInt(completed);
    data.write(new byte[] { 0, -1, 2 });
    // Eight foundation slots: the first completed ones take ids 103, 102 and so on, the rest are
    // -1.
    for (int i = 0; i < 8; i++) data.writeByte(i < completed ? 103 - i : -1);
    for (int i = 0; i < completed; i++) used[103 - i] = true;
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    for (int i = 0; i < 10; i++) {
      String[] cards = columns[i].length() == 0 ? new String[0] : columns[i].split(" ");
      table.write(cards.length);
      for (int j = 0; j < cards.length; j++) {
        String name = cards[j].replace("~", "");
        // Suit index times 13 plus rank index; for "9h", 'h' is 2 and '9' is 8, so 2*13+8 = 34.
        int id = "cshd".indexOf(name.charAt(1)) * 13 + "A23456789TJQK".indexOf(name.charAt(0));
        // A second copy of the same card gets the id 52 higher, from the second deck.
        if (used[id]) id += 52;
        used[id] = true;
        // Each card takes four bytes: its id, 1 for face up or 0 after "~", then two zero bytes.
        table.write(new byte[] { (byte)id, (byte)(cards[j].startsWith("~") ? 0 : 1), 0, 0 });
      }
    }
    // The stock gets the 60 lowest unused ids in ascending order; the id++ in the loop step moves
    // past the one just written.
    for (int i = 0, id = 0; i < 60; i++, id++) {
      while (used[id]) id++;
      data.writeByte(id);
    }
    // The column table comes after the stock in the record.
    data.write(table.toByteArray());
    RecordStore store = RecordStore.openRecordStore(SpiderScreen.recordName, true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    Phone.mainMenu("SPIDER");
    Phone.choose("CONTINUE");
  }

  @Test
  public void playsAOneSuitGameByKeys() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SPIDER");
    Phone.choose("SUITS_1");
    assertEquals(1, SolitaireMenu.settings[13]);
    int down = 0;
    for (int i = 0; i < 10; i++) {
      assertTrue(top(i).faceUp);
      for (int j = 0; j < column(i).size() - 1; j++, down++) assertFalse(((Card)column(i).elementAt(j)).faceUp);
    }
    // Every column shows only its top card face up, with 44 face-down cards under them in all.
    assertEquals(44, down);
    assertEquals(1, Phone.num(game(), "dealsDone"));
    assertEquals(500, Phone.num(game(), "score"));

    // tops 2 5 Q Q T 8 J K 2 6: the 5 goes only onto the 6
    Phone.keys(Phone.RIGHT, '5');
    assertEquals(1, Phone.num(game(), "movingColumn"));
    Phone.keys(Phone.RIGHT);
    assertEquals(9, Phone.num(game(), "selectedColumn"));
    Phone.keys('5');
    assertEquals(4, top(9).rank);
    assertEquals(499, Phone.num(game(), "score"));
    assertEquals(1, Phone.num(game(), "moves"));
    assertTrue(top(1).faceUp);

    // '#' deals one card onto each column.
    Phone.keys('#');
    assertEquals(2, Phone.num(game(), "dealsDone"));
    assertEquals(6, column(1).size());
    assertTrue(top(1).faceUp);
  }

  @Test
  public void aRunGoesOnlyOntoTheRankAboveOrAnEmptyColumn() throws Exception
  {
    Phone.startClean(1);
    position(1, 0, new String[] { "~2c 9h 8s", "Th", "9d", "", "Kc", "Kc", "Kd", "Kd", "Ks", "Ks" });
    // The run picked up starts at index 1 (9h 8s); DOWN shortens it to the 8s alone, and a second
    // UP stays at 1 because the 2c under it is face down.
    Phone.keys('5');
    assertEquals(1, Phone.num(game(), "movingStart"));
    Phone.keys(Phone.DOWN);
    assertEquals(2, Phone.num(game(), "movingStart"));
    Phone.keys(Phone.UP);
    assertEquals(1, Phone.num(game(), "movingStart"));
    Phone.keys(Phone.UP);
    assertEquals(1, Phone.num(game(), "movingStart"));
    // Only the Th can take a run headed by the 9h, so the 9d is marked blocked.
    assertFalse(top(1).blocked);
    assertTrue(top(2).blocked);
    // Two RIGHTs reach the empty column 3, which is also a legal target.
    Phone.keys(Phone.RIGHT, Phone.RIGHT);
    assertEquals(3, Phone.num(game(), "selectedColumn"));
    Phone.keys(Phone.LEFT, '5');
    // Dropping onto the Th leaves it with three cards and turns the 2c face up.
    assertEquals(3, column(1).size());
    assertTrue(top(0).faceUp);
    assertEquals(499, Phone.num(game(), "score"));
  }

  @Test
  public void aRunHeldWhenTheProgramEndsIsTheSameRunAfterARestart() throws Exception
  {
    Phone.startClean(1);
    position(1, 0, new String[] { "~2c 9h 8s", "Th", "9d", "", "Kc", "Kc", "Kd", "Kd", "Ks", "Ks" });
    // The run is still held when the program exits.
    Phone.keys('5');
    Phone.mainMenu("EXIT");
    Phone.start();
    Phone.mainMenu("SPIDER");
    Phone.choose("CONTINUE");
    Phone.keys(Phone.RIGHT, '5');
    assertEquals(1, column(0).size());
    assertEquals(3, column(1).size());
  }

  @Test
  public void aDealIsRefusedWhileAColumnIsEmpty() throws Exception
  {
    Phone.startClean(1);
    position(1, 0, new String[] { "9h", "Th", "9d", "", "Kc", "Kc", "Kd", "Kd", "Ks", "Ks" });
    // The key goes straight to the canvas, so frames pass one at a time while the empty column 3
    // blinks.
    Phone.canvas.keyPressed('#');
    Phone.frames(1);
    assertEquals(7, Phone.num(game(), "blinkTimer"));
    assertEquals(3, Phone.num(game(), "hoverColumn"));
    // After 80 more frames the deal has still not happened.
    Phone.frames(80);
    assertEquals(1, Phone.num(game(), "dealsDone"));
    assertEquals(1, column(0).size());
  }

  @Test
  public void aCompletedRunGoesToTheFoundationsAndTheLastOneWins() throws Exception
  {
    Phone.startClean(1);
    SolitaireMenu.settings[21] = 300;
    // Seven runs are already complete; moving the As onto the spades from King down to 2 completes
    // the eighth.
    position(6, 7, new String[] { "~9h Ks Qs Js Ts 9s 8s 7s 6s 5s 4s 3s 2s", "As", "", "", "", "", "", "", "", "" });
    Phone.keys(Phone.RIGHT, '5', Phone.LEFT);
    assertEquals(0, Phone.num(game(), "selectedColumn"));
    Phone.canvas.keyPressed('5');
    Phone.frames(200);
    assertNull(Phone.shown());
    assertEquals(8, Phone.get(Phone.canvas, "menuType"));
    assertEquals(SolitaireMenu.font.wrapText(SolitaireMenu.localize("WIN_MSG_MS"), SolitaireMenu.layout[2]), Phone.get(Phone.canvas, "menuLines"));
    assertEquals(1, SolitaireMenu.settings[18]);
    assertEquals(599, SolitaireMenu.settings[21]);
    // Dismissing the win message deletes the saved game.
    Phone.keys('5');
    assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(SpiderScreen.recordName));
  }

  @Test
  public void theGameLeftIsContinuedAndRestartGoesBackToTheLastSave() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SPIDER");
    Phone.choose("SUITS_2");
    Phone.keys('#');
    assertEquals(2, Phone.num(game(), "dealsDone"));
    Phone.mainMenu("EXIT");
    Phone.start();
    Phone.mainMenu("SPIDER");
    Phone.choose("CONTINUE");
    assertEquals(2, Phone.num(game(), "dealsDone"));
    Phone.keys('#');
    assertEquals(3, Phone.num(game(), "dealsDone"));
    // RESTART reloads the save made on exit, when two deals were done.
    Phone.mainMenu("RESTART");
    assertEquals(2, Phone.num(game(), "dealsDone"));
    assertEquals(2, SolitaireMenu.settings[14]);
    Phone.mainMenu("NEW_GAME");
    assertEquals(1, Phone.num(game(), "dealsDone"));
    assertEquals(3, SolitaireMenu.settings[14]);
  }

  @Test
  public void tapsSelectAColumnPickItUpAndDeal() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SPIDER");
    Phone.choose("SUITS_4");
    Card card = top(4);
    Phone.tap(card.posX + 5, card.posY + 5);
    assertEquals(4, Phone.num(game(), "selectedColumn"));
    assertEquals(-1, Phone.num(game(), "movingColumn"));
    // A second tap on the selected column picks it up.
    Phone.tap(card.posX + 5, card.posY + 5);
    assertEquals(4, Phone.num(game(), "movingColumn"));
    Phone.tap(card.posX + 5, card.posY + 5);
    card = ((Card[][])Phone.get(game(), "stock"))[1][0];
    Phone.tap(card.posX + 5, card.posY + 5);
    assertEquals(2, Phone.num(game(), "dealsDone"));
  }
}
