/*
 * Runs the menus, text pages, dialogs and voyage map of a puzzle game as one static state machine
 * keyed by screenState. enterScreen switches state: it resets input, selection and timers and
 * draws the static background, header, title and soft-key labels into
 * GameCanvas.offscreenGraphics. Each frame, update then handles keys for that state and paint
 * draws its moving parts onto screenGraphics. Menus are arrays of string ids in menuItems and text
 * pages share wrappedText and totalLines from setText, so each screen replaces what the previous
 * one set up; an open message or the pause notice takes precedence over the state in both update
 * and paint. Startup runs from initGame through the logo (31), an optional language picker (33)
 * and the splash (32), which loads the save and the layout, and options, statistics and voyage
 * progress persist in a record store through save and loadSave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class VoyageCanvas {
	/**
	 * Stored as byte 3 of the main save record; resetSave sets it to 0.
	 */
	static byte saveSlot;

	/**
	 * Chooses which statistics state 14 shows: 0 to 2 select one game mode's modeData row and 3
	 * combines the three modes; the two side keys in update cycle it with wraparound.
	 */
	private static int statsGameMode;
	/**
	 * Base sprite index into GameCanvas.charData for the screen frame. computeLayout sets it to
	 * 312 and reads the entry 21 above it for bottomMargin; drawScreen and drawPuzzlePicker read
	 * the entry 15 above it, and drawMascot draws the frame sprite itself.
	 */
	static int layoutBase;

	/**
	 * drawMascot reads it at popupFrame * 5, and its 55 values hold eleven frames, so any
	 * popupFrame other than the hidden value 100 must lie between 0 and 10. Frames 7 and up are
	 * cut from image 18 when it is loaded, and from image 10 otherwise.
	 */
	private static int[] frameTable = new int[] { 60, 119, 166, 0, 4, 179, 124,
			169, 119, 1, 408, 107, 170, 353, 0, 524, 128, 169, 460, 1, 648,
			117, 169, 588, 1, 299, 110, 160, 243, 10, 759, 114, 155, 705, 15,
			44, 93, 198, 0, 0, 131, 84, 198, 93, 0, 273, 154, 198, 177, 0, 391,
			104, 198, 331, 0 };

	/**
	 * One mask per [game mode][variant][difficulty], in the order drawPuzzlePicker indexes it,
	 * with bit n set for puzzle slot n. loadSave keeps 15 bits by masking the high byte with 0x7f.
	 * The stats screen counts these bits: 15 slots times 4 variants times 3 difficulties gives 180
	 * per mode.
	 */
	static short[][][] completedPuzzles = new short[3][4][3];
	/**
	 * Position of slot 0 of the picker strip in 10-bit fixed point, 1024 per pixel;
	 * drawPuzzlePicker eases it toward the selected slot.
	 */
	private static int scrollX;
	/**
	 * When true, the next drawPuzzlePicker jumps the strip straight to its target instead of
	 * easing. enterScreen sets it, and so does wrapping the slider between 0 and 14, so the strip
	 * does not glide across all fifteen slots.
	 */
	private static boolean scrollReset;

	/**
	 * Selected slot in the puzzle picker, 0 to 14; once confirmed on an unlocked slot it becomes
	 * GameCanvas.puzzleIndex.
	 */
	static byte sliderPos;
	/**
	 * Game mode chosen in row 0 of the picker, 0 to 2. It is also packed into bits 4 and 5 of
	 * modeData[3][5], and it reaches GameCanvas.gameMode only when the slide transition passes its
	 * midpoint.
	 */
	private static int bookGameMode;

	/**
	 * Mascot frame that drawMascot draws, with 100 meaning no mascot; enterScreen picks 0 to 2 for
	 * screens that want one.
	 */
	static int popupFrame;
	/**
	 * Mascot anchor x, set to three quarters of the screen width: 176 - 44 = 132 on a 176-pixel
	 * screen.
	 */
	static int popupX;
	/**
	 * popupFrame as it was before showMessage replaced it; updateMessage restores it when the
	 * message closes.
	 */
	static int savedFrame;

	/**
	 * scrollOffset is the vertical offset of the About text and is negative while scrolled.
	 * langCursor is the highlighted locale in the language picker, and paint writes it back to
	 * GameCanvas.localeIndex after drawing.
	 */
	private static int scrollOffset, langCursor;

	/**
	 * One flag per GameCanvas.localeNames entry telling whether the picker offers that locale;
	 * detectLanguages builds it and counts the set flags into langEnabledCount.
	 */
	private static boolean[] langEnabled;
	private static int langEnabledCount;
	/**
	 * Set by detectLanguages when an English locale is enabled only because the other English
	 * locale (en-GB for en-US, or the reverse) appears in the language list.
	 */
	public static boolean isEnglishVariant = false;
	
	/**
	 * Set from GameCanvas.buyUrl at the same moment GameCanvas.running is cleared, in the upsell,
	 * logo and more-games paths.
	 */
	static String exitUrl;
	/**
	 * Last text passed to setText, together with its font. showPaused copies them into savedText
	 * and savedTextFontIndex so that dismissing the pause notice can rewrap the page that was
	 * open.
	 */
	private static String currentText;
	private static String savedText = null;
	private static int textFontIndex, savedTextFontIndex;
	/**
	 * textWrapWidth records the width of the last setText call. listHeight is the screen height
	 * less topMargin above and below, and it bounds menus, the About text and rowsPerPage.
	 */
	private static int textWrapWidth, listHeight;
	/**
	 * Number of menu rows drawn at once, 0 to 3; computeLayout derives it from the room between
	 * the top and bottom margins.
	 */
	private static int visibleRows;

	/**
	 * Strip kept clear at the bottom of the screen; drawMascot clips its frame above it.
	 */
	static int bottomMargin;
	/**
	 * sidebarWidth is a sixteenth of the screen width, kept free on the left of scrollable text
	 * pages, and scrollBarX is its middle column. rowsPerPage is how many lineHeight rows fit in
	 * listHeight and is the page step of drawTextPage.
	 */
	private static int scrollBarX, sidebarWidth, rowsPerPage;
	/**
	 * topMargin is half the header image height, or lineHeight + 2 when that image is missing.
	 * textWidth is the wrap width of text pages; computeLayout recomputes it to leave room for the
	 * sidebar.
	 */
	static int topMargin, textWidth;

	/**
	 * stateStartTime is stamped by enterScreen and startVoyagePuzzle and is the base of the timed
	 * states: logo 3.5 s, splash 4 s, About 2 and 6 s, voyage 2 s. overScrollStart stays 0 until
	 * the About text has scrolled past its end.
	 */
	static long stateStartTime, overScrollStart;
	/**
	 * Pixels the About text has scrolled; it starts at -topMargin, so the text begins below the
	 * header.
	 */
	private static int overScroll;
	/**
	 * The four player options, stored as bytes 1, 2, 4 and 5 of the main save record, where 1
	 * means on.
	 */
	static boolean soundOn, showHints, showPeek, gridNotes;
	/**
	 * Snapshot taken by showOptions; leaving the options screen calls save only when one of the
	 * four options differs from it.
	 */
	static boolean savedSoundOn, savedShowHints, savedShowPeek, savedGridNotes;

	/**
	 * Id of the music last started by playSound, or -1. playSound ignores a request for the
	 * current id, so callers reset this to -1 whenever they stop the music, which lets the next
	 * request start it again.
	 */
	public static int currentMusic = -1;
	/**
	 * Loop count passed with the last music: 1 for sounds 1 and 2, and -1 for the rest.
	 */
	public static int musicLoopCount = -1;
	/**
	 * How many entries of imageLoadList state 9 has loaded so far; it also feeds the progress bar
	 * width in paint.
	 */
	private static short imagesLoaded;
	/**
	 * Frames during which the top and bottom menu arrows use sprite frame 30 instead of 6 after a
	 * move. A key sets the matching timer to 5 and clears the other, and update counts both down.
	 */
	private static int leftArrowTimer, rightArrowTimer;
	/**
	 * One byte per voyage spot, ring by ring, sized from spotCoords as 1, 4, 8 and 8 spots. Each
	 * holds the game mode 0 to 2 that the spot starts, or -1 once the spot is used up; save writes
	 * the rings as records 2 to 5.
	 */
	private static byte[][] boatStates;

	/**
	 * Spot positions per ring as x,y pairs: ring 0 is the single centre spot, and rings 1, 2 and 3
	 * have 4, 8 and 8 spots. x is relative to the screen centre, and y is shifted so that ring 0
	 * lands at half the screen height. computeLayout may scale every y value down to fit
	 * listHeight.
	 */
	static int[][] spotCoords = { { -1, 162 },
			{ 24, 136, 24, 189, -24, 189, -24, 136 },
			{ -1, 88, 48, 111, 66, 162, 48, 214, -1, 235, -48, 214, -66, 162,
					-48, 111 },
			{ 47, 60, 100, 111, 100, 214, 47, 265, -48, 265, -100, 211, -100,
					111, -48, 60 } };

	/**
	 * The names of image files needed to be loaded for this application.
	 */
	public static final String[] imageNames = { "handsonlogo", "bg1", "bg1l",
			"bg2", "numbers", "tinynum", "header", "arrows", "selected",
			"select", "monk", "balloon", "voyage_bgd", "marbles", "voyagehilite", "zoommode","mission","splash","geisha","timer","symbols","6x6_1","6x6_2","6x6_3","6x6_4", "8x8_1","8x8_2", "8x8_3", "8x8_4", "10x10_1","10x10_2","10x10_3","10x10_4","stylus","headerflipped" };

	private static final int imageCount = imageNames.length;

	/**
	 * Image cache indexed like imageNames. loadImage fills an entry only while it is null. Images
	 * 0, 12 and 17 are set back to null right after being drawn into the offscreen image, to free
	 * memory.
	 */
	public static Image[] images = new Image[imageCount];

	// image indices loaded one per frame before a game starts
	private static final short[] gameImageIds = { 4, 5, 6, 15, 19, 1, 2, 3 };

	/**
	 * Lists of image ids to load before a game; startLoading always uses entry 0.
	 */
	private static final short[][] gameImageLists = { gameImageIds };

	/**
	 * The list state 9 is working through, with imagesLoaded as its cursor.
	 */
	static short[] imageLoadList;

	/**
	 * Font resources by index. drawMenu uses font 2 for the selected row and font 1 for the
	 * others, titles and soft keys use font 0, and text pages mostly use font 3. lineHeight is
	 * font 3's height and smallLineHeight is font 1's.
	 */
	private static final String[] fontNames = { "/fyellow", "/fblack",
			"/fyellow2", "/fsmall" };

	public static BitmapFont[] fonts = new BitmapFont[fontNames.length];

	public static int lineHeight, smallLineHeight;

	/**
	 * Current state id of this class, which both update and paint switch on; it is separate from
	 * GameCanvas.screenState. enterScreen sets it as its last step.
	 */
	static int screenState;

	/**
	 * selectedIndex is the highlighted row of menuItems, and the picker also uses index 3 for its
	 * slider row. scrollTop is the first visible row; it can be negative after centring, and
	 * drawMenu then treats it as 0.
	 */
	static int selectedIndex, scrollTop;

	/**
	 * Graphics of the visible canvas used by paint. Static screen content is prepared separately
	 * in GameCanvas.offscreenGraphics.
	 */
	public static Graphics screenGraphics;

	/**
	 * String ids of the current menu rows, or null on screens without a menu. enterScreen clears
	 * it, and update and paint act on it only when it is not null. Several handlers toggle a row's
	 * label by rewriting its entry in place.
	 */
	static int[] menuItems;

	/**
	 * Y of the first menu row: topMargin plus charData[9].
	 */
	private static int listTop;

	/**
	 * totalLines is the line count of wrappedText and scrollPosition the first line shown.
	 * savedScroll holds scrollPosition while the pause notice is up.
	 */
	public static int totalLines, scrollPosition, savedScroll;

	/**
	 * When true, the logo state is the exit screen: it shows extra text and ends the application
	 * after 3.5 s instead of moving on to language selection.
	 */
	private static boolean exitAfterLogo;

	/**
	 * True while the notice from showPaused covers the screen; update and paint check it before
	 * the screen state.
	 */
	private static boolean pauseNoticeShowing = false;

	/**
	 * Controller created in initGame; the connecting, form, challenge and score states hand
	 * requests to it.
	 */
	public static GameController engine;

	/**
	 * Rows requested from the controller per list, which is 10 minus the row chosen in state 45;
	 * showListSizeInfo maps it back to that row's label.
	 */
	private static int listSize = 10;

	/**
	 * Suffixes that loadingFrame cycles on the connecting screen, one step per paint.
	 */
	private static String[] loadingDots = { "", ".", "..", "..." };

	private static int loadingFrame=0;
	
	/**
	 * The single instance, needed because handleCommand and dispatchCommand are instance methods;
	 * static code reaches them through it.
	 */
	private static VoyageCanvas instance;

	/**
	 * Height of one menu row. Image 8 holds eight stacked frames, so itemHeight is an eighth of
	 * that image's height.
	 */
	private static int itemHeight;
	/**
	 * Width of the message box: the screen width less 12.
	 */
	private static int panelWidth;
	/**
	 * Wrap width of message text: panelWidth less another 12.
	 */
	private static int panelInnerWidth;

	/**
	 * Voyage position as a ring index (0 is the centre, 3 the outer ring) and a spot index within
	 * that ring.
	 */
	static int currentRegion,currentSlot;
	/**
	 * Completed voyages, 0 to 9. It sets the centre spot's mode (progress % 3), the voyage puzzle
	 * variant, and which picker slots are locked.
	 */
	static byte progress;

	/**
	 * Spot the player last left. With bit 0 of modeData[4][5] clear, showVoyage moves the player
	 * back to it.
	 */
	private static int previousRegion, previousSlot;
	/**
	 * Selector spin on the outer ring in 10-bit fixed point: spinAngle >> 10 is the spot.
	 * spinSpeed starts at 1024, one spot per update, and drops by 16 per update while stopping.
	 */
	private static int spinSpeed, spinAngle;
	/**
	 * Counts updates since the last enterScreen or voyage move. Bit 2 drives blinking, and the low
	 * three bits drive the moving path dots.
	 */
	private static int frameCounter;
	/**
	 * neighborCount spots are listed in neighbors as {ring, slot}. Six is the most findNeighbors
	 * can add, for a ring 2 spot at an even index.
	 */
	private static int neighborCount;
	private static int[][] neighbors = new int[6][2];

	/**
	 * Voyage phase: 6 new voyage not begun, 0 selector spinning, 1 selector slowing, 2 waiting for
	 * a move choice, 3 showing the chosen spot, 5 puzzle about to load, 4 voyage finished.
	 */
	static int voyageStatus;
	/**
	 * True while showMessage's box is shown. update then routes keys to handleQuestion or
	 * updateMessage, and paint draws the box instead of the mascot.
	 */
	static boolean messageActive;
	/**
	 * Soft-key labels of the current screen, kept so that updateMessage can redraw them after a
	 * message replaced them.
	 */
	private static int leftSoftKeyId, rightSoftKeyId;

	/**
	 * Title id for each GameCanvas.currentLevel from 0 to 6; indexOfItem also uses it to turn item
	 * 55 into the current level's row.
	 */
	private static int[] modeLabelIds = { 55, 56, 57, 48, 49, 50 ,191};
	/**
	 * Makes the first paint of a connecting screen a full redraw; later paints only restore the
	 * centre strip from the offscreen image before drawing the moving dots.
	 */
	private static boolean pendingLoadingDraw;
	/**
	 * Whether drawMessage shows the blinking arrow in the box corner.
	 */
	private static boolean showScrollArrow;

	/**
	 * Id of the question text currently on screen; handleQuestion decides what yes and no do from
	 * it.
	 */
	private static int pendingMessageId;

	/**
	 * Help menu row to reselect when backing out of a help page.
	 */
	private static int lastSelectedIndex;

	/**
	 * True while a game sits behind the menus. It sends options and help back to the pause menu,
	 * and it stops enterScreen from starting menu music.
	 */
	static boolean inPlay;

	/**
	 * Vertical offset of the picker's slot strip during a slide.
	 */
	private static int transitionOffset;

	/**
	 * Slide direction: -1 while the offset doubles, 1 while it halves back, and 0 when idle, the
	 * only time the picker accepts value keys.
	 */
	private static int transitionDir;

	/**
	 * Set for help page 6, so leaving that page resumes the game directly.
	 */
	private static boolean showingRules;

	/**
	 * Vertical phase of the tiled menu pattern, from 0 up to image 20's height.
	 */
	private static int bgScrollY = 0;

	/**
	 * Set once the splash state has loaded sounds, game state and the save; showIntro(false)
	 * clears it so that loading happens again.
	 */
	private static boolean loaded;

	/**
	 * True when a score submission began from the options reset, so showSubmitResult resets the
	 * save instead of reporting the score.
	 */
	private static boolean fromMenu;

	/**
	 * Top of the soft-key labels: canvasHeight - smallLineHeight + 2, e.g. 208 - 12 + 2 = 198.
	 */
	private static int softKeyY;
	
	/**
	 * Number of lineHeight + 2 rows that fit below statsY; fewer than seven switches the stats
	 * screen to showing one row at a time.
	 */
	private static int statsRowsFit;
	private static int statsY;
	/**
	 * Guards the one-time loadFonts call in the logo state.
	 */
	private static boolean initialized;
	/**
	 * Text encoded by a font and wrapped by BitmapFont.wrap. Text pages, messages and the pause
	 * notice all draw from it, so each setText replaces what the previous screen showed.
	 */
	protected static byte[] wrappedText;

	/**
	 * Startup entry. Sizes boatStates to one byte per spotCoords pair, draws the logo and enters
	 * state 31, then creates the single instance and the controller that receives it. The layout
	 * is not ready yet, so textWidth is a provisional value until computeLayout runs from the
	 * splash state once fonts are loaded.
	 */
	public static void initGame() {
		initialized = false;
		textWidth = GameCanvas.screenWidth - 2 - 2;
		boatStates = new byte[spotCoords.length][];
		for(int i=0,len=spotCoords.length;i<len;i++){
			// Each pair of numbers is one spot: ring 2 has 16 numbers, so 8 spots.
			boatStates[i]= new byte[spotCoords[i].length>>1];
		}
		showIntro(false);
		try{
			instance= new VoyageCanvas();
		}catch (Exception e) {
			//nothing to do
		}
		engine = new GameController(GameCanvas.midlet, instance, GameCanvas.screenWidth);
	}

	/**
	 * Sizes everything that depends on fonts and images. It must run after loadFonts because it
	 * divides by lineHeight and uses smallLineHeight, and it loads the core images first because
	 * itemHeight and topMargin come from images 8 and 6.
	 */
	private static void computeLayout() {
		loadCoreImages();
		popupX = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2);
		layoutBase = 312;
		if (images[6] != null) {
			topMargin = images[6].getHeight() >> 1;
			bottomMargin = GameCanvas.charData[layoutBase + 21];
		} else {
			topMargin = lineHeight + 2;
			bottomMargin = lineHeight;
		}
		sidebarWidth = (GameCanvas.screenWidth >> 4);
		listHeight = GameCanvas.screenHeight - (2 * topMargin);
		visibleRows = 0;
		scrollBarX = sidebarWidth >> 1;
		textWidth = GameCanvas.screenWidth - sidebarWidth - 2 - 2;
		// E.g. a listHeight of 160 with a lineHeight of 14 gives 11 rows per text page.
		rowsPerPage = listHeight / lineHeight;
		panelWidth = GameCanvas.screenWidth - 12;
		panelInnerWidth = panelWidth - 12;
		listTop = topMargin + GameCanvas.charData[9];
		int testHeight = listHeight;
		testHeight -= (GameCanvas.charData[9] << 1);
		// count how many menu rows fit, at most three
		while (testHeight > 1 && visibleRows<3) {
			// Each row costs itemHeight plus a 4-pixel gap and counts only if more than one pixel
			// remains. With 100 pixels and an itemHeight of 20: 100→80 gives 1 row, 76→56 gives 2,
			// 52→32 gives 3, and the cap of three then stops the loop.
			testHeight -= itemHeight;
			if (testHeight > 1)
				visibleRows++;
			testHeight -= 4;
		}
		softKeyY = (GameCanvas.canvasHeight - smallLineHeight) + 2;
		// Vertical span of the outer ring, from its spot 0 (y 60) to its spot 3 (y 265), which is
		// 205 before any scaling.
		int spanY = spotCoords[3][7] - spotCoords[3][1];
		// Room for the map: listHeight less charData[591] and 2 more pixels.
		int availableH = listHeight - (GameCanvas.charData[591] + 2);
		if (spanY > availableH) {
			// shrink the voyage map vertically in 10-bit fixed point
			int scale = (availableH << 10) / spanY;
			// Every ring's y values are scaled, the centre's included, so offsets computed as
			// halfScreenHeight - spotCoords[0][1] still centre the map. E.g. availableH 164 gives
			// a scale of 164*1024/205 = 819, and y 265 becomes 265*819 >> 10 = 211.
			for (int i4 = 0; i4 < spotCoords.length; i4++) {
				for (int i5 = 1; i5 < spotCoords[i4].length; i5 += 2)
					spotCoords[i4][i5] = (spotCoords[i4][i5] * scale) >> 10;
			}
		}

	}

	/**
	 * Loads the images the menus need, with image 1 used only when image 3 fails. Image 8 must
	 * load, since its height sets itemHeight. Image 20, the tiled pattern drawScreen uses, is
	 * loaded only when the display has more than two alpha levels.
	 */
	private static void loadCoreImages() {
		loadImage(3);
		if (images[3] == null) {
			loadImage(1);
		}
		loadImage(6);
		loadImage(7);
		loadImage(9);
		loadImage(8);
		loadImage(10);
		loadImage(18);
		loadImage(11);
		// drawMenu steps through the eight stacked frames of image 8 with tickCount & 7, so one
		// row is an eighth of the image.
		itemHeight = images[8].getHeight() >> 3;
		if (sudoku3In1.alphaLevels > 2) {
			loadImage(20);
		}
	}

	/**
	 * Draws the logo centred on white into the offscreen image and enters state 31, which only
	 * copies that image. With beforeExit the same screen becomes the exit screen: it adds three
	 * lines of text and, for the full version with the exit item enabled, two soft-key labels that
	 * state 31 answers. Otherwise it rewinds the startup flags so the splash state loads
	 * everything again.
	 */
	private static void showIntro(boolean beforeExit) {
		exitAfterLogo = beforeExit;
		loadImage(0);
		GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.offscreenGraphics.setColor(0xFFFFFF);
		GameCanvas.offscreenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.offscreenGraphics.drawImage(images[0], GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
		// The logo is drawn only once, so the image is freed right away.
		images[0] = null;
		// enterScreen skips its own background drawing for state 31, so the logo already in the
		// buffer stays.
		enterScreen(31, -1, -1, -1, false);
		if (beforeExit) {
			stopSound();
			fonts[3].drawString(GameCanvas.offscreenGraphics, "(c) "+"2007", GameCanvas.halfScreenWidth, 1, 17);
			fonts[3].drawString(GameCanvas.offscreenGraphics, "Example Games, Inc.", GameCanvas.halfScreenWidth, lineHeight + 1, 17);
			fonts[3].drawString(GameCanvas.offscreenGraphics, "www.games.example", GameCanvas.halfScreenWidth, GameCanvas.screenHeight - (lineHeight - 1), 33);
			if (GameCanvas.showExitItem && GameCanvas.fullVersion) {
				fonts[3].drawString(GameCanvas.offscreenGraphics, GameCanvas.customLabel, 1, GameCanvas.screenHeight - 1, 36);
				fonts[3].drawString(GameCanvas.offscreenGraphics, GameCanvas.getString(24), GameCanvas.screenWidth - 1,GameCanvas.screenHeight - 1, 40);
				return;
			}
		} else {
			loaded = false;
			GameCanvas.tickCount = 0;
		}
	}

	/**
	 * Builds the main menu for the current version and options, selects the row for selectId (55
	 * stands for the current level's mode) and tries to centre that row in the visible rows.
	 */
	static void showMainMenu(int selectId) {
		int count = 0;
		GameCanvas.backAction = 2;
		inPlay = false;
		GameCanvas.screenState = 1;
		if (GameCanvas.customLabel == null) {
			GameCanvas.customLabel = GameCanvas.getString(GameCanvas.fullVersion ? 20 : 38);
		}
		loadCoreImages();
		enterScreen(1, 29, -1, 22, true);
		// size counts rows plus one that size-- takes back below: 12 for the full version (eleven
		// fixed rows) and 8 for the non-full version (seven rows), plus the optional 191 and 20.
		// E.g. a registered full version with online on and no more-games entry gets 12 + 1 - 1 =
		// 12 rows.
		int size;
		if (GameCanvas.fullVersion) {
			size = 12;
		} else {
			size = 8;
		}
		engine.setStarted(false);
		if (GameController.isRegistered() && GameCanvas.fullVersion && GameCanvas.onlineEnabled) {
			size++;
		}
		if (GameCanvas.moreGamesEnabled) {
			size++;
		}
		size--;
		menuItems = new int[size];
		menuItems[count++] = 55;
		menuItems[count++] = 56;
		menuItems[count++] = 57;
		if (GameCanvas.fullVersion) {
			menuItems[count++] = 48;
			menuItems[count++] = 49;
			menuItems[count++] = 50;
			if (GameController.isRegistered() && GameCanvas.fullVersion && GameCanvas.onlineEnabled) {
				menuItems[count++] = 191;
			}
		}
		if (GameCanvas.fullVersion) {
			menuItems[count++] = 51;
		}
		menuItems[count++] = 12;
		menuItems[count++] = 6;
		menuItems[count++] = 7;
		if (GameCanvas.moreGamesEnabled) {
			menuItems[count++] = 20;
		}
		// Exit (24) is always the last row, so the counting above must match the rows filled
		// exactly.
		menuItems[count] = 24;
		selectedIndex = indexOfItem(selectId);
		// Centring can leave scrollTop negative; drawMenu resets that to 0 when it draws.
		scrollTop = selectedIndex - (visibleRows >> 1);
		// If centring would run past the end of a list at least a screen long, the window starts
		// at the top, and drawMenu later scrolls it to the selection.
		if (scrollTop + visibleRows > size && size >= visibleRows) {
			scrollTop = 0;
		}
		GameCanvas.inputMode = 1;
	}

	/**
	 * Quit question: row 1 (16) is preselected, and state 5 treats row 0 as yes.
	 */
	private static void showExitConfirm() {
		enterScreen(5, 29, 28, 27, true);
		menuItems = new int[] { 15, 16 };
		selectedIndex = 1;
	}

	/**
	 * The single row shows the mode being viewed (186 for all modes) with side arrows. The figures
	 * start one menu row below listTop, and statsRowsFit counts the rows that fit above the bottom
	 * margin: screen 208, statsY 80, topMargin 20 and lineHeight 14 give 108 / 16 = 6, which
	 * switches to cycling.
	 */
	private static void showStats() {
		enterScreen(14, -1, 28, 51, true);
		popupFrame = 100;
		menuItems = new int[] { statsGameMode == 3 ? 186 : 55 + statsGameMode };
		statsY = listTop + itemHeight + 4;
		statsRowsFit = (GameCanvas.screenHeight - (statsY + topMargin)) / (lineHeight + 2);
	}

	static void showResults() {
		// Cleared before enterScreen so its playSound(3) restarts the menu music even when 3 was
		// the last id played.
		currentMusic = -1;
		sudoku3In1.sound.stopAll();
		scrollPosition = 0;
		inPlay = false;
		enterScreen(6, 33, -1, GameCanvas.gameMode + 55, false);
		popupFrame = 100;
		String timeLabel = GameCanvas.getString(181);
		// Seconds are padded to two digits: 3 minutes 7 seconds prints 3:07.
		String timeLine = timeLabel + " " + GameCanvas.elapsedMinutes + ":"
				+ (GameCanvas.elapsedSeconds < 10 ? "0" : "") + GameCanvas.elapsedSeconds + "\n";
		String text = timeLine + GameCanvas.getString(180) + " " + GameCanvas.scoreValue + "%";
		// Level 6 results with points add a breakdown: time points, accuracy points, an optional
		// no-hint line and the total.
		if (GameCanvas.currentLevel == 6 && GameCanvas.totalPoints > 0) {
			String header = text + "\n\n" + GameCanvas.getString(238) + "\n";
			String timePart = header + GameCanvas.getString(32) + ": " + GameCanvas.timePoints + "\n";
			String details = timePart + GameCanvas.getString(180) + " " + GameCanvas.accuracyPoints + "\n";
			if (GameCanvas.noHintBonus != 0) {
				details = details + GameCanvas.getString(239) + "\n";
			}
			text = details + GameCanvas.getString(195) + ": " + GameCanvas.totalPoints;
		}
		setText(text, textWidth, 3);
	}

	/**
	 * Help topics menu: the three mode pages and two general pages, opening on the given row.
	 */
	private static void showHelpMenu(int selected) {
		enterScreen(20, 29, 28, 6, true);
		menuItems = new int[] { 55, 56, 57, 147, 146 };
		selectedIndex = selected;
	}

	private static void showMoreGamesPrompt() {
		showQuestion(21, 20);
	}

	/**
	 * Shows a help page as paged text from its first line. Pages 0 to 2 put the mode name in
	 * capitals above its rules, and page 3 builds its text from parts that depend on registration
	 * and the more-games option. Page 6 shows the same text as page 5 but sets showingRules, so
	 * the back key resumes play instead of opening a menu.
	 */
	static void showHelpPage(int page) {
		enterScreen(2, -1, 28, 6, false);
		scrollPosition = 0;
		showingRules = false;
		String text = "";
		switch (page) {
		case 0:
			text = GameCanvas.getString(55).toUpperCase() + "\n" + GameCanvas.getString(139);
			break;
		case 1:
			text = GameCanvas.getString(56).toUpperCase() + "\n" + GameCanvas.getString(140);
			break;
		case 2:
			text = GameCanvas.getString(57).toUpperCase() + "\n" + GameCanvas.getString(141);
			break;
		case 3: {
			String intro = GameCanvas.getString(144);
			if (GameController.isRegistered()) {
				intro = intro + GameCanvas.getString(192);
			}
			String body = intro + GameCanvas.getString(193);
			if (GameCanvas.moreGamesEnabled) {
				body = body + "\n\n- " + GameCanvas.customLabel + GameCanvas.getString(148);
			}
			text = body + GameCanvas.getString(194);
			break;
		}
		case 4:
			text = GameCanvas.getString(142) + "\n\n" + GameCanvas.getString(143);
			break;
		case 5:
			text = GameCanvas.getString(146) + "\n\n" + GameCanvas.getString(143);
			break;
		case 6:
			showingRules = true;
			text = GameCanvas.getString(146) + "\n\n" + GameCanvas.getString(143);
			break;
		default:
			break;
		}
		setText(text, textWidth, 3);
	}

	/**
	 * Upsell page, state 11. Its back key leads to the exit screen, and mask 2097152 ends the
	 * application with exitUrl set.
	 */
	private static void showUpsell() {
		enterScreen(11, 40, 24, 38, false);
		scrollPosition = 0;
		setText(GameCanvas.getString(42) + GameCanvas.getString(39), textWidth, 3);
	}

	/**
	 * Question 41, asked at the end of startup. Both answers store soundOn and save, then start
	 * the online flow or open the main menu.
	 */
	private static void askSoundOption() {
		showQuestion(41, 22);
	}

	/**
	 * Opens a yes/no question in state 24: enterScreen draws soft keys 15 and 16 and the title,
	 * showMessage wraps the text, and the mascot frame is then forced to 2 or 3. pendingMessageId
	 * is set before enterScreen because enterScreen checks for question 41 to decide on music.
	 */
	private static void showQuestion(int messageId, int titleId) {
		pendingMessageId = messageId;
		enterScreen(24, 15, 16, titleId, false);
		showMessage(GameCanvas.getString(messageId), false);
		popupFrame = 2 + GameCanvas.randomInt(2);
	}

	/**
	 * Options menu: the sound toggle, plus the save-reset row (166) only in the full version
	 * outside a game. The four option flags are snapshotted so that leaving saves only on a
	 * change.
	 */
	private static void showOptions() {
		enterScreen(3, -1, 28, 12, true);
		int count = 0;
		count++;
		if (!inPlay && GameCanvas.fullVersion) {
			count++;
		}
		menuItems = new int[count];
		menuItems[0] = soundOn ? 13 : 14;
		if (GameCanvas.fullVersion && !inPlay) {
			menuItems[1] = 166;
		}
		savedSoundOn = soundOn;
		savedShowHints = showHints;
		savedGridNotes = gridNotes;
		savedShowPeek = showPeek;
	}

	/**
	 * Per-frame input and logic. Overlays take priority in a fixed order: the language picker,
	 * then the pause notice, then an open message or question, and only then the current screen's
	 * handler followed by menu navigation. frameCounter advances on every call.
	 */
	public static void update() {
		if (screenState == 33) {
			// The two key masks move through the enabled locales with wraparound. The do-while
			// loops end because the picker is entered only when at least one locale is enabled.
			int count = langEnabled.length;
			if (GameCanvas.isKeyPressed(8196)) {
				do {
					langCursor--;
					if (langCursor < 0) {
						langCursor = count - 1;
					}
				} while (!langEnabled[langCursor]);
			} else if (GameCanvas.isKeyPressed(33024)) {
				do {
					langCursor++;
					if (langCursor >= count) {
						langCursor = 0;
					}
				} while (!langEnabled[langCursor]);
			} else if (GameCanvas.isKeyPressed(2101280)) {
				// Loads the strings of the chosen locale, then shows the splash.
				GameCanvas.loadStrings("/language", null, langCursor);
				showSplash();
			}
		} else if (pauseNoticeShowing && screenState != 31) {
			// Dismissing the notice rewraps the saved text at the width it was wrapped for (the
			// panel width when a message was open) and restores the scroll position.
			if (GameCanvas.isKeyPressed(4128)) {
				if (savedText != null) {
					setText(savedText, messageActive ? panelInnerWidth : textWidth, savedTextFontIndex);
				}
				scrollPosition = savedScroll;
				pauseNoticeShowing = false;
				GameCanvas.resetKeys();
				// Restarts the menu music on menu states outside a game, except while question 41
				// is up.
				if (screenState < 29 && (screenState != 24 || pendingMessageId != 41) && !inPlay) {
					playSound(3);
				}
			}
		} else if (messageActive) {
			if (screenState == 24) {
				handleQuestion();
			} else {
				updateMessage();
			}
		} else {
			if (leftArrowTimer > 0) {
				leftArrowTimer--;
			}
			if (rightArrowTimer > 0) {
				rightArrowTimer--;
			}
			switch (screenState) {
			case 1:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Rows 55, 56 and 57 fall through to start that mode; every other item opens
					// its own screen.
					int item = menuItems[selectedIndex];
					if (item != 55 && item != 56 && item != 57) {
						if (item == 49) {
							GameCanvas.currentLevel = 4;
							// Status 6 is a voyage not yet begun; any other status means one is
							// under way, and question 52 offers to resume it.
							if (voyageStatus != 6) {
								showQuestion(52, 33);
								break;
							}
							showVoyage(true);
							break;
						}
						if (item == 51) {
							showStats();
							break;
						}
						if (item == 50) {
							GameCanvas.currentLevel = 5;
							showSeriesMenu();
							break;
						}
						if (item == 191) {
							GameCanvas.currentLevel = 6;
							showChallengeMenu(33);
							break;
						}
						if (item == 48) {
							GameCanvas.currentLevel = 3;
							// modeData[level][2] holds the mode of that level's saved game, or -1
							// when there is none; a saved game leads to question 52.
							if (GameCanvas.modeData[3][2] != -1) {
								showQuestion(52, 33);
								break;
							}
							showPuzzlePicker();
							break;
						}
						if (item == 12) {
							showOptions();
							break;
						}
						if (item == 6) {
							showHelpMenu(0);
							break;
						}
						if (item == 7) {
							showAbout();
							break;
						}
						if (item == 24) {
							showExitConfirm();
							break;
						}
						if (item == 20) {
							showMoreGamesPrompt();
						}
						break;
					}
					// The three mode rows come first, so the row index is both the mode and the
					// level.
					GameCanvas.gameMode = 0 + selectedIndex;
					GameCanvas.currentLevel = 0 + selectedIndex;
					// The non-full version skips the level menu and plays puzzle 10 with fixed
					// settings: variant 1 and difficulty 2 for mode 0, variant 0 and difficulty 0
					// otherwise.
					if (!GameCanvas.fullVersion) {
						if (GameCanvas.gameMode == 0) {
							GameCanvas.variant = 1;
							GameCanvas.difficulty = 2;
						} else {
							GameCanvas.variant = 0;
							GameCanvas.difficulty = 0;
						}
						GameCanvas.puzzleIndex = 10;
						startLoading();
						break;
					}
					if (GameCanvas.modeData[GameCanvas.currentLevel][2] != -1) {
						showQuestion(52, 33);
						break;
					}
					showLevelMenu();
				}
				break;
			case 2:
				// Back from a help page returns to where it was opened: the running game, the
				// pause menu or the help menu.
				if (GameCanvas.isKeyPressed(524288)) {
					if (showingRules) {
						GameCanvas.resumeFromPause();
						break;
					}
					if (inPlay) {
						showPauseMenu(6);
						break;
					}
					showHelpMenu(lastSelectedIndex);
				}
				break;
			case 3: {
				int item = menuItems[selectedIndex];
				// Mask 82000 toggles the selected option in place by swapping its label id between
				// the pairs 13/14, 151/152 and 160/161. Turning 161 off while any saved game has
				// notes asks question 162 first, whose yes clears them.
				if (GameCanvas.isKeyPressed(82000)) {
					if (item == 13) {
						soundOn = false;
						menuItems[selectedIndex] = 14;
						currentMusic = -1;
						stopSound();
						break;
					}
					if (item == 14) {
						soundOn = true;
						menuItems[selectedIndex] = 13;
						if (!inPlay) {
							playSound(3);
						}
						break;
					}
					if (item == 151) {
						menuItems[selectedIndex] = 152;
						showPeek = false;
						break;
					}
					if (item == 152) {
						menuItems[selectedIndex] = 151;
						showPeek = true;
						break;
					}
					if (item == 160) {
						menuItems[selectedIndex] = 161;
						gridNotes = true;
						break;
					}
					if (item == 161) {
						if (hasNotes()) {
							showQuestion(162, 160);
							break;
						}
						menuItems[selectedIndex] = 160;
						gridNotes = false;
					}
					break;
				}
				// The save-reset row asks question 167 on key mask 2101280 only.
				if (GameCanvas.isKeyPressed(2101280) && item == 166) {
					showQuestion(167, 166);
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					if (savedSoundOn != soundOn || savedShowHints != showHints || savedGridNotes != gridNotes || savedShowPeek != showPeek) {
						save();
					}
					if (inPlay) {
						showPauseMenu(12);
						break;
					}
					showMainMenu(12);
				}
				break;
			}
			case 4: {
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(7);
					break;
				}
				// Auto-scrolling About screen. Short text is centred and leaves after 6 s. Longer
				// text waits 2 s, then scrolls 2 pixels per update until maxScroll. Once
				// overScroll passes maxScroll by a line, the screen waits 4 s more before
				// returning. E.g. 300 pixels of text in a 200-pixel area gives a maxScroll of 100.
				int textHeight = totalLines * smallLineHeight;
				if (textHeight < listHeight) {
					if (GameCanvas.currentTime - stateStartTime > 6000L) {
						showMainMenu(7);
						break;
					}
					// Shift binds after the subtraction, so this is half the free space.
					scrollOffset = listHeight - textHeight >> 1;
					break;
				}
				if (GameCanvas.currentTime - stateStartTime > 2000L) {
					overScroll += 2;
				}
				int maxScroll = textHeight - listHeight;
				if (overScroll > maxScroll + smallLineHeight) {
					if (overScrollStart == 0L) {
						overScrollStart = System.currentTimeMillis();
						break;
					}
					if (System.currentTimeMillis() - overScrollStart > 4000L) {
						showMainMenu(7);
					}
					break;
				}
				if (overScroll > maxScroll) {
					scrollOffset = -maxScroll;
					break;
				}
				scrollOffset = -overScroll;
				break;
			}
			case 5:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Row 0 is yes: the full version goes to the exit screen, the non-full version
					// to the upsell page.
					if (selectedIndex == 0) {
						if (GameCanvas.fullVersion) {
							showIntro(true);
							break;
						}
						showUpsell();
						break;
					}
					showMainMenu(24);
					break;
				}
				if (GameCanvas.isKeyPressed(524288) && GameCanvas.inputMode == 1) {
					showMainMenu(24);
				}
				break;
			case 6:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Level 6 results with points are submitted before leaving; other results
					// return to the menu.
					if (GameCanvas.currentLevel == 6 && GameCanvas.totalPoints > 0) {
						submitScore(false);
						break;
					}
					GameCanvas.returnToMenu();
				}
				break;
			case 9:
				// One image per update, so paint can redraw the progress bar between loads; when
				// the list is done the game starts.
				if (imagesLoaded < imageLoadList.length) {
					loadImage(imageLoadList[imagesLoaded]);
					imagesLoaded++;
					break;
				}
				screenState = 10;
				GameCanvas.startGame();
				break;
			case 10:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Pause menu actions. 187 and 188 resume play and then undo or redo. Items
					// 130, 154 and 133 first ask questions 131, 155 and 132.
					int item = menuItems[selectedIndex];
					if (item == 11) {
						GameCanvas.resumeFromPause();
						break;
					}
					if (item == 159) {
						GameCanvas.checkEntries();
						break;
					}
					if (item == 158) {
						GameCanvas.revealCell();
						break;
					}
					if (item == 130) {
						showQuestion(131, 130);
						break;
					}
					if (item == 154) {
						showQuestion(155, 154);
						break;
					}
					if (item == 12) {
						showOptions();
						break;
					}
					if (item == 6) {
						showHelpPage(5);
						break;
					}
					if (item == 187) {
						GameCanvas.resumeFromPause();
						GameCanvas.undoMove();
						break;
					}
					if (item == 188) {
						GameCanvas.resumeFromPause();
						GameCanvas.redoMove();
						break;
					}
					if (item == 133) {
						showQuestion(132, 133);
						break;
					}
					// Item 26 in the non-full version returns to the main menu on the mode row; in
					// level 5 it returns on the series row.
					if (item == 26) {
						if (!GameCanvas.fullVersion) {
							showMainMenu(55);
							break;
						}
						if (GameCanvas.currentLevel == 5) {
							showMainMenu(50);
						}
					}
				}
				break;
			case 11:
				if (GameCanvas.isKeyPressed(524288)) {
					showIntro(true);
				}
				// Mask 2097152 ends the application with exitUrl taken from GameCanvas.buyUrl.
				if (GameCanvas.isKeyPressed(2097152)) {
					GameCanvas.running = false;
					exitUrl = GameCanvas.buyUrl;
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					showIntro(true);
				}
				break;
			case 14:
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(51);
					break;
				}
				// The two masks step statsGameMode through 0, 1, 2 and 3 with wraparound and
				// relabel the row to match.
				if (GameCanvas.isKeyPressed(65552)) {
					statsGameMode--;
					if (statsGameMode < 0) {
						statsGameMode = 3;
					}
					menuItems[0] = statsGameMode == 3 ? 186 : 55 + statsGameMode;
					break;
				}
				if (GameCanvas.isKeyPressed(16448)) {
					statsGameMode++;
					if (statsGameMode > 3) {
						statsGameMode = 0;
					}
					menuItems[0] = statsGameMode == 3 ? 186 : 55 + statsGameMode;
				}
				break;
			case 15:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Row 0 starts loading with the current settings; the other row returns to the
					// main menu.
					if (selectedIndex == 0) {
						startLoading();
						break;
					}
					showMainMenu(55);
				}
				break;
			case 20:
				if (GameCanvas.isKeyPressed(2101280)) {
					// Remembered so that backing out of the page reselects this topic.
					lastSelectedIndex = selectedIndex;
					showHelpPage(selectedIndex);
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(6);
				}
				break;
			case 21:
				if (GameCanvas.isKeyPressed(524288)) {
					if (GameCanvas.currentLevel == 6) {
						showChallengeMenu(190);
					} else {
						showMainMenu(55);
					}
				} else if (GameCanvas.isKeyPressed(65552)) {
					// Row 0 cycles the variant and row 1 the difficulty, both with wraparound.
					// Level 6 keeps the variant in 1 to 3, since its request sends variant - 1;
					// other levels allow 0 to 3.
					switch (selectedIndex) {
					case 0:
						if (GameCanvas.variant > (GameCanvas.currentLevel == 6 ? 1 : 0)) {
							GameCanvas.variant--;
						} else {
							GameCanvas.variant = 3;
						}
						menuItems[0] = 61 + GameCanvas.variant;
						break;
					case 1:
						if (GameCanvas.difficulty > 0) {
							GameCanvas.difficulty--;
						} else {
							GameCanvas.difficulty = 2;
						}
						menuItems[1] = 58 + GameCanvas.difficulty;
						break;
					default:
						break;
					}
				} else if (GameCanvas.isKeyPressed(16448)) {
					switch (selectedIndex) {
					case 0:
						if (GameCanvas.variant < 3) {
							GameCanvas.variant++;
						} else {
							GameCanvas.variant = GameCanvas.currentLevel == 6 ? 1 : 0;
						}
						menuItems[0] = 61 + GameCanvas.variant;
						break;
					case 1:
						if (GameCanvas.difficulty < 2) {
							GameCanvas.difficulty++;
						} else {
							GameCanvas.difficulty = 0;
						}
						menuItems[1] = 58 + GameCanvas.difficulty;
						break;
					default:
						break;
					}
				} else if (GameCanvas.isKeyPressed(2101280)) {
					// Level 6 asks the controller for a puzzle instead of loading one locally; the
					// music stops first and currentMusic is reset so it can start again later.
					if (GameCanvas.currentLevel == 6) {
						stopSound();
						currentMusic = -1;
						engine.requestDailyPuzzle(0, GameCanvas.variant - 1);
					} else {
						// Puzzle numbers come from randomInt(25) for mode 2 and randomInt(1000)
						// otherwise.
						GameCanvas.puzzleIndex = GameCanvas.randomInt(GameCanvas.gameMode == 2 ? 25 : 1000);
						startLoading();
					}
				}
				// The settings are written back to modeData on every frame in this state, so the
				// next save keeps them whichever key leaves the screen; level 6 stores only its
				// difficulty.
				if (GameCanvas.currentLevel != 6) {
					GameCanvas.modeData[GameCanvas.currentLevel][0] = GameCanvas.variant;
				}
				GameCanvas.modeData[GameCanvas.currentLevel][1] = GameCanvas.difficulty;
				break;
			case 22:
				updateVoyage();
				break;
			case 23:
				// Slide of the slot strip: the offset doubles from 2 until it passes half the
				// screen height (2 becomes 128 after six doublings for a half height of 100). The
				// new settings are applied while the strip is out of view, then the offset halves
				// back to 0 (128, 64 ... 1, 0).
				if (transitionDir < 0) {
					transitionOffset <<= 1;
					if (transitionOffset > GameCanvas.halfScreenHeight) {
						transitionDir = 1;
						GameCanvas.gameMode = bookGameMode;
						GameCanvas.difficulty = GameCanvas.modeData[3][1];
						GameCanvas.variant = GameCanvas.modeData[3][0];
					}
				} else if (transitionDir > 0) {
					transitionOffset >>= 1;
					if (transitionOffset == 0) {
						transitionDir = 0;
					}
				}
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(48);
					break;
				}
				if (transitionDir == 0) {
					if (GameCanvas.isKeyPressed(65552)) {
						switch (selectedIndex) {
						case 0:
							if (bookGameMode > 0) {
								bookGameMode--;
							} else {
								bookGameMode = 2;
							}
							menuItems[0] = 55 + bookGameMode;
							// Bits 4 and 5 of modeData[3][5] store the mode and the low four bits
							// are kept: 12 with mode 2 becomes 12 | 32 = 44, which
							// showPuzzlePicker reads back with >> 4 & 3.
							GameCanvas.modeData[3][5] = GameCanvas.modeData[3][5] & 0xf | bookGameMode << 4;
							startTransition();
							break;
						case 1:
							if (GameCanvas.modeData[3][1] > 0) {
								GameCanvas.modeData[3][1]--;
							} else {
								GameCanvas.modeData[3][1] = 2;
							}
							menuItems[1] = 58 + GameCanvas.modeData[3][1];
							startTransition();
							break;
						case 2:
							if (GameCanvas.modeData[3][0] > 0) {
								GameCanvas.modeData[3][0]--;
							} else {
								GameCanvas.modeData[3][0] = 3;
							}
							menuItems[2] = 61 + GameCanvas.modeData[3][0];
							startTransition();
							break;
						case 3:
							// Row 3 moves the slider. Wrapping between 0 and 14 sets scrollReset,
							// so the strip jumps instead of scrolling across every slot.
							if (sliderPos > 0) {
								sliderPos--;
								break;
							}
							sliderPos = 14;
							scrollReset = true;
							break;
						default:
							break;
						}
						break;
					}
					if (GameCanvas.isKeyPressed(16448)) {
						switch (selectedIndex) {
						case 0:
							if (bookGameMode < 2) {
								bookGameMode++;
							} else {
								bookGameMode = 0;
							}
							menuItems[0] = 55 + bookGameMode;
							GameCanvas.modeData[3][5] = GameCanvas.modeData[3][5] & 0xf | bookGameMode << 4;
							startTransition();
							break;
						case 1:
							if (GameCanvas.modeData[3][1] < 2) {
								GameCanvas.modeData[3][1]++;
							} else {
								GameCanvas.modeData[3][1] = 0;
							}
							menuItems[1] = 58 + GameCanvas.modeData[3][1];
							startTransition();
							break;
						case 2:
							if (GameCanvas.modeData[3][0] < 3) {
								GameCanvas.modeData[3][0]++;
							} else {
								GameCanvas.modeData[3][0] = 0;
							}
							menuItems[2] = 61 + GameCanvas.modeData[3][0];
							startTransition();
							break;
						case 3:
							if (sliderPos < 14) {
								sliderPos++;
								break;
							}
							sliderPos = 0;
							scrollReset = true;
							break;
						default:
							break;
						}
						break;
					}
					if (GameCanvas.isKeyPressed(2101280)) {
						// A locked slot shows message 156 over the picker instead of loading.
						if (isLocked(sliderPos)) {
							showMessage(GameCanvas.getString(156), true);
							break;
						}
						GameCanvas.puzzleIndex = sliderPos;
						startLoading();
					}
				}
				break;
			case 25:
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(50);
					break;
				}
				if (GameCanvas.isKeyPressed(2101280)) {
					// Row 0 asks question 157 before starting a new series. Rows 1 and 2 need a
					// saved series (modeData[5][2] != -1) and show message 138 without one.
					switch (selectedIndex) {
					case 0:
						showQuestion(157, 27);
						break;
					case 1:
						if (GameCanvas.modeData[5][2] != -1) {
							// Row 1 sets bit 1 of modeData[5][5]; the yes answer to question 157
							// clears it.
							GameCanvas.modeData[5][5] |= 2;
							startLoading();
							break;
						}
						showMessage(GameCanvas.getString(138), true);
						break;
					case 2:
						if (GameCanvas.modeData[5][2] != -1) {
							// startLoading clears solveMode, so the flag must be set after that
							// call.
							startLoading();
							GameCanvas.solveMode = true;
							break;
						}
						showMessage(GameCanvas.getString(138), true);
						break;
					default:
						break;
					}
				}
				break;
			case 27:
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(28, 0, true);
				}
				break;
			case 28:
				if (GameCanvas.isKeyPressed(524288)) {
					showMainMenu(191);
					GameController.disconnect();
					break;
				}
				if (GameCanvas.isKeyPressed(2101280)) {
					int item = menuItems[selectedIndex];
					// Item 199 stops the music, resets the offset, queues request 8 and opens the
					// connecting screen; the request runs at once when connected, and reconnect is
					// called otherwise.
					if (item == 199) {
						stopSound();
						currentMusic = -1;
						GameController.setOffset(0);
						GameController.setRequest(8);
						instance.handleCommand(57, selectedIndex, false);
						if (!GameController.isConnected()) {
							GameController.reconnect();
							break;
						}
						engine.runCurrentState();
						break;
					}
					// Item 190 opens the level menu, or asks question 53 when level 6 has a saved
					// game.
					if (item == 190) {
						if (GameCanvas.modeData[6][2] != -1) {
							showQuestion(53, 33);
							break;
						}
						showLevelMenu();
						break;
					}
					if (item == 33) {
						startLoading();
					}
				}
				break;
			case 31:
				// On the exit screen both soft keys end the application, the first also setting
				// exitUrl; without a key it ends after 3.5 s.
				if (GameCanvas.isKeyPressed(2097152) && exitAfterLogo && GameCanvas.showExitItem && GameCanvas.fullVersion) {
					GameCanvas.running = false;
					exitUrl = GameCanvas.buyUrl;
				} else if (GameCanvas.isKeyPressed(524288) && exitAfterLogo && GameCanvas.showExitItem && GameCanvas.fullVersion) {
					GameCanvas.running = false;
				}
				if (exitAfterLogo && GameCanvas.currentTime - stateStartTime > 3500L) {
					GameCanvas.running = false;
					break;
				}
				// Fonts load on the first logo frame, while the logo is already showing.
				if (!initialized) {
					initialized = true;
					loadFonts();
				}
				// After 3.5 s a single listed locale is loaded directly; otherwise the picker
				// opens on the first enabled locale.
				if (GameCanvas.currentTime - stateStartTime > 3500L) {
					int language = detectLanguages();
					if (language >= 0) {
						GameCanvas.loadStrings("/language", null, language);
						showSplash();
						break;
					}
					langCursor = 0;
					while (!langEnabled[langCursor]) {
						langCursor++;
					}
					pauseNoticeShowing = false;
					screenState = 33;
				}
				break;
			case 32:
				if (GameCanvas.currentTime - stateStartTime > 4000L) {
					// The splash work is split over two updates: the first loads sounds, game
					// state, properties and the save, and the next computes the layout and asks
					// the sound question.
					if (!loaded) {
						sudoku3In1.sound.loadSounds();
						GameCanvas.initGame();
						GameCanvas.readAppProperties();
						loadSave();
						loaded = true;
						break;
					}
					computeLayout();
					askSoundOption();
				}
				break;
			case 42:
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(40, 204, true);
					GameController.disconnect();
					break;
				}
				if (GameCanvas.isKeyPressed(2101280)) {
					// Rows 0 and 2 send requests 4 and 7 through the connecting screen; rows 1 and
					// 3 open the list-size menu and the quit question.
					switch (selectedIndex) {
					case 0:
						GameController.setRequest(4);
						instance.handleCommand(57, 0, false);
						if (!GameController.isConnected()) {
							GameController.reconnect();
							break;
						}
						engine.runCurrentState();
						break;
					case 1:
						instance.handleCommand(45, 0, true);
						break;
					case 2:
						instance.handleCommand(57, 0, false);
						GameController.setRequest(7);
						if (!GameController.isConnected()) {
							GameController.reconnect();
							break;
						}
						engine.runCurrentState();
						break;
					case 3:
						instance.handleCommand(49, 0, true);
						break;
					default:
						break;
					}
				}
				break;
			case 45:
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(42, 1, true);
					break;
				}
				if (GameCanvas.isKeyPressed(2101280)) {
					// Row 0 means 10 entries and row 9 means 1.
					listSize = 10 - selectedIndex;
					engine.setListSize(listSize);
				}
				break;
			case 47:
				if (!GameCanvas.isKeyPressed(2101280) && !GameCanvas.isKeyPressed(131072)) {
					break;
				}
				GameCanvas.returnToMenu();
				break;
			case 49:
				if (GameCanvas.isKeyPressed(2101280)) {
					try {
						// Any exception from notifyDestroyed is swallowed.
						GameCanvas.midlet.notifyDestroyed();
					} catch (Exception e) {
					}
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(42, 3, true);
				}
				break;
			case 50:
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(42, 1, false);
				}
				break;
			case 51:
				if (GameCanvas.isKeyPressed(524288)) {
					instance.handleCommand(42, 2, false);
				}
				break;
			case 54:
				// Two masks switch between the form's boards, hiding the cursor during the switch.
				if (GameCanvas.isKeyPressed(32768) && GameController.hasMultipleFields()) {
					GameController.setCursorVisible(false);
					GameController.nextBoard();
					GameController.setCursorVisible(true);
					break;
				}
				if (GameCanvas.isKeyPressed(8192) && GameController.hasMultipleFields()) {
					GameController.setCursorVisible(false);
					GameController.previousBoard();
					GameController.setCursorVisible(true);
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					GameCanvas.getString(218);
					instance.handleCommand(56, 1, true);
					GameController.disconnect();
					break;
				}
				if (GameCanvas.isKeyPressed(1050624)) {
					GameController.deleteChar();
					break;
				}
				// Key bits 0 to 9 type character codes 48 to 57, the digits '0' to '9'.
				if (GameCanvas.isKeyPressed(1)) {
					GameController.typeKey(48);
					break;
				}
				if (GameCanvas.isKeyPressed(2)) {
					GameController.typeKey(49);
					break;
				}
				if (GameCanvas.isKeyPressed(4)) {
					GameController.typeKey(50);
					break;
				}
				if (GameCanvas.isKeyPressed(8)) {
					GameController.typeKey(51);
					break;
				}
				if (GameCanvas.isKeyPressed(16)) {
					GameController.typeKey(52);
					break;
				}
				if (GameCanvas.isKeyPressed(32)) {
					GameController.typeKey(53);
					break;
				}
				if (GameCanvas.isKeyPressed(64)) {
					GameController.typeKey(54);
					break;
				}
				if (GameCanvas.isKeyPressed(128)) {
					GameController.typeKey(55);
					break;
				}
				if (GameCanvas.isKeyPressed(256)) {
					GameController.typeKey(56);
					break;
				}
				if (GameCanvas.isKeyPressed(512)) {
					GameController.typeKey(57);
					break;
				}
				if (GameCanvas.isKeyPressed(65536)) {
					GameController.typeKey(-3);
					break;
				}
				if (GameCanvas.isKeyPressed(16384)) {
					GameController.typeKey(-4);
					break;
				}
				if (GameCanvas.isKeyPressed(2101248)) {
					engine.saveBoards();
				}
				break;
			case 55:
				if (GameCanvas.isKeyPressed(2101280)) {
					GameController.setRequest(-1);
					instance.handleCommand(54, 0, true);
				}
				break;
			case 56:
				if (GameCanvas.isKeyPressed(2101280)) {
					// With an info message the error page follows; otherwise the main menu opens.
					if (GameController.getInfoMessage() != null) {
						instance.handleCommand(60, 0, true);
					} else {
						instance.handleCommand(40, 0, true);
					}
					GameController.setIgnoreError(false);
				}
				break;
			case 57:
				if (engine.isCancelable() && GameCanvas.isKeyPressed(524288)) {
					engine.cancelSession();
				}
				break;
			case 59:
				if (GameCanvas.isKeyPressed(2101280)) {
					engine.resume();
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					// When the submission was started from options, back returns to options with
					// the reset row selected.
					if (fromMenu) {
						showOptions();
						selectedIndex = indexOfItem(166);
						break;
					}
					instance.handleCommand(40, 0, true);
				}
				break;
			case 60:
				if (GameCanvas.isKeyPressed(2101280)) {
					instance.handleCommand(40, 0, true);
				}
				break;
			case 62:
				if (GameCanvas.isKeyPressed(2097152)) {
					instance.handleCommand(54, 0, true);
					break;
				}
				if (GameCanvas.isKeyPressed(524288)) {
					showAccount();
				}
				break;
			default:
				break;
			}
			// Navigation runs after the state handler, so it moves within whatever menu the
			// handler left current.
			if (menuItems != null) {
				handleMenuNavigation();
			}
		}
		frameCounter++;
	}

	/**
	 * Sends the stored level 6 score, modeData[6][15], as request 5 through the connecting screen,
	 * running it at once when connected and calling reconnect otherwise. fromOptions tells
	 * showSubmitResult whether to reset the save afterwards.
	 */
	private static void submitScore(boolean fromOptions) {
		stopSound();
		currentMusic = -1;
		fromMenu = fromOptions;
		GameController.setOffset(0);
		engine.setScore(GameCanvas.modeData[6][15]);
		GameController.setRequest(5);
		instance.handleCommand(57, 0, false);
		if (!GameController.isConnected()) {
			GameController.reconnect();
			return;
		}
		engine.runCurrentState();
	}

	/**
	 * True when any level whose saved game is in mode 0 or 1 has a board cell with any of bits 4
	 * to 12 (mask 0x1ff0) set. Levels with no saved game (-1) or one in mode 2 are skipped.
	 */
	private static boolean hasNotes() {
		for (int mode = 0; mode < 7; mode++) {
			if (GameCanvas.modeData[mode][2] == 0 || GameCanvas.modeData[mode][2] == 1) {
				for (int col = 0; col < 10; col++) {
					for (int row = 0; row < 10; row++) {
						if ((GameCanvas.savedBoards[col][row][mode] & 0x1ff0) != 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clears bits 4 to 12 in the same boards hasNotes checks, then saves.
	 */
	private static void clearNotes() {
		for (int mode = 0; mode < 7; mode++) {
			if (GameCanvas.modeData[mode][2] == 0 || GameCanvas.modeData[mode][2] == 1) {
				for (int col = 0; col < 10; col++) {
					for (int row = 0; row < 10; row++) {
						GameCanvas.savedBoards[col][row][mode] &= ~0x1ff0;
					}
				}
			}
		}
		save();
	}

	/**
	 * Starts the picker slide: the offset doubles from 2 while transitionDir is -1.
	 */
	private static void startTransition() {
		transitionDir = -1;
		transitionOffset = 2;
	}

	private static void handleQuestion() {
		if (GameCanvas.isKeyPressed(scrollPosition + 4 < totalLines ? 2101280 : 2097152)) {
			if (scrollPosition + 4 < totalLines) {
				scrollPosition += 4;
				if (scrollPosition + 4 >= totalLines) {
					drawSoftKeys(15, 16);
					showScrollArrow = false;
					return;
				}
			} else {
				messageActive = false;
				if (pendingMessageId == 131) {
					GameCanvas.restartPuzzle();
					showPauseMenu(130);
					return;
				}
				if (pendingMessageId == 21) {
					exitUrl = GameCanvas.buyUrl;
					GameCanvas.running = false;
					return;
				}
				// Sound question yes turns sound on and saves; the full version with online
				// enabled starts the online flow, otherwise the main menu opens.
				if (pendingMessageId == 41) {
					soundOn = true;
					save();
					if (GameCanvas.fullVersion && GameCanvas.onlineEnabled) {
						engine.startOnline();
						return;
					}
					showMainMenu(55);
					return;
				}
				// Question 53 discards the level's saved game by setting its mode to -1, then
				// starts the level afresh: the picker, a new voyage, a series game or the level
				// menu. Level 6 keeps its stored mode and skips the save.
				if (pendingMessageId == 53) {
					if (GameCanvas.currentLevel != 6) {
						GameCanvas.modeData[GameCanvas.currentLevel][2] = -1;
					}
					if (GameCanvas.currentLevel == 3) {
						showPuzzlePicker();
						save();
						return;
					}
					if (GameCanvas.currentLevel == 4) {
						generateVoyage();
						showVoyage(true);
						save();
						return;
					}
					if (GameCanvas.currentLevel == 5) {
						save();
						startLoading();
						return;
					}
					if (GameCanvas.currentLevel == 6) {
						showLevelMenu();
						return;
					}
					save();
					showLevelMenu();
					return;
				}
				if (pendingMessageId == 155) {
					GameCanvas.modeData[GameCanvas.currentLevel][2] = -1;
					save();
					playSound(3);
					showLevelMenu();
					return;
				}
				// Reset confirmed: a registered player first submits a score of 0, and
				// showSubmitResult then resets the save; otherwise the save is reset at once.
				if (pendingMessageId == 167) {
					if (GameController.isRegistered()) {
						GameCanvas.modeData[6][15] = 0;
						submitScore(true);
						return;
					}
					resetSave();
					showOptions();
					selectedIndex = indexOfItem(166);
					return;
				}
				if (pendingMessageId == 162) {
					gridNotes = false;
					clearNotes();
					showOptions();
					selectedIndex = indexOfItem(160);
					return;
				}
				if (pendingMessageId == 157) {
					GameCanvas.modeData[5][5] &= ~2;
					startLoading();
					return;
				}
				// Resume: the voyage level reloads the save and returns to the map unless its
				// status is 5. In that case, and for the other levels, the saved puzzle loads with
				// the stored variant, difficulty and mode.
				if (pendingMessageId == 52) {
					if (GameCanvas.currentLevel == 4 && voyageStatus != 5) {
						loadSave();
						showVoyage(false);
						return;
					}
					GameCanvas.variant = GameCanvas.modeData[GameCanvas.currentLevel][0];
					GameCanvas.difficulty = GameCanvas.modeData[GameCanvas.currentLevel][1];
					GameCanvas.gameMode = GameCanvas.modeData[GameCanvas.currentLevel][2];
					startLoading();
					return;
				}
				// The full version sets bit 0x80 of the level's modeData[level][5] and saves the
				// state before leaving; the non-full version opens the upsell page instead.
				if (pendingMessageId == 132) {
					if (GameCanvas.fullVersion) {
						GameCanvas.modeData[GameCanvas.currentLevel][5] |= 0x80;
						GameCanvas.saveState();
						if (GameCanvas.currentLevel == 5) {
							showSeriesMenu();
							return;
						}
						showMainMenu(55);
						return;
					}
					showUpsell();
					return;
				}
			}
		} else if (GameCanvas.isKeyPressed(524288) && scrollPosition + 4 >= totalLines) {
			// Most no answers return to the screen that asked; no to resuming (52) asks question
			// 53 about discarding instead.
			messageActive = false;
			if (pendingMessageId == 131) {
				showPauseMenu(130);
				return;
			}
			if (pendingMessageId == 53) {
				showMainMenu(55);
				return;
			}
			if (pendingMessageId == 52) {
				showQuestion(53, 27);
				return;
			}
			if (pendingMessageId == 157) {
				showSeriesMenu();
				return;
			}
			if (pendingMessageId == 167) {
				showOptions();
				selectedIndex = indexOfItem(166);
				return;
			}
			if (pendingMessageId == 162) {
				showOptions();
				selectedIndex = indexOfItem(161);
				return;
			}
			if (pendingMessageId == 155) {
				showPauseMenu(154);
				return;
			}
			if (pendingMessageId == 132) {
				showPauseMenu(133);
				return;
			}
			if (pendingMessageId == 21) {
				showMainMenu(20);
				return;
			}
			// Sound question no turns sound off, saves, and continues the same way as yes.
			if (pendingMessageId == 41) {
				soundOn = false;
				save();
				if (GameCanvas.fullVersion && GameCanvas.onlineEnabled) {
					engine.startOnline();
					return;
				}
				showMainMenu(55);
			}
		}
	}

	/**
	 * Series menu, state 25, with rows 134, 135 and 125; it also marks that no game is in
	 * progress.
	 */
	static void showSeriesMenu() {
		inPlay = false;
		enterScreen(25, 33, 28, 50, true);
		menuItems = new int[] { 134, 135, 125 };
	}

	/**
	 * Level menu for the current level, filled from modeData; level 6 offers only the variant row.
	 */
	private static void showLevelMenu() {
		enterScreen(21, 33, 28, modeLabelIds[GameCanvas.currentLevel], true);
		GameCanvas.difficulty = GameCanvas.modeData[GameCanvas.currentLevel][1];
		GameCanvas.variant = GameCanvas.modeData[GameCanvas.currentLevel][0];
		if (GameCanvas.currentLevel == 6) {
			menuItems = new int[] { 61 + GameCanvas.variant };
			return;
		}
		menuItems = new int[] { 61 + GameCanvas.variant, 58 + GameCanvas.difficulty };
	}

	/**
	 * Opens the puzzle picker from the level's stored settings, reading the mode from bits 4 and 5
	 * of modeData[level][5]. The slide is reset, and variant and difficulty are copied into
	 * modeData[3], which the picker edits.
	 */
	static void showPuzzlePicker() {
		loadImage(16);
		enterScreen(23, 33, 28, 54, true);
		GameCanvas.difficulty = GameCanvas.modeData[GameCanvas.currentLevel][1];
		GameCanvas.variant = GameCanvas.modeData[GameCanvas.currentLevel][0];
		GameCanvas.gameMode = GameCanvas.modeData[GameCanvas.currentLevel][5] >> 4 & 3;
		menuItems = new int[] { 55 + GameCanvas.gameMode, 58 + GameCanvas.difficulty, 61 + GameCanvas.variant };
		transitionOffset = 0;
		transitionDir = 0;
		bookGameMode = GameCanvas.gameMode;
		GameCanvas.modeData[3][0] = GameCanvas.variant;
		GameCanvas.modeData[3][1] = GameCanvas.difficulty;
	}

	/**
	 * Per-frame drawing onto screenGraphics, in the same priority order as update. Each screen
	 * redraws its menu, text or animation, and the message box or the mascot is drawn last, on
	 * top.
	 */
	public static void paint() {
		GameCanvas.clipMinX = 0;
		GameCanvas.clipMaxX = GameCanvas.canvasWidth;
		GameCanvas.clipMinY = 0;
		GameCanvas.clipMaxY = GameCanvas.canvasHeight;
		resetClip();
		if (screenState == 33) {
			screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			screenGraphics.setColor(16446146);
			screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int rowHeight = smallLineHeight + 2;
			int count = langEnabled.length;
			// Centres the list above the bottom label; shift binds after the subtractions, e.g.
			// (208 - 12 - 14 * 3) >> 1 = 77.
			int rowY = GameCanvas.screenHeight - smallLineHeight - rowHeight * langEnabledCount >> 1;
			if (rowY < 0) {
				rowY = 0;
			}
			for (int lang = 0; lang < count; lang++) {
				if (langEnabled[lang]) {
					int font = 1;
					if (lang == langCursor) {
						screenGraphics.setColor(1717594);
						screenGraphics.fillRect(0, rowY - 1, GameCanvas.screenWidth, rowHeight + 2);
						font = 2;
					}
					// each language name is drawn in its own language
					GameCanvas.localeIndex = (byte) lang;
					fonts[font].drawString(screenGraphics, GameCanvas.getString(3), GameCanvas.halfScreenWidth, rowY, 17);
					rowY += rowHeight;
				}
			}
			// The locale is set back to the highlighted one, so the bottom line and later strings
			// use it.
			GameCanvas.localeIndex = (byte) langCursor;
			fonts[1].drawString(screenGraphics, GameCanvas.getString(4), 1, GameCanvas.screenHeight - 1, 36);
		} else if (pauseNoticeShowing && screenState != 31) {
			GameCanvas.drawBackdrop();
			drawBackground(screenGraphics);
			drawHeader(screenGraphics);
			screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			fonts[0].drawString(screenGraphics, GameCanvas.getString(25), GameCanvas.halfScreenWidth, 0, 17);
			fonts[1].drawText(screenGraphics, wrappedText, GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, textWidth, -1, 0, 17);
		} else {
			switch (screenState) {
			case 1:
				drawScreen(true);
				// The non-full label blinks: it is shown while bit 2 of tickCount is clear.
				if (!GameCanvas.fullVersion && (GameCanvas.tickCount & 4) == 0) {
					resetClip();
					drawString(screenGraphics, GameCanvas.getString(37), GameCanvas.halfScreenWidth, GameCanvas.screenHeight, 33, 0);
				}
				break;
			case 2:
			case 6:
			case 11:
				drawTextPage();
				break;
			case 3:
				drawScreen(true);
				// The reset row gets an extra hint string in the left soft-key area.
				if (menuItems[selectedIndex] == 166) {
					resetClip();
					drawString(screenGraphics, GameCanvas.getString(29), 3, softKeyY, 20, 0);
				}
				break;
			case 4: {
				drawScreen(false);
				screenGraphics.setClip(0, topMargin, GameCanvas.screenWidth, listHeight);
				int offset = scrollOffset;
				fonts[1].drawText(screenGraphics, wrappedText, GameCanvas.halfScreenWidth, topMargin, GameCanvas.screenWidth, listHeight, topMargin - offset, 17);
				break;
			}
			case 5:
			case 10:
			case 15:
			case 20:
			case 21:
			case 24:
			case 25:
			case 26:
				drawScreen(true);
				break;
			case 8: {
				screenGraphics.setColor(16446146);
				screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				fonts[1].drawString(screenGraphics, GameCanvas.getString(17), GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 17);
				break;
			}
			case 9: {
				drawScreen(false);
				resetClip();
				// loading progress in 10-bit fixed point
				int step = ((GameCanvas.screenWidth - 16) << 10) / imageLoadList.length;
				// On a 176-pixel screen the bar is 160 wide; with 8 images step is 20480, so after
				// 3 images 61440 >> 10 = 60 pixels. The final image always fills the bar, so
				// rounding never leaves a gap.
				int barWidth = step * imagesLoaded >> 10;
				if (barWidth > GameCanvas.screenWidth - 16 || imagesLoaded == imageLoadList.length) {
					barWidth = GameCanvas.screenWidth - 16;
				}
				int barHeight = lineHeight - 4;
				int barY = GameCanvas.screenHeight - barHeight - 1;
				screenGraphics.setColor(13340471);
				screenGraphics.drawRect(7, barY, GameCanvas.screenWidth - 15, barHeight);
				screenGraphics.setColor(16576196);
				screenGraphics.fillRect(8, barY + 1, barWidth, barHeight - 1);
				break;
			}
			case 14: {
				drawScreen(false);
				resetClip();
				int rowY = statsY;
				// Rows 0 to 6 use labels 179 to 185; rows 3 and 4 exist only per mode and are
				// skipped in the all-modes view.
				int allModes = statsGameMode == 3 ? 1 : 0;
				for (int row = 0; row < 7; row++) {
					int shownRow = row;
					int anchor = 24;
					int valueX = GameCanvas.screenWidth - 8;
					if (statsRowsFit < 7) {
						// too little room: cycle through the rows one at a time
						anchor = 17;
						valueX = GameCanvas.halfScreenWidth;
						// Each row shows for 32 ticks. The all-modes view cycles 0 to 4 and maps 3
						// and 4 to rows 5 and 6.
						int cycle = GameCanvas.tickCount >> 5;
						if (allModes != 0) {
							if ((shownRow = cycle % 5) == 3 || shownRow == 4) {
								shownRow += 2;
							}
						} else {
							shownRow = cycle % 7;
						}
						// A single centred label halfway down the free space, with its value one
						// line below.
						int labelY = statsY + (GameCanvas.screenHeight - topMargin - (lineHeight << 1) - statsY >> 1);
						if ((allModes == 0 || row != 3 && row != 4) && row == shownRow) {
							drawString(screenGraphics, GameCanvas.getString(179 + row), GameCanvas.halfScreenWidth, labelY, 17, 3);
						}
						rowY = labelY + lineHeight;
					} else if ((allModes == 0 || row != 3 && row != 4) && row == shownRow) {
						drawString(screenGraphics, GameCanvas.getString(179 + row), 8, rowY, 20, 3);
					}
					if (row == shownRow) {
						switch (row) {
						case 0: {
							int played;
							int solved;
							if (allModes != 0) {
								// Shown as solved/played from modeData[.][11] and [7], summed over
								// the three modes in the all-modes view.
								played = GameCanvas.modeData[0][7] + GameCanvas.modeData[1][7] + GameCanvas.modeData[2][7];
								solved = GameCanvas.modeData[0][11] + GameCanvas.modeData[1][11] + GameCanvas.modeData[2][11];
							} else {
								played = GameCanvas.modeData[statsGameMode][7];
								solved = GameCanvas.modeData[statsGameMode][11];
							}
							drawString(screenGraphics, solved + "/" + played, valueX, rowY, anchor, 3);
							break;
						}
						case 1: {
							int solved = 0;
							int average;
							// Average percentage: modeData[.][8] divided by the solved count [11],
							// using only modes with solves, e.g. 450 over 5 gives 90%. "--"
							// appears when nothing is solved.
							if (allModes != 0) {
								int sum = 0;
								for (int mode = 0; mode < 3; mode++) {
									if (GameCanvas.modeData[mode][11] > 0) {
										sum += GameCanvas.modeData[mode][8];
										solved += GameCanvas.modeData[mode][11];
									}
								}
								if (solved == 0) {
									average = -1;
								} else {
									average = sum / solved;
								}
							} else if (GameCanvas.modeData[statsGameMode][11] > 0) {
								average = GameCanvas.modeData[statsGameMode][8] / GameCanvas.modeData[statsGameMode][11];
							} else {
								average = -1;
							}
							drawString(screenGraphics, average == -1 ? "--" : average + "%", valueX, rowY, anchor, 3);
							break;
						}
						case 2:
							// Time slots: 16 is shown even at 0, slots 9 and 10 only per mode, and
							// slot 13 is averaged over modes.
							drawTimeStat(16, valueX, rowY, false, anchor);
							break;
						case 3:
							if (allModes == 0) {
								drawTimeStat(9, valueX, rowY, false, anchor);
							}
							break;
						case 4:
							if (allModes == 0) {
								drawTimeStat(10, valueX, rowY, false, anchor);
							}
							break;
						case 5:
							drawTimeStat(13, valueX, rowY, true, anchor);
							break;
						case 6: {
							int earned = 0;
							int set;
							if (allModes != 0) {
								set = 0;
							} else {
								set = statsGameMode;
							}
							// Counts set slot bits over every variant and difficulty of one mode,
							// or of all three modes.
							do {
								for (row = 0; row < 15; row++) {
									for (int level = 0; level < 4; level++) {
										for (int variant = 0; variant < 3; variant++) {
											if ((completedPuzzles[set][level][variant] & 1 << row) != 0) {
												earned++;
											}
										}
									}
								}
								set++;
							} while (allModes != 0 && set < 3);
							// 15 slots × 4 variants × 3 difficulties = 180 per mode, 540 for
							// three.
							drawString(screenGraphics, earned + "/" + (allModes != 0 ? 540 : 180), valueX, rowY, anchor, 3);
							break;
						}
						default:
							break;
						}
					}
					if ((allModes == 0 || row != 3 && row != 4) && row == shownRow) {
						rowY += lineHeight + 2;
					}
				}
				break;
			}
			case 22:
				drawScreen(false);
				GameCanvas.drawTicker();
				drawVoyageMap();
				resetClip();
				screenGraphics.setColor(0);
				break;
			case 23:
				drawScreen(true);
				drawPuzzlePicker();
				break;
			case 27:
			case 47:
			case 49:
			case 50:
			case 51:
			case 55:
			case 56:
			case 59:
			case 60:
			case 62:
				drawTextPage();
				break;
			case 28:
			case 42:
			case 45:
				drawScreen(true);
				break;
			case 29:
			case 30:
			case 31:
			case 32:
				screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// States 29 to 32 show only what was drawn into the offscreen image.
				screenGraphics.drawImage(GameCanvas.offscreenImage, 0, 0, 20);
				break;
			case 48:
			case 57:
				if (pendingLoadingDraw) {
					drawScreen(false);
					pendingLoadingDraw = false;
				} else {
					screenGraphics.setClip(0, GameCanvas.screenHeight - smallLineHeight >> 1, GameCanvas.screenWidth, smallLineHeight);
					screenGraphics.drawImage(GameCanvas.offscreenImage, 0, 0, 20);
				}
				// The text's x is fixed from its width without dots, so it stays put as the dots
				// grow.
				drawString(screenGraphics, GameCanvas.getString(208) + loadingDots[loadingFrame++ % loadingDots.length],
						(GameCanvas.screenWidth >> 1) - (fonts[1].stringWidth(GameCanvas.getString(208)) >> 1), GameCanvas.screenHeight >> 1, 6, 1);
				break;
			case 54: {
				drawScreen(true);
				screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				int rowY = topMargin;
				// Boards sit in a centred column 80% of the screen wide: 176 gives x = 88 - 70 =
				// 18.
				int fieldX = (GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth * 8 / 10 >> 1);
				screenGraphics.setColor(16777215);
				// A title, when present, is drawn first, and the boards start below its totalLines
				// lines.
				if (GameController.getFormTitle().length() > 0) {
					fonts[3].drawText(screenGraphics, wrappedText, GameCanvas.halfScreenWidth, rowY, textWidth, -1, lineHeight * scrollPosition, 17);
					rowY += totalLines * (2 + smallLineHeight);
				}
				for (int field = 0; field < GameController.getBoardCount(); field++) {
					// drawBoard returns the height it used, so the boards stack.
					rowY += GameController.drawBoard(screenGraphics, field, fieldX, rowY);
				}
				resetClip();
				drawString(screenGraphics, GameCanvas.getString(243), fieldX, rowY, 20, 3);
				if (GameController.getFormFooter().length() > 0) {
					drawString(screenGraphics, GameController.getFormFooter(), GameCanvas.screenWidth >> 1, rowY, 17, 3);
				}
				break;
			}
			default:
				break;
			}
		}
		// The pause notice covers everything. Otherwise a message box, which draws the mascot
		// itself, or the mascot alone just below the third menu row.
		if (!pauseNoticeShowing) {
			if (messageActive) {
				drawMessage();
			} else {
				drawMascot(listTop + 3 * (itemHeight + 4));
			}
		}
		resetClip();
	}

	/**
	 * Background image 3, else image 1, else a flat fill.
	 */
	private static void drawBackground(Graphics graphics) {
		if (images[3] != null) {
			graphics.drawImage(images[3], GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3);
			return;
		}
		if (images[1] != null) {
			graphics.drawImage(images[1], GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3);
			return;
		}
		graphics.setColor(16446146);
		graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}

	/**
	 * Draws one time statistic as minutes:seconds. In the all-modes view the positive values of
	 * the three modes are summed, and divided by their count when average is set. 125 seconds
	 * prints 2:05. A zero prints --:-- except at index 16, which prints 0:00.
	 */
	private static void drawTimeStat(int index, int x, int y, boolean average, int anchor) {
		int total;
		if (statsGameMode == 3) {
			int count = 0;
			total = 0;
			for (int mode = 0; mode < 3; mode++) {
				if (GameCanvas.modeData[mode][index] > 0) {
					total += GameCanvas.modeData[mode][index];
					count++;
				}
			}
			if (count > 0 && average) {
				total /= count;
			}
		} else {
			total = GameCanvas.modeData[statsGameMode][index];
		}
		int seconds = total % 60;
		if (total == 0 && index != 16) {
			drawString(screenGraphics, "--:--", x, y, anchor, 3);
			return;
		}
		if (seconds < 10) {
			drawString(screenGraphics, total / 60 + ":0" + seconds, x, y, anchor, 3);
			return;
		}
		drawString(screenGraphics, total / 60 + ":" + seconds, x, y, anchor, 3);
	}

	/**
	 * Draws the strip of fifteen puzzle slots under the menu rows, eased so the selected slot ends
	 * at the centre, each slot showing locked, completed or open. During the slide the strip is
	 * lowered by transitionOffset.
	 */
	private static void drawPuzzlePicker() {
		byte footerHeight = GameCanvas.charData[layoutBase + 15];
		byte slotWidth = GameCanvas.charData[464];
		int centerX = GameCanvas.halfScreenWidth;
		int gap = slotWidth >> 1;
		// Target in 10-bit fixed point: slot n is centred when the strip starts at centre - n *
		// (width + gap). E.g. width 20, gap 10, centre 88 and slot 3 give 88 - 90 = -2.
		int target = (centerX - sliderPos * (slotWidth + gap)) << 10;
		if (scrollReset) {
			scrollX = target;
			scrollReset = false;
		}
		// ease the strip toward the selected slot
		int delta = (target - scrollX) / 3;
		// Moves a third of the remaining distance each frame and snaps once that is under 256, a
		// quarter pixel.
		if (delta < 256 && delta > -256) {
			scrollX = target;
		} else {
			scrollX += delta;
		}
		int slotX = scrollX >> 10;
		int top = listTop + (itemHeight + 4) * visibleRows + 8;
		GameCanvas.drawSprite(screenGraphics, rightArrowTimer == 0 ? 6 : 30, GameCanvas.halfScreenWidth, top + GameCanvas.charData[459], 1, 7, false);
		int slotY = top + GameCanvas.charData[457];
		// The frame around the centre slot uses frame 0 when the slider row is selected and frame
		// 4 otherwise, with side arrows in the selected case.
		GameCanvas.drawSprite(screenGraphics, 456, GameCanvas.halfScreenWidth, slotY, selectedIndex == 3 ? 0 : 4, 16, false);
		if (selectedIndex == 3) {
			int halfWidth = GameCanvas.charData[464] >> 1;
			int halfHeight = GameCanvas.charData[465] >> 1;
			GameCanvas.drawSprite(screenGraphics, 6, GameCanvas.halfScreenWidth - halfWidth, slotY + halfHeight, 2, 7, false);
			GameCanvas.drawSprite(screenGraphics, 6, GameCanvas.halfScreenWidth + halfWidth, slotY + halfHeight, 3, 7, false);
		}
		if (transitionOffset > 0) {
			slotY += transitionOffset;
			GameCanvas.clipMaxY = GameCanvas.screenHeight - footerHeight;
			screenGraphics.setClip(0, GameCanvas.clipMaxY, GameCanvas.screenWidth, footerHeight);
		}
		for (int slot = 0; slot < 15; slot++) {
			// Slots wholly past the left edge are skipped; those past the right edge are left to
			// clipping.
			if (slotX > -slotWidth) {
				int frame;
				// Frame 1 is locked, 3 not yet completed and 2 completed, read from the
				// completedPuzzles bit for this mode, variant and difficulty.
				if (isLocked(slot)) {
					frame = 1;
				} else if ((completedPuzzles[GameCanvas.gameMode][GameCanvas.variant][GameCanvas.difficulty] & 1 << slot) == 0) {
					frame = 3;
				} else {
					frame = 2;
				}
				GameCanvas.drawSprite(screenGraphics, 456, slotX, slotY, frame, 16, false);
			}
			slotX += slotWidth + gap;
		}
		// During the slide, the frame corners and the footer band are redrawn over the strip from
		// the offscreen image, so the lowered strip does not cover the footer.
		if (transitionOffset > 0) {
			if (images[6] != null) {
				GameCanvas.drawSprite(screenGraphics, layoutBase, 0, GameCanvas.screenHeight, 1, 6, false);
				GameCanvas.drawSprite(screenGraphics, layoutBase, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 6, true);
			}
			screenGraphics.setClip(0, GameCanvas.screenHeight - footerHeight, GameCanvas.screenWidth, footerHeight);
			screenGraphics.drawImage(GameCanvas.offscreenImage, 0, 0, 20);
		}
		GameCanvas.clipMaxY = GameCanvas.screenHeight;
	}

	/**
	 * Draws path dots, then every spot with its mode sprite. The current spot blinks its mode
	 * while status is 3 and shows frame 3 otherwise; used spots (-1) are left out. Move markers go
	 * on top.
	 */
	private static void drawVoyageMap() {
		drawPaths();
		int offsetY = GameCanvas.halfScreenHeight - spotCoords[0][1];
		for (int ring = 0; ring < spotCoords.length; ring++) {
			for (int point = 0; point < spotCoords[ring].length; point += 2) {
				if (ring == currentRegion && point >> 1 == currentSlot) {
					if (voyageStatus == 3) {
						if ((frameCounter & 4) != 0) {
							GameCanvas.drawSprite(screenGraphics, 588, GameCanvas.halfScreenWidth + spotCoords[ring][point], spotCoords[ring][point + 1] + offsetY, GameCanvas.gameMode, 13, false);
						}
					} else {
						GameCanvas.drawSprite(screenGraphics, 588, GameCanvas.halfScreenWidth + spotCoords[ring][point], spotCoords[ring][point + 1] + offsetY, 3, 13, false);
					}
					GameCanvas.drawSprite(screenGraphics, 234, GameCanvas.halfScreenWidth + spotCoords[ring][point], offsetY + spotCoords[ring][point + 1], 0, 14, false);
				} else {
					byte state = boatStates[ring][point >> 1];
					if (state != -1) {
						GameCanvas.drawSprite(screenGraphics, 588, GameCanvas.halfScreenWidth + spotCoords[ring][point], spotCoords[ring][point + 1] + offsetY, state, 13, false);
					}
				}
			}
		}
		drawNeighbors();
	}

	/**
	 * Lists the open spots reachable from the current one. A ring 1 spot s touches the centre and
	 * ring 2 spots 2s to 2s+2. A ring 2 spot s touches ring 1 spot s >> 1, plus the one before
	 * when s is even, its two ring 2 neighbours, and ring 3 spots s-1 and s. A ring 3 spot s
	 * touches ring 2 spots s and s+1. The centre offers no moves.
	 */
	private static void findNeighbors() {
		neighborCount = 0;
		switch (currentRegion) {
		case 1: {
			int outer = currentSlot << 1;
			addNeighbor(0, 0);
			addNeighbor(2, outer);
			addNeighbor(2, outer + 1);
			addNeighbor(2, outer + 2);
			return;
		}
		case 2:
			if ((currentSlot & 1) == 0) {
				// E.g. ring 2 spot 4 lies between ring 1 spots 1 and 2, while spot 5 touches only
				// spot 2.
				addNeighbor(1, (currentSlot >> 1) - 1);
			}
			addNeighbor(1, currentSlot >> 1);
			addNeighbor(2, currentSlot - 1);
			addNeighbor(2, currentSlot + 1);
			addNeighbor(3, currentSlot - 1);
			addNeighbor(3, currentSlot);
			return;
		case 3:
			addNeighbor(2, currentSlot);
			addNeighbor(2, currentSlot + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds one spot unless it is used up. Indices one past either end wrap once: ring 2 index -1
	 * becomes 7 and 8 becomes 0.
	 */
	private static void addNeighbor(int ring, int slot) {
		// slots wrap around the ring
		if (slot >= boatStates[ring].length) {
			slot = 0;
		} else if (slot < 0) {
			slot = boatStates[ring].length - 1;
		}
		if (boatStates[ring][slot] != -1) {
			neighbors[neighborCount][0] = ring;
			neighbors[neighborCount][1] = slot;
			neighborCount++;
		}
	}

	/**
	 * Marks each move target with a blinking ring and sprite 246 frame n, which matches choice n +
	 * 1 in updateVoyage.
	 */
	private static void drawNeighbors() {
		int offsetY = GameCanvas.halfScreenHeight - spotCoords[0][1];
		for (int n = 0; n < neighborCount; n++) {
			int ring = neighbors[n][0];
			int point = neighbors[n][1] << 1;
			int x = GameCanvas.halfScreenWidth + spotCoords[ring][point];
			int y = offsetY + spotCoords[ring][point + 1];
			if ((frameCounter & 4) == 0) {
				GameCanvas.drawSprite(screenGraphics, 234, x, y, 0, 14, false);
			}
			GameCanvas.drawSprite(screenGraphics, 246, x, y, n, 14, false);
		}
	}

	/**
	 * Animates one path from the current spot to each target. The path is split into 32 steps in
	 * 10-bit fixed point, and four dots are drawn eight steps apart with a phase that advances
	 * with frameCounter, so they crawl toward the target. E.g. a 64-pixel path has 2-pixel steps,
	 * and frame 3 puts dots at steps 3, 11, 19 and 27.
	 */
	private static void drawPaths() {
		resetClip();
		int offsetY = GameCanvas.halfScreenHeight - spotCoords[0][1];
		for (int n = 0; n < neighborCount; n++) {
			int ring = neighbors[n][0];
			int point = neighbors[n][1] << 1;
			int toX = GameCanvas.halfScreenWidth + spotCoords[ring][point];
			int toY = offsetY + spotCoords[ring][point + 1];
			int fromX = GameCanvas.halfScreenWidth + spotCoords[currentRegion][currentSlot << 1];
			int fromY = offsetY + spotCoords[currentRegion][(currentSlot << 1) + 1];
			int toXFixed = toX << 10;
			int toYFixed = toY << 10;
			int fromXFixed = fromX << 10;
			int fromYFixed = fromY << 10;
			int stepX = toXFixed - fromXFixed >> 5;
			int stepY = toYFixed - fromYFixed >> 5;
			// animated dots moving along the path
			for (int t = frameCounter & 7; t < 32; t += 8) {
				GameCanvas.drawSprite(screenGraphics, 234, fromXFixed + t * stepX >> 10, fromYFixed + t * stepY >> 10, 1, 14, false);
			}
		}
	}

	/**
	 * Draws a paged text page and handles its paging keys here in paint: the two masks move
	 * scrollPosition by one page when possible and light the matching arrow. pages counts page
	 * breaks, e.g. 25 lines at 10 per page gives 2 and a scroll bar; text of one page is centred
	 * vertically instead.
	 */
	private static void drawTextPage() {
		boolean canScrollUp = scrollPosition > 0;
		boolean canScrollDown = scrollPosition + rowsPerPage < totalLines;
		if (GameCanvas.isKeyPressed(8196) && canScrollUp) {
			scrollPosition -= rowsPerPage;
			leftArrowTimer = 5;
			rightArrowTimer = 0;
		} else if (GameCanvas.isKeyPressed(33024) && canScrollDown) {
			scrollPosition += rowsPerPage;
			rightArrowTimer = 5;
			leftArrowTimer = 0;
		}
		drawScreen(false);
		int pageHeight = rowsPerPage * lineHeight;
		int top = GameCanvas.screenHeight - pageHeight >> 1;
		int pages = (totalLines - 1) / rowsPerPage;
		if (pages > 0) {
			drawScrollBar(top, pageHeight, canScrollUp, canScrollDown, pages);
		} else {
			top = GameCanvas.screenHeight - totalLines * lineHeight >> 1;
		}
		screenGraphics.setClip(0, top, GameCanvas.screenWidth, pageHeight);
		int textX;
		if (!canScrollUp && !canScrollDown) {
			textX = GameCanvas.halfScreenWidth;
		} else {
			// Scrollable text is centred in the space to the right of the sidebar.
			textX = sidebarWidth + (GameCanvas.screenWidth - sidebarWidth >> 1);
		}
		fonts[3].drawText(screenGraphics, wrappedText, textX, top, textWidth, pageHeight, lineHeight * scrollPosition, 17);
	}

	/**
	 * About page, state 4, wrapped with font 1 to nearly the full width. Its first offset is
	 * computed the same way update's state 4 does, with overScroll starting at -topMargin.
	 */
	private static void showAbout() {
		enterScreen(4, -1, 28, 7, false);
		overScrollStart = 0L;
		String title;
		if (sudoku3In1.appName == null) {
			title = GameCanvas.getString(22);
		} else {
			title = sudoku3In1.appName;
		}
		String text = title + "\n\n" + GameCanvas.getString(2) + " " + sudoku3In1.version;
		if (!GameCanvas.fullVersion) {
			text = text + " " + GameCanvas.getString(37);
		}
		setText(text + "\n\n" + GameCanvas.getString(0) + "\n\n" + GameCanvas.getString(1), GameCanvas.screenWidth - 2, 1);
		overScroll = -topMargin;
		int textHeight = totalLines * smallLineHeight;
		if (textHeight < listHeight) {
			scrollOffset = listHeight - textHeight >> 1;
			return;
		}
		int maxScroll = textHeight - listHeight;
		if (overScroll > maxScroll) {
			scrollOffset = -maxScroll;
			return;
		}
		scrollOffset = -overScroll;
	}

	/**
	 * Moves the selection with key repeat and wraparound in both directions, lighting the matching
	 * arrow for five frames.
	 */
	private static void handleMenuNavigation() {
		int count = menuItems.length;
		// the puzzle picker has an extra slider row below its items
		if (screenState == 23) {
			count++;
		}
		if (GameCanvas.checkKeyRepeat(33024)) {
			rightArrowTimer = 5;
			leftArrowTimer = 0;
			if (selectedIndex < count - 1) {
				selectedIndex++;
				return;
			}
			selectedIndex = 0;
			return;
		}
		if (GameCanvas.checkKeyRepeat(8196)) {
			leftArrowTimer = 5;
			rightArrowTimer = 0;
			if (selectedIndex > 0) {
				selectedIndex--;
				return;
			}
			selectedIndex = count - 1;
		}
	}

	private static void drawMenu() {
		int itemY = listTop;
		int count = menuItems.length;
		// Keeps the selection inside the window: with 3 visible rows, scrollTop 1 and selection 5,
		// scrollTop becomes 3. A list that fits, or a negative scrollTop, starts at 0.
		if (count > visibleRows && scrollTop >= 0) {
			int offset = selectedIndex - scrollTop;
			if (offset >= visibleRows) {
				scrollTop = selectedIndex - (visibleRows - 1);
			} else if (offset < 0) {
				scrollTop = selectedIndex;
			}
		} else {
			scrollTop = 0;
		}
		int index = scrollTop;
		// Vertically centres the text in the row image; shift binds first, giving ((itemHeight -
		// smallLineHeight) >> 1) - 1.
		int textOffset = (itemHeight - smallLineHeight >> 1) - 1;
		if (count > 1) {
			GameCanvas.drawSprite(screenGraphics, leftArrowTimer == 0 ? 6 : 30, GameCanvas.halfScreenWidth, itemY - 4, 0, 7, false);
		}
		resetClip();
		int row = 0;
		for (; row < visibleRows && index < count; index++, row++) {
			int font;
			if (index == selectedIndex) {
				screenGraphics.setClip(0, itemY, GameCanvas.screenWidth, itemHeight);
				// The highlight animates by drawing image 8 shifted up by one row per tick under a
				// one-row clip.
				int frameOffset = (GameCanvas.tickCount & 7) * itemHeight;
				screenGraphics.drawImage(images[8], GameCanvas.halfScreenWidth, itemY - frameOffset, 17);
				// Rows whose values change sideways get arrows on both sides of their text: the
				// level menu, the options except reset, the picker and the stats screen.
				if (screenState == 21 || screenState == 3 && menuItems[index] != 166 || screenState == 23 || screenState == 14) {
					int halfWidth = stringWidth(GameCanvas.getString(menuItems[selectedIndex]).toUpperCase(), 0) + 8 >> 1;
					int arrowY = images[9].getHeight() >> 1;
					GameCanvas.drawSprite(screenGraphics, 6, GameCanvas.halfScreenWidth - halfWidth, itemY + arrowY, 2, 7, false);
					GameCanvas.drawSprite(screenGraphics, 6, GameCanvas.halfScreenWidth + halfWidth, itemY + arrowY, 3, 7, false);
				}
				resetClip();
				font = 2;
			} else {
				screenGraphics.drawImage(images[9], GameCanvas.halfScreenWidth, itemY, 17);
				font = 1;
			}
			// Ids 20 and 38 show GameCanvas.customLabel instead of a string.
			if (menuItems[index] != 20 && menuItems[index] != 38) {
				drawString(screenGraphics, GameCanvas.getString(menuItems[index]).toUpperCase(), GameCanvas.halfScreenWidth, itemY + textOffset, 17, font);
			} else {
				drawString(screenGraphics, GameCanvas.customLabel.toUpperCase(), GameCanvas.halfScreenWidth, itemY + textOffset, 17, font);
			}
			itemY += itemHeight + 4;
		}
		// The picker draws its own lower arrow under the slider.
		if (screenState != 23 && count > 1) {
			GameCanvas.drawSprite(screenGraphics, rightArrowTimer == 0 ? 6 : 30, GameCanvas.halfScreenWidth, itemY, 1, 7, false);
		}
	}

	/**
	 * Draws the scroll line, blinking end arrows and a 5-pixel thumb whose position is the page
	 * index scaled to height - 5.
	 */
	private static void drawScrollBar(int top, int height, boolean canScrollUp, boolean canScrollDown, int pages) {
		resetClip();
		screenGraphics.setColor(0);
		screenGraphics.fillRect(scrollBarX, top, 1, height - 1);
		if ((GameCanvas.tickCount & 8) == 0) {
			if (canScrollUp) {
				screenGraphics.fillRect(scrollBarX - 1, top + 1, 3, 1);
				screenGraphics.fillRect(scrollBarX - 2, top + 2, 5, 1);
			}
			if (canScrollDown) {
				screenGraphics.fillRect(scrollBarX - 1, top + height - 3, 3, 1);
				screenGraphics.fillRect(scrollBarX - 2, top + height - 4, 5, 1);
			}
		}
		// E.g. height 100 and 2 pages give step 95 * 1024 / 2 = 48640, and the second page puts
		// the thumb at 97280 >> 10 = 95, flush with the bottom.
		int step = ((height - 5) << 10) / pages;
		int thumbY = step * (scrollPosition / rowsPerPage) >> 10;
		screenGraphics.fillRect(scrollBarX - 1, top + thumbY, 3, 5);
	}

	/**
	 * Switches screens. Resets input, selection and timers, and starts menu music outside a game
	 * for states below 29 other than question 41. For normal states it redraws the static part
	 * into the offscreen image: the background or voyage map, the header with its title, and the
	 * footer with soft-key labels. States 29 to 32 keep what their caller drew.
	 */
	private static void enterScreen(int state, int leftLabel, int rightLabel, int titleId, boolean withMascot) {
		menuItems = null;
		if (!inPlay && state < 29 && (state != 24 || pendingMessageId != 41)) {
			playSound(3);
		}
		GameCanvas.inputMode = 1;
		GameCanvas.keyState = 0;
		GameCanvas.keyRepeatMask = 0;
		messageActive = false;
		System.gc();
		// Screens with a mascot pick frame 0 to 2; others hide it with 100.
		popupFrame = withMascot ? 0 + GameCanvas.randomInt(3) : 100;
		scrollReset = true;
		GameCanvas.clipMinY = 0;
		rightArrowTimer = 0;
		leftArrowTimer = 0;
		frameCounter = 0;
		selectedIndex = 0;
		scrollTop = 0;
		GameCanvas.resetKeys();
		if (GameCanvas.offscreenGraphics != null && state != 29 && state != 31 && state != 30 && state != 32) {
			GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			if (state == 22) {
				loadImage(12);
				loadImage(13);
				loadImage(14);
				// Flat fill when the voyage picture is missing or smaller than the screen, so no
				// old content shows around it.
				if (images[12] == null || images[12].getHeight() < GameCanvas.screenHeight || images[12].getWidth() < GameCanvas.screenWidth) {
					GameCanvas.offscreenGraphics.setColor(15394996);
					GameCanvas.offscreenGraphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
				}
				if (images[12] != null) {
					// The picture is anchored by its right edge at the centre and covers the left
					// half.
					int top = GameCanvas.canvasHeight - images[12].getHeight() >> 1;
					GameCanvas.offscreenGraphics.drawImage(images[12], GameCanvas.halfCanvasWidth, top, 24);
					// mirror the left half onto the right half, one column at a time
					for (int column = 0; column < GameCanvas.halfCanvasWidth; column++) {
						// Each right column copies its mirror from the left: column c takes source
						// x halfCanvasWidth - c - 1, so c = 0 copies the column just left of
						// centre.
						GameCanvas.offscreenGraphics.setClip(GameCanvas.halfCanvasWidth + column, top, 1, GameCanvas.canvasHeight);
						GameCanvas.offscreenGraphics.drawImage(GameCanvas.offscreenImage, (column << 1) + 1, 0, 20);
					}
					images[12] = null;
					System.gc();
				} else {
					// Without the picture, lines between spots are drawn instead: each outer spot
					// to its ring 2 spot and the next one, and each ring 1 spot to three ring 2
					// spots and the centre. The & 0xf wraps index 16 of the 16-entry ring 2 array
					// back to 0.
					int offsetY = GameCanvas.centerY - spotCoords[0][1];
					GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
					GameCanvas.offscreenGraphics.setColor(11514772);
					for (int point = 0; point < spotCoords[3].length; point += 2) {
						int outerX = spotCoords[3][point] + GameCanvas.halfCanvasWidth;
						int outerY = spotCoords[3][point + 1] + offsetY;
						int innerX = spotCoords[2][point] + GameCanvas.halfCanvasWidth;
						int innerY = spotCoords[2][point + 1] + offsetY;
						int nextX = spotCoords[2][point + 2 & 0xf] + GameCanvas.halfCanvasWidth;
						int nextY = spotCoords[2][point + 3 & 0xf] + offsetY;
						GameCanvas.offscreenGraphics.drawLine(outerX, outerY, innerX, innerY);
						GameCanvas.offscreenGraphics.drawLine(outerX, outerY, nextX, nextY);
						GameCanvas.offscreenGraphics.drawLine(innerX, innerY, nextX, nextY);
					}
					for (int point = 0; point < spotCoords[1].length; point += 2) {
						int outer = point << 1;
						int x = spotCoords[1][point] + GameCanvas.halfCanvasWidth;
						int y = spotCoords[1][point + 1] + offsetY;
						GameCanvas.offscreenGraphics.drawLine(x, y, spotCoords[2][outer] + GameCanvas.halfCanvasWidth, spotCoords[2][outer + 1] + offsetY);
						GameCanvas.offscreenGraphics.drawLine(x, y, spotCoords[2][outer + 2 & 0xf] + GameCanvas.halfCanvasWidth, spotCoords[2][outer + 3 & 0xf] + offsetY);
						GameCanvas.offscreenGraphics.drawLine(x, y, spotCoords[2][outer + 4 & 0xf] + GameCanvas.halfCanvasWidth, spotCoords[2][outer + 5 & 0xf] + offsetY);
						GameCanvas.offscreenGraphics.drawLine(x, y, spotCoords[0][0] + GameCanvas.halfCanvasWidth, spotCoords[0][1] + offsetY);
					}
				}
			} else {
				drawBackground(GameCanvas.offscreenGraphics);
			}
			if (titleId != -1) {
				drawHeader(GameCanvas.offscreenGraphics);
				GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
				int titleWidth = stringWidth(GameCanvas.getString(22), 0);
				// fall back to a shorter title when the full one does not fit
				if (titleId == 22 && titleWidth > GameCanvas.screenWidth) {
					titleId = 8;
				}
				// Ids 20 and 38 use customLabel as the title.
				drawString(GameCanvas.offscreenGraphics, titleId != 20 && titleId != 38 ? GameCanvas.getString(titleId) : GameCanvas.customLabel, GameCanvas.halfScreenWidth, 0, 17, 0);
			}
			// Kept for updateMessage to redraw after a message.
			leftSoftKeyId = leftLabel;
			rightSoftKeyId = rightLabel;
			drawFooter(GameCanvas.offscreenGraphics);
			if (leftLabel != -1) {
				GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
				drawString(GameCanvas.offscreenGraphics, GameCanvas.getString(leftLabel), 3, softKeyY, 20, 0);
			}
			if (rightLabel != -1) {
				GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
				drawString(GameCanvas.offscreenGraphics, GameCanvas.getString(rightLabel), GameCanvas.screenWidth - 3, softKeyY, 24, 0);
			}
		}
		// stateStartTime is the base for the timed states.
		stateStartTime = System.currentTimeMillis();
		screenState = state;
	}

	/**
	 * Header band lineHeight + 15 high, with a 6-pixel stripe below it.
	 */
	static void drawHeader(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);
		graphics.setColor(11209995);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, lineHeight + 15);
		graphics.setColor(14130244);
		graphics.fillRect(0, lineHeight + 15, GameCanvas.screenWidth, 6);
	}

	/**
	 * Mirror of the header at the bottom: the screen height is used on screenGraphics and the
	 * canvas height on the offscreen image.
	 */
	static void drawFooter(Graphics graphics) {
		int height;
		if (graphics == screenGraphics) {
			height = GameCanvas.screenHeight;
		} else {
			height = GameCanvas.canvasHeight;
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth, height);
		graphics.setColor(11209995);
		graphics.fillRect(0, height - lineHeight - 15, GameCanvas.screenWidth, lineHeight + 15);
		graphics.setColor(14130244);
		graphics.fillRect(0, height - lineHeight - 21, GameCanvas.screenWidth, 6);
	}

	private static void prepareGame() {
		menuItems = null;
		GameCanvas.playStartTime = System.currentTimeMillis();
		GameCanvas.resetKeys();
		System.gc();
	}

	public static int stringWidth(String text, int font) {
		return fonts[font].stringWidth(text);
	}

	public static void drawString(Graphics graphics, String text, int x, int y, int anchor, int font) {
		fonts[font].drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Stops the music and opens the loading screen (state 9), which loads gameImageIds one per
	 * update before starting the game. solveMode is cleared, so a caller that wants solve mode
	 * sets it afterwards.
	 */
	private static void startLoading() {
		releaseSound();
		enterScreen(9, -1, -1, 17, false);
		prepareGame();
		imagesLoaded = 0;
		GameCanvas.inputMode = 1;
		imageLoadList = gameImageLists[0];
		popupFrame = 100;
		GameCanvas.solveMode = false;
	}

	/**
	 * Encodes text in the given font and wraps it to width, setting wrappedText and totalLines.
	 * Text, font and width are kept so the page can be restored after the pause notice.
	 */
	private static void setText(String text, int width, int font) {
		currentText = text;
		textFontIndex = font;
		textWrapWidth = width;
		wrappedText = fonts[font].encode(text);
		totalLines = fonts[font].wrap(wrappedText, width);
	}

	/**
	 * Loads /name.png for an index unless cached, logging free memory before and after. On failure
	 * it returns false and leaves the entry null, so drawing code checks for null.
	 */
	public static boolean loadImage(int index) {
		if (images[index] == null) {
			long freeMemory = Runtime.getRuntime().freeMemory();
			try {
				images[index] = Image.createImage("/" + imageNames[index] + ".png");
			} catch (Exception e) {
				System.out.println("Failed to load " + imageNames[index] + ".png (" + freeMemory + ")");
				return false;
			}
			System.out.println("Loaded " + imageNames[index] + ".png (" + freeMemory + " -> "
					+ Runtime.getRuntime().freeMemory() + ")");
		}
		return true;
	}

	/**
	 * Repaints the menu backdrop. With withPattern and image 20 loaded, the pattern is tiled
	 * between the frame's top and bottom edges and scrolled down one pixel per frame, with the
	 * frame corners drawn over it. The current menu follows, if any.
	 */
	private static void drawScreen(boolean withPattern) {
		GameCanvas.drawBackdrop();
		resetClip();
		if (withPattern && images[20] != null) {
			int height = images[20].getHeight();
			byte top = GameCanvas.charData[layoutBase + 15];
			int bottom = GameCanvas.screenHeight - top;
			GameCanvas.clipTo(screenGraphics, 0, top, GameCanvas.screenWidth, bottom - top);
			bgScrollY++;
			if (bgScrollY >= height) {
				bgScrollY -= height;
			}
			int tileY;
			// find the lowest tile, then draw upward
			for (tileY = bgScrollY + top; tileY + height < bottom; tileY += height) {
			}
			// The first loop found the last tile start that still reaches the bottom, and this one
			// draws upward past the top: height 32, top 20, bottom 188 and bgScrollY 5 draw at
			// 185, 153, 121, 89, 57, 25 and -7.
			for (; tileY > top - height; tileY -= height) {
				screenGraphics.drawImage(images[20], 8, tileY, 20);
			}
			GameCanvas.clipTo(screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawSprite(screenGraphics, layoutBase, 0, 0, 0, 6, false);
			GameCanvas.drawSprite(screenGraphics, layoutBase, 0, GameCanvas.screenHeight, 4, 6, false);
			resetClip();
		}
		if (menuItems != null) {
			drawMenu();
		}
	}

	/**
	 * Draws the current mascot frame at popupX. The rectangle from frameTable is pushed down to
	 * the bottom margin if it would end higher, and the sheet is drawn shifted by the frame origin
	 * under a clip of that rectangle. The bottom-right frame corner is then redrawn inside the
	 * same clip.
	 */
	private static void drawMascot(int y) {
		if (popupFrame != 100) {
			int x = popupX;
			Image image;
			if (popupFrame >= 7 && images[18] != null) {
				image = images[18];
			} else {
				image = images[10];
			}
			if (image != null) {
				// five values per frame: anchor x, width, height, frame x, frame y
				int base = popupFrame * 5;
				int anchorX = frameTable[base];
				int frameWidth = frameTable[base + 1];
				int frameHeight = frameTable[base + 2];
				int frameX = frameTable[base + 3];
				int frameY = frameTable[base + 4];
				int drawX = x - (anchorX - frameX);
				int drawY = y + frameY;
				if (drawY + frameHeight < GameCanvas.screenHeight - bottomMargin) {
					drawY = GameCanvas.screenHeight - bottomMargin - frameHeight;
				}
				GameCanvas.clipMaxY = GameCanvas.screenHeight - bottomMargin;
				GameCanvas.clipTo(screenGraphics, drawX, drawY, frameWidth, frameHeight);
				screenGraphics.drawImage(image, drawX - frameX, drawY - frameY, 20);
				GameCanvas.drawSprite(screenGraphics, layoutBase, GameCanvas.screenWidth, GameCanvas.screenHeight, 4, 6, true);
				// Restores the clip limit to the full canvas height.
				GameCanvas.clipMaxY = GameCanvas.canvasHeight;
				GameCanvas.clipTo(screenGraphics, drawX, drawY, frameWidth, frameHeight);
			}
		}
	}

	/**
	 * Reads the full version's save; the non-full version always starts from defaults. Record 1
	 * holds 1751 bytes: byte 0 must be 22, then options and saveSlot, from byte 6 the 36
	 * completedPuzzles masks at two bytes each, then per level 6 one-byte values, 11 three-byte
	 * values and 100 two-byte cells, 239 bytes each (78 + 7 × 239 = 1751). Records 2 to 5 hold the
	 * rings and record 6 the voyage position. Any failure falls back to defaults.
	 */
	private static void loadSave() {
		byte[] data = null;
		if (GameCanvas.fullVersion) {
			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore("save", false)) != null) {
					int recordId = 1;
					if (store.getNumRecords() > 0) {
						data = store.getRecord(1);
						recordId++;
					}
					// A wrong marker byte discards the whole save.
					if (data[0] != 22) {
						store.closeRecordStore();
						resetSave();
					} else {
						soundOn = data[1] == 1;
						showHints = data[2] == 1;
						showPeek = data[4] == 1;
						gridNotes = data[5] == 1;
						saveSlot = data[3];
						int pos = 6;
						for (int set = 0; set < 3; set++) {
							for (int level = 0; level < 4; level++) {
								for (int variant = 0; variant < 3; variant++) {
									short low = (short) (data[pos] & 0xff);
									pos++;
									// Little-endian with the high byte limited to 7 bits, so each
									// mask holds 15 bits.
									short value = (short) (low | data[pos] << 8 & 0x7f00);
									pos++;
									completedPuzzles[set][level][variant] = value;
								}
							}
						}
						for (int mode = 0; mode < 7; mode++) {
							for (int i = 0; i <= 5; i++) {
								// Single signed bytes, so -1 (no saved game) survives the round
								// trip.
								GameCanvas.modeData[mode][i] = data[pos];
								pos++;
							}
							for (int i = 6; i <= 16; i++) {
								// Three bytes little-endian, 0 to 16777215: 0x10, 0x27, 0x00 reads
								// as 10000.
								int value = (data[pos] & 0xff) | data[pos + 1] << 8 & 0xff00
										| data[pos + 2] << 16 & 0xff0000;
								GameCanvas.modeData[mode][i] = value;
								pos += 3;
							}
							// Cells are read in the same order save writes them, into
							// savedBoards[col][row][level].
							for (int row = 0; row < 10; row++) {
								for (int col = 0; col < 10; col++) {
									short low = (short) (data[pos] & 0xff);
									pos++;
									short value = (short) (low | data[pos] << 8 & 0xff00);
									pos++;
									GameCanvas.savedBoards[col][row][mode] = value;
								}
							}
						}
						for (int ring = 0; ring < boatStates.length; ring++) {
							// Fills the existing ring arrays, which keep their lengths.
							store.getRecord(recordId, boatStates[ring], 0);
							recordId++;
						}
						byte[] record = store.getRecord(recordId);
						currentRegion = record[0];
						currentSlot = record[1];
						previousRegion = record[2];
						previousSlot = record[3];
						progress = record[4];
						System.out.println("voyageStatus before = " + voyageStatus);
						voyageStatus = record[5];
						System.out.println("voyageStatus after = " + voyageStatus);
						GameCanvas.restrictedMenu = record[6] == 1;
						store.closeRecordStore();
					}
				} else {
					resetSave();
				}
				return;
			} catch (RecordStoreNotFoundException e) {
				resetSave();
				return;
			} catch (Exception e) {
				try {
					store.closeRecordStore();
				} catch (Exception closed) {}
				resetSave();
				return;
			}
		}
		resetSave();
	}

	/**
	 * Restores the default options, deals a new voyage, clears statistics, saved games and
	 * completions, then saves. modeData[.][5] = 12 sets the values 4 and 8 that showPauseMenu
	 * tests to offer the hint and check rows. Level 6 starts at variant 1 and level 0 at
	 * difficulty 2.
	 */
	private static void resetSave() {
		soundOn = true;
		showHints = true;
		showPeek = true;
		gridNotes = true;
		GameCanvas.restrictedMenu = false;
		saveSlot = 0;
		sliderPos = 0;
		progress = 0;
		// generateVoyage needs boatStates, which initGame allocates.
		generateVoyage();
		for (int mode = 0; mode < 7; mode++) {
			GameCanvas.modeData[mode][0] = mode == 6 ? 1 : 0;
			GameCanvas.modeData[mode][2] = -1;
			GameCanvas.modeData[mode][1] = mode == 0 ? 2 : 0;
			GameCanvas.modeData[mode][5] = 12;
			GameCanvas.modeData[mode][6] = 0;
			GameCanvas.modeData[mode][7] = 0;
			GameCanvas.modeData[mode][11] = 0;
			GameCanvas.modeData[mode][8] = 0;
			GameCanvas.modeData[mode][9] = 0;
			GameCanvas.modeData[mode][10] = 0;
			GameCanvas.modeData[mode][16] = 0;
			GameCanvas.modeData[mode][13] = 0;
			GameCanvas.modeData[mode][15] = 0;
			GameCanvas.modeData[mode][14] = 0;
		}
		for (int set = 0; set < 3; set++) {
			for (int level = 0; level < 4; level++) {
				for (int variant = 0; variant < 3; variant++) {
					completedPuzzles[set][level][variant] = 0;
				}
			}
		}
		save();
	}

	/**
	 * Writes the full version's save: the main record in the layout loadSave reads, then each ring
	 * of boatStates, then a 7-byte voyage record reusing the start of the same buffer. A store
	 * that already has records is deleted and recreated so that ids restart at 1, matching the
	 * fixed ids loadSave reads. Errors are logged and the store closed.
	 */
	public static void save() {
		if (GameCanvas.fullVersion) {
			byte[] data = new byte[1751];
			data[0] = 22;
			data[1] = (byte) (soundOn ? 1 : 0);
			data[2] = (byte) (showHints ? 1 : 0);
			data[4] = (byte) (showPeek ? 1 : 0);
			data[5] = (byte) (gridNotes ? 1 : 0);
			data[3] = saveSlot;
			int pos = 6;
			for (int set = 0; set < 3; set++) {
				for (int level = 0; level < 4; level++) {
					for (int variant = 0; variant < 3; variant++) {
						data[pos] = (byte) (completedPuzzles[set][level][variant] & 0xff);
						pos++;
						data[pos] = (byte) (completedPuzzles[set][level][variant] >> 8 & 0xff);
						pos++;
					}
				}
			}
			for (int mode = 0; mode < 7; mode++) {
				for (int i = 0; i <= 5; i++) {
					// Only the low byte is kept, so these six values must lie in -128 to 127.
					data[pos] = (byte) GameCanvas.modeData[mode][i];
					pos++;
				}
				for (int i = 6; i <= 16; i++) {
					// Low, middle and high byte; bits above 23 are dropped.
					data[pos] = (byte) GameCanvas.modeData[mode][i];
					pos++;
					data[pos] = (byte) (GameCanvas.modeData[mode][i] >> 8);
					pos++;
					data[pos] = (byte) (GameCanvas.modeData[mode][i] >> 16);
					pos++;
				}
				for (int row = 0; row < 10; row++) {
					for (int col = 0; col < 10; col++) {
						data[pos] = (byte) (GameCanvas.savedBoards[col][row][mode] & 0xff);
						pos++;
						data[pos] = (byte) (GameCanvas.savedBoards[col][row][mode] >> 8 & 0xff);
						pos++;
					}
				}
			}
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("save", true);
				if (store.getNumRecords() != 0) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore("save");
					store = RecordStore.openRecordStore("save", true);
				}
				store.addRecord(data, 0, data.length);
				for (int ring = 0; ring < boatStates.length; ring++) {
					store.addRecord(boatStates[ring], 0, boatStates[ring].length);
				}
				data[0] = (byte) currentRegion;
				data[1] = (byte) currentSlot;
				data[2] = (byte) previousRegion;
				data[3] = (byte) previousSlot;
				data[4] = progress;
				System.out.println("writing voyageStatus = " + voyageStatus);
				data[5] = (byte) voyageStatus;
				data[6] = (byte) (GameCanvas.restrictedMenu ? 1 : 0);
				store.addRecord(data, 0, 7);
				store.closeRecordStore();
				return;
			} catch (Exception e) {
				System.out.println("write: " + e.toString());
				try {
					store.closeRecordStore();
				} catch (Exception closed) {}
				return;
			}
		}
	}

	/**
	 * Resets the screen clip to the full screen.
	 */
	static void resetClip() {
		screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		screenGraphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Builds the pause menu. A solve-mode series offers 11 and 26, a restricted menu only 11, and
	 * the non-full version 11, 12 and 26. The full version adds undo and redo when available, hint
	 * and check when the level's flags allow, then 12, 6, 130, 154 for levels 0 to 2, and 133
	 * last.
	 */
	static void showPauseMenu(int selectId) {
		currentMusic = -1;
		enterScreen(10, 29, -1, 25, true);
		if (GameCanvas.currentLevel == 5 && GameCanvas.solveMode) {
			menuItems = new int[] { 11, 26 };
		} else if (GameCanvas.restrictedMenu) {
			menuItems = new int[] { 11 };
		} else if (!GameCanvas.fullVersion) {
			menuItems = new int[] { 11, 12, 26 };
		} else {
			// Five fixed rows (11, 12, 6, 130, 133) plus the optional ones: level 1 with undo and
			// a hint gives 5 + 1 + 2 + 1 = 9 rows.
			int count = 5;
			if (GameCanvas.currentLevel <= 2) {
				count++;
			}
			if (GameCanvas.undoAvailable) {
				count += 2;
			}
			boolean hint = false;
			boolean check = false;
			if (GameCanvas.currentLevel <= 3) {
				if ((GameCanvas.modeData[GameCanvas.currentLevel][5] & 4) != 0) {
					if (GameCanvas.gameMode == 2) {
						hint = true;
					} else {
						// Outside mode 2 the hint row is offered only when the cursor cell has no
						// entry and is not a given.
						hint = GameCanvas.cellValues[GameCanvas.cursorX][GameCanvas.cursorY] == 0
								&& GameCanvas.givenValues[GameCanvas.cursorX][GameCanvas.cursorY] == 0;
					}
				}
				check = (GameCanvas.modeData[GameCanvas.currentLevel][5] & 8) != 0 && GameCanvas.gameMode != 2;
			}
			if (hint) {
				count++;
			}
			if (check) {
				count++;
			}
			int pos = 0;
			menuItems = new int[count];
			menuItems[0] = 11;
			pos++;
			if (GameCanvas.undoAvailable) {
				menuItems[1] = 187;
				pos++;
				menuItems[2] = 188;
				pos++;
			}
			if (hint) {
				menuItems[pos] = 158;
				pos++;
			}
			if (check) {
				menuItems[pos] = 159;
				pos++;
			}
			menuItems[pos] = 12;
			pos++;
			menuItems[pos] = 6;
			pos++;
			menuItems[pos] = 130;
			pos++;
			if (GameCanvas.currentLevel <= 2) {
				menuItems[pos] = 154;
				pos++;
			}
			menuItems[pos] = 133;
		}
		selectedIndex = indexOfItem(selectId);
		scrollTop = selectedIndex - (visibleRows >> 1);
	}

	/**
	 * Returns the index of itemId in menuItems, or 0 when it is absent; 55 stands for the current
	 * level's row.
	 */
	private static int indexOfItem(int itemId) {
		int index = 0;
		if (itemId == 55) {
			itemId = modeLabelIds[GameCanvas.currentLevel];
		}
		while (menuItems[index] != itemId) {
			index++;
			if (index >= menuItems.length) {
				return 0;
			}
		}
		return index;
	}

	/**
	 * Puts up the notice text (string 43) over the screen, except during startup states 31 to 33,
	 * when it is already up, or in states 42 and above. The open text, font and scroll are stored
	 * first, so update can restore them when the notice is dismissed.
	 */
	static void showPaused() {
		currentMusic = -1;
		if (screenState != 33 && screenState != 31 && screenState != 32 && !pauseNoticeShowing) {
			if (screenState < 42) {
				engine.handleConnectionLoss();
				try {
					pauseNoticeShowing = true;
					savedScroll = scrollPosition;
					scrollPosition = 0;
					savedText = currentText;
					savedTextFontIndex = textFontIndex;
					String text = GameCanvas.getString(43);
					if (text != null) {
						setText(text, textWidth, 1);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Loads the four fonts once and derives both line heights; font 0 gets one pixel of letter
	 * spacing.
	 */
	private static void loadFonts() {
		if (fonts[0] == null) {
			for (int i = 0; i < fontNames.length; i++) {
				fonts[i] = new BitmapFont(fontNames[i]);
			}
			fonts[0].setSpacing(1);
			lineHeight = fonts[3].getHeight();
			smallLineHeight = fonts[1].getHeight();
		}
	}

	/**
	 * Enables the locales named in the application's language-list property, matched as
	 * substrings, with en-GB and en-US standing in for each other. Exactly one match returns its
	 * index, so the caller loads it without asking. Otherwise it returns -1, and a missing or
	 * unmatched list enables every locale.
	 */
	private static int detectLanguages() {
		int count = GameCanvas.localeNames.length;
		langEnabled = new boolean[count];
		langEnabledCount = 0;
		int found = -1;
		String langList = GameCanvas.midlet.getAppProperty("HO-LangList");
		if (langList != null) {
			for (int i = 0; i < count; i++) {
				if (langList.indexOf(GameCanvas.localeNames[i]) >= 0) {
					langEnabled[i] = true;
					found = i;
					langEnabledCount++;
				} else if (GameCanvas.localeNames[i].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0
						|| GameCanvas.localeNames[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0) {
					isEnglishVariant = true;
					langEnabled[i] = true;
					found = i;
					langEnabledCount++;
				}
			}
		}
		if (langEnabledCount == 1) {
			return found;
		}
		// nothing listed: offer every language
		if (langEnabledCount == 0) {
			langEnabledCount = count;
			for (int i = 0; i < count; i++) {
				langEnabled[i] = true;
			}
		}
		return -1;
	}

	/**
	 * Maps a screen id to the method that builds that screen; unknown ids fall back to the main
	 * menu. Ids 40, 46 and 58 all open the main menu with selected as its row.
	 */
	public final void handleCommand(int screen, int selected, boolean animate) {
		switch (screen) {
		case 27:
			showHighScores();
			return;
		case 28:
			showChallengeMenu(selected);
			return;
		case 40:
			showMainMenu(selected);
			return;
		case 42:
			showOnlineMenu(selected);
			return;
		case 45:
			showListSizeMenu();
			return;
		case 46:
			showMainMenu(selected);
			return;
		case 47:
			showSubmitResult();
			return;
		case 49:
			showQuitConfirm();
			return;
		case 50:
			showListSizeInfo();
			return;
		case 51:
			showOnlineHelp();
			return;
		case 52:
			return;
		case 53:
			showOnlineIntro();
			return;
		case 54:
			showForm();
			return;
		case 55:
			showFormStatus();
			return;
		case 56:
			showAccount();
			return;
		case 57:
			pendingLoadingDraw = true;
			showConnecting();
			return;
		case 58:
			showMainMenu(selected);
			return;
		case 59:
			showStatus(true);
			return;
		case 60:
			showError();
			return;
		case 61: {
			// Loads the received puzzle, reopens the challenge menu and shows the resulting
			// message over it.
			int messageId = GameCanvas.loadDailyPuzzle(engine.puzzleValues);
			showChallengeMenu(selected);
			showMessage(GameCanvas.getString(messageId), true);
			playSound(3);
			return;
		}
		case 62:
			showOnlineNotice();
			return;
		default:
			showMainMenu(55);
			return;
		}
	}

	public final void dispatchCommand(int screen, int selected) {
		handleCommand(screen, selected, true);
	}

	/**
	 * Notice page, state 62; its keys open the form or the account page.
	 */
	private static void showOnlineNotice() {
		enterScreen(62, 15, 16, 216, false);
		setText(GameCanvas.getString(216) + " " + GameCanvas.getString(241) + "\n" + GameCanvas.getString(242), textWidth, 3);
		engine.setReady(false);
	}

	public final BitmapFont getSmallFont() {
		return fonts[3];
	}

	private static void showQuitConfirm() {
		enterScreen(49, 15, 16, 202, false);
		scrollPosition = 0;
		setText(GameCanvas.getString(203), textWidth, 1);
	}

	/**
	 * Builds the high-score text from the controller's alerts, or string 206 when there are none.
	 * A player ranked below ten with a stored score gets their rank, name and score appended after
	 * a separator. setText runs before enterScreen, which leaves wrappedText alone.
	 */
	private static void showHighScores() {
		playSound(3);
		if (GameController.isAlertsEmpty()) {
			setText(GameCanvas.getString(206), textWidth, 3);
		} else {
			String text = GameController.buildAlertText();
			if (text.length() == 0) {
				text = GameCanvas.getString(206);
			} else if (engine.getRank() > 10 && GameCanvas.modeData[6][15] > 0) {
				// the player's own entry is appended when outside the top ten
				text = text + "\n\n----------\n\n" + engine.getRank() + ".\n" + GameController.getPlayerName() + "\n"
						+ GameCanvas.modeData[6][15];
			}
			setText(text, textWidth, 3);
		}
		enterScreen(27, -1, 28, 199, false);
		scrollPosition = 0;
	}

	/**
	 * Challenge menu. Item 33 appears only when level 6 has a saved game in mode 0; otherwise a
	 * request to select 33 selects 190.
	 */
	private static void showChallengeMenu(int selectId) {
		enterScreen(28, 29, 28, 191, true);
		if (GameCanvas.modeData[6][2] == 0) {
			menuItems = new int[] { 33, 190, 199 };
		} else {
			menuItems = new int[] { 190, 199 };
			if (selectId == 33) {
				selectId = 190;
			}
		}
		selectedIndex = indexOfItem(selectId);
	}

	/**
	 * Four rows, ids 199 to 202, opening on the given row.
	 */
	private static void showOnlineMenu(int selected) {
		enterScreen(42, 29, 28, 204, true);
		menuItems = new int[4];
		for (int i = 0; i < 4; i++) {
			menuItems[i] = 199 + i;
		}
		selectedIndex = selected;
	}

	/**
	 * After a submission started from the options reset, the save is reset and options reopen on
	 * the reset row; otherwise a page shows the returned score.
	 */
	private static void showSubmitResult() {
		if (fromMenu) {
			resetSave();
			showOptions();
			selectedIndex = indexOfItem(166);
		} else {
			enterScreen(47, 219, -1, 234, false);
			setText(GameCanvas.getString(220) + engine.getScore() + GameCanvas.getString(221), textWidth, 3);
			scrollPosition = 0;
		}
		playSound(3);
	}

	/**
	 * Ten rows, ids 223 to 232, for list sizes 10 down to 1.
	 */
	private static void showListSizeMenu() {
		scrollPosition = 0;
		enterScreen(45, 29, 28, 200, true);
		menuItems = new int[10];
		for (int i = 0; i < 10; i++) {
			menuItems[i] = 223 + i;
		}
		selectedIndex = 0;
	}

	private static void showOnlineHelp() {
		enterScreen(51, -1, 28, 234, false);
		scrollPosition = 0;
		setText(GameCanvas.getString(205), textWidth, 3);
	}

	private static void showListSizeInfo() {
		enterScreen(50, -1, 28, 234, false);
		scrollPosition = 0;
		// E.g. a listSize of 7 shows label 223 + 3 = 226, the row that chose it.
		setText(GameCanvas.getString(233) + GameCanvas.getString(223 + (10 - listSize)) + ".", textWidth, 3);
	}

	/**
	 * The right label appears only when the controller allows cancelling.
	 */
	private static void showConnecting() {
		enterScreen(57, -1, engine.isCancelable() ? 198 : -1, 208, false);
	}

	/**
	 * Shows the controller's info message if there is one, and the main menu otherwise.
	 */
	private static void showError() {
		if (GameController.getInfoMessage() != null) {
			enterScreen(60, 219, -1, 216, false);
			GameCanvas.inputMode = 1;
			setText(GameController.getInfoMessage(), textWidth, 3);
			return;
		}
		showMainMenu(55);
	}

	/**
	 * Page with the controller's error message; withRetry adds the left label.
	 */
	private static void showStatus(boolean withRetry) {
		if (withRetry) {
			enterScreen(59, 18, 198, 212, false);
		} else {
			enterScreen(59, -1, 198, 212, false);
		}
		playSound(3);
		GameCanvas.inputMode = 1;
		setText(GameController.getErrorMessage(), textWidth, 3);
		scrollPosition = 0;
	}

	/**
	 * Form page, state 54: the controller prepares its boards, and an optional title is wrapped to
	 * the full width above them.
	 */
	private static void showForm() {
		scrollPosition = 0;
		enterScreen(54, 219, 222, 210, false);
		engine.initBoards();
		if (GameController.getFormTitle().length() > 0) {
			setText(GameController.getFormTitle(), GameCanvas.screenWidth, 3);
			scrollPosition = 0;
		}
	}

	private static void showFormStatus() {
		enterScreen(55, 18, -1, 213, false);
		setText(GameController.getErrorMessage(), textWidth, 3);
	}

	private static void showOnlineIntro() {
		enterScreen(53, 15, 16, 210, false);
		setText(GameCanvas.getString(209), textWidth, 3);
	}

	/**
	 * Account page: unregistered players see the notice text; registered players see string 217 or
	 * 216 above their name, depending on the controller's ready flag.
	 */
	private static void showAccount() {
		enterScreen(56, 219, -1, 216, false);
		GameCanvas.getString(216);
		if (!GameController.isRegistered()) {
			setText(GameCanvas.getString(216) + "\n" + GameCanvas.getString(241), GameCanvas.screenWidth, 3);
			return;
		}
		if (engine.getReady()) {
			setText(GameCanvas.getString(217) + "\n" + GameController.getPlayerName(), GameCanvas.screenWidth, 3);
			return;
		}
		setText(GameCanvas.getString(216) + "\n" + GameController.getPlayerName(), GameCanvas.screenWidth, 3);
	}

	/**
	 * Opens the message box over the current screen, wrapped to the panel width and starting at
	 * its first line. The mascot frame is rerolled unless inputMode is 2. A short question without
	 * the flag keeps the screen's own soft keys; otherwise the footer is redrawn with label 33 and
	 * the arrow is shown.
	 */
	static void showMessage(String text, boolean withSoftKey) {
		savedFrame = popupFrame;
		setText(text, panelInnerWidth, 3);
		scrollPosition = 0;
		if (GameCanvas.inputMode != 2) {
			popupFrame = 0 + GameCanvas.randomInt(3);
		}
		messageActive = true;
		if (!withSoftKey && (screenState != 24 || totalLines <= 4)) {
			showScrollArrow = false;
			return;
		}
		drawSoftKeys(33, -1);
		showScrollArrow = true;
	}

	/**
	 * Redraws the footer and soft-key labels into the offscreen image; -1 leaves that side empty.
	 */
	static void drawSoftKeys(int leftLabel, int rightLabel) {
		drawFooter(GameCanvas.offscreenGraphics);
		GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		if (leftLabel != -1) {
			drawString(GameCanvas.offscreenGraphics, GameCanvas.getString(leftLabel), 3, softKeyY, 20, 0);
		}
		if (rightLabel != -1) {
			drawString(GameCanvas.offscreenGraphics, GameCanvas.getString(rightLabel), GameCanvas.screenWidth - 3, softKeyY, 24, 0);
		}
	}

	/**
	 * Draws the message box: four text lines plus padding and the sprite edge height, placed above
	 * the centre when image 10 exists (so the mascot stands below it) and centred otherwise. It
	 * has sprite corners, a white inner panel inset 3 pixels, the four visible lines and the
	 * blinking arrow.
	 */
	static void drawMessage() {
		resetClip();
		int textHeight = 4 * lineHeight;
		textHeight += 6;
		int boxHeight = textHeight + GameCanvas.charData[579];
		int x = GameCanvas.screenWidth - panelWidth >> 1;
		int y;
		if (images[10] != null) {
			y = GameCanvas.halfScreenHeight - boxHeight;
		} else {
			y = GameCanvas.screenHeight - boxHeight >> 1;
		}
		int bottom = y + boxHeight;
		screenGraphics.setColor(0);
		screenGraphics.fillRect(x, y, panelWidth, boxHeight);
		GameCanvas.drawSprite(screenGraphics, 546, x, y, 0, 11, false);
		GameCanvas.drawSprite(screenGraphics, 546, x + panelWidth, y, 1, 11, false);
		GameCanvas.drawSprite(screenGraphics, 546, x, y + boxHeight, 2, 11, false);
		GameCanvas.drawSprite(screenGraphics, 546, x + panelWidth, y + boxHeight, 3, 11, false);
		if (images[10] != null) {
			GameCanvas.drawSprite(screenGraphics, 546, x + (panelWidth >> 1), y + boxHeight, 4, 11, false);
		}
		resetClip();
		boxHeight -= 6;
		x += 3;
		y += 3;
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(x, y, panelWidth - 6, boxHeight);
		fonts[3].drawText(screenGraphics, wrappedText, GameCanvas.halfScreenWidth, y + 3, panelInnerWidth, lineHeight * 4, scrollPosition * lineHeight, 17);
		if (showScrollArrow) {
			GameCanvas.drawSprite(screenGraphics, 576, x + panelInnerWidth, y + boxHeight, GameCanvas.tickCount >> 2 & 1, 11, false);
		}
		drawMascot(bottom);
	}

	/**
	 * Pages a plain message four lines per key. After the last page it closes, redraws the
	 * screen's soft keys and restores the mascot frame. Returns whether the message is still open.
	 */
	public static boolean updateMessage() {
		if (GameCanvas.isKeyPressed(2101280)) {
			scrollPosition += 4;
			if (scrollPosition >= totalLines) {
				messageActive = false;
				GameCanvas.resetKeys();
				drawSoftKeys(leftSoftKeyId, rightSoftKeyId);
				popupFrame = savedFrame;
			}
		}
		return messageActive;
	}

	/**
	 * Deals a new board. The centre gets mode progress % 3, each ring is filled from its end with
	 * runs of 0, 1, 2, the remaining one or two spots get distinct random modes, and 20 random
	 * swaps shuffle the ring. An 8-spot ring thus gets two of each mode plus two different ones.
	 * The voyage starts at outer spot 0 with status 6.
	 */
	private static void generateVoyage() {
		int length = spotCoords.length;
		boatStates[0][0] = (byte) (progress % 3);
		for (int ring = 1; ring < length; ring++) {
			int slot;
			// fill from the end with runs of 0, 1, 2
			for (slot = boatStates[ring].length - 1; slot >= 2; slot--) {
				boatStates[ring][slot] = 0;
				slot--;
				boatStates[ring][slot] = 1;
				slot--;
				boatStates[ring][slot] = 2;
			}
			// remaining slots get distinct random values
			boolean[] used = new boolean[3];
			for (; slot >= 0; slot--) {
				int value;
				do {
					value = GameCanvas.randomInt(3);
				} while (used[value]);
				used[value] = true;
				boatStates[ring][slot] = (byte) value;
			}
			int slotCount = boatStates[ring].length;
			if (slotCount > 1) {
				for (int i = 0; i < 20; i++) {
					int first = GameCanvas.randomInt(slotCount);
					int second = GameCanvas.randomInt(slotCount);
					byte swap = boatStates[ring][first];
					boatStates[ring][first] = boatStates[ring][second];
					boatStates[ring][second] = swap;
				}
			}
		}
		currentRegion = boatStates.length - 1;
		previousRegion = currentRegion;
		currentSlot = 0;
		previousSlot = 0;
		voyageStatus = 6;
		// Clears the voyage level's flags, including bit 0, which showVoyage tests.
		GameCanvas.modeData[4][5] = 0;
	}

	/**
	 * Voyage map logic per frame: back leaves except while a spot is being shown, and the ticker
	 * scrolls. Then, by status, it starts a puzzle, ends the voyage, reveals the chosen spot,
	 * takes a move choice, or spins the selector.
	 */
	private static void updateVoyage() {
		if (!messageActive && GameCanvas.isKeyPressed(524288) && voyageStatus != 3) {
			showMainMenu(49);
			return;
		}
		GameCanvas.tickerX -= 6;
		if (GameCanvas.tickerX < -GameCanvas.tickerStep) {
			GameCanvas.tickerX += GameCanvas.tickerStep;
		}
		if (voyageStatus != 0 && voyageStatus != 1) {
			if (voyageStatus == 5) {
				if (!messageActive) {
					startLoading();
					return;
				}
			} else if (voyageStatus == 4) {
				if (!messageActive) {
					generateVoyage();
					save();
					showMainMenu(55);
					return;
				}
			} else if (voyageStatus == 3) {
				// After 2 s the spot is marked used, status becomes 5 and a message names the
				// mode; closing the message starts loading.
				if (System.currentTimeMillis() - stateStartTime > 2000L) {
					String text = GameCanvas.getString(136) + GameCanvas.getString(55 + GameCanvas.gameMode);
					boatStates[currentRegion][currentSlot] = -1;
					voyageStatus = 5;
					showMessage(text, true);
					return;
				}
			} else {
				int choice;
				if (!messageActive && GameCanvas.isKeyPressed(1023)
						&& (choice = GameCanvas.log2(GameCanvas.keyState)) >= 1 && choice <= neighborCount) {
					choice--;
					frameCounter = 0;
					previousRegion = currentRegion;
					previousSlot = currentSlot;
					currentRegion = neighbors[choice][0];
					currentSlot = neighbors[choice][1];
					neighborCount = 0;
					startVoyagePuzzle();
				}
			}
		} else {
			// spin the selector around the outer ring, skipping empty slots
			int range = boatStates[currentRegion].length << 10;
			// The spot is spinAngle >> 10; an 8-spot ring has a range of 8192. Used spots are
			// skipped one whole spot at a time, which ends because showVoyage starts a spin only
			// on a ring with open spots.
			spinAngle += spinSpeed;
			if (spinAngle >= range) {
				spinAngle -= range;
			}
			do {
				currentSlot = spinAngle >> 10;
				if (boatStates[currentRegion][currentSlot] == -1) {
					spinAngle += 1024;
					if (spinAngle >= range) {
						spinAngle -= range;
					}
				}
			} while (boatStates[currentRegion][currentSlot] == -1);
			// Status 0 waits for mask 2101280. Status 1 slows by 16 per update and starts the
			// puzzle at 0: from 1024 that is 64 more updates covering 16 × (1 + ... + 64) = 33280,
			// about 32 spots.
			if (voyageStatus == 0) {
				if (!messageActive && GameCanvas.isKeyPressed(2101280)) {
					voyageStatus = 1;
					return;
				}
			} else {
				spinSpeed -= 16;
				previousRegion = currentRegion;
				previousSlot = currentSlot;
				if (spinSpeed <= 0) {
					startVoyagePuzzle();
					return;
				}
			}
		}
	}

	/**
	 * Sets up the puzzle for the current spot: its mode, the variant from progress (0 to 2 give 1,
	 * 3 to 5 give 2, 6 and up 3), the difficulty from the ring (3 → 0, 2 → 1, 1 → 2) and a random
	 * puzzle number. Status 3 shows the spot for 2 s first, with the soft keys cleared.
	 */
	private static void startVoyagePuzzle() {
		stateStartTime = System.currentTimeMillis();
		leftSoftKeyId = -1;
		rightSoftKeyId = -1;
		drawSoftKeys(-1, -1);
		voyageStatus = 3;
		GameCanvas.gameMode = boatStates[currentRegion][currentSlot];
		GameCanvas.variant = progress / 3 + 1;
		if (GameCanvas.variant > 3) {
			GameCanvas.variant = 3;
		}
		GameCanvas.difficulty = 3 - currentRegion;
		if (GameCanvas.difficulty > 2) {
			GameCanvas.difficulty = 2;
		}
		GameCanvas.puzzleIndex = GameCanvas.randomInt(10000);
	}

	/**
	 * Opens the voyage map and decides the next step. A new voyage starts the spin with message
	 * 120. With bit 0 of modeData[4][5] set, reaching the centre completes the voyage and raises
	 * progress up to 9; elsewhere, moves are offered from the current spot. With the bit clear the
	 * player goes back to the previous spot, except on the outer ring, where one open spot starts
	 * its puzzle at once, none ends the voyage, and more restart the spin.
	 */
	public static void showVoyage(boolean newVoyage) {
		enterScreen(22, 29, 28, -1, false);
		drawHeader(GameCanvas.offscreenGraphics);
		GameCanvas.setTicker(153);
		if (newVoyage) {
			voyageStatus = 0;
			spinAngle = 0;
			spinSpeed = 1024;
			neighborCount = 0;
			save();
			showMessage(GameCanvas.getString(120), true);
		}
		if ((GameCanvas.modeData[4][5] & 1) != 0) {
			if (currentRegion == 0) {
				voyageStatus = 4;
				String text = GameCanvas.getString(123);
				// progress stops at 9, the value at which isLocked opens every picker slot.
				if (progress < 9) {
					progress++;
					text = text + "\n" + GameCanvas.getString(150);
					if (progress < 8) {
						text = text + GameCanvas.getString(149);
					}
				}
				leftSoftKeyId = -1;
				rightSoftKeyId = -1;
				drawSoftKeys(-1, -1);
				showMessage(text, true);
				return;
			}
			offerMoves();
			return;
		}
		if (currentRegion == 0) {
			voyageStatus = 4;
			showMessage(GameCanvas.getString(118), true);
			return;
		}
		if (previousRegion == boatStates.length - 1 && currentRegion == boatStates.length - 1) {
			int open = 0;
			int lastOpen = -1;
			for (int slot = 0; slot < boatStates[currentRegion].length; slot++) {
				if (boatStates[currentRegion][slot] != -1) {
					open++;
					lastOpen = slot;
				}
			}
			if (open == 1) {
				currentSlot = lastOpen;
				startVoyagePuzzle();
				return;
			}
			if (open == 0) {
				voyageStatus = 4;
				showMessage(GameCanvas.getString(118), true);
				return;
			}
			voyageStatus = 0;
			// The spin resumes from the spot the player is on.
			spinAngle = currentSlot << 10;
			spinSpeed = 1024;
			if (!newVoyage) {
				showMessage(GameCanvas.getString(120), true);
				return;
			}
		} else {
			currentRegion = previousRegion;
			currentSlot = previousSlot;
			offerMoves();
		}
	}

	/**
	 * Offers moves from the current spot (status 2), or ends the voyage (status 4) when no
	 * neighbour is open.
	 */
	private static void offerMoves() {
		findNeighbors();
		if (neighborCount > 0) {
			voyageStatus = 2;
			showMessage(GameCanvas.getString(119), true);
		} else {
			voyageStatus = 4;
			showMessage(GameCanvas.getString(118), true);
		}
		leftSoftKeyId = -1;
	}

	/**
	 * Draws the splash image on black into the offscreen image, or the centred title text on a
	 * plain fill when the image is missing, for state 32 to copy; the image is freed afterwards.
	 */
	private static void showSplash() {
		loadImage(17);
		enterScreen(32, -1, -1, -1, false);
		GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (images[17] == null) {
			GameCanvas.offscreenGraphics.setColor(16446146);
			GameCanvas.offscreenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			setText(GameCanvas.getString(22), GameCanvas.screenWidth, 3);
			fonts[3].drawText(GameCanvas.offscreenGraphics, wrappedText, GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 0, 3);
		} else {
			GameCanvas.offscreenGraphics.setColor(0);
			GameCanvas.offscreenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.offscreenGraphics.drawImage(images[17], GameCanvas.halfScreenWidth, GameCanvas.halfScreenHeight, 3);
			images[17] = null;
		}
		System.gc();
	}

	/**
	 * Slots 0 to 4 and variant 0 are never locked. From slot 5 on, a slot unlocks once progress
	 * exceeds gameMode + (variant - 1) * 3: mode 0 variant 1 needs progress 1, and mode 2 variant
	 * 3 needs 9.
	 */
	private static boolean isLocked(int slot) {
		if (slot >= 5 && GameCanvas.variant != 0) {
			if (GameCanvas.gameMode + (GameCanvas.variant - 1) * 3 >= progress) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Starts music only when sound is on and the id differs from the current one; ids 1 and 2 play
	 * once and the others loop. The result is always false.
	 */
	static boolean playSound(int sound) {
		if (soundOn && sound != currentMusic) {
			int loop = sound != 2 && sound != 1 ? -1 : 1;
			musicLoopCount = loop;
			currentMusic = sound;
			sudoku3In1.sound.playMusic(sound, loop);
		}
		return false;
	}

	private static void stopSound() {
		sudoku3In1.sound.stopAll();
	}

	private static void releaseSound() {
		sudoku3In1.sound.stopMusic();
	}
}
