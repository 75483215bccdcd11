/*
 * Plays level transitions with the real host: clearing segments by deactivating their enemies,
 * winning, moving on, finishing level 5 and losing. It checks the screen state, the current level,
 * the hero's carried stats, and whether a new music Player replaced the old one. backToMenu
 * reaches the main menu from play through the pause menu, or from state 12 by first returning to
 * play with the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Segments, victory, the next level, the end of the game and defeat, with their music. */
public class LevelFlowTest {

    @BeforeClass
    public static void start() throws Exception {
        clearRecordStore();
        startToMenu();
    }

    @Before
    public void backToMenu() throws Exception {
        if (GameScreen.screenState == 5) {
            pauseMenuEntry(5);
        } else if (GameScreen.screenState == 12) {
            press(RIGHT_SOFT);
            waitForState(5);
            pauseMenuEntry(5);
        }
        waitForState(2);
    }

    private static void beatLevel() throws Exception {
        // beatSegment repeats while play lasts, with five frames between rounds for the game to
        // advance, and the state that follows must be 12.
        while (GameScreen.screenState == 5) {
            beatSegment();
            frames(5);
        }
        waitForState(12);
    }

    @Test
    public void clearingASegmentScrollsTheCameraOnToTheNextSegmentsEnemies() throws Exception {
        startLevel(2);
        beatSegment();
        waitUntil("the next segment", () -> GameScreen.segmentIndex == 1
                && GameScreen.cameraRightLimit == GameScreen.mapSegments[1][2] * GameScreen.tileWidth);
        waitForState(5);
        // Kinds 9 and 5 belong to the next segment; kinds 15 and 13 lie outside the range
        // beatSegment switches off, so they must still be active.
        assertTrue(find(9).active);
        assertTrue(find(5).active);
        assertTrue("props stay", find(15).active && find(13).active);
        hero().posY = GameScreen.levelFloorY;
        hold(RIGHT, 60);
        // After 60 frames right, the hero must be past the first segment's right edge, its third
        // column times tileWidth, with the camera off 0.
        assertTrue(hero().posX > GameScreen.mapSegments[0][2] * GameScreen.tileWidth);
        assertTrue(GameScreen.cameraX > 0);
    }

    @Test
    public void aSegmentChangeLeftPendingDoesNotFinishTheNextLevel() throws Exception {
        startLevel(2);
        beatSegment();
        // The level is left right after the clear, before the game moves on; 40 frames into level
        // 3, play must be on segment 0 with its kind 9 enemy active.
        pauseMenuEntry(5);
        waitForState(2);
        startLevel(3);
        frames(40);
        assertEquals(5, GameScreen.screenState);
        assertEquals(0, GameScreen.segmentIndex);
        assertTrue(find(9).active);
    }

    @Test
    public void aLevelPickedFromTheMenuStartsWithAFreshHero() throws Exception {
        startLevel(2);
        // Stats lowered on level 2 must not survive a return to the menu; a fresh level 3 starts
        // at 220, 220 and 4.
        hero().energy = 100;
        hero().grenadeCount = 1;
        pauseMenuEntry(5);
        waitForState(2);
        startLevel(3);
        assertEquals(220, hero().energy);
        assertEquals(220, hero().skillCharge);
        assertEquals(4, hero().grenadeCount);
    }

    @Test
    public void victoryPlaysItsMusicAndCarriesTheHeroToTheNextLevel() throws Exception {
        startLevel(3);
        // The play Player is kept so the test can check that victory replaces it, and the stats
        // are set unlike the fresh values, so level 4 proves they were carried over.
        Player playMusic = screen.player;
        assertNotNull(playMusic);
        Enemy hero = hero();
        hero.energy = 150;
        hero.skillCharge = 100;
        hero.grenadeCount = 2;
        hero.ammo = 30;
        beatLevel();
        assertNotNull(screen.player);
        assertNotSame(playMusic, screen.player);
        frames(5);
        assertEquals(4, screen.currentLevel);
        press(RIGHT_SOFT);
        waitForState(4);
        waitForState(5);
        hero = hero();
        assertEquals(150, hero.energy);
        assertEquals(100, hero.skillCharge);
        assertEquals(2, hero.grenadeCount);
        assertEquals(30, hero.ammo);
        assertTrue("the stick carries its shield mode", hero.shielded);
    }

    @Test
    public void theShopOnTheVictoryScreenGoesOnToTheNextLevel() throws Exception {
        startLevel(2);
        beatLevel();
        // The left soft key on the victory screen must open state 51, whose right soft key leads
        // through state 4 into play on level 3.
        press(LEFT_SOFT);
        waitForState(51);
        press(RIGHT_SOFT);
        waitForState(4);
        waitForState(5);
        assertEquals(3, screen.currentLevel);
    }

    @Test
    public void clearingLevelFiveEndsOnTheWinScreenAndAnyKeyReturnsToTheMenu() throws Exception {
        startLevel(5);
        beatLevel();
        waitForState(16);
        press(55);
        waitForState(2);
        assertEquals(1, screen.currentLevel);
    }

    @Test
    public void defeatOffersARevivalThenRollsOverToTheMenu() throws Exception {
        startLevel(2);
        // After the defeat, animation 11 with deathDone is required; the right soft key must lead
        // to state 15 with a new Player and an inactive hero, then to the menu with music.
        fallTo(find(6));
        assertTrue(hero().deathDone);
        assertEquals(11, hero().animState);
        Player playMusic = screen.player;
        press(RIGHT_SOFT);
        waitForState(15);
        assertNotSame(playMusic, screen.player);
        assertFalse(hero().active);
        waitForState(2);
        assertNotNull(screen.player);
    }
}
