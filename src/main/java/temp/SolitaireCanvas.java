package temp;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

// Base canvas of the game: screen states, image loading, softkey labels and the timer thread.
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
  protected SolitaireTHQ game;
  
  protected static String recordStoreName = "RS_SOL_8x1";
  
  RecordStore recordStore;
  
  ByteArrayOutputStream byteOut;
  
  ByteArrayInputStream byteIn;
  
  DataInputStream dataIn;
  
  private InputStream inStream;
  
  DataOutputStream dataOut;
  
  protected int screen = 0;
  
  protected int stackCount = 8;
  
  protected int scrollOffset = 0;
  
  private int cardOffsetX = 2;
  
  private Vector messageIds;
  
  public int headerHeight = 0;
  
  protected int skipLabel;
  
  protected int selectLabel;
  
  protected int backLabel;
  
  protected int menuLabel;
  
  protected int textNextLabel;
  
  protected int textEndLabel;
  
  protected int confirmLabel;
  
  protected int pauseLabel;
  
  protected int leftSoftkey = -1;
  
  protected int rightSoftkey = -1;
  
  public int colorFront = 16777215;
  
  public int colorBack = 0;
  
  public int backgroundColor = 16777215;
  
  public int backgroundColor2 = 16777215;
  
  public int backColor = 0;
  
  private int panelColor = 9839616;
  
  private int panelShade = 0;
  
  public int gap = TextMetrics.lineHeight + 3;
  
  private int textGap = TextMetrics.TEXT_GAP;
  
  public int itemSpacing = 15;
  
  public int cornerY = 24;
  
  public int pileCount = 10;
  
  public int[][] cardRects = new int[][] { { 0, 4, 4, 16 }, { 14, 4, 4, 16 }, { 4, 0, 10, 4 }, { 4, 20, 10, 4 }, { 0, 0, 4, 4 }, { 14, 0, 4, 4 }, { 0, 20, 4, 4 }, { 14, 20, 4, 4 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 18, 5, 9, 6 }, { 18, 0, 9, 6 }, { 18, 11, 6, 9 }, { 23, 11, 6, 9 }, { 4, 4, 10, 16 }, { 0, 24, 4, 16 }, { 14, 24, 4, 16 }, { 4, 24, 10, 16 } };
  
  private int markerInset = 3;
  
  private int sideMargin = 5;
  
  protected boolean introDone;
  
  protected boolean paused = false;
  
  protected int cardX = 0;
  
  protected int cardY = 0;
  
  protected int dragX = 0;
  
  protected int currentPage = 0;
  
  protected int dragStart = 0;
  
  protected int countC = 0;
  
  protected int baseY = 47;
  
  protected int[] rankFrames = new int[] { 5, 6, 7, 8, 9 };
  
  protected int[] pileFrames = new int[] { 3, 4 };
  
  protected int stockCount = 2;
  
  protected int dragOffset = 0;
  
  protected int[] rankCodes = new int[] { 13, 14, 15, 16, 17, 18 };
  
  protected int commandId = 19;
  
  protected int[] doneFrames = new int[] { 48, 70 };
  
  protected int helpCode = 69;
  
  protected int aceFrame = 22;
  
  protected int undoFrame = 0;
  
  protected int[] cardAnimFrames = new int[] { 20, 21, 22 };
  
  protected int[] dealFrames = new int[] { 48, 49, 43, 50 };
  
  protected int cancelFrame = 15;
  
  protected int[] numberFrames = new int[] { 26, 27, 28, 29, 30, 31, 32, 33 };
  
  protected int zeroFrame = 0;
  
  protected int boardFrame = 34;
  
  protected int[] frameOdd;
  
  protected int frameOddOffset;
  
  protected int[] frameEven;
  
  protected int frameEvenOffset;
  
  protected int[] frameTrio;
  
  protected int frameTrioOffset;
  
  protected int frameNone;
  
  protected int frameHint;
  
  protected int[] frameQuad;
  
  protected int frameSlotA;
  
  protected int frameSlotB;
  
  protected int frameSlotC;
  
  protected int frameSlotD;
  
  protected int frameSlotE;
  
  protected int frameSlotF;
  
  private String[][] imageNames;
  
  public Image[] images;
  
  protected int loadCount;
  
  protected int stackLimit;
  
  private int cardWidth;
  
  private int cardHeight;
  
  private int cardCellW;
  
  private int cardCellH;
  
  private int backWidth;
  
  private int backHeight;
  
  protected int cardWidth2;
  
  protected int cardHeight2;
  
  protected int cellWidth;
  
  protected int cellHeight;
  
  private int buttonW;
  
  private int buttonH;
  
  private int faceCellW;
  
  public int borderInset;
  
  public int coverW;
  
  public int coverH;
  
  public int coverTopW;
  
  private int faceW;
  
  public int faceH;
  
  private int backCellW;
  
  private int backCellH;
  
  public Image cardSheet;
  
  private Image faceImage;
  
  private Image backImage;
  
  public int[][] cardFrames;
  
  public int[][] layoutRectsAlt;
  
  private int[] dragPileX;
  
  private int[] dragPileY;
  
  private int[] pileCounts;
  
  protected int[] pileHeights;
  
  protected long startTime;
  
  protected long lastTick;
  
  protected long elapsedTime;
  
  protected long moveStart;
  
  private long frameStart;
  
  protected boolean gameOver;
  
  protected String timeText;
  
  protected String scoreText;
  
  protected long minutesTens;
  
  protected long minutesOnes;
  
  protected long secondsTens;
  
  protected long secondsOnes;
  
  public Thread gameThread;
  
  private boolean running;
  
  protected boolean moved;
  
  private int idleDelay;
  
  private int idleCountdown;
  
  protected int offscreenY;
  
  int areaWidth;
  
  int areaHeight;
  
  private int[] deckOrder;
  
  protected long lastClickTime;
  
  private boolean doubleClick;
  
  protected int hoverIndex;
  
  protected int dragThreshold;
  
  private int dragCount;
  
  protected int dragMultiplier;
  
  private int dropY;
  
  protected int cardMargin;
  
  protected int pileSpacingY;
  
  protected int fanOffset;
  
  protected int hintPile;
  
  protected int drawPosition;
  
  protected Card[][] tableau;
  
  private Card[] allCards;
  
  private Card[] allCards2;
  
  protected Pile[] foundations;
  
  protected Card heldCard;
  
  protected Pile[] tableau2;
  
  protected Pile[][] tableauPiles;
  
  protected Card[] cellCards;
  
  protected int[] pileOrder;
  
  protected int dealCount;
  
  protected int movedCount;
  
  protected int drawCount;
  
  protected int deckSize;
  
  private int cardStart;
  
  protected int stockY;
  
  protected int tableauY;
  
  protected int activePile;
  
  protected int cursorPile;
  
  protected int cursorCard;
  
  protected int cursorX;
  
  protected int cursorY;
  
  protected int maxRank;
  
  protected int columnWidth;
  
  protected boolean cursorActive;
  
  protected boolean animating;
  
  private int animSteps;
  
  public int moveDistance;
  
  protected int canvasHeight;
  
  protected int columnGap;
  
  public int auxIndexOffset;
  
  public Card[] movingCards;
  
  public Card[] animCards;
  
  public int movingCount;
  
  public int animCount;
  
  public boolean dealtOut;
  
  public boolean canRestart;
  
  public int maxDistance;
  
  public boolean animating2;
  
  public int cursorRow;
  
  public int cursorCol;
  
  private int snapX;
  
  private int snapY;
  
  private int snapCol;
  
  private int snapRow;
  
  private int posX8;
  
  private int posY8;
  
  private int snapFlags;
  
  protected boolean loadingImages;
  
  protected boolean isThinking;
  
  public int movesMade;
  
  Player music;
  
  static {
    String[] prompts = new String[] { "YOUR LANGUAGE ?", "VOTRE LANGUE ?", "IHRE SPRACHE ?", "\u00bf TU IDIOMA ?", "TUA LINGUA ?" };
  }
  
  public SolitaireCanvas(SolitaireTHQ game) {
    int[] frames = new int[] { 36, 37 };
    this.frameOdd = new int[] { 53, 55, 57, 59, 61, 63, 65, 67 };
    this.frameOddOffset = 16;
    this.frameEven = new int[] { 54, 56, 58, 60, 62, 64, 66, 68 };
    this.frameEvenOffset = 24;
    this.frameTrio = new int[] { 44, 45, 38 };
    this.frameTrioOffset = 14;
    this.frameNone = 0;
    this.frameHint = 51;
    this.frameQuad = new int[] { 39, 38, 43, 50 };
    this.frameSlotA = 40;
    this.frameSlotB = 41;
    this.frameSlotD = 3;
    this.frameSlotE = 71;
    this.frameSlotF = 72;
    this.imageNames = new String[][] { { "ex.png", "", "", "", "", "", "", "", "", "", "", "", "", "signes.png" }, { "", "", "menu.png", "bandeau.png", "textures.png", "", "", "", "", "", "titresjeux.png", "", "bandeausuite.png", "signes.png" }, { "", "", "menu.png", "", "textures.png", "cartes.png", "chiffres.png", "couleur.png", "curseur.png", "intcarte.png", "", "cadre.png", "", "signes.png" } };
    this.loadCount = 0;
    this.stackLimit = 3;
    this.cardFrames = new int[2][4];
    this.pileCounts = new int[4];
    this.startTime = System.currentTimeMillis();
    this.lastTick = this.startTime;
    this.elapsedTime = 0L;
    this.moveStart = this.startTime;
    this.gameOver = true;
    this.timeText = "00:00";
    this.running = true;
    this.moved = false;
    this.idleDelay = 2000;
    this.idleCountdown = this.idleDelay;
    this.offscreenY = -10000;
    this.hintPile = -1;
    this.dealtOut = false;
    this.canRestart = true;
    this.animating2 = false;
    this.loadingImages = false;
    this.isThinking = false;
    this.game = game;
    this.areaWidth = getWidth();
    this.areaHeight = getHeight();
    this.messageIds = new Vector();
    this.headerHeight = TextMetrics.lineHeight + 2;
    resetSlots();
    this.messageIds.setSize(0);
    this.skipLabel = addMessage(1, 3);
    this.selectLabel = addMessage(10, 4);
    this.backLabel = addMessage(11, 5);
    this.pauseLabel = addMessage(15, 1);
    this.menuLabel = addMessage(18, 2);
    this.textNextLabel = addMessage(24, 4);
    this.textEndLabel = addMessage(25, 4);
    this.confirmLabel = addMessage(46, 4);
    updateSlots();
    this.gameThread = new Thread(this);
    loadImages(0);
    System.out.println("/images/240x320.png");
    try {
      this.images[1] = Image.createImage("/images/240x320.png");
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected void hideNotify() {
    stopMusic();
  }
  
  protected void showNotify() {
    ensureMusicPlaying();
  }
  
  // Values of 1000 and above refer to an icon in signes.png instead of a text.
  private int addMessage(int id, int iconIndex) {
    if (iconIndex > 0)
      id += iconIndex * 1000; 
    // The returned value is the position in messageIds, not the message id. Softkey fields store
    // this index and paintMessages looks the value up again.
    this.messageIds.addElement(new Integer(id));
    return this.messageIds.size() - 1;
  }
  
  /**
   * Only slots 0 (left) and 2 (right) store anything. Slot 1 is accepted and ignored.
   */
  private void setSlot(short slot, int value) {
    switch (slot) {
      case 0:
        this.leftSoftkey = value;
        break;
      case 2:
        this.rightSoftkey = value;
        break;
      case 1:
        break;
    } 
  }
  
  private void resetSlots() {
    this.leftSoftkey = -1;
    this.rightSoftkey = -1;
  }
  
  protected final void paintMessages(Graphics g) {
    if (this.rightSoftkey != -1) {
      int messageId;
      if ((messageId = ((Integer)this.messageIds.elementAt(this.rightSoftkey)).intValue()) < 1000) {
        // Text label: a panel drawn in the bottom-right corner, sized to the measured text plus an
        // inset on each side and two extra pixels, so the label's right edge sits against the
        // screen edge.
        drawFrame(g, this.areaWidth - (TextMetrics.textWidth(this.game.font.texts[messageId]) + 2 * this.markerInset + 2), this.areaHeight - (TextMetrics.lineHeight + 2 * this.markerInset), TextMetrics.textWidth(this.game.font.texts[messageId]) + 2 * this.markerInset + 2, TextMetrics.lineHeight + 2 * this.markerInset, this.panelColor, 0);
        this.game.font.drawText(g, this.areaWidth - (TextMetrics.textWidth(this.game.font.texts[messageId]) + this.markerInset + 1), this.areaHeight - (TextMetrics.lineHeight + this.markerInset), this.game.font.texts[messageId]);
      } else {
        // Icon label: 1000 per icon step was added in addMessage, so icon index 4 (stored as 4000
        // + id) selects frame 3 of the five-frame strip.
        int frame = messageId / 1000 - 1;
        try {
          // signes.png is treated as a horizontal strip of five equal frames. The clip exposes one
          // frame's width, and the image is shifted left by frame * (buttonW / 5) so that only
          // that frame shows.
          g.setClip(this.areaWidth - this.buttonW / 5, this.areaHeight - this.buttonH, this.buttonW / 5, this.buttonH);
          g.drawImage(this.images[13], this.areaWidth - this.buttonW / 5 - this.buttonW / 5 * frame, this.areaHeight - this.buttonH, 20);
        } catch (Exception e) {
          e.printStackTrace();
        } 
      } 
    } 
    if (this.leftSoftkey != -1) {
      int messageId;
      if ((messageId = ((Integer)this.messageIds.elementAt(this.leftSoftkey)).intValue()) < 1000) {
        drawFrame(g, 0, this.areaHeight - (TextMetrics.lineHeight + 2 * this.markerInset), TextMetrics.textWidth(this.game.font.texts[messageId]) + 2 * this.markerInset + 2, TextMetrics.lineHeight + 2 * this.markerInset, this.panelColor, 0);
        this.game.font.drawText(g, this.markerInset + 1, this.areaHeight - (TextMetrics.lineHeight + this.markerInset), this.game.font.texts[messageId]);
      } else {
        // The left softkey decodes the icon index the same way as the right one, but draws at x =
        // 0.
        int frame = messageId / 1000 - 1;
        g.setClip(0, this.areaHeight - this.buttonH, this.buttonW / 5, this.buttonH);
        g.drawImage(this.images[13], 0 - this.buttonW / 5 * frame, this.areaHeight - this.buttonH, 20);
      } 
    } 
    // Restores a full-screen clip, because both softkey branches narrow it and later drawing would
    // otherwise be cut off.
    g.setClip(0, 0, this.areaWidth, this.areaHeight);
  }
  
  private void updateSlots() {
    // Slots are cleared first, so a screen with no matching rule shows no softkeys. The rules run
    // in order, so a later rule replaces an earlier one for the same slot: for example, screens 9
    // and 16 replace nothing, but 17, 6 and 18 set confirm on the right after back on the left.
    resetSlots();
    if (this.screen == 1 || this.screen == 2)
      setSlot((short)2, this.skipLabel); 
    if (this.screen == 5)
      setSlot((short)0, this.menuLabel); 
    if (this.screen == 5 || this.screen == 7 || this.screen == 10 || this.screen == 4 || this.screen == 3 || this.screen == 15 || this.screen == 19 || this.screen == 20 || this.screen == 21)
      setSlot((short)2, this.selectLabel); 
    // Screens 4 and 3 get a back label only once introDone is set. The non-short-circuit & makes
    // no difference here because both sides are plain booleans.
    if (this.screen == 7 || this.screen == 8 || this.screen == 16 || this.screen == 9 || this.screen == 10 || this.screen == 4 & this.introDone || this.screen == 15 || this.screen == 3 & this.introDone || this.screen == 11 || this.screen == 6 || this.screen == 17 || this.screen == 18 || this.screen == 19 || this.screen == 20 || this.screen == 21)
      setSlot((short)0, this.backLabel); 
    if (this.screen == 9)
      setSlot((short)2, this.textNextLabel); 
    if (this.screen == 16)
      setSlot((short)2, this.textEndLabel); 
    if (this.screen == 17 || this.screen == 6 || this.screen == 18 || this.screen == 14 || this.screen == 13)
      setSlot((short)2, this.confirmLabel); 
    if (this.screen == 12)
      setSlot((short)0, this.pauseLabel); 
  }
  
  private void requestRepaint() {
    this.loadCount++;
    repaint();
  }
  
  public final void loadImages(int type) {
    this.loadingImages = true;
    int i = 0;
    try {
      if (type != -1) {
        requestRepaint();
        // The array is sized to the row of names, so indexes match the table columns. An empty
        // name leaves its slot null.
        this.images = new Image[(this.imageNames[type]).length];
        for (i = 0; i < (this.imageNames[type]).length; i++) {
          // Compares by reference against the "" literals in imageNames. This works only because
          // those entries are the same interned constants.
          if (this.imageNames[type][i] != "") {
            requestRepaint();
            this.images[i] = Image.createImage("/images/big/" + this.imageNames[type][i]);
          } 
        } 
      } 
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Failure: /images/big/" + this.imageNames[type][i]);
    } 
    // Per-set cell sizes come from how each sheet is laid out: textures.png has 5 frames in a row,
    // titresjeux.png is 2 by 4, couleur.png is 4 by 2, and the card-face sheet is 13 by 3 with 2
    // pixels added before dividing. Any null image here throws.
    if (type != 0) {
      this.cardWidth2 = this.images[4].getWidth() / 5;
      this.cardHeight2 = this.images[4].getHeight();
      if (type == 1) {
        this.coverW = this.images[3].getWidth();
        this.coverH = this.images[3].getHeight();
        this.coverTopW = this.images[12].getWidth();
        this.images[12].getHeight();
        this.cellWidth = this.images[10].getWidth() / 2;
        this.cellHeight = this.images[10].getHeight() / 4;
      } else if (type == 2 || type == -1) {
        this.faceW = this.images[11].getWidth();
        this.faceH = this.images[11].getHeight();
        this.cardCellW = this.images[7].getWidth() / 4;
        this.cardCellH = this.images[7].getHeight() / 2;
        this.backCellW = this.images[8].getWidth() / 2;
        this.backCellH = this.images[8].getHeight();
        this.cardSheet = this.images[5];
        this.faceCellW = this.cardSheet.getWidth() / 6;
        this.borderInset = this.cardSheet.getHeight() / 2;
        this.faceImage = this.images[6];
        this.cardWidth = (this.faceImage.getWidth() + 2) / 13;
        this.cardHeight = this.faceImage.getHeight() / 3;
        this.backImage = this.images[9];
        this.backWidth = this.backImage.getWidth() / 13;
        this.backHeight = this.backImage.getHeight() / 3;
      } 
    } else {
      this.buttonW = this.images[13].getWidth();
      this.buttonH = this.images[13].getHeight();
      // Loading the first set moves the state machine on, from screen 0 to screen 1.
      advanceState();
    } 
    this.loadingImages = false;
  }
  
  protected final void advanceState() {
    if (this.screen == 1) {
      setState(2);
      return;
    } 
    // Screens 2 and 3 load the menu image set before moving to the next screen. From screen 1 the
    // state moves straight to 2 without loading.
    if (this.screen == 2)
      loadImages(1); 
    if (this.screen == 3)
      loadImages(1); 
    setState(this.screen + 1);
  }
  
  protected final void setState(int state) {
    this.screen = state;
    int scrollRange = 0;
    // For the text screens, scrollRange is the vertical space taken by the decorations: two corner
    // margins, the banner height, the top and bottom border heights and the body-tile height, plus
    // one more corner margin.
    if (this.screen == 9 || this.screen == 17 || this.screen == 16 || this.screen == 8)
      scrollRange = 2 * this.cornerY + this.coverH + this.cardRects[2][3] + this.cardRects[3][3] + this.cardRects[14][3] + this.cornerY; 
    switch (this.screen) {
      case 1:
        this.idleCountdown = this.idleDelay;
        break;
      case 2:
        this.idleCountdown = this.idleDelay;
        break;
      case 5:
        this.introDone = true;
        break;
      case 3:
        // The first visit to screen 3 skips ahead to screen 4 unless soundEnabled (true until the
        // preferences are first saved) was set. The flag is cleared either way, so it applies once.
        if (!this.introDone) {
          if (!this.game.pref.soundEnabled)
            setState(this.screen + 1); 
          this.game.pref.soundEnabled = false;
        } 
        break;
      case 9:
        // When stackCount is 8, the help text is chosen by countC instead. Both values index the
        // 8-entry frame arrays, so they must stay in the range 0 to 7.
        if (this.stackCount == 8) {
          setupScroll(this.areaHeight - scrollRange - this.cardRects[2][3] - this.cardRects[14][3], this.frameOdd[this.countC]);
          break;
        } 
        setupScroll(this.areaHeight - scrollRange, this.frameOdd[this.stackCount]);
        break;
      case 16:
        if (this.stackCount == 8) {
          setupScroll(this.areaHeight - scrollRange, this.frameEven[this.countC]);
          break;
        } 
        setupScroll(this.areaHeight - scrollRange, this.frameEven[this.stackCount]);
        break;
      case 8:
        setupScroll(this.areaHeight - scrollRange, 52);
        break;
      case 17:
        setupScroll(this.areaHeight - scrollRange, this.frameOdd[this.stackCount]);
        break;
      case 18:
        if (this.game.pref.musicEnabled) {
          this.dragOffset = 1;
          break;
        } 
        this.dragOffset = 0;
        break;
    } 
    updateSlots();
  }
  
  public void run() {
    while (this.running) {
      try {
        this.frameStart = System.currentTimeMillis();
        if (!this.gameOver) {
          // The elapsed time is taken before lastTick is updated, so the displayed time lags by
          // one frame.
          this.elapsedTime = Math.abs(this.lastTick - this.startTime);
          this.moveStart = System.currentTimeMillis();
          // A jump of more than 5 s, or a backwards clock, is treated as a suspension. The gap is
          // added to startTime so it does not count as play time.
          if (this.moveStart - this.lastTick > 5000L || this.moveStart - this.lastTick < 0L)
            this.startTime += this.moveStart - this.lastTick; 
          this.lastTick = this.moveStart;
        } else {
          // While no game is running, startTime moves with the clock, so elapsed time stays
          // frozen.
          this.elapsedTime = Math.abs(this.lastTick - this.startTime);
          this.moveStart = System.currentTimeMillis();
          this.startTime += this.moveStart - this.lastTick;
          this.lastTick = this.moveStart;
        } 
        if (this.screen == 1 || this.screen == 2) {
          // Each loop takes at least 40 ms, so an idleDelay of 2000 gives about 50 frames before
          // the splash screens move on by themselves.
          this.idleCountdown -= 40;
          if (this.idleCountdown <= 0)
            advanceState(); 
        } 
        if (!this.moved) {
          long time = this.elapsedTime;
          // Formats the elapsed time as MM:SS with each digit computed separately. For example,
          // 754000 ms gives 1, 2, 3 and 4, which shows as "12:34". Minutes past 99 make the tens
          // value grow past one digit.
          this.minutesTens = time / 60000L / 10L;
          this.minutesOnes = time / 60000L % 10L;
          this.secondsTens = time % 60000L / 10000L;
          this.secondsOnes = time % 10000L / 1000L;
          this.timeText = new StringBuffer().append(Long.toString(this.minutesTens)).append(Long.toString(this.minutesOnes)).append(":").append(Long.toString(this.secondsTens)).append(Long.toString(this.secondsOnes)).toString();
        } 
        repaint();
        // The loop sleeps in 3 ms steps until 40 ms have passed since frameStart, which holds the
        // loop to about 25 frames per second.
        do {
          Thread.sleep(3L);
        } while (System.currentTimeMillis() - this.frameStart < 40L);
      } catch (Exception e) {}
    } 
  }
  
  public void stopGame() {
    this.running = false;
    stopMusic();
  }
  
  public void resumeGame() {
    if (!this.running) {
      this.running = true;
      this.gameThread = new Thread(this);
      this.gameThread.start();
    } 
    ensureMusicPlaying();
  }
}
