/*
 * Shows that no at the exit prompt goes back to the main menu, while yes only arms a confirm step
 * that a second left soft key completes by quitting and asking the host to open a URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.List;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noReturnsThenYesAndConfirmOpenTheGameChannelAndQuit() {
        startToMenu();
        List<String> requests = urlRequests();
        openMenuItem(6);
        waitUntil("the exit prompt", () -> state() == 7);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);

        openMenuItem(6);
        waitUntil("the exit prompt", () -> state() == 7);
        key(LEFT_SOFT);
        // After the first yes the game has only set confirmExit and is still running.
        assertTrue((Boolean) field("confirmExit"));
        assertFalse(quit());
        key(LEFT_SOFT);
        waitUntil("the MIDlet to quit", GameHost::quit);
        waitUntil("the link", () -> !requests.isEmpty());
        assertEquals(-1, state());
    }
}
