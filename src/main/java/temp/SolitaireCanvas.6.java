package temp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    protected static String recordStoreName = "RS_SOL_8x1";

    protected int stackCount = 8;

    protected int game = 0;

    protected int dragStartY;
    protected int cellWidth;
    protected int cellHeight;
    protected int cellSpacing;
    protected int clipX;
    protected int clipY;
    protected int clipWidth;
    protected int clipHeight;
    protected int lastPile = -1;
    protected int lastIndex = -1;
    public int boardX = 0;
    public int boardY = Layout.headerHeight + 3;
    public int pileCount = 10;
    protected boolean loaded = false;
    protected int cardHeight = 47;
    protected int cardMargin = 2;
    protected int[] cardSlots = {13, 14, 15, 16, 17, 18};
    protected int[] extraSlots = {20, 21, 22};
    protected int hoverIndex;
    private Card[] dealCards;
    protected Pile[] foundations;
    protected Card pickedCard;
    protected Pile[] tableau;
    protected Card[] handCards;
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
        for(int n = 0; n < tableau.length; n++) {
            for(int m = 0; m < 13; m++) {
                // Piles with count -1 are unused slots and are skipped. Pinned cards keep their
                // place and are not animated.
                if (tableau[n].count != -1 && m < tableau[n].count && !tableau[n].cards[m].pinned) {
                    Card card = tableau[n].cards[m];
                    // positions are animated in 8.8 fixed point
                    card.posX = card.curX << 8;
                    // Both axes must be rescaled together so posX and posY stay in the same 8.8
                    // units as stepX and stepY.
                    card.posY = card.curY << 8;
                    card.targetX = n * columnWidth;
                    // On the auxiliary pile, only the cards inside the visible window fan out, 10
                    // px apart. For example, with firstVisible 3, card 5 aims at tableauY + 20.
                    if(n == auxIndexOffset && m >= tableau[auxIndexOffset].firstVisible) {
                        card.targetY = tableauY + (m - tableau[auxIndexOffset].firstVisible) * 10;
                    }else if (n == auxIndexOffset) {
                        // Cards on the auxiliary pile above the window only have curY reset. Line
                        // 87 keeps them out of the animation queue.
                        card.curY = 0;
                    }else{
                        card.targetY = tableauY;
                    }

                    card.steps = 2;
                    // Subtraction binds tighter than the shift, so this is ((targetX - curX) << 8)
                    // / steps. For example, from x 20 to x 100 in 2 steps gives 10240, which is 40
                    // px per step.
                    card.stepX = (card.targetX - card.curX << 8) / card.steps;
                    card.stepY = (card.targetY - card.curY << 8) / card.steps;
                    card.visible = true;
                    // Equivalent to leaving out only the auxiliary-pile cards above the visible
                    // window. The caller must size animCards to hold every queued card.
                    if (n != auxIndexOffset || (n == auxIndexOffset && m >= tableau[auxIndexOffset].firstVisible)) {
                        card.moving = true;
                        animCards[animCount++] = card;
                    }
                }
                // Runs on the first pass over the last pile and ends the whole layout, clearing
                // the animating flag.
                if(n == tableau.length - 1) {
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
            Pile pile = tableau[i];
            Pile discardPile = tableau[auxIndexOffset];
            if(pile.count != -1) {
                if (animCount != 0 || movingCount != 0) {
                    // While something is in flight, this shows what lies beneath the moving card,
                    // or an empty slot if there is nothing to show.
                    if (pile.count > 1 && pile.firstVisible + pile.lastVisible == pile.count - 1 && !pile.cards[0].moving) {
                        pile.cards[pile.lastVisible - 1].draw(g, true);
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
                        Card discardCard = canvas.tableau[canvas.auxIndexOffset].topCard();
                        canvas.tableau[toIdx].addCard(discardCard);
                        // The card is added to the target pile before it is removed from the
                        // auxiliary pile. Reading topCard first keeps a reference to the card
                        // being moved.
                        canvas.tableau[canvas.auxIndexOffset].removeTop();

                        discardCard.posX = discardCard.curX << 8;
                        discardCard.posY = discardCard.curY << 8;
                        discardCard.targetX = toIdx * canvas.columnWidth;
                        discardCard.targetY = canvas.tableauY;
                        canvas.moveDistance = Math.abs(discardCard.targetX - discardCard.curX) + Math.abs(discardCard.targetY - discardCard.curY);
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
                        discardCard.stepX = (discardCard.targetX - discardCard.curX << 8) / canvas.animSteps;
                        discardCard.stepY = (discardCard.targetY - discardCard.curY << 8) / canvas.animSteps;
                        discardCard.steps = canvas.animSteps;
                        discardCard.pileIndex = toIdx;
                        discardCard.moveKind = 1;
                        discardCard.selected = false;
                        discardCard.visible = true;
                        discardCard.moving = true;
                        canvas.animCards[canvas.animCount++] = discardCard;
                        canvas.movesMade++;
                        // Keeps the cursor on the same card after the column grows by one.
                        if (canvas.cursorPile == toIdx) {
                            canvas.cursorCard += 1;
                        }
                        pile.lastVisible += 1;
                        // The visible window holds at most columnGap + 1 cards. Past that, it
                        // scrolls down by one.
                        if (pile.lastVisible > columnGap) {
                            pile.firstVisible += 1;
                        }
                        refreshPile(i);
                    }
                }else if (movingCount == 0 && animCount == 0
                        && pile.topCard().isFaceUp() && (pile.topCard().rank == hoverIndex || (
                        foundations[activePile + pile.topCard().suit].count > 0
                                && (pile.topCard().rank + (13 - hoverIndex)) % 13 + 1 <= maxRank + 1
                                && isValidMove(pile.topCard(), foundations[activePile + pile.topCard().suit].topCard(), false)))) {
                    startCardMove(pile.topCard(), true);

                    // The visible window shrinks by one because the top card has left. The inner
                    // auxiliary check can never hold inside this branch.
                    if (i != auxIndexOffset) {
                        if (pile.lastVisible < pile.count - 1) {
                            refreshPile(i);
                        }
                        pile.lastVisible -= 1;
                        if (pile.firstVisible > 0) {
                            pile.firstVisible -= 1;
                            if (i == auxIndexOffset) {
                                pile.cards[pile.firstVisible].pinned = true;
                            }
                        }

                        // The pile is re-fanned only when its window scrolled or is full.
                        if(pile.firstVisible >0 || (pile.firstVisible == 0 && pile.lastVisible == columnGap)) {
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
                    if (animCount == 0 && movingCount == 0 && discardPile.count != 0 && !discardPile.topCard().isFaceUp()) {
                        discardPile.lastVisible -= 1;
                        if (discardPile.firstVisible > 0) {
                            discardPile.firstVisible -= 1;
                            discardPile.cards[discardPile.firstVisible].pinned = true;
                            if(discardPile.firstVisible >=0 || discardPile.lastVisible == discardPile.count - 1) {
                                spreadPile(discardPile);
                            }
                        }
                        addToMoving(discardPile.topCard());
                    }
                    pile.draw(g);
                }
            }

            // Markers show that cards are hidden above the window (1) or below it (0).
            if (pile.firstVisible > 0) {
                drawDiscardMarker(g, i * columnWidth, tableauY, 1);
            }
            if (pile.lastVisible < pile.count - 1) {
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
                maxRank = Math.max(maxRank, (pile.topCard().rank + (13 - hoverIndex)) % 13 + 1);
            }
        }

        for (int i = activePile; i < foundations.length; i++) {
            Pile pile = foundations[i];
            if (pile.count > 0 && pile.topCard().moving) {
                // While the top card flies in, the card beneath it is drawn, or the empty
                // placeholder if there is none.
                if (pile.count > 1) {
                    pile.cards[pile.count - 2].draw(g, true);
                } else {
                    drawCardAt(g, pile.index * columnWidth, stockY, hoverIndex, true);
                }
            }else if (pile.count > 0) {
                pile.topCard().draw(g, true);
                maxRank = Math.min(maxRank, (pile.topCard().rank + (13 - hoverIndex)) % 13 + 1);
            }else{
                // Each empty foundation shows a placeholder card. Its index is (i - activePile) *
                // 13 + hoverIndex, which picks the base-rank card of that suit row.
                drawCardAt(g, pile.index * columnWidth, stockY, (i - activePile) * 13 + hoverIndex, true);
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
            if (pile.count - handCards.length + i - animCount >= 0) {
                // Takes the last handCards.length cards, shifted down by animCount so that cards
                // in flight are excluded. For example, with count 10, a length of 3 and 1 card
                // animating, the slots get cards 6, 7 and 8.
                handCards[i] = pile.cards[pile.count - handCards.length + i - animCount];
            } else {
                handCards[i] = null;
            }
        }

        if(pile.count != 0 && movingCount == 0 && animCount == 0 && ((drawCount > 0 && pile.topCard().rank == hoverIndex) || (
                foundations[activePile + pile.topCard().suit].count > 0
                        && (pile.topCard().rank + (13 - hoverIndex)) % 13 + 1 <= maxRank + 1
                        && isValidMove(pile.topCard(), foundations[activePile + pile.topCard().suit].topCard(), false)))) {
            startCardMove(pile.topCard(), true);

            updateVisibleWaste();

            // Keeps the idle cursor on the fan. It moves to the stock when the fan empties, and
            // otherwise sits on the new top card, which lies 6 px per card along and is capped at
            // the third position.
            if (!cursorActive && cursorPile == foundations[1].index) {
                if (pile.count == 0) {
                    cursorPile = foundations[0].index;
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
            for(int i = 0; i < handCards.length; i++) {
                if(handCards[i] != null && handCards[i].isFaceUp()) {
                    if(handCards[i] == pile.topCard()) {
                        handCards[i].draw(g, true);
                    }else{
                        handCards[i].draw(g, false);
                    }
                }
            }
        }else{
            drawBackSlot(g, pile.index * columnWidth, stockY);
        }
    }

    /**
     * Arrow handling for a cursor that scrolls the visible window of a pile. Leaving a pile at
     * either end sends the cursor to the stock slot at stockY.
     */
    public final void handleAction2(int i) {
        switch (i) {
            case UP:
                Pile pile = tableau[cursorPile];
                if (cursorActive) {
                    // While the card above is face down, the cursor just steps up. cursorCard
                    // counts from firstVisible, not from the bottom of the pile.
                    if (cursorCard + pile.firstVisible > 0 && !pile.isFaceUpAt(cursorCard + pile.firstVisible)) {
                        cursorCard--;
                        // The +5 offset targets a partly covered card. The last visible card uses
                        // +10, because its full face is showing.
                        cursorY = tableauY + cursorCard * 10 + 5;
                    } else if(cursorCard + pile.firstVisible > 0 && pile.firstVisible > 0
                            && cursorCard + pile.firstVisible != pile.lastVisible) {
                        pile.firstVisible--;
                        pile.lastVisible--;
                        if(cursorCard != pile.lastVisible - pile.firstVisible) {
                            cursorCard++;
                        }

                        if (cursorCard == pile.lastVisible - pile.firstVisible) {
                            cursorY = tableauY + cursorCard * 10 + 10;
                        } else {
                            cursorY = tableauY + cursorCard * 10 + 5;
                        }

                        spreadPile(pile);
                    } else {
                        cursorPile = foundations[0].index;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorActive = false;
                    }
                } else {
                    // Entering a pile picks the lowest face-up card. If that card sits below the
                    // visible window, the window is reset to end at the top card.
                    cursorCard = pile.count - 1;
                    while (cursorCard >= 0 && !pile.isFaceUpAt(cursorCard)) {
                        cursorCard--;
                    }

                    if (cursorCard > pile.lastVisible) {
                        pile.lastVisible = pile.count - 1;

                        if (pile.count == 0) {
                            pile.firstVisible = -1;
                        } else {
                            if (pile.lastVisible - columnGap > 0) {
                                // The window keeps columnGap + 1 cards. For example, with 12 cards
                                // and columnGap 6, it shows cards 5 to 11.
                                pile.firstVisible = pile.lastVisible - columnGap;
                            } else {
                                pile.firstVisible = 0;
                            }
                        }
                        spreadPile(pile);
                    }

                    cursorCard -= pile.firstVisible;
                    if (cursorCard == pile.lastVisible - pile.firstVisible) {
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
                Pile pile1 = tableau[cursorPile];
                if (cursorActive) {
                    if (cursorCard + pile1.firstVisible < pile1.count - 1 && cursorCard + pile1.firstVisible >= 0) {
                        // At the last row slot with more cards below, the window scrolls instead
                        // of moving the cursor.
                        if(cursorCard == columnGap && pile1.cards[cursorCard + pile1.firstVisible] != pile1.topCard()) {
                            pile1.firstVisible++;
                            pile1.lastVisible++;
                            spreadPile(pile1);
                        }else {
                            cursorCard += 1;
                            if (cursorCard == pile1.lastVisible - pile1.firstVisible) {
                                cursorY = tableauY + cursorCard * 10 + 10;
                            } else {
                                cursorY = tableauY + cursorCard * 10 + 5;
                            }
                        }
                    } else {
                        pile1.lastVisible = pile1.count - 1;
                        if (pile1.count == 0) {
                            pile1.firstVisible = -1;
                        } else {
                            if (pile1.lastVisible - columnGap > 0) {
                                pile1.firstVisible = pile1.lastVisible - columnGap;
                            } else {
                                pile1.firstVisible = 0;
                            }
                        }
                        spreadPile(pile1);
                        cursorPile = foundations[0].index;
                        cursorCard = -1;
                        cursorX = cursorPile * columnWidth + 7;
                        cursorY = stockY + 10;
                        cursorActive = false;
                    }
                } else {
                    cursorCard = pile1.count - 1;
                    while (cursorCard >= 0 && !pile1.isFaceUpAt(cursorCard)) {
                        cursorCard--;
                    }
                    cursorCard -= pile1.firstVisible;
                    if (cursorCard == pile1.lastVisible - pile1.firstVisible) {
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
                Pile pile = tableau[cursorPile];
                if (cursorActive) {
                    // The upward step is allowed only onto a face-up card. At the window's top
                    // edge, the window scrolls up instead.
                    if (cursorCard > 0 && pile.cards[cursorCard - 1].isFaceUp()) {
                        cursorCard--;
                        cursorY = tableauY + cursorCard * 10 + 5;
                    } else if (cursorCard == 0 && pile.firstVisible > 0) {
                        pile.firstVisible -= 1;
                        pile.lastVisible -= 1;
                        spreadPile(pile);
                    } else {
                        if (cursorPile != foundations[0].index) {
                            while ((cursorPile < auxIndexOffset + 3
                                    || foundations[cursorPile - auxIndexOffset - 1].count == 0)
                                    && cursorPile != foundations[0].index
                                    && (cursorPile != foundations[1].index || foundations[1].count == 0)) {
                                // Steps back by one slot, wrapping among 8 slots. Adding 7 instead
                                // of subtracting 1 keeps the modulo from going negative.
                                cursorPile = (cursorPile + 7) % 8;
                            }
                            if (cursorPile == foundations[1].index) {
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
                    if (cursorPile == foundations[1].index) {
                        cursorPile = foundations[activePile].index;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown = tableau[cursorPile];
                    shown.lastVisible = shown.count - 1;
                    if (shown.lastVisible - columnGap > 0) {
                        shown.firstVisible = shown.lastVisible - columnGap;
                    }else {
                        shown.firstVisible = 0;
                    }
                    spreadPile(shown);
                    cursorCard = shown.lastVisible - shown.firstVisible;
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
                Pile pile1 = tableau[cursorPile];
                if (cursorActive) {
                    if (cursorCard < pile1.lastVisible - pile1.firstVisible && cursorPile != foundations[0].index) {
                        if (cursorCard == pile1.lastVisible - pile1.firstVisible - 1) {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 10;
                        } else {
                            cursorCard += 1;
                            cursorY = tableauY + cursorCard * 10 + 5;
                        }
                    } else {
                        if (cursorCard == columnGap && cursorCard + pile1.firstVisible < pile1.count - 1) {
                            pile1.firstVisible++;
                            pile1.lastVisible++;
                            spreadPile(pile1);
                        } else {
                            if (cursorPile != foundations[0].index) {
                                while ((cursorPile < auxIndexOffset + 3
                                        || foundations[cursorPile - auxIndexOffset - 1].count == 0)
                                        && cursorPile != foundations[0].index
                                        && (cursorPile != foundations[1].index || foundations[1].count == 0)) {
                                    // With pileCount 10, this is (p + 7) % 8, the same backward
                                    // step as the UP branch.
                                    cursorPile = (cursorPile + pileCount - 3) % (pileCount - 2);
                                }
                                if (cursorPile == foundations[1].index) {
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
                    if (cursorPile == foundations[1].index) {
                        cursorPile = foundations[activePile].index;
                        cursorX = cursorPile * columnWidth + 7;
                    }
                    Pile shown1 = tableau[cursorPile];
                    shown1.lastVisible = shown1.count - 1;
                    if (shown1.lastVisible - columnGap > 0) {
                        shown1.firstVisible = shown1.lastVisible - columnGap;
                    }else {
                        shown1.firstVisible = 0;
                    }
                    // Empty piles are not re-fanned. Their lastVisible is -1, so cursorCard may go
                    // negative.
                    if (shown1.count > 0) {
                        spreadPile(shown1);
                    }
                    cursorCard = shown1.lastVisible - shown1.firstVisible;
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
            }while (tableau[cursorPile].count == -1);

            cursorCard = tableau[cursorPile].lastVisible - tableau[cursorPile].firstVisible;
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
                        if (cursorPile == foundations[1].index && foundations[1].count != 0
                                || cursorPile == foundations[0].index
                                || k >= auxIndexOffset && foundations[k].count != 0) {
                            break;
                        }
                    }
                }
            } else {
                for(int k = 0; k < pileOrder.length; k++) {
                    if(cursorPile == pileOrder[k]) {
                        cursorPile = pileOrder[(k + 1) % foundations.length];
                        if (cursorPile == foundations[1].index && foundations[1].count != 0
                                || cursorPile == foundations[0].index
                                || (k + 1) % 6 >= auxIndexOffset && foundations[(k + 1) % 6].count != 0) {
                            break;
                        }
                    }
                }
            }
            if(cursorPile == foundations[1].index) {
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
            if(!cardToMove.isSame(topCard) && ((topCard.rank != 1 && cardToMove.rank + 1 == topCard.rank)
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
        int lastcard = tableau[idx].count - 1;
        // Ranks must step down by exactly one going up the pile, for example 9 over 10 over Jack.
        while(lastcard > 0 && tableau[idx].cards[lastcard - 1].isFaceUp()
                && tableau[idx].cards[lastcard].suit == tableau[idx].cards[lastcard - 1].suit
                && tableau[idx].cards[lastcard].rank + 1 ==  tableau[idx].cards[lastcard - 1].rank) {
            lastcard--;
        }
        if(lastcard >= 0) {
            tableau[idx].runStart = tableau[idx].cards[lastcard];
        }else {
            tableau[idx].runStart = null;
        }
    }

    // Rebuilds the piles: one card on each pile, the rest on the auxiliary pile.
    private void redealCards() {
        // Only used slots are rebuilt. Unused slots keep count -1.
        for (int n = 0; n < tableau.length; n++) {
            if (tableau[n].count != -1) {
                tableau[n] = new Pile(13, n);
            }
        }
        int next = 0;
        for (int n = 0; n < tableau.length; n++) {
            Pile pile = tableau[n];
            if (pile.count != -1) {
                if (n == auxIndexOffset) {
                    // The auxiliary pile takes as many cards as it has room for, and every other
                    // used pile takes one. dealCards must hold enough cards for both.
                    for (int m = 0; m < pile.cards.length; m++) {
                        Card card = dealCards[next++];
                        // All cards start from the stock column so that layoutCards can slide them
                        // out.
                        card.curX = foundations[0].index * columnWidth;
                        card.curY = stockY;
                        card.visible = true;
                        card.pinned = false;
                        card.pileIndex = auxIndexOffset;
                        pile.addCard(card);
                    }
                    pile.lastVisible = pile.count - 1;
                    if (pile.lastVisible > columnGap) {
                        pile.firstVisible = pile.lastVisible - columnGap;
                    } else {
                        pile.firstVisible = 0;
                    }
                } else {
                    Card card = dealCards[next++];
                    card.curX = foundations[0].index * columnWidth;
                    card.curY = stockY;
                    card.visible = true;
                    card.pinned = false;
                    card.pileIndex = n;
                    pile.addCard(card);
                    pile.firstVisible = 0;
                    pile.lastVisible = 0;
                }
            }
        }
        // Dropping the deck means a second call would fail on the null array.
        dealCards = null;
    }

    /**
     * Selects the card under the cursor and every card above it. This happens only at or below the
     * pile's run start, by screen position, and runStart must be set.
     */
    public final void pickUpCard() {
        Pile pile = tableau[cursorPile];
        int cardIdx = cursorCard + pile.firstVisible;
        if(pile.cards[cardIdx].curY >= pile.runStart.curY) {
            for(int k = cardIdx; k < pile.count; k++) {
                pile.cards[k].selected = true;
            }
            pickedCard = pile.cards[cardIdx];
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
            Pile pile = tableau[cursorPile];
            if(pile.count == 0) {
                cursorCard = -1;
                cursorY = tableauY + 10;
            }else{
                cursorCard = pile.count - 1;
                // Assumes a non-empty pile has at least one face-up card. Otherwise the index
                // would go below zero.
                while (!pile.isFaceUpAt(cursorCard)) {
                    cursorCard--;
                }
                cursorCard -= pile.firstVisible;
                if (cursorCard == pile.lastVisible - pile.firstVisible) {
                    cursorY = tableauY + cursorCard * 10 + 10;
                } else {
                    cursorY = tableauY + cursorCard * 10 + 5;
                }
            }
        }
        cursorX = cursorPile * columnWidth + 7;
    }
}
