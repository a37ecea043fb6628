import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest
{
    private static final String POINTER = "com.nokia.pointer.number";
    private static BikeRaceCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception
    {
        canvas = Host.start();
    }

    @Before
    public void atMainMenu() throws Exception
    {
        Host.waitForMenu(canvas);
    }

    @After
    public void backToMenu()
    {
        System.clearProperty(POINTER);
        canvas.keyReleased(0);
        canvas.setState(0);
    }

    private static int value(String name) throws Exception
    {
        return Host.getInt(canvas, name);
    }

    private static boolean flag(String name) throws Exception
    {
        return (Boolean) Host.get(canvas, name);
    }

    /** Puts an item's top-left corner over the middle of the bike. */
    private static void placeOnBike(String prefix) throws Exception
    {
        Host.set(canvas, prefix + "X", value("bikeX") - 20);
        Host.set(canvas, prefix + "Y", value("bikeY") - 60);
    }

    private static void waitOnSlope() throws Exception
    {
        Host.waitFor(() -> flag("onTrack") && value("bikeAngle") != 0 && value("distanceAlongSegment") < value("segmentLength") / 2);
    }

    @Test
    public void playOpensTouchToStartWithTheGameArtLoaded() throws Exception
    {
        Host.tap(canvas, canvas.screen.playButton);
        assertEquals(5, canvas.state);
        assertTrue(canvas.screen.hasGame);
        assertTrue(flag("intro"));
        assertNotNull(Host.get(canvas, "count3Image"));
        assertNotNull(((Sprite[][]) Host.get(canvas, "damageBikeSprites"))[8][3]);
        Image touchToStart = (Image) Host.get(canvas, "touchToStartImage");
        assertEquals(Host.pixel(touchToStart, 0, 0), Host.pixel(canvas, 320, 180));
    }

    @Test
    public void touchToStartRunsTheIntroThenTheTimeCountsDown() throws Exception
    {
        Host.tap(canvas, canvas.screen.playButton);
        Host.tap(canvas, 320, 180);
        assertEquals(1, canvas.state);
        int tapped = canvas.frameCount;
        assertFalse(flag("raceStarted"));
        Host.waitFor(() -> flag("raceStarted"));
        int introFrames = canvas.frameCount - tapped;
        assertTrue("intro " + introFrames, introFrames >= 84 && introFrames <= 88);
        assertFalse(flag("intro"));

        int time = value("timeLeft");
        Host.waitFor(() -> value("timeLeft") == time - 1);
        int first = canvas.frameCount;
        Host.waitFor(() -> value("timeLeft") == time - 2);
        assertEquals(16, canvas.frameCount - first, 1);
    }

    @Test
    public void accelerateByKeyGameActionAndTouchKey() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> flag("onTrack"));
        canvas.keyPressed(54);
        Host.waitFor(() -> value("speedUp") == 20);
        int segment = value("segmentIndex");
        Host.waitFor(() -> value("segmentIndex") > segment + 1);
        assertEquals(value("bikeX") - 320, value("cameraX"), 20);
        canvas.keyReleased(54);
        Host.waitFor(() -> value("speedUp") < 20);

        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(54, value("pendingKey"));
        canvas.keyReleased(0);

        canvas.pointerPressed(60, 330);
        assertTrue(canvas.restartRequested);
        Host.waitFrames(canvas, 5);
        assertEquals(54, value("pendingKey"));
        canvas.pointerReleased(60, 330);
        assertFalse(canvas.restartRequested);
        Host.waitFrames(canvas, 2);
        assertEquals(0, value("pendingKey"));
    }

    @Test
    public void jumpRisesFallsAndLandsOnlyFromASlope() throws Exception
    {
        Host.startRace(canvas);
        waitOnSlope();
        canvas.pointerPressed(580, 330);
        Host.waitFor(() -> !flag("onTrack"));
        canvas.pointerReleased(580, 330);
        int takeOff = value("bikeY");
        Host.waitFor(() -> value("bikeY") < takeOff - 10);
        Host.waitFor(() -> flag("onTrack"));

        waitOnSlope();
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        Host.waitFor(() -> !flag("onTrack"));
        canvas.keyReleased(0);
        Host.waitFor(() -> flag("onTrack"));

        waitOnSlope();
        Host.set(canvas, "speedUp", 0);
        Host.set(canvas, "slowDown", 0);
        Host.set(canvas, "bikeAngle", 0);
        canvas.keyPressed(50);
        Host.waitFrames(canvas, 5);
        assertTrue(flag("onTrack"));
    }

    @Test
    public void eachPointerReleasesOnlyTheKeyItHolds() throws Exception
    {
        Host.startRace(canvas);
        Object controls = Host.get(canvas, "touchControls");
        canvas.pointerPressed(60, 330);
        assertEquals(0, Host.getInt(controls, "rightPointer"));
        canvas.pointerReleased(60, 330);

        System.setProperty(POINTER, "1");
        canvas.pointerPressed(60, 330);
        System.setProperty(POINTER, "2");
        canvas.pointerPressed(580, 330);
        assertTrue((Boolean) Host.get(controls, "rightHeld"));
        assertTrue((Boolean) Host.get(controls, "jumpHeld"));

        canvas.pointerReleased(580, 330);
        assertFalse((Boolean) Host.get(controls, "jumpHeld"));
        assertTrue((Boolean) Host.get(controls, "rightHeld"));
        assertTrue(canvas.restartRequested);

        System.setProperty(POINTER, "1");
        canvas.pointerReleased(60, 330);
        assertFalse((Boolean) Host.get(controls, "rightHeld"));
        assertFalse(canvas.restartRequested);
    }

    @Test
    public void obstacleHitCostsALifeVibratesAndGivesThirtyFramesGrace() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> flag("onTrack"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            Host.set(canvas, "beeActive", true);
            placeOnBike("bee");
            Host.waitFor(() -> value("lives") == 3);
            assertTrue(printed.toString().contains("vibra"));
        }
        finally
        {
            System.setOut(out);
        }
        int hit = canvas.frameCount;
        while (canvas.frameCount - hit < 25)
        {
            placeOnBike("bee");
            Host.waitFrames(canvas, 1);
            assertEquals(3, value("lives"));
        }
        Host.set(canvas, "beeActive", false);
        Host.waitFor(() -> !flag("hurt"));
        assertTrue(canvas.frameCount - hit >= 30);

        Host.set(canvas, "rabbitActive", true);
        placeOnBike("rabbit");
        Host.waitFor(() -> value("lives") == 2);
        assertTrue(flag("rabbitHit"));
    }

    @Test
    public void bonusesAddScoreLifeAndTime() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> flag("onTrack"));
        Host.set(canvas, "scoreBonusActive", true);
        placeOnBike("scoreBonus");
        Host.waitFor(() -> value("score") > 0);
        Host.waitFrames(canvas, 5);
        int bonus = value("score");
        assertTrue("score " + bonus, bonus == 60 || bonus == 90 || bonus == 120);
        assertTrue(flag("scorePopupActive"));
        assertEquals(bonus, value("popupScore"));
        assertNotNull(Host.get(canvas, "crashSound"));

        Host.set(canvas, "lives", 3);
        Host.set(canvas, "lifeItemActive", true);
        placeOnBike("lifeItem");
        Host.waitFor(() -> value("lives") == 4);
        assertTrue(flag("lifeBonusActive"));
        Host.set(canvas, "lives", 5);
        Host.waitFor(() -> !flag("lifeBonusActive"));
        Host.set(canvas, "lifeItemActive", true);
        placeOnBike("lifeItem");
        Host.waitFor(() -> flag("lifeBonusActive"));
        assertEquals(5, value("lives"));

        Host.set(canvas, "timeLeft", 30);
        Host.set(canvas, "timeItemActive", true);
        placeOnBike("timeItem");
        Host.waitFor(() -> flag("timeBonusActive"));
        int added = value("timeBonusValue");
        assertTrue("time " + added, added >= 3 && added <= 6);
        assertEquals(30 + added, value("timeLeft"), 1);
    }

    @Test
    public void homePausesToMenuAndContinueResumesWhereTheRaceWas() throws Exception
    {
        Host.startRace(canvas);
        Host.set(canvas, "level", 2);
        Host.set(canvas, "score", 150);
        Host.set(canvas, "lives", 3);
        Host.waitFrames(canvas, 1);
        int time = value("timeLeft");
        Host.tap(canvas, 618, 22);
        assertEquals(0, canvas.state);
        assertEquals(1, canvas.screen.state);
        assertTrue(canvas.screen.hasGame);
        assertEquals(16, canvas.screen.continueButton.y);
        Host.waitFrames(canvas, 40);
        assertEquals(time, value("timeLeft"));

        Host.tap(canvas, canvas.screen.continueButton);
        assertEquals(5, canvas.state);
        Image touchToContinue = (Image) Host.get(canvas, "touchToContinueImage");
        assertEquals(Host.pixel(touchToContinue, 0, 0), Host.pixel(canvas, 320, 180));
        Host.tap(canvas, 320, 180);
        assertEquals(1, canvas.state);
        assertTrue(flag("raceStarted"));
        assertEquals(2, value("level"));
        assertEquals(150, value("score"));
        assertEquals(3, value("lives"));
        assertEquals(time, value("timeLeft"), 1);
    }

    @Test
    public void dragOntoHomeAndLosingVisibilityAlsoPause() throws Exception
    {
        Host.startRace(canvas);
        canvas.pointerPressed(618, 22);
        canvas.pointerDragged(620, 24);
        assertEquals(0, canvas.state);
        assertTrue(canvas.screen.hasGame);

        Host.tap(canvas, canvas.screen.continueButton);
        Host.tap(canvas, 320, 180);
        assertEquals(1, canvas.state);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("away"));
        Host.waitFor(() -> canvas.state == 0);
        display.setCurrent(canvas);
        Host.waitFor(() -> canvas.isShown());
    }
}
