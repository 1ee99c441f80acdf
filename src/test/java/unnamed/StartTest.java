/*
 * The title gives way to the music prompt without a key press. At the prompt FIRE does nothing,
 * the left soft key turns the music on at volume 60, and any key then opens the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleGoesOnByItselfAndOnlyTheLeftSoftKeyTurnsTheMusicOn() {
        start();
        waitUntil("the title to go on by itself", () -> state() == 1);

        key(FIRE);
        assertEquals(1, state());
        assertFalse(SoundManager.enabled);

        key(LEFT_SOFT);
        waitUntil("press any key", () -> state() == 2);
        assertTrue(SoundManager.enabled);
        assertEquals(60, SoundManager.volume);
        assertEquals(Player.STARTED, SoundManager.player.getState());

        key(UP);
        waitUntil("the main menu", () -> state() == 3);
    }
}
