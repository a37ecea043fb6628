/*
 * Draws strings of decimal digits in four bitmap styles, each taken from one horizontal strip
 * image that holds the glyphs 0 to 9 side by side. Each draw method clips the Graphics to a single
 * glyph cell and draws the whole strip shifted left so the wanted glyph lands in that cell. It
 * then advances one cell plus a 1-pixel gap and finally restores the caller's clip. Characters
 * that are not digits are skipped without advancing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitFont
{
    private Image bigPinkImage;
    private Image blueImage;
    private Image yellowImage;
    private Image greenImage;
    /**
     * Glyph order in the strips; indexOf on it gives a character's cell number, or -1 for anything
     * else.
     */
    private String digits = "0123456789";

    public DigitFont()
    {
        // All four strips load in one try block, so a failure leaves that image and every later
        // one null.
        try
        {
            bigPinkImage = Image.createImage("/res/drawstring/bigpink.png");
            blueImage = Image.createImage("/res/drawstring/blue.png");
            yellowImage = Image.createImage("/res/drawstring/yellow.png");
            greenImage = Image.createImage("/res/drawstring/green.png");
        }
        catch (Exception e) {}
    }

    public final void drawBigPink(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        // Cells are 32 by 58 pixels with a 33-pixel advance, and digitIndex << 5 equals digitIndex
        // * 32.
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (int i = 0; i < message.length(); i++)
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 32, 58);
            // For '7' at xPos 100, the clip spans x 100 to 131 and the strip is drawn at 100 - 224
            // = -124, exposing strip columns 224 to 255, the eighth glyph.
            g.drawImage(bigPinkImage, xPos - (digitIndex << 5), posY, 20);
            xPos += 33;
        }
        // Restores the clip saved on entry so later drawing is not confined to the last glyph
        // cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawGreen(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        // The same scheme with 18 by 31 cells and a 19-pixel advance; drawYellow and drawBlue
        // differ only in the strip they draw from.
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (int i = 0; i < message.length(); i++)
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 18, 31);
            g.drawImage(greenImage, xPos - 18 * digitIndex, posY, 20);
            xPos += 19;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawYellow(String message, Graphics g, int posX, int posY, int lineHeight)
    {
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (int i = 0; i < message.length(); i++)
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
        int xPos = posX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitIndex = 0;
        for (int i = 0; i < message.length(); i++)
        {
            digitIndex = digits.indexOf(message.charAt(i));
            if (digitIndex < 0) continue;
            g.setClip(xPos, posY, 18, 31);
            g.drawImage(blueImage, xPos - 18 * digitIndex, posY, 20);
            xPos += 19;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
