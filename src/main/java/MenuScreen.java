/*
 * Front-end screens of the game (splash, main menu, options, instructions and about), tracked by
 * the integer state. setState loads the images and buttons a screen needs and records the new
 * state. handleTouch routes each pointer release to the buttons of the current state, where a hit
 * either switches state directly or stores a code in pendingAction and runs it through
 * runPendingAction. Starting play goes through state 7, which marks that a game exists and hands
 * control to the canvas; after that the main menu also shows a continue button in a tighter
 * layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    BikeRaceCanvas canvas;
    /**
     * State codes used here are 0 splash, 1 main menu, 3 options, 4 instructions, 5 about and 7
     * game started; handleTouch also treats 2 as a screen with only the home button.
     */
    int state, screenWidth, screenHeight;
    Image logoImage;
    Image instructionImage;
    Image optionImage;
    Image background;
    Image aboutImage;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * hasGame becomes true when play starts and nothing here resets it; while true, the main menu
     * includes the continue button.
     */
    boolean hasGame, soundOn = true, vibrateOn = true;
    Button continueButton, playButton, optionButton, helpButton, aboutButton, exitButton;
    Button soundOnButton, soundOffButton, vibrateOnButton, vibrateOffButton;
    Button instructionButton, homeButton;
    /**
     * Action code read by runPendingAction: 0 continue, 1 play, 2 options, 3 help, 4 about, 5
     * exit, 6 play.
     */
    int pendingAction = 1;
    Image gameLogo, elephantImage;

    public MenuScreen(BikeRaceCanvas canvas, DigitFont digitFont)
    {
        this.canvas = canvas;
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;
    }

    public final void loadSplash()
    {
        try
        {
            logoImage = Image.createImage("/res/menu/logo.png");
            background = Image.createImage("/res/menu/splash.jpg");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // handleTouch ignores touches in this state, so leaving the splash needs an outside call
        // to setState or loadMenu.
        state = 0;
    }

    public final void loadMenu()
    {
        // Menu art loads only while background is still null.
        if (background == null)
        {
            try
            {
                background = Image.createImage("/res/menu/menubg.jpg");
                gameLogo = Image.createImage("/res/menu/gamelogo.png");
                optionImage = Image.createImage("/res/menu/option1.png");
                elephantImage = Image.createImage("/res/menu/elephant.png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The buttons are built once and reused, with continueButton checked as a marker for the
        // whole set. Each button's size comes from its image, and the layout below needs that
        // size.
        if (continueButton == null)
        {
            continueButton = new Button(0, 0, "/res/menu/continue0.png", "/res/menu/continue1.png");
            playButton = new Button(0, 0, "/res/menu/play0.png", "/res/menu/play1.png");
            optionButton = new Button(0, 0, "/res/menu/option0.png", "/res/menu/option1.png");
            helpButton = new Button(0, 0, "/res/menu/help0.png", "/res/menu/help1.png");
            aboutButton = new Button(0, 0, "/res/menu/about0.png", "/res/menu/about1.png");
            exitButton = new Button(0, 0, "/res/menu/exit0.png", "/res/menu/exit1.png");
            soundOnButton = new Button(233, 135, "/res/menu/soundon0.png", "/res/menu/soundon1.png");
            soundOffButton = new Button(231, 135, "/res/menu/soundoff0.png", "/res/menu/soundoff1.png");
            vibrateOnButton = new Button(201, 205, "/res/menu/vibrateon0.png", "/res/menu/vibrateon1.png");
            vibrateOffButton = new Button(206, 205, "/res/menu/vibrateoff0.png", "/res/menu/vibrateoff1.png");
            homeButton = new Button(screenWidth - 52, 5, "/res/menu/homeIcon.png", "/res/menu/homeIcon2.png");
        }
        // Buttons are centered on x = 392, so a 200-pixel-wide button sits at 392 - 100 = 292.
        // With continue shown, six buttons are stacked 55 pixels apart from y = 16; otherwise five
        // are stacked 58 apart from y = 38.
        if (hasGame)
        {
            continueButton.setPosition(392 - (continueButton.width >> 1), 16);
            playButton.setPosition(392 - (playButton.width >> 1), continueButton.y + 55);
            optionButton.setPosition(392 - (optionButton.width >> 1), playButton.y + 55);
            helpButton.setPosition(392 - (helpButton.width >> 1), optionButton.y + 55);
            aboutButton.setPosition(392 - (aboutButton.width >> 1), helpButton.y + 55);
            exitButton.setPosition(392 - (exitButton.width >> 1), aboutButton.y + 55);
        }
        else
        {
            playButton.setPosition(392 - (playButton.width >> 1), 38);
            optionButton.setPosition(392 - (optionButton.width >> 1), playButton.y + 58);
            helpButton.setPosition(392 - (helpButton.width >> 1), optionButton.y + 58);
            aboutButton.setPosition(392 - (aboutButton.width >> 1), helpButton.y + 58);
            exitButton.setPosition(392 - (exitButton.width >> 1), aboutButton.y + 58);
        }
        state = 1;
    }

    public final void setState(int newState)
    {
        switch (newState)
        {
            case 0:
            {
                loadSplash();
                break;
            }
            case 1:
            {
                loadMenu();
                break;
            }
            case 4:
            {
                try
                {
                    // The image loads at most once per visit. Leaving through home nulls it so it
                    // can be reclaimed, and the next visit reloads it.
                    if (instructionImage == null)
                    {
                        instructionImage = Image.createImage("/res/Instruction.png");
                    }
                }
                catch (Exception e) {}
                if (instructionButton == null)
                {
                    // A rectangle button whose colors are the no-fill sentinel, so only the label
                    // text is drawn, placed at the button's own top-left corner.
                    instructionButton = new Button(screenWidth - 250, 44, 184, 280, 0xFFFFFFFF, 0xFFFFFFFF);
                    instructionButton.labelX = instructionButton.x;
                    instructionButton.labelY = instructionButton.y;
                    instructionButton.label = "Hoopla is traditional fair ground game. "
                            + "Now enjoy the same fun in an urban setting.\n\n "
                            + "Drop the tyres on top of each other to score maximum points.\n "
                            + "You loose your tyre if it falls out of the pile.\n"
                            + "Loosing four tyres will cost you the game.\n"
                            + "As the game progresses the tyre will swing faster.\n\n"
                            + "CONTROLS:\nTap/Touch on screen to drop the tyre.";
                }
                break;
            }
            case 5:
            {
                try
                {
                    if (aboutImage == null)
                    {
                        aboutImage = Image.createImage("/res/menu/aboutLogo.jpg");
                    }
                }
                catch (Exception e) {}
                break;
            }
            case 7:
            {
                // Play always starts a fresh game: the canvas is put into its state 5 and reset,
                // and this screen's state becomes 7, which handleTouch ignores.
                hasGame = true;
                canvas.setState(5);
                canvas.resetGame();
            }
        }
        // The state is recorded for every value, including 2 and 3, which have no case in the
        // switch.
        state = newState;
    }

    protected final void handleTouch(int px, int py)
    {
        boolean isHit = false;
        switch (state)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                // Exit is checked first and quits the MIDlet at once without going through
                // runPendingAction.
                isHit = exitButton.release(px, py);
                if (isHit)
                {
                    pendingAction = 6;
                    canvas.midlet.exit();
                    return;
                }
                // Continue is offered only once a game exists. The remaining buttons are tried in
                // order, and the first one that reports a release stops the chain.
                if (hasGame)
                {
                    isHit = continueButton.release(px, py);
                    if (isHit)
                    {
                        pendingAction = 0;
                        runPendingAction();
                    }
                }
                if (!isHit)
                {
                    isHit = playButton.release(px, py);
                    if (isHit)
                    {
                        pendingAction = 1;
                        runPendingAction();
                    }
                    else
                    {
                        isHit = optionButton.release(px, py);
                        if (isHit)
                        {
                            pendingAction = 2;
                            runPendingAction();
                        }
                        else
                        {
                            isHit = helpButton.release(px, py);
                            if (isHit)
                            {
                                pendingAction = 3;
                                runPendingAction();
                            }
                            else
                            {
                                isHit = aboutButton.release(px, py);
                                if (isHit)
                                {
                                    pendingAction = 4;
                                    runPendingAction();
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 2:
            {
                isHit = homeButton.release(px, py);
                if (!isHit)
                {
                    return;
                }
                // Returning home switches the state directly without rerunning the main menu
                // layout.
                state = 1;
                return;
            }
            case 3:
            {
                // Only the toggle matching the current flag is tested. Turning sound back on also
                // has the canvas load its sounds.
                if (soundOn)
                {
                    isHit = soundOnButton.release(px, py);
                    if (isHit)
                    {
                        soundOn = false;
                    }
                }
                else
                {
                    isHit = soundOffButton.release(px, py);
                    if (isHit)
                    {
                        soundOn = true;
                        canvas.loadSounds();
                    }
                }
                if (vibrateOn)
                {
                    isHit = vibrateOnButton.release(px, py);
                    if (isHit)
                    {
                        vibrateOn = false;
                    }
                }
                else
                {
                    isHit = vibrateOffButton.release(px, py);
                    if (isHit)
                    {
                        vibrateOn = true;
                    }
                }
                // At this point isHit reflects only the vibrate toggle, so home is tried whenever
                // that toggle did not fire.
                if (!isHit)
                {
                    isHit = homeButton.release(px, py);
                    if (isHit)
                    {
                        state = 1;
                        return;
                    }
                }
                return;
            }
            case 4:
            {
                isHit = homeButton.release(px, py);
                if (isHit)
                {
                    // Dropping the instruction image lets it be reclaimed, and setState(4) reloads
                    // it on the next visit.
                    if (instructionImage != null)
                    {
                        instructionImage = null;
                    }
                    state = 1;
                    return;
                }
                // Other touches go to the instruction text button; calling release clears its
                // press state.
                instructionButton.release(px, py);
                return;
            }
            case 5:
            {
                isHit = homeButton.release(px, py);
                if (!isHit)
                {
                    return;
                }
                // As with the instructions, the about image is dropped here and setState(5)
                // reloads it.
                if (aboutImage != null)
                {
                    aboutImage = null;
                }
                state = 1;
                return;
            }
            default:
            {
                return;
            }
        }
    }

    /**
     * Turns the stored action code into a screen change or an exit.
     */
    private void runPendingAction()
    {
        switch (pendingAction)
        {
            case 0:
            {
                // Continue resumes the existing game by setting the canvas state directly,
                // skipping the reset that play performs through setState(7).
                canvas.state = 5;
                return;
            }
            case 1:
            {
                setState(7);
                return;
            }
            case 2:
            {
                setState(3);
                return;
            }
            case 3:
            {
                setState(4);
                return;
            }
            case 4:
            {
                setState(5);
                return;
            }
            case 5:
            {
                canvas.midlet.exit();
                return;
            }
            case 6:
            {
                setState(7);
            }
        }
    }
}
