package temp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class SpiderTest {

    /** Waits until nothing moves: deal, card moves, flips, set removal and the cursor slide. */
    private static void settle(final SolitaireTHQ m) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                SolitaireGameCanvas g = m.game;
                // Any other screen counts as settled, so the wait ends once a won game leaves
                // screen 12.
                if (g.screen != 12) {
                    return true;
                }
                if (g.columns == null || g.dealPending || g.dealInProgress || g.cursorMoving || g.movingCount != 0
                        || g.queuedCount != 0 || g.completedRunPile != -1) {
                    return false;
                }
                for (int i = 0; i < g.columns.length; i++) {
                    // A face-down top means the card uncovered by the last move has not finished
                    // turning.
                    if (g.columns[i] == null || g.columns[i].count > 0 && !g.columns[i].top().isFaceUp()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * The board cursor reads the game action of the key. On this device the digit keys have none,
     * so the arrows are pressed with the device's own key codes for them.
     */
    private static void keys(SolitaireTHQ m, int... actions) {
        for (int i = 0; i < actions.length; i++) {
            int key = actions[i] == Canvas.FIRE ? Phone.FIRE : m.game.getKeyCode(actions[i]);
            Phone.press(m, key);
            settle(m);
        }
    }

    private static String piles(SolitaireGameCanvas g) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < g.columns.length; i++) {
            Pile pile = g.columns[i];
            text.append(i).append(':');
            for (int j = 0; j < pile.count; j++) {
                Card card = pile.cards[j];
                text.append(' ').append(card.rank).append('/').append(card.suit).append(card.isFaceUp() ? "u" : "d")
                        .append(card.selected ? "s" : "");
            }
            text.append('\n');
        }
        // The stock count and dealCount are included, so a stock deal changes the string even when
        // no column changes.
        return text.toString() + "stock " + g.foundations[0].count + " deal " + g.dealCount;
    }

    @Test
    public void legalAndIllegalMovesAndStockDeal() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, 1);
        settle(m);
        SolitaireGameCanvas g = m.game;
        // The dealt tops are single face-up cards on face-down ones: a 6 on column 5, a 5 on
        // column 6 and a 9 on column 7.
        g.columns[5].top().rank = 6;
        g.columns[6].top().rank = 5;
        g.columns[7].top().rank = 9;
        Card five = g.columns[6].top();
        String before = piles(g);

        // The 5 does not go on the 9: the selection is dropped and the board stays as it was.
        keys(m, Canvas.RIGHT, Canvas.FIRE);
        assertEquals(five, g.heldCard);
        keys(m, Canvas.RIGHT, Canvas.FIRE);
        assertNull(g.heldCard);
        assertEquals(before, piles(g));
        assertEquals(0, g.movesMade);

        // The 5 goes on the 6, and the card under it turns face up.
        keys(m, Canvas.LEFT, Canvas.FIRE, Canvas.LEFT, Canvas.FIRE);
        // Columns 5 and 6 each started with 5 cards: 5 + 1 = 6 and 5 - 1 = 4.
        assertEquals(6, g.columns[5].count);
        assertEquals(five, g.columns[5].top());
        assertEquals(4, g.columns[6].count);
        assertTrue(g.columns[6].top().isFaceUp());
        assertEquals(1, g.movesMade);

        // Down off the top card goes to the stock; fire there deals one card to every column.
        keys(m, Canvas.DOWN);
        assertTrue(!g.cursorOnTableau && g.cursorPile == 0);
        keys(m, Canvas.FIRE);
        int[] counts = new int[10];
        for (int i = 0; i < 10; i++) {
            counts[i] = g.columns[i].count;
            assertTrue(g.columns[i].top().isFaceUp());
        }
        // Every column gains one card. The stock had 104 - 54 = 50 and now holds 40. A deal does
        // not count as a move.
        assertArrayEquals(new int[] {7, 7, 7, 7, 6, 7, 5, 6, 6, 6}, counts);
        assertEquals(40, g.foundations[0].count);
        assertEquals(1, g.movesMade);
    }

    @Test
    public void lastRunTakenOffWins() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, 1);
        settle(m);
        SolitaireGameCanvas g = m.game;
        // Seven runs are off; column 0 holds King to 2 of suit 0, column 1 has the Ace on top.
        g.completedRuns = 7;
        Pile column = g.columns[0];
        column.count = 0;
        for (int rank = 13; rank >= 2; rank--) {
            Card card = new Card(rank, 1);
            card.inTableau = true;
            card.column = 0;
            column.push(card);
        }
        g.refreshPile(0);
        g.updateSpiderRunStart(0);
        g.columns[1].top().rank = 1;
        g.columns[1].top().suit = 0;

        keys(m, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE, Canvas.LEFT, Canvas.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(8, g.completedRuns);
        assertEquals(0, g.columns[0].count);
        // The eighth set goes into foundations[8]: 8 sets of 13 cards make 104.
        assertEquals(13, g.foundations[8].count);
        assertEquals(1, g.movesMade);
        // The win took one move, so the best score is 1.
        assertEquals(1, m.pref.scores[1][0]);
    }

    @Test
    public void saveAndContinue() throws Exception {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, 1);
        settle(m);
        SolitaireGameCanvas g = m.game;
        g.columns[5].top().rank = 6;
        g.columns[6].top().rank = 5;
        // One move, then a card held from column 6.
        keys(m, Canvas.RIGHT, Canvas.FIRE, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        assertNotNull(g.heldCard);
        String board = piles(g);
        // Rank * 10 + suit gives the card one comparable value, so it still matches when the card
        // is restored as a new object.
        int held = g.heldCard.rank * 10 + g.heldCard.suit;
        int[] cursor = {g.cursorPile, g.cursorCard, g.cursorX, g.cursorY, g.cursorOnTableau ? 1 : 0};

        Phone.saveAndQuit(m);
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, true);
        // Record 3 is game 1 + 2, the same rule as Scorpion's SCORPION + 2.
        assertTrue(store.getRecord(3).length > 1);
        store.closeRecordStore();

        Phone.openGame(m, 1, false, true);
        settle(m);
        assertEquals(board, piles(g));
        assertEquals(held, g.heldCard.rank * 10 + g.heldCard.suit);
        assertArrayEquals(cursor, new int[] {g.cursorPile, g.cursorCard, g.cursorX, g.cursorY, g.cursorOnTableau ? 1 : 0});
        assertEquals(1, g.movesMade);
        assertEquals(0, g.completedRuns);
    }
}
