/*
 * Runs a scrollable Minesweeper screen on the shared menu canvas. setDifficulty sizes the board,
 * builds a framed minimap with one pixel per cell, and calls newGame to place mines. update
 * advances the timer, steps each cell's animation and applies the last key action. paint rebuilds
 * the static layer only when dirty is set, but draws animating cells and the timer on every frame.
 * Grid state is kept in parallel row-major arrays plus a queue of animating cells; input is
 * blocked until that queue drains, and wins or losses are handled only after it does, so
 * setDifficulty must run before paint or update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Minesweeper game implementation.
 * Board of tiles that reveal on tap, with mines placed randomly.
 * Numbers show adjacent mine count. Colored flags mark likely mines.
 * Supports 4 difficulty levels and scrolling when board is larger than screen.
 */
public final class MinesweeperBoard extends BaseScreen {
	/**
	 * On-screen pixel pitch of one board cell; MINE_TILE_SIZE is the width of each frame in the
	 * bomb strip.
	 */
	private static final int TILE_SIZE = 22;
	private static final int MINE_TILE_SIZE = 21;
	/**
	 * cellState value for an idle cell that is drawn from the static layer; animation frame
	 * indexes stay far below it.
	 */
	private static final int STATE_REVEALED = 100;
	private static final int STATE_COVERED = 0;
	private static final int TILE_TYPE_EMPTY = 0;
	/**
	 * Frame count of the state strip and of the opening animation: update stops a type 1 cell once
	 * it reaches this value.
	 */
	private static final int MAX_CELL_STATES = 8;

	/**
	 * 0 while playing and 1 after a mine has been opened; no other value is assigned.
	 */
	private byte gameState;
	private boolean[][] mines;
	/**
	 * Per-cell kind: 0 covered, 1 opened with a count, 3 marked as a mine (counted against
	 * minesLeft), 2 the other mark, 4 a type 3 mark on a safe cell after a loss, 5 a mine shown
	 * after a loss.
	 */
	private byte[][] tileTypes;
	private int rows;
	private int columns;
	/**
	 * Shown mine counter: mineCount minus the cells marked as type 3, so it goes negative when
	 * there are more marks than mines.
	 */
	private int minesLeft;
	private int mineCount;
	/**
	 * Minimap image: one pixel per cell inside a border offsetX wide and offsetY tall.
	 */
	private Image backBuffer;
	private Graphics bufferGraphics;
	private Image horizEdge, vertEdge;
	private int vertEdgeHalfWidth, horizEdgeHeight;
	private Image textImage, tileImage;
	private Image stateImage;
	private int textHalfWidth, textWidth;
	private int stateFrameWidth, stateFrameHeight;
	private int stateOffsetX, stateOffsetY;
	private Image bombImage;
	private Image digitImage;
	private int digitWidth, digitHeight;
	private int digitX, digitY;
	private Image coloringImage;
	private long lastTickTime;
	private boolean timerStarted;
	/**
	 * Milliseconds carried toward the next whole second in seconds.
	 */
	private long elapsedMillis;
	private int seconds;
	private boolean revealPending = false;
	private boolean winChecked = false;
	/**
	 * Animation frame index per cell, or STATE_REVEALED once the cell is idle.
	 */
	private byte[][] cellState;
	private byte[][] neighborCounts;
	/**
	 * Queue of animating cells, each a Short packed as (row << 8) + col. Eight bits per coordinate
	 * covers the at most 20 rows and 30 columns set here.
	 */
	private Vector changedCells = new Vector();
	/**
	 * Starts at the cell count, drops for each opened cell and for each type 3 mark on a real
	 * mine, and rises when such a mark is removed. The game is won when it equals minesLeft.
	 */
	private int unrevealedCount;
	/**
	 * Number of whole cells shown in the board window; the window can be smaller than the board.
	 */
	private int viewCols;
	private int viewRows;
	private int boardX;
	private int boardY;
	private int viewPixelWidth;
	private int boardPixelHeight;
	private int cursorBase;
	private int cursorRow;
	private int cursorCol;
	/**
	 * Board cell shown at the window's top-left corner. cursorRow and cursorCol are absolute board
	 * cells, not window cells.
	 */
	private int scrollRow;
	private int scrollCol;
	private int offsetX;
	private int offsetY;
	private int difficulty;

	/**
	 * Frame indexes into the coloring strip, one per animation step: colorFrames for a type 3
	 * cell, flagFrames for type 2, and the descending coverFrames for a cell going back to type 0.
	 */
	public static final int[] colorFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final int[] flagFrames = new int[] { 7, 6, 5, 4, 9, 10, 11, 12 };
	private final int[] coverFrames = new int[] { 11, 10, 9, 4, 3, 2, 1, 0 };

	/**
	 * Loads images once and derives frame sizes from them. No board exists until setDifficulty
	 * runs.
	 */
	public MinesweeperBoard(SolitaireMenu menuRef, String title) {
		super(menuRef, title);
		this.state = 0;
		this.textImage = SolitaireMenu.loadImage("ms_text");
		this.textHalfWidth = this.textImage.getWidth() >> 1;
		this.textWidth = this.textImage.getWidth();
		this.tileImage = SolitaireMenu.loadImage("ms_tiles");
		this.stateImage = SolitaireMenu.loadImage("ms_rot");
		// The state strip holds MAX_CELL_STATES equal frames side by side. The offsets centre one
		// frame in a tile: a 14-pixel frame gets (22 - 14) >> 1 = 4.
		this.stateFrameWidth = this.stateImage.getWidth() / MAX_CELL_STATES;
		this.stateFrameHeight = this.stateImage.getHeight();
		this.stateOffsetX = ((TILE_SIZE - this.stateFrameWidth) >> 1);
		this.stateOffsetY = ((TILE_SIZE - this.stateFrameHeight) >> 1);
		this.bombImage = SolitaireMenu.loadImage("bomb");
		this.cursorBase = 0;
		this.digitImage = SolitaireMenu.loadImage("ms_num");
		// The digit strip holds eight frames, for neighbour counts 1 to 8.
		this.digitWidth = this.digitImage.getWidth() >> 3;
		this.digitHeight = this.digitImage.getHeight();
		this.digitX = ((TILE_SIZE - this.digitWidth) >> 1);
		this.digitY = ((TILE_SIZE - this.digitHeight) >> 1);
		this.horizEdge = SolitaireMenu.loadImage("horiz");
		// The edge images are two stacked or side-by-side halves; the halved sizes let paint pick
		// the top or bottom half and the left or right half.
		this.horizEdgeHeight = this.horizEdge.getHeight() >> 1;
		this.vertEdge = SolitaireMenu.loadImage("vert");
		this.vertEdgeHalfWidth = this.vertEdge.getWidth() >> 1;
		this.coloringImage = SolitaireMenu.loadImage("coloring");
	}

	/**
	 * The base screen handles the tap first. Otherwise a tap strictly inside the window maps to a
	 * board cell; with boardX 10, x 60 and scrollCol 3 it becomes column 3 + 50 / 22 = 5.
	 */
	public final boolean handlePointer(int x, int y) {
		if (super.handlePointer(x, y)) {
			return true;
		} else if (x > this.boardX && x < this.boardX + this.viewCols * TILE_SIZE && y > this.boardY && y < this.boardY + this.viewRows * TILE_SIZE) {
			x = this.scrollCol + (x - this.boardX) / TILE_SIZE;
			y = this.scrollRow + (y - this.boardY) / TILE_SIZE;
			// A second tap on the cursor cell is replayed as a KEY_NUM5 press through the menu, so
			// it takes the keypad path; a first tap only moves the cursor.
			if (x == this.cursorCol && y == this.cursorRow) {
				super.menu.keyPressed(Canvas.KEY_NUM5);
				return true;
			} else {
				this.cursorCol = x;
				this.cursorRow = y;
				this.updateCursor();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Drops images and grid arrays so they can be collected; paint and update read them, so the
	 * screen is not usable afterwards.
	 */
	public final void release() {
		this.textImage = null;
		this.tileImage = null;
		this.stateImage = null;
		this.bombImage = null;
		this.digitImage = null;
		this.horizEdge = null;
		this.vertEdge = null;
		this.coloringImage = null;
		this.mines = null;
		this.tileTypes = null;
		this.cellState = null;
		this.neighborCounts = null;
		System.gc();
	}

	/**
	 * Resets the tick base so that time passed before this call is not counted, then places the
	 * cursor.
	 */
	public final void start() {
		this.lastTickTime = System.currentTimeMillis();
		this.updateCursor();
	}

	/**
	 * Levels 0 to 2 use fixed rows, columns and mines. Level 3 picks all three at random, and
	 * newGame picks its mine count again.
	 */
	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
		switch(difficulty) {
		case 0:
			this.setupBoard(10, 10, 12);
			break;
		case 1:
			this.setupBoard(16, 16, 40);
			break;
		case 2:
			this.setupBoard(16, 30, 99);
			break;
		case 3:
			this.setupBoard(MM.randomInt(9, 20), MM.randomInt(9, 30), MM.randomInt(10, 100));
		}

	}

	/**
	 * Stores the size, draws the minimap frame once, allocates the grid arrays, then fits the
	 * board window into the layout below the minimap.
	 */
	private void setupBoard(int rows, int columns, int mines) {
		this.rows = rows;
		this.columns = columns;
		this.minesLeft = mines;
		this.mineCount = mines;
		Image corner = SolitaireMenu.loadImage("fr_corn");
		Image top = SolitaireMenu.loadImage("fr_top");
		Image side = SolitaireMenu.loadImage("fr_side");
		// The frame is half the corner image thick, and the corner image holds all four corners in
		// quadrants. The clipped draws below anchor it at each buffer corner (20 top-left, 24
		// top-right, 36 bottom-left, 40 bottom-right) so each corner shows its matching quadrant.
		int frameW = corner.getWidth() >> 1;
		int frameH = corner.getHeight() >> 1;
		this.offsetX = frameW;
		this.offsetY = frameH;
		// The minimap is one pixel per cell plus a border on each side: 16 columns with an 8-pixel
		// corner image gives 16 + 4 + 4 = 24 pixels.
		int bufW = this.columns + this.offsetX + this.offsetX;
		int bufH = this.rows + this.offsetY + this.offsetY;
		this.backBuffer = Image.createImage(bufW, bufH);
		this.bufferGraphics = this.backBuffer.getGraphics();
		this.bufferGraphics.setColor(7804160);
		this.bufferGraphics.fillRect(this.offsetX, this.offsetY, this.columns, this.rows);
		int topW = top.getWidth(), topH = top.getHeight();

		int s;
		// Tiles the top strip along the top and bottom edges, then one right-anchored copy closes
		// the gap before the right corner.
		for(s = this.offsetX; s < bufW - this.offsetX - this.offsetX; s += topW) {
			this.bufferGraphics.drawImage(top, s, 0, 20);
			this.bufferGraphics.drawImage(top, s, bufH - topH, 20);
		}

		s = bufW - this.offsetX;
		this.bufferGraphics.drawImage(top, s, 0, 24);
		this.bufferGraphics.drawImage(top, s, bufH - topH, 24);
		int sideH = side.getHeight();
		topW = side.getWidth();

		// topH is reused as the loop variable for the side strips, and topW now holds the side
		// strip width.
		for(topH = this.offsetY; topH < bufH - this.offsetY - this.offsetY; topH += sideH) {
			this.bufferGraphics.drawImage(side, 0, topH, 20);
			this.bufferGraphics.drawImage(side, bufW - topW, topH, 20);
		}

		sideH = bufH - this.offsetY;
		this.bufferGraphics.drawImage(side, 0, sideH, 36);
		this.bufferGraphics.drawImage(side, bufW - topW, sideH, 36);
		this.bufferGraphics.setClip(0, 0, frameW, frameH);
		this.bufferGraphics.drawImage(corner, 0, 0, 20);
		this.bufferGraphics.setClip(0, bufH - frameH, frameW, frameH);
		this.bufferGraphics.drawImage(corner, 0, bufH, 36);
		this.bufferGraphics.setClip(bufW - frameW, 0, frameW, frameH);
		this.bufferGraphics.drawImage(corner, bufW, 0, 24);
		this.bufferGraphics.setClip(bufW - frameW, bufH - frameH, frameW, frameH);
		this.bufferGraphics.drawImage(corner, bufW, bufH, 40);
		this.bufferGraphics.setClip(0, 0, bufW, bufH);
		System.gc();
		this.unrevealedCount = rows * columns;
		this.mines = new boolean[rows][columns];
		this.tileTypes = new byte[rows][columns];
		this.cellState = new byte[rows][columns];
		this.neighborCounts = new byte[rows][columns];
		// layout holds x, y, width and height, as used below.
		this.viewCols = SolitaireMenu.layout[2] / TILE_SIZE;
		// height left for the board below the minimap frame
		int availHeight = SolitaireMenu.layout[3] - this.offsetY - this.offsetY - rows;
		this.viewRows = availHeight / TILE_SIZE;
		// A board wider than the screen gives up two columns so that half-visible neighbour
		// columns and edge shading fit in the 11-pixel margins. With width 240 there are 10
		// columns; a 16-column board keeps 8 (176 px) and is centred at layout[0] + 32.
		if(this.viewCols >= columns) {
			this.viewCols = columns;
		} else {
			this.viewCols -= 2;
		}

		this.viewPixelWidth = this.viewCols * TILE_SIZE;
		this.boardX = SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] - this.viewPixelWidth >> 1);
		// Vertically only one row is given up when the board does not fit.
		if(this.viewRows >= rows) {
			this.viewRows = rows;
		} else {
			--this.viewRows;
		}

		this.boardPixelHeight = this.viewRows * TILE_SIZE;
		// The window starts below the minimap and its frame, centred in the height left over.
		this.boardY = SolitaireMenu.layout[1] + this.offsetY + this.offsetY + rows + (availHeight - this.boardPixelHeight >> 1);
		this.newGame(0);
	}

	/**
	 * When dirty, rebuilds the overlay with the title, counter, idle tiles, edge shading and
	 * minimap. Every frame it then draws the overlay, the animating cells, the timer and the
	 * cursor.
	 */
	public final void paint(Graphics g) {
		Graphics layerGfx;
		if(dirty) {
			dirty = false;
			layerGfx = SolitaireMenu.overlayImage.getGraphics();
			layerGfx.drawImage(SolitaireMenu.backBuffer, 0, 0, 20);
			SolitaireMenu.font.drawText(layerGfx, super.title, DisplayInfo.screenWidth >> 1, 0, 17);
			if(BitmapFont.useDefaultFont) {
				layerGfx.setColor(0);
				// With the default font, draws filled and outlined boxes behind both counters
				// instead of the text image.
				layerGfx.fillRect(SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6 - this.textHalfWidth, SolitaireMenu.layout[1] - 8, this.textWidth, SolitaireMenu.font.getHeight() + 2);
				layerGfx.fillRect(SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - (SolitaireMenu.layout[2] >> 2) + 6 - this.textHalfWidth, SolitaireMenu.layout[1] - 8, this.textWidth, SolitaireMenu.font.getHeight() + 2);
				layerGfx.setColor(15245902);
				layerGfx.drawRect(SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6 - this.textHalfWidth, SolitaireMenu.layout[1] - 8, this.textWidth, SolitaireMenu.font.getHeight() + 2);
				layerGfx.drawRect(SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - (SolitaireMenu.layout[2] >> 2) + 6 - this.textHalfWidth, SolitaireMenu.layout[1] - 8, this.textWidth, SolitaireMenu.font.getHeight() + 2);
				SolitaireMenu.font.drawText(layerGfx, "" + this.minesLeft, SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6, SolitaireMenu.layout[1] - 6, 17);
			} else {
				layerGfx.drawImage(this.textImage, SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6, SolitaireMenu.layout[1], 17);
				layerGfx.drawImage(this.textImage, SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - (SolitaireMenu.layout[2] >> 2) + 6, SolitaireMenu.layout[1], 17);
				SolitaireMenu.font.drawText(layerGfx, "" + this.minesLeft, SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6, SolitaireMenu.layout[1] + 2, 17);
			}

			// Where more board lies beyond an edge, the drawn range grows by one cell there so a
			// half tile shows in the margin.
			int startRow = 0;
			int startCol = 0;
			int endRow = this.viewRows;
			int endCol = this.viewCols;
			boolean topVisible  = false;
			boolean leftVisible = false;
			boolean bottomVisible = false;
			boolean rightVisible = false;
			int startX = this.boardX;
			int startY = this.boardY;
			if(this.scrollRow > 0) {
				topVisible = true;
				startY -= TILE_SIZE;
				startRow = -1;
			}

			if(this.scrollCol > 0) {
				leftVisible = true;
				startX -= TILE_SIZE;
				startCol = -1;
			}

			if(this.scrollRow + this.viewRows < this.rows) {
				bottomVisible = true;
				++endRow;
			}

			if(this.scrollCol + this.viewCols < this.columns) {
				rightVisible = true;
				++endCol;
			}

			// Clips to the window plus an 11-pixel margin on each side, so neighbour tiles show
			// only half.
			layerGfx.setClip(this.boardX - 11, this.boardY - 11, this.viewPixelWidth + 22, this.boardPixelHeight + 22);
			int screenY = startY;

			for(int row = startRow; row < endRow; screenY += TILE_SIZE) {
				int screenX = startX;

				for(int col = startCol; col < endCol; screenX += TILE_SIZE) {
					// Skips the four diagonal corner cells of the enlarged range and draws only
					// idle cells; animating cells are drawn each frame by paintTiles.
					if((!topVisible || !leftVisible || row != startRow || col != startCol) && (!topVisible || !rightVisible || row != startRow || col != endCol - 1) && (!bottomVisible || !leftVisible || row != endRow - 1 || col != startCol) && (!bottomVisible || !rightVisible || row != endRow - 1 || col != endCol - 1) && this.cellState[row + this.scrollRow][col + this.scrollCol] == STATE_REVEALED) {
						byte digit = -1;
						if(this.tileTypes[row + this.scrollRow][col + this.scrollCol] == 1) {
							digit = this.neighborCounts[row + this.scrollRow][col + this.scrollCol];
						}

						if(this.tileTypes[row + this.scrollRow][col + this.scrollCol] == 5) {
							layerGfx.clipRect(screenX, screenY, MINE_TILE_SIZE, MINE_TILE_SIZE);
							// 126 = 6 * MINE_TILE_SIZE selects bomb frame 6. That is the last
							// frame a type 5 cell shows, because update stops it at 7.
							layerGfx.drawImage(this.bombImage, screenX - 126, screenY, 20);
						} else {
							layerGfx.clipRect(screenX, screenY, TILE_SIZE, TILE_SIZE);
							// The tile type selects a 22-pixel frame of the tile strip, so
							// covered, opened and marked cells use successive frames.
							layerGfx.drawImage(this.tileImage, screenX - this.tileTypes[row + this.scrollRow][col + this.scrollCol] * TILE_SIZE, screenY, 20);
							if(digit > 0) {
								layerGfx.clipRect(screenX + this.digitX, screenY + this.digitY, this.digitWidth, this.digitHeight);
								// A count of n selects digit frame n - 1; a count of 0 draws no
								// digit.
								layerGfx.drawImage(this.digitImage, screenX + this.digitX - this.digitWidth * (digit - 1), screenY + this.digitY, 20);
							}
						}

						layerGfx.setClip(this.boardX - 11, this.boardY - 11, this.viewPixelWidth + 22, this.boardPixelHeight + 22);
					}

					++col;
				}

				++row;
			}

			layerGfx.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
			// The top margin shows the upper half of horizEdge. The bottom margin shifts the image
			// up by half its height so the lower half shows, and vertEdge is handled the same way
			// left and right.
			if(topVisible) {
				layerGfx.setClip(this.boardX, this.boardY - 11, this.viewPixelWidth, this.horizEdgeHeight);
				layerGfx.drawImage(this.horizEdge, DisplayInfo.screenWidth >> 1, this.boardY - 11, 17);
			}

			if(bottomVisible) {
				layerGfx.setClip(this.boardX, this.boardY + this.boardPixelHeight + 11 - this.horizEdgeHeight, this.viewPixelWidth, this.horizEdgeHeight);
				layerGfx.drawImage(this.horizEdge, DisplayInfo.screenWidth >> 1, this.boardY + this.boardPixelHeight + 11 - this.horizEdgeHeight - this.horizEdgeHeight, 17);
			}

			if(leftVisible) {
				layerGfx.setClip(this.boardX - 11, this.boardY, this.vertEdgeHalfWidth, this.boardPixelHeight);
				layerGfx.drawImage(this.vertEdge, this.boardX - 11, this.boardY, 20);
			}

			if(rightVisible) {
				layerGfx.setClip(this.boardX + this.viewPixelWidth + 11 - this.vertEdgeHalfWidth, this.boardY, this.vertEdgeHalfWidth, this.boardPixelHeight);
				layerGfx.drawImage(this.vertEdge, this.boardX + this.viewPixelWidth + 11 - this.vertEdgeHalfWidth - this.vertEdgeHalfWidth, this.boardY, 20);
			}

			layerGfx.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
			// The minimap is cleared and redrawn in full on each dirty paint, so its pixels always
			// match tileTypes.
			this.bufferGraphics.setColor(7804160);
			this.bufferGraphics.fillRect(this.offsetX, this.offsetY, this.columns, this.rows);
			// minimap: one pixel per cell, black for mines, red for flags
			for(int row = 0; row < this.rows; ++row) {
				for(int col = 0; col < this.columns; ++col) {
					int color;
					// Only covered type 0 cells are left as background; opened cells, marks and
					// loss markers other than mines all get the second colour.
					if(this.tileTypes[row][col] == 5) {
						color = 0;
					} else {
						if(this.tileTypes[row][col] == 0) {
							continue;
						}

						color = 13920768;
					}

					this.bufferGraphics.setColor(color);
					this.bufferGraphics.drawLine(col + this.offsetX, row + this.offsetY, col + this.offsetX, row + this.offsetY);
				}
			}

			// The viewport rectangle is drawn only when the board can scroll.
			if(this.viewRows < this.rows || this.viewCols < this.columns) {
				this.bufferGraphics.setColor(0);
				this.bufferGraphics.drawRect(this.offsetX + this.scrollCol, this.offsetY + this.scrollRow, this.viewCols, this.viewRows);
			}

			layerGfx.drawImage(this.backBuffer, DisplayInfo.screenWidth >> 1, SolitaireMenu.layout[1], 17);
		}

		g.drawImage(SolitaireMenu.overlayImage, 0, 0, 20);
		this.paintTiles(g);
		if(BitmapFont.useDefaultFont) {
			g.setClip(0, 0, DisplayInfo.screenWidth, DisplayInfo.screenHeight);
			SolitaireMenu.font.drawText(g, "" + this.seconds, SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - (SolitaireMenu.layout[2] >> 2) + 6, SolitaireMenu.layout[1] - 6, 17);
		} else {
			SolitaireMenu.font.drawText(g, "" + this.seconds, SolitaireMenu.layout[0] + SolitaireMenu.layout[2] - (SolitaireMenu.layout[2] >> 2) + 6, SolitaireMenu.layout[1] + 2, 17);
		}

		SolitaireMenu.drawCursor(g);
		// Registers hit region 10 over the left counter box.
		DisplayInfo.setHitRegion(10, SolitaireMenu.layout[0] + (SolitaireMenu.layout[2] >> 2) - 6 - this.textHalfWidth, SolitaireMenu.layout[1], this.textHalfWidth << 1, this.textImage.getHeight());
	}

	/**
	 * Draws the current animation frame of each queued cell over the static layer. clipRect only
	 * narrows the clip, so it is reset after each cell; type 4 cells are never queued and are not
	 * handled here.
	 */
	private void paintTiles(Graphics g) {
		g.setClip(this.boardX - 11, this.boardY - 11, this.viewPixelWidth + 22, this.boardPixelHeight + 22);
		short packed;
		for(int i = this.changedCells.size() - 1; i >= 0; --i) {
			// cells are packed as (row << 8) + col
			int col = (packed = (Short)this.changedCells.elementAt(i)) & 255;
			int row = packed >> 8;
			if(this.cellState[row][col] >= 0) {
				int screenX = this.boardX + (col - this.scrollCol) * TILE_SIZE;
				int screenY = this.boardY + (row - this.scrollRow) * TILE_SIZE;
				switch(this.tileTypes[row][col]) {
				case 0:
					g.clipRect(screenX, screenY, TILE_SIZE, TILE_SIZE);
					// Type 0 cells in the queue are cells whose mark was just removed; coverFrames
					// plays the mark frames in reverse.
					g.drawImage(this.coloringImage, screenX - this.coverFrames[this.cellState[row][col]] * TILE_SIZE, screenY, 20);
					break;
				case 1:
					screenX += this.stateOffsetX;
					screenY += this.stateOffsetY;
					g.clipRect(screenX, screenY, this.stateFrameWidth, this.stateFrameHeight);
					// An opened cell draws only the small centred state frame; its tile and digit
					// appear from the static layer once idle.
					g.drawImage(this.stateImage, screenX - this.cellState[row][col] * this.stateFrameWidth, screenY, 20);
					break;
				case 2:
					g.clipRect(screenX, screenY, TILE_SIZE, TILE_SIZE);
					g.drawImage(this.coloringImage, screenX - flagFrames[this.cellState[row][col]] * TILE_SIZE, screenY, 20);
					break;
				case 3:
					g.clipRect(screenX, screenY, TILE_SIZE, TILE_SIZE);
					g.drawImage(this.coloringImage, screenX - colorFrames[this.cellState[row][col]] * TILE_SIZE, screenY, 20);
					break;
				case 5:
					g.clipRect(screenX, screenY, MINE_TILE_SIZE, MINE_TILE_SIZE);
					g.drawImage(this.bombImage, screenX - this.cellState[row][col] * MINE_TILE_SIZE, screenY, 20);
				}

				g.setClip(this.boardX - 11, this.boardY - 11, this.viewPixelWidth + 22, this.boardPixelHeight + 22);
			}
		}

	}

	/**
	 * Stops any playing sound so effects do not overlap, then plays the given id once.
	 */
	private void playEffect(int soundId, int loopCount) {
		SolitaireMenu.soundPlayer.stop();
		SolitaireMenu.soundPlayer.play(soundId, 1);
	}

	/**
	 * Runs once per tick: timer, animations, deferred win or loss handling, then the last key
	 * action.
	 */
	public final void update() {
		if(this.gameState == 0 && this.timerStarted) {
			long now = System.currentTimeMillis();
			this.elapsedMillis += now - this.lastTickTime;
			// At most one second is added per call, and the excess milliseconds carry over.
			if(this.elapsedMillis > 1000L) {
				++this.seconds;
				this.elapsedMillis -= 1000L;
			}
			this.lastTickTime = now;
		}

		// Iterates backwards so removeElementAt leaves unvisited indexes valid. A cell ends at 8
		// frames when opened, 7 for a mine, 8 for type 2, 9 for type 3 and 8 for type 0, then
		// becomes idle.
		for(int i = this.changedCells.size() - 1; i >= 0; --i) {
			short packed;
			int col = (packed = (Short)this.changedCells.elementAt(i)) & 255;
			int row = packed >> 8;
			this.cellState[row][col]++;
			if(this.tileTypes[row][col] == 1 && this.cellState[row][col] >= MAX_CELL_STATES || this.tileTypes[row][col] == 5 && this.cellState[row][col] >= 7 || this.tileTypes[row][col] == 2 && this.cellState[row][col] >= flagFrames.length || this.tileTypes[row][col] == 3 && this.cellState[row][col] >= colorFrames.length || this.tileTypes[row][col] == 0 && this.cellState[row][col] >= this.coverFrames.length) {
				this.cellState[row][col] = STATE_REVEALED;
				this.changedCells.removeElementAt(i);
			}
		}

		// revealPending stays true while cells animate. On the first call after the queue empties,
		// the static layer is rebuilt with the final tiles.
		if(this.changedCells.size() > 0) {
			this.revealPending = true;
		} else if(this.revealPending) {
			dirty = true;
			// Example: 10x10 with 12 mines; opening all 88 safe cells leaves 12 = 12. One correct
			// mark makes 11 = 11, but one wrong mark gives 12 against 11. The early return keeps
			// revealPending set, so the result is shown on the next call, after a repaint.
			if(this.unrevealedCount == this.minesLeft && !this.winChecked) {
				this.winChecked = true;
				return;
			}

			this.revealPending = false;
			if(this.winChecked) {
				boolean isNewRecord = false;
				// Only standard levels keep records: settings[8 + d] is the best time, where 0
				// means none, and settings[5 + d] counts wins. A first win stores its time but is
				// not reported as a new record.
				if(this.difficulty <= 2) {
					int prevBest = 0;
					if((prevBest = SolitaireMenu.settings[8 + this.difficulty]) == 0 || prevBest > this.seconds) {
						SolitaireMenu.settings[8 + this.difficulty] = this.seconds;
					}

					SolitaireMenu.settings[5 + this.difficulty]++;
					SolitaireMenu.saveSettings();
					if(prevBest != 0 && prevBest > this.seconds) {
						isNewRecord = true;
					}
				}

				String winKey = "WIN_MSG";
				if(isNewRecord) {
					winKey = "WIN_MSG_MS";
				}

				this.playEffect(13, 1);
				super.menu.showMenu(8, null, SolitaireMenu.font.wrapText(SolitaireMenu.localize(winKey), SolitaireMenu.layout[2]), new String[] { SolitaireMenu.localize("OK") });
			}

			// The loss sound plays only after every mine has finished animating.
			if(this.gameState == 1) {
				this.playEffect(11, 1);
			}
		}

		// lastKey is cleared at the end, so each press acts only once.
		switch(super.menu.mapKeyToAction(SolitaireMenu.lastKey)) {
		case 0:
		case 6:
			// Marks cycle 0 to 3 to 2 to 0. Only type 3 changes minesLeft, and unrevealedCount
			// moves with it only on real mines, so correct marks keep the win test balanced.
			// Opened cells ignore this key.
			if(this.gameState != 1 && !this.revealPending) {
				if(this.tileTypes[this.cursorRow][this.cursorCol] == 0 || this.tileTypes[this.cursorRow][this.cursorCol] == 2 || this.tileTypes[this.cursorRow][this.cursorCol] == 3) {
					this.playEffect(2, 1);
				}

				switch(this.tileTypes[this.cursorRow][this.cursorCol]) {
				case 0:
					this.tileTypes[this.cursorRow][this.cursorCol] = 3;
					this.cellState[this.cursorRow][this.cursorCol] = STATE_COVERED;
					this.changedCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
					dirty = true;
					--this.minesLeft;
					if(this.mines[this.cursorRow][this.cursorCol]) {
						--this.unrevealedCount;
					}
					break;
				case 2:
					this.tileTypes[this.cursorRow][this.cursorCol] = 0;
					this.cellState[this.cursorRow][this.cursorCol] = STATE_COVERED;
					this.changedCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
					dirty = true;
					break;
				case 3:
					this.tileTypes[this.cursorRow][this.cursorCol] = 2;
					this.cellState[this.cursorRow][this.cursorCol] = STATE_COVERED;
					this.changedCells.addElement(new Short((short)((this.cursorRow << 8) + this.cursorCol)));
					dirty = true;
					++this.minesLeft;
					if(this.mines[this.cursorRow][this.cursorCol]) {
						++this.unrevealedCount;
					}
				}
			}
			break;
		case 2:
			// Moves the cursor one tile. If that would leave the window, the board scrolls and the
			// cursor pixel stays put; at the board edge nothing happens.
			int nextY;
			if((nextY = SolitaireMenu.cursorY - TILE_SIZE) < this.boardY) {
				if(this.scrollRow > 0) {
					--this.scrollRow;
					--this.cursorRow;
					dirty = true;
				}
			} else {
				SolitaireMenu.cursorY = nextY;
				--this.cursorRow;
			}
			break;
		case 3:
			if((nextY = SolitaireMenu.cursorY + TILE_SIZE) > this.boardY + this.boardPixelHeight) {
				if(this.scrollRow + this.viewRows < this.rows) {
					++this.scrollRow;
					++this.cursorRow;
					dirty = true;
				}
			} else {
				SolitaireMenu.cursorY = nextY;
				++this.cursorRow;
			}
			break;
		case 4:
			int nextX;
			if((nextX = SolitaireMenu.cursorX - TILE_SIZE) < this.boardX) {
				if(this.scrollCol > 0) {
					--this.scrollCol;
					--this.cursorCol;
					dirty = true;
				}
			} else {
				SolitaireMenu.cursorX = nextX;
				--this.cursorCol;
			}
			break;
		case 5:
			if((nextX = SolitaireMenu.cursorX + TILE_SIZE) > this.boardX + this.viewPixelWidth) {
				if(this.scrollCol + this.viewCols < this.columns) {
					++this.scrollCol;
					++this.cursorCol;
					dirty = true;
				}
			} else {
				SolitaireMenu.cursorX = nextX;
				++this.cursorCol;
			}
			break;
		case 7:
		case 8:
		case 9:
		case 11:
		default:
			break;
		case 10:
			// The first open starts the timer. Only covered or type 2 cells can be opened; type 3
			// marks protect a cell.
			if(this.gameState != 1 && !this.revealPending) {
				if(!this.timerStarted) {
					this.timerStarted = true;
					this.lastTickTime = System.currentTimeMillis();
				}

				if(this.tileTypes[this.cursorRow][this.cursorCol] == 0 || this.tileTypes[this.cursorRow][this.cursorCol] == 2) {
					if(this.mines[this.cursorRow][this.cursorCol]) {
						this.playEffect(4, 1);
						this.gameState = 1;

						// On a loss, every mine is queued for the bomb animation and each type 3
						// mark on a safe cell becomes type 4; other cells are unchanged.
						for(int row = 0; row < this.rows; ++row) {
							for(int col = 0; col < this.columns; ++col) {
								if(this.mines[row][col]) {
									this.tileTypes[row][col] = 5;
									this.cellState[row][col] = STATE_COVERED;
									this.changedCells.addElement(new Short((short)((row << 8) + col)));
								} else if(this.tileTypes[row][col] == 3) {
									this.tileTypes[row][col] = 4;
								}
							}
						}
					} else {
						// A type 2 cell is reset to covered first, because revealCell opens only
						// type 0 cells.
						this.tileTypes[this.cursorRow][this.cursorCol] = TILE_TYPE_EMPTY;
						this.revealCell(this.cursorRow, this.cursorCol, (byte)0);
						// Only cells in view are queued, so one entry means a single cell opened
						// and more means a cascade.
						if(this.changedCells.size() == 1) {
							this.playEffect(3, 1);
						} else {
							this.playEffect(5, 1);
						}
					}

					dirty = true;
				}
			}
			break;
		case 12:
		case 13:
			if(!this.revealPending) {
				super.menu.showMainMenu();
			}
		}

		SolitaireMenu.lastKey = 999999;
	}

	public final void onHide() {
	}

	/**
	 * A nonzero keepMines keeps the current mine layout and restarts the same board.
	 */
	public final void newGame(int keepMines) {
		this.bufferGraphics.setColor(7804160);
		this.bufferGraphics.fillRect(this.offsetX, this.offsetY, this.columns, this.rows);

		int row;
		for(row = 0; row < this.rows; ++row) {
			for(int col = 0; col < this.columns; ++col) {
				this.tileTypes[row][col] = TILE_TYPE_EMPTY;
				this.cellState[row][col] = STATE_REVEALED;
				this.neighborCounts[row][col] = 0;
			}
		}

		if(keepMines == 0) {
			if(this.difficulty == 3) {
				// Capping at rows * columns - 1 lets the placement loop finish; a 9x9 custom board
				// allows at most 80 mines.
				this.mineCount = MM.randomInt(10, Math.min(100, this.rows * this.columns - 1));
			}

			for(row = 0; row < this.rows; ++row) {
				for(int col = 0; col < this.columns; ++col) {
					this.mines[row][col] = false;
				}
			}

			row = 0;

			// Picks random cells until mineCount distinct ones hold a mine, retrying any cell
			// already taken.
			while(row < this.mineCount) {
				int col = MM.randomInt(0, this.columns - 1);
				int mineRow = MM.randomInt(0, this.rows - 1);
				if(!this.mines[mineRow][col]) {
					this.mines[mineRow][col] = true;
					++row;
				}
			}
		}

		this.cursorRow = 0;
		this.cursorCol = 0;
		this.scrollRow = 0;
		this.scrollCol = 0;
		this.updateCursor();
		this.seconds = 0;
		this.elapsedMillis = 0L;
		this.minesLeft = this.mineCount;
		this.unrevealedCount = this.rows * this.columns;
		this.gameState = 0;
		dirty = true;
		this.winChecked = false;
		// Standard levels bump their per-level setting 2 + difficulty on each new game.
		if(this.difficulty < 3) {
			SolitaireMenu.incrementSetting(2 + this.difficulty);
		}

		this.timerStarted = false;
	}

	/**
	 * Recursive flood fill. It stops at out-of-range cells and at any cell that is not type 0, so
	 * opened and marked cells end the spread. Depth can reach the cell count, at most 600 here.
	 */
	private void revealCell(int row, int col, byte startFrame) {
		if(row >= 0 && row < this.rows && col >= 0 && col < this.columns && this.tileTypes[row][col] == 0) {
			byte found = 0;
			if(row > 0 && col > 0 && this.mines[row - 1][col - 1]) {
				found = 1;
			}

			if(row > 0 && this.mines[row - 1][col]) {
				++found;
			}

			if(row > 0 && col < this.columns - 1 && this.mines[row - 1][col + 1]) {
				++found;
			}

			if(col > 0 && this.mines[row][col - 1]) {
				++found;
			}

			if(col < this.columns - 1 && this.mines[row][col + 1]) {
				++found;
			}

			if(row < this.rows - 1 && col > 0 && this.mines[row + 1][col - 1]) {
				++found;
			}

			if(row < this.rows - 1 && this.mines[row + 1][col]) {
				++found;
			}

			if(row < this.rows - 1 && col < this.columns - 1 && this.mines[row + 1][col + 1]) {
				++found;
			}

			this.tileTypes[row][col] = 1;
			this.neighborCounts[row][col] = found;
			// Only cells in view are queued to animate. The others keep STATE_REVEALED and appear
			// opened as soon as they are scrolled in.
			if(row >= this.scrollRow && row < this.scrollRow + this.viewRows && col >= this.scrollCol && col < this.scrollCol + this.viewCols) {
				this.cellState[row][col] = startFrame;
				this.changedCells.addElement(new Short((short)((row << 8) + col)));
			}

			--this.unrevealedCount;
			if(found == 0) {
				this.revealCell(row - 1, col - 1, startFrame);
				this.revealCell(row - 1, col, startFrame);
				this.revealCell(row - 1, col + 1, startFrame);
				this.revealCell(row, col - 1, startFrame);
				this.revealCell(row, col + 1, startFrame);
				this.revealCell(row + 1, col - 1, startFrame);
				this.revealCell(row + 1, col, startFrame);
				this.revealCell(row + 1, col + 1, startFrame);
			}

		}
	}

	/**
	 * Places the menu cursor at the centre of the cursor cell, relative to the current scroll.
	 */
	private void updateCursor() {
		SolitaireMenu.setCursor(this.boardX + (this.cursorCol - this.scrollCol) * TILE_SIZE + (TILE_SIZE >> 1), this.boardY + (this.cursorRow - this.scrollRow) * TILE_SIZE + (TILE_SIZE >> 1));
	}

	/**
	 * Drops the time since the last tick, so a pause is not added to the timer.
	 */
	public final void resetTimer() {
		this.lastTickTime = System.currentTimeMillis();
	}
}
