package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

/**
 * Base canvas for several solitaire variants. stackCount picks the variant in setupLayout. The
 * shared fields are reused by every variant, so each case must set all the ones it reads.
 */
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    protected static String recordStoreName = "RS_SOL_8x1";
    RecordStore recordStore;
    protected int stackCount = 8;
    protected int scrollOffset = 0;
    protected int skipLabel;
    protected int textNextLabel;
    protected int rightSoftkey = -1;
    public int pileCount = 10;
    protected boolean paused = false;
    protected int dragX = 0;
    protected int currentPage = 0;
    protected int dragStart = 0;
    protected int countC = 0;
    protected int stockCount = 2;
    protected int dragOffset = 0;
    protected int[] rankCodes = new int[]{13, 14, 15, 16, 17, 18};
    protected int commandId = 19;
    protected int helpCode = 69;
    protected int aceFrame = 22;
    protected int[] cardAnimFrames = new int[]{20, 21, 22};
    public int borderInset;
    int areaWidth;
    int areaHeight;
    private int[] deckOrder;
    protected long lastClickTime;
    private boolean doubleClick;
    protected int hoverIndex;
    protected int dragThreshold;
    protected int dragMultiplier;
    protected int fanOffset;
    protected int hintPile;
    protected int drawPosition;
    protected Card[][] tableau;
    private Card[] allCards;
    private Card[] allCards2;
    protected Pile[] foundations;
    protected Card heldCard;
    protected Pile[] tableau2;
    protected Card[] cellCards;
    protected int[] pileOrder;
    protected int dealCount;
    protected int drawCount;
    protected int deckSize;
    private int cardStart;
    protected int maxRank;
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
    protected int canvasHeight;
    protected int columnGap;
    public int auxIndexOffset;
    public Card[] movingCards;
    public Card[] animCards;
    public int movingCount;
    public int maxDistance;
    public int cursorRow;
    public int cursorCol;
    public int movesMade;

    /**
     * Builds piles, deck and cursor for the variant chosen by stackCount. Cases 6 and 7 hand off
     * to initGame and setupGame, and any other value sets only the common fields. Column width is
     * areaWidth split evenly across pileCount, so with 176 px and 10 piles each column is 17 px.
     */
    public final void setupLayout() {
        this.tableau2 = new Pile[this.pileCount];
        // Upper bound for a card flight's Manhattan distance, used by startCardMove to pick the
        // step count.
        this.maxDistance = this.areaWidth + this.areaHeight;
        this.columnWidth = this.areaWidth / this.pileCount;
        this.lastClickTime = System.currentTimeMillis();
        this.doubleClick = false;
        this.cursorActive = true;
        this.animating = true;
        // Deal a new game for the selected variant
        switch (this.stackCount) {
            case 0: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.borderInset;
                this.movingCards = new Card[52];
                this.animCards = new Card[52];
                this.columnGap = (this.canvasHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.cardStart = 28;
                this.dealCount = 24;
                this.drawCount = 3;
                this.cellCards = new Card[3];
                this.cellCards[0] = this.cellCards[1] = this.cellCards[2] = null;
                this.auxIndexOffset = 2;
                this.pileOrder = new int[6];
                this.pileOrder[0] = this.auxIndexOffset;
                this.pileOrder[1] = this.auxIndexOffset + 1;

                for (int slot = 2; slot < 6; ++slot) {
                    this.pileOrder[slot] = slot + this.auxIndexOffset + 1;
                }

                this.allCards = new Card[this.deckSize];
                this.allCards2 = new Card[this.cardStart];
                this.activePile = 2;
                this.foundations = new Pile[6];
                this.foundations[0] = new Pile(this.dealCount, this.auxIndexOffset);
                this.foundations[1] = new Pile(this.dealCount, this.auxIndexOffset + 1);

                for (int slot = this.activePile; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + this.auxIndexOffset + 1);
                }

                // Only columns auxIndexOffset..auxIndexOffset+6 (2..8) stay in play, giving seven
                // columns. The rest are marked with count -1 and skipped by every later loop.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    this.tableau2[col] = new Pile();
                    if (col < this.auxIndexOffset || col > this.auxIndexOffset + 6) {
                        this.tableau2[col].count = -1;
                    }
                }

                this.deckOrder = new int[52];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();
                // Only the last card dealt to each column starts face up
                int nextFaceUp = 0;
                int gap = 2;

                for (int k = 0; k < this.cardStart; ++k) {
                    if (k == nextFaceUp) {
                        this.allCards[k] = new Card(this.deckOrder[k], 0);
                        nextFaceUp += gap++;
                    } else {
                        this.allCards[k] = new Card(this.deckOrder[k], 2);
                    }
                }

                // The remaining dealCount cards (24, so 28 + 24 = 52) are created face up and are
                // not dealt to the tableau here.
                for (int k = this.cardStart; k < this.cardStart + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                this.copyDeck();

                // The -1 marker is read before the pile is replaced, so inactive columns keep
                // count -1.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    if (this.tableau2[col].count != -1) {
                        this.tableau2[col] = new Pile(20, col);
                    }
                }

                int dealt = 0;
                // Each active column gets one card more than the previous one, from 1 to 7.
                int columnSize = 1;

                for (int col = 0; col < this.tableau2.length; ++col) {
                    Pile pile;
                    if ((pile = this.tableau2[col]).count != -1) {
                        for (int row = 0; row < columnSize; ++row) {
                            Card card;
                            (card = this.allCards2[dealt++]).x = this.foundations[0].kind * this.columnWidth;
                            card.y = this.stockY;
                            card.fanned = true;
                            card.faceUp = false;
                            card.stackIndex = col;
                            pile.push(card);
                        }

                        // The range covers the whole column as dealt.
                        pile.startIndex = 0;
                        pile.endIndex = pile.count - 1;
                        ++columnSize;
                    }
                }

                this.allCards2 = null;
                this.dealCards();
                this.cursorPile = this.auxIndexOffset + 3;
                // The cursor sits 7 px inside the column and 10 px per card below tableauY, just
                // under the last card. Both the x and y values are also stored as the starting row
                // and column.
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10;
                this.cursorCard = this.tableau2[this.cursorPile].count - 1;
                break;
            }
            case 1: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.borderInset;
                this.movingCards = new Card[52];
                this.animCards = new Card[104];
                this.columnGap = (this.canvasHeight - this.tableauY) / 10;
                this.fanOffset = 0;
                this.deckSize = 104;
                this.cardStart = 54;
                this.dealCount = 50;
                this.allCards = new Card[this.deckSize];
                this.foundations = new Pile[9];
                this.foundations[0] = new Pile(this.dealCount, 2);
                this.foundations[0].kind = 0;
                this.activePile = 1;

                for (int slot = this.activePile; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + 1);
                }

                for (int col = 0; col < this.tableau2.length; ++col) {
                    this.tableau2[col] = new Pile();
                }

                // Two full decks
                this.deckOrder = new int[104];

                for (int k = 0; k < this.deckOrder.length / 2; ++k) {
                    this.deckOrder[k] = k + 1;
                    this.deckOrder[this.deckOrder.length / 2 + k] = k + 1;
                }

                this.shuffleDeck();

                // Of the 54 tableau cards, the first 44 are face down (state 2) and the last 10
                // face up.
                for (int k = 0; k < this.cardStart - 10; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 2);
                }

                for (int k = this.cardStart - 10; k < this.cardStart; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                for (int k = this.cardStart; k < this.cardStart + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;

                for (int col = 0; col < this.tableau2.length; ++col) {
                    if (this.tableau2[col].count != -1) {
                        this.tableau2[col] = new Pile(104, col);
                    }
                }

                int dealt = 0;

                // Cards are dealt row by row, and row 5 only reaches columns 0..3. With 10 columns
                // that is 5 × 10 + 4 = 54 cards, matching cardStart. Cards 44..53 are the last
                // card of each column: row 4 for columns 4..9 and row 5 for columns 0..3. So the
                // face-up split above relies on pileCount being 10.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < this.tableau2.length; ++col) {
                        if (col <= 3 || row != 5) {
                            Card card;
                            (card = this.allCards[dealt++]).x = this.foundations[0].kind * this.columnWidth;
                            card.y = this.stockY;
                            card.fanned = true;
                            card.stackIndex = col;
                            card.faceUp = false;
                            this.tableau2[col].push(card);
                        }
                    }
                }

                for (int col = 0; col < this.pileCount; ++col) {
                    Pile pile;
                    (pile = this.tableau2[col]).selectedCard = pile.top();
                    pile.startIndex = 0;
                    pile.endIndex = pile.count - 1;
                }

                this.allCards2 = null;
                this.dealCards();
                this.cursorPile = 5;
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10;
                this.cursorCard = this.tableau2[this.cursorPile].count - 1;
                this.hintPile = -1;
                break;
            }
            case 2: {
                // Here stockY is derived from tableauY: 2 × (25 + borderInset). This is the
                // reverse of the other cases.
                this.tableauY = 25;
                this.stockY = 2 * (this.tableauY + this.borderInset);
                this.movingCards = new Card[52];
                this.animCards = new Card[52];
                this.columnGap = (this.canvasHeight - this.tableauY) / 10;
                this.drawPosition = 0;
                this.deckSize = 52;
                this.cardStart = 28;
                this.dealCount = 23;
                this.drawCount = 1;
                this.allCards = new Card[this.deckSize];
                this.pileOrder = new int[2];
                this.pileOrder[0] = 2;
                this.pileOrder[1] = 7;
                this.foundations = new Pile[2];
                this.foundations[0] = new Pile(this.dealCount, this.pileOrder[0]);
                this.activePile = 1;
                this.foundations[1] = new Pile(52, this.pileOrder[1]);
                this.tableau = new Card[4][10];
                this.createDeck();
                this.dealTableau();
                this.dealWaste();
                this.cursorPile = 5;
                this.cursorCard = 0;
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + 3 * this.borderInset / 2 + 10;
                // The first stock card is moved at once, with no suit offset, into foundations[1].
                this.startCardMove(this.foundations[0].top(), false);
                break;
            }
            case 3: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.borderInset;
                this.movingCards = new Card[52];
                this.animCards = new Card[52];
                this.columnGap = (this.canvasHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.cardStart = 52;
                this.dragThreshold = 0;
                this.dragMultiplier = 0;
                // Foundation building starts at rank 1.
                this.maxRank = 1;
                this.allCards = new Card[this.deckSize];
                this.auxIndexOffset = 1;
                this.pileOrder = new int[8];

                for (int slot = 0; slot < this.pileOrder.length; ++slot) {
                    this.pileOrder[slot] = slot + this.auxIndexOffset;
                }

                this.activePile = 4;
                this.foundations = new Pile[8];

                // The first four foundations hold one card each; the last four hold up to 13.
                for (int slot = 0; slot < this.activePile; ++slot) {
                    this.foundations[slot] = new Pile(1, this.pileOrder[slot]);
                }

                for (int slot = this.activePile; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, this.pileOrder[slot]);
                }

                // Columns 0 and 9 are disabled, leaving eight columns (1..8) when pileCount is 10.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    this.tableau2[col] = new Pile();
                    if (col == this.auxIndexOffset - 1 || col == this.auxIndexOffset + 8) {
                        this.tableau2[col].count = -1;
                    }
                }

                this.createDeck();

                for (int col = 0; col < this.tableau2.length; ++col) {
                    if (this.tableau2[col].count != -1) {
                        this.tableau2[col] = new Pile(20, col);
                    }
                }

                int dealt = 0;

                // Columns 1..4 get 7 cards and columns 5..8 get 6. That makes 4 × 7 + 4 × 6 = 52,
                // so the whole deck is dealt and there is no stock.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    if (this.tableau2[col].count != -1) {
                        for (int row = 0; row < 7; ++row) {
                            if (col < this.auxIndexOffset + 4 || row != 6) {
                                Card card;
                                (card = this.allCards[dealt]).fanned = true;
                                card.stackIndex = col;
                                card.faceUp = false;
                                this.tableau2[col].push(card);
                                ++dealt;
                            }
                        }
                    }

                    this.updateRunStart(col);
                }

                for (int col = 0; col < this.pileCount; ++col) {
                    this.tableau2[col].startIndex = 0;
                    this.tableau2[col].endIndex = this.tableau2[col].count - 1;
                }

                this.allCards2 = null;
                this.cursorPile = this.auxIndexOffset + 3;
                this.cursorCard = this.tableau2[this.cursorPile].count - 1;
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10;
                break;
            }
            case 4: {
                this.stockY = 15;
                this.tableauY = 2 * this.stockY + this.borderInset;
                this.movingCards = new Card[52];
                this.animCards = new Card[52];
                this.deckSize = 52;
                this.cardStart = 35;
                this.dealCount = 17;
                this.drawCount = 1;
                this.pileOrder = new int[2];
                this.pileOrder[0] = 3;
                this.pileOrder[1] = 5;
                this.allCards = new Card[this.deckSize];
                this.allCards2 = new Card[this.cardStart];
                this.foundations = new Pile[2];
                this.foundations[0] = new Pile(this.dealCount, 3);
                this.activePile = 1;
                this.foundations[1] = new Pile(52, 5);

                // Columns 1..7 are active, seven columns in all.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    this.tableau2[col] = new Pile();
                    if (col <= 0 || col > 7) {
                        this.tableau2[col].count = -1;
                    }
                }

                this.deckOrder = new int[52];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();

                for (int k = 0; k < this.cardStart + this.dealCount; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                this.copyDeck();

                for (int col = 0; col < this.tableau2.length; ++col) {
                    if (this.tableau2[col].count != -1) {
                        this.tableau2[col] = new Pile(5, col + 2);
                    }
                }

                int dealt = 0;

                // Five rows across seven columns is 35 cards, equal to cardStart. The other 17 are
                // dealCount.
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < this.tableau2.length; ++col) {
                        if (this.tableau2[col].count != -1) {
                            Card card;
                            (card = this.allCards2[dealt++]).x = this.foundations[0].kind * this.columnWidth;
                            card.y = this.stockY;
                            card.stackIndex = col;
                            card.fanned = true;
                            card.faceUp = false;
                            this.tableau2[col].push(card);
                        }
                    }
                }

                this.dealCards();
                this.allCards2 = null;
                this.cursorPile = 4;
                this.cursorCard = this.tableau2[this.cursorPile].count - 1;
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10;
                this.startCardMove(this.foundations[0].top(), false);
                break;
            }
            case 5: {
                this.stockY = 10;
                this.tableauY = 2 * this.stockY + this.borderInset;
                this.movingCards = new Card[52];
                this.animCards = new Card[52];
                this.columnGap = (this.canvasHeight - this.tableauY) / 10;
                this.deckSize = 52;
                this.cardStart = 17;
                this.dealCount = 35;
                this.drawCount = 3;
                this.cellCards = new Card[3];
                this.cellCards[0] = this.cellCards[1] = this.cellCards[2] = null;
                this.auxIndexOffset = 2;
                this.pileOrder = new int[6];
                this.pileOrder[0] = this.auxIndexOffset;
                this.pileOrder[1] = this.auxIndexOffset + 1;

                for (int slot = 2; slot < 6; ++slot) {
                    this.pileOrder[slot] = slot + this.auxIndexOffset + 1;
                }

                this.allCards = new Card[this.deckSize];
                this.allCards2 = new Card[this.cardStart];
                this.foundations = new Pile[6];
                this.foundations[0] = new Pile(this.dealCount, this.auxIndexOffset);
                this.foundations[1] = new Pile(this.dealCount, this.auxIndexOffset + 1);
                this.activePile = 2;

                for (int slot = this.activePile; slot < this.foundations.length; ++slot) {
                    this.foundations[slot] = new Pile(13, slot + this.auxIndexOffset + 1);
                }

                // Column 2 and columns 5..8 stay active, five columns in all.
                for (int col = 0; col < this.tableau2.length; ++col) {
                    this.tableau2[col] = new Pile();
                    if (col != this.auxIndexOffset && (col < this.auxIndexOffset + 3 || col > this.auxIndexOffset + 6)) {
                        this.tableau2[col].count = -1;
                    }
                }

                this.deckOrder = new int[52];

                for (int k = 0; k < this.deckOrder.length; ++k) {
                    this.deckOrder[k] = k + 1;
                }

                this.shuffleDeck();
                // Random rank between 1 and 13
                this.hoverIndex = Math.abs((new Random()).nextInt() % 13) + 1;

                // Of the first 17 cards, the first 12 are face down and the last 5 face up.
                for (int k = 0; k < this.cardStart; ++k) {
                    if (k < this.cardStart - 5) {
                        this.allCards[k] = new Card(this.deckOrder[k], 2);
                    } else {
                        this.allCards[k] = new Card(this.deckOrder[k], 0);
                    }
                }

                for (int k = this.cardStart; k < this.deckSize; ++k) {
                    this.allCards[k] = new Card(this.deckOrder[k], 0);
                }

                this.deckOrder = null;
                this.copyDeck();
                this.redealCards();
                this.dealCards();
                this.cursorPile = this.auxIndexOffset + 4;
                this.cursorCard = this.tableau2[this.cursorPile].count - 1;
                this.cursorRow = this.cursorX = this.cursorPile * this.columnWidth + 7;
                this.cursorCol = this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10;
                break;
            }
            case 6:
                this.initGame();
                break;
            case 7:
                this.setupGame();
                break;
            default:
                break;
        }

    }

    /**
     * Sends a card to foundations[activePile + offset], where offset is the card's suit if
     * offsetByCard is set and 0 otherwise. It then starts its flight animation. The card must not
     * already be moving.
     */
    public final void startCardMove(Card card, boolean offsetByCard) {
        int offset = !offsetByCard ? 0 : card.suit;
        Pile destPile;
        (destPile = this.foundations[this.activePile + offset]).push(card);
        // A card that is not in the tableau but sits in either of the first two foundations'
        // columns comes from the stock or waste. foundations[1] is not removed from when it is
        // also the destination, since the card was just added there.
        if (!card.fanned && (card.stackIndex == this.foundations[0].kind || card.stackIndex == this.foundations[1].kind)) {
            this.foundations[0].remove(card);
            if (this.activePile + offset != 1) {
                this.foundations[1].remove(card);
            }

            // One fewer card is left to deal.
            --this.dealCount;
        } else {
            this.tableau2[card.stackIndex].remove(card);
        }

        // Positions and steps are kept in 8-bit fixed point
        card.offsetX = card.x << 8;
        card.offsetY = card.y << 8;
        card.targetX = destPile.kind * this.columnWidth;
        card.targetY = this.stockY;
        // Longer flights get more animation steps
        this.moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        // Example: 176 × 208 px gives maxDistance 384. Distances over 288 take 12 steps, over 192
        // take 10, over 96 take 8, and the rest take 6.
        if (this.moveDistance > 3 * this.maxDistance / 4) {
            this.animSteps = 12;
        } else if (this.moveDistance > this.maxDistance / 2) {
            this.animSteps = 10;
        } else if (this.moveDistance > this.maxDistance / 4) {
            this.animSteps = 8;
        } else {
            this.animSteps = 6;
        }

        // The shift binds looser than the minus, so this is (target − x) << 8. For example, a 60
        // px move over 6 steps gives 15360 / 6 = 2560, which is 10 px per step.
        card.prevX = (card.targetX - card.x << 8) / this.animSteps;
        card.prevY = (card.targetY - card.y << 8) / this.animSteps;
        card.startY = this.animSteps;
        // The card is treated as belonging to the destination column from the start of the flight.
        card.stackIndex = destPile.kind;
        card.selected = false;
        card.fanned = false;
        card.hidden = true;
        // movingCards holds 52 entries, so movingCount must stay below 52.
        this.movingCards[this.movingCount++] = card;
        ++this.movesMade;
        this.heldCard = null;
    }

    /**
     * Paints the foundations and recomputes maxRank. maxRank becomes one more than the lowest top
     * rank, or 1 if any foundation is empty.
     */
    public final void paintColumns(Graphics graphics, int mode) {
        int pileIndex;
        Pile pile;
        // Seeds maxRank with the highest top rank so the min taken while painting can only lower
        // it. The loop runs to pileOrder.length, not foundations.length.
        for (pileIndex = this.activePile; pileIndex < this.pileOrder.length; ++pileIndex) {
            if ((pile = this.foundations[pileIndex]).count > 0) {
                this.maxRank = Math.max(this.maxRank, pile.top().rank);
            }
        }

        for (pileIndex = this.activePile; pileIndex < this.pileOrder.length; ++pileIndex) {
            // While the top card is flying in, draw what lies beneath it
            if ((pile = this.foundations[pileIndex]).count > 0 && pile.top().hidden) {
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(graphics, true);
                } else if (mode == 0) {
                    this.drawBackSlot(graphics, pile.kind * this.columnWidth, this.stockY);
                } else {
                    this.drawCardAt(graphics, pile.kind * this.columnWidth, this.stockY, pileIndex - this.activePile, false);
                }
            } else if (pile.count > 0) {
                pile.draw(graphics);
                this.maxRank = Math.min(this.maxRank, pile.top().rank);
            } else {
                this.drawCardAt(graphics, pile.kind * this.columnWidth, this.stockY, pileIndex - this.activePile, false);
                this.maxRank = 0;
            }
        }

        // Turns the lowest top rank into the next rank that can be played.
        ++this.maxRank;
    }

    /**
     * Paints only the top card of each foundation. While that card is flying in, the card under it
     * or an empty slot is shown instead.
     */
    public final void paintPiles(Graphics graphics) {
        for (int pileIndex = this.activePile; pileIndex < this.foundations.length; ++pileIndex) {
            Pile pile;
            if ((pile = this.foundations[pileIndex]).count > 0 && pile.top().hidden) {
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(graphics, true);
                } else {
                    this.drawBackSlot(graphics, pile.kind * this.columnWidth, this.stockY);
                }
            } else if (pile.count > 0) {
                pile.top().draw(graphics, true);
            } else {
                this.drawBackSlot(graphics, pile.kind * this.columnWidth, this.stockY);
            }
        }

    }

}
