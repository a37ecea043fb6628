/*
 * A touchable on-screen button drawn either from a pair of up and down images or, when built with
 * the rectangle constructor, as a colored box with a text label. Touch handling is split into two
 * calls: press records a hit in pressState, and release reports true only when the pointer also
 * lifts inside the button, clearing the state either way. pressState also indexes images and
 * colors, so draw shows the pressed look while a press is pending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button
{
    int x, y, width, height;
    /**
     * 0 while idle and 1 after a press landed inside; draw uses it directly as an array index.
     */
    private byte pressState = 0;
    /**
     * 1 selects the rectangle hit test in press and 2 the test against the button image.
     */
    private byte hitMode = 1;
    private Image[] images;
    private Sprite hitSprite;
    /**
     * Fill colors indexed by pressState; the value 0xFFFFFFFF means no fill is painted.
     */
    private int[] colors =
    {
        0, 0xFF0000
    }; // red

    String label = "button";
    private int spare = 0;
    int labelX, labelY;
    /**
     * Shared by all buttons to number their default labels; the two sized constructors increment
     * it.
     */
    private static byte buttonCount;

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public Button()
    {
        // The slots stay null, so draw takes the image branch and paints nothing.
        images = new Image[2];
    }

    public Button(int px, int py, int btnWidth, int btnHeight, int upColor, int downColor)
    {
        x = px;
        y = 44;
        width = 184;
        height = 280;
        // Both colors are the no-fill sentinel, so draw paints only the label text.
        colors[0] = 0xFFFFFFFF;
        colors[1] = 0xFFFFFFFF;
        hitMode = 1; // RECT_HIT
        ++buttonCount;
        label = "button" + buttonCount;
        labelX = px + 5;
        labelY = 49;
    }

    public Button(int px, int py, String upImgPath, String downImgPath)
    {
        x = px;
        y = py;
        if (images == null)
        {
            images = new Image[2];
        }
        try
        {
            images[0] = Image.createImage(upImgPath);
        }
        catch (Exception e) {}
        try
        {
            images[1] = Image.createImage(downImgPath);
        }
        catch (Exception e) {}
        // Load failures are swallowed, and a missing pressed image falls back to the normal one.
        // If both fail, width and height stay 0 and the rectangle test in press can never succeed.
        if ((images[1] == null) && (images[0] != null))
        {
            images[1] = images[0];
        }
        if (images[0] != null)
        {
            width = images[0].getWidth();
            height = images[0].getHeight();
        }
        else if (images[1] != null)
        {
            width = images[1].getWidth();
            height = images[1].getHeight();
        }
        hitMode = 1; // RECT_HIT
        ++buttonCount;
        label = "button" + buttonCount;
    }

    public final boolean press(int px, int py)
    {
        boolean result = false;
        if (pressState == 0)
        {
            boolean isHit;
            if (hitMode == 2 && images != null) // hit test against the button image
            {
                if (hitSprite == null)
                {
                    // A 2x2 probe sprite stands in for the touch point. Because collidesWith gets
                    // pixelLevel false, only the image's bounds at (x, y) are compared, not its
                    // pixels.
                    hitSprite = new Sprite(Image.createImage(2, 2));
                }
                hitSprite.setPosition(px, py);
                if (images[0] != null)
                {
                    isHit = hitSprite.collidesWith(images[0], x, y, false);
                }
                else
                {
                    isHit = hitSprite.collidesWith(images[1], x, y, false);
                }
            }
            else
            {
                // The strict comparisons exclude the edges: with x = 10 and width = 20, only px
                // from 11 to 29 counts as inside.
                isHit = px > x && px < x + width && py > y && py < y + height;
            }
            result = isHit;
            if (result)
            {
                pressState = 1;
            }
        }
        return result;
    }

    public final boolean release(int px, int py)
    {
        if (pressState == 1)
        {
            // Resetting first lets press rerun its hit test at the lift point. pressState ends at
            // 1 only if the lift is inside, so dragging off the button cancels the tap.
            pressState = 0;
            press(px, py);
            if (pressState == 1)
            {
                pressState = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    public final void draw(Graphics g)
    {
        if (images != null)
        {
            if (images[pressState] != null)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left
                // corner.
                g.drawImage(images[pressState], x, y, 20);
            }
        }
        else
        {
            if (colors[pressState] != 0xFFFFFFFF)
            {
                g.setColor(colors[pressState]);
                g.fillRect(x, y, width, height);
            }
            g.setColor(0x000000);
            g.drawString(label, labelX, labelY, 20);
        }
    }
}
