/*
 * Drives the midlet with key presses from the main menu to test the options screen's language and
 * sound choices, then quits and reads the stored preferences back. Tests run in name order, so a_
 * runs before c_, and c_ expects the language value 1 that a_ chose.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesTest {

    @Test
    public void a_optionsLanguageReloadsEveryTextAtOnce() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(midlet, 10);
        Phone.press(midlet, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(midlet, 3);
        Phone.press(midlet, Phone.DOWN, Phone.FIRE);
        // Both option tests land on screen 10 after their last fire.
        assertEquals(10, midlet.game.screen);
        assertEquals(1, SaveStore.language);
        // Texts 13 and 69 both change, which shows the whole text table was reloaded, not a single
        // label.
        assertEquals("JOUER", midlet.font.texts[13]);
        assertEquals("OPTIONS", midlet.font.texts[69]);
    }

    @Test
    public void b_optionsSoundStartsOrStopsTheMusicChoice() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(midlet, 4);
        Phone.press(midlet, Phone.DOWN, Phone.FIRE);
        assertEquals(10, midlet.game.screen);
        assertTrue(midlet.pref.musicEnabled);
        // Two fires turn music off, and the game's music object is released as well.
        Phone.press(midlet, Phone.FIRE, Phone.FIRE);
        assertFalse(midlet.pref.musicEnabled);
        assertNull(midlet.game.music);
        Phone.press(midlet, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Left soft leaves the options and returns to screen 5, the main menu.
        Phone.press(midlet, Phone.LEFT_SOFT);
        assertEquals(5, midlet.game.screen);
    }

    @Test
    public void c_quitSavesThePreferencesAndEnds() {
        SolitaireTHQ midlet = Phone.menu();
        Phone.press(midlet, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(midlet, 7);
        Phone.press(midlet, Phone.FIRE);
        assertEquals(5, midlet.game.screen);
        Phone.press(midlet, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // A null instance means the midlet ended after quitting.
        assertNull(SolitaireTHQ.instance);
        // What the next start reads: the stored language, its texts, and the music choice.
        SaveStore stored = new SaveStore();
        // A fresh SaveStore must show the values written at quit, and firstRun must already be
        // cleared.
        assertEquals(1, SaveStore.language);
        assertEquals("JOUER", new TextMetrics(SaveStore.language).texts[13]);
        assertTrue(stored.musicEnabled);
        assertFalse(stored.firstRun);
    }
}
