import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to the sound players that GameScreen creates: once a clip has played to its end (its
 * loops done, so the player is no longer started), the player is closed to free its resources.
 */
public final class PlayerEventListener implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		// END_OF_MEDIA also arrives between loops while the player is still STARTED; closing it
		// then would cut the clip short.
		if (PlayerListener.END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED) {
			player.close();
		}
	}
}
