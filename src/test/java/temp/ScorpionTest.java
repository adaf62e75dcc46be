package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class ScorpionTest {

    /**
     * The currentGame index; the saved game sits in record SCORPION + 2 = 8.
     */
    private static final int SCORPION = 6;

    @Test
    public void legalAndIllegalMoves() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, SCORPION, true, false);
        settle(m);
        SolitaireGameCanvas g = m.game;
        // The deal: columns 2..8, seven cards each, three face down in the first four; stock of 3.
        for (int col = 0; col < g.columns.length; col++) {
            Pile pile = g.columns[col];
            if (col < 2 || col > 8) {
                assertEquals(-1, pile.count);
                continue;
            }
            assertEquals(7, pile.count);
            for (int j = 0; j < 7; j++) {
                // Columns 2..5 hold three face-down cards under four face-up ones; columns 6..8
                // are all face up. For example, column 4 card 2 is down and column 6 card 0 is up.
                assertEquals(j >= 3 || col > 5, pile.cards[j].isFaceUp());
                assertEquals(col * g.columnWidth, pile.cards[j].x);
                // Cards step 10 pixels down per depth, so card j lies at tableauY + 10 * j.
                assertEquals(g.tableauY + 10 * j, pile.cards[j].y);
            }
        }
        // foundations[0] is the stock: 7 columns of 7 make 49, and 49 + 3 = 52.
        assertEquals(3, g.foundations[0].count);
        assertEquals(5, g.cursorPile);
        assertEquals(6, g.cursorCard);

        // The run from the first face-up card of column 5 is to go onto column 8.
        Pile from = g.columns[5];
        Pile to = g.columns[8];
        // A King has no rank above it, so it becomes a Queen first, and the card on column 8 can
        // then be made one rank higher in the same suit.
        if (from.cards[3].rank == 13) {
            Phone.swapTo(g, from.cards[3], 12, from.cards[3].suit);
        }
        Phone.swapTo(g, to.top(), from.cards[3].rank + 1, from.cards[3].suit);
        // The top of column 5 is not to fit on column 4.
        if (SolitaireCanvas.isOneRankBelowSameSuit(from.top(), g.columns[4].top())) {
            Phone.swapTo(g, g.columns[4].top(), g.columns[2].cards[0].rank, g.columns[2].cards[0].suit);
        }

        // Illegal: the top of column 5 onto column 4.
        String before = Phone.board(g);
        // The cursor starts on column 5 card 6: fire picks up the top, left goes to column 4, and
        // fire drops it there.
        keys(m, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        settle(m);
        assertEquals(before, Phone.board(g));
        assertNull(g.heldCard);
        assertEquals(0, g.movesMade);

        // Legal: the four face-up cards of column 5 onto column 8; the card beneath turns up.
        Card run = from.cards[3];
        // From card 6, three ups reach card 3, the first face-up one, so the held card is the base
        // of a four-card run.
        keys(m, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertSame(run, g.heldCard);
        keys(m, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        settle(m);
        assertEquals(3, from.count);
        assertTrue(from.top().isFaceUp());
        // 7 + 4 = 11, and the run's base is at index 7, so its y is tableauY + 10 * 7 = tableauY +
        // 70.
        assertEquals(11, to.count);
        assertSame(run, to.cards[7]);
        assertEquals(g.tableauY + 70, run.y);
        assertFalse(run.selected);
        assertEquals(1, g.movesMade);
        assertEquals(8, g.cursorPile);
        // After the move the cursor follows to the new top of column 8, index 10.
        assertEquals(10, g.cursorCard);
    }

    @Test
    public void lastSetWins() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, SCORPION, true, false);
        settle(m);
        SolitaireGameCanvas g = m.game;
        // Three sets are off; column 2 holds King to 2 of the last suit, column 3 its Ace.
        Card[] deck = new Card[52];
        // The 49 column cards plus the 3 stock cards make all 52 cards, which are then rewritten
        // in place.
        int n = 0;
        for (int col = 2; col <= 8; col++) {
            for (int j = 0; j < g.columns[col].count; j++) {
                deck[n++] = g.columns[col].cards[j];
            }
            g.columns[col].count = 0;
        }
        for (int j = 0; j < g.foundations[0].count; j++) {
            deck[n++] = g.foundations[0].cards[j];
        }
        g.foundations[0].count = 0;
        g.dealCount = 0;
        for (int k = 0; k < 52; k++) {
            Card card = deck[k];
            // Each block of 13 runs King down to Ace. k = 0 gives the King of suit 0, and k = 12
            // gives its Ace.
            card.rank = 13 - k % 13;
            card.suit = k / 13;
            card.face = 1;
            card.placed = true;
            if (card.suit < 3) {
                // Suits 0..2 fill foundations 1..3 as finished sets. Suit 3 stays on the board:
                // its Ace goes to column 3 and the rest to column 2.
                Pile set = g.foundations[card.suit + 1];
                card.inTableau = false;
                card.column = set.column;
                card.x = set.column * g.columnWidth;
                card.y = g.stockY;
                set.push(card);
            } else {
                int col = card.rank == 1 ? 3 : 2;
                Pile pile = g.columns[col];
                card.inTableau = true;
                card.column = col;
                card.x = col * g.columnWidth;
                // y uses the count before push, so the cards stack 10 pixels apart.
                card.y = g.tableauY + 10 * pile.count;
                pile.push(card);
            }
        }
        g.refreshPile(2);
        g.refreshPile(3);
        g.completedRuns = 3;
        g.movesMade = 40;
        // A win at 40 + 1 = 41 moves must add exactly one more 41 to the best scores.
        int best = Phone.count(m.pref.scores[SCORPION], 41);

        // The cursor is on empty column 5: left to 4, left to the Ace, fire, left to 2, fire.
        keys(m, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(4, g.completedRuns);
        assertEquals(0, g.columns[2].count);
        // Sets fill the foundations in order, so the fourth set lands in foundations[4].
        assertEquals(13, g.foundations[4].count);
        assertEquals(41, g.movesMade);
        assertEquals(best + 1, Phone.count(m.pref.scores[SCORPION], 41));
        boolean timed = false;
        for (int i = 0; i < 5; i++) {
            // The stored time beside the new 41 must match the time text shown for the finished
            // game.
            timed |= m.pref.scores[SCORPION][i] == 41 && m.pref.times[SCORPION][i].equals(g.finalTimeText);
        }
        assertTrue(timed);
    }

    @Test
    public void stockDealCompletesASetInAnotherColumn() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        SolitaireGameCanvas g = cursorOnStock(m);
        // Column 3 holds King to 2 of suit 3, and the stock deals it the Ace; columns 2 and 4 get
        // the Queen and King of suit 0.
        Card[] stock = g.foundations[0].cards;
        // stock[0..2] become the King of suit 0, the Ace of suit 3 and the Queen of suit 0.
        int[][] dealt = {{13, 0}, {1, 3}, {12, 0}};
        for (int i = 0; i < 3; i++) {
            stock[i].rank = dealt[i][0];
            stock[i].suit = dealt[i][1];
        }
        // The board takes the other 52 - 3 = 49 cards.
        Card[] cards = new Card[49];
        int n = 0;
        for (int col = 2; col <= 8; col++) {
            for (int j = 0; j < g.columns[col].count; j++) {
                cards[n++] = g.columns[col].cards[j];
            }
            g.columns[col].count = 0;
        }
        int[] others = {2, 4, 5, 6, 7, 8};
        n = 0;
        for (int suit = 3; suit >= 0; suit--) {
            for (int rank = 13; rank >= 1; rank--) {
                // These three cards are already in the stock, so no card appears twice.
                if (suit == 3 && rank == 1 || suit == 0 && rank >= 12) {
                    continue;
                }
                Card card = cards[n++];
                card.rank = rank;
                card.suit = suit;
                card.face = 1;
                card.placed = true;
                // n is already incremented here, so others[n % 6] spreads the cards round the six
                // other columns.
                int col = suit == 3 ? 3 : others[n % others.length];
                Pile pile = g.columns[col];
                card.column = col;
                card.x = col * g.columnWidth;
                card.y = g.tableauY + 10 * pile.count;
                pile.push(card);
            }
        }
        for (int col = 2; col <= 8; col++) {
            g.refreshPile(col);
        }

        keys(m, Phone.FIRE);
        settle(m);
        assertEquals(1, g.completedRuns);
        // Column 3 is empty because the set was taken off straight after the deal, with no move
        // made.
        assertEquals(0, g.columns[3].count);
    }

    @Test
    public void downFromTheStockGoesToTheFirstFaceUpCard() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        SolitaireGameCanvas g = cursorOnStock(m);
        // Column 2, under the stock, turned all face up: down lands on its first card.
        Pile pile = g.columns[2];
        for (int j = 0; j < pile.count; j++) {
            pile.cards[j].face = 1;
        }
        keys(m, Phone.DOWN);
        assertTrue(g.cursorOnTableau);
        assertEquals(2, g.cursorPile);
        assertEquals(0, g.cursorCard);
        assertEquals(g.tableauY + 5, g.cursorY);
    }

    @Test
    public void saveAndContinue() throws Exception {
        final SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, SCORPION, true, false);
        settle(m);
        SolitaireGameCanvas g = m.game;
        // One legal move (top of column 5 onto column 8), then the top of column 8 is picked up.
        Card top = g.columns[5].top();
        if (top.rank == 13) {
            Phone.swapTo(g, top, 12, top.suit);
        }
        Phone.swapTo(g, g.columns[8].top(), top.rank + 1, top.suit);
        keys(m, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        settle(m);
        assertEquals(1, g.movesMade);
        keys(m, Phone.FIRE, Phone.LEFT);
        settle(m);
        // This wait lets at least a second pass on the clock, so the check of elapsed >= 1000
        // means something.
        Thread.sleep(1500);
        assertNotNull(g.heldCard);
        String before = Phone.board(g);
        int pile = g.cursorPile;
        int card = g.cursorCard;
        int x = g.cursorX;
        int y = g.cursorY;
        // The card is compared by value, because the board is rebuilt from the record when the
        // game continues.
        String held = g.heldCard.rank + "/" + g.heldCard.suit + "@" + g.heldCard.column;
        long elapsed = g.elapsedTime;

        Phone.saveAndQuit(m);
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, true);
        // A record longer than one byte shows the game was written there.
        assertTrue(store.getRecord(SCORPION + 2).length > 1);
        store.closeRecordStore();

        Phone.openGame(m, SCORPION, true, true);
        settle(m);
        assertEquals(before, Phone.board(g));
        assertEquals(pile, g.cursorPile);
        assertEquals(card, g.cursorCard);
        assertEquals(x, g.cursorX);
        assertEquals(y, g.cursorY);
        assertEquals(held, g.heldCard.rank + "/" + g.heldCard.suit + "@" + g.heldCard.column);
        assertEquals(1, g.movesMade);
        // The clock goes on from where it stood, not from the time spent in the menus.
        assertTrue(elapsed >= 1000);
        // After continuing, the clock must be within a second of the saved time.
        assertTrue(g.elapsedTime >= elapsed && g.elapsedTime < elapsed + 1000);
    }

    /** A new untimed deal, the cursor moved down from the bottom card of column 5 to the stock. */
    private static SolitaireGameCanvas cursorOnStock(SolitaireTHQ m) throws Exception {
        Phone.openGame(m, SCORPION);
        settle(m);
        SolitaireGameCanvas g = m.game;
        keys(m, Phone.DOWN);
        assertFalse(g.cursorOnTableau);
        assertEquals(g.foundations[0].column, g.cursorPile);
        return g;
    }

    /** Board keys, each once the last has played out (fire is dropped while the cursor slides). */
    private static void keys(SolitaireTHQ m, int... keys) {
        for (int key : keys) {
            Phone.press(m, key);
            waitIdle(m);
        }
    }

    /** Waits until the deal or move has played out and no set is being taken off. */
    private static void settle(SolitaireTHQ m) throws InterruptedException {
        // Twice, as a card uncovered by a move is turned one frame after the move lands.
        waitIdle(m);
        Thread.sleep(150);
        waitIdle(m);
    }

    private static void waitIdle(final SolitaireTHQ m) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                SolitaireGameCanvas g = m.game;
                return g.columns != null && !g.dealInProgress && !g.dealPending && !g.cursorMoving && g.movingCount == 0
                        && g.queuedCount == 0 && g.completedRunPile == -1;
            }
        });
    }
}
