/*
 * Shared base canvas for a card game with eight variants chosen by currentGame (0 to 7). It runs
 * the screen state machine and softkeys, loads sprite sheets in three sets, and keeps a 40 ms
 * timer thread that drives the clock and the intro timeouts. It also holds the dealing, cursor,
 * selection, auto-move and drawing logic of every variant. Every card move follows one pattern:
 * the card is pushed onto its new Pile at once, given 8-bit fixed-point start, target and
 * per-frame step values, flagged hidden, and appended to movingCards or queuedCards. Tableau piles
 * show a window from startIndex to endIndex with cards 10 px apart, cursorCard counts rows from
 * startIndex, and spreadPile and refreshPile keep the y positions in step with that window. A game
 * needs loadImages(2) for the card sizes, then initCardSprites for the sheet rectangles, then
 * dealNewGame, then the variant's deal animation method until dealPending clears; resetGame drops
 * all of this again.
 */
package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

// Base canvas of the game: screen states, image loading, softkey labels and the timer thread.
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
  /**
   * Owning midlet; this class reads its font (texts, drawText, drawWrapped, drawCentered) and its
   * pref object (firstRun, musicEnabled, scores, times).
   */
  protected SolitaireTHQ midlet;
  
  /**
   * Name of the RMS store that hasSavedGame and clearSavedGame open with create set to true, so
   * the store is made on first use. Record id currentGame + 2 holds the save data of each variant.
   */
  protected static String recordStoreName = "RS_SOL_8x1";
  
  /**
   * Opened and closed inside each call that uses it; no store stays open between calls.
   */
  RecordStore recordStore;
  
  /**
   * Buffer that clearSavedGame fills through dataOut before writing it as a record.
   */
  ByteArrayOutputStream byteOut;
  
  ByteArrayInputStream byteIn;
  
  DataInputStream dataIn;
  
  /**
   * MIDI resource stream opened by startMusic and closed by stopMusic; it stays open while the
   * player built from it exists.
   */
  private InputStream inStream;
  
  DataOutputStream dataOut;
  
  /**
   * Current screen id. setState is its only writer here; updateSoftkeys, ensureMusicPlaying,
   * drawTextBox and run all branch on it. Screens 1 and 2 time out through idleCountdown, 12 gets
   * the pause softkey, and pauseGame moves to 18.
   */
  protected int screen = 0;
  
  /**
   * Selected variant, 0 to 7. It picks the deal in dealNewGame, the card back column in
   * initCardSprites, the score row and the RMS record id. The value 8 means no variant is chosen,
   * and the help screens then use menuIndex in its place.
   */
  protected int currentGame = 8;
  
  /**
   * When 1, the status bar shows timeText and resetGame restarts the clock. When it is not 0,
   * recordScore also breaks equal move counts by time.
   */
  protected int timedGame = 0;
  
  /**
   * Horizontal offset, from the card's left edge, of the second rank sprite that drawCard paints
   * for full faces.
   */
  private int cardOffsetX = 2;
  
  /**
   * List of Integer label values built once in the constructor. Each softkey field holds a
   * position in this list, not the value itself.
   */
  private Vector softkeyLabels;
  
  /**
   * Set to lineHeight + 2 in the constructor; drawTextBox counts it in the height it centres.
   */
  public int headerHeight = 0;
  
  /**
   * This and the next seven label fields are positions in softkeyLabels returned by
   * addSoftkeyLabel, stored once in the constructor and passed to setSoftkey by updateSoftkeys.
   */
  protected int skipLabel;
  
  protected int selectLabel;
  
  protected int backLabel;
  
  protected int quitLabel;
  
  protected int textNextLabel;
  
  protected int textEndLabel;
  
  protected int confirmLabel;
  
  protected int pauseLabel;
  
  /**
   * Position in softkeyLabels shown on the left softkey, or -1 for none; paintSoftkeys draws
   * nothing for -1, and the right softkey field works the same way.
   */
  protected int leftSoftkey = -1;
  
  protected int rightSoftkey = -1;
  
  public int loadingScreenColor = 16777215;
  
  public int colorBack = 0;
  
  public int loadingBarColor = 16777215;
  
  public int splashColor = 16777215;
  
  public int backColor = 0;
  
  /**
   * Fill colour of the frame drawn behind text softkey labels in paintSoftkeys.
   */
  private int panelColor = 9839616;
  
  private int panelShade = 0;
  
  /**
   * Per-line spacing that drawTextBox adds when it centres a box vertically: one line height plus
   * 3 px.
   */
  public int gap = TextMetrics.lineHeight + 3;
  
  /**
   * Horizontal padding on each side of the widest line in measureTextBox.
   */
  private int textGap = TextMetrics.TEXT_GAP;
  
  public int marginX = 15;
  
  public int marginY = 24;
  
  /**
   * Number of screen columns. columnWidth is areaWidth / pileCount, columns[] has this length, and
   * sideways cursor moves wrap modulo this value.
   */
  public int pileCount = 10;
  
  /**
   * Source rectangles [x, y, w, h] in menu.png (images[2]). drawNinePatch uses 4 to 7 as corners,
   * 2 and 3 as top and bottom edges, 0 and 1 as side edges, 14 as a body tile and 17 as the
   * highlighted body tile; 11 and 10 are the upper and lower markers of drawScrollMarker and
   * drawScrollText.
   */
  public int[][] menuRects = new int[][] { { 0, 4, 4, 16 }, { 14, 4, 4, 16 }, { 4, 0, 10, 4 }, { 4, 20, 10, 4 }, { 0, 0, 4, 4 }, { 14, 0, 4, 4 }, { 0, 20, 4, 4 }, { 14, 20, 4, 4 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 18, 5, 9, 6 }, { 18, 0, 9, 6 }, { 18, 11, 6, 9 }, { 23, 11, 6, 9 }, { 4, 4, 10, 16 }, { 0, 24, 4, 16 }, { 14, 24, 4, 16 }, { 4, 24, 10, 16 } };
  
  /**
   * Inset used around softkey text and at the ends of the scroll bar track.
   */
  private int markerInset = 3;
  
  /**
   * Left and right margin of scrolling text; setupScroll and drawScrollText use the same width, so
   * the counted lines match the drawn ones.
   */
  private int sideMargin = 5;
  
  /**
   * Set the first time screen 5 is entered. Before that, screen 3 may skip itself and screens 3
   * and 4 show no back softkey.
   */
  protected boolean introDone;
  
  /**
   * Cleared by resetGame at every new deal.
   */
  protected boolean gameRestored = false;
  
  /**
   * Wrapped line count of the current scroll text, set by setupScroll.
   */
  protected int scrollLineCount = 0;
  
  /**
   * Lines that fit in scrollViewHeight; setupScroll sets it to (height - 1) / lineHeight.
   */
  protected int scrollVisibleLines = 0;
  
  /**
   * First shown line, 1-based; setupScroll starts it at 1 and scrollLastLine at
   * scrollVisibleLines.
   */
  protected int scrollFirstLine = 0;
  
  protected int scrollLastLine = 0;
  
  protected int scrollViewHeight = 0;
  
  /**
   * Highlighted entry of the current menu. pauseGame resets it to 0, and screens 9 and 16 use it
   * as the variant index while currentGame is 8, so it must then stay within 0 to 7.
   */
  protected int menuIndex = 0;
  
  /**
   * This and the following text fields and arrays are indices into midlet.font.texts.
   */
  protected int musicPromptTextId = 47;
  
  protected int[] languageTextIds = new int[] { 5, 6, 7, 8, 9 };
  
  protected int[] noYesTextIds = new int[] { 3, 4 };
  
  protected int languagePromptTextId = 2;
  
  /**
   * Entry chosen on the music screen; setState(18) sets it to 1 when music is enabled in the
   * preferences and to 0 otherwise.
   */
  protected int musicChoice = 0;
  
  protected int[] mainMenuTextIds = new int[] { 13, 14, 15, 16, 17, 18 };
  
  protected int quitPromptTextId = 19;
  
  protected int[] savedGameMenuTextIds = new int[] { 48, 70 };
  
  protected int optionsTitleTextId = 69;
  
  protected int resetScoresTitleTextId = 22;
  
  protected int timerChoice = 0;
  
  protected int[] optionsMenuTextIds = new int[] { 20, 21, 22 };
  
  protected int[] pauseMenuTextIds = new int[] { 48, 49, 43, 50 };
  
  protected int pauseTitleTextId = 15;
  
  protected int[] gameNameTextIds = new int[] { 26, 27, 28, 29, 30, 31, 32, 33 };
  
  protected int gameChoice = 0;
  
  protected int gamesTitleTextId = 34;
  
  protected int[] rulesTextIds;
  
  protected int helpTitleTextId;
  
  protected int[] controlsTextIds;
  
  protected int controlsTitleTextId;
  
  protected int[] scoreColumnTextIds;
  
  protected int bestScoresTitleTextId;
  
  protected int resultTitleTextId;
  
  protected int noMoreMovesTextId;
  
  protected int[] resultMenuTextIds;
  
  protected int winTextId;
  
  protected int gameOverTextId;
  
  protected int savedGameTitleTextId;
  
  protected int resultRow;
  
  protected int restartPromptTextId;
  
  protected int quitToMenuPromptTextId;
  
  /**
   * Three image sets, one per loadImages type. The position in each row is the slot in images[],
   * so a slot means the same sheet in every set: 2 menu, 3 banner, 4 textures, 5 cards, 6 and 9
   * rank strips, 7 suit icons, 8 cursor, 10 titles, 11 status tile, 12 banner tile, 13 softkey
   * icons. Empty names leave the slot null.
   */
  private String[][] imageNames;
  
  /**
   * Current image set, replaced by a new array on every loadImages call with a type of 0 or more.
   */
  public Image[] images;
  
  /**
   * Loading progress; each loadImages call and each image it loads adds one and requests a
   * repaint.
   */
  protected int loadCount;
  
  protected int loadSteps;
  
  /**
   * Cell sizes of the sprite strips, all derived in loadImages from the sheet sizes divided by
   * their cell counts.
   */
  private int rankWidth;
  
  private int rankHeight;
  
  private int suitIconWidth;
  
  private int suitIconHeight;
  
  private int innerRankWidth;
  
  private int innerRankHeight;
  
  protected int backgroundTileWidth;
  
  protected int backgroundTileHeight;
  
  protected int gameTitleWidth;
  
  protected int gameTitleHeight;
  
  private int buttonW;
  
  private int buttonH;
  
  private int cardWidth;
  
  public int cardHeight;
  
  public int bannerWidth;
  
  public int bannerHeight;
  
  public int bannerTileWidth;
  
  private int statusTileWidth;
  
  public int statusTileHeight;
  
  private int cursorWidth;
  
  private int cursorHeight;
  
  /**
   * Card sheet (images[5]), six card-sized columns by two rows; initCardSprites builds the face,
   * selected, empty-slot and back rectangles from it.
   */
  public Image cardSheet;
  
  private Image rankImage;
  
  private Image innerRankImage;
  
  /**
   * Rectangles [x, y, w, h] in cardSheet, filled by initCardSprites; index 0 is the upper row and
   * 1 the lower row of the same column.
   */
  public int[][] backRects;
  
  public int[][] faceRects;
  
  private int[] selectedFaceRect;
  
  private int[] emptySlotRect;
  
  /**
   * Scratch rectangle reallocated by each bounds helper and by drawCard, so a rect returned
   * earlier is not overwritten by the next call.
   */
  private int[] spriteRect;
  
  protected int[] backgroundTileRect;
  
  /**
   * Clock base. Elapsed time is lastTick - startTime, and run pushes startTime forward by any time
   * that must not count, such as a stopped clock or a long gap.
   */
  protected long startTime;
  
  protected long lastTick;
  
  protected long elapsedTime;
  
  protected long currentTick;
  
  /**
   * Start of the current frame; run sleeps until 40 ms past it.
   */
  private long frameStart;
  
  /**
   * While true, run moves startTime along with the clock, so elapsedTime stays frozen; the
   * constructor starts with it set.
   */
  protected boolean clockStopped;
  
  /**
   * Clock text as MM:SS, rebuilt by run each frame unless timeFrozen is set, and reset by
   * resetGame for timed games.
   */
  protected String timeText;
  
  /**
   * Time text kept for the result box and for recordScore.
   */
  protected String finalTimeText;
  
  protected long minutesTens;
  
  protected long minutesOnes;
  
  protected long secondsTens;
  
  protected long secondsOnes;
  
  /**
   * Timer thread; the constructor creates it without starting it, and resumeGame makes a fresh one
   * when the loop has stopped.
   */
  public Thread gameThread;
  
  /**
   * Loop flag of run; stopGame clears it and the loop ends after its current frame.
   */
  private boolean running;
  
  /**
   * When set, run stops rebuilding timeText, so the shown time stays as it was.
   */
  protected boolean timeFrozen;
  
  /**
   * Time in ms before screens 1 and 2 advance by themselves; idleCountdown counts it down 40 per
   * frame.
   */
  private int idleDelay;
  
  private int idleCountdown;
  
  protected int gameAction;
  
  int areaWidth;
  
  int areaHeight;
  
  /**
   * Scratch list of card numbers, shuffled by shuffleDeck and turned into Card objects; each deal
   * sets it to null afterwards.
   */
  private int[] deckOrder;
  
  /**
   * Time of the last select press; a press less than 300 ms later sets doubleClick.
   */
  protected long lastClickTime;
  
  private boolean doubleClick;
  
  /**
   * Starting rank (1 to 13) of the case 5 deal. Relative ranks are computed as (rank + 13 -
   * baseRank) % 13 + 1, so the base rank counts as 1.
   */
  protected int baseRank;
  
  /**
   * Set by drawFreeCellCells to one more than the number of empty cells, and used by
   * handleFreeCellSelect as a factor of the longest run that may move.
   */
  protected int emptyCellsPlusOne;
  
  /**
   * Length of the run selected in handleFreeCellSelect; a cell accepts only a run of length 1.
   */
  private int heldRunLength;
  
  /**
   * Empty tableau columns, recounted by drawFreeCellTableau on every pass.
   */
  protected int emptyColumnCount;
  
  /**
   * Tableau column to return to when the cursor leaves the stock in the layouts that use it.
   */
  private int returnColumn;
  
  /**
   * Vertical gap around each grid cell in the case 7 layout; setupPairsBoard sets it to 4.
   */
  protected int cardMargin;
  
  protected int heldCardRow;
  
  /**
   * Index of the foundation that receives the next completed run in drawSpiderTableau and
   * drawScorpionTableau.
   */
  protected int completedRuns;
  
  /**
   * Column whose top run is being sent to a foundation card by card, or -1. It returns to -1 when
   * the card that leaves has rank 13.
   */
  protected int completedRunPile;
  
  /**
   * Read by moveTriPeaksCursor, which lets the cursor return to the layout only while it is below
   * 3.
   */
  protected int peaksCleared;
  
  /**
   * Four rows by ten columns of the case 2 layout; null cells are positions without a card. Row 3
   * is drawn highest on screen and row 0 lowest.
   */
  protected Card[][] tableau;
  
  /**
   * Whole deck in deal order while dealing; fillStock and dealTriPeaksStock set it to null once
   * the stock is filled.
   */
  private Card[] allCards;
  
  /**
   * Copy of the first tableauCardCount cards of allCards, made by copyDeck for the column deal and
   * released afterwards.
   */
  private Card[] tableauCards;
  
  /**
   * Top-row piles. Slot 0 is the stock in most variants and slot 1 the waste where there is one;
   * slots from firstFoundation on are the foundations. Each Pile's column field is its screen
   * column.
   */
  protected Pile[] foundations;
  
  /**
   * Card picked up by the last select press, the first card of a selected run, or null when
   * nothing is held.
   */
  protected Card heldCard;
  
  /**
   * Tableau piles, pileCount long. A Pile with count -1 is not in use, and every walk over columns
   * skips it.
   */
  protected Pile[] columns;
  
  /**
   * Four by four grid of two-card piles used by case 7.
   */
  protected Pile[][] tableauPiles;
  
  /**
   * Up to drawCount visible waste cards, oldest first; null slots are empty.
   */
  protected Card[] wasteFan;
  
  /**
   * Screen columns of the top-row slots from left to right, used to step the cursor sideways along
   * the top row.
   */
  protected int[] pileOrder;
  
  /**
   * Cards in the stock and waste together; the move code lowers it when a stock or waste card
   * leaves for a column or foundation.
   */
  protected int dealCount;
  
  /**
   * Cards still in the stock part of foundations[0]; turnStock counts it down while turning and
   * back up while recycling.
   */
  protected int stockLeft;
  
  /**
   * Cards turned per stock press, and also the number of waste cards fanned out.
   */
  protected int drawCount;
  
  protected int deckSize;
  
  private int tableauCardCount;
  
  /**
   * Top-row y. Most deals set it to 10 and place the tableau at 2 * stockY + cardHeight.
   */
  protected int stockY;
  
  /**
   * Y of the first visible tableau row; later rows follow 10 px apart.
   */
  protected int tableauY;
  
  /**
   * Index of the first true foundation in foundations; slots before it are stock, waste or cells.
   */
  protected int firstFoundation;
  
  /**
   * Screen column of the cursor. In case 7 it is the grid column and cursorCard the grid row.
   */
  protected int cursorPile;
  
  /**
   * Cursor row counted from the pile's startIndex, so the card is cards[cursorCard + startIndex];
   * -1 on the top row.
   */
  protected int cursorCard;
  
  /**
   * Target of the cursor; startCursorMove animates cursorDrawX and cursorDrawY towards it.
   */
  protected int cursorX;
  
  protected int cursorY;
  
  /**
   * Rank limit for automatic moves. paintFoundations sets it to one above the lowest foundation
   * top, or 1 when any foundation is empty; drawCanfieldFoundations does the same in relative
   * ranks.
   */
  protected int maxRank;
  
  /**
   * Width of one screen column; column c starts at c * columnWidth.
   */
  protected int columnWidth;
  
  /**
   * True when the cursor is on the tableau, false on the top row.
   */
  protected boolean cursorOnTableau;
  
  /**
   * True until the deal animation method has queued its last card; dealNewGame and resetGame set
   * it.
   */
  protected boolean dealPending;
  
  private int animSteps;
  
  /**
   * Last Manhattan distance measured to choose an animation step count.
   */
  public int moveDistance;
  
  /**
   * Height of the board area; lastVisibleRow and the lower scroll marker are derived from it.
   */
  protected int boardHeight;
  
  /**
   * Last row index of a pile window; a window shows lastVisibleRow + 1 cards.
   */
  protected int lastVisibleRow;
  
  /**
   * Leftmost used column of the variant's layout.
   */
  public int firstColumn;
  
  /**
   * Cards in flight, appended with movingCount; every deal sizes it to 52.
   */
  public Card[] movingCards;
  
  /**
   * Cards waiting to animate (deal, flips, recycling), appended with queuedCount.
   */
  public Card[] queuedCards;
  
  public int movingCount;
  
  public int queuedCount;
  
  public boolean dealtOut;
  
  public boolean dealInProgress;
  
  /**
   * Set to areaWidth + areaHeight; distance thresholds at its quarters choose 6, 8, 10 or 12
   * animation steps.
   */
  public int maxDistance;
  
  /**
   * True while the cursor slides towards its target; startCursorMove sets it.
   */
  public boolean cursorMoving;
  
  public int cursorDrawX;
  
  public int cursorDrawY;
  
  /**
   * Cursor slide state: target, per-step delta and position in 8-bit fixed point, and steps left.
   */
  private int cursorTargetX;
  
  private int cursorTargetY;
  
  private int cursorStepX;
  
  private int cursorStepY;
  
  private int cursorFixedX;
  
  private int cursorFixedY;
  
  private int cursorStepsLeft;
  
  /**
   * True while loadImages runs.
   */
  protected boolean loadingImages;
  
  /**
   * pauseGame does nothing until this is true; resetGame clears it.
   */
  protected boolean boardReady;
  
  /**
   * Counted up by the move methods and stock presses. The status bar shows it as points and
   * recordScore stores it, with lower values ranking higher.
   */
  public int movesMade;
  
  /**
   * Looping MIDI player; null when no music plays.
   */
  Player music;
  
  static {
    String[] prompts = new String[] { "YOUR LANGUAGE ?", "VOTRE LANGUE ?", "IHRE SPRACHE ?", "\u00bf TU IDIOMA ?", "TUA LINGUA ?" };
  }
  
  /**
   * Builds text ids, image names, softkey labels and timer state, then loads image set 0.
   * loadImages(0) ends by calling advanceState, so the canvas is already on screen 1 with its skip
   * softkey when the constructor returns.
   */
  public SolitaireCanvas(SolitaireTHQ midlet) {
    this.rulesTextIds = new int[] { 53, 55, 57, 59, 61, 63, 65, 67 };
    this.helpTitleTextId = 16;
    this.controlsTextIds = new int[] { 54, 56, 58, 60, 62, 64, 66, 68 };
    this.controlsTitleTextId = 24;
    this.scoreColumnTextIds = new int[] { 44, 45, 38 };
    this.bestScoresTitleTextId = 14;
    this.resultTitleTextId = 0;
    this.noMoreMovesTextId = 51;
    this.resultMenuTextIds = new int[] { 39, 38, 43, 50 };
    this.winTextId = 40;
    this.gameOverTextId = 41;
    this.resultRow = 3;
    this.restartPromptTextId = 71;
    this.quitToMenuPromptTextId = 72;
    // Row 0 is the boot set, row 1 the menu set and row 2 the game set; loadImages takes the row
    // number as its type.
    this.imageNames = new String[][] { { "ex.png", "", "", "", "", "", "", "", "", "", "", "", "", "signes.png" }, { "", "", "menu.png", "bandeau.png", "textures.png", "", "", "", "", "", "titresjeux.png", "", "bandeausuite.png", "signes.png" }, { "", "", "menu.png", "", "textures.png", "cartes.png", "chiffres.png", "couleur.png", "curseur.png", "intcarte.png", "", "cadre.png", "", "signes.png" } };
    this.loadCount = 0;
    // Fixed step count for the loading bar.
    this.loadSteps = 3;
    this.backRects = new int[2][4];
    this.spriteRect = new int[4];
    // The clock starts stopped (clockStopped below), so run keeps moving startTime until a game
    // starts it.
    this.startTime = System.currentTimeMillis();
    this.lastTick = this.startTime;
    this.elapsedTime = 0L;
    this.currentTick = this.startTime;
    this.clockStopped = true;
    this.timeText = "00:00";
    this.running = true;
    this.timeFrozen = false;
    // 2000 ms at 40 ms per frame gives 50 frames on each timed intro screen.
    this.idleDelay = 2000;
    this.idleCountdown = this.idleDelay;
    this.gameAction = -10000;
    this.completedRunPile = -1;
    this.dealtOut = false;
    this.dealInProgress = true;
    this.cursorMoving = false;
    this.loadingImages = false;
    this.boardReady = false;
    this.midlet = midlet;
    // The canvas size is read once here; the layout code uses these copies, except measureTextBox,
    // which calls getWidth.
    this.areaWidth = getWidth();
    this.areaHeight = getHeight();
    this.softkeyLabels = new Vector();
    this.headerHeight = TextMetrics.lineHeight + 2;
    // setSize(0) empties the label list, so the label positions start at 0 and the fields below
    // get 0 to 7 in order.
    clearSoftkeys();
    this.softkeyLabels.setSize(0);
    // Example: (1, 3) stores 3001 at position 0, so skipLabel is 0 and paintSoftkeys shows frame 2
    // of the icon strip.
    this.skipLabel = addSoftkeyLabel(1, 3);
    this.selectLabel = addSoftkeyLabel(10, 4);
    this.backLabel = addSoftkeyLabel(11, 5);
    this.pauseLabel = addSoftkeyLabel(15, 1);
    this.quitLabel = addSoftkeyLabel(18, 2);
    this.textNextLabel = addSoftkeyLabel(24, 4);
    this.textEndLabel = addSoftkeyLabel(25, 4);
    this.confirmLabel = addSoftkeyLabel(46, 4);
    // Screen is still 0 here, which matches no softkey, so both stay -1.
    updateSoftkeys();
    // The thread is created but not started in this constructor.
    this.gameThread = new Thread(this);
    loadImages(0);
    System.out.println("/images/240x320.png");
    try {
      // Slot 1 gets a full-screen image. The next loadImages with a type of 0 or more allocates a
      // new array, so this image lasts only until then.
      this.images[1] = Image.createImage("/images/240x320.png");
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  /**
   * Canvas hidden: the player is stopped and released.
   */
  protected void hideNotify() {
    stopMusic();
  }
  
  /**
   * Canvas shown again: music restarts unless the current screen is one that plays none.
   */
  protected void showNotify() {
    ensureMusicPlaying();
  }
  
  // Values of 1000 and above refer to an icon in signes.png instead of a text.
  private int addSoftkeyLabel(int id, int iconIndex) {
    if (iconIndex > 0)
      id += iconIndex * 1000; 
    // The returned value is the position in softkeyLabels, not the message id. Softkey fields store
    // this index and paintSoftkeys looks the value up again.
    this.softkeyLabels.addElement(new Integer(id));
    return this.softkeyLabels.size() - 1;
  }
  
  /**
   * Slot 0 is the left key and 2 the right key; slot 1 is accepted and ignored.
   */
  private void setSoftkey(short slot, int labelIndex) {
    switch (slot) {
      case 0:
        this.leftSoftkey = labelIndex;
        break;
      case 2:
        this.rightSoftkey = labelIndex;
        break;
      case 1:
        break;
    } 
  }
  
  private void clearSoftkeys() {
    this.leftSoftkey = -1;
    this.rightSoftkey = -1;
  }
  
  /**
   * Right key first, then left. Values below 1000 are text ids drawn in a framed panel sized to
   * the text; larger values pick a frame of the five-frame icon strip in images[13], shown through
   * a clip one frame wide.
   */
  protected final void paintSoftkeys(Graphics g) {
    if (this.rightSoftkey != -1) {
      int messageId;
      if ((messageId = ((Integer)this.softkeyLabels.elementAt(this.rightSoftkey)).intValue()) < 1000) {
        // Panel width is text width + 2 * markerInset + 2: a 30 px text with inset 3 gives 38 px,
        // placed so its right edge meets the screen edge.
        drawFrame(g, this.areaWidth - (TextMetrics.textWidth(this.midlet.font.texts[messageId]) + 2 * this.markerInset + 2), this.areaHeight - (TextMetrics.lineHeight + 2 * this.markerInset), TextMetrics.textWidth(this.midlet.font.texts[messageId]) + 2 * this.markerInset + 2, TextMetrics.lineHeight + 2 * this.markerInset, this.panelColor, 0);
        this.midlet.font.drawText(g, this.areaWidth - (TextMetrics.textWidth(this.midlet.font.texts[messageId]) + this.markerInset + 1), this.areaHeight - (TextMetrics.lineHeight + this.markerInset), this.midlet.font.texts[messageId]);
      } else {
        // Icon label: 1000 per icon step was added in addSoftkeyLabel, so icon index 4 (stored as 4000
        // + id) selects frame 3 of the five-frame strip.
        int frame = messageId / 1000 - 1;
        try {
          // The clip covers the bottom-right frame cell; the image is shifted left by frame *
          // (buttonW / 5) so the chosen frame lands inside it.
          g.setClip(this.areaWidth - this.buttonW / 5, this.areaHeight - this.buttonH, this.buttonW / 5, this.buttonH);
          g.drawImage(this.images[13], this.areaWidth - this.buttonW / 5 - this.buttonW / 5 * frame, this.areaHeight - this.buttonH, 20);
        } catch (Exception e) {
          e.printStackTrace();
        } 
      } 
    } 
    if (this.leftSoftkey != -1) {
      int messageId;
      if ((messageId = ((Integer)this.softkeyLabels.elementAt(this.leftSoftkey)).intValue()) < 1000) {
        drawFrame(g, 0, this.areaHeight - (TextMetrics.lineHeight + 2 * this.markerInset), TextMetrics.textWidth(this.midlet.font.texts[messageId]) + 2 * this.markerInset + 2, TextMetrics.lineHeight + 2 * this.markerInset, this.panelColor, 0);
        this.midlet.font.drawText(g, this.markerInset + 1, this.areaHeight - (TextMetrics.lineHeight + this.markerInset), this.midlet.font.texts[messageId]);
      } else {
        int frame = messageId / 1000 - 1;
        // Same icon drawing as the right key, clipped to the bottom-left cell instead.
        g.setClip(0, this.areaHeight - this.buttonH, this.buttonW / 5, this.buttonH);
        g.drawImage(this.images[13], -this.buttonW / 5 * frame, this.areaHeight - this.buttonH, 20);
      } 
    } 
    // Restored because the icon drawing narrowed the clip.
    g.setClip(0, 0, this.areaWidth, this.areaHeight);
  }
  
  /**
   * Both keys are recomputed from screen alone. Later checks for the same slot overwrite earlier
   * ones; screen 5, for example, ends with quit on the left and select on the right.
   */
  private void updateSoftkeys() {
    clearSoftkeys();
    if (this.screen == 1 || this.screen == 2)
      setSoftkey((short)2, this.skipLabel); 
    if (this.screen == 5)
      setSoftkey((short)0, this.quitLabel); 
    if (this.screen == 5 || this.screen == 7 || this.screen == 10 || this.screen == 4 || this.screen == 3 || this.screen == 15 || this.screen == 19 || this.screen == 20 || this.screen == 21)
      setSoftkey((short)2, this.selectLabel); 
    // Screens 3 and 4 show back only once introDone is set; & on two booleans gives the same
    // result as && here.
    if (this.screen == 7 || this.screen == 8 || this.screen == 16 || this.screen == 9 || this.screen == 10 || this.screen == 4 & this.introDone || this.screen == 15 || this.screen == 3 & this.introDone || this.screen == 11 || this.screen == 6 || this.screen == 17 || this.screen == 18 || this.screen == 19 || this.screen == 20 || this.screen == 21)
      setSoftkey((short)0, this.backLabel); 
    if (this.screen == 9)
      setSoftkey((short)2, this.textNextLabel); 
    if (this.screen == 16)
      setSoftkey((short)2, this.textEndLabel); 
    // Confirm takes the right key; screens 13 and 14 get no other softkey.
    if (this.screen == 17 || this.screen == 6 || this.screen == 18 || this.screen == 14 || this.screen == 13)
      setSoftkey((short)2, this.confirmLabel); 
    if (this.screen == 12)
      setSoftkey((short)0, this.pauseLabel); 
  }
  
  /**
   * Each step counts one unit of loading progress and requests a repaint.
   */
  private void advanceLoadingBar() {
    this.loadCount++;
    repaint();
  }
  
  /**
   * Type 0, 1 or 2 loads that row of imageNames into a new images array; type -1 loads nothing and
   * only re-derives the game sheet sizes from the current images. Sizes come from the sheet
   * dimensions divided by fixed cell counts.
   */
  public final void loadImages(int type) {
    this.loadingImages = true;
    int i = 0;
    try {
      if (type != -1) {
        advanceLoadingBar();
        // A fresh array drops every image of the previous set, including slot 1 from the
        // constructor.
        this.images = new Image[(this.imageNames[type]).length];
        for (i = 0; i < (this.imageNames[type]).length; i++) {
          // String literals are interned in Java, so comparing the reference with "" picks out the
          // empty slots.
          if (this.imageNames[type][i] != "") {
            advanceLoadingBar();
            this.images[i] = Image.createImage("/images/big/" + this.imageNames[type][i]);
          } 
        } 
      } 
    } catch (Exception e) {
      // On a failure the remaining images of the set are not loaded and their slots stay null; i
      // still names the failing file.
      e.printStackTrace();
      System.out.println("Failure: /images/big/" + this.imageNames[type][i]);
    } 
    // Every type but 0 needs the texture strip, which is five tiles wide.
    if (type != 0) {
      this.backgroundTileWidth = this.images[4].getWidth() / 5;
      this.backgroundTileHeight = this.images[4].getHeight();
      // Menu set: banner, banner tile, and the 2 by 4 grid of game titles read by
      // getGameTitleBounds.
      if (type == 1) {
        this.bannerWidth = this.images[3].getWidth();
        this.bannerHeight = this.images[3].getHeight();
        this.bannerTileWidth = this.images[12].getWidth();
        this.images[12].getHeight();
        this.gameTitleWidth = this.images[10].getWidth() / 2;
        this.gameTitleHeight = this.images[10].getHeight() / 4;
      } else if (type == 2 || type == -1) {
        // Game set, or a re-derive with -1: status tile, suit icons (4 by 2), cursor (2 frames),
        // cards (6 by 2) and the two 13 by 3 rank strips.
        this.statusTileWidth = this.images[11].getWidth();
        this.statusTileHeight = this.images[11].getHeight();
        this.suitIconWidth = this.images[7].getWidth() / 4;
        this.suitIconHeight = this.images[7].getHeight() / 2;
        this.cursorWidth = this.images[8].getWidth() / 2;
        this.cursorHeight = this.images[8].getHeight();
        this.cardSheet = this.images[5];
        // These two sizes must be set before initCardSprites, which builds every card rectangle
        // from them.
        this.cardWidth = this.cardSheet.getWidth() / 6;
        this.cardHeight = this.cardSheet.getHeight() / 2;
        this.rankImage = this.images[6];
        // The narrow rank strip is divided with 2 extra pixels: a 128 px strip gives (128 + 2) /
        // 13 = 10 px per rank.
        this.rankWidth = (this.rankImage.getWidth() + 2) / 13;
        this.rankHeight = this.rankImage.getHeight() / 3;
        this.innerRankImage = this.images[9];
        this.innerRankWidth = this.innerRankImage.getWidth() / 13;
        this.innerRankHeight = this.innerRankImage.getHeight() / 3;
      } 
    } else {
      // Boot set: the softkey icon strip gives buttonW and buttonH, which paintSoftkeys divides
      // into five frames.
      this.buttonW = this.images[13].getWidth();
      this.buttonH = this.images[13].getHeight();
      // The screen leaves 0 only once the boot images exist.
      advanceState();
    } 
    this.loadingImages = false;
  }
  
  /**
   * Moves to the next screen, loading the menu images on the way out of screens 2 and 3. Screen 1
   * goes straight to 2 without loading anything.
   */
  protected final void advanceState() {
    if (this.screen == 1) {
      setState(2);
      return;
    } 
    // The menu set must exist before screen 3 draws.
    if (this.screen == 2)
      loadImages(1); 
    if (this.screen == 3)
      loadImages(1); 
    setState(this.screen + 1);
  }
  
  /**
   * Sets the screen, prepares its scroll text and recomputes the softkeys. For screen 3 the
   * recursive call recomputes them for screen 4, and the outer call then does it again with the
   * same result.
   */
  protected final void setState(int state) {
    this.screen = state;
    int decorationHeight = 0;
    // Space taken by the decorations of text screens. With marginY 24 and the menuRects heights 4,
    // 4 and 16 it is 48 + bannerHeight + 24 + 24 = 96 + bannerHeight.
    if (this.screen == 9 || this.screen == 17 || this.screen == 16 || this.screen == 8)
      decorationHeight = 2 * this.marginY + this.bannerHeight + this.menuRects[2][3] + this.menuRects[3][3] + this.menuRects[14][3] + this.marginY; 
    switch (this.screen) {
      case 1:
        // Restarts the 2000 ms countdown for this intro screen.
        this.idleCountdown = this.idleDelay;
        break;
      case 2:
        this.idleCountdown = this.idleDelay;
        break;
      case 5:
        this.introDone = true;
        break;
      case 3:
        // The first visit to screen 3 skips ahead to screen 4 unless firstRun (true until the
        // preferences are first saved) was set. The flag is cleared either way, so it applies once.
        if (!this.introDone) {
          if (!this.midlet.pref.firstRun)
            setState(this.screen + 1); 
          this.midlet.pref.firstRun = false;
        } 
        break;
      case 9:
        // When currentGame is 8, the help text is chosen by menuIndex instead. Both values index the
        // 8-entry frame arrays, so they must stay in the range 0 to 7.
        if (this.currentGame == 8) {
          // With no variant chosen, the help view is 20 px shorter (menuRects heights 4 + 16) to
          // leave room for one more box row.
          setupScroll(this.areaHeight - decorationHeight - this.menuRects[2][3] - this.menuRects[14][3], this.rulesTextIds[this.menuIndex]);
          break;
        } 
        setupScroll(this.areaHeight - decorationHeight, this.rulesTextIds[this.currentGame]);
        break;
      case 16:
        if (this.currentGame == 8) {
          setupScroll(this.areaHeight - decorationHeight, this.controlsTextIds[this.menuIndex]);
          break;
        } 
        setupScroll(this.areaHeight - decorationHeight, this.controlsTextIds[this.currentGame]);
        break;
      case 8:
        // Screen 8 always shows text 52.
        setupScroll(this.areaHeight - decorationHeight, 52);
        break;
      case 17:
        setupScroll(this.areaHeight - decorationHeight, this.rulesTextIds[this.currentGame]);
        break;
      case 18:
        if (this.midlet.pref.musicEnabled) {
          this.musicChoice = 1;
          break;
        } 
        this.musicChoice = 0;
        break;
    } 
    updateSoftkeys();
  }
  
  /**
   * Frame loop of about 40 ms. Each frame updates the clock, counts down the intro timers,
   * rebuilds timeText and requests a repaint; an exception ends only that frame, and the loop goes
   * on while running is set.
   */
  public void run() {
    while (this.running) {
      try {
        this.frameStart = System.currentTimeMillis();
        if (!this.clockStopped) {
          // Elapsed time uses lastTick from the previous frame, so it trails real time by one
          // frame.
          this.elapsedTime = Math.abs(this.lastTick - this.startTime);
          this.currentTick = System.currentTimeMillis();
          // A gap over 5 s, or a clock going back, is not counted: after an 8 s suspend, startTime
          // moves 8000 ms forward and elapsedTime is unchanged.
          if (this.currentTick - this.lastTick > 5000L || this.currentTick - this.lastTick < 0L)
            this.startTime += this.currentTick - this.lastTick; 
          this.lastTick = this.currentTick;
        } else {
          // Stopped clock: startTime moves by the whole frame delta, so lastTick - startTime stays
          // the same.
          this.elapsedTime = Math.abs(this.lastTick - this.startTime);
          this.currentTick = System.currentTimeMillis();
          this.startTime += this.currentTick - this.lastTick;
          this.lastTick = this.currentTick;
        } 
        if (this.screen == 1 || this.screen == 2) {
          // Counts frames, not real time: 40 per frame however long the frame really took.
          this.idleCountdown -= 40;
          if (this.idleCountdown <= 0)
            advanceState(); 
        } 
        if (!this.timeFrozen) {
          long time = this.elapsedTime;
          // Example: 754000 ms gives minutes 12 (tens 1, ones 2) and 34 s (tens 3, ones 4), so the
          // text is 12:34.
          this.minutesTens = time / 60000L / 10L;
          this.minutesOnes = time / 60000L % 10L;
          this.secondsTens = time % 60000L / 10000L;
          this.secondsOnes = time % 10000L / 1000L;
          this.timeText = new StringBuffer().append(Long.toString(this.minutesTens)).append(Long.toString(this.minutesOnes)).append(":").append(Long.toString(this.secondsTens)).append(Long.toString(this.secondsOnes)).toString();
        } 
        repaint();
        // Sleeps in 3 ms slices until 40 ms have passed since frameStart, so a slow frame waits
        // less.
        do {
          Thread.sleep(3L);
        } while (System.currentTimeMillis() - this.frameStart < 40L);
      } catch (Exception e) {}
    } 
  }
  
  /**
   * The loop ends after its current frame; resumeGame starts a new thread later.
   */
  public void stopGame() {
    this.running = false;
    stopMusic();
  }
  
  /**
   * A finished Thread cannot be restarted, so a new one is made only when the loop has stopped.
   * Music restarts either way, subject to the screen test in ensureMusicPlaying.
   */
  public void resumeGame() {
    if (!this.running) {
      this.running = true;
      this.gameThread = new Thread(this);
      this.gameThread.start();
    } 
    ensureMusicPlaying();
  }


    /**
     * Builds piles, deck and cursor for the variant chosen by currentGame. Cases 6 and 7 hand off
     * to setupScorpionBoard and setupPairsBoard, and any other value sets only the common fields. Column width is
     * areaWidth split evenly across pileCount, so with 176 px and 10 piles each column is 17 px.
     */
    public final void dealNewGame() {
        this.columns = new Pile[this.pileCount];
        // For a 176 by 208 screen this is 384, so the step thresholds in startCardMove and
        // startCursorMove fall at 96, 192 and 288 px.
        this.maxDistance = this.areaWidth + this.areaHeight;
        this.columnWidth = this.areaWidth / this.pileCount;
        this.lastClickTime = System.currentTimeMillis();
        this.doubleClick = false;
        this.cursorOnTableau = true;
        // The deal animation method clears dealPending once its last card is queued.
        this.dealPending = true;
        // Deal a new game for the selected variant
        switch (this.currentGame) {
            case 0: {
                this.stockY = 10;
                // The tableau starts one card height plus two stockY gaps down: 20 + cardHeight
                // here.
                this.tableauY = 2 * this.stockY + this.cardHeight;
                this.movingCards = new Card[52];
                this.queuedCards = new Card[52];
                // Rows that fit: with cardHeight 30 and boardHeight 250, tableauY is 50 and (250 -
                // 50) / 10 = 20.
                this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.tableauCardCount = 28;
                // 28 tableau cards plus 24 stock cards make the 52-card deck.
                this.dealCount = 24;
                this.drawCount = 3;
                this.wasteFan = new Card[3];
                this.wasteFan[0] = this.wasteFan[1] = this.wasteFan[2] = null;
                // pileOrder becomes {2, 3, 5, 6, 7, 8}: stock, waste, then four foundations, with
                // column 4 left out.
                this.firstColumn = 2;
                this.pileOrder = new int[6];
                this.pileOrder[0] = this.firstColumn;
                this.pileOrder[1] = this.firstColumn + 1;

                for (int slot = 2; slot < 6; ++slot) {
                    this.pileOrder[slot] = slot + this.firstColumn + 1;
                }

                this.allCards = new Card[this.deckSize];
                this.tableauCards = new Card[this.tableauCardCount];
                this.firstFoundation = 2;
                this.foundations = new Pile[6];
                // Stock (slot 0) and waste (slot 1) both hold up to dealCount cards, at columns 2
                // and 3.
                this.foundations[0] = new Pile(this.dealCount, this.firstColumn);
                this.foundations[1] = new Pile(this.dealCount, this.firstColumn + 1);

                // Foundations 2 to 5 sit at columns 5 to 8 and hold 13 cards each.
                for (int slot = this.firstFoundation; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + this.firstColumn + 1);
                }

                // Only columns firstColumn..firstColumn+6 (2..8) stay in play, giving seven
                // columns. The rest are marked with count -1 and skipped by every later loop.
                for (int col = 0; col < this.columns.length; ++col) {
                    this.columns[col] = new Pile();
                    if (col < this.firstColumn || col > this.firstColumn + 6) {
                        this.columns[col].count = -1;
                    }
                }

                // Card numbers 1 to 52; the Card constructor turns each number into a card.
                this.deckOrder = new int[this.deckSize];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();
                // Only the last card dealt to each column starts face up
                int nextFaceUp = 0;
                // nextFaceUp goes 0, 2, 5, 9, 14, 20, 27 as the step grows by one each time: the
                // last card of columns holding 1 to 7 cards when they are dealt column by column.
                // Those get face 0 and all others face 2.
                int faceUpStep = 2;

                for (int k = 0; k < this.tableauCardCount; ++k) {
                    if (k == nextFaceUp) {
                        this.allCards[k] = new Card(this.deckOrder[k], 0);
                        nextFaceUp += faceUpStep++;
                    } else {
                        this.allCards[k] = new Card(this.deckOrder[k], 2);
                    }
                }

                // Cards 28 to 51 are the stock.
                for (int k = this.tableauCardCount; k < this.tableauCardCount + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                // tableauCards takes the first 28 cards for the column deal below.
                this.copyDeck();

                // Used columns are rebuilt with room for 20 cards; unused ones keep count -1
                // because they are not replaced.
                for (int col = 0; col < this.columns.length; ++col) {
                    if (this.columns[col].count != -1) {
                        this.columns[col] = new Pile(20, col);
                    }
                }

                int dealt = 0;
                int columnSize = 1;

                // Column by column, with sizes 1 to 7 across the used columns. Each card starts at
                // the stock position with placed false, so the deal animation slides it out.
                for (int col = 0; col < this.columns.length; ++col) {
                    Pile pile;
                    if ((pile = this.columns[col]).count != -1) {
                        for (int row = 0; row < columnSize; ++row) {
                            Card card;
                            (card = this.tableauCards[dealt++]).x = this.foundations[0].column * this.columnWidth;
                            card.y = this.stockY;
                            card.inTableau = true;
                            card.placed = false;
                            card.column = col;
                            pile.push(card);
                        }

                        // The window spans the whole pile, which has at most 7 cards.
                        pile.startIndex = 0;
                        pile.endIndex = pile.count - 1;
                        ++columnSize;
                    }
                }

                this.tableauCards = null;
                // fillStock puts cards 28 to 51 on the stock and sets stockLeft to 24.
                this.fillStock();
                // Cursor on column 5, the fourth used column, below its top card: it holds 4
                // cards, so cursorY is tableauY + 40.
                this.cursorPile = this.firstColumn + 3;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10;
                this.cursorCard = this.columns[this.cursorPile].count - 1;
                break;
            }
            case 1: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.cardHeight;
                this.movingCards = new Card[52];
                // queuedCards has room for the whole double deck.
                this.queuedCards = new Card[104];
                this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
                this.completedRuns = 0;
                // 54 tableau cards plus 50 stock cards make 104.
                this.deckSize = 104;
                this.tableauCardCount = 54;
                this.dealCount = 50;
                this.allCards = new Card[this.deckSize];
                this.foundations = new Pile[9];
                // The stock is made at column 2 and then moved to column 0.
                this.foundations[0] = new Pile(this.dealCount, 2);
                this.foundations[0].column = 0;
                this.firstFoundation = 1;

                // Slots 1 to 8 collect completed runs at columns 2 to 9, 13 cards each.
                for (int slot = this.firstFoundation; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + 1);
                }

                // All ten columns are used; none is marked -1.
                for (int col = 0; col < this.columns.length; ++col) {
                    this.columns[col] = new Pile();
                }

                // Two full decks
                this.deckOrder = new int[this.deckSize];

                // Numbers 1 to 52 twice, so each card appears once in each half.
                for (int k = 0; k < this.deckOrder.length / 2; ++k) {
                    this.deckOrder[k] = k + 1;
                    this.deckOrder[this.deckOrder.length / 2 + k] = k + 1;
                }

                this.shuffleDeck();

                // Cards 0 to 43 get face 2; cards 44 to 53 get face 0.
                for (int k = 0; k < this.tableauCardCount - 10; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 2);
                }

                for (int k = this.tableauCardCount - 10; k < this.tableauCardCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                for (int k = this.tableauCardCount; k < this.tableauCardCount + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;

                // Every column has count 0 here, so every one is rebuilt with room for 104 cards.
                for (int col = 0; col < this.columns.length; ++col) {
                    if (this.columns[col].count != -1) {
                        this.columns[col] = new Pile(104, col);
                    }
                }

                int dealt = 0;

                // Cards are dealt row by row, and row 5 only reaches columns 0..3. With 10 columns
                // that is 5 × 10 + 4 = 54 cards, matching tableauCardCount. Cards 44..53 are the last
                // card of each column: row 4 for columns 4..9 and row 5 for columns 0..3. So the
                // face-up split above relies on pileCount being 10.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < this.columns.length; ++col) {
                        if (col <= 3 || row != 5) {
                            Card card;
                            (card = this.allCards[dealt++]).x = this.foundations[0].column * this.columnWidth;
                            card.y = this.stockY;
                            card.inTableau = true;
                            card.column = col;
                            card.placed = false;
                            this.columns[col].push(card);
                        }
                    }
                }

                // selectedCard starts at the top card of each column.
                for (int col = 0; col < this.pileCount; ++col) {
                    Pile pile;
                    (pile = this.columns[col]).selectedCard = pile.top();
                    pile.startIndex = 0;
                    pile.endIndex = pile.count - 1;
                }

                this.tableauCards = null;
                this.fillStock();
                // Cursor on column 5, which holds 5 cards, so cursorY is tableauY + 50.
                this.cursorPile = 5;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10;
                this.cursorCard = this.columns[this.cursorPile].count - 1;
                this.completedRunPile = -1;
                break;
            }
            case 2: {
                // Here stockY is derived from tableauY: 2 × (25 + cardHeight). This is the
                // reverse of the other cases.
                this.tableauY = 25;
                // With cardHeight 30 the stock row sits at 2 * (25 + 30) = 110, below the layout.
                this.stockY = 2 * (this.tableauY + this.cardHeight);
                this.movingCards = new Card[52];
                this.queuedCards = new Card[52];
                this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
                this.peaksCleared = 0;
                this.deckSize = 52;
                this.tableauCardCount = 28;
                this.dealCount = 23;
                this.drawCount = 1;
                this.allCards = new Card[this.deckSize];
                this.pileOrder = new int[2];
                this.pileOrder[0] = 2;
                this.pileOrder[1] = 7;
                this.foundations = new Pile[2];
                this.foundations[0] = new Pile(this.dealCount, this.pileOrder[0]);
                this.firstFoundation = 1;
                this.foundations[1] = new Pile(52, this.pileOrder[1]);
                this.tableau = new Card[4][10];
                this.createDeck();
                this.dealTriPeaksTableau();
                this.dealTriPeaksStock();
                this.cursorPile = 5;
                this.cursorCard = 0;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + 3 * this.cardHeight / 2 + 10;
                this.startCardMove(this.foundations[0].top(), false);
                break;
            }
            case 3: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.cardHeight;
                this.movingCards = new Card[52];
                this.queuedCards = new Card[52];
                this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.tableauCardCount = 52;
                this.emptyCellsPlusOne = 0;
                this.emptyColumnCount = 0;
                this.maxRank = 1;
                this.allCards = new Card[this.deckSize];
                this.firstColumn = 1;
                this.pileOrder = new int[8];

                for (int slot = 0; slot < this.pileOrder.length; ++slot) {
                    this.pileOrder[slot] = slot + this.firstColumn;
                }

                this.firstFoundation = 4;
                this.foundations = new Pile[8];

                for (int slot = 0; slot < this.firstFoundation; ++slot) {
                    this.foundations[slot] = new Pile(1, this.pileOrder[slot]);
                }

                for (int slot = this.firstFoundation; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, this.pileOrder[slot]);
                }

                for (int col = 0; col < this.columns.length; ++col) {
                    this.columns[col] = new Pile();
                    if (col == this.firstColumn - 1 || col == this.firstColumn + 8) {
                        this.columns[col].count = -1;
                    }
                }

                this.createDeck();

                for (int col = 0; col < this.columns.length; ++col) {
                    if (this.columns[col].count != -1) {
                        this.columns[col] = new Pile(20, col);
                    }
                }

                int dealt = 0;

                for (int col = 0; col < this.columns.length; ++col) {
                    if (this.columns[col].count != -1) {
                        for (int row = 0; row < 7; ++row) {
                            if (col < this.firstColumn + 4 || row != 6) {
                                Card card;
                                (card = this.allCards[dealt]).inTableau = true;
                                card.column = col;
                                card.placed = false;
                                this.columns[col].push(card);
                                ++dealt;
                            }
                        }
                    }

                    this.updateRunStart(col);
                }

                for (int col = 0; col < this.pileCount; ++col) {
                    this.columns[col].startIndex = 0;
                    this.columns[col].endIndex = this.columns[col].count - 1;
                }

                this.tableauCards = null;
                this.cursorPile = this.firstColumn + 3;
                this.cursorCard = this.columns[this.cursorPile].count - 1;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10;
                break;
            }
            case 4: {
                this.stockY = 15;
                this.tableauY = 2 * this.stockY + this.cardHeight;
                this.movingCards = new Card[52];
                this.queuedCards = new Card[52];
                this.deckSize = 52;
                this.tableauCardCount = 35;
                this.dealCount = 17;
                this.drawCount = 1;
                this.pileOrder = new int[2];
                this.pileOrder[0] = 3;
                this.pileOrder[1] = 5;
                this.allCards = new Card[this.deckSize];
                this.tableauCards = new Card[this.tableauCardCount];
                this.foundations = new Pile[2];
                this.foundations[0] = new Pile(this.dealCount, 3);
                this.firstFoundation = 1;
                this.foundations[1] = new Pile(52, 5);

                for (int col = 0; col < this.columns.length; ++col) {
                    this.columns[col] = new Pile();
                    if (col <= 0 || col > 7) {
                        this.columns[col].count = -1;
                    }
                }

                this.deckOrder = new int[this.deckSize];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();

                for (int k = 0; k < this.tableauCardCount + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                this.copyDeck();

                for (int col = 0; col < this.columns.length; ++col) {
                    if (this.columns[col].count != -1) {
                        this.columns[col] = new Pile(5, col + 2);
                    }
                }

                int dealt = 0;

                // Five rows across seven columns is 35 cards, equal to tableauCardCount. The other 17 are
                // dealCount.
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < this.columns.length; ++col) {
                        if (this.columns[col].count != -1) {
                            Card card;
                            (card = this.tableauCards[dealt++]).x = this.foundations[0].column * this.columnWidth;
                            card.y = this.stockY;
                            card.column = col;
                            card.inTableau = true;
                            card.placed = false;
                            this.columns[col].push(card);
                        }
                    }
                }

                this.fillStock();
                this.tableauCards = null;
                this.cursorPile = 4;
                this.cursorCard = this.columns[this.cursorPile].count - 1;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10;
                this.startCardMove(this.foundations[0].top(), false);
                break;
            }
            case 5: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.cardHeight;
                this.movingCards = new Card[52];
                this.queuedCards = new Card[52];
                this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.tableauCardCount = 17;
                this.dealCount = 35;
                this.drawCount = 3;
                this.wasteFan = new Card[3];
                this.wasteFan[0] = this.wasteFan[1] = this.wasteFan[2] = null;
                this.firstColumn = 2;
                this.pileOrder = new int[6];
                this.pileOrder[0] = this.firstColumn;
                this.pileOrder[1] = this.firstColumn + 1;

                for (int slot = 2; slot < 6; ++slot) {
                    this.pileOrder[slot] = slot + this.firstColumn + 1;
                }

                this.allCards = new Card[this.deckSize];
                this.tableauCards = new Card[this.tableauCardCount];
                this.foundations = new Pile[6];
                this.foundations[0] = new Pile(this.dealCount, this.firstColumn);
                this.foundations[1] = new Pile(this.dealCount, this.firstColumn + 1);
                this.firstFoundation = 2;

                for (int slot = this.firstFoundation; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + this.firstColumn + 1);
                }

                for (int col = 0; col < this.columns.length; ++col) {
                    this.columns[col] = new Pile();
                    if (col != this.firstColumn && (col < this.firstColumn + 3 || col > this.firstColumn + 6)) {
                        this.columns[col].count = -1;
                    }
                }

                this.deckOrder = new int[this.deckSize];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();
                // Random rank between 1 and 13
                this.baseRank = Math.abs((new Random()).nextInt() % 13) + 1;

                for (int k = 0; k < this.tableauCardCount; ++k) {
                    if (k < this.tableauCardCount - 5) {
                        this.allCards[k] = new Card(this.deckOrder[k], 2);
                    } else {
                        this.allCards[k] = new Card(this.deckOrder[k], 0);
                    }
                }

                for (int k = this.tableauCardCount; k < this.deckSize; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                this.copyDeck();
                this.dealCanfieldTableau();
                this.fillStock();
                this.cursorPile = this.firstColumn + 4;
                this.cursorCard = this.columns[this.cursorPile].count - 1;
                this.cursorDrawX = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorDrawY = this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10;
                break;
            }
            case 6:
                this.setupScorpionBoard();
                break;
            case 7:
                this.setupPairsBoard();
                break;
            default:
                break;
        }

    }


    /**
     * Sends a card to foundations[firstFoundation + offset], where offset is the card's suit if
     * offsetByCard is set and 0 otherwise. It then starts its flight animation. The card must not
     * already be moving.
     */
    public final void startCardMove(Card card, boolean offsetByCard) {
        int offset = !offsetByCard ? 0 : card.suit;
        Pile destPile;
        (destPile = this.foundations[this.firstFoundation + offset]).push(card);
        if (!card.inTableau && (card.column == this.foundations[0].column || card.column == this.foundations[1].column)) {
            this.foundations[0].remove(card);
            if (this.firstFoundation + offset != 1) {
                this.foundations[1].remove(card);
            }

            --this.dealCount;
        } else {
            this.columns[card.column].remove(card);
        }

        // Positions and steps are kept in 8-bit fixed point
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = destPile.column * this.columnWidth;
        card.targetY = this.stockY;
        // Longer flights get more animation steps
        this.moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        if (this.moveDistance > 3 * this.maxDistance / 4) {
            this.animSteps = 12;
        } else if (this.moveDistance > this.maxDistance / 2) {
            this.animSteps = 10;
        } else if (this.moveDistance > this.maxDistance / 4) {
            this.animSteps = 8;
        } else {
            this.animSteps = 6;
        }

        card.stepX = (card.targetX - card.x << 8) / this.animSteps;
        card.stepY = (card.targetY - card.y << 8) / this.animSteps;
        card.frameCount = this.animSteps;
        card.column = destPile.column;
        card.selected = false;
        card.inTableau = false;
        card.hidden = true;
        this.movingCards[this.movingCount++] = card;
        ++this.movesMade;
        this.heldCard = null;
    }


    public final void paintFoundations(Graphics graphics, int mode) {
        int pileIndex;
        Pile pile;
        for (pileIndex = this.firstFoundation; pileIndex < this.pileOrder.length; ++pileIndex) {
            if ((pile = this.foundations[pileIndex]).count > 0) {
                this.maxRank = Math.max(this.maxRank, pile.top().rank);
            }
        }

        for (pileIndex = this.firstFoundation; pileIndex < this.pileOrder.length; ++pileIndex) {
            // While the top card is flying in, draw what lies beneath it
            if ((pile = this.foundations[pileIndex]).count > 0 && pile.top().hidden) {
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(graphics, true);
                } else if (mode == 0) {
                    this.drawEmptySlot(graphics, pile.column * this.columnWidth, this.stockY);
                } else {
                    this.drawFoundationPlaceholder(graphics, pile.column * this.columnWidth, this.stockY, pileIndex - this.firstFoundation, false);
                }
            } else if (pile.count > 0) {
                pile.draw(graphics);
                this.maxRank = Math.min(this.maxRank, pile.top().rank);
            } else {
                this.drawFoundationPlaceholder(graphics, pile.column * this.columnWidth, this.stockY, pileIndex - this.firstFoundation, false);
                this.maxRank = 0;
            }
        }

        ++this.maxRank;
    }


    public final void paintFoundationTops(Graphics graphics) {
        for (int pileIndex = this.firstFoundation; pileIndex < this.foundations.length; ++pileIndex) {
            Pile pile;
            if ((pile = this.foundations[pileIndex]).count > 0 && pile.top().hidden) {
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(graphics, true);
                } else {
                    this.drawEmptySlot(graphics, pile.column * this.columnWidth, this.stockY);
                }
            } else if (pile.count > 0) {
                pile.top().draw(graphics, true);
            } else {
                this.drawEmptySlot(graphics, pile.column * this.columnWidth, this.stockY);
            }
        }

    }

	
	public final void drawCardStack(Graphics gc, int cardCount, int x, int y, boolean stacked) {
	
		// switch based on the variant
		switch (currentGame) {
			case 4:
				// if card less than or equal to 0
				if (cardCount <= 0) {
					// empty slot
					drawEmptySlot(gc, x, y);
					return;
				}
				// card itself
				drawSprite(gc, cardSheet,
				backRects[0],
				x, y);
				// more than one card: draw a second one
				// slightly above
				if (stacked && cardCount > 1) {
					drawSprite(gc, cardSheet,
					backRects[0],
					x, (y - 2));
				}
				break;
			default:
				if (cardCount <= 0) {
					if (dealtOut && queuedCount == 0) {
						// empty slot
						drawEmptySlot(gc, x, y);
						return;
					}
				}
				// card itself
				drawSprite(gc, cardSheet,
				backRects[0],
				x, y);
				// more than one card: draw a second one
				// slightly above
				if (stacked && cardCount > 1) {
					drawSprite(gc, cardSheet,
					backRects[0],
					x, (y - 2));
				}
				break;
		} // end of switch
	}
 // end of method

	
	public final void drawCursor(Graphics gc){
		Card card = null;
		//using foundations
		if(cursorOnTableau==false){
			for(int i=0;i<foundations.length;i++){
				Pile pile = foundations[i];
				if(cursorPile==pile.column && pile.count>0){ 
					card = pile.top();
					break;
				}
			}
		}
		//using tableau if highlighted
		else {
			Pile pile = columns[cursorPile];
			if(pile.count>0 && cursorCard>=0) card = pile.cards[cursorCard];
		}
		//see if shading required
		if(card==null || card.selected==false) drawSprite(gc, images[8], getCursorBounds(false), cursorDrawX, cursorDrawY);
		else drawSprite(gc, images[8], getCursorBounds(true), cursorDrawX, cursorDrawY);
	}

	
	  private void shuffleDeck() {
	    // randomize deck		
		// instantiate random no.
	    Random random = new Random();
	    // no. of shuffle passes
	    final int shuffleCount = 3;
	    // shuffle randomly
	    for (int pass = 0; pass < shuffleCount; pass++) {
	    // foreach card
		  for (int i = 0; i < deckSize; i++) {
		    // position to swap from
		    int j = Math.abs(random.nextInt() % (deckOrder.length - i));
		    // swap		
			int temp = deckOrder[j];
			deckOrder[j] = deckOrder[(deckOrder.length - 1) - i];
		        deckOrder[(deckOrder.length - 1) - i] = temp;
		   } // end card
		} // end pass
	  }
 //end method

	  // sets original deck order
	  private void copyDeck() {
		// foreach card
		for (int i = 0; i < tableauCards.length; i++) {
			// set cards
			tableauCards[i] = allCards[i];
		}
	  }
 // end method
	/**
	 * Method to deal the cards
	 */
	private void fillStock() {
		// foreach card
		for (int i = tableauCardCount; i < (tableauCardCount + dealCount); i++) {
			// deal
			Card card = allCards[i];
			// not on the tableau
			card.inTableau = false;
			// not dealt yet
			card.placed = false;
			// set position
			card.column = foundations[0].column;
			// x
			card.x = (foundations[0].column * columnWidth);
			// y
			card.y =  stockY;
			// Cards are added to foundations[0], which acts as the stock, in allCards order
			// starting at tableauCardCount. allCards is set to null right after this loop, so fillStock
			// can run only once per deck.
			foundations[0].push(card);
		}
		// set dealt to stock length
		stockLeft = dealCount;
		// release the deck array
		allCards = null;
	}
 //end method

	// creates a deck of cards
	private void createDeck() {
		// 52 card cards
	    deckOrder = new int[52];
	    // foreach card
		for (int i = 0; i < deckOrder.length; i++) {
			// set values
			deckOrder[i] = i + 1;
		}
	    // shuffle
		shuffleDeck();
		// foreach card i
		for (int i = 0; i < deckSize; i++) {
			// create card
		    allCards[i] = new Card(deckOrder[i], 0);
	   } // end foreach
		// release the order array
		deckOrder = null;
	}


	/**
	 * Method to spread a pile out its correct position
	 * @param pile
	 */
	 private void spreadPile(Pile pile) {
		 //above visible cards
		 for (int i = pile.startIndex; i >= 0; i--) {
			 //not moving
			 if ((pile.cards[i].hidden) == false) {
				 //position i
				 pile.cards[i].y = tableauY - ((pile.startIndex - i) * 10);
			 }
		 }
		 //below visible cards
		 for (int j = pile.startIndex + 1; j < pile.count; j++) {
			 //not moving
			 if ((pile.cards[j].hidden) == false) {
				 //position j
				 pile.cards[j].y = tableauY + ((j - pile.startIndex) * 10);
			 }
		 }
	 }

	 
	/**
	 * Method to add a card to the animation array to be flipped
	 * @param card
	 */
	 public final void queueCardFlip(Card card) {
		card.frameCount = 8;
	    card.frame = 0;
	    card.face =  1;
	    card.selected = false;
	    card.hidden = true;
	    card.flipping = true;
	    queuedCards[queuedCount++] = card;
	 }

	 
	 /**
		 * Method to drop cards from the stock to waste
		 * @param cardsToTurn
		 */
	 public final void turnStock(int cardsToTurn) {
		 	
			//drop selected card
			if(dealCount>0 && heldCard!=null){
				//held card came from the tableau
				if(heldCard.inTableau){
					Pile pile = columns[heldCard.column];
					for(int i=pile.count-1;i>=0;i--){
						if(pile.cards[i].selected){
							pile.cards[i].selected = false;
							heldCard = null;
							break;
						}
					}
				}
				//held card is the top of the waste
				else if(foundations[1].count>0 && heldCard.column == foundations[1].column){
					foundations[1].top().selected = false;
				}
				//held card is on another pile
				else {
					// The waste-like piles sit at consecutive slots of foundations. The slot is
					// found by offsetting firstFoundation by the gap between the card's column
					// and the column of the pile at firstFoundation. For example,
					// firstFoundation 2 with column 9 and a card column of 10 gives slot 3.
					int index = firstFoundation + (heldCard.column - foundations[firstFoundation].column);
					foundations[index].top().selected = false;
				}
				heldCard = null;
			}

			Card card = null;
			Card card2 = null;
			// stock still has cards
			if (stockLeft > 0) {
				Pile waste = foundations[1];
				// top waste card is fanned one step
				if(waste.count>0 && waste.top().x == (waste.column * columnWidth) + 10){
					// set first card
					card = waste.top();
				}
				// top waste card is fanned two steps
				else if(waste.count>0 && waste.top().x == (waste.column * columnWidth) + 20){
					// set second card
					card = waste.cards[waste.count - 2];
					// set card 2
					card2 = waste.top();
					// fixed-point position
					card2.fixedX = card2.x << 8;
				    // Positions are held as 8-bit fixed point, so value << 8 is pixels times 256.
				    // Deltas are worked out in the same scale so that a division by frameCount
				    // keeps its fractional part. For example, -20 px over 4 steps gives (-20 << 8)
				    // / 4 = -1280, which is -5 px per step.
				    card2.fixedY = card2.y << 8;
				    // adjust distance
				    if(stockLeft!=1) card2.targetX = card2.x - 20;
				    else card2.targetX = card2.x - 10;
				    // set animation length
				    card2.frameCount = 4;
				    // set no. pixels to move
				    card2.stepX = ((card2.targetX - card2.x) << 8) / card2.frameCount;
				    card2.stepY = ((card2.targetY - card2.y) << 8) / card2.frameCount;
				    // set current
				    card2.frame = 0;
				    // set animation
				    card2.hidden = true;
				}
				//see if top card has been moved
				if(card!=null){
					// fixed-point position
					card.fixedX = card.x << 8;
				    card.fixedY = card.y << 8;
					// set x
				    card.targetX = card.x - 10;
				    // set animation length
				    card.frameCount = 4;
				    // set no. pixels to move
				    card.stepX = ((card.targetX - card.x) << 8) / card.frameCount;
				    card.stepY = ((card.targetY - card.y) << 8) / card.frameCount;
				    // set animation
				    card.hidden = true;
				    // set current
				    card.frame = 0;
				    // add
				    movingCards[movingCount++] = card;
				    if(card2!=null) movingCards[movingCount++] = card2;
				}
				// fan position of the first new card
				int fanSlot = 0;
				// fanSlot is the fan slot of the first card turned over. It is chosen so that the
				// cards fill the three 10 px fan offsets right after the cards already showing.
				if(stockLeft==2 && dealCount>2) fanSlot = 1;
				else if(stockLeft==1 && dealCount>1) fanSlot =2;
				//move remaining cards in stock to waste
				while (stockLeft > 0) {
					// Cards are taken from the top of the stock by pre-decrementing stockLeft.
					// State 0 marks them as turned for the card's own rendering.
					foundations[0].cards[--stockLeft].face = 0;
					Card movingCard = foundations[0].cards[stockLeft];
					// add to foundation waste
					foundations[1].push(movingCard);
					// fixed-point position
					movingCard.fixedX = movingCard.x << 8;
				    movingCard.fixedY = movingCard.y << 8;
				    movingCard.targetX = (foundations[1].column * columnWidth) + (fanSlot * 10);
				    movingCard.targetY = stockY;
				    // set animation length
				    animSteps = 4;
				    // set no. pixels to move
				    movingCard.stepX = ((movingCard.targetX - movingCard.x) << 8) / animSteps;
				    movingCard.stepY = ((movingCard.targetY - movingCard.y) << 8) / animSteps;
				    // set current
					movingCard.frame = 0;
				    // set max.
				    movingCard.frameCount = animSteps;
				    movingCard.column = foundations[1].column;
				    // not selected, not on the tableau, not dealt
				    movingCard.selected = movingCard.inTableau = movingCard.placed = false;
				    // set dealing
				    movingCard.hidden = true;
				    // add to animation list
				    queuedCards[queuedCount++] = movingCard;
				    cardsToTurn--;
				    fanSlot++;
				    if(stockLeft==0) movingCards[movingCount++] = null;
				    // stop
					if(cardsToTurn==0) break;
				}
			}
			//all cards dealt already
			else {
				//reverse move
				for(int i=dealCount-1;i>=0;i--){
					Card movingCard = foundations[1].cards[i];
					stockLeft++;
					//remove from waste
					foundations[1].remove(movingCard);
					// fixed-point position
					movingCard.fixedX = movingCard.x << 8;
				    movingCard.fixedY = movingCard.y << 8;
				    movingCard.targetX = (foundations[0].column * columnWidth);
				    moveDistance = Math.abs(movingCard.targetX - movingCard.x) + Math.abs(movingCard.targetY - movingCard.y);
				    // set animation length
				    animSteps = 2;
				    // set no. pixels to move
				    movingCard.stepX = ((movingCard.targetX - movingCard.x) << 8) / animSteps;
				    movingCard.stepY = ((movingCard.targetY - movingCard.y) << 8) / animSteps;
				    // set current
					movingCard.frame = 0;
				    // set max.
				    movingCard.frameCount = animSteps;
				    movingCard.column = foundations[0].column;
				    movingCard.face = -1;
				    // set dealing
				    movingCard.hidden = true;
				    // add to animation list
				    queuedCards[queuedCount++] = movingCard;
				    dealtOut = false;
				}
				foundations[1] = new Pile(dealCount, foundations[1].column);
			}
		 	// set moves
			movesMade++;
	 }
 //end method

	 /**
		 * Method to move a sequence of cards
		 */
	 public final void moveSequence() {
		// number of cards moved
		int count = 0;
		// source pile index
		int sourceIndex = heldCard.column;
	    // 1 if the destination pile was empty
	    int wasEmpty = 0;
	    // destination
	    Pile target =  columns[cursorPile];
	    // source
	    Pile source =  columns[sourceIndex];
	    // distance is the number of cards past endIndex. It feeds the target height of the
	    // moved cards, so they land just below the current window.
	    int distance = target.count - target.endIndex;
		if(target.count==0) wasEmpty = 1;
		int depth = 1;
		int stack = 0;
	    // foreach card
		for (int i = 0; i < source.count; i++) {
				 // selected?
				 if(source.cards[i].selected){
					++depth;
					++stack;
					// get card
					Card card = source.cards[i];
					// physically move
					target.push(card);
					// fixed-point position
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					card.targetX = (cursorPile * columnWidth);
					if(wasEmpty!=0) card.targetY = tableauY + (target.count-1)*10;
					else {
						// depth grows by one for each selected card, so target.count-depth always
						// points to the card that was on top of the destination before this move.
						// Each new card is placed relative to that card's current y.
						card.targetY = target.cards[target.count-depth].y + ((depth - distance) * 10);
						//below the visible area
						if(card.targetY > tableauY+lastVisibleRow*10){
							//shuffle up the moved cards
							for(int j=stack;j>0;j--) target.cards[target.count-j].targetY -= 10;
							++distance;
						}
					}
					count++;
			 }
		} //end count
		
		//too many cards for an empty pile: shift them all up
		if(wasEmpty==1 && count>lastVisibleRow){
			// A run longer than lastVisibleRow put on an empty pile is raised as one block. This keeps
			// only lastVisibleRow+1 rows below tableauY.
			for(int j=target.count-count;j<target.count;j++) target.cards[j].targetY -= (count-lastVisibleRow-1)*10;
		}
		startCursorMove((cursorPile * columnWidth)+7, tableauY+(target.count*10));
		// foreach card to move i
		for (int i = count; i > 0; i--) {
				// get card
				Card card = source.cards[source.count - i];
				 //only animate if it ends inside the tableau
				if(card.targetY>=tableauY){
					animSteps = 6;
					// set no. pixels to move
					card.stepX = ((card.targetX - card.x) << 8) / animSteps;
					card.stepY = ((card.targetY - card.y) << 8) / animSteps;
					// set max.
					card.frameCount = animSteps;
					card.column = cursorPile;
					card.selected = false;
					// set animation
					card.hidden = true;
					movingCards[movingCount++] = card;
				}
				//place directly
				else {
				    card.selected = false;
				    card.column = cursorPile;
					card.y = card.targetY;
					card.x = card.targetX;
				}
				// remove
				source.remove(card);
				
		 } //end count
		refreshPile(sourceIndex);
		refreshPile(cursorPile);
		cursorCard = target.endIndex - target.startIndex;
		heldCard = null;
		// update moves
		movesMade++;
	 }

	 
	 //place card 1 only
	 private void placeCard(Card card) {
		// 1 if the destination pile was empty
		int wasEmpty = 0;
		Pile target =  columns[cursorPile];
		int distance = target.count - target.endIndex;
		if (target.count == 0)
			wasEmpty = 1;
				// add to the pile
				target.push(card);
				
				target.endIndex = target.count - 1;
				//windowing
				if(target.endIndex - lastVisibleRow>0) target.startIndex = target.endIndex - lastVisibleRow;
				else target.startIndex = 0;
					//remove from the pile it came from
					if(currentGame==0){
						 //if in waste
						 if(card.column==foundations[1].column){
							foundations[0].remove(card);
							foundations[1].remove(card);
							--dealCount;
						 }
						 else foundations[firstFoundation + (card.column - foundations[firstFoundation].column)].remove(card);
					}
					else {
						for(int i=1;i<foundations.length;i++){
							if(card.column==foundations[i].column){
								foundations[i].remove(card);
								// Piles below firstFoundation share their cards with the stock, so the
								// card is taken out of foundations[0] as well.
								if(i<firstFoundation) foundations[0].remove(card);
							}
						} //end foundations
					}
				// fixed-point position
				card.fixedX = card.x << 8;
				card.fixedY = card.y << 8;
				card.targetX = (cursorPile * columnWidth);
				if(wasEmpty!=0) card.targetY = tableauY + (target.count-1)*10;
				else {
					card.targetY = target.cards[target.count-2].y + ((2 - distance) * 10);
					//below the visible area
					if(card.targetY > tableauY+lastVisibleRow*10){
						target.cards[target.count-1].targetY -= 10;
					}
				}
		
			// set animation length based on distance to move
			moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
			if(moveDistance>3*maxDistance/4) animSteps = 12;
			else if(moveDistance>maxDistance/2) animSteps = 10;
			else if(moveDistance>maxDistance/4) animSteps = 8;
			else animSteps = 6;
			// set no. pixels to move
			card.stepX = ((card.targetX - card.x) << 8) / animSteps;
			card.stepY = ((card.targetY - card.y) << 8) / animSteps;
			// set max.
			card.frameCount = animSteps;
			card.face = 1;
			card.inTableau = true;
			card.selected = false;
			card.column = cursorPile;
			// set animation
			card.hidden = true;
			// add to move
			movingCards[movingCount++] = card;
			heldCard = null;
		// update moves
		movesMade++;
	 }
 //end method

	 
	 public final void refreshPile(int index){
		Pile pile =  columns[index];
		pile.endIndex = pile.count - 1;
		// An empty pile has startIndex -1, so the spread loop and the hidden-card markers do
		// nothing.
		if(pile.count==0) pile.startIndex = -1;
		//windowing
		else if(pile.endIndex - lastVisibleRow>0) pile.startIndex = pile.endIndex - lastVisibleRow;
		else pile.startIndex = 0;
		//spread card out
		spreadPile(pile);
	 }

	 
		// updates the visible waste cards
		private void updateVisibleWaste() {
			
			//track last card position
			int pos =0;
			// foreach cardshowing i
			for (int i = 0; i < drawCount; i++) {
				Pile waste = foundations[1];
				if(waste.count-drawCount+i>=0){
					wasteFan[i] = waste.cards[waste.count - drawCount + i];
					// fan cards 10 pixels apart
					wasteFan[i].x = (waste.column*columnWidth)+(pos*(10));
					pos++;
				}
				else wasteFan[i] = null;
			} //end foundations
		}
 //end method

    /**
     * Method to check if a card is one step from another
     * @param card
     * @param card2
     * @param alternatingColors true for alternating colours, false for same suit
     * @return boolean
     */
   private static boolean isOneStepApart(Card card, Card card2, boolean alternatingColors) {
		//other colour, one rank lower
		if(alternatingColors){
			if(card.isSameColor(card2) == false && card2.rank!=1 && card.rank+1 == card2.rank) return true;
			else return false;
		}
		//same suit, one rank higher
		if(card.suit == card2.suit && card.rank == card2.rank+1){
			return true;
		}
		else return false;
	}

	// method to determine if card is top of a run
	public final void updateRunStart(int index){
		Pile pile = columns[index];
		int cardRunTopIndex;
		// walk down while each card is of the other colour and one rank lower than the card beneath
		for (cardRunTopIndex = pile.count - 1; cardRunTopIndex > 0 && !pile.cards[cardRunTopIndex].isSameColor(pile.cards[cardRunTopIndex-1]) && pile.cards[cardRunTopIndex].rank + 1 == pile.cards[cardRunTopIndex-1].rank; cardRunTopIndex--) {}
		  // if found
		  if (cardRunTopIndex >= 0) {
		  		// set index as run top.
		  		pile.selectedCard = pile.cards[cardRunTopIndex];
		  		return;
		  } //end if found
		  pile.selectedCard = null;
	}
 //method end
	
	public final boolean hasSavedGame() {
			try {
				recordStore = RecordStore.openRecordStore(
						recordStoreName, true);
				try {
					// saved data present
					if (recordStore.getRecord(currentGame + 2).length > 1) {
						// return true
						return true;
					} // end if saved
				} finally {
					// close record store
					recordStore.closeRecordStore();
				}
			} // end try
			catch (Exception e) {
				// print out error
				e.printStackTrace();
			} // end catch exception
			// return no
			return false;
		}
 //end is game

		// animates the first five rows of the tableau into place
		public final void animateGolfDeal(){
			int y = 0;
			// foreach row
			for (y = 0; y < 5; y++) {
				// foreach pile
			  for (int index = 0; index < columns.length; index++) {
			      // if pile in use
				  if (columns[index].count != -1) {
					 if(columns[index].cards[y].placed == false){
					      // fixed-point position
					      columns[index].cards[y].fixedX = columns[index].cards[y].x << 8;
					      columns[index].cards[y].fixedY = columns[index].cards[y].y << 8;
						  // set x
						  columns[index].cards[y].targetX = index * columnWidth;
						  // set y
						  columns[index].cards[y].targetY = tableauY + y * 10;
					      // set max.
						  columns[index].cards[y].frameCount = 2;
					      // set pixels length
					      columns[index].cards[y].stepX = ((columns[index].cards[y].targetX - columns[index].cards[y].x) << 8) / columns[index]
													.cards[y].frameCount;
					      // set pixels height
					      columns[index].cards[y].stepY = ((columns[index].cards[y].targetY - columns[index].cards[y].y) << 8) / columns[index]
													.cards[y].frameCount;
					      // set animation
						  columns[index].cards[y].hidden = true;					  
						  // add to animation list
					      queuedCards[queuedCount++] = columns[index].cards[y];
					  }
				  } //non empty
				// reached end
				  if (index == columns.length - 1 && y == 4) dealPending = false;
			   }
			}
 		}

		 public final void drawGolfTableau(Graphics gc) {
	      for (int i = 0; i < pileCount; i++) {
	    			      Pile pile = columns[i];
	    			if (pile.count != 0 && (pile.count == -1 ||
	    					pile.cards[0].placed)) {
	    				if(pile.count>0) pile.draw(gc);
	   			}
	   		else drawEmptySlot(gc, i * columnWidth, tableauY);
		  }
	  }


	/**
	 * Method to check 2 cards are next to each other
	 * @param m
	 * @param n
	 * @return boolean
	 */
	public static boolean isNextRank(Card m, Card n) {
	    // ace on 2 or king on queen
	    if ((n.rank==1&&m.rank==2)||(n.rank==13&&m.rank==12)||
	    // one rank apart
	    (m.rank == n.rank + 1||m.rank == n.rank - 1)) return true;
	    return false;
	  }

	
	/**
	 * Method to move the user's card selection
	 * @param dir
	 */
	public final void moveGolfCursor(int dir){
		
		if(dir==LEFT){
			if(cursorOnTableau) {
				cursorPile = (cursorPile + pileCount - 1) % pileCount;
				while (columns[cursorPile].count <= 0) {
					// decrement
					cursorPile = (cursorPile + pileCount - 1) % pileCount;
				}
				cursorCard = columns[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(columns[cursorPile].count*10);
			}
		}
		//right
		else if(dir==RIGHT){
			if(cursorOnTableau){
				cursorPile = (cursorPile + 1) % pileCount;
				while (columns[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = columns[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(columns[cursorPile].count*10);
			}
		}
		else if(dir==UP){
			if(cursorOnTableau){
				// returnColumn keeps the tableau pile the cursor came from, so that moving down or up
				// from the stock returns to it.
				returnColumn = cursorPile;
				cursorPile = foundations[0].column;
				cursorX = (foundations[0].column * columnWidth)+7;
				cursorY = stockY+4;
				cursorOnTableau = false;
				cursorCard = -1;
			}
			//stock
			else {
				cursorPile = returnColumn;
				while (columns[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = columns[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(columns[cursorPile].count*10);
				cursorOnTableau = true;
			}
			
		}
		else if(dir==DOWN){
			if(cursorOnTableau==false){
				cursorPile = returnColumn;
				while (columns[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = columns[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(columns[cursorPile].count*10);
				cursorOnTableau = true;
			}
			else {
				returnColumn = cursorPile;
				cursorPile =  foundations[0].column;
				cursorX = (cursorPile * columnWidth)+2+7;
				cursorY = stockY+4;
				cursorOnTableau = false;
				cursorCard = -1;
			}
		}
		//highlight move to
		startCursorMove(cursorX, cursorY);
	}


	/**
	 * Method laying down all columns
	 */

	public final void animateKlondikeDeal() {
		int y = 0;
		// foreach row
		for (y = 0; y < 7; y++) {
			// foreach pile
			  for (int index = 0; index < columns.length; index++) {
				  Pile pile = columns[index];
			      // if pile in use
				  if (pile.count!=-1) {
					  //card exists and is not dealt yet
					 if(y<pile.count && pile.cards[y].placed==false){
					      // fixed-point position
						 pile.cards[y].fixedX = pile.cards[y].x << 8;
						  pile.cards[y].fixedY = pile.cards[y].y << 8;
						  // set x
						  pile.cards[y].targetX = index * columnWidth;
						  // set y
						  pile.cards[y].targetY = tableauY + y * 10;
					      // set max.
						  pile.cards[y].frameCount = 2;
					      // set pixels length
					      pile.cards[y].stepX = ((pile.cards[y].targetX - pile.cards[y].x) << 8) /pile.cards[y].frameCount;
					      // set pixels height
					      pile.cards[y].stepY = ((pile.cards[y].targetY - pile.cards[y].y) << 8) / pile.cards[y].frameCount;
					      // set animation
						  pile.cards[y].hidden = true;					  
						  // add to animation list
					      queuedCards[queuedCount++] = pile.cards[y];
					  }
				  } //non empty
				//reached end
				  if (index == columns.length - 1 && y==6) dealPending = false;
			   }
			}
    	}

    	 //draw all tableau columns cards & backs
	 public final void drawKlondikeTableau(Graphics gc) {
	      // foreach column
	      for (int i= 0; i<pileCount; i++) {
		  Pile pile = columns[i];
	     // if pile in use
		  if (pile.count != -1) {
	    			if(queuedCount!=0 || movingCount!=0){
				// card under the top one
				if (pile.count > 1 && pile.startIndex+pile.endIndex==pile.count-1 &&
				// if not moving
				pile.cards[0].hidden == false) {
				    // draw the card still showing
					pile.cards[pile.count-2].draw(gc, true);
				}
				// draw empty pile;
				else 
					drawEmptySlot(gc, (i * columnWidth), tableauY);
	    			}
				if (pile.count!=0 && pile.cards[0].placed) {
				// face-up ace on top moves off when nothing else moves
				if (movingCount==0 && queuedCount==0 &&
				    (pile.top().rank==1 && pile.top().isFaceUp())){
				  // start animation
					startCardMove(pile.top(), true);
					if(pile.endIndex<pile.count - 1) refreshPile(i);
					//shift down window end if any cards above
					if (pile.endIndex>0) pile.endIndex--;
					if(pile.startIndex>0){
						//shift window up
						pile.startIndex--;
						spreadPile(pile);						
					}
					else if(i==cursorPile && pile.startIndex==0){
						cursorCard--;  
					}
					if(i==cursorPile){
						if(pile.count==0) cursorY = tableauY + 10;
						else cursorY = tableauY + ((cursorCard+1)*10);
						startCursorMove(cursorX, cursorY);
					}
				}
				else {
					//flip a face-down top card
				 	if(queuedCount==0 && movingCount==0 && pile.count>0 && pile.top().isFaceUp()==false) queueCardFlip(pile.top());
					// draw the cards
					pile.drawRange(gc);
				} 
			}
			else
			    drawEmptySlot(gc, (i * columnWidth), tableauY);
			// cards hidden above the window
			if (pile.startIndex>0)
			    drawScrollMarker(gc,
					      (i* columnWidth),
					      tableauY, 1);
			// cards hidden below the window
			if (pile.endIndex<pile.count - 1)
			    drawScrollMarker(gc,
					      (i * columnWidth),
					      tableauY, 0);
		    		}
		} // end draw
	}
 //end tableau

	 public final void drawKlondikeWaste(Graphics gc){
		 Pile waste = foundations[1];
		 for(int i=0;i<drawCount;i++){
			 	// Slots are offset back by queuedCount, so cards still flying into the waste are not
			 	// drawn twice.
			 	if(waste.count - wasteFan.length + i - queuedCount>=0){
			 		wasteFan[i] = waste.cards[waste.count - wasteFan.length + i - queuedCount];
			 	}
			 	else wasteFan[i] = null;
		 	}
				// an ace on top of the waste moves off
				if(waste.count!=0 && movingCount==0 && queuedCount==0 && drawCount>0 && waste.top().rank==1){
					startCardMove(waste.top(), true);
					//update waste
					updateVisibleWaste();
					//reposition cursor
					if(cursorOnTableau==false && cursorPile==waste.column){
						if(waste.count == 0){	
							cursorPile=foundations[0].column;
							cursorX = (cursorPile * columnWidth)+7;
							startCursorMove(cursorX, cursorY);
						}
						else if(waste.count<3){
							cursorX = (cursorPile * columnWidth)+(waste.count*6)+2;
							startCursorMove(cursorX, cursorY);
						}
						else{
							cursorX = (cursorPile * columnWidth)+18+7;
							startCursorMove(cursorX, cursorY);
						}
					}
				}
				else {
					//nothing showing
					if(waste.count==0)drawEmptySlot(gc, waste.column * columnWidth, stockY);
					else {
						// draw the visible waste cards
						for (int i = 0; i < wasteFan.length; i++) {
							// if card exists
							Card card = wasteFan[i];
							if(card!=null && card.isFaceUp()){
								if(card==waste.top()) card.draw(gc, true);
								else card.draw(gc, false);
							}
						} //end foundations
					}
				} //end else
	 }



    /**
     * Dispatches a cursor key. Every path ends by animating the on-screen cursor to the new
     * cursorX/cursorY via startCursorMove, so any branch that changes the cursor must set both
     * coordinates first.
     */
    public final void moveKlondikeCursor(int code) {
        switch (code) {
            case UP: {
                Pile waste = foundations[1];
                if (this.cursorOnTableau) {
                    Pile pile = this.columns[this.cursorPile];
                    // Stepping up inside the visible window is only allowed onto a face-up card.
                    // cursorCard is relative to startIndex, so the card above is at cursorCard +
                    // startIndex - 1.
                    if (this.cursorCard > 0 && pile.cards[this.cursorCard + pile.startIndex - 1].isFaceUp()) {
                        this.cursorY = this.tableauY + (--this.cursorCard) * 10 + 5;
                    } else if (pile.startIndex > 0) {
                        // Scrolls the visible window up one card instead of moving the cursor.
                        // startIndex and endIndex move together, so the window keeps the same
                        // length.
                        pile.startIndex--;
                        pile.endIndex--;
                        if (!pile.cards[pile.startIndex].isFaceUp()) {
                            this.cursorCard++;
                        }
                        if (this.cursorCard == pile.endIndex - pile.startIndex) {
                            this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
                        } else {
                            this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
                        }
                        this.spreadPile(pile);
                    } else {
                        if (this.cursorPile == this.foundations[0].column) {
                            this.cursorX = this.cursorPile * this.columnWidth + 7;
                        } else if ((this.cursorPile == (this.firstColumn + 2) || this.cursorPile == waste.column) && waste.count != 0) {
                            this.cursorPile = waste.column;
                            if (waste.count < 3) {
                                // The waste fans up to three cards 6 pixels apart, so the cursor
                                // follows the last one. With size 2 the offset is 14; from size 3
                                // on it stays fixed at 18 + 7.
                                this.cursorX = this.cursorPile * this.columnWidth + waste.count * 6 + 2;
                            } else {
                                this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                            }
                        } else {
                            // Columns from firstColumn + 3 sit over foundations.
                            if (this.cursorPile >= this.firstColumn + 3) {
                                // Steps left ((x + 7) % 8 on the 8 columns) until it reaches a
                                // non-empty foundation, the foundations[0] column, or a non-empty
                                // waste. The foundations[0] column is a guaranteed stop, so the
                                // loop ends.
                                while ((this.cursorPile < this.firstColumn + 3 || this.foundations[this.cursorPile - this.firstColumn - 1].count == 0) && this.cursorPile != this.foundations[0].column && !(this.cursorPile == waste.column && waste.count != 0)) {
                                    this.cursorPile = (this.cursorPile + 7) % 8;
                                }
                                if (this.cursorPile == waste.column) {
                                    if (waste.count < 3) {
                                        this.cursorX = this.cursorPile * this.columnWidth + waste.count * 6 + 2;
                                    } else {
                                        this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                                    }
                                } else {
                                    this.cursorX = this.cursorPile * this.columnWidth + 7;
                                }
                            } else {
                                this.cursorPile = this.foundations[0].column;
                                this.cursorX = this.cursorPile * this.columnWidth + 7;
                            }
                        }
                        this.cursorY = this.stockY + 10;
                        this.cursorOnTableau = false;
                        this.cursorCard = -1;
                    }
                } else {
                    // The waste column has no tableau pile under it, so the cursor drops into
                    // column firstColumn + 1 instead.
                    if (this.cursorPile == waste.column) {
                        this.cursorPile = this.firstColumn + 1;
                        this.cursorX = this.cursorPile * this.columnWidth + 7;
                    }
                    Pile pile = this.columns[this.cursorPile];
                    // Before entering a pile, its window is scrolled so the last card is visible
                    // and at most lastVisibleRow + 1 cards are shown. For example, size 12 with
                    // lastVisibleRow 6 gives startIndex 5 and endIndex 11.
                    if (pile.endIndex < pile.count - 1) {
                        pile.endIndex = pile.count - 1;
                        if (pile.endIndex > this.lastVisibleRow) {
                            pile.startIndex = pile.endIndex - this.lastVisibleRow;
                        } else {
                            pile.startIndex = 0;
                        }
                        this.spreadPile(pile);
                    }
                    this.cursorCard = pile.endIndex - pile.startIndex;
                    this.cursorX = this.cursorPile * this.columnWidth + 7;
                    if (pile.count == 0) {
                        this.cursorY = this.tableauY + 10;
                    } else {
                        this.cursorY = this.tableauY + (this.cursorCard + 1) * 10;
                    }
                    this.cursorOnTableau = true;
                }
                break;
            }
            case LEFT:
                moveKlondikeCursorSideways(0);
                break;
            case RIGHT:
                moveKlondikeCursorSideways(1);
                break;
            case DOWN: {
                Pile pile = columns[this.cursorPile];
                Pile waste = this.foundations[1];
                if (this.cursorOnTableau) {
                    if (this.cursorCard + pile.startIndex < pile.count - 1 && this.cursorCard + pile.startIndex >= 0) {
                        if (this.cursorCard == this.lastVisibleRow && (this.cursorCard + pile.startIndex) != pile.count - 1) {
                            pile.startIndex++;
                            pile.endIndex++;
                            this.spreadPile(pile);
                        } else {
                            this.cursorCard++;
                            if (this.cursorCard == pile.endIndex - pile.startIndex) {
                                this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
                            } else {
                                this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
                            }
                        }
                    } else {
                        if (this.cursorPile == this.foundations[0].column) {
                            this.cursorX = this.cursorPile * this.columnWidth + 7;
                        } else if ((this.cursorPile == (this.firstColumn + 2) || this.cursorPile == waste.column) && waste.count != 0) {
                            this.cursorPile = waste.column;
                            if (waste.count < 3) {
                                this.cursorX = this.cursorPile * this.columnWidth + waste.count * 6 + 2;
                            } else {
                                this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                            }
                        } else {
                            if (this.cursorPile >= this.firstColumn + 3) {
                                while ((this.cursorPile < this.firstColumn + 3 || this.foundations[this.cursorPile - this.firstColumn - 1].count == 0) && this.cursorPile != this.foundations[0].column && !(this.cursorPile == waste.column && waste.count != 0)) {
                                    this.cursorPile = (this.cursorPile + 7) % 8;
                                }
                                if (this.cursorPile == waste.column) {
                                    if (waste.count < 3) {
                                        this.cursorX = this.cursorPile * this.columnWidth + waste.count * 6 + 2;
                                    } else {
                                        this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                                    }
                                } else {
                                    this.cursorX = this.cursorPile * this.columnWidth + 7;
                                }
                            } else {
                                this.cursorPile = this.foundations[0].column;
                                this.cursorX = this.cursorPile * this.columnWidth + 7;
                            }
                        }
                        this.cursorY = this.stockY + 10;
                        this.cursorOnTableau = false;
                        this.cursorCard = -1;
                    }
                } else {
                    // Entering the tableau from the waste column maps to column firstColumn +
                    // 1, as in UP.
                    if (this.cursorPile == waste.column) {
                        this.cursorPile = this.firstColumn + 1;
                    }
                    pile = this.columns[this.cursorPile];
                    if (pile.endIndex < pile.count - 1) {
                        pile.endIndex = pile.count - 1;
                        if (pile.endIndex > this.lastVisibleRow) {
                            pile.startIndex = pile.endIndex - this.lastVisibleRow;
                        } else {
                            pile.startIndex = 0;
                        }
                        this.spreadPile(pile);
                    }
                    this.cursorCard = pile.endIndex - pile.startIndex;
                    this.cursorX = this.cursorPile * this.columnWidth + 7;
                    if (pile.count == 0) {
                        this.cursorY = this.tableauY + 10;
                    } else {
                        this.cursorY = this.tableauY + (this.cursorCard + 1) * 10;
                    }
                    this.cursorOnTableau = true;
                }
                break;
            }
            default:
                break;
        }
        startCursorMove(cursorX, cursorY);
    }


    /**
     * Moves the cursor to the previous (0) or the next pile.
     */
    private void moveKlondikeCursorSideways(int direction) {
        if (cursorOnTableau) {
            int d = direction == 0 ? pileCount - 1 : 1;
            Pile pile;
            do {
                cursorPile = (cursorPile + d) % pileCount;
            } while (columns[cursorPile].count == -1);

            pile = columns[cursorPile];
            if (pile.endIndex < pile.count - 1) {
                pile.endIndex = pile.count - 1;
                if (pile.endIndex > lastVisibleRow) {
                    pile.startIndex = pile.endIndex - lastVisibleRow;
                } else {
                    pile.startIndex = 0;
                }
                spreadPile(pile);
            }
            cursorCard = pile.endIndex - pile.startIndex;
            cursorX = cursorPile * columnWidth + 7;
            if (pile.count != 0) {
                cursorY = tableauY + (cursorCard + 1) * 10;
            } else {
                cursorY = tableauY + 10;
            }
        } else {
            Pile waste = foundations[1];
            if (direction == 0) { // left
                for (int j = pileOrder.length - 1; j >= 0; j--) {
                    if (cursorPile == pileOrder[(j + 1) % foundations.length]) {
                        cursorPile = pileOrder[j];
                        if (cursorPile == waste.column && waste.count != 0) {
                            break;
                        }
                        if (cursorPile == foundations[0].column) {
                            break;
                        }
                        if (j >= 2 && foundations[j].count != 0) {
                            break;
                        }
                    }
                }
            } else { // right
                for (int j = 0; j < pileOrder.length; j++) {
                    if (cursorPile == pileOrder[j]) {
                        cursorPile = pileOrder[(j + 1) % foundations.length];
                        if (cursorPile == waste.column && waste.count != 0) {
                            break;
                        }
                        if (cursorPile == foundations[0].column) {
                            break;
                        }
                        if ((j + 1) % 6 >= 2 && foundations[(j + 1) % 6].count != 0) {
                            break;
                        }
                    }
                }
            }
            // Top-row cursor x: the waste follows its fanned cards, and other slots use column *
            // columnWidth + 7.
            if (cursorPile == waste.column) {
                if (waste.count < 3) {
                    cursorX = cursorPile * columnWidth + waste.count * 6 + 2;
                } else {
                    cursorX = cursorPile * columnWidth + 18 + 7;
                }
            } else {
                cursorX = cursorPile * columnWidth + 7;
            }
            cursorY = stockY + 10;
            cursorCard = -1;
        }
    }


    /**
     * Handles the select key: a quick second press sends the card under the
     * cursor to its foundation, otherwise cards are picked up or dropped.
     */
    public final void handleKlondikeSelect() {
        boolean bWasTapped = (System.currentTimeMillis() - lastClickTime) < 300;
        if (bWasTapped) {
            doubleClick = true;
        } else {
            // A slower press clears a flag that a branch left unhandled.
            doubleClick = false;
        }
        lastClickTime = System.currentTimeMillis();
        Pile pile = columns[cursorPile];
        Pile waste = foundations[1];
        if (cursorOnTableau) {
            if (doubleClick) {
                if (movingCount == 0 && pile.count > 0 && heldCard == pile.top()) {
                    if (foundations[firstFoundation + pile.top().suit].count > 0
                            && isOneStepApart(pile.top(), foundations[firstFoundation + pile.top().suit].top(), false)) {
                        startCardMove(pile.top(), true);
                        if (pile.endIndex > 0) {
                            pile.endIndex--;
                        }
                        if (pile.startIndex > 0) {
                            pile.startIndex--;
                            spreadPile(pile);
                        } else {
                            if (pile.startIndex == 0) {
                                cursorCard--;
                            }
                        }
                        if (pile.count == 0) {
                            cursorY = tableauY + 10;
                        } else {
                            cursorY = tableauY + (cursorCard + 1) * 10;
                        }
                        startCursorMove(cursorX, cursorY);
                    }
                }
                doubleClick = false;
            } else {
                // deselect the selected run
                if (pile.count > 0 && pile.top().selected) {
                    for (int i = pile.count - 1; i >= 0; i--) {
                        if (pile.cards[i].selected) {
                            pile.cards[i].selected = false;
                        } else {
                            break;
                        }
                    }
                    heldCard = null;
                } else {
                    if (heldCard != null) {
                        if (heldCard.inTableau) {
                            if ((pile.count > 0 && isOneStepApart(heldCard, pile.top(), true))
                                    || (pile.count == 0 && heldCard.rank == 13)) {
                                moveSequence();
                                cursorCard = pile.endIndex - pile.startIndex;
                                // The cursor x comes from cursorDrawX here rather than from the
                                // column arithmetic used elsewhere.
                                startCursorMove(cursorDrawX, tableauY + (cursorCard + 1) * 10);
                            } else {
                                pile = columns[heldCard.column];

                                for (int i = pile.count - 1; i >= 0; i--) {
                                    if (pile.cards[i].selected) {
                                        pile.cards[i].selected = false;
                                    }
                                }
                                heldCard = null;
                            }
                        } else if (waste.count > 0 && waste.top().selected) {
                            if (pile.count > 0) {
                                if (isOneStepApart(waste.top(), pile.top(), true)) {
                                    placeCard(waste.top());
                                    updateVisibleWaste();
                                    spreadPile(pile);
                                    cursorCard = pile.endIndex - pile.startIndex;
                                    startCursorMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                                } else {
                                    waste.top().selected = false;
                                    heldCard = null;
                                }
                            } else if (waste.top().rank == 13) {
                                placeCard(waste.top());
                                updateVisibleWaste();
                                spreadPile(pile);
                                cursorCard = pile.endIndex - pile.startIndex;
                                startCursorMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                            } else {
                                waste.top().selected = false;
                                heldCard = null;
                            }
                        } else if ((pile.count > 0 && isOneStepApart(foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column].top(), pile.top(), true))
                                || (pile.count == 0 && heldCard.rank == 13)) {
                            placeCard(foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column].top());
                            spreadPile(pile);
                            cursorCard = pile.endIndex - pile.startIndex;
                            startCursorMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                        } else {
                            foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column].top().selected = false;
                            heldCard = null;
                        }
                    } else if (pile.count > 0) {
                        // select the run from the cursor card down if it is a valid sequence
                        pile = columns[cursorPile];
                        boolean isValid = true;
                        for (int i = cursorCard + pile.startIndex; i < pile.count - 1; i++) {
                            if (!isOneStepApart(pile.cards[i + 1], pile.cards[i], true)) {
                                isValid = false;
                            }
                        }
                        if (isValid) {
                            for (int i = cursorCard + pile.startIndex; i < pile.count; i++) {
                                pile.cards[i].selected = true;
                            }
                        }
                        heldCard = pile.cards[cursorCard + pile.startIndex];
                    }
                }
            }
        } else {

            // Cursor is on the waste.
            if (cursorPile == foundations[1].column) {
                // if double tap
                if (doubleClick) {
                    if (movingCount == 0 && waste.count != 0 && foundations[firstFoundation + waste.top().suit].count > 0 && isOneStepApart(waste.top(), foundations[firstFoundation + waste.top().suit].top(), false)) {
                        startCardMove(waste.top(), true);
                        updateVisibleWaste();
                        // The waste has no cursorCard of its own, so this decrement moves the
                        // top-row -1 value further down.
                        cursorCard--;
                    }
                    doubleClick = false;
                    // When the waste is emptied, the cursor jumps to the foundations[0] slot.
                    if (waste.count == 0) {
                        cursorX = foundations[0].column * columnWidth + 7;
                        startCursorMove(cursorX, cursorY);
                        cursorPile = foundations[0].column;
                    } else if (waste.count < 3) {
                        cursorX = cursorPile * columnWidth + waste.count * 6 + 2;
                        startCursorMove(cursorX, cursorY);
                    } else {
                        cursorX = cursorPile * columnWidth + 18 + 7;
                        startCursorMove(cursorX, cursorY);
                    }
                } else {
                    // Assumes the waste is non-empty; top() on an empty waste is not guarded
                    // here.
                    if (waste.top().selected == true) {
                        waste.top().selected = false;
                        heldCard = null;
                    } else {
                        if (heldCard != null) {
                            if (heldCard.inTableau) {
                                pile = columns[heldCard.column];
                                for (int i = pile.count - 1; i >= 0; i--) {
                                    if (pile.cards[i].selected) {
                                        pile.cards[i].selected = false;
                                    }
                                }
                                heldCard = null;
                            } else {
                                foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column].top().selected = false;
                                heldCard = null;
                            }
                        } else {
                            waste.top().selected = true;
                            heldCard = waste.top();
                        }
                    }
                }
            } else // If cursor is in a Foundation
            if (foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].count > 0 && foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].top().selected) {
                foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].top().selected = false;
                heldCard = null;
            } else {
                if (heldCard != null) {
                    if (!heldCard.inTableau) { // held card comes from the top row
                        if (heldCard.column == waste.column) {
                            // A waste card moves to the foundation under the cursor only when
                            // that foundation is non-empty and one step apart from it.
                            if (movingCount == 0 && foundations[cursorPile - firstColumn - 1].count > 0 && isOneStepApart(foundations[1].top(), foundations[cursorPile - firstColumn - 1].top(), false)) {
                                startCardMove(waste.top(), true);
                                updateVisibleWaste();
                            } else {
                                waste.top().selected = false;
                                heldCard = null;
                            }
                        } else {
                            foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column].top().selected = false;
                            heldCard = null;
                        }
                    } else { // held cards come from the tableau
                        pile = columns[heldCard.column];
                        if (movingCount == 0 && foundations[cursorPile - firstColumn - 1].count > 0 && isOneStepApart(columns[heldCard.column].top(), foundations[cursorPile - firstColumn - 1].top(), false)) {
                            startCardMove(pile.top(), true);
                            if (pile.endIndex > 0) {
                                pile.endIndex--;
                            }
                            if (pile.startIndex > 0) {
                                pile.startIndex--;
                                spreadPile(pile);
                            }
                            cursorCard--;
                        } else {
                            for (int i = pile.count - 1; i >= 0; i--) {
                                if (pile.cards[i].selected) {
                                    pile.cards[i].selected = false;
                                }
                            }
                            heldCard = null;
                        }
                    }
                } else {
                    if (foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].count > 0) {
                        foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].top().selected = true;
                        heldCard = foundations[firstFoundation + cursorPile - foundations[firstFoundation].column].top();
                    }
                }
            }
        }
    }


    /**
     * Collects the cards that are not dealt yet into the animation list.
     */
    public final void animateFreeCellDeal() {
        for (int i = 0; i < 7; i++) {//iterations correspond to vertical position (index of card)
            for (int n = 0; n < columns.length; n++) {//x positions (pile index)
                // Row 6 exists only in columns below firstColumn + 4. Reaching that point in
                // the last row ends the scan and clears the dealPending flag.
                if (n >= firstColumn + 4 && i == 6) {
                    dealPending = false;
                    break;
                }
                if (columns[n].count != -1) //if not eliminated pile
                {
                    if (!columns[n].cards[i].placed) {
                        Card card = columns[n].cards[i];
                        card.fixedX = card.x << 8;
                        card.fixedY = card.y << 8;
                        card.targetX = n * columnWidth;
                        card.targetY = tableauY + i * 10;
                        card.frameCount = 2;
                        card.stepX = ((card.targetX - card.x) << 8) / card.frameCount;
                        card.stepY = ((card.targetY - card.y) << 8) / card.frameCount;
                        card.hidden = true;
                        //populate the queuedCards array
                        queuedCards[queuedCount++] = card;
                    }
                }
            }
        }
    }


    /**
     * Paints the tableau piles; while nothing moves, a playable top card is
     * sent to its foundation.
     */
    public final void drawFreeCellTableau(Graphics g) {
        emptyColumnCount = 0;
        for (int i = 0; i < columns.length; i++) {
            Pile pile;
            if (columns[i].count != -1) {
                pile = columns[i];
                if (movingCount != 0 || queuedCount != 0) {
                    if (pile.count > 1 && (pile.startIndex + pile.endIndex == pile.count - 1) && !pile.cards[0].hidden) {
                        pile.cards[pile.count - 2].draw(g, true);
                    } else {
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    }
                }

                if (pile.count != 0 && pile.cards[0].placed) {
                    if (movingCount == 0 && queuedCount == 0 &&
                            (
                                pile.top().rank == 1 ||
                                foundations[(firstFoundation + pile.top().suit)].count > 0
                                && pile.top().rank <= maxRank + 1
                                && isOneStepApart(
                                    pile.top(),
                                    foundations[(firstFoundation + pile.top().suit)].top(),
                                    false)
                            )
                        ) {
                        startCardMove(pile.top(), true);
                        if (pile.endIndex < pile.count - 1) {
                            refreshPile(i);
                        }
                        updateRunStart(i);
                        if (pile.endIndex > 0) {
                            pile.endIndex--;
                        }
                        // Also scrolls when the window starts at 0 but is full. In that case
                        // startIndex can become -1.
                        if (pile.startIndex > 0 || (pile.startIndex == 0 && pile.endIndex == lastVisibleRow)) {
                            pile.startIndex--;
                            spreadPile(pile);
                        }
                        // If pile still has cards after removing the card to be animated
                        if (pile.count > 0) {
                            pile.draw(g);
                        } else {//case 0 cards
                            emptyColumnCount++;
                            drawEmptySlot(g, i * columnWidth, tableauY);
                        }
                        if (i == cursorPile && cursorOnTableau) {
                            if (pile.startIndex == 0) {
                                cursorCard--;
                            }
                            if (pile.count == 0) {
                                cursorY = tableauY + 10;
                            } else {
                                cursorY = tableauY + (cursorCard + 1) * 10;
                            }
                            startCursorMove((i * columnWidth + 7), cursorY);
                        }
                    } else {
                        pile.draw(g);
                    }
                } else {
                    if (pile.count == 0) {
                        emptyColumnCount++;
                    }
                    drawEmptySlot(g, i * columnWidth, tableauY);
                }
                if (pile.startIndex > 0) {

                    drawScrollMarker(g, i * columnWidth, tableauY, 1);
                }
                if (pile.endIndex < pile.count - 1) {
                    drawScrollMarker(g, i * columnWidth, tableauY, 0);
                }
            }
        }
    }


    /**
     * Paints the top-row piles before the foundations; while nothing moves, a
     * playable top card is transferred to its foundation.
     */
    public final void drawFreeCellCells(Graphics g) {
        emptyCellsPlusOne = 5;
        // Only piles before firstFoundation are drawn; the foundations themselves are painted
        // elsewhere.
        for (int i = 0; i < firstFoundation; i++) {
            Pile pile = foundations[i];
            drawEmptySlot(g, ((pile.column) * columnWidth), stockY);

            if (movingCount == 0 && pile.count > 0 &&
                    foundations[(firstFoundation + pile.top().suit)].count > 0
                    && pile.top().rank <= maxRank + 1
                    && isOneStepApart(
                        pile.top(),
                        foundations[(firstFoundation + pile.top().suit)].top(),
                        false)
            ) {
                moveCellCardToFoundation(pile.top(), foundations[(firstFoundation + pile.top().suit)].top());
                emptyCellsPlusOne--;
            } else {
                // If pile still has cards, show its top card
                if (pile.count > 0) {
                    pile.top().draw(g, true);
                    emptyCellsPlusOne--;
                    continue;
                }
            }
            drawEmptySlot(g, ((pile.column) * columnWidth), stockY);
        }
    }


	public final void handleFreeCellSelect() {
		// Two presses within 300 ms count as a double click
		if (System.currentTimeMillis() - lastClickTime < 300)
			doubleClick = true;
		lastClickTime = System.currentTimeMillis();
		Pile pile = columns[cursorPile];
		if (cursorOnTableau) {
			if (doubleClick) {
				// Send the selected top card to the foundation of its suit
				if (movingCount == 0) {
					if (heldCard == pile.top() && pile.count > 0) {
						if (foundations[firstFoundation + pile.top().suit].count > 0) {
							if (isOneStepApart(pile.top(), foundations[firstFoundation + pile.top().suit].top(), false)) {
								startCardMove(pile.top(), true);
								updateRunStart(cursorPile);
								if (pile.endIndex > 0)
									pile.endIndex--;
								if (pile.startIndex > 0 || (pile.startIndex == 0 && pile.endIndex == lastVisibleRow)) {
									pile.startIndex--;
									spreadPile(pile);
								}
								if (pile.startIndex == 0)
									cursorCard--;
								if (pile.count == 0)
									cursorY = tableauY + 10;
								else
									cursorY = tableauY + (cursorCard + 1) * 10;
								startCursorMove(cursorPile * columnWidth + 7, cursorY);
							}
						}
					}
				}
				doubleClick = false;
			} else if (pile.count > 0 && pile.top().selected) {
				// Deselect a selected card/run
				for (int i = pile.count - 1; i >= 0 && pile.cards[i].selected; i--)
					pile.cards[i].selected = false;
				heldCard = null;
			} else if (heldCard != null) {
				if (heldCard.inTableau) {
					// The allowed run length scales with the multiplier. Dropping onto a non-empty
					// pile allows one more factor than dropping onto an empty pile. The product is
					// taken for this press only; paint sets emptyCellsPlusOne anew.
					int threshold = emptyCellsPlusOne;
					if (pile.count > 0)
						threshold *= emptyColumnCount + 1;
					else
						threshold *= emptyColumnCount;
					if (heldRunLength <= threshold) {
						if (pile.count == 0 || (pile.count > 0 && isOneStepApart(heldCard, pile.top(), true))) {
							int oldPile = heldCard.column;
							moveSequence();
							cursorCard = pile.endIndex - pile.startIndex;
							startCursorMove(cursorDrawX, tableauY + (cursorCard + 1) * 10);
							updateRunStart(oldPile);
							updateRunStart(cursorPile);

						} else {
							Pile oldPile = columns[heldCard.column];
							for (int i = oldPile.count - 1; i >= 0; i--) {
								if (oldPile.cards[i].selected) {
									oldPile.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					} else {
						Pile oldPile = columns[heldCard.column];
						for (int i = oldPile.count - 1; i >= 0; i--) {
							if (oldPile.cards[i].selected) {
								oldPile.cards[i].selected = false;
							}
						}
						heldCard = null;
					}
				} else {
					if (pile.count != 0 && !isOneStepApart(foundations[heldCard.column - firstColumn].top(), pile.top(),
							true)) {
						foundations[heldCard.column - firstColumn].top().selected = false;
						heldCard = null;
					} else {
						// Move the held card from its cell back onto the tableau pile
						Card card = foundations[heldCard.column - firstColumn].top();
						Pile targetPile = this.columns[this.cursorPile];
						int fromWindowEnd = targetPile.count - targetPile.endIndex;
						boolean targetWasEmpty = false;
						if (targetPile.count == 0) {
							targetWasEmpty = true;
						}
						targetPile.push(card);
						this.foundations[card.column - this.firstColumn].remove(card);
						targetPile.endIndex = targetPile.count - 1;
						if (targetPile.endIndex - this.lastVisibleRow > 0) {
							targetPile.startIndex = targetPile.endIndex - this.lastVisibleRow;
						} else
							targetPile.startIndex = 0;
						card.fixedX = card.x << 8;
						card.fixedY = card.y << 8;
						card.targetX = this.cursorPile * this.columnWidth;
						if (targetWasEmpty)
							card.targetY = this.tableauY + (targetPile.count - 1) * 10;
						else {
							card.targetY = targetPile.cards[targetPile.count - 2].y + (2 - fromWindowEnd) * 10;
							if (card.targetY > this.tableauY + this.lastVisibleRow * 10) {
								targetPile.cards[targetPile.count - 1].targetY -= 10;
							}
						}

						moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
						if (moveDistance > 3 * this.maxDistance / 4)
							this.animSteps = 12;
						else if (this.moveDistance > this.maxDistance / 2)
							this.animSteps = 10;
						else if (this.moveDistance > this.maxDistance / 4)
							this.animSteps = 8;
						else
							this.animSteps = 6;
						card.stepX = (card.targetX - card.x << 8) / this.animSteps;
						card.stepY = (card.targetY - card.y << 8) / this.animSteps;
						card.frameCount = this.animSteps;
						card.face = 1;
						card.inTableau = true;
						card.selected = false;
						card.column = this.cursorPile;
						card.hidden = true;
						this.movingCards[this.movingCount++] = card;
						this.heldCard = null;
						this.movesMade++;
						spreadPile(pile);
						if (pile.count == 1)
							updateRunStart(cursorPile);
						cursorCard = pile.endIndex - pile.startIndex;
						startCursorMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
					}
				}
			} else {
				if (pile.count > 0) {
					// Pick up the run from the cursor down, if it is in sequence
					this.heldRunLength = 0;
					Pile runPile = this.columns[this.cursorPile];
					boolean isSeq = true;
					for (int i = this.cursorCard + runPile.startIndex; i < runPile.count - 1; i++) {
						if (!isOneStepApart(runPile.cards[i + 1], runPile.cards[i], true)) {
							isSeq = false;
						}
					}
					if (isSeq) {
						for (int i = this.cursorCard + runPile.startIndex; i < runPile.count; i++) {
							runPile.cards[i].selected = true;
							this.heldRunLength++;
						}
						this.heldCard = runPile.cards[this.cursorCard + runPile.startIndex];
					}
				}
			}
		} else {
			Pile topPile = foundations[cursorPile - firstColumn];
			if (doubleClick) {
				// Cells below firstFoundation hold free cards, and only those may be sent by double
				// click.
				if ((cursorPile - firstColumn) < firstFoundation && topPile.count != 0) {
					if (foundations[firstFoundation + topPile.top().suit].count > 0) {
						if (isOneStepApart(topPile.top(), foundations[firstFoundation + topPile.top().suit].top(), false)) {
							moveCellCardToFoundation(topPile.top(), foundations[firstFoundation + topPile.top().suit].top());
						}
					}
				}
				doubleClick = false;
			} else if (topPile.count > 0 && topPile.top().selected) {
				topPile.top().selected = false;
				heldCard = null;
			} else if (heldCard != null) {
				if (heldCard.inTableau) {
					int oldPile = heldCard.column;
					Pile oldStack = columns[oldPile];
					// Indices above firstFoundation are foundations. A tableau card goes there only if
					// it is the single top card and nothing is animating.
					if (cursorPile > firstFoundation) {
						if (movingCount == 0 && topPile.count > 0 && heldCard == oldStack.top()
								&& isOneStepApart(oldStack.top(), topPile.top(), false)) {
							startCardMove(oldStack.top(), true);
							if (oldStack.endIndex > 0)
								oldStack.endIndex--;
							if (oldStack.startIndex > 0 || (oldStack.startIndex == 0 && oldStack.endIndex == lastVisibleRow)) {
								oldStack.startIndex--;
								spreadPile(oldStack);
							}
							cursorCard--;
							updateRunStart(oldPile);
						} else {
							for (int i = oldStack.count - 1; i >= 0; i--) {
								if (oldStack.cards[i].selected) {
									oldStack.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					} else {
						if (topPile.count != 1 && heldRunLength == 1) {
							placeFreeCellCard(oldStack.top());
							if (oldStack.endIndex > 0)
								oldStack.endIndex--;
							if (oldStack.startIndex > 0 || (oldStack.startIndex == 0 && oldStack.endIndex == lastVisibleRow)) {
								oldStack.startIndex--;
								spreadPile(oldStack);
							}
							cursorCard--;
							updateRunStart(oldPile);
						} else {
							for (int i = oldStack.count - 1; i >= 0; i--) {
								if (oldStack.cards[i].selected) {
									oldStack.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					}
				} else {
					// A non-empty target must be a foundation whose top is one step below the card.
					if ((heldCard.column <= firstFoundation || cursorPile <= firstFoundation)
							&& (topPile.count == 0 || (topPile.count != 0 && cursorPile > firstFoundation
									&& isOneStepApart(heldCard, topPile.top(), false)))) {
						placeFreeCellCard(foundations[heldCard.column - firstColumn].top());
					} else {
						foundations[heldCard.column - firstColumn].top().selected = false;
						heldCard = null;
					}
				}
			} else if (topPile.count > 0) {
				if (topPile.top().rank != 1) {
					topPile.top().selected = true;
					heldCard = topPile.top();
				}
			}
		}
		lastClickTime = System.currentTimeMillis();
	}


	public final void moveFreeCellCursor(int key) {
		switch (key) {
			case Canvas.LEFT:
				moveFreeCellCursorSideways(0);
				break;
			case Canvas.RIGHT:
				moveFreeCellCursorSideways(1);
				break;
			case Canvas.UP:
				Pile pile = this.columns[this.cursorPile];
				if (this.cursorOnTableau) {
					if (this.cursorCard > 0 && !pile.isSelected(this.cursorCard + pile.startIndex)) {
						this.cursorY = this.tableauY + --this.cursorCard * 10 + 5;
					} else if (this.cursorCard + pile.startIndex > 0 && pile.startIndex > 0
							&& this.cursorCard + pile.startIndex != pile.endIndex) {
						// Scroll the pile up to show a hidden card
						pile.startIndex--;
						pile.endIndex--;
						if (this.cursorCard != pile.endIndex - pile.startIndex)
							this.cursorCard++;
						if (this.cursorCard == pile.endIndex - pile.startIndex)
							this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
						else
							this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
						this.spreadPile(pile);
					} else {
						// Leaving the tableau skips empty foundation slots at or above firstFoundation,
						// stepping leftwards with wrap-around, so the cursor never rests on an
						// empty foundation.
						while (this.foundations[this.cursorPile - this.firstColumn].count == 0
								&& (this.cursorPile - this.firstColumn) >= this.firstFoundation) {
							// Adding length - offset - 1 and then taking the modulus steps one
							// slot left with wrap-around, and keeps the index shifted by
							// firstColumn.
							this.cursorPile = this.cursorPile
									+ this.foundations.length - this.firstColumn - 1;
							this.cursorPile = this.cursorPile % this.foundations.length
									+ this.firstColumn;
						}
						this.cursorX = this.cursorPile * this.columnWidth + 7;
						this.cursorY = this.stockY + 10;
						this.cursorOnTableau = false;
						this.cursorCard = -1;
					}
				} else {

					if (pile.count > 0)
						this.cursorCard = pile.count - 1;
					else
						this.cursorCard = 0;
					while (this.cursorCard > pile.startIndex && !pile.isSelected(this.cursorCard)) {
						this.cursorCard--;
					}
					if (this.cursorCard > pile.endIndex) {

						pile.endIndex = pile.count - 1;
						if (pile.endIndex - this.lastVisibleRow > 0)
							pile.startIndex = pile.endIndex - this.lastVisibleRow;
						else
							pile.startIndex = 0;
						this.spreadPile(pile);
					}

					this.cursorCard -= pile.startIndex;
					if (this.cursorCard == pile.endIndex - pile.startIndex)
						this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
					else
						this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
					this.cursorOnTableau = true;
				}
				break;
			case Canvas.DOWN:
				Pile pile2 = this.columns[this.cursorPile];
				if (this.cursorOnTableau) {
					if ((this.cursorCard + pile2.startIndex) < (pile2.count - 1)
							&& (this.cursorCard + pile2.startIndex) >= 0) {
						if (this.cursorCard == this.lastVisibleRow
								&& pile2.cards[this.cursorCard + pile2.startIndex] != pile2.top()) {
							// Scroll the pile down to show a hidden card
							pile2.startIndex++;
							pile2.endIndex++;
							this.spreadPile(pile2);
						} else {
							this.cursorCard++;
							if (this.cursorCard == pile2.endIndex - pile2.startIndex)
								this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
							else
								this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
						}
					} else {
						while (this.foundations[this.cursorPile
								- this.firstColumn].count == 0
								&& (this.cursorPile - this.firstColumn) >= this.firstFoundation) {
							this.cursorPile = this.cursorPile + this.foundations.length
									- this.firstColumn - 1;
							this.cursorPile = this.cursorPile % this.foundations.length
									+ this.firstColumn;
						}
						this.cursorX = this.cursorPile * this.columnWidth + 7;
						this.cursorY = this.stockY + 10;
						this.cursorOnTableau = false;
						this.cursorCard = -1;
					}
				} else {
					if (pile2.count > 0) {
						this.cursorCard = pile2.count - 1;
					} else
						this.cursorCard = 0;
					while (this.cursorCard > pile2.startIndex && !pile2.isSelected(this.cursorCard)) {
						this.cursorCard--;
					}
					this.cursorCard -= pile2.startIndex;
					if (this.cursorCard == pile2.endIndex - pile2.startIndex)
						this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
					else
						this.cursorY = this.tableauY + this.cursorCard * 10 + 5;
					this.cursorOnTableau = true;
				}
				break;
		}
		startCursorMove(cursorX, cursorY);
	}


	private void moveFreeCellCursorSideways(int direction) {
		if (cursorOnTableau) {
			int step = (direction == 0 ? pileCount - 1 : 1);
			// Piles with a count of -1 are not in use and are skipped
			do {
				cursorPile = (cursorPile + step) % pileCount;
			} while (columns[cursorPile].count == -1);
			if (columns[cursorPile].count == 0) {
				cursorY = tableauY + 10;
				cursorCard = -1;
			} else {
				cursorCard = columns[cursorPile].count - 1;
				while (cursorCard > columns[cursorPile].startIndex && !columns[cursorPile].isSelected(cursorCard)) {
					cursorCard--;
				}
				cursorCard -= columns[cursorPile].startIndex;
				if (cursorCard == columns[cursorPile].endIndex - columns[cursorPile].startIndex)
					cursorY = tableauY + cursorCard * 10 + 10;
				else
					cursorY = tableauY + cursorCard * 10 + 5;
			}
		} else {
			if (direction == 0) {
				cursorPile = cursorPile + foundations.length - firstColumn - 1;
				cursorPile = cursorPile % foundations.length + firstColumn;
				while (foundations[cursorPile - firstColumn].count == 0
						&& (cursorPile - firstColumn) >= firstFoundation) {
					cursorPile = cursorPile + foundations.length - firstColumn - 1;
					cursorPile = cursorPile % foundations.length + firstColumn;
				}
			} else {
				// The step is 1 when firstColumn is even and 0 when it is odd.
				cursorPile = cursorPile + ((firstColumn + 1) % 2);
				cursorPile = cursorPile % foundations.length + firstColumn;
				while (foundations[cursorPile - firstColumn].count == 0
						&& (cursorPile - firstColumn) >= firstFoundation) {
					cursorPile = cursorPile + ((firstColumn + 1) % 2);
					cursorPile = cursorPile % foundations.length + firstColumn;
				}
			}
			cursorY = stockY + 10;
			cursorCard = -1;
		}
		cursorX = cursorPile * columnWidth + 7;
	}


	private void placeFreeCellCard(Card card) {
		foundations[cursorPile - firstColumn].push(card);
		if (card.inTableau)
			columns[card.column].remove(card);
		else
			foundations[card.column - firstColumn].remove(card);

		card.targetX = foundations[cursorPile - firstColumn].column * columnWidth;
		card.targetY = stockY;
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		if (moveDistance > 3 * maxDistance / 4)
			animSteps = 12;
		else if (moveDistance > maxDistance / 2)
			animSteps = 10;
		else if (moveDistance > maxDistance / 4)
			animSteps = 8;
		else
			animSteps = 6;
		card.stepX = (card.targetX - card.x << 8) / animSteps;
		card.stepY = (card.targetY - card.y << 8) / animSteps;
		card.frameCount = animSteps;
		card.column = foundations[cursorPile - firstColumn].column;
		card.face = 1;
		card.selected = false;
		card.inTableau = false;
		card.hidden = true;
		movingCards[movingCount++] = card;
		heldCard = null;
		movesMade++;
	}


	private void moveCellCardToFoundation(Card card, Card foundationTop) {
		Pile foundation = foundations[foundationTop.column - firstColumn];
		foundation.push(card);
		foundations[card.column - firstColumn].remove(card);
		Card placedCard = foundation.top();
		placedCard.fixedX = placedCard.x << 8;
		placedCard.fixedY = placedCard.y << 8;
		placedCard.targetX = foundation.column * columnWidth;
		placedCard.targetY = stockY;
		moveDistance = Math.abs(placedCard.targetX - placedCard.x) + Math.abs(placedCard.targetY - placedCard.y);
		if (moveDistance > 3 * maxDistance / 4)
			animSteps = 12;
		else if (moveDistance > maxDistance / 2)
			animSteps = 10;
		else if (moveDistance > maxDistance / 4)
			animSteps = 8;
		else
			animSteps = 6;
		placedCard.stepX = (placedCard.targetX - placedCard.x << 8) / animSteps;
		placedCard.stepY = (placedCard.targetY - placedCard.y << 8) / animSteps;
		placedCard.frameCount = animSteps;
		placedCard.column = foundation.column;
		placedCard.face = 1;
		placedCard.selected = false;
		placedCard.inTableau = false;
		placedCard.hidden = true;
		movingCards[movingCount++] = placedCard;
		heldCard = null;
		movesMade++;
	}


	public final void animateSpiderDeal() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < columns.length; j++) {
				Card card = columns[j].cards[i];
				if (j <= 3 || i != 5) {
					if (!card.placed) {
						card.fixedX = card.x << 8;
						card.fixedY = card.y << 8;
						card.targetX = j * columnWidth;
						card.targetY = tableauY + i * 10;
						card.frameCount = 1;
						card.stepX = (card.targetX - card.x << 8) / card.frameCount;
						card.stepY = (card.targetY - card.y << 8) / card.frameCount;
						card.hidden = true;
						queuedCards[queuedCount++] = card;
					}
				} else {
					dealPending = false;
					break;
				}
			}
		}
	}


	// Draw

	public final void drawSpiderTableau(Graphics buffered) {
		for (int i = 0; i < pileCount; i++) {
			Pile pile = columns[i];
			if (movingCount != 0 || queuedCount != 0) {
				if (pile.count <= 1 || pile.startIndex + pile.endIndex != pile.count - 1 || pile.cards[0].hidden) {
					drawEmptySlot(buffered, i * columnWidth, tableauY);
				} else {
					pile.cards[pile.count - 2].draw(buffered, true);
				}
			}
			if (pile.count == 0 || !pile.cards[0].placed) {
				drawEmptySlot(buffered, i * columnWidth, tableauY);
			} else {
				if (queuedCount == 0 && movingCount == 0) {
					if (pile.count > 0 && pile.top().isFaceUp()) {
						if (completedRunPile == i) {
							// Send the top card of the completed run to the foundation at completedRuns
							if (pile.top().rank == 13)
								completedRunPile = -1;
							Card card = pile.top();
							this.columns[this.cursorPile].pop();
							this.foundations[this.completedRuns].push(card);
							card.fixedX = card.x << 8;
							card.fixedY = card.y << 8;
							card.targetX = (this.completedRuns + 1) * this.columnWidth;
							card.targetY = this.stockY;
							this.animSteps = 4;
							card.stepX = (card.targetX - card.x << 8) / this.animSteps;
							card.stepY = (card.targetY - card.y << 8) / this.animSteps;
							card.frameCount = this.animSteps;
							// The foundation at slot completedRuns has column completedRuns + 1.
							card.column = this.completedRuns + 1;
							card.face = 1;
							card.inTableau = false;
							card.selected = false;
							card.hidden = true;
							this.queuedCards[this.queuedCount++] = card;
							this.refreshPile(this.cursorPile);
							this.cursorCard = this.columns[this.cursorPile].endIndex
									- this.columns[this.cursorPile].startIndex;
							if (this.cursorCard < 0) {
								this.cursorY = this.tableauY + 10;
							} else if (this.cursorCard < this.lastVisibleRow) {
								this.cursorY = this.tableauY + (this.cursorCard + 1) * 10;
							} else {
								this.cursorY = this.tableauY + (this.lastVisibleRow + 1) * 10;
							}
							this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.cursorY);
							updateSpiderRunStart(i);
						}

					} else if (pile.count > 0 && !pile.top().isFaceUp()) {
						queueCardFlip(pile.top());
					}
				}
				if (pile.count != 0)
					pile.draw(buffered);
				else
					drawEmptySlot(buffered, i * columnWidth, tableauY);
			}
			if (pile.startIndex > 0 && !pile.top().hidden)
				drawScrollMarker(buffered, i * columnWidth, tableauY,1);
			if (pile.endIndex < pile.count - 1 && !pile.top().hidden)
				drawScrollMarker(buffered, i * columnWidth, tableauY,0);
		}

	}


	public static boolean isOneRankBelow(Card lowerCard, Card upperCard) {
		if (lowerCard.rank + 1 == upperCard.rank)
			return true;
		return false;
	}


    /**
     * Starts a two-step slide for every unpinned card in the piles toward its column, and queues
     * each sliding card in queuedCards.
     */
    public final void animateCanfieldDeal() {
        for(int n = 0; n < columns.length; n++) {
            for(int m = 0; m < 13; m++) {
                if (columns[n].count != -1 && m < columns[n].count && !columns[n].cards[m].placed) {
                    Card card = columns[n].cards[m];
                    // positions are animated in 8.8 fixed point
                    card.fixedX = card.x << 8;
                    // Both axes must be rescaled together so fixedX and fixedY stay in the same 24.8
                    // units as stepX and stepY.
                    card.fixedY = card.y << 8;
                    card.targetX = n * columnWidth;
                    // On the auxiliary pile, only the cards inside the visible window fan out, 10
                    // px apart. For example, with startIndex 3, card 5 aims at tableauY + 20.
                    if(n == firstColumn && m >= columns[firstColumn].startIndex) {
                        card.targetY = tableauY + (m - columns[firstColumn].startIndex) * 10;
                    }else if (n == firstColumn) {
                        // Cards on the auxiliary pile above the window only have y reset. The check
                        // further down keeps them out of the animation queue.
                        card.y = 0;
                    }else{
                        card.targetY = tableauY;
                    }

                    card.frameCount = 2;
                    // Subtraction binds tighter than the shift, so this is ((targetX - x) << 8)
                    // / steps. For example, from x 20 to x 100 in 2 steps gives 10240, which is 40
                    // px per step.
                    card.stepX = (card.targetX - card.x << 8) / card.frameCount;
                    card.stepY = (card.targetY - card.y << 8) / card.frameCount;
                    card.inTableau = true;
                    // Equivalent to leaving out only the auxiliary-pile cards above the visible
                    // window. The caller must size queuedCards to hold every queued card.
                    if (n != firstColumn || (n == firstColumn && m >= columns[firstColumn].startIndex)) {
                        card.hidden = true;
                        queuedCards[queuedCount++] = card;
                    }
                }
                // Runs on the first pass over the last pile and ends the whole layout, clearing
                // the dealPending flag.
                if(n == columns.length - 1) {
                    dealPending = false;
                    return;
                }
            }
        }
    }


    public final void drawCanfieldTableau(Graphics g) {
        for(int i = 0; i < pileCount; i++) {
            Pile pile = columns[i];
            Pile reservePile = columns[firstColumn];
            if(pile.count != -1) {
                if (queuedCount != 0 || movingCount != 0) {
                    if (pile.count > 1 && pile.startIndex + pile.endIndex == pile.count - 1 && !pile.cards[0].hidden) {
                        pile.cards[pile.endIndex - 1].draw(g, true);
                    }else {
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    }
                }
                if (pile.count == 0) {
                    if (reservePile.count == 0) {
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    }else if (movingCount == 0 && queuedCount == 0) {
                        // an empty column is refilled with the top card of the auxiliary pile
                        // Starts the refill only when no animation is pending, so one card moves
                        // per frame pass.
                        Card reserveCard = this.columns[this.firstColumn].top();
                        this.columns[i].push(reserveCard);
                        // The card is added to the target pile before it is removed from the
                        // auxiliary pile. Reading top() first keeps a reference to the card
                        // being moved.
                        this.columns[this.firstColumn].pop();

                        reserveCard.fixedX = reserveCard.x << 8;
                        reserveCard.fixedY = reserveCard.y << 8;
                        reserveCard.targetX = i * this.columnWidth;
                        reserveCard.targetY = this.tableauY;
                        this.moveDistance = Math.abs(reserveCard.targetX - reserveCard.x) + Math.abs(reserveCard.targetY - reserveCard.y);
                        if (this.moveDistance > 3 * this.maxDistance / 4) {
                            this.animSteps = 12;
                        } else if (this.moveDistance > this.maxDistance / 2) {
                            this.animSteps = 10;
                        } else if (this.moveDistance > this.maxDistance / 4) {
                            this.animSteps = 8;
                        } else {
                            this.animSteps = 6;
                        }
                        reserveCard.stepX = (reserveCard.targetX - reserveCard.x << 8) / this.animSteps;
                        reserveCard.stepY = (reserveCard.targetY - reserveCard.y << 8) / this.animSteps;
                        reserveCard.frameCount = this.animSteps;
                        reserveCard.column = i;
                        reserveCard.face = 1;
                        reserveCard.selected = false;
                        reserveCard.inTableau = true;
                        reserveCard.hidden = true;
                        this.queuedCards[this.queuedCount++] = reserveCard;
                        this.movesMade++;
                        if (this.cursorPile == i) {
                            this.cursorCard += 1;
                        }
                        pile.endIndex += 1;
                        // The visible window holds at most lastVisibleRow + 1 cards. Past that, it
                        // scrolls down by one.
                        if (pile.endIndex > lastVisibleRow) {
                            pile.startIndex += 1;
                        }
                        refreshPile(i);
                    }
                }else if (movingCount == 0 && queuedCount == 0
                        && pile.top().isFaceUp() && (pile.top().rank == baseRank || (
                        foundations[firstFoundation + pile.top().suit].count > 0
                                && (pile.top().rank + (13 - baseRank)) % 13 + 1 <= maxRank + 1
                                && isValidMove(pile.top(), foundations[firstFoundation + pile.top().suit].top(), false)))) {
                    startCardMove(pile.top(), true);

                    if (i != firstColumn) {
                        if (pile.endIndex < pile.count - 1) {
                            refreshPile(i);
                        }
                        pile.endIndex -= 1;
                        if (pile.startIndex > 0) {
                            pile.startIndex -= 1;
                            if (i == firstColumn) {
                                pile.cards[pile.startIndex].placed = true;
                            }
                        }

                        if(pile.startIndex >0 || (pile.startIndex == 0 && pile.endIndex == lastVisibleRow)) {
                            spreadPile(pile);
                        }
                    }

                    if (pile.count > 0) {
                        pile.draw(g);
                    }else{
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    }

                    if (i == cursorPile && cursorOnTableau) {
                        if(pile.count == 0) {
                            cursorY = tableauY + 10;
                            // The emptied pile's cursor goes to -1 too, so a refill brings it
                            // back to 0.
                            cursorCard--;
                        }else{
                            cursorY = tableauY + cursorCard-- * 10;
                        }
                        startCursorMove(i * columnWidth + 7, cursorY);
                    }
                }else {
                    // When nothing is moving and the auxiliary top card is face down, that card is
                    // handed to queueCardFlip.
                    if (queuedCount == 0 && movingCount == 0 && reservePile.count != 0 && !reservePile.top().isFaceUp()) {
                        reservePile.endIndex -= 1;
                        if (reservePile.startIndex > 0) {
                            reservePile.startIndex -= 1;
                            reservePile.cards[reservePile.startIndex].placed = true;
                            if(reservePile.startIndex >=0 || reservePile.endIndex == reservePile.count - 1) {
                                spreadPile(reservePile);
                            }
                        }
                        queueCardFlip(reservePile.top());
                    }
                    pile.draw(g);
                }
            }

            if (pile.startIndex > 0) {
                drawScrollMarker(g, i * columnWidth, tableauY, 1);
            }
            if (pile.endIndex < pile.count - 1) {
                drawScrollMarker(g, i * columnWidth, tableauY, 0);
            }
        }
    }


    /**
     * Draws the foundations from firstFoundation onward and tracks maxRank. The first loop takes the
     * highest relative rank. The second loop lowers maxRank to the lowest rank that is showing, or
     * resets it for an empty foundation.
     */
    public final void drawCanfieldFoundations(Graphics g) {
        for (int i = firstFoundation; i < pileOrder.length; i++) {
            Pile pile = foundations[i];
            if (pile.count > 0) {
                maxRank = Math.max(maxRank, (pile.top().rank + (13 - baseRank)) % 13 + 1);
            }
        }

        for (int i = firstFoundation; i < foundations.length; i++) {
            Pile pile = foundations[i];
            if (pile.count > 0 && pile.top().hidden) {
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(g, true);
                } else {
                    drawFoundationPlaceholder(g, pile.column * columnWidth, stockY, baseRank, true);
                }
            }else if (pile.count > 0) {
                pile.top().draw(g, true);
                maxRank = Math.min(maxRank, (pile.top().rank + (13 - baseRank)) % 13 + 1);
            }else{
                // Each empty foundation shows a placeholder card. Its index is (i - firstFoundation) *
                // 13 + baseRank, which picks the base-rank card of that suit row.
                drawFoundationPlaceholder(g, pile.column * columnWidth, stockY, (i - firstFoundation) * 13 + baseRank, true);
                maxRank = (baseRank + (13 - baseRank)) % 13 + 1;
            }
        }
    }


    public final void drawCanfieldWaste(Graphics g) {
        Pile pile = foundations[1];
        for(int i = 0; i < drawCount; i++) {
            if (pile.count - wasteFan.length + i - queuedCount >= 0) {
                // Takes the last wasteFan.length cards, shifted down by queuedCount so that cards
                // in flight are excluded. For example, with count 10, a length of 3 and 1 card
                // animating, the slots get cards 6, 7 and 8.
                wasteFan[i] = pile.cards[pile.count - wasteFan.length + i - queuedCount];
            } else {
                wasteFan[i] = null;
            }
        }

        if(pile.count != 0 && movingCount == 0 && queuedCount == 0 && ((drawCount > 0 && pile.top().rank == baseRank) || (
                foundations[firstFoundation + pile.top().suit].count > 0
                        && (pile.top().rank + (13 - baseRank)) % 13 + 1 <= maxRank + 1
                        && isValidMove(pile.top(), foundations[firstFoundation + pile.top().suit].top(), false)))) {
            startCardMove(pile.top(), true);

            updateVisibleWaste();

            if (!cursorOnTableau && cursorPile == foundations[1].column) {
                if (pile.count == 0) {
                    cursorPile = foundations[0].column;
                    cursorX = cursorPile * columnWidth + 7;
                    startCursorMove(cursorX, cursorY);
                }else if(foundations[1].count < 3) {
                    cursorX = cursorPile * columnWidth + pile.count * 6 + 2;
                    startCursorMove(cursorX, cursorY);
                }else{
                    cursorX = cursorPile * columnWidth + 2 * 9 + 7;
                    startCursorMove(cursorX, cursorY);
                }
            }
        } else if(pile.count != 0) {
            for(int i = 0; i < wasteFan.length; i++) {
                if(wasteFan[i] != null && wasteFan[i].isFaceUp()) {
                    if(wasteFan[i] == pile.top()) {
                        wasteFan[i].draw(g, true);
                    }else{
                        wasteFan[i].draw(g, false);
                    }
                }
            }
        }else{
            drawEmptySlot(g, pile.column * columnWidth, stockY);
        }
    }


    public final void moveSpiderCursor(int action) {
        switch (action) {
            case UP:
                Pile pile = columns[cursorPile];
                if (cursorOnTableau) {
                    // While the card above is face down, the cursor just steps up. cursorCard
                    // counts from startIndex, not from the bottom of the pile.
                    if (cursorCard + pile.startIndex > 0 && !pile.isSelected(cursorCard + pile.startIndex)) {
                        cursorCard--;
                        cursorY = tableauY + cursorCard * 10 + 5;
                    } else if(cursorCard + pile.startIndex > 0 && pile.startIndex > 0
                            && cursorCard + pile.startIndex != pile.endIndex) {
                        pile.startIndex--;
                        pile.endIndex--;
                        if(cursorCard != pile.endIndex - pile.startIndex) {
                            cursorCard++;
                        }

                        if (cursorCard == pile.endIndex - pile.startIndex) {
                            cursorY = tableauY + cursorCard * 10 + 10;
                        } else {
                            cursorY = tableauY + cursorCard * 10 + 5;
                        }

                        spreadPile(pile);
                    } else {
                        cursorPile = foundations[0].column;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorOnTableau = false;
                    }
                } else {
                    cursorCard = pile.count - 1;
                    while (cursorCard >= 0 && !pile.isSelected(cursorCard)) {
                        cursorCard--;
                    }

                    if (cursorCard > pile.endIndex) {
                        pile.endIndex = pile.count - 1;

                        if (pile.count == 0) {
                            pile.startIndex = -1;
                        } else {
                            if (pile.endIndex - lastVisibleRow > 0) {
                                // The window keeps lastVisibleRow + 1 cards. For example, with 12 cards
                                // and lastVisibleRow 6, it shows cards 5 to 11.
                                pile.startIndex = pile.endIndex - lastVisibleRow;
                            } else {
                                pile.startIndex = 0;
                            }
                        }
                        spreadPile(pile);
                    }

                    cursorCard -= pile.startIndex;
                    if (cursorCard == pile.endIndex - pile.startIndex) {
                        cursorY = tableauY + cursorCard * 10 + 10;
                    } else {
                        cursorY = tableauY + cursorCard * 10 + 5;
                    }
                    cursorOnTableau = true;
                }
                break;
            default:
                break;
            case LEFT:
                moveSpiderCursorSideways(0);
                break;
            case RIGHT:
                moveSpiderCursorSideways(1);
                break;
            case DOWN:
                Pile pile1 = columns[cursorPile];
                if (cursorOnTableau) {
                    if (cursorCard + pile1.startIndex < pile1.count - 1 && cursorCard + pile1.startIndex >= 0) {
                        if(cursorCard == lastVisibleRow && pile1.cards[cursorCard + pile1.startIndex] != pile1.top()) {
                            pile1.startIndex++;
                            pile1.endIndex++;
                            spreadPile(pile1);
                        }else {
                            cursorCard += 1;
                            if (cursorCard == pile1.endIndex - pile1.startIndex) {
                                cursorY = tableauY + cursorCard * 10 + 10;
                            } else {
                                cursorY = tableauY + cursorCard * 10 + 5;
                            }
                        }
                    } else {
                        pile1.endIndex = pile1.count - 1;
                        if (pile1.count == 0) {
                            pile1.startIndex = -1;
                        } else {
                            if (pile1.endIndex - lastVisibleRow > 0) {
                                pile1.startIndex = pile1.endIndex - lastVisibleRow;
                            } else {
                                pile1.startIndex = 0;
                            }
                        }
                        spreadPile(pile1);
                        cursorPile = foundations[0].column;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorOnTableau = false;
                    }
                } else {
                    cursorCard = pile1.count - 1;
                    while (cursorCard >= 0 && !pile1.isSelected(cursorCard)) {
                        cursorCard--;
                    }
                    cursorCard -= pile1.startIndex;
                    if (cursorCard == pile1.endIndex - pile1.startIndex) {
                        cursorY = tableauY + cursorCard * 10 + 10;
                    } else {
                        cursorY = tableauY + cursorCard * 10 + 5;
                    }
                    cursorOnTableau = true;
                }
        }
        startCursorMove(cursorX, cursorY);
    }


    /**
     * Canfield arrow handling. Here UP and DOWN leave a pile by stepping back to the previous
     * non-empty foundation slot, or to either stock slot.
     */
    public final void moveCanfieldCursor(int action) {
        switch (action) {
            case UP:
                Pile pile = columns[cursorPile];
                if (cursorOnTableau) {
                    if (cursorCard > 0 && pile.cards[cursorCard - 1].isFaceUp()) {
                        cursorCard--;
                        cursorY = tableauY + cursorCard * 10 + 5;
                    } else if (cursorCard == 0 && pile.startIndex > 0) {
                        pile.startIndex -= 1;
                        pile.endIndex -= 1;
                        spreadPile(pile);
                    } else {
                        if (cursorPile != foundations[0].column) {
                            while ((cursorPile < firstColumn + 3
                                    || foundations[cursorPile - firstColumn - 1].count == 0)
                                    && cursorPile != foundations[0].column
                                    && (cursorPile != foundations[1].column || foundations[1].count == 0)) {
                                cursorPile = (cursorPile + 7) % 8;
                            }
                            if (cursorPile == foundations[1].column) {
                                if(foundations[1].count < 3) {
                                    cursorX = cursorPile * columnWidth + foundations[1].count * 6 + 2;
                                }else{
                                    cursorX = cursorPile * columnWidth + 2 * 9 + 7;
                                }
                            }else{
                                cursorX = cursorPile * columnWidth + 7;
                            }
                        }else{
                            cursorX = cursorPile * columnWidth + 7;
                        }
                        cursorY = stockY + 10;
                        cursorOnTableau = false;
                        cursorCard = -1;
                    }
                } else {
                    // When arriving from the fan, the cursor drops to the column under
                    // foundations[firstFoundation]. The window is reset to show the top card.
                    if (cursorPile == foundations[1].column) {
                        cursorPile = foundations[firstFoundation].column;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown = columns[cursorPile];
                    shown.endIndex = shown.count - 1;
                    if (shown.endIndex - lastVisibleRow > 0) {
                        shown.startIndex = shown.endIndex - lastVisibleRow;
                    }else {
                        shown.startIndex = 0;
                    }
                    spreadPile(shown);
                    cursorCard = shown.endIndex - shown.startIndex;
                    cursorY = tableauY + cursorCard * 10 + 10;
                    cursorOnTableau = true;
                }
                break;
            default:
                break;
            case LEFT:
                moveCanfieldCursorSideways(0);
                break;
            case RIGHT:
                moveCanfieldCursorSideways(1);
                break;
            case DOWN:
                Pile pile1 = columns[cursorPile];
                if (cursorOnTableau) {
                    if (cursorCard < pile1.endIndex - pile1.startIndex && cursorPile != foundations[0].column) {
                        if (cursorCard == pile1.endIndex - pile1.startIndex - 1) {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 10;
                        } else {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 5;
                        }
                    } else {
                        if (cursorCard == lastVisibleRow && cursorCard + pile1.startIndex < pile1.count - 1) {
                            pile1.startIndex++;
                            pile1.endIndex++;
                            spreadPile(pile1);
                        } else {
                            if (cursorPile != foundations[0].column) {
                                while ((cursorPile < firstColumn + 3
                                        || foundations[cursorPile - firstColumn - 1].count == 0)
                                        && cursorPile != foundations[0].column
                                        && (cursorPile != foundations[1].column || foundations[1].count == 0)) {
                                    cursorPile = (cursorPile + pileCount - 3) % (pileCount - 2);
                                }
                                if (cursorPile == foundations[1].column) {
                                    if(foundations[1].count < 3) {
                                        cursorX = cursorPile * columnWidth + foundations[1].count * 6 + 2;
                                    }else{
                                        cursorX = cursorPile * columnWidth + 2 * 9 + 7;
                                    }
                                } else {
                                    cursorX = cursorPile * columnWidth + 7;
                                }
                            }else {
                                cursorX = cursorPile * columnWidth + 7;
                            }
                            cursorY = stockY + 10;
                            cursorOnTableau = false;
                            cursorCard = -1;
                        }
                    }
                } else {
                    if (cursorPile == foundations[1].column) {
                        cursorPile = foundations[firstFoundation].column;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown1 = columns[cursorPile];
                    shown1.endIndex = shown1.count - 1;
                    if (shown1.endIndex - lastVisibleRow > 0) {
                        shown1.startIndex = shown1.endIndex - lastVisibleRow;
                    }else {
                        shown1.startIndex = 0;
                    }
                    // Empty piles are not re-fanned. Their endIndex is -1, so cursorCard may go
                    // negative.
                    if (shown1.count > 0) {
                        spreadPile(shown1);
                    }
                    cursorCard = shown1.endIndex - shown1.startIndex;
                    cursorY = tableauY + cursorCard * 10 + 10;
                    cursorOnTableau = true;
                }
        }
        startCursorMove(cursorX, cursorY);
    }


    private void moveCanfieldCursorSideways(int direction) {
        if(cursorOnTableau) {
            int inc = direction == 0 ? pileCount - 1 : 1;
            do {
                cursorPile = (cursorPile + inc) % pileCount;
            }while (columns[cursorPile].count == -1);

            cursorCard = columns[cursorPile].endIndex - columns[cursorPile].startIndex;
            cursorX = cursorPile * columnWidth + 7;
            if (cursorCard >= 0) {
                cursorY = tableauY + (cursorCard + 1) * 10;
            }else{
                cursorY = tableauY + 10;
            }
        }else{
            if (direction == 0) {
                for(int k = pileOrder.length - 1; k >= 0; k--) {
                    if(cursorPile == pileOrder[(k + 1) % foundations.length]) {
                        cursorPile = pileOrder[k];
                        if (cursorPile == foundations[1].column && foundations[1].count != 0
                                || cursorPile == foundations[0].column
                                || k >= firstColumn && foundations[k].count != 0) {
                            break;
                        }
                    }
                }
            } else {
                for(int k = 0; k < pileOrder.length; k++) {
                    if(cursorPile == pileOrder[k]) {
                        cursorPile = pileOrder[(k + 1) % foundations.length];
                        if (cursorPile == foundations[1].column && foundations[1].count != 0
                                || cursorPile == foundations[0].column
                                || (k + 1) % 6 >= firstColumn && foundations[(k + 1) % 6].count != 0) {
                            break;
                        }
                    }
                }
            }
            if(cursorPile == foundations[1].column) {
                if(foundations[1].count < 3) {
                    cursorX = cursorPile * columnWidth + foundations[1].count * 6 + 2;
                }else{
                    cursorX = cursorPile * columnWidth + 2 * 9 + 7;
                }
            }else{
                cursorX = cursorPile * columnWidth + 7;
            }
            cursorY = stockY + 10;
            cursorCard = -1;
        }
    }


    /**
     * With alternateColor false, the card must be the same suit and one rank higher, wrapping King
     * to Ace. With true, it must differ in colour (isSameColor false) and be one rank lower,
     * wrapping Ace to King.
     */
    private static boolean isValidMove(Card cardToMove, Card topCard, boolean alternateColor) {
        if(alternateColor) {
            if(!cardToMove.isSameColor(topCard) && ((topCard.rank != 1 && cardToMove.rank + 1 == topCard.rank)
                    || (topCard.rank == 1 && cardToMove.rank == 13))) {
                return true;
            }
        }else{
            if(cardToMove.suit == topCard.suit && ((topCard.rank != 13 && cardToMove.rank == topCard.rank + 1)
                    || (topCard.rank == 13 && cardToMove.rank == 1))) {
                return true;
            }
        }
        return false;
    }


    public final void updateSpiderRunStart(int idx) {
        int runStart = columns[idx].count - 1;
        while(runStart > 0 && columns[idx].cards[runStart - 1].isFaceUp()
                && columns[idx].cards[runStart].suit == columns[idx].cards[runStart - 1].suit
                && columns[idx].cards[runStart].rank + 1 ==  columns[idx].cards[runStart - 1].rank) {
            runStart--;
        }
        if(runStart >= 0) {
            columns[idx].selectedCard = columns[idx].cards[runStart];
        }else {
            columns[idx].selectedCard = null;
        }
    }


    // Rebuilds the piles: one card on each pile, the rest on the auxiliary pile.
    private void dealCanfieldTableau() {
        for (int n = 0; n < columns.length; n++) {
            if (columns[n].count != -1) {
                columns[n] = new Pile(13, n);
            }
        }
        int next = 0;
        for (int n = 0; n < columns.length; n++) {
            Pile pile = columns[n];
            if (pile.count != -1) {
                if (n == firstColumn) {
                    // The auxiliary pile takes as many cards as it has room for, and every other
                    // used pile takes one. tableauCards must hold enough cards for both.
                    for (int m = 0; m < pile.cards.length; m++) {
                        Card card = tableauCards[next++];
                        // All cards start from the stock column so that animateCanfieldDeal can slide them
                        // out.
                        card.x = foundations[0].column * columnWidth;
                        card.y = stockY;
                        card.inTableau = true;
                        card.placed = false;
                        card.column = firstColumn;
                        pile.push(card);
                    }
                    pile.endIndex = pile.count - 1;
                    if (pile.endIndex > lastVisibleRow) {
                        pile.startIndex = pile.endIndex - lastVisibleRow;
                    } else {
                        pile.startIndex = 0;
                    }
                } else {
                    Card card = tableauCards[next++];
                    card.x = foundations[0].column * columnWidth;
                    card.y = stockY;
                    card.inTableau = true;
                    card.placed = false;
                    card.column = n;
                    pile.push(card);
                    pile.startIndex = 0;
                    pile.endIndex = 0;
                }
            }
        }
        tableauCards = null;
    }


    /**
     * Selects the card under the cursor and every card above it. This happens only at or below the
     * pile's run start, by screen position, and selectedCard must be set.
     */
    public final void pickUpSpiderRun() {
        Pile pile = columns[cursorPile];
        int cardIdx = cursorCard + pile.startIndex;
        if(pile.cards[cardIdx].y >= pile.selectedCard.y) {
            for(int k = cardIdx; k < pile.count; k++) {
                pile.cards[k].selected = true;
            }
            heldCard = pile.cards[cardIdx];
        }
    }


    private void moveSpiderCursorSideways(int direction) {
        if (cursorOnTableau) {
            if (direction == 0) {
                cursorPile = (cursorPile + pileCount - 1) % pileCount;
            } else {
                cursorPile = (cursorPile + 1) % pileCount;
            }
            Pile pile = columns[cursorPile];
            if(pile.count == 0) {
                cursorCard = -1;
                cursorY = tableauY + 10;
            }else{
                cursorCard = pile.count - 1;
                while (!pile.isSelected(cursorCard)) {
                    cursorCard--;
                }
                cursorCard -= pile.startIndex;
                if (cursorCard == pile.endIndex - pile.startIndex) {
                    cursorY = tableauY + cursorCard * 10 + 10;
                } else {
                    cursorY = tableauY + cursorCard * 10 + 5;
                }
            }
        }
        cursorX = cursorPile * columnWidth + 7;
    }


    /**
     * Handles the select key for whichever pile the cursor is on. A second press within 300 ms
     * sets doubleClick, which sends a card to its foundation. A slower press clears it.
     */
    public final void handleCanfieldSelect() {
        // two presses within 300 ms count as a double click
        if (System.currentTimeMillis() - this.lastClickTime < 300L) {
            this.doubleClick = true;
        } else {
            this.doubleClick = false;
        }
        this.lastClickTime = System.currentTimeMillis();
        Pile pile = this.columns[this.cursorPile];
        if (this.cursorOnTableau) {
        	if (this.doubleClick) {
        		// Suit s is checked against foundations[firstFoundation + s]. With firstFoundation 1, suits
        		// 0 to 3 map to foundations 1 to 4. The foundation must already hold a card, so
        		// this path never starts an empty foundation.
        		if (this.heldCard != null && this.heldCard == pile.top() && pile.count > 0 && this.foundations[this.firstFoundation + pile.top().suit].count > 0 && isValidMove(pile.top(), this.foundations[this.firstFoundation + pile.top().suit].top(), false)) {
        			this.startCardMove(pile.top(), true);
        			// The column at firstColumn keeps its visible window as it is. Only the
        			// regular tableau columns shrink their window after losing their top card.
        			if (this.cursorPile != this.firstColumn) {
        				pile.endIndex--;
        				// The window is shifted back one card when it was scrolled, or when it had
        				// just reached lastVisibleRow cards. This keeps endIndex - startIndex
        				// within the rows that fit on screen.
        				if (pile.startIndex > 0 || (pile.startIndex == 0 && pile.endIndex == this.lastVisibleRow)) {
        					pile.startIndex--;
        					this.spreadPile(pile);
        				}
    				}
        			if (pile.endIndex < this.lastVisibleRow) {
        				this.cursorCard--;
        			}
        			if (pile.count == 0) {
        				this.cursorY = this.tableauY + 10;
        			} else {
        				this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
        			}
    				this.startCursorMove(this.cursorX, this.cursorY);
            	}
        		this.doubleClick = false;
        		return;
        	}
            if (pile.count > 0 && pile.top().selected) {
                int selectIndex = pile.count - 1;
                while (selectIndex >= 0 && pile.cards[selectIndex].selected) {
                    pile.cards[selectIndex].selected = false;
                    --selectIndex;
                }
                this.heldCard = null;
                return;
            }
            if (this.heldCard != null) {
                if (this.heldCard.inTableau) {
                    int sourceColumn = this.heldCard.column;
                    Pile sourcePile = this.columns[sourceColumn];
                    // The held run is rejected and deselected when the target is the
                    // firstColumn column. It is also rejected when the target is non-empty and
                    // its top card does not accept the run's first card. An empty target always
                    // accepts.
                    if (this.cursorPile == this.firstColumn || pile.count != 0 && (pile.count <= 0 || !isValidMove(this.heldCard, pile.top(), true))) {
                        int selectIndex = sourcePile.count - 1;
                        while (selectIndex >= 0) {
                            if (sourcePile.cards[selectIndex].selected) {
                                sourcePile.cards[selectIndex].selected = false;
                            }
                            --selectIndex;
                        }
                        this.heldCard = null;
                        return;
                    }
                    // A run taken from the firstColumn column is moved card by card here, but
                    // only while the target holds fewer than lastVisibleRow cards.
                    if (sourceColumn == this.firstColumn && pile.count < this.lastVisibleRow) {
                    	int moveCount = 0;
                    	Pile moveTo = this.columns[this.cursorPile];
                    	Pile moveFromPile = this.columns[this.heldCard.column];

                    	for (int k = 0; k < moveFromPile.count; k++) {
                    		if (moveFromPile.cards[k].selected) {
                    			Card card = moveFromPile.cards[k];
                    			moveTo.push(card);
                    			card.fixedX = card.x << 8;
                        		card.fixedY = card.y << 8;
                        		card.targetX = this.cursorPile * this.columnWidth;
                        		// Each card lands one 10-pixel row below the previous one, because
                        		// moveTo.count was already increased by push().
                        		card.targetY = this.tableauY + ((moveTo.count - 1) * 10);
                        		this.animSteps = 6;
                        		card.stepX = ((card.targetX - card.x) << 8) / this.animSteps;
                        		card.stepY = ((card.targetY - card.y) << 8) / this.animSteps;
                        		card.frameCount = this.animSteps;
                        		card.column = this.cursorPile;
                        		card.inTableau = true;
                        		card.selected = false;
                        		card.hidden = true;
                        		this.movingCards[(this.movingCount++)] = card;
                        		moveCount++;
                        	}
                    	}
                    	this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.tableauY + moveTo.count * 10);
            			for (int k = moveCount; k > 0; k--) {
            				moveFromPile.remove(moveFromPile.cards[(moveFromPile.count - k)]);
            			}
            			this.cursorCard = (moveTo.count - 1);
            			this.movesMade++;
            			this.heldCard = null;
                    } else {
	                    this.moveSequence();
	                    if (sourceColumn == this.firstColumn) {
	                        // The firstColumn column has no window refresh, so its endIndex
	                        // is advanced by hand after a sequence move.
	                        this.columns[this.firstColumn].endIndex++;
	                    }
                    }
                    if (sourceColumn != this.firstColumn) {
                        this.refreshPile(sourceColumn);
                    }
                    this.refreshPile(this.cursorPile);
                    // The source pile is refreshed a second time when it was scrolled or fully
                    // shown. On an emptied pile, startIndex is then raised by one.
                    if (sourceColumn != this.firstColumn && (sourcePile.startIndex > 0 || sourcePile.endIndex == sourcePile.count - 1)) {
                        this.refreshPile(sourceColumn);
                        if (sourcePile.count == 0) {
                            sourcePile.startIndex++;
                        }
                    }
                    // The cursor goes to the last visible card of the target pile. Its index is
                    // relative to startIndex.
                    this.cursorCard = pile.endIndex - pile.startIndex;
                    this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.tableauY + this.cursorCard * 10 + 10);
                    return;
                }
                // A held card whose column equals foundations[1].column came from the waste
                // held in foundations[1].
                if (this.heldCard.column == this.foundations[1].column) {
                    // A waste card may go to an empty tableau pile only when the firstColumn
                    // column is also empty. Otherwise it must be one step apart from the target's
                    // top card.
                    if (this.cursorPile != this.firstColumn && (this.columns[this.firstColumn].count == 0 && pile.count == 0 || this.foundations[1].count > 0 && this.foundations[1].top().selected && isValidMove(this.foundations[1].top(), pile.top(), true))) {
                        this.placeCard(this.foundations[1].top());
                        this.cursorCard = pile.endIndex - pile.startIndex;
                        this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.tableauY + (this.cursorCard + 1) * 10);
                        if (pile.startIndex > 0) {
                            this.spreadPile(pile);
                        }
                        --this.dealCount;
                        this.updateVisibleWaste();
                    } else {
                        this.foundations[1].top().selected = false;
                        this.heldCard = null;
                    }
                    return;
                }
                // The held card sits on a foundation. Its index is column - firstColumn - 1,
                // so with firstColumn 2, column 5 maps to foundations[2].
                if (this.cursorPile == this.firstColumn || (pile.count <= 0 || !isValidMove(this.foundations[this.heldCard.column - this.firstColumn - 1].top(), pile.top(), true)) && pile.count != 0) {
                    this.foundations[this.heldCard.column - this.firstColumn - 1].top().selected = false;
                    this.heldCard = null;
                    return;
                }
                this.placeCard(this.foundations[this.heldCard.column - this.firstColumn - 1].top());
                this.cursorCard = pile.endIndex - pile.startIndex;
                this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.tableauY + (this.cursorCard + 1) * 10);
                if (pile.startIndex > 0) {
                    this.spreadPile(pile);
                }
                return;
            }
            if (pile.count > 0) {
                // This selects from the cursor card up to the top of the pile. cursorCard is
                // relative to startIndex, so the absolute index is cursorCard + startIndex.
                for (int i = this.cursorCard + pile.startIndex; i < pile.count; ++i) {
                    pile.cards[i].selected = true;
                }
                this.heldCard = pile.cards[this.cursorCard + pile.startIndex];
                return;
            }
        }
        else {
            if (this.cursorPile == this.foundations[1].column) {
                if (this.doubleClick) {
                    if (this.foundations[1].count != 0 && this.foundations[this.firstFoundation + this.foundations[1].top().suit].count > 0 && isValidMove(this.foundations[1].top(), this.foundations[this.firstFoundation + this.foundations[1].top().suit].top(), false)) {
                        this.startCardMove(this.foundations[1].top(), true);
                        this.updateVisibleWaste();
                        --this.cursorCard;
                    }
                    this.doubleClick = false;
                    if (this.foundations[1].count == 0) {
                        this.cursorPile = this.foundations[0].column;
                        this.cursorX = this.cursorPile * this.columnWidth + 7;
                        this.startCursorMove(this.cursorX, this.cursorY);
                        return;
                    }
                    if (this.foundations[1].count < 3) {
                        this.cursorX = this.cursorPile * this.columnWidth + this.foundations[1].count * 6 + 2;
                        this.startCursorMove(this.cursorX, this.cursorY);
                        return;
                    }
                    this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                    this.startCursorMove(this.cursorX, this.cursorY);
                    return;
                } else if (this.foundations[1].top().selected) {
                    this.foundations[1].top().selected = false;
                    this.heldCard = null;
                    return;
                } else {
                	if (this.heldCard != null) {
                		if (this.heldCard.inTableau) {
                			// drop the selection on the tableau pile
                        	Pile sourcePile;
                        	int selectIndex = (sourcePile = this.columns[this.heldCard.column]).count - 1;
                            while (selectIndex >= 0) {
                                if (sourcePile.cards[selectIndex].selected) {
                                    sourcePile.cards[selectIndex].selected = false;
                                }
                                --selectIndex;
                            }
                            this.heldCard = null;
                            return;
                		}
                		this.foundations[(this.firstFoundation + this.heldCard.column - this.foundations[this.firstFoundation].column)].top().selected = false;
                    	this.heldCard = null;
                        return;
                	}
                    this.foundations[1].top().selected = true;
                    this.heldCard = this.foundations[1].top();
                    return;
                }
            }
            // firstFoundation + cursorPile - foundations[firstFoundation].column turns a screen column into
            // a foundations index. With firstFoundation 1 and foundations[1].column 5, column 7 maps to
            // foundations[3].
            if (this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].count > 0 && this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top().selected) {
            	this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top().selected = false;
            	this.heldCard = null;
                return;
            } else if (this.heldCard != null) {
            	int sourceColumn = this.heldCard.column;
            	Pile sourcePile = this.columns[sourceColumn];
            	if (this.heldCard.inTableau) {
            		// move the top tableau card onto the pile under the cursor
            		if (this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].count > 0 && isValidMove(this.columns[this.heldCard.column].top(), this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top(), false)) {
            			this.startCardMove(sourcePile.top(), true);
            			sourcePile.endIndex--;
            			if (sourcePile.startIndex > 0 || (sourcePile.startIndex == 0 && sourcePile.endIndex == this.lastVisibleRow)) {
            				sourcePile.startIndex--;
            				this.spreadPile(sourcePile);
            			}
            			this.cursorCard--;
            			return;
            		} else {
            			int selectIndex = sourcePile.count - 1;
                        while (selectIndex >= 0) {
	                        if (sourcePile.cards[selectIndex].selected) {
	                            sourcePile.cards[selectIndex].selected = false;
                            }
	                        --selectIndex;
                        }
                        this.heldCard = null;
                        return;
            		}
            	}
            	if (this.heldCard.column == this.foundations[1].column) {
            		// card held from the waste pile
            		if (this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].count > 0 && isValidMove(this.foundations[1].top(), this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top(), false)) {
            			this.startCardMove(this.foundations[1].top(), true);
            			this.updateVisibleWaste();
            			return;
            		}
                    this.foundations[1].top().selected = false;
                    this.heldCard = null;
            		return;
            	}
            	this.foundations[this.firstFoundation + this.heldCard.column - this.foundations[this.firstFoundation].column].top().selected = false;
            	this.heldCard = null;
                return;
            } else {
            	if (this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].count > 0) {
            		this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top().selected = true;
            		this.heldCard = this.foundations[this.firstFoundation + this.cursorPile - this.foundations[this.firstFoundation].column].top();
                    return;
            	}
            }
        }
    }


    private void setupScorpionBoard() {
		this.stockY = 10;
		// With stockY 10 and cardHeight 0, the tableau starts at y = 20.
		this.tableauY = 2 * this.stockY + this.cardHeight;
    	this.movingCards = new Card[52];
    	this.queuedCards = new Card[52];

		// lastVisibleRow is how many 10-pixel rows fit below the tableau. With boardHeight 208 and
		// tableauY 20, it is (208 - 20) / 10 = 18.
		this.lastVisibleRow = (this.boardHeight - this.tableauY) / 10;
		this.deckSize = 52;
		this.tableauCardCount = (this.deckSize - 3);
		this.dealCount = 3;
		this.completedRuns = 0;
		this.allCards = new Card[deckSize];

		this.firstColumn = 2;
		this.foundations = new Pile[5];
		// foundations[0] holds up to dealCount cards at column firstColumn. Foundations 1 to 4
		// hold up to 13 cards each, at columns 5 to 8.
		this.foundations[0] = new Pile(this.dealCount, this.firstColumn);
		this.firstFoundation = 1;
		for (int p = this.firstFoundation; p < this.foundations.length; p++) {
			this.foundations[p] = new Pile(13, p + this.firstColumn + 2);
		}

		// only the seven columns starting at firstColumn are in use
		for (int i = 0; i < this.columns.length; i++) {
    		this.columns[i] = new Pile();
    		if ((i < this.firstColumn) || (i > (this.firstColumn + 6))) {
    			// A count of -1 marks a column as unused. Every loop that walks columns skips
    			// such columns.
    			this.columns[i].count = -1;
    		}
    	}

		this.deckOrder = new int[this.deckSize];
		for (int i = 0; i < this.deckOrder.length; ++i) {
	        this.deckOrder[i] = i + 1;
        }
        this.shuffleDeck();

        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 7; ++j) {
                int idx = i * 7 + j;
                // Only the first 3 rows in columns 0 to 3 of the deal are created with face 2.
                // Every other card gets face 0.
                if (i < 3 && j < this.firstColumn + 2) {
                    this.allCards[idx] = new Card(this.deckOrder[idx], 2);
                }
                else {
                    this.allCards[idx] = new Card(this.deckOrder[idx], 0);
                }
            }
        }
        for (int k = this.tableauCardCount; k < this.deckSize; ++k) {
            this.allCards[k] = new Card(this.deckOrder[k], 0);
        }
        this.deckOrder = null;

    	// instantiate each tableau pile
    	for (int i = 0; i < this.columns.length; i++) {
    		if (this.columns[i].count != -1) {
    			this.columns[i] = new Pile(this.deckSize, i);
    		}
    	}

    	// deal the cards onto the tableau piles, starting from the stock position
    	int nextCard = 0;
    	for (int i = 0; i < 7; i++) {
    		for (int j = 0; j < this.columns.length; j++) {
    			if (this.columns[j].count != -1) {
		    		Card card = this.allCards[nextCard];
		    		card.x = this.foundations[0].column * (this.columnWidth);
		    		card.y = this.stockY;
		    		card.inTableau = true;
		    		card.column = j;
		    		card.placed = false;
		    		this.columns[j].push(card);
		    		nextCard++;
    			}
	    	}
    	}
    	for (int i = 0; i < this.pileCount; i++) {
    		this.columns[i].startIndex = 0;
    		this.columns[i].endIndex = this.columns[i].count - 1;
    	}
    	this.tableauCards = null;
    	this.fillStock();
    	this.cursorPile = this.firstColumn + 3;
    	this.cursorDrawX = (this.cursorX = this.cursorPile * this.columnWidth + 7);
    	this.cursorDrawY = (this.cursorY = this.tableauY + this.columns[this.cursorPile].count * 10);
    	this.cursorCard = this.columns[this.cursorPile].count - 1;
    	this.completedRunPile = -1;
	}


	public final void animateScorpionDeal() {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < this.columns.length; j++) {
				if (this.columns[j].count != -1 && !this.columns[j].cards[i].placed) {
					Card card = this.columns[j].cards[i];
					card.fixedX = card.x << 8;
				    card.fixedY = card.y << 8;
				    card.targetX = j * (this.columnWidth);
				    card.targetY = this.tableauY + (i * 10);
				    card.frameCount = 2;
				    card.stepX = ((card.targetX - card.x) << 8) / (card.frameCount);
				    card.stepY = ((card.targetY - card.y) << 8) / (card.frameCount);
				    card.hidden = true;
				    this.queuedCards[(this.queuedCount++)] = card;
				}
				if ((j == this.firstColumn + 6) && (i == 6)) {
					// last column of the last row
					this.dealPending = false;
					break;
				}
			}
		}
	}


	public final void drawScorpionTableau(Graphics graphics) {
    	for (int i = 0; i < this.columns.length; i++) {
    		Pile p;
    		if ((p = this.columns[i]).count != -1) {
    			if (this.movingCount != 0 || this.queuedCount != 0) {
    				if ((p.count > 1) && (p.startIndex + p.endIndex == (p.count - 1)) && !p.cards[0].hidden) {
        				p.cards[(p.count - 2)].draw(graphics, true);
        			} else {
            			this.drawEmptySlot(graphics, i * (this.columnWidth), this.tableauY);
            		}
            	}
            	if (p.count == 0 || !p.cards[0].placed) {
    				this.drawEmptySlot(graphics, i * (this.columnWidth), this.tableauY);
            	}
            	else {
            		if ((this.queuedCount == 0) && (this.movingCount == 0)) {
            			if (p.count > 0 && !p.top().isFaceUp()) {
                			this.queueCardFlip(p.top());
                		} else {
                			if (this.completedRunPile == i) {
                				// send the top card of the hinted pile to its foundation
                				if (p.top().rank == 13) {
                    				this.completedRunPile = -1;
                    			}
                				Card card = p.top();
                				Pile pileAtCursor;
                				(pileAtCursor = this.columns[this.cursorPile]).pop();
                				this.foundations[this.completedRuns].push(card);
                				card.fixedX = card.x << 8;
                        		card.fixedY = card.y << 8;
                        		card.targetX = this.foundations[this.completedRuns].column * this.columnWidth;
                        		card.targetY = this.stockY;
                        		this.animSteps = 4;
                        		card.stepX = ((card.targetX - card.x) << 8) / this.animSteps;
                        		card.stepY = ((card.targetY - card.y) << 8) / this.animSteps;
                        		card.frameCount = this.animSteps;
                        		card.column = this.foundations[this.completedRuns].column;
                        		card.face = 1;
                        		card.inTableau = false;
                        		card.selected = false;
                        		card.hidden = true;
                				this.queuedCards[(this.queuedCount++)] = card;

                				// move the cursor to the new top of the pile
                				this.refreshPile(this.cursorPile);
                				// A negative index means the pile is now empty. An index beyond
                				// lastVisibleRow is clamped to the last row that fits on screen.
                				this.cursorCard = (pileAtCursor.endIndex - pileAtCursor.startIndex);
                				if (this.cursorCard < 0) {
                					this.cursorY = this.tableauY + 10;
                				} else if (this.cursorCard < this.lastVisibleRow) {
                					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
                				} else {
                					this.cursorY = this.tableauY + ((this.lastVisibleRow + 1) * 10);
                				}
                				this.startCursorMove(this.cursorPile * this.columnWidth + 7, this.cursorY);
                			}
                		}
            		}
            		if (p.count != 0) {
            			p.draw(graphics);
            		} else {
            			this.drawEmptySlot(graphics, i * (this.columnWidth), this.tableauY);
            		}
            	}
            	if (p.startIndex > 0 && !p.top().hidden) {
    				this.drawScrollMarker(graphics, (i * (this.columnWidth)), this.tableauY, 1);
    			}
    			if (p.endIndex < (p.count - 1) && !p.top().hidden) {
    				this.drawScrollMarker(graphics, (i * (this.columnWidth)), this.tableauY, 0);
    			}
    		}
    	}
    }


	public static boolean isOneRankBelowSameSuit(Card lower, Card higher) {
        return (lower.rank + 1 == higher.rank && lower.suit == higher.suit);
    }


	/**
	 * The key codes are the MIDP game actions.
	 */
	public final void moveScorpionCursor(int gameKey) {
		switch (gameKey) {
            case DOWN: {
            	if (this.cursorOnTableau) {
            		Pile pile = this.columns[this.cursorPile];
            		if (this.cursorCard + pile.startIndex >= pile.count - 1 || this.cursorCard + pile.startIndex < 0) {
            			if (this.foundations[0].count > 0) {
            				this.cursorPile = this.foundations[0].column;
            				this.cursorCard = -1;
            				this.cursorX = this.cursorPile * this.columnWidth + 7;
                			this.cursorY = this.stockY + 10;
                			this.cursorOnTableau = false;
                			break;
            			} else if (this.columns[this.cursorPile].count > 0) {
            				this.cursorCard = 0;
            				pile.startIndex = 0;
            				if ((pile.count - 1) >= this.lastVisibleRow) {
            					pile.endIndex = this.lastVisibleRow;
            				} else {
            					pile.endIndex = pile.count - 1;
            				}
            				this.spreadPile(pile);
            				while (!pile.cards[this.cursorCard].isFaceUp()) {
                        		this.cursorCard++;
                        	}
            				this.cursorX = this.cursorPile * this.columnWidth + 7;
                			if (pile.count == 0) {
                				this.cursorY = this.tableauY + 10;
                			} else {
                				if (this.cursorCard + pile.startIndex == pile.count - 1) {
                					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
                				} else {
                					this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                				}
                			}
            			}
            			break;
            		} else if (this.cursorCard == this.lastVisibleRow && ((this.cursorCard + pile.startIndex != pile.count - 1))) {
            			pile.startIndex++;
            			pile.endIndex++;
            			this.spreadPile(pile);
            			break;
            		} else if (((pile.count - 1 >= this.lastVisibleRow) && (this.cursorCard == (this.lastVisibleRow - 1))) || (pile.count - 1 < this.lastVisibleRow) && (this.cursorCard == (pile.count - 2))) {
            			this.cursorY = this.tableauY + (++this.cursorCard * 10) + 10;
            			break;
            		}

            		this.cursorY = this.tableauY + (++this.cursorCard * 10) + 5;
            		break;
            	}
            	Pile pile = this.columns[this.cursorPile];
            	this.cursorCard = 0;
        		pile.startIndex = 0;
        		if ((pile.count - 1) >= this.lastVisibleRow) {
        			pile.endIndex = this.lastVisibleRow;
        		} else {
        			pile.endIndex = pile.count - 1;
        		}
        		this.spreadPile(pile);

        		// The cursor goes to the first face-up card, from card 0 on.
        		while (pile.count > 0 && !pile.cards[this.cursorCard].isFaceUp()) {
        			this.cursorCard++;
        		}

        		this.cursorX = this.cursorPile * this.columnWidth + 7;
        		if (pile.count == 0) {
        			this.cursorY = this.tableauY + 10;
        		} else {
        			if (this.cursorCard + pile.startIndex == pile.count - 1) {
        				this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
        			} else {
        				this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
        			}
        		}
        		this.cursorOnTableau = true;
        		break;
        	} case LEFT: {
        		this.moveAcrossPiles(0);
        		break;
        	} case RIGHT: {
        		this.moveAcrossPiles(1);
        		break;
        	} case UP: {
        		if (this.cursorOnTableau) {
        			Pile pile = this.columns[this.cursorPile];
        			if ((this.cursorCard > 0) && pile.cards[this.cursorCard + pile.startIndex - 1].isFaceUp()) {
                        --this.cursorCard;
                        this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                    }
        			else if (pile.startIndex > 0) {
                        --pile.startIndex;
                        --pile.endIndex;
                        if (!pile.cards[pile.startIndex].isFaceUp()) {
                            ++this.cursorCard;
                        }
                        if (this.cursorCard == pile.endIndex - pile.startIndex) {
                            this.cursorY = this.tableauY + (this.cursorCard * 10) + 10;
                        }
                        else {
                            this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                        }
                        this.spreadPile(pile);
                    }
        			else {
        				if (this.foundations[0].count > 0) {
        					this.cursorPile = this.foundations[0].column;
        					this.cursorCard = -1;
        					this.cursorX = this.cursorPile * this.columnWidth + 7;
        					this.cursorY = this.stockY + 10;
        					this.cursorOnTableau = false;
        					break;
        				}
        				// move up to the last card of pile
        				if (pile.count > 0) {
        					// Entering a pile from above scrolls its window so that the top card
        					// is the last visible one. At most lastVisibleRow + 1 cards are shown.
        					if (pile.endIndex < (pile.count - 1)) {
        						pile.endIndex = (pile.count - 1);
        						if (pile.endIndex > this.lastVisibleRow) {
        							pile.startIndex = pile.endIndex - this.lastVisibleRow;
        						}
        						else {
        							pile.startIndex = 0;
        						}
        						this.spreadPile(pile);
        					}
        					this.cursorCard = (pile.endIndex - pile.startIndex);
        					this.cursorX = this.cursorPile * this.columnWidth + 7;
        					if (pile.count == 0) {
        						this.cursorY = this.tableauY + 10;
        					} else {
        						this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
        					}
        				}
        			}
        			break;
        		}
        		Pile pile = this.columns[this.cursorPile];
            	if (pile.endIndex < (pile.count - 1)) {
					pile.endIndex = (pile.count - 1);
					if (pile.endIndex > this.lastVisibleRow) {
						pile.startIndex = pile.endIndex - this.lastVisibleRow;
					}
					else {
						pile.startIndex = 0;
					}
					this.spreadPile(pile);
				}
        		this.cursorCard = (pile.endIndex - pile.startIndex);
            	this.cursorX = this.cursorPile * this.columnWidth + 7;
				if (pile.count == 0) {
					this.cursorY = this.tableauY + 10;
				} else {
					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
				}
				this.cursorOnTableau = true;
            	break;
            }
            default:
                break;
        }
		this.startCursorMove(this.cursorX, this.cursorY);
    }


    // Moves the cursor to the next non-empty pile and onto its first open card.
    private void moveAcrossPiles(int dir) {
        if (cursorOnTableau) {
            int step = (dir == 0) ? pileCount - 1 : 1;
            do {
                cursorPile = (cursorPile + step) % pileCount;
            } while (columns[cursorPile].count == -1);

            Pile pile = columns[cursorPile];
            if (pile.count == 0) {
                cursorY = tableauY + 10;
                cursorCard = -1;
            } else if (cursorCard >= pile.count) {
                cursorCard = pile.count - 1;
                cursorY = tableauY + (cursorCard + 1) * 10;
            } else {
                if (cursorCard < 0) {
                    cursorCard = 0;
                }
                if (pile.count != 0) {
                    while (!pile.cards[cursorCard + pile.startIndex].isFaceUp()) {
                        cursorCard++;
                    }
                    if (cursorCard + pile.startIndex == pile.count - 1) {
                        cursorY = tableauY + cursorCard * 10 + 10;
                    } else {
                        cursorY = tableauY + cursorCard * 10 + 5;
                    }
                } else {
                    cursorY = tableauY + 10;
                }
            }
        }
        cursorX = cursorPile * columnWidth + 7;
    }


    private void setupPairsBoard() {
        tableauY = 10;
        int cards = 32;
        deckSize = cards;
        tableauCardCount = cards;
        movingCards = new Card[52];
        queuedCards = new Card[deckSize];

        allCards = new Card[deckSize];
        foundations = new Pile[1];
        firstFoundation = 0;

        foundations[0] = new Pile(deckSize, 8);

        tableauPiles = new Pile[4][4];
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                tableauPiles[i][j] = new Pile(2, i + 2);
            }
        }

        deckOrder = new int[deckSize];
        int idx = 0;
        for (int i = 0; i < 52; i++) {
            if (i % 13 <= 0 || i % 13 > 5) {
                deckOrder[idx++] = i + 1;
            }
        }
        shuffleDeck();

        for (int i = 0; i < deckSize; i++) {
            if (i < deckSize / 2) {
                allCards[i] = new Card(deckOrder[i], 2);
            } else {
                allCards[i] = new Card(deckOrder[i], 0);
            }
        }

        deckOrder = null;

        int pairIndex = 0;
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                Card a = allCards[pairIndex];
                Card b = allCards[pairIndex + deckSize / 2];
                Pile pile = tableauPiles[i][j];

                a.x = b.x = foundations[0].column * columnWidth;
                a.y = b.y = tableauY;
                a.inTableau = b.inTableau = true;
                a.column = b.column = i;
                a.placed = b.placed = false;
                pile.push(a);
                pile.push(b);

                pairIndex++;
            }
        }
        tableauCards = null;

        cardMargin = 4;

        cursorPile = 0;
        cursorCard = 0;

        cursorDrawX = cursorX = tableauPiles[cursorPile][cursorCard].column * columnWidth + 7;
        cursorDrawY = cursorY = tableauY + cursorCard * (cardHeight + 2 * cardMargin) + 10;
    }


    public final void animatePairsDeal() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tableauPiles[0].length; j++) {
                for (int k = 0; k < tableauPiles.length; k++) {
                    Pile pile = tableauPiles[k][j];
                    Card card = pile.cards[i];

                    if (pile.count != -1 && !card.placed) {
                        // positions are kept in 24.8 fixed point while animating
                        card.fixedX = card.x << 8;
                        card.fixedY = card.y << 8;
                        card.targetX = pile.column * columnWidth;

                        if (i == 0) {
                            card.targetY = tableauY + j * (cardHeight + 2 * cardMargin) + cardMargin;
                        } else {
                            card.targetY = tableauY + j * (cardHeight + 2 * cardMargin);
                        }

                        card.frameCount = 2;
                        card.stepX = (card.targetX - card.x << 8) / card.frameCount;
                        card.stepY = (card.targetY - card.y << 8) / card.frameCount;
                        card.hidden = true;
                        queuedCards[queuedCount++] = card;
                    }
                    if (i == 1 && k == tableauPiles.length - 1 && j == tableauPiles.length - 1) {
                        dealPending = false;
                    }
                }
            }
        }
    }


    public final void drawPairsGrid(Graphics g) {
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                Pile pile = tableauPiles[i][j];

                if (movingCount != 0 || queuedCount != 0) {
                    if (pile.count != 0 && pile.cards[0].placed && (pile.count != 1 || !pile.cards[0].flipping || movingCards[0] != pile.cards[0])) {
                        if (pile.count == 1 && queuedCount > 0 && !queuedCards[0].flipping && queuedCards[queuedCount - 1] == pile.top()) {
                            drawCardBack(g, pile.column * columnWidth, tableauY + j * (cardHeight + 2 * cardMargin) + cardMargin);
                            drawCard(g, foundations[0].top(), true, false);
                        } else {
                            drawCardBack(g, pile.column * columnWidth, tableauY + j * (cardHeight + 2 * cardMargin) + cardMargin);
                        }
                    } else {
                        drawEmptySlot(g, pile.column * columnWidth, tableauY + j * (cardHeight + 2 * cardMargin) + cardMargin);
                    }
                }

                if (pile.count == 0 && foundations[0].count > 0 && foundations[0].top().x == pile.column * columnWidth) {
                    drawCard(g, foundations[0].top(), true, false);
                } else if (pile.count == 0 || !pile.cards[0].placed) {
                    drawEmptySlot(g, pile.column * columnWidth, tableauY + j * (cardHeight + 2 * cardMargin) + cardMargin);
                } else {
                    pile.draw(g);
                }
            }
        }
    }


    public final void drawPairsDiscards(Graphics g) {
        Pile pile = foundations[0];

        if (dealInProgress) {
            drawCardBack(g, pile.column * columnWidth, tableauY);
            return;
        }

        if (pile.count > 0 && pile.top().hidden) {
            if (pile.count >= 2 && !pile.cards[0].hidden) {
                if (pile.cards[pile.count - 2].hidden) {
                    drawCard(g, pile.cards[pile.count - 3], true, false);
                } else {
                    drawCard(g, pile.cards[pile.count - 2], true, false);
                }
            } else {
                drawSuitsPlaceholder(g, pile.column * columnWidth, tableauY);
            }
        } else if (pile.count > 0) {
            pile.top().draw(g, true);
        } else {
            drawSuitsPlaceholder(g, pile.column * columnWidth, tableauY);
        }
    }


    public final void drawPairsCursor(Graphics g) {
        Pile pile = tableauPiles[cursorPile][cursorCard];

        if (pile.count > 0 && pile.top().selected) {
            drawSprite(g, images[8], getCursorBounds(true), cursorDrawX, cursorDrawY);
        } else {
            drawSprite(g, images[8], getCursorBounds(false), cursorDrawX, cursorDrawY);
        }
    }


    public static boolean isSameRank(Card a, Card b) {
        return a.rank == b.rank;
    }


    public final void movePairsCursor(int keyCode) {
        switch (keyCode) {
            case UP:
                movePairsCursorRow(0);
                break;

            case LEFT:
                movePairsCursorColumn(0);
                break;

            case RIGHT:
                movePairsCursorColumn(1);
                break;

            case DOWN:
                movePairsCursorRow(1);
                break;
        }
        startCursorMove(cursorX, cursorY);
    }


    private void movePairsCursorColumn(int dir) {
        int step = (dir == 0) ? 3 : 1;
        cursorPile = (cursorPile + step) % 4;
        cursorX = tableauPiles[cursorPile][cursorCard].column * columnWidth + 7;
    }


    private void movePairsCursorRow(int dir) {
        int step = (dir == 0) ? 3 : 1;

        cursorCard = (cursorCard + step) % 4;
        cursorY = tableauY + cursorCard * (cardHeight + 2 * cardMargin) + 10;

        if (tableauPiles[cursorPile][cursorCard].count < 2) {
            cursorY += cardMargin;
        }
    }


    public final void discardPairsCard(Card card, int sourceRow) {
        // -1 means the card comes from the pile under the cursor. Otherwise it comes from the held
        // card's column at row sourceRow.
        if (sourceRow == -1) {
            tableauPiles[cursorPile][cursorCard].pop();
        } else {
            tableauPiles[heldCard.column][sourceRow].pop();
        }

        foundations[0].push(card);
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = foundations[0].column * columnWidth;
        card.targetY = tableauY;
        animSteps = 6;
        card.stepX = (card.targetX - card.x << 8) / animSteps;
        card.stepY = (card.targetY - card.y << 8) / animSteps;
        card.frameCount = animSteps;
        card.column = foundations[0].column;
        card.face = 1;
        card.inTableau = false;
        card.selected = false;
        card.hidden = true;
        queuedCards[queuedCount++] = card;
        movesMade++;
    }


    private void dealTriPeaksTableau() {
        int nextCard = 0;

        for (int i = 0; i < tableau.length; i++) {
            for (int j = 0; j < tableau[i].length; j++) {
                if (i > 0 && j == 9 || i > 1 && (j == 2 || j == 5 || j == 8) || i > 2 && (j == 1 || j == 4 || j == 7)) {
                    tableau[i][j] = null;
                } else {
                    Card card = allCards[nextCard];

                    if (i == 0) {
                        card.face = 1;
                    } else {
                        card.face = 2;
                    }

                    card.x = foundations[0].column * columnWidth + (dealCount - 1 << 1);
                    card.y = stockY;
                    card.column = j;
                    card.inTableau = true;
                    card.placed = false;
                    tableau[i][j] = allCards[nextCard++];
                }
            }
        }
    }


    private void dealTriPeaksStock() {
        for (int i = tableauCardCount; i < tableauCardCount + dealCount; i++) {
            Card card = allCards[i];
            card.inTableau = false;
            card.placed = false;
            // Fans the remaining cards 2 px apart, starting from tableauCardCount. After this allCards is
            // dropped, so this must run after dealTriPeaksTableau.
            card.x = foundations[0].column * columnWidth + (i - tableauCardCount << 1);
            card.y = stockY;
            card.column = foundations[0].column;
            foundations[0].push(card);
        }

        allCards = null;
    }


    public final void animateTriPeaksDeal() {
        for (int i = tableau.length - 1; i >= 0; i--) {
            for (int j = tableau[i].length - 1; j >= 0; j--) {
                Card card = tableau[i][j];
                if (card != null && !card.placed) {
                    card.fixedX = card.x << 8;
                    card.fixedY = card.y << 8;
                    card.targetX = j * columnWidth + i * cardWidth / 2;
                    card.targetY = tableauY + (3 - i) * cardHeight / 2;
                    card.frameCount = 2;
                    card.stepX = (card.targetX - card.x << 8) / card.frameCount;
                    card.stepY = (card.targetY - card.y << 8) / card.frameCount;
                    card.hidden = true;
                    queuedCards[queuedCount++] = card;
                }
                if (i == 0 && j == 0) {
                    dealPending = false;
                }
            }
        }
    }


    public final void drawTriPeaksTableau(Graphics g) {
        for (int i = tableau.length - 1; i >= 0; i--) {
            for (int j = tableau[i].length - 1; j >= 0; j--) {
                Card card = tableau[i][j];

                if (card != null) {
                    if (card.face != -1 && !card.isFaceUp() || card.flipping && movingCards[0] != card) {
                        drawCardBack(g, card.x, card.y);
                    } else if (card.isFaceUp()) {
                        card.draw(g, true);
                    }
                }
            }
        }
    }


    public final void drawTriPeaksStock(Graphics g) {
        if (dealCount != 0) {
            for (int i = 0; i < dealCount; i++) {
                drawCardStack(g, dealCount, foundations[0].cards[i].x, stockY, false);
            }
        } else {
            drawEmptySlot(g, foundations[0].column * columnWidth, stockY);
        }
    }


    public static boolean isAdjacentRank(Card a, Card b) {
        // Ranks wrap around: b.rank % 13 + 1 is one rank above (king 13 becomes 1), and (b.rank
        // + 11) % 13 + 1 is one rank below (1 becomes 13).
        return a.rank == b.rank % 13 + 1 || a.rank == (b.rank + 11) % 13 + 1;
    }


    public final void moveTriPeaksCursor(int keyCode) {
        if (keyCode == LEFT) {
            if (cursorOnTableau) {
                int col = cursorPile;
                boolean found = false;
                int count = cursorCard + 1;

                while (!found) {
                    col = (col + pileCount - 1) % pileCount;
                    int row = 0;

                    for (int i = 0; i < count; i++) {
                        if (tableau[row][col] == null || !tableau[row][col].isFaceUp()) {
                            row++;
                        } else {
                            cursorPile = col;
                            cursorCard = row;
                            found = true;
                            break;
                        }
                    }
                    if (count < 4) {
                        count++;
                    }
                }

                cursorX = tableau[cursorCard][cursorPile].x + 7;
                cursorY = tableau[cursorCard][cursorPile].y + 10;
            }
        } else if (keyCode == RIGHT) {
            if (cursorOnTableau) {
                int col = cursorPile;
                boolean found = false;
                int count = 1;

                while (!found) {
                    col = (col + 1) % pileCount;
                    int wrap = col;
                    int row = 0;

                    for (int i = 0; i < count; i++) {
                        if (tableau[row][wrap] == null || !tableau[row][wrap].isFaceUp()) {
                            wrap = (wrap + pileCount - 1) % pileCount;
                            row++;
                        } else {
                            cursorPile = wrap;
                            cursorCard = row;
                            found = true;
                            break;
                        }
                    }
                    if (count < 4) {
                        count++;
                    }
                }

                cursorX = tableau[cursorCard][cursorPile].x + 7;
                cursorY = tableau[cursorCard][cursorPile].y + 10;
            }
        } else if (keyCode == UP || keyCode == DOWN) {
            if (cursorOnTableau && foundations[0].count != 0) {
                returnColumn = cursorPile;
                cursorPile = foundations[0].column;
                cursorX = foundations[0].top().x + 7;
                cursorY = stockY + 10;
                cursorOnTableau = false;
            } else if (!cursorOnTableau && peaksCleared < 3) {
                cursorPile = returnColumn;
                cursorX = tableau[cursorCard][cursorPile].x + 7;
                cursorY = tableau[cursorCard][cursorPile].y + 10;
                cursorOnTableau = true;
            }
        }
        startCursorMove(cursorX, cursorY);
    }


    public final void playTriPeaksCard(Card card) {
        foundations[firstFoundation].push(card);

        if (!card.inTableau) {
            foundations[0].remove(card);
            dealCount--;
        } else {
            tableau[cursorCard][cursorPile] = null;
        }

        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = foundations[firstFoundation].column * columnWidth;
        card.targetY = stockY;
        moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);

        // longer moves get more animation steps
        if (moveDistance > 3 * maxDistance / 4) {
            animSteps = 12;
        } else if (moveDistance > maxDistance / 2) {
            animSteps = 10;
        } else if (moveDistance > maxDistance / 4) {
            animSteps = 8;
        } else {
            animSteps = 6;
        }

        card.stepX = (card.targetX - card.x << 8) / animSteps;
        card.stepY = (card.targetY - card.y << 8) / animSteps;
        card.frameCount = animSteps;
        card.column = foundations[firstFoundation].column;
        card.selected = false;
        card.inTableau = false;
        card.hidden = true;
        movingCards[movingCount++] = card;
        movesMade++;
        heldCard = null;
    }


    public final void startMusic(int track) {
        if (!SolitaireTHQ.instance.pref.musicEnabled)
            return;

        try {
            stopMusic();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        inStream = getClass().getResourceAsStream("/midi/solitaire.mid");

        try {
            music = Manager.createPlayer(inStream, "audio/midi");
            music.addPlayerListener(new PlayerStateListener(this));
            music.realize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public final void stopMusic() {
        try {
            if (music != null) {
                // stop comes before close, and music is set to null, so the next startMusic
                // builds a new player.
                music.stop();
                try {
                    music.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                music = null;
            }
            // The stream of the last start is closed; startMusic opens a new one.
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public final void pauseGame() {
        if (boardReady) {
            clockStopped = true;
            timeFrozen = true;
            menuIndex = 0;
            setState(18);
        }
    }


    public final void ensureMusicPlaying() {
        if (screen != 12 && screen != 0 && screen != 1 && screen != 2 && screen != 3 && screen != 4) {
            startMusic(0);
        }
    }


    public static final void drawSprite(Graphics g, Image img, int[] coords, int x, int y) {
        g.setClip(x, y, coords[2], coords[3]);
        g.drawImage(img, x - coords[0], y - coords[1], 20);
    }


    protected final int measureTextBox(int[] textIds) {
        int maxWidth = 0;
        for (int i = 0; i < textIds.length; i++) {
            maxWidth = Math.max(maxWidth, TextMetrics.textWidth(midlet.font.texts[textIds[i]]));
        }

        maxWidth = Math.max(getWidth() - 2 * marginX, maxWidth + 2 * textGap);
        int midCount = 0;
        if (menuRects[2][2] != 0) {
            midCount = maxWidth / menuRects[2][2] + ((maxWidth % menuRects[2][2] != 0) ? 1 : 0);
        }

        return midCount * menuRects[2][2] + menuRects[4][2] + menuRects[5][2];
    }


    protected final void drawNinePatch(Graphics g, Image img, int x, int y, int width, int activeSlot, int count) {
        int height = menuRects[2][3] + menuRects[3][3] + count * menuRects[14][3];
        int midCount = (width - menuRects[4][2] - menuRects[5][2]) / menuRects[2][2];
        drawSprite(g, img, menuRects[4], x, y);
        drawSprite(g, img, menuRects[5], x + width - menuRects[5][2], y);
        drawSprite(g, img, menuRects[6], x, y + height - menuRects[6][3]);
        drawSprite(g, img, menuRects[7], x + width - menuRects[7][2], y + height - menuRects[7][3]);

        for (int i = 0; i < midCount; i++) {
            drawSprite(g, img, menuRects[2], x + menuRects[4][2] + i * menuRects[2][2], y);
            drawSprite(g, img, menuRects[3], x + menuRects[6][2] + i * menuRects[3][2], y + height - menuRects[3][3]);
        }

        for (int i = 0; i < count; i++) {
            drawSprite(g, img, menuRects[0], x, y + menuRects[4][3] + i * menuRects[0][3]);
            drawSprite(g, img, menuRects[1], x + width - menuRects[1][2], y + menuRects[5][3] + i * menuRects[1][3]);
        }

        for (int i = 0; i < count; i++) {
            for (int j = 0; j < midCount; j++) {
                if (i == activeSlot) {
                    drawSprite(g, img, menuRects[17], x + menuRects[0][2] + j * menuRects[14][2], y + menuRects[2][3] + i * menuRects[14][3]);
                } else {
                    drawSprite(g, img, menuRects[14], x + menuRects[0][2] + j * menuRects[14][2], y + menuRects[2][3] + i * menuRects[14][3]);
                }
            }
        }
    }


    protected final void drawTextBox(Graphics g, Image textBox, int[] lines, int yOffset, int activeSlot) {
        // Compute box width from line widths
        int boxWidth = measureTextBox(lines);
        int canvasW = areaWidth;
        int canvasH = areaHeight;

        // Every draw helper resets the clip itself, because drawSprite may narrow it.
        g.setClip(0, 0, canvasW, canvasH);

        // Draw decorative corner tiles (skip for certain screens)
        if (screen != 18 && screen != 13 && screen != 14 && screen != 20 && screen != 21) {
            for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < canvasW; i++) {
                g.drawImage(images[12], 0 + i * bannerTileWidth, marginY, 0);
                g.drawImage(images[12], canvasW - (i + 1) * bannerTileWidth, marginY, 0);
            }
            g.drawImage(images[3], canvasW / 2, marginY, 17); // TOP|HCENTER
        }

        int boxY = 0;
        if (screen != 13 && screen != 14) {
            boxY = yOffset + (canvasH - (yOffset + headerHeight + gap * lines.length + menuRects[4][3] + menuRects[5][3])) / 2;
            drawNinePatch(g, textBox, (canvasW - boxWidth) / 2, boxY, boxWidth, activeSlot, lines.length);
            for (int j = 0; j < lines.length; j++) {
                midlet.font.drawWrapped(g, canvasW / 2,
                        boxY + menuRects[2][3] + j * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                        boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length, midlet.font.texts[lines[j]], true);
            }
        } else {
            boxY = yOffset + (canvasH - (yOffset + headerHeight + gap * (lines.length + 1) + menuRects[4][3] + menuRects[5][3])) / 2;
            drawNinePatch(g, textBox, (canvasW - boxWidth) / 2, boxY, boxWidth, activeSlot, lines.length + 1);
            // First line: label + points
            midlet.font.drawWrapped(g, canvasW / 2,
                    boxY + menuRects[2][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length,
                    new StringBuffer().append(midlet.font.texts[lines[0]]).append(" : ").append(movesMade).toString(), true);
            // Second line: label + time
            midlet.font.drawWrapped(g, canvasW / 2,
                    boxY + menuRects[2][3] + menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length,
                    new StringBuffer().append(midlet.font.texts[lines[1]]).append(" : ").append(finalTimeText).toString(), true);
            // Remaining lines
            midlet.font.drawWrapped(g, canvasW / 2,
                    boxY + menuRects[2][3] + 2 * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length, "", true);
            midlet.font.drawWrapped(g, canvasW / 2,
                    boxY + menuRects[2][3] + 3 * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length, midlet.font.texts[lines[2]], true);
            midlet.font.drawWrapped(g, canvasW / 2,
                    boxY + menuRects[2][3] + 4 * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                    boxWidth - menuRects[0][2] - menuRects[1][2], 1, lines.length, midlet.font.texts[lines[3]], true);
        }
    }


    /**
     * Draws a labeled table with a header row and five data rows, centered on screen.
     * Column widths are calculated from the header texts.
     *
     * @param g the Graphics context
     * @param y top y coordinate of the table
     * @param menuRects sprite rects; menuRects[14] is the background tile
     * @param headerTexts text indices of the column headers (one per column)
     * @param visibleItems unused
     * @param columnData column data arrays; columnData[col][row] = value
     */
    protected final void drawTable(Graphics g, int y,
            int[][] menuRects, int[] headerTexts,
            int visibleItems,
            Object[][] columnData) {

        // Step 1 — compute column widths from header strings
        int[] colWidths = new int[headerTexts.length];
        int[] colX = {0, 0, 0}; // X start position per column
        int totalWidth = 0;
        for (int i = 0; i < headerTexts.length; i++) {
            colWidths[i] = TextMetrics.textWidth(midlet.font.texts[headerTexts[i]]) + 15;
            totalWidth += colWidths[i];
        }

        // Step 2 — derive tile grid size and center the table
        int tileCols;
        for (tileCols = 0; tileCols * menuRects[14][2] < totalWidth; tileCols++) {
        }
        int rowCount = 5 + 1; // header row + 5 data rows
        int tableW = tileCols * menuRects[14][2];
        int tableH = rowCount * menuRects[14][3];
        int x = (areaWidth - tableW) / 2; // center on screen
        int rowIdx;

        // Step 3 — draw background tiles for the full table area
        for (rowIdx = 0; rowIdx < tableH / menuRects[14][3]; ++rowIdx) {
            for (int colIdx = 0; colIdx < tableW / menuRects[14][2]; ++colIdx) {
                drawSprite(g, images[2], menuRects[14], x + colIdx * menuRects[14][2], y + rowIdx * menuRects[14][3]);
            }
            // Horizontal grid lines above the first two rows
            if (rowIdx == 0 || rowIdx == 1) {
                g.setClip(0, 0, areaWidth, areaHeight);
                g.setColor(0);
                g.drawLine(x, y + rowIdx * menuRects[14][3], x + tableW, y + rowIdx * menuRects[14][3]);
            }
        }

        // Step 4 — draw outer + column borders
        g.setClip(0, 0, areaWidth, areaHeight);
        g.setColor(0);
        g.drawLine(x, y + tableH, x + tableW, y + tableH); // bottom border

        for (rowIdx = 0; rowIdx < colWidths.length; rowIdx++) {
            colX[rowIdx] = rowIdx > 0 ? (colX[rowIdx - 1] + colWidths[rowIdx - 1]) : x;
            g.drawLine(colX[rowIdx], y, colX[rowIdx], y + tableH); // column divider
        }
        g.drawLine(x + tableW, y, x + tableW, y + tableH); // right border

        // Draw column header and data text
        drawTableText(g, y, menuRects, headerTexts, visibleItems, colX, colWidths, columnData);
    }


    private void drawTableText(Graphics g, int y,
            int[][] menuRects, int[] headerTexts,
            int visibleItems,
            int[] colX, int[] colWidths,
            Object[][] columnData) {

        int rowIdx;
        int colIdx;
        int rowTextY;
        for (rowIdx = 0; rowIdx <= 5; rowIdx++) {
            rowTextY = y + rowIdx * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2;
            if (rowIdx == 0) { // draw header
                for (colIdx = 0; colIdx < colWidths.length; colIdx++) {
                    midlet.font.drawCentered(g, colX[colIdx] + (colWidths[colIdx] / 2), y + (menuRects[14][3] - TextMetrics.lineHeight) / 2, midlet.font.texts[headerTexts[colIdx]]);
                }
            } else { // draw data
                for (colIdx = 0; colIdx < columnData.length; colIdx++) {
                    midlet.font.drawCentered(g, colX[colIdx] + (colWidths[colIdx] / 2), rowTextY, "" + columnData[colIdx][rowIdx - 1]);
                }
            }
        }
    }


    /**
     * Draws a filled rectangle frame with borders.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setClip(0, 0, areaWidth, areaHeight);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(fillColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(borderColor);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }


    public final void drawCard(Graphics g, Card card, boolean fullFace, boolean placeholder) {
        g.setClip(0, 0, areaWidth, areaHeight);

        // Card background
        if (card.selected) {
            drawSprite(g, cardSheet, selectedFaceRect, card.x, card.y);
        } else if (!placeholder) {
            drawSprite(g, cardSheet, faceRects[0], card.x, card.y);
        } else {
            drawEmptySlot(g, card.x, card.y);
        }

        // Rank sprite from the face sheet; row by suit colour
        Image src = rankImage;
        // A fresh array is allocated here because getSuitIconBounds and the other bounds helpers also
        // write to spriteRect. Reallocating keeps a rect already handed to drawSprite from
        // being changed under it.
        spriteRect = new int[4];
        spriteRect[0] = (card.rank - 2) % 13 * rankWidth > 0
                ? (card.rank - 2) % 13 * rankWidth
                : (card.rank - 2 + 13) % 13 * rankWidth;
        if (!placeholder) {
            // Suits 0 and 3 use sprite row 0, the others row rankHeight. A face-down card always
            // uses the third row.
            spriteRect[1] = card.suit % 3 == 0 ? 0 : rankHeight;
        } else {
            spriteRect[1] = 2 * rankHeight;
        }
        spriteRect[2] = rankWidth;
        spriteRect[3] = rankHeight;
        drawSprite(g, src, spriteRect, card.x + 2, card.y + 2);

        if (fullFace) {
            drawSprite(g, images[7], getSuitIconBounds(card.suit, placeholder), card.x + 10, card.y + 1);
            // Second rank sprite from the back sheet
            src = innerRankImage;
            spriteRect = new int[4];
            spriteRect[0] = (card.rank - 1) * innerRankWidth;
            if (!placeholder) {
                spriteRect[1] = card.suit % 3 == 0 ? 0 : innerRankHeight;
            } else {
                spriteRect[1] = 2 * innerRankHeight;
            }
            spriteRect[2] = innerRankWidth;
            spriteRect[3] = innerRankHeight;
            drawSprite(g, src, spriteRect, card.x + cardOffsetX, card.y + 10);
        } else {
            // Suit icon only
            drawSprite(g, images[7], getSuitIconBounds(card.suit, placeholder), card.x + 1, card.y + 12);
        }
    }


    private void drawFoundationPlaceholder(Graphics g, int x, int y, int suitOrValue, boolean showCard) {
        if (!showCard) {
            drawEmptySlot(g, x, y);
            // Centered suit icon
            drawSprite(g, images[7], getSuitIconBounds(suitOrValue, true),
                    x + (cardWidth - suitIconWidth) / 2,
                    y + (cardHeight - suitIconHeight) / 2);
        } else {
            // Create temp card to draw
            Card tmp = new Card(suitOrValue, 1);
            tmp.x = x;
            tmp.y = y;
            drawCard(g, tmp, true, true);
        }
    }


    private void drawSuitsPlaceholder(Graphics g, int x, int y) {
        drawEmptySlot(g, x, y);
        for (int i = 0; i < 4; i++) {
            int cx = x + (i % 2 * (cardWidth / 2)) + cardWidth / 4 - suitIconWidth / 2 + -(i % 2);
            int cy = y + cardHeight / 4 - suitIconHeight / 2;
            if (i > 1) {
                cy += cardHeight / 2;
            }
            drawSprite(g, images[7], getSuitIconBounds(i, true), cx, cy);
        }
    }


    private void drawScrollMarker(Graphics g, int x, int y, int direction) {
        if (direction == 1) {
            // suit 1 draws menuRects[11] above col. Any other value draws menuRects[10] below the
            // board, ignoring col.
            drawSprite(g, images[2], menuRects[11],
                    x + (cardWidth - menuRects[11][2]) / 2,
                    y - 3 * menuRects[11][3] / 2);
        } else {
            drawSprite(g, images[2], menuRects[10],
                    x + (cardWidth - menuRects[10][2]) / 2,
                    boardHeight + cardHeight + menuRects[10][3] / 3);
        }
    }


    private void drawEmptySlot(Graphics g, int x, int y) {
        drawSprite(g, cardSheet, emptySlotRect, x, y);
    }


    /**
     * Draws the stock slot from the sprite sheet.
     */
    public final void drawCardBack(Graphics g, int x, int y) {
        drawSprite(g, cardSheet, backRects[0], x, y);
    }


    protected final void setupScroll(int viewHeight, int textIdx) {
        // Wrapped line count of the text
        scrollLineCount = TextMetrics.lineCount(areaWidth - 2 * sideMargin - menuRects[10][2], midlet.font.texts[textIdx]);
        scrollViewHeight = viewHeight;
        scrollVisibleLines = (scrollViewHeight - 1) / TextMetrics.lineHeight;
        scrollFirstLine = 1;
        scrollLastLine = scrollVisibleLines;
    }


    /**
     * Draws a scrollable text with a scroll position indicator bar.
     */
    protected final void drawScrollText(Graphics g, int viewHeight, int textId, int firstLine, int lastLine, int visibleLines, int totalLines, boolean extraRow) {
        int top = 2 * marginY + images[3].getHeight() + 2 * menuRects[2][3]
                + menuRects[3][3] + menuRects[14][3];
        if (extraRow) {
            top += menuRects[14][3];
        }
        // Draw visible text
        midlet.font.drawWrapped(g, sideMargin, top,
                areaWidth - 2 * sideMargin - menuRects[10][2],
                firstLine, lastLine, midlet.font.texts[textId], false);

        // Draw scrollbar if there's more text than fits
        if (totalLines > visibleLines) {
            g.setClip(0, 0, areaWidth, areaHeight);
            g.setColor(0);
            // Scrollbar track
            g.drawLine(
                    areaWidth - menuRects[11][2] / 2 - 2, top + markerInset,
                    areaWidth - menuRects[11][2] / 2 - 2, top - markerInset + viewHeight + 2);
            // Scrollbar thumb
            g.fillRect(
                    areaWidth - menuRects[11][2] / 2 - 3,
                    top + markerInset + menuRects[11][3] + (firstLine - 1) * (viewHeight - (2 * menuRects[10][3]) / 2) / (totalLines - visibleLines + 1),
                    3,
                    (viewHeight - (3 * menuRects[10][3])) / (totalLines - visibleLines + 1));
            // Draw scroll handle images
            drawSprite(g, images[2], menuRects[11],
                    areaWidth - menuRects[11][2] - 1, top + markerInset);
            drawSprite(g, images[2], menuRects[10],
                    areaWidth - menuRects[10][2] - 1, top + viewHeight + 1);
        }

        g.setClip(0, 0, areaWidth, areaHeight);
    }


    /**
     * Returns a sprite region [x, y, w, h]; the second cell when facedown is set.
     */
    public final int[] getCursorBounds(boolean holding) {
        spriteRect = new int[4];
        if (holding) {
            spriteRect[0] = cursorWidth;
        } else {
            spriteRect[0] = 0;
        }
        spriteRect[1] = 0;
        spriteRect[2] = cursorWidth;
        spriteRect[3] = cursorHeight;
        return spriteRect;
    }


    /**
     * Draws the bottom status bar: timer and points.
     */
    public final void drawStatusBar(Graphics g) {
        spriteRect = new int[4];
        spriteRect[0] = 0;      // left X = 0
        spriteRect[1] = 0;      // upper Y = 0
        spriteRect[2] = statusTileWidth;    // tile width
        spriteRect[3] = statusTileHeight;    // tile height
        // Bottom bar Y
        int startY = areaHeight - spriteRect[3] - buttonH;

        // Draw left and right corner tiles
        drawSprite(g, images[11], spriteRect, 0, startY);
        drawSprite(g, images[11], spriteRect, areaWidth - spriteRect[2], startY);
        // Timer text on the left tile
        if (timedGame == 1) {
            midlet.font.drawCentered(g, spriteRect[2] / 2, startY + (spriteRect[3] - TextMetrics.lineHeight) / 2, timeText);
        } else {
            midlet.font.drawCentered(g, spriteRect[2] / 2, startY + (spriteRect[3] - TextMetrics.lineHeight) / 2, "--:--");
        }
        // Points on the right tile
        midlet.font.drawCentered(g, areaWidth - spriteRect[2] / 2, startY + (spriteRect[3] - TextMetrics.lineHeight) / 2, "" + movesMade + " PTS");

        spriteRect = null;
    }


    /**
     * Returns the sprite region [x, y, w, h] for cell pile: two columns, rows counted from the bottom.
     */
    public final int[] getGameTitleBounds(int gameIndex) {
        spriteRect = new int[4];
        spriteRect[0] = gameIndex % 2 == 0 ? 0 : gameTitleWidth;
        if (gameIndex <= 1) {
            spriteRect[1] = 3 * gameTitleHeight;
        } else if (gameIndex <= 3) {
            spriteRect[1] = 2 * gameTitleHeight;
        } else if (gameIndex <= 5) {
            spriteRect[1] = 1 * gameTitleHeight;
        } else if (gameIndex <= 7) {
            spriteRect[1] = 0;
        }
        spriteRect[2] = gameTitleWidth;
        spriteRect[3] = gameTitleHeight;
        return spriteRect;
    }


    /**
     * Returns the sprite region [x, y, w, h] of a suit icon.
     * Suits 2 and 3 sit in swapped columns of the sheet.
     */
    private int[] getSuitIconBounds(int suit, boolean placeholder) {
        spriteRect = new int[4];
        if (suit == 0 || suit == 1) {
            spriteRect[0] = suit * suitIconWidth;
        } else if (suit == 2) {
            spriteRect[0] = 3 * suitIconWidth;
        } else if (suit == 3) {
            spriteRect[0] = 2 * suitIconWidth;
        }
        if (placeholder) {
            spriteRect[1] = suitIconHeight;
        } else {
            spriteRect[1] = 0;
        }
        spriteRect[2] = suitIconWidth;
        spriteRect[3] = suitIconHeight;
        return spriteRect;
    }


    /**
     * Initializes the card sprite regions.
     */
    protected final void initCardSprites() {
        // Stock sprite column depends on the game variant
        backRects = new int[2][4];
        switch (currentGame) {
            case 0:
                backRects[0][0] = backRects[1][0] = 2 * cardWidth;
                break;
            case 1:
                backRects[0][0] = backRects[1][0] = 2 * cardWidth;
                break;
            case 2:
                backRects[0][0] = backRects[1][0] = 3 * cardWidth;
                break;
            case 3:
                backRects[0][0] = backRects[1][0] = 3 * cardWidth;
                break;
            case 4:
                backRects[0][0] = backRects[1][0] = 4 * cardWidth;
                break;
            case 5:
                backRects[0][0] = backRects[1][0] = 4 * cardWidth;
                break;
            case 6:
                backRects[0][0] = backRects[1][0] = 5 * cardWidth;
                break;
            case 7:
                backRects[0][0] = backRects[1][0] = 5 * cardWidth;
                break;
            default:
                break;
        }
        // backRects[0] is the upper sprite row and backRects[1] the lower row, at the same
        // column.
        backRects[0][1] = 0;
        backRects[1][1] = cardHeight;
        backRects[0][2] = backRects[1][2] = cardWidth;
        backRects[0][3] = backRects[1][3] = cardHeight;

        faceRects = new int[2][4];
        faceRects[0][0] = faceRects[1][0] = 0;
        faceRects[0][1] = 0;
        faceRects[1][1] = cardHeight;
        faceRects[0][2] = faceRects[1][2] = cardWidth;
        faceRects[0][3] = faceRects[1][3] = cardHeight;

        selectedFaceRect = new int[4];
        selectedFaceRect[0] = cardWidth;
        selectedFaceRect[1] = 0;
        selectedFaceRect[2] = cardWidth;
        selectedFaceRect[3] = cardHeight;
        emptySlotRect = new int[4];
        emptySlotRect[0] = emptySlotRect[2] = cardWidth;
        emptySlotRect[1] = emptySlotRect[3] = cardHeight;
    }


    /**
     * Inserts the current points and time into the high-score table if they rank.
     */
    protected final void recordScore() {
        int pos = 0;
        // Find the insertion slot
        if (timedGame == 0) {
            for (pos = 0; pos < 5; pos++) {
                if (movesMade < midlet.pref.scores[currentGame][pos]
                        || midlet.pref.scores[currentGame][pos] == 0) {
                    break;
                }
            }
        } else {
            for (pos = 0; pos < 5; pos++) {
                if (movesMade < midlet.pref.scores[currentGame][pos]
                        || (movesMade == midlet.pref.scores[currentGame][pos]
                        && (finalTimeText.compareTo(midlet.pref.times[currentGame][pos]) < 0
                        || midlet.pref.times[currentGame][pos].compareTo("00:00") == 0))) {
                    break;
                }
            }
        }

        // Insert at position if better
        if (pos < 5) {
            for (int i = 4; i > pos; i--) {
                midlet.pref.scores[currentGame][i] = midlet.pref.scores[currentGame][i - 1];
                midlet.pref.times[currentGame][i] = midlet.pref.times[currentGame][i - 1];
            }
            midlet.pref.scores[currentGame][pos] = movesMade;
            midlet.pref.times[currentGame][pos] = finalTimeText;
        }
    }


    /**
     * Resets all saved records to default.
     */
    protected final void resetRecords() {
        for (int type = 0; type < 8; type++) {
            for (int i = 0; i < 5; i++) {
                midlet.pref.scores[type][i] = 999;
                midlet.pref.times[type][i] = "00:00";
            }
        }
    }


    /**
     * Overwrites a record slot in RMS with a single false flag.
     */
    public final void clearSavedGame(int slot) {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(false);
            // setRecord needs the record id to exist already; if it does not, the exception is
            // caught and logged, and the store closed. Only the single false byte is written.
            recordStore.setRecord(slot, byteOut.toByteArray(), 0, 1);
            byteOut.close();
            dataOut.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("INIT RECORD => " + slot);
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {}
        }
    }


    /**
     * Resets the game state for a new deal / restart.
     */
    protected final void resetGame() {
        boardReady = false;
        gameRestored = false;
        movesMade = 0;
        movingCount = 0;
        queuedCount = 0;
        dealPending = true;
        dealInProgress = true;
        timeFrozen = false;
        elapsedTime = 0;
        if (timedGame == 1) {
            startTime = System.currentTimeMillis();
            lastTick = startTime;
            currentTick = startTime;
            timeText = "00:00";
        }

        // Release references for GC
        backRects = null;
        faceRects = null;
        selectedFaceRect = null;
        emptySlotRect = null;
        spriteRect = null;
        backgroundTileRect = null;
        tableau = null;
        allCards = null;
        tableauCards = null;
        foundations = null;
        columns = null;
        tableauPiles = null;
        wasteFan = null;
        pileOrder = null;
        movingCards = null;
        queuedCards = null;
        cardSheet = null;
        rankImage = null;
        innerRankImage = null;
    }


    /**
     * Starts moving the cursor toward (targetX, targetY) in a fixed number of
     * linear steps, using fixed-point coordinates.
     */
    public final void startCursorMove(int targetX, int targetY) {
        // Current cursor position in 8.8 fixed point
        cursorFixedX = cursorDrawX << 8;
        cursorFixedY = cursorDrawY << 8;

        // Set snap target
        cursorTargetX = targetX;
        cursorTargetY = targetY;

        // More steps for longer moves
        int distance = Math.abs(cursorTargetX - cursorDrawX) + Math.abs(cursorTargetY - cursorDrawY);
        moveDistance = distance;
        // Longer moves get more steps: 12, 10, 8 or 6 by quarter of maxDistance. If maxDistance is
        // 0, any nonzero move gets 12 and a zero move gets 6, so cursorStepsLeft is never 0 here.
        if (distance > 3 * maxDistance / 4) {
            cursorStepsLeft = 12;
        } else if (distance > maxDistance / 2) {
            cursorStepsLeft = 10;
        } else if (distance > maxDistance / 4) {
            cursorStepsLeft = 8;
        } else {
            cursorStepsLeft = 6;
        }

        // Compute per-step nudge: (deltas * 256) / steps
        cursorStepX = ((cursorTargetX - cursorDrawX) << 8) / cursorStepsLeft;
        cursorStepY = ((cursorTargetY - cursorDrawY) << 8) / cursorStepsLeft;

        cursorMoving = true;
    }


    /**
     * Advances one cursor animation step.
     *
     * @return true when the move reaches its target, false otherwise
     */
    protected final boolean stepCursorMove() {
        // Advance the fixed-point position
        cursorFixedX += cursorStepX;
        cursorFixedY += cursorStepY;

        // Convert from fixed point to whole coordinates
        cursorDrawX = cursorFixedX >> 8;
        cursorDrawY = cursorFixedY >> 8;

        // One step done
        cursorStepsLeft--;

        // Check if we've reached the target
        if (cursorStepsLeft == 0) {
            // Snapping to the exact target absorbs any remainder lost to truncation in the
            // per-step delta, so the cursor always ends on (cursorTargetX, cursorTargetY).
            cursorDrawX = cursorTargetX;
            cursorDrawY = cursorTargetY;
            return true;
        }
        return false;
    }


    protected void paint(Graphics g) {
    }
}
