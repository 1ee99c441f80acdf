/*
 * One game, started once with music off, serves every case. Each case leaves from the main menu
 * and returns to it, so the next case starts in state 3. Screens are reached through openMenuItem
 * and checked through the canvas's fields and painted pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import IceEscape.MyMIDlet;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens outside the game, each left from and back to the main menu, with music off.
 */
public class MenuTest {

    @BeforeClass
    public static void openMenu() {
        startToMenu();
        assertFalse(SoundManager.enabled);
    }

    @Test
    public void menuItemsWrapRound() {
        selectMenuItem(0);
        // The item label is drawn last, after both halves of the arrows.
        assertEquals(0xFFE070, pixel(120, 290));
        // There are seven items, 0 to 6: LEFT from 0 wraps to 6, and RIGHT wraps back.
        key(LEFT);
        assertEquals(6, field("menuIndex"));
        key(RIGHT);
        assertEquals(0, field("menuIndex"));
    }

    @Test
    public void settingsStepTheVolumeAndSwitchTheMusic() {
        openMenuItem(3);
        waitUntil("settings", () -> state() == 4);
        key(LEFT);
        assertEquals(0, SoundManager.volume);

        // From 0, RIGHT turns the music on at 20 and each press adds 20, so five more presses give
        // 40, 60, 80, 100 and the fifth stays at the 100 cap.
        key(RIGHT);
        assertTrue(SoundManager.enabled);
        assertEquals(20, SoundManager.volume);
        assertEquals(Player.STARTED, SoundManager.player.getState());
        keys(RIGHT, 5);
        assertEquals(100, SoundManager.volume);

        // Five steps down reach 0, which also switches the music off and stops the player.
        keys(LEFT, 5);
        assertEquals(0, SoundManager.volume);
        // After both halves of the arrows, the bar, then five icons for volume 0 over it.
        assertEquals(0x808080, pixel(100, 165));
        assertFalse(SoundManager.enabled);
        assertNotEquals(Player.STARTED, SoundManager.player.getState());
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);
    }

    @Test
    public void helpAndAboutWrapIntoPagesOfSixLines() {
        openMenuItem(4);
        waitUntil("help", () -> state() == 5);
        String[] lines = (String[]) field("textLines");
        Font font = Font.getFont(0, 0, 8);
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line fits within 140 pixels in the size-8 font, and no '@' is left in
            // the text.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 140);
            assertEquals(-1, lines[i].indexOf('@'));
        }
        assertEquals("操作说明：", lines[0]);
        // Pages hold six lines, rounded up: 13 lines give (13 + 5) / 6 - 1 = 2.
        int lastPage = (lines.length + 5) / 6 - 1;
        assertTrue(lastPage > 0);

        // Pressing one more time than there are page turns shows that DOWN stops at the last page
        // and UP stops at the first.
        keys(DOWN, lastPage + 1);
        assertEquals(lastPage, field("textPage"));
        keys(UP, lastPage + 1);
        assertEquals(0, field("textPage"));
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);

        openMenuItem(5);
        waitUntil("about", () -> state() == 6);
        String[] info = (String[]) field("infoLines");
        assertEquals("客服EMAIL:", info[1]);
        // The about text fits on one page.
        assertEquals(0, field("lastInfoPage"));
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);
    }

    @Test
    public void newGameAndContinueFollowTheSave() {
        openMenuItem(1);
        waitUntil("no game record", () -> state() == 13);
        // With no record, this screen ignores FIRE, and only the right soft key leaves it.
        key(FIRE);
        assertEquals(13, state());
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);

        openMenuItem(0);
        readStory();
        // There are three characters: RIGHT from 0 gives 1, then LEFT twice goes to 0 and wraps to
        // 2.
        key(RIGHT);
        assertEquals(1, CrateGameCanvas.selectedIndex);
        key(LEFT);
        key(LEFT);
        assertEquals(2, CrateGameCanvas.selectedIndex);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);

        CrateGameCanvas.stageNumber = 7;
        AssetStore.saveGame("shenchui");
        CrateGameCanvas.stageNumber = 0;
        CrateGameCanvas.selectedIndex = 0;
        // With a save present, New Game loads it and asks before overwriting it.
        openMenuItem(0);
        waitUntil("the overwrite prompt", () -> state() == 12);
        assertEquals(7, CrateGameCanvas.stageNumber);
        assertEquals(2, CrateGameCanvas.selectedIndex);
        // No puts the loaded stage back to 0.
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);
        assertEquals(0, CrateGameCanvas.stageNumber);

        openMenuItem(0);
        waitUntil("the overwrite prompt", () -> state() == 12);
        // Yes goes to character select with stage 0.
        key(LEFT_SOFT);
        waitUntil("character select", () -> state() == 14);
        assertEquals(0, CrateGameCanvas.stageNumber);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> state() == 3);
    }

    @Test
    public void minimisingPausesAndAnyKeyResumesTheScreenItLeftAndItsMusic() throws Exception {
        openMenuItem(3);
        waitUntil("settings", () -> state() == 4);
        key(RIGHT);
        assertEquals(Player.STARTED, SoundManager.player.getState());

        // The window calls these when it is minimised and restored; the restore shows the canvas
        // again, which hides it first.
        MIDletAccess host = MIDletBridge.getMIDletAccess(MyMIDlet.midlet);
        host.pauseApp();
        host.startApp();
        waitUntil("the pause screen", () -> state() == 9);
        assertNotEquals(Player.STARTED, SoundManager.player.getState());
        host.startApp();
        sleep(200);
        // Any key, here DOWN, leaves the pause screen for the screen it covered, with that
        // screen's music playing again.
        key(DOWN);
        waitUntil("settings again", () -> state() == 4);
        assertEquals(Player.STARTED, SoundManager.player.getState());

        key(LEFT);
        assertFalse(SoundManager.enabled);
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);
    }

    @Test
    public void bottomCornersActAsTheSoftKeys() {
        selectMenuItem(3);
        // A tap in the bottom-left corner acts as the left soft key and opens the selected item; a
        // tap in the bottom-right corner acts as the right soft key and goes back.
        MyMIDlet.canvas.pointerPressed(10, 310);
        MyMIDlet.canvas.pointerReleased(10, 310);
        waitUntil("settings", () -> state() == 4);
        MyMIDlet.canvas.pointerPressed(230, 310);
        MyMIDlet.canvas.pointerReleased(230, 310);
        waitUntil("the main menu", () -> state() == 3);
    }
}
