/*
 * Tracks two on-screen game keys, jump and right, for multi-touch input by remembering which
 * pointer id holds each key. press claims every free key whose screen corner contains the touch,
 * and release frees only the keys held by that pointer id.
 */
import javax.microedition.lcdui.Image;

final class TouchControls
{
    /**
     * Pointer ids holding each key, or -1 when the key is free.
     */
    private int rightPointer = -1;
    private int jumpPointer = -1;
    int designWidth = 640;
    int designHeight = 360;
    Image jump0Image;
    Image jump1Image;
    Image right0Image;
    Image right1Image;
    private BikeRaceCanvas canvas;
    boolean jumpHeld = false;
    boolean rightHeld = false;

    public TouchControls(BikeRaceCanvas canvas)
    {
        this.canvas = canvas;
        try
        {
            right0Image = Image.createImage("/res/game/keys/right0.png");
            jump0Image = Image.createImage("/res/game/keys/jump0.png");
            right1Image = Image.createImage("/res/game/keys/right1.png");
            jump1Image = Image.createImage("/res/game/keys/jump1.png");
        }
        catch (Exception e) {}
    }

    public final boolean isJumpHeld()
    {
        return jumpPointer != -1;
    }

    public final boolean isRightHeld()
    {
        return rightPointer != -1;
    }

    public final void press(int pointerId, int px, int py)
    {
        boolean isHit;
        // Touches are compared with the 640 by 360 design size, so callers pass coordinates in
        // that space. With an 80 by 80 jump image, the key area is px > 560 and py > 280.
        if (jumpPointer == -1)
        {
            isHit = (px > designWidth - jump0Image.getWidth()
                    && py > designHeight - jump0Image.getHeight());
            if (isHit)
            {
                jumpPointer = pointerId;
                jumpHeld = true;
            }
        }
        if (rightPointer == -1)
        {
            isHit = (px > 0
                    && px < right0Image.getWidth()
                    && py > designHeight - right0Image.getHeight());
            if (isHit)
            {
                rightPointer = pointerId;
                rightHeld = true;
            }
        }
    }

    /**
     * Releasing the right key also clears the canvas accelerateHeld flag.
     */
    public final void release(int pointerId)
    {
        // Matching on pointer id means lifting one finger never frees a key held by another
        // finger.
        if (jumpPointer == pointerId)
        {
            jumpPointer = -1;
            jumpHeld = false;
        }
        if (rightPointer == pointerId)
        {
            rightPointer = -1;
            rightHeld = false;
            canvas.accelerateHeld = false;
        }
    }
}
