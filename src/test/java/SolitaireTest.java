/*
 * Plays the Solitaire game through the Phone helper, often from a position written straight into
 * its record store, so that opening Solitaire from the main menu loads it. Cards are named by rank
 * and suit letters and turned into indexes for the record. The tests then check picking, dropping,
 * free cells, run limits, foundations, winning and saving.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SolitaireTest
{
  static SolitaireScreen game()
  {
    return (SolitaireScreen)Phone.shown();
  }

  static Vector column(int i)
  {
    return ((Vector[])Phone.get(game(), "tableau"))[i];
  }

  static Card slot(int i)
  {
    return ((Card[])Phone.get(game(), "slots"))[i];
  }

  static String top(int i)
  {
    return column(i).isEmpty() ? "--" : name((Card)column(i).lastElement());
  }

  static String name(Card card)
  {
    // Rank letter then suit letter; index inverts it as suit * 13 + rank, e.g. Tc is 0 * 13 + 9 =
    // 9 and Qd 3 * 13 + 11 = 50.
    return "A23456789TJQK".charAt(card.rank) + "" + "cshd".charAt(card.suit);
  }

  static int index(String name)
  {
    return "cshd".indexOf(name.charAt(1)) * 13 + "A23456789TJQK".indexOf(name.charAt(0));
  }

  /** Saves a position as the game saves it, then opens Solitaire on it from the main menu. */
  static void position(String[] columns, String[] slots) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    int free = 0, empty = 0;
    // slots holds 8 entries: 0 to 3 are the free cells and 4 to 7 the foundations.
    for (int i = 0; i < 4; i++) if (slots[i] == null) free++;
    for (int i = 0; i < 8; i++) if (columns[i].length() == 0) empty++;
    data.writeBoolean(false);
    data.writeBoolean(false);
    data.write(new byte[] { 0, 0, -1, 0 });
    data.writeInt(1);
    // Two counts from the free cells and empty columns: with 1 free cell and no empty column they
    // are 0 and 2.
    data.writeInt((free + 1) * empty);
    data.writeInt((free + 1) * (empty + 1));
    data.writeInt(0);
    data.writeBoolean(false);
    for (int i = 0; i < 8; i++) {
      // Each slot is a card index or -1, and each card is followed by three bytes.
      data.writeByte(slots[i] == null ? -1 : index(slots[i]));
      if (slots[i] != null) data.write(new byte[] { 1, 0, 0 });
    }
    for (int i = 0; i < 8; i++) data.writeBoolean(true);
    for (int i = 0; i < 8; i++) {
      // Cards in a column string are three characters apart and the last has no trailing space, so
      // "Qs Jh Tc" (8 characters) gives 8 / 3 + 1 = 3.
      data.writeByte(columns[i].length() / 3 + (columns[i].length() > 0 ? 1 : 0));
      for (int j = 0; j < columns[i].length(); j += 3) {
        data.writeByte(index(columns[i].substring(j, j + 2)));
        data.write(new byte[] { 1, 0, 0 });
      }
    }
    // With a record in this store, the main menu loads it instead of dealing.
    RecordStore store = RecordStore.openRecordStore(SolitaireScreen.storeName, true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    Phone.mainMenu("SOLITAIRE");
  }

  @Test
  public void playsADealByKeys() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SOLITAIRE");
    assertEquals(1, SolitaireMenu.settings[11]);
    // Seed 1 deals all 52 cards face up in columns of 7 and 6.
    int[] sizes = { 7, 7, 7, 7, 6, 6, 6, 6 };
    for (int i = 0; i < 8; i++) {
      assertEquals(sizes[i], column(i).size());
      for (int j = 0; j < sizes[i]; j++) assertTrue(((Card)column(i).elementAt(j)).faceUp);
    }
    // 7c 9c Jc Qc 8s Th Qh 2s on top: Jc goes onto Qh, not onto Qc
    Phone.keys(Phone.RIGHT, Phone.RIGHT, '5');
    assertTrue(((Card)column(3).lastElement()).blocked);
    assertFalse(((Card)column(6).lastElement()).blocked);
    // One press from column 2 lands on column 6, passing columns 3 to 5, none of which can take
    // Jc.
    Phone.keys(Phone.RIGHT);
    assertEquals(6, Phone.num(game(), "tableauColumn"));
    Phone.keys('5');
    // The drop uncovers 5h in column 2.
    assertEquals("Jc", top(6));
    assertEquals("5h", top(2));

    // 9c to a free cell, and from there onto Th
    Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals(1, Phone.num(game(), "tableauColumn"));
    // Picks up 9c, moves up to the free cells and drops it in slot 0, uncovering Jd in column 1.
    Phone.keys('5', Phone.UP, '5');
    assertEquals("9c", name(slot(0)));
    assertEquals("Jd", top(1));
    // Picks 9c back out of its cell and returns to the tableau; five presses right reach column 5
    // and Th.
    Phone.keys('5', Phone.DOWN);
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(5, Phone.num(game(), "tableauColumn"));
    Phone.keys('5');
    assertNull(slot(0));
    assertEquals("9c", top(5));

    // the run Th 9c: '7' shrinks it to 9c, '1' grows it back
    Phone.keys('5');
    // stackStart is the index of the run's first card: Th at 5 among column 5's seven cards.
    assertEquals(5, Phone.num(game(), "stackStart"));
    Phone.keys('7');
    assertEquals(6, Phone.num(game(), "stackStart"));
    assertFalse(((Card)column(5).elementAt(5)).selected);
    Phone.keys('1');
    assertEquals(5, Phone.num(game(), "stackStart"));
    assertTrue(((Card)column(5).elementAt(5)).selected);

    // The right soft key leaves the game for the main menu.
    Phone.keys(Phone.SOFT_RIGHT);
    assertNull(Phone.shown());
  }

  @Test
  public void aRunLongerThanTheFreeCellsAllowIsRefused() throws Exception
  {
    Phone.startClean(1);
    // Qs Jh Tc is a three-card run in column 0, and three of the four free cells are full.
    position(new String[] { "Qs Jh Tc", "Kd", "6h", "2c", "2s", "2h", "2d", "3c" }, new String[] { "5c", "5s", "5h", null, null, null, null, null });
    // (1 free cell + 1) x (0 empty columns + 1) = 2 cards at most
    Phone.keys('5');
    // All three are picked and Kd is blocked because the run is too long; the drop is refused and
    // nothing moves.
    assertEquals(3, Phone.num(game(), "movingCount"));
    assertTrue(((Card)column(1).lastElement()).blocked);
    Phone.keys(Phone.RIGHT, '5');
    assertEquals("Tc", top(0));
    assertEquals("Kd", top(1));

    // 5c from its cell onto 6h frees a cell: now three may go
    Phone.keys(Phone.UP, '5', Phone.DOWN);
    assertEquals(2, Phone.num(game(), "tableauColumn"));
    // Drops 5c on 6h, goes back to column 0 and picks the run up again, which Kd now takes,
    // emptying column 0.
    Phone.keys('5', Phone.LEFT, Phone.LEFT, '5');
    assertNull(slot(0));
    assertEquals("5c", top(2));
    assertFalse(((Card)column(1).lastElement()).blocked);
    Phone.keys(Phone.RIGHT, '5');
    assertEquals(4, column(1).size());
    assertEquals(0, column(0).size());
  }

  @Test
  public void aFoundationTakesTheNextRankOnceEveryFoundationHoldsTheRankBelow() throws Exception
  {
    Phone.startClean(1);
    // Clubs, spades and hearts have their aces up but diamonds has none, so 2c stays in column 1.
    position(new String[] { "Kh", "2c", "Ks", "Kd", "Kc", "Qh", "Qc", "Qd" }, new String[] { null, null, null, null, "Ac", "As", "Ah", null });
    assertEquals("2c", top(1));
    // The game is saved on the way out, so its store is deleted before the next position is
    // written.
    Phone.keys(Phone.SOFT_LEFT);
    Phone.midlet.destroyApp(true);
    RecordStore.deleteRecordStore(SolitaireScreen.storeName);
    Phone.start();
    // With Ad on top of column 0, the ace goes up first and 2c follows, emptying column 1.
    position(new String[] { "Kh Ad", "2c", "Ks", "Kd", "Kc", "Qh", "Qc", "Qd" }, new String[] { null, null, null, null, "Ac", "As", "Ah", null });
    assertEquals("Ad", name(slot(7)));
    assertEquals("2c", name(slot(4)));
    assertEquals("--", top(1));
  }

  @Test
  public void aWonGameIsCountedAndLeavesNoSavedGame() throws Exception
  {
    Phone.startClean(1);
    // Only kings are left and all four queens are up; the frames let the kings go up and end the
    // game.
    position(new String[] { "Kc", "Ks", "Kh", "Kd", "", "", "", "" }, new String[] { null, null, null, null, "Qc", "Qs", "Qh", "Qd" });
    Phone.frames(80);
    assertNull(Phone.shown());
    assertEquals(8, Phone.get(Phone.canvas, "menuType"));
    // The win shows the message menu (type 8) and counts one in settings[12]; dismissing it leaves
    // a four-item main menu and only the Settings store.
    assertEquals(1, SolitaireMenu.settings[12]);
    Phone.keys('5');
    assertEquals(0, Phone.get(Phone.canvas, "menuType"));
    assertEquals(4, ((String[])Phone.get(Phone.canvas, "menuOptions")).length);
    assertEquals(1, RecordStore.listRecordStores().length);
  }

  @Test
  public void theGameLeftIsContinuedAndRestartGoesBackToTheLastSave() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SOLITAIRE");
    // Same opening move as playsADealByKeys: Jc onto Qh.
    Phone.keys(Phone.RIGHT, Phone.RIGHT, '5', Phone.RIGHT, '5');
    assertEquals("Jc", top(6));
    // Leaving and choosing Solitaire again continues the saved game.
    Phone.mainMenu("SOLITAIRE");
    assertEquals("Jc", top(6));
    Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, '5', Phone.UP, '5');
    assertEquals("Jd", top(1));
    // Restart goes back to the position saved on leaving, with 9c back on column 1 and Jc still on
    // column 6, and counts a deal in settings[11]; New Game counts another and deals anew.
    Phone.mainMenu("RESTART");
    assertEquals("9c", top(1));
    assertEquals("Jc", top(6));
    assertEquals(2, SolitaireMenu.settings[11]);
    Phone.mainMenu("NEW_GAME");
    assertEquals(3, SolitaireMenu.settings[11]);
    assertFalse("9c".equals(top(1)) && "Jc".equals(top(2)));
  }

  @Test
  public void aTapSelectsAColumnAndASecondTapPicksItUp() throws Exception
  {
    Phone.startClean(1);
    Phone.mainMenu("SOLITAIRE");
    Card top = (Card)column(3).lastElement();
    // A first tap on column 3's top card only selects the column; sourceColumn stays -1 until the
    // second tap picks it up.
    Phone.tap(top.posX + 5, top.posY + 5);
    assertEquals(3, Phone.num(game(), "tableauColumn"));
    assertEquals(-1, Phone.num(game(), "sourceColumn"));
    Phone.tap(top.posX + 5, top.posY + 5);
    assertEquals(3, Phone.num(game(), "sourceColumn"));
  }
}
