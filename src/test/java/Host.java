import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in this JVM and drives its canvas the way the host does.
 */
final class Host
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Set by start(); value(), flag() and placeOnBike() read it, so they need start() to have run
     * first.
     */
    private static BikeRaceCanvas canvas;

    static BikeRaceCanvas start() throws Exception
    {
        // The system class loader lets the cast to BikeRaceCanvas match the class the tests
        // compile against. The 640x360 size makes (320, 180) the screen centre.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "DreamMidlet"});
        // start() returns only once the game canvas is the current displayable, not while
        // MicroEmulator is still launching.
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof BikeRaceCanvas);
        canvas = (BikeRaceCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    /** A private int field of the started canvas. */
    static int value(String name) throws Exception
    {
        return getInt(canvas, name);
    }

    /** A private boolean field of the started canvas. */
    static boolean flag(String name) throws Exception
    {
        return (Boolean) get(canvas, name);
    }

    /** Puts an item's top-left corner over the middle of the bike. */
    static void placeOnBike(String prefix) throws Exception
    {
        set(canvas, prefix + "X", value("bikeX") - 20);
        set(canvas, prefix + "Y", value("bikeY") - 60);
    }

    static void waitFor(Condition condition) throws Exception
    {
        // Polls every 5 ms and fails after 20 seconds, so a wait that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static void waitFrames(BikeRaceCanvas canvas, int frames) throws Exception
    {
        // The target is counted from the frame at the call, so this always waits for fresh frames.
        int end = canvas.frameCount + frames;
        waitFor(() -> canvas.frameCount >= end);
    }

    static void tap(BikeRaceCanvas canvas, int x, int y)
    {
        // A tap is a press and a release at the same point, with no drag between them.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(BikeRaceCanvas canvas, Button button)
    {
        tap(canvas, button.x + button.width / 2, button.y + button.height / 2);
    }

    static void waitForMenu(BikeRaceCanvas canvas) throws Exception
    {
        // The main menu is canvas state 0 with screen state 1. Screen state 0 covers the logo and
        // the splash.
        waitFor(() -> canvas.state == 0 && canvas.screen.state == 1);
    }

    /** From the main menu: Play, then a tap on touch-to-start, then the intro runs out. */
    static void startRace(BikeRaceCanvas canvas) throws Exception
    {
        tap(canvas, canvas.screen.playButton);
        tap(canvas, 320, 180);
        waitFor(() -> flag("raceStarted"));
    }

    /** The colour at (x, y) of one frame painted by the canvas, or of an image. */
    static int pixel(BikeRaceCanvas canvas, int x, int y)
    {
        // Paints into an off-screen image the size of the started display, so the result does not
        // depend on what the emulator has shown.
        Image frame = Image.createImage(640, 360);
        canvas.paint(frame.getGraphics());
        return pixel(frame, x, y);
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        return field(owner, name).getInt(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
