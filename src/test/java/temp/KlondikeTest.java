package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Card;
import unnamed.Pile;

/**
 * Klondike (currentGame 0) played through keyPressed: stock at column 2, waste at 3, suit
 * foundations at 5 to 8, tableau columns 2 to 8.
 * The win runs last: from its result screen the main menu comes back on its second row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KlondikeTest {

    /** Waits until the deal, every card flight and every flip are done, three times over. */
    private static void idle(final SolitaireTHQ m) {
        // The board counts as still only on screen 12 with no card moving or queued, no deal
        // pending and the cursor at rest.
        Phone.Condition quiet = new Phone.Condition() {
            public boolean holds() {
                SolitaireGameCanvas g = m.game;
                if (g.screen != 12 || g.movingCount != 0 || g.queuedCount != 0 || g.dealPending || g.cursorMoving
                        || g.columns == null) {
                    return false;
                }
                for (int i = 0; i < g.columns.length; i++) {
                    // A non-empty column whose top card is not at face 1, or is still hidden, is
                    // taken as a flip in progress. Empty columns pass.
                    if (g.columns[i].count > 0 && (g.columns[i].top().face != 1 || g.columns[i].top().hidden)) {
                        return false;
                    }
                }
                return true;
            }
        };
        // The condition must hold three times, 150 ms apart, so a still moment between one
        // animation and the next does not end the wait.
        for (int k = 0; k < 3; k++) {
            Phone.waitFor(quiet);
            try {
                // also keeps two fire presses from counting as a double press (300 ms)
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void press(SolitaireTHQ m, int key) {
        Phone.press(m, key);
        idle(m);
    }

    private static SolitaireTHQ newGame() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, 0);
        idle(m);
        return m;
    }

    /** Up into the top row, then left to the stock. */
    private static void toStock(SolitaireTHQ m) {
        while (m.game.cursorOnTableau) {
            press(m, Phone.UP);
        }
        // foundations[0] is the stock, so its column is where the cursor stops.
        while (m.game.cursorPile != m.game.foundations[0].column) {
            press(m, Phone.LEFT);
        }
    }

    /** Right along the tableau to the column. */
    private static void toColumn(SolitaireTHQ m, int column) {
        while (m.game.cursorPile != column) {
            press(m, Phone.RIGHT);
        }
    }

    private static void swap(Card a, Card b) {
        int rank = a.rank;
        int suit = a.suit;
        a.rank = b.rank;
        a.suit = b.suit;
        b.rank = rank;
        b.suit = suit;
    }

    private static boolean red(Card c) {
        return c.suit == 1 || c.suit == 2;
    }

    /**
     * Gives card c the identity of another stock, waste or tableau card of that rank and colour
     * (the two swap), leaving the cards in keep alone.
     */
    private static void make(SolitaireGameCanvas g, Card c, int rank, boolean red, Card... keep) {
        // The cards searched are those of every column plus foundations[0]. The suit foundations
        // are never touched.
        Pile[] piles = new Pile[g.columns.length + 1];
        System.arraycopy(g.columns, 0, piles, 0, g.columns.length);
        piles[g.columns.length] = g.foundations[0];
        for (int p = 0; p < piles.length; p++) {
            search: for (int i = 0; i < piles[p].count; i++) {
                Card other = piles[p].cards[i];
                // Skips c itself and any card of another rank or colour.
                if (other == c || other.rank != rank || red(other) != red) {
                    continue;
                }
                for (int k = 0; k < keep.length; k++) {
                    if (other == keep[k]) {
                        // A card in keep is never taken, so cards the test has already arranged
                        // keep their identity.
                        continue search;
                    }
                }
                // Only rank and suit change hands. The Card objects stay where they lie, so
                // references the test holds still name the same places.
                swap(c, other);
                return;
            }
        }
        // Fails when every card of that rank and colour is c or in keep.
        throw new AssertionError("no " + rank);
    }

    /** Keeps aces off the three cards the next draw turns over. */
    private static void noAcesOnTopOfStock(SolitaireGameCanvas g) {
        Pile stock = g.foundations[0];
        // The draw turns over cards stockLeft - 3 to stockLeft - 1. With 24 left that is cards 21
        // to 23, and 21 remain afterwards. This needs stockLeft of at least 3.
        for (int i = g.stockLeft - 3; i < g.stockLeft; i++) {
            if (stock.cards[i].rank == 1) {
                // An ace becomes a 5 of its colour. All three drawn cards are kept, so the 5 is
                // not taken from among them.
                make(g, stock.cards[i], 5, red(stock.cards[i]), stock.cards[g.stockLeft - 3],
                        stock.cards[g.stockLeft - 2], stock.cards[g.stockLeft - 1]);
            }
        }
    }

    private static String piles(SolitaireGameCanvas g) {
        StringBuffer sb = new StringBuffer();
        Pile[][] all = {g.foundations, g.columns};
        for (int a = 0; a < all.length; a++) {
            for (int i = 0; i < all[a].length; i++) {
                Pile p = all[a][i];
                sb.append(a == 0 ? 'F' : 'T').append(i).append(':');
                for (int j = 0; j < p.count; j++) {
                    Card c = p.cards[j];
                    sb.append(' ').append(c.rank).append('/').append(c.suit).append('/').append(c.face)
                            .append(c.selected ? "*" : "");
                }
                sb.append('\n');
            }
        }
        // The stock count is part of the text, so a draw alone makes two snapshots differ.
        return sb.append("stock ").append(g.stockLeft).append(" of ").append(g.dealCount).toString();
    }

    @Test
    public void legalAndIllegalMoves() {
        SolitaireTHQ m = newGame();
        SolitaireGameCanvas g = m.game;
        // The stock: fire turns three cards onto the waste.
        noAcesOnTopOfStock(g);
        toStock(m);
        int moves = g.movesMade;
        press(m, Phone.FIRE);
        // foundations[1] is the waste: 3 cards turned over, 24 - 3 = 21 left.
        assertEquals(3, g.foundations[1].count);
        assertEquals(21, g.stockLeft);
        assertEquals(moves + 1, g.movesMade);

        // Column 6's top (on a face-down card) goes onto column 7, whose top is made one rank
        // higher and of the other colour; column 8's top is made a King of the same colour.
        Pile six = g.columns[6];
        Pile seven = g.columns[7];
        Card moved = six.top();
        // A King would need a rank-14 target on column 7, so it is made a 9 instead.
        if (moved.rank == 13) {
            make(g, moved, 9, red(moved));
        }
        Card under = six.cards[six.count - 2];
        if (under.rank == 1) {
            make(g, under, 6, red(under), moved);
        }
        // A legal target: one rank higher and the other colour. A red 7 gets a black 8.
        make(g, seven.top(), moved.rank + 1, !red(moved), moved, under);
        // A King of the moved card's own colour refuses it whatever its rank.
        make(g, g.columns[8].top(), 13, red(moved), moved, under, seven.top());
        int sixCount = six.count;
        int sevenCount = seven.count;
        press(m, Phone.DOWN);
        toColumn(m, 6);
        press(m, Phone.FIRE);
        assertTrue(moved.selected);
        // From column 6 to column 7, the target.
        press(m, Phone.RIGHT);
        moves = g.movesMade;
        press(m, Phone.FIRE);
        assertEquals(sixCount - 1, six.count);
        assertEquals(1, under.face);
        assertEquals(sevenCount + 1, seven.count);
        assertTrue(seven.top() == moved);
        assertEquals(moves + 1, g.movesMade);

        // The moved card does not go on column 8: nothing changes but the selection.
        press(m, Phone.FIRE);
        assertTrue(g.heldCard == moved);
        press(m, Phone.RIGHT);
        String before = piles(g);
        // An illegal drop: only the selection is dropped.
        press(m, Phone.FIRE);
        assertNull(g.heldCard);
        assertFalse(moved.selected);
        // The snapshot before was taken with the card marked "*", so the mark is removed before
        // comparing.
        assertEquals(before.replace("*", ""), piles(g));
        assertEquals(moves + 1, g.movesMade);
    }

    @Test
    public void winWithTheLastKing() {
        SolitaireTHQ m = newGame();
        SolitaireGameCanvas g = m.game;
        // Foundations full but for the King of suit 3, which lies alone on column 8.
        for (int suit = 0; suit < 4; suit++) {
            // Suits 0 to 2 hold ace to King; suit 3 holds ace to Queen.
            Pile foundation = new Pile(13, g.foundations[2 + suit].column);
            for (int rank = 1; rank <= (suit == 3 ? 12 : 13); rank++) {
                // In this numbering, suit * 13 + rank gives 52 for the King of suit 3.
                Card c = new Card(suit * 13 + rank, 1);
                c.x = foundation.column * g.columnWidth;
                c.y = g.stockY;
                c.column = foundation.column;
                foundation.push(c);
            }
            g.foundations[2 + suit] = foundation;
        }
        for (int col = 2; col <= 8; col++) {
            g.columns[col] = new Pile(20, col);
            g.columns[col].startIndex = g.columns[col].endIndex = -1;
        }
        Card king = new Card(52, 1);
        king.inTableau = true;
        king.column = 8;
        king.x = 8 * g.columnWidth;
        king.y = g.tableauY;
        g.columns[8].push(king);
        g.columns[8].startIndex = g.columns[8].endIndex = 0;
        // An empty stock and waste leave the King as the only card off the foundations.
        g.foundations[0] = new Pile(24, g.foundations[0].column);
        g.foundations[1] = new Pile(24, g.foundations[1].column);
        g.stockLeft = g.dealCount = 0;
        int moves = g.movesMade;

        toColumn(m, 8);
        press(m, Phone.FIRE);
        // UP from column 8 puts the cursor on the suit-3 foundation, foundations[5], which is also
        // column 8.
        press(m, Phone.UP);
        assertEquals(8, g.cursorPile);
        // Uses the plain press: idle would wait for screen 12, but the win moves on to the result
        // screen 13.
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(13, g.foundations[5].count);
        assertEquals(moves + 1, g.movesMade);
        boolean listed = false;
        // The new score, moves + 1, must be among the five listed.
        for (int i = 0; i < 5; i++) {
            listed |= m.pref.scores[0][i] == moves + 1;
        }
        assertTrue(listed);
    }

    @Test
    public void saveAndContinue() {
        SolitaireTHQ m = newGame();
        SolitaireGameCanvas g = m.game;
        noAcesOnTopOfStock(g);
        toStock(m);
        press(m, Phone.FIRE);
        press(m, Phone.RIGHT);
        press(m, Phone.FIRE);
        assertNotNull(g.heldCard);
        String piles = piles(g);
        String cursor = g.cursorPile + " " + g.cursorCard + " " + g.cursorOnTableau + " " + g.cursorX + " " + g.cursorY;
        String held = g.heldCard.rank + "/" + g.heldCard.suit;
        int moves = g.movesMade;
        long elapsed = g.elapsedTime;

        Phone.saveAndQuit(m);

        // resume is true, so the saved-game question is answered with continue.
        Phone.openGame(m, 0, false, true);
        idle(m);
        assertEquals(piles, piles(g));
        assertEquals(cursor, g.cursorPile + " " + g.cursorCard + " " + g.cursorOnTableau + " " + g.cursorX + " " + g.cursorY);
        assertEquals(held, g.heldCard.rank + "/" + g.heldCard.suit);
        assertEquals(moves, g.movesMade);
        // The clock may move on only while the menus are crossed; 3 s is allowed.
        assertTrue(Math.abs(g.elapsedTime - elapsed) < 3000);
    }
}
