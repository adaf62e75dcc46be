package temp;

import org.microemu.app.Headless;

import unnamed.Card;
import unnamed.Pile;

/**
 * Starts the MIDlet on MicroEmulator's device inside the test JVM, with no window, and drives it
 * through keyPressed as a user would.
 */
final class Phone {

    // The device's arrow and select keys, which getGameAction maps to UP, LEFT, FIRE, RIGHT and DOWN.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static SolitaireTHQ start() {
        // A 240 × 320 device. The system class loader makes SolitaireTHQ.instance the same static
        // this test reads.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "temp.SolitaireTHQ"});
        waitFor(new Condition() {
            public boolean holds() {
                return SolitaireTHQ.instance != null && SolitaireTHQ.instance.started;
            }
        });
        return SolitaireTHQ.instance;
    }

    /** The main menu: the first start in this JVM, or back from where the last test left it. */
    static SolitaireTHQ menu() {
        // The emulator starts once per JVM. Later tests reuse the running MIDlet from wherever the
        // last one stopped.
        if (SolitaireTHQ.instance == null) {
            return startToMenu();
        }
        toMenu(SolitaireTHQ.instance);
        return SolitaireTHQ.instance;
    }

    /** From the first start: splashes, language (English), sound (no), to the main menu. */
    static SolitaireTHQ startToMenu() {
        SolitaireTHQ midlet = start();
        // Splashes end on screen 3 (language), then 4 (sound), then 5 (main menu).
        waitForScreen(midlet, 3);
        press(midlet, FIRE);
        waitForScreen(midlet, 4);
        press(midlet, FIRE);
        waitForScreen(midlet, 5);
        return midlet;
    }

    /** From the main menu: a new untimed deal of the game, the board still. */
    static void openGame(SolitaireTHQ midlet, int game) {
        openGame(midlet, game, false, false);
    }

    /**
     * From the main menu: Play, the carousel turned to the game, the timer set, start, continue
     * or new at the saved-game question, fire on the intro; returns with the board still.
     */
    static void openGame(SolitaireTHQ midlet, int game, boolean timed, boolean resume) {
        while (midlet.game.menuIndex != 0) {
            press(midlet, UP);
        }
        press(midlet, FIRE);
        // The carousel wraps, so LEFT alone reaches any game.
        while (midlet.game.gameChoice != game) {
            press(midlet, LEFT);
        }
        press(midlet, DOWN);
        // Timer choice 1 is timed. One LEFT press changes the choice.
        if ((midlet.game.timerChoice == 1) != timed) {
            press(midlet, LEFT);
        }
        press(midlet, DOWN, FIRE);
        // Screen 19 is the saved-game question, asked only when a save exists. Its first row
        // continues and DOWN then FIRE starts anew.
        if (midlet.game.screen == 19 && resume) {
            press(midlet, FIRE);
        } else if (midlet.game.screen == 19) {
            press(midlet, DOWN, FIRE);
        }
        waitForScreen(midlet, 17);
        press(midlet, FIRE);
        idle(midlet);
    }

    /** Waits until the board is dealt and no card, deal or cursor is moving. */
    static void idle(final SolitaireTHQ midlet) {
        waitFor(new Condition() {
            public boolean holds() {
                SolitaireCanvas g = midlet.game;
                return g.screen == 12 && g.boardReady && g.movingCount == 0 && g.queuedCount == 0 && !g.dealPending
                        && !g.cursorMoving && !g.dealInProgress;
            }
        });
    }

    /** From the board: pause, quit to menu, yes; the game is written to its record. */
    static void saveAndQuit(SolitaireTHQ midlet) {
        press(midlet, LEFT_SOFT);
        waitForScreen(midlet, 18);
        // On pause (18), UP then FIRE picks quit to menu. On the question (21), DOWN then FIRE
        // answers yes.
        press(midlet, UP, FIRE);
        waitForScreen(midlet, 21);
        press(midlet, DOWN, FIRE);
        waitForScreen(midlet, 5);
    }

    /**
     * Back to the main menu as a user would: the board through pause, quit to menu and yes (which
     * saves the game), a result screen through its menu row, any other screen through back.
     */
    static void toMenu(final SolitaireTHQ midlet) {
        while (midlet.game.screen != 5) {
            final int screen = midlet.game.screen;
            if (screen == 18) {
                press(midlet, UP, FIRE, DOWN, FIRE);
            } else if (screen == 13 || screen == 14) {
                press(midlet, DOWN, FIRE);
            } else {
                press(midlet, LEFT_SOFT);
            }
            // Each step waits for the screen to change, so one screen never gets two rounds of
            // keys. A key that leaves the screen as it is times out after 20 s.
            waitFor(new Condition() {
                public boolean holds() {
                    return midlet.game.screen != screen;
                }
            });
        }
    }

    static void press(SolitaireTHQ midlet, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Keys go straight to keyPressed on the test thread, one after another, with no wait
            // in between.
            midlet.game.keyPressed(keys[i]);
        }
    }

    /** Waits until the game canvas shows the screen. */
    static void waitForScreen(final SolitaireTHQ midlet, final int screen) {
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.game.screen == screen;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        // Gives up after 20 s, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int count(int[] scores, int moves) {
        int n = 0;
        for (int score : scores) {
            if (score == moves) {
                n++;
            }
        }
        return n;
    }

    /** Gives card a the rank and suit asked for, and the card that had them a's old ones. */
    static void swapTo(SolitaireGameCanvas g, Card a, int rank, int suit) {
        Pile[][] groups = {g.columns, g.foundations};
        for (Pile[] piles : groups) {
            for (Pile pile : piles) {
                for (int j = 0; j < pile.count; j++) {
                    Card c = pile.cards[j];
                    // Every card in columns or foundations with the asked rank and suit takes a's
                    // old ones.
                    if (c.rank == rank && c.suit == suit) {
                        c.rank = a.rank;
                        c.suit = a.suit;
                    }
                }
            }
        }
        a.rank = rank;
        a.suit = suit;
    }

    /** Every pile's cards with their face, selection and place on the board. */
    static String board(SolitaireGameCanvas g) {
        StringBuilder sb = new StringBuilder();
        Pile[][] groups = {g.columns, g.foundations};
        for (Pile[] piles : groups) {
            for (Pile pile : piles) {
                sb.append(pile.count).append(':');
                for (int j = 0; j < pile.count; j++) {
                    Card c = pile.cards[j];
                    // "u" or "d" for the face, and the position, so a card left mid-flight changes
                    // the text.
                    sb.append(' ').append(c.rank).append('/').append(c.suit).append(c.isFaceUp() ? "u" : "d")
                            .append(c.selected ? "*" : "").append('@').append(c.x).append(',').append(c.y);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
