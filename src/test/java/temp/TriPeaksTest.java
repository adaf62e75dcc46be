package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Card;

/** Tri Peaks (currentGame 2): a 4 by 10 grid of peak cards, the stock and the waste. */
public class TriPeaksTest {

    /**
     * The saved game is in record TRI_PEAKS + 2 = 4.
     */
    private static final int TRI_PEAKS = 2;

    /** A legal and an illegal play from the peaks, and a card turned from the stock. */
    @Test
    public void playsOnlyAdjacentRanksAndTurnsTheStock() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, TRI_PEAKS, false, false);
        SolitaireCanvas g = m.game;
        // The deal: 28 peak cards, only the bottom row (10 cards) face up; one stock card already
        // turned onto the waste.
        int dealt = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                if (g.tableau[row][col] != null) {
                    dealt++;
                    // Row 0 is the bottom row, the only one dealt face up.
                    assertEquals(row == 0, g.tableau[row][col].isFaceUp());
                }
            }
        }
        assertEquals(28, dealt);
        assertEquals(22, g.foundations[0].count);
        assertEquals(1, g.foundations[1].count);
        // Turning the first stock card onto the waste at the deal counts as a move.
        assertEquals(1, g.movesMade);
        assertEquals(5, g.cursorPile);
        assertEquals(0, g.cursorCard);

        // Illegal: the card under the cursor has the waste top's own rank.
        Card waste = g.foundations[1].top();
        Card card = g.tableau[0][5];
        // A card of the waste top's own rank can never be played.
        card.rank = waste.rank;
        Phone.press(m, Phone.FIRE);
        Phone.idle(m);
        assertSame(card, g.tableau[0][5]);
        assertSame(waste, g.foundations[1].top());
        assertEquals(1, g.movesMade);

        // Legal: one rank above. The card goes to the waste and the cursor moves left.
        card.rank = waste.rank % 13 + 1;
        Phone.press(m, Phone.FIRE);
        Phone.idle(m);
        assertNull(g.tableau[0][5]);
        assertSame(card, g.foundations[1].top());
        assertEquals(2, g.movesMade);
        assertEquals(4, g.cursorPile);
        assertEquals(0, g.cursorCard);
        // Row-1 card 4 still rests on card 4 of row 0, so it stays face down.
        assertFalse(g.tableau[1][4].isFaceUp());

        // One rank below: the card beside it goes too, and the row-1 card the two covered turns
        // face up.
        Card next = g.tableau[0][4];
        // This is one rank below with a wrap: 5 gives (5 + 11) % 13 + 1 = 4, and 1 gives 13.
        next.rank = (card.rank + 11) % 13 + 1;
        Phone.press(m, Phone.FIRE);
        Phone.idle(m);
        assertSame(next, g.foundations[1].top());
        // Cards 4 and 5 of row 0 are both gone, so the row-1 card they covered turns up. Row-1
        // card 3 still rests on card 3 of row 0.
        assertTrue(g.tableau[1][4].isFaceUp());
        assertFalse(g.tableau[1][3].isFaceUp());
        assertEquals(3, g.movesMade);

        // Down to the stock, fire turns its top card onto the waste.
        Phone.press(m, Phone.DOWN);
        Phone.idle(m);
        assertFalse(g.cursorOnTableau);
        Card stockTop = g.foundations[0].top();
        Phone.press(m, Phone.FIRE);
        Phone.idle(m);
        assertSame(stockTop, g.foundations[1].top());
        // The stock drops from 22 to 21.
        assertEquals(21, g.foundations[0].count);
        assertEquals(4, g.movesMade);
    }

    /** The last peak top cleared wins: result screen and the moves in Tri Peaks's best five. */
    @Test
    public void clearingTheThirdPeakWins() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, TRI_PEAKS, false, false);
        SolitaireCanvas g = m.game;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                // Only the top card of one peak is left, at row 3 column 6. Two peaks count as
                // cleared already.
                if (row != 3 || col != 6) {
                    g.tableau[row][col] = null;
                }
            }
        }
        Card peak = g.tableau[3][6];
        peak.face = 1;
        // The peak card is made one rank above the waste top so that playing it is legal.
        peak.rank = g.foundations[1].top().rank % 13 + 1;
        g.peaksCleared = 2;
        g.cursorPile = 6;
        g.cursorCard = 3;
        for (int pos = 0; pos < 5; pos++) {
            // With all five best scores at 999, the new result of 2 must take the first place.
            m.pref.scores[TRI_PEAKS][pos] = 999;
        }
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(3, g.peaksCleared);
        assertSame(peak, g.foundations[1].top());
        // The move from the deal plus this play make 2.
        assertEquals(2, g.movesMade);
        assertEquals(2, m.pref.scores[TRI_PEAKS][0]);
    }

    /** Quit to menu saves record 4; continue brings back the same board, cursor and moves. */
    @Test
    public void quitSavesAndContinueRestores() throws Exception {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, TRI_PEAKS, false, false);
        SolitaireCanvas g = m.game;
        Phone.press(m, Phone.RIGHT);
        Phone.idle(m);
        Phone.press(m, Phone.DOWN);
        Phone.idle(m);
        Phone.press(m, Phone.FIRE);
        Phone.idle(m);
        String before = board(g);

        Phone.saveAndQuit(m);
        // The store is opened without create, so it must already exist after the save.
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        assertTrue(store.getRecord(TRI_PEAKS + 2).length > 1);
        store.closeRecordStore();

        Phone.openGame(m, TRI_PEAKS, false, true);
        assertEquals(TRI_PEAKS, g.currentGame);
        assertEquals(before, board(g));
    }

    /**
     * The string holds every card's position, the cursor and its draw point, and the held card, so
     * any difference after loading shows up.
     */
    private static String board(SolitaireCanvas g) {
        StringBuffer s = new StringBuffer();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                s.append(card(g.tableau[row][col])).append(' ');
            }
            s.append('\n');
        }
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < g.foundations[p].count; i++) {
                s.append(card(g.foundations[p].cards[i])).append(' ');
            }
            s.append('\n');
        }
        s.append("dealCount ").append(g.dealCount).append(" peaks ").append(g.peaksCleared)
                .append(" cursor ").append(g.cursorPile).append('/').append(g.cursorCard).append(' ')
                .append(g.cursorOnTableau).append(' ').append(g.cursorX).append(',').append(g.cursorY)
                .append(" at ").append(g.cursorDrawX).append(',').append(g.cursorDrawY)
                .append(" held ").append(card(g.heldCard)).append(" moves ").append(g.movesMade);
        return s.toString();
    }

    private static String card(Card c) {
        return c == null ? "-" : c.rank + "/" + c.suit + "/" + c.face + "@" + c.x + "," + c.y;
    }
}
