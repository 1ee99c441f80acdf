/*
 * Continues at stage index 59, the sixtieth and last stage, and forces the timer down to its
 * warning and then to zero, when crate slot 5 drops in sliding. It then smashes crates 0 to 4 to
 * win, after which the save points at stage index 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

public class LastStageTest {

    @Test
    public void timeRunsOutIntoASlidingCrateAndStage60EndsInTheWin() {
        startToMenu();
        continueFrom(59, 2);
        Crate dropped = CrateGameCanvas.crates[5];
        CrateGameCanvas.timeLeft = 17;
        // From 17, the warning starts on the tick that brings the time to 16.
        waitUntil("the time warning", () -> (Boolean) field("slideActive"));
        assertEquals(16, CrateGameCanvas.timeLeft);

        CrateGameCanvas.timeLeft = 1;
        waitUntil("the dropped crate", () -> dropped.active);
        assertEquals(0, CrateGameCanvas.timeLeft);
        assertTrue(dropped.moving);
        waitUntil("the dropped crate to slide", () -> dropped.x() > Hazard.x(1, 0, 0) || dropped.y() > Hazard.y(1, 0, 0));

        for (int i = 0; i < 5; i++) {
            if (CrateGameCanvas.crates[i].active && CrateGameCanvas.crates[i].visible) {
                CrateGameCanvas.crates[i].smash();
            }
        }
        waitUntil("the win screen", () -> state() == 16);
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);
        // Set to 9 first so that the 0 read back must come from the save.
        CrateGameCanvas.stageNumber = 9;
        assertTrue(AssetStore.loadSave("shenchui"));
        assertEquals(0, CrateGameCanvas.stageNumber);
    }
}
