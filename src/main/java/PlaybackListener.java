import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Registered on every player GameScreen starts (createSound). A player that has played to its end is closed,
 * so its audio resources are free for the next sound. GameScreen.stopSound() later stops/closes it again
 * inside a try, which is harmless.
 */
public class PlaybackListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
        // MMAPI posts END_OF_MEDIA at the end of every loop too; a player looping on is still STARTED.
        if (END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED) {
            player.close();
        }
    }
}
