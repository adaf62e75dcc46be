package temp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

/**
 * Card-game canvas for a Nokia FullCanvas with key-driven cursor navigation. The cursor is either
 * in the top row (cursorActive false, cursorCard -1) or in the tableau (cursorActive true).
 * Subclasses supply the painting helpers and move logic.
 */
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    protected static String recordStoreName = "RS_SOL_8x1";
    RecordStore recordStore;
    protected int stackCount = 8;
    protected int scrollOffset = 0;
    protected int skipLabel;
    protected int selectLabel;
    protected int backLabel;
    protected int menuLabel;
    protected int textNextLabel;
    protected int rightSoftkey = -1;
    public int backgroundColor = 0xFFFFFF;
    public int pileCount = 10;
    protected boolean paused = false;
    protected int baseY = 47;
    protected int[] rankCodes = {13, 14, 15, 16, 17, 18};
    protected int[] cardAnimFrames = {20, 21, 22};
    protected long lastClickTime;
    private boolean doubleClick;
    protected int dragThreshold, dragMultiplier;
    protected Pile[] foundations;
    protected Card heldCard;
    protected Pile[] tableau2;
    protected int[] pileOrder; // order of the top-row piles for cursor movement
    protected int maxRank;
    protected int columnWidth;
    protected int stockY, tableauY;
    protected int activePile; // index in foundations of the first foundation pile
    protected int cursorPile;
    protected int cursorCard;
    protected int cursorX, cursorY;
    protected boolean cursorActive;
    protected boolean animating;
    protected int columnGap;
    public int auxIndexOffset;
    public Card[] animCards;
    public int movingCount;
    public int animCount;
    public int cursorRow;


    /**
     * Dispatches a cursor key. Every path ends by animating the on-screen cursor to the new
     * cursorX/cursorY via startMove, so any branch that changes the cursor must set both
     * coordinates first.
     */
    public final void handleAction(int code) {
        switch (code) {
            case UP: {
                SolitaireCanvas self = this;
                Pile reserve = foundations[1];
                if (self.cursorActive) {
                    Pile pile = self.tableau2[self.cursorPile];
                    // Stepping up inside the visible window is only allowed onto a face-up card.
                    // cursorCard is relative to startIndex, so the card above is at cursorCard +
                    // startIndex - 1.
                    if (self.cursorCard > 0 && pile.cards[self.cursorCard + pile.startIndex - 1].isInFoundation()) {
                        // Each card row is 10 pixels tall; +5 points at the middle of a partly
                        // covered card. For example, cursorCard 3 after the decrement gives
                        // tableauY + 35.
                        self.cursorY = self.tableauY + (--self.cursorCard) * 10 + 5;
                    } else if (pile.startIndex > 0) {
                        // Scrolls the visible window up one card instead of moving the cursor.
                        // startIndex and endIndex move together, so the window keeps the same
                        // length.
                        pile.startIndex--;
                        pile.endIndex--;
                        // The newly revealed card is face down, so the cursor shifts one row to
                        // stay on the same face-up card.
                        if (!pile.cards[pile.startIndex].isInFoundation()) {
                            self.cursorCard++;
                        }
                        // The last visible card is fully shown, so the cursor is placed 10 pixels
                        // lower (+10) than for a covered card (+5).
                        if (self.cursorCard == pile.endIndex - pile.startIndex) {
                            self.cursorY = self.tableauY + self.cursorCard * 10 + 10;
                        } else {
                            self.cursorY = self.tableauY + self.cursorCard * 10 + 5;
                        }
                        self.spreadPile(pile);
                    } else {
                        // Past the top of the pile: the cursor leaves the tableau. The column
                        // checks below choose which top-row slot receives it.
                        if (self.cursorPile == self.foundations[0].kind) {
                            self.cursorX = self.cursorPile * self.columnWidth + 7;
                        } else if ((self.cursorPile == (self.auxIndexOffset + 2) || self.cursorPile == reserve.kind) && reserve.count != 0) {
                            self.cursorPile = reserve.kind;
                            if (reserve.count < 3) {
                                // The reserve fans up to three cards 6 pixels apart, so the cursor
                                // follows the last one. With size 2 the offset is 14; from size 3
                                // on it stays fixed at 18 + 7.
                                self.cursorX = self.cursorPile * self.columnWidth + reserve.count * 6 + 2;
                            } else {
                                self.cursorX = self.cursorPile * self.columnWidth + 18 + 7;
                            }
                        } else {
                            // Columns from auxIndexOffset + 3 sit over foundations.
                            if (self.cursorPile >= self.auxIndexOffset + 3) {
                                // Steps left ((x + 7) % 8 on the 8 columns) until it reaches a
                                // non-empty foundation, the foundations[0] column, or a non-empty
                                // reserve. The foundations[0] column is a guaranteed stop, so the
                                // loop ends.
                                while ((self.cursorPile < self.auxIndexOffset + 3 || self.foundations[self.cursorPile - self.auxIndexOffset - 1].count == 0) && self.cursorPile != self.foundations[0].kind && !(self.cursorPile == reserve.kind && reserve.count != 0)) {
                                    self.cursorPile = (self.cursorPile + 7) % 8;
                                }
                                if (self.cursorPile == reserve.kind) {
                                    if (reserve.count < 3) {
                                        self.cursorX = self.cursorPile * self.columnWidth + reserve.count * 6 + 2;
                                    } else {
                                        self.cursorX = self.cursorPile * self.columnWidth + 18 + 7;
                                    }
                                } else {
                                    self.cursorX = self.cursorPile * self.columnWidth + 7;
                                }
                            } else {
                                self.cursorPile = self.foundations[0].kind;
                                self.cursorX = self.cursorPile * self.columnWidth + 7;
                            }
                        }
                        self.cursorY = self.stockY + 10;
                        // A cursorCard of -1 marks the cursor as being in the top row, not on a
                        // tableau card.
                        self.cursorActive = false;
                        self.cursorCard = -1;
                    }
                } else {
                    // The reserve column has no tableau pile under it, so the cursor drops into
                    // column auxIndexOffset + 1 instead.
                    if (self.cursorPile == reserve.kind) {
                        self.cursorPile = self.auxIndexOffset + 1;
                        self.cursorX = self.cursorPile * self.columnWidth + 7;
                    }
                    Pile pile = self.tableau2[self.cursorPile];
                    // Before entering a pile, its window is scrolled so the last card is visible
                    // and at most columnGap + 1 cards are shown. For example, size 12 with
                    // columnGap 6 gives startIndex 5 and endIndex 11.
                    if (pile.endIndex < pile.count - 1) {
                        pile.endIndex = pile.count - 1;
                        if (pile.endIndex > self.columnGap) {
                            pile.startIndex = pile.endIndex - self.columnGap;
                        } else {
                            pile.startIndex = 0;
                        }
                        self.spreadPile(pile);
                    }
                    self.cursorCard = pile.endIndex - pile.startIndex;
                    self.cursorX = self.cursorPile * self.columnWidth + 7;
                    // An empty pile still gets a cursor position at the first slot.
                    if (pile.count == 0) {
                        self.cursorY = self.tableauY + 10;
                    } else {
                        self.cursorY = self.tableauY + (self.cursorCard + 1) * 10;
                    }
                    self.cursorActive = true;
                }
                break;
            }
            case LEFT:
                moveCursor2(0);
                break;
            case RIGHT:
                moveCursor2(1);
                break;
            case DOWN: {
                SolitaireCanvas self = this;
                Pile pile = tableau2[self.cursorPile];
                Pile reserve = self.foundations[1];
                if (self.cursorActive) {
                    // Moves down only while a card exists below the cursor. The >= 0 check
                    // excludes the negative index left by a top-row cursor.
                    if (self.cursorCard + pile.startIndex < pile.count - 1 && self.cursorCard + pile.startIndex >= 0) {
                        // At the last visible row with more cards hidden below, the window scrolls
                        // instead of the cursor.
                        if (self.cursorCard == self.columnGap && (self.cursorCard + pile.startIndex) != pile.count - 1) {
                            pile.startIndex++;
                            pile.endIndex++;
                            self.spreadPile(pile);
                        } else {
                            self.cursorCard++;
                            if (self.cursorCard == pile.endIndex - pile.startIndex) {
                                self.cursorY = self.tableauY + self.cursorCard * 10 + 10;
                            } else {
                                self.cursorY = self.tableauY + self.cursorCard * 10 + 5;
                            }
                        }
                    } else {
                        // Leaving the tableau from the bottom uses the same top-row selection as
                        // UP.
                        if (self.cursorPile == self.foundations[0].kind) {
                            self.cursorX = self.cursorPile * self.columnWidth + 7;
                        } else if ((self.cursorPile == (self.auxIndexOffset + 2) || self.cursorPile == reserve.kind) && reserve.count != 0) {
                            self.cursorPile = reserve.kind;
                            if (reserve.count < 3) {
                                self.cursorX = self.cursorPile * self.columnWidth + reserve.count * 6 + 2;
                            } else {
                                self.cursorX = self.cursorPile * self.columnWidth + 18 + 7;
                            }
                        } else {
                            if (self.cursorPile >= self.auxIndexOffset + 3) {
                                while ((self.cursorPile < self.auxIndexOffset + 3 || self.foundations[self.cursorPile - self.auxIndexOffset - 1].count == 0) && self.cursorPile != self.foundations[0].kind && !(self.cursorPile == reserve.kind && reserve.count != 0)) {
                                    // The same wrap-to-the-left search as in UP; the
                                    // foundations[0] column stops it.
                                    self.cursorPile = (self.cursorPile + 7) % 8;
                                }
                                if (self.cursorPile == reserve.kind) {
                                    if (reserve.count < 3) {
                                        self.cursorX = self.cursorPile * self.columnWidth + reserve.count * 6 + 2;
                                    } else {
                                        self.cursorX = self.cursorPile * self.columnWidth + 18 + 7;
                                    }
                                } else {
                                    self.cursorX = self.cursorPile * self.columnWidth + 7;
                                }
                            } else {
                                self.cursorPile = self.foundations[0].kind;
                                self.cursorX = self.cursorPile * self.columnWidth + 7;
                            }
                        }
                        self.cursorY = self.stockY + 10;
                        self.cursorActive = false;
                        self.cursorCard = -1;
                    }
                } else {
                    // Entering the tableau from the reserve column maps to column auxIndexOffset +
                    // 1, as in UP.
                    if (self.cursorPile == reserve.kind) {
                        self.cursorPile = self.auxIndexOffset + 1;
                    }
                    pile = self.tableau2[self.cursorPile];
                    if (pile.endIndex < pile.count - 1) {
                        pile.endIndex = pile.count - 1;
                        if (pile.endIndex > self.columnGap) {
                            pile.startIndex = pile.endIndex - self.columnGap;
                        } else {
                            pile.startIndex = 0;
                        }
                        self.spreadPile(pile);
                    }
                    self.cursorCard = pile.endIndex - pile.startIndex;
                    self.cursorX = self.cursorPile * self.columnWidth + 7;
                    if (pile.count == 0) {
                        self.cursorY = self.tableauY + 10;
                    } else {
                        self.cursorY = self.tableauY + (self.cursorCard + 1) * 10;
                    }
                    self.cursorActive = true;
                }
                break;
            }
            default:
                break;
        }
        startMove(cursorX, cursorY);
    }

    /**
     * Moves the cursor to the previous (0) or the next pile.
     */
    private void moveCursor2(int i) {
        if (cursorActive) {
            // Adding pileCount - 1 modulo pileCount is a step left without going negative.
            int d = i == 0 ? pileCount - 1 : 1;
            Pile pile;
            do {
                // This loop would never end if every pile had size -1.
                cursorPile = (cursorPile + d) % pileCount;
            } while (tableau2[cursorPile].count == -1);

            pile = tableau2[cursorPile];
            if (pile.endIndex < pile.count - 1) {
                pile.endIndex = pile.count - 1;
                if (pile.endIndex > columnGap) {
                    pile.startIndex = pile.endIndex - columnGap;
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
            Pile reserve = foundations[1];
            if (i == 0) { // left
                // Finds the entry whose successor in pileOrder is the current column, then moves
                // to it. The loop keeps descending, so each non-stopping move can be followed by a
                // further step left in the same pass.
                for (int j = pileOrder.length - 1; j >= 0; j--) {
                    // The wrap uses foundations.length, so pileOrder is expected to have the same
                    // length as foundations.
                    if (cursorPile == pileOrder[(j + 1) % foundations.length]) {
                        cursorPile = pileOrder[j];
                        if (cursorPile == reserve.kind && reserve.count != 0) {
                            break;
                        }
                        if (cursorPile == foundations[0].kind) {
                            break;
                        }
                        // Only pileOrder positions 2 and up are foundation slots. They are a valid
                        // stop only when non-empty, and the position doubles as an index into
                        // foundations.
                        if (j >= 2 && foundations[j].count != 0) {
                            break;
                        }
                    }
                }
            } else { // right
                for (int j = 0; j < pileOrder.length; j++) {
                    if (cursorPile == pileOrder[j]) {
                        // Takes the next column in pileOrder and keeps scanning from there, so
                        // skipped empty slots can be passed in one press.
                        cursorPile = pileOrder[(j + 1) % foundations.length];
                        if (cursorPile == reserve.kind && reserve.count != 0) {
                            break;
                        }
                        if (cursorPile == foundations[0].kind) {
                            break;
                        }
                        // The position is taken modulo 6 here, while the wrap above uses
                        // foundations.length.
                        if ((j + 1) % 6 >= 2 && foundations[(j + 1) % 6].count != 0) {
                            break;
                        }
                    }
                }
            }
            // Top-row cursor x: the reserve follows its fanned cards, and other slots use column *
            // columnWidth + 7.
            if (cursorPile == reserve.kind) {
                if (reserve.count < 3) {
                    cursorX = cursorPile * columnWidth + reserve.count * 6 + 2;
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
    public final void handleSelect() {
        // Two presses less than 300 ms apart count as a double press. The timestamp is refreshed
        // on every press.
        boolean bWasTapped = (System.currentTimeMillis() - lastClickTime) < 300;
        if (bWasTapped) {
            // doubleClick stays set until a branch that handles it clears it.
            doubleClick = true;
        }
        lastClickTime = System.currentTimeMillis();
        Pile pile = tableau2[cursorPile];
        Pile reserve = foundations[1];
        if (cursorActive) {
            if (doubleClick) {
                // An auto-move needs no running animation, and the held card must be this pile's
                // top card. The top card is then sent to the foundation of its suit only if that
                // foundation is non-empty and one step apart (same-suit test).
                if (movingCount == 0 && pile.count > 0 && heldCard == pile.top()) {
                    if (foundations[activePile + pile.top().suit].count > 0
                            && isOneStepApart(pile.top(), foundations[activePile + pile.top().suit].top(), false)) {
                        startCardMove(pile.top(), true);
                        // Removing the top card shrinks the window by one. If cards are hidden
                        // above, the window scrolls up so it keeps its length.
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
                        startMove(cursorX, cursorY);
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
                        if (heldCard.fanned) {
                            // A held tableau run may drop on a card that passes the
                            // alternating-sequence test, or on an empty pile only when it starts
                            // with a king (rank 13).
                            if ((pile.count > 0 && isOneStepApart(heldCard, pile.top(), true))
                                    || (pile.count == 0 && heldCard.rank == 13)) {
                                moveSequence();
                                cursorCard = pile.endIndex - pile.startIndex;
                                // The cursor x comes from cursorRow here rather than from the
                                // column arithmetic used elsewhere.
                                startMove(cursorRow, tableauY + (cursorCard + 1) * 10);
                            } else {
                                // An invalid drop cancels the selection on the source pile, not
                                // the pile under the cursor.
                                pile = tableau2[heldCard.stackIndex];

                                for (int i = pile.count - 1; i >= 0; i--) {
                                    if (pile.cards[i].selected) {
                                        pile.cards[i].selected = false;
                                    }
                                }
                                heldCard = null;
                            }
                        } else if (reserve.count > 0 && reserve.top().selected) {
                            if (pile.count > 0) {
                                if (isOneStepApart(reserve.top(), pile.top(), true)) {
                                    placeCard(reserve.top());
                                    updateVisibleWaste();
                                    spreadPile(pile);
                                    cursorCard = pile.endIndex - pile.startIndex;
                                    startMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                                } else {
                                    reserve.top().selected = false;
                                    heldCard = null;
                                }
                            } else if (reserve.top().rank == 13) {
                                placeCard(reserve.top());
                                updateVisibleWaste();
                                spreadPile(pile);
                                cursorCard = pile.endIndex - pile.startIndex;
                                startMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                            } else {
                                reserve.top().selected = false;
                                heldCard = null;
                            }
                        } else if ((pile.count > 0 && isOneStepApart(foundations[activePile + heldCard.stackIndex - foundations[activePile].kind].top(), pile.top(), true))
                                || (pile.count == 0 && heldCard.rank == 13)) {
                            placeCard(foundations[activePile + heldCard.stackIndex - foundations[activePile].kind].top());
                            spreadPile(pile);
                            cursorCard = pile.endIndex - pile.startIndex;
                            startMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
                        } else {
                            foundations[activePile + heldCard.stackIndex - foundations[activePile].kind].top().selected = false;
                            heldCard = null;
                        }
                    } else if (pile.count > 0) {
                        // select the run from the cursor card down if it is a valid sequence
                        pile = tableau2[cursorPile];
                        boolean isValid = true;
                        // The run below the cursor is selectable only if every adjacent pair
                        // passes the sequence test. The loop checks all pairs and does not exit
                        // early.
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
                        // heldCard is set even when the run was invalid and nothing got selected.
                        heldCard = pile.cards[cursorCard + pile.startIndex];
                    }
                }
            }
        } else {

            // Cursor is on the reserve.
            if (cursorPile == foundations[1].kind) {
                // if double tap
                if (doubleClick) {
                    if (movingCount == 0 && reserve.count != 0 && foundations[activePile + reserve.top().suit].count > 0 && isOneStepApart(reserve.top(), foundations[activePile + reserve.top().suit].top(), false)) {
                        startCardMove(reserve.top(), true);
                        updateVisibleWaste();
                        // The reserve has no cursorCard of its own, so this decrement moves the
                        // top-row -1 value further down.
                        cursorCard--;
                    }
                    doubleClick = false;
                    // When the reserve is emptied, the cursor jumps to the foundations[0] slot.
                    if (reserve.count == 0) {
                        cursorX = foundations[0].kind * columnWidth + 7;
                        startMove(cursorX, cursorY);
                        cursorPile = foundations[0].kind;
                    } else if (reserve.count < 3) {
                        cursorX = cursorPile * columnWidth + reserve.count * 6 + 2;
                        startMove(cursorX, cursorY);
                    } else {
                        cursorX = cursorPile * columnWidth + 18 + 7;
                        startMove(cursorX, cursorY);
                    }
                } else {
                    // Assumes the reserve is non-empty; top() on an empty reserve is not guarded
                    // here.
                    if (reserve.top().selected == true) {
                        reserve.top().selected = false;
                        heldCard = null;
                    } else {
                        if (heldCard != null) {
                            if (heldCard.fanned) {
                                pile = tableau2[heldCard.stackIndex];
                                for (int i = pile.count - 1; i >= 0; i--) {
                                    if (pile.cards[i].selected) {
                                        pile.cards[i].selected = false;
                                    }
                                }
                                heldCard = null;
                            } else {
                                foundations[activePile + heldCard.stackIndex - foundations[activePile].kind].top().selected = false;
                                heldCard = null;
                            }
                        } else {
                            reserve.top().selected = true;
                            heldCard = reserve.top();
                        }
                    }
                }
            } else // If cursor is in a Foundation
            if (foundations[activePile + cursorPile - foundations[activePile].kind].count > 0 && foundations[activePile + cursorPile - foundations[activePile].kind].top().selected) {
                foundations[activePile + cursorPile - foundations[activePile].kind].top().selected = false;
                heldCard = null;
            } else {
                if (heldCard != null) {
                    if (!heldCard.fanned) { // held card comes from the top row
                        if (heldCard.stackIndex == reserve.kind) {
                            // A reserve card moves to the foundation under the cursor only when
                            // that foundation is non-empty and one step apart from it.
                            if (movingCount == 0 && foundations[cursorPile - auxIndexOffset - 1].count > 0 && isOneStepApart(foundations[1].top(), foundations[cursorPile - auxIndexOffset - 1].top(), false)) {
                                startCardMove(reserve.top(), true);
                                updateVisibleWaste();
                            } else {
                                reserve.top().selected = false;
                                heldCard = null;
                            }
                        } else {
                            foundations[activePile + heldCard.stackIndex - foundations[activePile].kind].top().selected = false;
                            heldCard = null;
                        }
                    } else { // held cards come from the tableau
                        pile = tableau2[heldCard.stackIndex];
                        // A tableau card moves only as the pile's top card; a longer selected run
                        // is not checked here.
                        if (movingCount == 0 && foundations[cursorPile - auxIndexOffset - 1].count > 0 && isOneStepApart(tableau2[heldCard.stackIndex].top(), foundations[cursorPile - auxIndexOffset - 1].top(), false)) {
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
                    // An empty foundation cannot be picked up.
                    if (foundations[activePile + cursorPile - foundations[activePile].kind].count > 0) {
                        foundations[activePile + cursorPile - foundations[activePile].kind].top().selected = true;
                        heldCard = foundations[activePile + cursorPile - foundations[activePile].kind].top();
                    }
                }
            }
        }
    }

    /**
     * Collects the cards that are not dealt yet into the animation list.
     */
    public final void collectSprites() {
        for (int i = 0; i < 7; i++) {//iterations correspond to vertical position (index of card)
            for (int n = 0; n < tableau2.length; n++) {//x positions (pile index)
                // Row 6 exists only in columns below auxIndexOffset + 4. Reaching that point in
                // the last row ends the scan and clears the animating flag.
                if (n >= auxIndexOffset + 4 && i == 6) {
                    animating = false;
                    break;
                }
                // Eliminated piles (size -1) are skipped. Other piles are assumed to hold at least
                // seven cards.
                if (tableau2[n].count != -1) //if not eliminated pile
                {
                    if (!tableau2[n].cards[i].faceUp) {
                        Card card = tableau2[n].cards[i];
                        // Positions use 8.8 fixed point: << 8 multiplies by 256. For example, a
                        // 40-pixel move over 2 steps gives prevX = (40 << 8) / 2 = 5120, which is
                        // 20 pixels per step.
                        card.offsetX = card.x << 8;
                        card.offsetY = card.y << 8;
                        card.targetX = n * columnWidth;
                        card.targetY = tableauY + i * 10;
                        card.startY = 2;
                        card.prevX = ((card.targetX - card.x) << 8) / card.startY;
                        card.prevY = ((card.targetY - card.y) << 8) / card.startY;
                        card.hidden = true;
                        //populate the animCards array
                        animCards[animCount++] = card;
                    }
                }
            }
        }
    }

    /**
     * Paints the tableau piles; while nothing moves, a playable top card is
     * sent to its foundation.
     */
    public final void paintTableau(Graphics g) {
        dragMultiplier = 0;
        for (int i = 0; i < tableau2.length; i++) {
            Pile pile;
            if (tableau2[i].count != -1) {
                pile = tableau2[i];
                // While cards move, the card beneath the top card (or an empty slot) is drawn
                // first, so the area stays filled as the top card leaves.
                if (movingCount != 0 || animCount != 0) {
                    if (pile.count > 1 && (pile.startIndex + pile.endIndex == pile.count - 1) && !pile.cards[0].hidden) {
                        pile.cards[pile.count - 2].draw(g, true);
                    } else {
                        drawBackSlot(g, i * columnWidth, tableauY);
                    }
                }

                if (pile.count != 0 && pile.cards[0].faceUp) {
                    // Aces always go to a foundation. Other cards go only up to maxRank + 1 and
                    // only onto a matching foundation card.
                    if (movingCount == 0 && animCount == 0 &&
                            (
                                pile.top().rank == 1 ||
                                foundations[(activePile + pile.top().suit)].count > 0
                                && pile.top().rank <= maxRank + 1
                                && isOneStepApart(
                                    pile.top(),
                                    foundations[(activePile + pile.top().suit)].top(),
                                    false)
                            )
                        ) {
                        int pileNum = i;
                        startCardMove(pile.top(), true);
                        // If hidden cards lie below the window, the pile is refreshed before its
                        // window is shrunk.
                        if (pile.endIndex < pile.count - 1) {
                            refreshPile(pileNum);
                        }
                        updateRunStart(pileNum);
                        if (pile.endIndex > 0) {
                            pile.endIndex--;
                        }
                        // Also scrolls when the window starts at 0 but is full. In that case
                        // startIndex can become -1.
                        if (pile.startIndex > 0 || (pile.startIndex == 0 && pile.endIndex == columnGap)) {
                            pile.startIndex--;
                            spreadPile(pile);
                        }
                        // If pile still has cards after removing the card to be animated
                        if (pile.count > 0) {
                            pile.draw(g);
                        } else {//case 0 cards
                            dragMultiplier++;
                            drawBackSlot(g, i * columnWidth, tableauY);
                        }
                        // Keeps the tableau cursor on the new top card after it leaves.
                        if (i == cursorPile && cursorActive) {
                            if (pile.startIndex == 0) {
                                cursorCard--;
                            }
                            if (pile.count == 0) {
                                cursorY = tableauY + 10;
                            } else {
                                cursorY = tableauY + (cursorCard + 1) * 10;
                            }
                            startMove((i * columnWidth + 7), cursorY);
                        }
                    } else {
                        pile.draw(g);
                    }
                } else {
                    if (pile.count == 0) {
                        dragMultiplier++;
                    }
                    drawBackSlot(g, i * columnWidth, tableauY);
                }
                // Markers show that cards are hidden above (1) or below (0) the visible window.
                if (pile.startIndex > 0) {

                    drawDiscardMarker(g, i * columnWidth, tableauY, 1);
                }
                if (pile.endIndex < pile.count - 1) {
                    drawDiscardMarker(g, i * columnWidth, tableauY, 0);
                }
            }
        }
    }

    /**
     * Paints the top-row piles before the foundations; while nothing moves, a
     * playable top card is transferred to its foundation.
     */
    public final void paintSpecialPiles(Graphics g) {
        dragThreshold = 5;
        // Only piles before activePile are drawn; the foundations themselves are painted
        // elsewhere.
        for (int i = 0; i < activePile; i++) {
            Pile pile = foundations[i];
            drawBackSlot(g, ((pile.kind) * columnWidth), stockY);

            if (movingCount == 0 && pile.count > 0 &&
                    foundations[(activePile + pile.top().suit)].count > 0
                    && pile.top().rank <= maxRank + 1
                    && isOneStepApart(
                        pile.top(),
                        foundations[(activePile + pile.top().suit)].top(),
                        false)
            ) {
                transferCards(pile.top(), foundations[(activePile + pile.top().suit)].top());
                dragThreshold--;
            } else {
                // If pile still has cards, show its top card
                if (pile.count > 0) {
                    pile.top().draw(g, true);
                    dragThreshold--;
                    // continue skips the second back-slot draw, which would cover the top card.
                    continue;
                }
            }
            drawBackSlot(g, ((pile.kind) * columnWidth), stockY);
        }
    }

}
