/*
 * Holds the stage table and the hole grid, and turns cells into pixels for every moving piece.
 * spawnHazards parses one stage line into the player's spawn point, Crate.crateData and this
 * class's hole and enemy lists. initHazards then builds the hole grid and spawns enemies from
 * those lists, so it must run after spawnHazards. Crates, enemies and the player share DX/DY, x,
 * y, turn and touches. turn goes through Crate.isFree, so the field edge, crates and holes block
 * every mover the same way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stages and their holes, on a field of 24-px cells, 10 columns by 11 rows below the HUD.
 */
final class Hazard {

    static final int CELL = 24;
    /**
     * Pixel y of row 0; the 240-px-wide field's rows 0-10 end at 36 + 11 * 24 = 300.
     */
    static final int TOP = 36;
    static final int COLUMNS = 10;
    static final int ROWS = 11;
    /**
     * Column and row steps of the four directions: up, right, down, left.
     */
    static final int[] DX = new int[]{0, 1, 0, -1};
    /**
     * Direction d's neighbour of (c, r) is (c + DX[d], r + DY[d]); rows grow downward, so up is
     * -1.
     */
    static final int[] DY = new int[]{-1, 0, 1, 0};
    /**
     * Turns tried by turn, in quarter turns right: none, right, left, back.
     */
    private static final int[] TURNS = new int[]{0, 1, 3, 2};
    /**
     * One stage a line: the player's start (column, row); kind, column and row per crate; column
     * and row per hole; column and row per enemy start.
     */
    private static final String[] STAGES = new String[]{
        "4,5;0,4,4,1,9,5;4,8,7,8;0,10",
        "5,8;1,8,1,2,0,8,3,1,6;6,1;3,1",
        "6,3;2,0,3,3,2,4,4,8,1;2,1;9,9",
        "2,7;3,1,9,4,0,9;8,6,5,7;5,4",
        "7,4;4,1,9,0,4,8;1,8;0,10",
        "4,8;0,5,9,1,7,9;7,1,1,4;7,10",
        "7,8;1,7,4,2,6,10;7,5;2,9",
        "2,4;2,4,2,3,3,6;6,7,1,2;8,4",
        "6,5;3,6,3,4,2,1;2,2,7,9;2,4",
        "3,6;4,8,5,0,9,9,1,2,8;8,6;6,1",
        "2,4;0,1,3,1,7,2,2,1,5;8,1,5,9,3,9;6,2",
        "6,5;1,7,1,2,1,7,3,7,7;7,4,1,2,1,5;2,8",
        "6,5;2,2,8,3,0,8,4,1,4;8,5,2,5;3,8",
        "6,4;3,3,6,4,3,3,0,8,7,1,4,7;4,3,7,5;3,1",
        "3,5;4,3,7,0,7,10,1,1,10;6,3,5,1,6,7;2,0",
        "7,4;0,5,2,1,8,8,2,2,0;1,8,2,6,3,3;0,4,4,8",
        "2,8;1,5,7,2,9,8,3,8,2,4,8,8;2,2,7,9;0,5,8,7",
        "3,4;2,8,7,3,1,7,4,5,9;8,9,8,3;4,8,7,5",
        "5,3;3,3,10,4,1,2,0,4,2;7,3,1,6;6,8,8,7",
        "5,5;4,8,9,0,4,8,1,1,1,2,3,1;1,4,2,6;2,8,0,2",
        "4,3;0,1,4,1,1,9,2,3,1,3,4,1;5,8,6,4,2,4;0,2,7,8",
        "4,3;1,4,0,2,8,8,3,3,8;7,3,7,1,7,8,3,5;3,10,2,0",
        "5,4;2,6,8,3,4,9,4,3,4;2,2,4,7,8,5,4,3;0,5,8,10",
        "6,3;3,1,4,4,1,2,0,6,9;3,1,5,7,2,4;9,10,8,10",
        "6,7;4,3,1,0,2,10,1,1,6,2,7,8,3,0,10;3,7,7,1,8,8;1,10,1,4",
        "3,8;0,7,7,1,6,1,2,7,10,3,3,1;5,4,4,9,1,3;7,4,8,4",
        "5,3;1,8,3,2,4,1,3,7,0,4,1,8,0,7,4;3,1,2,8,4,5,8,4;1,5,7,6",
        "2,6;2,7,6,3,4,2,4,6,5,0,1,5;5,6,1,3,6,9;6,4,4,10",
        "4,6;3,8,5,4,3,5,0,6,8,1,8,3;6,7,2,2,5,4;6,1,2,10",
        "3,7;4,7,8,0,5,7,1,6,2,2,8,3;3,1,2,5,8,1;5,3,5,4",
        "7,6;0,8,3,1,6,4,2,5,0,3,9,5;8,8,3,1,4,3,6,7;2,8,1,10,7,1",
        "3,4;1,4,2,2,4,8,3,6,1,4,1,1;6,4,3,9,8,4,3,7;0,6,4,0,7,10",
        "4,4;2,6,5,3,3,7,4,5,10,0,8,1,1,3,3;7,3,1,9,7,9,2,3;7,6,0,3,1,1",
        "3,4;3,8,7,4,6,5,0,5,7,1,2,1;4,1,5,6,1,8,3,6,5,4;6,1,0,10,6,0",
        "5,3;4,0,4,0,1,9,1,5,5,2,4,5,3,9,0;3,1,7,7,6,4,2,7;9,1,1,10,0,7",
        "5,3;0,1,4,1,9,1,2,6,7,3,7,2,4,3,2;3,8,4,4,7,3,2,3;1,6,8,8,3,10",
        "2,3;1,3,7,2,3,1,3,5,8,4,2,7,0,9,9;5,2,5,6,8,7,1,6,8,2;4,10,9,5,6,9",
        "3,4;2,8,2,3,6,1,4,2,5,0,4,2,1,1,1;6,7,7,5,3,9,6,9,3,7;5,1,8,10,0,10",
        "5,7;3,7,8,4,4,10,0,9,3,1,8,7,2,2,0;7,7,3,7,6,1,1,2;8,10,1,9,4,2",
        "4,7;4,4,2,0,5,9,1,2,4,2,8,7,3,3,9;4,9,8,3,5,5,2,6;2,10,0,10,8,8",
        "6,8;0,6,5,1,4,6,2,5,9,3,2,5,4,5,1;7,3,2,9,2,4,6,6,8,5,4,1;2,0,7,1,0,10",
        "6,7;1,7,3,2,2,0,3,8,0,4,3,2,0,6,3;8,9,6,9,2,8,4,1,7,1,4,3;0,4,8,4,4,10",
        "6,3;2,2,4,3,3,3,4,2,5,0,3,6,1,5,9;8,7,1,9,2,2,5,2,3,8;1,6,0,5,0,6",
        "6,3;3,5,7,4,1,9,0,4,2,1,4,0,2,7,1;7,2,7,9,5,8,2,4,1,7,5,5;0,5,3,7,9,9",
        "6,5;4,8,2,0,5,2,1,7,7,2,4,9,3,3,2;5,7,3,8,3,4,2,2,6,2,1,4;7,0,0,6,8,10",
        "2,4;0,4,9,1,6,9,2,9,10,3,1,7,4,6,5;1,6,3,6,6,7,4,8,3,2,5,1;9,7,8,3,0,10,7,3",
        "6,3;1,4,4,2,6,6,3,1,6,4,5,9,0,4,1;3,4,6,8,3,6,2,2,8,3,4,8;0,4,1,10,9,5,2,8",
        "7,3;2,3,1,3,4,4,4,3,2,0,7,5,1,2,3;6,8,2,9,4,3,8,1,1,4;2,7,0,7,8,9,0,2",
        "7,7;3,7,10,4,7,5,0,6,6,1,1,2,2,0,9;5,1,7,2,2,5,5,5,4,8,5,3;2,9,9,0,0,3,0,8",
        "7,8;4,9,10,0,2,1,1,2,0,2,1,10,3,2,4;8,4,4,2,6,9,1,6,7,1;0,10,1,1,2,10,0,4",
        "7,8;0,2,0,1,2,1,2,9,1,3,4,9,4,2,7;5,5,2,2,1,5,6,7,2,9,6,3;3,7,4,0,8,1,0,10",
        "7,4;1,4,9,2,0,6,3,1,8,4,5,1,0,3,6;4,8,8,9,3,3,1,2,4,5,8,2;3,0,1,5,2,5,9,0",
        "6,7;2,3,4,3,4,6,4,1,7,0,4,0,1,2,6;8,5,1,9,6,1,1,4,5,9,2,7;3,3,2,0,1,2,3,10",
        "7,3;3,7,5,4,5,4,0,6,1,1,5,7,2,6,2;2,3,1,9,5,2,7,1,1,7,5,5;3,7,0,2,7,8,0,4",
        "3,5;4,7,1,0,5,7,1,2,8,2,3,8,3,7,4;1,4,6,4,3,3,1,6,4,6,8,5;8,2,7,0,6,0,4,9",
        "3,7;0,3,2,1,3,9,2,1,1,3,2,3,4,2,9;4,3,8,6,5,5,7,1,2,5,6,9;0,4,0,3,1,3,9,2",
        "4,5;1,8,0,2,3,4,3,7,8,4,3,7,0,1,5;1,2,1,7,7,9,8,4,3,2,6,2;0,10,9,9,6,0,8,2",
        "5,8;2,0,5,3,2,1,4,5,6,0,3,8,1,0,3;6,7,4,1,6,3,1,4,8,4,1,7;4,4,3,5,3,3,6,0",
        "3,5;3,8,5,4,7,4,0,4,3,1,2,8,2,1,9;5,7,5,1,8,3,2,6,3,9,8,1;7,6,9,9,7,7,8,9",
        "2,8;4,7,6,0,7,4,1,4,2,2,6,9,3,3,1;5,5,5,3,4,9,8,4,8,9,6,8;8,6,2,3,1,2,5,1",
    };
    /**
     * Frames a cleared stage waits before updateLevelClear moves on.
     */
    static int clearDelay;
    /**
     * Flat column,row pairs left here by spawnHazards until initHazards reads them.
     */
    private static int[] holeData = new int[0];
    private static int[] enemyData = new int[0];
    /**
     * One flag per cell, at index row * COLUMNS + column.
     */
    private static boolean[] holes = new boolean[COLUMNS * ROWS];
    private static Image holeImage;

    /**
     * Reads the start, crates, holes and enemy starts of stage (0-based).
     */
    static void spawnHazards(int stage) {
        String data = STAGES[stage];
        // Each line needs at least three semicolons, or indexOf gives -1 and substring throws; the
        // last part runs to the end.
        int first = data.indexOf(';');
        int second = data.indexOf(';', first + 1);
        int third = data.indexOf(';', second + 1);
        // Stage 0 gives spawn (4,5), crates of kind 0 at (4,4) and kind 1 at (9,5), holes at (4,8)
        // and (7,8), and one enemy at (0,10).
        PlayerAvatar.spawnPoint = parse(data.substring(0, first));
        Crate.crateData = parse(data.substring(first + 1, second));
        holeData = parse(data.substring(second + 1, third));
        enemyData = parse(data.substring(third + 1));
    }

    private static int[] parse(String values) {
        // An empty part gives no values rather than one. Otherwise the count is commas plus one,
        // so "4,8,7,8" has 3 commas and 4 values.
        int count = values.length() == 0 ? 0 : 1;
        for (int i = 0; i < values.length(); i++) {
            if (values.charAt(i) == ',') {
                count++;
            }
        }

        int[] result = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = values.indexOf(',', start);
            result[i] = Integer.parseInt(end < 0 ? values.substring(start) : values.substring(start, end));
            // After the last value end is -1 and start becomes 0, but the loop has already reached
            // count.
            start = end + 1;
        }
        return result;
    }

    /**
     * Opens the stage's holes and brings its enemies onto the field.
     */
    static void initHazards() {
        // The grid is reused across stages, so the previous stage's holes are cleared first.
        for (int i = 0; i < holes.length; i++) {
            holes[i] = false;
        }

        for (int i = 0; i < holeData.length; i += 2) {
            holes[holeData[i + 1] * COLUMNS + holeData[i]] = true;
        }

        // Pair i fills enemy slot i / 2, so slots fill from 0 in order.
        for (int i = 0; i < enemyData.length; i += 2) {
            Enemy.enemies[i / 2].spawn(enemyData[i], enemyData[i + 1]);
        }
    }

    static void updateHazards() {
        // Stops at zero, so the 40 set by Crate.updateCrates counts down to 0 and rests there.
        if (clearDelay > 0) {
            clearDelay--;
        }
    }

    static boolean inside(int column, int row) {
        return column >= 0 && column < COLUMNS && row >= 0 && row < ROWS;
    }

    static boolean isHole(int column, int row) {
        // inside comes first: column -1, row 1 would otherwise read index 9, the last cell of row
        // 0, and row 11 would run past the array.
        return inside(column, row) && holes[row * COLUMNS + column];
    }

    /**
     * The way to go from a cell: ahead, else right, left or back, or -1 when all are blocked.
     */
    static int turn(int column, int row, int direction) {
        for (int i = 0; i < TURNS.length; i++) {
            // Directions run clockwise, so +1 is right, +3 left and +2 back. Heading right (1),
            // the order is 1, then 2 (down), 0 (up) and 3 (left).
            int heading = (direction + TURNS[i]) % 4;
            if (Crate.isFree(column + DX[heading], row + DY[heading])) {
                return heading;
            }
        }
        return -1;
    }

    static int x(int column, int direction, int offset) {
        // Column 3 moving right (1) at offset 8 gives 3 * 24 + 8 = 80; a move left subtracts the
        // offset.
        return column * CELL + DX[direction] * offset;
    }

    static int y(int row, int direction, int offset) {
        return TOP + row * CELL + DY[direction] * offset;
    }

    /**
     * Two cell-sized things at these top-left corners overlap by more than a third of a cell.
     */
    static boolean touches(int x1, int y1, int x2, int y2) {
        // Each axis must be under 16 = CELL - 8 apart, an overlap of more than 8 px. Corners
        // (0,36) and (10,46) touch; 16 px apart on either axis they don't.
        return Math.abs(x1 - x2) < 16 && Math.abs(y1 - y2) < 16;
    }

    static void drawHazards(Graphics g) {
        for (int i = 0; i < holes.length; i++) {
            if (holes[i]) {
                // i % COLUMNS is the column and i / COLUMNS the row, so cell 37 draws at (168,
                // 108). Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(holeImage, i % COLUMNS * CELL, TOP + i / COLUMNS * CELL, 20);
            }
        }
    }

    static void loadResources() {
        // Stays null if the image is missing, since AssetStore.loadImage only logs then.
        holeImage = AssetStore.loadImage(3, "hole");
    }

    static void releaseResources() {
        holeImage = null;
    }
}
