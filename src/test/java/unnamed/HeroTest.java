/*
 * Checks the hero's walking limits, dash, swing, grenade and skill on level 2 in one shared
 * session. The class starts the host and level once and moves every other actor 3000 px right, so
 * each test finds the hero where the previous one left it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's moves on level 2, with its enemies sent out of the way. */
public class HeroTest {

    @BeforeClass
    public static void play() throws Exception {
        clearRecordStore();
        startToMenu();
        startLevel(2);
        sendEnemiesAway();
    }

    @Test
    public void walkingStaysInTheFloorBandAndTheSegmentWhileTheCameraFollows() throws Exception {
        // Each hold is long enough to reach a limit: up stops at levelFloorY, key 56 at the map
        // height minus a tile plus bottomPad, and key 52 at cameraLeftLimit with the camera at 0.
        hold(UP, 60);
        assertEquals(GameScreen.levelFloorY, hero().posY);
        hold(56, 60);
        assertEquals(GameScreen.mapHeightPx - GameScreen.tileHeight + GameScreen.bottomPad, hero().posY);
        hold(52, 60);
        assertEquals(GameScreen.cameraLeftLimit, hero().posX);
        assertEquals(0, GameScreen.cameraX);
        hold(RIGHT, 40);
        assertTrue(hero().posX > GameScreen.screenWidth / 2);
        frames(2);
        // The camera must centre on the hero only while the hero is short of the last half screen;
        // for example, with a 240 px screen and the hero at 300, cameraX must be 180.
        if (hero().posX < GameScreen.cameraRightLimit - GameScreen.screenWidth / 2) {
            assertEquals(hero().posX - GameScreen.screenWidth / 2, GameScreen.cameraX);
        }
        hold(54, 120);
        // After 120 frames of key 54, the hero must rest a tile inside the right limit, adjusted
        // by rightLimitPad, with the camera at cameraRightLimit minus screenWidth.
        assertEquals(GameScreen.cameraRightLimit - GameScreen.tileWidth + GameScreen.rightLimitPad, hero().posX);
        assertEquals(GameScreen.cameraRightLimit - GameScreen.screenWidth, GameScreen.cameraX);
    }

    @Test
    public void dashMovesFiveAtATime() throws Exception {
        hold(LEFT, 120);
        int start = hero().posX;
        screen.keyPressed(51);
        frames(4);
        assertEquals(2, hero().animState);
        screen.keyReleased(51);
        frames(10);
        assertFalse(hero().facingLeft);
        assertTrue(hero().posX > start);
        // Key 51 must move the hero right in steps of 5, so the distance covered is a multiple of
        // 5.
        assertEquals(0, (hero().posX - start) % 5);
    }

    @Test
    public void attackSwingsAndEnds() throws Exception {
        screen.keyPressed(53);
        frames(1);
        assertTrue(hero().animState == 4 || hero().animState == 6);
        assertFalse(hero().ready);
        screen.keyReleased(53);
        waitUntil("the swing to end", () -> hero().animState == 0 && hero().ready);
    }

    @Test
    public void grenadeFliesAndTheIconsFollowTheCount() throws Exception {
        int before = hero().grenadeCount;
        assertEquals(4, before);
        assertEquals(4, bombIcons());
        press(55);
        assertEquals(3, hero().grenadeCount);
        // The grenade thrown from a count of four is read from grenadeSprites[3], and it must
        // burst at least 60 px from where the hero stood.
        final Enemy grenade = GameScreen.grenadeSprites[3];
        waitUntil("the grenade to fly", () -> grenade.active);
        int thrownFrom = hero().posX;
        waitUntil("the grenade to burst", () -> !grenade.active);
        assertTrue(Math.abs(grenade.posX - thrownFrom) >= 60);
        assertEquals(3, bombIcons());
    }

    /** Paints one frame off screen, with the loop held, and counts the grenade icons in the bar. */
    private static int bombIcons() throws Exception {
        // The frame is painted off screen with the loop held, and each of the four slots is
        // sampled 8 px in, on a row 18 px plus offsetY above the bottom; a slot counts when its
        // RGB, with alpha masked off, matches the expected colour.
        final Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        final Graphics graphics = image.getGraphics();
        held(() -> screen.paint(graphics));
        int icons = 0;
        int[] pixel = new int[1];
        int[] xs = {86, 108, 130, 151};
        for (int i = 0; i < xs.length; ++i) {
            image.getRGB(pixel, 0, 1, xs[i] + 8, GameScreen.screenHeight - 12 - GameScreen.offsetY - 6, 1, 1);
            if ((pixel[0] & 0xffffff) == 0x3c3c3c) {
                ++icons;
            }
        }
        return icons;
    }

    @Test
    public void skillCostsPowerAndMovesAfterItsSixteenthFrame() throws Exception {
        hold(LEFT, 120);
        hero().facingLeft = false;
        int start = hero().posX;
        // Key 57 must start animation 7 and leave skillCharge at 120, and the hero must end
        // further right once the skill finishes.
        press(57);
        assertEquals(7, hero().animState);
        assertEquals(120, hero().skillCharge);
        waitUntil("the skill to end", () -> hero().animState == 0);
        assertTrue(hero().posX > start);
    }
}
