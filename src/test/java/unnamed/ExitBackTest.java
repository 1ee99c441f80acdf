/*
 * Answers yes at the exit prompt, then presses the right soft key at the confirm step: the MIDlet
 * still quits, but the host receives no URL request.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.List;

import org.junit.Test;

public class ExitBackTest {

    @Test
    public void backAfterYesQuitsWithoutTheLink() {
        startToMenu();
        List<String> requests = urlRequests();
        openMenuItem(6);
        waitUntil("the exit prompt", () -> state() == 7);
        key(LEFT_SOFT);
        key(RIGHT_SOFT);
        waitUntil("the MIDlet to quit", GameHost::quit);
        sleep(300);
        assertTrue(requests.isEmpty());
    }
}
