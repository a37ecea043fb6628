import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers from image strips holding the digits 0 to 9 side by side, one clipped cell per
 * digit.
 */
public final class DigitFont
{
    private Image bigPinkImage;
    private Image blueImage;
    private Image yellowImage;
    private Image greenImage;
    private String digits = "0123456789";

    public DigitFont()
    {
        byte[] bArray = new byte[]
        {
            23, 25
        };
        try
        {
            bigPinkImage = Image.createImage("/res/drawstring/bigpink.png");
            blueImage = Image.createImage("/res/drawstring/blue.png");
            yellowImage = Image.createImage("/res/drawstring/yellow.png");
            greenImage = Image.createImage("/res/drawstring/green.png");
        }
        catch (Exception e) {}
    }

    /**
     * Characters other than 0 to 9 are skipped and take no space. The caller's clip is saved and
     * restored around drawing.
     */
    public final void drawBigPink(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        int i;
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        // The loop counter is cast to byte, so strings longer than 127 characters would wrap it
        // negative.
        for (i = 0; i < message.length(); i = (byte)(i + 1))
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 32, 58);
            // Cells are 32 pixels wide, so the strip shifts left by digitIndex × 32; digit 3 draws
            // at xPos − 96. Each digit then advances 33, leaving a one-pixel gap.
            g.drawImage(bigPinkImage, xPos - (digitIndex << 5), posY, 20);
            xPos += 33;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawGreen(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        int i;
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (i = 0; i < message.length(); i = (byte)(i + 1))
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 18, 31);
            // Cells are 18 wide; digit 4 draws at xPos − 72 and the next one starts 19 to the
            // right.
            g.drawImage(greenImage, xPos - 18 * digitIndex, posY, 20);
            xPos += 19;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawYellow(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        int i;
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (i = 0; i < message.length(); i = (byte)(i + 1))
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 18, 31);
            g.drawImage(yellowImage, xPos - 18 * digitIndex, posY, 20);
            xPos += 19;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawBlue(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        int i;
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (i = 0; i < message.length(); i = (byte)(i + 1))
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 18, 31);
            g.drawImage(blueImage, xPos - 18 * digitIndex, posY, 20);
            xPos += 19;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static
    {
        byte[][] spots = new byte[1][];
        spots[0] = new byte[]
        {
            4,8,15,13,19,15,4,8,8,8,14,4,8,4,
            9,12,8,12,12,13,12,12,12,12,12,4,
            4,12,13,13,12,23,15,14,15,15,14,13,
            17,15,5,10,15,12,18,15,17,14,17,17,
            14,14,15,15,23,15,17,14,6,9,6,10,14,
            5,12,12,10,12,12,9,12,12,4,6,11,4,
            17,12,12,12,12,8,10,6,12,13,18,11,13,12,9, 4,9,14, 0, 0
        };
    }
}
