/*
 * Ends rounds on one shared canvas by running the clock out, losing all lives or reaching the
 * target score, then checks the end screens, their sounds and the again, menu and next-level
 * buttons. Each test starts a race in @Before and the @After hook returns to canvas state 0.
 */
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

    /**
     * A fresh round runs its intro with 60 seconds, four lives and no score; the target grows by
     * 100 a level, so level 3 needs 500 + 100 * 2 = 700.
     */
    private static void assertNewRound(int level) throws Exception
    {
        assertEquals(1, canvas.state);
        assertTrue(Host.flag("intro"));
        assertFalse(Host.flag("raceStarted"));
        assertEquals(level, Host.value("level"));
        assertEquals(500 + 100 * (level - 1), Host.value("targetScore"));
        assertEquals(60, Host.value("timeLeft"));
        assertEquals(4, Host.value("lives"));
        assertEquals(0, Host.value("score"));
    }

    /**
     * When the clock reaches 0, round-over state 4 follows about 51 frames later with endResult 0;
     * the score is kept, and only the lose player has been created.
     */
    @Test
    public void timeUpShowsRoundOverFiftyOneFramesLaterWithTheLoseSound() throws Exception
    {
        Host.set(canvas, "score", 70);
        Host.set(canvas, "timeLeft", 1);
        Host.waitFor(() -> Host.value("timeLeft") == 0);
        int timeUp = canvas.frameCount;
        Host.waitFor(() -> canvas.state == 4);
        assertEquals(51, canvas.frameCount - timeUp, 1);
        assertTrue(Host.flag("roundOver"));
        assertEquals(0, Host.value("endResult"));
        assertEquals(70, Host.value("score"));
        assertNotNull(Host.get(canvas.midlet, "losePlayer"));
        assertNull(Host.get(canvas.midlet, "winPlayer"));
    }

    /**
     * No lives left gives endResult 1, and again restarts the level it was on rather than level 1.
     */
    @Test
    public void noLivesLeftShowsRoundOverAndAgainRestartsTheSameLevel() throws Exception
    {
        Host.set(canvas, "level", 3);
        Host.set(canvas, "lives", 0);
        Host.waitFor(() -> canvas.state == 4);
        assertEquals(1, Host.value("endResult"));
        Button again = (Button) Host.get(canvas, "againButton");
        Host.tap(canvas, again);
        assertNewRound(3);
    }

    /**
     * The menu after a round over has no game to continue, so play returns to y 38.
     */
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

    /**
     * A score of 500 meets the level 1 target. After levelComplete, a bee on the bike and a held
     * accelerate key change neither lives nor speedUp, then state 3 follows with the win sound,
     * and the next level is 2 with target 600.
     */
    @Test
    public void reachingTheTargetFreezesThenNextLevelRaisesIt() throws Exception
    {
        Host.waitFor(() -> Host.flag("onTrack"));
        Host.set(canvas, "score", 500);
        Host.waitFor(() -> Host.flag("levelComplete"));
        int lives = Host.value("lives");
        Host.set(canvas, "beeActive", true);
        Host.placeOnBike("bee");
        canvas.keyPressed(54);
        Host.waitFrames(canvas, 2);
        int speed = Host.value("speedUp");
        Host.waitFrames(canvas, 10);
        assertEquals(lives, Host.value("lives"));
        assertEquals(speed, Host.value("speedUp"));
        Host.waitFor(() -> canvas.state == 3);
        assertNotNull(Host.get(canvas.midlet, "winPlayer"));

        Host.tap(canvas, (Button) Host.get(canvas, "nextLevelButton"));
        assertNewRound(2);
    }
}
