package temp;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * This class provides the PlayerStateListener functionality
 *
 */
public final class PlayerStateListener implements PlayerListener {
    
    /**
     * Constructor
     * @param canvas the owning canvas (unused)
     */
    public PlayerStateListener(SolitaireCanvas canvas) {
        
    }
    
    /**
     * Listens for state changes in the players
     * @param player the player generating the event
     * @param event the actual event taking place
     * @param eventData any additional data
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Requires SolitaireTHQ.instance to be set. With music on, the player stops when the audio
        // device becomes unavailable and starts again when it returns. With music off, events are
        // ignored.
        if (SolitaireTHQ.instance.pref.musicEnabled) {
            try {
                if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                    player.stop();
                }
                else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
                    player.start();
                }
            }
            catch (Exception e) {
                //print the stack trace to the console
                e.printStackTrace();
            }
        }
    }
}
