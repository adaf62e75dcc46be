package temp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * pref is built by its field initializer before the constructor body runs, so the stored language is
 * already loaded when the font object reads it.
 */
public class SolitaireTHQ extends MIDlet {

    /**
	 * SaveStore object for storing save data
	 */
	public SaveStore pref = new SaveStore();
    
    /**
     * Game Canvas
     */
    public SolitaireGameCanvas game;

    /**
     * Pointer to the MIDlet
     */
    public static SolitaireTHQ instance;
    
    /**
     * Font info object 
     */
    public TextMetrics font;

    /**
     * Constructor
     */
    public SolitaireTHQ() {
        //set the instance variable
        instance = this;
        //create the font info object from the stored value
        font = new TextMetrics(SaveStore.language);
        //init game
        game = new SolitaireGameCanvas(this);
    }
    
    public boolean started = false;

    /**
     * startApp also runs after every pause. The flag limits display setup and the thread start to
     * the first call; later calls resume instead.
     */
    public void startApp() {
        if (!this.started) {
            this.started = true;
            //set to display
            Display.getDisplay(this).setCurrent(this.game);
            //start the game thread
            this.game.gameThread.start();
        } else {
            this.game.resumeGame();
        }
    }

    public void pauseApp() {
        try {
            this.game.pauseGame();
            this.game.stopGame();
        } catch (Exception e) { }
    }

    /**
     * Static method for quitting the application
     */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public void destroyApp(boolean isDestroyed) {
        this.game.stopGame();
        this.pref.save();
    }
}
