/*
 * Drives real levels through GameHost and checks each enemy kind the tests reach: it clears
 * segments until the kind appears, lets it strike the hero, then swings until it dies. A daemon
 * watcher, started once, samples the game's statics as fast as it can and latches three flags for
 * effects too brief for the test thread to catch: a negative numberRise, the HUD shown, and kind 2
 * in animation state 4. backToMenu returns to the main menu from the game-over offer or from play,
 * then clears the flags, so each test's assertions see only its own fights.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every kind of enemy engages the hero, strikes, takes damage and dies; the props and boxes. */
public class EnemyTest {

    /**
     * Written by the watcher thread and read by the test thread, hence volatile; once set, each
     * stays true until backToMenu clears it.
     */
    private static volatile boolean sawNumber;
    private static volatile boolean sawGauge;
    private static volatile boolean sawFinisher;

    @BeforeClass
    public static void start() throws Exception {
        clearRecordStore();
        startToMenu();
        Thread watcher = new Thread() {
            public void run() {
                while (true) {
                    // The array reference is read once per pass and null-checked, because no level
                    // may have loaded it yet.
                    Enemy[] actors = GameScreen.enemySprites;
                    for (int i = 0; actors != null && i < actors.length; ++i) {
                        if (actors[i] != null && actors[i].numberRise < 0) {
                            sawNumber = true;
                        }
                        if (actors[i] != null && actors[i].kind == 2 && actors[i].animState == 4) {
                            sawFinisher = true;
                        }
                    }
                    // The |= keeps the flag true even if the HUD hides again before the assertion
                    // reads it.
                    sawGauge |= screen.hudVisible;
                    Thread.yield();
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    @Before
    public void backToMenu() throws Exception {
        if (GameScreen.screenState == 107) {
            press(RIGHT_SOFT);
        } else if (GameScreen.screenState == 5) {
            pauseMenuEntry(5);
        }
        waitForState(2);
        // Cleared only after the menu is reached, so effects from the previous test's last frames
        // are not counted.
        sawNumber = false;
        sawGauge = false;
        sawFinisher = false;
    }

    /** Clears segments, through the game's own advance, until one holds the kind. */
    private static Enemy advanceTo(final int kind) throws Exception {
        while (true) {
            final Enemy[] found = new Enemy[1];
            // The scan runs with the loop held, because the game's in-place sort could otherwise
            // hide the actor mid-scan; an inactive actor of the kind does not count, and if
            // several match, the last in array order is returned.
            held(() -> {
                for (int i = 0; i < GameScreen.enemySprites.length; ++i) {
                    if (GameScreen.enemySprites[i].kind == kind && GameScreen.enemySprites[i].active) {
                        found[0] = GameScreen.enemySprites[i];
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            // The next segment counts as reached once the index has changed and the right camera
            // limit equals that segment's third column times tileWidth.
            final int segment = GameScreen.segmentIndex;
            beatSegment();
            waitUntil("the next segment", () -> GameScreen.segmentIndex != segment
                    && GameScreen.cameraRightLimit == GameScreen.mapSegments[GameScreen.segmentIndex][2] * GameScreen.tileWidth);
        }
    }

    private static void standBeside(Enemy enemy, int distance) {
        hero().posX = enemy.posX - distance;
        hero().posY = enemy.posY;
        hero().facingLeft = false;
    }

    /** The enemy strikes the hero, then the hero's swings take its health and it dies. */
    private static void engageStrikeAndFall(final Enemy enemy) throws Exception {
        // Energy is reset to 220 so that any drop proves a strike landed, with the hero first
        // placed 40 px away.
        hero().energy = 220;
        standBeside(enemy, 40);
        waitUntil("a strike on the hero", () -> hero().energy < 220);
        int health = enemy.health;
        int hits = 0;
        // Every swing refills the hero's energy and re-places it 15 px away, turning it if the
        // enemy has moved past; the 400-swing cap makes a lost fight fail at the assertion instead
        // of hanging.
        while (enemy.active && hits < 400) {
            hero().energy = 220;
            standBeside(enemy, 15);
            hero().facingLeft = enemy.posX < hero().posX;
            press(FIRE);
            ++hits;
        }
        assertFalse("the enemy died", enemy.active);
        assertTrue(enemy.health < health);
        assertTrue(enemy.health <= 0);
        assertTrue("damage number", sawNumber);
        assertTrue("gauge", sawGauge);
    }

    @Test
    public void soldierOfKind5() throws Exception {
        startLevel(2);
        engageStrikeAndFall(advanceTo(5));
    }

    @Test
    public void sentryOfKind9() throws Exception {
        startLevel(3);
        engageStrikeAndFall(advanceTo(9));
    }

    @Test
    public void bossesOfKinds3And4() throws Exception {
        startLevel(5);
        Enemy boss = advanceTo(3);
        Enemy other = find(4);
        // Kind 4 is moved 3000 px right so that kind 3 fights alone, then brought back for its own
        // fight.
        other.posX += 3000;
        engageStrikeAndFall(boss);
        other.posX -= 3000;
        engageStrikeAndFall(other);
    }

    @Test
    public void gruntOfKind2FallsToACompletedCombo() throws Exception {
        startLevel(4);
        final Enemy grunt = advanceTo(2);
        // Health 1000 lets the combo complete without a kill; the loop stops after 12 presses or
        // once the watcher has seen the finisher.
        grunt.health = 1000;
        standBeside(grunt, 90);
        waitUntil("the grunt to see the hero", () -> grunt.engaged);
        for (int presses = 0; presses < 12 && !sawFinisher; ++presses) {
            hero().energy = 220;
            standBeside(grunt, 15);
            press(FIRE);
            frames(8);
        }
        assertTrue("the third landed hit knocks it down", sawFinisher);
        assertTrue(grunt.movingRight);
        // Health is then set to healthValues[1], the entry damageOf returns for kind 2, before the
        // ordinary fight.
        grunt.health = damageOf(2);
        engageStrikeAndFall(grunt);
    }

    @Test
    public void gruntHitDuringItsBackOffFightsOn() throws Exception {
        startLevel(4);
        final Enemy grunt = advanceTo(2);
        // Inside one held block, the grunt is brought back from the far right, marked engaged, and
        // set through reflection into its back-off sub-state.
        sendEnemiesAway();
        held(() -> {
            grunt.posX -= 3000;
            hero().energy = 220;
            standBeside(grunt, 70);
            grunt.engaged = true;
            // backing off after a strike, when a hit from 70 px sends it into its hit-react
            for (String[] value : new String[][] {{"subState", "2"}, {"stepCount", "5"}, {"stepLimit", "50"}}) {
                // getDeclaredField finds only fields declared on Enemy itself; renaming any of the
                // three makes it throw NoSuchFieldException.
                java.lang.reflect.Field field = Enemy.class.getDeclaredField(value[0]);
                field.setAccessible(true);
                field.setInt(grunt, Integer.parseInt(value[1]));
            }
            grunt.frame = 0;
            grunt.animState = 7;
        });
        waitUntil("the grunt to strike again", () -> grunt.animState == 2 || hero().energy < 220);
    }

    private static int damageOf(int kind) {
        // The index is kind minus one, so kind 1 reads index 0 and kind 0 would throw
        // ArrayIndexOutOfBoundsException.
        return GameScreen.healthValues[kind - 1];
    }

    @Test
    public void artilleryFiresShellsThatHitTheHero() throws Exception {
        startLevel(2);
        Enemy gunner = advanceTo(6);
        hero().energy = 220;
        standBeside(gunner, 70);
        waitUntil("a shell in flight", () -> {
            for (int i = 0; i < GameScreen.bullets.length; ++i) {
                if (GameScreen.bullets[i].active) {
                    return true;
                }
            }
            return false;
        });
        waitUntil("a shell to hit", () -> hero().energy < 220);
        engageStrikeAndFall(gunner);
    }

    @Test
    public void turretFiresAndFallsOnlyToGrenades() throws Exception {
        startLevel(3);
        final Enemy turret = advanceTo(12);
        hero().energy = 220;
        standBeside(turret, 70);
        waitUntil("the turret to fire", () -> hero().energy < 220 && GameScreen.hitFlashType == 5);
        // Five swings at 30 px must all leave the turret active.
        for (int i = 0; i < 5; ++i) {
            hero().energy = 220;
            standBeside(turret, 30);
            press(FIRE);
        }
        assertTrue(turret.active);
        // Each poll re-arms the hero with full energy and four grenades at 70 px, and presses key
        // 55 only while it is ready, so throws repeat until the turret falls; animation state 6 is
        // then expected.
        waitUntil("a grenade to bring the turret down", () -> {
            hero().energy = 220;
            hero().grenadeCount = 4;
            standBeside(turret, 70);
            if (hero().ready) {
                press(55);
            }
            return !turret.active;
        });
        assertEquals(6, turret.animState);
    }

    @Test
    public void propsBlockTheWay() throws Exception {
        startLevel(4);
        Enemy pillar = advanceTo(11);
        sendEnemiesAway();
        // sendEnemiesAway also moved the pillar, so it alone is pulled back; after holding right
        // for 40 frames, the hero must stop short of the pillar's left edge, posX minus width / 2.
        pillar.posX -= 3000;
        hero().posX = pillar.posX - 60;
        hero().posY = pillar.posY;
        hold(RIGHT, 40);
        assertTrue(hero().posX < pillar.posX - pillar.width / 2);
        assertEquals(pillar.posY, hero().posY);
    }

    @Test
    public void itemBoxesOpenWhenStruckAndGiveTheirPickUps() throws Exception {
        startLevel(2);
        sendEnemiesAway();
        final Enemy box = find(13);
        box.posX -= 3000;
        standBeside(box, 10);
        press(FIRE);
        assertTrue(box.animState > 0);
        waitUntil("the box to open", () -> box.animState >= 2);
        Enemy hero = hero();
        // each pick-up in turn, as the box's random choice would give it, with its hint
        int[] states = {2, 3, 4, 5, 6};
        // Each pass resets the stocks to 100, 100 and 2, and forces one opened state from 2 to 6;
        // one swing must consume the box and set hitFlashType to state minus 2. So state 2 raises
        // energy to 110, state 3 to 220, state 4 adds a grenade, state 5 raises skillCharge to
        // 220, and state 6 changes none of the three.
        for (int i = 0; i < states.length; ++i) {
            hero.energy = 100;
            hero.skillCharge = 100;
            hero.grenadeCount = 2;
            box.active = true;
            box.animState = states[i];
            GameScreen.hitFlashType = -1;
            standBeside(box, 10);
            waitUntil("the hero to be ready", () -> hero().ready);
            press(FIRE);
            assertFalse(box.active);
            assertEquals(states[i] - 2, GameScreen.hitFlashType);
            int[] gained = {hero.energy, hero.skillCharge, hero.grenadeCount};
            int[][] expected = {{110, 100, 2}, {220, 100, 2}, {100, 100, 3}, {100, 220, 2}, {100, 100, 2}};
            assertArrayEquals(expected[i], gained);
        }
        assertTrue(hero.shielded);
        assertEquals(50, hero.ammo);
        assertTrue(GameScreen.hasShield);
    }

    @Test
    public void aShieldedSwingThatSpendsTheLastAmmoEndsTheShield() throws Exception {
        startLevel(4);
        sendEnemiesAway();
        final Enemy grunt = find(2);
        final Enemy box = find(13);
        // The box sits 20 px left of the hero, the side it faces, and the forged state puts the
        // hero's last swing frame and the grunt's strike frame into the same update.
        held(() -> {
            grunt.posX -= 3000;
            box.posX = grunt.posX - 40;
            box.posY = grunt.posY;
            standBeside(grunt, 20);
            // the last frame of a shielded swing that opens the box with the last 2 ammo, while
            // the grunt strikes in the same frame
            Enemy hero = hero();
            hero.facingLeft = true;
            hero.shielded = true;
            GameScreen.hasShield = true;
            hero.ammo = 2;
            hero.ready = false;
            hero.animState = 13;
            hero.frame = hero.animations[13].length - 1;
            grunt.frame = 1;
            grunt.animState = 2;
        });
        // Either hit-react animation ends the wait, but only 9 passes, with the ammo spent and the
        // shield flag cleared.
        waitUntil("the grunt's strike", () -> hero().animState == 9 || hero().animState == 16);
        assertEquals(0, hero().ammo);
        assertEquals("the hit-react of the normal mode", 9, hero().animState);
        assertFalse(GameScreen.hasShield);
    }
}
