/*
 * Runs the puzzle screen of a MIDP game on a Nokia full-screen canvas. run() is queued through
 * callSerially and queues itself again each frame, advancing either the menus in VoyageCanvas or
 * the play state. paint() copies an offscreen image of the board and redraws into that image only
 * the cells flagged in dirtyCells. Puzzles come from the packed /pz resource and are decoded by
 * loadPuzzle into shared static grids for three modes: box-constrained digits (mode 0), sum clues
 * (mode 1) and picture cells with run-length clues (mode 2). Each frame, key bit masks drive
 * cursor moves and edits, which are kept for undo and redo; checkBoard then marks conflicts and
 * detects a finished board, while a constraint solver builds reference solutions, eases puzzles
 * and drives a step-by-step solve display. Timers, statistics and saved boards live in modeData
 * and savedBoards, and interface text comes from a per-locale string resource.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static, so the one instance the constructor makes serves only as the visible
 * canvas and the Runnable of the frame loop; every other method works on the shared fields below.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    static MIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set when play is paused or hidden; the next key press restarts VoyageCanvas.currentMusic and
     * clears the flag.
     */
    public static boolean resumeMusicOnKey = false;
    static int canvasWidth;
    static int canvasHeight;
    static int halfCanvasWidth;
    static int centerY;
    static int halfScreenWidth;
    static int halfScreenHeight;
    /**
     * True while the solver fills the board step by step in place of player input; run() then
     * advances solveState once per frame and shows each placed digit with a highlight.
     */
    public static boolean solveMode;
    /**
     * Daily-puzzle points worked out in finishLevel, only for the first finish on level 6; other
     * finishes set them to zero.
     */
    static int totalPoints;
    static int timePoints;
    static int accuracyPoints;
    static int noHintBonus;
    /**
     * Wrong entries in the current game: a committed digit that differs from referenceValues, or
     * in mode 2 a fill on a cell outside the picture. finishLevel turns the count into scoreValue.
     */
    static int mistakeCount;
    /**
     * Number of non-given cells, counted in startGame after loading; finishLevel shares the
     * 100-point score among them.
     */
    static int emptyCellCount;
    /**
     * One-shot request from checkEntries: the next checkBoard allows only the reference digit in
     * each non-given cell, so wrong entries show as conflicts, and then clears the flag.
     */
    private static boolean checkRequested;
    /**
     * Set by findMinCandidates whenever it meets an empty cell; solveStep clears it first and
     * returns 3 if it is still false afterwards.
     */
    static boolean emptyCellFound = false;
    /**
     * Cell and digit found by the last solveStep that returned 2; the caller writes hintDigit into
     * cellValues[hintRow][hintCol].
     */
    static int hintRow;
    static int hintCol;
    static int hintDigit;
    /**
     * Cell with the fewest candidates found by the last findMinCandidates call; hintMinCell and
     * backtrackSolve read it.
     */
    static int minRow;
    static int minCol;
    /**
     * Index of the last digit that countNewCandidates found to be unique to a cell; deduceCell
     * returns it plus 16.
     */
    static int lastCandidate;
    /**
     * Solve-mode progress: the codes 0 to 3 from solveStep, plus 4 from backtrackSolve when the
     * unique solution is already in cellValues (cells are then highlighted one by one) and 5 when
     * a second solution turned up.
     */
    static int solveState = 0;
    /**
     * Shared scratch of nine flags. The union counts leave their digits here for the clear
     * methods, deduceCell gathers the digits of a line here, and markBits stores positions here,
     * so any solver call may overwrite what a previous one left.
     */
    static boolean[] selectedFlags = new boolean[9];
    /**
     * Per digit, the bit positions within one line where the digit is still a candidate, built by
     * buildRowMask; a digit already placed in that line gets -1.
     */
    static short[] digitPositionMasks = new short[9];
    /**
     * candidates[x][y][d] stays true while digit d+1 may still go in cell (x, y). The solver
     * narrows it in place, and backtrackSolve swaps the whole array for snapshots and copies.
     */
    static boolean[][][] candidates;
    static boolean[][][] candidateSnapshot;
    /**
     * Candidate counts stored by findMinCandidates when it counts without recalculating.
     */
    static int[][] cellCandidateCounts;
    /**
     * The solution that entries are checked against: copied from the decoded answers in mode 1 and
     * built by trySolve in mode 0.
     */
    static int[][] referenceValues;
    /**
     * What each cell holds, indexed [x][y]. In modes 0 and 1 it is a digit 1 to 9 or 0 for empty,
     * and mode 1 clue cells hold 10 plus their packed sums; in mode 2 it is an RGB fill colour, 0
     * meaning empty.
     */
    static int[][] cellValues;
    /**
     * Clue values the player may not change; in mode 2 it holds the 1 or 0 picture bit of each
     * cell.
     */
    static int[][] givenValues;
    /**
     * Per cell: note bits (bit d for digit d+1) in modes 0 and 1, bit 0 as a cross mark in mode 2,
     * and in solve mode a highlight counter that runs 1 to 5 and ends at -1.
     */
    static short[][] cellMarks;
    /**
     * allowedDigits[x][y][d] false means digit d+1 clashes with another cell; drawCell shows such
     * a value with the conflict frame. Mode 1 clue cells use slots 0, 2, 3 and 5 as status flags
     * for their sums.
     */
    static boolean[][][] allowedDigits;
    /**
     * Cells whose pixels in the offscreen image are stale; renderFrame redraws and clears them
     * each frame.
     */
    static boolean[][] dirtyCells;
    /**
     * savedBoards[x][y][level] holds one packed int per cell for each of seven levels, packed as
     * saveState describes.
     */
    static int[][][] savedBoards = new int[10][10][7];
    /**
     * Records of 39 ints saved through VoyageCanvas.save. Rows indexed by currentLevel use 0
     * variant, 1 difficulty, 2 saved game mode or -1 for no saved game, 3 and 4 seconds and
     * minutes, 5 flag bits, 6 puzzle index and 12 mistakes. Rows indexed by gameMode keep
     * statistics in 7 to 11, 13 and 16. Row 6 also keeps the daily puzzle id in 14 and the earned
     * points in 15.
     */
    static int[][] modeData = new int[7][39];
    /**
     * The /pz resource held as pages of 256 ints, four bytes per int with the lowest byte first;
     * readPackedValue turns a byte index into page, word and shift.
     */
    static int[][] packedData = null;
    static int packedLength = -1;
    /**
     * Number of puzzles in each of the 36 sets, indexed mode*12 + difficulty*4 + variant.
     */
    static int[] puzzleCounts = null;
    /**
     * Byte offset of each set within the packed data, with the end of the last set in the extra
     * slot 36.
     */
    static int[] setOffsets = null;
    /**
     * Set by checkBoard when the board is complete and correct; run() then calls finishLevel once
     * the entry flash has ended.
     */
    static boolean gameEnded = false;
    static boolean wasGameEnded = false;
    /**
     * Run-length clues of mode 2: rowRuns[y][i] is the length of the i-th run of picture cells in
     * row y and rowRunCounts[y] how many runs the row has; the column arrays are the same by
     * column, and the maxima size the clue headers.
     */
    static byte[][] colRuns;
    static byte[] colRunCounts;
    static byte[][] rowRuns;
    static byte[] rowRunCounts;
    static int maxRowRuns = 0;
    static int maxColRuns = 0;
    /**
     * Read cursors into the current puzzle: readBit uses the byte and bit index, readNibble the
     * nibble index and nibbleHigh. loadPuzzle points all of them at the start of the puzzle.
     */
    static int packedByteIndex = 0;
    static int packedBitIndex = 0;
    static int packedNibbleIndex = 0;
    static boolean nibbleHigh = false;
    static int cellWidth;
    static int cellHeight;
    static int gridCols;
    static int gridRows;
    static int boxWidth;
    static int boxHeight;
    static int boxesAcross;
    static int boxesDown;
    static int digitCount = 9;
    /**
     * Pixels between boxes: 1 in mode 0, 0 in the other modes.
     */
    static int cellGap;
    /**
     * Notes box size plus 2 pixels: cells at least this large draw notes inside the full box,
     * smaller cells fall back to tiny digits or dots.
     */
    private static int minCellWidth;
    private static int minCellHeight;
    /**
     * Indexes the modeData rows of the running game. Levels 3 and 4 have a time limit, level 5
     * starts from an empty board and can run the solver, and level 6 earns points in finishLevel.
     */
    static int currentLevel;
    static int gameMode = 0;
    static int difficulty = 2;
    static int variant = 0;
    static int puzzleIndex;
    static int gridX;
    static int gridY;
    static int gridWidth;
    static int gridHeight;
    static int noteSize;
    static int noteGap;
    static int noteOffsetX;
    static int noteOffsetY;
    /**
     * Cursor cell, wrapped at the grid edges by handleInput.
     */
    static int cursorX = 0;
    static int cursorY = 0;
    /**
     * Set once the puzzle is finished, timed out or the solver has stopped; run() then waits for
     * open messages to close before leaving the play screen.
     */
    private static boolean levelDone;
    static boolean moreGamesEnabled = false;
    static boolean showExitItem = false;
    static String buyUrl;
    static String customLabel;
    static boolean fullVersion;
    static boolean onlineEnabled = false;
    /**
     * How far keyPressed has matched its fixed key sequence; any mismatch resets it to 0.
     */
    private static int cheatIndex = 0;
    static boolean cheatUnlocked = false;
    /**
     * Time the current pause began, or 0 when not paused; resumeFromPause adds the length of the
     * pause to playStartTime.
     */
    private static long pauseStartTime;
    /**
     * Wall-clock start of play, pushed forward by every pause so that now minus this value is the
     * time actually played.
     */
    static long playStartTime;
    static boolean pausedFlag;
    static boolean restrictedMenu;
    static int backAction;
    static boolean undoAvailable;
    // the player's cell changes in the running game: {x, y, old value, old marks, new value, new marks}
    private static Vector moveHistory = new Vector();
    /**
     * Number of moveHistory entries before the undo point; entries from this index on form the
     * redo list.
     */
    private static int moveCount;
    public static boolean running = true;
    private static Random random;
    /**
     * The 858 bytes of /char_data.dat: sprite frame records of six bytes each, read by drawSprite,
     * plus layout values read at fixed offsets.
     */
    static byte[] charData;
    /**
     * Rectangle that drawSprite and clipTo keep drawing inside; paint and run reset it to the
     * whole canvas.
     */
    static int clipMinX;
    static int clipMaxX;
    static int clipMinY;
    static int clipMaxY;
    static int tickCount;
    /**
     * Bits of the keys held down now, set in keyPressed and cleared in keyReleased, using the bit
     * layout of keyToMask.
     */
    static int keyState;
    /**
     * The one mask checkKeyRepeat is timing; checking another mask restarts the timing for that
     * one.
     */
    static int keyRepeatMask = 0;
    private static long keyRepeatTime = 0L;
    /**
     * Key bit of the number key being held; log2 of it gives the digit.
     */
    private static int selectedMask;
    /**
     * -1 when no number key is being handled, otherwise the number of frames the current number
     * key has been held.
     */
    private static int digitHoldTicks;
    /**
     * Presses not yet consumed; isKeyPressed clears them so each press acts only once.
     */
    private static int keyPressedBits;
    /**
     * 0 on the very first frame, 3 to create the offscreen buffer and initialise, 1 for menus run
     * by VoyageCanvas, 2 for play.
     */
    static int screenState = 0;
    static long currentTime;
    static long lastFrameTime;
    private static Graphics currentGraphics;
    /**
     * Board image that drawFrame and drawCell render into and that paint copies to the screen.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Scroll offset taken off in cellX and cellY; startGame sets both to 0.
     */
    static int viewX;
    static int viewY;
    static int windowHeight;
    /**
     * Scrolling text drawn in place of the timer while it is not null.
     */
    static String tickerText;
    static int tickerX;
    static int tickerStep;
    private static boolean leftKeyHeld;
    private static boolean rightKeyHeld;
    private static boolean fireKeyHeld;
    /**
     * Set by any elimination that removes a candidate; solveStep repeats its passes while it is
     * set and skips later techniques in a pass once an earlier one has set it.
     */
    private static boolean solverChanged;
    static int elapsedSeconds;
    static int elapsedMinutes;
    /**
     * Elapsed time at the start of this session, so that statistics add only the seconds played
     * since startGame.
     */
    private static int startSecondsOffset;
    private static int startMinutesOffset;
    /**
     * Makes the timer colon blink: true during the first 500 ms of each second.
     */
    private static boolean colonVisible;
    /**
     * Edit restrictions read by handleInput and drawing; startGame sets 2, under which every edit
     * in handleInput is allowed.
     */
    static int inputMode;
    /**
     * -1 when idle, otherwise the frame 0 to 7 of the flash drawn over a just-entered cell.
     */
    private static int flashTimer;
    private static int flashX;
    private static int flashY;
    /**
     * Grid of tiny note digits that fits inside a small cell, and maxNotes, the most notes one
     * cell may hold; computeLayout sets them.
     */
    private static int noteCols;
    private static int noteRows;
    private static int maxNotes;
    private static int noteCellWidth;
    private static int noteCellHeight;
    /**
     * RGB pixels of the mode 2 picture, one per cell, row by row; fadeGrid blends the board
     * towards them at the end.
     */
    private static int[] pixelBuffer;
    /**
     * fadeStep counts fadeGrid calls; fadeDone becomes true once it passes 45, and fadeFinished
     * once the player has acknowledged the picture.
     */
    private static int fadeStep;
    private static boolean fadeDone;
    private static boolean fadeFinished;
    /**
     * Accuracy score from 0 to 100 worked out in finishLevel.
     */
    static int scoreValue;
    /**
     * Time limit of the timed levels 3 and 4, set in startGame.
     */
    private static int timeLimitMinutes;
    /**
     * Size of the mode 2 clue headers, set in drawNonogramGrid and added in cellX and cellY.
     */
    private static int rowHeaderWidth;
    private static int colHeaderHeight;
    /**
     * Descending accuracy limits; the grade in finishLevel is the index of the first limit that is
     * not above the score.
     */
    private static int[] scoreThresholds = {100, 95, 85, 60, 0};
    /**
     * Indexed by the stored daily variant; loadDailyPuzzle adds the entry to the points when the
     * previous daily puzzle was left unfinished.
     */
    private static int[] penaltyTable = {0, 5, 7, 10};
    /**
     * The loaded string file; babbleStream reads it and is reset to its start before each lookup.
     */
    static byte[] babbleData;
    /**
     * Selects the string file and the column of menuLabels, in the order of localeNames.
     */
    static byte localeIndex = 0;
    protected static DataInputStream babbleStream;
    /**
     * Suffixes of the string resource files; menuLabels columns follow the same order.
     */
    public static final String[] localeNames = {"en-US", "fr-FR", "cz-CZ", "de-DE", "es-ES"};
    /**
     * Texts returned for string ids 0 to 2 by lookupString.
     */
    static String[] aboutTexts = {"TM & \u00a9 2007 Sample Games, Inc.\nAll rights reserved.\n\nwww.samplegames.example\n\nhelp@samplegames.example",
            "Designer:\nAlex Carter\n\nProgrammers:\nBen Miller\nChris Young\n\nArtists:\nDana Hill\nAlex Carter\nEvan Ward\nFiona Lane\n\nProducer:\nGreg Stone\n\nProduct Manager:\nHana Cole\n\nPorting Manager:\nIan Reed\n\nQA Manager:\nJade Fox\n\nQuality Assurance:\nKim Shaw\nLeo Grant\nMia Brooks",
            "Version"};
    /**
     * Texts for string ids 3 and 4, one column per locale.
     */
    static final String[][] menuLabels = {{"ENGLISH", "FRAN\u00c7AIS", "\u010cE\u0160TINA", "DEUTSCH", "ESPA\u00d1OL"},
            {"SELECT", "S\u00c9LECT.", "VYBRAT", "AUSW.", "ELEGIR"}};

    /**
     * Makes this canvas current and queues run() on the event thread; the screen sizes and their
     * halves are cached in statics because all drawing code reads them there.
     */
    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        Display.getDisplay(GameCanvas.midlet).callSerially(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        halfCanvasWidth = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        halfScreenWidth = screenWidth >> 1;
        halfScreenHeight = screenHeight >> 1;
    }

    /**
     * Called when the canvas is hidden. During play it stops all sound, opens the pause menu and
     * calls the engine's handleConnectionLoss; in menus it stops the music and shows the paused
     * screen unless VoyageCanvas is in state 33.
     */
    protected final void hideNotify() {
        if (screenState == 2) {
            VoyageCanvas.currentMusic = -1;
            sudoku3In1.sound.stopAll();
            pauseGame();
            VoyageCanvas.engine.handleConnectionLoss();
            return;
        }
        if (screenState == 1) {
            sudoku3In1.sound.stopMusic();
            if (VoyageCanvas.screenState != 33) {
                VoyageCanvas.showPaused();
            }
        }
    }

    /**
     * Back on screen, the engine recovers, the play sound restarts if a message is open during an
     * unfinished game, and resetKeys drops all key bits, since release events may have been missed
     * while hidden and keys would otherwise stay down.
     */
    protected final void showNotify() {
        if (VoyageCanvas.engine != null) {
            VoyageCanvas.engine.recoverFromNetworkError();
        }
        if (screenState == 2 && VoyageCanvas.messageActive && !levelDone) {
            VoyageCanvas.playSound(0);
        }
        resetKeys();
    }

    /**
     * A null Graphics is ignored. The clip bounds are reset to the canvas because drawSprite culls
     * against them; during play a paused game paints the pause menu through VoyageCanvas instead
     * of the board.
     */
    public final void paint(Graphics graphics) {
        if (graphics != null) {
            currentGraphics = graphics;
            VoyageCanvas.screenGraphics = graphics;
            clipMinX = 0;
            clipMaxX = canvasWidth;
            clipMinY = 0;
            clipMaxY = canvasHeight;
            switch (screenState) {
                case 1:
                    VoyageCanvas.paint();
                    return;
                case 2:
                    if (pausedFlag) {
                        VoyageCanvas.paint();
                        return;
                    }
                    renderFrame();
                    if (VoyageCanvas.messageActive) {
                        VoyageCanvas.drawMessage();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the board image to the screen, draws the ticker or timer, the flash and cursor
     * directly on screen, then redraws dirty cells into the board image; those cells reach the
     * screen on the next frame's copy.
     */
    private void renderFrame() {
        drawBackdrop();
        VoyageCanvas.resetClip();
        if (tickerText != null) {
            drawTicker();
        } else if (currentLevel != 5) {
            drawTimer();
        }
        // While a flash runs its cell is marked dirty every frame so drawCell draws the next step;
        // after step 7 the timer goes back to -1.
        if (flashTimer > -1) {
            dirtyCells[flashX][flashY] = true;
            flashTimer++;
            if (flashTimer > 7) {
                flashTimer = -1;
            }
        }
        // No cursor once the game has ended, during solve mode, with inputMode 12 or while a
        // message is open.
        if (!gameEnded && !solveMode && inputMode != 12 && !VoyageCanvas.messageActive) {
            drawCursor();
        }
        // After the level ends, cells are still redrawn in mode 2 so the finishing fade stays
        // visible.
        if (!levelDone || gameMode == 2) {
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    if (dirtyCells[col][row]) {
                        drawCellAt(offscreenGraphics, col, row);
                        dirtyCells[col][row] = false;
                    }
                }
            }
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, so the board image covers the screen from the corner.
     */
    static void drawBackdrop() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * Shows wrong entries: checkRequested makes checkBoard allow only the reference digit in each
     * non-given cell, so any other value is drawn with the conflict frame. Clears flag bit 8 of
     * the level record and leaves the pause menu.
     */
    public static void checkEntries() {
        checkRequested = true;
        checkBoard();
        modeData[currentLevel][5] &= ~8;
        resumeFromPause();
    }

    /**
     * In mode 2 puts the cursor cell into its picture state: picture cells get the non-zero value
     * 1 as their fill, others a cross mark. In other modes copies the reference digit and starts
     * the flash. Clears flag bit 4 of the level record and leaves the pause menu.
     */
    public static void revealCell() {
        if (gameMode == 2) {
            if (givenValues[cursorX][cursorY] > 0) {
                cellValues[cursorX][cursorY] = 1;
                cellMarks[cursorX][cursorY] = 0;
            } else {
                cellValues[cursorX][cursorY] = 0;
                cellMarks[cursorX][cursorY] = 1;
            }
        } else {
            cellValues[cursorX][cursorY] = referenceValues[cursorX][cursorY];
            flashTimer = 0;
            flashX = cursorX;
            flashY = cursorY;
        }
        checkBoard();
        modeData[currentLevel][5] &= ~4;
        resumeFromPause();
    }

    /**
     * Draws copies of the text tickerStep apart from tickerX to the right edge; since run() moves
     * tickerX left by 6 each frame and adds tickerStep back once it passes -tickerStep, the text
     * scrolls without a gap.
     */
    static void drawTicker() {
        if (tickerText != null) {
            for (int x = tickerX; x < screenWidth; x += tickerStep) {
                VoyageCanvas.drawString(currentGraphics, tickerText, x, 0, 20, 0);
            }
        }
    }

    /**
     * Draws MM:SS from the right edge leftwards, each digit centred on its slot (anchor 17 is
     * TOP|HCENTER) so digits of different widths stay in place.
     */
    private static void drawTimer() {
        int digitWidth = VoyageCanvas.stringWidth("0", 0) + 1;
        int colonWidth = VoyageCanvas.stringWidth(":", 0) + 2;
        int x = screenWidth - 3 - (digitWidth >> 1);
        int seconds = elapsedSeconds;
        int minutes = elapsedMinutes;
        if (currentLevel == 4 || currentLevel == 3) {
            // timed modes count down
            if ((minutes = timeLimitMinutes - minutes - 1) < 0) {
                minutes = 0;
                seconds = 0;
            } else {
                // Example: with a 23-minute limit and 5:10 elapsed, minutes become 23 - 5 - 1 = 17
                // and seconds 59 - 10 = 49, shown as 17:49.
                seconds = 59 - seconds;
            }
        }
        VoyageCanvas.drawString(currentGraphics, Integer.toString(seconds % 10), x, 0, 17, 0);
        x -= digitWidth;
        VoyageCanvas.drawString(currentGraphics, Integer.toString(seconds / 10), x, 0, 17, 0);
        // The step to the colon is half of the digit width plus the colon width, since + binds
        // before >>; with widths 6 and 4 it is 5 pixels.
        x -= digitWidth + colonWidth >> 1;
        if (colonVisible) {
            VoyageCanvas.drawString(currentGraphics, ":", x, 0, 17, 0);
        }
        x -= digitWidth + colonWidth >> 1;
        VoyageCanvas.drawString(currentGraphics, Integer.toString(minutes % 10), x, 0, 17, 0);
        x -= digitWidth;
        VoyageCanvas.drawString(currentGraphics, Integer.toString(minutes / 10), x, 0, 17, 0);
        // Sprite 0 of image 19 is drawn just left of the minutes.
        drawSprite(currentGraphics, 0, x - digitWidth, 1, 0, 19, false);
    }

    /**
     * Draws the red cursor as two-pixel lines along each edge of the cell, every line running a
     * quarter cell past the corners.
     */
    private static void drawCursor() {
        int armX = cellWidth >> 2;
        int armY = cellHeight >> 2;
        int x = cellX(cursorX);
        int y = cellY(cursorY);
        // On screens of even width the cursor moves one pixel up and left.
        if ((screenWidth & 1) == 0) {
            x--;
            y--;
        }
        int boxW;
        int boxH;
        // The enlarged notes box appears only for small cells, outside mode 2, when no number key
        // has been held for three frames and the cell is empty but has notes. charData 344 and 345
        // are the width and height of the first frame of sprite 342, the notes box.
        if (VoyageCanvas.showPeek && gameMode != 2 && cellWidth < minCellWidth && cellHeight < minCellHeight && digitHoldTicks < 3
                && cellValues[cursorX][cursorY] == 0 && cellMarks[cursorX][cursorY] != 0) {
            // small cells: show an enlarged notes box under the cursor
            boxW = charData[344];
            boxH = charData[345];
            x += cellWidth - boxW >> 1;
            y += cellHeight - boxH >> 1;
            drawCellBox(currentGraphics, x, y, false, cursorX, cursorY);
            // The cursor then surrounds the box with one pixel to spare on each side.
            x--;
            y--;
            boxW += 2;
            boxH += 2;
        } else {
            boxW = cellWidth;
            boxH = cellHeight;
        }
        currentGraphics.setColor(16711680);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.fillRect(x - 1, y - armY, 1, boxH + armY + armY);
        currentGraphics.fillRect(x + boxW, y - armY, 1, boxH + armY + armY);
        currentGraphics.fillRect(x - armX, y - 1, boxW + armX + armX, 1);
        currentGraphics.fillRect(x - armX, y + boxH, boxW + armX + armX, 1);
        currentGraphics.fillRect(x, y - armY - 1, 1, boxH + armY + armY + 2);
        currentGraphics.fillRect(x + boxW - 1, y - armY - 1, 1, boxH + armY + armY + 2);
        currentGraphics.fillRect(x - armX - 1, y, boxW + armX + armX + 2, 1);
        currentGraphics.fillRect(x - armX - 1, y + boxH - 1, boxW + armX + armX + 2, 1);
    }

    /**
     * Screen x of a column as the cursor uses it: the grid is centred on the screen, shifted by
     * viewX, moved right by the row header in mode 2 and by one cellGap per box crossed in mode 0.
     * Example, 9x9 mode 0 on a 176-pixel screen with 18-pixel cells and gap 1 (grid 164 wide):
     * column 4 gives 88 + 72 - 82 + 1 = 79, the same x drawCell uses.
     */
    private static int cellX(int cellIndex) {
        int screenX = halfScreenWidth + cellIndex * cellWidth - viewX - (gridWidth >> 1);
        if (gameMode == 2) {
            screenX += rowHeaderWidth;
        }
        if (gameMode == 0) {
            screenX += cellIndex / boxWidth * cellGap;
        }
        return screenX;
    }

    /**
     * Screen y of a row, built the same way with the column header and the box gaps.
     */
    private static int cellY(int cellIndex) {
        int screenY = halfScreenHeight + cellIndex * cellHeight - viewY - (gridHeight >> 1);
        if (gameMode == 2) {
            screenY += colHeaderHeight;
        }
        if (gameMode == 0) {
            screenY += cellIndex / boxHeight * cellGap;
        }
        return screenY;
    }

    /**
     * Draws the large notes box at (x, y). With filled it clips to the box and repaints the board
     * background (image 2 centred, or a flat colour) so it blends with the cell; otherwise it
     * paints a plain light panel over the screen for the peek view. Then come the box sprite 342
     * and, for each set note bit i, frame i of sprite 348.
     */
    private static void drawCellBox(Graphics graphics, int x, int y, boolean filled, int col, int row) {
        byte boxW = charData[344];
        byte boxH = charData[345];
        if (filled) {
            graphics.setClip(x, y, boxW, boxH);
            if (VoyageCanvas.images[2] != null) {
                graphics.drawImage(VoyageCanvas.images[2], halfCanvasWidth, centerY, 3);
            } else {
                graphics.setColor(16315604);
                graphics.fillRect(x, y, boxW, boxH);
            }
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16710632);
            graphics.fillRect(x, y, boxW, boxH);
        }
        drawSprite(graphics, 342, x, y, 0, 15, false);
        for (int i = 0; i < digitCount; i++) {
            if ((cellMarks[col][row] & 1 << i) != 0) {
                drawSprite(graphics, 348, x, y, i, 15, false);
            }
        }
    }

    /**
     * Sizes the note squares of the grid-notes style: the largest size from 5 down for which three
     * squares and two gaps fit inside the cell less 2 pixels. Example, 14-pixel cells: 17 and 14
     * do not fit, 11 does, so noteSize is 3 and each offset is (14 - 9 - 2) >> 1 = 1.
     */
    private static void computeLayout() {
        boolean fits = false;
        noteGap = 1;
        noteSize = 5;
        do {
            int size;
            if ((size = (noteGap << 1) + noteSize * 3) < cellWidth - 2 && size < cellHeight - 2) {
                fits = true;
            } else {
                noteSize--;
                // When even size 1 with gaps does not fit, the gaps are dropped and size 1 is
                // used.
                if (noteSize < 1) {
                    noteGap = 0;
                    noteSize = 1;
                    fits = true;
                }
            }
        } while (!fits);
        noteOffsetX = cellWidth - noteSize * 3 - (noteGap << 1) >> 1;
        noteOffsetY = cellHeight - noteSize * 3 - (noteGap << 1) >> 1;
        // Cells that fit the full notes box allow all nine notes; smaller cells allow as many tiny
        // digits as fit in a grid inside the cell, with the digit size taken from the first frame
        // of sprite 486 (charData 488 and 489). Example: a 12-pixel cell and 3x5 digits give 10/4
        // = 2 columns and 10/6 = 1 row, so 2 notes.
        if (cellWidth >= minCellWidth && cellHeight >= minCellHeight) {
            maxNotes = 9;
            return;
        }
        noteCellWidth = charData[488] + 1;
        noteCellHeight = charData[489] + 1;
        noteCols = (cellWidth - 2) / noteCellWidth;
        noteRows = (cellHeight - 2) / noteCellHeight;
        maxNotes = noteRows * noteCols;
    }

    /**
     * One frame of the game loop. When running is false it opens the exit URL if one is set and
     * destroys the MIDlet instead of queuing another frame.
     */
    public final void run() {
        if (!running) {
            if (VoyageCanvas.exitUrl != null) {
                try {
                    midlet.platformRequest(VoyageCanvas.exitUrl);
                } catch (Exception e) {}
            }
            midlet.notifyDestroyed();
            return;
        }
        currentTime = System.currentTimeMillis();
        // Nothing advances until paint has supplied a Graphics at least once.
        if (currentGraphics != null) {
            clipMinX = 0;
            clipMaxX = canvasWidth;
            clipMinY = 0;
            clipMaxY = canvasHeight;
            switch (screenState) {
                // The first frame only switches to state 3; the next frame builds the offscreen
                // buffer.
                case 0:
                    screenState = 3;
                    break;
                case 1:
                    VoyageCanvas.update();
                    break;
                case 2:
                    // The ticker moves 6 pixels per frame and wraps by one copy spacing.
                    if (tickerText != null) {
                        tickerX -= 6;
                        if (tickerX < -tickerStep) {
                            tickerX += tickerStep;
                        }
                    }
                    if (pausedFlag) {
                        VoyageCanvas.update();
                        break;
                    }
                    // The right soft key (bit 0x80000 of its mask in keyToMask) pauses the game.
                    if (!levelDone && isKeyPressed(524288)) {
                        pauseGame();
                    } else if (solveMode) {
                        if (!levelDone) {
                            // tickHighlights moves every highlight animation on and reports
                            // whether none is still running.
                            boolean finished = tickHighlights();
                            // A board that already breaks the rules cannot be solved, so solve
                            // mode ends at once.
                            if (hasConflicts()) {
                                finished = true;
                                levelDone = true;
                                solveMode = false;
                                solveState = 0;
                            } else if (solveState == 4) {
                                if (VoyageCanvas.messageActive) {
                                    VoyageCanvas.messageActive = false;
                                    VoyageCanvas.drawSoftKeys(-1, 30);
                                }
                                // highlight one random unhighlighted filled cell
                                boolean found = false;
                                int startRow;
                                // Scans from a random cell, wrapping in both indexes, so each
                                // frame highlights one filled cell not yet highlighted in random
                                // order.
                                int row = startRow = randomInt(gridCols);
                                do {
                                    int startCol;
                                    int col = startCol = randomInt(gridRows);
                                    do {
                                        if (cellValues[row][col] > 0 && cellMarks[row][col] == 0) {
                                            cellMarks[row][col] = 1;
                                            dirtyCells[row][col] = true;
                                            finished = false;
                                            found = true;
                                        }
                                        col++;
                                        if (col == gridRows) {
                                            col = 0;
                                        }
                                    } while (!found && col != startCol);
                                    row++;
                                    if (row == gridCols) {
                                        row = 0;
                                    }
                                } while (!found && row != startRow);
                                // When every filled cell has been highlighted, state 3 lets the
                                // finishing branch end the game once the animations stop.
                                if (!found) {
                                    solveState = 3;
                                }
                            } else if (solveState == 5) {
                                // State 5: the backtracking search found a second solution.
                                VoyageCanvas.showMessage(getString(127), true);
                                levelDone = true;
                                solveMode = false;
                            } else if (solveState != 3) {
                                // Otherwise one logical step; state 3 (no empty cell left) is kept
                                // without stepping again.
                                solveState = solveStep();
                            }
                            // A found digit is placed with highlight counter 1 so tickHighlights
                            // animates it.
                            if (solveState == 2) {
                                cellValues[hintRow][hintCol] = hintDigit;
                                cellMarks[hintRow][hintCol] = 1;
                                dirtyCells[hintRow][hintCol] = true;
                            } else if (solveState == 1) {
                                // Stuck on logic: the first time, message 129 is shown;
                                // backtrackSolve runs on a frame where a message is already open
                                // and returns 0, 1, 4 or 5.
                                if (VoyageCanvas.messageActive) {
                                    solveState = backtrackSolve(81);
                                } else {
                                    VoyageCanvas.showMessage(getString(129), false);
                                    VoyageCanvas.drawSoftKeys(-1, -1);
                                }
                            } else if (finished) {
                                // Once no highlight is running, state 0 (contradiction or no
                                // solution) shows message 126; a finished board ends the game and
                                // shows the left soft key.
                                if (solveState == 0) {
                                    VoyageCanvas.showMessage(getString(126), true);
                                    solveMode = false;
                                } else if (solveState == 1) {
                                    VoyageCanvas.showMessage(getString(127), true);
                                } else {
                                    gameEnded = true;
                                    VoyageCanvas.drawSoftKeys(33, -1);
                                }
                                levelDone = true;
                            }
                        }
                    } else {
                        // The timer comes from wall-clock time, not counted frames, so slow frames
                        // do not slow it. Example: 125700 ms leaves the colon hidden (700 is not
                        // below 500) and gives 125 s, that is 2 minutes 5 seconds.
                        if (!levelDone && !gameEnded) {
                            elapsedSeconds = (int) (System.currentTimeMillis() - playStartTime);
                            colonVisible = elapsedSeconds % 1000 < 500;
                            elapsedSeconds /= 1000;
                            elapsedMinutes = elapsedSeconds / 60;
                            elapsedSeconds %= 60;
                            // Timed levels stop at the limit and end through timeOut.
                            if ((currentLevel == 4 || currentLevel == 3) && elapsedMinutes >= timeLimitMinutes) {
                                elapsedMinutes = timeLimitMinutes;
                                elapsedSeconds = 0;
                                timeOut();
                            }
                        } else {
                            colonVisible = true;
                        }
                        // The cursor cell is recorded before input; handleInput only edits when
                        // the cursor did not move in the same frame, so x and y still name the
                        // edited cell.
                        int x = cursorX, y = cursorY, value = cellValues[x][y], marks = cellMarks[x][y];
                        handleInput();
                        if (cellValues[x][y] != value || cellMarks[x][y] != marks) {
                            // setSize drops any redo entries past the undo point before the new
                            // move is appended and moveCount moves past it.
                            moveHistory.setSize(moveCount++);
                            moveHistory.addElement(new int[] { x, y, value, marks, cellValues[x][y], cellMarks[x][y] });
                            undoAvailable = true;
                        }
                        // finishLevel waits for the flash of the last entered digit to end.
                        if (!levelDone && gameEnded && flashTimer < 0) {
                            finishLevel();
                        }
                    }
                    // Leaving a finished level waits until every message is closed.
                    if (levelDone && !VoyageCanvas.messageActive) {
                        // After the solver stops on level 5, the left soft key (0x200000) returns
                        // to the series menu.
                        if (currentLevel == 5 && solveMode) {
                            if (isKeyPressed(2097152)) {
                                VoyageCanvas.inPlay = false;
                                screenState = 1;
                                VoyageCanvas.showSeriesMenu();
                            }
                            break;
                        }
                        // Mode 2 first runs the fade with the soft keys hidden; afterwards the
                        // left soft key, fire or 5 (0x201020) shows the solved message.
                        if (gameEnded && gameMode == 2 && !fadeFinished) {
                            if (!fadeDone) {
                                VoyageCanvas.drawSoftKeys(-1, -1);
                                fadeGrid();
                                if (fadeDone) {
                                    VoyageCanvas.drawSoftKeys(33, -1);
                                }
                                break;
                            }
                            if (isKeyPressed(2101280)) {
                                fadeFinished = true;
                                showSolvedMessage();
                            }
                            break;
                        }
                        // Level 4 sets voyageStatus 2 before saving.
                        if (currentLevel == 4) {
                            VoyageCanvas.voyageStatus = 2;
                        }
                        VoyageCanvas.save();
                        // Completed puzzles, other than on level 5, go to the results screen;
                        // timeouts and level 5 return to a menu.
                        if (gameEnded && currentLevel != 5) {
                            screenState = 1;
                            VoyageCanvas.showResults();
                            break;
                        }
                        returnToMenu();
                        break;
                    }
                    // '#' (0x800) opens help page 6 and starts the pause clock, except on level 5
                    // outside its timed state.
                    if (isKeyPressed(2048) && !VoyageCanvas.messageActive && (currentLevel != 5 || isTimedChallenge())) {
                        screenState = 1;
                        if (pauseStartTime == 0L) {
                            pauseStartTime = currentTime;
                        }
                        VoyageCanvas.showHelpPage(6);
                    }
                    break;
                case 3:
                    // Creates the full-canvas offscreen buffer that drawFrame renders into and
                    // paint copies, fetches DirectGraphics for both Graphics, initialises the game
                    // and moves to the menus.
                    offscreenImage = Image.createImage(canvasWidth, canvasHeight);
                    offscreenGraphics = offscreenImage.getGraphics();
                    DirectUtils.getDirectGraphics(currentGraphics);
                    DirectUtils.getDirectGraphics(offscreenGraphics);
                    VoyageCanvas.initGame();
                    screenState = 1;
                    break;
                default:
                    break;
            }
        }
        // Repaints the whole screen, sleeps to hold the frame rate, queues the next frame and
        // counts it.
        repaint(0, 0, screenWidth, screenHeight);
        frameDelay();
        Display.getDisplay(midlet).callSerially(this);
        tickCount++;
    }

    /**
     * loadPuzzle with puzzle -1 only loads the packed resource and its tables. The random
     * generator is seeded with the time, and allocateBoards creates the fixed 10x10 arrays used by
     * every mode.
     */
    static void initGame() {
        loadPuzzle(0, 0, 0, -1);
        loadCharData();
        random = new Random(System.currentTimeMillis());
        allocateBoards();
    }

    /**
     * Leaves play: stops all sound and, unless playSound(3) returns true, opens the menu matching
     * the level: voyage for 4, puzzle picker for 3, series menu for 5 and the main menu otherwise.
     */
    static void returnToMenu() {
        screenState = 1;
        VoyageCanvas.inPlay = false;
        VoyageCanvas.currentMusic = -1;
        sudoku3In1.sound.stopAll();
        if (VoyageCanvas.playSound(3)) {
            return;
        }
        if (currentLevel == 4) {
            VoyageCanvas.showVoyage(false);
            return;
        }
        if (currentLevel == 3) {
            VoyageCanvas.showPuzzlePicker();
            return;
        }
        if (currentLevel == 5) {
            VoyageCanvas.showSeriesMenu();
            return;
        }
        VoyageCanvas.showMainMenu(55);
    }

    /**
     * One step of the mode 2 finishing fade. Each cell blends over 30 steps from the two-colour
     * board painted by finishLevel towards its picture pixel, then shows the pixel; fadeDone is
     * set after step 45, so the finished picture stays for 16 more frames.
     */
    private static void fadeGrid() {
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                int colour = pixelBuffer[row * gridCols + col];
                if (fadeStep < 30) {
                    int red = colour & 0xff0000;
                    int green = colour & 0xff00;
                    // Blue is shifted up 10 bits so that dividing its difference by 30 keeps
                    // precision, as red and green already sit high in the word; the start
                    // constants are the two finishLevel colours split into the same fields.
                    // Example: start red 0xFD towards picture red 0x80 reaches 0xBE at step 15.
                    int blue = (colour & 0xff) << 10;
                    int startRed;
                    int startGreen;
                    int startBlue;
                    if (givenValues[col][row] == 0) {
                        startRed = 16580608;
                        startGreen = 63488;
                        startBlue = 221184;
                    } else {
                        startRed = 2818048;
                        startGreen = 16896;
                        startBlue = 106496;
                    }
                    colour = (red - startRed) / 30 * fadeStep + startRed & 0xff0000
                            | (green - startGreen) / 30 * fadeStep + startGreen & 0xff00
                            | (blue - startBlue) / 30 * fadeStep + startBlue >> 10 & 0xff;
                }
                // The 0x1000000 bit keeps a black pixel non-zero, so drawCell still paints it as
                // filled; setColor ignores the top byte.
                cellValues[col][row] = colour | 0x1000000;
                dirtyCells[col][row] = true;
            }
        }
        fadeStep++;
        fadeDone = fadeStep > 45;
    }

    /**
     * Ends a solved puzzle: works out scoreValue, starts the mode 2 fade or shows the solved
     * message, updates statistics, points and saved state, then plays the finishing sound.
     * firstFinish reads flag 0x40 before this call sets it.
     */
    static void finishLevel() {
        boolean firstFinish = (modeData[currentLevel][5] & 0x40) == 0;
        gameEnded = true;
        if (emptyCellCount > 0) {
            // Each empty cell is worth 102400/emptyCellCount in units of 1/1024 point, and each
            // mistake costs one cell's worth. Example: 50 empty cells and 3 mistakes give 2048
            // each, 102400 - 6144 = 96256, and >> 10 gives 94.
            scoreValue = 102400 / emptyCellCount;
            scoreValue = 102400 - scoreValue * mistakeCount;
            scoreValue >>= 10;
            if (scoreValue < 0) {
                scoreValue = 0;
            }
        } else {
            scoreValue = 100;
        }
        // In mode 2 with a picture loaded, picture cells are painted in the fill colour and others
        // in the light colour, which is where fadeGrid starts; tickCount is reset.
        if (gameMode == 2 && !fadeDone && !levelDone && pixelBuffer != null) {
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    if (givenValues[col][row] != 0) {
                        cellValues[col][row] = 2835048;
                    } else {
                        cellValues[col][row] = 16644312;
                    }
                    dirtyCells[col][row] = true;
                }
            }
            tickCount = 0;
        } else {
            fadeDone = true;
            fadeFinished = true;
            showSolvedMessage();
        }
        if (currentLevel < 7) {
            if (currentLevel == 3) {
                if (puzzleIndex >= 15) {
                    // Level 3 records the finished puzzle as one bit per index; indexes from 15
                    // up, used by the sets remapped in loadPuzzle, share bits with indexes 0 to
                    // 14.
                    VoyageCanvas.completedPuzzles[gameMode][variant][difficulty] |= 1 << puzzleIndex - 15;
                } else {
                    VoyageCanvas.completedPuzzles[gameMode][variant][difficulty] |= 1 << puzzleIndex;
                }
            }
            if (currentLevel != 5 && currentLevel != 6) {
                // Statistics per mode: 11 counts finishes, 13 is summed with the time and halved
                // after the first finish so the newest time weighs one half (300 then 200 gives
                // 250), 9 keeps the best time with 0 meaning none yet, and 10 the longest.
                modeData[gameMode][11]++;
                int seconds = elapsedSeconds + elapsedMinutes * 60;
                modeData[gameMode][13] += seconds;
                if (modeData[gameMode][11] > 1) {
                    modeData[gameMode][13] /= 2;
                }
                if (seconds < modeData[gameMode][9] || modeData[gameMode][9] == 0) {
                    modeData[gameMode][9] = seconds;
                }
                if (seconds > modeData[gameMode][10]) {
                    modeData[gameMode][10] = seconds;
                }
                recordTime(true);
            }
            noHintBonus = 0;
            // Level 6 scores only its first finish. Time points start at 10 plus 5 per variant
            // above 1 and lose one per three minutes past two, at most 4; accuracy points start
            // the same and lose the grade; 10 more come when flag 0x80, set by restartPuzzle, is
            // clear. Example, variant 2, 11 minutes, score 94: time 15 - 3, accuracy 15 - 2, total
            // 35 with the bonus.
            if (currentLevel == 6 && firstFinish) {
                timePoints = 10;
                timePoints += (variant - 1) * 5;
                int extraMinutes;
                if ((extraMinutes = elapsedMinutes - 2) < 0) {
                    extraMinutes = 0;
                }
                int timeDeduction;
                if ((timeDeduction = extraMinutes / 3) > 4) {
                    timeDeduction = 4;
                }
                timePoints -= timeDeduction;
                accuracyPoints = 10;
                accuracyPoints += (variant - 1) * 5;
                int grade;
                // Stops at the first threshold not above the score; the final 0 ends the loop for
                // any score from 0 up.
                for (grade = 0; scoreThresholds[grade] > scoreValue; grade++) {}
                accuracyPoints -= grade;
                if ((modeData[6][5] & 0x80) == 0) {
                    noHintBonus = 10;
                }
                totalPoints = timePoints + accuracyPoints + noHintBonus;
                modeData[6][15] += totalPoints;
            } else {
                timePoints = 0;
                accuracyPoints = 0;
                totalPoints = 0;
            }
            // Sets flag 0x40, which marks a finished level for firstFinish, and flag 0x01.
            modeData[currentLevel][5] |= 0x41;
            if (currentLevel != 5 && currentLevel != 6) {
                // -1 in column 2 marks that the level has no saved game.
                modeData[currentLevel][2] = -1;
                if (currentLevel == 4) {
                    VoyageCanvas.voyageStatus = 2;
                }
                VoyageCanvas.save();
            } else {
                // Levels 5 and 6 keep their board: values go back to the givens and the board is
                // saved with zero time and mistakes, so the next start begins fresh; the played
                // time is then restored for the results.
                for (int col = 0; col < gridCols; col++) {
                    for (int row = 0; row < gridRows; row++) {
                        cellValues[col][row] = givenValues[col][row];
                        cellMarks[col][row] = 0;
                    }
                }
                if (currentLevel != 5) {
                    modeData[currentLevel][16] += elapsedMinutes * 60 + elapsedSeconds - (startMinutesOffset * 60 + startSecondsOffset);
                }
                int savedSeconds = elapsedSeconds;
                int savedMinutes = elapsedMinutes;
                elapsedSeconds = 0;
                elapsedMinutes = 0;
                mistakeCount = 0;
                saveState();
                elapsedSeconds = savedSeconds;
                elapsedMinutes = savedMinutes;
            }
        }
        levelDone = true;
        VoyageCanvas.currentMusic = -1;
        sudoku3In1.sound.stopAll();
        VoyageCanvas.playSound(1);
    }

    /**
     * Ends a timed level when the limit passes: clears the saved game, adds the played time to
     * statistics without a score, shows message 122 with popup frame 5 and plays sound 2.
     */
    static void timeOut() {
        levelDone = true;
        modeData[currentLevel][2] = -1;
        recordTime(false);
        VoyageCanvas.showMessage(getString(122), true);
        VoyageCanvas.showMessage(getString(122), true);
        VoyageCanvas.popupFrame = 5;
        VoyageCanvas.currentMusic = -1;
        sudoku3In1.sound.stopAll();
        VoyageCanvas.playSound(2);
    }

    /**
     * Adds the seconds played this session (elapsed minus the offsets stored in startGame) to
     * column 16 of the mode's record and, with addScore, scoreValue to column 8; level 5 is left
     * out.
     */
    private static void recordTime(boolean addScore) {
        if (currentLevel < 7 && currentLevel != 5) {
            modeData[gameMode][16] += elapsedMinutes * 60 + elapsedSeconds - (startMinutesOffset * 60 + startSecondsOffset);
            if (addScore) {
                modeData[gameMode][8] += scoreValue;
            }
        }
    }

    /**
     * Shows message 121 with popup frame 4.
     */
    private static void showSolvedMessage() {
        VoyageCanvas.showMessage(getString(121), true);
        VoyageCanvas.popupFrame = 4;
    }

    /**
     * Reads keys for one play frame: first a cursor move with key repeat, then, only if the cursor
     * did not move, at most one edit of the cursor cell. Edit paths return after their change and
     * call checkBoard where the board changed.
     */
    private static void handleInput() {
        wasGameEnded = gameEnded;
        int moveY = 0;
        int moveX = 0;
        // An open message takes all input.
        if (VoyageCanvas.messageActive) {
            VoyageCanvas.updateMessage();
            return;
        }
        // Movement waits while a number key is being held (digitHoldTicks not -1).
        if (!leftKeyHeld && !gameEnded && digitHoldTicks == -1) {
            // Mode 2 has no digit entry, so keys 2, 8, 4 and 6 also move: each mask pairs a game
            // action with its number key (0x2004, 0x8100, 0x10010, 0x4040). Other modes move only
            // with the game actions.
            if (gameMode == 2) {
                if (checkKeyRepeat(8196)) {
                    moveY = -1;
                } else if (checkKeyRepeat(33024)) {
                    moveY = 1;
                } else if (checkKeyRepeat(65552)) {
                    moveX = -1;
                } else if (checkKeyRepeat(16448)) {
                    moveX = 1;
                }
            } else if (checkKeyRepeat(8192)) {
                moveY = -1;
            } else if (checkKeyRepeat(32768)) {
                moveY = 1;
            } else if (checkKeyRepeat(65536)) {
                moveX = -1;
            } else if (checkKeyRepeat(16384)) {
                moveX = 1;
            }
            cursorY += moveY;
            cursorX += moveX;
            // The cursor wraps at each edge to the opposite side.
            if (cursorX >= gridCols) {
                cursorX = 0;
            }
            if (cursorY >= gridRows) {
                cursorY = 0;
            }
            if (cursorX < 0) {
                cursorX = gridCols - 1;
            }
            if (cursorY < 0) {
                cursorY = gridRows - 1;
            }
        }
        if (!rightKeyHeld && !gameEnded && moveX == 0 && moveY == 0) {
            if (gameMode == 2) {
                // Fire or 5 (0x1020) toggles a fill with the dark fill colour; filling a cell
                // outside the picture counts a mistake.
                if (isKeyPressed(4128)) {
                    if (inputMode == 2 || inputMode == 15 && cursorX == 5) {
                        if (cellValues[cursorX][cursorY] == 0) {
                            if (givenValues[cursorX][cursorY] == 0) {
                                mistakeCount++;
                            }
                            cellValues[cursorX][cursorY] = 2835048;
                        } else {
                            cellValues[cursorX][cursorY] = 0;
                        }
                        cellMarks[cursorX][cursorY] = 0;
                        checkBoard();
                        dirtyCells[cursorX][cursorY] = true;
                        return;
                    }
                } else {
                    // 0 empties the cell and removes its cross.
                    if (isKeyPressed(1) && (inputMode == 2 || inputMode == 9)) {
                        cellValues[cursorX][cursorY] = 0;
                        cellMarks[cursorX][cursorY] = 0;
                        checkBoard();
                        dirtyCells[cursorX][cursorY] = true;
                        return;
                    }
                    // '*' (0x400) removes any fill and toggles the cross mark in bit 0.
                    if (isKeyPressed(1024) && (inputMode == 2 || inputMode == 17)) {
                        cellValues[cursorX][cursorY] = 0;
                        cellMarks[cursorX][cursorY] ^= 1;
                        checkBoard();
                        dirtyCells[cursorX][cursorY] = true;
                        return;
                    }
                }
            } else if (digitHoldTicks > -1) {
                // The digit is the bit position of the held key, since keyToMask gives number key
                // n the bit 1 << n.
                int digit = log2(selectedMask);
                if ((keyState & selectedMask) == 0) {
                    // key released early: toggle a note
                    digitHoldTicks = -1;
                    dirtyCells[cursorX][cursorY] = true;
                    // The note for digit d is bit d-1 of cellMarks.
                    int bit = 1 << digit - 1;
                    // Notes are kept only on empty cells, not with inputMode 8, and on level 5
                    // only in its timed state.
                    if (inputMode != 8 && (currentLevel != 5 || isTimedChallenge()) && cellValues[cursorX][cursorY] == 0) {
                        int markCount = 0;
                        // Removing a note, or any toggle in the grid-notes style, is always
                        // allowed; adding one is limited to maxNotes.
                        if ((cellMarks[cursorX][cursorY] & bit) != 0 || VoyageCanvas.gridNotes) {
                            cellMarks[cursorX][cursorY] ^= bit;
                            return;
                        }
                        for (int i = 0; i < digitCount; i++) {
                            if ((cellMarks[cursorX][cursorY] & 1 << i) != 0) {
                                markCount++;
                            }
                        }
                        if (markCount < maxNotes) {
                            cellMarks[cursorX][cursorY] |= bit;
                            return;
                        }
                    }
                } else if ((givenValues[cursorX][cursorY] == 0 || currentLevel == 5 && !isTimedChallenge()) && cursorY >= 0 && cursorY < 10
                        && cursorX >= 0 && cursorX < 10 && cellValues[cursorX][cursorY] < 10) {
                    // key held long enough: enter the digit
                    digitHoldTicks++;
                    // This branch only runs for non-given cells (any cell on untimed level 5) that
                    // are not clue cells of 10 or more; the cell is redrawn every frame so
                    // drawCell can animate the hold.
                    dirtyCells[cursorX][cursorY] = true;
                    // After the tenth held frame (about 660 ms at 66 ms per frame) the digit is
                    // committed, and holding the same digit that is already there erases it.
                    if (digitHoldTicks > 9) {
                        digitHoldTicks = -1;
                        if (cellValues[cursorX][cursorY] == digit) {
                            cellValues[cursorX][cursorY] = 0;
                            checkBoard();
                            return;
                        }
                        if (inputMode != 10 && inputMode != 11) {
                            // A wrong digit counts a mistake but stays on the board.
                            if (referenceValues[cursorX][cursorY] != digit) {
                                mistakeCount++;
                            }
                            cellValues[cursorX][cursorY] = digit;
                            flashTimer = 0;
                            flashX = cursorX;
                            flashY = cursorY;
                            checkBoard();
                            if (VoyageCanvas.showHints && !allowedDigits[cursorX][cursorY][digit - 1]) {
                                return;
                            }
                        }
                    }
                }
            } else if (isKeyPressed(1022) && inputMode != 9) {
                // Keys 1 to 9 (0x3FE) start a hold; a digit above digitCount, such as 7 on a
                // six-digit grid, is ignored.
                selectedMask = keyState & 0x3ff;
                if (log2(selectedMask) <= digitCount) {
                    digitHoldTicks = 0;
                    return;
                }
            } else {
                // 0 empties the cell's value, or its notes when it has no value; on untimed level
                // 5 it also removes a given.
                if (isKeyPressed(1) && !fireKeyHeld && (currentLevel == 5 && !isTimedChallenge() || givenValues[cursorX][cursorY] == 0)) {
                    if (cellValues[cursorX][cursorY] == 0) {
                        cellMarks[cursorX][cursorY] = 0;
                    } else {
                        cellValues[cursorX][cursorY] = 0;
                        if (currentLevel == 5) {
                            givenValues[cursorX][cursorY] = 0;
                        }
                    }
                    checkBoard();
                    dirtyCells[cursorX][cursorY] = true;
                    return;
                }
                // Any other frame ends a hold.
                digitHoldTicks = -1;
            }
        }
    }

    /**
     * Floor of log2, that is the index of the highest set bit; 0 and 1 both give 0. Example: 0x80
     * gives 7.
     */
    static int log2(int mask) {
        int result = 0;
        while (mask > 1) {
            mask >>= 1;
            result++;
        }
        return result;
    }

    /**
     * Sets grid and box counts for difficulty 0 to 2 (6x6, 8x8, 9x9) and square cells that fit the
     * canvas less its margins.
     */
    private static void setupGridSize() {
        switch (difficulty) {
            case 0:
                gridCols = 6;
                gridRows = 6;
                // Only mode 0 divides the grid into boxes; other modes keep the single box
                // loadPuzzle set.
                if (gameMode == 0) {
                    boxesAcross = 2;
                    boxesDown = 3;
                    digitCount = 6;
                }
                break;
            case 1:
                gridCols = 8;
                gridRows = 8;
                if (gameMode == 0) {
                    boxesAcross = 2;
                    boxesDown = 4;
                    digitCount = 8;
                }
                break;
            case 2:
                gridCols = 9;
                gridRows = 9;
                if (gameMode == 0) {
                    boxesAcross = 3;
                    boxesDown = 3;
                    digitCount = 9;
                }
                break;
            default:
                break;
        }
        // Example 6x6: boxWidth 6/2 = 3 and boxHeight 6/3 = 2, so boxes are three cells wide and
        // two tall.
        boxWidth = gridCols / boxesAcross;
        boxHeight = gridRows / boxesDown;
        // Margins come from charData at layoutBase + 27 and + 15 and apply on both sides.
        int availableWidth = canvasWidth - (charData[VoyageCanvas.layoutBase + 27] << 1);
        int availableHeight = canvasHeight - (charData[VoyageCanvas.layoutBase + 15] << 1);
        // Gaps between boxes are removed before dividing, and the smaller size is used for both so
        // cells are square. Example: 170 pixels, 3 boxes across with gap 1 and 9 columns give (170
        // - 2) / 9 = 18.
        cellWidth = (availableWidth - cellGap * (boxesAcross - 1)) / gridCols;
        cellHeight = (availableHeight - cellGap * (boxesDown - 1)) / gridRows;
        if (cellWidth < cellHeight) {
            cellHeight = cellWidth;
        } else if (cellHeight < cellWidth) {
            cellWidth = cellHeight;
        }
        // A fresh reference array sized to this grid.
        referenceValues = new int[gridCols][gridRows];
        // Full notes box size plus a 1-pixel border on each side.
        minCellWidth = charData[344] + 2;
        minCellHeight = charData[345] + 2;
    }

    /**
     * Decodes puzzle newPuzzle of the set for mode, difficulty and variant into cellValues and
     * givenValues, loading the packed resource and its tables on first use. A negative newPuzzle
     * stops after the tables. An index beyond the set picks a random puzzle, and the index used is
     * stored in column 6 of the level record.
     */
    private static void loadPuzzle(int newMode, int newDifficulty, int newVariant, int newPuzzle) {
        gameEnded = false;
        if (packedData == null) {
            try {
                InputStream resourceStream = sudoku3In1.canvas.getClass().getResourceAsStream("/pz");
                DataInputStream stream;
                // The first three bytes give a little-endian length; 4 is taken off and that many
                // bytes are read.
                packedLength = (stream = new DataInputStream(resourceStream)).read();
                packedLength += stream.read() << 8;
                packedLength += stream.read() << 16;
                packedLength -= 4;
                // Bytes go four to an int, lowest byte first, in pages of 256 ints (1024 bytes),
                // hence one page more than length/1024. A read error ends the copy with what was
                // read so far.
                try {
                    packedData = new int[(packedLength >> 10) + 1][256];
                    int word = -1;
                    for (int i = 0; i < packedLength; i++) {
                        // Each new int is cleared before its bytes are ORed in.
                        if ((i & 3) == 0) {
                            word++;
                            packedData[word >> 8][word & 0xff] = 0;
                        }
                        short value = toUnsigned(stream.readByte());
                        packedData[word >> 8][word & 0xff] |= value << ((i & 3) << 3);
                    }
                } catch (Exception e) {}
                stream.close();
                resourceStream.close();
                System.gc();
            } catch (Exception e) {}
        }
        // A table of 16-bit little-endian values starts at byte 0: the first, less 3, is the
        // offset of set 0, and each later value is added to reach the next set, giving 37
        // boundaries.
        int offset = readPackedValue(0) + (readPackedValue(1) << 8) - 3;
        int index = 0;
        if (setOffsets == null) {
            setOffsets = new int[37];
            do {
                setOffsets[index] = offset;
                index++;
                offset += readPackedValue(index << 1) + (readPackedValue(1 + (index << 1)) << 8);
            } while (index < 36);
            setOffsets[setOffsets.length - 1] = offset;
        }
        if (puzzleCounts == null) {
            puzzleCounts = new int[36];
            int set = 0;
            do {
                // Set index is mode*12 + difficulty*4 + variant; a set's puzzle count is the
                // 16-bit value at the offset of the set sourceVariantOf maps it to.
                int setMode = (set - set % 12) / 12;
                int entry = sourceVariantOf(set % 4, setMode) + (set - set % 4);
                puzzleCounts[set] = readPackedValue(setOffsets[entry]) + (readPackedValue(setOffsets[entry] + 1) << 8);
            } while (++set < 36);
        }
        if (newPuzzle < 0) {
            return;
        }
        // On level 3 these combinations take picker indexes 0 to 14 from puzzles 15 to 29 of their
        // set.
        if (newMode == 0 && currentLevel == 3 && newVariant == 0 && newPuzzle < 15) {
            newPuzzle += 15;
        } else if (newMode == 1 && newDifficulty == 0 && newVariant == 3 && currentLevel == 3 && newPuzzle < 15) {
            newPuzzle += 15;
        }
        variant = newVariant;
        difficulty = newDifficulty;
        gameMode = newMode;
        puzzleIndex = newPuzzle;
        // Boxes start as one; setupGridSize replaces them in mode 0.
        boxesAcross = 1;
        boxesDown = 1;
        initCandidates();
        int setBase = newMode * 12 + (newDifficulty << 2);
        int sourceVariant;
        // This combination reads its puzzles from variant 2's set.
        if (newMode == 1 && newDifficulty == 0 && newVariant == 3) {
            sourceVariant = 2;
        } else {
            sourceVariant = sourceVariantOf(newVariant, newMode);
        }
        int set = setBase + sourceVariant;
        // After the 2-byte count comes one length byte per puzzle; the puzzle starts after that
        // table plus the lengths of all earlier puzzles.
        int position = setOffsets[set] + 2;
        if (newPuzzle >= puzzleCounts[set]) {
            newPuzzle = randomInt(puzzleCounts[set]);
        }
        if (currentLevel < 7) {
            modeData[currentLevel][6] = newPuzzle;
        }
        int skip = 0;
        for (int i = 0; i < puzzleCounts[set]; i++) {
            if (i < newPuzzle) {
                skip += readPackedValue(position);
            }
            position++;
        }
        int start;
        packedNibbleIndex = start = position + skip;
        nibbleHigh = false;
        packedByteIndex = start;
        packedBitIndex = 0;
        int emptyCells = 0;
        switch (newMode) {
            case 0: {
                cellGap = 1;
                setupGridSize();
                for (int x = 0; x < gridCols; x++) {
                    for (int y = 0; y < gridRows; y++) {
                        cellValues[x][y] = 0;
                        givenValues[x][y] = 0;
                    }
                }
                // Every cell starts counted as empty and each given takes one off.
                emptyCells = gridCols * gridRows;
                boolean done = false;
                int x = 0;
                int y = 0;
                // nibbles 0-8 are digits, higher values skip cells
                do {
                    byte nibble;
                    int advance;
                    if ((nibble = readNibble()) > 8) {
                        // Example: nibbles 9, 3, 12 leave one cell empty, put 4 in the next cell,
                        // then leave four cells empty.
                        advance = nibble - 8;
                    } else {
                        advance = 1;
                        cellValues[x][y] = nibble + 1;
                        givenValues[x][y] = cellValues[x][y];
                        emptyCells--;
                    }
                    // Moves advance cells in reading order, x first, and ends decoding once y
                    // passes the last row.
                    do {
                        if (advance > 0) {
                            x++;
                        }
                        if (x >= gridCols) {
                            x = 0;
                            y++;
                        }
                        if (y >= gridRows) {
                            done = true;
                            advance = 0;
                        }
                    } while (--advance > 0);
                } while (!done);
                break;
            }
            case 1: {
                cellGap = 0;
                digitCount = 9;
                setupGridSize();
                for (int x = 0; x < gridCols; x++) {
                    for (int y = 0; y < gridRows; y++) {
                        cellValues[x][y] = 0;
                        givenValues[x][y] = 0;
                    }
                }
                boolean done = false;
                emptyCells = gridCols * gridRows;
                int x = 0;
                int y = 0;
                do {
                    int value;
                    int advance;
                    boolean readDigits;
                    if ((value = readRunValue()) > 1023) {
                        // clue cell: low 6 bits down sum, next 6 bits across sum
                        int clue = value - 1024;
                        // Example: 1233 gives clue 209, stored as 10 + 17 = 27 in the low field
                        // and 3 in bits 6 and up, so drawCell shows down sum 17 and across sum 3.
                        // A value of exactly 10 is a clue cell with no sums.
                        cellValues[x][y] = 10 + (clue & 0x3f) + (clue >> 6 << 6);
                        givenValues[x][y] = cellValues[x][y];
                        emptyCells--;
                        advance = 1;
                        readDigits = false;
                    } else {
                        // Otherwise the value is the length of a run of answer cells, each reading
                        // one digit nibble; these digits are the solution, copied to
                        // referenceValues and emptied at the end.
                        advance = value;
                        readDigits = true;
                    }
                    do {
                        if (readDigits) {
                            byte digit = readNibble();
                            cellValues[x][y] = digit;
                            givenValues[x][y] = 0;
                        }
                        if (advance > 0) {
                            x++;
                        }
                        if (x >= gridCols) {
                            x = 0;
                            y++;
                        }
                        if (y >= gridRows) {
                            done = true;
                            advance = 0;
                        }
                    } while (--advance > 0);
                } while (!done);
                break;
            }
            case 2: {
                cellGap = 0;
                // Cells take a tenth, thirteenth or sixteenth of the width and of the height less
                // the top margins, then both sides take the smaller size.
                int availableHeight = canvasHeight - (VoyageCanvas.topMargin << 1);
                switch (newDifficulty) {
                    case 0:
                        gridCols = 6;
                        gridRows = 6;
                        cellWidth = canvasWidth / 10;
                        cellHeight = availableHeight / 10;
                        break;
                    case 1:
                        gridCols = 8;
                        gridRows = 8;
                        cellWidth = canvasWidth / 13;
                        cellHeight = availableHeight / 13;
                        break;
                    case 2:
                        gridCols = 10;
                        gridRows = 10;
                        cellWidth = canvasWidth >> 4;
                        cellHeight = availableHeight >> 4;
                        break;
                    default:
                        break;
                }
                if (cellWidth > cellHeight) {
                    cellWidth = cellHeight;
                } else if (cellHeight > cellWidth) {
                    cellHeight = cellWidth;
                }
                boxWidth = gridCols;
                boxHeight = gridRows;
                // Picture bits are read row by row, one per cell, lowest bit of each byte first.
                for (int y = 0; y < gridRows; y++) {
                    for (int x = 0; x < gridCols; x++) {
                        givenValues[x][y] = readBit();
                        cellValues[x][y] = 0;
                    }
                }
                maxRowRuns = 0;
                maxColRuns = 0;
                // Counts the runs of picture cells in each row; when a run ends the next slot is
                // set to 0 ready for the next run. Example: row 1,1,0,1,0,0 gives runs 2 and 1,
                // count 2.
                for (int y = 0; y < gridRows; y++) {
                    rowRunCounts[y] = 0;
                    boolean inRun = false;
                    for (int x = 0; x < gridCols; x++) {
                        if (inRun) {
                            if (givenValues[x][y] == 0) {
                                inRun = false;
                                rowRunCounts[y]++;
                                rowRuns[y][rowRunCounts[y]] = 0;
                            } else {
                                rowRuns[y][rowRunCounts[y]]++;
                            }
                        } else if (givenValues[x][y] > 0) {
                            inRun = true;
                            rowRuns[y][rowRunCounts[y]] = 1;
                        }
                    }
                    if (inRun) {
                        rowRunCounts[y]++;
                    }
                    if (rowRunCounts[y] > maxRowRuns) {
                        maxRowRuns = rowRunCounts[y];
                    }
                }
                // The same run count for each column.
                for (int x = 0; x < gridCols; x++) {
                    colRunCounts[x] = 0;
                    boolean inRun = false;
                    for (int y = 0; y < gridRows; y++) {
                        if (inRun) {
                            if (givenValues[x][y] == 0) {
                                inRun = false;
                                colRunCounts[x]++;
                                colRuns[x][colRunCounts[x]] = 0;
                            } else {
                                colRuns[x][colRunCounts[x]]++;
                            }
                        } else if (givenValues[x][y] > 0) {
                            inRun = true;
                            colRuns[x][colRunCounts[x]] = 1;
                        }
                    }
                    if (inRun) {
                        colRunCounts[x]++;
                    }
                    if (colRunCounts[x] > maxColRuns) {
                        maxColRuns = colRunCounts[x];
                    }
                }
                // Clears values and marks; the picture lives in givenValues only.
                resetBoards();
                pixelBuffer = null;
                int imageIndex;
                // Image 21 + variant + 4*difficulty stacks the pictures, gridRows pixel rows each;
                // the rows of the chosen puzzle are copied into pixelBuffer and the image is
                // released.
                VoyageCanvas.loadImage(imageIndex = 21 + variant + difficulty * 4);
                if (VoyageCanvas.images[imageIndex] != null) {
                    pixelBuffer = new int[gridCols * gridRows];
                    VoyageCanvas.images[imageIndex].getRGB(pixelBuffer, 0, gridCols, 0, newPuzzle * gridRows, gridCols, gridRows);
                    VoyageCanvas.images[imageIndex] = null;
                }
                break;
            }
            default:
                break;
        }
        if (newMode == 0 && sourceVariant > newVariant) {
            // puzzle taken from a harder set: solve some cells to make it easier
            int removeCount = sourceVariant - newVariant;
            // Example: variant 0 read from source 1 at difficulty 2 gives 1, doubled to 2, plus 1
            // makes 3, so up to 24 solver steps.
            if (newDifficulty > 0) {
                removeCount <<= 1;
            }
            if (newDifficulty == 2 && sourceVariant > newVariant) {
                removeCount++;
            }
            int steps;
            // At least one cell is always left empty.
            if ((steps = removeCount << 3) >= emptyCells) {
                steps = emptyCells - 1;
            }
            byte[] rows = new byte[steps];
            byte[] cols = new byte[steps];
            byte[] digits = new byte[steps];
            for (int i = 0; i < steps; i++) {
                // Each found digit is written so the next step builds on it; a step that finds
                // nothing cuts the list there.
                if (solveStep() != 2) {
                    steps = i;
                } else {
                    rows[i] = (byte) hintRow;
                    cols[i] = (byte) hintCol;
                    digits[i] = (byte) hintDigit;
                    cellValues[hintRow][hintCol] = hintDigit;
                }
            }
            // Odd-numbered placements become givens and even-numbered ones are emptied again, so
            // about half of the solved cells are added as clues.
            for (int i = 0; i < steps; i++) {
                if ((i & 1) > 0) {
                    givenValues[rows[i]][cols[i]] = digits[i];
                } else {
                    cellValues[rows[i]][cols[i]] = 0;
                }
            }
        }
        clearMarks();
        // The decoded answers become the reference and answer cells are emptied, leaving only the
        // clue cells.
        if (gameMode == 1) {
            for (int x = 0; x < gridCols; x++) {
                System.arraycopy(cellValues[x], 0, referenceValues[x], 0, gridRows);
            }
            for (int x = 0; x < gridCols; x++) {
                for (int y = 0; y < gridRows; y++) {
                    if (cellValues[x][y] < 10) {
                        cellValues[x][y] = 0;
                    }
                }
            }
        } else {
            checkBoard();
        }
    }

    /**
     * Returns byte index of the packed data as 0 to 255: int index >> 2 on page int >> 8, shifted
     * by 8 bits for each byte position within the int.
     */
    private static short readPackedValue(int index) {
        int shift = (index & 3) << 3;
        int word = index >> 2;
        return toUnsigned((byte) (packedData[word >> 8][word & 0xff] >> shift & 0xff));
    }

    /**
     * Moves every running highlight counter (1 to 5) on by one and marks its cell dirty; a counter
     * reaching 6 ends at -1. Returns true when no counter was running.
     */
    private static boolean tickHighlights() {
        boolean finished = true;
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                if (cellMarks[x][y] > 0) {
                    finished = false;
                    dirtyCells[x][y] = true;
                    cellMarks[x][y]++;
                    if (cellMarks[x][y] >= 6) {
                        cellMarks[x][y] = -1;
                    }
                }
            }
        }
        return finished;
    }

    /**
     * Builds the mode 0 solution in referenceValues by solving from the givens with solveStep and,
     * when logic is stuck, backtrackSolve; level 5 is skipped.
     */
    private static void trySolve() {
        if (gameMode == 0 && currentLevel != 5) {
            for (int x = 0; x < gridCols; x++) {
                System.arraycopy(cellValues[x], 0, referenceValues[x], 0, gridRows);
                System.arraycopy(givenValues[x], 0, cellValues[x], 0, gridRows);
            }
            solveState = 0;
            do {
                solveState = solveStep();
                if (solveState == 2) {
                    cellValues[hintRow][hintCol] = hintDigit;
                } else if (solveState == 1 && gameMode == 0) {
                    solveState = backtrackSolve(81);
                }
            } while (solveState == 2);
            // the solution goes to referenceValues, the player's cells are restored
            for (int x = 0; x < gridCols; x++) {
                for (int y = 0; y < gridRows; y++) {
                    int value = referenceValues[x][y];
                    referenceValues[x][y] = cellValues[x][y];
                    cellValues[x][y] = value;
                }
            }
        }
    }

    /**
     * Depth-first search over guesses with explicit stacks of at most maxDepth levels. Each level
     * saves candidates and values, guesses in the empty cell with fewest candidates and propagates
     * with solveStep. Returns 1 at the depth limit, 5 on a second solution, 4 with the single
     * solution copied into cellValues, and 0 when none was found.
     */
    private static int backtrackSolve(int maxDepth) {
        byte[][][] savedValues = new byte[maxDepth][][];
        boolean[][][][] savedCandidates = new boolean[maxDepth][][][];
        byte[] guessRows = new byte[maxDepth];
        byte[] guessCols = new byte[maxDepth];
        boolean[][] guessOptions = new boolean[maxDepth][];
        byte[] guessDigits = new byte[maxDepth];
        byte[] remaining = new byte[maxDepth];
        int depth = -1;
        boolean descend = true;
        boolean backtrack = false;
        boolean discardGuess = false;
        byte[] solution = null;
        while (true) {
            boolean tryNext = true;
            if (descend) {
                descend = false;
                if (++depth >= maxDepth) {
                    return 1;
                }
                // remaining holds the untried options of this level's cell; each return from a
                // deeper level uses one up.
                remaining[depth] = (byte) findMinCandidates(true, false);
                guessDigits[depth] = -1;
                savedCandidates[depth] = copyCandidates(candidates);
                savedValues[depth] = toByteGrid(cellValues);
                guessOptions[depth] = copyFlags(candidates[minRow][minCol]);
                guessRows[depth] = (byte) minRow;
                guessCols[depth] = (byte) minCol;
            }
            // Restores the snapshot of the level being left, then steps back to its parent.
            if (backtrack) {
                backtrack = false;
                candidates = savedCandidates[depth];
                cellValues = toIntGrid(savedValues[depth]);
                if (guessDigits[depth] < 0) {
                    discardGuess = false;
                }
                if (discardGuess) {
                    discardGuess = false;
                    if (depth > 0) {
                        candidates[guessRows[depth - 1]][guessCols[depth - 1]][guessDigits[depth - 1]] = false;
                    }
                }
                // Leaving the top level ends the search.
                if (--depth < 0) {
                    if (solution != null) {
                        int k = 0;
                        for (int y = 0; y < gridRows; y++) {
                            for (int x = 0; x < gridCols; x++) {
                                cellValues[x][y] = solution[k++];
                            }
                        }
                        return 4;
                    }
                    return 0;
                }
                remaining[depth]--;
                if (remaining[depth] < 1) {
                    backtrack = true;
                    discardGuess = true;
                    tryNext = false;
                }
            }
            if (tryNext) {
                boolean found = false;
                boolean exhausted = false;
                // Moves to the next digit still allowed for the level's cell, or marks the level
                // exhausted.
                do {
                    guessDigits[depth]++;
                    if (guessDigits[depth] < digitCount) {
                        if (guessDigits[depth] > -1 && guessOptions[depth][guessDigits[depth]]) {
                            found = true;
                        }
                    } else {
                        exhausted = true;
                    }
                } while (!found && !exhausted);
                if (found) {
                    // Each guess starts from the level's saved values and a copy of its
                    // candidates, so earlier guesses at this level leave no trace.
                    cellValues = toIntGrid(savedValues[depth]);
                    cellValues[guessRows[depth]][guessCols[depth]] = guessDigits[depth] + 1;
                    candidates = copyCandidates(savedCandidates[depth]);
                    int result;
                    do {
                        if ((result = solveStep()) == 2) {
                            cellValues[hintRow][hintCol] = hintDigit;
                        }
                    } while (result == 2);
                    if (result == 3) {
                        // a second solution means the puzzle is not unique
                        if (solution != null) {
                            return 5;
                        }
                        solution = new byte[gridCols * gridRows];
                        int k = 0;
                        for (int y = 0; y < gridRows; y++) {
                            for (int x = 0; x < gridCols; x++) {
                                solution[k++] = (byte) cellValues[x][y];
                            }
                        }
                        // After the first solution this level stops trying digits and the search
                        // backs up.
                        exhausted = true;
                    }
                    // Stuck after propagation: go one level deeper. A contradiction empties the
                    // guessed cell so the next digit is tried.
                    if (result == 1) {
                        descend = true;
                    } else {
                        cellValues[guessRows[depth]][guessCols[depth]] = 0;
                    }
                }
                if (exhausted) {
                    backtrack = true;
                    discardGuess = true;
                }
            }
        }
    }

    /**
     * Compact copy of an int grid for the search stack; values are narrowed to bytes, which the
     * solver's digits 0 to 9 fit. Null rows stay null.
     */
    private static byte[][] toByteGrid(int[][] grid) {
        byte[][] result = null;
        if (grid != null) {
            int length;
            result = new byte[length = grid.length][];
            for (int i = 0; i < length; i++) {
                if (grid[i] != null) {
                    int rowLength = grid[i].length;
                    result[i] = new byte[rowLength];
                    for (int j = 0; j < rowLength; j++) {
                        result[i][j] = (byte) grid[i][j];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Widens a byte grid back into new int arrays, so the saved snapshot stays unchanged.
     */
    private static int[][] toIntGrid(byte[][] grid) {
        int[][] result = null;
        if (grid != null) {
            int length;
            result = new int[length = grid.length][];
            for (int i = 0; i < length; i++) {
                if (grid[i] != null) {
                    int rowLength = grid[i].length;
                    result[i] = new int[rowLength];
                    for (int j = 0; j < rowLength; j++) {
                        result[i][j] = grid[i][j];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copy of a flag array, or null for null.
     */
    private static boolean[] copyFlags(boolean[] flags) {
        boolean[] result = null;
        if (flags != null) {
            int length;
            result = new boolean[length = flags.length];
            System.arraycopy(flags, 0, result, 0, length);
        }
        return result;
    }

    /**
     * Deep copy of all three levels, so later eliminations do not reach a saved snapshot.
     */
    private static boolean[][][] copyCandidates(boolean[][][] source) {
        boolean[][][] result = null;
        if (source != null) {
            int length;
            result = new boolean[length = source.length][][];
            for (int i = 0; i < length; i++) {
                if (source[i] != null) {
                    int length1 = source[i].length;
                    result[i] = new boolean[length1][];
                    for (int j = 0; j < length1; j++) {
                        if (source[i][j] != null) {
                            int length2 = source[i][j].length;
                            result[i][j] = new boolean[length2];
                            System.arraycopy(source[i][j], 0, result[i][j], 0, length2);
                        }
                    }
                }
            }
        }
        return result;
    }

    // 0 = contradiction, 1 = stuck, 2 = hint found, 3 = no empty cells
    private static int solveStep() {
        emptyCellFound = false;
        // All candidates are rebuilt from the board first; a cell left with a single candidate is
        // a hint at once.
        int minCount = findMinCandidates(true, true);
        if (!emptyCellFound) {
            return 3;
        }
        if (minCount < 0) {
            return 0;
        }
        if (minCount == 1) {
            hintMinCell();
            return 2;
        }
        // Then passes repeat until one changes nothing: hidden singles through deduceCell, naked
        // pairs, triples and quads in lines and boxes, hidden triples in lines and box-line
        // claims. Each technique runs only while no earlier one in the same pass has removed a
        // candidate.
        do {
            solverChanged = false;
            for (int x = 0; x < gridCols; x++) {
                for (int y = 0; y < gridRows; y++) {
                    if (cellValues[x][y] == 0) {
                        int result;
                        if ((result = deduceCell(x, y)) == 0) {
                            return 0;
                        }
                        // deduceCell returns 16 plus the digit index; 22, for example, places
                        // digit 7.
                        if (result >= 16) {
                            hintRow = x;
                            hintCol = y;
                            hintDigit = result - 16 + 1;
                            return 2;
                        }
                    }
                }
            }
            int count;
            if ((count = findMinCandidates(true, false)) < 0) {
                return 0;
            }
            if (count == 1) {
                hintMinCell();
                return 2;
            }
            if (!solverChanged) {
                for (int i = 0; i < gridCols; i++) {
                    eliminateRowPairs(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridRows; i++) {
                    eliminateColPairs(i);
                }
            }
            if (!solverChanged) {
                int boxes = boxesAcross * boxesDown;
                for (int i = 0; i < boxes; i++) {
                    eliminateBlockPairs(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridCols; i++) {
                    eliminateRowTriples(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridRows; i++) {
                    eliminateColTriples(i);
                }
            }
            if (!solverChanged) {
                int boxes = boxesAcross * boxesDown;
                for (int i = 0; i < boxes; i++) {
                    eliminateTriples(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridCols; i++) {
                    eliminateRowHiddenTriples(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridCols; i++) {
                    eliminateRowQuads(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridRows; i++) {
                    eliminateColQuads(i);
                }
            }
            if (!solverChanged) {
                int boxes = boxesAcross * boxesDown;
                for (int i = 0; i < boxes; i++) {
                    eliminateQuads(i);
                }
            }
            if (!solverChanged) {
                for (int i = 0; i < gridCols; i++) {
                    eliminateRowClaims(i);
                }
            }
            if ((count = findMinCandidates(true, false)) < 0) {
                return 0;
            }
            if (count == 1) {
                hintMinCell();
                return 2;
            }
        } while (solverChanged);
        return 1;
    }

    /**
     * For line row (first index), a digit whose candidate positions all fall inside one box's
     * stretch of the line is removed from the box's other lines. boxMask covers boxHeight
     * positions and is shifted per box; for 9x9, box 1 uses 0x38.
     */
    private static void eliminateRowClaims(int row) {
        buildRowMask(row);
        int boxMask = 1 << boxHeight;
        boxMask--;
        for (int box = 0; box < boxesDown; box++) {
            for (int digit = 0; digit < digitCount; digit++) {
                int mask;
                if (((mask = boxMask << boxHeight * box) & digitPositionMasks[digit]) == digitPositionMasks[digit]) {
                    int rowInBox = row % boxWidth;
                    int boxLeft = row - rowInBox;
                    int boxTop = box * boxHeight;
                    for (int r = 0; r < boxWidth; r++) {
                        if (r != rowInBox) {
                            for (int c = 0; c < boxHeight; c++) {
                                if (candidates[r + boxLeft][c + boxTop][digit]) {
                                    solverChanged = true;
                                }
                                candidates[r + boxLeft][c + boxTop][digit] = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Naked quad in a box: when four empty cells have exactly four digits among them, those digits
     * are removed from the box's other cells. A union below four, or the first quad handled, ends
     * the search in this box.
     */
    private static void eliminateQuads(int blockIdx) {
        int cells = boxWidth * boxHeight;
        for (int first = 3; first < cells; first++) {
            for (int second = 2; second < first; second++) {
                for (int third = 1; third < second; third++) {
                    for (int fourth = 0; fourth < third; fourth++) {
                        if (cellValueAt(blockIdx, first) == 0 && cellValueAt(blockIdx, second) == 0 && cellValueAt(blockIdx, third) == 0
                                && cellValueAt(blockIdx, fourth) == 0) {
                            int count;
                            if ((count = countUnion4(candidatesAt(blockIdx, first), candidatesAt(blockIdx, second), candidatesAt(blockIdx, third),
                                    candidatesAt(blockIdx, fourth), digitCount)) < 4) {
                                return;
                            }
                            if (count == 4) {
                                clearBlockCandidates(blockIdx, first, second, third, fourth);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Candidate array of cell cellIdx of box blockIdx, both counted in reading order. Example 9x9:
     * box 5, cell 7 is block (2, 1), cell (1, 2), so candidates[7][5].
     */
    private static boolean[] candidatesAt(int blockIdx, int cellIdx) {
        int blockX = blockIdx % boxesAcross;
        int blockY = (blockIdx - blockX) / boxesAcross;
        int cellX = cellIdx % boxWidth;
        int cellY = (cellIdx - cellX) / boxWidth;
        return candidates[blockX * boxWidth + cellX][blockY * boxHeight + cellY];
    }

    /**
     * Value of a cell in a box, using the same mapping as candidatesAt.
     */
    private static int cellValueAt(int blockIdx, int cellIdx) {
        int blockX = blockIdx % boxesAcross;
        int blockY = (blockIdx - blockX) / boxesAcross;
        int cellX = cellIdx % boxWidth;
        int cellY = (cellIdx - cellX) / boxWidth;
        return cellValues[blockX * boxWidth + cellX][blockY * boxHeight + cellY];
    }

    /**
     * Naked quad along the first index with the second fixed at col, as in eliminateRowQuads.
     */
    private static void eliminateColQuads(int col) {
        for (int first = 3; first < gridCols; first++) {
            for (int second = 2; second < first; second++) {
                for (int third = 1; third < second; third++) {
                    for (int fourth = 0; fourth < third; fourth++) {
                        if (cellValues[first][col] == 0 && cellValues[second][col] == 0 && cellValues[third][col] == 0 && cellValues[fourth][col] == 0) {
                            int count;
                            if ((count = countUnion4(candidates[first][col], candidates[second][col], candidates[third][col], candidates[fourth][col],
                                    digitCount)) < 4) {
                                return;
                            }
                            if (count == 4) {
                                clearColCandidates(col, first, second, third, fourth);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the digits below count that are a candidate in any of the four cells and leaves
     * exactly those flagged in selectedFlags for the clear methods.
     */
    private static int countUnion4(boolean[] first, boolean[] second, boolean[] third, boolean[] fourth, int count) {
        int union = 0;
        for (int i = 0; i < count; i++) {
            if (!first[i] && !second[i] && !third[i] && !fourth[i]) {
                selectedFlags[i] = false;
            } else {
                selectedFlags[i] = true;
                union++;
            }
        }
        return union;
    }

    /**
     * Three-cell form of countUnion4.
     */
    private static int countUnion3(boolean[] first, boolean[] second, boolean[] third, int count) {
        int union = 0;
        for (int i = 0; i < count; i++) {
            if (!first[i] && !second[i] && !third[i]) {
                selectedFlags[i] = false;
            } else {
                selectedFlags[i] = true;
                union++;
            }
        }
        return union;
    }

    /**
     * Two-cell form of countUnion4.
     */
    private static int countUnion2(boolean[] first, boolean[] second, int count) {
        int union = 0;
        for (int i = 0; i < count; i++) {
            if (!first[i] && !second[i]) {
                selectedFlags[i] = false;
            } else {
                selectedFlags[i] = true;
                union++;
            }
        }
        return union;
    }

    /**
     * Naked quad along line row: four empty cells sharing exactly four digits lose none, while the
     * other cells of the line lose those digits.
     */
    private static void eliminateRowQuads(int row) {
        for (int first = 3; first < gridRows; first++) {
            for (int second = 2; second < first; second++) {
                for (int third = 1; third < second; third++) {
                    for (int fourth = 0; fourth < third; fourth++) {
                        if (cellValues[row][first] == 0 && cellValues[row][second] == 0 && cellValues[row][third] == 0 && cellValues[row][fourth] == 0) {
                            int count;
                            if ((count = countUnion4(candidates[row][first], candidates[row][second], candidates[row][third], candidates[row][fourth],
                                    digitCount)) < 4) {
                                return;
                            }
                            if (count == 4) {
                                clearRowCandidates(row, first, second, third, fourth);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills digitPositionMasks for line row: bit col is set where that empty cell has the digit as
     * candidate. A placed digit ends up -1, because the cell holding it sets -1 on every pass and
     * later ORs keep -1.
     */
    private static void buildRowMask(int row) {
        for (int digit = 0; digit < digitCount; digit++) {
            digitPositionMasks[digit] = 0;
            for (int col = 0; col < gridRows; col++) {
                if (cellValues[row][col] != 0) {
                    digitPositionMasks[cellValues[row][col] - 1] = -1;
                } else if (candidates[row][col][digit]) {
                    digitPositionMasks[digit] |= 1 << col;
                }
            }
        }
    }

    /**
     * Hidden triple: when three unplaced digits fit together in exactly three cells of the line,
     * those cells may hold only those digits, so their other candidates go. Placed digits have
     * mask -1 and fail the >= 0 test. Example: masks 0x05, 0x01 and 0x104 union to 0x105, three
     * cells.
     */
    private static void eliminateRowHiddenTriples(int row) {
        buildRowMask(row);
        for (int first = 2; first < digitCount; first++) {
            for (int second = 1; second < first; second++) {
                for (int third = 0; third < second; third++) {
                    int mask;
                    if ((mask = digitPositionMasks[first] | digitPositionMasks[second] | digitPositionMasks[third]) >= 0) {
                        int count;
                        if ((count = countBits(mask)) < 3) {
                            return;
                        }
                        if (count == 3) {
                            markBits(mask);
                            for (int col = 0; col < gridRows; col++) {
                                if (selectedFlags[col]) {
                                    for (int digit = 0; digit < digitCount; digit++) {
                                        if (digit != first && digit != second && digit != third) {
                                            if (candidates[row][col][digit]) {
                                                solverChanged = true;
                                            }
                                            candidates[row][col][digit] = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts set bits up to the highest one; it loops while the bit value is below mask, so masks
     * 0 and 1 check bit 0 only.
     */
    private static int countBits(int mask) {
        int bit = 0;
        int count = 0;
        int value;
        do {
            value = 1 << bit;
            if ((mask & value) > 0) {
                count++;
            }
            bit++;
        } while (value < mask);
        return count;
    }

    /**
     * Clears selectedFlags, then flags each bit position set in mask; 0x105 flags 0, 2 and 8.
     */
    private static int markBits(int mask) {
        int count = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = false;
        }
        int bit = 0;
        int value;
        do {
            value = 1 << bit;
            if ((mask & value) > 0) {
                count++;
                selectedFlags[bit] = true;
            }
            bit++;
        } while (value < mask);
        return count;
    }

    /**
     * Naked triple in a box, as in eliminateQuads with three cells.
     */
    private static void eliminateTriples(int blockIdx) {
        int cells = boxWidth * boxHeight;
        for (int first = 2; first < cells; first++) {
            for (int second = 1; second < first; second++) {
                for (int third = 0; third < second; third++) {
                    if (cellValueAt(blockIdx, first) == 0 && cellValueAt(blockIdx, second) == 0 && cellValueAt(blockIdx, third) == 0) {
                        int count;
                        if ((count = countUnion3(candidatesAt(blockIdx, first), candidatesAt(blockIdx, second), candidatesAt(blockIdx, third),
                                digitCount)) < 3) {
                            return;
                        }
                        if (count == 3) {
                            clearBlockCandidates(blockIdx, selectedFlags, first, second, third);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Naked triple along the first index with the second fixed at col.
     */
    private static void eliminateColTriples(int col) {
        for (int first = 2; first < gridCols; first++) {
            for (int second = 1; second < first; second++) {
                for (int third = 0; third < second; third++) {
                    if (cellValues[first][col] == 0 && cellValues[second][col] == 0 && cellValues[third][col] == 0) {
                        int count;
                        if ((count = countUnion3(candidates[first][col], candidates[second][col], candidates[third][col], digitCount)) < 3) {
                            return;
                        }
                        if (count == 3) {
                            clearColCandidates(col, selectedFlags, first, second, third);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Naked triple along line row.
     */
    private static void eliminateRowTriples(int row) {
        for (int first = 2; first < gridRows; first++) {
            for (int second = 1; second < first; second++) {
                for (int third = 0; third < second; third++) {
                    if (cellValues[row][first] == 0 && cellValues[row][second] == 0 && cellValues[row][third] == 0) {
                        int count;
                        if ((count = countUnion3(candidates[row][first], candidates[row][second], candidates[row][third], digitCount)) < 3) {
                            return;
                        }
                        if (count == 3) {
                            clearRowCandidates(row, selectedFlags, first, second, third);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The digits removed are those left in selectedFlags by the preceding union count; -1 fills
     * the unused position slots.
     */
    private static boolean clearRowCandidates(int row, boolean[] flags, int col1, int col2) {
        return clearRowCandidates(row, col1, col2, -1, -1);
    }

    private static boolean clearRowCandidates(int row, boolean[] flags, int col1, int col2, int col3) {
        return clearRowCandidates(row, col1, col2, col3, -1);
    }

    /**
     * Removes the flagged digits from every cell of line row except the listed positions and
     * reports whether any candidate went; -1 matches no position.
     */
    private static boolean clearRowCandidates(int row, int col1, int col2, int col3, int col4) {
        boolean changed = false;
        for (int col = 0; col < gridRows; col++) {
            if (col != col1 && col != col2 && col != col3 && col != col4) {
                for (int digit = 0; digit < digitCount; digit++) {
                    if (selectedFlags[digit]) {
                        if (candidates[row][col][digit]) {
                            solverChanged = true;
                            changed = true;
                        }
                        candidates[row][col][digit] = false;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean clearColCandidates(int col, boolean[] flags, int row1, int row2) {
        return clearColCandidates(col, row1, row2, -1, -1);
    }

    private static boolean clearColCandidates(int col, boolean[] flags, int row1, int row2, int row3) {
        return clearColCandidates(col, row1, row2, row3, -1);
    }

    /**
     * Same as clearRowCandidates along the first index with the second fixed at col.
     */
    private static boolean clearColCandidates(int col, int row1, int row2, int row3, int row4) {
        boolean changed = false;
        for (int row = 0; row < gridCols; row++) {
            if (row != row1 && row != row2 && row != row3 && row != row4) {
                for (int digit = 0; digit < digitCount; digit++) {
                    if (selectedFlags[digit]) {
                        if (candidates[row][col][digit]) {
                            solverChanged = true;
                            changed = true;
                        }
                        candidates[row][col][digit] = false;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean clearBlockCandidates(int blockIdx, boolean[] flags, int cell1, int cell2) {
        return clearBlockCandidates(blockIdx, cell1, cell2, -1, -1);
    }

    private static boolean clearBlockCandidates(int blockIdx, boolean[] flags, int cell1, int cell2, int cell3) {
        return clearBlockCandidates(blockIdx, cell1, cell2, cell3, -1);
    }

    /**
     * Same as clearRowCandidates over the cells of one box, addressed through candidatesAt.
     */
    private static boolean clearBlockCandidates(int blockIdx, int cell1, int cell2, int cell3, int cell4) {
        boolean changed = false;
        int cells = boxWidth * boxHeight;
        for (int cell = 0; cell < cells; cell++) {
            if (cell != cell1 && cell != cell2 && cell != cell3 && cell != cell4) {
                for (int digit = 0; digit < digitCount; digit++) {
                    if (selectedFlags[digit]) {
                        if (candidatesAt(blockIdx, cell)[digit]) {
                            solverChanged = true;
                            changed = true;
                        }
                        candidatesAt(blockIdx, cell)[digit] = false;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Naked pair along the first index: two empty cells with exactly two digits between them
     * remove those digits from the rest of the line.
     */
    private static void eliminateColPairs(int col) {
        for (int first = 1; first < gridCols; first++) {
            for (int second = 0; second < first; second++) {
                if (cellValues[first][col] == 0 && cellValues[second][col] == 0) {
                    int count;
                    if ((count = countUnion2(candidates[first][col], candidates[second][col], digitCount)) < 2) {
                        return;
                    }
                    if (count == 2) {
                        clearColCandidates(col, selectedFlags, first, second);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Naked pair along line row.
     */
    private static void eliminateRowPairs(int row) {
        for (int first = 1; first < gridRows; first++) {
            for (int second = 0; second < first; second++) {
                if (cellValues[row][first] == 0 && cellValues[row][second] == 0) {
                    int count;
                    if ((count = countUnion2(candidates[row][first], candidates[row][second], digitCount)) < 2) {
                        return;
                    }
                    if (count == 2) {
                        clearRowCandidates(row, selectedFlags, first, second);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Resets the cell's candidates to all digits, then removes each value placed in its two lines
     * and its box, counting each digit once; the cell's own value is ignored. Returns how many
     * remain.
     */
    private static int computeCandidates(int row, int col) {
        int remaining = digitCount;
        for (int digit = 0; digit < digitCount; digit++) {
            candidates[row][col][digit] = true;
        }
        for (int other = 0; other < gridRows; other++) {
            int value = cellValues[row][other];
            if (other == col) {
                value = 0;
            }
            if (value > 0 && candidates[row][col][value - 1]) {
                remaining--;
                candidates[row][col][value - 1] = false;
            }
        }
        for (int other = 0; other < gridCols; other++) {
            int value = cellValues[other][col];
            if (other == row) {
                value = 0;
            }
            if (value > 0 && candidates[row][col][value - 1]) {
                remaining--;
                candidates[row][col][value - 1] = false;
            }
        }
        int boxLeft = row - row % boxWidth;
        int boxTop = col - col % boxHeight;
        for (int x = boxLeft; x < boxLeft + boxWidth; x++) {
            for (int y = boxTop; y < boxTop + boxHeight; y++) {
                int value = cellValues[x][y];
                if (x == row && y == col) {
                    value = 0;
                }
                if (value > 0 && candidates[row][col][value - 1]) {
                    remaining--;
                    candidates[row][col][value - 1] = false;
                }
            }
        }
        return remaining;
    }

    // 0 = contradiction, 1 = nothing found, 16 + digit = the only place for a digit
    private static int deduceCell(int row, int col) {
        // For the line along the second index, the line along the first and the box in turn,
        // gathers every digit the other cells hold or may hold; a digit this cell may hold that no
        // other cell can is forced, and two such digits are a contradiction.
        setSolverFlags(false);
        for (int other = 0; other < gridRows; other++) {
            if (other != col) {
                if (cellValues[row][other] == 0) {
                    for (int digit = 0; digit < digitCount; digit++) {
                        if (candidates[row][other][digit]) {
                            selectedFlags[digit] = true;
                        }
                    }
                } else {
                    selectedFlags[cellValues[row][other] - 1] = true;
                }
            }
        }
        int count;
        if ((count = countNewCandidates(candidates[row][col])) > 1) {
            return 0;
        }
        if (count == 1) {
            return lastCandidate + 16;
        }
        setSolverFlags(false);
        for (int other = 0; other < gridCols; other++) {
            if (other != row) {
                if (cellValues[other][col] == 0) {
                    for (int digit = 0; digit < digitCount; digit++) {
                        if (candidates[other][col][digit]) {
                            selectedFlags[digit] = true;
                        }
                    }
                } else {
                    selectedFlags[cellValues[other][col] - 1] = true;
                }
            }
        }
        if ((count = countNewCandidates(candidates[row][col])) > 1) {
            return 0;
        }
        if (count == 1) {
            return lastCandidate + 16;
        }
        setSolverFlags(false);
        int boxLeft = row - row % boxWidth;
        int boxTop = col - col % boxHeight;
        for (int x = boxLeft; x < boxLeft + boxWidth; x++) {
            for (int y = boxTop; y < boxTop + boxHeight; y++) {
                if (x != row || y != col) {
                    if (cellValues[x][y] == 0) {
                        for (int digit = 0; digit < digitCount; digit++) {
                            if (candidates[x][y][digit]) {
                                selectedFlags[digit] = true;
                            }
                        }
                    } else {
                        selectedFlags[cellValues[x][y] - 1] = true;
                    }
                }
            }
        }
        if ((count = countNewCandidates(candidates[row][col])) > 1) {
            return 0;
        }
        if (count == 1) {
            return lastCandidate + 16;
        }
        return 1;
    }

    /**
     * Counts the digits in flags that selectedFlags lacks and rewrites selectedFlags to just those
     * digits; lastCandidate keeps the last one found.
     */
    private static int countNewCandidates(boolean[] flags) {
        int count = 0;
        for (int digit = 0; digit < digitCount; digit++) {
            if (flags[digit] && !selectedFlags[digit]) {
                selectedFlags[digit] = true;
                count++;
                lastCandidate = digit;
            } else {
                selectedFlags[digit] = false;
            }
        }
        return count;
    }

    private static void setSolverFlags(boolean value) {
        for (int i = 0; i < 9; i++) {
            selectedFlags[i] = value;
        }
    }

    /**
     * Naked pair in a box, as in eliminateRowPairs.
     */
    private static void eliminateBlockPairs(int blockIdx) {
        int cells = boxWidth * boxHeight;
        for (int first = 1; first < cells; first++) {
            for (int second = 0; second < first; second++) {
                if (cellValueAt(blockIdx, first) == 0 && cellValueAt(blockIdx, second) == 0) {
                    int count;
                    if ((count = countUnion2(candidatesAt(blockIdx, first), candidatesAt(blockIdx, second), digitCount)) < 2) {
                        return;
                    }
                    if (count == 2) {
                        clearBlockCandidates(blockIdx, selectedFlags, first, second);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes the candidate of the minimum cell; it is called only when that cell has exactly one.
     */
    private static void hintMinCell() {
        for (int digit = 0; digit < digitCount; digit++) {
            if (candidates[minRow][minCol][digit]) {
                hintDigit = digit + 1;
            }
        }
        hintRow = minRow;
        hintCol = minCol;
    }

    /**
     * Scans empty cells in x then y order, counting candidates (rebuilt first when recalculate)
     * and keeping the fewest in minRow and minCol. Returns -1 as soon as an empty cell has none.
     * With stopAtSingle, cells after a single are only noted as empty. With no empty cell it
     * returns digitCount and leaves emptyCellFound as it was.
     */
    private static int findMinCandidates(boolean stopAtSingle, boolean recalculate) {
        int minCount = digitCount;
        boolean found = false;
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                if (cellValues[x][y] == 0) {
                    emptyCellFound = true;
                    if (!found) {
                        int count = 0;
                        if (recalculate) {
                            count = computeCandidates(x, y);
                        } else {
                            for (int digit = 0; digit < digitCount; digit++) {
                                if (candidates[x][y][digit]) {
                                    count++;
                                }
                            }
                            cellCandidateCounts[x][y] = count;
                        }
                        if (count <= 0) {
                            return -1;
                        }
                        if (stopAtSingle && count == 1) {
                            found = true;
                        }
                        if (count < minCount) {
                            minCount = count;
                            minRow = x;
                            minCol = y;
                        }
                    }
                }
            }
        }
        return minCount;
    }

    /**
     * Set variant a puzzle is read from: mode 0 variant 0 reads variant 1's puzzles, which
     * loadPuzzle then eases; all others read their own.
     */
    private static int sourceVariantOf(int variant, int mode) {
        int result = variant;
        switch (mode) {
            case 0:
                if (variant == 0) {
                    result = 1;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Recomputes allowedDigits and sets gameEnded when the board is complete and correct, marking
     * as dirty the cells whose conflict state changed.
     */
    private static void checkBoard() {
        gameEnded = true;
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                for (int digit = 0; digit < 9; digit++) {
                    // With checkRequested, each non-given cell allows only its reference digit,
                    // and the method stops without declaring an end.
                    if (checkRequested && (givenValues[x][y] & 0xf) == 0) {
                        allowedDigits[x][y][digit] = referenceValues[x][y] == digit + 1;
                        dirtyCells[x][y] = true;
                    } else {
                        // Level 5 redraws any cell that has a disallowed digit.
                        if (currentLevel == 5 && !dirtyCells[x][y]) {
                            dirtyCells[x][y] = !allowedDigits[x][y][digit];
                        }
                        // Modes 1 and 2 start with all digits allowed; mode 1 then narrows them in
                        // applyLinePairs.
                        if (gameMode != 0) {
                            allowedDigits[x][y][digit] = true;
                        }
                    }
                }
            }
        }
        if (checkRequested) {
            checkRequested = false;
            gameEnded = false;
            return;
        }
        switch (gameMode) {
            case 0: {
                // Walks the board keeping the corner of the current box and rebuilds each cell's
                // allowed digits from its column, row and box.
                int boxTop = 0;
                int rowInBox = 0;
                for (int y = 0; y < gridRows; y++) {
                    if (rowInBox >= boxHeight) {
                        rowInBox -= boxHeight;
                        boxTop += boxHeight;
                    }
                    int boxLeft = 0;
                    int colInBox = 0;
                    for (int x = 0; x < gridCols; x++) {
                        boolean wasAllowed = false;
                        if (cellValues[x][y] > 0) {
                            wasAllowed = allowedDigits[x][y][cellValues[x][y] - 1];
                        }
                        for (int digit = 0; digit < 9; digit++) {
                            allowedDigits[x][y][digit] = true;
                        }
                        if (colInBox >= boxWidth) {
                            colInBox -= boxWidth;
                            boxLeft += boxWidth;
                        }
                        for (int other = 0; other < gridRows; other++) {
                            if (other != y && cellValues[x][other] > 0) {
                                allowedDigits[x][y][cellValues[x][other] - 1] = false;
                            }
                        }
                        for (int other = 0; other < gridCols; other++) {
                            if (other != x && cellValues[other][y] > 0) {
                                allowedDigits[x][y][cellValues[other][y] - 1] = false;
                            }
                        }
                        for (int by = 0; by < boxHeight; by++) {
                            for (int bx = 0; bx < boxWidth; bx++) {
                                if ((bx + boxLeft != x || by + boxTop != y) && cellValues[bx + boxLeft][by + boxTop] > 0) {
                                    allowedDigits[x][y][cellValues[bx + boxLeft][by + boxTop] - 1] = false;
                                }
                            }
                        }
                        colInBox++;
                        // Only cells whose own value flipped between allowed and conflicting are
                        // redrawn.
                        if (cellValues[x][y] > 0 && wasAllowed != allowedDigits[x][y][cellValues[x][y] - 1]) {
                            dirtyCells[x][y] = true;
                        }
                    }
                    rowInBox++;
                }
                // Untimed level 5 never ends by completion.
                if (currentLevel == 5 && !isTimedChallenge()) {
                    gameEnded = false;
                    return;
                }
                // Complete means no empty cell and no conflicting digit; the first conflict ends
                // the scan.
                boolean checking = true;
                for (int y = 0; y < gridRows && checking; y++) {
                    for (int x = 0; x < gridCols && checking; x++) {
                        if (cellValues[x][y] < 1) {
                            gameEnded = false;
                        } else if (cellValues[x][y] < 10 && !allowedDigits[x][y][cellValues[x][y] - 1]) {
                            gameEnded = false;
                            checking = false;
                        }
                    }
                }
                break;
            }
            case 1:
                // Sums are checked down, then across; every answer cell is redrawn and the game
                // ends only when each one equals the reference.
                applyLinePairs(false);
                applyLinePairs(true);
                for (int x = 0; x < gridCols; x++) {
                    for (int y = 0; y < gridRows; y++) {
                        dirtyCells[x][y] = dirtyCells[x][y] || cellValues[x][y] > 0 && cellValues[x][y] < 10;
                        if (cellValues[x][y] < 10 && cellValues[x][y] != referenceValues[x][y]) {
                            gameEnded = false;
                        }
                    }
                }
                break;
            // Ends when filled cells match the picture exactly; cross marks do not count.
            case 2:
                for (int y = 0; y < gridRows; y++) {
                    for (int x = 0; x < gridCols; x++) {
                        if (cellValues[x][y] == 0 && givenValues[x][y] != 0 || cellValues[x][y] != 0 && givenValues[x][y] == 0) {
                            gameEnded = false;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True if any filled cell holds a digit it is not allowed.
     */
    private static boolean hasConflicts() {
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                for (int digit = 0; digit < 9; digit++) {
                    if (cellValues[x][y] > 0 && !allowedDigits[x][y][cellValues[x][y] - 1]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // checks each run of cells after a clue against the clue's sum
    private static void applyLinePairs(boolean across) {
        // Down runs (across false) walk x lines along y and use the low clue field less 10; across
        // runs walk y lines along x and use bits 6 to 11. A run starts after a clue cell with a
        // non-zero target and ends before the next cell of 10 or more.
        int last = gridRows - 1;
        int lineCount = gridCols;
        if (across) {
            last = gridCols - 1;
            lineCount = gridRows;
        }
        for (int line = 0; line < lineCount; line++) {
            int pos = 0;
            do {
                int target = 0;
                int cluePos;
                do {
                    if (!across) {
                        int clue = cellValues[line][pos] & 0x3f;
                        cluePos = pos;
                        // The low field holds 10 plus the down sum, so values above 10 mean a down
                        // clue.
                        if (clue > 10) {
                            target = clue - 10;
                        }
                    } else {
                        int clue = cellValues[pos][line] >> 6 & 0x3f;
                        cluePos = pos;
                        if (clue > 0) {
                            target = clue;
                        }
                    }
                    if (++pos >= last) {
                        target = -1;
                    }
                } while (target == 0);
                if (target != -1) {
                    int runStart = pos;
                    int runEnd = pos;
                    boolean ended = false;
                    do {
                        if (++runEnd > last) {
                            ended = true;
                        } else if (!across) {
                            if (cellValues[line][runEnd] >= 10) {
                                ended = true;
                            }
                        } else if (cellValues[runEnd][line] >= 10) {
                            ended = true;
                        }
                        if (ended) {
                            runEnd--;
                        }
                    } while (!ended);
                    // Only runs of two or more cells are checked.
                    if (runEnd > runStart) {
                        int sum = 0;
                        boolean hasEmpty = false;
                        do {
                            int value;
                            if (!across) {
                                value = cellValues[line][pos];
                            } else {
                                value = cellValues[pos][line];
                            }
                            if (value < 10) {
                                if (value > 0) {
                                    sum += value;
                                    int other = runStart;
                                    do {
                                        if (other != pos) {
                                            // Each placed digit is disallowed in the run's other
                                            // cells, which marks duplicates.
                                            if (!across) {
                                                allowedDigits[line][other][value - 1] = false;
                                            } else {
                                                allowedDigits[other][line][value - 1] = false;
                                            }
                                        }
                                    } while (++other <= runEnd);
                                } else {
                                    hasEmpty = true;
                                }
                            }
                        } while (++pos <= runEnd);
                        // An incomplete run sets slot 0 (3 across) of its clue false once the sum
                        // reaches the target; a complete run sets it false when the sum differs,
                        // and slot 2 (5 across) false when it matches.
                        if (hasEmpty) {
                            gameEnded = false;
                            if (!across) {
                                if (sum >= target) {
                                    allowedDigits[line][cluePos][0] = false;
                                }
                            } else if (sum >= target) {
                                allowedDigits[cluePos][line][3] = false;
                            }
                        } else if (!across) {
                            if (sum != target) {
                                gameEnded = false;
                                allowedDigits[line][cluePos][0] = false;
                            }
                            if (sum == target) {
                                allowedDigits[line][cluePos][2] = false;
                            }
                        } else {
                            if (sum != target) {
                                gameEnded = false;
                                allowedDigits[cluePos][line][3] = false;
                            }
                            if (sum == target) {
                                allowedDigits[cluePos][line][5] = false;
                            }
                        }
                    }
                }
            } while (pos < last);
        }
    }

    /**
     * Removes all notes and marks from the grid.
     */
    private static void clearMarks() {
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                cellMarks[x][y] = 0;
            }
        }
    }

    /**
     * Twelve bits from three nibbles, low nibble first; Java evaluates the operands left to right,
     * which fixes the read order.
     */
    private static int readRunValue() {
        return readNibble() + (readNibble() << 4) + (readNibble() << 8);
    }

    /**
     * Reads the low nibble of a byte, then its high nibble, then moves to the next byte.
     */
    private static byte readNibble() {
        int value = readPackedValue(packedNibbleIndex);
        if (nibbleHigh) {
            value >>= 4;
            packedNibbleIndex++;
        }
        int nibble = value & 0xf;
        nibbleHigh = !nibbleHigh;
        return (byte) nibble;
    }

    /**
     * Reads each byte's bits from bit 0 upwards.
     */
    private static byte readBit() {
        short value = readPackedValue(packedByteIndex);
        int bit = value >> packedBitIndex++ & 1;
        if (packedBitIndex > 7) {
            packedByteIndex++;
            packedBitIndex = 0;
        }
        return (byte) bit;
    }

    /**
     * Allows every digit in every cell of the 10x10 arrays and empties all cells below 10.
     */
    private static void initCandidates() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (cellValues[x][y] < 10) {
                    cellValues[x][y] = 0;
                }
                for (int digit = 0; digit < 9; digit++) {
                    candidates[x][y][digit] = true;
                }
            }
        }
    }

    /**
     * Creates candidate arrays for the largest 10x10 grid, then the board arrays.
     */
    private static void allocateBoards() {
        candidates = new boolean[10][][];
        candidateSnapshot = new boolean[10][][];
        cellCandidateCounts = new int[10][];
        for (int x = 0; x < 10; x++) {
            candidates[x] = new boolean[10][];
            candidateSnapshot[x] = new boolean[10][];
            cellCandidateCounts[x] = new int[10];
            for (int y = 0; y < 10; y++) {
                candidates[x][y] = new boolean[9];
                candidateSnapshot[x][y] = new boolean[9];
            }
        }
        resetBoards();
    }

    /**
     * Creates the 10x10 board arrays on the first call only, then clears values and marks; 10 is
     * the largest grid side used.
     */
    private static void resetBoards() {
        if (cellValues == null) {
            cellValues = new int[10][10];
            dirtyCells = new boolean[10][10];
            cellMarks = new short[10][10];
            allowedDigits = new boolean[10][10][9];
            colRuns = new byte[10][6];
            colRunCounts = new byte[10];
            rowRuns = new byte[10][6];
            rowRunCounts = new byte[10];
            givenValues = new int[10][10];
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                cellValues[x][y] = 0;
                cellMarks[x][y] = 0;
            }
        }
    }

    /**
     * True if a press in mask arrived since the last consumed press. A match clears every pending
     * press bit, not only mask's, so a second test in the same frame sees nothing. With mask 1023
     * the held bits above the number keys are dropped too.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keyPressedBits & mask) != 0) {
            keyPressedBits = 0;
            if (mask == 1023) {
                keyState &= 0x3ff;
            }
            return true;
        }
        return false;
    }

    /**
     * True on the first frame a key in mask is held, then once per 200 ms while it stays held;
     * keyRepeatTime moves by whole 200 ms steps so the rate does not drift. Release clears the
     * timing the next time the same mask is checked.
     */
    public static boolean checkKeyRepeat(int mask) {
        if ((keyState & mask) != 0) {
            if (keyRepeatTime != 0L && keyRepeatMask == mask) {
                if (System.currentTimeMillis() - keyRepeatTime > 200L) {
                    keyRepeatTime += 200L;
                    return true;
                }
                return false;
            }
            keyRepeatMask = mask;
            keyRepeatTime = System.currentTimeMillis();
            return true;
        }
        if (keyRepeatMask == mask) {
            keyRepeatTime = 0L;
        }
        return false;
    }

    /**
     * Key code -10 is ignored. On the screen where VoyageCanvas is in state 4, each key code is
     * compared with the next character of a fixed sequence: a mismatch restarts it, and a full
     * match sets cheatUnlocked and saveSlot 31. The key's bits then go into both the held and the
     * pressed sets.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        if (resumeMusicOnKey) {
            resumeMusicOnKey = false;
            sudoku3In1.sound.playMusic(VoyageCanvas.currentMusic, VoyageCanvas.musicLoopCount);
        }
        if (screenState == 1 && VoyageCanvas.screenState == 4) {
            if (keyCode == "435763".charAt(cheatIndex)) {
                cheatIndex++;
                if (cheatIndex == "435763".length()) {
                    cheatIndex = 0;
                    cheatUnlocked = true;
                    VoyageCanvas.saveSlot = 31;
                }
            } else {
                cheatIndex = 0;
            }
        }
        int mask = keyToMask(keyCode);
        keyState |= mask;
        keyPressedBits |= mask;
    }

    /**
     * Clears the key's bits from the held and pending sets.
     */
    public final void keyReleased(int keyCode) {
        int mask = ~keyToMask(keyCode);
        keyState &= mask;
        keyPressedBits &= mask;
    }

    /**
     * Bit layout: number key n gives 1 << n, '*' 0x400, '#' 0x800, fire 0x1000, up 0x2000, right
     * 0x4000, down 0x8000, left 0x10000 and the action key 0x100000. Soft keys return fixed masks,
     * 0xC0000 for right and 0x220000 for left. Codes 48 to 57, 35 and 42 are the MIDP number,
     * pound and star keys; game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE.
     */
    private int keyToMask(int keyCode) {
        int mask = 0;
        if (KeyCodes.isRightSoftKey(keyCode)) {
            return 786432;
        }
        if (KeyCodes.isLeftSoftKey(keyCode)) {
            return 2228224;
        }
        if (KeyCodes.isActionKey(keyCode)) {
            mask = 0x100000;
        }
        if (keyCode == 53) {
            mask |= 0x20;
        } else if (keyCode == 49) {
            mask |= 2;
        } else if (keyCode == 51) {
            mask |= 8;
        } else if (keyCode == 55) {
            mask |= 0x80;
        } else if (keyCode == 57) {
            mask |= 0x200;
        } else if (keyCode == 35) {
            mask |= 0x800;
        } else if (keyCode == 42) {
            mask |= 0x400;
        } else if (keyCode == 50) {
            mask |= 4;
        } else if (keyCode == 52) {
            mask |= 0x10;
        } else if (keyCode == 54) {
            mask |= 0x40;
        } else if (keyCode == 56) {
            mask |= 0x100;
        } else if (keyCode == 48) {
            mask |= 1;
        } else {
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) != 0) {
                if (gameAction == 8) {
                    mask |= 0x1000;
                } else if (gameAction == 1) {
                    mask |= 0x2000;
                } else if (gameAction == 6) {
                    mask |= 0x8000;
                } else if (gameAction == 2) {
                    mask |= 0x10000;
                } else if (gameAction == 5) {
                    mask |= 0x4000;
                }
            }
        }
        return mask;
    }

    /**
     * Drops every held and pending key and the repeat timing.
     */
    public static void resetKeys() {
        keyRepeatTime = 0L;
        keyState = 0;
        keyPressedBits = 0;
    }

    /**
     * Starts or resumes play on currentLevel: resets per-game state, sets the time limit, loads or
     * restores the board, solves it for the reference, lays it out and starts the clock.
     */
    public static void startGame() {
        clearMoves();
        pausedFlag = false;
        screenState = 2;
        levelDone = false;
        pauseStartTime = 0L;
        tickerText = null;
        fadeDone = false;
        fadeStep = 0;
        fadeFinished = false;
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        playStartTime = 0L;
        checkRequested = false;
        VoyageCanvas.inPlay = true;
        rightKeyHeld = false;
        leftKeyHeld = false;
        fireKeyHeld = false;
        digitHoldTicks = -1;
        viewX = 0;
        viewY = 0;
        flashTimer = -1;
        if (gameMode == 2) {
            // Example: mode 0, difficulty 2, variant 1 gives 4 + 3 + 16 = 23 minutes.
            timeLimitMinutes = 3 + variant * 1 + difficulty * 1;
        } else if (gameMode == 1) {
            timeLimitMinutes = 10 + variant * 4 + difficulty * 8;
        } else {
            timeLimitMinutes = 4 + variant * 3 + difficulty * 8;
        }
        if (currentLevel == 5) {
            // Level 5 loads a 9x9 layout, empties it, and restores its own saved board if there is
            // one.
            loadPuzzle(0, 2, 1, 0);
            clearBoardAll();
            if (modeData[currentLevel][2] != -1) {
                restoreState();
            }
        } else if (currentLevel == 6) {
            variant = modeData[currentLevel][0];
            // Level 6 loads for its stored variant and then lays its saved board over it.
            loadPuzzle(0, 2, variant, 0);
            restoreState();
        } else {
            inputMode = 2;
            // Column 2 not -1 means a saved game: the same puzzle index is loaded and the saved
            // cells are laid over it.
            if (modeData[currentLevel][2] != -1) {
                loadPuzzle(gameMode, difficulty, variant, modeData[currentLevel][6]);
                restoreState();
            } else {
                loadPuzzle(gameMode, difficulty, variant, puzzleIndex);
                // A new game clears flag 0x1 and sets 0x4 and 0x8, which revealCell and
                // checkEntries clear, and counts a start in the mode's column 7.
                modeData[currentLevel][5] &= ~1;
                modeData[currentLevel][5] |= 0xc;
                if (currentLevel != 6) {
                    modeData[gameMode][7]++;
                }
                mistakeCount = 0;
            }
        }
        trySolve();
        // Counts the non-given cells that score in finishLevel.
        emptyCellCount = 0;
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                if (givenValues[x][y] == 0) {
                    emptyCellCount++;
                }
            }
        }
        cursorX = 0;
        cursorY = 0;
        // Layout is computed before drawFrame draws every cell, so any dirty flags left over are
        // cleared afterwards.
        computeLayout();
        drawFrame();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                dirtyCells[x][y] = false;
            }
        }
        inputMode = 2;
        if (solveMode) {
            solveState = 0;
        }
        VoyageCanvas.playSound(0);
        // Session offsets, so statistics add only the time played from here.
        startSecondsOffset = elapsedSeconds;
        startMinutesOffset = elapsedMinutes;
        // restoreState already back-dated playStartTime for a resumed game; a new game starts now.
        if (playStartTime == 0L) {
            playStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Empties every cell, given or not, then rechecks the board.
     */
    private static void clearBoardAll() {
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                cellValues[x][y] = 0;
                givenValues[x][y] = 0;
                cellMarks[x][y] = 0;
            }
        }
        checkBoard();
    }

    /**
     * Steps back one entry and restores its old value and marks (slots 2 and 3); redoMove
     * reapplies the new ones (slots 4 and 5). Undone entries remain until the next new move drops
     * them.
     */
    static void undoMove() {
        if (moveCount > 0) {
            applyMove((int[]) moveHistory.elementAt(--moveCount), 2);
        }
    }

    static void redoMove() {
        if (moveCount < moveHistory.size()) {
            applyMove((int[]) moveHistory.elementAt(moveCount++), 4);
        }
    }

    /**
     * Writes the value and marks at slots at and at+1 of the move, redraws the cell and rechecks
     * the board.
     */
    private static void applyMove(int[] move, int at) {
        cellValues[move[0]][move[1]] = move[at];
        cellMarks[move[0]][move[1]] = (short) move[at + 1];
        dirtyCells[move[0]][move[1]] = true;
        checkBoard();
    }

    /**
     * Forgets all undo and redo entries.
     */
    private static void clearMoves() {
        moveHistory.removeAllElements();
        moveCount = 0;
        undoAvailable = false;
    }

    /**
     * Puts every cell back to its given (empty in mode 2), clears notes and history and sets flag
     * 0x80, which withholds level 6's no-hint bonus. Except on level 4 the clock restarts, with
     * pauseStartTime set to the same instant so a following resume adds only the time since the
     * restart.
     */
    static void restartPuzzle() {
        clearMoves();
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                if (gameMode == 2) {
                    cellValues[x][y] = 0;
                } else {
                    cellValues[x][y] = givenValues[x][y];
                }
                cellMarks[x][y] = 0;
            }
        }
        if (currentLevel < 7) {
            modeData[currentLevel][5] |= 0x80;
        }
        checkBoard();
        if (currentLevel != 4) {
            playStartTime = System.currentTimeMillis();
            pauseStartTime = playStartTime;
            elapsedSeconds = 0;
            elapsedMinutes = 0;
        }
    }

    /**
     * Redraws the whole board image: background, grid centred on the canvas, the mode's grid and
     * every cell, header and footer, the title, the soft keys and on level 5 a status line.
     */
    private static void drawFrame() {
        offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (VoyageCanvas.images[1] != null) {
            offscreenGraphics.drawImage(VoyageCanvas.images[1], halfCanvasWidth, centerY, 3);
        } else {
            offscreenGraphics.setColor(16446146);
            offscreenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        // Grid size includes the gaps between boxes.
        gridHeight = gridRows * cellHeight;
        gridWidth = gridCols * cellWidth;
        gridWidth += (boxesAcross - 1) * cellGap;
        gridHeight += (boxesDown - 1) * cellGap;
        gridX = canvasWidth - gridWidth >> 1;
        gridY = canvasHeight - gridHeight >> 1;
        switch (gameMode) {
            case 0:
                drawGridBorder();
                for (int y = 0; y < gridRows; y++) {
                    for (int x = 0; x < gridCols; x++) {
                        drawCellAt(offscreenGraphics, x, y);
                    }
                }
                break;
            case 1:
                drawGridBorder();
                offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                offscreenGraphics.setColor(2835048);
                offscreenGraphics.fillRect(gridX, gridY, gridWidth, gridHeight);
                for (int y = 0; y < gridRows; y++) {
                    for (int x = 0; x < gridCols; x++) {
                        drawCell(offscreenGraphics, 0, 0, x, y);
                    }
                }
                break;
            case 2:
                drawNonogramGrid();
                break;
            default:
                break;
        }
        VoyageCanvas.drawHeader(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (currentLevel != 5) {
            if (currentLevel == 4) {
                // Level 4 shows string 178 and its progress string; other levels show the variant
                // name from string 61 up.
                VoyageCanvas.drawString(offscreenGraphics, getString(178) + " " + getString(168 + VoyageCanvas.progress), 3, 0, 20, 0);
            } else {
                VoyageCanvas.drawString(offscreenGraphics, getString(61 + variant), 3, 0, 20, 0);
            }
        }
        VoyageCanvas.drawFooter(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        // inputMode 12 shows both soft keys; a finished mode 2 picture or a solved board shows
        // only the left one; otherwise only the right one.
        if (inputMode == 12) {
            VoyageCanvas.drawSoftKeys(33, 30);
        } else if (gameMode == 2 && fadeDone || solveMode && gameEnded) {
            VoyageCanvas.drawSoftKeys(33, -1);
        } else {
            VoyageCanvas.drawSoftKeys(-1, 30);
        }
        if (currentLevel == 5) {
            int textId;
            if (solveMode) {
                textId = 125;
            } else if (isTimedChallenge()) {
                textId = 135;
            } else {
                textId = 134;
            }
            VoyageCanvas.drawString(offscreenGraphics, getString(textId), halfScreenWidth, 0, 17, 0);
        }
        // Screen height less the top margin on both sides.
        windowHeight = screenHeight - (VoyageCanvas.topMargin << 1);
    }

    private static void drawGridBorder() {
        offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(gridX - 3, gridY - 3, gridWidth + 6, gridHeight + 6);
        // random dashed edges above and below
        for (int side = 0; side < 2; side++) {
            // Each side gets black edges with dashes of random length up to a quarter of its
            // length, gaps half as long, clamped at the end; every redraw looks slightly
            // different.
            int pos = 0;
            int edgeY = side == 0 ? gridY - 3 - 1 : gridY + gridHeight + 3;
            boolean solid = (random.nextInt() & 1) == 1;
            do {
                int length = randomInt(gridWidth >> 2);
                if (!solid) {
                    length >>= 1;
                }
                if (length + pos > gridWidth) {
                    length = gridWidth - pos;
                }
                if (solid) {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(gridX + pos + 1, edgeY, length - 2, 1);
                    offscreenGraphics.setColor(10591101);
                    offscreenGraphics.fillRect(gridX + pos, edgeY, 1, 1);
                    offscreenGraphics.fillRect(gridX + pos + length - 1, edgeY, 1, 1);
                }
                pos += length;
                solid = !solid;
            } while (pos < gridWidth);
        }
        // and left and right
        for (int side = 0; side < 2; side++) {
            int pos = 0;
            int edgeX = side == 0 ? gridX - 3 - 1 : gridX + gridWidth + 3;
            boolean solid = (random.nextInt() & 1) == 1;
            do {
                int length = randomInt(gridHeight >> 2);
                if (!solid) {
                    length >>= 1;
                }
                if (length + pos > gridHeight) {
                    length = gridHeight - pos;
                }
                if (solid) {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(edgeX, gridY + pos + 1, 1, length - 2);
                    offscreenGraphics.setColor(10591101);
                    offscreenGraphics.fillRect(edgeX, gridY + pos, 1, 1);
                    offscreenGraphics.fillRect(edgeX, gridY + pos + length - 1, 1, 1);
                }
                pos += length;
                solid = !solid;
            } while (pos < gridHeight);
        }
        // Frames 0 to 3 of corner sprite 546 from image 11 sit on the four corners.
        drawSprite(offscreenGraphics, 546, gridX - 3, gridY - 3, 0, 11, false);
        drawSprite(offscreenGraphics, 546, gridX + gridWidth + 3, gridY - 3, 1, 11, false);
        drawSprite(offscreenGraphics, 546, gridX - 3, gridY + gridHeight + 2, 2, 11, false);
        drawSprite(offscreenGraphics, 546, gridX + gridWidth + 3, gridY + gridHeight + 2, 3, 11, false);
    }

    /**
     * Lays out mode 2 with a row header on the left and a column header on top, each sized for the
     * most runs. gridX and gridY shift several times while two borders and the headers are drawn,
     * and end half a header right and down of the centred grid, so headers and grid together stay
     * centred; cellX and cellY add the header sizes to match.
     */
    private static void drawNonogramGrid() {
        if (cellWidth < 6) {
            cellWidth = 6;
            gridX -= 8;
            gridWidth += 16;
        }
        if (cellHeight < 6) {
            cellHeight = 6;
            gridY -= 8;
            gridHeight += 16;
        }
        // Each clue number slot is (w + 2) * 2 wide and h + 4 tall, from the size of the first
        // frame of sprite 486; + binds before <<.
        int numberWidth = charData[488] + 2 << 1;
        int numberHeight = charData[489] + 4;
        rowHeaderWidth = numberWidth * maxRowRuns;
        rowHeaderWidth++;
        colHeaderHeight = numberHeight * maxColRuns;
        colHeaderHeight++;
        gridX -= rowHeaderWidth >> 1;
        gridWidth += rowHeaderWidth;
        gridY += colHeaderHeight >> 1;
        drawGridBorder();
        gridY -= colHeaderHeight;
        gridHeight += colHeaderHeight;
        gridX += rowHeaderWidth;
        gridWidth -= rowHeaderWidth;
        drawGridBorder();
        gridX -= rowHeaderWidth;
        gridWidth += rowHeaderWidth;
        int x = gridX + rowHeaderWidth;
        for (int col = 0; col < gridCols; col++) {
            offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            if ((col & 1) == 1) {
                offscreenGraphics.setColor(16374528);
            } else {
                offscreenGraphics.setColor(16773257);
            }
            offscreenGraphics.fillRect(x, gridY, cellWidth, colHeaderHeight - 1);
            // Column numbers are bottom-aligned in the header; a column without runs shows 0.
            int y = gridY + numberHeight * (maxColRuns - colRunCounts[col]);
            if (colRunCounts[col] == 0) {
                drawNumber(x, y - numberHeight, 0, cellWidth, numberHeight);
            } else {
                for (int i = 0; i < colRunCounts[col]; i++) {
                    drawNumber(x, y, colRuns[col][i], cellWidth, numberHeight);
                    y += numberHeight;
                }
            }
            x += cellWidth;
        }
        int y = gridY + colHeaderHeight;
        for (int row = 0; row < gridRows; row++) {
            offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            if ((row & 1) == 1) {
                offscreenGraphics.setColor(16374528);
            } else {
                offscreenGraphics.setColor(16773257);
            }
            offscreenGraphics.fillRect(gridX, y, rowHeaderWidth - 1, cellHeight);
            // Row numbers are right-aligned in the header; a row without runs shows 0.
            int numberX = gridX + numberWidth * (maxRowRuns - rowRunCounts[row]);
            if (rowRunCounts[row] == 0) {
                drawNumber(numberX - numberWidth, y, 0, numberWidth, cellHeight);
            } else {
                for (int i = 0; i < rowRunCounts[row]; i++) {
                    drawNumber(numberX, y, rowRuns[row][i], numberWidth, cellHeight);
                    numberX += numberWidth;
                }
            }
            y += cellHeight;
        }
        gridX += rowHeaderWidth;
        gridY += colHeaderHeight;
        offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        offscreenGraphics.setColor(11316396);
        offscreenGraphics.fillRect(gridX + 1, gridY + 1, cellWidth * gridCols - 1, cellHeight * gridRows - 1);
        offscreenGraphics.setColor(0);
        // Dark lines split the picture area in half both ways.
        offscreenGraphics.fillRect(gridX + (cellWidth * gridCols >> 1), gridY + 1, 1, cellHeight * gridRows - 1);
        offscreenGraphics.fillRect(gridX + 1, gridY + (cellHeight * gridRows >> 1), cellWidth * gridCols - 1, 1);
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                drawCellAt(offscreenGraphics, col, row);
            }
        }
        System.out.println("gridsize_y = " + gridHeight);
        System.out.println("totalssize_y = " + colHeaderHeight);
        System.out.println("windowH = " + windowHeight);
    }

    /**
     * Draws value centred in the area with sprite 486; two-digit values put the tens left of
     * centre and the ones one pixel right of it.
     */
    private static void drawNumber(int x, int y, int value, int areaWidth, int areaHeight) {
        byte digitWidth = charData[488];
        byte digitHeight = charData[489];
        int ones = value % 10;
        int tens = (value - ones) / 10;
        int middleX = x + (areaWidth >> 1);
        int top = y + (areaHeight - digitHeight >> 1);
        if (tens == 0) {
            drawSprite(offscreenGraphics, 486, middleX - (digitWidth >> 1), top, ones, 5, false);
            return;
        }
        drawSprite(offscreenGraphics, 486, middleX - digitWidth, top, tens, 5, false);
        drawSprite(offscreenGraphics, 486, middleX + 1, top, ones, 5, false);
    }

    /**
     * Converts grid coordinates into box and in-box indexes for drawCell.
     */
    private static void drawCellAt(Graphics graphics, int col, int row) {
        drawCell(graphics, col / boxWidth, row / boxHeight, col % boxWidth, row % boxHeight);
    }

    /**
     * Draws one cell into graphics, with the drawing chosen by mode and cell state, then the bevel
     * of digit cells.
     */
    private static void drawCell(Graphics graphics, int boxX, int boxY, int cellInBoxX, int cellInBoxY) {
        int col = boxX * boxWidth + cellInBoxX;
        int row = boxY * boxHeight + cellInBoxY;
        int x = gridX + col * cellWidth;
        int y = gridY + row * cellHeight;
        if (gameMode == 0) {
            x += boxX * cellGap;
            y += boxY * cellGap;
        }
        graphics.setClip(x, y, cellWidth, cellHeight);
        if (gameMode == 2) {
            if (cellValues[col][row] != 0) {
                graphics.setColor(cellValues[col][row]);
                // Once the game ends, fills cover the grid lines so the cells join into the
                // picture.
                if (gameEnded) {
                    graphics.fillRect(x, y, cellWidth, cellHeight);
                } else {
                    graphics.fillRect(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
                }
            } else {
                graphics.setClip(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
                if (VoyageCanvas.images[2] != null) {
                    graphics.drawImage(VoyageCanvas.images[2], halfCanvasWidth, centerY, 3);
                } else {
                    graphics.setColor(16315604);
                    graphics.fillRect(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
                }
                // Marked empty cells get a diagonal cross.
                if (cellMarks[col][row] != 0) {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.drawLine(x + 1, y + 1, x + cellWidth - 1, y + cellHeight - 1);
                    offscreenGraphics.drawLine(x + 1, y + cellHeight - 1, x + cellWidth - 1, y + 1);
                }
            }
        } else if (cellValues[col][row] > 10) {
            // clue cell with across and down sums
            int downSum = (cellValues[col][row] & 0x3f) - 10;
            // The across sum fills the upper-right triangle, row i from x + i to the right edge,
            // with its digits in the top right.
            int acrossSum = cellValues[col][row] >> 6 & 0x3f;
            int digitStep = charData[488] + 1;
            if (acrossSum > 0) {
                graphics.setColor(16374528);
                for (int i = 0; i < cellWidth; i++) {
                    graphics.fillRect(x + i, y + i, cellWidth - i, 1);
                }
                int ones = acrossSum % 10;
                int tens = acrossSum / 10;
                int digitX = x + cellWidth - digitStep;
                int digitY = y;
                // Small cells shift the across digits one pixel right, larger ones one pixel down.
                if (cellWidth <= 12) {
                    digitX++;
                } else {
                    digitY++;
                }
                if (tens > 0) {
                    drawSprite(graphics, 486, digitX - digitStep, digitY, tens, 5, false);
                }
                drawSprite(graphics, 486, digitX, digitY, ones, 5, false);
                graphics.setClip(x, y, cellWidth, cellHeight);
            }
            if (downSum > 0) {
                // The down sum fills the lower-left triangle with its digits in the bottom left.
                graphics.setColor(16773257);
                for (int i = 1; i < cellHeight; i++) {
                    graphics.fillRect(x + i - 1, y + i, 1, cellHeight - i);
                }
                int digitX = x;
                int digitY = y + cellHeight - charData[489];
                if (cellWidth > 12) {
                    digitY--;
                    digitX++;
                }
                int ones = downSum % 10;
                int tens;
                if ((tens = downSum / 10) > 0) {
                    drawSprite(graphics, 486, digitX, digitY, tens, 5, false);
                    digitX += digitStep;
                }
                drawSprite(graphics, 486, digitX, digitY, ones, 5, false);
                graphics.setClip(x, y, cellWidth, cellHeight);
            }
        } else if (cellValues[col][row] != 10) {
            // Given cells get a highlighted background and frame 8, or frame 9 when they conflict.
            if (givenValues[col][row] > 0) {
                graphics.setColor(16374528);
                graphics.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
                int frame;
                if (!allowedDigits[col][row][cellValues[col][row] - 1]) {
                    frame = 9;
                } else {
                    frame = 8;
                }
                drawDigitOverlay(graphics, givenValues[col][row], x, y, frame);
            } else if (flashTimer > -1 && flashX == col && flashY == row) {
                // The flash is drawn straight onto the screen, not into the board image.
                drawFlash(flashTimer, x, y);
                drawDigitOverlay(currentGraphics, cellValues[col][row], x, y, 6);
            } else {
                graphics.setClip(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
                if (VoyageCanvas.images[2] != null) {
                    graphics.drawImage(VoyageCanvas.images[2], halfCanvasWidth, centerY, 3);
                } else {
                    graphics.setColor(16315604);
                    graphics.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
                }
                // Solve highlights use the counter as the frame; a finished highlight shows frame
                // 6.
                if (solveMode) {
                    if (cellMarks[col][row] > 0) {
                        drawDigitOverlay(graphics, cellValues[col][row], x, y, cellMarks[col][row]);
                    } else if (cellMarks[col][row] < 0) {
                        drawDigitOverlay(graphics, cellValues[col][row], x, y, 6);
                    }
                } else if (col == cursorX && row == cursorY && digitHoldTicks >= 3) {
                    // While a number key is held, frames 0 to 6 animate the digit in, or out in
                    // reverse when the same digit is being erased.
                    int digit = log2(selectedMask);
                    int frame = digitHoldTicks - 3;
                    if (cellValues[col][row] == digit) {
                        frame = 6 - frame;
                    }
                    drawDigitOverlay(graphics, digit, x, y, frame);
                } else if (cellValues[col][row] > 0) {
                    // Values show frame 6, or 7 when they conflict.
                    int digit = cellValues[col][row];
                    int frame;
                    if (!allowedDigits[col][row][cellValues[col][row] - 1]) {
                        frame = 7;
                    } else {
                        frame = 6;
                    }
                    drawDigitOverlay(graphics, digit, x, y, frame);
                } else if (cellMarks[col][row] != 0) {
                    // Notes show in the full box when the cell is large enough, as a 3x3 grid of
                    // squares in the grid-notes style, or otherwise as tiny digits flowing left to
                    // right in the note grid.
                    if (cellWidth >= minCellWidth && cellHeight >= minCellHeight) {
                        drawCellBox(offscreenGraphics, x + (cellWidth - charData[344] >> 1), y + (cellHeight - charData[345] >> 1), true, col, row);
                    } else if (VoyageCanvas.gridNotes) {
                        for (int noteRow = 0; noteRow < 3; noteRow++) {
                            for (int noteCol = 0; noteCol < 3; noteCol++) {
                                int noteX = x + (noteGap + noteSize) * noteCol + noteOffsetX;
                                int noteY = y + (noteGap + noteSize) * noteRow + noteOffsetY;
                                // The square for note bit noteRow*3 + noteCol is dark when the
                                // note is set.
                                graphics.setColor((cellMarks[col][row] & 1 << noteRow * 3 + noteCol) != 0 ? 0 : 14594426);
                                graphics.fillRect(noteX, noteY, noteSize, noteSize);
                            }
                        }
                    } else {
                        int markRow = 0;
                        int markCol = 0;
                        int marginX = cellWidth - noteCellWidth * noteCols >> 1;
                        int marginY = cellHeight - noteCellHeight * noteRows >> 1;
                        for (int digit = 0; digit < digitCount; digit++) {
                            if ((cellMarks[col][row] & 1 << digit) != 0) {
                                drawSprite(offscreenGraphics, 486, x + marginX + markCol * noteCellWidth, y + marginY + markRow * noteCellHeight, digit + 1, 5,
                                        false);
                                markCol++;
                                if (markCol == noteCols) {
                                    markCol = 0;
                                    markRow++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Digit cells of modes 0 and 1 get a bevel: light on the top and left, grey on the bottom
        // and right.
        if (cellValues[col][row] < 10 && gameMode != 2) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x + 1, y, cellWidth - 2, 1);
            graphics.fillRect(x, y + 1, 1, cellHeight - 2);
            graphics.setColor(8421504);
            graphics.fillRect(x + 1, y + cellHeight - 1, cellWidth - 2, 1);
            graphics.fillRect(x + cellWidth - 1, y + 1, 1, cellHeight - 2);
        }
    }

    /**
     * Steps 0 to 7 rise to 3 and fall back (step 5 draws like 2); each step darkens the light
     * colour by 16 per channel, or by 50 in red and green only with inputMode 6.
     */
    private static void drawFlash(int step, int x, int y) {
        if (step > 3) {
            step = 7 - step;
        }
        VoyageCanvas.resetClip();
        if (inputMode == 6) {
            int fade = step * 50;
            currentGraphics.setColor(253 - fade, 248 - fade, 216);
        } else {
            int fade = step * 16;
            currentGraphics.setColor(253 - fade, 248 - fade, 216 - fade);
        }
        currentGraphics.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
    }

    /**
     * Image 4 is a sheet of 17-pixel squares with the frame by column and value-1 by row; the clip
     * shows one square centred in the cell. Example: value 3, frame 6 reads the square at (102,
     * 34).
     */
    private static void drawDigitOverlay(Graphics graphics, int value, int x, int y, int frame) {
        int left = x + (cellWidth - 17 >> 1);
        int top = y + (cellHeight - 17 >> 1);
        int frameX = frame * 17;
        value--;
        int frameY = value * 17;
        graphics.setClip(left, top, 17, 17);
        if (VoyageCanvas.images[4] == null) {
            System.out.println("VoyageCanvas.images[img_numbers] == null");
        }
        graphics.drawImage(VoyageCanvas.images[4], left - frameX, top - frameY, 20);
    }

    /**
     * Aims at 66 ms per frame, about 15 frames a second, measured from the end of the last sleep;
     * an overrun still sleeps 10 ms. Example: 20 ms of work sleeps 46 ms.
     */
    private static void frameDelay() {
        long delay;
        if ((delay = 66L - (System.currentTimeMillis() - lastFrameTime)) < 0L) {
            delay = 10L;
        }
        if (delay > 66L) {
            delay = 66L;
        }
        try {
            Thread.sleep(delay);
        } catch (Exception e) {}
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws frame of the sprite whose records start at spriteIndex in charData, using image
     * imageIndex. The source rectangle is placed so the anchor point lands at (x, y); frames
     * wholly outside the clip bounds are skipped, and a missing image only prints its name.
     */
    static void drawSprite(Graphics graphics, int spriteIndex, int x, int y, int frame, int imageIndex, boolean flip) {
        Image image;
        if ((image = VoyageCanvas.images[imageIndex]) == null) {
            System.out.println("Trying to display image " + VoyageCanvas.imageNames[imageIndex] + ".png");
            return;
        }
        // six bytes per frame: anchor x/y, width, height, source x/y
        int offset = spriteIndex + frame * 6;
        // Bytes are read signed and turned into 0 to 255 below. Example: anchor (10, 4) and source
        // (8, 0) put the frame's top-left at (x - 2, y - 4) and the image at x - 10.
        int anchorX = charData[offset];
        int anchorY = charData[offset + 1];
        int frameWidth = charData[offset + 2];
        int frameHeight = charData[offset + 3];
        int sourceX = charData[offset + 4];
        int sourceY = charData[offset + 5];
        if (frameWidth < 0) {
            frameWidth += 256;
        }
        if (frameHeight < 0) {
            frameHeight += 256;
        }
        if (anchorX < 0) {
            anchorX += 256;
        }
        if (anchorY < 0) {
            anchorY += 256;
        }
        if (sourceX < 0) {
            sourceX += 256;
        }
        if (sourceY < 0) {
            sourceY += 256;
        }
        // Mirrored frames measure the source from the image's right edge and are drawn through
        // DirectGraphics with a horizontal flip (8192).
        if (flip) {
            int mirroredX = image.getWidth() - (sourceX + frameWidth);
            int flippedAnchorX = image.getWidth() - anchorX - mirroredX;
            int offsetY = anchorY - sourceY;
            int left = x - flippedAnchorX;
            int top = y - offsetY;
            if (left + frameWidth >= clipMinX && left < clipMaxX && top + frameHeight >= clipMinY && top < clipMaxY) {
                clipTo(graphics, left, top, frameWidth, frameHeight);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, left - mirroredX, top - sourceY, 20, 8192);
                return;
            }
        } else {
            int left = x - (anchorX - sourceX);
            int top = y - (anchorY - sourceY);
            if (left + frameWidth >= clipMinX && left < clipMaxX && top + frameHeight >= clipMinY && top < clipMaxY) {
                clipTo(graphics, left, top, frameWidth, frameHeight);
                graphics.drawImage(image, left - sourceX, top - sourceY, 20);
            }
        }
    }

    /**
     * Intersects the rectangle with the clip bounds before setting it as the clip.
     */
    static void clipTo(Graphics graphics, int clipX, int clipY, int clipW, int clipH) {
        if (clipX < clipMinX) {
            clipW -= clipMinX - clipX;
            clipX = clipMinX;
        }
        if (clipX + clipW > clipMaxX) {
            clipW = clipMaxX - clipX;
        }
        if (clipY < clipMinY) {
            clipH -= clipMinY - clipY;
            clipY = clipMinY;
        }
        if (clipY + clipH > clipMaxY) {
            clipH = clipMaxY - clipY;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reads the fixed 858 bytes; a read error leaves the rest of charData zero.
     */
    private static void loadCharData() {
        InputStream resourceStream = sudoku3In1.canvas.getClass().getResourceAsStream("/char_data.dat");
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            charData = new byte[858];
            for (int i = 0; i < 858; i++) {
                charData[i] = stream.readByte();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pauses once: stops all sound, records the pause start unless one is already set, and opens
     * pause menu 11. With a message open it only arranges for the music to restart on the next
     * key.
     */
    private static void pauseGame() {
        if (!VoyageCanvas.messageActive) {
            resumeMusicOnKey = true;
            VoyageCanvas.currentMusic = -1;
            sudoku3In1.sound.stopAll();
            pausedFlag = true;
            if (pauseStartTime == 0L) {
                pauseStartTime = currentTime;
            }
            VoyageCanvas.showPauseMenu(11);
            return;
        }
        resumeMusicOnKey = true;
        VoyageCanvas.currentMusic = -1;
    }

    /**
     * Returns 0 to max-1 from the shared generator; max must not be 0.
     */
    static int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Leaves a pause: redraws the board and moves playStartTime forward by the paused time, so a
     * 12-second pause adds 12000 ms and the timer does not count it.
     */
    public static void resumeFromPause() {
        pausedFlag = false;
        resetKeys();
        drawFrame();
        if (pauseStartTime != 0L) {
            playStartTime += System.currentTimeMillis() - pauseStartTime;
            pauseStartTime = 0L;
        }
        if (!levelDone) {
            VoyageCanvas.playSound(0);
        }
        screenState = 2;
    }

    /**
     * Turns a signed byte into 0 to 255.
     */
    private static short toUnsigned(byte value) {
        short result;
        if ((result = value) < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * The copy spacing is the text width plus a quarter screen, and scrolling starts at the right
     * edge.
     */
    static void setTicker(int textId) {
        tickerText = getString(textId);
        tickerStep = VoyageCanvas.stringWidth(tickerText, 0) + (screenWidth >> 2);
        tickerX = screenWidth;
    }

    /**
     * Starts a daily puzzle from 81 values given row by row. The same id returns 236 and an id
     * that differs only in its low two bits returns 237, both without loading. Otherwise, if a
     * previous daily puzzle exists and its level lacks flag 0x40, the penalty entry is added to
     * the points; the board is then built, saved and 189 returned.
     */
    static int loadDailyPuzzle(int[] puzzle) {
        if (modeData[6][14] == VoyageCanvas.engine.puzzleId) {
            return 236;
        }
        if ((modeData[6][14] & 0xfffffc) == (VoyageCanvas.engine.puzzleId & 0xfffffc)) {
            return 237;
        }
        if (modeData[6][14] != 0 && (modeData[currentLevel][5] & 0x40) == 0) {
            modeData[6][15] += penaltyTable[modeData[6][0]];
        }
        difficulty = 2;
        gameMode = 0;
        modeData[6][14] = VoyageCanvas.engine.puzzleId;
        modeData[6][5] = 0;
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        mistakeCount = 0;
        setupGridSize();
        resetBoards();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                givenValues[x][y] = puzzle[x + y * 9];
                cellValues[x][y] = givenValues[x][y];
            }
        }
        saveState();
        return 189;
    }

    static void saveState() {
        boolean empty = true;
        if (currentLevel < 7) {
            modeData[currentLevel][0] = variant;
            modeData[currentLevel][1] = difficulty;
            modeData[currentLevel][2] = gameMode;
            modeData[currentLevel][3] = elapsedSeconds;
            modeData[currentLevel][4] = elapsedMinutes;
            // Levels other than 5 and 6 add this session's seconds to column 16.
            if (currentLevel != 6 && currentLevel != 5) {
                modeData[currentLevel][16] += elapsedMinutes * 60 + elapsedSeconds - (startMinutesOffset * 60 + startSecondsOffset);
            }
            // Bits 4 and 5 of the flags record the game mode.
            modeData[currentLevel][5] = modeData[currentLevel][5] & 0xcf | gameMode << 4;
            modeData[currentLevel][12] = mistakeCount;
            // low 4 bits value, marks from bit 4, 0x2000 marks a given cell
            for (int y = 0; y < cellValues[0].length; y++) {
                // Mode 2 saves 1 for a fill, clue cells of mode 1 save 0 since the puzzle rebuilds
                // them, and other cells save their digit; marks go above.
                for (int x = 0; x < cellValues.length; x++) {
                    if (currentLevel != 5 && currentLevel != 6) {
                        if (gameMode == 2) {
                            savedBoards[x][y][currentLevel] = cellValues[x][y] > 0 ? 1 : 0;
                        } else if (cellValues[x][y] >= 10) {
                            savedBoards[x][y][currentLevel] = 0;
                        } else {
                            savedBoards[x][y][currentLevel] = cellValues[x][y];
                        }
                        savedBoards[x][y][currentLevel] |= cellMarks[x][y] << 4;
                    } else {
                        // Level 5 outside its timed state flags every non-empty cell as given and
                        // saves no marks; level 6 and timed level 5 save marks and flag only real
                        // givens.
                        savedBoards[x][y][currentLevel] = cellValues[x][y];
                        if (!isTimedChallenge() && currentLevel != 6) {
                            if (cellValues[x][y] != 0) {
                                savedBoards[x][y][currentLevel] |= 0x2000;
                            }
                        } else {
                            savedBoards[x][y][currentLevel] |= cellMarks[x][y] << 4;
                            if (givenValues[x][y] > 0) {
                                savedBoards[x][y][currentLevel] |= 0x2000;
                            }
                        }
                    }
                    if (savedBoards[x][y][currentLevel] > 0) {
                        empty = false;
                    }
                }
            }
            // A level 5 board with nothing on it counts as no saved game.
            if (currentLevel == 5 && empty) {
                modeData[5][2] = -1;
            }
            VoyageCanvas.save();
        }
    }

    /**
     * Lays the saved cells over the freshly loaded puzzle and back-dates playStartTime by the
     * saved time. Normal levels restore values (the fill colour in mode 2) and marks; level 5 in
     * solve mode keeps only flagged cells as givens, untimed level 5 only their values, and timed
     * level 5 or level 6 restore everything.
     */
    private static void restoreState() {
        elapsedSeconds = modeData[currentLevel][3];
        elapsedMinutes = modeData[currentLevel][4];
        mistakeCount = modeData[currentLevel][12];
        int elapsedMillis = elapsedSeconds * 1000 + elapsedMinutes * 1000 * 60;
        playStartTime = System.currentTimeMillis() - elapsedMillis;
        if (currentLevel == 3) {
            VoyageCanvas.sliderPos = (byte) (puzzleIndex % 15);
        }
        for (int y = 0; y < cellValues[0].length; y++) {
            for (int x = 0; x < cellValues.length; x++) {
                int value = savedBoards[x][y][currentLevel] & 0xf;
                short marks = (short) (savedBoards[x][y][currentLevel] >> 4 & 0x1ff);
                if (currentLevel != 5 && currentLevel != 6) {
                    if (value > 0) {
                        cellValues[x][y] = gameMode == 2 ? 2835048 : value;
                    }
                    cellMarks[x][y] = marks;
                } else if (solveMode) {
                    if ((savedBoards[x][y][currentLevel] & 0x2000) != 0) {
                        givenValues[x][y] = value;
                        cellValues[x][y] = value;
                    }
                } else if (!isTimedChallenge() && currentLevel != 6) {
                    if ((savedBoards[x][y][currentLevel] & 0x2000) != 0) {
                        cellValues[x][y] = value;
                    }
                } else {
                    cellValues[x][y] = value;
                    cellMarks[x][y] = marks;
                    if ((savedBoards[x][y][currentLevel] & 0x2000) != 0) {
                        givenValues[x][y] = value;
                    } else {
                        givenValues[x][y] = 0;
                    }
                }
            }
        }
        checkBoard();
    }

    /**
     * Level 5 is timed when bit 2 of its flags is set and the solver is not running.
     */
    private static boolean isTimedChallenge() {
        if (currentLevel == 5 && (modeData[5][5] & 2) != 0 && !solveMode) {
            return true;
        }
        return false;
    }

    /**
     * Reads JAD properties; a missing property makes getAppProperty return null and the caught
     * exception leaves the default. fullVersion depends on a fixed token in HO-Demo, onlineEnabled
     * on HO-DailySudoku containing "true", and the buy URL for the locale enables the exit and
     * menu items named in HO-BuySetup.
     */
    public static void readAppProperties() {
        try {
            String property;
            fullVersion = (property = midlet.getAppProperty("HO-Demo")).indexOf("BEJ8K52N7A") > -1;
        } catch (Exception e) {}
        try {
            onlineEnabled = midlet.getAppProperty("HO-DailySudoku").toLowerCase().indexOf("true") > -1;
        } catch (Exception e) {}
        String locale = localeNames[localeIndex];
        if (VoyageCanvas.isEnglishVariant) {
            if (locale.compareTo("en-GB") == 0) {
                locale = "en-US";
            } else if (locale.compareTo("en-US") == 0) {
                locale = "en-GB";
            }
        }
        try {
            String buySetup = midlet.getAppProperty("HO-BuySetup").toLowerCase();
            buyUrl = midlet.getAppProperty("HO-URL-" + locale);
            showExitItem = buyUrl != null && buyUrl.length() > 0 && buySetup.indexOf("exit") > -1;
            moreGamesEnabled = buyUrl != null && buyUrl.length() > 0 && buySetup.indexOf("menu") > -1;
        } catch (Exception e) {}
        loadLabel(locale);
    }

    /**
     * Reads the label property for the locale; an empty value counts as none.
     */
    private static void loadLabel(String localeName) {
        customLabel = midlet.getAppProperty("HO-Label-" + localeName);
        if (customLabel != null) {
            if (customLabel.length() == 0) {
                customLabel = null;
                return;
            }
            // decode \\uXXXX escapes
            if (customLabel.indexOf("\\u") >= 0) {
                StringBuffer buffer = new StringBuffer(customLabel);
                int pos = 0;
                char[] hex = new char[4];
                do {
                    if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                        buffer.getChars(pos + 1, pos + 5, hex, 0);
                        buffer.setCharAt(pos - 1, (char) Integer.parseInt(new String(hex), 16));
                        buffer.delete(pos, pos + 5);
                    }
                } while (pos < buffer.length());
                customLabel = buffer.toString();
            }
            // Labels are cut to 16 characters.
            if (customLabel.length() > 16) {
                customLabel = customLabel.substring(0, 16);
            }
        }
    }

    /**
     * Looks up the text for string id.
     */
    public static String getString(int id) {
        return lookupString(id);
    }

    // returns the exact match, or the first language match with bit 0x8000 set, or -1
    private static int findLocale(String localeStr) {
        int result = -1;
        try {
            if (localeStr == null) {
                localeStr = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            localeStr = null;
        }
        if (localeStr != null) {
            for (int i = 0; i < localeNames.length; i++) {
                if (localeNames[i].toLowerCase().compareTo(localeStr.toLowerCase()) == 0) {
                    result = i;
                    break;
                }
            }
            if (result == -1) {
                for (int i = 0; i < localeNames.length; i++) {
                    // Example: fr-CA matches fr-FR by its first two letters and returns 1 |
                    // 0x8000.
                    if (localeNames[i].toLowerCase().substring(0, 2).compareTo(localeStr.toLowerCase().substring(0, 2)) == 0) {
                        return i | 0x8000;
                    }
                }
                return result;
            }
            return result;
        }
        return result;
    }

    public static void loadStrings(String fileName, String locale, int index) {
        try {
            // Without an index the locale is matched, falling back to the first entry.
            if (index < 0 && (index = findLocale(locale)) == -1) {
                index = 0;
            }
            // & 0x7fff strips the language-only flag set by findLocale.
            localeIndex = (byte) (index & 0x7fff);
            InputStream resourceStream = Runtime.getRuntime().getClass().getResourceAsStream(fileName + "." + localeNames[localeIndex]);
            DataInputStream stream;
            int length;
            // The file starts with a 4-byte big-endian length, and the loop reads until the whole
            // body is in.
            babbleData = new byte[length = (stream = new DataInputStream(resourceStream)).readInt()];
            int read = 0;
            while ((read += stream.read(babbleData, read, length - read)) < length) {}
        } catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        }
        // Wrapping the bytes lets lookupString return to their start with reset.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Ids 0 to 2 and 3 and 4 come from the built-in arrays; later ids index a table of 4-byte
     * offsets. Example, id 10: entry 5, so skip 20 bytes, read offset n, skip n bytes from there
     * and two more, then readUTF reads the string with its own 2-byte length.
     */
    private static String lookupString(int id) {
        try {
            if (id <= 2) {
                return aboutTexts[id];
            }
            if (id <= 4) {
                return menuLabels[id - 3][localeIndex];
            }
            id -= 5;
            babbleStream.reset();
            babbleStream.skip(id << 2);
            babbleStream.skip(babbleStream.readInt());
            babbleStream.skip(2L);
            return babbleStream.readUTF();
        } catch (IOException e) {
            System.out.println("Couldn't find word " + id + " " + e);
            return null;
        }
    }
}
