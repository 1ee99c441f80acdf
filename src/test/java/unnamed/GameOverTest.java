/*
 * Plays stage 1 as a new game and falls into the hole until all three lives are gone. It then
 * checks that the save is written only when the fail screen is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

public class GameOverTest {

    /**
     * On stage 1 a hole lies three cells below the penguin's start.
     */
    @Test
    public void aHoleCostsALifeAndTheLastLifeEndsTheGameWithTheStageSaved() {
        startToMenu();
        openMenuItem(0);
        readStory();
        // From index 0, LEFT wraps to character 2, which the save must record.
        key(LEFT);
        key(FIRE);
        waitUntil("the game", () -> state() == 8);
        PlayerAvatar player = CrateGameCanvas.player;

        for (int life = 3; life > 1; life--) {
            // Holding DOWN from row 5 walks the penguin into the hole on row 8.
            hold(DOWN, "a fall", () -> player.state == 4);
            assertEquals(Hazard.y(8, 0, 0), player.y());
            assertEquals(life, CrateGameCanvas.lifeCount);
            final int left = life - 1;
            waitUntil("a new start", () -> player.state == 3);
            assertEquals(left, CrateGameCanvas.lifeCount);
            assertEquals(Hazard.y(5, 0, 0), player.y());
        }

        hold(DOWN, "a fall", () -> player.state == 4);
        waitUntil("the fail screen", () -> state() == 15);
        // Nothing is saved yet while the fail screen shows; FIRE leaving it writes the save.
        assertFalse(AssetStore.loadSave("shenchui"));
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);
        CrateGameCanvas.selectedIndex = 0;
        assertTrue(AssetStore.loadSave("shenchui"));
        assertEquals(0, CrateGameCanvas.stageNumber);
        assertEquals(2, CrateGameCanvas.selectedIndex);
    }
}
