package temp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    protected static String recordStoreName = "RS_SOL_8x1";

    protected int stackCount = 8;

    protected int scrollOffset = 0;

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
    public int backColor = 0;
    public int gap = TextMetrics.lineHeight + 3;
    public int pileCount = 10;
    protected boolean paused = false;
    protected int baseY = 47;
    protected int stockCount = 2;
    protected int[] rankCodes = {13, 14, 15, 16, 17, 18};
    protected int[] cardAnimFrames = {20, 21, 22};
    protected int hoverIndex;
    private Card[] allCards2;
    protected Pile[] foundations;
    protected Card heldCard;
    protected Pile[] tableau2;
    protected Card[] cellCards;
    protected int[] pileOrder;
    protected int drawCount;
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
    protected int columnGap;
    public int auxIndexOffset;
    public Card[] animCards;
    public int movingCount;
    public int animCount;
    public int maxDistance;
    public int movesMade;

    /**
     * Starts a two-step slide for every unpinned card in the piles toward its column, and queues
     * each sliding card in animCards.
     */
    public final void layoutCards() {
        for(int n = 0; n < tableau2.length; n++) {
            for(int m = 0; m < 13; m++) {
                // Piles with count -1 are unused slots and are skipped. Pinned cards keep their
                // place and are not animated.
                if (tableau2[n].count != -1 && m < tableau2[n].count && !tableau2[n].cards[m].faceUp) {
                    Card card = tableau2[n].cards[m];
                    // positions are animated in 8.8 fixed point
                    card.offsetX = card.x << 8;
                    // Both axes must be rescaled together so posX and posY stay in the same 8.8
                    // units as stepX and stepY.
                    card.offsetY = card.y << 8;
                    card.targetX = n * columnWidth;
                    // On the auxiliary pile, only the cards inside the visible window fan out, 10
                    // px apart. For example, with startIndex 3, card 5 aims at tableauY + 20.
                    if(n == auxIndexOffset && m >= tableau2[auxIndexOffset].startIndex) {
                        card.targetY = tableauY + (m - tableau2[auxIndexOffset].startIndex) * 10;
                    }else if (n == auxIndexOffset) {
                        // Cards on the auxiliary pile above the window only have curY reset. Line
                        // 87 keeps them out of the animation queue.
                        card.y = 0;
                    }else{
                        card.targetY = tableauY;
                    }

                    card.startY = 2;
                    // Subtraction binds tighter than the shift, so this is ((targetX - curX) << 8)
                    // / steps. For example, from x 20 to x 100 in 2 steps gives 10240, which is 40
                    // px per step.
                    card.prevX = (card.targetX - card.x << 8) / card.startY;
                    card.prevY = (card.targetY - card.y << 8) / card.startY;
                    card.fanned = true;
                    // Equivalent to leaving out only the auxiliary-pile cards above the visible
                    // window. The caller must size animCards to hold every queued card.
                    if (n != auxIndexOffset || (n == auxIndexOffset && m >= tableau2[auxIndexOffset].startIndex)) {
                        card.hidden = true;
                        animCards[animCount++] = card;
                    }
                }
                // Runs on the first pass over the last pile and ends the whole layout, clearing
                // the animating flag.
                if(n == tableau2.length - 1) {
                    animating = false;
                    return;
                }
            }
        }
    }

    /**
     * Draws the tableau and drives the automatic moves. An empty column takes the auxiliary top
     * card, and a playable top card is sent to its foundation. Each automatic move only starts
     * when nothing is moving.
     */
    public final void drawPiles2(Graphics g) {
        for(int i = 0; i < pileCount; i++) {
            Pile pile = tableau2[i];
            Pile discardPile = tableau2[auxIndexOffset];
            if(pile.count != -1) {
                if (animCount != 0 || movingCount != 0) {
                    // While something is in flight, this shows what lies beneath the moving card,
                    // or an empty slot if there is nothing to show.
                    if (pile.count > 1 && pile.startIndex + pile.endIndex == pile.count - 1 && !pile.cards[0].hidden) {
                        pile.cards[pile.endIndex - 1].draw(g, true);
                    }else {
                        drawBackSlot(g, i * columnWidth, tableauY);
                    }
                }
                if (pile.count == 0) {
                    if (discardPile.count == 0) {
                        drawBackSlot(g, i * columnWidth, tableauY);
                    }else if (movingCount == 0 && animCount == 0) {
                        // an empty column is refilled with the top card of the auxiliary pile
                        int toIdx = i;
                        // Starts the refill only when no animation is pending, so one card moves
                        // per frame pass.
                        SolitaireCanvas canvas = this;
                        Card discardCard = canvas.tableau2[canvas.auxIndexOffset].top();
                        canvas.tableau2[toIdx].push(discardCard);
                        // The card is added to the target pile before it is removed from the
                        // auxiliary pile. Reading top() first keeps a reference to the card
                        // being moved.
                        canvas.tableau2[canvas.auxIndexOffset].pop();

                        discardCard.offsetX = discardCard.x << 8;
                        discardCard.offsetY = discardCard.y << 8;
                        discardCard.targetX = toIdx * canvas.columnWidth;
                        discardCard.targetY = canvas.tableauY;
                        canvas.moveDistance = Math.abs(discardCard.targetX - discardCard.x) + Math.abs(discardCard.targetY - discardCard.y);
                        // Longer trips get more frames. With maxDistance 200, a trip over 150 px
                        // takes 12 steps, over 100 takes 10, over 50 takes 8, and anything shorter
                        // takes 6.
                        if (canvas.moveDistance > 3 * canvas.maxDistance / 4) {
                            canvas.animSteps = 12;
                        } else if (canvas.moveDistance > canvas.maxDistance / 2) {
                            canvas.animSteps = 10;
                        } else if (canvas.moveDistance > canvas.maxDistance / 4) {
                            canvas.animSteps = 8;
                        } else {
                            canvas.animSteps = 6;
                        }
                        discardCard.prevX = (discardCard.targetX - discardCard.x << 8) / canvas.animSteps;
                        discardCard.prevY = (discardCard.targetY - discardCard.y << 8) / canvas.animSteps;
                        discardCard.startY = canvas.animSteps;
                        discardCard.stackIndex = toIdx;
                        discardCard.place = 1;
                        discardCard.selected = false;
                        discardCard.fanned = true;
                        discardCard.hidden = true;
                        canvas.animCards[canvas.animCount++] = discardCard;
                        canvas.movesMade++;
                        // Keeps the cursor on the same card after the column grows by one.
                        if (canvas.cursorPile == toIdx) {
                            canvas.cursorCard += 1;
                        }
                        pile.endIndex += 1;
                        // The visible window holds at most columnGap + 1 cards. Past that, it
                        // scrolls down by one.
                        if (pile.endIndex > columnGap) {
                            pile.startIndex += 1;
                        }
                        refreshPile(i);
                    }
                }else if (movingCount == 0 && animCount == 0
                        && pile.top().isInFoundation() && (pile.top().rank == hoverIndex || (
                        foundations[activePile + pile.top().suit].count > 0
                                && (pile.top().rank + (13 - hoverIndex)) % 13 + 1 <= maxRank + 1
                                && isValidMove(pile.top(), foundations[activePile + pile.top().suit].top(), false)))) {
                    startCardMove(pile.top(), true);

                    // The visible window shrinks by one because the top card has left. The inner
                    // auxiliary check can never hold inside this branch.
                    if (i != auxIndexOffset) {
                        if (pile.endIndex < pile.count - 1) {
                            refreshPile(i);
                        }
                        pile.endIndex -= 1;
                        if (pile.startIndex > 0) {
                            pile.startIndex -= 1;
                            if (i == auxIndexOffset) {
                                pile.cards[pile.startIndex].faceUp = true;
                            }
                        }

                        // The pile is re-fanned only when its window scrolled or is full.
                        if(pile.startIndex >0 || (pile.startIndex == 0 && pile.endIndex == columnGap)) {
                            spreadPile(pile);
                        }
                    }

                    if (pile.count > 0) {
                        pile.draw(g);
                    }else{
                        drawBackSlot(g, i * columnWidth, tableauY);
                    }

                    if (i == cursorPile && cursorActive) {
                        if(pile.count == 0) {
                            cursorY = tableauY + 10;
                        }else{
                            // Puts the cursor at the new top card's row. The post-decrement also
                            // lowers cursorCard by one, since the pile has just lost its top card.
                            cursorY = tableauY + cursorCard-- * 10;
                        }
                        startMove(i * columnWidth + 7, cursorY);
                    }
                }else {
                    // When nothing is moving and the auxiliary top card is face down, that card is
                    // handed to addToMoving.
                    if (animCount == 0 && movingCount == 0 && discardPile.count != 0 && !discardPile.top().isInFoundation()) {
                        discardPile.endIndex -= 1;
                        if (discardPile.startIndex > 0) {
                            discardPile.startIndex -= 1;
                            discardPile.cards[discardPile.startIndex].faceUp = true;
                            if(discardPile.startIndex >=0 || discardPile.endIndex == discardPile.count - 1) {
                                spreadPile(discardPile);
                            }
                        }
                        addToMoving(discardPile.top());
                    }
                    pile.draw(g);
                }
            }

            // Markers show that cards are hidden above the window (1) or below it (0).
            if (pile.startIndex > 0) {
                drawDiscardMarker(g, i * columnWidth, tableauY, 1);
            }
            if (pile.endIndex < pile.count - 1) {
                drawDiscardMarker(g, i * columnWidth, tableauY, 0);
            }
        }
    }

    /**
     * Draws the foundations from activePile onward and tracks maxRank. The first loop takes the
     * highest relative rank. The second loop lowers maxRank to the lowest rank that is showing, or
     * resets it for an empty foundation.
     */
    public final void drawWaste2(Graphics g) {
        for (int i = activePile; i < pileOrder.length; i++) {
            Pile pile = foundations[i];
            if (pile.count > 0) {
                maxRank = Math.max(maxRank, (pile.top().rank + (13 - hoverIndex)) % 13 + 1);
            }
        }

        for (int i = activePile; i < foundations.length; i++) {
            Pile pile = foundations[i];
            if (pile.count > 0 && pile.top().hidden) {
                // While the top card flies in, the card beneath it is drawn, or the empty
                // placeholder if there is none.
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(g, true);
                } else {
                    drawCardAt(g, pile.kind * columnWidth, stockY, hoverIndex, true);
                }
            }else if (pile.count > 0) {
                pile.top().draw(g, true);
                maxRank = Math.min(maxRank, (pile.top().rank + (13 - hoverIndex)) % 13 + 1);
            }else{
                // Each empty foundation shows a placeholder card. Its index is (i - activePile) *
                // 13 + hoverIndex, which picks the base-rank card of that suit row.
                drawCardAt(g, pile.kind * columnWidth, stockY, (i - activePile) * 13 + hoverIndex, true);
                // This always evaluates to 1, the lowest relative rank.
                maxRank = (hoverIndex + (13 - hoverIndex)) % 13 + 1;
            }
        }
    }

    /**
     * Draws the fanned top cards of foundations[1] and auto-plays its top card when it fits, by
     * the same rule as the tableau.
     */
    public final void drawHand(Graphics g) {
        Pile pile = foundations[1];
        for(int i = 0; i < drawCount; i++) {
            if (pile.count - cellCards.length + i - animCount >= 0) {
                // Takes the last cellCards.length cards, shifted down by animCount so that cards
                // in flight are excluded. For example, with count 10, a length of 3 and 1 card
                // animating, the slots get cards 6, 7 and 8.
                cellCards[i] = pile.cards[pile.count - cellCards.length + i - animCount];
            } else {
                cellCards[i] = null;
            }
        }

        if(pile.count != 0 && movingCount == 0 && animCount == 0 && ((drawCount > 0 && pile.top().rank == hoverIndex) || (
                foundations[activePile + pile.top().suit].count > 0
                        && (pile.top().rank + (13 - hoverIndex)) % 13 + 1 <= maxRank + 1
                        && isValidMove(pile.top(), foundations[activePile + pile.top().suit].top(), false)))) {
            startCardMove(pile.top(), true);

            updateVisibleWaste();

            // Keeps the idle cursor on the fan. It moves to the stock when the fan empties, and
            // otherwise sits on the new top card, which lies 6 px per card along and is capped at
            // the third position.
            if (!cursorActive && cursorPile == foundations[1].kind) {
                if (pile.count == 0) {
                    cursorPile = foundations[0].kind;
                    cursorX = cursorPile * columnWidth + 7;
                    startMove(cursorX, cursorY);
                }else if(foundations[1].count < 3) {
                    cursorX = cursorPile * columnWidth + pile.count * 6 + 2;
                    startMove(cursorX, cursorY);
                }else{
                    cursorX = cursorPile * columnWidth + 2 * 9 + 7;
                    startMove(cursorX, cursorY);
                }
            }
        } else if(pile.count != 0) {
            for(int i = 0; i < cellCards.length; i++) {
                if(cellCards[i] != null && cellCards[i].isInFoundation()) {
                    if(cellCards[i] == pile.top()) {
                        cellCards[i].draw(g, true);
                    }else{
                        cellCards[i].draw(g, false);
                    }
                }
            }
        }else{
            drawBackSlot(g, pile.kind * columnWidth, stockY);
        }
    }

    /**
     * Arrow handling for a cursor that scrolls the visible window of a pile. Leaving a pile at
     * either end sends the cursor to the stock slot at stockY.
     */
    public final void handleAction2(int i) {
        switch (i) {
            case UP:
                Pile pile = tableau2[cursorPile];
                if (cursorActive) {
                    // While the card above is face down, the cursor just steps up. cursorCard
                    // counts from startIndex, not from the bottom of the pile.
                    if (cursorCard + pile.startIndex > 0 && !pile.isSelected(cursorCard + pile.startIndex)) {
                        cursorCard--;
                        // The +5 offset targets a partly covered card. The last visible card uses
                        // +10, because its full face is showing.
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
                        cursorPile = foundations[0].kind;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorActive = false;
                    }
                } else {
                    // Entering a pile picks the lowest face-up card. If that card sits below the
                    // visible window, the window is reset to end at the top card.
                    cursorCard = pile.count - 1;
                    while (cursorCard >= 0 && !pile.isSelected(cursorCard)) {
                        cursorCard--;
                    }

                    if (cursorCard > pile.endIndex) {
                        pile.endIndex = pile.count - 1;

                        if (pile.count == 0) {
                            pile.startIndex = -1;
                        } else {
                            if (pile.endIndex - columnGap > 0) {
                                // The window keeps columnGap + 1 cards. For example, with 12 cards
                                // and columnGap 6, it shows cards 5 to 11.
                                pile.startIndex = pile.endIndex - columnGap;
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
                    cursorActive = true;
                }
                break;
            default:
                break;
            case LEFT:
                moveSelection(0);
                break;
            case RIGHT:
                moveSelection(1);
                break;
            case DOWN:
                Pile pile1 = tableau2[cursorPile];
                if (cursorActive) {
                    if (cursorCard + pile1.startIndex < pile1.count - 1 && cursorCard + pile1.startIndex >= 0) {
                        // At the last row slot with more cards below, the window scrolls instead
                        // of moving the cursor.
                        if(cursorCard == columnGap && pile1.cards[cursorCard + pile1.startIndex] != pile1.top()) {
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
                            if (pile1.endIndex - columnGap > 0) {
                                pile1.startIndex = pile1.endIndex - columnGap;
                            } else {
                                pile1.startIndex = 0;
                            }
                        }
                        spreadPile(pile1);
                        cursorPile = foundations[0].kind;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorActive = false;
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
                    cursorActive = true;
                }
        }
        startMove(cursorX, cursorY);
    }

    /**
     * Alternative arrow handling. Here UP and DOWN leave a pile by stepping back to the previous
     * non-empty foundation slot, or to either stock slot.
     */
    public final void handleSelectKey(int i) {
        switch (i) {
            case UP:
                Pile pile = tableau2[cursorPile];
                if (cursorActive) {
                    // The upward step is allowed only onto a face-up card. At the window's top
                    // edge, the window scrolls up instead.
                    if (cursorCard > 0 && pile.cards[cursorCard - 1].isInFoundation()) {
                        cursorCard--;
                        cursorY = tableauY + cursorCard * 10 + 5;
                    } else if (cursorCard == 0 && pile.startIndex > 0) {
                        pile.startIndex -= 1;
                        pile.endIndex -= 1;
                        spreadPile(pile);
                    } else {
                        if (cursorPile != foundations[0].kind) {
                            while ((cursorPile < auxIndexOffset + 3
                                    || foundations[cursorPile - auxIndexOffset - 1].count == 0)
                                    && cursorPile != foundations[0].kind
                                    && (cursorPile != foundations[1].kind || foundations[1].count == 0)) {
                                // Steps back by one slot, wrapping among 8 slots. Adding 7 instead
                                // of subtracting 1 keeps the modulo from going negative.
                                cursorPile = (cursorPile + 7) % 8;
                            }
                            if (cursorPile == foundations[1].kind) {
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
                        cursorActive = false;
                        cursorCard = -1;
                    }
                } else {
                    // When arriving from the fan, the cursor drops to the column under
                    // foundations[activePile]. The window is reset to show the top card.
                    if (cursorPile == foundations[1].kind) {
                        cursorPile = foundations[activePile].kind;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown = tableau2[cursorPile];
                    shown.endIndex = shown.count - 1;
                    if (shown.endIndex - columnGap > 0) {
                        shown.startIndex = shown.endIndex - columnGap;
                    }else {
                        shown.startIndex = 0;
                    }
                    spreadPile(shown);
                    cursorCard = shown.endIndex - shown.startIndex;
                    cursorY = tableauY + cursorCard * 10 + 10;
                    cursorActive = true;
                }
                break;
            default:
                break;
            case LEFT:
                cycleSelection(0);
                break;
            case RIGHT:
                cycleSelection(1);
                break;
            case DOWN:
                Pile pile1 = tableau2[cursorPile];
                if (cursorActive) {
                    if (cursorCard < pile1.endIndex - pile1.startIndex && cursorPile != foundations[0].kind) {
                        if (cursorCard == pile1.endIndex - pile1.startIndex - 1) {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 10;
                        } else {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 5;
                        }
                    } else {
                        if (cursorCard == columnGap && cursorCard + pile1.startIndex < pile1.count - 1) {
                            pile1.startIndex++;
                            pile1.endIndex++;
                            spreadPile(pile1);
                        } else {
                            if (cursorPile != foundations[0].kind) {
                                while ((cursorPile < auxIndexOffset + 3
                                        || foundations[cursorPile - auxIndexOffset - 1].count == 0)
                                        && cursorPile != foundations[0].kind
                                        && (cursorPile != foundations[1].kind || foundations[1].count == 0)) {
                                    // With pileCount 10, this is (p + 7) % 8, the same backward
                                    // step as the UP branch.
                                    cursorPile = (cursorPile + pileCount - 3) % (pileCount - 2);
                                }
                                if (cursorPile == foundations[1].kind) {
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
                            cursorActive = false;
                            cursorCard = -1;
                        }
                    }
                } else {
                    if (cursorPile == foundations[1].kind) {
                        cursorPile = foundations[activePile].kind;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown1 = tableau2[cursorPile];
                    shown1.endIndex = shown1.count - 1;
                    if (shown1.endIndex - columnGap > 0) {
                        shown1.startIndex = shown1.endIndex - columnGap;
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
                    cursorActive = true;
                }
        }
        startMove(cursorX, cursorY);
    }

    /**
     * Moves left (0) or right (1). Inside the tableau it skips unused piles; up in the stock row
     * it follows pileOrder.
     */
    private void cycleSelection(int i) {
        if(cursorActive) {
            // Adding pileCount - 1 steps back by one without a negative modulo.
            int inc = i == 0 ? pileCount - 1 : 1;
            // Loops until a used pile is found, so at least one pile must have count other than
            // -1.
            do {
                cursorPile = (cursorPile + inc) % pileCount;
            }while (tableau2[cursorPile].count == -1);

            cursorCard = tableau2[cursorPile].endIndex - tableau2[cursorPile].startIndex;
            cursorX = cursorPile * columnWidth + 7;
            if (cursorCard >= 0) {
                cursorY = tableauY + (cursorCard + 1) * 10;
            }else{
                cursorY = tableauY + 10;
            }
        }else{
            if (i == 0) {
                for(int k = pileOrder.length - 1; k >= 0; k--) {
                    // pileOrder is walked with wraparound. A slot is accepted when it is the
                    // stock, the non-empty fan, or a non-empty foundation.
                    if(cursorPile == pileOrder[(k + 1) % foundations.length]) {
                        cursorPile = pileOrder[k];
                        if (cursorPile == foundations[1].kind && foundations[1].count != 0
                                || cursorPile == foundations[0].kind
                                || k >= auxIndexOffset && foundations[k].count != 0) {
                            break;
                        }
                    }
                }
            } else {
                for(int k = 0; k < pileOrder.length; k++) {
                    if(cursorPile == pileOrder[k]) {
                        cursorPile = pileOrder[(k + 1) % foundations.length];
                        if (cursorPile == foundations[1].kind && foundations[1].count != 0
                                || cursorPile == foundations[0].kind
                                || (k + 1) % 6 >= auxIndexOffset && foundations[(k + 1) % 6].count != 0) {
                            break;
                        }
                    }
                }
            }
            if(cursorPile == foundations[1].kind) {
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
     * to Ace. With true, it must differ by isSame and be one rank lower, wrapping Ace to King.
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

    /**
     * Finds the bottom card of the face-up, same-suit descending run that ends at the top of pile
     * idx. For an empty pile it stores null.
     */
    public final void updateLastCard(int idx) {
        int lastcard = tableau2[idx].count - 1;
        // Ranks must step down by exactly one going up the pile, for example 9 over 10 over Jack.
        while(lastcard > 0 && tableau2[idx].cards[lastcard - 1].isInFoundation()
                && tableau2[idx].cards[lastcard].suit == tableau2[idx].cards[lastcard - 1].suit
                && tableau2[idx].cards[lastcard].rank + 1 ==  tableau2[idx].cards[lastcard - 1].rank) {
            lastcard--;
        }
        if(lastcard >= 0) {
            tableau2[idx].selectedCard = tableau2[idx].cards[lastcard];
        }else {
            tableau2[idx].selectedCard = null;
        }
    }

    // Rebuilds the piles: one card on each pile, the rest on the auxiliary pile.
    private void redealCards() {
        // Only used slots are rebuilt. Unused slots keep count -1.
        for (int n = 0; n < tableau2.length; n++) {
            if (tableau2[n].count != -1) {
                tableau2[n] = new Pile(13, n);
            }
        }
        int next = 0;
        for (int n = 0; n < tableau2.length; n++) {
            Pile pile = tableau2[n];
            if (pile.count != -1) {
                if (n == auxIndexOffset) {
                    // The auxiliary pile takes as many cards as it has room for, and every other
                    // used pile takes one. allCards2 must hold enough cards for both.
                    for (int m = 0; m < pile.cards.length; m++) {
                        Card card = allCards2[next++];
                        // All cards start from the stock column so that layoutCards can slide them
                        // out.
                        card.x = foundations[0].kind * columnWidth;
                        card.y = stockY;
                        card.fanned = true;
                        card.faceUp = false;
                        card.stackIndex = auxIndexOffset;
                        pile.push(card);
                    }
                    pile.endIndex = pile.count - 1;
                    if (pile.endIndex > columnGap) {
                        pile.startIndex = pile.endIndex - columnGap;
                    } else {
                        pile.startIndex = 0;
                    }
                } else {
                    Card card = allCards2[next++];
                    card.x = foundations[0].kind * columnWidth;
                    card.y = stockY;
                    card.fanned = true;
                    card.faceUp = false;
                    card.stackIndex = n;
                    pile.push(card);
                    pile.startIndex = 0;
                    pile.endIndex = 0;
                }
            }
        }
        // Dropping the deck means a second call would fail on the null array.
        allCards2 = null;
    }

    /**
     * Selects the card under the cursor and every card above it. This happens only at or below the
     * pile's run start, by screen position, and selectedCard must be set.
     */
    public final void pickUpCard() {
        Pile pile = tableau2[cursorPile];
        int cardIdx = cursorCard + pile.startIndex;
        if(pile.cards[cardIdx].y >= pile.selectedCard.y) {
            for(int k = cardIdx; k < pile.count; k++) {
                pile.cards[k].selected = true;
            }
            heldCard = pile.cards[cardIdx];
        }
    }

    /**
     * Moves along the tableau with wraparound. The cursor lands on the lowest face-up card, or on
     * the empty slot if the pile has no cards.
     */
    private void moveSelection(int i) {
        if (cursorActive) {
            if (i == 0) {
                cursorPile = (cursorPile + pileCount - 1) % pileCount;
            } else {
                cursorPile = (cursorPile + 1) % pileCount;
            }
            Pile pile = tableau2[cursorPile];
            if(pile.count == 0) {
                cursorCard = -1;
                cursorY = tableauY + 10;
            }else{
                cursorCard = pile.count - 1;
                // Assumes a non-empty pile has at least one face-up card. Otherwise the index
                // would go below zero.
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
}
