/*
 * Tests Golf, game 4, through key presses: the deal, turning the stock, column tops played onto
 * the waste, a win on the last column card, a loss when the stock runs out, and save and continue.
 * As the tests use them, foundations[0] is the stock, foundations[1] the waste, and columns 1 to 7
 * the tableau, while columns 0 and 8 hold count -1. press waits for idle after each key, so each
 * assert sees a settled board. board turns every pile into a string that before-and-after checks
 * compare.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class GolfTest {

    // MicroEmulator's device maps game actions only from its own arrow and select key codes.

    private static void idle(final SolitaireGameCanvas g) {
        // Idle means no card moving or queued, no deal pending or running, and the cursor at rest.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return g.movingCount == 0 && g.queuedCount == 0 && !g.dealPending && !g.dealInProgress && !g.cursorMoving;
            }
        });
    }

    private static void press(SolitaireTHQ m, int key) {
        Phone.press(m, key);
        idle(m.game);
    }

    /** Moves the cursor right along the tableau until it is on the column. */
    private static void toColumn(SolitaireTHQ m, int column) {
        // At most ten steps right; if the column is not reached by then, the assert fails.
        for (int i = 0; i < 10 && m.game.cursorPile != column; i++) {
            press(m, Phone.RIGHT);
        }
        assertEquals(column, m.game.cursorPile);
    }

    /**
     * Returns the first non-empty column, from 1 to 7, whose top is adjacent in rank to the waste
     * top when playable is true (or not adjacent when it is false), else -1.
     */
    private static int column(SolitaireGameCanvas g, boolean playable) {
        for (int j = 1; j <= 7; j++) {
            Pile pile = g.columns[j];
            if (pile.count > 0 && SolitaireCanvas.isAdjacentRank(pile.top(), g.foundations[1].top()) == playable) {
                return j;
            }
        }
        return -1;
    }

    private static String board(SolitaireGameCanvas g) {
        StringBuffer s = new StringBuffer();
        // Count, then each card's rank, suit, face, placed flag and position, so a change to any
        // of these changes the string.
        Pile[][] groups = {g.columns, g.foundations};
        for (int k = 0; k < groups.length; k++) {
            for (int j = 0; j < groups[k].length; j++) {
                Pile pile = groups[k][j];
                s.append(pile.count).append(':');
                for (int i = 0; i < pile.count; i++) {
                    Card c = pile.cards[i];
                    s.append(c.rank).append('/').append(c.suit).append('/').append(c.face).append(c.placed)
                            .append('@').append(c.x).append(',').append(c.y).append(' ');
                }
                s.append('|');
            }
        }
        return s.toString();
    }

    private static SolitaireTHQ openGolf() {
        SolitaireTHQ m = Phone.menu();
        // Third argument false plays untimed; fourth false deals a new game instead of continuing.
        Phone.openGame(m, 4, false, false);
        return m;
    }

    @Test
    public void legalAndIllegalMoves() {
        SolitaireTHQ m = openGolf();
        SolitaireGameCanvas g = m.game;
        // dealt: seven columns of five face-up cards, 16 in the stock, one on the waste
        for (int j = 1; j <= 7; j++) {
            assertEquals(5, g.columns[j].count);
            for (int i = 0; i < 5; i++) {
                Card c = g.columns[j].cards[i];
                assertTrue(c.isFaceUp() && c.placed && !c.hidden);
                assertEquals(j * g.columnWidth, c.x);
                assertEquals(g.tableauY + i * 10, c.y);
            }
        }
        assertEquals(-1, g.columns[0].count);
        assertEquals(-1, g.columns[8].count);
        assertEquals(16, g.foundations[0].count);
        assertEquals(1, g.foundations[1].count);
        int moves = g.movesMade;

        // fire on the stock turns its top card onto the waste
        press(m, Phone.UP);
        // UP from the tableau lands on the stock's column.
        assertEquals(g.foundations[0].column, g.cursorPile);
        Card turned = g.foundations[0].top();
        press(m, Phone.FIRE);
        assertEquals(15, g.foundations[0].count);
        // dealCount follows the stock's size, going from 16 to 15 here.
        assertEquals(15, g.dealCount);
        assertSame(turned, g.foundations[1].top());
        assertEquals(++moves, g.movesMade);
        press(m, Phone.DOWN);

        // a column top that is not next in rank to the waste top stays where it is
        while (column(g, false) < 0) {
            press(m, Phone.UP);
            press(m, Phone.FIRE);
            press(m, Phone.DOWN);
            moves = g.movesMade;
        }
        toColumn(m, column(g, false));
        String before = board(g);
        press(m, Phone.FIRE);
        assertEquals(before, board(g));
        assertEquals(moves, g.movesMade);

        // a column top next in rank to the waste top goes onto the waste
        while (column(g, true) < 0) {
            press(m, Phone.UP);
            press(m, Phone.FIRE);
            press(m, Phone.DOWN);
            moves = g.movesMade;
        }
        int j = column(g, true);
        toColumn(m, j);
        Pile pile = g.columns[j];
        int count = pile.count;
        Card top = pile.top();
        press(m, Phone.FIRE);
        assertEquals(count - 1, pile.count);
        assertSame(top, g.foundations[1].top());
        assertTrue(top.isFaceUp());
        // The cursor moves to the new top, whose index from 0 is count - 2.
        assertEquals(count - 2, g.cursorCard);
        assertEquals(moves + 1, g.movesMade);
    }

    @Test
    public void lastColumnCardWins() {
        SolitaireTHQ m = openGolf();
        SolitaireGameCanvas g = m.game;
        // every column empty but the cursor's, which holds one card next in rank to the waste top
        for (int j = 1; j <= 7; j++) {
            // Lowering count hides cards without clearing them; the cursor's column keeps its
            // cards[0] as its only card.
            g.columns[j].count = j == g.cursorPile ? 1 : 0;
        }
        Card last = g.columns[g.cursorPile].top();
        // One rank above the waste top, so a King wraps to an Ace.
        last.rank = g.foundations[1].top().rank % 13 + 1;
        g.cursorCard = 0;
        // Phone.press is used instead of press because the win leaves the board, so waiting for
        // screen 13 takes the place of idle.
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        int moves = g.movesMade;
        boolean recorded = false;
        for (int i = 0; i < 5; i++) {
            // Any of the five table slots counts as long as it holds both this move count and the
            // final time text.
            recorded |= m.pref.scores[4][i] == moves && m.pref.times[4][i].equals(g.finalTimeText);
        }
        assertTrue(recorded);
    }

    @Test
    public void emptyStockWithNoPlayLoses() {
        SolitaireTHQ m = openGolf();
        SolitaireGameCanvas g = m.game;
        // one card left in the stock, and no column top next in rank to it
        g.foundations[0].cards[0] = g.foundations[0].top();
        g.foundations[0].count = 1;
        g.dealCount = 1;
        // A 7 against Aces on every column top leaves no play after the turn, so the game goes to
        // screen 14 with the stock empty.
        g.foundations[0].top().rank = 7;
        for (int j = 1; j <= 7; j++) {
            g.columns[j].top().rank = 1;
        }
        press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 14);
        assertEquals(0, g.dealCount);
    }

    @Test
    public void saveAndContinue() throws Exception {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, 4, true, false);
        SolitaireGameCanvas g = m.game;
        // Waits so the clock has passed a second before saving.
        Thread.sleep(1100);
        press(m, Phone.UP);
        press(m, Phone.FIRE);
        press(m, Phone.DOWN);
        press(m, Phone.LEFT);
        String board = board(g);
        int pile = g.cursorPile, card = g.cursorCard, x = g.cursorX, y = g.cursorY;
        int moves = g.movesMade, deal = g.dealCount;
        long elapsed = g.elapsedTime;
        assertTrue(elapsed >= 1000);

        Phone.saveAndQuit(m);
        // After saveAndQuit, currentGame reads 8 and columns is null.
        assertEquals(8, g.currentGame);
        assertNull(g.columns);
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        // The saved game is record 6, the game number plus 2, and it must hold more than one byte.
        assertTrue(store.getRecord(6).length > 1);
        store.closeRecordStore();

        Phone.openGame(m, 4, true, true);
        assertEquals(4, g.currentGame);
        assertEquals(board, board(g));
        assertEquals(pile, g.cursorPile);
        assertEquals(card, g.cursorCard);
        assertTrue(g.cursorOnTableau);
        assertEquals(x, g.cursorX);
        assertEquals(y, g.cursorY);
        assertEquals(moves, g.movesMade);
        assertEquals(deal, g.dealCount);
        assertNull(g.heldCard);
        // The restored clock must continue from the saved time, within one second of it.
        assertTrue(g.elapsedTime >= elapsed && g.elapsedTime < elapsed + 1000);

        // the restored game plays on: the stock still turns
        press(m, Phone.UP);
        press(m, Phone.FIRE);
        assertEquals(deal - 1, g.dealCount);
        assertNotEquals(board, board(g));
    }
}
