package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Card;

/** The board's frame, with Tri Peaks (game 2) played timed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest {

    /**
     * Game number passed to openGame and used to index the scores and times tables; its saved game
     * sits in record GAME + 2.
     */
    private static final int GAME = 2;

    @Test
    public void a_pauseMenuHoldsTheClockTogglesMusicAndResumes() throws Exception {
        final SolitaireTHQ m = openTimed();
        final long running = m.game.elapsedTime;
        // Waits until the clock has visibly run, so a frozen clock afterwards is caused by the
        // pause.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return m.game.elapsedTime > running + 1000;
            }
        });
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(18, m.game.screen);
        // The short sleep lets a frame already under way finish before the clock is sampled; over
        // the next 1200 ms the value must not change.
        Thread.sleep(200);
        long frozen = m.game.elapsedTime;
        Thread.sleep(1200);
        assertEquals(frozen, m.game.elapsedTime);
        // DOWN then RIGHT leaves music on and LEFT turns it off, as the two asserts check.
        Phone.press(m, Phone.DOWN, Phone.RIGHT);
        assertTrue(m.pref.musicEnabled);
        Phone.press(m, Phone.LEFT);
        assertFalse(m.pref.musicEnabled);
        Phone.press(m, Phone.UP, Phone.FIRE);
        assertEquals(12, m.game.screen);
        final long held = m.game.elapsedTime;
        // After UP and FIRE return to screen 12, the clock must run again from where it stopped.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return m.game.elapsedTime > held + 1000;
            }
        });
    }

    @Test
    public void b_restartAsksAndYesDealsTheGameAnew() {
        SolitaireTHQ m = openTimed();
        // Kept so the new deal can be shown to have placed a different Card object.
        Card first = m.game.tableau[0][0];
        Phone.press(m, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(20, m.game.screen);
        Phone.press(m, Phone.FIRE);
        assertEquals(18, m.game.screen);
        // The first FIRE on screen 20 went back to screen 18; this path reaches the prompt again,
        // moves down one choice and fires, and the result is a new deal of the same game at one
        // move.
        Phone.press(m, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.idle(m);
        assertEquals(12, m.game.screen);
        assertEquals(GAME, m.game.currentGame);
        assertEquals(1, m.game.movesMade);
        assertNotSame(first, m.game.tableau[0][0]);
    }

    @Test
    public void c_quitToMenuSavesAndContinueRestoresClockAndMoves() throws Exception {
        final SolitaireTHQ m = openTimed();
        // One move is made and over a second passes, so the saved move count and clock are both
        // nonzero.
        Phone.press(m, Phone.DOWN, Phone.FIRE);
        Phone.idle(m);
        Thread.sleep(1100);
        Phone.press(m, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(21, m.game.screen);
        Phone.press(m, Phone.FIRE);
        assertEquals(18, m.game.screen);
        // Read on screen 18, where the clock is held, so the continued game must show exactly this
        // text.
        String clock = m.game.timeText;
        int moves = m.game.movesMade;
        Phone.press(m, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(5, m.game.screen);
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        assertTrue(store.getRecord(GAME + 2).length > 1);
        store.closeRecordStore();
        // The last argument set to true continues the saved game instead of dealing.
        Phone.openGame(m, GAME, true, true);
        // The clock text is redrawn from the restored time on the game loop's next frame.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Until the game loop's next frame redraws it, the clock text still reads the
                // reset value.
                return !m.game.timeText.equals("00:00");
            }
        });
        assertEquals(moves, m.game.movesMade);
        assertEquals(1, m.game.timedGame);
        assertEquals(clock, m.game.timeText);
    }

    @Test
    public void d_hostPauseHoldsTheGameAndItsClock() throws Exception {
        SolitaireTHQ m = openTimed();
        // Called directly as the host would; the game goes to screen 18 without a key press.
        m.pauseApp();
        assertEquals(18, m.game.screen);
        Thread.sleep(200);
        long held = m.game.elapsedTime;
        Thread.sleep(1200);
        assertEquals(held, m.game.elapsedTime);
        m.startApp();
        // startApp alone does not resume play; FIRE is still needed to get back to screen 12.
        Phone.press(m, Phone.FIRE);
        assertEquals(12, m.game.screen);
        Phone.idle(m);
        Thread.sleep(1200);
        assertTrue(m.game.elapsedTime > held);
    }

    @Test
    public void e_winEntersTheBestFiveInOrderAndKeepsThemAfterQuit() {
        SolitaireTHQ m = openTimed();
        for (int pos = 0; pos < 5; pos++) {
            // Table seeded as 1, 2, 999, 999, 999. The win ends at 2 moves and is entered after
            // the old 2, giving 1, 2 (this time), 2, 999, 999.
            m.pref.scores[GAME][pos] = pos < 2 ? pos + 1 : 999;
            m.pref.times[GAME][pos] = pos < 2 ? "00:0" + pos : "00:00";
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                if (row != 3 || col != 6) {
                    m.game.tableau[row][col] = null;
                }
            }
        }
        // Only this card stays in play. Its rank is one above the waste top, so a King on the
        // waste wraps to an Ace here.
        m.game.tableau[3][6].face = 1;
        m.game.tableau[3][6].rank = m.game.foundations[1].top().rank % 13 + 1;
        // Set so that taking this one card is all that is left before screen 13.
        m.game.peaksCleared = 2;
        m.game.cursorPile = 6;
        m.game.cursorCard = 3;
        Phone.press(m, Phone.FIRE);
        Phone.waitForScreen(m, 13);
        assertEquals(2, m.pref.scores[GAME][1]);
        assertEquals(m.game.timeText, m.pref.times[GAME][1]);
        assertEquals(2, m.pref.scores[GAME][2]);
        Phone.press(m, Phone.DOWN, Phone.FIRE);
        assertEquals(5, m.game.screen);
        Phone.press(m, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // A new SaveStore reads the table back from storage, which shows the entries outlived the
        // quit.
        SaveStore stored = new SaveStore();
        assertEquals(1, stored.scores[GAME][0]);
        assertEquals(2, stored.scores[GAME][1]);
        assertEquals(2, stored.scores[GAME][2]);
        assertEquals(999, stored.scores[GAME][3]);
    }

    private static SolitaireTHQ openTimed() {
        SolitaireTHQ m = Phone.menu();
        Phone.openGame(m, GAME, true, false);
        return m;
    }
}
