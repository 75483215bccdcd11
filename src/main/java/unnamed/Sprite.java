package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawable base of every actor. posX is the centre and posY the feet, both in map pixels.
 * The animation table is read from the resource named in the constructor: a state count, then for
 * each state a frame count and one byte per frame, the row of GameData.imageData that the frame
 * draws.
 */
public class Sprite {

    public int posX;
    public int posY;
    public int frame;
    public int animState;
    public int width;
    public int height;
    public int kind;
    public boolean facingLeft = false;
    public boolean active = true;
    public int[][] animations;
    private Image[] images;

    public Sprite(Image[] images, String spriteName, int kind, int width, int height) {
        this.images = images;
        this.kind = kind;
        this.width = width;
        this.height = height;
        try {
            // getResourceAsStream gives null for a missing resource; the first read then throws,
            // and the catch below only prints it, leaving animations null.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(spriteName));
            // read() gives one unsigned byte, 0 to 255, or -1 at the end of the stream, where the
            // negative array size throws and the table stays partly filled.
            this.animations = new int[stream.read()][];
            for (int state = 0; state < this.animations.length; ++state) {
                this.animations[state] = new int[stream.read()];
                for (int i = 0; i < this.animations[state].length; ++i) {
                    this.animations[state][i] = stream.read();
                }
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_Sprite err ").append(spriteName).append(" e=").append(ex).toString());
        }
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Each entry of the frame's row is five values: the slot in the image array, then x, y, width
     * and height of the cut. Every cut is drawn bottom-centred on the feet, mirrored while
     * facingLeft.
     */
    public void draw(Graphics g) {
        short[] cuts = GameData.imageData[this.animations[this.animState][this.frame]];
        // World to screen: posX 220 with cameraX 100 and offsetX 0 draws at x 120.
        int x = this.posX - GameScreen.cameraX + GameScreen.offsetX;
        int y = this.posY - GameScreen.cameraY + GameScreen.offsetY;
        int transform = this.facingLeft ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Resets whatever clip the caller left to the whole screen.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < cuts.length; i += 5) {
            g.drawRegion(this.images[cuts[i]], cuts[i + 1], cuts[i + 2], cuts[i + 3], cuts[i + 4], transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** A whole number from min to max, both included. */
    public int randomInRange(int min, int max) {
        // Needs max not below min. Example: min 2, max 4; the remainder by 3 lies in -2..2, its
        // absolute value in 0..2, the result in 2..4.
        return min + Math.abs(GameScreen.random.nextInt() % (max - min + 1));
    }
}
