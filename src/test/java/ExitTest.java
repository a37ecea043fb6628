/*
 * Exits from the main menu: taps the exit button, waits for the emulator's current MIDlet to
 * change, then checks that the new display no longer shows the canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitLeavesTheMidlet() throws Exception
    {
        BikeRaceCanvas canvas = Host.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Host.waitForMenu(canvas);
        Host.tap(canvas, canvas.screen.exitButton);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(canvas, javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}
