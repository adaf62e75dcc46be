package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

public class PairsTest {

    /** The arrow keys of the device: their game actions are what the board's cursor code reads. */

    private static final int PAIRS = 7;

    /**
     * Unlike the board wait, this does not check the screen, so it also returns once a result
     * screen shows.
     */
    private static void settle(final SolitaireTHQ m) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return m.game.movingCount == 0 && m.game.queuedCount == 0 && !m.game.dealPending && !m.game.cursorMoving;
            }
        });
    }

    private static void press(SolitaireTHQ m, int key) {
        Phone.press(m, key);
        settle(m);
    }

    /** Moves the cursor with the arrows to the pile at grid column col, row row. */
    private static void goTo(SolitaireTHQ m, int col, int row) {
        // Only RIGHT and DOWN are pressed, so reaching a column or row behind the cursor depends
        // on the cursor wrapping around.
        while (m.game.cursorPile != col) {
            press(m, Phone.RIGHT);
        }
        while (m.game.cursorCard != row) {
            press(m, Phone.DOWN);
        }
    }

    private static SolitaireTHQ newBoard() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, PAIRS);
        return m;
    }

    /** Every pile as "count:rank/suit/face/selected,..." so boards can be compared. */
    private static String board(SolitaireCanvas g) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                Pile p = g.tableauPiles[i][j];
                s.append(p.count).append(':');
                for (int c = 0; c < p.count; c++) {
                    Card card = p.cards[c];
                    s.append(card.rank).append('/').append(card.suit).append('/').append(card.face)
                            .append(card.selected ? "S" : "").append(',');
                }
                s.append(' ');
            }
        }
        return s.append("waste ").append(g.foundations[0].count).toString();
    }

    @Test
    public void pickUpMatchAndRefuse() {
        SolitaireTHQ m = newBoard();
        SolitaireGameCanvas g = m.game;
        // The deal: 16 piles of two, the bottom card face down, the top face up.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                Pile p = g.tableauPiles[i][j];
                assertEquals(2, p.count);
                assertEquals(2, p.cards[0].face);
                assertTrue(p.cards[1].isFaceUp());
                assertFalse(p.cards[1].hidden);
            }
        }
        // 16 tops over 8 ranks: two of them match; pick a third top of another rank.
        int a = -1, b = -1, other = -1;
        // Piles are numbered 0 to 15 as column x / 4, row x % 4: x = 6 is pile [1][2].
        for (int x = 0; x < 16 && b < 0; x++) {
            for (int y = x + 1; y < 16; y++) {
                if (g.tableauPiles[x / 4][x % 4].top().rank == g.tableauPiles[y / 4][y % 4].top().rank) {
                    a = x;
                    b = y;
                    // Leaves the inner loop. The outer loop stops because b is now set.
                    break;
                }
            }
        }
        // Unbounded: this relies on some top being of another rank than pile a's.
        for (int z = 0; other < 0; z++) {
            if (g.tableauPiles[z / 4][z % 4].top().rank != g.tableauPiles[a / 4][a % 4].top().rank) {
                other = z;
            }
        }
        String dealt = board(g);

        // Illegal: a top of another rank; the held card is let go and nothing else changes.
        goTo(m, a / 4, a % 4);
        press(m, Phone.FIRE);
        assertTrue(g.tableauPiles[a / 4][a % 4].top().selected);
        assertNotNull(g.heldCard);
        goTo(m, other / 4, other % 4);
        // The cursor is drawn on the top card of the pile it is on.
        Card target = g.tableauPiles[other / 4][other % 4].top();
        // The cursor is drawn 7 right of and 10 below the top card.
        assertEquals(target.x + 7, g.cursorDrawX);
        assertEquals(target.y + 10, g.cursorDrawY);
        press(m, Phone.FIRE);
        assertNull(g.heldCard);
        // The whole board, selection marks included, matches the deal.
        assertEquals(dealt, board(g));
        assertEquals(0, g.movesMade);

        // Legal: the two matching tops are discarded and the cards under them turn face up.
        goTo(m, a / 4, a % 4);
        press(m, Phone.FIRE);
        goTo(m, b / 4, b % 4);
        press(m, Phone.FIRE);
        Pile pa = g.tableauPiles[a / 4][a % 4];
        Pile pb = g.tableauPiles[b / 4][b % 4];
        assertEquals(1, pa.count);
        assertEquals(1, pb.count);
        assertTrue(pa.top().isFaceUp());
        assertTrue(pb.top().isFaceUp());
        assertEquals(2, g.foundations[0].count);
        assertNull(g.heldCard);
        // Each discarded card counts one move.
        assertEquals(2, g.movesMade);
        // Still on the board: one pair does not end the game.
        assertEquals(12, g.screen);
    }

    @Test
    public void lastPairWins() {
        SolitaireTHQ m = newBoard();
        SolitaireGameCanvas g = m.game;
        // Leave one card in each of the piles (0, 0) and (1, 0), of the same rank; the other 30
        // are already discarded.
        Card[] all = new Card[32];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                Pile p = g.tableauPiles[i][j];
                for (int c = 0; c < p.count; c++) {
                    all[n++] = p.cards[c];
                }
            }
        }
        Card first = all[0];
        Card second = null;
        // Unbounded: another card of first's rank must have been dealt.
        for (int k = 1; second == null; k++) {
            if (all[k].rank == first.rank) {
                second = all[k];
            }
        }
        Pile waste = g.foundations[0];
        // Each of the other 30 cards goes face up (face 1) onto the waste, out of the tableau, at
        // the waste's column.
        for (int k = 0; k < 32; k++) {
            Card c = all[k];
            if (c != first && c != second) {
                c.face = 1;
                c.inTableau = false;
                c.column = waste.column;
                c.x = waste.column * g.columnWidth;
                c.y = g.tableauY;
                waste.push(c);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Only count is reset; the cards arrays keep their old entries beyond it.
                g.tableauPiles[i][j].count = 0;
            }
        }
        Card[] last = {first, second};
        for (int i = 0; i < 2; i++) {
            last[i].face = 1;
            last[i].column = i;
            // first goes to pile [0][0] and second to pile [1][0], both one card margin below the
            // tableau top.
            last[i].x = g.tableauPiles[i][0].column * g.columnWidth;
            last[i].y = g.tableauY + g.cardMargin;
            g.tableauPiles[i][0].push(last[i]);
        }
        for (int k = 0; k < 5; k++) {
            // Every entry is 999, so the winning score of 2 ranks first.
            m.pref.scores[PAIRS][k] = 999;
            m.pref.times[PAIRS][k] = "00:00";
        }

        goTo(m, 0, 0);
        press(m, Phone.FIRE);
        press(m, Phone.RIGHT);
        // Uses the plain press: the result screen 13 follows the match.
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(32, waste.count);
        assertEquals(2, g.movesMade);
        // The score is the move count: two discarded cards make 2.
        assertEquals(2, m.pref.scores[PAIRS][0]);
        assertEquals(g.timeText, m.pref.times[PAIRS][0]);
    }

    @Test
    public void saveAndContinue() throws Exception {
        SolitaireTHQ m = newBoard();
        SolitaireGameCanvas g = m.game;
        // One pair discarded, then a card held and the cursor moved away.
        int a = -1, b = -1;
        for (int x = 0; x < 16 && b < 0; x++) {
            for (int y = x + 1; y < 16; y++) {
                if (g.tableauPiles[x / 4][x % 4].top().rank == g.tableauPiles[y / 4][y % 4].top().rank) {
                    a = x;
                    b = y;
                    break;
                }
            }
        }
        goTo(m, a / 4, a % 4);
        press(m, Phone.FIRE);
        goTo(m, b / 4, b % 4);
        press(m, Phone.FIRE);
        goTo(m, 2, 1);
        press(m, Phone.FIRE);
        press(m, Phone.LEFT);
        press(m, Phone.UP);
        assertNotNull(g.heldCard);
        String before = board(g);
        int moves = g.movesMade;
        String clock = g.timeText;
        int heldRank = g.heldCard.rank, heldSuit = g.heldCard.suit;
        // The cursor's pile, row and drawn position, and the row of the held card.
        int[] cursor = {g.cursorPile, g.cursorCard, g.cursorDrawX, g.cursorDrawY, g.heldCardRow};

        Phone.saveAndQuit(m);
        RecordStore store = RecordStore.openRecordStore(g.recordStoreName, true);
        // The save of game 7 is record 7 + 2 = 9. It holds more than one byte once a game is
        // saved.
        assertTrue(store.getRecord(PAIRS + 2).length > 1);
        store.closeRecordStore();

        // Play, the carousel to Pairs, start, continue (row 0), intro.
        Phone.openGame(m, PAIRS, false, true);

        assertEquals(before, board(g));
        assertEquals(moves, g.movesMade);
        assertEquals(clock, g.timeText);
        assertEquals(heldRank, g.heldCard.rank);
        assertEquals(heldSuit, g.heldCard.suit);
        assertEquals(cursor[0], g.cursorPile);
        assertEquals(cursor[1], g.cursorCard);
        assertEquals(cursor[2], g.cursorDrawX);
        assertEquals(cursor[3], g.cursorDrawY);
        assertEquals(cursor[4], g.heldCardRow);

        // The restored held card still lets go when fired on.
        goTo(m, 2, 1);
        press(m, Phone.FIRE);
        assertNull(g.heldCard);
        assertFalse(g.tableauPiles[2][1].top().selected);
    }
}
