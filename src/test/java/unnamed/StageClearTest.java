/*
 * Continues stage 1 with character 1 and plays it to its end with real key presses: a push, two
 * crate breaks and the stage clear. It ends on stage index 1 with a fresh field and timer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import IceEscape.MyMIDlet;
import org.junit.Test;

public class StageClearTest {

    /**
     * Stage 1: the penguin starts at (4, 5) below a crate at (4, 4); a second crate stands at the
     * right edge, (9, 5).
     */
    @Test
    public void continuePlaysTheSavedStageAndFreeingEveryCowMovesOn() {
        startToMenu();
        continueFrom(0, 1);
        assertEquals(1, CrateGameCanvas.selectedIndex);
        assertNotNull(PlayerAvatar.avatarFrames[1]);
        assertTrue((Boolean) field("levelStartShown"));
        PlayerAvatar player = CrateGameCanvas.player;
        Crate[] crates = CrateGameCanvas.crates;
        assertEquals(3, player.state);
        assertEquals(Hazard.x(4, 0, 0), player.x());
        assertEquals(Hazard.y(5, 0, 0), player.y());
        assertTrue(Hazard.isHole(4, 8));
        assertTrue(Enemy.enemies[0].alive);

        // (4, 3) is free, so the crate slides up to row 0 while the penguin stays on row 5.
        key(UP);
        assertTrue(crates[0].moving);
        waitUntil("the pushed crate to stop", () -> !crates[0].moving);
        assertEquals(Hazard.y(0, 0, 0), crates[0].y());
        assertEquals(Hazard.y(5, 0, 0), player.y());

        int score = score();
        // Walking right to (8, 5) and pushing the crate against the edge breaks it for 100 points
        // and starts a particle.
        hold(RIGHT, "the crate at the edge to break", () -> !crates[1].visible);
        assertEquals(Hazard.x(8, 0, 0), player.x());
        assertEquals(score + 100, score());
        assertTrue(Particle.particles[0].alive);
        waitUntil("the broken crate to go", () -> !crates[1].active);

        MyMIDlet.canvas.keyPressed(UP);
        waitUntil("the top row", () -> player.y() == Hazard.y(0, 0, 0));
        // Holding the key past the top row shows that the penguin cannot leave the field.
        sleep(400);
        MyMIDlet.canvas.keyReleased(UP);
        assertEquals(Hazard.y(0, 0, 0), player.y());

        int before = score();
        // Walking left along row 0 pushes the crate at (4, 0) to the edge at (0, 0); pushing it
        // again from (1, 0) breaks it.
        hold(LEFT, "the last crate to break", () -> !crates[0].visible);
        assertEquals(Hazard.x(1, 0, 0), player.x());
        waitUntil("the stage to clear", () -> CrateGameCanvas.levelClearPending);
        assertTrue(PlayerAvatar.busy);
        assertTrue(CrateGameCanvas.bonusShown);
        assertTrue(CrateGameCanvas.bonusAmount > 0);
        // The bonus is added on top of the 100 for the last break.
        assertEquals(before + 100 + CrateGameCanvas.bonusAmount, score());

        waitUntil("stage 2", () -> CrateGameCanvas.stageNumber == 1);
        assertEquals(8, state());
        assertFalse(PlayerAvatar.busy);
        assertTrue(crates[0].active);
        // Stage 2 starts with 63 on its timer.
        assertEquals(63, CrateGameCanvas.timeLeft);
    }
}
