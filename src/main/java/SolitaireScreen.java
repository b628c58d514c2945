/*
 * Runs a solitaire game with eight tableau columns, four free cells and four foundations, driven
 * by keys or taps. The player moves a cursor, picks up a card or a run, and drops it elsewhere.
 * Picking up goes through markMoving, which sets a blocked flag on every card that cannot take the
 * held cards. moveCursor, switchRow and handlePointer then refuse to stop on blocked targets, so
 * the drop code itself checks no rules. A drop only starts card animations; update waits until
 * Card.stepAll reports no motion, then commits foundation cards, auto-plays with collectFinished
 * and recomputes the limits. saveState writes the board into one record of the storeName store,
 * and loadOrDeal(0) reads it back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SolitaireScreen extends BaseScreen
{
   /**
    * Largest run that may be dropped onto an empty column, filled in by computeLimits; moveCursor
    * and switchRow compare movingCount with it before stopping on an empty column.
    */
   private int maxMoveToEmpty;
   public static String storeName;
   /**
    * Largest run allowed onto a non-empty column; markMoving blocks a column's cards when
    * movingCount exceeds it.
    */
   private int maxMoveToColumn;
   /**
    * Cards sent to a foundation whose animation is still running; update copies each into slots[4
    * + suit] once Card.stepAll reports no motion, then empties the vector.
    */
   private Vector foundations;
   private Card[] cards;
   private int columnSpacing;
   private int cardSpacing;
   private Image freeCellImage;
   private boolean cursorOnSlots;
   /**
    * Rank that the auto-play in collectFinished sends up next: 0 while any foundation is empty,
    * otherwise the lowest rank that some foundation still lacks.
    */
   private int foundationRank;
   private Vector[] tableau;
   /**
    * Tableau column under the cursor while cursorOnSlots is false.
    */
   private byte tableauColumn;
   /**
    * Size of the current selection: the run length for a column pick-up, 1 for a slot pick-up.
    */
   private int movingCount;
   /**
    * Slot under the cursor while cursorOnSlots is true; 0-3 are free cells and 4-7 are
    * foundations.
    */
   private byte cellIndex;
   /**
    * -1 while nothing is picked up; otherwise a tableau column index when movingStack is true, or
    * a free-cell index when it is false.
    */
   private byte sourceColumn = -1;
   private boolean movingStack;
   private int tableauX;
   private int originY;
   /**
    * Index in the source column of the first selected card; the run reaches down to the column's
    * last card.
    */
   private byte stackStart;
   /**
    * Indices 0-3 hold free-cell cards and 4-7 hold foundation tops, where update keeps the
    * foundation of suit s at index 4 + s; null marks an empty slot.
    */
   private Card[] slots;
   /**
    * True while more than one card is selected; the slot row then refuses both the cursor and
    * taps.
    */
   private boolean multiMove;
   /**
    * Whether an empty slot may receive the current selection; markMoving clears it for every empty
    * slot during a multi-card selection, and paint picks the free-cell frame from it.
    */
   private boolean[] slotAvailable;
   private int[] slotX;
   private boolean animating = false;
   private boolean won = false;

   /**
    * Builds the deck, the empty columns and the pixel layout; layout indices 0-3 are used as the
    * play area's x, y, width and bottom edge.
    */
   public SolitaireScreen(SolitaireMenu menu, String title)
   {
      super(menu, title);
      this.foundations = new Vector();
      Card.loadImages();
      this.freeCellImage = menu.loadImage("free_cell");
      int suit = 0;
      int rank = 0;
      this.state = 1;
      this.cards = new Card[52];

      // Card i gets suit i / 13 and rank i % 13, so ranks run 0-12 within each suit; i is also
      // passed to init, and saved card ids are looked up in this array by index.
      for(int i = 0; i < 52; ++i) {
         this.cards[i] = new Card();
         this.cards[i].init(suit, rank, i);
         ++rank;
         if(rank > 12) {
            ++suit;
            rank = 0;
         }
      }

      // Slots and columns both use indices 0-7 in every loop of this class.
      this.slots = new Card[8];
      this.tableau = new Vector[8];

      for(int i = 0; i < 8; ++i) {
         this.tableau[i] = new Vector();
      }

      // The width left after eight 21-pixel cards is split into eight gaps; half a gap becomes the
      // left margin, and the pitch is one gap plus a card width. Example: width 240 leaves 72, a
      // gap of 9, tableauX = x + 4 and a pitch of 30.
      this.columnSpacing = menu.layout[2] - 168;
      this.columnSpacing = Card.divideRounded(this.columnSpacing, 8);
      this.tableauX = menu.layout[0] + (this.columnSpacing >> 1);
      this.columnSpacing += 21;
      // Columns start below the 31-pixel slot row plus a 5-pixel margin.
      this.originY = menu.layout[1] + 31 + 5;
      this.slotX = new int[8];
      this.slotAvailable = new boolean[8];
      int cellX = this.tableauX;

      // free cells on the left, foundations on the right
      for(int i = 0; i < 4; ++i) {
         // Free cells run rightwards from the first column's x in 23-pixel steps.
         this.slotX[i] = cellX;
         cellX += 23;
      }

      // Foundations run leftwards from the last column's x, so slot 7 lines up with column 7 and
      // slot 4 sits three steps to its left.
      cellX = this.tableauX + this.columnSpacing * 7;

      for(int i = 7; i > 3; --i) {
         this.slotX[i] = cellX;
         cellX -= 23;
      }

      menu.soundPlayer.stop();
   }

   /**
    * Stacks every column from originY with one shared vertical step, chosen so the deepest column
    * fits above the play area's bottom, and turns every card face up. Example: bottom 320 and
    * originY 60 with a deepest column of 13 give 260 / 13 = 20, clamped to 15; a depth of 20 gives
    * 13, which is kept.
    */
   private void layoutCards()
   {
      int maxDepth = 0;

      for(int i = 0; i < 8; ++i) {
         if(maxDepth < this.tableau[i].size()) {
            maxDepth = this.tableau[i].size();
         }
      }

      int rows = maxDepth;
      if(maxDepth > 0) {
         this.cardSpacing = (this.menu.layout[3] - this.originY) / rows;
      } else {
         // With every column empty there is nothing to divide by, so the largest step is used.
         this.cardSpacing = 15;
      }

      if(this.cardSpacing > 15) {
         this.cardSpacing = 15;
      }

      if(this.cardSpacing < 5) {
         this.cardSpacing = 5;
      }

      int cardX = this.tableauX;

      for(int i = 0; i < 8; ++i) {
         int cardCount;
         if((cardCount = this.tableau[i].size()) != 0) {
            Vector cards = this.tableau[i];
            int cardY = this.originY;

            for(int j = 0; j < cardCount; ++j) {
               Card card;
               (card = (Card)cards.elementAt(j)).setPosition(cardX, cardY);
               card.faceUp = true;
               cardY += this.cardSpacing;
            }
         }

         cardX += this.columnSpacing;
      }

   }

   /**
    * Whether upper may sit on lower in the tableau: lower must be face up, the two suits must fall
    * on opposite sides of the 0-1 / 2-3 split, and lower must be exactly one rank higher. Example:
    * lower rank 7 suit 0 takes upper rank 6 suit 3, but not rank 6 suit 1.
    */
   private static boolean canStack(Card lower, Card upper)
   {
      if(!lower.faceUp) {
         return false;
      } else {
         if(lower.suit < 2 && upper.suit >= 2 || lower.suit >= 2 && upper.suit < 2) {
            if(lower.rank - upper.rank == 1) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Turns a tap into the same actions the keys produce. The first tap on a column top or slot
    * moves the cursor there, and a second tap on the same spot sends KEY_NUM5 to the menu as a
    * fire press. Returns false for taps on blocked cards or on nothing.
    */
   public final boolean handlePointer(int x, int y)
   {
      if(super.handlePointer(x, y)) {
         return true;
      } else {
         int originX = this.tableauX;
         int originY = this.originY;

         byte i;
         // Only the last card of each column is a hit target; an empty column is hit through its
         // card-sized outline at originY.
         for(i = 0; i < 8; originX += this.columnSpacing) {
            Vector cards;
            Card topCard;
            if((cards = this.tableau[i]).size() == 0) {
               if(x > originX && x < originX + 21 && y > originY && y < originY + 31) {
                  if(this.tableauColumn == i && !this.cursorOnSlots) {
                     this.menu.keyPressed(Canvas.KEY_NUM5);
                  } else {
                     this.cursorOnSlots = false;
                     this.tableauColumn = i;
                     this.updateCursor();
                  }

                  return true;
               }
            } else {
               topCard = (Card)cards.lastElement();
               if(x > topCard.posX && x < topCard.posX + 21 && y > topCard.posY && y < topCard.posY + 31) {
                  // A blocked top is not a legal drop for the current selection, so the tap is
                  // refused instead of moving the cursor there.
                  if(topCard.blocked) {
                     return false;
                  }

                  if(this.tableauColumn == i && !this.cursorOnSlots) {
                     this.menu.keyPressed(Canvas.KEY_NUM5);
                  } else {
                     this.cursorOnSlots = false;
                     this.tableauColumn = i;
                     this.updateCursor();
                  }

                  return true;
               }
            }

            ++i;
         }

         int slotY = this.menu.layout[1];
         // While a run is selected, the slot row takes no taps, matching switchRow's refusal.
         if(!this.multiMove) {
            for(i = 0; i < 8; ++i) {
               if(this.slots[i] == null) {
                  if(x > this.slotX[i] && x < this.slotX[i] + 21 && y > slotY && y < slotY + 31) {
                     // Taps on an empty foundation are consumed but move nothing; the cursor never
                     // rests on an empty foundation.
                     if(i >= 4) {
                        return true;
                     }

                     if(this.cellIndex == i && this.cursorOnSlots) {
                        this.menu.keyPressed(Canvas.KEY_NUM5);
                     } else {
                        this.cursorOnSlots = true;
                        this.cellIndex = i;
                        // updateCursor only positions the cursor on the tableau, so slot positions
                        // are set directly.
                        this.menu.setCursor(this.slotX[this.cellIndex] + 10, slotY + 15);
                     }

                     return true;
                  }
               } else {
                  Card topCard = this.slots[i];
                  if(x > topCard.posX && x < topCard.posX + 21 && y > topCard.posY && y < topCard.posY + 31) {
                     if(topCard.blocked) {
                        return false;
                     }

                     if(this.cellIndex == i && this.cursorOnSlots) {
                        this.menu.keyPressed(Canvas.KEY_NUM5);
                     } else {
                        this.cursorOnSlots = true;
                        this.cellIndex = i;
                        this.menu.setCursor(this.slotX[this.cellIndex] + 10, slotY + 15);
                     }

                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Auto-play pass: finds the next foundation rank and starts moving every free-cell card and
    * column top of that rank to the foundation of its suit. Returns whether the free cells and
    * columns were already empty when the pass began.
    */
   private boolean collectFinished()
   {
      boolean finished = true;
      // With all four foundations started, rank i is the first rank that some foundation top is
      // below. Example: tops 3, 5, 4, 3 stop at i = 4. If all four tops are 12, the loop never
      // breaks and foundationRank keeps its previous value.
      if(this.slots[4] != null && this.slots[5] != null && this.slots[6] != null && this.slots[7] != null) {
         for(int i = 1; i <= 12; ++i) {
            if(this.slots[4].rank < i || this.slots[5].rank < i || this.slots[6].rank < i || this.slots[7].rank < i) {
               this.foundationRank = i;
               break;
            }
         }
      } else {
         this.foundationRank = 0;
      }

      // Any occupied cell or column clears finished before its card is removed, so a pass that
      // still moves cards returns false and update runs another pass after the animation.
      for(int cell = 0; cell < 4; ++cell) {
         if(this.slots[cell] != null) {
            finished = false;
            if(this.slots[cell].rank == this.foundationRank) {
               this.slots[cell].moveTo(this.slotX[4 + this.slots[cell].suit], this.menu.layout[1], 0);
               // The card is parked in foundations until update stores it into its slot.
               this.foundations.addElement(this.slots[cell]);
               this.slots[cell] = null;
            }
         }
      }

      for(int col = 0; col < 8; ++col) {
         if(this.tableau[col].size() > 0) {
            finished = false;
            Card card;
            if((card = (Card)this.tableau[col].lastElement()).rank == this.foundationRank) {
               card.moveTo(this.slotX[4 + card.suit], this.menu.layout[1], 2);
               this.foundations.addElement(card);
               // Only the top card of each column is checked, so one pass moves at most one card
               // per column; cards uncovered here wait for the next pass.
               this.tableau[col].removeElementAt(this.tableau[col].size() - 1);
            }
         }
      }

      return finished;
   }

   public final void release()
   {
      // The save has to come first, because saveState reads tableau, slots and slotAvailable,
      // which are cleared below.
      this.saveState();

      for(int i = 0; i < 8; ++i) {
         this.tableau[i].removeAllElements();
         this.tableau[i] = null;
      }

      this.tableau = null;
      this.slots = null;
      this.slotAvailable = null;
      this.cards = null;
      Card.releaseImages();
      this.freeCellImage = null;
      System.gc();
   }

   public final void start()
   {
      // Reads the tableau to place the cursor, so a board is expected to have been set up by
      // loadOrDeal.
      this.updateCursor();
   }

   public final void loadOrDeal(int mode)
   {
      // Mode 0 restores the game from record 1 of the storeName store and mode 1 deals a fresh
      // board; any other value only sets dirty and runs collectFinished.
      if(mode == 0) {
         // Columns are cleared first so that the restored cards are appended to empty vectors.
         for(int i = 0; i < 8; ++i) {
            this.tableau[i].removeAllElements();
         }

         RecordStore store = null;
         ByteArrayInputStream input = null;
         DataInputStream data = null;

         try {
            // Fields are read in exactly the order saveState writes them, so a change to one
            // method needs the same change in the other.
            store = RecordStore.openRecordStore(storeName, false);
            input = new ByteArrayInputStream(store.getRecord(1));
            data = new DataInputStream(input);
            this.multiMove = data.readBoolean();
            this.cursorOnSlots = data.readBoolean();
            this.tableauColumn = data.readByte();
            this.cellIndex = data.readByte();
            this.sourceColumn = data.readByte();
            this.stackStart = data.readByte();
            this.movingCount = data.readInt();
            this.maxMoveToEmpty = data.readInt();
            this.maxMoveToColumn = data.readInt();
            this.foundationRank = data.readInt();
            this.movingStack = data.readBoolean();

            for(int i = 0; i < 8; ++i) {
               byte index;
               // A -1 byte is an empty slot with no flags after it; otherwise the byte is a card
               // id and three flags follow.
               if((index = data.readByte()) == -1) {
                  this.slots[i] = null;
               } else {
                  this.slots[i] = this.cards[index];
                  this.slots[i].setPosition(this.slotX[i], this.menu.layout[1]);
                  this.slots[i].faceUp = data.readBoolean();
                  this.slots[i].blocked = data.readBoolean();
                  this.slots[i].selected = data.readBoolean();
               }
            }

            for(int i = 0; i < 8; ++i) {
               this.slotAvailable[i] = data.readBoolean();
            }

            for(int i = 0; i < 8; ++i) {
               Vector column = this.tableau[i];
               byte count = data.readByte();

               for(int j = 0; j < count; ++j) {
                  byte index = data.readByte();
                  column.addElement(this.cards[index]);
                  this.cards[index].faceUp = data.readBoolean();
                  this.cards[index].blocked = data.readBoolean();
                  this.cards[index].selected = data.readBoolean();
               }
            }
         } catch (Exception e) {
            // A missing store or a short record ends here, leaving whatever was read so far in
            // place; the columns may then stay empty.
            ;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
                  if(data != null) {
                     data.close();
                  }

                  if(input != null) {
                     input.close();
                  }
               } catch (Exception e) {
                  ;
               }
            }

            System.gc();
         }

         // switchRow acts only when the cursor is on the other row, so the flag is flipped first
         // to make it re-place the cursor on the saved row.
         this.layoutCards();
         if(this.cursorOnSlots) {
            this.cursorOnSlots = false;
            this.switchRow(0);
         } else {
            this.cursorOnSlots = true;
            this.switchRow(1);
         }
      } else if(mode == 1) {
         // Every slot starts empty and available.
         for(int i = 0; i < 8; ++i) {
            this.slots[i] = null;
            this.slotAvailable[i] = true;
         }

         this.multiMove = false;

         for(int i = 0; i < 8; ++i) {
            this.tableau[i].removeAllElements();
         }

         for(byte i = 0; i < 52; ++i) {
            this.cards[i].markArrived();
            this.cards[i].selected = false;
         }

         System.gc();

         // six random cards per column; "blocked" marks cards already dealt
         for(int i = 0; i < 8; ++i) {
            // Six cards per column fill 48 places; blocked temporarily marks a card as already
            // dealt.
            for(int j = 0; j < 6; ++j) {
               int cardIndex;
               // An index that is already taken is probed upwards to the next undealt card; if
               // none is free up to 51, the search restarts from 0, so each pick lands on an
               // undealt card.
               if(this.cards[cardIndex = MM.randomInt(0, 51)].blocked) {
                  while(cardIndex < 52 && this.cards[cardIndex].blocked) {
                     ++cardIndex;
                  }

                  if(cardIndex == 52) {
                     for(cardIndex = 0; cardIndex < 52 && this.cards[cardIndex].blocked; ++cardIndex) {
                        ;
                     }
                  }
               }

               this.tableau[i].addElement(this.cards[cardIndex]);
               this.cards[cardIndex].blocked = true;
            }
         }

         // the remaining cards go round-robin over the columns
         int column = 0;

         // The 4 cards left over go one each to columns 0-3, so those columns hold 7 cards and the
         // others 6; blocked is reset for every card in the same pass.
         for(int i = 0; i < 52; ++i) {
            if(!this.cards[i].blocked) {
               this.tableau[column].addElement(this.cards[i]);
               ++column;
               if(column > 7) {
                  column = 0;
               }
            }

            this.cards[i].blocked = false;
         }

         this.tableauColumn = 0;
         this.cellIndex = 0;
         this.sourceColumn = -1;
         this.layoutCards();
         this.computeLimits();
         // Set to true so that switchRow(1) really moves the cursor down to the tableau.
         this.cursorOnSlots = true;
         this.switchRow(1);
         // The fresh deal is saved at once.
         this.saveState();
         this.menu.incrementSetting(11);
      }

      // Both modes end with an auto-play pass, which can already send aces up from column tops.
      this.dirty = true;
      this.collectFinished();
   }

   /**
    * Derives both run-size limits from the free cells and empty columns. Example: 2 free cells and
    * 1 empty column give maxMoveToEmpty 3 and maxMoveToColumn 6; with no empty column they are 0
    * and 3.
    */
   private void computeLimits()
   {
      int freeCells = 0;
      int freeColumns = 0;

      for(int i = 0; i < 4; ++i) {
         if(this.slots[i] == null) {
            ++freeCells;
         }
      }

      for(int i = 0; i < 8; ++i) {
         if(this.tableau[i].size() == 0) {
            ++freeColumns;
         }
      }

      this.maxMoveToEmpty = (freeCells + 1) * freeColumns;
      this.maxMoveToColumn = (freeCells + 1) * (freeColumns + 1);
   }

   /**
    * Grows (0) or shrinks (1) the selected run in sourceColumn by one card at its upper end, then
    * refreshes the blocked flags through markMoving with the run's new first card.
    */
   private void moveStack(int direction)
   {
      Vector column = this.tableau[this.sourceColumn];
      switch(direction) {
      case 0:
         // The run cannot grow past the column's first card, and it grows only if the card above
         // still stacks onto the run; otherwise stackStart is restored.
         if(this.stackStart != 0) {
            Card upper = (Card)column.elementAt(this.stackStart);
            --this.stackStart;
            Card lower;
            if(canStack(lower = (Card)column.elementAt(this.stackStart), upper)) {
               this.markMoving(true, lower);
               this.dirty = true;
            } else {
               ++this.stackStart;
            }
         }
         break;
      case 1:
         // The run always keeps the column's last card. The card leaving the run is deselected
         // here, because markMoving only marks cards from stackStart down.
         if(this.stackStart != column.size() - 1) {
            Card card = (Card)column.elementAt(this.stackStart);
            card.selected = false;
            ++this.stackStart;
            this.markMoving(true, (Card)column.elementAt(this.stackStart));
            this.dirty = true;
         }
      }

   }

   /**
    * Redraws the board into the menu's overlay image only when dirty is set; the image and the
    * cursor are copied to the screen on every call.
    */
   public final void paint(Graphics screen)
   {
      if(this.dirty) {
         this.dirty = false;
         Graphics buffer;
         (buffer = this.menu.overlayImage.getGraphics()).drawImage(this.menu.backBuffer, 0, 0, 20);
         this.menu.font.drawText(buffer, this.title, DisplayInfo.screenWidth >> 1, 0, 17);
         int slotY = this.menu.layout[1];

         byte j;
         for(j = 0; j < 8; ++j) {
            // An occupied slot whose card is not in flight draws its card; otherwise the
            // empty-slot graphic is shown.
            if(this.slots[j] != null && (this.slots[j] == null || !this.slots[j].isMoving())) {
               this.slots[j].draw(buffer);
            } else {
               // freeCellImage is a strip of 21-pixel frames; clipping to the slot and shifting
               // the image left by k * 21 shows frame k.
               buffer.setClip(this.slotX[j], slotY, 21, 31);
               // Free cells show frame 1, or frame 0 when a multi-card selection makes them
               // unavailable. Foundation j shows frame j - 2, so slot 4 uses frame 2 and slot 7
               // uses frame 5.
               if(j < 4) {
                  int offset = 0;
                  if(this.multiMove) {
                     offset = this.slotAvailable[j] ? 21 : 0;
                  } else {
                     offset = 21;
                  }

                  buffer.drawImage(this.freeCellImage, this.slotX[j] - offset, slotY, 20);
               } else {
                  buffer.drawImage(this.freeCellImage, this.slotX[j] - 21 * (j + 2 - 4), slotY, 20);
               }

               // The clip is restored to the whole screen so that later drawing is not cut to the
               // slot.
               buffer.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
            }
         }

         for(j = 0; j < 8; ++j) {
            int cardCount;
            if((cardCount = this.tableau[j].size()) != 0) {
               Vector cards = this.tableau[j];

               for(int k = 0; k < cardCount; ++k) {
                  Card card;
                  // Cards still moving are skipped here and left to Card.drawAll.
                  if(!(card = (Card)cards.elementAt(k)).isMoving()) {
                     card.draw(buffer);
                  }
               }
            }
         }

         Card.drawAll(buffer);
      }

      screen.drawImage(this.menu.overlayImage, 0, 0, 20);
      this.menu.drawCursor(screen);
   }

   /**
    * Per-frame step: advances the animations, commits finished moves, checks for a win and then
    * handles the last key press.
    */
   public final void update()
   {
      // While any card moves, the board is redrawn each frame; the else branch runs once, on the
      // first frame after motion stops.
      if(Card.stepAll()) {
         this.animating = true;
         this.dirty = true;
      } else if(this.animating) {
         this.menu.soundPlayer.stop();
         if(this.foundations.size() > 0) {
            // Cards are copied into their suit's foundation slot only now, so during flight the
            // slot still shows its previous top.
            for(int i = this.foundations.size() - 1; i >= 0; --i) {
               Card card;
               this.slots[4 + (card = (Card)this.foundations.elementAt(i)).suit] = card;
            }

            this.foundations.removeAllElements();
         }

         // collectFinished may start new foundation moves, which keeps Card.stepAll busy and
         // brings control back here on a later frame, chaining the auto-play until nothing more
         // fits.
         if(this.collectFinished()) {
            this.won = true;
            this.dirty = true;
            this.animating = false;
            return;
         }

         this.sourceColumn = -1;
         // With sourceColumn already -1, the tableau branch of markMoving would return early.
         // cursorOnSlots is therefore forced true for the call so that every blocked flag is
         // cleared, and then restored.
         boolean wasOnSlots = this.cursorOnSlots;
         this.cursorOnSlots = true;
         this.markMoving(false, null);
         this.cursorOnSlots = wasOnSlots;
         this.layoutCards();
         this.computeLimits();
         this.updateCursor();
         this.animating = false;
         this.dirty = true;
      }

      // Reached once collectFinished has found the cells and columns empty; the method returns
      // before key handling.
      if(this.won && !this.animating) {
         this.menu.soundPlayer.play(13, 1);
         this.menu.showMenu(8, null, this.menu.font.wrapText(this.menu.localize("WIN_MSG"), this.menu.layout[2]), new String[]{this.menu.localize("OK")});
         this.menu.incrementSetting(12);
         return;
      }

      // Actions 2-5 move the cursor between rows and columns, 6-9 grow or shrink the selected run,
      // 10 picks up or drops, and 12-13 open the main menu.
      switch(this.menu.mapKeyToAction(this.menu.lastKey)) {
      case 2:
         this.switchRow(0);
         break;
      case 3:
         this.switchRow(1);
         break;
      case 4:
         this.moveCursor(2, false);
         break;
      case 5:
         this.moveCursor(3, false);
         break;
      case 6:
      case 7:
         // A run can only be resized for a tableau pick-up while no card is moving.
         if(!this.animating && !this.cursorOnSlots && this.sourceColumn >= 0) {
            this.moveStack(0);
         }
         break;
      case 8:
      case 9:
         if(!this.animating && !this.cursorOnSlots && this.sourceColumn >= 0) {
            this.moveStack(1);
         }
         break;
      case 10:
         if(!this.animating) {
            if(this.cursorOnSlots) {
               // Dropping onto an empty slot. Only a single card can arrive here, since empty
               // slots are unavailable during a multi-card selection; from a column, only the last
               // card moves.
               if(this.slots[this.cellIndex] == null) {
                  if(this.sourceColumn != -1) {
                     if(this.movingStack) {
                        Card card = (Card)this.tableau[this.sourceColumn].lastElement();
                        this.tableau[this.sourceColumn].removeElementAt(this.tableau[this.sourceColumn].size() - 1);
                        this.slots[this.cellIndex] = card;
                        card.moveTo(this.slotX[this.cellIndex], this.menu.layout[1], 2);
                        card.selected = false;
                     } else {
                        // Here sourceColumn holds a free-cell index, so the card moves from one
                        // cell to another.
                        this.slots[this.sourceColumn].selected = false;
                        this.slots[this.sourceColumn].moveTo(this.slotX[this.cellIndex], this.menu.layout[1], 1);
                        this.slots[this.cellIndex] = this.slots[this.sourceColumn];
                        this.slots[this.sourceColumn] = null;
                     }

                     this.dirty = true;
                     this.sourceColumn = -1;
                  }
               } else {
                  // Occupied slot: with nothing held this picks up a free-cell card, choosing the
                  // held cell itself cancels, and a foundation receives the held card.
                  if(this.sourceColumn == -1) {
                     // foundation cards cannot be picked up
                     if(this.cellIndex > 3) {
                        break;
                     }

                     this.sourceColumn = this.cellIndex;
                     this.slots[this.cellIndex].selected = true;
                     this.movingStack = false;
                     this.markMoving(true, this.slots[this.cellIndex]);
                  } else if(this.cellIndex == this.sourceColumn && !this.movingStack) {
                     this.slots[this.cellIndex].selected = false;
                     this.markMoving(false, null);
                     this.sourceColumn = -1;
                  } else if(this.cellIndex > 3) {
                     if(this.movingStack) {
                        Card card = (Card)this.tableau[this.sourceColumn].lastElement();
                        this.tableau[this.sourceColumn].removeElementAt(this.tableau[this.sourceColumn].size() - 1);
                        card.moveTo(this.slotX[this.cellIndex], this.menu.layout[1], 2);
                        card.selected = false;
                        // The card joins foundations and reaches slots[4 + suit] when update sees
                        // the animation end.
                        this.foundations.addElement(card);
                        this.sourceColumn = -1;
                     } else {
                        this.slots[this.sourceColumn].selected = false;
                        this.slots[this.sourceColumn].moveTo(this.slotX[this.cellIndex], this.menu.layout[1], 0);
                        this.foundations.addElement(this.slots[this.sourceColumn]);
                        this.slots[this.sourceColumn] = null;
                        this.sourceColumn = -1;
                     }
                  }

                  this.dirty = true;
               }
            } else {
               Vector column = this.tableau[this.tableauColumn];
               // Nothing held: the selection becomes the longest run at the bottom of the column
               // in which each card stacks onto the one above it.
               if(this.sourceColumn == -1) {
                  int size;
                  if((size = column.size()) != 0) {
                     Card cursorCard = (Card)column.lastElement();
                     if(size != 1) {
                        // extend the selection up over the longest valid run
                        int i;
                        // The walk starts at the second-last card. Example: ranks 9, 8, 7 in
                        // alternating colours pass both checks, so i ends at -1 and stackStart
                        // becomes 0; if card 0 fails, i stops at 0 and stackStart is 1.
                        for(i = column.size() - 2; i >= 0; --i) {
                           Card below;
                           if(!canStack(below = (Card)column.elementAt(i), cursorCard)) {
                              break;
                           }

                           cursorCard = below;
                        }

                        this.stackStart = (byte)(i + 1);
                     } else {
                        // A single card is marked here; longer runs get their selected flags from
                        // markMoving.
                        cursorCard.selected = true;
                        this.stackStart = 0;
                     }

                     this.sourceColumn = this.tableauColumn;
                     this.movingStack = true;
                     this.markMoving(true, cursorCard);
                     this.dirty = true;
                  }
               } else if(this.movingStack) {
                  // Dropping a run on another column; the cursor only reaches columns whose
                  // blocked flags allow the drop, so no rule is checked here.
                  if(this.tableauColumn != this.sourceColumn) {
                     Vector source = this.tableau[this.sourceColumn];
                     int cardY = this.originY;
                     int cardX = this.tableauX + this.columnSpacing * this.tableauColumn;
                     if(column.size() > 0) {
                        Card top = (Card)column.lastElement();
                        // New cards go 15 pixels apart below the current top; layoutCards respaces
                        // them once the animation ends.
                        cardY = top.posY + 15;
                     }

                     int delay = 0;

                     // Each card starts its move with a delay 3 larger than the card before it, so
                     // the run travels one card after another.
                     for(int k = this.stackStart; k < source.size(); delay += 3) {
                        Card moved;
                        (moved = (Card)source.elementAt(k)).selected = false;
                        moved.startMove(cardX, cardY, 0, delay);
                        this.tableau[this.tableauColumn].addElement(moved);
                        cardY += 15;
                        ++k;
                     }

                     // Truncating the source to stackStart drops all the moved cards from it in
                     // one step.
                     this.tableau[this.sourceColumn].setSize(this.stackStart);
                  } else {
                     this.markMoving(false, null);
                     this.sourceColumn = -1;
                  }

                  this.dirty = true;
               } else {
                  // A held free-cell card dropped on a column is appended and animated to the spot
                  // below the top card.
                  int cardY = this.originY;
                  int cardX = this.tableauX + this.columnSpacing * this.tableauColumn;
                  if(column.size() > 0) {
                     Card top = (Card)column.lastElement();
                     cardY = top.posY + 15;
                  }

                  Card moved = this.slots[this.sourceColumn];
                  this.slots[this.sourceColumn] = null;
                  moved.selected = false;
                  column.addElement(moved);
                  moved.moveTo(cardX, cardY, 3);
                  this.dirty = true;
               }
            }
         }
      // Action 10 falls through to here and ends without further effect.
      case 11:
      default:
         break;
      case 12:
      case 13:
         if(!this.animating) {
            this.menu.showMainMenu();
         }
         break;
      }

      // The key is consumed so that it is not handled again on the next frame.
      this.menu.lastKey = 999999;
   }

   public final void onHide()
   {
      try {
         // Deleting the store discards the saved game; an exception, for example from a store that
         // does not exist, is ignored.
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         ;
      }

   }

   public final void newGame(int option)
   {
      // Option 0 deals a new board and any other value restores the saved one; setting 11 is
      // incremented in both paths, inside loadOrDeal(1) for a deal and below for a restore.
      if(option == 0) {
         this.loadOrDeal(1);
      } else {
         this.loadOrDeal(0);
      }

      if(option != 0) this.menu.incrementSetting(11);
   }

   // record layout: state fields, eight slots, slot flags, then the eight columns
   private void saveState()
   {
      // Writes the whole board as one record; loadOrDeal(0) reads the same fields back in this
      // order.
      RecordStore store = null;
      ByteArrayOutputStream output = null;
      DataOutputStream data = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         output = new ByteArrayOutputStream();
         data = new DataOutputStream(output);
         data.writeBoolean(this.multiMove);
         data.writeBoolean(this.cursorOnSlots);
         data.writeByte(this.tableauColumn);
         data.writeByte(this.cellIndex);
         data.writeByte(this.sourceColumn);
         data.writeByte(this.stackStart);
         data.writeInt(this.movingCount);
         data.writeInt(this.maxMoveToEmpty);
         data.writeInt(this.maxMoveToColumn);
         data.writeInt(this.foundationRank);
         data.writeBoolean(this.movingStack);

         for(int i = 0; i < 8; ++i) {
            if(this.slots[i] == null) {
               // -1 marks an empty slot, and no flags follow it.
               data.writeByte(-1);
            } else {
               data.writeByte(this.slots[i].id);
               data.writeBoolean(this.slots[i].faceUp);
               data.writeBoolean(this.slots[i].blocked);
               data.writeBoolean(this.slots[i].selected);
            }
         }

         for(int i = 0; i < 8; ++i) {
            data.writeBoolean(this.slotAvailable[i]);
         }

         for(int i = 0; i < 8; ++i) {
            Vector column = this.tableau[i];
            int size = column.size();
            // Sizes and card ids fit in a byte, since no column can hold more than 52 cards.
            data.writeByte(size);

            for(int j = 0; j < size; ++j) {
               Card card = (Card)column.elementAt(j);
               data.writeByte(card.id);
               data.writeBoolean(card.faceUp);
               data.writeBoolean(card.blocked);
               data.writeBoolean(card.selected);
            }
         }

         byte[] bytes = output.toByteArray();
         // The game lives in the store's first record: it is added when the store is new and
         // overwritten after that.
         if(store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
               if(data != null) {
                  data.close();
               }

               if(output != null) {
                  output.close();
               }
            } catch (Exception e) {
               ;
            }
         }

         System.gc();
      }

   }

   /**
    * Sets or clears the selection and recomputes every blocked flag for the current hold; the
    * cursor skips blocked cards and unavailable slots. card is the first card being moved, and it
    * is read only when marking.
    */
   private void markMoving(boolean marking, Card card)
   {
      // For a column pick-up, every card from stackStart down is part of the moving run; a slot
      // pick-up always counts as one card.
      if(!this.cursorOnSlots) {
         if(this.sourceColumn < 0) {
            return;
         }

         Vector column = this.tableau[this.sourceColumn];
         int size = column.size();
         this.movingCount = size - this.stackStart;

         for(int i = this.stackStart; i < size; ++i) {
            Card moving;
            (moving = (Card)column.elementAt(i)).selected = marking;
         }
      } else {
         this.movingCount = 1;
      }

      boolean multi;
      if(marking) {
         multi = this.movingCount > 1;
         this.multiMove = this.movingCount > 1;
      } else {
         multi = false;
         this.multiMove = false;
      }

      // Empty slots accept only a single card.
      for(int i = 0; i < 8; ++i) {
         if(this.slots[i] == null) {
            this.slotAvailable[i] = !multi;
         } else {
            Card target;
            boolean blocked;
            // When clearing, occupied slots whose card is not selected are unblocked. When
            // marking, occupied free cells are blocked, except the held card's own cell, which
            // stays reachable so that choosing it again cancels.
            if(!marking || marking && i < 4) {
               if(this.slots[i].selected) {
                  continue;
               }

               if(marking) {
                  target = this.slots[i];
                  blocked = true;
               } else {
                  target = this.slots[i];
                  blocked = multi;
               }
            } else {
               target = this.slots[i];
               // An occupied foundation accepts the held card only when exactly one card moves and
               // it has the same suit and one rank above the foundation top. Example: a top of
               // rank 4 suit 2 accepts rank 5 suit 2.
               blocked = this.movingCount > 1 || card.suit != this.slots[i].suit || card.rank != this.slots[i].rank + 1;
            }

            target.blocked = blocked;
         }
      }

      for(int i = 0; i < 8; ++i) {
         Vector column;
         // Every non-empty column except the source column itself is rated; during a slot pick-up
         // the source is a cell, so all columns are rated.
         if((column = this.tableau[i]).size() != 0 && (i != this.sourceColumn || this.cursorOnSlots)) {
            Card top = (Card)column.lastElement();
            boolean blocked;
            if(marking) {
               // A column accepts the hold when the run's first card stacks on its top and the run
               // size is within maxMoveToColumn.
               blocked = !canStack(top, card) || this.movingCount > this.maxMoveToColumn;
            } else {
               blocked = false;
            }

            // The flag is copied to every face-up card from the top down, and layoutCards turns
            // all tableau cards face up.
            for(int j = column.size() - 1; j >= 0; --j) {
               Card stacked;
               if(!(stacked = (Card)column.elementAt(j)).faceUp) {
                  break;
               }

               stacked.blocked = blocked;
            }
         }
      }

   }

   // when nothing is reachable and not yet wrapped, retries once from the opposite end
   private void moveCursor(int dir, boolean wrapped)
   {
      // Moves the cursor left (2) or right (3) to the nearest reachable column or slot in that
      // direction.
      boolean moved = false;
      switch(dir) {
      case 2:
         if(this.cursorOnSlots) {
            for(int i = this.cellIndex - 1; i >= 0; --i) {
               // A slot is reachable if it is an empty free cell that is still available, or an
               // occupied slot whose card is not blocked; empty foundations never qualify.
               if((i < 4 || i >= 4 && this.slots[i] != null) && this.slots[i] == null && this.slotAvailable[i] || this.slots[i] != null && !this.slots[i].blocked) {
                  this.cellIndex = (byte)i;
                  this.menu.setCursor(this.slotX[i] + 10, this.menu.layout[1] + 15);
                  moved = true;
                  break;
               }
            }
         } else if(this.tableauColumn > 0) {
            for(int i = this.tableauColumn - 1; i >= 0; --i) {
               if(this.tableau[i].size() == 0) {
                  // An empty column qualifies while nothing is held, or when the held run fits
                  // maxMoveToEmpty; a filled column qualifies when its top is not blocked.
                  if(this.sourceColumn == -1 || this.movingCount <= this.maxMoveToEmpty) {
                     this.tableauColumn = (byte)i;
                     this.updateCursor();
                     moved = true;
                     break;
                  }
               } else if(!((Card)this.tableau[i].lastElement()).blocked) {
                  this.tableauColumn = (byte)i;
                  this.updateCursor();
                  moved = true;
                  break;
               }
            }
         }

         // Setting the index one past the far end (8 going left, -1 going right) makes the retry
         // scan the whole row from that end.
         if(!moved && !wrapped) {
            if(this.cursorOnSlots) {
               this.cellIndex = 8;
            } else {
               this.tableauColumn = 8;
            }

            this.moveCursor(2, true);
         }
         break;
      case 3:
         if(this.cursorOnSlots) {
            for(int i = this.cellIndex + 1; i < 8; ++i) {
               if((i < 4 || i >= 4 && this.slots[i] != null) && this.slots[i] == null && this.slotAvailable[i] || this.slots[i] != null && !this.slots[i].blocked) {
                  this.cellIndex = (byte)i;
                  this.menu.setCursor(this.slotX[i] + 10, this.menu.layout[1] + 15);
                  moved = true;
                  break;
               }
            }
         } else if(this.tableauColumn < 7) {
            for(int i = this.tableauColumn + 1; i < 8; ++i) {
               if(this.tableau[i].size() == 0) {
                  if(this.sourceColumn == -1 || this.movingCount <= this.maxMoveToEmpty) {
                     this.tableauColumn = (byte)i;
                     this.updateCursor();
                     moved = true;
                     break;
                  }
               } else if(!((Card)this.tableau[i].lastElement()).blocked) {
                  this.tableauColumn = (byte)i;
                  this.updateCursor();
                  moved = true;
                  break;
               }
            }
         }

         if(!moved && !wrapped) {
            if(this.cursorOnSlots) {
               this.cellIndex = -1;
            } else {
               this.tableauColumn = -1;
            }

            this.moveCursor(3, true);
         }
      }

   }

   private void updateCursor()
   {
      // Points the cursor near the middle of the column's top card, or of the empty column's
      // outline; nothing happens while the cursor is on the slot row.
      if(!this.cursorOnSlots) {
         if(this.tableau[this.tableauColumn].size() == 0) {
            this.menu.setCursor(this.tableauX + this.columnSpacing * this.tableauColumn + 10, this.originY + 15);
         } else {
            Card card;
            this.menu.setCursor((card = (Card)this.tableau[this.tableauColumn].lastElement()).posX + 10, card.posY + 15);
         }
      }

   }

   private void switchRow(int row)
   {
      // Moves the cursor to the slot row (0) or to the tableau row (1). It lands on the same index
      // if that index is reachable, otherwise on the first reachable one from the left. If nothing
      // is reachable, the cursor stays on its row and index.
      boolean valid = false;
      switch(row) {
      case 0:
         // The slot row is refused while a multi-card run is held.
         if(!this.cursorOnSlots && !this.multiMove) {
            this.cursorOnSlots = true;
            if(this.slots[this.cellIndex] == null && !this.slotAvailable[this.cellIndex] || this.slots[this.cellIndex] != null && this.slots[this.cellIndex].blocked) {
               int cx = this.menu.cursorX;
               int cy = this.menu.cursorY;
               byte prevCell = this.cellIndex;
               this.cellIndex = -1;
               this.moveCursor(3, true);
               // moveCursor returns nothing, so success is detected by whether the cursor position
               // changed.
               if(cx != this.menu.cursorX || cy != this.menu.cursorY) {
                  valid = true;
               }

               if(!valid) {
                  this.cellIndex = prevCell;
                  this.cursorOnSlots = false;
                  return;
               }
            } else {
               this.menu.setCursor(this.slotX[this.cellIndex] + 10, this.menu.layout[1] + 15);
            }
         }
         break;
      case 1:
         if(this.cursorOnSlots) {
            this.cursorOnSlots = false;
            if(this.tableau[this.tableauColumn].size() == 0) {
               if(this.sourceColumn == -1 || this.movingCount <= this.maxMoveToEmpty) {
                  valid = true;
               }
            } else if(!((Card)this.tableau[this.tableauColumn].lastElement()).blocked) {
               valid = true;
            }

            if(valid) {
               this.updateCursor();
            } else {
               int cx = this.menu.cursorX;
               int cy = this.menu.cursorY;
               byte prevCol = this.tableauColumn;
               this.tableauColumn = -1;
               this.moveCursor(3, true);
               if(cx != this.menu.cursorX || cy != this.menu.cursorY) {
                  valid = true;
               }

               if(!valid) {
                  this.tableauColumn = prevCol;
                  this.cursorOnSlots = true;
                  return;
               }
            }
         }
      }

   }

   public final void resetTimer() {}

   static {
      // Name of the record store shared by saveState, loadOrDeal and onHide.
      storeName = "Solitaire";
   }
}
