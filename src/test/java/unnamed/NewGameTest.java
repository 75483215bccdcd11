/*
 * Starts a new game from menu entry 0 and follows it through state 4, where the hero's intro walk
 * scrolls the view, and then state 50, with level 1 and the first enemy sprite loaded. It ends at
 * state 5 once FIRE cuts the conversation short, and the hero's starting values are checked there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

/** Menu entry 0: the loading steps with the hero's intro walk, the conversation, then play. */
public class NewGameTest {

    @Test
    public void newGameLoadsWithTheIntroWalkThenTheConversationSkippedByFire() throws Exception {
        clearRecordStore();
        startToMenu();
        pickMenuEntry(0);
        waitForState(4);
        waitUntil("the intro walk", () -> screen.heroSprite != null && screen.scrollX > 0);
        int walked = screen.scrollX;
        // The wait ends on further scrolling or once stepCounter passes 25, so a walk that has
        // stopped does not hang it.
        waitUntil("the walk to go on", () -> screen.scrollX > walked || GameScreen.stepCounter > 25);
        waitForState(50);
        assertEquals(1, screen.currentLevel);
        assertNotNull(GameScreen.enemySprites[0]);
        // FIRE is pressed only once the conversation has reached its third line, so it skips a
        // conversation already under way.
        waitUntil("the lines to step on", () -> screen.conversationIndex >= 2);
        press(FIRE);
        waitForState(5);
        assertEquals(1, hero().kind);
        assertEquals(220, hero().energy);
        assertEquals(4, hero().grenadeCount);
        assertNotNull(screen.player);
        assertTrue(GameData.imageData.length > 0);
    }
}
