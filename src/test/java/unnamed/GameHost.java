package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import IceEscape.MyMIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/**
 * Starts the game in MicroEmulator's headless host, as the README's test command runs it, and
 * drives it with the key codes the host sends.
 */
final class GameHost {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "IceEscape.MyMIDlet"});
        waitUntil("the title", () -> MyMIDlet.canvas != null && state() == 0);
    }

    /**
     * Starts the game, skips the title, answers the music prompt with no, and opens the menu.
     */
    static void startToMenu() {
        start();
        key(FIRE);
        waitUntil("the music prompt", () -> state() == 1);
        key(RIGHT_SOFT);
        key(FIRE);
        waitUntil("the main menu", () -> state() == 3);
    }

    /**
     * The URLs the game asks the host to open, as the headless host reports them.
     */
    static List<String> urlRequests() {
        List<String> texts = new Vector<String>();
        Message.addListener((level, title, text, throwable) -> texts.add(text));
        return texts;
    }

    /**
     * The host starts its launcher once the MIDlet has quit.
     */
    static boolean quit() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    static Object field(String name) {
        try {
            java.lang.reflect.Field field = CrateGameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Paints the current screen into an image and reads one pixel of it.
     */
    static int pixel(int x, int y) {
        Image screen = Image.createImage(240, 320);
        MyMIDlet.canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int state() {
        return ((Byte) field("mainState")).intValue();
    }

    static int score() {
        return ((Integer) field("score")).intValue();
    }

    /**
     * A short press, released once a whole frame has handled it.
     */
    static void key(int code) {
        int frame = ((Integer) field("frameCount")).intValue();
        MyMIDlet.canvas.keyPressed(code);
        waitUntil("a frame", () -> ((Integer) field("frameCount")).intValue() >= frame + 2 || state() == -1);
        MyMIDlet.canvas.keyReleased(code);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /**
     * Holds a key until the condition holds.
     */
    static void hold(int code, String what, BooleanSupplier condition) {
        MyMIDlet.canvas.keyPressed(code);
        try {
            waitUntil(what, condition);
        } finally {
            MyMIDlet.canvas.keyReleased(code);
        }
    }

    /**
     * Moves through the main menu to an item.
     */
    static void selectMenuItem(int index) {
        waitUntil("the main menu", () -> state() == 3);
        for (int i = 0; i < 7 && ((Integer) field("menuIndex")).intValue() != index; i++) {
            key(RIGHT);
        }
        assertEquals(index, field("menuIndex"));
    }

    static void openMenuItem(int index) {
        selectMenuItem(index);
        key(FIRE);
    }

    /**
     * Saves a stage and a character as the game does, then continues from the main menu.
     */
    static void continueFrom(int stage, int character) {
        CrateGameCanvas.stageNumber = stage;
        CrateGameCanvas.selectedIndex = character;
        AssetStore.saveGame("shenchui");
        CrateGameCanvas.stageNumber = 0;
        CrateGameCanvas.selectedIndex = 0;
        openMenuItem(1);
        waitUntil("loading", () -> state() == 10);
        waitUntil("the game", () -> state() == 8);
    }

    /**
     * Confirms each story page once it is in place, up to character select.
     */
    static void readStory() {
        waitUntil("the story", () -> state() == 17);
        for (int page = 1; page <= 5; page++) {
            final int next = page;
            waitUntil("a story page in place", () -> ((Integer) field("storyScroll")).intValue() == 0);
            key(FIRE);
            waitUntil("story page " + next, () -> ((Integer) field("storyPage")).intValue() == next);
        }
        key(FIRE);
        waitUntil("character select", () -> state() == 14);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            sleep(2);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
