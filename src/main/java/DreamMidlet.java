/*
 * MIDlet entry point that creates the game canvas once, shows it on start, and serves as the
 * shared place for sound and vibration feedback. playSound lazily builds one Player per effect
 * from bundled WAV resources and reuses it on later calls, while stopSound halts whichever players
 * are running. playSound and vibrate act only when the on/off flags read through canvas.screen
 * allow it. Media and device errors are caught and swallowed inside these methods.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class DreamMidlet extends MIDlet
{
    private BikeRaceCanvas canvas;
    private Display display = Display.getDisplay(this);
    private Player dropPlayer;
    private Player winPlayer;
    private Player losePlayer;

    public DreamMidlet()
    {
        // The canvas gets this MIDlet, and MenuScreen reaches exit through canvas.midlet.
        canvas = new BikeRaceCanvas(this);
    }

    public void startApp()
    {
        display.setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void exit()
    {
        // The application manager does not call destroyApp after notifyDestroyed, so it is invoked
        // here first.
        destroyApp(true);
        notifyDestroyed();
    }

    public void playSound(int soundId)
    {
        if (canvas.screen.soundOn)
        {
            try
            {
                // soundId 0 plays the drop effect, 1 the win effect and 2 the lose effect; other
                // values do nothing.
                switch (soundId)
                {
                    case 0:
                    {
                        // A running win sound is stopped so the drop effect does not play over it.
                        if (winPlayer != null && winPlayer.getState() == Player.STARTED)
                        {
                            winPlayer.stop();
                        }
                        if (dropPlayer == null)
                        {
                            dropPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Drop.wav"), "audio/x-wav");
                            // A new player goes through realize and prefetch before start. Later
                            // calls reuse it and start it only when it is not already playing, so
                            // an effect never overlaps itself.
                            if (dropPlayer.getState() != Player.STARTED)
                            {
                                dropPlayer.realize();
                                dropPlayer.prefetch();
                                dropPlayer.start();
                            }
                        }
                        else if (dropPlayer.getState() != Player.STARTED)
                        {
                            dropPlayer.start();
                        }
                        break;
                    }
                    case 1:
                    {
                        if (winPlayer == null)
                        {
                            winPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Win.wav"), "audio/x-wav");
                            if (winPlayer.getState() != Player.STARTED)
                            {
                                winPlayer.realize();
                                winPlayer.prefetch();
                                winPlayer.start();
                            }
                        }
                        else if (winPlayer.getState() != Player.STARTED)
                        {
                            winPlayer.start();
                        }
                        break;
                    }
                    case 2:
                    {
                        if (losePlayer == null)
                        {
                            losePlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Lose.wav"), "audio/x-wav");
                            if (losePlayer.getState() != Player.STARTED)
                            {
                                losePlayer.realize();
                                losePlayer.prefetch();
                                losePlayer.start();
                            }
                        }
                        else if (losePlayer.getState() != Player.STARTED)
                        {
                            losePlayer.start();
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
    }

    public void stopSound()
    {
        try
        {
            if (dropPlayer != null && dropPlayer.getState() == Player.STARTED)
            {
                dropPlayer.stop();
            }
            if (winPlayer != null && winPlayer.getState() == Player.STARTED)
            {
                winPlayer.stop();
            }
            if (losePlayer != null && losePlayer.getState() == Player.STARTED)
            {
                losePlayer.stop();
            }
        }
        catch (Exception e) {}
    }

    public void vibrate()
    {
        if (canvas.screen.vibrateOn)
        {
            try
            {
                // Class.forName probes for the Nokia UI API. On devices without it the exception
                // falls through to the standard MIDP vibration of 200 milliseconds.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                // Full intensity of 100 for 1000 milliseconds.
                DeviceControl.startVibra(100, 1000L);
            }
            catch (Exception e)
            {
                display.vibrate(200);
            }
        }
    }
}
