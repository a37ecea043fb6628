/*
 * Drives one running game through races: touch-to-start and the intro, the countdown, acceleration
 * and jumps from keys and touch, two pointers at once, obstacle hits, bonus items, and pausing
 * through home, a drag or a hidden display. All tests share one canvas started once for the class,
 * and most checks read or write private canvas fields through Host's reflection helpers, timing
 * things in frames by watching frameCount. Each test begins at the main menu, and the @After hook
 * puts the canvas back there.
 */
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
    /**
     * A system property the tests set before a pointer event to give it a pointer number, so two
     * simultaneous pointers can be told apart; it is cleared after each test.
     */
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

    /**
     * A jump is only possible from a slope, so this waits until the bike is on the track, tilted,
     * and has covered less than half of the current segment; with a segmentLength of 200,
     * distanceAlongSegment must be below 100, which leaves slope ahead for the take-off.
     */
    private static void waitOnSlope() throws Exception
    {
        Host.waitFor(() -> Host.flag("onTrack") && Host.value("bikeAngle") != 0 && Host.value("distanceAlongSegment") < Host.value("segmentLength") / 2);
    }

    /**
     * Play leads to canvas state 5 with the race art already loaded, down to the last damage
     * sprite at [8][3], and the touch-to-start image painted at the centre of the 640 by 360
     * screen.
     */
    @Test
    public void playOpensTouchToStartWithTheGameArtLoaded() throws Exception
    {
        Host.tap(canvas, canvas.screen.playButton);
        assertEquals(5, canvas.state);
        assertTrue(canvas.screen.hasGame);
        assertTrue(Host.flag("intro"));
        assertNotNull(Host.get(canvas, "count3Image"));
        assertNotNull(((Sprite[][]) Host.get(canvas, "damageBikeSprites"))[8][3]);
        Image touchToStart = (Image) Host.get(canvas, "touchToStartImage");
        assertEquals(Host.pixel(touchToStart, 0, 0), Host.pixel(canvas, 320, 180));
    }

    /**
     * A tap on the centre starts state 1 but not the race: the intro must run 84 to 88 frames
     * first, the range allowing for the 5 ms polling in Host.waitFor.
     */
    @Test
    public void touchToStartRunsTheIntroThenTheTimeCountsDown() throws Exception
    {
        Host.tap(canvas, canvas.screen.playButton);
        Host.tap(canvas, 320, 180);
        assertEquals(1, canvas.state);
        int tapped = canvas.frameCount;
        assertFalse(Host.flag("raceStarted"));
        Host.waitFor(() -> Host.flag("raceStarted"));
        int introFrames = canvas.frameCount - tapped;
        assertTrue("intro " + introFrames, introFrames >= 84 && introFrames <= 88);
        assertFalse(Host.flag("intro"));

        // The tick is measured between two decrements rather than from the race start, since the
        // first second may be partial; for example 60 to 59 at frame f, then 59 to 58 at about f +
        // 16.
        int time = Host.value("timeLeft");
        Host.waitFor(() -> Host.value("timeLeft") == time - 1);
        int first = canvas.frameCount;
        Host.waitFor(() -> Host.value("timeLeft") == time - 2);
        assertEquals(16, canvas.frameCount - first, 1);
    }

    /**
     * Holding the accelerate key raises speedUp to 20, and after two segments the camera keeps the
     * bike about 320 pixels, half the screen width, from its left edge.
     */
    @Test
    public void accelerateByKeyGameActionAndTouchKey() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> Host.flag("onTrack"));
        canvas.keyPressed(54);
        Host.waitFor(() -> Host.value("speedUp") == 20);
        int segment = Host.value("segmentIndex");
        Host.waitFor(() -> Host.value("segmentIndex") > segment + 1);
        assertEquals(Host.value("bikeX") - 320, Host.value("cameraX"), 20);
        canvas.keyReleased(54);
        Host.waitFor(() -> Host.value("speedUp") < 20);

        // The RIGHT game action and the touch control in the bottom-left corner both set the same
        // pendingKey, 54, as the key itself.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(54, Host.value("pendingKey"));
        canvas.keyReleased(0);

        canvas.pointerPressed(60, 330);
        assertTrue(canvas.accelerateHeld);
        Host.waitFrames(canvas, 5);
        assertEquals(54, Host.value("pendingKey"));
        canvas.pointerReleased(60, 330);
        assertFalse(canvas.accelerateHeld);
        // After the touch control is released, pendingKey falls back to 0 within two frames.
        Host.waitFrames(canvas, 2);
        assertEquals(0, Host.value("pendingKey"));
    }

    /**
     * Jumps are tried three ways: a touch at the bottom-right, which must lift the bike at least
     * 10 pixels (bikeY smaller) before it lands; the UP game action; and, with the bike made level
     * and unpowered, key 50, after which it must still be on the track five frames later.
     */
    @Test
    public void jumpRisesFallsAndLandsOnlyFromASlope() throws Exception
    {
        Host.startRace(canvas);
        waitOnSlope();
        canvas.pointerPressed(580, 330);
        Host.waitFor(() -> !Host.flag("onTrack"));
        canvas.pointerReleased(580, 330);
        int takeOff = Host.value("bikeY");
        Host.waitFor(() -> Host.value("bikeY") < takeOff - 10);
        Host.waitFor(() -> Host.flag("onTrack"));

        waitOnSlope();
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        Host.waitFor(() -> !Host.flag("onTrack"));
        canvas.keyReleased(0);
        Host.waitFor(() -> Host.flag("onTrack"));

        waitOnSlope();
        Host.set(canvas, "speedUp", 0);
        Host.set(canvas, "slowDown", 0);
        Host.set(canvas, "bikeAngle", 0);
        canvas.keyPressed(50);
        Host.waitFrames(canvas, 5);
        assertTrue(Host.flag("onTrack"));
    }

    /**
     * Without the property the accelerate press is recorded with rightPointer 0. With pointers 1
     * and 2 holding accelerate and jump, releasing pointer 2 clears only jumpHeld, and accelerate
     * stays held until pointer 1 is released.
     */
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
        assertTrue(canvas.accelerateHeld);

        System.setProperty(POINTER, "1");
        canvas.pointerReleased(60, 330);
        assertFalse((Boolean) Host.get(controls, "rightHeld"));
        assertFalse(canvas.accelerateHeld);
    }

    /**
     * Vibration is detected by the line the vibra call prints to standard output, so System.out is
     * captured during the hit and put back in finally even if an assert fails.
     */
    @Test
    public void obstacleHitCostsALifeVibratesAndGivesThirtyFramesGrace() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> Host.flag("onTrack"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            Host.set(canvas, "beeActive", true);
            Host.placeOnBike("bee");
            // A race starts with four lives, so one bee hit leaves three.
            Host.waitFor(() -> Host.value("lives") == 3);
            assertTrue(printed.toString().contains("vibra"));
        }
        finally
        {
            System.setOut(out);
        }
        // For 25 frames the bee is put back on the bike every frame and no further life is lost;
        // hurt then clears no sooner than 30 frames after the hit.
        int hit = canvas.frameCount;
        while (canvas.frameCount - hit < 25)
        {
            Host.placeOnBike("bee");
            Host.waitFrames(canvas, 1);
            assertEquals(3, Host.value("lives"));
        }
        Host.set(canvas, "beeActive", false);
        Host.waitFor(() -> !Host.flag("hurt"));
        assertTrue(canvas.frameCount - hit >= 30);

        // Once the grace is over, a rabbit costs a life as the bee did, taking lives from 3 to 2.
        Host.set(canvas, "rabbitActive", true);
        Host.placeOnBike("rabbit");
        Host.waitFor(() -> Host.value("lives") == 2);
        assertTrue(Host.flag("rabbitHit"));
    }

    /**
     * The score item adds 60, 90 or 120 and shows that amount as a popup; the five-frame wait lets
     * the score settle before it is read.
     */
    @Test
    public void bonusesAddScoreLifeAndTime() throws Exception
    {
        Host.startRace(canvas);
        Host.waitFor(() -> Host.flag("onTrack"));
        Host.set(canvas, "scoreBonusActive", true);
        Host.placeOnBike("scoreBonus");
        Host.waitFor(() -> Host.value("score") > 0);
        Host.waitFrames(canvas, 5);
        int bonus = Host.value("score");
        assertTrue("score " + bonus, bonus == 60 || bonus == 90 || bonus == 120);
        assertTrue(Host.flag("scorePopupActive"));
        assertEquals(bonus, Host.value("popupScore"));
        assertNotNull(Host.get(canvas, "scoreSound"));

        Host.set(canvas, "lives", 3);
        Host.set(canvas, "lifeItemActive", true);
        Host.placeOnBike("lifeItem");
        Host.waitFor(() -> Host.value("lives") == 4);
        assertTrue(Host.flag("lifeBonusActive"));
        // At five lives a life item still shows its bonus but leaves lives at 5.
        Host.set(canvas, "lives", 5);
        Host.waitFor(() -> !Host.flag("lifeBonusActive"));
        Host.set(canvas, "lifeItemActive", true);
        Host.placeOnBike("lifeItem");
        Host.waitFor(() -> Host.flag("lifeBonusActive"));
        assertEquals(5, Host.value("lives"));

        Host.set(canvas, "timeLeft", 30);
        Host.set(canvas, "timeItemActive", true);
        Host.placeOnBike("timeItem");
        Host.waitFor(() -> Host.flag("timeBonusActive"));
        int added = Host.value("timeBonusValue");
        assertTrue("time " + added, added >= 3 && added <= 6);
        // The time item adds 3 to 6 seconds; the tolerance of 1 allows one tick during the wait,
        // so 30 + 4 may read 33.
        assertEquals(30 + added, Host.value("timeLeft"), 1);
    }

    /**
     * Tapping the home corner near (618, 22) returns to the menu with hasGame set, which puts
     * continue at y 16, while play sits at 38 when there is no game. Over 40 frames, more than two
     * 16-frame ticks, the time stays put. Continue then shows touch-to-continue, and a tap resumes
     * with level, score and lives kept.
     */
    @Test
    public void homePausesToMenuAndContinueResumesWhereTheRaceWas() throws Exception
    {
        Host.startRace(canvas);
        Host.set(canvas, "level", 2);
        Host.set(canvas, "score", 150);
        Host.set(canvas, "lives", 3);
        Host.waitFrames(canvas, 1);
        int time = Host.value("timeLeft");
        Host.tap(canvas, 618, 22);
        assertEquals(0, canvas.state);
        assertEquals(1, canvas.screen.state);
        assertTrue(canvas.screen.hasGame);
        assertEquals(16, canvas.screen.continueButton.y);
        Host.waitFrames(canvas, 40);
        assertEquals(time, Host.value("timeLeft"));

        Host.tap(canvas, canvas.screen.continueButton);
        assertEquals(5, canvas.state);
        Image touchToContinue = (Image) Host.get(canvas, "touchToContinueImage");
        assertEquals(Host.pixel(touchToContinue, 0, 0), Host.pixel(canvas, 320, 180));
        Host.tap(canvas, 320, 180);
        assertEquals(1, canvas.state);
        assertTrue(Host.flag("raceStarted"));
        assertEquals(2, Host.value("level"));
        assertEquals(150, Host.value("score"));
        assertEquals(3, Host.value("lives"));
        assertEquals(time, Host.value("timeLeft"), 1);
    }

    /**
     * A press elsewhere dragged onto the home corner also pauses. Showing another Displayable
     * pauses too, and the canvas is made current again and waited on so later tests still draw to
     * a visible canvas.
     */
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
