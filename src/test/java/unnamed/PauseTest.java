/*
 * Pauses level 3 with LEFT_SOFT and walks the pause menu. The cursor stops at both ends, entry 0
 * resumes, and entries 1 and 2 lead to states 51 and 13 and back. A save step rewrites record 1,
 * leaving to the menu keeps the title music over a hide and show, and entry 6 exits the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menu's seven entries, from continue to exit. */
public class PauseTest {

    /**
     * pauseMenuIndex is read by name through GameHost.field, boxed as an Integer.
     */
    private static int pauseIndex() throws Exception {
        return ((Integer) field(screen, "pauseMenuIndex")).intValue();
    }

    @Test
    public void pauseMenuEntriesLeadWhereTheySay() throws Exception {
        clearRecordStore();
        startToMenu();
        startLevel(3);
        sendEnemiesAway();

        press(LEFT_SOFT);
        assertTrue(GameScreen.paused);
        // Eight steps from 0 end at 6 and eight steps back end at 0; a cursor that wrapped over
        // seven entries would end at 1, since 8 mod 7 is 1.
        for (int i = 0; i < 8; ++i) {
            press(RIGHT);
        }
        assertEquals(6, pauseIndex());
        for (int i = 0; i < 8; ++i) {
            press(LEFT);
        }
        assertEquals(0, pauseIndex());
        press(FIRE);
        assertFalse("continue", GameScreen.paused);

        pauseMenuEntry(1);
        waitForState(51);
        press(RIGHT_SOFT);
        waitForState(5);
        assertFalse(GameScreen.paused);

        pauseMenuEntry(2);
        waitForState(13);
        press(RIGHT_SOFT);
        waitForState(5);

        press(RIGHT);
        press(FIRE);
        waitForState(9);
        press(RIGHT_SOFT);
        waitForState(5);

        RecordStore store = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
        // Record 1 is set to level 1 first, so the 3 read afterwards shows that the save wrote the
        // current level 3 rather than finding it already there.
        store.setRecord(1, new byte[] {1, 0}, 0, 2);
        store.closeRecordStore();
        press(RIGHT);
        press(LEFT_SOFT);
        waitForState(6);
        store = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
        assertEquals(3, store.getRecord(1)[0]);
        store.closeRecordStore();
        waitForState(5);

        press(RIGHT);
        press(FIRE);
        waitForState(2);
        assertFalse(GameScreen.paused);
        // Hiding and showing the screen again must bring back track 1 and a player.
        screen.hideNotify();
        screen.showNotify();
        assertEquals("title music after leaving and coming back", 1, GameScreen.savedMusicTrack);
        assertNotNull(screen.player);

        startLevel(2);
        pauseMenuEntry(6);
        waitForExit();
    }
}
