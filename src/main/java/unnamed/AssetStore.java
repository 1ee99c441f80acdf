package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Images and text helpers, the save record, and background level loading. Images are read from
 * /folder/name.png: folder 0 single screens, 1 level backdrop and HUD, 2 menu images by index, 3
 * game sprites, 9 the in-game menu, 11 character select.
 */
public final class AssetStore implements Runnable {

    static Image[] images = new Image[20];
    static Image[] selectImages = new Image[7];
    static Image[] gameMenuImages = new Image[4];
    static Image[] loadingImages = new Image[2];
    static Image[] hud = new Image[8];
    static Image[] bonusImages = new Image[5];
    static Image splash;
    static Image background;
    static Image sky;
    static Image ground;
    static Image arrowImage;
    /**
     * True while startLoading's thread runs resetLevel and startLevel.
     */
    static boolean loading;
    /**
     * The images[] slots that the menu screens (states 2-6 and 14) draw.
     */
    private static final int[] menuSlots = new int[]{1, 2, 3, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    /**
     * A missing image is only logged and gives null.
     */
    static Image loadImage(int folder, String name) {
        try {
            return Image.createImage((new StringBuffer()).append("/").append(folder).append("/").append(name).append(".png").toString());
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("loadImage ex = ").append(ex).append(" ").append(folder).append("/").append(name).toString());
            return null;
        }
    }

    static void loadTitleImages() {
        images[0] = loadImage(2, "0");
    }

    /**
     * The prompt draws only text, so the logo is dropped.
     */
    static void loadSoundPromptImages() {
        images[0] = null;
    }

    static void loadMenuImages() {
        for (int i = 0; i < menuSlots.length; i++) {
            if (images[menuSlots[i]] == null) {
                images[menuSlots[i]] = loadImage(2, (new StringBuffer()).append("").append(menuSlots[i]).toString());
            }
        }
    }

    static void releaseMenuImages() {
        for (int i = 0; i < menuSlots.length; i++) {
            images[menuSlots[i]] = null;
        }
    }

    static void loadLevelImages() {
        sky = loadImage(1, "sky");
        ground = loadImage(1, "ground");
        for (int i = 0; i < hud.length; i++) {
            hud[i] = loadImage(1, (new StringBuffer()).append("hud").append(i).toString());
        }

        for (int i = 0; i < bonusImages.length; i++) {
            bonusImages[i] = loadImage(1, (new StringBuffer()).append("bonus").append(i).toString());
        }
    }

    static void releaseLevelImages() {
        sky = null;
        ground = null;
        for (int i = 0; i < hud.length; i++) {
            hud[i] = null;
        }

        for (int i = 0; i < bonusImages.length; i++) {
            bonusImages[i] = null;
        }
    }

    static void loadStoryImages() {
        arrowImage = loadImage(0, "arrow");
    }

    /**
     * Draws the w x h region at (sx, sy) of img with its top-left at (x, y).
     */
    static void drawSprite(Graphics g, int sx, int sy, int w, int h, int x, int y, Image img) {
        g.drawRegion(img, sx, sy, w, h, 0, x, y, 20);
    }

    /**
     * Breaks text into lines no wider than width, at any character and always at breakChar, which
     * is not drawn.
     */
    static String[] wrapText(String text, Font font, int width, char breakChar) {
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == breakChar) {
                lines[count++] = text.substring(start, i);
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines[count++] = text.substring(start, i);
                start = i;
            }
        }

        if (start < text.length()) {
            lines[count++] = text.substring(start);
        }

        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    static int prevIndex(int min, int max, int index) {
        return index <= min ? max : index - 1;
    }

    static int nextIndex(int min, int max, int index) {
        return index >= max ? min : index + 1;
    }

    /**
     * True when record store name holds a save, which is then loaded into stageNumber and
     * selectedIndex.
     */
    static boolean loadSave(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }

                byte[] data = store.getRecord(1);
                CrateGameCanvas.stageNumber = data[0];
                CrateGameCanvas.selectedIndex = data[1];
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes the save (stage and character) to record store name.
     */
    static void saveGame(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = new byte[]{(byte) CrateGameCanvas.stageNumber, (byte) CrateGameCanvas.selectedIndex};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("save ex = ").append(ex).toString());
        }
    }

    static void startLoading() {
        loading = true;
        new Thread(new AssetStore()).start();
    }

    public void run() {
        try {
            CrateGameCanvas.resetLevel();
            CrateGameCanvas.startLevel();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("loading ex = ").append(ex).toString());
        }

        loading = false;
    }
}
