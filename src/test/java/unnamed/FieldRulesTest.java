/*
 * Steps CrateGameCanvas's shared field objects by hand while the game is paused once for the whole
 * class. Before each case the entities, hazards, enemy 0, lives and clear flags go back to a fixed
 * start. A case then places sprites on chosen cells, sends direction codes straight to the player
 * and steps frames() a counted number of times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import IceEscape.MyMIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field's rules, stepped frame by frame on stage 1's holes, (4, 8) and (7, 8), while the game
 * itself stands paused.
 */
public class FieldRulesTest {

    /**
     * Direction codes as player.handleKey takes them, not the negative device codes that GameHost
     * sends through the canvas.
     */
    private static final int UP_KEY = 1;
    private static final int DOWN_KEY = 2;
    private static final int LEFT_KEY = 3;
    private static final int RIGHT_KEY = 4;
    private final PlayerAvatar player = CrateGameCanvas.player;
    private final Crate[] crates = CrateGameCanvas.crates;

    @BeforeClass
    public static void pause() {
        startToMenu();
        MyMIDlet.canvas.hideNotify();
        assertEquals(9, state());
    }

    @Before
    public void emptyField() {
        CrateGameCanvas.resetEntities();
        Hazard.spawnHazards(0);
        Hazard.initHazards();
        Enemy.enemies[0].alive = false;
        // The clear case leaves both of these set, and a busy player would ignore keys.
        CrateGameCanvas.levelClearPending = false;
        PlayerAvatar.busy = false;
        CrateGameCanvas.lifeCount = 3;
        player.spawn(0, 4, 5);
    }

    /**
     * The update order of a game frame.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            Particle.updateParticles();
            player.tick();
            Crate.updateCrates();
            Enemy.updateAll();
            Effect.updateEffects();
            Effect.clearEffects();
        }
    }

    private static boolean at(int x, int y, int column, int row) {
        // Turns cells into the coordinates that x() and y() report, so a sprite matches only when
        // it rests on that cell.
        return x == Hazard.x(column, 0, 0) && y == Hazard.y(row, 0, 0);
    }

    @Test
    public void aCrateIsPushedWhenTheCellBeyondIsFreeAndSmashedWhenNot() {
        crates[0].spawn(0, 4, 4);
        crates[1].spawn(1, 5, 5);
        crates[2].spawn(2, 6, 5);
        player.handleKey(UP_KEY);
        assertTrue(crates[0].moving);

        int score = score();
        // The crate at (5, 5) has another crate beyond it, so it breaks for 100 points and the far
        // crate stays where it is.
        player.handleKey(RIGHT_KEY);
        assertFalse(crates[1].visible);
        assertTrue(crates[2].visible && !crates[2].moving);
        assertEquals(score + 100, score());

        player.spawn(0, 1, 5);
        crates[3].spawn(3, 0, 5);
        player.handleKey(LEFT_KEY);
        assertFalse(crates[3].visible);

        player.spawn(0, 4, 6);
        crates[4].spawn(4, 4, 7);
        // The hole at (4, 8) lies beyond the crate, so the crate breaks and the penguin does not
        // step forward.
        player.handleKey(DOWN_KEY);
        assertFalse(crates[4].visible);
        assertTrue(at(player.x(), player.y(), 4, 6));
    }

    @Test
    public void aSlideStopsBeforeTheEdgeACrateOrAHoleAndCrushesEnemies() {
        player.spawn(0, 0, 2);
        crates[0].spawn(0, 1, 2);
        crates[1].spawn(1, 6, 2);
        // The slide stops at (5, 2), next to the crate at (6, 2).
        player.handleKey(RIGHT_KEY);
        frames(20);
        assertTrue(at(crates[0].x(), crates[0].y(), 5, 2));
        assertFalse(crates[0].moving);

        player.spawn(0, 4, 2);
        crates[2].spawn(2, 4, 3);
        // Pushed down from (4, 3), the crate stops at (4, 7), one cell short of the hole.
        player.handleKey(DOWN_KEY);
        frames(20);
        assertTrue(at(crates[2].x(), crates[2].y(), 4, 7));

        player.spawn(0, 0, 0);
        crates[3].spawn(3, 1, 0);
        Enemy.enemies[1].spawn(5, 0);
        int score = score();
        // On row 0 the crate runs through the enemy at (5, 0), scoring 200, and goes on to the
        // right edge.
        player.handleKey(RIGHT_KEY);
        frames(40);
        assertFalse(Enemy.enemies[1].alive);
        assertEquals(score + 200, score());
        assertTrue(at(crates[3].x(), crates[3].y(), 9, 0));
    }

    @Test
    public void aHoleAnEnemyOrAMovingCrateKillsAndTheLifeGoesOnceTheEffectHasPlayed() {
        crates[0].spawn(0, 5, 5);
        player.spawn(0, 4, 7);
        player.handleKey(DOWN_KEY);
        // After six frames the penguin is falling (state 4) and the life is still counted;
        // fourteen frames later it is back on (4, 5) with one life fewer.
        frames(6);
        assertEquals(4, player.state);
        assertEquals(3, CrateGameCanvas.lifeCount);
        frames(14);
        assertEquals(2, CrateGameCanvas.lifeCount);
        assertEquals(3, player.state);
        assertTrue(at(player.x(), player.y(), 4, 5));

        frames(30);
        assertEquals(3, player.state);
        Enemy.enemies[0].spawn(2, 5);
        frames(20);
        assertEquals(4, player.state);
        Enemy.enemies[0].alive = false;

        frames(20);
        assertEquals(3, player.state);
        // Slot 5 moves on its own and runs into the penguin within nine frames.
        crates[5].spawn(5, 1, 5);
        frames(9);
        assertEquals(4, player.state);
    }

    @Test
    public void theDroppedCrateAndEnemiesTurnWhereBlocked() {
        crates[0].spawn(0, 3, 3);
        crates[5].spawn(5, 9, 1);
        frames(3);
        assertTrue(at(crates[5].x(), crates[5].y(), 9, 2));

        Enemy enemy = Enemy.enemies[0];
        // With the crate at (3, 3) beside it, the enemy ends one row lower.
        enemy.spawn(2, 3);
        frames(12);
        assertTrue(at(enemy.x(), enemy.y(), 2, 4));

        enemy.spawn(3, 8);
        frames(12);
        assertTrue(at(enemy.x(), enemy.y(), 3, 9));
    }

    @Test
    public void theStageClearsWhenTheLastCowCrateIsGoneAndKeysWaitForTheNext() {
        player.spawn(0, 4, 1);
        crates[0].spawn(0, 4, 0);
        crates[5].spawn(5, 0, 10);
        // The crate breaks against the top edge but stays active for some frames, and only then
        // does the clear start.
        player.handleKey(UP_KEY);
        assertFalse(crates[0].visible);
        frames(1);
        assertTrue(crates[0].active);
        assertFalse(CrateGameCanvas.levelClearPending);
        frames(12);
        assertFalse(crates[0].active);
        assertTrue(CrateGameCanvas.levelClearPending);
        assertTrue(PlayerAvatar.busy);
        assertEquals(40, Hazard.clearDelay);
        assertEquals(CrateGameCanvas.timeLeft * 10, CrateGameCanvas.bonusAmount);

        // While busy, the player ignores keys.
        player.handleKey(DOWN_KEY);
        frames(6);
        assertTrue(at(player.x(), player.y(), 4, 1));
    }
}
