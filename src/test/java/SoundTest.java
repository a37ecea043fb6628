/*
 * Plays each of sound ids 0 to 2, which the players array pairs with the drop, win and lose
 * players. With sound off no player is created; with sound on each id creates its player and the
 * test waits for that player to reach end of media.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void midletPlaysDropWinAndLoseOnlyWhileSoundIsOn() throws Exception
    {
        BikeRaceCanvas canvas = Host.start();
        DreamMidlet midlet = canvas.midlet;
        String[] players = {"dropPlayer", "winPlayer", "losePlayer"};

        // The test sets the menu's flag directly instead of tapping the options buttons.
        canvas.screen.soundOn = false;
        for (int id = 0; id < 3; id++)
        {
            midlet.playSound(id);
            assertNull(Host.get(midlet, players[id]));
        }

        canvas.screen.soundOn = true;
        for (int id = 0; id < 3; id++)
        {
            midlet.playSound(id);
            Player player = (Player) Host.get(midlet, players[id]);
            assertNotNull(player);
            boolean[] ended = new boolean[1];
            // The flag is an array so the listener lambda can set it and the wait can read it.
            player.addPlayerListener((p, event, data) -> ended[0] |= PlayerListener.END_OF_MEDIA.equals(event));
            Host.waitFor(() -> ended[0]);
        }
        midlet.stopSound();
    }
}
