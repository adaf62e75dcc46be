package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class FreeCellTest {

    // The device's arrow keys: MicroEmulator maps only these (not the digit keys) to game actions.
    private static final int GAME = 3;

    private static SolitaireTHQ newBoard() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, GAME, true, false);
        idle(m);
        return m;
    }

    /** Waits until the deal and every card move are over, and a few frames more for auto-moves. */
    private static void idle(final SolitaireTHQ m) {
        // Eight quiet polls of 40 ms in a row are needed; off the game screen (12) nothing counts
        // as busy.
        for (int quiet = 0; quiet < 8; ) {
            SolitaireCanvas g = m.game;
            boolean busy = g.screen == 12 && (g.columns == null || g.dealPending || g.movingCount != 0
                    || g.queuedCount != 0 || g.cursorMoving || g.dealInProgress);
            quiet = busy ? 0 : quiet + 1;
            sleep(40);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void press(SolitaireTHQ m, int key) {
        if (key == Phone.FIRE) {
            // Two fires within 300 ms are a double click.
            sleep(350);
        }
        Phone.press(m, key);
        idle(m);
    }

    /** Cursor on the top card of tableau column col. */
    private static void toColumn(SolitaireTHQ m, int col) {
        SolitaireCanvas g = m.game;
        if (!g.cursorOnTableau) {
            press(m, Phone.DOWN);
        }
        // At most 10 steps right; the assert below catches a column never reached.
        for (int i = 0; i < 10 && g.cursorPile != col; i++) {
            press(m, Phone.RIGHT);
        }
        Pile pile = g.columns[col];
        // cursorCard counts from startIndex, so this walks down to the pile's last card.
        while (g.cursorCard + pile.startIndex < pile.count - 1) {
            press(m, Phone.DOWN);
        }
        assertEquals(col, g.cursorPile);
    }

    /** Cursor on the top-row slot of column (free cells 1 to 4, foundations 5 to 8). */
    private static void toSlot(SolitaireTHQ m, int column) {
        SolitaireCanvas g = m.game;
        // Up to 30 presses, to climb a tall column into the top row.
        for (int i = 0; i < 30 && g.cursorOnTableau; i++) {
            press(m, Phone.UP);
        }
        for (int i = 0; i < 10 && g.cursorPile != column; i++) {
            press(m, Phone.RIGHT);
        }
        assertFalse(g.cursorOnTableau);
        assertEquals(column, g.cursorPile);
    }

    /** A column whose card under the top does not go up to a foundation by itself. */
    private static int sourceColumn(SolitaireCanvas g) {
        int source = -1;
        // Only columns 1 to 8 are searched; the result is -1 when none has a second card that
        // stays put.
        for (int col = 1; col <= 8 && source < 0; col++) {
            Pile p = g.columns[col];
            // If the card under the top went up by itself once the top leaves, counts and move
            // totals would shift under the test.
            if (p.count > 1 && !canAutoMove(g, p.cards[p.count - 2])) {
                source = col;
            }
        }
        return source;
    }

    /** The top card of a sourceColumn into the free cell at column cell; returns the source column. */
    private static int topToCell(SolitaireTHQ m, int cell) {
        int source = sourceColumn(m.game);
        toColumn(m, source);
        press(m, Phone.FIRE);
        toSlot(m, cell);
        press(m, Phone.FIRE);
        return source;
    }

    private static String board(SolitaireCanvas g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.columns.length; i++) {
            sb.append(pile(g.columns[i])).append('|');
        }
        sb.append("top:");
        for (int i = 0; i < g.foundations.length; i++) {
            sb.append(pile(g.foundations[i])).append('|');
        }
        return sb.toString();
    }

    private static String pile(Pile p) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < p.count; k++) {
            Card c = p.cards[k];
            sb.append(' ').append(c.rank).append('/').append(c.suit).append(c.selected ? "*" : "");
        }
        return sb.toString();
    }

    private static boolean canAutoMove(SolitaireCanvas g, Card c) {
        // A suit's foundation is firstFoundation + suit. An Ace always goes up; any other card
        // only onto the rank below it.
        Pile f = g.foundations[g.firstFoundation + c.suit];
        return c.rank == 1 || f.count > 0 && f.top().rank + 1 == c.rank;
    }

    @Test
    public void legalAndIllegalMoves() {
        SolitaireTHQ m = newBoard();
        SolitaireCanvas g = m.game;
        // Legal: a column's top card into the empty free cell 1. The column chosen is one whose
        // next card does not go up to a foundation by itself afterwards.
        int source = sourceColumn(g);
        assertTrue(source > 0);
        Card card = g.columns[source].top();
        int count = g.columns[source].count;
        int moves = g.movesMade;
        toColumn(m, source);
        press(m, Phone.FIRE);
        assertTrue(card.selected);
        toSlot(m, 1);
        press(m, Phone.FIRE);
        // Free cell 1 is foundations[0].
        assertEquals(1, g.foundations[0].count);
        assertTrue(g.foundations[0].top() == card);
        assertEquals(count - 1, g.columns[source].count);
        assertEquals(moves + 1, g.movesMade);
        assertFalse(card.selected);

        // Illegal: a top card onto a column whose top is not one rank higher in the other colour.
        int from = -1;
        int to = -1;
        for (int a = 1; a <= 8 && to < 0; a++) {
            for (int b = 1; b <= 8 && to < 0; b++) {
                Card x = g.columns[a].top();
                Card y = g.columns[b].top();
                // Takes the first pair whose tops break the rule: from's top is not one rank below
                // to's, or both have the same colour.
                if (a != b && (x.rank + 1 != y.rank || x.isSameColor(y))) {
                    from = a;
                    to = b;
                }
            }
        }
        assertTrue(to > 0);
        String before = board(g);
        moves = g.movesMade;
        toColumn(m, from);
        press(m, Phone.FIRE);
        assertNotNull(g.heldCard);
        toColumn(m, to);
        press(m, Phone.FIRE);
        assertNull(g.heldCard);
        assertEquals(before, board(g));
        assertEquals(moves, g.movesMade);
    }

    @Test
    public void cellCardGoesOnlyToAnEmptyCell() {
        SolitaireTHQ m = newBoard();
        SolitaireCanvas g = m.game;
        // Two column tops into free cells 1 and 2, then made the 9 and 8 of a suit.
        topToCell(m, 1);
        topToCell(m, 2);
        Card nine = g.foundations[0].top();
        Card eight = g.foundations[1].top();
        int suit = nine.suit;
        // g is held as SolitaireCanvas, and swapTo takes the game canvas.
        Phone.swapTo((SolitaireGameCanvas) g, nine, 9, suit);
        Phone.swapTo((SolitaireGameCanvas) g, eight, 8, suit);
        idle(m);
        String before = board(g);
        int moves = g.movesMade;

        // Refused: the 9 onto the 8 in the other cell.
        toSlot(m, 1);
        press(m, Phone.FIRE);
        assertTrue(g.heldCard == nine);
        toSlot(m, 2);
        press(m, Phone.FIRE);
        assertNull(g.heldCard);
        assertEquals(before, board(g));
        assertEquals(moves, g.movesMade);
    }

    @Test
    public void lastMoveWins() {
        SolitaireTHQ m = newBoard();
        SolitaireCanvas g = m.game;
        // Indexed [suit][rank] with ranks 1 to 13, so 14 wide.
        Card[][] bySuit = new Card[4][14];
        for (int i = 0; i < g.columns.length; i++) {
            for (int k = 0; k < g.columns[i].count; k++) {
                bySuit[g.columns[i].cards[k].suit][g.columns[i].cards[k].rank] = g.columns[i].cards[k];
            }
        }
        for (int i = 0; i < g.foundations.length; i++) {
            for (int k = 0; k < g.foundations[i].count; k++) {
                bySuit[g.foundations[i].cards[k].suit][g.foundations[i].cards[k].rank] = g.foundations[i].cards[k];
            }
        }
        // Foundations: suit 0 up to the 10, suit 1 up to the Queen, suits 2 and 3 complete.
        // Column 1 holds the Jack of suit 0 under the King of suit 1, which is too high to go up by
        // itself; the Queen and King of suit 0 wait in columns 2 and 3.
        int[] topRank = {10, 12, 13, 13};
        Pile[] foundations = new Pile[8];
        for (int i = 0; i < 8; i++) {
            // Piles 0 to 3 are the one-card free cells, and 4 to 7 the 13-card foundations.
            foundations[i] = new Pile(i < 4 ? 1 : 13, g.pileOrder[i]);
        }
        for (int suit = 0; suit < 4; suit++) {
            Pile f = foundations[g.firstFoundation + suit];
            for (int rank = 1; rank <= topRank[suit]; rank++) {
                Card c = bySuit[suit][rank];
                c.inTableau = false;
                c.selected = false;
                c.column = f.column;
                c.x = f.column * g.columnWidth;
                c.y = g.stockY;
                f.push(c);
            }
        }
        Pile[] tableau = new Pile[g.columns.length];
        Card[][] columns = {{bySuit[0][11], bySuit[1][13]}, {bySuit[0][12]}, {bySuit[0][13]}};
        for (int col = 0; col < tableau.length; col++) {
            tableau[col] = new Pile(20, col);
            // Columns 0 and 9 are unused, marked by count -1.
            if (col == 0 || col == 9) {
                tableau[col].count = -1;
            }
            for (int k = 0; col >= 1 && col <= 3 && k < columns[col - 1].length; k++) {
                Card c = columns[col - 1][k];
                c.inTableau = true;
                c.selected = false;
                c.column = col;
                c.x = col * g.columnWidth;
                c.y = g.tableauY + k * 10;
                tableau[col].push(c);
            }
            // Every card from index 0 to the top counts as shown.
            tableau[col].startIndex = 0;
            tableau[col].endIndex = tableau[col].count - 1;
        }
        g.heldCard = null;
        g.columns = tableau;
        g.foundations = foundations;
        for (int col = 1; col <= 8; col++) {
            g.updateRunStart(col);
        }
        for (int i = 0; i < 5; i++) {
            // Every best score is 999, so the win takes position 0.
            m.pref.scores[GAME][i] = 999;
            m.pref.times[GAME][i] = "00:00";
        }
        idle(m);
        assertEquals(12, g.screen);
        // 10 + 12 + 13 + 13 = 48 cards on the foundations.
        assertEquals(48, foundations[4].count + foundations[5].count + foundations[6].count + foundations[7].count);

        // The King of suit 1 goes up by hand; then the Jack, Queen and King of suit 0 follow by
        // themselves, making 52.
        toColumn(m, 1);
        press(m, Phone.FIRE);
        toSlot(m, foundations[g.firstFoundation + 1].column);
        press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(52, foundations[4].count + foundations[5].count + foundations[6].count + foundations[7].count);
        assertTrue(g.movesMade > 0);
        assertEquals(g.movesMade, m.pref.scores[GAME][0]);
    }

    @Test
    public void saveAndContinue() {
        SolitaireTHQ m = newBoard();
        SolitaireCanvas g = m.game;
        // One card into free cell 2, and another picked up and held.
        int source = topToCell(m, 2);
        // Another column in 1 to 8: 8 wraps to 1.
        int other = source % 8 + 1;
        toColumn(m, other);
        press(m, Phone.FIRE);
        assertNotNull(g.heldCard);
        String before = board(g);
        int pile = g.cursorPile;
        int card = g.cursorCard;
        int moves = g.movesMade;
        String held = g.heldCard.rank + "/" + g.heldCard.suit;
        // Long enough that the clock is past zero before the save.
        sleep(1500);
        long elapsed = g.elapsedTime;
        assertTrue(elapsed > 0);

        Phone.saveAndQuit(m);

        Phone.openGame(m, GAME, true, true);
        idle(m);

        assertEquals(before, board(g));
        assertEquals(pile, g.cursorPile);
        assertEquals(card, g.cursorCard);
        assertTrue(g.cursorOnTableau);
        assertEquals(moves, g.movesMade);
        assertEquals(held, g.heldCard.rank + "/" + g.heldCard.suit);
        // The clock goes on from where it was.
        assertTrue(g.elapsedTime >= elapsed && g.elapsedTime < elapsed + 5000);
    }
}
