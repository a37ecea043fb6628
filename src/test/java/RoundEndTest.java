import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoundEndTest
{
    private static BikeRaceCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception
    {
        canvas = Host.start();
    }

    @Before
    public void inARace() throws Exception
    {
        Host.waitForMenu(canvas);
        Host.startRace(canvas);
    }

    @After
    public void backToMenu()
    {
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

    private static void assertNewRound(int level) throws Exception
    {
        assertEquals(1, canvas.state);
        assertTrue(flag("intro"));
        assertFalse(flag("raceStarted"));
        assertEquals(level, value("level"));
        assertEquals(500 + 100 * (level - 1), value("targetScore"));
        assertEquals(60, value("timeLeft"));
        assertEquals(4, value("lives"));
        assertEquals(0, value("score"));
    }

    @Test
    public void timeUpShowsRoundOverFiftyOneFramesLaterWithTheLoseSound() throws Exception
    {
        Host.set(canvas, "score", 70);
        Host.set(canvas, "timeLeft", 1);
        Host.waitFor(() -> value("timeLeft") == 0);
        int timeUp = canvas.frameCount;
        Host.waitFor(() -> canvas.state == 4);
        assertEquals(51, canvas.frameCount - timeUp, 1);
        assertTrue(flag("roundOver"));
        assertEquals(0, value("endResult"));
        assertEquals(70, value("score"));
        assertNotNull(Host.get(canvas.midlet, "losePlayer"));
        assertNull(Host.get(canvas.midlet, "winPlayer"));
    }

    @Test
    public void noLivesLeftShowsRoundOverAndAgainRestartsTheSameLevel() throws Exception
    {
        Host.set(canvas, "level", 3);
        Host.set(canvas, "lives", 0);
        Host.waitFor(() -> canvas.state == 4);
        assertEquals(1, value("endResult"));
        Button again = (Button) Host.get(canvas, "againButton");
        Host.tap(canvas, again);
        assertNewRound(3);
    }

    @Test
    public void menuAfterRoundOverLeavesNoGameToContinue() throws Exception
    {
        Host.set(canvas, "lives", 0);
        Host.waitFor(() -> canvas.state == 4);
        Host.tap(canvas, (Button) Host.get(canvas, "menuButton"));
        assertEquals(0, canvas.state);
        assertEquals(1, canvas.screen.state);
        assertFalse(canvas.screen.hasGame);
        assertEquals(38, canvas.screen.playButton.y);
    }

    @Test
    public void reachingTheTargetFreezesThenNextLevelRaisesIt() throws Exception
    {
        Host.waitFor(() -> flag("onTrack"));
        Host.set(canvas, "score", 500);
        Host.waitFor(() -> flag("levelComplete"));
        int lives = value("lives");
        Host.set(canvas, "beeActive", true);
        Host.set(canvas, "beeX", value("bikeX") - 20);
        Host.set(canvas, "beeY", value("bikeY") - 60);
        canvas.keyPressed(54);
        Host.waitFrames(canvas, 2);
        int speed = value("speedUp");
        Host.waitFrames(canvas, 10);
        assertEquals(lives, value("lives"));
        assertEquals(speed, value("speedUp"));
        Host.waitFor(() -> canvas.state == 3);
        assertNotNull(Host.get(canvas.midlet, "winPlayer"));

        Host.tap(canvas, (Button) Host.get(canvas, "nextLevelButton"));
        assertNewRound(2);
    }
}
