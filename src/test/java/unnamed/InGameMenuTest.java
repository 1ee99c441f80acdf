/*
 * Opens the in-game menu from a continued stage, visits its rows and resumes, checking that the
 * field is unchanged. It then leaves by the last row, which saves, and shows that a stage left
 * during its clear is loaded again without advancing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void resumeKeepsTheFieldAndTheWayBackSavesTheStage() {
        startToMenu();
        continueFrom(4, 2);
        Crate[] crates = CrateGameCanvas.crates;
        key(LEFT_SOFT);
        waitUntil("the in-game menu", () -> state() == 11);
        // The sky image is released while the menu shows and loaded again on resume.
        assertNull(AssetStore.sky);
        int[] field = new int[]{CrateGameCanvas.player.x(), CrateGameCanvas.player.y(), crates[0].x(), crates[0].y(), crates[1].x(), crates[1].y()};

        // The second row opens settings, where RIGHT turns the music on at volume 20.
        key(DOWN);
        key(FIRE);
        key(RIGHT);
        assertTrue(SoundManager.enabled);
        assertEquals(20, SoundManager.volume);
        key(RIGHT_SOFT);
        // The third row opens the text pages, and DOWN turns to page 1.
        key(DOWN);
        key(FIRE);
        key(DOWN);
        assertEquals(1, field("textPage"));
        key(RIGHT_SOFT);
        // Two UPs return to the first row, which resumes the game.
        keys(UP, 2);
        key(FIRE);
        waitUntil("the game again", () -> state() == 8);
        assertNotNull(AssetStore.sky);
        assertTrue(crates[0].active && crates[1].active);
        assertEquals(field[0], CrateGameCanvas.player.x());
        assertEquals(field[1], CrateGameCanvas.player.y());
        assertEquals(field[2], crates[0].x());
        assertEquals(field[3], crates[0].y());
        assertEquals(field[4], crates[1].x());
        assertEquals(field[5], crates[1].y());

        backToTitle();
        // Zeroed so that the values read below can only come from the save.
        CrateGameCanvas.stageNumber = 0;
        CrateGameCanvas.selectedIndex = 0;
        assertTrue(AssetStore.loadSave("shenchui"));
        assertEquals(4, CrateGameCanvas.stageNumber);
        assertEquals(2, CrateGameCanvas.selectedIndex);

        // A stage left while it clears is played again from the save.
        continueFrom(0, 0);
        // Deactivating every crate makes the stage clear.
        for (Crate crate : CrateGameCanvas.crates) {
            crate.active = false;
        }
        waitUntil("the stage to clear", () -> CrateGameCanvas.levelClearPending);
        backToTitle();
        openMenuItem(1);
        waitUntil("the game", () -> state() == 8);
        // The wait lets the game run well past the start of stage index 0 before the stage and
        // busy flag are checked.
        sleep(1500);
        assertEquals(0, CrateGameCanvas.stageNumber);
        assertFalse(PlayerAvatar.busy);
    }

    /**
     * Opens the in-game menu and takes its last row, back to the title, which saves the stage.
     */
    private static void backToTitle() {
        key(LEFT_SOFT);
        waitUntil("the in-game menu", () -> state() == 11);
        // UP from the first row wraps to the last row.
        key(UP);
        key(FIRE);
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);
    }
}
