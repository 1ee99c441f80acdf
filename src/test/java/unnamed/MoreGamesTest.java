/*
 * Choosing menu item 2 quits the MIDlet and asks the host to open a non-empty URL.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.GameHost.*;

import java.util.List;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheGameChannelAndQuits() {
        startToMenu();
        // Listening starts before the item is opened, so the request cannot be missed.
        List<String> requests = urlRequests();
        openMenuItem(2);
        waitUntil("the MIDlet to quit", GameHost::quit);
        waitUntil("the link", () -> !requests.isEmpty());
        assertFalse(requests.get(0).isEmpty());
    }
}
