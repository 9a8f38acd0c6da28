/*
 * Runs the whole game as one MIDlet whose state lives entirely in static fields. startApp queues
 * resource loads and opens a loading widget. tick, paint and the key handlers are public entry
 * points that do nothing until state is 1. Screens are small widgets kept in parallel arrays by
 * slot: the active widget gets every tick, key and paint, and its soft-key or list choices reach
 * handleAction as a screen id and an action code, which builds the next screen or, for screen 19,
 * runs handleGlobalAction. Resources are addressed by integer ids, loaded lazily by the ensure
 * methods into slot tables, or queued as tagged tasks that the loading widget runs one per tick.
 * The match keeps the ball on a 16.16 parabola, projects the court through a fixed camera tilt,
 * and steps matchPhase through serve, rally, point and set, with its own phase numbers for the
 * tutorial match.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so the single instance only serves as the MIDlet object; the constructor
 * stores it so the exit confirmation can call destroyApp and notifyDestroyed.
 */
public final class Utils extends MIDlet
{

	private static Utils	instance;

	/**
	 * Created on the first startApp call; a null value is how startApp tells a first start from a
	 * resume.
	 */
	static GameScreen		screen;

	/**
	 * Becomes 1 once startup has queued its work; paint, tick and every input handler do nothing
	 * before that.
	 */
	private static int		state;

	// per image: header word, width, height
	private static int[]			imageInfo = new int[108];
	/**
	 * Slots 0 to 35 are keyed by resource id through ensureImage; slots from 36 up are handed out
	 * by findImageSlot for keyed sprite images, and both this array and imageInfo double when
	 * those run out. A header word of 0 marks a free slot.
	 */
	private static Image[]			images = new Image[36];
	// per font (interleaved): type, spacing, baseline, tile set
	private static int[]			fontInfo = new int[8];
	/**
	 * Indexed by font number (font id minus 56); a null entry means the font is fixed width and
	 * every glyph takes the tile width.
	 */
	private static final byte[][]	fontWidths = new byte[2][];
	/**
	 * Maps a character code minus 32 to a glyph index, read unsigned; null means the glyph index
	 * is the code minus 32 itself.
	 */
	private static final byte[][]	fontCharMaps = new byte[2][];
	// quarter sine wave in 16.16 fixed point
	private static final int[]		sineTable = { 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
			20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
			41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
			57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
			64826, 65043, 65220, 65358, 65457, 65516, 65536 };
	/**
	 * Indexed by resource id minus 58; 0 means not loaded, while 1 (MIDI) and 6 (AMR) mean the
	 * matching sounds slot holds a player.
	 */
	private static final byte[]		soundTypes = new byte[11];
	private static final Object[]	sounds = new Object[11];
	/**
	 * Slot of the player last started by playSound; playSound stops it before starting a different
	 * one, so only one player runs at a time.
	 */
	private static int				currentSound;
	/**
	 * Indexed by resource id minus 37. Each sequence owns two entries: its step count and its
	 * start offset into the matching animData array.
	 */
	private static final short[][]	animOffsets = new short[2][];
	private static final byte[][]	animData = new byte[2][];
	// per sprite: magic, frame width, frame height, frame count
	private static int[]			spriteInfo = new int[12];
	/**
	 * Sprite slots 0 to 2 belong to resources 33 to 35 through ensureSprite, and slots 3 and up to
	 * keyed sprites from loadKeyedSprite; all four sprite arrays grow together.
	 */
	private static short[][]		spriteFrames = new short[3][];
	/**
	 * Transform codes for which the sheet holds pre-rendered frame blocks, in block order;
	 * findTransform looks codes up here.
	 */
	private static int[][]			spriteTransforms = new int[3][];
	/**
	 * Image slot holding each sprite's sheet, or -1 after unloading.
	 */
	private static int[]			spriteImages = new int[3];
	/**
	 * Only frame set 0 exists: entries 0 and 1 are the frame width and height, 2 and 3 two bytes
	 * read after the frame parts, and 4 the frame count, whose value of 0 tells ensureFrameSet the
	 * set is not loaded yet.
	 */
	private static final int[]		frameSetInfo = new int[5];
	private static final byte[][]	framePartCounts = new byte[1][];
	/**
	 * Per frame, four bytes per part; drawFrame reads each group as y offset, x offset, sprite
	 * frame and index into the caller's sprite list.
	 */
	private static final byte[][][]	frameParts = new byte[1][][];
	private static final byte[][]	frameExtras = new byte[1][];
	/**
	 * Sprite ids relative to 33 that ensureFrameSet loads so every part can be drawn.
	 */
	private static final byte[][]	frameSprites = new byte[1][];
	/**
	 * Grid shape of each tile set, indexed by resource id minus 17; loadTileInfo divides the image
	 * size by these counts to get the tile size.
	 */
	private static int[]			tileRows = { 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 9 };
	private static int[]			tileColumns = { 4, 5, 2, 2, 2, 6, 2, 10, 2, 2, 3, 4, 17, 17, 12, 12 };
	// per tile set: magic, columns, rows, tile width, tile height, image
	private static final int[]		tileInfo = new int[96];
	/**
	 * Action codes aligned with the main menu labels built in showMainMenu; the single 0 entry is
	 * dropped when there is no saved game.
	 */
	private static final int[]		mainMenuActions = { 0, 1, 7, 2, 3, 4, 5 };
	private static final int[]		pauseMenuActions = { 0, 2, 3, 6 };
	/**
	 * Action codes for the four option rows, handled by the last branch of handleAction for
	 * screens 4 and 17.
	 */
	private static final int[]		optionActions = { 41, 42, 44, 45 };
	/**
	 * Extras menu entries, mapped by handleAction on screen 20 to the host and join screens.
	 */
	private static final int[]		extraMenuActions = { 302, 303 };
	/**
	 * Widget ids only; every list shares the single set of list fields below, so just one list can
	 * exist at a time.
	 */
	private static int				mainMenuList;
	private static int				optionsList;
	private static int				pauseMenuList;
	public static String			infoText;
	/**
	 * Root widget that receives paint, tick, keys and soft keys, or -1; replacing it through
	 * setActiveWidget frees the old tree.
	 */
	private static int				activeWidget;
	/**
	 * Milliseconds since start, 83 per tick; drawScrollingTextAt uses it as its clock.
	 */
	private static int				elapsed;
	/**
	 * Widget type per slot, 0 for free; the eight slots are shared by screens, their children and
	 * the loading widget.
	 */
	private static final int[]		widgetTypes = new int[8];
	/**
	 * Screen id that fireAction passes to handleAction when this widget reports a choice.
	 */
	private static int[]			widgetActions = new int[8];
	private static String[]			listItems;
	private static int[]			listActions;
	/**
	 * Target row as an unbounded integer; it may go negative or past the end and is wrapped
	 * wherever it is read.
	 */
	private static int				listSelection;
	/**
	 * First visible row, also unbounded and wrapped per row when drawn.
	 */
	private static int				listTop;
	/**
	 * Animated position in 16.16 rows that chases listSelection in updateWidget.
	 */
	private static int				listScroll;
	private static String[]			pageTitles;
	private static String[]			pageTexts;
	private static int				pageIndex;
	/**
	 * Target and current vertical scroll of the text box in 16.16 lines; textScroll moves toward
	 * the target a quarter line per tick.
	 */
	private static int				textScrollTarget;
	private static int				textScroll;
	/**
	 * Set by showPage when the laid-out text is taller than the box, which also narrows the layout
	 * for a scrollbar.
	 */
	private static boolean			textScrollable;
	/**
	 * Ticks since the text box opened; drives the 12-tick colour fade of its text.
	 */
	private static int				textTicks;
	private static int				characterIndex;
	/**
	 * Fractional scroll in 16.16 rows while characterStep, which is plus or minus 65536 during a
	 * step and 0 when idle, is nonzero; both reset when the step completes.
	 */
	private static int				characterOffset;
	private static int				characterStep;
	/**
	 * Width of every name box, computed once from the widest name when the selector opens.
	 */
	private static int				characterBoxWidth;
	private static int				tournamentIndex;
	private static int				matchIndex;
	private static int				matchOffset;
	private static int				matchStep;
	/**
	 * Action code shown on the left ([0]) and right ([1]) soft key of each screen slot, -1 for
	 * none.
	 */
	private static int[][]			softKeys = new int[8][2];
	/**
	 * Whether that soft key blinks; a blinking key shows only in odd four-tick periods.
	 */
	private static boolean[][]		softKeyBlink = new boolean[8][2];
	private static int				screenTicks;
	private static int[]			screenChildren = new int[8];
	/**
	 * Title, background image and logo flag are single globals shared by whichever screen is
	 * current; createScreen resets them.
	 */
	private static String			screenTitle;
	private static int				backgroundImage;
	private static boolean			showLogo;
	/**
	 * Stat levels before and after a career gain, shown alternately by drawStatsPanel.
	 */
	private static int[]			statsAfter;
	private static int[]			statsBefore;
	private static int				statsTimer;
	// load tasks: high 16 bits select the kind, low 16 bits the resource
	private static int[]			loadQueue = new int[32];
	/**
	 * Ring buffer indices: tasks run from loadHead and are added at loadTail, and head equal to
	 * tail means nothing is pending, so at most 31 tasks fit at once.
	 */
	private static int				loadHead;
	private static int				loadTail;
	/**
	 * Reset by every queueLoad; counts tasks run since the last queueing, while loadTotal holds
	 * the number pending at that time.
	 */
	protected static int			loadedCount;
	protected static int			loadTotal;
	/**
	 * Milliseconds the loading widget has waited; tasks only start once it reaches 2000.
	 */
	public static int				loadTimer;
	/**
	 * The resource id is the index here. A path with a colon names a packed file and an entry
	 * number inside it, read by loadResourceAsBytes.
	 */
	private static final String[]	resourcePaths = { "/a", "/b", "/c", "/d", "/e", "/f:3", "/f:4", "/f:5", "/f:6", "/f:9", "/f:10",
			"/f:11", "/f:12", "/f:14", "/f:15", "/f:16", "/f:17", "/f:2", "/f:0", "/f:1", "/g:4", "/g:5", "/g:3",
			"/f:13", "/f:8", "/f:7", "/g:0", "/g:2", "/g:1", "/h", "/i", "/j", "/k", "/l:2", "/l:5", "/l:0", "/l:23",
			"/l:1", "/l:24", "/l:6", "/l:7", "/l:8", "/l:9", "/l:10", "/l:11", "/l:12", "/l:13", "/l:14", "/l:15",
			"/l:16", "/l:17", "/l:18", "/l:19", "/l:20", "/l:21", "/l:22", "", "", "/m:10", "/m:4", "/m:3", "/m:1",
			"/m:2", "/m:8", "/m:9", "/m:0", "/m:5", "/m:6", "/m:7", "/n", "/o", "/p", "/q", "/r", "/l:4", "/l:3" };
	private static String[]			languageNames = { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" };
	/**
	 * Index into languageNames; setLanguage also loads text resource 69 plus this index.
	 */
	private static int				language;
	/**
	 * User settings as saved; effectsOn and musicOn hold the copies in force, set by
	 * applySoundSettings.
	 */
	private static boolean			effectsEnabled;
	private static boolean			musicEnabled;
	private static boolean			vibraEnabled;
	private static Random			random = new Random();
	/**
	 * Camera position in 16.16 court units, x clamped by setCamera to plus or minus 6 units.
	 */
	private static int[]			camera = new int[3];
	/**
	 * Rotation by the fixed tilt, stored as 8.8 values (16.16 shifted right by 8) so project can
	 * multiply them by 8.8 coordinates and get 16.16 results without overflowing.
	 */
	private static int				rotYY;
	private static int				rotZY;
	private static int				rotYZ;
	private static int				rotZZ;
	/**
	 * Camera position negated and rotated by the same tilt, added by project after rotating a
	 * point.
	 */
	private static int				camOffsetX;
	private static int				camOffsetY;
	private static int				camOffsetZ;
	private static boolean			hasSaveGame = false;
	/**
	 * 0 for a local game, 1 for a networked one; many match branches switch on it.
	 */
	private static int				netMode;
	/**
	 * Coarse stage written by the flow code: 1 character select, 2 match select, 3 in a match, 4
	 * after a local match, 5 ending, 0 after quitting a match.
	 */
	public static int				stage;
	private static int				currentTournament;
	private static int				currentMatch;
	/**
	 * Set by pauseGame and stops the match widget's update; cleared by resumeGame and by action
	 * 210.
	 */
	public static boolean			paused;
	private static int				tutorialHits;
	/**
	 * Shared output of project. drawLineTo3D continues from whatever point the previous project
	 * call left here, so any projection in between moves the line's start.
	 */
	static final int[]				projected = new int[2];
	/**
	 * Sprite slot of the player's portrait, set by Unit.loadTeamSprite when returning to the
	 * menus; drawStatsPanel draws with it.
	 */
	private static int				portraitSprite = -1;
	/**
	 * Per frame style: element 0 is the fill colour and the rest are border line colours from the
	 * outside in. The array length doubles as the border thickness in layout maths throughout.
	 */
	private static int[][]			frameColors = { { 0, 0, 16777215, 0 }, { 16777215, 16122424, 16291960, 13641768 },
			{ 16089376, 0, 16777215, 0 } };
	/**
	 * Per style: corner tile set resource, corner size kept clear of border lines, and the inset
	 * of the fill.
	 */
	private static final int[]		frameCornerTiles = { 20, 21, 20 };
	private static final int[]		frameCornerSizes = { 5, 4, 5 };
	private static final int[]		frameInsets = { 1, 3, 1 };
	/**
	 * Current levels, 1 to 5, of the player's two stats; raised by continueCareer when
	 * currentStatLevels grows.
	 */
	private static int[]			playerStats = { 1, 1 };
	private static int				playerCharacter = 0;
	/**
	 * Per tournament, per match: type 1 is the tutorial match and 0 a normal match against the
	 * computer.
	 */
	private static int[][]			matchTypes = { { 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * Points needed before each match unlocks; points come from matchRewards on a first win.
	 */
	private static int[][]			matchUnlockPoints = { { 0 }, { 1, 2, 3, 4 }, { 3, 4, 5, 7 }, { 7, 8, 9, 11 }, { 11, 12, 13, 16 } };
	private static int[][]			matchRewards = { { 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } };
	/**
	 * Court style per match, choosing the court image and colour tables below.
	 */
	private static int[][]			matchCourts = { { 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 3, 3, 3, 3 } };
	/**
	 * Stat levels reached after every two wins; currentStatLevels indexes it by wins divided by 2,
	 * up to 8 for all 17 matches.
	 */
	private static int[][]			statLevels = { { 1, 1 }, { 1, 2 }, { 2, 2 }, { 2, 3 }, { 3, 3 }, { 4, 3 }, { 4, 4 }, { 4, 5 }, { 5, 5 } };
	private static int				points;
	/**
	 * Per tournament and match: 0 not played, 1 lost, 2 won; a win is never overwritten.
	 */
	private static byte[][]			matchResults;
	/**
	 * Set by finishMatch to the tournament first opened by this win, or -1.
	 */
	private static int				unlockedTournament;
	private static int				completedTournament;
	private static int				tournamentFlag;
	/**
	 * Indexed by character times 2 plus stat: the frame of the stat sprite shown beside that stat.
	 */
	public static final int[]		outfitFrames = { 7, 3, 4, 1, 5, 6, 1, 3, 4, 7, 0, 7, 2, 0, 3, 6, 1, 3, 7, 5, 4, 2, 1, 5, 6, 4, 0, 3,
			2, 7, 0, 7, 5, 4 };
	/**
	 * Rating tables indexed by statIndex: the first ten entries are stat 0 levels 1 to 5 and stat
	 * 1 levels 1 to 5 for the player, then two per other character.
	 */
	public static final int[]		powerRatings = { 10, 30, 45, 70, 100, 5, 25, 40, 60, 90, 0, 5, 10, 5, 10, 10, 5, 15, 15, 10, 20, 15,
			15, 30, 30, 25, 40, 40, 60, 35, 50, 60, 40, 80, 70, 65, 80, 70, 60, 75, 70, 80 };
	private static int[]			controlRatings = { 10, 30, 40, 70, 90, 15, 30, 50, 80, 100, 0, 0, 10, 5, 10, 15, 5, 30, 20, 25, 35, 30, 20,
			65, 40, 45, 55, 50, 60, 55, 65, 55, 65, 60, 50, 65, 65, 70, 80, 60, 70, 90 };
	public static final int[]		speedRatings = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 10, 5, 15, 15, 15, 20, 20, 30, 30,
			35, 45, 40, 50, 45, 50, 50, 55, 50, 60, 55, 65, 55, 65, 60, 70, 65, 75, 65, 70, 80, 90, 70 };
	public static final int[]		reachRatings = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 10, 5, 15, 10, 15, 20, 20, 25, 30,
			30, 25, 40, 35, 45, 45, 50, 55, 50, 60, 45, 70, 40, 55, 60, 70, 65, 90, 60, 70, 90, 100, 80 };
	public static final int[]		reflexRatings = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 10, 5, 15, 10, 15, 20, 20, 25, 30,
			30, 25, 40, 35, 45, 45, 50, 55, 50, 60, 45, 70, 40, 55, 60, 70, 65, 90, 60, 70, 90, 100, 80 };
	private static int				textFont;
	private static int				textAreaWidth;
	private static int				textAreaHeight;
	private static String[]			textLines;
	private static int				textOffset;
	private static int				textAlign;
	private static int				textHeight;
	/**
	 * Consecutive touches by each side in the current rally; a touch resets the other side's
	 * count.
	 */
	public static int[]				touchCounts;
	/**
	 * Side serving the current point; the next point is served by the other side.
	 */
	private static int				server;
	private static int[]			trailPoint = new int[3];
	private static final int[]		scoreDigitX = { 8, 21, 43, 56 };
	private static int				currentMusic = -1;
	private static int				pendingEffect = -1;
	private static boolean			effectsOn;
	private static boolean			musicOn;
	/**
	 * Screen and action that tick runs when a state-2 transition ends; the screen is always 19.
	 */
	private static int				pendingScreen;
	private static int				pendingAction;
	/**
	 * 0 idle, 1 fade after openScreen, 2 delayed action after scheduleAction; transitionTime
	 * counts down 83 ms per tick and isTransitioning is true while it is above 0.
	 */
	private static int				transitionState;
	private static int				transitionTime;
	/**
	 * 1 for the tutorial match, otherwise a normal match; taken from matchTypes or forced to 0 for
	 * network play.
	 */
	private static int				matchType;
	private static int				court;
	/**
	 * Teams by side; a Unit here holds its two members in its own players array.
	 */
	public static Unit[]			players;
	/**
	 * Step of the current match; the tutorial and normal matches give the same numbers different
	 * meanings, listed where updateWidget switches on it.
	 */
	static int					matchPhase;
	private static int				phaseTicks;
	private static int				turnIndex;
	/**
	 * Input drivers by side: control 1 reads local keys, 0 is the computer and 2 the remote peer.
	 */
	public static Unit[]			controllers;
	private static int				setIndex;
	/**
	 * true when side 0 won that set; unplayed sets stay false.
	 */
	private static boolean[]		setWinners;
	private static int[]			score;
	/**
	 * Unit that last hit the ball, or null; canHit keeps the same unit from hitting twice in a
	 * row.
	 */
	public static Unit			lastHitter;
	private static int[]			courtGroundColors = { 41988, 16752391, 5591737, 16752391 };
	private static int[]			courtGroundImages = { 14, 13, 15, 13 };
	private static int[]			courtSkyColors = { 21777, 85875, 0, 0 };
	private static int[]			courtBackImages = { 6, 5, 7, 8 };
	private static int[]			courtFarImages = { 10, 9, 11, 12 };
	/**
	 * Vertical adjustment for the two post tiles in drawNet.
	 */
	private static int[]			netOffsets = { 3, 0 };
	/**
	 * Message box state: messageTicks counts down each match tick and, at 0, onMessageDone runs
	 * the step stored in messageNext.
	 */
	private static boolean			messageSkippable;
	private static String			messageText;
	private static int				messageTicks;
	private static int				messageNext;
	/**
	 * Each code is typed by pressing, letter by letter, the keypad digit that carries the letter.
	 */
	private static final String[]	cheatCodes = { "ALLMATCHES", "WONMATCH", "LOSTMATCH", "WONSET", "LOSTSET" };
	/**
	 * Only flag 0 exists: unlock every match.
	 */
	private static final boolean[]	cheatFlags = new boolean[1];
	/**
	 * Index of the next expected letter of each code.
	 */
	private static final int[]		cheatProgress = new int[5];
	/**
	 * Code whose name the overlay shows for cheatTicks paint calls.
	 */
	private static int				cheatShown = -1;
	private static int				cheatTicks;
	/**
	 * Ball position, flight start and target in 16.16 court units; index 1 is height.
	 */
	private static boolean			ballVisible;
	public static int[]				ball = new int[3];
	private static int[]			ballStart = new int[3];
	public static int[]				ballTarget = new int[3];
	/**
	 * Flight time in 16.16, where 0 is the launch and 65536 the planned landing; ballSpeed is
	 * added each tick.
	 */
	public static int				ballTime;
	public static int				ballSpeed;
	/**
	 * Shot type passed to launchBall; 6 and 7 draw a trail and take the fastest speed.
	 */
	public static int				shotType;
	private static int				ballFrame;
	/**
	 * Coefficients of the height parabola y = a t squared + b t + c in 16.16, fitted by
	 * launchBall.
	 */
	private static int				arcQuadratic;
	private static int				arcLinear;
	private static int				arcConstant;

	public Utils()
	{
		instance = this;
	}

	/**
	* Called when the MIDlet is started or resumed.
	*/
	public final void startApp()
	{
		// First start queues the menu resources, then task 1 (settings and saved game), sprite 34,
		// animation 38, font 57 and task 3, which opens the language screen once everything before
		// it has run; later calls only bring the screen back and resume it.
		if( screen == null )
		{
			screen = new GameScreen();
			activeWidget = -1;
			queueMenuResources();
			queueLoad( 1 );
			queueLoad( 196642 );
			queueLoad( 262182 );
			queueLoad( 327737 );
			queueLoad( 3 );
			startLoading( 0, 0 );
			Display.getDisplay( this ).setCurrent( screen );
			screen.start();
			// Set last: any tick or key the started screen delivers before this line is ignored.
			state = 1;
			return;
		}
		Display.getDisplay( this ).setCurrent( screen );
		screen.resume();
	}

	public final void pauseApp()
	{
		if( screen != null )
			screen.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		if( screen != null )
			screen.stop();
	}

	public static final void paint(Graphics g)
	{
		// Only the root widget is drawn; it draws its own children.
		if( state == 1 )
		{
			if( activeWidget != -1 )
			{
				drawWidget( activeWidget, g );
			}
		}
		// The cheat overlay covers the whole 128 by 160 screen and counts down once per paint, not
		// per tick.
		if( cheatTicks > 0 )
		{
			cheatTicks--;
			fillRectColor( g, 0, 0, 128, 160, 0 );
			StringBuffer text = new StringBuffer( (new String[] { Text.get( 10 ), Text.get( 11 ), Text.get( 12 ),
					Text.get( 13 ), Text.get( 14 ) })[cheatShown] );
			// Only the unlock toggle reports its new on or off state.
			if( cheatShown < 1 )
			{
				text.append( ' ' ).append( cheatFlags[cheatShown] ? Text.get( 8 ) : Text.get( 9 ) );
			}
			g.setColor( 16777215 );
			drawText( ensureFont( 57 ), g, text.toString(), 64, 80, Graphics.BASELINE | Graphics.HCENTER );
		}
	}

	/**
	* Key press: checks the keypad cheat codes, then passes the key to the active widget.
	*/
	public static final void onKey(int key)
	{
		if( state == 1 )
		{
			// Every code is checked against every key, so one key can advance several codes at
			// once.
			for( int code = cheatCodes.length; --code >= 0; )
			{
				char c = cheatCodes[code].charAt( cheatProgress[code] );
				// keypad digit carrying the letter
				int digit = c >= 'W' ? 57 : c >= 'P' ? 55 + (c - 80) / 4 : 50 + (c - 65) / 3;
				// Example: O gives 50 + 14 / 3 = 54, the code of the 6 key; T gives 55 + 4 / 4 =
				// 56, the 8 key; W and later letters give 57.
				if( digit == key )
				{
					// The last letter completes the code and rewinds it so it can be typed again.
					if( ++cheatProgress[code] == cheatCodes[code].length() )
					{
						cheatProgress[code] = 0;
						boolean applied;
						if( code < 1 )
						{
							if( code == 0 )
							{
								cheatFlags[code] = !cheatFlags[code];
								applied = true;
							} else
							{
								applied = false;
							}
						} else
						{
							// Match cheats work only in phases 2 to 5 of a local normal match;
							// elsewhere nothing happens and no overlay appears.
							if( matchPhase >= 2 && matchPhase <= 5 && matchType == 0 && netMode == 0 )
							{
								if( code == 1 )
								{
									winAllSets( true );
								} else if( code == 2 )
								{
									winAllSets( false );
								} else if( code == 3 )
								{
									winSet( true );
								} else
								{
									winSet( false );
								}
								applied = true;
							} else
							{
								applied = false;
							}
						}
						if( !applied )
						{
							// Skips the overlay when the code had no effect.
							continue;
						}
						cheatShown = code;
						cheatTicks = 12;
					}
					continue;
				}
				// A wrong key rewinds this code to its first letter; the key is not retried as a
				// new first letter.
				cheatProgress[code] = 0;
			}
			// The key still reaches the widget after any cheat handling.
			if( activeWidget != -1 )
			{
				widgetKeyPressed( activeWidget, key );
			}
		}
	}

	public static final void onKeyReleased(int key)
	{
		if( state == 1 && activeWidget != -1 )
		{
			// Only the match widget forwards releases. The tutorial has no second controller,
			// hence the null checks.
			if( widgetTypes[activeWidget] == 1 )
			{
				if( matchType == 1 )
				{
					if( controllers[0] != null )
						controllers[0].keyReleased( key );
					if( controllers[1] != null )
						controllers[1].keyReleased( key );
				} else
				{
					controllers[0].keyReleased( key );
					controllers[1].keyReleased( key );
				}
			}
		}
	}

	/**
	* One step of the game loop (83 ms).
	*/
	public static final void tick()
	{
		if( state == 1 )
		{
			GameNet.tick();
			// Elapsed time assumes an 83 ms tick.
			elapsed += 83;
			// A transition ends when its time runs out; state 2 then runs the delayed action,
			// while state 1 was only a fade and just clears.
			if( transitionState != 0 && (transitionTime = max( transitionTime - 83, 0 )) == 0 )
			{
				if( transitionState == 2 )
				{
					// Cleared before the action runs, because that action may start a new
					// transition itself.
					transitionState = 0;
					handleAction( pendingScreen, pendingAction );
				}
				else
				{
					transitionState = 0;
				}
			}
			if( activeWidget != -1 )
			{
				updateWidget( activeWidget );
			}
			// Effects are queued by playEffect and played here, at most one per tick; a newer
			// request in the same tick replaces an older one.
			if( pendingEffect != -1 )
			{
				// Music and effects share one player slot, so an effect plays only while no music
				// is set or music is off.
				if( (currentMusic == -1 || !musicOn) && effectsOn )
				{
					playSound( ensureSound( pendingEffect ), 1 );
				}
				pendingEffect = -1;
			}
		}
	}

	public static final void onSoftKey(int key)
	{
		if( state == 1 )
		{
			if( activeWidget != -1 )
			{
				widgetCommand( activeWidget, key );
			}
		}
	}

	/**
	 * Returns a new array of length len holding the first min(old length, len) values, zero
	 * beyond.
	 */
	private static int[] resizeIntArray( int[] array, int len )
	{
		int grown[] = new int[len];
		System.arraycopy( array, 0, grown, 0, Math.min( array.length, len ) );
		return grown;
	}

	public static final void fillRectColor( Graphics g, int x, int y, int w, int h, int rgb )
	{
		g.setColor( rgb );
		g.fillRect( x, y, w, h );
	}

	private static void drawLineColor( Graphics g, int x1, int y1, int x2, int y2, int rgb )
	{
		g.setColor( rgb );
		g.drawLine( x1, y1, x2, y2 );
	}

	/*
	 	images functionality
	 */

	private static final void loadImageBytes( int slot, byte[] data, int offset, int length )
	{
		// Width and height are cached so imageWidth and imageHeight need no Image access. The
		// header word becomes -1, marking the slot used and replacing any header word stored
		// before.
		int base = 3 * slot;
		images[slot] = Image.createImage( data, 0, length );
		imageInfo[1 + base] = images[slot].getWidth();
		imageInfo[2 + base] = images[slot].getHeight();
		imageInfo[0 + base] = -1;
	}

	private static final void loadImageStream( int slot, InputStream input )
		throws IOException
	{
		// The first four bytes are consumed to keep a header word, then written back in front so
		// Image.createImage sees the whole file.
		int magic = readInt32( input );
		imageInfo[0 + 3 * slot] = magic;
		byte[] header = { (byte)(magic >> 24), (byte)(magic >> 16), (byte)(magic >> 8), (byte)(magic & 0xff) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write( header );
		byte buffer[] = new byte[256];
		int read;
		while( (read = input.read( buffer, 0, 256 )) > 0 )
		{
			bytes.write( buffer, 0, read );
		}
		byte[] data = bytes.toByteArray();
		loadImageBytes( slot, data, 0, data.length );
	}

	private static int addKeyedImage( byte[] data, byte[] key )
	{
		try
		{
			ByteArrayInputStream input = new ByteArrayInputStream( data );
			// Keyed images take a slot from 36 upward, never one of the resource-keyed slots.
			int slot = findImageSlot();
			loadKeyedImage( slot, input, key );
			return slot;
		} catch( Exception e )
		{
			// Any failure, including data too short for the key, yields -1.
			return -1;
		}
	}

	// the key bytes are written into the image data from offset 41 on
	private static final void loadKeyedImage( int slot, InputStream input, byte[] key )
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte buffer[] = new byte[256];
		int read;
		while( (read = input.read( buffer, 0, 256 )) > 0 )
		{
			bytes.write( buffer, 0, read );
		}
		byte[] data = bytes.toByteArray();
		// Copies backwards: a 3-byte key fills indexes 43, 42 and 41.
		int pos = 41 + key.length;
		for( int j = key.length; --j >= 0; )
		{
			pos--;
			data[pos] = key[j];
		}
		loadImageBytes( slot, data, 0, data.length );
	}

	private static final void loadImageRes( int slot, int resId )
	{
		// Errors are swallowed. A missing resource makes readInt32 throw before any header is
		// stored, leaving the slot free so ensureImage tries again on its next call.
		try
		{
			InputStream input = loadResource( resId );
			loadImageStream( slot, input );
			input.close();
		} catch( Exception e )
		{
		}
	}

	private static final int findImageSlot()
	{
		// Scans from 36 for a zero header; with none free both arrays double and the first new
		// slot is returned. At first 108 / 3 = 36 slots exist, so the first call grows them to 72
		// and returns 36.
		int slot = 36;
		int count = imageInfo.length / 3;
		for( ; slot != count && slot < count && imageInfo[0 + slot * 3] != 0; slot++ )
		{
		}
		if( slot < count )
		{
			return slot;
		}
		imageInfo = resizeIntArray( imageInfo, imageInfo.length << 1 );
		int size = images.length << 1;
		Image grown[] = new Image[size];
		System.arraycopy( images, 0, grown, 0, Math.min( images.length, size ) );
		images = grown;
		return count;
	}

	private static int addImage( byte[] data )
	{
		try
		{
			int slot;
			// Searches downward from 35 for a free resource slot to hold a sprite sheet;
			// unloadSprite frees it again.
			for( slot = 35; imageInfo[0 + 3 * slot] != 0; slot-- )
			{
			}
			loadImageStream( slot, new ByteArrayInputStream( data ) );
			return slot;
		} catch( Exception e )
		{
			return -1;
		}
	}

	private static void unloadImage( int slot )
	{
		// -1 is how a failed add is recorded, so it is accepted and ignored.
		if( slot != -1 )
		{
			imageInfo[0 + 3 * slot] = 0;
			images[slot] = null;
		}
	}

	public static final int imageWidth( int slot )
	{
		return imageInfo[1 + 3 * slot];
	}

	public static final int imageHeight( int slot )
	{
		return imageInfo[2 + 3 * slot];
	}

	public static final void drawImage( int slot, Graphics g, int x, int y, int anchor )
	{
		int base = 3 * slot;
		// PNG, JPEG and plain images are drawn directly
		if( imageInfo[0 + base] != -1991225785 && imageInfo[0 + base] != -2555936 && imageInfo[0 + base] != -1 )
		{
			// Any other header goes through the clipped path, drawing the whole image from its
			// origin.
			drawImageCropped( slot, g, 0, 0, imageInfo[1 + base], imageInfo[2 + base], x, y, anchor );
			return;
		}
		g.drawImage( images[slot], x, y, anchor );
	}

	private static void drawImageCropped( int slot, Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor )
	{
		drawImageTransformed( slot, g, sx, sy, w, h, 0, x, y, anchor );
	}

	private static void drawImageTransformed( int slot, Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor )
	{
		Image image = images[slot];
		// Anchoring uses the unrotated w and h.
		int x1 = alignX( x, w, anchor );
		int y1 = alignY( y, h, anchor );
		int clipWidth;
		// Transforms 4 to 7 turn the region a quarter turn, so its width and height swap on
		// screen.
		switch( transform )
		{
		case 4:
		case 5:
		case 6:
		case 7:
			clipWidth = h;
			break;

		default:
			clipWidth = w;
			break;
		}
		int clipHeight;
		switch( transform )
		{
		case 4:
		case 5:
		case 6:
		case 7:
			clipHeight = w;
			break;

		default:
			clipHeight = h;
			break;
		}
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics( g );
		// The clip is narrowed to the target rectangle and restored at the end, so the rest of the
		// sheet never shows.
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		if( transform == 0 )
		{
			g.clipRect( x1, y1, clipWidth, clipHeight );
			// Shifting the whole image by the source corner puts that region exactly inside the
			// clip.
			g.drawImage( image, x1 - sx, y1 - sy, Graphics.TOP | Graphics.LEFT );
		} else
		{
			g.clipRect( x1, y1, clipWidth, clipHeight );
			int width = image.getWidth();
			int height = image.getHeight();
			int offsetX;
			// offsetX and offsetY locate the source region inside the whole transformed image. For
			// transform 2, a region at sx 10 and width 16 in a 64-pixel-wide image lies at 64 - 10
			// - 16 = 38.
			switch( transform )
			{
			case 2:
			case 3:
				offsetX = width - sx - w;
				break;

			case 4:
			case 6:
				offsetX = sy;
				break;

			case 5:
			case 7:
				offsetX = height - sy - h;
				break;

			default:
				offsetX = sx;
				break;
			}
			int offsetY;
			switch( transform )
			{
			case 1:
			case 3:
				offsetY = height - sy - h;
				break;

			case 4:
			case 5:
				offsetY = sx;
				break;

			case 6:
			case 7:
				offsetY = width - sx - w;
				break;

			default:
				offsetY = sy;
				break;
			}
			int manipulation;
			switch( transform )
			{
			case 1:
				manipulation = DirectGraphics.FLIP_HORIZONTAL | 180;
				break;

			case 2:
				manipulation = DirectGraphics.FLIP_HORIZONTAL;
				break;

			case 3:
				manipulation = 180;
				break;

			case 4:
				manipulation = DirectGraphics.FLIP_VERTICAL | 90;
				break;

			case 5:
				manipulation = 270;
				break;

			case 6:
				manipulation = 90;
				break;

			case 7:
				manipulation = DirectGraphics.FLIP_VERTICAL | 270;
				break;

			default:
				manipulation = 0;
				break;
			}
			// Drawing the full transformed image at that offset lines the region up with the clip.
			directGraphics.drawImage( image, x1 - offsetX, y1 - offsetY, Graphics.TOP | Graphics.LEFT, manipulation );
		}
		g.setClip( savedClipX, savedClipY, savedClipWidth, savedClipHeight );
	}

	public static final int ensureImage( int resId )
	{
		// The image slot equals the resource id, so only ids below 36 can come through here.
		int slot = resId;
		if( imageInfo[0 + slot * 3] == 0 )
		{
			loadImageRes( slot, resId );
		}
		return slot;
	}

	/*
	 	fonts
	 */

	private static void addTileFont( int font, int tileRes, int spacing, int baseline, byte[] widths, byte[] charMap )
	{
		// fontInfo is interleaved with stride 2, so font 0 uses entries 0, 2, 4 and 6 and font 1
		// entries 1, 3, 5 and 7.
		fontInfo[2 + font] = 0;
		fontInfo[4 + font] = 0;
		fontWidths[font] = widths;
		fontCharMaps[font] = charMap;
		// The tile set number is the tile resource id minus 17, the same mapping ensureTile uses.
		int tiles = tileRes - 17;
		loadTileInfo( tiles, tileRes );
		fontInfo[6 + font] = tiles;
		// -2 marks a loaded tile font; it is written last.
		fontInfo[0 + font] = -2;
	}

	private static final int fontCharWidth( int font )
	{
		// Fixed glyph width is the tile width; 0 for a font that is not loaded.
		if( fontInfo[0 + font] == -2 )
		{
			return tileWidth( fontInfo[6 + font] );
		}
		return 0;
	}

	private static int textWidth( int font, String s )
	{
		// Fixed-width fonts ignore spacing; proportional ones add it between characters, so an
		// empty string measures minus the spacing.
		if( fontWidths[font] == null )
		{
			return s.length() * fontCharWidth( font );
		}
		int width = (s.length() - 1) * fontInfo[2 + font];
		for( int i = s.length(); --i >= 0; )
		{
			width += charWidth( font, s.charAt( i ) );
		}
		return width;
	}

	private static int charWidth( int font, char c )
	{
		if( fontWidths[font] == null )
		{
			return fontCharWidth( font );
		}
		int index;
		// Characters outside the map count as zero width.
		if( (index = charIndex( font, c )) != -1 )
		{
			return fontWidths[font][index];
		}
		return 0;
	}

	private static int fontLineHeight( int font )
	{
		if( fontInfo[0 + font] == -2 )
		{
			return tileHeight( fontInfo[6 + font] );
		}
		return 0;
	}

	private static final int charIndex( int font, char c )
	{
		// Glyphs start at the space character: A (65) looks up entry 33, and anything below space
		// is -1.
		int code = c - 32;
		if( fontCharMaps[font] != null )
		{
			if( code >= 0 && code < fontCharMaps[font].length )
			{
				return fontCharMaps[font][code] & 0xff;
			}
			return -1;
		}
		if( code >= 0 )
		{
			return code;
		}
		return -1;
	}

	private static void drawText( int font, Graphics g, String s, int xDest, int yDest, int anchor )
	{
		// Example: a 40-pixel-wide string centred at 64 starts at 44.
		if( (anchor & Graphics.RIGHT) != 0 )
		{
			xDest -= textWidth( font, s );
		} else if( (anchor & Graphics.HCENTER) != 0 )
		{
			xDest -= textWidth( font, s ) >> 1;
		}
		if( (anchor & Graphics.BOTTOM) != 0 )
		{
			yDest -= fontLineHeight( font );
		} else if( (anchor & Graphics.BASELINE) != 0 )
		{
			// BASELINE subtracts the font's baseline entry rather than its full height.
			yDest -= fontInfo[4 + font];
		} else if( (anchor & Graphics.VCENTER) != 0 )
		{
			yDest -= fontLineHeight( font ) >> 1;
		}
		boolean loaded = fontInfo[0 + font] == -2;
		int tiles = fontInfo[6 + font];
		int spacing = fontInfo[2 + font];
		int length = s.length();
		for( int i = 0; i < length; i++ )
		{
			int index;
			// Unknown characters, and any character while the font is not loaded, draw nothing and
			// do not advance x.
			if( (index = charIndex( font, s.charAt( i ) )) != -1 && loaded )
			{
				drawTile( tiles, g, index, xDest, yDest );
				if( fontWidths[font] == null )
				{
					xDest += fontCharWidth( font ) + spacing;
				} else
				{
					xDest += fontWidths[font][index] + spacing;
				}
			}
		}
	}

	private static void drawChar( int font, Graphics g, char c, int x, int y, int anchor )
	{
		int index;
		if( (index = charIndex( font, c )) != -1 )
		{
			if( fontInfo[0 + font] == -2 )
			{
				// Tile fonts draw a tile; otherwise the glyph index is a frame of the sprite named
				// in the same fontInfo entry.
				drawTile( fontInfo[6 + font], g, index, x, y );
				return;
			}
			drawSpriteFrame( fontInfo[6 + font], g, index, x, y );
		}
	}

	private static int ensureFont( int fontId )
	{
		// The font number is the id minus 56; ids 56 and 57 are built from tile resources 31 and
		// 32, sharing width table 74 and character map 75.
		int font = fontId - 56;
		if( fontInfo[0 + font] == 0 )
		{
			try
			{
				InputStream input;
				if( (input = loadResource( fontId )) != null )
				{
					input.close();
				} else if( fontId == 56 )
				{
					addTileFont( font, 31, 0, 0, loadResourceAsBytes( 74 ), loadResourceAsBytes( 75 ) );
				} else if( fontId == 57 )
				{
					addTileFont( font, 32, 0, 0, loadResourceAsBytes( 74 ), loadResourceAsBytes( 75 ) );
				}
			} catch( Exception e )
			{
			}
		}
		// Returns the font number even when loading failed; drawing then does nothing because the
		// type is still 0.
		return font;
	}

	private static int readInt32( InputStream input )
		throws IOException
	{
		// Big-endian. Past the end read returns -1, which & 0xff turns into 255 rather than an
		// error.
		return (input.read() & 0xff) << 24 | (input.read() & 0xff) << 16 | (input.read() & 0xff) << 8
				| input.read() & 0xff;
	}

	/**
	 * Turns an anchored x into the left edge; LEFT or no flag leaves x as is. alignY does the same
	 * for the top edge.
	 */
	private static int alignX( int x, int w, int anchor )
	{
		if( (anchor & Graphics.RIGHT) != 0 )
		{
			x -= w;
		} else if( (anchor & Graphics.HCENTER) != 0 )
		{
			x -= w / 2;
		}
		return x;
	}

	private static int alignY( int y, int h, int anchor )
	{
		if( (anchor & Graphics.BOTTOM) != 0 )
		{
			y -= h;
		} else if( (anchor & Graphics.VCENTER) != 0 )
		{
			y -= h / 2;
		}
		return y;
	}

	/*
	 	16.16 fixed point math
	 */

	private static int mulFixed( int i, int j )
	{
		// The long product keeps the values from overflowing before the shift: 1.5 (98304) times
		// 2.0 (131072) gives 196608, which is 3.0.
		return (int)((long)i * j >> 16);
	}

	private static int squareFixed( int i )
	{
		return (int)((long)i * i >> 16);
	}

	private static int divFixed( int i, int j )
	{
		// A zero divisor throws ArithmeticException.
		return (int)(((long)i << 16) / j);
	}

	private static int lerpFixed( int i, int j, int t )
	{
		// t of 0 gives i and 65536 gives j; t outside that range extrapolates.
		return i + (int)((long)(j - i) * t >> 16);
	}

	// angle in degrees, 16.16 fixed point
	private static int sinFixed( int angle )
	{
		int index;
		// Scales degrees to 256 steps per turn: 90 degrees is 5898240, and (5898240 << 6) /
		// 5898240 = 64, the last table entry. Division truncates toward zero and wrapIndex maps
		// negative steps into 0 to 255, so -90 degrees becomes step 192 and returns -65536. The
		// shift keeps angles exact only within about 512 degrees either way.
		if( (index = wrapIndex( (angle << 6) / 5898240, 0, 256 )) <= 64 )
		{
			return sineTable[index];
		}
		// Steps 65 to 128 mirror the first quarter, 129 to 192 negate it, and the rest negate the
		// mirror.
		if( index <= 128 )
		{
			return sineTable[128 - index];
		}
		if( index <= 192 )
		{
			return -sineTable[index - 128];
		}
		return -sineTable[256 - index];
	}

	private static int cosFixed( int angle )
	{
		// Adds 90 degrees (90 << 16).
		return sinFixed( angle + 5898240 );
	}

	/*
	 	sound systems
	 */

	private static final void loadSoundPlayer( int slot, int resId, String type )
	{
		try
		{
			// A failed creation leaves the slot null; playSound on that slot still stops the
			// previous player but starts nothing.
			Player player = Manager.createPlayer( loadResource( resId ), type );
			sounds[slot] = player;
		} catch( Exception e )
		{
		}
	}

	private static void playSound( int slot, int loops )
	{
		try
		{
			// Starting a different slot first stops and frees the current player.
			if( currentSound >= 0 && sounds[currentSound] != null && slot != currentSound )
			{
				try
				{
					((Player)sounds[currentSound]).stop();
				} catch( Exception e )
				{
				}
				try
				{
					((Player)sounds[currentSound]).deallocate();
				} catch( Exception e )
				{
				}
				currentSound = -1;
			}
			// Each step has its own try, so a failure in one still lets the next run.
			try
			{
				((Player)sounds[slot]).stop();
			} catch( Exception e )
			{
			}
			// A loop count of -1 repeats until stopped; effects pass 1.
			try
			{
				((Player)sounds[slot]).setLoopCount( loops );
			} catch( Exception e )
			{
			}
			((Player)sounds[slot]).start();
			// Recorded only when start did not throw.
			currentSound = slot;
		} catch( Exception e )
		{
		}
	}

	private static void stopSound( int slot )
	{
		if( sounds[slot] != null )
		{
			try
			{
				((Player)sounds[slot]).stop();
				((Player)sounds[slot]).deallocate();
			} catch( Exception e )
			{
			}
		}
		// Clears currentSound even when the slot held no player.
		if( currentSound == slot )
		{
			currentSound = -1;
		}
	}

	public static final void stopAllSounds()
	{
		for( int i = sounds.length; --i >= 0; )
		{
			stopSound( i );
		}
	}

	private static int ensureSound( int resId )
	{
		// Sound slots cover resource ids 58 to 68.
		int slot = resId - 58;
		if( soundTypes[slot] == 0 )
		{
			try
			{
				InputStream input = loadResource( resId );
				// Only the header is read from this stream; loadSoundPlayer opens the resource
				// again for the player.
				int magic = new DataInputStream( input ).readInt();
				// "MThd" is MIDI, "#!AM" is AMR
				int type = magic == 1297377380 ? 1 : magic == 589381965 ? 6 : 0;
				if( type == 1 )
				{
					loadSoundPlayer( slot, resId, "audio/midi" );
				} else if( type == 6 )
				{
					loadSoundPlayer( slot, resId, "audio/amr" );
				}
				// An unknown header leaves the type at 0, so the next call probes again.
				soundTypes[slot] = (byte) type;
			} catch( Exception e )
			{
			}
		}
		return slot;
	}

	private static void unloadSound( int resId )
	{
		int slot = resId - 58;
		if( sounds[slot] != null )
		{
			try
			{
				Player player = (Player) sounds[slot];
				player.stop();
				player.deallocate();
				// close releases the player entirely, so the next ensureSound builds a new one.
				player.close();
			} catch( Exception e )
			{
			}
		}
		sounds[slot] = null;
		soundTypes[slot] = 0;
	}

	/*
	 	animations
	 */

	public static final int animLength( int anim, int index )
	{
		// Number of steps in sequence index; data past it belongs to other sequences.
		return animOffsets[anim][index << 1];
	}

	public static final int animFrame( int anim, int index, int step )
	{
		// Example: if sequence 1 has entries (5, 12), step 2 reads animData[14].
		return animData[anim][animOffsets[anim][(index << 1) + 1] + step];
	}

	public static final int ensureAnimation( int resId )
	{
		// Slots cover resource ids 37 and 38.
		int anim = resId - 37;
		if( animOffsets[anim] == null )
		{
			try
			{
				InputStream stream = loadResource( resId );
				DataInputStream input = new DataInputStream( stream );
				// File layout: sequence count, frame data length, two shorts per sequence, then
				// the frame bytes.
				animOffsets[anim] = new short[input.readUnsignedShort() << 1];
				animData[anim] = new byte[input.readUnsignedShort()];
				for( int i = 0; i < animOffsets[anim].length; i++ )
				{
					animOffsets[anim][i] = (short) input.readUnsignedShort();
				}
				// A short file leaves the arrays allocated but partly filled; the exception is
				// swallowed.
				input.readFully( animData[anim] );
				stream.close();
			} catch( Exception e )
			{
			}
		}
		return anim;
	}

	/*
	 	sprites
	 */

	private static final void readSprite( int sprite, InputStream stream, byte[] key )
		throws IOException
	{
		DataInputStream input = new DataInputStream( stream );
		// Layout after the header word: frame count, one skipped int, transform count and that
		// many ints, another skipped int, frame width and height, then the length-prefixed sheet
		// image.
		int frames = input.readUnsignedShort();
		spriteInfo[3 + (sprite << 2)] = frames;
		spriteFrames[sprite] = new short[frames];
		input.readInt();
		spriteTransforms[sprite] = new int[input.readUnsignedShort()];
		for( int i = 0; i < spriteTransforms[sprite].length; i++ )
		{
			spriteTransforms[sprite][i] = input.readInt();
		}
		input.readInt();
		spriteInfo[1 + (sprite << 2)] = input.readUnsignedShort();
		spriteInfo[2 + (sprite << 2)] = input.readUnsignedShort();
		byte[] image = new byte[input.readInt()];
		input.readFully( image );
		// Plain sprites use a resource image slot, keyed ones a slot from 36 upward.
		if( key == null )
		{
			spriteImages[sprite] = addImage( image );
			return;
		}
		spriteImages[sprite] = addKeyedImage( image, key );
	}

	private static final int findTransform( int sprite, int transform )
	{
		int k = spriteTransforms[sprite].length;
		// Searches from the end; with no match 0 comes back, meaning the first block with the
		// transform applied at draw time.
		while( --k >= 0 )
		{
			if( spriteTransforms[sprite][k] == transform )
			{
				return k;
			}
		}
		return 0;
	}

	// loads resource 33 into a free sprite slot, using the given key
	public static final int loadKeyedSprite( int resId, byte[] key )
	{
		// Keyed sprites use slots from 3 upward. With 12 / 4 = 3 slots at first, the first call
		// finds none free, doubles all sprite arrays to 6 slots and uses slot 3.
		int slot = 3;
		int count = spriteInfo.length / 4;
		for( ; slot != count && slot < count && spriteInfo[0 + (slot << 2)] != 0; slot++ )
		{
		}
		if( slot >= count )
		{
			spriteInfo = resizeIntArray( spriteInfo, spriteInfo.length << 1 );
			int size = spriteFrames.length << 1;
			short frames[][] = new short[size][];
			System.arraycopy( spriteFrames, 0, frames, 0, Math.min( spriteFrames.length, size ) );
			spriteFrames = frames;
			size = spriteTransforms.length << 1;
			int transforms[][] = new int[size][];
			System.arraycopy( spriteTransforms, 0, transforms, 0, Math.min( spriteTransforms.length, size ) );
			spriteTransforms = transforms;
			spriteImages = resizeIntArray( spriteImages, spriteImages.length << 1 );
			slot = count;
		}
		try
		{
			InputStream input = loadResource( 33 );
			// The header is stored even when it is not the expected one, which keeps the slot
			// taken.
			spriteInfo[0 + (slot << 2)] = readInt32( input );
			// "TSPR"
			if( spriteInfo[0 + (slot << 2)] == 1414746194 )
			{
				readSprite( slot, input, key );
			}
			input.close();
		} catch( Exception e )
		{
		}
		return slot;
	}

	private static void drawSpriteFrame( int sprite, Graphics g, int frame, int x, int y )
	{
		drawSpriteFrameAt( sprite, g, frame, x, y, 0 );
	}

	private static void drawSpriteFrameAt( int sprite, Graphics g, int frame, int x, int y, int transform )
	{
		if( spriteInfo[0 + (sprite << 2)] == 1414746194 )
		{
			int width = spriteInfo[1 + (sprite << 2)];
			int height = spriteInfo[2 + (sprite << 2)];
			int frames = spriteInfo[3 + (sprite << 2)];
			int transformIndex = findTransform( sprite, transform );
			// Sheet cells run by block then frame: with 4 frames, block 1 and frame 2 give cell 6;
			// a 64-pixel sheet of 16-pixel frames has 4 columns, so the source is column 2 of row
			// 1, at (32, 16).
			int cell = frame + transformIndex * frames;
			int columns = imageWidth( spriteImages[sprite] ) / width;
			int row = cell / columns;
			int column = cell % columns;
			// A nonzero block already holds the orientation and is drawn as is; block 0 gets the
			// transform applied here.
			drawImageTransformed( spriteImages[sprite], g, width * column, height * row, width, height,
					transformIndex != 0 ? 0 : transform, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	private static int spriteWidth( int sprite )
	{
		return spriteInfo[1 + (sprite << 2)];
	}

	private static int spriteHeight( int sprite )
	{
		return spriteInfo[2 + (sprite << 2)];
	}

	private static int ensureSprite( int resId )
	{
		// Sprite ids 33 to 35 map to slots 0 to 2.
		int sprite = resId - 33;
		if( spriteInfo[0 + (sprite << 2)] == 0 )
		{
			try
			{
				InputStream input = loadResource( resId );
				spriteInfo[0 + (sprite << 2)] = readInt32( input );
				// Any other header leaves the slot marked but without data, and drawSpriteFrameAt
				// then draws nothing for it.
				if( spriteInfo[0 + (sprite << 2)] == 1414746194 )
				{
					readSprite( sprite, input, null );
				}
				input.close();
			} catch( Exception e )
			{
			}
		}
		return sprite;
	}

	private static void unloadSprite( int resId )
	{
		int sprite = resId - 33;
		// Clearing the header lets ensureSprite load the sprite again.
		spriteInfo[0 + (sprite << 2)] = 0;
		spriteFrames[sprite] = null;
		unloadImage( spriteImages[sprite] );
		spriteImages[sprite] = -1;
	}

	/*
	    frame sets built from sprite parts
	*/

	private static final void readFrameData( int set, DataInputStream input )
		throws IOException
	{
		// Layout: width, height, sprite count, frame count, the sprite list, then per frame a part
		// count and four bytes per part, two more bytes, and eight extra bytes per frame.
		frameSetInfo[0 + set] = input.readUnsignedByte();
		frameSetInfo[1 + set] = input.readUnsignedByte();
		int spriteCount = input.readUnsignedByte();
		int frames = input.readUnsignedByte();
		frameSetInfo[4 + set] = frames;
		input.readFully( frameSprites[set] = new byte[spriteCount] );
		framePartCounts[set] = new byte[frames];
		frameParts[set] = new byte[frames][];
		for( int i = 0; i < frames; i++ )
		{
			byte parts = framePartCounts[set][i] = input.readByte();
			input.readFully( frameParts[set][i] = new byte[parts << 2] );
		}
		frameSetInfo[2 + set] = input.readUnsignedByte();
		frameSetInfo[3 + set] = input.readUnsignedByte();
		input.readFully( frameExtras[set] = new byte[frames << 3] );
	}

	public static final void drawFrame( int set, Graphics g, int frame, int x, int y, int anchor, int transform, byte[] sprites,
			int replacedPart, int replacementFrame )
	{
		int width;
		// Quarter-turn transforms swap the frame box's width and height.
		switch( transform )
		{
		case 4:
		case 5:
		case 6:
		case 7:
			width = frameSetInfo[1 + set];
			break;

		default:
			width = frameSetInfo[0 + set];
			break;
		}
		int height;
		switch( transform )
		{
		case 4:
		case 5:
		case 6:
		case 7:
			height = frameSetInfo[0 + set];
			break;

		default:
			height = frameSetInfo[1 + set];
			break;
		}
		// The frame box is placed with its bottom centre at (x, y).
		int left = alignX( x, width, Graphics.BOTTOM | Graphics.HCENTER );
		int top = alignY( y, height, Graphics.BOTTOM | Graphics.HCENTER );
		byte parts = framePartCounts[set][frame];
		int pos = parts << 2;
		byte[] data = frameParts[set][frame];
		// Parts are drawn from the last to the first, each four-byte group read from its end.
		for( int part = parts; --part >= 0; )
		{
			pos--;
			// sprites maps the frame set's sprite index to a sprite id relative to 33.
			int sprite = ensureSprite( 33 + sprites[data[pos]] );
			pos--;
			// The replaced part draws replacementFrame instead of its stored frame.
			int spriteFrame = part == replacedPart ? replacementFrame : data[pos];
			pos--;
			byte partX = data[pos];
			pos--;
			byte partY = data[pos];
			int offsetX;
			// Part offsets are mirrored or swapped within the box the same way
			// drawImageTransformed places a region, so the assembled figure turns as one.
			switch( transform )
			{
			case 2:
			case 3:
				offsetX = frameSetInfo[0 + set] - spriteWidth( sprite ) - partX;
				break;

			case 4:
			case 6:
				offsetX = partY;
				break;

			case 5:
			case 7:
				offsetX = frameSetInfo[1 + set] - spriteHeight( sprite ) - partY;
				break;

			default:
				offsetX = partX;
				break;
			}
			int offsetY;
			switch( transform )
			{
			case 1:
			case 3:
				offsetY = frameSetInfo[1 + set] - spriteHeight( sprite ) - partY;
				break;

			case 4:
			case 5:
				offsetY = partX;
				break;

			case 6:
			case 7:
				offsetY = frameSetInfo[0 + set] - spriteWidth( sprite ) - partX;
				break;

			default:
				offsetY = partY;
				break;
			}
			drawSpriteFrameAt( sprite, g, spriteFrame, left + offsetX, top + offsetY, transform );
		}
	}

	public static final int ensureFrameSet( int resId )
	{
		// Set 0 is always read from resource 36 and counts as loaded once its frame count is
		// nonzero.
		if( frameSetInfo[4] == 0 )
		{
			int set = 0;
			try
			{
				DataInputStream input = new DataInputStream( loadResource( 36 ) );
				readFrameData( set, input );
				input.close();
			} catch( Exception e )
			{
			}
			// Loads every sprite the set refers to so later drawFrame calls find them ready.
			for( int k = frameSprites[set].length; --k >= 0; )
			{
				ensureSprite( 33 + frameSprites[set][k] );
			}
		}
		return 0;
	}

	/*
	    strings
	*/

	private static String[] splitLines( String s, char c )
	{
		// The array holds the newline count plus one, so a trailing newline leaves a null last
		// line and an empty string yields one null; measureTextHeight and drawTextArea skip nulls.
		int count = 1;
		for( int a = s.length(); --a >= 0; )
		{
			if( s.charAt( a ) == '\n' )
				count++;
		}
		String[] lines = new String[count];
		int j = 0;
		int line = 0;
		while( j < s.length() )
		{
			int end;
			if( (end = s.indexOf( '\n', j )) == -1 )
			{
				lines[line] = s.substring( j );
				break;
			}
			lines[line] = s.substring( j, end );
			j = end + 1;
			line++;
		}
		return lines;
	}

	private static final String wrapText( String str, int font, int maxWidth )
	{
		StringBuffer wrapped = new StringBuffer( str.length() );
		int spacing = fontInfo[2 + font];
		int lineWidth = 0;
		int end;
		for( int i = 0; i < str.length(); i = end )
		{
			// Leading whitespace of each word is skipped.
			for( ; i < str.length() && " \t\n\r".indexOf( str.charAt( i ) ) != -1; i++ )
			{
			}
			if( (end = indexOfAny( str, " \t\n\r", i )) == -1 )
			{
				end = str.length();
			}
			String s;
			int wordWidth;
			// A word wider than the whole line is cut one character at a time until it fits; the
			// cut-off rest becomes the next word.
			while( true )
			{
				s = str.substring( i, end );
				if( (wordWidth = textWidth( font, s )) <= maxWidth )
				{
					break;
				}
				end--;
			}
			// Joining adds a space plus twice the spacing. With width 50, a 30-pixel word, a
			// 4-pixel gap and a 25-pixel word give 59, so the second word starts a new line.
			int gap = lineWidth > 0 ? charWidth( font, ' ' ) + (spacing << 1) : 0;
			if( lineWidth + gap + wordWidth > maxWidth )
			{
				wrapped.append( '\n' );
				lineWidth = 0;
			}
			if( lineWidth > 0 )
			{
				wrapped.append( ' ' );
				lineWidth += gap;
			}
			wrapped.append( s );
			lineWidth += wordWidth;
		}
		return wrapped.toString();
	}

	private static int indexOfAny( String s, String chars, int i )
	{
		int j = s.length();
		for( int k = chars.length(); --k >= 0; )
		{
			int l;
			if( (l = s.indexOf( chars.charAt( k ), i )) > 0 )
			{
				j = Math.min( l, j );
			}
		}
		if( j < s.length() )
		{
			return j;
		}
		return -1;
	}

	private static String replaceAll( String s, String from, String to )
	{
		int i;
		if( (i = s.indexOf( from )) < 0 )
		{
			return s;
		}
		// Replaces every occurrence; inserted text is not searched again, so replacing a with aa
		// in aa gives aaaa.
		return new StringBuffer().append( s.substring( 0, i ) ).append( to )
				.append( replaceAll( s.substring( i + from.length() ), from, to ) ).toString();
	}

	public static final String replaceString( String s, String value )
	{
		// %% is collapsed first, so %%1 ends up replaced by value as well.
		return replaceAll( replaceAll( s, "%%", "%" ), "%1", value );
	}

	/*
		tile sets
	*/

	private static final void loadTileInfo( int tiles, int resId )
	{
		try
		{
			InputStream input = loadResource( resId );
			// The header word only marks the tile set as loaded; the image itself goes into image
			// slot resId.
			tileInfo[0 + tiles * 6] = readInt32( input );
			input.close();
			loadImageRes( resId, resId );
			int columns = tileColumns[tiles];
			int rows = tileRows[tiles];
			int base = tiles * 6;
			tileInfo[5 + base] = resId;
			tileInfo[1 + base] = columns;
			tileInfo[2 + base] = rows;
			// Tile size is the image size divided by the grid: an 80-pixel-wide image in 10
			// columns gives 8-pixel tiles.
			tileInfo[3 + base] = imageWidth( resId ) / columns;
			tileInfo[4 + base] = imageHeight( resId ) / rows;
		} catch( Exception e )
		{
		}
	}

	private static void unloadTiles( int tiles )
	{
		tileInfo[0 + tiles * 6] = 0;
		unloadImage( tileInfo[5 + tiles * 6] );
	}

	public static final int tileWidth( int tiles )
	{
		return tileInfo[3 + tiles * 6];
	}

	public static final int tileHeight( int tiles )
	{
		return tileInfo[4 + tiles * 6];
	}

	public static final void drawTile( int tiles, Graphics g, int whichTile, int x, int y )
	{
		int base = tiles * 6;
		// Tiles are numbered row by row: with 4 columns, tile 5 is column 1 of row 1.
		int sx = whichTile % tileInfo[1 + base] * tileInfo[3 + base];
		int sy = whichTile / tileInfo[1 + base] * tileInfo[4 + base];
		drawImageCropped( tileInfo[5 + base], g, sx, sy, tileInfo[3 + base], tileInfo[4 + base], x, y, Graphics.TOP | Graphics.LEFT );
	}

	public static final int ensureTile( int resId )
	{
		// The tile set number is the resource id minus 17, covering ids 17 to 32.
		int tiles = resId - 17;
		if( tileInfo[0 + tiles * 6] == 0 )
		{
			loadTileInfo( tiles, resId );
		}
		return tiles;
	}

	private static void vibrate( int duration )
	{
		try
		{
			// Errors are swallowed.
			DeviceControl.startVibra( 1, 100 );
		} catch( Exception e )
		{
		}
	}

	/*
		menus and screens
	*/

	private static void showMainMenu( int fade, int delay )
	{
		// Music 58 stays on across menus; playMusic does nothing when it is already current.
		playMusic( 58 );
		int screenId = createScreen( 3 );
		mainMenuList = createList( 3 );
		String[] labels = { Text.get( 16 ), Text.get( 17 ), Text.get( 18 ), Text.get( 19 ), Text.get( 20 ), Text.get( 21 ), Text.get( 22 ) };
		int length = mainMenuActions.length;
		// Without a saved game the one action 0 entry is dropped, so the arrays are one shorter.
		if( !hasSaveGame )
		{
			length--;
		}
		String[] items = new String[length];
		int[] actions = new int[length];
		int n = 0;
		for( int i = 0; i < labels.length; i++ )
		{
			if( mainMenuActions[i] != 0 || hasSaveGame )
			{
				items[n] = labels[i];
				actions[n] = mainMenuActions[i];
				n++;
			}
		}
		setListItems( mainMenuList, items, actions );
		setScreenChild( screenId, mainMenuList );
		// Right soft key 11 leads to the exit confirmation through handleAction.
		setSoftKey( screenId, 1, 11 );
		openScreen( screenId, fade, delay );
	}

	private static void showPauseMenu( int fade, int delay )
	{
		playMusic( 58 );
		int screenId = createScreen( 15 );
		pauseMenuList = createList( 15 );
		String[] labels = { Text.get( 23 ), Text.get( 24 ), Text.get( 25 ), Text.get( 26 ) };
		setListItems( mainMenuList, labels, pauseMenuActions );
		setScreenChild( screenId, pauseMenuList );
		setSoftKey( screenId, 1, 11 );
		openScreen( screenId, fade, delay );
	}

	private static final void updateOptions()
	{
		// Each label carries a %1 placeholder filled with on or off text or the language name.
		String[] items = { replaceString( Text.get( 27 ), effectsEnabled ? Text.get( 28 ) : Text.get( 29 ) ),
				replaceString( Text.get( 30 ), musicEnabled ? Text.get( 28 ) : Text.get( 29 ) ),
				replaceString( Text.get( 31 ), vibraEnabled ? Text.get( 28 ) : Text.get( 29 ) ),
				replaceString( Text.get( 32 ), languageNames[language] ) };
		setListItems( optionsList, items, optionActions );
	}

	private static void showOptions( int action )
	{
		// action 4 (from the main menu) or 17 (from pause) decides where Back returns to.
		int screenId = createScreen( action );
		optionsList = createList( action );
		updateOptions();
		setScreenChild( screenId, optionsList );
		setSoftKey( screenId, 1, 11 );
		setActiveWidget( screenId );
	}

	private static void showHelp( int action )
	{
		int screenId = createScreen( action );
		// Help bodies have their key placeholders replaced before layout.
		setScreenChild( screenId, createPagedText( new String[] { Text.get( 33 ), Text.get( 34 ), Text.get( 35 ), Text.get( 36 ) },
				new String[] { replaceKeyNames( Text.get( 37 ) ), replaceKeyNames( Text.get( 38 ) ),
						replaceKeyNames( Text.get( 39 ) ), replaceKeyNames( Text.get( 40 ) ) } ) );
		setSoftKey( screenId, 1, 11 );
		setActiveWidget( screenId );
	}

	private static void showConfirm( int action, String title, String text, int fade, int delay )
	{
		int screenId = createScreen( action );
		screenTitle = null;
		// The message is a single page, so no page title shows.
		setScreenChild( screenId, createPagedText( null, new String[] { text } ) );
		// Left soft key 16 confirms and right soft key 17 declines; each screen id reads them in
		// handleAction.
		setSoftKey( screenId, 0, 16 );
		setSoftKey( screenId, 1, 17 );
		openScreen( screenId, fade, delay );
	}

	private static void showInfo( int unused )
	{
		int screenId;
		setScreenChild( screenId = createScreen( 25 ), createTextBox( infoText ) );
		setSoftKey( screenId, 0, 14 );
		setActiveWidget( screenId );
	}

	private static void showText( int action, String text, int unused )
	{
		int screenId;
		setScreenChild( screenId = createScreen( action ), createTextBox( text ) );
		setSoftKey( screenId, 1, 11 );
		setActiveWidget( screenId );
	}

	private static void setActiveWidget( int widget )
	{
		// Destroying the old root frees its child too, so widget slots are reused.
		if( activeWidget != -1 )
		{
			destroyWidget( activeWidget );
		}
		activeWidget = widget;
	}

	private static void openScreen( int widget, int fade, int delay )
	{
		setActiveWidget( widget );
		// With a fade the screen starts with isTransitioning true for delay ms; soft keys are
		// hidden and screen input ignored until it ends.
		if( fade != 0 )
		{
			transitionTime = delay;
			transitionState = 1;
			return;
		}
		transitionTime = 0;
		transitionState = 0;
	}

	private static void handleAction( int screenId, int action )
	{
		// Screen 2 is the first-run sound question shown after the language choice.
		if( screenId == 2 )
		{
			if( action == 16 )
			{
				effectsEnabled = true;
				musicEnabled = true;
			} else
			{
				effectsEnabled = false;
				musicEnabled = false;
			}
			applySoundSettings( true );
			showMainMenu( 1, 333 );
			return;
		}
		if( screenId == 0 )
		{
			// Language ids are offset by 51 in the list actions.
			setLanguage( action - 51 );
			saveSettings();
			// Runs action 216 at once, asking about sound next.
			scheduleAction( 19, 216, 0 );
			return;
		}
		if( screenId == 1 )
		{
			if( action != 11 )
			{
				setLanguage( action - 51 );
			}
			showOptions( 4 );
			return;
		}
		if( screenId == 3 )
		{
			// Main menu: 0 resumes, 1 starts a career, 7 opens the extras, 4 credits, 2 options, 3
			// help, and 5 or the Back key 11 ask to exit.
			if( action == 0 )
			{
				resumeGame();
				return;
			}
			if( action == 1 )
			{
				// An existing save is overwritten only after confirmation on screen 8.
				if( hasSaveGame )
				{
					showConfirm( 8, null, Text.get( 56 ), 0, 0 );
					return;
				}
				scheduleAction( 19, 217, 1 );
				return;
			}
			if( action == 7 )
			{
				scheduleAction( 19, 301, 1 );
				return;
			}
			if( action == 4 )
			{
				int credits = createScreen( 6 );
				setScreenChild( credits, createPagedText( new String[] { Text.get( 41 ), Text.get( 42 ) },
						new String[] { Text.get( 43 ), Text.get( 44 ) } ) );
				setSoftKey( credits, 1, 11 );
				setActiveWidget( credits );
				return;
			}
			if( action == 2 )
			{
				showOptions( 4 );
				return;
			}
			if( action == 3 )
			{
				showHelp( 5 );
				return;
			}
			if( action == 5 || action == 11 )
			{
				showConfirm( 13, null, Text.get( 57 ), 0, 0 );
				return;
			}
		} else if( screenId == 15 )
		{
			if( action == 0 || action == 11 )
			{
				// In a network game resuming is left to GameNet.onConnected.
				if( netMode > 0 )
				{
					GameNet.onConnected();
					return;
				}
				resumeGame();
				return;
			}
			if( action == 2 )
			{
				showOptions( 17 );
				return;
			}
			if( action == 3 )
			{
				showHelp( 18 );
				return;
			}
			if( action == 6 )
			{
				showConfirm( 16, null, Text.get( 58 ), 1, 0 );
				return;
			}
		} else if( screenId == 13 )
		{
			// Exit confirmed: sounds stop and the MIDlet ends; declining returns to the main menu
			// with Exit selected.
			if( action == 16 )
			{
				stopAllSounds();
				instance.destroyApp( false );
				instance.notifyDestroyed();
				return;
			}
			if( action == 17 )
			{
				showMainMenu( 0, 0 );
				selectListAction( mainMenuList, 5 );
				return;
			}
		} else if( screenId != 4 && screenId != 17 )
		{
			if( screenId == 5 )
			{
				showMainMenu( 0, 0 );
				selectListAction( mainMenuList, 3 );
				return;
			}
			if( screenId == 18 )
			{
				showPauseMenu( 0, 0 );
				selectListAction( pauseMenuList, 3 );
				return;
			}
			if( screenId == 7 )
			{
				// 14 is the selector's confirm, which fixes the chosen match and starts it; any
				// other action goes back to the main menu.
				if( action == 14 )
				{
					currentTournament = tournamentIndex;
					currentMatch = matchIndex;
					scheduleAction( 19, 207, 1 );
					return;
				}
				scheduleAction( 19, 203, 1 );
				return;
			}
			if( screenId == 14 )
			{
				// Confirming a character saves the career at once, storing the choice.
				if( action == 14 )
				{
					saveGame();
					scheduleAction( 19, 210, 1 );
					return;
				}
				scheduleAction( 19, 203, 1 );
				return;
			}
			if( screenId == 6 )
			{
				showMainMenu( 0, 0 );
				selectListAction( mainMenuList, 4 );
				return;
			}
			if( screenId == 8 )
			{
				if( action == 16 )
				{
					resetProgress();
					scheduleAction( 19, 217, 1 );
					return;
				}
				showMainMenu( 0, 0 );
				selectListAction( mainMenuList, 1 );
				return;
			}
			// The stats gain screen (9) and the new tournament screen (10) both move on to
			// continueCareer.
			if( screenId == 9 )
			{
				scheduleAction( 19, 214, 1 );
				return;
			}
			if( screenId == 10 )
			{
				scheduleAction( 19, 214, 1 );
				return;
			}
			// Ending: screen 11 leads to the closing text on screen 12, whose confirm frees image
			// 4 and returns to the menu.
			if( screenId == 11 )
			{
				int ending;
				setPlainBackground( ending = createScreen( 12 ), 4 );
				screenTitle = Text.get( 48 );
				setScreenChild( ending, createPagedText( null, new String[] { Text.get( 49 ) } ) );
				setSoftKey( ending, 0, 14 );
				setActiveWidget( ending );
				return;
			}
			if( screenId == 12 )
			{
				unloadImage( 4 );
				showMainMenu( 0, 0 );
				selectListAction( mainMenuList, 1 );
				return;
			}
			if( screenId == 16 )
			{
				// Quitting confirmed: the tutorial goes straight to the menus, other matches end
				// through quitMatch, and outside a match only the main menu reopens.
				if( action == 16 )
				{
					if( netMode == 1 )
					{
						GameNet.disconnect();
					}
					stage = 0;
					if( matchPhase != 0 )
					{
						if( matchType == 1 )
						{
							matchPhase = 0;
							scheduleAction( 19, 215, 1 );
							return;
						}
						quitMatch();
						return;
					}
					scheduleAction( 19, 203, 1 );
					return;
				}
				showPauseMenu( 0, 0 );
				selectListAction( pauseMenuList, 6 );
				return;
			}
			if( screenId == 25 )
			{
				scheduleAction( 19, 301, 1 );
				return;
			}
			// Network waiting screens: Back cancels hosting, joining or searching through GameNet.
			if( screenId == 21 )
			{
				if( action == 11 )
				{
					GameNet.stopServer();
					return;
				}
			} else if( screenId == 22 )
			{
				if( action == 11 )
				{
					GameNet.cancelJoin();
					return;
				}
			} else if( screenId == 23 )
			{
				if( action == 11 )
				{
					GameNet.cancelSearch();
					return;
				}
			} else if( screenId != 24 )
			{
				if( screenId == 20 )
				{
					if( action == 11 )
					{
						showMainMenu( 0, 0 );
						selectListAction( mainMenuList, 7 );
						return;
					}
					if( action == 302 )
					{
						scheduleAction( 19, 308, 1 );
						return;
					}
					if( action == 303 )
					{
						scheduleAction( 19, 309, 1 );
						return;
					}
				} else if( screenId == 26 )
				{
					// Back is ignored on screen 26.
					if( action == 11 )
					{
						return;
					}
				} else if( screenId == 27 )
				{
					if( action == 11 )
					{
						showConfirm( 28, null, Text.get( 59 ), 1, 333 );
						return;
					}
				} else
				{
					if( screenId == 28 )
					{
						// Confirming the lost connection calls GameNet.onConnectionLost; declining
						// shows the message again.
						if( action == 16 )
						{
							GameNet.onConnectionLost();
							return;
						}
						showText( 27, Text.get( 60 ), 0 );
						return;
					}
					if( screenId == 19 )
					{
						handleGlobalAction( action );
					}
				}
			}
		} else
		{
			// Options screens 4 and 17. Sound toggles stop everything and reapply the settings
			// before the feedback effect is queued.
			if( action == 41 )
			{
				effectsEnabled = !effectsEnabled;
				applySoundSettings( true );
				updateOptions();
				playEffect( 60 );
				return;
			}
			if( action == 42 )
			{
				musicEnabled = !musicEnabled;
				applySoundSettings( true );
				playEffect( 60 );
				updateOptions();
				return;
			}
			if( action == 44 )
			{
				vibraEnabled = !vibraEnabled;
				updateOptions();
				vibrate( 100 );
				return;
			}
			if( action == 45 )
			{
				// Language cycles through all five.
				setLanguage( (language + 1) % languageNames.length );
				updateOptions();
				return;
			}
			if( action == 11 )
			{
				// Settings are saved only on leaving the options screen.
				saveSettings();
				if( screenId == 4 )
				{
					showMainMenu( 0, 0 );
					selectListAction( mainMenuList, 2 );
					return;
				}
				showPauseMenu( 0, 0 );
				selectListAction( pauseMenuList, 2 );
				return;
			}
		}
	}

	// actions scheduled on screen 19
	private static void handleGlobalAction( int action )
	{
		if( action == 216 )
		{
			showConfirm( 2, null, Text.get( 61 ), 1, 333 );
			return;
		}
		if( action == 203 )
		{
			showMainMenu( 1, 333 );
			return;
		}
		if( action == 218 )
		{
			showPauseMenu( 1, 333 );
			return;
		}
		if( action == 207 )
		{
			// Start a match. Menu resources and character sprites go first to make room; court
			// must be set before queueGameResources, which reads it.
			stage = 3;
			unloadMenuResources();
			unloadCharacterSprites();
			System.gc();
			if( netMode == 0 )
			{
				matchType = matchTypes[currentTournament][currentMatch];
				court = matchCourts[currentTournament][currentMatch];
				setIndex = 0;
				setWinners = new boolean[3];
				score = new int[2];
				// Tutorial: one team driven by the local player and no opponent.
				if( matchType == 1 )
				{
					matchPhase = 0;
					resetBall();
					Unit player = new Unit();
					player.initTeam( playerCharacter );
					players = new Unit[] { player, null };
					Unit controller = new Unit();
					controller.setController( 1, player );
					controllers = new Unit[] { controller, null };
				} else
				{
					matchPhase = 0;
					resetBall();
					// Normal match: the player's team against the tournament's opponent, with the
					// computer as control 0.
					int opponent = opponentFor( currentTournament, currentMatch );
					Unit player = new Unit();
					player.initTeam( playerCharacter );
					Unit rival = new Unit();
					rival.initTeam( opponent );
					players = new Unit[] { player, rival };
					turnIndex = 0;
					touchCounts = new int[2];
					Unit human = new Unit();
					human.setController( 1, player );
					Unit computer = new Unit();
					computer.setController( 0, rival );
					controllers = new Unit[] { human, computer };
					players[0].setSide( 0 );
					players[1].setSide( 1 );
				}
			} else
			{
				matchType = 0;
				court = 0;
				setIndex = 0;
				setWinners = new boolean[3];
				score = new int[2];
				// Network match: the host builds team 14 against 16 and the guest 16 against 14,
				// so the local team is always side 0.
				if( GameNet.isHost )
				{
					playerCharacter = 0;
					startNetMatch( 14, 16 );
				} else
				{
					playerCharacter = 1;
					startNetMatch( 16, 14 );
				}
			}
			// Task 8 sets up the start of the match and task 4 opens the match widget, both after
			// all game resources.
			queueGameResources();
			queueLoad( 8 );
			queueLoad( 4 );
			startLoading( 1, 0 );
			return;
		}
		if( action == 208 )
		{
			showMatchSelect();
			return;
		}
		if( action == 210 )
		{
			// Back to local play and the match list, with the first open unwon match selected.
			netMode = 0;
			resetPhase();
			paused = false;
			selectNextMatch();
			showMatchSelect();
			return;
		}
		if( action == 211 )
		{
			// Resume after a pause: game resources reload, task 9 restores the camera and any
			// message, and task 4 reopens the match.
			unloadMenuResources();
			System.gc();
			queueGameResources();
			queueLoad( 9 );
			queueLoad( 4 );
			startLoading( 1, 0 );
			return;
		}
		if( action == 213 )
		{
			// Pause: game resources are swapped for menu ones and task 6 shows the pause menu.
			unloadGameResources();
			System.gc();
			queueMenuResources();
			queueLoad( 6 );
			startLoading( 1, 0 );
			return;
		}
		if( action == 215 )
		{
			// Match dropped: back to the main menu with the player's portrait loaded.
			unloadGameResources();
			unloadCharacterSprites();
			System.gc();
			queueMenuResources();
			portraitSprite = Unit.loadTeamSprite( playerCharacter );
			queueLoad( 5 );
			startLoading( 1, 0 );
			return;
		}
		if( action == 212 )
		{
			// Match finished: task 7 shows a newly opened tournament or goes on with
			// continueCareer.
			unloadGameResources();
			unloadCharacterSprites();
			System.gc();
			queueMenuResources();
			portraitSprite = Unit.loadTeamSprite( playerCharacter );
			queueLoad( 7 );
			startLoading( 1, 0 );
			return;
		}
		if( action == 214 )
		{
			continueCareer();
			return;
		}
		if( action == 217 )
		{
			// Character selection. The name box fits the widest of the 17 names beside an icon,
			// capped at 122 pixels.
			stage = 1;
			int screenId = createScreen( 14 );
			int selector = createWidget( 5 );
			widgetActions[selector] = 14;
			characterOffset = 0;
			characterStep = 0;
			int font = ensureFont( 57 );
			int iconWidth = tileWidth( ensureTile( 30 ) );
			int widest = 0;
			for( int i = 17; --i >= 0; )
			{
				widest = max( widest, textWidth( font, characterName( i ) ) );
			}
			characterBoxWidth = min( widest + 8 + iconWidth, 122 );
			setScreenChild( screenId, selector );
			setSoftKey( screenId, 1, 11 );
			setActiveWidget( screenId );
			return;
		}
		if( action == 219 )
		{
			int screenId = createScreen( 0 );
			int list = createList( 0 );
			int[] actions = new int[languageNames.length];
			for( int i = 0; i < actions.length; i++ )
			{
				// List actions 51 to 55 stand for the five languages.
				actions[i] = 51 + i;
			}
			setListItems( list, languageNames, actions );
			selectListIndex( list, language );
			setScreenChild( screenId, list );
			openScreen( screenId, 1, 333 );
			return;
		}
		if( action == 301 )
		{
			String[] items = { Text.get( 50 ), Text.get( 51 ) };
			int screenId = createScreen( 20 );
			int list;
			setListItems( list = createList( 20 ), items, extraMenuActions );
			selectListIndex( list, 0 );
			setScreenChild( screenId, list );
			setSoftKey( screenId, 1, 11 );
			setActiveWidget( screenId );
			return;
		}
		if( action == 304 )
		{
			showInfo( 1 );
			return;
		}
		if( action == 306 )
		{
			showText( 26, Text.get( 60 ), 0 );
			return;
		}
		if( action == 307 )
		{
			int screenId;
			setScreenChild( screenId = createScreen( 24 ), createTextBox( Text.get( 55 ) ) );
			setActiveWidget( screenId );
			// Each network screen is shown before its GameNet call starts the connection step.
			GameNet.connect();
			return;
		}
		if( action == 308 )
		{
			int screenId;
			setScreenChild( screenId = createScreen( 21 ), createTextBox( Text.get( 52 ) ) );
			setSoftKey( screenId, 1, 11 );
			setActiveWidget( screenId );
			GameNet.host();
			return;
		}
		if( action == 309 )
		{
			int screenId;
			setScreenChild( screenId = createScreen( 22 ), createTextBox( Text.get( 53 ) ) );
			setSoftKey( screenId, 1, 11 );
			setActiveWidget( screenId );
			GameNet.join();
			return;
		}
		if( action == 310 )
		{
			int screenId;
			setScreenChild( screenId = createScreen( 23 ), createTextBox( Text.get( 54 ) ) );
			setSoftKey( screenId, 1, 11 );
			setActiveWidget( screenId );
			GameNet.search();
			return;
		}
		if( action == 311 )
		{
			// Disconnect and report it on the info screen, whose confirm leads back to the extras
			// menu.
			GameNet.disconnect();
			infoText = Text.get( 62 );
			showInfo( 0 );
			return;
		}
		if( action == 313 )
		{
			int screenId;
			setScreenChild( screenId = createScreen( 24 ), createTextBox( Text.get( 52 ) ) );
			setActiveWidget( screenId );
		}
	}

	/*
		widgets: 1 match, 2 list, 3 screen, 4 text, 5 character select, 6 match select, 7 stats, 8 loading
	*/

	public static final int createWidget( int type )
	{
		// Scans from the highest slot down; with all eight in use the loop ends at -1, which is
		// returned.
		int widget = widgetTypes.length;
		while( --widget >= 0 )
		{
			if( widgetTypes[widget] == 0 )
			{
				widgetTypes[widget] = type;
				widgetActions[widget] = -1;
				break;
			}
		}
		return widget;
	}

	private static void destroyWidget( int widget )
	{
		// A screen frees its child first.
		if( widgetTypes[widget] == 3 )
		{
			if( screenChildren[widget] != -1 )
			{
				destroyWidget( screenChildren[widget] );
				screenChildren[widget] = -1;
			}
		}
		widgetTypes[widget] = 0;
	}

	private static void drawWidget( int widget, Graphics g )
	{
		switch( widgetTypes[widget] )
		{
		case 1:
		{
			// The projected far point gives the horizon: its x follows the camera and its y is
			// where the grass row ends.
			project( 0, 0, 1048576, projected );
			int centerX = projected[0];
			int horizon = projected[1];
			int grass = ensureTile( 19 );
			int y = horizon - tileHeight( grass );
			int grassWidth = tileWidth( grass );
			int count = 0;
			// Starts one tile left so the row always covers x 0 to 128 whatever the camera x; a
			// centre of 70 with 16-pixel tiles starts at -10 and alternates tiles from index 4.
			int x = -(grassWidth - centerX % grassWidth);
			int first = centerX / grassWidth;
			while( x < 128 )
			{
				drawTile( grass, g, (first + count) % 2, x, y );
				x += grassWidth;
				count++;
			}
			// The far and back images and the sky are drawn only when the grass does not reach the
			// top of the screen.
			if( y > 0 )
			{
				int far = ensureImage( courtFarImages[court] );
				y -= imageHeight( far );
				int w;
				for( int fx = -((w = imageWidth( far )) - centerX % w); fx < 128; fx += w )
				{
					drawImage( far, g, fx, y, Graphics.TOP | Graphics.LEFT );
				}
			}
			int crowd;
			int crowdWidth = tileWidth( crowd = ensureTile( 29 ) );
			int crowdHeight = tileHeight( crowd );
			// Each team's crowd tile sits 70 pixels either side of the centre, at a per-court
			// height.
			int crowdY = y + (new int[] { 49, 49, 59, 59 })[court] - crowdHeight;
			drawTile( crowd, g, players[0].getTeamId(), centerX - 70 - crowdWidth / 2, crowdY );
			if( players[1] != null )
			{
				drawTile( crowd, g, players[1].getTeamId(), centerX + 70 - crowdWidth / 2, crowdY );
			}
			if( y > 0 )
			{
				int back = ensureImage( courtBackImages[court] );
				int backY = y - imageHeight( back );
				int w;
				for( int bx = -((w = imageWidth( back )) - centerX % w); bx < 128; bx += w )
				{
					drawImage( back, g, bx, backY, Graphics.TOP | Graphics.LEFT );
				}
				fillRectColor( g, 0, 0, 128, backY, courtSkyColors[court] );
			}
			int board;
			int boardX = centerX - imageWidth( board = ensureImage( 16 ) ) / 2;
			drawImage( board, g, boardX, 0, Graphics.TOP | Graphics.LEFT );
			int digits;
			// Two digits per side, tens then units, so scores wrap after 99.
			drawTile( digits = ensureTile( 24 ), g, score[0] / 10 % 10, boardX + scoreDigitX[0], 8 );
			drawTile( digits, g, score[0] % 10, boardX + scoreDigitX[1], 8 );
			drawTile( digits, g, score[1] / 10 % 10, boardX + scoreDigitX[2], 8 );
			drawTile( digits, g, score[1] % 10, boardX + scoreDigitX[3], 8 );
			boardX += 9;
			g.setColor( 16773632 );
			// One marker per finished set: filled when side 0 won it, outlined otherwise.
			for( int set = 0; set < setIndex; set++ )
			{
				if( setWinners[set] )
				{
					g.fillRect( boardX, 30, 17, 3 );
				} else
				{
					g.drawRect( boardX, 30, 16, 2 );
				}
				boardX += 20;
			}
			int groundX = projected[0];
			int groundY = projected[1];
			int ground;
			int w;
			for( int gx = -((w = imageWidth( ground = ensureImage( courtGroundImages[court] ) )) - groundX % w); gx < 128; gx += w )
			{
				drawImage( ground, g, gx, groundY, Graphics.TOP | Graphics.LEFT );
			}
			int courtTop = groundY + imageHeight( ground );
			fillRectColor( g, 0, courtTop, 128, 160 - courtTop, courtGroundColors[court] );
			// Stripes at depth -12 and +12 units frame the court area.
			project( 0, 0, -786432, projected );
			fillRectColor( g, 0, projected[1], 128, 4, 4478344 );
			project( 0, 0, 786432, projected );
			fillRectColor( g, 0, projected[1], 128, 2, 4478344 );
			g.setColor( 16777215 );
			// The court outline is 16 by 16 units around the origin, with lines along z at x = 0
			// and x = plus or minus 4, and a line along x at z = 0.
			drawLine3D( g, -524288, 0, -524288, -524288, 0, 524288 );
			drawLineTo3D( g, 524288, 0, 524288 );
			drawLineTo3D( g, 524288, 0, -524288 );
			drawLineTo3D( g, -524288, 0, -524288 );
			drawLine3D( g, -524288, 0, 0, 524288, 0, 0 );
			drawLine3D( g, -262144, 0, -524288, -262144, 0, 524288 );
			drawLine3D( g, 262144, 0, -524288, 262144, 0, 524288 );
			drawLine3D( g, 0, 0, -524288, 0, 0, 524288 );
			// The first member of each team is drawn before the net and ball.
			if( players[0] != null )
			{
				players[0].players[0].draw( g );
			}
			if( players[1] != null )
			{
				players[1].players[0].draw( g );
			}
			// Which side is drawn before the net flips with the sign of the camera x.
			if( camera[0] > 0 )
			{
				drawPlayer( g, 0 );
				drawNet( g );
				drawPlayer( g, 1 );
			} else
			{
				drawPlayer( g, 1 );
				drawNet( g );
				drawPlayer( g, 0 );
			}
			if( messageTicks > 0 )
			{
				int arrow = ensureTile( 25 );
				int border = frameColors[1].length;
				int arrowY;
				// The box sits above the arrow tile, or higher when the text is tall, and stays at
				// least 5 pixels above the bottom.
				int boxY = min( (arrowY = 160 - tileHeight( arrow )) - textAreaHeight / 2, 160 - textAreaHeight - 3 - 2 );
				drawFrameBox( g, 3 - border, boxY - border, 122 + (border << 1), textAreaHeight + (border << 1), 1 );
				g.setColor( 0 );
				drawTextArea( g, 5, boxY );
				// The arrow alternates tiles each tick; the skip hint blinks in four-tick periods
				// and only for skippable messages.
				drawTile( arrow, g, messageTicks % 2, 128 - tileWidth( arrow ) - 3, arrowY );
				if( messageTicks / 4 % 2 != 0 && messageSkippable )
				{
					drawSoftKey( g, 14, 4 );
				}
			}
			return;
		}
		case 2:
		{
			int rows = visibleRows( widget );
			// Scroll is wrapped into the item range in 16.16.
			int scroll = wrapIndex( listScroll, 0, listActions.length << 16 );
			int top = listTop;
			String[] items = listItems;
			int font;
			int lineHeight = fontLineHeight( font = ensureFont( 57 ) );
			// Three rows at most; the 22 extra pixels hold the arrows and padding, with the box's
			// bottom at 146.
			int boxHeight = rows * lineHeight + 16 + 6;
			int y = 146 - boxHeight;
			drawFrameBox( g, 3, y, 122, boxHeight, 0 );
			// Two small triangles, three lines each, mark the top and bottom of the list.
			for( int i = 3; --i >= 0; )
			{
				drawLineColor( g, 64 - i, y + 4 + i, 64 + i, y + 4 + i, 16089376 );
				drawLineColor( g, 64 - i, y + boxHeight - 4 - i, 64 + i, y + boxHeight - 4 - i, 16089376 );
			}
			y += 11;
			// current and next are the items on either side of the scroll position.
			int current = (scroll >> 16) % items.length;
			int next = (scroll + 65536 >> 16) % items.length;
			for( int row = top; row < top + rows; row++ )
			{
				int item;
				if( (item = wrapIndex( row, 0, items.length )) == current )
				{
					// The highlight slides between them by the fraction: at 1.25 rows, item 1
					// blends a quarter of the way to the fill colour and item 2 three quarters.
					g.setColor( blendColor( 16089376, frameColors[0][0], scroll % 65536 ) );
					g.fillRect( 9, y, 110, lineHeight );
				}
				if( item == next )
				{
					g.setColor( blendColor( 16089376, frameColors[0][0], 65536 - scroll % 65536 ) );
					g.fillRect( 9, y, 110, lineHeight );
				}
				g.setColor( 16777215 );
				drawText( font, g, items[item], 64, y, Graphics.TOP | Graphics.HCENTER );
				y += lineHeight;
			}
			if( !isTransitioning() )
			{
				// The left soft-key icon appears once the fade is over.
				drawSoftKey( g, 15, 4 );
			}
			return;
		}
		case 3:
		{
			// Background 3 is anchored to the bottom, any other to the top.
			if( backgroundImage == 3 )
			{
				drawImage( ensureImage( backgroundImage ), g, 0, 160, Graphics.BOTTOM | Graphics.LEFT );
			} else
			{
				drawImage( ensureImage( backgroundImage ), g, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
			if( showLogo )
			{
				// The logo sits above the space of a three-row list.
				int logoY = 146 - (3 * fontLineHeight( ensureFont( 57 ) ) + 8) - 3;
				drawImage( ensureImage( 1 ), g, 64, logoY, Graphics.BOTTOM | Graphics.HCENTER );
			}
			if( screenTitle != null )
			{
				drawTitle( g, screenTitle );
			}
			if( screenChildren[widget] != -1 )
			{
				drawWidget( screenChildren[widget], g );
			}
			if( !isTransitioning() )
			{
				// A blinking soft key shows only in odd four-tick periods.
				if( softKeys[widget][0] != -1 && (!softKeyBlink[widget][0] || screenTicks / 4 % 2 != 0) )
				{
					drawSoftKey( g, softKeys[widget][0], 4 );
				}
				if( softKeys[widget][1] != -1 && (!softKeyBlink[widget][1] || screenTicks / 4 % 2 != 0) )
				{
					drawSoftKey( g, softKeys[widget][1], 8 );
				}
			}
			return;
		}
		case 4:
		{
			int border = frameColors[0].length;
			// The box grows with the text plus the border on both sides, up to 126 pixels, centred
			// in the band from 20 to 146.
			int boxHeight = min( textAreaHeight + (border << 1) + 4, 126 );
			int boxY = 20 + (126 - boxHeight) / 2;
			drawFrameBox( g, 3, boxY, 122, boxHeight, 0 );
			// Multi-page text shows a title bar with the page number and arrows.
			if( pageTitles != null && pageTexts.length > 1 )
			{
				String title = new StringBuffer().append( pageTitles[pageIndex] ).append( " " ).append( pageIndex + 1 ).append( "/" )
						.append( pageTitles.length ).toString();
				int font = ensureFont( 56 );
				int titleBorder;
				int titleHeight = max( (titleBorder = frameColors[0].length) + fontLineHeight( font ), 2 * frameCornerSizes[0] );
				drawFrameBox( g, 3, 0, 122, titleHeight, 0 );
				int arrowWidth = charWidth( font, '<' );
				int innerWidth = 122 - (titleBorder << 1) - 4;
				int left = (128 - innerWidth) / 2;
				int textY = (titleHeight - fontLineHeight( font )) / 2;
				drawChar( font, g, '<', left, textY, Graphics.TOP | Graphics.LEFT );
				drawChar( font, g, '>', left + innerWidth - arrowWidth, textY, Graphics.TOP | Graphics.LEFT );
				drawScrollingText( g, font, title, textY, innerWidth - (arrowWidth << 1), elapsed );
			}
			// Text colour fades from the box fill colour to the light text colour over the first
			// 12 ticks.
			g.setColor( blendColor( frameColors[0][0], 14545407, clamp( (textTicks << 16) / 12, 0, 65536 ) ) );
			// drawTextArea reads textOffset, so it is set from the animated scroll just before
			// drawing.
			textOffset = textScroll;
			drawTextArea( g, 5 + border, boxY + 2 + border );
			if( textScrollable )
			{
				int height = textAreaHeight;
				int from = textScrollTarget;
				int to = textScrollTarget + textAreaHeightFixed();
				int total = textHeightFixed();
				int barY = boxY + 2;
				int barX = 119 - border;
				g.setColor( 16089376 );
				g.fillRoundRect( barX, barY, 4, height, 4, 4 );
				g.setColor( 16777215 );
				g.fillRoundRect( barX, barY + from * height / total, 4, (to - from) * height / total, 4, 4 );
			}
			if( pageTexts.length > 1 )
			{
				// On multi-page text the left soft key turns to the next page.
				drawSoftKey( g, 14, 4 );
			}
			return;
		}
		case 5:
			drawCharacterSelect( widget, g );
			return;
		case 6:
			drawMatchSelect( widget, g );
			return;
		case 7:
			drawStatsPanel( g, 0 );
			drawStatsPanel( g, 1 );
			return;
		case 8:
			LoadingScreen.draw( widget, g );
			break;
		default:
			break;
		}
	}

	private static void widgetKeyPressed( int widget, int key )
	{
		switch( widgetTypes[widget] )
		{
		case 1:
		{
			// Mask 1024 first tries to skip the message; if that takes the key, the controllers
			// never see it.
			if( GameScreen.gameActionMask( key ) == 1024 && skipMessage( 0 ) )
			{
				return;
			}
			if( matchType == 1 )
			{
				if( controllers[0] != null )
					controllers[0].keyPressed( key );
				if( controllers[1] != null )
					controllers[1].keyPressed( key );
			} else
			{
				controllers[0].keyPressed( key );
				controllers[1].keyPressed( key );
			}
			return;
		}
		case 2:
		{
			int action;
			if( (action = GameScreen.gameActionMask( key )) == 1024 )
			{
				// Selection waits until the scroll animation has settled.
				if( listScrollDirection() == 0 )
				{
					listCommand( widget, 0 );
				}
			} else if( action == 64 )
			{
				// 64 selects the previous item and 128 the next; the index is left unbounded and
				// wrapped where read.
				playEffect( 59 );
				listSelection--;
			} else if( action == 128 )
			{
				playEffect( 59 );
				listSelection++;
			}
			return;
		}
		case 3:
		{
			if( !isTransitioning() )
			{
				if( GameScreen.gameActionMask( key ) == 1024 )
				{
					// Mask 1024 on a screen confirms through the left soft key path unless the
					// child is a list, which takes the key itself; types 4 and up are text,
					// selectors, stats and loading.
					if( screenChildren[widget] == -1 )
					{
						screenCommand( widget, 0 );
						return;
					}
					if( widgetTypes[screenChildren[widget]] >= 4 )
					{
						screenCommand( widget, 0 );
						return;
					}
				}
				if( screenChildren[widget] != -1 )
				{
					widgetKeyPressed( screenChildren[widget], key );
				}
			}
			return;
		}
		case 4:
		{
			int action = GameScreen.gameActionMask( key );
			// 256 and 512 flip pages, wrapping at both ends.
			if( pageTitles != null && pageTitles.length > 1 )
			{
				if( action == 256 )
				{
					showPage( widget, wrapIndex( pageIndex - 1, 0, pageTexts.length ) );
					return;
				}
				if( action == 512 )
				{
					showPage( widget, wrapIndex( pageIndex + 1, 0, pageTexts.length ) );
				}
			}
			return;
		}
		case 5:
		{
			// Keys are ignored while a scroll step is running.
			if( characterScrollDirection() == 0 )
			{
				int action;
				if( (action = GameScreen.gameActionMask( key )) == 64 )
				{
					playEffect( 59 );
					scrollCharacters( -1 );
					return;
				}
				if( action == 128 )
				{
					playEffect( 59 );
					scrollCharacters( 1 );
				}
			}
			break;
		}
		case 6:
		{
			if( matchScrollDirection() == 0 )
			{
				int action;
				if( (action = GameScreen.gameActionMask( key )) == 64 )
				{
					playEffect( 59 );
					scrollMatches( -1 );
					return;
				}
				if( action == 128 )
				{
					playEffect( 59 );
					scrollMatches( 1 );
					return;
				}
				// 256 and 512 change tournament, while 64 and 128 scroll its matches.
				if( action == 256 )
				{
					playEffect( 59 );
					changeTournament( -1 );
					return;
				}
				if( action == 512 )
				{
					playEffect( 59 );
					changeTournament( 1 );
				}
			}
			return;
		}
		default:
			break;
		}
	}

	private static boolean widgetCommand( int widget, int command )
	{
		switch( widgetTypes[widget] )
		{
		case 1:
			// A soft key first skips a message; otherwise any soft key pauses the match.
			if( skipMessage( command ) )
			{
				return true;
			}
			pauseGame( false );
			return true;
		case 2:
			return listCommand( widget, command );
		case 3:
			return screenCommand( widget, command );
		case 4:
			if( command == 0 && pageTitles != null && pageTitles.length > 1 )
			{
				// The left soft key turns to the next page, wrapping.
				showPage( widget, wrapIndex( pageIndex + 1, 0, pageTexts.length ) );
				return true;
			}
			return false;
		case 5:
			if( characterScrollDirection() == 0 && command == 0 )
			{
				// Confirming stores the character and reports action 14 to screen 14.
				playerCharacter = characterIndex;
				fireAction( widget, 14 );
				return true;
			}
			return false;
		case 6:
			// A locked match cannot be confirmed.
			if( matchScrollDirection() == 0 && command == 0 && isMatchUnlocked( tournamentIndex, matchIndex ) )
			{
				playEffect( 60 );
				fireAction( widget, 14 );
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private static void updateWidget( int widget )
	{
		switch( widgetTypes[widget] )
		{
		case 1:
			// The match runs only while unpaused, after any fade, and in network play only when
			// the last frame exchange was in sync.
			if( !paused && !isTransitioning() )
			{
				boolean active = true;
				if( netMode == 1 )
				{
					active = FrameExchange.inSync;
				}
				if( active )
				{
					// The message countdown runs before the phase logic, so a finished message can
					// change the phase in the same tick.
					if( messageTicks > 0 && --messageTicks == 0 )
					{
						onMessageDone();
					}
					if( matchType == 1 )
					{
						Unit player = players[0];
						int frontX = player.players[1].pos[0];
						int backX = player.players[0].pos[0];
						Unit controller = controllers[0];
						// Tutorial phases: 2 and 3 move the second member (players[1]) to the
						// 2-unit then the 6-unit marker, 4 and 5 the first member, 6 and 7 are
						// rally practice, 8 to 11 the serve. A position must equal the marker
						// exactly to advance.
						switch( matchPhase )
						{
						case 2:
							controller.think();
							if( frontX == markerPosition( player.side, 0 ) )
							{
								matchPhase = 3;
							}
							break;
						case 3:
							controller.think();
							if( frontX == markerPosition( player.side, 1 ) )
							{
								tutorialStep( 2 );
							}
							break;
						case 4:
							controller.think();
							if( backX == markerPosition( player.side, 0 ) )
							{
								matchPhase = 5;
							}
							break;
						case 5:
							controller.think();
							if( backX == markerPosition( player.side, 1 ) )
							{
								tutorialStep( 4 );
							}
							break;
						case 6:
						case 7:
							controller.think();
							updateBall();
							break;
						case 8:
							controller.serveTick();
							break;
						case 9:
							controller.tossTick();
							updateBall();
							break;
						case 10:
						case 11:
							updateBall();
							break;
						default:
							break;
						}
						// Members move only from phase 2 on.
						if( matchPhase > 1 )
						{
							player.updatePlayers();
						}
					} else
					{
						// Normal match phases: 2 serve set-up, 3 toss, 4 serve swing, 5 rally with
						// both controllers thinking, 9 ball down; 1, 6, 7 and 8 wait on a message.
						if( matchPhase == 5 )
						{
							controllers[0].think();
							controllers[1].think();
							updateBall();
						} else if( matchPhase == 2 )
						{
							controllers[server].serveTick();
						} else if( matchPhase == 3 )
						{
							controllers[server].tossTick();
							updateBall();
						} else if( matchPhase == 4 )
						{
							updateBall();
						} else if( matchPhase == 9 && ++phaseTicks == 12 )
						{
							if( awardPoint( ballSide() ) )
							{
								endSet();
							} else
							{
								matchPhase = 6;
								showMessage( controllers[ballSide()].control == 1 ? Text.get( 76 ) : Text.get( 77 ), server == 1 ? 0 : 1 );
							}
						}
						players[0].updatePlayers();
						players[1].updatePlayers();
						// The camera follows the ball across the net each tick.
						setCamera( ball[0], 294912, -2097152 );
						return;
					}
				}
			}
			return;
		case 2:
		{
			if( listScrollDirection() != 0 )
			{
				if( listScrollDirection() == 1 )
				{
					// Moves 10878 per tick, so a one-row step takes 7 ticks: after six it is 268
					// short, and the seventh passes the target by less than 10878 and snaps to it.
					if( inRange( listScroll += 10878, listSelection << 16, (listSelection << 16) + 10878 ) )
					{
						listScroll = listSelection << 16;
					}
					// listTop follows so that, with three rows, the selection stays on the middle
					// row: scroll may not pass top + 1 or fall below it.
					while( listScroll > (listTop + visibleRows( widget ) - 1 - 1) << 16 )
					{
						listTop++;
					}
				} else if( listScrollDirection() == -1 )
				{
					if( inRange( listScroll -= 10878, (listSelection << 16) - 10878, listSelection << 16 ) )
					{
						listScroll = listSelection << 16;
					}
					while( listScroll >> 16 < listTop + 1 )
					{
						listTop--;
					}
				}
			}
			return;
		}
		case 3:
		{
			screenTicks++;
			if( screenChildren[widget] != -1 )
			{
				updateWidget( screenChildren[widget] );
			}
			return;
		}
		case 4:
			textTicks++;
			if( textScrollable && textScroll == textScrollTarget )
			{
				int maxScroll = textHeightFixed() - textAreaHeightFixed();
				// Holding exactly one of the keys 64 or 128 scrolls one line per completed step,
				// kept between 0 and the text height minus the box height.
				if( GameScreen.pressedKeys == 64 )
				{
					textScrollTarget = clamp( textScrollTarget - 65536, 0, maxScroll );
				} else if( GameScreen.pressedKeys == 128 )
				{
					textScrollTarget = clamp( textScrollTarget + 65536, 0, maxScroll );
				}
			}
			if( textScroll < textScrollTarget )
			{
				// Scroll moves a quarter line per tick, four ticks per line.
				textScroll = min( textScroll + 16384, textScrollTarget );
				return;
			}
			if( textScroll > textScrollTarget )
			{
				textScroll = max( textScroll - 16384, textScrollTarget );
			}
			return;
		case 5:
			if( characterScrollDirection() != 0 )
			{
				boolean done = false;
				if( characterScrollDirection() == 1 )
				{
					// The same 7-tick step as the list; on arrival the index moves by the sign of
					// the step, wrapping over 17 characters.
					done = inRange( characterOffset += 10878, characterStep, characterStep + 10878 );
				} else if( characterScrollDirection() == -1 )
				{
					done = inRange( characterOffset -= 10878, characterStep - 10878, characterStep );
				}
				if( done )
				{
					characterOffset = 0;
					characterIndex = wrapIndex( characterIndex + (characterStep >> 16), 0, 17 );
					characterStep = 0;
				}
			}
			return;
		case 6:
			if( matchScrollDirection() != 0 )
			{
				boolean done = false;
				if( matchScrollDirection() == 1 )
				{
					done = inRange( matchOffset += 10878, matchStep, matchStep + 10878 );
				} else if( matchScrollDirection() == -1 )
				{
					done = inRange( matchOffset -= 10878, matchStep - 10878, matchStep );
				}
				if( done )
				{
					matchOffset = 0;
					// The match index wraps over the tournament's match count.
					matchIndex = wrapIndex( matchIndex + (matchStep >> 16), 0, matchTypes[tournamentIndex].length );
					matchStep = 0;
				}
			}
			return;
		case 7:
			// Counts milliseconds for the before-and-after alternation.
			statsTimer += 83;
			return;
		case 8:
			if( !isTransitioning() )
			{
				// Waits until loadTimer reaches 2000 ms, then runs one task per tick so the
				// loading widget can redraw between tasks.
				if( loadTimer < 2000 )
				{
					loadTimer += 83;
					return;
				}
				if( loadHead != loadTail )
				{
					runLoadTask( loadQueue[loadHead] );
					loadedCount++;
					loadHead = (loadHead + 1) % loadQueue.length;
				}
			}
			break;
		default:
			break;
		}
	}

	private static void runLoadTask( int task )
	{
		// Task 0 is a no-op. Otherwise the high 16 bits pick the kind (1 image, 2 sound, 3 sprite,
		// 4 animation, 5 font, 6 tile set, 7 special step) and the low 16 bits the resource or
		// step; plain small codes have zero high bits, pass every kind test and are matched below.
		if( task == 0 )
		{
			return;
		}
		if( (task & ~0xffff) == 65536 )
		{
			ensureImage( task & 0xffff );
		} else if( (task & ~0xffff) == 131072 )
		{
			ensureSound( task & 0xffff );
		} else if( (task & ~0xffff) == 196608 )
		{
			ensureSprite( task & 0xffff );
		} else if( (task & ~0xffff) == 262144 )
		{
			ensureAnimation( task & 0xffff );
		} else if( (task & ~0xffff) == 327680 )
		{
			ensureFont( task & 0xffff );
		} else if( (task & ~0xffff) == 458752 )
		{
			switch( task & 0xffff )
			{
			case 0:
			{
				// Step 0 centres the camera and fills the rotation entries for project from the
				// same fixed tilt angle setCamera uses.
				setCamera( 0, 294912, -2097152 );
				int sin = sinFixed( -350617 );
				int cos;
				rotYY = (cos = cosFixed( -350617 )) >> 8;
				rotZY = sin >> 8;
				rotYZ = -sin >> 8;
				rotZZ = cos >> 8;
				break;
			}
			default:
				break;
			}
		} else if( (task & ~0xffff) == 393216 )
		{
			ensureTile( task & 0xffff );
		} else if( task == 1 )
		{
			// Startup: settings, then the career, then the stat levels its wins imply.
			loadSettings();
			loadGame();
			playerStats = currentStatLevels();
		} else if( task == 3 )
		{
			// Frees image 0 and opens the language choice at once.
			unloadImage( 0 );
			scheduleAction( 19, 219, 0 );
		} else if( task == 4 )
		{
			openScreen( createWidget( 1 ), 1, 333 );
		} else if( task == 5 )
		{
			showMainMenu( 1, 333 );
		} else if( task == 6 )
		{
			showPauseMenu( 1, 333 );
		} else if( task == 7 )
		{
			// Shows a newly opened tournament first; its confirm goes on to continueCareer.
			int unlocked;
			if( (unlocked = unlockedTournament) != -1 )
			{
				int screenId = createScreen( 10 );
				screenTitle = Text.get( 46 );
				setScreenChild( screenId, createPagedText( null,
						new String[] { replaceString( Text.get( 47 ), tournamentName( unlocked ).toUpperCase() ) } ) );
				setSoftKey( screenId, 0, 14 );
				openScreen( screenId, 1, 333 );
			} else
			{
				continueCareer();
			}
		} else if( task == 8 )
		{
			// Match start: the tutorial frames its camera and shows its first lesson, whose end
			// runs tutorial step 0; a normal match shows its intro, whose end runs step 2,
			// resetting scores and serving.
			switch( matchType )
			{
			case 1:
				setCamera( -262144, 294912, -2097152 );
				players[0].resetPositions();
				playEffect( 62 );
				startTutorialMessage( Text.get( 100 ), 0 );
				break;
			default:
				matchPhase = 1;
				playEffect( 62 );
				// A network match also sets exchange state 3 and marks it waiting.
				if( netMode == 1 )
				{
					FrameExchange.state = 3;
					FrameExchange.waiting = true;
				}
				showMessage( Text.get( 69 ), 2 );
				break;
			}
		} else if( task == 9 )
		{
			// After a pause the camera is put back and any message laid out again, since the menus
			// used the shared text layout.
			switch( matchType )
			{
			case 1:
				if( matchPhase >= 8 )
				{
					setCamera( -524288, 294912, -2097152 );
				} else
				{
					setCamera( -262144, 294912, -2097152 );
				}
				relayoutMessage();
				break;
			default:
				relayoutMessage();
				break;
			}
		} else if( task == 10 )
		{
			// Career complete: the ending screen with a blinking confirm key.
			stage = 5;
			int screenId;
			setPlainBackground( screenId = createScreen( 11 ), 4 );
			softKeys[screenId][0] = 14;
			softKeyBlink[screenId][0] = true;
			openScreen( screenId, 1, 333 );
		} else if( task == 11 )
		{
			// Releases blocks 55 down to 39.
			for( int resId = 56; --resId >= 39; )
			{
				BlockCache.releaseBlock( resId );
			}
		}
	}

	private static void fireAction( int widget, int action )
	{
		// The widget's stored action is the screen id; action is the choice made.
		handleAction( widgetActions[widget], action );
	}

	private static int createList( int action )
	{
		// Resets the shared list state, so an older list cannot keep its items.
		listItems = null;
		listActions = null;
		listSelection = 0;
		listScroll = 0;
		listTop = 0;
		int list = createWidget( 2 );
		widgetActions[list] = action;
		return list;
	}

	private static int visibleRows( int list )
	{
		// At most three rows are shown.
		return min( 3, listItems.length );
	}

	private static void setListItems( int list, String[] items, int[] actions )
	{
		listItems = items;
		listActions = actions;
	}

	private static void selectListIndex( int list, int index )
	{
		// Puts the selection on the middle row; index 0 gives top -1, which wraps to show the last
		// item above it. Scroll jumps without animation.
		listTop = (listSelection = clamp( index, 0, listActions.length - 1 )) - 1;
		listScroll = listSelection << 16;
	}

	private static void selectListAction( int list, int action )
	{
		for( int i = listActions.length; --i >= 0; )
		{
			if( listActions[i] == action )
			{
				selectListIndex( list, i );
				break;
			}
		}
	}

	private static boolean listCommand( int list, int command )
	{
		if( command == 0 )
		{
			// Selection is wrapped into range here because it is unbounded.
			int action = listActions[wrapIndex( listSelection, 0, listActions.length )];
			playEffect( 60 );
			fireAction( list, action );
			return true;
		}
		return false;
	}

	private static int listScrollDirection()
	{
		int diff;
		// 1 while scroll lies below the target, -1 above it, 0 when settled.
		if( (diff = listScroll - (listSelection << 16)) < 0 )
		{
			return 1;
		}
		if( diff > 0 )
		{
			return -1;
		}
		return 0;
	}

	private static int createTextBox( String text )
	{
		return createPagedText( null, new String[] { text } );
	}

	private static int createPagedText( String[] titles, String[] texts )
	{
		int widget = createWidget( 4 );
		// Paged text state is shared, so only one text widget can exist.
		pageTitles = titles;
		pageTexts = texts;
		textTicks = 0;
		showPage( widget, 0 );
		return widget;
	}

	private static void showPage( int widget, int page )
	{
		pageIndex = page;
		textScroll = 0;
		textScrollTarget = 0;
		// With the 4-colour default border the text gets 110 by 114 pixels; overflowing text is
		// laid out again at 103 to leave room for the scrollbar.
		int height = 122 - 2 * frameColors[0].length;
		layoutText( pageTexts[page], 118 - 2 * frameColors[0].length, height, 4 );
		if( textScrollable = textAreaHeightFixed() < textHeightFixed() )
		{
			layoutText( pageTexts[page], 111 - 2 * frameColors[0].length, height, 4 );
		}
	}

	private static void drawCharacterSelect( int widget, Graphics g )
	{
		drawTitle( g, Text.get( 115 ) );
		g.setClip( 0, 20, 128, 126 );
		int rowHeight = max( tileHeight( ensureTile( 30 ) ), fontLineHeight( ensureFont( 57 ) ) ) + 4 * frameColors[2].length;
		// Five boxes with the selection third, centred at y 83 and shifted by the scroll fraction
		// times the row height.
		int y = 83 - 5 * rowHeight / 2 - mulFixed( characterOffset, rowHeight ) + frameColors[2].length;
		int index = characterIndex - 2;
		int left = (128 - characterBoxWidth) / 2;
		for( int i = 5; --i >= 0; )
		{
			int x = left;
			int character = index++;
			int font;
			int lineHeight = fontLineHeight( font = ensureFont( 57 ) );
			int icons;
			int iconWidth = tileWidth( icons = ensureTile( 30 ) );
			int iconHeight = tileHeight( icons );
			int border = frameColors[2].length;
			int boxHeight = max( iconHeight, lineHeight ) + (border << 1);
			int shown = wrapIndex( character, 0, 17 );
			// The selected box is highlighted only when no scroll step is running.
			int style = characterScrollDirection() == 0 && characterIndex == shown ? 2 : 0;
			drawFrameBox( g, x, y, characterBoxWidth, boxHeight, style );
			g.setColor( 16777215 );
			x += 4;
			drawTile( icons, g, Unit.iconFrame( shown ), x, y + (boxHeight - iconHeight) / 2 );
			String name = characterName( shown );
			int textWidth = characterBoxWidth - 8 - iconWidth;
			int center = x + iconWidth + (characterBoxWidth - 6 - iconWidth) / 2;
			// Only the selected name scrolls; the others show their start.
			drawScrollingTextAt( g, font, name, y + (boxHeight - lineHeight) / 2, textWidth,
					characterScrollDirection() == 0 && characterIndex == shown ? elapsed : 0, center );
			y += rowHeight;
		}
		g.setClip( 0, 0, 128, 160 );
		drawSoftKey( g, 14, 4 );
	}

	private static int characterScrollDirection()
	{
		if( characterStep > 0 )
		{
			return 1;
		}
		if( characterStep < 0 )
		{
			return -1;
		}
		return 0;
	}

	private static void scrollCharacters( int direction )
	{
		// Only starts the step; updateWidget moves it and updates characterIndex.
		characterStep = direction << 16;
	}

	private static void selectMatch( int tournament, int match )
	{
		tournamentIndex = tournament;
		matchIndex = match;
	}

	private static void drawMatchSelect( int widget, Graphics g )
	{
		drawTitle( g, new StringBuffer().append( tournamentName( tournamentIndex ) ).append( " " ).append( matchIndex + 1 ).append( "/" )
				.append( matchTypes[tournamentIndex].length ).toString() );
		int lineHeight = max( fontLineHeight( ensureFont( 57 ) ), tileHeight( ensureTile( 30 ) ) );
		g.setClip( 0, 20, 128, 126 );
		// Each match row leaves room for two stat lines.
		int rowHeight = lineHeight + 3 * frameColors[2].length + 2 * spriteHeight( ensureSprite( 34 ) );
		int y = 83 - 5 * rowHeight / 2 - mulFixed( matchOffset, rowHeight ) + frameColors[2].length;
		if( matchTypes[tournamentIndex].length > 1 )
		{
			int index = matchIndex - 2;
			for( int i = 5; --i >= 0; )
			{
				drawMatchEntry( g, index++, 3, y );
				y += rowHeight;
			}
		} else
		{
			// A one-match tournament draws its single entry in the middle row's place.
			drawMatchEntry( g, 0, 3, y + (rowHeight << 1) );
		}
		g.setClip( 0, 0, 128, 160 );
		// The confirm key is shown only for an unlocked match.
		if( isMatchUnlocked( tournamentIndex, wrapIndex( matchIndex, 0, matchTypes[tournamentIndex].length ) ) && !isTransitioning() )
		{
			drawSoftKey( g, 14, 4 );
		}
	}

	private static void drawMatchEntry( Graphics g, int index, int x, int y )
	{
		int font;
		int lineHeight = fontLineHeight( font = ensureFont( 57 ) );
		int icons;
		int iconHeight = tileHeight( icons = ensureTile( 30 ) );
		int rowHeight = max( lineHeight, iconHeight );
		int stats = ensureSprite( 34 );
		int border = frameColors[2].length;
		int boxHeight = rowHeight + 2 * spriteHeight( stats ) + (border << 1);
		int match = wrapIndex( index, 0, matchTypes[tournamentIndex].length );
		drawFrameBox( g, 3, y, 122, boxHeight, matchScrollDirection() == 0 && matchIndex == match ? 2 : 0 );
		g.setColor( 16777215 );
		int left = 3 + (2 + border);
		if( matchTypes[tournamentIndex][match] == 1 )
		{
			drawText( font, g, matchName( tournamentIndex, match ), left, y + boxHeight / 2, Graphics.LEFT | Graphics.VCENTER );
			return;
		}
		// Result tile: 0 not played, 1 lost, 2 won, 3 locked.
		byte result = isMatchUnlocked( tournamentIndex, match ) ? matchResults[tournamentIndex][match] : 3;
		int marks;
		drawTile( marks = ensureTile( 28 ), g, result, left + 118 - tileWidth( marks ) - (border << 1), y + (boxHeight - tileHeight( marks )) / 2 );
		int top = y + border;
		if( isMatchUnlocked( tournamentIndex, match ) )
		{
			String name = matchName( tournamentIndex, match );
			drawText( font, g, name, left, top + (rowHeight - lineHeight) / 2, Graphics.TOP | Graphics.LEFT );
			int icon;
			if( matchTypes[tournamentIndex][match] != 1 )
			{
				int frame = Unit.iconFrame( opponentFor( tournamentIndex, match ) );
				if( isMatchUnlocked( tournamentIndex, match ) || isTournamentOpen( tournamentIndex, points ) )
				{
					icon = frame;
				} else
				{
					icon = -1;
				}
			} else
			{
				icon = -1;
			}
			if( icon != -1 )
			{
				drawTile( icons, g, icon, left + textWidth( font, name ) + textWidth( font, " " ), top + (rowHeight - iconHeight) / 2 );
			}
			int statY = top + lineHeight;
			int statWidth = spriteWidth( stats );
			int opponent = opponentFor( tournamentIndex, match );
			for( int stat = 0; stat < 2; stat++ )
			{
				int statSlot = statIndex( opponent, stat );
				int frame = outfitFrames[(opponent << 1) + stat];
				int statX = left + stat * statWidth / 2;
				drawSpriteFrameAt( stats, g, frame, statX, statY, 2 );
				int rating = statRating( statSlot );
				int starY = statY;
				int starX = statX + (statWidth << 1);
				int stars;
				int starWidth = tileWidth( stars = ensureTile( 27 ) );
				// The first rating positions use tile 0 and the remaining five minus rating tile
				// 1; a rating of 3 gives 0, 0, 0, 1, 1.
				int empty = 5 - rating;
				for( int i = 5; --i >= 0; )
				{
					drawTile( stars, g, i < empty ? 1 : 0, starX, starY );
					starX += starWidth;
				}
				statY += tileWidth( ensureTile( 27 ) );
			}
		} else
		{
			drawText( font, g, matchName( tournamentIndex, match ), left, top + boxHeight / 2, Graphics.LEFT | Graphics.VCENTER );
		}
	}

	private static int matchScrollDirection()
	{
		if( matchStep > 0 )
		{
			return 1;
		}
		if( matchStep < 0 )
		{
			return -1;
		}
		return 0;
	}

	private static void scrollMatches( int direction )
	{
		// A one-match tournament cannot scroll.
		if( matchTypes[tournamentIndex].length > 1 )
		{
			matchStep = direction << 16;
		}
	}

	private static void changeTournament( int direction )
	{
		// Moving to a tournament with fewer matches pulls the match index into range, so match 3
		// becomes 0 in tournament 0.
		tournamentIndex = clamp( tournamentIndex + direction, 0, matchTypes.length - 1 );
		matchIndex = min( matchIndex, matchTypes[tournamentIndex].length - 1 );
	}

	private static int createScreen( int action )
	{
		int screenId = createWidget( 3 );
		// Soft keys, child and the shared title, logo and background are reset; background 3 with
		// the logo is the default.
		softKeys[screenId][1] = -1;
		softKeys[screenId][0] = -1;
		softKeyBlink[screenId][1] = false;
		softKeyBlink[screenId][0] = false;
		screenChildren[screenId] = -1;
		screenTitle = null;
		showLogo = true;
		screenTicks = 0;
		widgetActions[screenId] = action;
		backgroundImage = 3;
		return screenId;
	}

	private static void setPlainBackground( int screenId, int image )
	{
		// Switches the shared background to image 4 and hides the logo.
		backgroundImage = 4;
		showLogo = false;
	}

	private static boolean screenCommand( int screenId, int command )
	{
		if( !isTransitioning() )
		{
			// The child gets the command first; if it does not take it, the screen fires its soft
			// key action. Returns true even when nothing happened.
			if( screenChildren[screenId] != -1 && widgetCommand( screenChildren[screenId], command ) )
			{
				return true;
			}
			if( softKeys[screenId][command] != -1 )
			{
				fireAction( screenId, softKeys[screenId][command] );
			}
		}
		return true;
	}

	private static void setSoftKey( int screenId, int slot, int key )
	{
		softKeys[screenId][slot] = key;
	}

	private static void setScreenChild( int screenId, int child )
	{
		// Replacing a child destroys the old one.
		if( screenChildren[screenId] != -1 )
		{
			destroyWidget( screenChildren[screenId] );
			screenChildren[screenId] = -1;
		}
		screenChildren[screenId] = child;
	}

	private static final void drawStatsPanel( Graphics g, int stat )
	{
		int index = statIndex( playerCharacter, stat );
		int palette = (playerCharacter << 1) + stat;
		// A stat that rose is drawn in the highlight style.
		int style = statsBefore[stat] < statsAfter[stat] ? 2 : 0;
		// Panels sit side by side, the second a third of a panel lower, centred vertically between
		// the title and the soft key row.
		int y = frameColors[style].length + 20 + (160 - frameColors[style].length - 20 - 14 - 4 * statsPanelHeight() / 3) / 2;
		int x = 3 + (stat == 0 ? 0 : 64);
		int boxY = y + (stat == 0 ? 0 : statsPanelHeight() / 3);
		int align = stat == 0 ? 2 : 0;
		// For 3 s the value alternates every 500 ms between before and after (at 1200 ms, 1200 /
		// 500 = 2 shows before), then stays at after.
		int shown = (statsTimer > 3000 ? 1 : statsTimer / 500 % 2) == 0 ? statsBefore[stat] : statsAfter[stat];
		int height = statsPanelHeight();
		int portrait;
		int portraitHeight = spriteHeight( portrait = portraitSprite );
		drawFrameBox( g, x, boxY, 58, height, style );
		boxY++;
		int portraitWidth = spriteWidth( portrait );
		int starWidth = tileWidth( ensureTile( 27 ) );
		int gap = max( 0, (58 - portraitWidth - starWidth) / 3 );
		int figureX = x + gap + portraitWidth / 2;
		int figureY = boxY + (height + portraitHeight) / 2;
		int frames = ensureFrameSet( 36 );
		int anim = ensureAnimation( 38 );
		int outfit = outfitFrames[palette];
		// The figure is frame set 0 drawn with transform 2, sprite index 0 taken from the portrait
		// slot and part 1 showing the outfit frame for this stat.
		drawFrame( frames, g, animFrame( anim, 0, 0 ), figureX, figureY, Graphics.BOTTOM | Graphics.HCENTER, 2, new byte[] { (byte) portrait, 1 }, 1, outfit );
		int rating = shown == -1 ? statRating( index ) : shown;
		int starY = boxY;
		int starX = x + 58 - gap - starWidth;
		int stars;
		int step = tileWidth( stars = ensureTile( 27 ) );
		// Stars stack downward with the bottom rating positions on tile 0; a rating of 2 gives 1,
		// 1, 1, 0, 0 from top to bottom.
		for( int i = 5; --i >= 0; )
		{
			drawTile( stars, g, i < rating ? 0 : 1, starX, starY );
			starY += step;
		}
	}

	/*
		resource loading
	*/

	private static void queueLoad( int task )
	{
		// Resets loadedCount and recomputes loadTotal as the pending count, so progress counts
		// from the latest queueing.
		loadQueue[loadTail] = task;
		loadTail = (loadTail + 1) % loadQueue.length;
		loadedCount = 0;
		loadTotal = wrapIndex( loadTail - loadHead, 0, loadQueue.length );
	}

	private static void startLoading( int type, int unused )
	{
		// Opens the loading widget at once, without fade.
		openScreen( LoadingScreen.create( type ), 0, 0 );
	}

	private static final void queueMenuResources()
	{
		// Images 1 and 3, tile sets 20, 22, 28, 27, 26, 29 and 30, fonts 57 and 56, and sounds 58
		// to 60.
		queueLoad( 65537 );
		queueLoad( 65539 );
		queueLoad( 393236 );
		queueLoad( 393238 );
		queueLoad( 393244 );
		queueLoad( 393243 );
		queueLoad( 393242 );
		queueLoad( 393245 );
		queueLoad( 393246 );
		queueLoad( 327737 );
		queueLoad( 327736 );
		queueLoad( 131130 );
		queueLoad( 131131 );
		queueLoad( 131132 );
	}

	private static final void unloadMenuResources()
	{
		// Music stops first so its sound slot can be closed.
		playMusic( -1 );
		unloadImage( 1 );
		unloadImage( 3 );
		unloadTiles( 20 - 17 );
		unloadTiles( 22 - 17 );
		unloadTiles( 28 - 17 );
		unloadTiles( 27 - 17 );
		unloadTiles( 26 - 17 );
		unloadTiles( 30 - 17 );
		// Only font 0 (id 56) is unloaded here, together with its tile set.
		int font = 0;
		int type = fontInfo[0 + font];
		fontInfo[0 + font] = 0;
		if( type == -2 )
		{
			unloadTiles( fontInfo[6 + font] );
		}
		unloadSound( 58 );
		unloadSound( 59 );
		unloadSound( 60 );
	}

	private static final void queueGameResources()
	{
		// Special step 0 (camera), the court's three images, image 16, sprite 35, animation 37,
		// tile sets 24, 19, 23, 25, 17 and 18, special step 1, then sounds 61 to 68.
		queueLoad( 458752 );
		queueLoad( 0x10000 | courtGroundImages[court] );
		queueLoad( 0x10000 | courtBackImages[court] );
		queueLoad( 0x10000 | courtFarImages[court] );
		queueLoad( 65552 );
		queueLoad( 196643 );
		queueLoad( 262181 );
		queueLoad( 393240 );
		queueLoad( 393235 );
		queueLoad( 393239 );
		queueLoad( 393241 );
		queueLoad( 393233 );
		queueLoad( 393234 );
		queueLoad( 458753 );
		for( int resId = 61; resId <= 68; resId++ )
		{
			queueLoad( 0x20000 | resId );
		}
	}

	private static final void unloadGameResources()
	{
		// Must run while court still holds the match's court, so the same three images are freed.
		unloadImage( courtGroundImages[court] );
		unloadImage( courtBackImages[court] );
		unloadImage( courtFarImages[court] );
		unloadImage( 16 );
		unloadSprite( 35 );
		animOffsets[0] = null;
		animData[0] = null;
		unloadTiles( 24 - 17 );
		unloadTiles( 19 - 17 );
		unloadTiles( 23 - 17 );
		unloadTiles( 25 - 17 );
		unloadTiles( 17 - 17 );
		unloadTiles( 18 - 17 );
		for( int resId = 61; resId <= 68; resId++ )
		{
			unloadSound( resId );
		}
	}

	private static final InputStream openResource( String path )
	{
		// Paths are absolute, so the class used for the lookup does not matter; a missing resource
		// gives null.
		return resourcePaths.getClass().getResourceAsStream( path );
	}

	// "file:entry" paths point into a packed file with a table of offsets and lengths
	public static final InputStream loadResource( int resId )
	{
		String path;
		if( (path = resourcePaths[resId]).indexOf( ':' ) != -1 )
		{
			return new ByteArrayInputStream( loadResourceAsBytes( resId ) );
		}
		return openResource( path );
	}

	private static byte[] loadResourceAsBytes( int resId )
	{
		try
		{
			String path;
			if( (path = resourcePaths[resId]).indexOf( ':' ) != -1 )
			{
				String file = path.substring( 0, path.indexOf( ':' ) );
				int entry = Integer.parseInt( path.substring( path.indexOf( ':' ) + 1 ) );
				// Each packed file starts with a table of four bytes per entry: an unsigned offset
				// from the file start and a length. For entry 3 the reader skips 12 bytes, reads
				// both, then skips offset - 16 to reach the data.
				DataInputStream input = new DataInputStream( openResource( file ) );
				input.skip( entry << 2 );
				int offset = input.readUnsignedShort();
				int length = input.readUnsignedShort();
				input.skip( offset - (entry << 2) - 4 );
				byte[] data = new byte[length];
				input.readFully( data );
				input.close();
				return data;
			}
			InputStream input = loadResource( resId );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while( (read = input.read( buffer, 0, buffer.length )) > 0 )
			{
				bytes.write( buffer, 0, read );
			}
			input.close();
			return bytes.toByteArray();
		} catch( Exception e )
		{
			// Any failure returns null.
			return null;
		}
	}

	private static void setLanguage( int lang )
	{
		language = lang;
		// Text resources 69 to 73 hold the five languages.
		Text.load( 69 + lang );
	}

	private static void loadSettings()
	{
		// Defaults are set first, so a missing store keeps them.
		setLanguage( 0 );
		effectsEnabled = true;
		musicEnabled = true;
		vibraEnabled = true;
		RecordStore store = null;
		try
		{
			// Record 1 holds an int language and three booleans, in the order saveSettings writes
			// them.
			byte[] record = (store = RecordStore.openRecordStore( "SettingsStore", false )).getRecord( 1 );
			store.closeRecordStore();
			DataInputStream input = new DataInputStream( new ByteArrayInputStream( record ) );
			language = input.readInt();
			effectsEnabled = input.readBoolean();
			musicEnabled = input.readBoolean();
			vibraEnabled = input.readBoolean();
		} catch( Exception e )
		{
			// With no store, store is still null and the close attempt fails silently.
			try
			{
				store.closeRecordStore();
			} catch( Exception e1 )
			{
			}
		}
	}

	private static void saveSettings()
	{
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream( bytes );
			output.writeInt( language );
			output.writeBoolean( effectsEnabled );
			output.writeBoolean( musicEnabled );
			output.writeBoolean( vibraEnabled );
			output.close();
			byte[] data = bytes.toByteArray();
			// Record 1 is overwritten when present, otherwise added.
			if( (store = RecordStore.openRecordStore( "SettingsStore", true )).getNumRecords() >= 1 )
			{
				store.setRecord( 1, data, 0, data.length );
			} else
			{
				store.addRecord( data, 0, data.length );
			}
			store.closeRecordStore();
		} catch( Exception e )
		{
			try
			{
				store.closeRecordStore();
			} catch( Exception e1 )
			{
			}
		}
	}

	/*
	 	math util
	 */

	public static final int abs( int i )
	{
		if( i < 0 )
		{
			return -i;
		}
		return i;
	}

	private static int wrapIndex( int value, int min, int size )
	{
		int index;
		// The result lies in 0 to size - 1 for either sign: -1 with size 5 gives 4. A size of 0
		// throws.
		if( (index = value % size) >= 0 )
		{
			return index;
		}
		return index + size;
	}

	public static final int min( int a, int b )
	{
		if( a < b )
		{
			return a;
		}
		return b;
	}

	public static final int max( int a, int b )
	{
		if( a > b )
		{
			return a;
		}
		return b;
	}

	public static final int clamp( int value, int low, int high )
	{
		if( value < low )
		{
			return low;
		}
		if( value > high )
		{
			return high;
		}
		return value;
	}

	public static final boolean inRange( int value, int low, int high )
	{
		return value >= low && value <= high;
	}

	public static final int randomRange( int low, int high )
	{
		// The result lies from low up to high - 1.
		return low + abs( random.nextInt() % (high - low) );
	}

	public static final boolean randomBoolean()
	{
		return (random.nextInt() & 1) == 1;
	}

	public static final void setRandomSeed( int seed )
	{
		random.setSeed( seed );
	}

	public static final boolean chance( int percent )
	{
		// chance(30) is true for 30 of the 100 values 0 to 99.
		return randomRange( 0, 100 ) < percent;
	}

	private static int interpolate( int from, int to, int t )
	{
		// Both the difference and t drop their low 8 bits before multiplying, so the product stays
		// within int: 0 to 8.0 at t 0.5 gives 2048 * 128 = 262144, which is 4.0.
		return from + (to - from >> 8) * (t >> 8);
	}

	/*
		3D court projection
	*/

	private static void setCamera( int x, int y, int z )
	{
		// x is clamped to plus or minus 6 units; y and z are taken as given.
		camera[0] = clamp( x, -393216, 393216 );
		camera[1] = y;
		camera[2] = z;
		int sin = sinFixed( -350617 );
		int cos = cosFixed( -350617 );
		camOffsetX = -camera[0];
		// The offsets are the negated position rotated by the tilt, so project can add them after
		// rotating a point.
		camOffsetY = mulFixed( -camera[1], cos ) + mulFixed( -camera[2], -sin );
		camOffsetZ = mulFixed( -camera[1], sin ) + mulFixed( -camera[2], cos );
	}

	public static final void project( int x, int y, int z, int[] out )
	{
		int px = x + camOffsetX;
		// Rotation about the x axis on y and z, 8.8 times 8.8 giving 16.16; x is not rotated.
		int py = (y >> 8) * rotYY + (z >> 8) * rotYZ + camOffsetY;
		int pz = (y >> 8) * rotZY + (z >> 8) * rotZZ + camOffsetZ;
		// Perspective with a factor of 400: a point 1 unit right at depth 8 lands 400 * 65536 /
		// 524288 = 50 pixels right of centre 64. Depth 0 would divide by zero.
		int sx = 400 * px / pz;
		int sy = 400 * py / pz;
		out[0] = sx + 64;
		// Screen y grows downward, so height is subtracted from the horizon row 70.
		out[1] = 70 - sy;
	}

	public static final void resumeGame()
	{
		paused = false;
		// A match in progress reloads and resumes; otherwise the match list opens.
		if( matchPhase != 0 )
		{
			scheduleAction( 19, 211, 1 );
			return;
		}
		scheduleAction( 19, 210, 1 );
	}

	private static String replaceKeyNames( String s )
	{
		// Six key placeholders map to texts 63 to 68.
		return replaceAll( replaceAll( replaceAll( replaceAll( replaceAll( replaceAll( s, "%L1", Text.get( 63 ) ), "%R1", Text.get( 64 ) ),
				"%F1", Text.get( 65 ) ), "%L2", Text.get( 66 ) ), "%R2", Text.get( 67 ) ), "%F2", Text.get( 68 ) );
	}

	/*
		career progress
	*/

	private static void resetProgress()
	{
		resetPhase();
		playerStats = new int[] { 1, 1 };
		// A won tutorial survives a reset, along with its reward points.
		boolean tutorialDone = matchResults != null && matchResults[0][0] == 2;
		matchResults = new byte[matchTypes.length][];
		for( int i = matchTypes.length; --i >= 0; )
		{
			matchResults[i] = new byte[matchTypes[i].length];
		}
		points = 0;
		unlockedTournament = 0;
		completedTournament = 0;
		tournamentFlag = 0;
		if( tutorialDone )
		{
			matchResults[0][0] = 2;
			points += matchRewards[0][0];
		}
	}

	private static void saveGame()
	{
		try
		{
			// The whole store is deleted first, so the new record gets id 1, which loadGame reads.
			RecordStore store = null;
			try
			{
				(store = RecordStore.openRecordStore( "SaveGameStore", false )).deleteRecord( 1 );
				store.closeRecordStore();
			} catch( Exception e )
			{
				try
				{
					store.closeRecordStore();
				} catch( Exception e1 )
				{
				}
			}
			RecordStore.deleteRecordStore( "SaveGameStore" );
		} catch( Exception e )
		{
		}
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream( bytes );
			// Results are written from the last tournament and match backwards; loadGame reads in
			// the same order.
			for( int t = matchResults.length; --t >= 0; )
			{
				for( int m = matchResults[t].length; --m >= 0; )
				{
					output.writeByte( matchResults[t][m] );
				}
			}
			// Then the points, the three tournament markers and the chosen character.
			output.writeInt( points );
			output.writeInt( unlockedTournament );
			output.writeInt( completedTournament );
			output.writeInt( tournamentFlag );
			output.writeInt( playerCharacter );
			output.close();
			byte[] data = bytes.toByteArray();
			(store = RecordStore.openRecordStore( "SaveGameStore", true )).addRecord( data, 0, data.length );
			store.closeRecordStore();
			hasSaveGame = true;
		} catch( Exception e )
		{
			try
			{
				store.closeRecordStore();
			} catch( Exception e1 )
			{
			}
		}
	}

	private static void loadGame()
	{
		// Resets first so missing data leaves a fresh career; any failure resets again, dropping a
		// partly read record.
		resetProgress();
		RecordStore store = null;
		try
		{
			byte[] record = (store = RecordStore.openRecordStore( "SaveGameStore", false )).getRecord( 1 );
			DataInputStream input = new DataInputStream( new ByteArrayInputStream( record ) );
			for( int t = matchResults.length; --t >= 0; )
			{
				for( int m = matchResults[t].length; --m >= 0; )
				{
					matchResults[t][m] = input.readByte();
				}
			}
			points = input.readInt();
			unlockedTournament = input.readInt();
			completedTournament = input.readInt();
			tournamentFlag = input.readInt();
			playerCharacter = input.readInt();
			input.close();
			store.closeRecordStore();
			hasSaveGame = true;
		} catch( Exception e )
		{
			try
			{
				store.closeRecordStore();
			} catch( Exception e1 )
			{
			}
			resetProgress();
		}
	}

	public static final void startNetGame()
	{
		// The host starts in exchange state 1 and the guest in 2; updateNetwork starts the match
		// on the first exchange in sync.
		netMode = 1;
		FrameExchange.reset();
		if( GameNet.isHost )
		{
			FrameExchange.state = 1;
		} else
		{
			FrameExchange.state = 2;
		}
		scheduleAction( 19, 313, 1 );
	}

	private static void showMatchSelect()
	{
		stage = 2;
		playMusic( 58 );
		int screenId = createScreen( 7 );
		int selector = createWidget( 6 );
		// The selector reports its choice to screen 7.
		widgetActions[selector] = 7;
		matchOffset = 0;
		matchStep = 0;
		setScreenChild( screenId, selector );
		setSoftKey( screenId, 1, 11 );
		openScreen( screenId, 1, 333 );
	}

	private static void finishMatch( int winner )
	{
		if( netMode == 0 )
		{
			stage = 4;
			// The player won when the winning team id equals playerCharacter.
			boolean won = winner == playerCharacter;
			unlockedTournament = -1;
			completedTournament = -1;
			tournamentFlag = -1;
			// Only the first win of a match scores; a loss never replaces a win.
			if( matchResults[currentTournament][currentMatch] != 2 )
			{
				if( won )
				{
					matchResults[currentTournament][currentMatch] = 2;
					int before = points;
					points += matchRewards[currentTournament][currentMatch];
					// Finds the first tournament the new points open: going from 2 points with a
					// reward of 1 reaches 3, which opens tournament 2, whose lowest requirement is
					// 3.
					for( int t = 0; t < matchTypes.length; t++ )
					{
						if( !isTournamentOpen( t, before ) && isTournamentOpen( t, points ) )
						{
							unlockedTournament = t;
							break;
						}
					}
					if( isTournamentComplete( currentTournament ) )
					{
						completedTournament = currentTournament;
						tournamentFlag = 0;
					}
				} else
				{
					matchResults[currentTournament][currentMatch] = 1;
				}
			}
			// Saved before anything is shown; task 7 then decides the next screen after the menus
			// reload.
			saveGame();
			scheduleAction( 19, 212, 1 );
			return;
		}
		scheduleAction( 19, 207, 1 );
	}

	private static void continueCareer()
	{
		int[] levels = currentStatLevels();
		// The stats screen comes first when either level rose; storing the new levels lets the
		// next call, from that screen's confirm, pass this check.
		int[] improved = levels[0] <= playerStats[0] && levels[1] <= playerStats[1] ? null : levels;
		if( improved != null )
		{
			int[] before = playerStats;
			int screenId = createScreen( 9 );
			screenTitle = Text.get( 45 );
			int panel = createWidget( 7 );
			widgetActions[panel] = 9;
			statsAfter = improved;
			statsBefore = before;
			statsTimer = 0;
			setScreenChild( screenId, panel );
			setSoftKey( screenId, 0, 14 );
			openScreen( screenId, 1, 333 );
			playerStats = improved;
			return;
		}
		boolean allComplete = true;
		for( int t = matchTypes.length; --t >= 0; )
		{
			if( !isTournamentComplete( t ) )
			{
				allComplete = false;
				break;
			}
		}
		// With every tournament complete the ending is shown.
		if( allComplete )
		{
			unloadImage( 3 );
			System.gc();
			queueLoad( 10 );
			startLoading( 1, 0 );
			return;
		}
		int tournament = currentTournament;
		// Searches forward from the current match for the next unlocked unwon one; past the last
		// tournament it falls back to the first such match from the start.
		search:
		for( ; ; tournament++ )
		{
			if( tournament >= matchResults.length )
			{
				selectNextMatch();
				break;
			}
			for( int match = tournament == currentTournament ? currentMatch : 0; match < matchResults[tournament].length; match++ )
			{
				if( isMatchUnlocked( tournament, match ) && matchResults[tournament][match] != 2 )
				{
					selectMatch( tournament, match );
					break search;
				}
			}
		}
		showMatchSelect();
	}

	public static final int updateNetwork()
	{
		int status;
		if( (status = FrameExchange.exchange()) == 0 )
		{
			// A good exchange counts as in sync only when the first received byte equals the
			// sequence number; the sequence then advances modulo 256.
			if( FrameExchange.state != 0 && (FrameExchange.inSync = (FrameExchange.rxBuffer[0] & 0xff) == FrameExchange.sequence) )
			{
				if( GameNet.isHost )
				{
					// The host's first synced exchange starts the match; later ones apply the
					// guest's input (an int at byte 2 and key state at byte 6) to the remote
					// controller.
					if( FrameExchange.state == 1 )
					{
						FrameExchange.state = 0;
						scheduleAction( 19, 207, 1 );
					} else
					{
						controllers[1].setInput( IntCodec.readInt( FrameExchange.rxBuffer, 2 ) );
						controllers[1].setKeyState( FrameExchange.rxBuffer[6] );
						FrameExchange.waiting = false;
					}
				} else if( FrameExchange.state == 2 )
				{
					// The guest seeds its random generator with the int from the host, then starts
					// the match.
					setRandomSeed( IntCodec.readInt( FrameExchange.rxBuffer, 2 ) );
					FrameExchange.state = 0;
					scheduleAction( 19, 207, 1 );
				} else
				{
					controllers[1].setInput( IntCodec.readInt( FrameExchange.rxBuffer, 2 ) );
					controllers[1].setKeyState( FrameExchange.rxBuffer[6] );
					FrameExchange.waiting = false;
				}
				FrameExchange.sequence = FrameExchange.sequence + 1 & 0xff;
			}
		} else
		{
			FrameExchange.inSync = false;
			// A failed exchange while not waiting pauses a match in progress, or, outside a match,
			// pauses when status is not 7 and GameNet.state is 5.
			if( !FrameExchange.waiting )
			{
				if( stage == 3 )
				{
					if( matchPhase != 0 )
					{
						pauseGame( false );
					}
				} else if( status != 7 && GameNet.state == 5 )
				{
					pauseGame( false );
				}
			}
		}
		// Always returns 0.
		return 0;
	}

	private static void pauseGame( boolean unused )
	{
		// Pauses once; in network play only when GameNet.state is 5.
		if( !paused && (netMode == 0 || GameNet.state == 5) )
		{
			paused = true;
			scheduleAction( 19, 213, 1 );
		}
	}

	private static void startTutorialMessage( String text, int next )
	{
		// Phase 1 holds the tutorial while its message shows.
		matchPhase = 1;
		showMessage( text, next );
	}

	private static void tutorialStep( int step )
	{
		// Each lesson shows a message whose end runs the next step: 0 to 1 and 2 to 3 are the
		// movement drills, 4 to 5 and 8 to 9 rally practice, 10 to 12 and 13 to 14 serving, 17 to
		// 19 the finish.
		switch( step )
		{
		case 0:
			startTutorialMessage( Text.get( 107 ), 1 );
			return;
		case 1:
			matchPhase = 2;
			return;
		case 2:
			startTutorialMessage( Text.get( 108 ), 3 );
			return;
		case 3:
			matchPhase = 4;
			return;
		case 4:
			lastHitter = null;
			tutorialHits = 0;
			ballVisible = true;
			// The ball starts at the serve point on side 1, 3 units high.
			setBallPosition( servePosition( 1 ), 196608, -262144 );
			players[0].resetPositions();
			startTutorialMessage( Text.get( 101 ), 5 );
			return;
		case 5:
		{
			matchPhase = 6;
			Unit front = players[0].players[1];
			// The ball flies to the second member's position.
			launchBall( null, 1, front.pos[0], front.pos[2] );
			return;
		}
		case 8:
			lastHitter = null;
			tutorialHits = 0;
			ballVisible = true;
			setBallPosition( servePosition( 1 ), 196608, -262144 );
			players[0].resetPositions();
			startTutorialMessage( Text.get( 102 ), 9 );
			return;
		case 9:
		{
			matchPhase = 7;
			Unit front = players[0].players[1];
			launchBall( null, 1, front.pos[0], front.pos[2] );
			return;
		}
		case 10:
			startTutorialMessage( Text.get( 109 ), 12 );
			return;
		case 12:
			setCamera( -524288, 294912, -2097152 );
			lastHitter = null;
			ballVisible = true;
			players[0].prepareServe();
			players[0].players[1].serving = true;
			setBallPosition( servePosition( 0 ), 131072, -262144 );
			startTutorialMessage( Text.get( 103 ), 14 );
			return;
		case 13:
			startTutorialMessage( Text.get( 110 ), 14 );
			return;
		case 14:
			matchPhase = 8;
			return;
		case 17:
			startTutorialMessage( Text.get( 111 ), 19 );
			break;
		case 19:
			matchPhase = 0;
			// The tutorial always counts as won.
			finishMatch( playerCharacter );
			return;
		default:
			break;
		}
	}

	private static void unloadCharacterSprites()
	{
		// Block release is queued as task 11, not run now.
		queueLoad( 11 );
		// Frees every keyed sprite slot and its image, then sprite 33.
		for( int sprite = spriteFrames.length; --sprite >= 3; )
		{
			spriteInfo[0 + (sprite << 2)] = 0;
			spriteFrames[sprite] = null;
			unloadImage( spriteImages[sprite] );
			spriteImages[sprite] = -1;
		}
		unloadSprite( 33 );
	}

	/*
		court drawing
	*/

	private static final void drawLine3D( Graphics g, int x1, int y1, int z1, int x2, int y2, int z2 )
	{
		project( x1, y1, z1, projected );
		int sx = projected[0];
		int sy = projected[1];
		project( x2, y2, z2, projected );
		g.drawLine( sx, sy, projected[0], projected[1] );
	}

	// continues a line from the last projected point
	private static final void drawLineTo3D( Graphics g, int x, int y, int z )
	{
		int sx = projected[0];
		int sy = projected[1];
		// Continues along the ground from the previous projected point.
		project( x, 0, z, projected );
		g.drawLine( sx, sy, projected[0], projected[1] );
	}

	private static final void drawNet( Graphics g )
	{
		int posts = ensureTile( 23 );
		// Posts stand at depth plus and minus 10 units.
		project( 0, 0, 655360, projected );
		int x = projected[0];
		int y = projected[1];
		drawTile( posts, g, 1, x - tileWidth( posts ) / 2, y - tileHeight( posts ) + netOffsets[1] );
		g.setColor( 16777215 );
		int z = 655360;
		// Ten vertical mesh lines from height 3 down to 2, every 2 units from depth 8 to -10.
		for( int i = 10; --i >= 0; )
		{
			z -= 131072;
			drawLine3D( g, 0, 196608, z, 0, 131072, z );
		}
		int height = 196608;
		// Three rope lines at heights 3, 2.5 and 2.
		for( int i = 3; --i >= 0; )
		{
			drawLine3D( g, 0, height, -655360, 0, height, 655360 );
			height -= 32768;
		}
		project( 0, 0, -655360, projected );
		int x2 = projected[0];
		int y2 = projected[1];
		drawTile( posts, g, 0, x2 - tileWidth( posts ) / 2, y2 - tileHeight( posts ) + netOffsets[0] );
	}

	private static final void drawPlayer( Graphics g, int side )
	{
		// The ball is drawn only with the team on its side of the net, so it appears once per
		// frame.
		boolean hasBall = ballSide() == side;
		if( players[side] != null )
		{
			// The ball goes in front of or behind the second member depending on which half of the
			// depth axis it is in.
			if( ballDepthSide() == 1 )
			{
				players[side].players[1].draw( g );
				drawBall( g, hasBall );
				return;
			}
			drawBall( g, hasBall );
			players[side].players[1].draw( g );
			return;
		}
		drawBall( g, hasBall );
	}

	private static final void drawBall( Graphics g, boolean visible )
	{
		if( visible )
		{
			if( ballVisible )
			{
				project( ball[0], 0, ball[2], projected );
				int shadow = ensureTile( 18 );
				// The ground shadow picks one of 5 frames by height: 3 units high gives frame 4 *
				// 196608 / 393216 = 2.
				drawTile( shadow, g, clamp( 4 * ball[1] / 393216, 0, 4 ), projected[0] - tileWidth( shadow ) / 2, projected[1] - tileHeight( shadow ) / 2 );
				int frame = animFrame( ensureAnimation( 37 ), 0, ballFrame );
				int half = spriteWidth( ensureSprite( 35 ) ) / 2;
				// Fast shots in the air draw four ghost images at earlier times, spaced by 0.3 of
				// a tick's progress (19660 in 16.16).
				if( shotType >= 6 && ball[1] > 0 )
				{
					int step = mulFixed( ballSpeed, 19660 );
					int time = ballTime - (step << 2);
					for( int i = 4; --i >= 0; )
					{
						ballPositionAt( time, trailPoint );
						project( trailPoint[0], trailPoint[1], trailPoint[2], projected );
						drawSpriteFrame( ensureSprite( 35 ), g, frame, projected[0] - half, projected[1] - half );
						time += step;
					}
				}
				project( ball[0], ball[1], ball[2], projected );
				drawSpriteFrame( ensureSprite( 35 ), g, frame, projected[0] - half, projected[1] - half );
			}
		}
	}

	private static void drawFrameBox( Graphics g, int x, int y, int w, int h, int style )
	{
		int corner = frameCornerSizes[style];
		int inset = frameInsets[style];
		// The fill is inset; each border colour then draws one-pixel lines on all four sides,
		// outermost first, stopping short of the corners.
		fillRectColor( g, x + inset, y + inset, w - (inset << 1), h - (inset << 1), frameColors[style][0] );
		for( int i = 0; i < frameColors[style].length - 1; i++ )
		{
			g.setColor( frameColors[style][1 + i] );
			g.drawLine( x + corner, y + i, x + w - 1 - corner, y + i );
			g.drawLine( x + corner, y + h - 1 - i, x + w - 1 - corner, y + h - 1 - i );
			g.drawLine( x + i, y + corner, x + i, y + h - 1 - corner );
			g.drawLine( x + w - 1 - i, y + corner, x + w - 1 - i, y + h - 1 - corner );
		}
		int corners;
		int size = tileWidth( corners = ensureTile( frameCornerTiles[style] ) );
		// Corner tiles 0 to 3 go top-left, top-right, bottom-left and bottom-right.
		drawTile( corners, g, 0, x, y );
		drawTile( corners, g, 1, x + w - size, y );
		drawTile( corners, g, 2, x, y + h - size );
		drawTile( corners, g, 3, x + w - size, y + h - size );
	}

	private static void drawTitle( Graphics g, String title )
	{
		int font = ensureFont( 56 );
		// The title bar is at least two corner sizes tall.
		int height = max( frameColors[0].length + fontLineHeight( font ), 2 * frameCornerSizes[0] );
		drawFrameBox( g, 3, 0, 122, height, 0 );
		g.setColor( 14545407 );
		drawScrollingText( g, font, title, (height - fontLineHeight( font )) / 2, 122, elapsed );
	}

	private static int statsPanelHeight()
	{
		// Five star tiles stacked, plus 2 pixels.
		return 2 + 5 * tileWidth( ensureTile( 27 ) );
	}

	public static final void drawProgressBar( Graphics g, int x, int y, int w, int h, int progress, int outline, int shade, int fill,
			int empty )
	{
		g.setColor( outline );
		g.drawLine( 14, 137, 114, 137 );
		g.drawLine( 14, 146, 114, 146 );
		g.drawLine( 13, 139, 13, 145 );
		g.drawLine( 115, 139, 115, 145 );
		g.drawLine( 14, 138, 114, 138 );
		g.drawLine( 14, 138, 14, 145 );
		g.setColor( shade );
		g.drawLine( 15, 145, 113, 145 );
		g.drawLine( 114, 139, 114, 145 );
		g.setColor( fill );
		// The filled part is progress + 1 pixels and the rest 98 - progress, so progress runs 0 to
		// 98 across a 99-pixel track.
		g.fillRect( 15, 139, progress + 1, 6 );
		g.setColor( empty );
		g.fillRect( 15 + progress + 1, 139, 98 - progress, 6 );
	}

	private static final void drawSoftKeyIcon( Graphics g, int key, int x, int y, int anchor )
	{
		int icons;
		int width = tileWidth( icons = ensureTile( 22 ) );
		if( (anchor & Graphics.RIGHT) != 0 )
		{
			// Icons sit 2 pixels in from the chosen corner.
			x -= 2 + width;
		} else
		{
			x += 2;
		}
		if( (anchor & Graphics.BOTTOM) != 0 )
		{
			y -= 2;
		}
		int frame;
		// Key 11 uses icon 1, 14 icon 0, 17 icon 2 and any other icon 3.
		switch( key )
		{
		case 11:
			frame = 1;
			break;
		case 14:
			frame = 0;
			break;
		case 17:
			frame = 2;
			break;
		default:
			frame = 3;
			break;
		}
		drawTile( icons, g, frame, x, y - tileHeight( icons ) );
	}

	private static void drawSoftKey( Graphics g, int key, int side )
	{
		// side takes Graphics.RIGHT (8) or Graphics.LEFT (4).
		if( side == 8 )
		{
			drawSoftKeyIcon( g, key, 128, 160, Graphics.BOTTOM | Graphics.RIGHT );
			return;
		}
		if( side == 4 )
		{
			drawSoftKeyIcon( g, key, 0, 160, Graphics.BOTTOM | Graphics.LEFT );
		}
	}

	private static void drawScrollingText( Graphics g, int font, String s, int y, int width, int time )
	{
		drawScrollingTextAt( g, font, s, y, width, time, 64 );
	}

	// text wider than the box scrolls back and forth over two seconds
	private static void drawScrollingTextAt( Graphics g, int font, String s, int y, int width, int time, int center )
	{
		int textWidth;
		if( (textWidth = textWidth( font, s )) <= width )
		{
			drawText( font, g, s, center - textWidth / 2, y, Graphics.TOP | Graphics.LEFT );
			return;
		}
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int space = charWidth( font, ' ' );
		int left = center - width / 2;
		g.setClip( left, clipY, width, clipHeight );
		int phase;
		// phase rises from 0 to 65536 over the first second and falls back over the next.
		if( (phase = (time % 2000 << 16) / 1000) > 65536 )
		{
			phase = 131072 - phase;
		}
		// Motion is phase times 1.4 minus 0.2, clamped to 0..1, which holds the text still for
		// about 0.29 s at each end; the shift spans the overflow plus a space on each side, so at
		// phase 0.5 it has moved half way.
		drawText( font, g, s, left - ((textWidth + (space << 1) - width) * clamp( 7 * phase / 5 - 13107, 0, 65536 ) >> 16) + space, y, Graphics.TOP | Graphics.LEFT );
		// Restores a full-width clip but keeps the caller's vertical clip.
		g.setClip( 0, clipY, 128, clipHeight );
	}

	private static String characterName( int character )
	{
		return (new String[] { Text.get( 78 ), Text.get( 79 ), Text.get( 80 ), Text.get( 81 ), Text.get( 82 ), Text.get( 83 ), Text.get( 84 ),
				Text.get( 85 ), Text.get( 86 ), Text.get( 87 ), Text.get( 88 ), Text.get( 89 ), Text.get( 90 ), Text.get( 91 ), Text.get( 92 ),
				Text.get( 93 ), Text.get( 94 ) })[character];
	}

	private static int opponentFor( int tournament, int match )
	{
		int index;
		// Each tournament after the tutorial has four opponents in order, skipping the player's
		// own character: tournament 2 match 1 gives 5, or 6 when the player is character 5 or
		// lower.
		if( (index = ((tournament - 1) << 2) + match) < playerCharacter )
		{
			return index;
		}
		return index + 1;
	}

	public static final int statIndex( int character, int stat )
	{
		// Network play rates both stats at the top level.
		if( netMode == 1 )
		{
			return stat * 5 + 4;
		}
		if( character == playerCharacter )
		{
			// The player's entries are stat * 5 plus level - 1; other characters follow from 10,
			// two each with the player's place removed, so with player 3, character 5 stat 1 gives
			// 10 + 8 + 1 = 19.
			return stat * 5 + (playerStats[stat] - 1);
		}
		if( character > playerCharacter )
		{
			return 10 + ((character - 1) << 1) + stat;
		}
		return 10 + (character << 1) + stat;
	}

	public static final int pairIndex( int character, int stat )
	{
		return (character << 1) + stat;
	}

	private static void selectNextMatch()
	{
		// Leaves the selection unchanged when every open match is won.
		for( int t = 0; t < matchResults.length; t++ )
		{
			for( int m = 0; m < matchResults[t].length; m++ )
			{
				if( isMatchUnlocked( t, m ) && matchResults[t][m] != 2 )
				{
					selectMatch( t, m );
					return;
				}
			}
		}
	}

	private static boolean isMatchUnlocked( int tournament, int match )
	{
		// The unlock cheat opens every match.
		if( cheatFlags[0] )
		{
			return true;
		}
		return isUnlockedAt( tournament, match, points );
	}

	private static boolean isUnlockedAt( int tournament, int match, int total )
	{
		return total >= matchUnlockPoints[tournament][match];
	}

	private static boolean isTournamentOpen( int tournament, int total )
	{
		for( int m = 0; m < matchTypes[tournament].length; m++ )
		{
			if( isUnlockedAt( tournament, m, total ) )
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isTournamentComplete( int tournament )
	{
		for( int m = 0; m < matchTypes[tournament].length; m++ )
		{
			if( matchResults[tournament][m] != 2 )
			{
				return false;
			}
		}
		return true;
	}

	private static int[] currentStatLevels()
	{
		int wins = 0;
		for( int t = matchTypes.length; --t >= 0; )
		{
			for( int m = matchTypes[t].length; --m >= 0; )
			{
				if( matchResults[t][m] == 2 )
				{
					wins++;
				}
			}
		}
		// One level step per two wins: 17 wins give index 8, the last entry.
		return statLevels[wins / 2];
	}

	private static String tournamentName( int tournament )
	{
		return (new String[] { Text.get( 95 ), Text.get( 96 ), Text.get( 97 ), Text.get( 98 ), Text.get( 99 ) })[tournament];
	}

	private static int statRating( int index )
	{
		if( index < 10 )
		{
			// A rating of 1 to 5 from the sum of two tables: power 45 and control 40 give 5 * 85 /
			// 200 = 2, so 3. Player entries use power and control, the others speed and reach.
			return 1 + clamp( 5 * (powerRatings[index] + controlRatings[index]) / 200, 0, 4 );
		}
		return 1 + clamp( 5 * (speedRatings[index] + reachRatings[index]) / 200, 0, 4 );
	}

	/*
		text area
	*/

	private static void layoutText( String text, int width, int maxHeight, int align )
	{
		textAreaWidth = width;
		textFont = ensureFont( 57 );
		int font = textFont;
		// Each newline-separated paragraph is wrapped on its own and the newline kept; the loop
		// runs to start = length, so a trailing newline yields an empty last paragraph.
		StringBuffer wrapped = new StringBuffer( text.length() );
		int end;
		for( int start = 0; start <= text.length(); start = end + 1 )
		{
			if( (end = text.indexOf( '\n', start )) == -1 )
			{
				end = text.length();
			}
			wrapped.append( wrapText( text.substring( start, end ), font, width ) );
			if( end < text.length() )
			{
				wrapped.append( text.charAt( end ) );
			}
		}
		textLines = splitLines( wrapped.toString(), '\n' );
		// textHeight keeps the full height for scrolling while the box is capped at maxHeight.
		textAreaHeight = min( maxHeight, textHeight = measureTextHeight() );
		textOffset = 0;
		textAlign = 4;
	}

	private static final int measureTextHeight()
	{
		int height = 0;
		for( int i = 0; i < textLines.length; i++ )
		{
			if( textLines[i] != null )
			{
				height += fontLineHeight( textFont );
			}
		}
		return height;
	}

	private static void drawTextArea( Graphics g, int x, int y )
	{
		g.setClip( x, y, textAreaWidth, textAreaHeight );
		// textOffset is in 16.16 lines: 1.5 lines with a 10-pixel font moves the text up 15
		// pixels.
		int lineY = y - textOffset * fontLineHeight( textFont ) / 65536;
		for( int i = 0; i < textLines.length; i++ )
		{
			String line;
			if( (line = textLines[i]) != null )
			{
				if( textAlign == 4 )
				{
					drawText( textFont, g, line, x, lineY, Graphics.TOP | Graphics.LEFT );
					lineY += fontLineHeight( textFont );
				} else
				{
					drawText( textFont, g, line, x + textAreaWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER );
					lineY += fontLineHeight( textFont );
				}
			}
		}
		// The clip is reset to the full 128 by 160 screen, not to the caller's clip.
		g.setClip( 0, 0, 128, 160 );
	}

	private static int textHeightFixed()
	{
		// Heights in 16.16 lines, as the scrolling code expects.
		return (textHeight << 16) / fontLineHeight( textFont );
	}

	private static int textAreaHeightFixed()
	{
		return (textAreaHeight << 16) / fontLineHeight( textFont );
	}

	/*
		match logic
	*/

	private static void startNetMatch( int first, int second )
	{
		matchPhase = 0;
		resetBall();
		Unit host = new Unit();
		host.initTeam( first );
		Unit guest = new Unit();
		guest.initTeam( second );
		players = new Unit[] { host, guest };
		touchCounts = new int[2];
		Unit local = new Unit();
		Unit remote = new Unit();
		turnIndex = 0;
		// The local team takes key control 1 and the remote team control 2, fed by updateNetwork.
		local.setController( 1, host );
		remote.setController( 2, guest );
		controllers = new Unit[] { local, remote };
		players[0].setSide( 0 );
		players[1].setSide( 1 );
	}

	private static void endMatch()
	{
		matchPhase = 7;
		playEffect( 61 );
		// The text depends on whether the winning side is driven by local keys.
		String text = controllers[matchWinner().side].control == 1 ? Text.get( 70 ) : Text.get( 71 );
		if( netMode == 0 )
		{
			showMessage( text, 3 );
			return;
		}
		FrameExchange.state = 0;
		// Network play disables the exchange and shows the result for 1000 ticks, not skippable.
		showMessageFor( text, 1000, 3, true );
	}

	// the side opposite to "side" scores; returns true when that wins the set
	private static final boolean awardPoint( int side )
	{
		int scorer = side == 0 ? 1 : 0;
		score[scorer]++;
		// The sound depends on the losing side: a computer side gives 67, or 68 after a fast shot;
		// otherwise 66.
		playEffect( controllers[side].control == 0 ? shotType != 6 && shotType != 7 ? 67 : 68 : 66 );
		// Set point at 5 or more with a lead of 2: 5-3 wins, 5-4 plays on, 6-4 wins.
		if( score[scorer] >= 5 && score[scorer] - score[side] >= 2 )
		{
			setWinners[setIndex] = scorer == 0;
			return true;
		}
		return false;
	}

	private static void endSet()
	{
		matchPhase = 8;
		// The match ends after the third set or when the first two went to the same side;
		// otherwise the set message leads to step 2, which resets scores and serves again.
		if( ++setIndex == 3 || setIndex >= 2 && setWinners[0] == setWinners[1] )
		{
			endMatch();
			return;
		}
		playEffect( 63 );
		showMessage( setWinners[setIndex - 1] ? Text.get( 72 ) : Text.get( 73 ), 2 );
	}

	private static final Unit matchWinner()
	{
		int first = 0;
		int second = 0;
		// Unplayed sets count for side 1, which cannot change the result after a 2-0 for either
		// side.
		for( int i = setWinners.length; --i >= 0; )
		{
			if( setWinners[i] )
			{
				first++;
				continue;
			}
			second++;
		}
		if( first > second )
		{
			return players[0];
		}
		return players[1];
	}

	private static void startServe( int side )
	{
		server = side;
		// The serving team takes its serve position, the other resets, touch counts clear, and the
		// ball waits 2 units high at the serve point.
		players[side].prepareServe();
		players[side == 0 ? 1 : 0].resetPositions();
		lastHitter = null;
		touchCounts[1] = 0;
		touchCounts[0] = 0;
		setBallPosition( servePosition( side ), 131072, -262144 );
		matchPhase = 2;
	}

	public static final void quitMatch()
	{
		matchPhase = 0;
		scheduleAction( 19, 215, 1 );
	}

	private static void winSet( boolean first )
	{
		int winner = first ? 0 : 1;
		// Cheat: ends the current set for the chosen side.
		setWinners[setIndex] = winner == 0;
		endSet();
	}

	private static void winAllSets( boolean first )
	{
		// Cheat: gives every set to one side and ends the match.
		for( int i = setWinners.length; --i >= 0; )
		{
			setWinners[i] = first;
		}
		setIndex = 3;
		endMatch();
	}

	private static void applySoundSettings( boolean unused )
	{
		// Everything stops before the new flags take effect, so music restarts only if still
		// allowed.
		stopAllSounds();
		effectsOn = effectsEnabled;
		musicOn = musicEnabled;
		updateMusic();
	}

	public static final void updateMusic()
	{
		if( currentMusic != -1 && musicOn )
		{
			// -1 loops the music until stopped.
			playSound( ensureSound( currentMusic ), -1 );
			return;
		}
		if( currentMusic != -1 )
		{
			stopSound( ensureSound( currentMusic ) );
		}
	}

	public static final void vibrateIfEnabled()
	{
		if( vibraEnabled )
		{
			vibrate( 100 );
		}
	}

	private static void playEffect( int effect )
	{
		// Effects are dropped while music plays, since both use the single player slot; tick plays
		// a queued one.
		if( currentMusic == -1 || !musicOn )
		{
			pendingEffect = effect;
		}
	}

	private static void playMusic( int music )
	{
		// Switching track stops the old one; the same id again does nothing, and -1 stops music.
		if( currentMusic != -1 && music != currentMusic )
		{
			stopSound( ensureSound( currentMusic ) );
		}
		if( currentMusic != music )
		{
			currentMusic = music;
			if( music != -1 && musicOn )
			{
				playSound( ensureSound( currentMusic ), -1 );
			}
		}
	}

	public static final void scheduleAction( int screenId, int action, int delayed )
	{
		// Every action goes to screen 19. With a delay it waits 333 ms in transition state 2 and
		// runs from tick; otherwise it runs now.
		if( delayed != 0 )
		{
			pendingScreen = 19;
			pendingAction = action;
			transitionTime = 333;
			transitionState = 2;
			return;
		}
		pendingScreen = 19;
		pendingAction = action;
		transitionTime = 0;
		transitionState = 0;
		handleAction( pendingScreen, pendingAction );
	}

	public static final boolean isTransitioning()
	{
		// True during both fades and delayed actions.
		return transitionTime > 0;
	}

	private static void resetPhase()
	{
		matchPhase = 0;
	}

	public static final int ballSide()
	{
		// Negative x is side 0.
		if( ball[0] < 0 )
		{
			return 0;
		}
		return 1;
	}

	public static final int ballDepthSide()
	{
		if( ball[2] > 0 )
		{
			return 0;
		}
		return 1;
	}

	private static String matchName( int tournament, int match )
	{
		if( matchTypes[tournament][match] == 1 )
		{
			return Text.get( 15 );
		}
		String name = characterName( opponentFor( tournament, match ) );
		// Names stay hidden as question marks, one per letter, until the match unlocks or its
		// tournament opens.
		if( !isMatchUnlocked( tournament, match ) && !isTournamentOpen( tournament, points ) )
		{
			int length = name.length();
			StringBuffer hidden = new StringBuffer( length );
			for( int i = length; --i >= 0; )
			{
				hidden.append( '?' );
			}
			return hidden.toString();
		}
		return name;
	}

	public static final boolean canHit( Unit entity )
	{
		switch( matchType )
		{
		case 1:
			// Tutorial: anyone may hit during the serve phase 10, otherwise not the last hitter.
			// Match: phase 4, after startSwing, allows any hit, while the rally phase 5 bars the
			// last hitter.
			return matchPhase == 10 || entity != lastHitter;
		default:
			return matchPhase == 4 || (matchPhase == 5 && entity != lastHitter);
		}
	}

	public static final void startSwing()
	{
		switch( matchType )
		{
		case 1:
			// The second member of the serving team jumps; in a match that is the team at index
			// server.
			matchPhase = 10;
			players[0].players[1].jump();
			return;
		default:
			matchPhase = 4;
			players[server].players[1].jump();
			return;
		}
	}

	public static final void hitBall()
	{
		switch( matchType )
		{
		case 1:
			// The toss goes straight up: the target is the ball's current ground position.
			matchPhase = 9;
			controllers[0].planReactions();
			launchBall( null, 4, ball[0], ball[2] );
			return;
		default:
			matchPhase = 3;
			controllers[server].planReactions();
			launchBall( null, 4, ball[0], ball[2] );
			return;
		}
	}

	public static final Unit firstController()
	{
		return controllers[0];
	}

	public static final int servePosition( int side )
	{
		// The serve point is 10 units from the net on the given side.
		return 5 * (side == 0 ? -524288 : 524288) / 4;
	}

	public static final int markerPosition( int side, int level )
	{
		// Markers lie 2 or 6 units from the net on the given side.
		return (side == 0 ? -1 : 1) * (level == 0 ? 131072 : 393216);
	}

	public static final int courtHalf( int side )
	{
		if( side == 0 )
		{
			return 262144;
		}
		return -262144;
	}

	public static final int sideOfZ( int z )
	{
		if( z > 0 )
		{
			return 0;
		}
		return 1;
	}

	public static final int distanceZone( int x )
	{
		if( abs( x ) < 262144 )
		{
			return 0;
		}
		return 1;
	}

	public static final int sideOfX( int x )
	{
		if( x < 0 )
		{
			return 0;
		}
		return 1;
	}

	public static final int otherSide( int side )
	{
		if( side == 0 )
		{
			return 1;
		}
		return 0;
	}

	public static final int otherPlayer( int side )
	{
		if( side == 1 )
		{
			return 0;
		}
		return 1;
	}

	public static final int flipSide( int side )
	{
		if( side == 0 )
		{
			return 1;
		}
		return 0;
	}

	private static void showMessage( String text, int next )
	{
		if( netMode == 0 )
		{
			// Local messages last 40 ticks and can be skipped; network ones last 12 ticks and
			// cannot.
			showMessageFor( text, 40, next, true );
			return;
		}
		showMessageFor( text, 12, next, false );
	}

	private static void showMessageFor( String text, int ticks, int next, boolean skippable )
	{
		// The text is narrowed for the arrow tile; the raw text is kept for relayoutMessage.
		layoutText( replaceKeyNames( text ), 118 - tileHeight( ensureTile( 25 ) ) / 2, 160, 4 );
		messageTicks = ticks;
		messageNext = next;
		messageSkippable = skippable;
		messageText = text;
	}

	private static void onMessageDone()
	{
		messageTicks = 0;
		messageText = null;
		int next = messageNext;
		// The tutorial passes next to tutorialStep; a match uses 0 and 1 to serve from that side,
		// 2 to start a set, 3 to finish the match and 4 to end a set.
		switch( matchType )
		{
		case 1:
			tutorialStep( next );
			return;
		default:
			switch( next )
			{
			case 0:
				startServe( 0 );
				return;
			case 1:
				startServe( 1 );
				return;
			case 2:
			{
				ballVisible = true;
				playEffect( 64 );
				for( int i = 2; --i >= 0; )
				{
					touchCounts[i] = 0;
					score[i] = 0;
				}
				players[0].setSide( 0 );
				players[1].setSide( 1 );
				// In network play the guest's own team is side 0, so it starts serving from side
				// 1, the host's team, matching the host's own start.
				if( netMode == 1 && !GameNet.isHost )
				{
					startServe( 1 );
					return;
				}
				startServe( 0 );
				return;
			}
			case 3:
				matchPhase = 0;
				// The winning team's id decides whether the player won.
				finishMatch( matchWinner().teamId );
				return;
			case 4:
				endSet();
				break;
			default:
				break;
			}
			return;
		}
	}

	private static void relayoutMessage()
	{
		if( messageTicks > 0 )
		{
			layoutText( replaceKeyNames( messageText ), 118 - tileHeight( ensureTile( 25 ) ) / 2, 160, 4 );
		}
	}

	private static boolean skipMessage( int command )
	{
		// Returns true whenever a message shows and the command is 0, swallowing it even when the
		// message cannot be skipped.
		if( messageTicks > 0 && command == 0 )
		{
			if( messageSkippable )
			{
				onMessageDone();
			}
			return true;
		}
		return false;
	}

	private static int blendColor( int from, int to, int t )
	{
		// Alpha bits come from from; each channel is interpolated, so black to white at 32768
		// gives 0x7F7F7F.
		return from & ~0xffffff | lerpFixed( (from & 0xff0000) >> 16, (to & 0xff0000) >> 16, t ) << 16
				| lerpFixed( (from & 0xff00) >> 8, (to & 0xff00) >> 8, t ) << 8 | lerpFixed( from & 0xff, to & 0xff, t );
	}

	private static void resetBall()
	{
		ballFrame = 0;
		ballVisible = false;
		shotType = 0;
	}

	private static void setBallPosition( int x, int y, int z )
	{
		ball[0] = x;
		ball[1] = y;
		ball[2] = z;
		shotType = 0;
	}

	// ground position is interpolated, height follows a parabola
	public static final void ballPositionAt( int time, int[] out )
	{
		// Ground position stops at the target, but height uses the unclamped time, so the ball
		// keeps falling past t = 1 until it is held at 0.
		int t = clamp( time, 0, 65536 );
		out[0] = interpolate( ballStart[0], ballTarget[0], t );
		out[2] = interpolate( ballStart[2], ballTarget[2], t );
		out[1] = max( 0, mulFixed( arcQuadratic, squareFixed( time ) ) + mulFixed( arcLinear, time ) + arcConstant );
	}

	private static void updateBall()
	{
		// Five-frame spin cycle.
		ballPositionAt( ballTime += ballSpeed, ball );
		ballFrame = (ballFrame + 1) % 5;
		// On landing the tutorial picks the next lesson by phase and landing side, while a match
		// enters phase 9 to award the point.
		if( ball[1] <= 0 )
		{
			if( matchType == 1 )
			{
				switch( matchPhase )
				{
				case 6:
					startTutorialMessage( Text.get( 112 ), 4 );
					return;
				case 7:
					if( ballSide() == 1 )
					{
						startTutorialMessage( Text.get( 113 ), 10 );
						return;
					}
					startTutorialMessage( Text.get( 105 ), 8 );
					return;
				case 9:
				case 10:
					break;
				case 11:
					if( ballSide() == 1 )
					{
						startTutorialMessage( Text.get( 106 ), 17 );
						return;
					}
					break;
				default:
					return;
				}
				startTutorialMessage( Text.get( 114 ), 12 );
			} else
			{
				matchPhase = 9;
				phaseTicks = 0;
			}
		}
	}

	public static final void launchBall( Unit hitter, int type, int x, int z )
	{
		shotType = type;
		ballStart[0] = ball[0];
		ballStart[1] = ball[1];
		ballStart[2] = ball[2];
		ballTarget[0] = x;
		ballTarget[1] = 114688;
		ballTarget[2] = z;
		ballTime = 0;
		if( type != 6 && type != 7 )
		{
			if( type != 1 && type != 2 )
			{
				// Per-tick speed: 2621 (about 0.04) for most shots, 3145 for types 1 and 2, 3669
				// for 6 and 7.
				ballSpeed = 2621;
			} else
			{
				ballSpeed = 3145;
			}
		} else
		{
			ballSpeed = 3669;
		}
		if( hitter != null && type != 4 )
		{
			// Hits from a player scale speed by zone: near to near doubles it, near to far or far
			// to near keeps it, far to far takes three quarters.
			int fromZone = distanceZone( ballStart[0] );
			int toZone = distanceZone( ballTarget[0] );
			int factor;
			if( fromZone == 0 )
			{
				factor = toZone == 0 ? 131072 : 65536;
			} else
			{
				factor = toZone == 0 ? 65536 : 49152;
			}
			ballSpeed = mulFixed( ballSpeed, factor );
		}
		int startY;
		int peakY;
		int endY;
		int startT;
		int peakT;
		int endT;
		if( type != 2 && type != 7 )
		{
			startY = ballStart[1];
			peakY = hitter == null ? 327680 : 393216;
			endY = ballTarget[1];
			startT = 0;
			peakT = 32768;
			endT = 65536;
		} else
		{
			startY = ballTarget[1];
			peakY = ballStart[1];
			endY = ballTarget[1];
			startT = -65536;
			peakT = 0;
			endT = 65536;
		}
		// Fits y = a t squared + b t + c through the three points by divided differences: from 0,
		// a peak of 5.0 at 0.5 and 1.75 at 1, the slopes 1.75 and 10 give a = -16.5, b = 18.25 and
		// c = 0.
		int slopeEnd = divFixed( endY - startY, endT - startT );
		int slopePeak = divFixed( peakY - startY, peakT - startT );
		arcQuadratic = divFixed( slopeEnd - slopePeak, endT - peakT );
		arcLinear = slopePeak - mulFixed( arcQuadratic, peakT + startT );
		arcConstant = startY - mulFixed( arcQuadratic, squareFixed( startT ) ) - mulFixed( arcLinear, startT );
		playEffect( 65 );
		switch( matchType )
		{
		case 1:
		{
			// Tutorial: more than three hits in a practice phase end it with a message.
			lastHitter = hitter;
			if( hitter != null )
			{
				tutorialHits++;
			}
			switch( matchPhase )
			{
			case 6:
				if( tutorialHits > 3 )
				{
					startTutorialMessage( Text.get( 104 ), 8 );
					return;
				}
				break;
			case 7:
				if( tutorialHits > 3 )
				{
					startTutorialMessage( Text.get( 105 ), 8 );
					return;
				}
				break;
			// After the serving hit the tutorial moves to phase 11 and sets the server's action.
			case 10:
				matchPhase = 11;
				players[0].players[1].setAction( 1 );
				return;
			case 11:
				if( tutorialHits > 3 )
				{
					startTutorialMessage( Text.get( 106 ), 19 );
				}
				break;
			default:
				break;
			}
			return;
		}
		default:
		{
			// Both controllers replan for the new flight.
			controllers[0].planReactions();
			controllers[1].planReactions();
			lastHitter = hitter;
			// The serve swing turns phase 4 into the rally.
			if( matchPhase == 4 )
			{
				matchPhase = 5;
				players[server].players[1].setAction( 1 );
				return;
			}
			if( matchPhase == 5 && hitter != null )
			{
				int side = hitter.team.side;
				touchCounts[side]++;
				touchCounts[side == 0 ? 1 : 0] = 0;
				// four touches in a row lose the point
				if( touchCounts[side] == 4 )
				{
					matchPhase = 6;
					// A lost set point goes to step 4 (end of set); otherwise the serve passes to
					// the side that did not serve.
					int next = awardPoint( side ) ? 4 : server == 1 ? 0 : 1;
					showMessage( controllers[side].control == 1 ? Text.get( 74 ) : Text.get( 75 ), next );
				}
			}
			return;
		}
		}
	}
}
