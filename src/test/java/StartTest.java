/*
 * Checks the start-up sequence from one fresh host. Before frame 40 the logo is drawn on white,
 * after frame 40 the splash follows, and past frame 60 the main menu shows a new background and
 * five buttons.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void showsLogoOnWhiteThenSplashThenMainMenu() throws Exception
    {
        BikeRaceCanvas canvas = Host.start();
        MenuScreen menu = canvas.screen;
        assertEquals(0, canvas.state);
        assertEquals(0, menu.state);
        assertTrue(canvas.frameCount < 40);
        assertEquals(0xFFFFFF, Host.pixel(canvas, 2, 2));
        assertEquals(Host.pixel(menu.logoImage, 0, 0), Host.pixel(canvas, 320, 180));

        Image splash = menu.background;
        Host.waitFor(() -> canvas.frameCount > 40);
        assertEquals(0, menu.state);
        assertEquals(Host.pixel(splash, 2, 2), Host.pixel(canvas, 2, 2));

        Host.waitForMenu(canvas);
        assertTrue(canvas.frameCount > 60);
        assertNotSame(splash, menu.background);
        assertEquals(Host.pixel(menu.background, 2, 300), Host.pixel(canvas, 2, 300));
        assertFalse(menu.hasGame);
        Button[] buttons = {menu.playButton, menu.optionButton, menu.helpButton, menu.aboutButton, menu.exitButton};
        for (int i = 0; i < buttons.length; i++)
        {
            // The buttons are stacked 58 pixels apart from y 38: 38, 96, 154, 212 and 270. A pixel
            // 25 below each top, at x 392, must differ from the background, which shows the button
            // is painted there.
            assertEquals(38 + 58 * i, buttons[i].y);
            assertNotEquals(Host.pixel(menu.background, 2, 300), Host.pixel(canvas, 392, buttons[i].y + 25));
        }
    }
}
