/*
 * Models a playing card that paints itself with MIDP Graphics and animates its moves between
 * screen positions. startMove stores a target and a move type and registers the card in a shared
 * static table keyed by id. stepAll advances every registered card by one step and drops the ones
 * that have finished. drawAll paints them: a card in motion shows a frame from an animation strip,
 * and a card at rest shows its face or its back. All cards share one static image set, which
 * loadImages must fill before any drawing and releaseImages frees.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Card
{
  /**
   * Per-step pixel deltas for the slide and travel moves, set by startMove; in draw the sign of dx
   * also picks which half of the moves strip is shown.
   */
  private int dx;
  private int dy;
  /**
   * When false, startMove snaps cards straight to their targets, and step reports them finished on
   * the first call.
   */
  public static boolean animated = true;
  private int frame;
  public static SolitaireMenu assets;
  public int rank;
  private static int stepOffsetY;
  private static int nominalOffsetY;
  private static int cardHeight;
  private static int cardWidth;
  public int id;
  private int delay;
  private int targetX;
  private int targetY;
  private boolean arrivedX;
  private boolean arrivedY;
  /**
   * Filled in the order of imageNames, and draw and loadImages address entries by index, so the
   * two arrays must stay aligned.
   */
  private static Image[] images;
  private static String[] imageNames = { "card_back", "card", "card_d", "masti", "nominal", "moves", "rotation", "jumping", "teleport" };

  public boolean faceUp;
  public boolean selected;
  public boolean blocked;
  private boolean reversed;
  private static int jumpingHalfHeight;
  private static int jumpingHalfWidth;
  private static int[] jumpFrames = { 0, 1, 2, 1, 0 };

  private boolean bounce;
  private static int movesHalfHeight;
  private static int movesHalfWidth;
  private int moveType;
  /**
   * Cards currently animating, keyed by id; putting a second card with the same id replaces the
   * first.
   */
  private static Hashtable sprites = new Hashtable();
  private static int[] bounceFrames = { 0, 1, 2, 3, 2, 1 };

  private static int[] rotationFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
  public int suit;
  private static int mastiOffsetY;
  private static int mastiFrameHeight;
  private static int mastiFrameWidth;
  private static int teleportHalfHeight;
  private static int[] teleportFrames = { 0, 1, 2, 3 };
  int posX;
  int posY;

  /**
   * Integer division that rounds half up for positive numerators, for example 15/6 gives 3 and
   * 14/6 gives 2; for a negative numerator the remainder is zero or negative, so the result is
   * truncated toward zero (-15/6 gives -2).
   */
  public static int divideRounded(int num, int den)
  {
    int result = num / den;

    // The threshold is den/2 for odd den and den/2-1 for even den, so a remainder of exactly half
    // rounds up: den 6 needs a remainder above 2, den 5 a remainder above 2.
    if (num % den > (den >> 1) - (den + 1) % 2) {
      result++;
    }

    return result;
  }

  public final void draw(Graphics g)
  {
    // While either axis has not arrived, only an animation frame is drawn: the clip is set to one
    // frame and the whole strip is shifted left by frame index times frame width, so a single cell
    // shows; suits 2 and 3 use the lower half of each strip.
    if ((!this.arrivedX) || (!this.arrivedY)) {
      int dx = 0; int dy = 0;
      switch (this.moveType)
      {
      case 1:
        if (this.dx > 0) dx = movesHalfWidth;
        dx = this.posX - dx - bounceFrames[this.frame] * 21;

        if ((this.suit == 2) || (this.suit == 3)) dy = movesHalfHeight;
        dy = this.posY - dy;

        g.setClip(this.posX, this.posY, 21, 40);
        g.drawImage(images[5], dx, dy, 20);
        break;
      case 2:
        if ((this.suit == 2) || (this.suit == 3)) dy = jumpingHalfHeight;
        dx = this.posX - jumpFrames[this.frame] * 29;

        // reversed selects the right half of the jumping strip, set in startMove from the travel
        // direction.
        if (this.reversed) dx -= jumpingHalfWidth;
        dy = this.posY - dy;

        g.setClip(this.posX, this.posY, 29, 27);
        g.drawImage(images[7], dx, dy, 20);
        break;
      case 3:
      case 4:
        dx = this.posX - rotationFrames[this.frame] * 21;

        if ((this.suit == 2) || (this.suit == 3)) dy = movesHalfHeight;
        dy = this.posY - dy;

        g.setClip(this.posX, this.posY, 21, 40);
        g.drawImage(images[6], dx, dy, 20);
        break;
      case 5:
        // Teleport draws the vanish frames at the start position and the same frames in reverse at
        // the target, so both play out over the same four steps.
        if ((this.suit == 2) || (this.suit == 3)) dy = teleportHalfHeight;

        dx = this.posX - teleportFrames[this.frame] * 24;
        g.setClip(this.posX, this.posY, 24, 31);
        g.drawImage(images[8], dx, this.posY - dy, 20);
        dx = this.targetX - teleportFrames[(teleportFrames.length - this.frame - 1)] * 24;

        g.setClip(this.targetX, this.targetY, 24, 31);
        g.drawImage(images[8], dx, this.targetY - dy, 20);
      }

      // Restore the full-screen clip so later drawing is not confined to the last frame cell.
      g.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
      return;
    }if (this.faceUp) {
      int dx = this.posX;
      int dy = this.posY;
      // A selected card is drawn shifted up and left; both corner glyphs below apply the same
      // shift.
      if (this.selected) {
        dx -= 2;
        dy -= 3;
      }
      int cardType = 0;
      if (this.blocked) {
        cardType = 1;
      }
      g.drawImage(images[(cardType + 1)], dx, dy, 20);
      dx++;
      dy += 2;
      g.setClip(dx, dy, cardWidth, cardHeight);

      int offY = 0;
      int stepY = 0;
      if (this.blocked) {
        offY = offY + nominalOffsetY;
      }
      if ((this.suit == 0) || (this.suit == 1)) {
        stepY = stepOffsetY;
      }
      // The rank strip has 13 columns and 8 rows of cardHeight; the top-corner row is 0, plus 2
      // for suits 0 and 1 (stepOffsetY) and plus 4 when blocked (nominalOffsetY), so a blocked
      // suit-0 card uses row 6.
      g.drawImage(images[4], dx - cardWidth * this.rank, dy - offY - stepY, 20);

      offY = 0;
      if (this.blocked) {
        offY += mastiOffsetY;
      }
      dx += cardWidth;
      g.setClip(dx, dy, mastiFrameWidth, mastiFrameHeight);
      g.drawImage(images[3], dx - mastiFrameWidth * this.suit, dy - offY, 20);

      dx = this.posX + 1;
      dy = this.posY + 31 - 3;

      if (this.selected) {
        dx -= 2;
        dy -= 3;
      }
      g.setClip(dx, dy - mastiFrameHeight, mastiFrameWidth, mastiFrameHeight);

      int mastiOff = mastiFrameHeight;
      if (this.blocked) {
        mastiOff += mastiOffsetY;
      }
      // The bottom-corner suit mark uses row 1 of the suit strip, or row 3 when blocked, because
      // mastiOff adds one frame height to the half-height offset.
      g.drawImage(images[3], dx - mastiFrameWidth * this.suit, dy - mastiOff - mastiFrameHeight, 20);

      dx += mastiFrameWidth;
      g.setClip(dx, dy - cardHeight, cardWidth, cardHeight);
      offY = cardHeight;
      stepY = 0;
      if (this.blocked) {
        offY += nominalOffsetY;
      }
      if ((this.suit == 0) || (this.suit == 1)) {
        stepY = stepOffsetY;
      }
      // The bottom-corner rank uses the row one below the top-corner one, for example row 7 for a
      // blocked suit-0 card.
      g.drawImage(images[4], dx - cardWidth * this.rank, dy - offY - stepY - cardHeight, 20);

      g.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
    } else {
      g.drawImage(images[0], this.posX, this.posY, 20);
    }
  }

  public static void drawAll(Graphics g) {
    for (Enumeration e = sprites.keys(); e.hasMoreElements(); ) { Object key = e.nextElement();
      Card c = (Card)sprites.get(key);
      c.draw(g);
    }
  }

  /**
   * Scales a distance to a per-step delta, then halves it until it fits the limit; for example 200
   * with norm 6 and limit 6 gives 33, 17, 9 and then 5, while -200 gives -33, -16, -8 and then -4,
   * since negatives truncate.
   */
  private static int halveUntil(int value, int norm, int limit)
  {
    for (value = divideRounded(value, norm); Math.abs(value) > limit; )
      value = divideRounded(value, 2);
    return value;
  }

  /**
   * Marking the card as arrived keeps draw from showing an animation frame for a card that has not
   * moved yet; it also turns the card face down and unblocked.
   */
  public final void init(int suit, int rank, int id)
  {
    this.suit = suit;
    this.rank = rank;
    this.id = id;
    markArrived();
  }

  public final boolean isMoving()
  {
    return (!this.arrivedX) || (!this.arrivedY);
  }

  public static void loadImages()
  {
    // Repeated calls do nothing until releaseImages has cleared the array.
    if (images != null) return;

    int len = imageNames.length;
    images = new Image[len];
    for (int i = 0; i < len; i++) {
      images[i] = SolitaireMenu.loadImage(imageNames[i]);
    }

    // Frame sizes come from strip dimensions: 4 suit columns, 13 rank columns, 8 rank rows and 4
    // suit rows, with half-heights selecting the alternate rows.
    mastiFrameWidth = images[3].getWidth() / 4;
    cardWidth = images[4].getWidth() / 13;
    mastiOffsetY = images[3].getHeight() / 2;
    nominalOffsetY = images[4].getHeight() / 2;
    stepOffsetY = images[4].getHeight() / 4;
    mastiFrameHeight = images[3].getHeight() / 4;
    cardHeight = images[4].getHeight() / 8;
    movesHalfWidth = images[5].getWidth() / 2;
    movesHalfHeight = images[5].getHeight() / 2;
    jumpingHalfWidth = images[7].getWidth() / 2;
    jumpingHalfHeight = images[7].getHeight() / 2;
    teleportHalfHeight = images[8].getHeight() / 2;
  }

  public final void moveHere(int type)
  {
    // Targets the current position with type 4, which in step plays the first half of the rotation
    // frames and then arrives.
    startMove(this.posX, this.posY, 4, 0);
  }

  public final void moveTo(int posX, int posY, int type)
  {
    startMove(posX, posY, type, 0);
  }

  public final void startMove(int posX, int posY, int type, int delay)
  {
    this.targetX = posX;
    this.targetY = posY;
    this.delay = delay;

    if (!animated) {
      this.posX = posX;
      this.posY = posY;
      this.arrivedX = (this.arrivedY = true);
      // The card is still registered so that the next stepAll removes it.
      sprites.put(new Integer(this.id), this);
      return;
    }

    if (type != 0)
      this.moveType = type;
    else {
      // Type 0 chooses automatically: a teleport when the move exceeds 84 pixels across or 31
      // down, otherwise a slide.
      this.moveType = ((Math.abs(posX - this.posX) > 84) || (Math.abs(posY - this.posY) > 31) ? 5 : 1);
    }

    this.arrivedY = false; this.arrivedX = false;

    switch (this.moveType) {
    case 1:
      if (SolitaireMenu.soundPlayer.getCurrentSound() != 6)
        SolitaireMenu.soundPlayer.play(6, -1);
      // The horizontal step is capped at 6 pixels, and dy is sized so that both axes take about
      // the same number of steps; for example dx 60 and dy 30 give a step of 5, 12 steps and a dy
      // of 3.
      this.dx = halveUntil(posX - this.posX, 6, 6);

      // A horizontal distance that rounds to zero steps snaps both axes at once, so a purely
      // vertical slide finishes immediately.
      if (this.dx == 0) {
        this.arrivedY = true; this.posY = posY;
        this.arrivedX = true; this.posX = posX;
      } else {
        this.dy = divideRounded(posY - this.posY, divideRounded(posX - this.posX, this.dx));

        if (this.dy == 0) { this.arrivedY = true; this.posY = posY; } 
      }

      break;
    case 2:
    case 3:
      if ((SolitaireMenu.soundPlayer.getCurrentSound() != 0) && (SolitaireMenu.soundPlayer.getCurrentSound() != 1)) {
        SolitaireMenu.soundPlayer.play(1, 1);
      }
      // Jump and travel moves allow steps of up to 15 pixels; with no horizontal movement, dy is
      // scaled on its own.
      this.dx = halveUntil(posX - this.posX, 8, 15);
      if (this.dx == 0) { this.arrivedX = true; this.posX = posX; }

      if (this.dx == 0) {
        this.dy = halveUntil(posY - this.posY, 8, 15);
      } else {
        this.dy = divideRounded(posY - this.posY, divideRounded(posX - this.posX, this.dx));

      }

      if (this.dy == 0) { this.arrivedY = true; this.posY = posY; }
      // A downward move gets no bounce; otherwise bounce is set. reversed follows the horizontal
      // direction mirrored between the two cases.
      if (this.dy > 0) {
        this.reversed = (this.dx > 0); this.bounce = false;
      }
      else {
        this.reversed = (this.dx < 0); this.bounce = true;
      }
      break;
    case 4:
    case 5:
      if (SolitaireMenu.soundPlayer.getCurrentSound() != 7) {
        SolitaireMenu.soundPlayer.play(7, 1);
      }
      break;
    }

    this.frame = 0;
    sprites.put(new Integer(this.id), this);
  }

  /**
   * Advances one animation step and returns whether the card had already arrived before this call;
   * the step that reaches the target therefore returns false, so the card is drawn once at rest
   * before stepAll drops it.
   */
  private boolean step() {
    if (!animated) {
      return true;
    }
    // A pending delay holds the card on its first frame and counts down one step per call.
    if (this.delay > 0) {
      this.delay -= 1;
      return false;
    }
    boolean ended = (this.arrivedX) && (this.arrivedY);

    switch (this.moveType)
    {
    case 1:
      if (!this.arrivedX) {
        if (Math.abs(this.targetX - this.posX) <= Math.abs(this.dx)) {
          this.arrivedX = true; this.posX = this.targetX;
        } else {
          this.posX += this.dx;
        }
      }
      if (!this.arrivedY) {
        if (Math.abs(this.targetY - this.posY) <= Math.abs(this.dy)) {
          this.arrivedY = true; this.posY = this.targetY;
        } else {
          this.posY += this.dy;
        }
      }
      this.frame += 1;
      if (this.frame >= bounceFrames.length) this.frame = 0;

      break;

    case 2:
      this.frame += 1;
      if (this.frame >= jumpFrames.length) {
        // With bounce, the jump is followed by travel as type 3; the extra step() call keeps the
        // switch from costing an idle step. Without bounce, the jump ends the move at the target.
        if (this.bounce) {
          this.moveType = 3;
          this.frame = 0;
          step();
        } else {
          this.arrivedY = (this.arrivedX = true);
          this.posX = this.targetX; this.posY = this.targetY;
        }
      }

      break;

    case 3:
      if (!this.arrivedX) {
        if (Math.abs(this.targetX - this.posX) <= Math.abs(this.dx)) {
          this.arrivedX = true; this.posX = this.targetX;
        } else {
          this.posX += this.dx;
        }
      }
      if (!this.arrivedY) {
        if (Math.abs(this.targetY - this.posY) <= Math.abs(this.dy)) {
          this.arrivedY = true; this.posY = this.targetY;
        } else {
          this.posY += this.dy;
        }
      }
      this.frame += 1;
      if (this.frame >= rotationFrames.length) this.frame = 0;
      // A type-3 move without bounce ends with a jump: the arrived flags are cleared so type 2
      // plays its frames and then snaps to the target.
      if ((this.arrivedX) && (this.arrivedY) && (!this.bounce)) {
        this.frame = 0;
        this.moveType = 2;
        this.arrivedY = (this.arrivedX = false);
      }

      break;
    case 4:
      this.frame += 1;
      // Type 4 arrives once frame reaches 4, so only rotation frames 0 to 3 are shown.
      if (this.frame > rotationFrames.length / 2 - 1) {
        this.arrivedX = true; this.arrivedY = true;
      }

      break;
    case 5:
      this.frame += 1;
      if (this.frame >= teleportFrames.length) {
        this.arrivedY = (this.arrivedX = true);
        this.posX = this.targetX; this.posY = this.targetY;
      }
    }

    return ended;
  }

  /**
   * Steps every registered card and removes those whose step returned true.
   */
  public static boolean stepAll() {
    boolean stepped = false;
    for (Enumeration e = sprites.keys(); e.hasMoreElements(); ) { stepped = true; Object key = e.nextElement();
      Card c = (Card)sprites.get(key);
      if (c.step()) {
        sprites.remove(key);
      }
    }
    // With animation on, the result is whether any card is still registered; with animation off,
    // any call that stepped cards returns true even though all of them were removed.
    return (!stepped) || (animated) ? sprites.size() > 0 : true;
  }

  public final void markArrived()
  {
    this.arrivedY = (this.arrivedX = true);
    this.faceUp = (this.blocked = false);
  }

  public final void setPosition(int posX, int posY)
  {
    this.posX = posX;
    this.posY = posY;
  }

  public static void releaseImages()
  {
    // Drops every image reference so the garbage collector can reclaim them; loadImages reloads
    // them on its next call.
    if (images == null) return;
    int len = images.length;
    for (int i = 0; i < len; i++)
      images[i] = null;
    images = null;
    System.gc();
  }
}
