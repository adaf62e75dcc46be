package temp;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.Card;
import unnamed.Pile;

// Game canvas: board layout, cursor movement and drawing, and background music control.
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    protected SolitaireTHQ game;

    protected static String recordStoreName = "RS_SOL_8x1";

    private InputStream inStream;

    protected int screen = 0;
    protected int stackCount = 8;
    protected int scrollOffset = 0;
    protected int skipLabel;
    protected int selectLabel;
    protected int backLabel;
    protected int menuLabel;
    protected int textNextLabel;
    protected int textEndLabel;
    protected int confirmLabel;
    protected int leftSoftkey = -1;
    protected int rightSoftkey = -1;
    public int colorFront = 16777215;
    public int colorBack = 0;
    public int backgroundColor = 16777215;
    public int backgroundColor2 = 16777215;
    private int textGap = TextMetrics.lineHeight;
    public int itemSpacing = 15;
    public int cornerY = 24;
    public int pileCount = 10;
    protected boolean paused = false;
    protected int dragX = 0;
    protected int countC = 0;
    protected int[] rankCodes = {13, 14, 15, 16, 17, 18};
    protected int commandId = 19;
    protected int helpCode = 69;
    protected int aceFrame = 22;
    protected int[] cardAnimFrames = {20, 21, 22};
    public Image[] images;
    private int faceCellW;
    public int borderInset;
    protected boolean gameOver;
    protected boolean moved;
    private int[] deckOrder;
    private int dropY;
    protected int cardMargin;
    protected int drawPosition;
    protected Card[][] tableau;
    private Card[] allCards;
    private Card[] allCards2;
    protected Pile[] foundations;
    protected Card heldCard;
    protected Pile[] tableau2;
    protected Pile[][] tableauPiles;
    protected int dealCount;
    protected int deckSize;
    private int cardStart;
    protected int columnWidth;
    protected int stockY;
    protected int tableauY;
    protected int activePile;
    protected int cursorPile;
    protected int cursorCard;
    protected int cursorX;
    protected int cursorY;
    protected boolean cursorActive;
    protected boolean animating;
    private int animSteps;
    public int moveDistance;
    public Card[] movingCards;
    public Card[] animCards;
    public int movingCount;
    public int animCount;
    public boolean canRestart;
    public int maxDistance;
    public int cursorRow;
    public int cursorCol;
    protected boolean isThinking;
    public int movesMade;
    Player music;

    // Moves the cursor to the next non-empty pile and onto its first open card.
    private void moveAcrossPiles(int dir) {
        if (cursorActive) {
            // pileCount - 1 steps backward under modulo. With 10 piles, step 9 moves from pile 0
            // to pile 9.
            int step = (dir == 0) ? pileCount - 1 : 1;
            do {
                cursorPile = (cursorPile + step) % pileCount;
            } while (tableau2[cursorPile].count == -1);

            Pile pile = tableau2[cursorPile];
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
                    // Steps down past face-down cards to the first open one. This relies on the
                    // pile having at least one open card at or below cursorCard.
                    while (!pile.cards[cursorCard + pile.startIndex].isInFoundation()) {
                        cursorCard++;
                    }
                    // The last card of a pile gets the cursor 10 px below its top, while a card
                    // partly covered by the next one gets only 5 px, because only its top strip
                    // shows.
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

    private void setupGame() {
        tableauY = 10;
        int cards = 32;
        deckSize = cards;
        cardStart = cards;
        movingCards = new Card[52];
        animCards = new Card[32];

        allCards = new Card[deckSize];
        foundations = new Pile[1];
        activePile = 0;

        foundations[0] = new Pile(32, 8);

        tableauPiles = new Pile[4][4];
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                tableauPiles[i][j] = new Pile(2, i + 2);
            }
        }

        deckOrder = new int[deckSize];
        int idx = 0;
        for (int i = 0; i < 52; i++) {
            // Keeps each suit's ace and ranks 7 to king (i % 13 of 0 or 6..12), 8 cards per suit,
            // so the 52-card loop yields exactly the 32 entries that deckOrder holds. Values are
            // 1-based, e.g. i = 0 gives 1 and i = 12 gives 13.
            if (i % 13 <= 0 || i % 13 > 5) {
                deckOrder[idx++] = i + 1;
            }
        }
        shuffleDeck();

        for (int i = 0; i < deckSize; i++) {
            // The first half of the shuffled deck (16 cards) is created with state 2 and the
            // second half with state 0. Each tableau pile then takes one card from each half.
            if (i < deckSize / 2) {
                allCards[i] = new Card(deckOrder[i], 2);
            } else {
                allCards[i] = new Card(deckOrder[i], 0);
            }
        }

        deckOrder = null;

        int spread = 0;
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                Card a = allCards[spread];
                // Pairs card spread with card spread + 16, so the 16 piles of the 4x4 grid each
                // get exactly two cards and all 32 are used.
                Card b = allCards[spread + deckSize / 2];
                Pile pile = tableauPiles[i][j];

                // Every card starts at the waste column's x position so the deal animation slides
                // it out from there.
                a.x = b.x = foundations[0].kind * columnWidth;
                a.y = b.y = tableauY;
                a.fanned = b.fanned = true;
                a.stackIndex = b.stackIndex = i;
                a.faceUp = b.faceUp = false;
                pile.push(a);
                pile.push(b);

                spread++;
            }
        }
        allCards2 = null;

        cardMargin = 4;

        cursorPile = 0;
        cursorCard = 0;

        cursorRow = cursorX = tableauPiles[cursorPile][cursorCard].kind * columnWidth + 7;
        cursorCol = cursorY = tableauY + cursorCard * (borderInset + 2 * cardMargin) + 10;
    }

    public final void startDealAnimation() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tableauPiles[0].length; j++) {
                for (int k = 0; k < tableauPiles.length; k++) {
                    Pile pile = tableauPiles[k][j];
                    Card card = pile.cards[i];

                    if (pile.count != -1 && !card.faceUp) {
                        // positions are kept in 24.8 fixed point while animating
                        card.offsetX = card.x << 8;
                        card.offsetY = card.y << 8;
                        card.targetX = pile.kind * columnWidth;

                        if (i == 0) {
                            // The bottom card sits cardMargin lower than the top card, so both
                            // cards of the pile stay visible as a small offset stack.
                            card.targetY = tableauY + j * (borderInset + 2 * cardMargin) + cardMargin;
                        } else {
                            card.targetY = tableauY + j * (borderInset + 2 * cardMargin);
                        }

                        card.startY = 2;
                        // The pixel difference is shifted into fixed point before dividing, so the
                        // fraction survives. For example, a move of 30 px gives 7680 / 2 = 3840
                        // per step, which is 15 px.
                        card.prevX = (card.targetX - card.x << 8) / card.startY;
                        card.prevY = (card.targetY - card.y << 8) / card.startY;
                        card.hidden = true;
                        animCards[animCount++] = card;
                    }
                    // Cleared only when the last cell of the second pass is reached, i.e. once
                    // every card has been queued. The j bound reuses tableauPiles.length, which
                    // holds because the grid is square (4x4).
                    if (i == 1 && k == tableauPiles.length - 1 && j == tableauPiles.length - 1) {
                        animating = false;
                    }
                }
            }
        }
    }

    public final void paintTableau2(Graphics g) {
        for (int i = 0; i < tableauPiles.length; i++) {
            for (int j = 0; j < tableauPiles[i].length; j++) {
                Pile pile = tableauPiles[i][j];

                if (movingCount != 0 || animCount != 0) {
                    // During an animation, a pile whose bottom card is placed is shown as a filled
                    // slot. The exception is a single card that is itself the one being dragged.
                    if (pile.count != 0 && pile.cards[0].faceUp && (pile.count != 1 || !pile.cards[0].dragging || movingCards[0] != pile.cards[0])) {
                        // While the last queued animated card is this pile's only card, the top of
                        // the waste pile is drawn on top of the slot as well.
                        if (pile.count == 1 && animCount > 0 && !animCards[0].dragging && animCards[animCount - 1] == pile.top()) {
                            drawStockSlot(g, pile.kind * columnWidth, tableauY + j * (borderInset + 2 * cardMargin) + cardMargin);
                            drawCard(g, foundations[0].top(), true, false);
                        } else {
                            drawStockSlot(g, pile.kind * columnWidth, tableauY + j * (borderInset + 2 * cardMargin) + cardMargin);
                        }
                    } else {
                        drawBackSlot(g, pile.kind * columnWidth, tableauY + j * (borderInset + 2 * cardMargin) + cardMargin);
                    }
                }

                // An empty pile whose column matches the waste top's x shows that waste card in
                // its place.
                if (pile.count == 0 && foundations[0].count > 0 && foundations[0].top().x == pile.kind * columnWidth) {
                    drawCard(g, foundations[0].top(), true, false);
                } else if (pile.count == 0 || !pile.cards[0].faceUp) {
                    drawBackSlot(g, pile.kind * columnWidth, tableauY + j * (borderInset + 2 * cardMargin) + cardMargin);
                } else {
                    pile.draw(g);
                }
            }
        }
    }

    public final void paintWaste(Graphics g) {
        Pile pile = foundations[0];

        if (canRestart) {
            drawStockSlot(g, pile.kind * columnWidth, tableauY);
            return;
        }

        if (pile.count > 0 && pile.top().hidden) {
            if (pile.count >= 2 && !pile.cards[0].hidden) {
                // While a moving card is still in flight, the card beneath it is shown. That is
                // the third from the top when the second from the top is also moving. The
                // third-from-top index assumes count is at least 3 in that case.
                if (pile.cards[pile.count - 2].hidden) {
                    drawCard(g, pile.cards[pile.count - 3], true, false);
                } else {
                    drawCard(g, pile.cards[pile.count - 2], true, false);
                }
            } else {
                drawFannedCards(g, pile.kind * columnWidth, tableauY);
            }
        } else if (pile.count > 0) {
            pile.top().draw(g, true);
        } else {
            drawFannedCards(g, pile.kind * columnWidth, tableauY);
        }
    }

    public final void paintPointer(Graphics g) {
        Pile pile = tableauPiles[cursorPile][cursorCard];

        if (pile.count > 0 && pile.top().selected) {
            drawMessageBox(g, images[8], getStockBounds(true), cursorRow, cursorCol);
        } else {
            drawMessageBox(g, images[8], getStockBounds(false), cursorRow, cursorCol);
        }
    }

    public static boolean isSameRank(Card a, Card b) {
        return a.rank == b.rank;
    }

    public final void handleKey3(int keyCode) {
        switch (keyCode) {
            case 1:
                cycleRow(0);
                break;

            case 2:
                cycleColumn(0);
                break;

            case 5:
                cycleColumn(1);
                break;

            case 6:
                cycleRow(1);
                break;
        }
        startMove(cursorX, cursorY);
    }

    private void cycleColumn(int dir) {
        int step = (dir == 0) ? 3 : 1;
        // Adding 3 modulo 4 is the same as stepping back one column, so dir 0 goes left and 1 goes
        // right, with wrap-around.
        cursorPile = (cursorPile + step) % 4;
        cursorX = tableauPiles[cursorPile][cursorCard].kind * columnWidth + 7;
    }

    private void cycleRow(int dir) {
        int step = (dir == 0) ? 3 : 1;

        cursorCard = (cursorCard + step) % 4;
        cursorY = tableauY + cursorCard * (borderInset + 2 * cardMargin) + 10;

        // A pile with fewer than two cards has its only card lower by cardMargin, so the cursor
        // follows it down.
        if (tableauPiles[cursorPile][cursorCard].count < 2) {
            cursorY += cardMargin;
        }
    }

    public final void moveToFoundation(Card card, int srcColumn) {
        // -1 means the card comes from the pile under the cursor. Otherwise it comes from the held
        // card's column at row srcColumn.
        if (srcColumn == -1) {
            tableauPiles[cursorPile][cursorCard].pop();
        } else {
            tableauPiles[heldCard.stackIndex][srcColumn].pop();
        }

        foundations[0].push(card);
        card.offsetX = card.x << 8;
        card.offsetY = card.y << 8;
        card.targetX = foundations[0].kind * columnWidth;
        card.targetY = tableauY;
        animSteps = 6;
        // 6 steps in fixed point. For example, a 60 px move gives 15360 / 6 = 2560 per step, which
        // is 10 px.
        card.prevX = (card.targetX - card.x << 8) / animSteps;
        card.prevY = (card.targetY - card.y << 8) / animSteps;
        card.startY = animSteps;
        card.stackIndex = foundations[0].kind;
        card.place = 1;
        card.fanned = false;
        card.selected = false;
        card.hidden = true;
        animCards[animCount++] = card;
        movesMade++;
    }

    private void dealTableau() {
        int spread = 0;

        for (int i = 0; i < tableau.length; i++) {
            for (int j = 0; j < tableau[i].length; j++) {
                // Leaves holes in the 4-row by 10-column grid. Column 9 is filled only in row 0.
                // Columns 2, 5 and 8 are filled only in rows 0 and 1. Columns 1, 4 and 7 are
                // filled only in rows 0 to 2. The other cells take consecutive cards from
                // allCards.
                if (i > 0 && j == 9 || i > 1 && (j == 2 || j == 5 || j == 8) || i > 2 && (j == 1 || j == 4 || j == 7)) {
                    tableau[i][j] = null;
                } else {
                    Card card = allCards[spread];

                    if (i == 0) {
                        card.place = 1;
                    } else {
                        card.place = 2;
                    }

                    // dealCount - 1 << 1 is (dealCount - 1) * 2, because subtraction binds tighter
                    // than the shift. This stacks the dealt cards 2 px apart at the stock.
                    card.x = foundations[0].kind * columnWidth + (dealCount - 1 << 1);
                    card.y = stockY;
                    card.stackIndex = j;
                    card.fanned = true;
                    card.faceUp = false;
                    tableau[i][j] = allCards[spread++];
                }
            }
        }
    }

    private void dealWaste() {
        for (int i = cardStart; i < cardStart + dealCount; i++) {
            Card card = allCards[i];
            card.fanned = false;
            card.faceUp = false;
            // Fans the remaining cards 2 px apart, starting from cardStart. After this allCards is
            // dropped, so this must run after dealTableau.
            card.x = foundations[0].kind * columnWidth + (i - cardStart << 1);
            card.y = stockY;
            card.stackIndex = foundations[0].kind;
            foundations[0].push(card);
        }

        allCards = null;
    }

    public final void prepareTableauAnimation() {
        for (int i = tableau.length - 1; i >= 0; i--) {
            for (int j = tableau[i].length - 1; j >= 0; j--) {
                Card card = tableau[i][j];
                if (card != null && !card.faceUp) {
                    card.offsetX = card.x << 8;
                    card.offsetY = card.y << 8;
                    // Each deeper row is shifted half a face cell right and half a border inset
                    // up. Row 3 ends up at tableauY and row 0 is the lowest.
                    card.targetX = j * columnWidth + i * faceCellW / 2;
                    card.targetY = tableauY + (3 - i) * borderInset / 2;
                    card.startY = 2;
                    card.prevX = (card.targetX - card.x << 8) / card.startY;
                    card.prevY = (card.targetY - card.y << 8) / card.startY;
                    card.hidden = true;
                    animCards[animCount++] = card;
                }
                if (i == 0 && j == 0) {
                    animating = false;
                }
            }
        }
    }

    public final void paintTableauCards(Graphics g) {
        for (int i = tableau.length - 1; i >= 0; i--) {
            for (int j = tableau[i].length - 1; j >= 0; j--) {
                Card card = tableau[i][j];

                if (card != null) {
                    if (card.place != -1 && !card.isInFoundation() || card.dragging && movingCards[0] != card) {
                        drawStockSlot(g, card.x, card.y);
                    } else if (card.isInFoundation()) {
                        card.draw(g, true);
                    }
                }
            }
        }
    }

    public final void paintDeck(Graphics g) {
        if (dealCount != 0) {
            for (int i = 0; i < dealCount; i++) {
                drawCardStack(g, dealCount, foundations[0].cards[i].x, stockY, false);
            }
        } else {
            drawBackSlot(g, foundations[0].kind * columnWidth, stockY);
        }
    }

    public static boolean isAdjacentRank(Card a, Card b) {
        // Ranks wrap around: b.rank % 13 + 1 is one rank above (king 13 becomes 1), and (b.rank
        // + 11) % 13 + 1 is one rank below (1 becomes 13).
        return a.rank == b.rank % 13 + 1 || a.rank == (b.rank + 11) % 13 + 1;
    }

    public final void navigate(int keyCode) {
        if (keyCode == 2) {
            if (cursorActive) {
                int col = cursorPile;
                boolean found = false;
                // Searches left column by column and looks at up to count rows per column. The
                // depth grows by one each column up to 4. If no open card exists anywhere, the
                // loop never ends.
                int count = cursorCard + 1;

                while (!found) {
                    col = (col + pileCount - 1) % pileCount;
                    int offset = 0;

                    for (int i = 0; i < count; i++) {
                        if (tableau[offset][col] == null || !tableau[offset][col].isInFoundation()) {
                            offset++;
                        } else {
                            cursorPile = col;
                            cursorCard = offset;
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
        } else if (keyCode == 5) {
            if (cursorActive) {
                int col = cursorPile;
                boolean found = false;
                int count = 1;

                while (!found) {
                    col = (col + 1) % pileCount;
                    // Going right, each deeper row also shifts one column back to the left. This
                    // follows the diagonal staircase that the grid's holes leave.
                    int wrap = col;
                    int offset = 0;

                    for (int i = 0; i < count; i++) {
                        if (tableau[offset][wrap] == null || !tableau[offset][wrap].isInFoundation()) {
                            wrap = (wrap + pileCount - 1) % pileCount;
                            offset++;
                        } else {
                            cursorPile = wrap;
                            cursorCard = offset;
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
        } else if (keyCode == 1 || keyCode == 6) {
            if (cursorActive && foundations[0].count != 0) {
                // Remembers the tableau column so the cursor can return to it after visiting the
                // waste pile.
                dropY = cursorPile;
                cursorPile = foundations[0].kind;
                cursorX = foundations[0].top().x + 7;
                cursorY = stockY + 10;
                cursorActive = false;
            } else if (!cursorActive && drawPosition < 3) {
                cursorPile = dropY;
                cursorX = tableau[cursorCard][cursorPile].x + 7;
                cursorY = tableau[cursorCard][cursorPile].y + 10;
                cursorActive = true;
            }
        }
        startMove(cursorX, cursorY);
    }

    public final void placeOnPile(Card card) {
        foundations[activePile].push(card);

        if (!card.fanned) {
            // A card from the waste is taken out of it and dealCount shrinks. A card from the
            // tableau just clears its grid cell at the cursor, so the cursor must still point at
            // it.
            foundations[0].remove(card);
            dealCount--;
        } else {
            tableau[cursorCard][cursorPile] = null;
        }

        card.offsetX = card.x << 8;
        card.offsetY = card.y << 8;
        card.targetX = foundations[activePile].kind * columnWidth;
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

        card.prevX = (card.targetX - card.x << 8) / animSteps;
        card.prevY = (card.targetY - card.y << 8) / animSteps;
        card.startY = animSteps;
        card.stackIndex = foundations[activePile].kind;
        card.selected = false;
        card.fanned = false;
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

        // A fresh stream is opened on every start. The track argument is not used, so the same
        // MIDI always plays.
        inStream = getClass().getResourceAsStream("/midi/solitaire.mid");

        try {
            music = Manager.createPlayer(inStream, "audio/midi");
            music.addPlayerListener(new PlayerStateListener(this));
            music.realize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // This runs even if creation failed above. In that case music may be null, and the
            // resulting exception is caught and printed.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopMusic() {
        try {
            if (music != null) {
                // stop comes before deallocate, and music is set to null, so the next startMusic
                // builds a new player.
                music.stop();
                try {
                    music.deallocate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                music = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void pauseGame() {
        if (isThinking) {
            gameOver = true;
            moved = true;
            countC = 0;
            setState(18);
        }
    }

    public final void ensureMusicPlaying() {
        // Music is started on every screen except 0 to 4 and 12.
        if (screen != 12 && screen != 0 && screen != 1 && screen != 2 && screen != 3 && screen != 4) {
            startMusic(0);
        }
    }

    public static final void drawMessageBox(Graphics g, Image img, int[] coords, int x, int y) {
        // The clip is the region size (entries 2 and 3). The image is shifted by the region's
        // origin (entries 0 and 1), so only that sub-image of the sheet shows at (x, y).
        g.setClip(x, y, coords[2], coords[3]);
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(img, x - coords[0], y - coords[1], 20);
    }

    protected final int measureTextBox(int[] slots) {
        int maxWidth = 0;
        for (int i = 0; i < slots.length; i++) {
            maxWidth = Math.max(maxWidth, TextMetrics.textWidth(game.font.texts[slots[i]]));
        }

        // The width is at least the screen width minus the side spacing, and the widest text plus
        // padding on both sides if that is larger.
        maxWidth = Math.max(getWidth() - 2 * itemSpacing, maxWidth + 2 * textGap);
        int midCount = 0;
        if (cardRects[2][2] != 0) {
            // Rounds up to a whole number of middle tiles. For example, a width of 100 with 16 px
            // tiles gives 7 tiles. A tile width of 0 leaves the count at 0, which avoids dividing
            // by zero.
            midCount = maxWidth / cardRects[2][2] + ((maxWidth % cardRects[2][2] != 0) ? 1 : 0);
        }

        return midCount * cardRects[2][2] + cardRects[4][2] + cardRects[5][2];
    }

    protected final void drawNinePatch(Graphics g, Image img, int x, int y, int width, int activeSlot, int count) {
        int height = cardRects[2][3] + cardRects[3][3] + count * cardRects[14][3];
        // Whole middle tiles that fit between the two corner pieces. Any remainder is left
        // undrawn.
        int midCount = (width - cardRects[4][2] - cardRects[5][2]) / cardRects[2][2];
        drawMessageBox(g, img, cardRects[4], x, y);
        drawMessageBox(g, img, cardRects[5], x + width - cardRects[5][2], y);
        drawMessageBox(g, img, cardRects[6], x, y + height - cardRects[6][3]);
        drawMessageBox(g, img, cardRects[7], x + width - cardRects[7][2], y + height - cardRects[7][3]);

        for (int i = 0; i < midCount; i++) {
            drawMessageBox(g, img, cardRects[2], x + cardRects[4][2] + i * cardRects[2][2], y);
            drawMessageBox(g, img, cardRects[3], x + cardRects[6][2] + i * cardRects[3][2], y + height - cardRects[3][3]);
        }

        for (int i = 0; i < count; i++) {
            drawMessageBox(g, img, cardRects[0], x, y + cardRects[4][3] + i * cardRects[0][3]);
            drawMessageBox(g, img, cardRects[1], x + width - cardRects[1][2], y + cardRects[5][3] + i * cardRects[1][3]);
        }

        for (int i = 0; i < count; i++) {
            for (int j = 0; j < midCount; j++) {
                // Only the row at activeSlot uses the highlight tile (region 17). Rows use the
                // height of region 14.
                if (i == activeSlot) {
                    drawMessageBox(g, img, cardRects[17], x + cardRects[0][2] + j * cardRects[14][2], y + cardRects[2][3] + i * cardRects[14][3]);
                } else {
                    drawMessageBox(g, img, cardRects[14], x + cardRects[0][2] + j * cardRects[14][2], y + cardRects[2][3] + i * cardRects[14][3]);
                }
            }
        }
    }

}
