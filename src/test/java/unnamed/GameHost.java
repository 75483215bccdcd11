package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way a player's phone does: MicroEmulator's host runs GameMIDlet, and the
 * tests press the phone's keys on the GameScreen it shows. Each test class runs in its own JVM.
 */
final class GameHost {

    /**
     * Negative codes are the host's arrow, fire and soft keys; the positive codes the tests pass
     * are the digit keys, KEY_NUM0 being 48.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Set as the game's frame delay in startToMenu; frames() waits three times this per frame, so
     * 3 frames are 90 ms.
     */
    static final long FRAME_MS = 10;

    static GameScreen screen;

    private GameHost() {
    }

    /** Removes the record store that an earlier run left behind. */
    static void clearRecordStore() {
        // The file record store chosen with --rms file lives under this folder, so removing it
        // starts each run with no saved progress.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // delete on a missing path only returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet in the host and waits for its main menu. */
    static GameScreen startToMenu() throws Exception {
        // A 240 by 320 device; MenuTest checks the width.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        screen = null;
        // Polls up to ten seconds for GameScreen to become current; if it never does, screen stays
        // null and the next line throws.
        while (screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet instanceof GameMIDlet ? Display.getDisplay(midlet).getCurrent() : null;
            if (current instanceof GameScreen) {
                screen = (GameScreen) current;
            }
        }
        screen.frameDelayMs = FRAME_MS;
        waitForState(2);
        return screen;
    }

    static void frames(int count) throws InterruptedException {
        // Three delays per frame leave room for frames that run longer than the delay; 4 frames
        // sleep 120 ms.
        Thread.sleep(count * FRAME_MS * 3);
    }

    /** A short press: the key is down for a few frames, then up. */
    static void press(int code) throws InterruptedException {
        // Down for three frames so the loop sees it at least once, then up for two so the release
        // is seen before any next press.
        screen.keyPressed(code);
        frames(3);
        screen.keyReleased(code);
        frames(2);
    }

    /** The key goes down while the loop is held, or a frame with no key held could clear it at once. */
    static void hold(int code, int frameCount) throws Exception {
        held(() -> screen.keyPressed(code));
        frames(frameCount);
        screen.keyReleased(code);
    }

    static void waitForState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // Fails with the state seen at the 20-second deadline.
        assertEquals("screen state", state, GameScreen.screenState);
    }

    /** From the main menu, moves to the entry and picks it with fire. */
    static void pickMenuEntry(int entry) throws InterruptedException {
        // The menu wraps over seven entries, so this ends for any entry from 0 to 6.
        while (screen.menuIndex != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition every millisecond and fails when it does not hold within ten seconds. */
    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(1);
        }
    }

    /** Lets the record store hold every level, then picks the level in the level select. */
    static void startLevel(int level) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameScreen.recordStoreName, true);
        // Byte 0 of record 1 is the highest saved level, here 5 so every level can be picked; byte
        // 1 keeps the music setting as it is.
        store.setRecord(1, new byte[] {5, GameScreen.musicSetting}, 0, 2);
        store.closeRecordStore();
        pickMenuEntry(1);
        waitForState(7);
        // Four UP presses put the cursor on level 1 from any level, then DOWN counts up to the one
        // wanted.
        for (int i = 1; i < 5; ++i) {
            press(UP);
        }
        for (int i = 1; i < level; ++i) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(4);
        // a level picked here opens without the conversation
        waitUntil("play", () -> {
            // Fails at once if the conversation, state 50, opens.
            assertEquals(false, GameScreen.screenState == 50);
            return GameScreen.screenState == 5;
        });
        assertEquals(level, screen.currentLevel);
    }

    /** In play, opens the pause menu and picks the entry with fire. */
    static void pauseMenuEntry(int entry) throws InterruptedException {
        press(LEFT_SOFT);
        for (int i = 0; i < 6; ++i) {
            press(LEFT);
        }
        for (int i = 0; i < entry; ++i) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static Enemy hero() {
        return find(1);
    }

    /**
     * The first actor of the kind. The game thread sorts the actors by swapping them in place,
     * which can hide one for a moment, so a miss is looked at again before it counts.
     */
    static Enemy find(int kind) {
        // Bounded retries with a yield each; a kind never present fails after 100000 attempts.
        for (int attempt = 0; attempt < 100000; ++attempt) {
            Enemy[] actors = GameScreen.enemySprites;
            for (int i = 0; actors != null && i < actors.length; ++i) {
                if (actors[i] != null && actors[i].kind == kind) {
                    return actors[i];
                }
            }
            Thread.yield();
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action with the game loop held, so that its sort of the actors cannot interleave. */
    static void held(Action action) throws Exception {
        // Clearing showing holds the loop; two frames let the frame in progress finish before the
        // action runs.
        GameScreen.showing = false;
        frames(2);
        try {
            action.run();
        } finally {
            GameScreen.showing = true;
        }
    }

    /** Leaves the hero one point of life in the enemy's line of fire, until the game-over offer. */
    static void fallTo(Enemy enemy) throws Exception {
        hero().energy = 1;
        hero().posX = enemy.posX - 70;
        hero().posY = enemy.posY;
        waitForState(107);
    }

    /** Takes the segment's enemies out, as if beaten; the game then moves on by itself. */
    static void beatSegment() throws Exception {
        held(() -> {
            for (int i = 0; i < GameScreen.enemySprites.length; ++i) {
                int kind = GameScreen.enemySprites[i].kind;
                // Kinds 2 to 10 and 12 count as enemies; the hero, kind 1, and kinds such as 11,
                // 13 and 15 stay.
                if (kind >= 2 && kind <= 10 || kind == 12) {
                    GameScreen.enemySprites[i].active = false;
                }
            }
        });
    }

    /** Moves every actor but the hero far to the right, out of the hero's way. */
    static void sendEnemiesAway() throws Exception {
        held(() -> {
            for (int i = 0; i < GameScreen.enemySprites.length; ++i) {
                if (GameScreen.enemySprites[i].kind != 1) {
                    GameScreen.enemySprites[i].posX += 3000;
                }
            }
        });
    }

    /** Waits for the MIDlet to end, after which the host shows its own launcher. */
    static void waitForExit() throws Exception {
        waitUntil("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }

    static Object field(Object owner, String name) throws Exception {
        // Looked up on GameScreen whatever the owner; a null owner reads a static field.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
        // Looked up on GameScreen whatever the owner; a null owner calls a static method.
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }
}
