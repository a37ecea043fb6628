/*
 * Walks the main menu's options, help and about screens on one shared canvas, checking the menu
 * state numbers, the images painted and the sound and vibrate flags. Both tests end by tapping
 * home back to menu state 1, so the @Before wait finds the menu for the next test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    private static BikeRaceCanvas canvas;
    private static MenuScreen menu;

    /**
     * A single host serves the whole class, so each test depends on the previous one leaving the
     * menu at state 1.
     */
    @BeforeClass
    public static void startHost() throws Exception
    {
        canvas = Host.start();
        menu = canvas.screen;
    }

    @Before
    public void atMainMenu() throws Exception
    {
        Host.waitForMenu(canvas);
    }

    @Test
    public void optionsToggleSoundAndVibrateAndHomeReturns() throws Exception
    {
        Host.tap(canvas, menu.optionButton);
        assertEquals(3, menu.state);
        // The options image is drawn with its top-left corner at (320, 30), so the two pixels
        // match only while that screen is painted.
        assertEquals(Host.pixel(menu.optionImage, 0, 0), Host.pixel(canvas, 320, 30));

        Host.tap(canvas, menu.soundOnButton);
        assertFalse(menu.soundOn);
        assertTrue(menu.vibrateOn);
        // Turning sound off drops the canvas's loaded sounds to null, and turning it back on loads
        // them again, which the next three asserts check.
        assertNull(Host.get(canvas, "scoreSound"));
        Host.tap(canvas, menu.soundOffButton);
        assertTrue(menu.soundOn);
        assertNotNull(Host.get(canvas, "scoreSound"));
        assertNotNull(Host.get(canvas, "lifeSound"));

        Host.tap(canvas, menu.vibrateOnButton);
        assertFalse(menu.vibrateOn);
        assertTrue(menu.soundOn);
        Host.tap(canvas, menu.vibrateOffButton);
        assertTrue(menu.vibrateOn);
        assertEquals(3, menu.state);

        Host.tap(canvas, menu.homeButton);
        assertEquals(1, menu.state);
    }

    @Test
    public void helpAndAboutShowTheirImagesAndHomeDropsThem() throws Exception
    {
        Host.tap(canvas, menu.helpButton);
        assertEquals(4, menu.state);
        assertNotNull(menu.instructionImage);
        // The help screen keeps state 4 even after its own button is tapped; only home leaves it
        // and frees instructionImage, as the later null check shows.
        assertEquals(Host.pixel(menu.instructionImage, 0, 0), Host.pixel(canvas, 100, 100));
        Host.tap(canvas, menu.instructionButton);
        assertEquals(4, menu.state);
        Host.tap(canvas, menu.homeButton);
        assertEquals(1, menu.state);
        assertNull(menu.instructionImage);

        Host.tap(canvas, menu.aboutButton);
        assertEquals(5, menu.state);
        assertEquals(Host.pixel(menu.aboutImage, 0, 0), Host.pixel(canvas, 100, 100));
        Host.tap(canvas, menu.homeButton);
        assertEquals(1, menu.state);
        // About frees its image on home in the same way as help.
        assertNull(menu.aboutImage);
    }
}
