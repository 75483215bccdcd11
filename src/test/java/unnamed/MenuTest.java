/*
 * Checks the start sequence and the main menu's screens on a fresh record store, with every test
 * starting and ending on the main menu, state 2. A watcher thread, started before the host,
 * records each distinct screen state in the order first seen until it reaches 2, so one test can
 * compare the whole start sequence afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the main menu's screens, each left with the right soft key. */
public class MenuTest {

    /**
     * Written only by the watcher; the test thread reads it after joining the watcher.
     */
    private static List<Integer> startStates = new ArrayList<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        clearRecordStore();
        Thread watcher = new Thread() {
            public void run() {
                Integer state;
                // The loop tests the state it has just recorded, so 2 itself is in the list before
                // the loop stops; a state seen twice is kept once.
                do {
                    state = new Integer(GameScreen.screenState);
                    if (!startStates.contains(state)) {
                        startStates.add(state);
                    }
                    Thread.yield();
                } while (state.intValue() != 2);
            }
        };
        // The watcher starts before the host so the earliest state is not missed, and join waits
        // up to five seconds for it.
        watcher.start();
        startToMenu();
        watcher.join(5000);
    }

    @Before
    public void backOnMenu() throws Exception {
        waitForState(2);
    }

    @Test
    public void startRunsLogoCheckerboardLoadingThenMenuWithTitleMusic() {
        assertEquals(Arrays.asList(new Integer[] {0, 1, 3, 2}), startStates);
        assertEquals(240, screen.getWidth());
        assertTrue(GameScreen.musicEnabled);
        assertNotNull(screen.player);
    }

    @Test
    public void menuMovesOverSevenEntriesAndWraps() throws Exception {
        // Left from 0 must wrap to 6 and right from 6 back to 0, so there are seven entries; the
        // index is reset for later tests.
        screen.menuIndex = 0;
        press(LEFT);
        assertEquals(6, screen.menuIndex);
        press(RIGHT);
        assertEquals(0, screen.menuIndex);
        press(RIGHT);
        assertEquals(1, screen.menuIndex);
        screen.menuIndex = 0;
    }

    @Test
    public void helpShowsItsLinesAndGoesBack() throws Exception {
        pickMenuEntry(3);
        waitForState(8);
        assertEquals("Help line 1", GameScreen.words[5]);
        assertEquals("Help line 8", GameScreen.words[12]);
        press(RIGHT_SOFT);
        waitForState(2);
    }

    @Test
    public void stageTextScrollsWithinItsLimits() throws Exception {
        pickMenuEntry(4);
        waitForState(13);
        press(UP);
        assertEquals(0, GameScreen.cursorLine);
        // The lowest offset is 5 minus the wrapped line count: with 9 lines it is -4, and two
        // extra down presses must leave it there.
        int lowest = 5 - GameScreen.wrappedLineCount;
        assertTrue("the text needs scrolling", lowest < 0);
        for (int i = 0; i < -lowest + 2; ++i) {
            press(DOWN);
        }
        assertEquals(lowest, GameScreen.cursorLine);
        press(UP);
        assertEquals(lowest + 1, GameScreen.cursorLine);
        press(RIGHT_SOFT);
        waitForState(2);
        assertEquals(0, GameScreen.cursorLine);
    }

    @Test
    public void levelSelectMovesWithinTheSavedLevels() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameScreen.recordStoreName, true);
        // The record marks level 3 as saved, with music setting 0; four presses each way must stop
        // the cursor at 3 and at 1.
        store.setRecord(1, new byte[] {3, 0}, 0, 2);
        store.closeRecordStore();
        pickMenuEntry(1);
        waitForState(7);
        frames(40);
        // cardY and levelCursor are private, so they are read through GameHost.field; after 40
        // frames the card must have settled at half the screen height.
        assertEquals(screen.getHeight() / 2, ((Integer) field(screen, "cardY")).intValue());
        for (int i = 0; i < 4; ++i) {
            press(DOWN);
        }
        assertEquals(3, ((Integer) field(screen, "levelCursor")).intValue());
        for (int i = 0; i < 4; ++i) {
            press(UP);
        }
        assertEquals(1, ((Integer) field(screen, "levelCursor")).intValue());
        press(RIGHT_SOFT);
        waitForState(2);
    }

    @Test
    public void hidingStopsTheMusicAndShowingRestartsIt() throws Exception {
        // Hiding must drop the Player and clear showing, the same flag GameHost.held uses to hold
        // the loop, and showing must restore both.
        screen.hideNotify();
        assertNull(screen.player);
        assertFalse(GameScreen.showing);
        screen.showNotify();
        assertNotNull(screen.player);
        assertTrue(GameScreen.showing);
    }
}
