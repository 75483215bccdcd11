/*
 * Listens to the emulator's messages, picks menu entry 5 and waits for the game to exit. It then
 * waits for exactly one message, which asks the device to handle a URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHost.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Menu entry 5 hands the portal's address to the phone, then the game exits. */
public class WebsiteTest {

    @Test
    public void websiteEntryRequestsThePortalAndExits() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener is added before the game starts, so a request made at any point is caught.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        clearRecordStore();
        startToMenu();
        pickMenuEntry(5);
        waitForExit();
        // The message is waited for on its own rather than assumed to have arrived before the
        // exit.
        waitUntil("the request", () -> !messages.isEmpty());
        assertEquals(1, messages.size());
        assertEquals("MIDlet requests that the device handle the following URL: http://wap.game-portal.example", messages.get(0));
    }
}
