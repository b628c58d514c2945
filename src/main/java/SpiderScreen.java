/*
 * Runs a Spider solitaire game on a MIDP canvas, with 104 cards laid out in ten column Vectors, a
 * 6×10 stock of deals and eight foundation slots. startGame either rebuilds a game from record 1
 * of a RecordStore or deals a new one, and saveGame writes the same byte layout back. update
 * drives everything frame by frame: while Card.stepAll reports motion it only repaints, and once
 * motion ends it runs a single settle step. A phase value then chooses the work for the frame:
 * dealing one stock card every fourth frame, flying a completed run to a foundation, or reading
 * keys. moveStack, resizeRun and setMoveFlags share movingColumn and movingStart to pick up,
 * resize and drop a run, while blocked flags keep the cursor off columns that cannot take it.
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

public final class SpiderScreen extends BaseScreen
{
    /**
     * Name of the RecordStore whose record 1 holds the saved game; onHide deletes the whole store.
     */
    public static String recordName = "Spider";
    /**
     * level is 1 to 3 and picks the deck in createDeck and the settings slots 13, 16 and 19 plus
     * level - 1; blinkTimer counts down the frames of the red and white frame drawn around column
     * hoverColumn, and key input is ignored while it is above zero.
     */
    private int stackOffsetX, score, hoverColumn, moves, level, blinkTimer;
    /**
     * stackOffsetY is the 3 px vertical step between stacked cards and the stock margin; dealsDone
     * counts dealt stock rows (0 to 6) and indexes the next one; completedCount is the number of
     * filled foundations and the next free slot.
     */
    private int stackOffsetY = 3, dealsDone, columnSpacing, completedCount;
    /**
     * cards is indexed by the id passed to Card.init, which is what save and restore write;
     * foundations fills from slot 0 upward, each slot holding the last card flown there for one
     * completed run, with nulls only after the filled slots.
     */
    private Card[] cards, foundations;
    /**
     * Each Vector runs from the bottom card to the exposed card, which is lastElement.
     */
    private Vector[] columns;
    /**
     * stock[row][column], six deals of ten cards each; rows keep their references after being
     * dealt so saveGame can still write all 60 ids.
     */
    private Card[][] stock;
    /**
     * 0 deals a stock row, 1 collects a completed run, and any other value (2 is used) reads
     * input.
     */
    private byte phase;
    /**
     * movingColumn is -1 when no run is held, and movingStart is the index of the held run's first
     * card; movingCardIndex has two roles: it saves selectedColumn across a deal and is the card
     * index being collected in phase 1.
     */
    private byte movingColumn, movingStart, selectedColumn, movingCardIndex;
    private String scoreLabel, movesLabel;
    private Image scoreImage;
    private int scoreX, scoreY, labelLineHeight, originY, originX;
    /**
     * Set while Card.stepAll reports motion, so the settle branch of update runs once, on the
     * first still frame.
     */
    private boolean animating;
    /**
     * Paces phases 0 and 1 to one card every fourth update.
     */
    private int frameCounter;
    
    public SpiderScreen(SolitaireMenu menu, String screenTitle)
    {
        super(menu, screenTitle);
        
        stackOffsetX = 5;    // Horizontal offset for complete stack of cards
        originY = stackOffsetY;
        animating = false;
        frameCounter = 0;
        
        Card.loadImages();
        
        state = 2;
        
        // 104 cards is two 52-card decks; the ten columns are Vectors because their lengths change
        // with every move.
        cards = new Card[104];
        columns = new Vector[10];

        for(int i=0; i<10; ++i)
            columns[i] = new Vector();
        
        stock = new Card[6][10];
        foundations = new Card[8];
        
        scoreLabel = new StringBuffer().append(SolitaireMenu.localize("LBL_SCORE")).append(": ").toString();
        movesLabel = new StringBuffer().append(SolitaireMenu.localize("LBL_MOVES")).append(": ").toString();
        scoreImage = SolitaireMenu.loadImage("score");
        // The score plate is centred horizontally, with its bottom one pixel above layout[1] +
        // layout[3].
        scoreX = DisplayInfo.screenWidth >> 1;
        scoreY = SolitaireMenu.layout[1] + SolitaireMenu.layout[3] - scoreImage.getHeight() - 1;
        
        // With the bitmap font the two text lines split the score image in half; with the default
        // font they are spaced by font height plus one.
        if (BitmapFont.useDefaultFont)
            labelLineHeight = SolitaireMenu.font.getHeight() + 1;
        else
            labelLineHeight = scoreImage.getHeight() >> 1;
    }
    
    /**
     * Fans the face-up part of a column: face-down cards keep their positions, and the face-up
     * cards are spread over the height between originY and scoreY. The step is clamped to 5..15
     * px. Example: last face-down card at posY 9, four face-up cards, scoreY - originY = 120 gives
     * y 12 and spacing 30, clamped to 15, so the cards land at 12, 27, 42 and 57.
     */
    private void layoutColumn(int col)
    {
        Vector cards;
        cards = columns[col];
        
        if (cards.size() == 0)
            return;
            
        int y = originY;

        int i = 0;
        while(i < cards.size())
        {
            Card c;
            c = (Card) cards.elementAt(i);
            
            // Skipping face-down cards leaves y at the last one's posY, so the first face-up card
            // sits stackOffsetY below it; a column starting face-up begins at originY.
            if (!c.faceUp)
            {
                y = c.posY;
                ++i;
            }
            else
            {
                if (i > 0)
                    y += stackOffsetY;
                break;
            }
        }
                
        int numCards;
        // A column that is all face-down has nothing to fan.
        if ((numCards = cards.size() - i) < 1)
           return;

        int spacing = (scoreY - originY) / numCards;
        
        if (spacing > 15)
            spacing = 15;
        if (spacing < 5) 
            spacing = 5;

        for(int j=i; j<cards.size(); ++j)
        {
            Card c;
            c = (Card) cards.elementAt(j);
            c.posY = y;
            y += spacing;
        }
    }
    
    /**
     * Hit-tests in a fixed order: base screen, then each column's exposed card (or the empty
     * slot), then the stock. Cards are 21×31 and all comparisons are strict, so edge pixels miss.
     */
    public final boolean handlePointer(int x, int y)
    {
        if (super.handlePointer(x, y))
            return true;

        for (byte i=0; i<10; ++i)
        {
            Vector column;
            if ((column = columns[i]).size() == 0)
            {
                if (x > originX + (columnSpacing * i) && x < (originX + (columnSpacing * i) + 21)
                            && y > originY && y < originY + 31)
                {
                    // Tapping the already selected column acts like pressing 5, the pick-up/drop
                    // action; any other column only moves the selection.
                    if (selectedColumn == i)
                        super.menu.keyPressed(Canvas.KEY_NUM5);
                    else
                    {
                        selectedColumn = i;
                        updateCursor();
                    }
                    
                    return true;
                }
            }
            else
            {
                Card c = (Card) column.lastElement();

                if (x > c.posX && x < c.posX + 21 && y > c.posY && y < c.posY + 31)
                {
                    // A blocked exposed card ends the search at once and returns false, so later
                    // columns and the stock are not tested.
                    if (!c.blocked)
                    {
                        if (selectedColumn == i)
                            super.menu.keyPressed(Canvas.KEY_NUM5);
                        else {
                            selectedColumn = i;
                            updateCursor();
                        }

                        return true;
                    } else
                        return false;
                }
            }
        }

        // The stock hit box spans from the leftmost undealt pile, row dealsDone, to the right and
        // bottom edges of row 5, which sits furthest right; a hit acts like pressing #, the deal
        // action.
        if (dealsDone < 6)
        {
            int x1 = stock[dealsDone][0].posX;
            int y1 = stock[dealsDone][0].posY;
            int x2 = stock[stock.length - 1][0].posX + 21;
            int y2 = stock[stock.length - 1][0].posY + 31;

            if (x > x1 && x < x2 && y > y1 && y < y2)
            {
                super.menu.keyPressed(Canvas.KEY_POUND);
                return true;
            }
        }

        return false;
    }
    
    public final void resetTimer()
    {
    }    
    
    /**
     * Saves the game before dropping every reference, and releases the card images loaded in the
     * constructor; the screen cannot be used after this.
     */
    public final void release()
    {
        saveGame();

        for(int i=0; i<104; ++i)
            cards[i] = null;
        cards = null;
        
        for(int i=0; i<10; ++i)
        {
            columns[i].removeAllElements();
            columns[i] = null;
        }
        columns = null;
        stock = null;
        foundations = null;
        
        scoreImage = null;
        Card.releaseImages();
        System.gc();
    }
    
    public final void start()
    {
        updateCursor();
    }
    
    /**
     * type 0 restores the saved game, 1 to 3 starts a new deal at that level with a fresh deck,
     * and 4 redeals the existing deck, as newGame does. Restore reads fields in exactly the order
     * saveGame writes them.
     */
    public final void startGame(int type)
    {
        if (type == 0)
        {
            RecordStore keystore = null;
            ByteArrayInputStream ba = null;
            DataInputStream bi = null;
            
            try
            {
                keystore = RecordStore.openRecordStore(recordName, false);
                
                ba = new ByteArrayInputStream(keystore.getRecord(1));
                bi = new DataInputStream(ba);
                
                // createDeck must run right after level is read, since every id read later indexes
                // cards.
                level = bi.readInt();
                createDeck(level);
                
                score = bi.readInt();
                moves = bi.readInt();
                dealsDone = bi.readInt();
                completedCount = bi.readInt();
                
                selectedColumn = bi.readByte();
                movingColumn = bi.readByte();
                phase = bi.readByte();

                // Restore all foundation cards
                int length = foundations.length;
                for(int i=0; i<length; ++i)
                {
                    byte id;
                    // saveGame writes 0xFF for an empty slot, which readByte returns as -1.
                    if ((id = bi.readByte()) != -1)
                    {
                        foundations[i] = cards[id];
                        foundations[i].faceUp = true;
                    }
                    else
                        foundations[i] = null;
                }

                // Restore stock
                for(int i=0; i<6; ++i)
                {
                    for(int j=0; j<10; ++j)
                    {
                        byte id;
                        id = bi.readByte();
                        // Stock cards only get their ids back here; faceUp for undealt rows is
                        // reset further down, and dealt cards take their flags from the column
                        // data.
                        stock[i][j] = cards[id];
                    }
                }

                // Restore all columns
                for(int i=0; i<10; ++i)
                {
                    Vector column;
                    column = columns[i];

                    byte count;
                    count = bi.readByte();

                    // A column entry is an id followed by the faceUp, blocked and selected flags.
                    for(byte j=0; j<count; ++j)
                    {
                        int id;
                        id = bi.readByte();
                        column.addElement(cards[id]);
                        cards[id].faceUp = bi.readBoolean();
                        cards[id].blocked = bi.readBoolean();
                        cards[id].selected = bi.readBoolean();
                    }
                }

                // The held run is the selected cards at the end of its column
                movingStart = (byte) (movingColumn < 0 ? 0 : columns[movingColumn].size());
                // movingStart is not saved, so it is rebuilt by walking back over selected cards;
                // with nothing held it stays 0 and the walk is skipped before columns[-1] is
                // touched.
                while (movingStart > 0 && ((Card) columns[movingColumn].elementAt(movingStart - 1)).selected)
                    --movingStart;
            }
            catch(Exception e)
            {
                // On a read error the fields read so far stay as they are, and layout still runs
                // below.
                e.printStackTrace();
            } 
            finally
            {
                try
                {
                    // Make sure streams are closed
                    if (keystore != null)
                    {
                        keystore.closeRecordStore();
                        if (bi != null)
                            bi.close();
                        if (ba != null)
                            ba.close();
                    }
                }
                catch(Exception e)
                {
                }

                System.gc();
            }
        }
        else if (type < 4) 
        {
            level = type;
            createDeck(level);
            // Slot 13 + level - 1 is bumped once per new game at that level.
            SolitaireMenu.incrementSetting(13 + level - 1);
        }
        
        if (type > 0)
        {
            moves = 0;
            score = 500;
            
            byte card;
            for(byte row=5; row>=0; --row)
            {
                for(byte col=0; col<10; ++col)
                {
                    card = (byte) MM.randomInt(0, 103);
                    // blocked doubles as a "taken" mark here: a taken index is probed forward to
                    // the next free card and wraps to 0, so the stock gets 60 distinct cards.
                    if (cards[card].blocked)
                    {
                        for(; card<104; ++card)
                            if (!cards[card].blocked) break;

                        if (card == 104)
                        {
                            for(card=0; card<104; ++card)
                                if (!cards[card].blocked) break;
                        }
                    }

                    stock[row][col] = cards[card];
                    cards[card].blocked = true;
                    cards[card].faceUp = false;
                }
            }

            // The 44 cards left are dealt face-down round-robin in ascending id order: 44 = 4×10 +
            // 4, so columns 0 to 3 get five and columns 4 to 9 get four. The first face-up row
            // comes from stock row 0 in phase 0, giving 54 cards on the table.
            card = 0;
            for(byte i=0; i<104; ++i)
            {
                if (!cards[i].blocked)
                {
                    columns[card].addElement(cards[i]);
                    cards[i].faceUp = false;
                    if (++card > 9) card = 0;
                }
                // Clears the taken marks on all 104 cards so blocked means only "cannot take the
                // held run" again.
                cards[i].blocked = false;
            }
            
            for(byte i=0; i<8; ++i)
                foundations[i] = null;

            dealsDone = 0;
            completedCount = 0;
            selectedColumn = 0;
            movingColumn = -1;
            // Phase 0 deals from column 0 and then restores selectedColumn from movingCardIndex,
            // so the cursor ends on column 0.
            movingCardIndex = selectedColumn;

            SolitaireMenu.soundPlayer.play(0, -1);
            phase = 0;
        }

        int x;
        // Stock row 5 sits furthest right, and each lower row steps stackOffsetX further left; all
        // ten cards of a row share one spot. With six rows left, row 0 lies 25 px left of row 5.
        int stockX = SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - stackOffsetX - 21;
        int stockY = SolitaireMenu.layout[1] + SolitaireMenu.layout[3] - stackOffsetY - 31;

        for(byte t=5; t>=dealsDone; --t)
        {
            x = stockX;
            for(byte u=0; u<10; ++u)
            {
                Card c;
                
                c = stock[t][u];
                c.faceUp = false;
                c.setPosition(x, stockY);
            }

            stockX -= stackOffsetX;
        }
        
        if (type == 0)
            for(byte t=0; t<completedCount; ++t)
            {
                x = SolitaireMenu.layout[0] + stackOffsetX * (t+1);
                foundations[t].setPosition(x, stockY);
            }

        // 210 is ten card widths of 21; the leftover width is split over nine gaps and a card
        // width is added back. Example: layout[2] = 240 gives 30 / 9 = 3, so columns are 24 px
        // apart.
        columnSpacing = SolitaireMenu.layout[2] - 210;
        columnSpacing /= 9;

        originX = SolitaireMenu.layout[0];
        if (DisplayInfo.screenWidth < 128)
            originX = 0;
            
        columnSpacing += 21;
        originY = stackOffsetY + SolitaireMenu.layout[1];

        int startY, startX;
        startX = originX;
        
        for(byte i=0; i<10; ++i)
        {
            startY = originY;

            Vector column;
            column = columns[i];
            
            byte length;
            if ((length = (byte) column.size()) == 0)
            {
            }
            else
            {
                for(byte j=0; j<length; ++j)
                {
                    Card c;
                    c = (Card) column.elementAt(j);
                    c.setPosition(startX, startY);
                    startY += stackOffsetY;
                }
                
                // New deals are all face-down, so they keep the tight stackOffsetY stacking;
                // restored and redealt columns are fanned.
                if (type == 0 || type == 4)
                    layoutColumn(i);
            }

            startX += columnSpacing;
        }

        // A new deal is saved at once, while phase is still 0.
        if (type > 0)
            saveGame();
        
        // During phases 0 and 1 the cursor is placed by update when the animation settles.
        if (phase == 2)
            updateCursor();
        
        super.dirty = true;
    }
    
    /**
     * Card ids equal array indices. Level 1 uses suit 0 for all eight runs, level 2 alternates
     * suits 0 and 3 every 13 cards, and level 3 cycles suits 0 to 3, so each suit appears twice.
     * Any other level leaves cards unchanged.
     */
    private void createDeck(int level)
    {
        int suit = 0;
        int rank = 0;

        switch (level)
        {
            case 1: // All one suit
                for(int i=0; i<104; ++i)
                {
                    cards[i] = new Card();
                    cards[i].init(0, rank, i);

                    if (++rank > 12) rank = 0;
                }
                break;
                
            case 2: // Alternate suits
                for(int i=0; i<104; ++i)
                {
                    cards[i] = new Card();
                    cards[i].init(suit, rank, i);

                    if (++rank > 12)
                    {
                        rank = 0;
                        suit = (suit == 0) ? 3 : 0;
                    }
                }
                break;
                
            case 3: // All four suits
                for(int i=0; i<104; ++i)
                {
                    cards[i] = new Card();
                    cards[i].init(suit, rank, i);

                    if (++rank > 12)
                    {
                        rank = 0;
                        if (++suit > 3) suit = 0;
                    }
                }
                break;                
        }
    }
    
    /**
     * Toggles the held run on the selected column: with nothing held it picks up, on the source
     * column it puts the run back, and elsewhere it drops the run there. Whether the drop is legal
     * depends on the blocked flags set by setMoveFlags, which shiftHighlight and handlePointer
     * respect.
     */
    private void moveStack()
    {
        Vector src = columns[selectedColumn];

        if (movingColumn == -1)
        {
            int length;
            
            if ((length = src.size()) == 0) return; // Empty column, nothing to move
            
            Card c = (Card) src.lastElement();
            
            if (length != 1)
            {
                Card prev;
                int i = src.size() - 2;

                // Walk down while the cards form a descending face-up run
                while(i >= 0)
                {
                    prev = (Card) src.elementAt(i);
                    
                    // The run grows while each card above is face-up and exactly one rank higher;
                    // suits are not compared. Example: ranks [face-down 9, 7, 6, 5] stop at index
                    // 0, so movingStart is 1.
                    if (prev.rank - c.rank == 1 && prev.faceUp)
                        c = prev;
                    else
                        break;

                    --i;
                }

                this.movingStart = (byte) (i + 1);
            }
            else
            {
                // Picking up the only card
                movingStart = 0;
                c.selected = true;
            }

            movingColumn = selectedColumn;

            // The run's top card, its highest rank, decides which other columns stay unblocked.
            setMoveFlags(true, c);

            super.dirty = true;
            return;
        }
        else
        {
            if (selectedColumn == movingColumn)
            {
                // Dropping the stack on the originating column, just restore it
                setMoveFlags(false, null);
                movingColumn = -1;
                super.dirty = true;
                return;
            } 
        }

        // Moved stack to new column

        Vector source;
        source = columns[movingColumn];

        // An empty destination takes the run at originY; otherwise the run goes 15 px below the
        // exposed card, the widest fan step.
        int y = originY;
        int x = originX + (columnSpacing * selectedColumn);

        Card last;

        // If there are cards in the column, find the last one and position next
        // stack after that card
        if (src.size() > 0)
        {
            last = (Card) src.lastElement();
            y = last.posY + 15;
        } 
        
        int offset = 0;
        // The fourth startMove argument grows by 3 per card along the run.
        for(int i=movingStart; i<source.size(); ++i, offset += 3)
        {
            Card n;
            
            n = (Card) source.elementAt(i);
            n.selected = false;

            n.startMove(x, y, 0, offset);
            columns[selectedColumn].addElement(n);
            
            y += 15;
        }
        
        // Truncating the source after appending moves the cards without copying them; movingColumn
        // stays set, so the settle step in update relayouts both columns and turns up the newly
        // exposed card.
        columns[movingColumn].setSize(movingStart);
        moves++;
        score--;
    }
    
    // direction: 0 extends the held run by one card, 1 shrinks it by one card
    private void resizeRun(int direction)
    {
        Vector s;
        s = columns[movingColumn];

        // Extending takes one more card above the run only if it is face-up and one rank higher,
        // and undoes the decrement otherwise; shrinking never leaves fewer than one card.
        switch (direction)
        {
        case 0:
            if (movingStart == 0) 
                return;

            Card card;    
            card = (Card) s.elementAt(movingStart);

            --movingStart;

            Card prev;
            prev = (Card) s.elementAt(movingStart);

            if (prev.faceUp && prev.rank - card.rank == 1)
            {
                setMoveFlags(true, prev);
                super.dirty = true;
            } else
                ++movingStart;

            break;

        case 1:
            if (movingStart == (s.size() - 1)) 
                return;

            (card = (Card) s.elementAt(movingStart)).selected = false;
            ++movingStart;

            card = (Card) s.elementAt(movingStart);
            // The old first card is deselected by hand because setMoveFlags only touches cards
            // from movingStart on; it then recomputes blocked flags for the new top rank.
            setMoveFlags(true, card);

            super.dirty = true;
            break;
        }
    }

    /**
     * The full scene is rebuilt into overlayImage only when dirty; every frame then copies the
     * overlay and draws the blink frame and cursor straight onto g, so those are never cached.
     */
    public final void paint(Graphics g)
    {
        if (super.dirty)
        {
            super.dirty = false;

            Graphics gx;
            gx = SolitaireMenu.overlayImage.getGraphics();

            gx.drawImage(SolitaireMenu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            SolitaireMenu.font.drawText(gx, super.title, DisplayInfo.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

            if (!BitmapFont.useDefaultFont)
                gx.drawImage(scoreImage, scoreX, scoreY, Graphics.TOP | Graphics.HCENTER);

            SolitaireMenu.font.drawText(gx, new StringBuffer().append(scoreLabel).append(this.score).toString(), scoreX, scoreY + 4, Graphics.TOP | Graphics.HCENTER);
            SolitaireMenu.font.drawText(gx, new StringBuffer().append(movesLabel).append(this.moves).toString(), scoreX, scoreY + labelLineHeight + 1, Graphics.TOP | Graphics.HCENTER);
            
            // Only stock[row][0] is drawn, since all ten cards of a row share one spot.
            for(byte i=(byte) (stock.length-1); i>=dealsDone; --i)
                stock[i][0].draw(gx);

            // Foundations fill in order, so the first null ends the loop.
            for(byte i=0; i<8; ++i)
            {
                if (foundations[i] == null)
                    break;

                if (!foundations[i].isMoving())
                    foundations[i].draw(gx);
            }

            for(byte i=0; i<10; ++i)
            {
                int length;
                if ((length = columns[i].size()) == 0)
                {
                }
                else
                {
                    Vector s;
                    Card card;
                    s = columns[i];
                    
                    for(int j=0; j<length; ++j)
                    {
                        card = (Card) s.elementAt(j);
                        // Moving cards are skipped here and left to Card.drawAll, which runs last
                        // and so draws above the static cards.
                        if (card.isMoving()) continue;
                        card.draw(gx);
                    }
                }
            }

            Card.drawAll(gx);
        }

        g.drawImage(SolitaireMenu.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (blinkTimer > 0)
        {
            int color = 0xFFFFFF;
            // Odd counts draw red and even counts white, so the frame flashes as blinkTimer falls
            // from 7.
            if (blinkTimer % 2 == 1)
                color = 0xFF0000;

            g.setColor(color);
            g.drawRect(originX + (columnSpacing * hoverColumn),
                               originY, 21, 31);
        }

        SolitaireMenu.drawCursor(g);
    }
    
    public final void update()
    {
        // The settle branch runs once, on the first update after motion stops; movingColumn >= 0
        // means a drop or collection has just finished, otherwise a deal has.
        if (Card.stepAll())
        {
            animating = true;
            super.dirty = true;
        }
        else if (animating)
        {
            SolitaireMenu.soundPlayer.stop();

            if (movingColumn >= 0)
            {
                boolean gameOver = true;

                for(int i=0; i<8; ++i)
                {
                    if (foundations[i] == null)
                    {
                        gameOver = false;
                        break;
                    }
                }
                
                if (gameOver)
                {
                    int bestScore;

                    // Setting 19 + level - 1 holds the best score, replaced when it is zero or
                    // lower than score; setting 16 + level - 1 counts wins.
                    if ((bestScore = SolitaireMenu.settings[19 + level - 1]) == 0
                            || bestScore < score)
                        SolitaireMenu.settings[19 + level - 1] = score;

                    ++SolitaireMenu.settings[16 + level - 1];
                    SolitaireMenu.saveSettings();

                    boolean newHighScore = false;
                    // bestScore keeps the value read before the update, so a win over a zero best
                    // shows WIN_MSG rather than WIN_MSG_MS.
                    if (bestScore != 0 && bestScore < score)
                        newHighScore = true;

                    String resource = "WIN_MSG";
                    if (newHighScore)
                        resource = "WIN_MSG_MS";

                    SolitaireMenu.soundPlayer.play(13, 1);
                    menu.showMenu(8, null,
                            SolitaireMenu.font.wrapText(SolitaireMenu.localize(resource), SolitaireMenu.layout[2]), 
                            new String[]{SolitaireMenu.localize("OK")});
                }

                if (gameOver)
                    return;
                
                layoutColumn(movingColumn);
                layoutColumn(selectedColumn);
                    
                // With the flags cleared, the source's new exposed card is turned up if it was
                // face-down.
                setMoveFlags(false, null);

                Card card;
                Vector cards;
                if ((cards = columns[movingColumn]).size() != 0)
                {
                    if (!(card = (Card) cards.lastElement()).faceUp)
                    {
                        card.faceUp = true;
                        card.moveHere(4);
                    }
                }

                movingColumn = -1;
                
                boolean match = false;
                for(byte i=0; i<10; ++i)
                {
                    cards = columns[i];
                    int len;

                    // A completed run needs 13 cards ending in rank 0, and each card above it must
                    // be face-up, the same suit and one rank higher, up to rank 12. Only the
                    // lowest-numbered matching column is collected per settle.
                    if ((len = cards.size()) == 0 || len < 13)
                    match = false;                        
                    else
                    {
                        card = (Card) cards.lastElement();

                        match = false;
                        if (card.rank == 0)
                        {
                            int suit = card.suit;
                            int rank = card.rank;

                            for(int j=len-2; j>=0; --j)
                            {
                                Card p;

                                p = (Card) cards.elementAt(j);
                                if (p.faceUp && p.suit == suit && p.rank - rank == 1)
                                {
                                    rank = p.rank;
                                    if (p.rank == 12)
                                    {
                                        match = true;
                                        break;
                                    }
                                } else
                                    break;
                            }
                        }
                        
                    }

                    if (match)
                    {
                        // Remember the column holding the completed run
                        selectedColumn = i;
                        break;
                    }
                }
                
                if (match)
                {
                    SolitaireMenu.soundPlayer.play(0, -1);
                    phase = 1;
                    // Collection starts at the column's last card and works upward.
                    movingCardIndex = (byte) (columns[selectedColumn].size() - 1);
                    frameCounter = 0;
                }
            } 
            else
                for(int i=0; i<10; ++i)
                    layoutColumn(i);

            // Also reached after a deal, which relayouts every column instead of checking for
            // runs.
            updateCursor();
            animating = false;
            super.dirty = true;
        }

        Card c;
        
        switch (phase)
        {
            case 0: // Deal from stock mode
                // Cards go out on frames 0, 4, 8 and so on, while earlier ones are still moving.
                if (frameCounter++ % 4 != 0)
                {
                        break;
                }
                
                int y;
                
                // selectedColumn serves as the deal loop counter here, and the real selection
                // waits in movingCardIndex.
                c = stock[dealsDone][selectedColumn];
                
                if (columns[selectedColumn].size() == 0)
                    y = stackOffsetY;
                else
                    y = ((Card) columns[selectedColumn].lastElement()).posY + stackOffsetY;

                columns[selectedColumn].addElement(c);
                c.moveTo(originX + (selectedColumn * columnSpacing), y, 2);
                c.faceUp = true;
                
                ++selectedColumn;
                
                // After column 9 the row is used up: the selection comes back, input resumes and
                // dealsDone moves to the next row.
                if (selectedColumn == 10)
                {
                    frameCounter = 0;
                    selectedColumn = movingCardIndex;
                    phase = 2;
                    dealsDone++;
                    SolitaireMenu.soundPlayer.stop();
                } 
                else if (selectedColumn == 1)
                        SolitaireMenu.soundPlayer.play(0, -1);
                        
                super.dirty = true;
                break;

            case 1: // Animate a completed run into the foundation
                    // Each fourth frame sends the card at movingCardIndex to foundation slot
                    // completedCount, going up from the ace.
                    if (frameCounter++ % 4 != 0)
                    {
                        break;
                    }

                    c = (Card) columns[selectedColumn].elementAt(movingCardIndex);
                    
                    c.moveTo(SolitaireMenu.layout[0] + stackOffsetX * (completedCount+1),
                                     SolitaireMenu.layout[1] + SolitaireMenu.layout[3] - stackOffsetY - 31,
                                     3);

                    // Ends once the 13th card from the bottom has been sent. Example: a 20-card
                    // column starts at index 19 and stops at 7, since 20 - 7 = 13.
                    if (columns[selectedColumn].size() - movingCardIndex == 13)
                    {
                        frameCounter = 0;
                        // The slot keeps the last card sent, the rank 12 card; setting
                        // movingColumn makes the next settle check for a win, turn up the exposed
                        // card and look for another run.
                        foundations[completedCount] = c;
                        completedCount++;
                        movingColumn = selectedColumn;
                        columns[selectedColumn].setSize(movingCardIndex);
                        score += 100;
                        phase = 2;
                    } 
                    else
                    {
                        --movingCardIndex;
                        SolitaireMenu.soundPlayer.play(0, 1);
                    }

                    break;
                    
            default: // Regular mode
                    // While the blink runs, keys are ignored but not consumed, since lastKey is
                    // only reset below.
                    if (blinkTimer > 0) 
                    {
                        --blinkTimer;
                        break;
                    }
                    
                    switch (menu.mapKeyToAction(SolitaireMenu.lastKey))
                    {
                        case 1:
                            // Dealing is refused while anything moves or no rows remain.
                            if (!animating && dealsDone < 6)
                            {
                                // empty stays true only when every column has a card; the first
                                // empty column found blinks for 7 frames and blocks the deal.
                                boolean empty = true;
                                for(int i=0; i<10; ++i)
                                {
                                    if (columns[i].size() == 0)
                                    {
                                        blinkTimer = 7;
                                        hoverColumn = i;
                                        empty = false;
                                        break;
                                    }
                                }
                                
                                if (empty)
                                {
                                    // Remember the selected column
                                    movingCardIndex = selectedColumn;
                                    
                                    // If we're holding a stack, drop it
                                    if (movingColumn != -1)
                                    {
                                        // Dropping onto the source column just puts a held run
                                        // back, so nothing is held during the deal.
                                        selectedColumn = movingColumn;
                                        moveStack();
                                    }
                                    
                                    SolitaireMenu.soundPlayer.play(0, -1);
                                    selectedColumn = 0;
                                    phase = 0;
                                }
                            }
                            break;

                        case 2:
                            if (!animating && movingColumn >= 0)
                                resizeRun(0);
                            break;

                        case 3:
                            if (!animating && movingColumn >= 0)
                                resizeRun(1);
                            break;

                        case 4:
                            shiftHighlight(2);
                            break;

                        case 5:
                            shiftHighlight(3);
                            break;

                        case 10:
                            if (!animating)
                                moveStack();
                            break;

                        case 12:
                        case 13:
                            if (!animating)
                                menu.showMainMenu();
                            break;
                    }

                    // Resetting lastKey consumes the key so each press acts once.
                    SolitaireMenu.lastKey = 999999;
                    break;
        }
    }

    /**
     * Deleting the store means a later restore finds no saved game; failures, such as a missing
     * store, are ignored.
     */
    public final void onHide()
    {
        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch(Exception e) {}
    }
    
    /**
     * Option 0 redeals the current deck at the same level; any other option drops the deck and
     * reloads the saved game, whose level then picks slot 13 + level - 1.
     */
    public final void newGame(int option)
    {
        for(int r=5; r>=0; --r)
            for(int i=0; i<10; ++i)
                stock[r][i] = null;

        for(int i=0; i<10; ++i)
            columns[i].removeAllElements();

        for(int i=0; i<8; ++i)
            foundations[i] = null;

        if (option == 0)
        {
            for(int i=0; i<104; ++i)
                cards[i].blocked = false;
            System.gc();

            startGame(4);
        }
        else
        {
            for(int i=0; i<104; ++i)
                cards[i] = null;
            System.gc();
            
            startGame(0);
        }

        SolitaireMenu.incrementSetting(13 + level - 1);
    }

    /**
     * Writes level, score, moves, dealsDone, completedCount, selection bytes, 8 foundation ids, 60
     * stock ids and then each column as a count plus an id and three flags per card, the exact
     * order startGame reads back. Errors are ignored.
     */
    private void saveGame()
    {
        RecordStore keystore = null;
        ByteArrayOutputStream ba = null;
        DataOutputStream bo = null;
        
        try
        {
            keystore = RecordStore.openRecordStore(recordName, true);
            ba = new ByteArrayOutputStream();
            bo = new DataOutputStream(ba);

            bo.writeInt(level);
            bo.writeInt(score);
            bo.writeInt(moves);
            bo.writeInt(dealsDone);
            bo.writeInt(completedCount);

            // Store selection information
            bo.writeByte(selectedColumn);
            bo.writeByte(movingColumn);
            bo.writeByte(phase);

            for(int i=0; i<foundations.length; ++i)
            {
                if (foundations[i] == null)
                    bo.writeByte(0xFF);
                else
                    bo.writeByte(foundations[i].id);
            }

            // All 60 stock ids are written, dealt or not, because restore reads a fixed 6×10
            // block.
            for(int i=0; i<6; ++i)
            {
                for(int j=0; j<10; ++j)
                    bo.writeByte(stock[i][j].id);
            }

            for(int i=0; i<10; ++i)
            {
                Vector cards;
                cards = columns[i];

                byte length;
                length = (byte) cards.size();

                // A byte count is enough, since card ids and column lengths stay below 128.
                bo.writeByte(length);

                for(int j=0; j<length; ++j)
                {
                    Card card;
                    card = (Card) cards.elementAt(j);

                    bo.writeByte(card.id);
                    bo.writeBoolean(card.faceUp);
                    bo.writeBoolean(card.blocked);
                    bo.writeBoolean(card.selected);
                }
            }
            
            byte[] block;
            block = ba.toByteArray();
            
            // The first record added to a new store gets id 1, which is what restore reads and
            // later saves overwrite.
            if (keystore.getNumRecords() == 0) // No game record to replace
            {
                keystore.addRecord(block, 0, block.length);
            } 
            else
            {
                keystore.setRecord(1, block, 0, block.length);
            }
        }
        catch(Exception e)
        {
        } 
        finally
        {
            try
            {
                if (keystore != null)
                {
                    // Make sure streams are closed
                    keystore.closeRecordStore();
                    if (bo != null)
                        bo.close();
                    if (ba != null)
                        ba.close();
                }
            }
            catch(Exception e)
            {
            }

            System.gc();
        }
    }

    /**
     * Does nothing when no run is held. It marks the held run as selected, then sets blocked on
     * the face-up tail of every other column whose exposed card is face-up. With highlight true a
     * tail stays unblocked only if its exposed card is one rank above moving, so a rank 5 top
     * keeps only columns ending in rank 6 open. With highlight false every such tail is unblocked.
     */
    private void setMoveFlags(boolean highlight, Card moving)
    {
        if (movingColumn < 0)
            return;

        Vector cards;

        cards = columns[movingColumn];
        int length = cards.size(); // Avoid constant calls when looping

        for(int i=movingStart; i<length; i++)
        {
            Card card;
            (card = (Card) cards.elementAt(i)).selected = highlight;
        }
        
        for(int i=0; i<10; ++i)
        {
            Card last;

            // Empty columns are never blocked, so any run can go there; columns ending face-down
            // keep their old flags.
            if ((cards = columns[i]).size() == 0 || i == movingColumn ||
                (!(last = (Card) cards.lastElement()).faceUp))
                continue;
                        
            boolean lock = false;
            if (highlight)
                lock = last.rank - moving.rank != 1;

            // Only the face-up tail is touched; the first face-down card ends the walk.
            for(int j=cards.size()-1; j>=0; --j)
            {
                Card card;

                card = (Card) cards.elementAt(j);
                if (card.faceUp)
                {
                    card.blocked = lock;
                } 
                else
                    break;
            }
        }
    }
    
    // direction: 2 searches towards lower columns, 3 towards higher columns
    private void shiftHighlight(int direction)
    {
        boolean valid = false;
        // A column can be chosen if its exposed card is face-up and unblocked, or face-down while
        // nothing is held; an empty column can be chosen only while holding a run.
        switch(direction)
        {
            case 2:
                if (selectedColumn > 0)
                {
                    for(byte i=(byte)(selectedColumn-1); i>=0; --i)
                    {
                        if (columns[i].size() != 0)
                        {
                            Card card;

                            if (!(card = (Card) columns[i].lastElement()).blocked && card.faceUp 
								|| movingColumn == -1 && !card.faceUp)
                            {
                                valid = true;
                                selectedColumn = i;
                                updateCursor();
                                break;
                            }
                        }
                        else if (movingColumn != -1)
                        {
                            valid = true;
                            selectedColumn = i;
                            updateCursor();
                            break;
                        }
                    }
                }

                if (!valid)
                {
                    // If no upward highlight target was found, wrap around
                    selectedColumn = 10;
                    // Setting 10 and recursing restarts the scan from column 9, wrapping the
                    // search around.
                    shiftHighlight(2);
                }

                break;

				case 3:
					if (selectedColumn < 9)
					{
						for (byte i=(byte)(selectedColumn+1); i<10; ++i)
						{
							if (columns[i].size() != 0)
							{
								Card card;

								if (!(card = (Card) columns[i].lastElement()).blocked && card.faceUp 
									|| (movingColumn == -1 && !card.faceUp))
								{
									valid = true;
									selectedColumn = i;
									updateCursor();
									break;
								}
							}
							else if (movingColumn != -1)
							{
								valid = true;
								selectedColumn = i;
								updateCursor();
								break;
							}
						}
					}

					if (!valid)
					{
						// If no downward highlight target was found, wrap around
						selectedColumn = -1;
						// Setting -1 and recursing restarts the scan from column 0.
						shiftHighlight(3);
					}

					break;
        }
    }

    private void updateCursor()
    {
        // Offsets of 10 and 15 put the cursor near the middle of a 21×31 card; an empty column
        // uses its slot at originY.
        if (columns[selectedColumn].size() == 0)
            SolitaireMenu.setCursor(originX + (columnSpacing * selectedColumn) + 10, originY + 15);
        else
        {
            Card last;
            last = (Card) columns[selectedColumn].lastElement();
            SolitaireMenu.setCursor(last.posX + 10, last.posY + 15);
        }
    }
}
