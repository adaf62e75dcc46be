/*
 * Starts the midlet cold, fires past screens 3 and 4 to reach menu screen 5, and checks that text
 * 13 is in the default language.
 */
package temp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMainMenu() {
        SolitaireTHQ midlet = Phone.start();
        Phone.waitForScreen(midlet, 3);
        Phone.press(midlet, Phone.FIRE);
        Phone.waitForScreen(midlet, 4);
        Phone.press(midlet, Phone.FIRE);
        Phone.waitForScreen(midlet, 5);
        assertEquals("PLAY", midlet.font.texts[13]);
    }
}
