/*
 * Runs a side-scrolling bike race on a MIDP canvas. A thread started by the constructor loops
 * run(), which reads the key stored by the input handlers, moves the bike along a fixed polyline
 * track, spawns and moves obstacles and pickups, checks the timer, lives and target score, and
 * moves the camera before it asks for a repaint. The platform's event thread calls paint and the
 * key and pointer handlers, so both threads share every field here, and paint also runs the
 * obstacle and pickup collision checks. The integer state picks the screen: 0 menu, 1 race, 3
 * level complete, 4 round or game over, 5 the loading and touch-to-start screen. setState(5) must
 * load the images before resetGame or resetRound lay out the road tiles, and each round runs a
 * countdown before the race logic starts. Angles are whole degrees in screen space, where y grows
 * downward, and sines are fixed point with 14 fraction bits.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Both Canvas and Runnable: the platform calls the canvas methods for painting and input, and the
 * same object is the body of the game thread.
 */
public final class BikeRaceCanvas extends Canvas implements Runnable {

    /**
     * Owner used by setState to play result sounds and by onHit to vibrate.
     */
    DreamMidlet midlet;

    //Screens
    private DigitFont numberFont;
    /**
     * Menu logic and assets. When state is 0, paint and the pointer handlers read its state,
     * buttons and flags, and loadSounds and the collect methods check its soundOn flag.
     */
    MenuScreen screen;
    /**
     * run() keeps looping only while the running thread is the one stored here, so assigning
     * another value to this field ends the loop after the current frame.
     */
    private Thread gameThread;
    /**
     * Wall-clock times of one frame, used to sleep off the rest of the 15 ms minimum frame.
     */
    private long frameElapsed, frameStart;
    /**
     * Screen selector read by run, paint and the input handlers: 0 menu, 1 race, 3 level complete,
     * 4 round over, 5 loading and touch to start. paint draws 2 the same as 3. setState writes it
     * only after that state's setup is done.
     */
    int state;

    // Screen Resolution & Scaling
    private int designWidth, designHeight;

    //Controls
    private int pendingKey = 0; //Key code to be processed
    //Soft key codes
    private int rightKey = 7;
    /**
     * keyPressed maps soft-key codes to these two values. During the race run() skips them, so
     * they never jump or accelerate.
     */
    private int leftKey = 6;

    //Timer & Frames
    int frameCount, screenWidth, screenHeight;
    
    //Camera Controls
    private int trackLength, cameraX, cameraY, scrollX, scrollY;
    
    //Images
    private Image touchToStartImage, touchToContinueImage, winImage, loseImage, backgroundImage;
    /**
     * plusOneImage floats up after a life pickup. reachedImage is centred on screen once the
     * target score is met.
     */
    private Image plusOneImage, reachedImage;
    
    //UI Elements
    private Button homeButton, againButton, menuButton, nextLevelButton;
    /**
     * Touch areas for accelerate and jump. pointerPressed and pointerReleased feed them, and paint
     * draws their held or idle images.
     */
    private TouchControls touchControls;
    
    //Background Layers & Bike Sprites
    private Image[] skyLayers, frontRoadLayers, backRoadLayers;
    /**
     * Indexed [lean][frame]: lean 0..8 is leanFrame and frame 0..3 is animFrame. The damage set is
     * drawn while hurt is true.
     */
    private Sprite[][] normalBikeSprites, damageBikeSprites;
    
    //Indicator Images
    private Image levelImage, lifeImage, lifeIconImage, pointsImage, timeImage, secsImage;
    /**
     * Images for the end screens and the pre-race countdown. All are loaded on the first
     * setState(5).
     */
    private Image timeUpImage, yourScoreImage, completeImage, bigLevelImage, targetImage;
    private Image startCountImage, count1Image, count2Image, count3Image;
    
    //Indicator Variables
    private int level, timer, score, lives, countdown, targetScore, timeLeft, endResult;
    
    //Bonus Popups
    private int popupScore, popupStyle, popupX, popupY, popupTimer;
    
    //Sound
    private Player scoreSound, lifeSound;
    
    //Global Flags
    private boolean roundOver, raceStarted, intro, scorePopupActive;
    /**
     * levelComplete stops jumping, acceleration and collision checks once the target score is met.
     * The two bonus flags keep the floating pickup labels alive for 31 frames.
     */
    private boolean levelComplete, timeBonusActive, lifeBonusActive;
    /**
     * True for 31 collision checks after a hit. While it is set the damage sprites are drawn and
     * no further hit can cost a life.
     */
    private boolean hurt;
    /**
     * Set by a touch on the accelerate control. run() turns it into key 6 every frame until a
     * reset clears it.
     */
    boolean accelerateHeld;
    
    //Bike Physics & State
    private int leanFrame, targetLeanFrame, animFrame, animTick;
    /**
     * speedUp is forward speed in pixels per frame, capped at 20 by key 6. slowDown is backward
     * speed. riseTimer is the per-frame lift of a jump, and trickTimer is the growing fall speed
     * after it.
     */
    private int speedUp, slowDown, riseTimer, trickTimer;
    /**
     * bikeX and bikeY are world coordinates. paint puts the sprite's left edge at bikeX minus half
     * the width and its top at bikeY minus the height. On the track, distanceAlongSegment is how
     * far past the current point the bike is and segmentLength is that segment's length, both in
     * pixels measured along bikeAngle.
     */
    private int bikeX, bikeY, bikeAngle, distanceAlongSegment, segmentLength;
    /**
     * Sprite size in pixels, set to 107 by 94 in the constructor. Used for the drawing offsets and
     * for the landing and rabbit checks.
     */
    private int bikeWidth, bikeHeight;
    /**
     * When onTrack is set the bike follows the current segment; otherwise it flies under riseTimer
     * and trickTimer. trickDone blocks both the landing snap and a second jump.
     */
    private boolean onTrack, trickDone;
    /**
     * Counts frames while trickDone is set. run() clears both once it passes 5.
     */
    private int trickDoneTimer;
    /**
     * Counts collision checks since the last hit. Above 30 it clears hurt.
     */
    private int hurtTimer;
    
    //Track & Segment Data
    private int trackIndex, segmentIndex, segmentCount;
    /**
     * One track (index 0) of 181 points in world coordinates. Segment i runs from point i to point
     * i + 1, so valid segment indexes are 0..179.
     */
    private int[][] trackX, trackY;

    //Sprites
    private Sprite rabbitSprite, beeSprite, timeSprite, scoreBonusSprite, lifeBonusSprite, indicateSprite;
    
    //Bonus & Obstacle State Flags
    private boolean rabbitActive, beeActive, timeItemActive, scoreBonusActive, lifeItemActive;
    /**
     * beeFlip picks the bee's vertical bob direction. rabbitHit keeps one pass over the rabbit
     * from costing more than one life.
     */
    private boolean beeFlip, rabbitHit;
    /**
     * World positions of the obstacles and pickups. Each is set when its item respawns ahead of
     * the bike, and paint copies it into the sprite.
     */
    private int rabbitX, rabbitY;
    private int beeX, beeY;
    private int timeItemX, timeItemY;
    private int scoreBonusX, scoreBonusY;
    private int lifeItemX, lifeItemY;
    /**
     * Start of the floating '+N secs' label after a time pickup, the seconds it shows, and its
     * frame count.
     */
    private int timeBonusX, timeBonusY, timeBonusValue, timeBonusTimer;
    /**
     * Start position and frame count of the floating +1 label after a life pickup.
     */
    private int lifeBonusX, lifeBonusY, lifeBonusTimer;

    //Layer Positions
    private int frontRoadX0, frontRoadX1, frontRoadX2, frontRoadX3;
    /**
     * Left edges of the three back road tiles, scrolled with the camera.
     */
    private int backRoadX0, backRoadX1, backRoadX2;
    /**
     * Left edges of the three 630-pixel sky tiles, scrolled at one quarter of the camera speed.
     */
    private int skyX0, skyX1, skyX2;
    
    //RNG
    private Random random;
    
    //Sin Table (sin * 16384 for 0..90 degrees)
    private static short sinTable[] = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964,
            4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682,
            8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
            12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
            14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
            16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    
    //Tangent Table (tan * 1024 for 0..45 degrees)
    private static short angleTable[] = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313,
            333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800,
            829, 859, 890, 922, 955, 989, 1024};
    
    /**
     * Sets the start flags, fixes the design size at 640 by 360 and builds the menu with the
     * shared digit font before starting the thread, so run() never sees a null screen. state is
     * still 0, so the loop begins on the menu splash: paint shows the logo until frameCount
     * reaches 40, and run() moves the menu to state 1 after frame 60.
     */
    public BikeRaceCanvas(DreamMidlet midlet) {
        raceStarted = false;
        intro = true;
        endResult = -1;
        levelComplete = false;
        bikeWidth = 107;
        bikeHeight = 94;
        onTrack = false;
        trickDone = false;
        hurt = false;
        hurtTimer = 0;
        random = new Random();
        setFullScreenMode(true);
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.designWidth = 640;
        this.designHeight = 360;
        // screen and numberFont are null on construction, so this branch always runs here.
        if (screen == null) {
            if (numberFont == null) {
                numberFont = new DigitFont();
            }
            this.screen = new MenuScreen(this, this.numberFont);
        }
        this.screen.loadSplash();
        // The thread starts last, after every field above is set, because run() reads them at
        // once.
        gameThread = new Thread(this);
        gameThread.start();
    }
    
    /**
     * Starts a new game at level 1. Besides clearing scores, pickups and timers, it rebuilds the
     * track, puts the bike back and moves the camera. layoutRoadLayers reads the loaded road
     * images, so setState(5) must have run first. The order of the last four calls matters:
     * initBike reads the track that buildTrack makes, and updateCamera reads the bike position
     * that initBike sets.
     */
    public final void resetGame() {
        this.trackLength = 500;
        cameraY = 0; 
        cameraX = 0;
        scrollY = 0; 
        scrollX = 0;
        level = 1;
        this.frameCount = 0;
        trickDone = false;
        onTrack = false;
        this.endResult = -1;
        roundOver = false;
        this.timeLeft = 60;
        this.lives = 4;
        this.score = 0;
        // With level set to 1 this is 500; each further level adds 100.
        this.targetScore = ((this.level - 1) * 100) + 500;
        this.rabbitActive = false;
        this.beeActive = false;
        this.rabbitHit = false;
        this.scoreBonusActive = false;
        this.lifeItemActive = false;
        this.timeItemActive = false;
        scorePopupActive = false;
        timeBonusActive = false;
        lifeBonusActive = false;
        raceStarted = false;
        levelComplete = false;
        this.timer = 0; 
        this.countdown = 0;
        intro = true;
        hurt = false;
        hurtTimer = 0;
        // Clearing it stops run() from injecting key 6 left over from an earlier touch.
        accelerateHeld = false;
        layoutRoadLayers();
        buildTrack();
        initBike();
        updateCamera();
    }

    /**
     * Same as resetGame but keeps level, so the target grows with it: level 3 gives (3 - 1) * 100
     * + 500 = 700. Lives, time and score still start over at 4, 60 and 0.
     */
    private void resetRound() {
        this.trackLength = 500;
        cameraY = 0; 
        cameraX = 0;
        scrollY = 0; 
        scrollX = 0;
        this.frameCount = 0;
        this.endResult = -1;
        onTrack = false;
        trickDone = false;
        roundOver = false;
        this.timeLeft = 60;
        this.lives = 4;
        this.score = 0;
        this.targetScore = ((this.level - 1) * 100) + 500;
        this.rabbitActive = false;
        this.beeActive = false;
        this.rabbitHit = false;
        this.scoreBonusActive = false;
        this.lifeItemActive = false;
        this.timeItemActive = false;
        scorePopupActive = false;
        timeBonusActive = false;
        lifeBonusActive = false;
        raceStarted = false;
        levelComplete = false;
        this.timer = 0; 
        this.countdown = 0;
        intro = true;
        hurt = false;
        hurtTimer = 0;
        accelerateHeld = false;
        layoutRoadLayers();
        buildTrack();
        initBike();
        updateCamera();
    }
    
    
 /**
  * Builds a repeating track. Points 0..12 form one hill-and-valley period, and each later point
  * 12k + j copies point j moved right by k times trackX[12] (2111), with the same y. Example:
  * point 25 = trackX[24] + trackX[1] = 4222 + 246 = 4468, with y 239. The last point, 180, is 15
  * periods on at x 31665, y 336.
  */
 private void buildTrack() {
        this.trackX = new int[1][];
        this.trackY = new int[this.trackX.length][];
        // 181 points give 180 segments, indexes 0..179, which updateBike relies on when it wraps
        // back to point 1.
        this.trackX[0] = new int[181];
        this.trackY[0] = new int[this.trackX[0].length];
        // Base period. y grows downward, so the smaller y values are the hilltops. Point 12 ends
        // at the start height of 336, so the copies join without a step.
        this.trackX[0][0] = 0;
        this.trackY[0][0] = 336;
        this.trackX[0][1] = 246;
        this.trackY[0][1] = 239;
        this.trackX[0][2] = 327;
        this.trackY[0][2] = 220;
        this.trackX[0][3] = 453;
        this.trackY[0][3] = 228;
        this.trackX[0][4] = 702;
        this.trackY[0][4] = 308;
        this.trackX[0][5] = 870;
        this.trackY[0][5] = 332;
        this.trackX[0][6] = 1024;
        this.trackY[0][6] = 326;
        this.trackX[0][7] = 1350;
        this.trackY[0][7] = 264;
        this.trackX[0][8] = 1502;
        this.trackY[0][8] = 245;
        this.trackX[0][9] = 1650;
        this.trackY[0][9] = 256;
        this.trackX[0][10] = 1954;
        this.trackY[0][10] = 342;
        this.trackX[0][11] = 2054;
        this.trackY[0][11] = 346;
        this.trackX[0][12] = 2111;
        this.trackY[0][12] = 336;
        // Second period, offset by trackX[12]. Every later period adds trackX[j] to the previous
        // period's end point in the same way.
        this.trackX[0][13] = this.trackX[0][12] + this.trackX[0][1];
        this.trackY[0][13] = this.trackY[0][1];
        this.trackX[0][14] = this.trackX[0][12] + this.trackX[0][2];
        this.trackY[0][14] = this.trackY[0][2];
        this.trackX[0][15] = this.trackX[0][12] + this.trackX[0][3];
        this.trackY[0][15] = this.trackY[0][3];
        this.trackX[0][16] = this.trackX[0][12] + this.trackX[0][4];
        this.trackY[0][16] = this.trackY[0][4];
        this.trackX[0][17] = this.trackX[0][12] + this.trackX[0][5];
        this.trackY[0][17] = this.trackY[0][5];
        this.trackX[0][18] = this.trackX[0][12] + this.trackX[0][6];
        this.trackY[0][18] = this.trackY[0][6];
        this.trackX[0][19] = this.trackX[0][12] + this.trackX[0][7];
        this.trackY[0][19] = this.trackY[0][7];
        this.trackX[0][20] = this.trackX[0][12] + this.trackX[0][8];
        this.trackY[0][20] = this.trackY[0][8];
        this.trackX[0][21] = this.trackX[0][12] + this.trackX[0][9];
        this.trackY[0][21] = this.trackY[0][9];
        this.trackX[0][22] = this.trackX[0][12] + this.trackX[0][10];
        this.trackY[0][22] = this.trackY[0][10];
        this.trackX[0][23] = this.trackX[0][12] + this.trackX[0][11];
        this.trackY[0][23] = this.trackY[0][11];
        this.trackX[0][24] = this.trackX[0][12] + this.trackX[0][12];
        this.trackY[0][24] = this.trackY[0][12];
        // Third period, starting from point 24 at x 4222. The same 12-point pattern repeats up to
        // point 180.
        this.trackX[0][25] = this.trackX[0][24] + this.trackX[0][1];
        this.trackY[0][25] = this.trackY[0][1];
        this.trackX[0][26] = this.trackX[0][24] + this.trackX[0][2];
        this.trackY[0][26] = this.trackY[0][2];
        this.trackX[0][27] = this.trackX[0][24] + this.trackX[0][3];
        this.trackY[0][27] = this.trackY[0][3];
        this.trackX[0][28] = this.trackX[0][24] + this.trackX[0][4];
        this.trackY[0][28] = this.trackY[0][4];
        this.trackX[0][29] = this.trackX[0][24] + this.trackX[0][5];
        this.trackY[0][29] = this.trackY[0][5];
        this.trackX[0][30] = this.trackX[0][24] + this.trackX[0][6];
        this.trackY[0][30] = this.trackY[0][6];
        this.trackX[0][31] = this.trackX[0][24] + this.trackX[0][7];
        this.trackY[0][31] = this.trackY[0][7];
        this.trackX[0][32] = this.trackX[0][24] + this.trackX[0][8];
        this.trackY[0][32] = this.trackY[0][8];
        this.trackX[0][33] = this.trackX[0][24] + this.trackX[0][9];
        this.trackY[0][33] = this.trackY[0][9];
        this.trackX[0][34] = this.trackX[0][24] + this.trackX[0][10];
        this.trackY[0][34] = this.trackY[0][10];
        this.trackX[0][35] = this.trackX[0][24] + this.trackX[0][11];
        this.trackY[0][35] = this.trackY[0][11];
        this.trackX[0][36] = this.trackX[0][24] + this.trackX[0][12];
        this.trackY[0][36] = this.trackY[0][12];
        this.trackX[0][37] = this.trackX[0][36] + this.trackX[0][1];
        this.trackY[0][37] = this.trackY[0][1];
        this.trackX[0][38] = this.trackX[0][36] + this.trackX[0][2];
        this.trackY[0][38] = this.trackY[0][2];
        this.trackX[0][39] = this.trackX[0][36] + this.trackX[0][3];
        this.trackY[0][39] = this.trackY[0][3];
        this.trackX[0][40] = this.trackX[0][36] + this.trackX[0][4];
        this.trackY[0][40] = this.trackY[0][4];
        this.trackX[0][41] = this.trackX[0][36] + this.trackX[0][5];
        this.trackY[0][41] = this.trackY[0][5];
        this.trackX[0][42] = this.trackX[0][36] + this.trackX[0][6];
        this.trackY[0][42] = this.trackY[0][6];
        this.trackX[0][43] = this.trackX[0][36] + this.trackX[0][7];
        this.trackY[0][43] = this.trackY[0][7];
        this.trackX[0][44] = this.trackX[0][36] + this.trackX[0][8];
        this.trackY[0][44] = this.trackY[0][8];
        this.trackX[0][45] = this.trackX[0][36] + this.trackX[0][9];
        this.trackY[0][45] = this.trackY[0][9];
        this.trackX[0][46] = this.trackX[0][36] + this.trackX[0][10];
        this.trackY[0][46] = this.trackY[0][10];
        this.trackX[0][47] = this.trackX[0][36] + this.trackX[0][11];
        this.trackY[0][47] = this.trackY[0][11];
        this.trackX[0][48] = this.trackX[0][36] + this.trackX[0][12];
        this.trackY[0][48] = this.trackY[0][12];
        this.trackX[0][49] = this.trackX[0][48] + this.trackX[0][1];
        this.trackY[0][49] = this.trackY[0][1];
        this.trackX[0][50] = this.trackX[0][48] + this.trackX[0][2];
        this.trackY[0][50] = this.trackY[0][2];
        this.trackX[0][51] = this.trackX[0][48] + this.trackX[0][3];
        this.trackY[0][51] = this.trackY[0][3];
        this.trackX[0][52] = this.trackX[0][48] + this.trackX[0][4];
        this.trackY[0][52] = this.trackY[0][4];
        this.trackX[0][53] = this.trackX[0][48] + this.trackX[0][5];
        this.trackY[0][53] = this.trackY[0][5];
        this.trackX[0][54] = this.trackX[0][48] + this.trackX[0][6];
        this.trackY[0][54] = this.trackY[0][6];
        this.trackX[0][55] = this.trackX[0][48] + this.trackX[0][7];
        this.trackY[0][55] = this.trackY[0][7];
        this.trackX[0][56] = this.trackX[0][48] + this.trackX[0][8];
        this.trackY[0][56] = this.trackY[0][8];
        this.trackX[0][57] = this.trackX[0][48] + this.trackX[0][9];
        this.trackY[0][57] = this.trackY[0][9];
        this.trackX[0][58] = this.trackX[0][48] + this.trackX[0][10];
        this.trackY[0][58] = this.trackY[0][10];
        this.trackX[0][59] = this.trackX[0][48] + this.trackX[0][11];
        this.trackY[0][59] = this.trackY[0][11];
        this.trackX[0][60] = this.trackX[0][48] + this.trackX[0][12];
        this.trackY[0][60] = this.trackY[0][12];
        this.trackX[0][61] = this.trackX[0][60] + this.trackX[0][1];
        this.trackY[0][61] = this.trackY[0][1];
        this.trackX[0][62] = this.trackX[0][60] + this.trackX[0][2];
        this.trackY[0][62] = this.trackY[0][2];
        this.trackX[0][63] = this.trackX[0][60] + this.trackX[0][3];
        this.trackY[0][63] = this.trackY[0][3];
        this.trackX[0][64] = this.trackX[0][60] + this.trackX[0][4];
        this.trackY[0][64] = this.trackY[0][4];
        this.trackX[0][65] = this.trackX[0][60] + this.trackX[0][5];
        this.trackY[0][65] = this.trackY[0][5];
        this.trackX[0][66] = this.trackX[0][60] + this.trackX[0][6];
        this.trackY[0][66] = this.trackY[0][6];
        this.trackX[0][67] = this.trackX[0][60] + this.trackX[0][7];
        this.trackY[0][67] = this.trackY[0][7];
        this.trackX[0][68] = this.trackX[0][60] + this.trackX[0][8];
        this.trackY[0][68] = this.trackY[0][8];
        this.trackX[0][69] = this.trackX[0][60] + this.trackX[0][9];
        this.trackY[0][69] = this.trackY[0][9];
        this.trackX[0][70] = this.trackX[0][60] + this.trackX[0][10];
        this.trackY[0][70] = this.trackY[0][10];
        this.trackX[0][71] = this.trackX[0][60] + this.trackX[0][11];
        this.trackY[0][71] = this.trackY[0][11];
        this.trackX[0][72] = this.trackX[0][60] + this.trackX[0][12];
        this.trackY[0][72] = this.trackY[0][12];
        this.trackX[0][73] = this.trackX[0][72] + this.trackX[0][1];
        this.trackY[0][73] = this.trackY[0][1];
        this.trackX[0][74] = this.trackX[0][72] + this.trackX[0][2];
        this.trackY[0][74] = this.trackY[0][2];
        this.trackX[0][75] = this.trackX[0][72] + this.trackX[0][3];
        this.trackY[0][75] = this.trackY[0][3];
        this.trackX[0][76] = this.trackX[0][72] + this.trackX[0][4];
        this.trackY[0][76] = this.trackY[0][4];
        this.trackX[0][77] = this.trackX[0][72] + this.trackX[0][5];
        this.trackY[0][77] = this.trackY[0][5];
        this.trackX[0][78] = this.trackX[0][72] + this.trackX[0][6];
        this.trackY[0][78] = this.trackY[0][6];
        this.trackX[0][79] = this.trackX[0][72] + this.trackX[0][7];
        this.trackY[0][79] = this.trackY[0][7];
        this.trackX[0][80] = this.trackX[0][72] + this.trackX[0][8];
        this.trackY[0][80] = this.trackY[0][8];
        this.trackX[0][81] = this.trackX[0][72] + this.trackX[0][9];
        this.trackY[0][81] = this.trackY[0][9];
        this.trackX[0][82] = this.trackX[0][72] + this.trackX[0][10];
        this.trackY[0][82] = this.trackY[0][10];
        this.trackX[0][83] = this.trackX[0][72] + this.trackX[0][11];
        this.trackY[0][83] = this.trackY[0][11];
        this.trackX[0][84] = this.trackX[0][72] + this.trackX[0][12];
        this.trackY[0][84] = this.trackY[0][12];
        this.trackX[0][85] = this.trackX[0][84] + this.trackX[0][1];
        this.trackY[0][85] = this.trackY[0][1];
        this.trackX[0][86] = this.trackX[0][84] + this.trackX[0][2];
        this.trackY[0][86] = this.trackY[0][2];
        this.trackX[0][87] = this.trackX[0][84] + this.trackX[0][3];
        this.trackY[0][87] = this.trackY[0][3];
        this.trackX[0][88] = this.trackX[0][84] + this.trackX[0][4];
        this.trackY[0][88] = this.trackY[0][4];
        this.trackX[0][89] = this.trackX[0][84] + this.trackX[0][5];
        this.trackY[0][89] = this.trackY[0][5];
        this.trackX[0][90] = this.trackX[0][84] + this.trackX[0][6];
        this.trackY[0][90] = this.trackY[0][6];
        this.trackX[0][91] = this.trackX[0][84] + this.trackX[0][7];
        this.trackY[0][91] = this.trackY[0][7];
        this.trackX[0][92] = this.trackX[0][84] + this.trackX[0][8];
        this.trackY[0][92] = this.trackY[0][8];
        this.trackX[0][93] = this.trackX[0][84] + this.trackX[0][9];
        this.trackY[0][93] = this.trackY[0][9];
        this.trackX[0][94] = this.trackX[0][84] + this.trackX[0][10];
        this.trackY[0][94] = this.trackY[0][10];
        this.trackX[0][95] = this.trackX[0][84] + this.trackX[0][11];
        this.trackY[0][95] = this.trackY[0][11];
        this.trackX[0][96] = this.trackX[0][84] + this.trackX[0][12];
        this.trackY[0][96] = this.trackY[0][12];
        this.trackX[0][97] = this.trackX[0][96] + this.trackX[0][1];
        this.trackY[0][97] = this.trackY[0][1];
        this.trackX[0][98] = this.trackX[0][96] + this.trackX[0][2];
        this.trackY[0][98] = this.trackY[0][2];
        this.trackX[0][99] = this.trackX[0][96] + this.trackX[0][3];
        this.trackY[0][99] = this.trackY[0][3];
        this.trackX[0][100] = this.trackX[0][96] + this.trackX[0][4];
        this.trackY[0][100] = this.trackY[0][4];
        this.trackX[0][101] = this.trackX[0][96] + this.trackX[0][5];
        this.trackY[0][101] = this.trackY[0][5];
        this.trackX[0][102] = this.trackX[0][96] + this.trackX[0][6];
        this.trackY[0][102] = this.trackY[0][6];
        this.trackX[0][103] = this.trackX[0][96] + this.trackX[0][7];
        this.trackY[0][103] = this.trackY[0][7];
        this.trackX[0][104] = this.trackX[0][96] + this.trackX[0][8];
        this.trackY[0][104] = this.trackY[0][8];
        this.trackX[0][105] = this.trackX[0][96] + this.trackX[0][9];
        this.trackY[0][105] = this.trackY[0][9];
        this.trackX[0][106] = this.trackX[0][96] + this.trackX[0][10];
        this.trackY[0][106] = this.trackY[0][10];
        this.trackX[0][107] = this.trackX[0][96] + this.trackX[0][11];
        this.trackY[0][107] = this.trackY[0][11];
        this.trackX[0][108] = this.trackX[0][96] + this.trackX[0][12];
        this.trackY[0][108] = this.trackY[0][12];
        this.trackX[0][109] = this.trackX[0][108] + this.trackX[0][1];
        this.trackY[0][109] = this.trackY[0][1];
        this.trackX[0][110] = this.trackX[0][108] + this.trackX[0][2];
        this.trackY[0][110] = this.trackY[0][2];
        this.trackX[0][111] = this.trackX[0][108] + this.trackX[0][3];
        this.trackY[0][111] = this.trackY[0][3];
        this.trackX[0][112] = this.trackX[0][108] + this.trackX[0][4];
        this.trackY[0][112] = this.trackY[0][4];
        this.trackX[0][113] = this.trackX[0][108] + this.trackX[0][5];
        this.trackY[0][113] = this.trackY[0][5];
        this.trackX[0][114] = this.trackX[0][108] + this.trackX[0][6];
        this.trackY[0][114] = this.trackY[0][6];
        this.trackX[0][115] = this.trackX[0][108] + this.trackX[0][7];
        this.trackY[0][115] = this.trackY[0][7];
        this.trackX[0][116] = this.trackX[0][108] + this.trackX[0][8];
        this.trackY[0][116] = this.trackY[0][8];
        this.trackX[0][117] = this.trackX[0][108] + this.trackX[0][9];
        this.trackY[0][117] = this.trackY[0][9];
        this.trackX[0][118] = this.trackX[0][108] + this.trackX[0][10];
        this.trackY[0][118] = this.trackY[0][10];
        this.trackX[0][119] = this.trackX[0][108] + this.trackX[0][11];
        this.trackY[0][119] = this.trackY[0][11];
        this.trackX[0][120] = this.trackX[0][108] + this.trackX[0][12];
        this.trackY[0][120] = this.trackY[0][12];
        this.trackX[0][121] = this.trackX[0][120] + this.trackX[0][1];
        this.trackY[0][121] = this.trackY[0][1];
        this.trackX[0][122] = this.trackX[0][120] + this.trackX[0][2];
        this.trackY[0][122] = this.trackY[0][2];
        this.trackX[0][123] = this.trackX[0][120] + this.trackX[0][3];
        this.trackY[0][123] = this.trackY[0][3];
        this.trackX[0][124] = this.trackX[0][120] + this.trackX[0][4];
        this.trackY[0][124] = this.trackY[0][4];
        this.trackX[0][125] = this.trackX[0][120] + this.trackX[0][5];
        this.trackY[0][125] = this.trackY[0][5];
        this.trackX[0][126] = this.trackX[0][120] + this.trackX[0][6];
        this.trackY[0][126] = this.trackY[0][6];
        this.trackX[0][127] = this.trackX[0][120] + this.trackX[0][7];
        this.trackY[0][127] = this.trackY[0][7];
        this.trackX[0][128] = this.trackX[0][120] + this.trackX[0][8];
        this.trackY[0][128] = this.trackY[0][8];
        this.trackX[0][129] = this.trackX[0][120] + this.trackX[0][9];
        this.trackY[0][129] = this.trackY[0][9];
        this.trackX[0][130] = this.trackX[0][120] + this.trackX[0][10];
        this.trackY[0][130] = this.trackY[0][10];
        this.trackX[0][131] = this.trackX[0][120] + this.trackX[0][11];
        this.trackY[0][131] = this.trackY[0][11];
        this.trackX[0][132] = this.trackX[0][120] + this.trackX[0][12];
        this.trackY[0][132] = this.trackY[0][12];
        this.trackX[0][133] = this.trackX[0][132] + this.trackX[0][1];
        this.trackY[0][133] = this.trackY[0][1];
        this.trackX[0][134] = this.trackX[0][132] + this.trackX[0][2];
        this.trackY[0][134] = this.trackY[0][2];
        this.trackX[0][135] = this.trackX[0][132] + this.trackX[0][3];
        this.trackY[0][135] = this.trackY[0][3];
        this.trackX[0][136] = this.trackX[0][132] + this.trackX[0][4];
        this.trackY[0][136] = this.trackY[0][4];
        this.trackX[0][137] = this.trackX[0][132] + this.trackX[0][5];
        this.trackY[0][137] = this.trackY[0][5];
        this.trackX[0][138] = this.trackX[0][132] + this.trackX[0][6];
        this.trackY[0][138] = this.trackY[0][6];
        this.trackX[0][139] = this.trackX[0][132] + this.trackX[0][7];
        this.trackY[0][139] = this.trackY[0][7];
        this.trackX[0][140] = this.trackX[0][132] + this.trackX[0][8];
        this.trackY[0][140] = this.trackY[0][8];
        this.trackX[0][141] = this.trackX[0][132] + this.trackX[0][9];
        this.trackY[0][141] = this.trackY[0][9];
        this.trackX[0][142] = this.trackX[0][132] + this.trackX[0][10];
        this.trackY[0][142] = this.trackY[0][10];
        this.trackX[0][143] = this.trackX[0][132] + this.trackX[0][11];
        this.trackY[0][143] = this.trackY[0][11];
        this.trackX[0][144] = this.trackX[0][132] + this.trackX[0][12];
        this.trackY[0][144] = this.trackY[0][12];
        this.trackX[0][145] = this.trackX[0][144] + this.trackX[0][1];
        this.trackY[0][145] = this.trackY[0][1];
        this.trackX[0][146] = this.trackX[0][144] + this.trackX[0][2];
        this.trackY[0][146] = this.trackY[0][2];
        this.trackX[0][147] = this.trackX[0][144] + this.trackX[0][3];
        this.trackY[0][147] = this.trackY[0][3];
        this.trackX[0][148] = this.trackX[0][144] + this.trackX[0][4];
        this.trackY[0][148] = this.trackY[0][4];
        this.trackX[0][149] = this.trackX[0][144] + this.trackX[0][5];
        this.trackY[0][149] = this.trackY[0][5];
        this.trackX[0][150] = this.trackX[0][144] + this.trackX[0][6];
        this.trackY[0][150] = this.trackY[0][6];
        this.trackX[0][151] = this.trackX[0][144] + this.trackX[0][7];
        this.trackY[0][151] = this.trackY[0][7];
        this.trackX[0][152] = this.trackX[0][144] + this.trackX[0][8];
        this.trackY[0][152] = this.trackY[0][8];
        this.trackX[0][153] = this.trackX[0][144] + this.trackX[0][9];
        this.trackY[0][153] = this.trackY[0][9];
        this.trackX[0][154] = this.trackX[0][144] + this.trackX[0][10];
        this.trackY[0][154] = this.trackY[0][10];
        this.trackX[0][155] = this.trackX[0][144] + this.trackX[0][11];
        this.trackY[0][155] = this.trackY[0][11];
        this.trackX[0][156] = this.trackX[0][144] + this.trackX[0][12];
        this.trackY[0][156] = this.trackY[0][12];
        this.trackX[0][157] = this.trackX[0][156] + this.trackX[0][1];
        this.trackY[0][157] = this.trackY[0][1];
        this.trackX[0][158] = this.trackX[0][156] + this.trackX[0][2];
        this.trackY[0][158] = this.trackY[0][2];
        this.trackX[0][159] = this.trackX[0][156] + this.trackX[0][3];
        this.trackY[0][159] = this.trackY[0][3];
        this.trackX[0][160] = this.trackX[0][156] + this.trackX[0][4];
        this.trackY[0][160] = this.trackY[0][4];
        this.trackX[0][161] = this.trackX[0][156] + this.trackX[0][5];
        this.trackY[0][161] = this.trackY[0][5];
        this.trackX[0][162] = this.trackX[0][156] + this.trackX[0][6];
        this.trackY[0][162] = this.trackY[0][6];
        this.trackX[0][163] = this.trackX[0][156] + this.trackX[0][7];
        this.trackY[0][163] = this.trackY[0][7];
        this.trackX[0][164] = this.trackX[0][156] + this.trackX[0][8];
        this.trackY[0][164] = this.trackY[0][8];
        this.trackX[0][165] = this.trackX[0][156] + this.trackX[0][9];
        this.trackY[0][165] = this.trackY[0][9];
        this.trackX[0][166] = this.trackX[0][156] + this.trackX[0][10];
        this.trackY[0][166] = this.trackY[0][10];
        this.trackX[0][167] = this.trackX[0][156] + this.trackX[0][11];
        this.trackY[0][167] = this.trackY[0][11];
        this.trackX[0][168] = this.trackX[0][156] + this.trackX[0][12];
        this.trackY[0][168] = this.trackY[0][12];
        this.trackX[0][169] = this.trackX[0][168] + this.trackX[0][1];
        this.trackY[0][169] = this.trackY[0][1];
        this.trackX[0][170] = this.trackX[0][168] + this.trackX[0][2];
        this.trackY[0][170] = this.trackY[0][2];
        this.trackX[0][171] = this.trackX[0][168] + this.trackX[0][3];
        this.trackY[0][171] = this.trackY[0][3];
        this.trackX[0][172] = this.trackX[0][168] + this.trackX[0][4];
        this.trackY[0][172] = this.trackY[0][4];
        this.trackX[0][173] = this.trackX[0][168] + this.trackX[0][5];
        this.trackY[0][173] = this.trackY[0][5];
        this.trackX[0][174] = this.trackX[0][168] + this.trackX[0][6];
        this.trackY[0][174] = this.trackY[0][6];
        this.trackX[0][175] = this.trackX[0][168] + this.trackX[0][7];
        this.trackY[0][175] = this.trackY[0][7];
        this.trackX[0][176] = this.trackX[0][168] + this.trackX[0][8];
        this.trackY[0][176] = this.trackY[0][8];
        this.trackX[0][177] = this.trackX[0][168] + this.trackX[0][9];
        this.trackY[0][177] = this.trackY[0][9];
        this.trackX[0][178] = this.trackX[0][168] + this.trackX[0][10];
        this.trackY[0][178] = this.trackY[0][10];
        this.trackX[0][179] = this.trackX[0][168] + this.trackX[0][11];
        this.trackY[0][179] = this.trackY[0][11];
        this.trackX[0][180] = this.trackX[0][168] + this.trackX[0][12];
        this.trackY[0][180] = this.trackY[0][12];
    }
  
    /**
     * Puts the bike at point 3 (453, 228), lifted by its height to y 134, with onTrack false, so
     * it starts in the air and lands through the airborne search in updateBike. It also primes the
     * angle and length of segment 3: the run to (702, 308) has dx 249 and dy 80, which give angle
     * 18 and length (249 << 14) / 15582 = 261. Speeds and jump timers restart at 0.
     */
    private void initBike() {
        this.bikeX = 0;
        this.bikeY = 200;
        this.bikeAngle = 0;
        hurt = false;
        this.trackIndex = 0;
        this.segmentCount = this.trackX[this.trackIndex].length;
        this.segmentIndex = 3;
        this.bikeX = this.trackX[this.trackIndex][this.segmentIndex];
        this.bikeY = this.trackY[this.trackIndex][this.segmentIndex] - this.bikeHeight;
        this.bikeAngle = segmentAngle(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1]);
        this.segmentLength = segmentOffset(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1], this.bikeAngle);
        this.distanceAlongSegment = 0;
        this.slowDown = 0;
        this.speedUp = 0;
        this.riseTimer = 0;
        this.trickTimer = 0;
        this.distanceAlongSegment = 0; 
    }
    /**
     * Places the tiles of each layer end to end from x 0: road tiles by their image widths and sky
     * tiles every 630 pixels. It needs the images loaded by setState(5). updateBike calls it again
     * when the bike wraps back to point 1, so the tiles line up with the reset camera.
     */
    private void layoutRoadLayers() {
        this.frontRoadX0 = 0;
        this.frontRoadX1 = this.frontRoadX0 + this.frontRoadLayers[0].getWidth();
        this.frontRoadX2 = this.frontRoadX1 + this.frontRoadLayers[1].getWidth();
        this.frontRoadX3 = this.frontRoadX2 + this.frontRoadLayers[2].getWidth();
        this.backRoadX0 = 0;
        this.backRoadX1 = this.backRoadX0 + this.backRoadLayers[0].getWidth();
        this.backRoadX2 = this.backRoadX1 + this.backRoadLayers[1].getWidth();
        this.skyX0 = 0;
        this.skyX1 = this.skyX0 + 630;
        this.skyX2 = this.skyX1 + 630;
    }
    /**
     * Does the setup the new screen needs before storing state, so the game thread and paint never
     * see a state whose images or buttons are not made yet. Any value other than 0, 3, 4 and 5
     * only stores the state.
     */
    public final void setState(int state) {
        switch (state) {
            case 0: {
                // Hands control to the menu, which loads its own screen.
                this.screen.loadMenu();
                break;
            }
            case 1: {
                break;
            }
            // Level complete. The end background is loaded once and kept, and state 4 shares it. A
            // failed load is ignored and leaves it null.
            case 3: {
                try {
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Image.createImage("/res/game/gover.jpg");
                    }
                }
                catch (IOException ex) {
                }
                // Bottom-right corner of the screen.
                this.nextLevelButton.setPosition(this.screenWidth - this.nextLevelButton.width, this.screenHeight - this.nextLevelButton.height);
                this.midlet.playSound(1);
                break;
            }
            case 4: {
                try {
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Image.createImage("/res/game/gover.jpg");
                    }
                }
                catch (IOException ex) {
                }
                // roundOver means the round ended on time or lives, so both buttons show, with the
                // menu button at x 476 just above 'again'. Otherwise only 'again' is placed.
                if (this.roundOver) {
                    this.againButton.setPosition(this.screenWidth - this.againButton.width, this.screenHeight - this.againButton.height);
                    this.menuButton.setPosition(476, this.againButton.y - (this.menuButton.height - 4));
                    this.midlet.playSound(2);
                    break;
                }
                this.againButton.setPosition(this.screenWidth - this.againButton.width, this.screenHeight - this.againButton.height);
                break;
            }
            case 5: {
                // skyLayers doubles as a loaded flag. The first entry loads every race asset, and
                // later entries only store the state.
                if (this.skyLayers == null) {
                    this.skyLayers = new Image[4];
                    this.frontRoadLayers = new Image[4];
                    this.backRoadLayers = new Image[3];
                    this.normalBikeSprites = new Sprite[9][4];
                    this.damageBikeSprites = new Sprite[9][4];
                    try {
                        this.touchToContinueImage = Image.createImage("/res/touchToContinue.png");
                        this.touchToStartImage = Image.createImage("/res/touchtostart.png");
                        // There are four sky and four front road tiles but only three back road
                        // tiles, hence the i < 3 test.
                        for (int i = 0; i < 4; ++i) {
                            this.skyLayers[i] = Image.createImage("/res/game/bgd" + i + ".png");
                            if (i < 3) {
                                this.backRoadLayers[i] = Image.createImage("/res/game/roadb" + i + ".png");
                            }
                            this.frontRoadLayers[i] = Image.createImage("/res/game/roada" + i + ".png");
                        }
                        // 9 leans by 4 animation frames gives 36 images each for the normal and
                        // damage sets, matching leanFrame 0..8 and animFrame 0..3.
                        for (int lean = 0; lean < 9; ++lean) {
                            for (int frame = 0; frame < 4; ++frame) {
                                this.normalBikeSprites[lean][frame] = new Sprite(Image.createImage("/res/game/biker/normal/" + lean + "/" + frame + ".png"));
                                this.damageBikeSprites[lean][frame] = new Sprite(Image.createImage("/res/game/biker/damage/" + lean + "/" + frame + ".png"));
                            }
                        }
                        this.rabbitSprite = new Sprite(Image.createImage("/res/game/obstacles/rabbit.png"));
                        this.beeSprite = new Sprite(Image.createImage("/res/game/obstacles/bee.png"));
                        this.timeSprite = new Sprite(Image.createImage("/res/game/obstacles/time.png"));
                        this.scoreBonusSprite = new Sprite(Image.createImage("/res/game/obstacles/xtrascore.png"));
                        this.lifeBonusSprite = new Sprite(Image.createImage("/res/game/obstacles/xtralife.png"));
                        this.indicateSprite = new Sprite(Image.createImage("/res/game/obstacles/indicate.png"));
                        this.levelImage = Image.createImage("/res/game/level.png");
                        this.lifeImage = Image.createImage("/res/game/life.png");
                        this.lifeIconImage = Image.createImage("/res/game/lifeicon.png");
                        this.pointsImage = Image.createImage("/res/game/points.png");
                        this.timeImage = Image.createImage("/res/game/time.png");
                        this.secsImage = Image.createImage("/res/game/secs.png");
                        this.plusOneImage = Image.createImage("/res/game/+1.png");
                        this.reachedImage = Image.createImage("/res/game/reached.png");
                        this.timeUpImage = Image.createImage("/res/game/timeup.png");
                        this.yourScoreImage = Image.createImage("/res/game/yourscore.png");
                        this.completeImage = Image.createImage("/res/game/complete.png");
                        this.bigLevelImage = Image.createImage("/res/game/biglevel.png");
                        this.targetImage = Image.createImage("/res/game/target.png");
                        this.winImage = Image.createImage("/res/game/youwin.png");
                        this.loseImage = Image.createImage("/res/game/lose.png");
                        this.startCountImage = Image.createImage("/res/game/count/start.png");
                        this.count1Image = Image.createImage("/res/game/count/1.png");
                        this.count2Image = Image.createImage("/res/game/count/2.png");
                        this.count3Image = Image.createImage("/res/game/count/3.png");
                    }
                    catch (IOException ex2) {
                        // An IO failure stops loading partway and is only printed, so the images
                        // after it stay null. The buttons below are still made.
                        ex2.printStackTrace();
                    }
                    // The home button sits 40 pixels from the right edge. The result-screen
                    // buttons start at (0, 0) and are placed when state 3 or 4 is entered.
                    this.homeButton = new Button(this.screenWidth - 40, 4, "/res/menu/homeIcon.png", "/res/menu/homeIcon2.png");
                    this.againButton = new Button(0, 0, "/res/again0.png", "/res/again1.png");
                    this.menuButton = new Button(0, 0, "/res/menu0.png", "/res/menu1.png");
                    this.nextLevelButton = new Button(0, 0, "/res/nextlevel0.png", "/res/nextlevel1.png");
                    new Button(15, this.screenHeight - 90, "/res/game/keys/right0.png", "/res/game/keys/right1.png");
                    new Button(this.screenWidth - 90, this.screenHeight - 90, "/res/game/keys/jump0.png", "/res/game/keys/jump1.png");
                    // TouchControls gets this canvas. loadSounds then creates the players if sound
                    // is on.
                    this.touchControls = new TouchControls(this);
                    this.loadSounds();
                    break;
                }
                break;
            }
        }
        this.state = state;
    }
    /**
     * Called when the canvas is hidden. During the race it pauses to the menu and keeps the game;
     * in any other state it does nothing.
     */
    protected final void hideNotify() {
        if (this.state == 5) {
            return;
        }
        switch (this.state) {
            case 1: {
                this.pauseToMenu();
                break;
            }
        }
    }
    
    /**
     * Creates and prefetches each sound player once, and only while sound is on. realize and
     * prefetch load the clip up front, so start() in the collect methods can play at once. Any
     * failure is swallowed and leaves that player null. Calling it again after sound is switched
     * on creates whatever is missing.
     */
    final void loadSounds() {
        if (this.screen.soundOn) {
            try {
                if (this.scoreSound == null) {
                    this.scoreSound = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/time.wav"), "audio/x-wav");
                    this.scoreSound.realize();
                    this.scoreSound.prefetch();
                }
            }
            catch (Exception ex) {}
        }
        if (this.screen.soundOn) {
            try {
                if (this.lifeSound == null) {
                    this.lifeSound = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/life.wav"), "audio/x-wav");
                    this.lifeSound.realize();
                    this.lifeSound.prefetch();
                }
            }
            catch (Exception ex2) {}
        }
    }
    /**
     * hasGame makes the menu draw and accept the continue button, which pointerPressed maps to
     * pendingAction 0.
     */
    private void pauseToMenu() {
        this.screen.hasGame = true;
        this.setState(0);
    }
    /**
     * Game loop. Each pass takes the stored key, advances the current state, repaints and sleeps
     * so that a frame lasts at least 15 ms.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == this.gameThread) {
            this.frameStart = System.currentTimeMillis();
            ++this.frameCount;
            try {
                // Input step. frameCount restarts at 0 on resetGame, on resetRound and when the
                // bike rolls back off point 0, so each of these ignores keys for 30 frames.
                if (this.frameCount > 30) {
                    switch (this.state) {
                        case 1: {
                            // Soft keys do nothing in the race.
                            if (this.pendingKey == this.leftKey || this.pendingKey == this.rightKey) {
                                break;
                            }
                            // Key 2 jumps
                            if (this.pendingKey == Canvas.KEY_NUM2) {
                                if (this.levelComplete) {
                                    break;
                                }
                                // A jump needs the bike on the track, no trick still running, and
                                // a downhill angle of 1..90 or an uphill angle of 181..360. On
                                // flat ground (angle 0) key 2 does nothing. A jump lifts the bike
                                // with riseTimer 9 and sets lean frame 5.
                                if (this.onTrack && !this.trickDone && this.bikeAngle > 0 && this.bikeAngle <= 90) {
                                    this.riseTimer = 9;
                                    this.trickDone = true;
                                    this.onTrack = false;
                                    this.leanFrame = 5;
                                    break;
                                }
                                if (this.onTrack && !this.trickDone && this.bikeAngle > 180 && this.bikeAngle <= 360) {
                                    this.riseTimer = 9;
                                    this.trickDone = true;
                                    this.onTrack = false;
                                    this.leanFrame = 5;
                                }
                                break;
                            }
                            // Key 6 accelerates
                            if (this.pendingKey == Canvas.KEY_NUM6 && !this.levelComplete) {
                                // Key 6 first cancels rolling back, taking one step off slowDown
                                // every second frame. Only after that does it add one to speedUp
                                // per frame, up to 20.
                                if (this.slowDown > 0) {
                                    if (this.frameCount % 2 == 0) {
                                        --this.slowDown;
                                    }
                                    break;
                                }
                                if (this.speedUp < 20) {
                                    ++this.speedUp;
                                }
                            }
                            break;
                        }
                    }
                    // accelerateHeld re-injects the accelerate key each frame from the touch
                    // controls. Each reset clears it.
                    if (this.accelerateHeld) {
                        this.pendingKey = Canvas.KEY_NUM6;
                    }
                }
                switch (this.state) {
                    case 0: {
                        final MenuScreen menu = this.screen;
                        switch (menu.state) {
                            case 0: {
                                // Splash: after 60 frames the splash background is dropped and the
                                // menu moves to its main screen.
                                if (menu.canvas.frameCount > 60) {
                                    menu.background = null;
                                    menu.setState(1);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // raceStarted is false during the countdown; until then only the countdown
                        // and the camera run.
                        if (this.raceStarted) {
                            ++this.animTick;
                            if (this.trickDone) {
                                ++this.trickDoneTimer;
                            }
                            // trickDone lasts 6 frames after a jump or launch. In that time the
                            // bike can neither jump again nor snap back onto the track.
                            if (this.trickDoneTimer > 5) {
                                this.trickDone = false;
                                this.trickDoneTimer = 0;
                            }
                            // A rabbit is dropped once the bike is more than 300 pixels past its
                            // right edge.
                            if (this.bikeX > this.rabbitX + this.rabbitSprite.getWidth() + 300) {
                                this.rabbitActive = false;
                            }
                            // While inactive, the rabbit is parked at (-20, -20) and each frame
                            // tries the track point 4 to 6 ahead. It is placed only on a low point
                            // (y of 300 or more), 40 pixels above it, so it may take several
                            // frames to appear.
                            if (!this.rabbitActive) {
                                this.rabbitX = -20;
                                this.rabbitY = -20;
                                final int ahead = this.randomInRange(4, 7);
                                // segmentIndex + ahead can reach 179 + 6, past the last point
                                // (180). No rabbit is placed there; after the wrap to point 1 the
                                // tries go on.
                                if (this.segmentIndex + ahead < this.trackX[0].length) {
                                    final int pointX = this.trackX[0][this.segmentIndex + ahead];
                                    final int pointY = this.trackY[0][this.segmentIndex + ahead];
                                    if (pointY >= 300) {
                                        this.rabbitX = pointX;
                                        this.rabbitY = pointY - 40;
                                        this.rabbitActive = true;
                                    }
                                }
                            }
                            // The distance at which the bee is dropped is drawn again each frame,
                            // between 450 and 899 pixels behind the bike.
                            if (this.bikeX > this.beeX + this.beeSprite.getWidth() + this.randomInRange(450, 900)) {
                                this.beeActive = false;
                            }
                            // Each new bee starts 1000..1249 pixels ahead of the bike at y
                            // 20..124.
                            if (!this.beeActive) {
                                this.beeFlip = false;
                                this.beeX = this.bikeX + this.randomInRange(1000, 1250);
                                this.beeY = Math.abs(this.randomInRange(20, 125));
                                this.beeActive = true;
                            }
                            // Each pickup respawns ahead of the bike at a random distance once it
                            // is left behind: score 800..899 ahead at y 50..159, time 4000..4199
                            // ahead at y 45..139, and life 3100..3149 ahead at y 45..129. The
                            // ranges stop one short because randomInRange excludes its upper
                            // bound.
                            if (this.bikeX > this.scoreBonusX + this.scoreBonusSprite.getWidth() + 300) {
                                this.scoreBonusActive = false;
                            }
                            if (!this.scoreBonusActive) {
                                this.scoreBonusX = this.bikeX + this.randomInRange(800, 900);
                                this.scoreBonusY = Math.abs(this.randomInRange(50, 160));
                                this.scoreBonusActive = true;
                            }
                            if (this.bikeX > this.timeItemX + this.timeSprite.getWidth() + 350) {
                                this.timeItemActive = false;
                            }
                            if (!this.timeItemActive) {
                                this.timeItemX = this.bikeX + this.randomInRange(4000, 4200);
                                this.timeItemY = Math.abs(this.randomInRange(45, 140));
                                this.timeItemActive = true;
                            }
                            if (this.bikeX > this.lifeItemX + this.timeSprite.getWidth() + 400) {
                                this.lifeItemActive = false;
                            }
                            if (!this.lifeItemActive) {
                                this.lifeItemX = this.bikeX + this.randomInRange(3100, 3150);
                                this.lifeItemY = Math.abs(this.randomInRange(45, 130));
                                this.lifeItemActive = true;
                            }
                            // The bee flies left 4..7 pixels per frame and bobs 2 pixels up or
                            // down, turning every third frame.
                            if (this.beeActive) {
                                if (this.frameCount % 3 == 0) {
                                    this.beeFlip = !this.beeFlip;
                                }
                                this.beeX -= this.randomInRange(4, 8);
                                if (this.beeFlip) {
                                    this.beeY += 2;
                                }
                                else {
                                    this.beeY -= 2;
                                }
                            }
                            // Physics runs before the lean and animation updates, so they use the
                            // new angle and speed.
                            this.updateBike();
                            // On the track the lean eases toward a frame chosen from the angle.
                            // Flat gives 4. Downhill over 15 degrees gives 0, 11..15 gives 1,
                            // 3..10 gives 2 and 1..2 gives 3. Uphill 271..340 gives 8, 341..350
                            // gives 7, 351..355 gives 6 and 356..360 gives 5. Other angles keep
                            // the last target. leanFrame moves one step per frame, so a change
                            // from 0 to 8 takes 8 frames.
                            if (this.onTrack) {
                                if (this.bikeAngle == 0) {
                                    this.targetLeanFrame = 4;
                                }
                                else if (this.bikeAngle > 0 && this.bikeAngle < 90) {
                                    if (this.bikeAngle > 15 && this.bikeAngle < 90) {
                                        this.targetLeanFrame = 0;
                                    }
                                    else if (this.bikeAngle > 10 && this.bikeAngle <= 15) {
                                        this.targetLeanFrame = 1;
                                    }
                                    else if (this.bikeAngle > 2 && this.bikeAngle <= 10) {
                                        this.targetLeanFrame = 2;
                                    }
                                    else {
                                        this.targetLeanFrame = 3;
                                    }
                                }
                                else if (this.bikeAngle > 270 && this.bikeAngle <= 360) {
                                    if (this.bikeAngle > 270 && this.bikeAngle <= 340) {
                                        this.targetLeanFrame = 8;
                                    }
                                    else if (this.bikeAngle > 340 && this.bikeAngle <= 350) {
                                        this.targetLeanFrame = 7;
                                    }
                                    else if (this.bikeAngle > 350 && this.bikeAngle <= 355) {
                                        this.targetLeanFrame = 6;
                                    }
                                    else {
                                        this.targetLeanFrame = 5;
                                    }
                                }
                                if (this.leanFrame < this.targetLeanFrame) {
                                    ++this.leanFrame;
                                }
                                else if (this.leanFrame > this.targetLeanFrame) {
                                    --this.leanFrame;
                                }
                            }
                            // Rolling back with no forward speed plays the wheel backwards as
                            // frames 3, 2, 1 and then 3 again, one step every third tick.
                            if (this.speedUp == 0 && this.slowDown > 0) {
                                if (this.animFrame > 0 && this.animTick % 3 == 0) {
                                    --this.animFrame;
                                }
                                if (this.animFrame <= 0) {
                                    this.animFrame = 3;
                                }
                            }
                            else {
                                // The wheel animation speeds up with speedUp: every 3rd tick below
                                // 5, every 2nd below 10, and every tick from 10 up. Each step wraps
                                // from 3 to 0 because each lean has only frames 0..3, so paint on
                                // the UI thread never sees 4 or 5.
                                if (this.speedUp < 5 && this.speedUp > 0) {
                                    if (this.animTick % 3 == 0) {
                                        this.animFrame = (this.animFrame + 1) % 4;
                                    }
                                }
                                else if (this.speedUp < 10 && this.speedUp > 0) {
                                    if (this.animTick % 2 == 0) {
                                        this.animFrame = (this.animFrame + 1) % 4;
                                    }
                                }
                                else if (this.speedUp >= 10) {
                                    this.animFrame = (this.animFrame + 1) % 4;
                                }
                                if (this.slowDown > 0 && this.animTick % 4 == 0) {
                                    this.animFrame = (this.animFrame + 1) % 4;
                                }
                            }
                            // Each floating label rises 3 pixels per frame and is hidden after 31
                            // frames. Its counter stays at 0 while it is hidden.
                            if (this.scorePopupActive) {
                                this.popupY -= 3;
                                ++this.popupTimer;
                                if (this.popupTimer > 30) {
                                    this.scorePopupActive = false;
                                }
                            }
                            else {
                                this.popupTimer = 0;
                            }
                            if (this.timeBonusActive) {
                                this.timeBonusY -= 3;
                                ++this.timeBonusTimer;
                                if (this.timeBonusTimer > 30) {
                                    this.timeBonusActive = false;
                                }
                            }
                            else {
                                this.timeBonusTimer = 0;
                            }
                            if (this.lifeBonusActive) {
                                this.lifeBonusY -= 3;
                                ++this.lifeBonusTimer;
                                if (this.lifeBonusTimer > 30) {
                                    this.lifeBonusActive = false;
                                }
                            }
                            else {
                                this.lifeBonusTimer = 0;
                            }
                            // One unit of time goes every 16 frames, so with frames of at least 15
                            // ms a unit lasts at least 240 ms.
                            this.timeLeft = ((this.frameCount % 16 == 0) ? (this.timeLeft - 1) : this.timeLeft);
                            // Time up: the first frame sets endResult 0 and roundOver, then timer
                            // counts 51 frames before the result screen opens.
                            if (this.timeLeft <= 0) {
                                this.timeLeft = 0;
                                if (!this.roundOver) {
                                    this.timer = 0;
                                    this.endResult = 0;
                                    this.roundOver = true;
                                }
                                ++this.timer;
                                if (this.timer > 50) {
                                    this.setState(4);
                                }
                            }
                            // Out of lives: the same 51-frame delay, with endResult 1, so the
                            // result screen shows the lose image.
                            if (this.lives <= 0) {
                                if (!this.roundOver) {
                                    this.timer = 0;
                                    this.endResult = 1;
                                    this.roundOver = true;
                                }
                                ++this.timer;
                                if (this.timer > 50) {
                                    this.setState(4);
                                }
                            }
                            // Target met: levelComplete freezes the controls and collisions, and
                            // after 51 frames the level-complete screen opens. All three endings
                            // count on the same timer field.
                            if (this.score >= this.targetScore) {
                                if (!this.levelComplete) {
                                    this.timer = 0;
                                    this.levelComplete = true;
                                }
                                ++this.timer;
                                if (this.timer > 50) {
                                    this.setState(3);
                                }
                            }
                            this.updateCamera();
                            break;
                        }
                        // Countdown before the race: 85 frames, which paint splits into the target
                        // score (0..29) and then the 3, 2, 1 and start images. After that the race
                        // begins.
                        if (this.intro) {
                            ++this.countdown;
                            if (this.countdown > 84) {
                                this.countdown = 0;
                                this.raceStarted = true;
                                this.intro = false;
                            }
                        }
                        else if (this.countdown > 20) {
                            this.countdown = 0;
                            this.raceStarted = true;
                        }
                        this.updateCamera();
                        break;
                    }
                    case 5: {
                        this.updateCamera();
                        break;
                    }
                }
                // repaint only requests a paint. paint runs later on the event thread and reads
                // the fields as they stand at that moment.
                this.repaint();
                this.frameElapsed = System.currentTimeMillis() - this.frameStart;
                // Sleeps the rest of the 15 ms. A frame that already took longer is followed by
                // the next one at once.
                if (this.frameElapsed < 15L) {
                    Thread.sleep(15L - this.frameElapsed);
                }
            }
            catch (Exception ex) {
                // An exception ends only this frame; the loop carries on.
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Moves the bike by one frame. On the track it advances or rolls back along the current
     * segment and moves to the next or previous segment at the ends. In the air it looks for a
     * segment under the bike to land on, then applies rise, fall and horizontal speed. Speeds
     * decay only while no key is held.
     */
    private void updateBike() {
        if (this.onTrack) {
            if (this.speedUp > 0) {
                if (this.segmentIndex < this.segmentCount) {
                    // End of the segment reached: step to the next point, make its angle and
                    // length current, and restart the distance at 0.
                    if (this.distanceAlongSegment >= this.segmentLength) {
                        ++this.segmentIndex;
                        // Point 180 is the last one, so a segment starting there would read past
                        // the array. The bike goes back to point 1 instead, with the camera offset
                        // taken off and the tiles laid out from 0 again.
                        if (this.segmentIndex == 180) {
                            this.bikeX -= this.cameraX;
                            this.bikeY -= this.cameraY;
                            this.segmentIndex = 1;
                            this.layoutRoadLayers();
                        }
                        this.bikeX = this.trackX[this.trackIndex][this.segmentIndex];
                        this.bikeY = this.trackY[this.trackIndex][this.segmentIndex];
                        this.bikeAngle = segmentAngle(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1]);
                        this.segmentLength = segmentOffset(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1], this.bikeAngle);
                        this.distanceAlongSegment = 0;
                    }
                    // With no key held on a downhill (1..89 degrees) the speed is held at 5 each
                    // frame, so the bike coasts down.
                    if (this.pendingKey == 0 && this.bikeAngle > 0 && this.bikeAngle < 90) {
                        this.speedUp = 5;
                    }
                    if (this.onTrack) {
                        this.distanceAlongSegment += this.speedUp;
                        // Position is the segment start plus the distance along the angle. x uses
                        // the cosine as sin(90 - angle) and y uses the sine, both scaled by 16384
                        // and shifted back by 14. Example: angle 338 (uphill) and distance 100
                        // give x + 100 * 15191 >> 14 = x + 92 and y + (100 * -6138) >> 14 = y -
                        // 38.
                        this.bikeX = this.trackX[this.trackIndex][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(90 - this.bikeAngle) >> 14);
                        this.bikeY = this.trackY[this.trackIndex][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(this.bikeAngle) >> 14);
                        // This launches the bike off the track at top speed on a 4-degree segment
                        // during the first half of the segment, while a key is held. It sets the
                        // same trick state as a jump, but with a shorter rise (riseTimer 3
                        // instead of 9).
                        if (this.distanceAlongSegment < this.segmentLength / 2 && this.speedUp > 18 && this.bikeAngle == 4 && !this.trickDone && this.onTrack && this.pendingKey != 0) {
                            System.out.println("bikeAngle" + this.bikeAngle);
                            this.onTrack = false;
                            this.riseTimer = 3;
                            this.trickDone = true;
                            this.leanFrame = 5;
                        }
                    }
                }
            }
            else if (this.slowDown > 0) {
                if (this.segmentIndex >= 0 && this.distanceAlongSegment > 0) {
                    // Rolling back: with no key held on an uphill, the backward speed is held at
                    // 3.
                    if (this.pendingKey == 0 && this.bikeAngle > 270 && this.bikeAngle < 360) {
                        this.slowDown = 3;
                    }
                    this.distanceAlongSegment -= this.slowDown;
                    this.bikeX = this.trackX[this.trackIndex][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(90 - this.bikeAngle) >> 14);
                    this.bikeY = this.trackY[this.trackIndex][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(this.bikeAngle) >> 14);
                    // Past the segment start. At point 0 the bike leaves the track and frameCount
                    // restarts; anywhere else it moves to the end of the previous segment.
                    if (this.distanceAlongSegment <= 0) {
                        if (this.segmentIndex == 0) {
                            this.onTrack = false;
                            this.frameCount = 0;
                        }
                        else {
                            --this.segmentIndex;
                            if (this.segmentIndex >= 0) {
                                this.bikeAngle = segmentAngle(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1]);
                                this.segmentLength = segmentOffset(this.trackX[this.trackIndex][this.segmentIndex], this.trackY[this.trackIndex][this.segmentIndex], this.trackX[this.trackIndex][this.segmentIndex + 1], this.trackY[this.trackIndex][this.segmentIndex + 1], this.bikeAngle);
                                this.distanceAlongSegment = this.segmentLength;
                                this.bikeX = this.trackX[this.trackIndex][this.segmentIndex + 1];
                                this.bikeY = this.trackY[this.trackIndex][this.segmentIndex + 1];
                            }
                            else {
                                this.segmentIndex = 0;
                                this.distanceAlongSegment = 0;
                            }
                        }
                    }
                }
            }
            else {
                // Stopped on the track with no key: an uphill starts a roll back at 5, and a
                // downhill steeper than 10 degrees starts forward speed 3.
                if (this.pendingKey == 0 && this.bikeAngle > 270 && this.bikeAngle < 360) {
                    this.slowDown = 5;
                }
                else if (this.pendingKey == 0) {
                    if (this.bikeAngle > 10 && this.bikeAngle < 90) {
                        this.speedUp = 3;
                    }
                }
            }
            // Decay with no key held: slowDown falls by 1 per frame, and only when it is 0 does
            // speedUp fall by 1 every 5th frame. From speed 20 the bike stops after about 100
            // frames.
            if (this.pendingKey == 0) {
                if (this.slowDown > 0) {
                    --this.slowDown;
                }
                else if (this.speedUp > 0 && this.frameCount % 5 == 0) {
                    --this.speedUp;
                }
            }
        }
        else {
            // Airborne: after frame 5, every segment whose x span holds the bike centre (bikeX
            // plus half the width) is tested. The point < length - 1 test keeps point + 1 in
            // range, so the last pass of the loop does nothing.
            if (this.frameCount > 5) {
                for (int track = 0; track < this.trackX.length; ++track) {
                    for (int point = 0; point <= this.trackX[track].length; ++point) {
                        if (point < this.trackX[track].length - 1 && ((this.bikeX + this.bikeWidth / 2 >= this.trackX[track][point] && this.bikeX + this.bikeWidth / 2 <= this.trackX[track][point + 1]) || (this.bikeX + this.bikeWidth / 2 >= this.trackX[track][point + 1] && this.bikeX + this.bikeWidth / 2 <= this.trackX[track][point]))) {
                            this.segmentIndex = point;
                            // Same wrap as on the track, here at segment 179, the last one.
                            if (this.segmentIndex == 179) {
                                this.bikeX -= this.cameraX;
                                this.bikeY -= this.cameraY;
                                this.segmentIndex = 1;
                                this.layoutRoadLayers();
                            }
                            // Distance from the bike's centre to the nearest point of the segment
                            final int startX = this.trackX[track][point];
                            final int startY = this.trackY[track][point];
                            final int endX = this.trackX[track][point + 1];
                            final int endY = this.trackY[track][point + 1];
                            final int pointX = this.bikeX + this.bikeWidth / 2;
                            final int pointY = this.bikeY;
                            final int segmentDx = endX - startX;
                            final int segmentDy = endY - startY;
                            int distance = 0;
                            // Projects the centre onto the segment as a fraction from 0 to 10000,
                            // clamps it to the ends, then measures the distance to that nearest
                            // point. Example: segment (453, 228) to (702, 308) and centre (578,
                            // 250) give 32885 * 10000 / 68401 = 4807 and a nearest point of (572,
                            // 266). The squared distance is 292 and its root is 17, so there is no
                            // landing.
                            if (segmentDx != 0 || segmentDy != 0) {
                                int nearestX;
                                int nearestY;
                                final int projection = ((pointX - startX) * segmentDx + (pointY - startY) * segmentDy) * 10000 / (segmentDx * segmentDx + segmentDy * segmentDy);
                                if (projection < 0) {
                                    nearestX = startX;
                                    nearestY = startY;
                                }
                                else if (projection > 10000) {
                                    nearestX = endX;
                                    nearestY = endY;
                                }
                                else {
                                    nearestX = startX + projection * segmentDx / 10000;
                                    nearestY = startY + projection * segmentDy / 10000;
                                }
                                final int dx = pointX - nearestX;
                                final int dy = pointY - nearestY;
                                distance = integerSqrt(dx * dx + dy * dy);
                            }
                            // Within 10 pixels and no trick running, the bike lands. Its timers
                            // and stored key are cleared, and it is placed on the segment at its
                            // centre's distance along the segment's angle.
                            if (Math.abs(distance) <= 10 && !this.trickDone) {
                                this.onTrack = true;
                                this.riseTimer = 0;
                                this.trickTimer = 0;
                                this.pendingKey = 0;
                                this.trackIndex = track;
                                this.segmentCount = this.trackX[track].length;
                                this.segmentIndex = point;
                                this.bikeAngle = segmentAngle(this.trackX[track][point], this.trackY[track][point], this.trackX[track][point + 1], this.trackY[track][point + 1]);
                                this.segmentLength = segmentOffset(this.trackX[track][point], this.trackY[track][point], this.trackX[track][point + 1], this.trackY[track][point + 1], this.bikeAngle);
                                // bikeX and bikeY are recomputed from this distance, so the bike
                                // sits exactly on the segment line.
                                this.distanceAlongSegment = segmentOffset(this.trackX[track][point], this.trackY[track][point], this.bikeX + this.bikeWidth / 2, this.bikeY, this.bikeAngle);
                                this.bikeX = this.trackX[track][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(90 - this.bikeAngle) >> 14);
                                this.bikeY = this.trackY[track][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(this.bikeAngle) >> 14);
                                break;
                            }
                            else {
                                // Fallback: a bike below y 345 lands on this segment even when it
                                // is more than 10 pixels from it. Here the distance is taken from
                                // bikeX itself, not from the centre.
                                if (this.bikeY > 345) {
                                    this.onTrack = true;
                                    this.riseTimer = 0;
                                    this.trickTimer = 0;
                                    this.pendingKey = 0;
                                    this.trackIndex = track;
                                    this.segmentCount = this.trackX[track].length;
                                    this.segmentIndex = point;
                                    this.bikeAngle = segmentAngle(this.trackX[track][point], this.trackY[track][point], this.trackX[track][point + 1], this.trackY[track][point + 1]);
                                    this.segmentLength = segmentOffset(this.trackX[track][point], this.trackY[track][point], this.trackX[track][point + 1], this.trackY[track][point + 1], this.bikeAngle);
                                    this.distanceAlongSegment = segmentOffset(this.trackX[track][point], this.trackY[track][point], this.bikeX, this.bikeY, this.bikeAngle);
                                    this.bikeX = this.trackX[track][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(90 - this.bikeAngle) >> 14);
                                    this.bikeY = this.trackY[track][this.segmentIndex] + (this.distanceAlongSegment * sinLookup(this.bikeAngle) >> 14);
                                    break;
                                }
                                // Too far and not low enough: try the next segment.
                                continue;
                            }
                        }
                    }
                }
            }
            // The jump rise lasts while riseTimer counts down, one step every 3 frames. After
            // that, trickTimer grows up to 30 and is added to bikeY, so the fall accelerates.
            if (this.riseTimer > 0) {
                if (this.frameCount % 3 == 0) {
                    --this.riseTimer;
                }
            }
            else {
                // After the rise, the airborne lean steps from 5 down to 2, one frame per call,
                // and trickDone is cleared, which allows a landing.
                if (!this.onTrack && this.leanFrame > 2) {
                    --this.leanFrame;
                    this.trickDone = false;
                }
                if (this.trickTimer < 30) {
                    ++this.trickTimer;
                }
            }
            if (this.pendingKey == 0) {
                if (this.slowDown > 0) {
                    --this.slowDown;
                }
                else if (this.speedUp > 0 && this.frameCount % 5 == 0) {
                    --this.speedUp;
                }
            }
            // riseTimer lifts the bike (screen y decreasing) and trickTimer pulls it down. The
            // rise takes priority while both are set.
            if (this.riseTimer > 0) {
                // Example: riseTimer 9 lifts the bike 9 pixels per frame for about three frames,
                // then 8, and so on, about 135 pixels in all. The launch's riseTimer of 3 gives
                // about 18.
                this.bikeY -= this.riseTimer;
            }
            else if (this.trickTimer > 0) {
                this.bikeY += this.trickTimer;
            }
            // In the air, horizontal motion is the speed in pixels per frame, with no track angle.
            if (this.speedUp > 0) {
                this.bikeX += this.speedUp;
            }
            else if (this.slowDown > 0) {
                this.bikeX -= this.slowDown;
            }
        }
    }
    /**
     * Keeps the bike 320 pixels from the left edge once it is past x 320, then scrolls the tile
     * layers. With trackLength 500 and designHeight 360, cameraY is 0 while bikeY is below 720 and
     * 140 from there on.
     */
    private void updateCamera() {
        if (this.bikeX < this.designWidth >> 1) {
            this.scrollX = 0;
            this.cameraX = 0;
        }
        else {
            this.cameraX = (this.scrollX = this.bikeX - (this.designWidth >> 1));
        }
        if (this.bikeY < this.designHeight << 1) {
            this.scrollY = 0;
            this.cameraY = 0;
        }
        else if (this.bikeY > this.trackLength - this.designHeight) {
            this.cameraY = (this.scrollY = this.trackLength - this.designHeight);
        }
        else {
            this.cameraY = (this.scrollY = this.bikeY - (this.designHeight << 1));
        }
        // When the quarter-speed scroll passes skyX1 + 630, tile 0 moves to after tile 2. The next
        // two tests move tiles 1 and 2 the same way.
        if (this.skyX1 + 630 <= this.scrollX / 4) {
            this.skyX0 = this.skyX2 + 630;
        }
        if (this.skyX2 + 630 <= this.scrollX / 4) {
            this.skyX1 = this.skyX0 + 630;
        }
        if (this.skyX0 + 630 <= this.scrollX / 4) {
            this.skyX2 = this.skyX1 + 630;
        }
        // Back road tiles leapfrog the same way against cameraX, each using its own image width.
        if (this.backRoadX1 + this.backRoadLayers[0].getWidth() <= this.cameraX) {
            this.backRoadX0 = this.backRoadX2 + this.backRoadLayers[2].getWidth();
        }
        if (this.backRoadX2 + this.backRoadLayers[1].getWidth() <= this.cameraX) {
            this.backRoadX1 = this.backRoadX0 + this.backRoadLayers[0].getWidth();
        }
        if (this.backRoadX0 + this.backRoadLayers[2].getWidth() <= this.cameraX) {
            this.backRoadX2 = this.backRoadX1 + this.backRoadLayers[1].getWidth();
        }
        // The four front road tiles leapfrog against a third of scrollX.
        if (this.frontRoadX1 + this.frontRoadLayers[0].getWidth() <= this.scrollX / 3) {
            this.frontRoadX0 = this.frontRoadX3 + this.frontRoadLayers[3].getWidth();
        }
        if (this.frontRoadX2 + this.frontRoadLayers[1].getWidth() <= this.scrollX / 3) {
            this.frontRoadX1 = this.frontRoadX0 + this.frontRoadLayers[0].getWidth();
        }
        if (this.frontRoadX3 + this.frontRoadLayers[2].getWidth() <= this.scrollX / 3) {
            this.frontRoadX2 = this.frontRoadX1 + this.frontRoadLayers[1].getWidth();
        }
        if (this.frontRoadX0 + this.frontRoadLayers[3].getWidth() <= this.scrollX / 3) {
            this.frontRoadX3 = this.frontRoadX2 + this.frontRoadLayers[2].getWidth();
        }
    }
    /**
     * A hit costs one life, vibrates, and starts the 31-check hurt spell that checkItemCollisions
     * counts down.
     */
    private void onHit() {
        this.midlet.vibrate();
        --this.lives;
        this.hurtTimer = 0;
        this.hurt = true;
    }
    /**
     * Gives 60, 90 or 120 points for a roll of 0, 1 or 2. It shows the points as a label near the
     * sprite in a random colour style and plays the score sound if sound is on. The sprite is then
     * moved to (-10, 0), away from where it was collected.
     */
    private void collectScoreBonus() {
        this.scorePopupActive = false;
        int bonus = 0;
        final int roll = this.randomInRange(0, 3);
        if (roll == 0) {
            bonus = 60;
        }
        else if (roll == 1) {
            bonus = 90;
        }
        else {
            bonus = 120;
        }
        this.popupScore = bonus;
        this.popupStyle = this.randomInRange(0, 3);
        this.popupX = this.scoreBonusSprite.getX() + 70;
        this.popupY = this.scoreBonusSprite.getY() + 30;
        this.scorePopupActive = true;
        this.score += bonus;
        this.scoreBonusSprite.setPosition(-10, 0);
        if (this.screen.soundOn) {
            try {
                // A sound already playing is not restarted.
                if (this.scoreSound.getState() != Player.STARTED) {
                    this.scoreSound.start();
                }
            }
            catch (MediaException ex) {}
        }
    }
    /**
     * Adds a life only while lives is 4 or fewer, so lives stop at 5. The +1 label shows either
     * way.
     */
    private void collectLifeBonus() {
        this.lifeBonusActive = false;
        this.lifeBonusX = this.lifeBonusSprite.getX() + 70;
        this.lifeBonusY = this.lifeBonusSprite.getY() + 30;
        if (this.lives <= 4) {
            ++this.lives;
        }
        this.lifeBonusActive = true;
        this.lifeBonusSprite.setPosition(-10, 0);
        if (this.screen.soundOn) {
            try {
                if (this.lifeSound.getState() != Player.STARTED) {
                    this.lifeSound.start();
                }
            }
            catch (MediaException ex) {}
        }
    }
    /**
     * Adds 3..6 to timeLeft, shows the amount as a green '+N secs' label and plays the life sound.
     * popupStyle is set here too, which changes the score label's colour if one is showing.
     */
    private void collectTimeBonus() {
        this.timeBonusActive = false;
        this.timeBonusX = this.timeSprite.getX() + 70;
        this.timeBonusY = this.timeSprite.getY() + 30;
        this.popupStyle = this.randomInRange(0, 3);
        final int extraTime = this.randomInRange(3, 7);
        this.timeLeft += extraTime;
        this.timeBonusValue = extraTime;
        this.timeBonusActive = true;
        this.timeSprite.setPosition(-10, 0);
        if (this.screen.soundOn) {
            try {
                if (this.lifeSound.getState() != Player.STARTED) {
                    this.lifeSound.start();
                }
            }
            catch (MediaException ex) {}
        }
    }
    /**
     * Called from paint after the sprites are positioned for this frame, so the pixel tests use
     * current positions. For the same reason the hurt countdown runs once per paint, not once per
     * game frame.
     */
    private void checkItemCollisions() {
        if (this.hurt) {
            ++this.hurtTimer;
            if (this.hurtTimer > 30) {
                this.hurt = false;
            }
        }
        if (this.rabbitActive) {
            // A cheap x-overlap test comes first, so the pixel test runs only while the rabbit is
            // beside the bike. rabbitHit latches on a hit and resets only when the spans stop
            // overlapping, so one pass costs one life.
            if (this.bikeX + this.bikeWidth >= this.rabbitX && this.bikeX <= this.rabbitX + this.rabbitSprite.getWidth()) {
                if (!this.hurt && this.normalBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.rabbitSprite, true) && !this.rabbitHit) {
                    this.onHit();
                    this.rabbitHit = true;
                }
            }
            else {
                this.rabbitHit = false;
            }
        }
        // The bee can hit on every check while the bike is not hurt; the hurt spell is what spaces
        // out its hits.
        if (this.beeActive && !this.hurt && this.normalBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.beeSprite, true)) {
            this.onHit();
        }
        // Both bike sprite sets are tested because only the set drawn this frame was moved to the
        // bike; the other keeps an older position. Clearing the active flag after collecting stops
        // a second pickup.
        if (this.scoreBonusActive) {
            if (this.normalBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.scoreBonusSprite, true)) {
                this.collectScoreBonus();
                this.scoreBonusActive = false;
            }
            else if (this.damageBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.scoreBonusSprite, true)) {
                this.collectScoreBonus();
                this.scoreBonusActive = false;
            }
        }
        if (this.lifeItemActive) {
            if (this.normalBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.lifeBonusSprite, true)) {
                this.collectLifeBonus();
                this.lifeItemActive = false;
            }
            else if (this.damageBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.lifeBonusSprite, true)) {
                this.collectLifeBonus();
                this.lifeItemActive = false;
            }
        }
        if (this.timeItemActive) {
            if (this.normalBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.timeSprite, true)) {
                this.collectTimeBonus();
                this.timeItemActive = false;
            }
            else if (this.damageBikeSprites[this.leanFrame][this.animFrame].collidesWith(this.timeSprite, true)) {
                this.collectTimeBonus();
                this.timeItemActive = false;
            }
        }
    }
    /**
     * Clears to black, then draws the screen for the current state. Graphics anchors: 20 is
     * top-left, 3 centres the image, 36 is bottom-left and 40 is bottom-right.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 0: {
                final MenuScreen menu = this.screen;
                graphics.setFont(menu.font);
                switch (menu.state) {
                    case 0: {
                        // Splash: white with the logo centred for the first 40 frames, then the
                        // menu background.
                        if (menu.canvas.frameCount < 40) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
                            graphics.drawImage(menu.logoImage, menu.screenWidth >> 1, menu.screenHeight >> 1, 3);
                            break;
                        }
                        graphics.drawImage(menu.background, 0, 0, 20);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(menu.background, 0, 0, 20);
                        graphics.drawImage(menu.gameLogo, 5, 8, 20);
                        graphics.drawImage(menu.elephantImage, menu.screenWidth - menu.elephantImage.getWidth(), menu.screenHeight - menu.elephantImage.getHeight(), 20);
                        if (menu.hasGame) {
                            menu.continueButton.draw(graphics);
                        }
                        menu.playButton.draw(graphics);
                        menu.optionButton.draw(graphics);
                        menu.helpButton.draw(graphics);
                        menu.aboutButton.draw(graphics);
                        menu.exitButton.draw(graphics);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(menu.background, 0, 0, 20);
                        graphics.drawImage(menu.optionImage, 320 - (menu.optionImage.getWidth() >> 1), 21, 20);
                        if (menu.soundOn) {
                            menu.soundOnButton.draw(graphics);
                        }
                        else {
                            menu.soundOffButton.draw(graphics);
                        }
                        if (menu.vibrateOn) {
                            menu.vibrateOnButton.draw(graphics);
                        }
                        else {
                            menu.vibrateOffButton.draw(graphics);
                        }
                        menu.homeButton.draw(graphics);
                        break;
                    }
                    case 4: {
                        graphics.drawImage(menu.background, 0, 0, 20);
                        graphics.drawImage(menu.instructionImage, 0, 0, 20);
                        graphics.setFont(menu.font);
                        graphics.setColor(0, 0, 0);
                        graphics.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                        menu.homeButton.draw(graphics);
                        break;
                    }
                    case 5: {
                        graphics.drawImage(menu.background, 0, 0, 20);
                        graphics.drawImage(menu.aboutImage, 0, 0, 20);
                        menu.homeButton.draw(graphics);
                        break;
                    }
                    case 8: {
                        graphics.drawImage(menu.background, 0, 0, 20);
                        graphics.drawImage(menu.gameLogo, 180 - (menu.gameLogo.getWidth() >> 1), 45, 20);
                        menu.homeButton.draw(graphics);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Background first, then the world translated by the camera, then the HUD after
                // the translation is undone.
                this.drawBackground(graphics);
                if (this.raceStarted) {
                    // World objects are drawn in world coordinates. The setPosition calls here are
                    // also what the collision checks below read.
                    graphics.translate(-this.cameraX, -this.cameraY);
                    if (this.rabbitActive) {
                        this.rabbitSprite.setPosition(this.rabbitX, this.rabbitY);
                        this.rabbitSprite.paint(graphics);
                    }
                    if (this.beeActive) {
                        this.beeSprite.setPosition(this.beeX, this.beeY);
                        this.beeSprite.paint(graphics);
                    }
                    if (this.scoreBonusActive) {
                        this.scoreBonusSprite.setPosition(this.scoreBonusX, this.scoreBonusY);
                        this.scoreBonusSprite.paint(graphics);
                    }
                    if (this.lifeItemActive) {
                        this.lifeBonusSprite.setPosition(this.lifeItemX, this.lifeItemY);
                        this.lifeBonusSprite.paint(graphics);
                    }
                    if (this.timeItemActive) {
                        this.timeSprite.setPosition(this.timeItemX, this.timeItemY);
                        this.timeSprite.paint(graphics);
                    }
                    // The sprite's left edge is bikeX minus half the bike width and its top is
                    // bikeY minus the height, so bikeY is the wheel line.
                    if (this.hurt) {
                        this.damageBikeSprites[this.leanFrame][this.animFrame].setPosition(this.bikeX - this.bikeWidth / 2, this.bikeY - this.bikeHeight);
                        this.damageBikeSprites[this.leanFrame][this.animFrame].paint(graphics);
                    }
                    else {
                        this.normalBikeSprites[this.leanFrame][this.animFrame].setPosition(this.bikeX - this.bikeWidth / 2, this.bikeY - this.bikeHeight);
                        this.normalBikeSprites[this.leanFrame][this.animFrame].paint(graphics);
                    }
                    if (!this.levelComplete) {
                        this.checkItemCollisions();
                    }
                    // Score label colour by popupStyle: 0 is green, 1 is yellow, anything else is
                    // blue.
                    if (this.scorePopupActive) {
                        if (this.popupStyle == 0) {
                            this.numberFont.drawGreen(Integer.toString(this.popupScore), graphics, this.popupX, this.popupY, 0);
                        }
                        else if (this.popupStyle == 1) {
                            this.numberFont.drawYellow(Integer.toString(this.popupScore), graphics, this.popupX, this.popupY, 0);
                        }
                        else {
                            this.numberFont.drawBlue(Integer.toString(this.popupScore), graphics, this.popupX, this.popupY, 0);
                        }
                    }
                    if (this.lifeBonusActive) {
                        graphics.drawImage(this.plusOneImage, this.lifeBonusX, this.lifeBonusY, 20);
                    }
                    if (this.timeBonusActive) {
                        this.numberFont.drawGreen(Integer.toString(this.timeBonusValue), graphics, this.timeBonusX, this.timeBonusY, 0);
                        // The 'secs' image follows the digits at 19 pixels per digit.
                        graphics.drawImage(this.secsImage, this.timeBonusX + Integer.toString(this.timeBonusValue).length() * 19, this.timeBonusY + 4, 20);
                    }
                    // Back to screen coordinates for the HUD.
                    graphics.translate(this.cameraX, this.cameraY);
                    final int levelX = 4;
                    graphics.drawImage(this.levelImage, levelX, 3, 20);
                    this.numberFont.drawYellow(Integer.toString(this.level), graphics, levelX + this.levelImage.getWidth() + 2, 8, 0);
                    final int timeX = 106;
                    graphics.drawImage(this.timeImage, timeX, 3, 20);
                    this.numberFont.drawBlue(Integer.toString(this.timeLeft), graphics, timeX + this.timeImage.getWidth() + 2, 8, 0);
                    final int pointsX = 265;
                    graphics.drawImage(this.pointsImage, pointsX, 3, 20);
                    this.numberFont.drawGreen(Integer.toString(this.score), graphics, pointsX + this.pointsImage.getWidth() + 2, 8, 0);
                    final int lifeX = 450;
                    graphics.drawImage(this.lifeImage, lifeX, 3, 20);
                    // One icon per life, packed right after the life label.
                    for (int i = 0; i < this.lives; ++i) {
                        graphics.drawImage(this.lifeIconImage, lifeX + this.lifeImage.getWidth() + 1 + i * this.lifeIconImage.getWidth(), 8, 20);
                    }
                    if (this.levelComplete) {
                        graphics.drawImage(this.reachedImage, this.designWidth >> 1, this.designHeight >> 1, 3);
                    }
                    final TouchControls controls = this.touchControls;
                    if (controls.rightHeld) {
                        graphics.drawImage(controls.right1Image, -10, controls.designHeight + 5, 36);
                    }
                    else {
                        graphics.drawImage(controls.right0Image, -10, controls.designHeight + 5, 36);
                    }
                    if (controls.jumpHeld) {
                        graphics.drawImage(controls.jump1Image, controls.designWidth + 10, controls.designHeight + 5, 40);
                    }
                    else {
                        graphics.drawImage(controls.jump0Image, controls.designWidth + 10, controls.designHeight + 5, 40);
                    }
                    this.homeButton.draw(graphics);
                    // Shows the indicator at the right edge while the rabbit is 501..999 pixels
                    // ahead.
                    if (this.rabbitX - this.bikeX > 500 && this.rabbitX - this.bikeX < 1000) {
                        this.indicateSprite.setPosition(this.screenWidth - this.indicateSprite.getWidth() - 10, this.screenHeight / 2);
                        this.indicateSprite.paint(graphics);
                    }
                }
                else if (this.countdown < 30) {
                    graphics.drawImage(this.targetImage, 320 - (this.targetImage.getWidth() >> 1), 20, 20);
                    // Big digits are 34 pixels wide, so the number is centred on 320. A target of
                    // 500 has 3 digits, 102 pixels, and starts at x 269.
                    this.numberFont.drawBigPink(Integer.toString(this.targetScore), graphics, 320 - (Integer.toString(this.targetScore).length() * 34 >> 1), 82, 0);
                }
                else if (this.countdown >= 30 && this.countdown < 45) {
                    graphics.drawImage(this.count3Image, (this.screenWidth >> 1) - (this.count3Image.getWidth() >> 1), (this.screenHeight >> 1) - (this.count3Image.getHeight() >> 1) - 25, 20);
                }
                else if (this.countdown >= 45 && this.countdown < 60) {
                    graphics.drawImage(this.count2Image, (this.screenWidth >> 1) - (this.count2Image.getWidth() >> 1), (this.screenHeight >> 1) - (this.count2Image.getHeight() >> 1) - 25, 20);
                }
                else if (this.countdown >= 60 && this.countdown < 75) {
                    graphics.drawImage(this.count1Image, (this.screenWidth >> 1) - (this.count1Image.getWidth() >> 1), (this.screenHeight >> 1) - (this.count1Image.getHeight() >> 1) - 25, 20);
                }
                else if (this.countdown >= 75 && this.countdown < 85) {
                    graphics.drawImage(this.startCountImage, (this.screenWidth >> 1) - (this.startCountImage.getWidth() >> 1), (this.screenHeight >> 1) - (this.startCountImage.getHeight() >> 1) - 25, 20);
                }
                break;
            }
            case 2:
            case 3: {
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                graphics.drawImage(this.bigLevelImage, 245 - (this.bigLevelImage.getWidth() >> 1), 10, 20);
                graphics.drawImage(this.completeImage, 245 - (this.completeImage.getWidth() >> 1), 70, 20);
                graphics.drawImage(this.yourScoreImage, 245 - (this.yourScoreImage.getWidth() >> 1), 150, 20);
                // Centres the score on x 245 at 32 pixels per digit. A score of 700 is 96 pixels
                // wide and starts at x 197.
                this.numberFont.drawBigPink(Integer.toString(this.score), graphics, 245 - (Integer.toString(this.score).length() << 5 >> 1), 200, 0);
                this.nextLevelButton.draw(graphics);
                break;
            }
            case 4: {
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                if (this.roundOver) {
                    // endResult 0 is a time-up; any other value is a loss of lives.
                    if (this.endResult == 0) {
                        graphics.drawImage(this.timeUpImage, 245 - (this.timeUpImage.getWidth() >> 1), 12, 20);
                        graphics.drawImage(this.yourScoreImage, 245 - (this.yourScoreImage.getWidth() >> 1), 150, 20);
                        this.numberFont.drawBigPink(Integer.toString(this.score), graphics, 245 - (Integer.toString(this.score).length() << 5 >> 1), 200, 0);
                    }
                    else {
                        graphics.drawImage(this.loseImage, 245 - (this.loseImage.getWidth() >> 1), 50, 20);
                        graphics.drawImage(this.yourScoreImage, 245 - (this.yourScoreImage.getWidth() >> 1), 125, 20);
                        this.numberFont.drawBigPink(Integer.toString(this.score), graphics, 245 - (Integer.toString(this.score).length() << 5 >> 1), 190, 0);
                    }
                    this.againButton.draw(graphics);
                    this.menuButton.draw(graphics);
                    break;
                }
                graphics.drawImage(this.winImage, 245 - (this.loseImage.getWidth() >> 1), 50, 20);
                graphics.drawImage(this.yourScoreImage, 245 - (this.yourScoreImage.getWidth() >> 1), 125, 20);
                this.numberFont.drawBigPink(Integer.toString(1865), graphics, 245 - (Integer.toString(1865).length() << 5 >> 1), 190, 0);
                this.againButton.draw(graphics);
                break;
            }
            case 5: {
                this.drawBackground(graphics);
                // intro stays true until the countdown ends, and it picks 'touch to start' over
                // 'touch to continue'.
                if (this.intro) {
                    graphics.drawImage(this.touchToStartImage, this.designWidth >> 1, this.designHeight >> 1, 3);
                    break;
                }
                graphics.drawImage(this.touchToContinueImage, this.designWidth >> 1, this.designHeight >> 1, 3);
                break;
            }
        }
        graphics.setColor(0);
    }
    /**
     * Draws three parallax layers and undoes each translation before the next, so the net
     * transform is unchanged. The sky moves at a quarter of scrollX, the front road at a third,
     * and the back road with the camera. Each sky tile is five 126-pixel pieces (630 in all), and
     * the fifth piece of tiles 0 and 1 comes from a different image.
     */
    private void drawBackground(final Graphics graphics) {
        graphics.translate(-(this.scrollX / 4), -this.scrollY);
        for (int i = 0; i < 5; ++i) {
            if (i == 4) {
                graphics.drawImage(this.skyLayers[3], this.skyX0 + i * 126, 0, 20);
            }
            else {
                graphics.drawImage(this.skyLayers[0], this.skyX0 + i * 126, 0, 20);
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (i == 4) {
                graphics.drawImage(this.skyLayers[2], this.skyX1 + i * 126, 0, 20);
            }
            else {
                graphics.drawImage(this.skyLayers[1], this.skyX1 + i * 126, 0, 20);
            }
        }
        for (int i = 0; i < 5; ++i) {
            graphics.drawImage(this.skyLayers[0], this.skyX2 + i * 126, 0, 20);
        }
        graphics.translate(this.scrollX / 4, this.scrollY);
        graphics.translate(-(this.scrollX / 3), -this.scrollY);
        graphics.drawImage(this.frontRoadLayers[0], this.frontRoadX0, -10, 20);
        graphics.drawImage(this.frontRoadLayers[1], this.frontRoadX1, -10, 20);
        graphics.drawImage(this.frontRoadLayers[2], this.frontRoadX2, -10, 20);
        graphics.drawImage(this.frontRoadLayers[3], this.frontRoadX3, -10, 20);
        graphics.translate(this.scrollX / 3, this.scrollY);
        graphics.translate(-this.cameraX, -this.cameraY);
        graphics.drawImage(this.backRoadLayers[0], this.backRoadX0, 195, 20);
        graphics.drawImage(this.backRoadLayers[1], this.backRoadX1, 195, 20);
        graphics.drawImage(this.backRoadLayers[2], this.backRoadX2, 195, 20);
        graphics.translate(this.cameraX, this.cameraY);
    }
    
    /**
     * Stores the key for run() to act on. Soft-key codes 6 or 21 and 7 or 22 are matched with
     * either sign. Codes that are not number keys go through getGameAction, and the matching
     * number key is pressed again, which always ends in one of the branches above.
     */
    protected final void keyPressed(int keyCode) {
        // Soft keys
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
            this.pendingKey = this.leftKey;
            return;
        }
        if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
            this.pendingKey = this.rightKey;
            return;
        }
        // The number keys and * and # are held as they are. In run(), 2 jumps and 6 accelerates.
        if (keyCode == Canvas.KEY_NUM2) {
            this.pendingKey = Canvas.KEY_NUM2;
            return;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            this.pendingKey = Canvas.KEY_NUM4;
            return;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            this.pendingKey = Canvas.KEY_NUM5;
            return;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            this.pendingKey = Canvas.KEY_NUM6;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            this.pendingKey = Canvas.KEY_NUM8;
            return;
        }
        if (keyCode == Canvas.KEY_STAR) {
            this.pendingKey = Canvas.KEY_STAR;
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            this.pendingKey = Canvas.KEY_POUND;
            return;
        }
        // Game actions map onto the matching number keys
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.keyPressed(Canvas.KEY_NUM2);
                break;
            }
            case Canvas.LEFT: {
                this.keyPressed(Canvas.KEY_NUM4);
                break;
            }
            case Canvas.RIGHT: {
                this.keyPressed(Canvas.KEY_NUM6);
                break;
            }
            case Canvas.DOWN: {
                this.keyPressed(Canvas.KEY_NUM8);
                break;
            }
            case Canvas.FIRE: {
                this.keyPressed(Canvas.KEY_NUM5);
                break;
            }
        }
    }
    
    /**
     * Any release clears the stored key, even if another key is still down. A stored key of 0 is
     * what lets updateBike coast and decay.
     */
    protected final void keyReleased(final int keyCode) {
        this.pendingKey = 0;
    }
    
    /**
     * A held key keeps storing the key as repeats arrive.
     */
    protected final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }
    
    /**
     * Race: the home button takes the touch first; otherwise the touch controls get it. A jump is
     * stored only on the change from not held to held, so a finger that stays down does not jump
     * again.
     */
    protected final void pointerPressed(final int x, final int y) {
        switch (this.state) {
            case 1: {
                if (!this.homeButton.press(x, y)) {
                    final int pointerNumber = getPointerNumber();
                    final boolean jumpWasPressed = this.touchControls.isJumpHeld();
                    this.touchControls.press(pointerNumber, x, y);
                    if (!jumpWasPressed && this.touchControls.isJumpHeld()) {
                        this.pendingKey = Canvas.KEY_NUM2;
                    }
                    // accelerateHeld is set only when the right control reports held both before
                    // and after the second press call. run() then injects key 6 every frame.
                    final boolean acceleratePressed = this.touchControls.isRightHeld();
                    this.touchControls.press(pointerNumber, x, y);
                    if (acceleratePressed && this.touchControls.isRightHeld()) {
                        this.accelerateHeld = true;
                    }
                    break;
                }
                break;
            }
            case 0: {
                final MenuScreen menu = this.screen;
                switch (menu.state) {
                    case 1: {
                        // Main menu: continue counts only when there is a saved game. Otherwise
                        // the first button hit picks pendingAction 1..4, and the exit button is
                        // pressed without setting an action here.
                        boolean resumePressed = false;
                        if (menu.hasGame && (resumePressed = menu.continueButton.press(x, y))) {
                            menu.pendingAction = 0;
                        }
                        if (!resumePressed) {
                            if (menu.playButton.press(x, y)) {
                                menu.pendingAction = 1;
                            }
                            else if (menu.optionButton.press(x, y)) {
                                menu.pendingAction = 2;
                            }
                            else if (menu.helpButton.press(x, y)) {
                                menu.pendingAction = 3;
                            }
                            else if (menu.aboutButton.press(x, y)) {
                                menu.pendingAction = 4;
                            }
                            else {
                                menu.exitButton.press(x, y);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Options: the shown sound and vibrate buttons get the touch, and home is
                        // tried only when the vibrate button was not hit.
                        if (menu.soundOn) {
                            menu.soundOnButton.press(x, y);
                        }
                        else {
                            menu.soundOffButton.press(x, y);
                        }
                        boolean pressed;
                        if (menu.vibrateOn) {
                            pressed = menu.vibrateOnButton.press(x, y);
                        }
                        else {
                            pressed = menu.vibrateOffButton.press(x, y);
                        }
                        if (!pressed) {
                            menu.homeButton.press(x, y);
                        }
                        break;
                    }
                    case 4: {
                        if (!menu.instructionButton.press(x, y)) {
                            menu.homeButton.press(x, y);
                        }
                        break;
                    }
                    case 5: {
                        menu.homeButton.press(x, y);
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.nextLevelButton.press(x, y);
                break;
            }
            case 4: {
                if (!this.againButton.press(x, y) && !this.menuButton.press(x, y)) {
                    this.homeButton.press(x, y);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Finishes taps; the buttons act on release. The stored key is cleared at the end in every
     * state, but a set accelerateHeld injects key 6 again on the next frame.
     */
    protected final void pointerReleased(final int x, final int y) {
        switch (this.state) {
            case 0: {
                this.screen.handleTouch(x, y);
                break;
            }
            case 1: {
                if (this.homeButton.release(x, y)) {
                    this.pauseToMenu();
                    break;
                }
                final int pointerNumber = getPointerNumber();
                this.touchControls.release(pointerNumber);
                break;
            }
            case 3: {
                // Next level: level goes up before resetRound, so the new target uses it.
                if (this.nextLevelButton.release(x, y)) {
                    ++this.level;
                    this.resetRound();
                    this.setState(1);
                    break;
                }
                break;
            }
            case 4: {
                // After a time-up or a loss, 'again' replays the same level and 'menu' drops the
                // saved game. Otherwise 'again' restarts from level 1.
                if (this.roundOver) {
                    if (this.againButton.release(x, y)) {
                        this.resetRound();
                        this.setState(1);
                        break;
                    }
                    if (this.menuButton.release(x, y)) {
                        this.screen.hasGame = false;
                        this.setState(0);
                    }
                    break;
                }
                else {
                    if (this.againButton.release(x, y)) {
                        this.resetGame();
                        this.setState(1);
                        break;
                    }
                    break;
                }
            }
            // Any release on the touch-to-start screen begins the race state.
            case 5: {
                this.setState(1);
                break;
            }
        }
        this.pendingKey = 0;
    }
    /**
     * Reads a system property that names which touch point fired, for multi-touch, and returns 0
     * when it is absent. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private static int getPointerNumber() {
        final String property = System.getProperty("com.nokia.pointer.number");
        int pointer;
        if (property != null) {
            pointer = Integer.parseInt(property);
        }
        else {
            pointer = 0;
        }
        return pointer;
    }
    
    /**
     * Dragging over the home button counts as releasing it and pauses to the menu.
     */
    protected final void pointerDragged(final int x, final int y) {
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                if (this.homeButton.release(x, y)) {
                    this.pauseToMenu();
                    break;
                }
                break;
            }
        }
    }
    /**
     * Returns a value from min to max - 1, so randomInRange(0, 3) gives 0, 1 or 2. max must be
     * greater than min, or the remainder divides by zero.
     */
    private int randomInRange(final int min, final int max) {
        return min + Math.abs(this.random.nextInt()) % (max - min);
    }
    /**
     * Sine in degrees, times 16384, read from the 0..90 table by symmetry. Example: -248 becomes
     * -248 % 360 + 360 = 112, and since 112 < 181 it reads sinTable[68] = 15191, the cosine of 22
     * used for an angle of 338.
     */
    private static int sinLookup(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        }
        else if (angle > 360) {
            angle %= 360;
        }
        if (angle < 91) {
            return BikeRaceCanvas.sinTable[angle];
        }
        if (angle < 181) {
            return BikeRaceCanvas.sinTable[180 - angle];
        }
        if (angle < 271) {
            return -BikeRaceCanvas.sinTable[angle - 180];
        }
        return -BikeRaceCanvas.sinTable[360 - angle];
    }
    // Newton iteration on (value - 1)
    private static int integerSqrt(final long value) {
        // Returns 0 for negative input and 1 for 0, 1 and 2. Example: for 100 it iterates on 99
        // and steps through 99, 50, 26, 15, 11, 10, 10, returning 10.
        if (value < 0L) {
            return 0;
        }
        if (value < 3L) {
            return 1;
        }
        final long dividend = value - 1L;
        long root = dividend;
        long previous = 0L;
        do {
            previous = root;
            root = (root + dividend / previous + 1L >> 1);
        } while (root != previous);
        return (int)root;
    }
    // Distance from (x1, y1) to (x2, y2) measured along the given angle
    private static int segmentOffset(final int x1, final int y1, final int x2, final int y2, final int angle) {
        // Angles within 45 degrees of horizontal (quadrant 0 or 2) divide dx by the cosine, and
        // the others divide dy by the sine, so the divisor stays at least sin 45. Example: (453,
        // 228) to (702, 308) at angle 18 gives (249 << 14) / 15582 = 261. A zero sine or cosine is
        // replaced by 1.
        final int quadrant = (angle + 45) % 360 / 90;
        if (quadrant == 0 || quadrant == 2) {
            return Math.abs((x2 - x1 << 14) / ((sinLookup(90 - angle) == 0) ? 1 : sinLookup(90 - angle)));
        }
        return Math.abs((y2 - y1 << 14) / ((sinLookup(angle) == 0) ? 1 : sinLookup(angle)));
    }
    /**
     * Returns the direction from point 1 to point 2 in whole degrees, 0..360, in screen space:
     * rightward downhill gives 0..90, leftward downhill 90..180, leftward uphill 180..270 and
     * rightward uphill 270..360. The smaller of |dx| and |dy| over the larger, times 1024, is
     * looked up in the tangent table from a starting guess. Example: (0, 336) to (246, 239) gives
     * ratio 97 * 1024 / 246 = 403; the first entry not below it is 414 at 22, and y2 < y1 gives
     * 360 - 22 = 338. Two equal points divide by zero.
     */
    private static int segmentAngle(final int x1, final int y1, final int x2, final int y2) {
        final int dx = Math.abs(x2 - x1);
        final int dy = Math.abs(y2 - y1);
        final int ratio = (dx >= dy) ? (dy << 10) / dx : (dx << 10) / dy;
        int angle = 0;
        switch (ratio) {
            case 0: {
                angle = ratio;
                break;
            }
            case 1024: {
                angle = 45;
                break;
            }
            default: {
                // The starting guesses of 1, 10, 19, 28 and 37 shorten the linear scan.
                if (ratio < 181) {
                    angle = 1;
                }
                else if (ratio < 353) {
                    angle = 10;
                }
                else if (ratio < 544) {
                    angle = 19;
                }
                else if (ratio < 772) {
                    angle = 28;
                }
                else {
                    angle = 37;
                }
                while (ratio > BikeRaceCanvas.angleTable[angle]) {
                    ++angle;
                }
                break;
            }
        }
        // Steeper than 45 degrees: the table gave the angle from vertical, so the result is 90
        // minus it.
        if (dx < dy) {
            angle = 90 - angle;
        }
        int result = angle;
        if (x2 < x1) {
            result = 180 - result;
        }
        if (y2 < y1) {
            result = 360 - result;
        }
        return result;
    }
}
