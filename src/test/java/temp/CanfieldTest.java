package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class CanfieldTest {

    private static final int CANFIELD = 5;

    @Test
    public void legalAndIllegalMoves() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, CANFIELD, false, false);
        settle(m);
        final SolitaireGameCanvas g = m.game;
        // The deal: 13 reserve cards in column 2 (only the top face up), one face-up card in each
        // of columns 5 to 8, 35 in the stock. A card of the base rank goes up on its own.
        int onBoard = 0;
        for (int col = 0; col < g.columns.length; col++) {
            Pile pile = g.columns[col];
            // Only the reserve (column 2) and columns 5 to 8 are in play; the rest are marked
            // unused with count -1.
            if (col != 2 && (col < 5 || col > 8)) {
                assertEquals(-1, pile.count);
                continue;
            }
            onBoard += pile.count;
            for (int j = 0; j < pile.count; j++) {
                assertEquals(j == pile.count - 1, pile.cards[j].isFaceUp());
                // Cards fan down 10 pixels apiece from tableauY, at column * columnWidth.
                assertEquals(col * g.columnWidth, pile.cards[j].x);
                assertEquals(g.tableauY + 10 * j, pile.cards[j].y);
            }
            if (col > 2) {
                assertEquals(1, pile.count);
            }
        }
        // Foundations 2 to 5 hold suits 0 to 3 in order; 0 is the stock and 1 the waste.
        for (int f = 2; f < 6; f++) {
            for (int j = 0; j < g.foundations[f].count; j++) {
                onBoard++;
                assertEquals(f - 2, g.foundations[f].cards[j].suit);
            }
            if (g.foundations[f].count > 0) {
                assertEquals(g.baseRank, g.foundations[f].cards[0].rank);
            }
        }
        // 13 in the reserve plus 4 in the columns, wherever the base-rank cards went; with the 35
        // in the stock that is 52.
        assertEquals(17, onBoard);
        assertEquals(35, g.foundations[0].count);
        assertEquals(35, g.stockLeft);
        assertEquals(0, g.foundations[1].count);
        assertEquals(6, g.cursorPile);
        assertEquals(0, g.cursorCard);
        assertTrue(g.cursorOnTableau);

        // Column 6 gets a red card one below the black top of column 5, and column 7 a red top
        // of that same black rank. The reserve's top two are kept off the foundations.
        arrange(m, new Runnable() {
            public void run() {
                Phone.swapTo(g, g.columns[5].top(), rank(g, 7), 0);
                Phone.swapTo(g, g.columns[6].top(), rank(g, 6), 1);
                Phone.swapTo(g, g.columns[7].top(), rank(g, 7), 1);
                Pile reserve = g.columns[2];
                Phone.swapTo(g, reserve.top(), rank(g, 9), 2);
                Phone.swapTo(g, reserve.cards[reserve.count - 2], rank(g, 10), 3);
            }
        });
        int moves = g.movesMade;
        Card moved = g.columns[6].top();
        Card reserveTop = g.columns[2].top();
        int reserveCount = g.columns[2].count;

        // Illegal: red onto red (column 6 onto column 7).
        String before = Phone.board(g);
        // The cursor starts on column 6: pick up its top, step to 7, try to drop there.
        keys(m, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        settle(m);
        assertEquals(before, Phone.board(g));
        assertNull(g.heldCard);
        assertEquals(moves, g.movesMade);

        // Legal: column 6 onto column 5; the reserve top then fills column 6 and the card under
        // it turns up. The move and the refill count one each.
        keys(m, Phone.LEFT, Phone.FIRE);
        assertSame(moved, g.heldCard);
        keys(m, Phone.LEFT, Phone.FIRE);
        settle(m);
        assertEquals(2, g.columns[5].count);
        assertSame(moved, g.columns[5].top());
        assertEquals(g.tableauY + 10, moved.y);
        assertFalse(moved.selected);
        assertEquals(1, g.columns[6].count);
        assertSame(reserveTop, g.columns[6].top());
        assertEquals(reserveCount - 1, g.columns[2].count);
        assertTrue(g.columns[2].top().isFaceUp());
        assertEquals(moves + 2, g.movesMade);
        assertEquals(5, g.cursorPile);
        // The cursor follows the drop onto the new top, index 1.
        assertEquals(1, g.cursorCard);
    }

    @Test
    public void lastCardWins() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, CANFIELD, false, false);
        settle(m);
        final SolitaireGameCanvas g = m.game;
        // Every card but the last of suit 3 is on its foundation, from the base rank round to the
        // rank below it; that last card is alone in the stock.
        arrange(m, new Runnable() {
            public void run() {
                Card[] deck = new Card[52];
                int n = 0;
                // The waste shares its cards with the stock, so it is left out.
                for (int p = 0; p < g.columns.length + g.foundations.length; p++) {
                    Pile pile = p < g.columns.length ? g.columns[p] : g.foundations[p - g.columns.length];
                    // count > 0 also skips the unused columns, whose count is -1.
                    if (pile.count > 0 && pile != g.foundations[1]) {
                        for (int j = 0; j < pile.count; j++) {
                            deck[n++] = pile.cards[j];
                        }
                        pile.count = 0;
                    }
                }
                g.foundations[1].count = 0;
                for (int col = 0; col < g.columns.length; col++) {
                    if (g.columns[col].count != -1) {
                        // Only columns in play are refreshed, now that they are empty.
                        g.refreshPile(col);
                    }
                }
                // Card k becomes suit k / 13 and the (k % 13 + 1)th rank from the base, so each
                // foundation runs up from the base, and card 51 is the rank just below the base in
                // suit 3.
                for (int k = 0; k < 52; k++) {
                    Card card = deck[k];
                    card.suit = k / 13;
                    card.rank = rank(g, k % 13 + 1);
                    card.inTableau = false;
                    card.selected = false;
                    card.hidden = false;
                    card.y = g.stockY;
                    Pile pile = k == 51 ? g.foundations[0] : g.foundations[2 + card.suit];
                    // Only card 51 lies face down and unplaced, in the stock.
                    card.face = k == 51 ? 0 : 1;
                    card.placed = k != 51;
                    card.column = pile.column;
                    card.x = pile.column * g.columnWidth;
                    pile.push(card);
                }
                g.stockLeft = 1;
                g.dealCount = 1;
                // Turning that card and its going up add the two moves that make the 62 asserted
                // below.
                g.movesMade = 60;
            }
        });
        // Compared after the win, which must raise it by exactly one.
        int best = Phone.count(m.pref.scores[CANFIELD], 62);

        // Up to the foundation row, left to the stock, and fire: the card turns onto the waste and
        // goes up on its own.
        keys(m, Phone.UP, Phone.LEFT, Phone.LEFT);
        assertEquals(2, g.cursorPile);
        assertFalse(g.cursorOnTableau);
        keys(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        for (int f = 2; f < 6; f++) {
            assertEquals(13, g.foundations[f].count);
        }
        assertEquals(62, g.movesMade);
        assertEquals(best + 1, Phone.count(m.pref.scores[CANFIELD], 62));
    }

    @Test
    public void saveAndContinue() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, CANFIELD, false, false);
        settle(m);
        final SolitaireGameCanvas g = m.game;
        // Three cards turned from the stock, then the waste top picked up. The three are kept off
        // the foundations.
        arrange(m, new Runnable() {
            public void run() {
                Pile stock = g.foundations[0];
                for (int k = 1; k <= 3; k++) {
                    // The stock's top three get suits 1 to 3 and ranks 7 to 9 steps above the
                    // base.
                    Phone.swapTo(g, stock.cards[stock.count - k], rank(g, 7 + k), k);
                }
            }
        });
        keys(m, Phone.UP);
        while (g.cursorPile != 2) {
            keys(m, Phone.LEFT);
        }
        // Fire turns three (35 down to 32 left), right goes to the waste at pile 3, and fire picks
        // up its top.
        keys(m, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(3, g.cursorPile);
        assertEquals(32, g.stockLeft);
        assertNotNull(g.heldCard);
        String before = Phone.board(g);
        int pile = g.cursorPile;
        int card = g.cursorCard;
        int x = g.cursorX;
        int y = g.cursorY;
        boolean active = g.cursorOnTableau;
        int base = g.baseRank;
        int moves = g.movesMade;
        String held = g.heldCard.rank + "/" + g.heldCard.suit + "@" + g.heldCard.column;
        long elapsed = g.elapsedTime;

        Phone.saveAndQuit(m);
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, true);
        // The save of game n is record n + 2; more than one byte means a game was written.
        assertTrue(store.getRecord(CANFIELD + 2).length > 1);
        store.closeRecordStore();

        // The last argument true continues the saved game.
        Phone.openGame(m, CANFIELD, false, true);
        settle(m);
        assertEquals(before, Phone.board(g));
        assertEquals(pile, g.cursorPile);
        assertEquals(card, g.cursorCard);
        assertEquals(x, g.cursorX);
        assertEquals(y, g.cursorY);
        assertEquals(active, g.cursorOnTableau);
        assertEquals(base, g.baseRank);
        assertEquals(32, g.stockLeft);
        assertEquals(held, g.heldCard.rank + "/" + g.heldCard.suit + "@" + g.heldCard.column);
        assertEquals(moves, g.movesMade);
        // The clock goes on from the saved time and never back to zero.
        assertTrue(g.elapsedTime >= elapsed);
    }

    /** The rank that is k - 1 steps above the base rank (k = 1 is the base), round past King. */
    private static int rank(SolitaireGameCanvas g, int k) {
        return (g.baseRank + k - 2) % 13 + 1;
    }

    /** Changes the board between two frames, on the thread that paints, then lets it settle. */
    private static void arrange(SolitaireTHQ m, Runnable change) throws Exception {
        // A one-element array, as the anonymous Runnable can only write through a final reference.
        final boolean[] done = new boolean[1];
        final Runnable r = change;
        // callSerially runs the change on the event thread between paints, so no frame sees the
        // board half changed.
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        settle(m);
    }

    /** Board keys, each once the last has played out. */
    private static void keys(SolitaireTHQ m, int... keys) throws InterruptedException {
        for (int key : keys) {
            Phone.press(m, key);
            settle(m);
        }
    }

    /**
     * Waits until the deal or move has played out: no card in flight for a few frames, as a
     * card is turned up or an empty column filled one frame after a move lands.
     */
    private static void settle(final SolitaireTHQ m) throws InterruptedException {
        int quiet = 0;
        long end = System.currentTimeMillis() + 20000;
        // Idle must hold for 10 polls in a row, about 200 ms; any busy poll starts the count over.
        while (quiet < 10) {
            if (System.currentTimeMillis() > end) {
                SolitaireGameCanvas g = m.game;
                // The message lists every flag the idle check reads, to show which one never
                // cleared.
                throw new AssertionError("timed out " + g.screen + " " + (g.columns == null) + " " + g.dealInProgress + " " + g.dealPending + " " + g.cursorMoving + " " + g.movingCount + " " + g.queuedCount + " " + g.movingCards[0]);
            }
            Thread.sleep(20);
            SolitaireGameCanvas g = m.game;
            boolean idle = g.columns != null && !g.dealInProgress && !g.dealPending && !g.cursorMoving
                    && g.movingCount == 0 && g.queuedCount == 0;
            quiet = idle ? quiet + 1 : 0;
        }
    }
}
