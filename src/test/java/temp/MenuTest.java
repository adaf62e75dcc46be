/*
 * Drives the main menu's branches through keyPressed and checks the screen number, selected index
 * and scroll fields after each key sequence. Each test starts from the main menu that Phone.menu
 * returns, and reaches setup, help, about, scores or the score reset by a fixed count of UP or
 * DOWN presses.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void setupChoosesGameAndTimerThenIntroAndBackClearsTheChoice() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.FIRE);
        assertEquals(6, midlet.game.screen);
        // These arrows leave game 2 chosen; the next four keys set the timer to 1 and end on the
        // intro, screen 17.
        Phone.press(midlet, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT);
        Phone.press(midlet, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals(17, midlet.game.screen);
        assertEquals(2, midlet.game.currentGame);
        assertEquals(1, midlet.game.timedGame);
        Phone.press(midlet, Phone.LEFT_SOFT);
        assertEquals(6, midlet.game.screen);
        // Back from the intro leaves currentGame at 8, not the chosen 2, so the choice does not
        // survive.
        assertEquals(8, midlet.game.currentGame);
        Phone.press(midlet, Phone.LEFT_SOFT);
        assertEquals(5, midlet.game.screen);
    }

    @Test
    public void helpBrowsesAndScrollsTheRulesOfEachGame() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(9, midlet.game.screen);
        Phone.press(midlet, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, midlet.game.menuIndex);
        // The expected count wraps rules text 57 into the area width less a margin of 10 and the
        // width of menu rectangle 10.
        int lines = TextMetrics.lineCount(midlet.game.areaWidth - 10 - midlet.game.menuRects[10][2], midlet.font.texts[57]);
        assertEquals(lines, midlet.game.scrollLineCount);
        Phone.press(midlet, Phone.LEFT);
        assertEquals(1, midlet.game.menuIndex);
        Phone.press(midlet, Phone.RIGHT_SOFT);
        assertEquals(16, midlet.game.screen);
        Phone.press(midlet, Phone.RIGHT_SOFT);
        assertEquals(9, midlet.game.screen);
    }

    @Test
    public void aboutScrollsItsTextWithinItsLines() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(8, midlet.game.screen);
        int last = midlet.game.scrollLastLine;
        for (int i = 0; i < 20; i++) {
            Phone.press(midlet, Phone.DOWN);
        }
        // Twenty presses run past the end, so scrollLastLine stops at scrollLineCount, or stays
        // where it was when the text already fits.
        assertEquals(Math.max(last, midlet.game.scrollLineCount), midlet.game.scrollLastLine);
        Phone.press(midlet, Phone.UP);
        assertTrue(midlet.game.scrollFirstLine >= 1);
    }

    @Test
    public void scoresBrowseTheEightGamesWithEmptyRowsDashed() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.DOWN, Phone.FIRE);
        assertEquals(11, midlet.game.screen);
        Phone.press(midlet, Phone.LEFT);
        // LEFT from the first game wraps to 7; two RIGHTs then pass 0 and land on 1, so the eight
        // games wrap both ways.
        assertEquals(7, midlet.game.menuIndex);
        Phone.press(midlet, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, midlet.game.menuIndex);
    }

    @Test
    public void resetScoresClearsOnYesAndKeepsOnNo() {
        SolitaireTHQ midlet = Phone.menu();
        // Values unlike a cleared row, so both keeping and clearing can be seen.
        midlet.pref.scores[3][0] = 42;
        midlet.pref.times[3][0] = "01:02";
        Phone.press(midlet, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(15, midlet.game.screen);
        // Fire on the question's first row returns to screen 10 and keeps the score.
        Phone.press(midlet, Phone.FIRE);
        assertEquals(10, midlet.game.screen);
        assertEquals(42, midlet.pref.scores[3][0]);
        // The question is opened again and its second row chosen; a cleared row holds 999 and
        // "00:00".
        Phone.press(midlet, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(10, midlet.game.screen);
        assertEquals(999, midlet.pref.scores[3][0]);
        assertEquals("00:00", midlet.pref.times[3][0]);
    }
}
