/*
 * Runs a full-screen game on one worker thread. Each pass of run reads the keys latched by
 * keyPressed or pointerPressed, acts on them for the current mainState, advances the game logic
 * when mainState is 8, and then calls repaint and serviceRepaints so that paint draws the same
 * state before a wait that makes each frame last at least 50 ms. changeState is the usual way into
 * a state, because it loads or frees the images that state needs through the AssetStore, while
 * paint and the input switch branch on the same numeric codes. Nearly all data lives in static
 * fields shared by run, paint and the input callbacks, and the loop ends when mainState becomes
 * -1.
 */
package unnamed;

import IceEscape.MyMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every position and clip in this class assumes a 240×320 screen. Anchors use the MIDP Graphics
 * values: 20 is TOP|LEFT, 17 is TOP|HCENTER, 3 is VCENTER|HCENTER, 36 is BOTTOM|LEFT and 40 is
 * BOTTOM|RIGHT.
 */
public final class CrateGameCanvas extends Canvas implements Runnable {

    /**
     * Passed to wrapText with '@' as its separator character by loadHelpText, then shown a page at
     * a time in state 5 and in the in-game help.
     */
    private static String helpText = "操作说明：@游戏进行中要控制主角把所有奶牛从木箱中解救出来便可过关，注意不要掉到洞里或碰到敌人。左软键：确定/弹出菜单；右软键：返回/关闭菜单；方向键和数字2468键：控制主角方向移动；数字5键/中心键：确定。主角行走的时候遇到可推动的木箱则推木箱，移动的木箱可以消灭敌人，遇到不可推动的木箱则砸木箱。";
    /**
     * Help page size in lines. With 13 wrapped lines, 13 % 6 is 1, so lastTextPage is 13 / 6 = 2
     * (pages 0..2). With 12 lines, it is 12 / 6 - 1 = 1.
     */
    private static byte linesPerPage = 6;
    private static int lastTextPage;
    private static int textPage;
    /**
     * Used as the wrap width and to indent the help text: (240 - 140) / 2 + 3 puts each line at x
     * 53.
     */
    private static short textWidth = 140;
    private static String[] textLines;
    private static byte infoLinesPerPage = 6;
    private static int lastInfoPage;
    private static int infoPage;
    private static short infoWidth = 140;
    private static String[] infoLines;
    /**
     * Wrapped with '&' as the separator character in changeState(6) and paged with
     * infoLinesPerPage, as the help text is.
     */
    private static String infoText = "示例无线代理发行&客服EMAIL:& support@publisher.example&客服电话：&4000000000";
    private static AssetStore imageBank = new AssetStore();
    private static TitleScene scene = new TitleScene();
    static PlayerAvatar player = new PlayerAvatar();
    static int selectedIndex;
    static Crate[] crates = new Crate[6];
    /**
     * MIDP face 0 (system), style 0 (plain), size 8 (small), used by paint and for every wrapText
     * call.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Raw platform code of the key that is down, zeroed on release. States 1 and 8 test it for -6
     * so that only the left soft key, and not the other keys mapped to logical 5, opens their
     * action.
     */
    private static int keyCode;
    // [0] held key for this frame, [1] key pressed this frame, [2] pending press, [3] currently held key
    private static int[] keyStates = new int[4];
    /**
     * Codes 0..17 and 20 select the screen; -1 ends the run loop and makes hideNotify quit.
     */
    private static byte mainState;
    /**
     * Page of the in-game menu (state 11), changed only through setSubState.
     */
    private static byte subState;
    /**
     * The HUD draws lifeCount - 1 icons, so 3 lives show two.
     */
    static int lifeCount;
    private static int score;
    /**
     * Starts at 63 and drops by 1 every 16 frames in state 8. It is also the clip width in pixels
     * of the HUD time bar, so a full bar lasts 1008 frames.
     */
    static int timeLeft;
    /**
     * Set when time runs out, so the end-of-time crate is spawned only once per level.
     */
    static boolean endSpawned;
    /**
     * Zero-based, and shown as stageNumber + 1. Clearing stage 59 leads to the win state.
     */
    static int stageNumber;
    static int bonusAmount;
    static boolean levelClearPending;
    /**
     * State that was showing when hideNotify paused the game, restored directly by the pause
     * handler in run.
     */
    private static byte previousState;
    /**
     * Horizontal shift of the scrolling menu image, from 0 to 479.
     */
    private static int scrollOffset;
    /**
     * Main menu entry 0..6, and also the row of the seven-row strip images[13] that paint shows.
     */
    private static int menuIndex;
    /**
     * False shows the first exit question in state 7; true shows the second screen.
     */
    private static boolean confirmExit;
    private static int storyPage;
    private static int storyScroll;
    private static boolean storyAdvancing;
    /**
     * Six story pages shown in order by drawStory. Indices 0..4 are revealed line by line, and
     * index 5 is shown as one static page.
     */
    private static String[] storyTexts = new String[]{
        "企鹅村的村民们在欧洲进口了一批优良的奶牛进行饲养",
        "夜幕降临，远处的森林中突然窜出了几道黑影",
        "他们就是邪恶乌鸦集团的盗贼，企鹅村的优质奶牛让他们个个蠢蠢欲动",
        "这群家伙明目张胆的行动了起来......",
        "可怜的奶牛被藏在冰中，用车全部偷走了",
        "第二天，当企鹅村的村民们正为丢失奶牛的事情发愁时，三位年轻勇敢的企鹅站了出来。他们就是南极大陆上最有名的企鹅勇士，为了企鹅村宝宝们的牛奶，为了解救奶牛，他们将与邪恶的乌鸦集团进行无畏的战斗！"
    };
    private static String[] storyLines;
    private static int storyVisibleCount;
    /**
     * Row 0..3 of the in-game menu list.
     */
    private static int menuRow;
    /**
     * Loading bar progress from 0 to 240, advanced only inside paint while in state 10.
     */
    private static int loadProgress;
    private static boolean levelStartShown;
    /**
     * Counted down by drawGameScene once per paint. From 20, the stage banner stays up for 21
     * frames.
     */
    private static int levelStartTimer;
    private static boolean slideActive;
    /**
     * Horizontal offset of the low-time banner, stepped down 4 px per paint.
     */
    private static int slideOffset;
    static boolean bonusShown;
    /**
     * Counted down once per paint while bonusShown is set. The code that shows the bonus sets it.
     */
    static int bonusTimer;
    /**
     * Incremented once per run pass. The modulo tests in paint use it to blink and animate
     * sprites.
     */
    private static int frameCount;


    /**
     * The pools and title images are made before the thread starts, so the first pass of run finds
     * them in place.
     */
    public CrateGameCanvas() {
        setFullScreenMode(true);
        initGame();
        changeState((byte) 0);
        new Thread(this).start();
    }

    /**
     * Fills the fixed pools once. Later levels reuse these objects by flagging them active or
     * inactive, not by allocating new ones.
     */
    private static void initGame() {
        lifeCount = 3;
        score = 0;
        stageNumber = 0;
        timeLeft = 63;
        for (int index = 0; index < crates.length; index++) {
            crates[index] = new Crate();
        }

        for (int index = 0; index < Enemy.enemies.length; index++) {
            Enemy.enemies[index] = new Enemy();
        }

        for (int index = 0; index < Effect.effects.length; index++) {
            Effect.effects[index] = new Effect();
        }

        for (int index = 0; index < Particle.particles.length; index++) {
            Particle.particles[index] = new Particle();
        }

    }

    /**
     * Loads only the images for the current level and the chosen avatar. It leaves entity
     * positions alone, so the game menu can reload what unloadLevel freed and resume mid-level.
     */
    static void resetLevel() {
        for (int index = 0; index < 6; index++) {
            Crate.loadImage(index);
        }

        imageBank.loadLevelImages();
        PlayerAvatar.loadFrames(selectedIndex);
        Enemy.loadFrames();
        Effect.loadResources();
        Hazard.loadResources();
    }

    /**
     * Frees only the chosen avatar's frames, leaving the other avatarFrames slots as they are.
     */
    private static void unloadLevel() {
        Crate.releaseImages();
        imageBank.releaseLevelImages();
        PlayerAvatar.avatarFrames[selectedIndex] = null;
        Enemy.releaseFrames();
        Effect.releaseResources();
        Hazard.releaseResources();
    }

    /**
     * Calling keyReleased(0) clears the held key and raw code, so a key still down from the
     * previous stage does not keep moving the player into the new one.
     */
    static void startLevel() {
        MyMIDlet.canvas.keyReleased(0);
        Hazard.clearDelay = 0;
        levelClearPending = false;
        PlayerAvatar.busy = false;
        timeLeft = 63;
        Hazard.spawnHazards(stageNumber);
        Hazard.initHazards();
        player.spawn(selectedIndex, PlayerAvatar.spawnPoint[0], PlayerAvatar.spawnPoint[1]);

        // crateData is read as consecutive triples passed to spawn in order. Any leftover values
        // past the last full triple are ignored, and crateData may hold at most six triples
        // because crates has six slots.
        for (int i = 0; i < Crate.crateData.length / 3; i++) {
            crates[i].spawn(Crate.crateData[0 + i * 3], Crate.crateData[1 + i * 3], Crate.crateData[2 + i * 3]);
        }

        levelStartShown = true;
        // With the check in drawGameScene, 20 keeps the stage banner up for 21 frames.
        levelStartTimer = 20;
        endSpawned = false;
    }

    /**
     * mainState is set before loading. If a load throws, the exception is printed and the new
     * state stays in effect without its images.
     */
    static void changeState(byte state) {
        mainState = state;

        try {
            switch (mainState) {
            case 0:
                imageBank.loadTitleImages();
                break;
            case 1:
                imageBank.loadSoundPromptImages();
                break;
            case 2:
                imageBank.splash = imageBank.loadImage(0, "anykey");
                imageBank.loadMenuImages();
                break;
            case 3:
                imageBank.splash = null;
                // Coming back to the menu from anywhere, including a level, frees the level images
                // before the menu images are loaded.
                unloadLevel();
                imageBank.loadMenuImages();
                break;
            case 4:
            default:
                break;
            case 5:
                loadHelpText();
                break;
            case 6:
                infoLines = imageBank.wrapText(infoText, font, infoWidth, '&');
                infoPage = 0;
                // Rounds the page count up. For example, 7 lines give 7 % 6 = 1, so lastInfoPage
                // is 7 / 6 = 1 (pages 0 and 1).
                if (infoLines.length % infoLinesPerPage == 0) {
                    lastInfoPage = infoLines.length / infoLinesPerPage - 1;
                } else {
                    lastInfoPage = infoLines.length / infoLinesPerPage;
                }
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                loadProgress = 0;
                // Slot 0 of loadingImages is never filled here. The loop starts at 1, and paint
                // draws only loadingImages[1].
                imageBank.releaseMenuImages();

                for (int i = 1; i < imageBank.loadingImages.length; i++) {
                    imageBank.loadingImages[i] = imageBank.loadImage(0, (new StringBuffer()).append("loading").append(i).toString());
                }

                // Background loading starts only if imageBank.loading is false at this point.
                if (imageBank.loading) {
                    break;
                }

                imageBank.startLoading();
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                // Only empty slots are loaded. handleSelectKey nulls every slot on leaving, so
                // each visit to the select screen loads them again.
                for (int i = 0; i < imageBank.selectImages.length; i++) {
                    if (imageBank.selectImages[i] == null) {
                        imageBank.selectImages[i] = imageBank.loadImage(11, (new StringBuffer()).append("").append(i).toString());
                    }
                }

                // Each visit to character select starts at the first character.
                selectedIndex = 0;
                break;
            case 15:
                break;
            case 16:
                break;
            case 17:
                storyPage = 0;
                // 240 works as a delay here: drawStory subtracts 30 per frame, so text appears
                // after 8 frames.
                storyScroll = 240;
                storyAdvancing = false;
                // Story text wraps at 200 px with '@' as the separator character, and the first
                // page starts with no lines revealed.
                storyLines = imageBank.wrapText(storyTexts[storyPage], font, 200, '@');
                storyVisibleCount = 0;
                imageBank.loadStoryImages();
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("changeMainState ex = ").append(ex).append("  mainState = ").append(mainState).toString());
        }
    }

    /**
     * Touch support: the bottom-left corner (x ≤ 40, y ≥ 280) acts as the left soft key and the
     * bottom-right corner (x ≥ 200, y ≥ 280) as the right soft key. Elsewhere a touch does
     * nothing.
     */
    protected final void pointerPressed(int x, int y) {
        if (x <= 40 && y >= 280) {
            // After these two lines keyCode is -6 and all four key slots hold logical 5, the same
            // result keyPressed(-6) gives. This satisfies the soft-key check in states 1 and 8.
            keyCode = keyStates[3] = keyStates[2] = keyStates[1] = keyStates[0] = -6;
            keyStates[3] = keyStates[2] = keyStates[1] = keyStates[0] = 5;
        }

        if (x >= 200 && y >= 280) {
            // keyCode becomes -7 and the pending and held slots become logical 6, the right soft
            // key code.
            keyCode = keyStates[3] = keyStates[2] = -7;
            keyStates[3] = keyStates[2] = 6;
        }

    }

    /**
     * Only the held slot and the raw code are cleared. A press pending in keyStates[2] survives,
     * so a tap shorter than a frame still counts once.
     */
    protected final void pointerReleased(int x, int y) {
        keyStates[3] = 0;
        keyCode = 0;
    }

    /**
     * Runs once a clear is flagged and clearDelay has run down. It sleeps 1 s on the game thread,
     * so input and painting stop for that second. It then clears the field and moves on to the
     * next stage.
     */
    private static void updateLevelClear() {
        if (levelClearPending && Hazard.clearDelay <= 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            // resetEntities runs before the stage number rises, so nothing from the cleared stage
            // is left active when startLevel spawns the next one.
            PlayerAvatar.busy = false;
            levelClearPending = false;
            resetEntities();
            ++stageNumber;
            // There are 60 stages (0..59). Clearing the last one goes to state 16 instead of
            // starting another level.
            if (stageNumber >= 60) {
                changeState((byte) 16);
            } else {
                startLevel();
            }
        }

    }

    /**
     * Maps raw codes to logical codes: 1..4 for the -1..-4 codes and the digit keys 2, 8, 4, 6; 5
     * for -5, -6 and digit 5; 6 for -7; 7, 8 and 9 for digits 0, 1 and 3; 11 for '#' (35); 12 for
     * '*' (42). Any other key becomes 13, which still counts for the "any key" checks in run.
     */
    public final void keyPressed(int keyCode) {
        CrateGameCanvas.keyCode = keyCode;
        int key;
        switch (keyCode) {
        case -7:
            key = 6;
            break;
        case -6:
        case -5:
        case 53:
            key = 5;
            break;
        case -4:
        case 54:
            key = 4;
            break;
        case -3:
        case 52:
            key = 3;
            break;
        case -2:
        case 56:
            key = 2;
            break;
        case -1:
        case 50:
            key = 1;
            break;
        case 35:
            key = 11;
            break;
        case 42:
            key = 12;
            break;
        case 48:
            key = 7;
            break;
        case 49:
            key = 8;
            break;
        case 51:
            key = 9;
            break;
        default:
            key = 13;
        }

        // Both the held slot and the pending slot are set. run copies the pending one into
        // keyStates[1] for a single frame and then clears it, so a menu press acts once while the
        // held key keeps driving the player.
        keyStates[3] = key;
        keyStates[2] = key;
    }

    public final void keyReleased(int keyCode) {
        keyStates[3] = 0;
        CrateGameCanvas.keyCode = 0;
    }

    /**
     * A pause is recorded only when the game is not already paused, so previousState is never
     * overwritten with 9 and a later resume returns to the real state.
     */
    public final void hideNotify() {
        if (mainState == -1) {
            MyMIDlet.quit();
        } else if (mainState != 9 && mainState != -1) {
            previousState = mainState;
            changeState((byte) 9);
            if (SoundManager.player != null) {
                SoundManager.stop();
            }
        }

    }

    /**
     * Font and full-screen clip are reset on every frame because several draw routines leave a
     * narrower clip behind.
     */
    protected final void paint(Graphics g) {
        try {
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            switch (mainState) {
            case 0:
                scene.draw(g);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawString("是否开启音乐", 120, 60, 17);
                g.drawString("是", 30, 290, 17);
                g.drawString("否", 210, 290, 17);
                break;
            default:
                break;
            case 2:
                drawBackground(g);
                g.drawImage(imageBank.splash, 120, 30, 17);
                // Blinks the prompt: drawn for 5 frames out of every 10.
                if (frameCount % 10 < 5) {
                    g.drawImage(imageBank.images[2], 120, 290, 17);
                }
                break;
            case 3:
                drawBackground(g);
                g.drawImage(imageBank.images[12], 120, 275, 17);
                // images[11] holds two halves that are drawn apart and slide 2 px per frame. The
                // left half moves from x 32 to 50 and the right half from 192 to 174, then both
                // jump back.
                imageBank.drawSprite(g, 0, 0, imageBank.images[11].getWidth() / 2, imageBank.images[11].getHeight(), 32 + (frameCount % 10 << 1), 290, imageBank.images[11]);
                imageBank.drawSprite(g, imageBank.images[11].getWidth() / 2, 0, imageBank.images[11].getWidth() / 2, imageBank.images[11].getHeight(), 192 - (frameCount % 10 << 1), 290, imageBank.images[11]);
                // Picks row menuIndex of the seven-row strip. For example, with a height of 140
                // the row height is 20, and menuIndex 3 starts at y 60.
                imageBank.drawSprite(g, 0, menuIndex * imageBank.images[13].getHeight() / 7, imageBank.images[13].getWidth(), imageBank.images[13].getHeight() / 7, 72, 284, imageBank.images[13]);
                break;
            case 4:
                g.drawImage(imageBank.images[1], 0, 0, 20);
                g.drawImage(imageBank.images[14], 0, 0, 20);
                imageBank.drawSprite(g, 0, menuIndex * imageBank.images[13].getHeight() / 7, imageBank.images[13].getWidth(), imageBank.images[13].getHeight() / 7, 5, 5, imageBank.images[13]);
                g.drawImage(imageBank.images[15], 120, 160, 3);
                g.drawImage(imageBank.images[16], 120, 120, 17);
                imageBank.drawSprite(g, 0, 0, imageBank.images[17].getWidth() / 2, imageBank.images[17].getHeight(), 35 + (frameCount % 10 << 1), 160, imageBank.images[17]);
                imageBank.drawSprite(g, imageBank.images[17].getWidth() / 2, 0, imageBank.images[17].getWidth() / 2, imageBank.images[17].getHeight(), 192 - (frameCount % 10 << 1), 160, imageBank.images[17]);
                if (frameMod(10) < 5) {
                    imageBank.drawSprite(g, 0, 0, imageBank.images[18].getWidth(), imageBank.images[18].getHeight() / 2, 70, 160, imageBank.images[18]);
                } else {
                    imageBank.drawSprite(g, 0, imageBank.images[18].getHeight() / 2, imageBank.images[18].getWidth(), imageBank.images[18].getHeight() / 2, 70, 160, imageBank.images[18]);
                }

                // Draws (100 - volume) / 20 icons leftward from x 146 in 19 px steps. Volume 60
                // gives two icons, at x 146 and 127, and volume 100 gives none.
                for (int i = 1; i <= (100 - SoundManager.volume) / 20; i++) {
                    g.drawImage(imageBank.images[19], 146 - 19 * (i - 1), 160, 20);
                }
                break;
            case 5:
                g.drawImage(imageBank.images[1], 0, 0, 20);
                g.drawImage(imageBank.images[14], 0, 0, 20);
                imageBank.drawSprite(g, 0, menuIndex * imageBank.images[13].getHeight() / 7, imageBank.images[13].getWidth(), imageBank.images[13].getHeight() / 7, 5, 5, imageBank.images[13]);
                g.drawImage(imageBank.images[15], 120, 160, 3);

                // Shows lines textPage*6 to textPage*6 + 5 and stops early at the last wrapped
                // line, so a short final page prints only what remains.
                for (int i = 0; i < linesPerPage && i + textPage * linesPerPage <= textLines.length - 1; i++) {
                    g.setColor(0);
                    g.drawString(textLines[i + textPage * linesPerPage], (240 - textWidth) / 2 + 3, 86 + i * font.getHeight(), 20);
                }

                // The blinking marker appears only while a later page exists.
                if (textPage != lastTextPage && frameMod(10) < 5) {
                    drawDirectionMarker(g, 120, 264, 1, 15209984, 4);
                }
                break;
            case 6: {
                g.drawImage(imageBank.images[1], 0, 0, 20);
                g.drawImage(imageBank.images[14], 0, 0, 20);
                imageBank.drawSprite(g, 0, menuIndex * imageBank.images[13].getHeight() / 7, imageBank.images[13].getWidth(), imageBank.images[13].getHeight() / 7, 5, 5, imageBank.images[13]);
                g.drawImage(imageBank.images[15], 120, 160, 3);
                g.setColor(0);
                int i = 0;

                while (i < infoLinesPerPage && i + infoPage * infoLinesPerPage <= infoLines.length - 1) {
                    g.setColor(0);
                    g.drawString(infoLines[i + infoPage * infoLinesPerPage], (240 - infoWidth) / 2 + 3, 116 + i * font.getHeight(), 20);
                    ++i;
                }

                if (infoPage != lastInfoPage && frameMod(10) < 5) {
                    drawDirectionMarker(g, 120, 264, 1, 15209984, 4);
                }
                break;
            }
            case 7:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(imageBank.background, 120, 160, 3);
                // MIDP ignores the top byte of an RGB int, so -1 gives white.
                g.setColor(-1);
                if (confirmExit) {
                    String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "    "};

                    for (int index = 0; index < lines.length; ++index) {
                        g.drawString(lines[index], 120, 80 + index * 22, 17);
                    }

                    g.drawString("确定", 1, 320 - font.getHeight(), 20);
                    g.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(), 20);
                } else {
                    g.drawString("是否退出游戏？", 120, 160, 17);
                    g.drawString("是", 1, 320 - font.getHeight(), 20);
                    g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
                }
                break;
            case 8:
                drawGameScene(g);
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(12449791);
                g.drawString("暂停中，按任意键继续", 120, 106, 17);
                break;
            case 10: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                int i = 0;

                // Draws loadProgress / 24 + 1 tiles 24 px apart along the bottom edge. At 240 that
                // is 11 tiles.
                while (i <= loadProgress / 24) {
                    g.drawImage(imageBank.loadingImages[1], i * 24, 320, 36);
                    ++i;
                }

                g.setColor(12449791);
                g.drawString("加载中...", 120, 106, 17);
                // While imageBank.loading is true, progress creeps by 2 and holds at 240 without
                // leaving. Only when it is false does reaching 240 free the loading images and
                // enter state 8. This transition happens inside paint, which run forces every
                // frame through serviceRepaints.
                if (imageBank.loading) {
                    // With loading still running, the bar needs 120 frames to reach 240 and then
                    // waits there. Otherwise it fills in 30 frames.
                    loadProgress += 2;
                } else {
                    loadProgress += 8;
                }

                if (loadProgress >= 240) {
                    if (imageBank.loading) {
                        loadProgress = 240;
                    } else {
                        for (i = 1; i < imageBank.loadingImages.length; i++) {
                            imageBank.loadingImages[i] = null;
                        }

                        changeState((byte) 8);
                    }
                }
                break;
            }
            case 11:
                drawGameMenu(g);
                break;
            case 12:
                drawNewGameConfirm(g);
                break;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(12449791);
                g.drawString("无游戏记录！", 120, 106, 17);
                g.drawString("返回", 239, 319, 40);
                break;
            case 14:
                drawSelectMenu(g);
                break;
            case 15:
                drawGameFail(g);
                break;
            case 16:
                drawGameWin(g);
                break;
            case 17:
                drawStory(g);
                break;
            case 20:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(imageBank.background, 120, 160, 3);
                g.setColor(-1);
                String[] lines = new String[]{"是否进入游戏频道", "并退出游戏？"};

                for (int i = 0; i < lines.length; ++i) {
                    g.drawString(lines[i], 120, 80 + i * 22, 17);
                }

                g.drawString("确定", 1, 320 - font.getHeight(), 20);
                g.drawString("返回", 240 - font.stringWidth("返回"), 320 - font.getHeight(), 20);
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("paint ex = ").append(ex).append(" mainState = ").append(mainState).toString());
        }

    }

    /**
     * The offset rises once per paint and wraps at 480. images[3] therefore enters at the right
     * edge and moves left 1 px per frame until its left edge is at -240, then starts over.
     */
    private static void drawBackground(Graphics screen) {
        ++scrollOffset;
        if (Math.abs(scrollOffset) >= 480) {
            scrollOffset = 0;
        }

        screen.drawImage(imageBank.images[1], 0, 0, 20);
        screen.drawImage(imageBank.images[3], 240 - scrollOffset, 40, 20);
    }

    private static void drawNewGameConfirm(Graphics screen) {
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(12449791);
        screen.drawString("开始新的游戏将会", 120, 106, 17);
        screen.drawString("覆盖原有游戏记录", 120, 128, 17);
        screen.drawString("确定开始新游戏？", 120, 150, 17);
        screen.drawString("确定", 1, 319, 36);
        screen.drawString("取消", 239, 319, 40);
    }

    /**
     * For pages 0..4: storyScroll counts down 30 per frame from 240 as a delay, then holds at 0
     * while one more line is revealed every other frame. A confirm sets storyAdvancing, and the
     * count runs on past -240 (9 frames) before the next page loads. Page 5 never counts down and
     * is drawn whole at y 60.
     */
    private static void drawStory(Graphics screen) {
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(-1);
        if (storyPage <= 4) {
            // Lines show only while storyScroll is 0, so they disappear on the first frame after a
            // confirm sets storyAdvancing.
            if (storyScroll == 0) {
                for (int i = 0; i < storyVisibleCount; i++) {
                    screen.drawString(storyLines[i], 21, 236 + i * 20, 20);
                }
            }

            storyScroll -= 30;
            if (storyAdvancing) {
                if (storyScroll < -240) {
                    storyAdvancing = false;
                    storyScroll = 240;
                    ++storyPage;
                    // Advancing happens only while storyPage <= 4, so the index stays within the
                    // six entries of storyTexts.
                    storyLines = imageBank.wrapText(storyTexts[storyPage], font, 200, '@');
                    storyVisibleCount = 0;
                }
            } else if (storyScroll <= 0) {
                storyScroll = 0;
                if (frameCount % 2 <= 0) {
                    ++storyVisibleCount;
                }

                // Caps the reveal so storyLines is never read past its end.
                if (storyVisibleCount >= storyLines.length) {
                    storyVisibleCount = storyLines.length;
                }
            }
        } else if (storyScroll == 240) {
            for (int i = 0; i < storyLines.length; i++) {
                screen.drawString(storyLines[i], 21, 60 + i * 20, 20);
            }
        }

        // The arrow prompt blinks only when a confirm will be accepted: page text in place (scroll
        // 0) on pages 0..4, or at any time on page 5. The two halves alternate, with a 1 px
        // vertical bob.
        if (storyPage <= 4) {
            if (storyScroll == 0) {
                if (frameCount % 10 < 5) {
                    imageBank.drawSprite(screen, 0, 0, imageBank.arrowImage.getWidth() / 2, imageBank.arrowImage.getHeight(), 2, 294, imageBank.arrowImage);
                } else {
                    imageBank.drawSprite(screen, imageBank.arrowImage.getWidth() / 2, 0, imageBank.arrowImage.getWidth() / 2, imageBank.arrowImage.getHeight(), 2, 293, imageBank.arrowImage);
                }
            }
        } else if (storyScroll == 240) {
            if (frameCount % 10 < 5) {
                imageBank.drawSprite(screen, 0, 0, imageBank.arrowImage.getWidth() / 2, imageBank.arrowImage.getHeight(), 2, 294, imageBank.arrowImage);
            } else {
                imageBank.drawSprite(screen, imageBank.arrowImage.getWidth() / 2, 0, imageBank.arrowImage.getWidth() / 2, imageBank.arrowImage.getHeight(), 2, 293, imageBank.arrowImage);
            }
        }

    }

    /**
     * selectImages[4 + selectedIndex] is a two-frame strip that switches every 4 frames, so
     * selectedIndex 0..2 needs slots 4..6. The bars from selectImages[1] and [2] are partly
     * revealed by clip widths of 22, 33 and 44 px. The clip set here stays in effect until paint
     * resets it on the next frame.
     */
    private static void drawSelectMenu(Graphics screen) {
        screen.drawImage(imageBank.images[1], 0, 0, 20);
        screen.drawImage(imageBank.selectImages[3], 120, 88, 17);
        screen.drawImage(imageBank.selectImages[0], 120, 142, 17);
        int tx = 0;
        // In the first 4 frames of every 8 the right half of the strip is shown, and in the other
        // 4 the left half.
        if (frameCount % 8 < 4) {
            tx = imageBank.selectImages[4 + selectedIndex].getWidth() / 2;
        }

        imageBank.drawSprite(screen, tx, 0, imageBank.selectImages[4 + selectedIndex].getWidth() / 2, imageBank.selectImages[4 + selectedIndex].getHeight(), 68, 155, imageBank.selectImages[4 + selectedIndex]);
        if (frameCount % 10 < 5) {
            // Direction 2 draws a triangle pointing left at x 52, and direction 3 one pointing
            // right at x 104, around the character.
            drawDirectionMarker(screen, 52, 174, 2, 16711680, 4);
            drawDirectionMarker(screen, 104, 174, 3, 16711680, 4);
        }

        switch (selectedIndex) {
        case 0:
            screen.drawImage(imageBank.selectImages[2], 117, 186, 20);
            screen.setClip(117, 165, 22, 5);
            screen.drawImage(imageBank.selectImages[1], 117, 165, 20);
            break;
        case 1:
            screen.drawImage(imageBank.selectImages[1], 117, 165, 20);
            screen.setClip(117, 186, 33, 5);
            screen.drawImage(imageBank.selectImages[2], 117, 186, 20);
            break;
        case 2:
            screen.setClip(117, 165, 33, 5);
            screen.drawImage(imageBank.selectImages[1], 117, 165, 20);
            screen.setClip(117, 186, 44, 5);
            screen.drawImage(imageBank.selectImages[2], 117, 186, 20);
        }

    }

    /**
     * drawGameScene runs first and is then covered in black, but its per-paint counters
     * (levelStartTimer, slideOffset, bonusTimer) still move on every frame spent on this screen.
     */
    private static void drawGameFail(Graphics screen) {
        drawGameScene(screen);
        screen.setClip(0, 0, 240, 320);
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(255, 0, 0);
        screen.drawString("游戏失败", 120, 160, 17);
    }

    private static void drawGameWin(Graphics screen) {
        screen.setClip(0, 0, 240, 320);
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(255, 0, 0);
        screen.drawString("游戏胜利", 120, 160, 17);
    }

    /**
     * Resets textPage to 0 and recomputes lastTextPage each time, so every help visit starts on
     * the first page.
     */
    private static void loadHelpText() {
        textLines = imageBank.wrapText(helpText, font, textWidth, '@');
        textPage = 0;
        if (textLines.length % linesPerPage == 0) {
            lastTextPage = textLines.length / linesPerPage - 1;
        } else {
            lastTextPage = textLines.length / linesPerPage;
        }

    }

    /**
     * A ConnectionNotFoundException is only printed. Callers set mainState to -1 around this call,
     * so the loop ends whether or not the request succeeds.
     */
    private static void openWebsite() {
        try {
            MyMIDlet.midlet.platformRequest("  ");
        } catch (ConnectionNotFoundException e) {
            System.out.println((new StringBuffer()).append("访问网站出错").append(e).toString());
        }

    }

    /**
     * Logical 3 and 4 step selectedIndex within 0..2 through prevIndex and nextIndex. Confirm goes
     * on to loading and the right soft key back to the menu.
     */
    private static void handleSelectKey(int keyCode) {
        switch (keyCode) {
        case 3:
            selectedIndex = imageBank.prevIndex(0, 2, selectedIndex);
            break;
        case 4:
            selectedIndex = imageBank.nextIndex(0, 2, selectedIndex);
            break;
        case 5:
            // Both exits null every select image. changeState(14) loads only empty slots, so the
            // next visit loads them fresh.
            for (int i = 0; i < imageBank.selectImages.length; i++) {
                if (imageBank.selectImages[i] != null) {
                    imageBank.selectImages[i] = null;
                }
            }

            changeState((byte) 10);
            break;
        case 6:
            for (int i = 0; i < imageBank.selectImages.length; i++) {
                if (imageBank.selectImages[i] != null) {
                    imageBank.selectImages[i] = null;
                }
            }

            changeState((byte) 3);
        }

    }

    /**
     * In-game menu (state 11). subState 0 is the four-row list, 1 is volume, 2 is help, and 3 is
     * the return-to-title confirm. gameMenuImages holds this menu's images, loaded in run when the
     * menu opens.
     */
    private static void handleGameMenuKey(int keyCode) {

        switch (subState) {
        case 0:
            switch (keyCode) {
            case 1:
                menuRow = imageBank.prevIndex(0, 3, menuRow);
                break;
            case 2:
                menuRow = imageBank.nextIndex(0, 3, menuRow);
                break;
            case 5:
                switch (menuRow) {
                case 0:
                    // Resume: frees the menu images and reloads the level images that run freed
                    // with unloadLevel on opening the menu. Going to state 8 without startLevel
                    // continues the level where it stopped.
                    for (int i = 0; i < imageBank.gameMenuImages.length; i++) {
                        imageBank.gameMenuImages[i] = null;
                    }

                    resetLevel();
                    changeState((byte) 8);
                    break;
                case 1:
                    setSubState((byte) 1);
                    break;
                case 2:
                    setSubState((byte) 2);
                    break;
                case 3:
                    setSubState((byte) 3);
                }
                break;
            case 6:
                menuRow = 0;
                resetLevel();
                changeState((byte) 8);
            }
            break;
        case 1:
            switch (keyCode) {
            case 3:
                // Volume moves in steps of 20, and reaching 0 disables and stops sound.
                SoundManager.adjustVolume(-20);
                if (SoundManager.volume == 0) {
                    SoundManager.enabled = false;
                    SoundManager.stop();
                }
                break;
            case 4:
                // Raising from 0 first re-enables sound and starts track 8 at level 0, so the +20
                // below brings it to 20. The main-menu volume screen starts track 3 instead.
                if (SoundManager.volume == 0) {
                    SoundManager.enabled = true;
                    SoundManager.play(8);
                    SoundManager.volumeControl.setLevel(0);
                    SoundManager.volume = 0;
                }

                SoundManager.adjustVolume(20);
                break;
            case 5:
            case 6:
                // Frees images[16..18]. setSubState(1) loads 15..19, and it loads again only the
                // slots that are null.
                for (int i = 16; i < 19; i++) {
                    if (imageBank.images[i] != null) {
                        imageBank.images[i] = null;
                    }
                }

                setSubState((byte) 0);
            }
            break;
        case 2:
            switch (keyCode) {
            case 1:
            case 3:
                --textPage;
                if (textPage < 0) {
                    textPage = 0;
                }
                break;
            case 2:
            case 4:
                ++textPage;
                if (textPage > lastTextPage) {
                    textPage = lastTextPage;
                }
                break;
            case 5:
            case 6:
                setSubState((byte) 0);
            }
            break;
        case 3:
            if (keyCode == 5) {
                menuRow = 0;

                for (int i = 0; i < imageBank.gameMenuImages.length; i++) {
                    imageBank.gameMenuImages[i] = null;
                }

                // Order matters: the menu page resets first, then changeState(3) frees the level
                // images and loads the menu ones. Entities are cleared before the game is saved
                // under the same record name that the main menu's loadSave reads.
                setSubState((byte) 0);
                changeState((byte) 3);
                SoundManager.play(3);
                resetEntities();
                imageBank.saveGame("shenchui");
            }

            if (keyCode == 6) {
                setSubState((byte) 0);
            }
        }

    }

    private static void setSubState(byte state) {
        subState = state;
        switch (subState) {
        case 1:
            // Loads only missing volume images from group 2, so reopening the volume page reuses
            // those still held.
            for (int i = 15; i < 20; i++) {
                if (imageBank.images[i] == null) {
                    imageBank.images[i] = imageBank.loadImage(2, (new StringBuffer()).append("").append(i).toString());
                }
            }
            break;
        case 2:
            // Reopening help rewraps the text and starts again at page 0.
            loadHelpText();
        }

    }

    /**
     * Drawn back to front: sky, hazards, enemies, ground, crates, effects, player, then the HUD
     * and overlays. The player is drawn only when player.state is 3.
     */
    private static void drawGameScene(Graphics screen) {
        screen.drawImage(imageBank.sky, 0, 0, 20);
        Hazard.drawHazards(screen);
        Enemy.drawAll(screen);
        // Full clip is restored so that any clip left by the drawing above cannot cut the ground
        // or the crates.
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(imageBank.ground, 0, 320 - imageBank.ground.getHeight(), 20);

        for (int i = 0; i < crates.length; i++) {
            if (crates[i].active && crates[i].visible) {
                crates[i].draw(screen);
            }
        }

        Effect.drawEffects(screen);
        if (player.state == 3) {
            player.draw(screen);
        }

        screen.setClip(0, 0, 240, 320);
        screen.drawImage(imageBank.hud[0], 1, 8, 20);
        screen.drawImage(imageBank.hud[1], 27, 8, 20);
        // The time bar is revealed timeLeft px wide. At 63 the bar is full, and at 16, when the
        // warning slides in, only 16 px show.
        screen.setClip(30, 11, timeLeft, 7);
        screen.drawImage(imageBank.hud[2], 30, 11, 20);
        screen.setClip(0, 0, 240, 320);
        screen.drawImage(imageBank.hud[3], 100, 8, 20);
        drawNumber(screen, stageNumber + 1, 116, 10, imageBank.hud[4]);
        screen.drawImage(imageBank.hud[5], 144, 8, 20);
        screen.drawImage(imageBank.hud[1], 170, 8, 20);
        drawNumber(screen, score, 201, 11, imageBank.hud[6]);

        for (int i = 0; i < lifeCount - 1; i++) {
            screen.drawImage(imageBank.hud[7], 1 + i * 11, 23, 20);
        }

        if (levelStartShown) {
            screen.setClip(0, 0, 240, 320);
            screen.drawImage(imageBank.bonusImages[0], 65, 100, 20);
            drawNumber(screen, stageNumber + 1, 153, 103, imageBank.bonusImages[1]);
            // The post-decrement compares the old value, so a timer set to 20 is drawn 21 times
            // before the banner hides.
            if (levelStartTimer-- <= 0) {
                levelStartShown = false;
            }
        }

        if (slideActive) {
            screen.setClip(0, 0, 240, 320);
            // The banner slides in from 80 px right of centre at 4 px per frame. It then stays
            // centred while the offset goes negative, and hides at -120 minus half its width. With
            // a width of 100 that is -170, reached after 63 frames.
            if (slideOffset <= 0) {
                screen.drawImage(imageBank.bonusImages[2], 120, 100, 17);
            } else {
                screen.drawImage(imageBank.bonusImages[2], 120 + slideOffset, 100, 17);
            }

            slideOffset -= 4;
            if (slideOffset <= -120 - imageBank.bonusImages[2].getWidth() / 2) {
                slideActive = false;
            }
        }

        if (bonusShown) {
            screen.setClip(0, 0, 240, 320);
            screen.drawImage(imageBank.bonusImages[3], 75, 135, 20);
            drawNumber(screen, bonusAmount, 131, 137, imageBank.bonusImages[4]);
            // When the timer runs out, the amount is zeroed too, so the next bonus starts its
            // total from 0.
            if (bonusTimer-- <= 0) {
                bonusShown = false;
                bonusAmount = 0;
            }
        }

    }

    /**
     * gameMenuImages[1] is a strip of four labels spaced 33 px apart, matching menuRow 0..3. The
     * side cursors bob 0, 0, 1, 1, 2, 2 px through frameCount % 6 / 2.
     */
    private static void drawGameMenu(Graphics screen) {
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        // Anchor 3 centres the menu background on the screen. Every page of the menu is drawn on
        // top of it.
        screen.drawImage(imageBank.gameMenuImages[0], 120, 160, 3);
        switch (subState) {
        case 0:
            for (int i = 0; i < 4; i++) {
                imageBank.drawSprite(screen, 0, i * imageBank.gameMenuImages[1].getHeight() / 4, imageBank.gameMenuImages[1].getWidth(), imageBank.gameMenuImages[1].getHeight() / 4, 74, 110 + i * 33, imageBank.gameMenuImages[1]);
            }

            screen.drawImage(imageBank.gameMenuImages[2], 65 + frameCount % 6 / 2, 116 + menuRow * 33, 20);
            screen.drawImage(imageBank.gameMenuImages[3], 165 - frameCount % 6 / 2, 116 + menuRow * 33, 20);
            break;
        case 1:
            screen.drawImage(imageBank.images[16], 120, 120, 17);
            imageBank.drawSprite(screen, 0, 0, imageBank.images[17].getWidth() / 2, imageBank.images[17].getHeight(), 35 + (frameCount % 10 << 1), 160, imageBank.images[17]);
            imageBank.drawSprite(screen, imageBank.images[17].getWidth() / 2, 0, imageBank.images[17].getWidth() / 2, imageBank.images[17].getHeight(), 192 - (frameCount % 10 << 1), 160, imageBank.images[17]);
            if (frameCount % 10 < 5) {
                imageBank.drawSprite(screen, 0, 0, imageBank.images[18].getWidth(), imageBank.images[18].getHeight() / 2, 70, 160, imageBank.images[18]);
            } else {
                imageBank.drawSprite(screen, 0, imageBank.images[18].getHeight() / 2, imageBank.images[18].getWidth(), imageBank.images[18].getHeight() / 2, 70, 160, imageBank.images[18]);
            }

            for (int i = 1; i <= (100 - SoundManager.volume) / 20; i++) {
                screen.drawImage(imageBank.images[19], 146 - 19 * (i - 1), 160, 20);
            }
            break;
        case 2:
            // Same help layout as state 5, but over the game menu background and with the page
            // marker 10 px higher.
            for (int i = 0; i < linesPerPage && i + textPage * linesPerPage <= textLines.length - 1; i++) {
                screen.setColor(0);
                screen.drawString(textLines[i + textPage * linesPerPage], (240 - textWidth) / 2 + 3, 86 + i * font.getHeight(), 20);
            }

            if (textPage != lastTextPage && frameCount % 10 < 5) {
                drawDirectionMarker(screen, 120, 254, 1, 15209984, 4);
            }
            break;
        case 3:
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            screen.setColor(12449791);
            screen.drawString("是否返回主菜单？", 120, 106, 17);
            screen.drawString("是", 1, 319, 36);
            screen.drawString("否", 239, 319, 40);
        }

    }

    static void addScore(int scoreValue) {
        score += scoreValue;
    }

    /**
     * Deactivates every pooled object without freeing it, and also clears the low-time and bonus
     * overlays. levelStartShown is left as it is.
     */
    static void resetEntities() {
        for (int index = 0; index < Enemy.enemies.length; index++) {
            Enemy.enemies[index].alive = false;
        }

        for (int index = 0; index < Effect.effects.length; index++) {
            Effect.effects[index].visible = false;
            Effect.effects[index].finished = false;
        }

        for (int i = 0; i < Particle.particles.length; i++) {
            Particle.particles[i].alive = false;
        }

        for (int i = 0; i < crates.length; i++) {
            crates[i].active = false;
            crates[i].moving = false;
        }

        slideActive = false;
        bonusShown = false;
    }

    // Draws a number (at least two digits) centred on centerX, using a strip of ten digit frames
    private static void drawNumber(Graphics screen, int number, int centerX, int y, Image digits) {
        // digits is a horizontal strip of ten equal frames for 0..9, so frame d starts at d *
        // digitWidth.
        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();
        // Negative numbers draw nothing.
        if (number >= 0) {
            String digitStr;
            // Single digits get a leading zero, so 7 is drawn as "07".
            if ((digitStr = String.valueOf(number)).length() == 1) {
                digitStr = (new StringBuffer()).append("0").append(digitStr).toString();
            }

            for (int pos = 0; pos < digitStr.length(); ++pos) {
                // x of each digit, with the digit string spread evenly around centerX. For "07"
                // with width 8 at centerX 116, the shift is (1*8) >> 1 = 4, giving x 112 and 120.
                // For "123", the shift is 8, giving 108, 116 and 124.
                imageBank.drawSprite(screen, Integer.parseInt(digitStr.substring(pos, pos + 1)) * digitWidth, 0, digitWidth, digitHeight, pos * digitWidth - ((digitStr.length() - 1) * digitWidth >> 1) + centerX, y, digits);
            }
        }
    }

    /**
     * Draws a small triangle from four lines whose half-widths grow 0..3. Direction 0 widens
     * downward (points up) and 1 widens upward (points down); direction 2 widens to the right
     * (points left) and 3 widens to the left (points right).
     */
    private static void drawDirectionMarker(Graphics screen, int centerX, int centerY, int direction, int color, int iteration) {
        screen.setColor(color);
        switch (direction) {
        case 0:
            for (int step = 0; step < 4; ++step) {
                screen.drawLine(centerX - step, centerY + step, centerX + step, centerY + step);
            }
            break;
        case 1:
            for (int step = 0; step < 4; ++step) {
                screen.drawLine(centerX - step, centerY - step, centerX + step, centerY - step);
            }
            break;
        case 2:
            screen.setColor(color);

            for (int step = 0; step < 4; ++step) {
                screen.drawLine(centerX + step, centerY - step, centerX + step, centerY + step);
            }
            break;
        case 3:
            screen.setColor(color);

            for (int step = 0; step < 4; ++step) {
                screen.drawLine(centerX - step, centerY - step, centerX - step, centerY + step);
            }
        }

    }

    /**
     * Lets other classes pace their animations on the same frame counter.
     */
    static int frameMod(int divisor) {
        return frameCount % divisor;
    }

    public final void run() {
        while (mainState != -1) {
            try {
                // Sets the frame length. The wait at the end spins until this time, so each pass
                // lasts at least 50 ms, or longer when the work overruns.
                long frameDeadline = System.currentTimeMillis() + 50L;
                // Latches input once per frame. keyStates[1] gets the press made since the last
                // frame and keyStates[0] the key now held. Clearing the pending slot makes a press
                // act only once.
                keyStates[1] = keyStates[2];
                keyStates[0] = keyStates[3];
                keyStates[2] = 0;

                try {
                    switch (mainState) {
                    case 0:
                        scene.handleKey(keyStates[1]);
                        break;
                    case 1:
                        // Only the left soft key (raw -6) turns music on, at volume 60 with track
                        // 3. The right soft key goes on with sound left off.
                        if (keyStates[1] == 5 && keyCode == -6) {
                            SoundManager.enabled = true;
                            SoundManager.volume = 60;
                            SoundManager.play(3);
                            changeState((byte) 2);
                        }

                        if (keyStates[1] == 6) {
                            changeState((byte) 2);
                        }
                        break;
                    case 2:
                        if (keyStates[1] != 0) {
                            changeState((byte) 3);
                        }
                        break;
                    case 3:
                        switch (keyStates[1]) {
                        case 3:
                            menuIndex = imageBank.prevIndex(0, 6, menuIndex);
                            break;
                        case 4:
                            menuIndex = imageBank.nextIndex(0, 6, menuIndex);
                            break;
                        case 5:
                            // Entry 0 starts a new game: if a save exists, it asks before
                            // overwriting (12), otherwise it shows the story (17). Entry 1
                            // continues only if a save loads, resetting lives and score before
                            // loading (10), and otherwise shows the "no record" screen (13).
                            switch (menuIndex) {
                            case 0:
                                menuIndex = 0;
                                if (imageBank.loadSave("shenchui")) {
                                    changeState((byte) 12);
                                } else {
                                    changeState((byte) 17);
                                }
                                break;
                            case 1:
                                menuIndex = 0;
                                if (imageBank.loadSave("shenchui")) {
                                    lifeCount = 3;
                                    score = 0;
                                    changeState((byte) 10);
                                } else {
                                    changeState((byte) 13);
                                }
                                break;
                            case 2:
                                // mainState is set to -1 directly rather than through changeState,
                                // so the loop ends after this pass and run then calls
                                // MyMIDlet.quit.
                                mainState = -1;
                                SoundManager.stop();
                                openWebsite();
                                break;
                            case 3:
                                changeState((byte) 4);
                                break;
                            case 4:
                                changeState((byte) 5);
                                break;
                            case 5:
                                changeState((byte) 6);
                                break;
                            case 6:
                                // Menu images are freed before state 7 loads its own background.
                                // Backing out of state 7 frees that background and reloads the
                                // menu images.
                                imageBank.releaseMenuImages();
                                imageBank.background = imageBank.loadImage(0, "M0");
                                changeState((byte) 7);
                            }
                        }
                        break;
                    case 4:
                        switch (keyStates[1]) {
                        case 3:
                            SoundManager.adjustVolume(-20);
                            if (SoundManager.volume == 0) {
                                SoundManager.enabled = false;
                                SoundManager.stop();
                            }
                            break;
                        case 4:
                            if (SoundManager.volume == 0) {
                                SoundManager.enabled = true;
                                SoundManager.play(3);
                                SoundManager.volumeControl.setLevel(0);
                                SoundManager.volume = 0;
                            }

                            SoundManager.adjustVolume(20);
                            break;
                        case 5:
                        case 6:
                            changeState((byte) 3);
                        }
                        break;
                    case 5:
                        switch (keyStates[1]) {
                        case 1:
                        case 3:
                            --textPage;
                            if (textPage < 0) {
                                textPage = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            ++textPage;
                            if (textPage > lastTextPage) {
                                textPage = lastTextPage;
                            }
                            break;
                        case 5:
                        case 6:
                            changeState((byte) 3);
                        }
                        break;
                    case 6:
                        switch (keyStates[1]) {
                        case 1:
                        case 3:
                            --infoPage;
                            if (infoPage < 0) {
                                infoPage = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            ++infoPage;
                            if (infoPage > lastInfoPage) {
                                infoPage = lastInfoPage;
                            }
                            break;
                        case 5:
                        case 6:
                            changeState((byte) 3);
                        }
                        break;
                    case 7:
                        // On the second exit screen, confirm opens the platform request and then
                        // ends, while back ends without it.
                        if (confirmExit) {
                            switch (keyStates[1]) {
                            case 5:
                                mainState = -1;
                                SoundManager.stop();
                                openWebsite();
                                break;
                            case 6:
                                SoundManager.stop();
                                mainState = -1;
                            }
                        } else {
                            switch (keyStates[1]) {
                            case 5:
                                confirmExit = true;
                                break;
                            case 6:
                                imageBank.background = null;
                                changeState((byte) 3);
                                confirmExit = false;
                            }
                        }
                        break;
                    case 8:
                        if (keyStates[1] == 5 && keyCode == -6) {
                            // Opening the game menu frees the level images first and then loads
                            // the menu's images from group 9. Resuming reverses this through
                            // resetLevel.
                            unloadLevel();

                            for (int i = 0; i < imageBank.gameMenuImages.length; i++) {
                                imageBank.gameMenuImages[i] = imageBank.loadImage(9, (new StringBuffer()).append("").append(i).toString());
                            }

                            changeState((byte) 11);
                        }

                        // The held key drives the player on every frame, so movement continues
                        // while a key is down. This still runs on the frame in which the menu was
                        // just opened.
                        player.handleKey(keyStates[0]);
                        break;
                    case 9:
                        if (keyStates[1] != 0) {
                            // Restores the saved state directly without changeState, so that
                            // state's images and counters are not reloaded or reset. The saved
                            // state number is also passed to SoundManager.play.
                            mainState = previousState;
                            if (SoundManager.player != null) {
                                SoundManager.play(previousState);
                            }
                        }
                        break;
                    case 10:
                    case 18:
                    case 19:
                    default:
                        break;
                    case 11:
                        handleGameMenuKey(keyStates[1]);
                        break;
                    case 12:
                        // Confirming a new game clears stage, character, lives and score before
                        // character select. Cancelling clears only stage and character.
                        if (keyStates[1] == 5) {
                            stageNumber = 0;
                            selectedIndex = 0;
                            lifeCount = 3;
                            score = 0;
                            changeState((byte) 14);
                        }

                        if (keyStates[1] == 6) {
                            stageNumber = 0;
                            selectedIndex = 0;
                            changeState((byte) 3);
                        }
                        break;
                    case 13:
                        if (keyStates[1] == 6) {
                            changeState((byte) 3);
                        }
                        break;
                    case 14:
                        handleSelectKey(keyStates[1]);
                        break;
                    case 15:
                        // Game over: any key saves and returns to the menu. The win screen below
                        // does the same but also resets stageNumber to 0 before saving.
                        if (keyStates[1] != 0) {
                            changeState((byte) 3);
                            SoundManager.play(3);
                            resetEntities();
                            imageBank.saveGame("shenchui");
                        }
                        break;
                    case 16:
                        if (keyStates[1] != 0) {
                            changeState((byte) 3);
                            SoundManager.play(3);
                            resetEntities();
                            stageNumber = 0;
                            imageBank.saveGame("shenchui");
                        }
                        break;
                    case 17:
                        if (keyStates[1] == 5) {
                            // Confirm advances only once the page is in place (storyScroll 0). On
                            // the last page, it goes to selection.
                            if (storyScroll == 0) {
                                storyAdvancing = true;
                            }

                            if (storyPage == 5) {
                                changeState((byte) 14);
                            }
                        }
                        break;
                    case 20:
                        switch (keyStates[1]) {
                        case 5:
                            mainState = -1;
                            openWebsite();
                            SoundManager.stop();
                            mainState = -1;
                            break;
                        case 6:
                            imageBank.background = null;
                            changeState((byte) 3);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println((new StringBuffer()).append("input ex = ").append(ex).toString());
                }

                // Counted between input and update, so animation and timers in the update and
                // paint below see the new frame number.
                ++frameCount;

                try {
                    switch (mainState) {
                    case 0:
                        // The title scene is the only state besides 8 with per-frame logic. It
                        // falls through to break.
                        scene.update();
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    default:
                        break;
                    case 8:
                        // Runs first, so on a clear it can sleep 1 s and start the next level
                        // before anything else moves this frame.
                        updateLevelClear();
                        Hazard.updateHazards();
                        Particle.updateParticles();
                        player.tick();
                        Crate.updateCrates();
                        Enemy.updateAll();
                        Effect.updateEffects();
                        Effect.clearEffects();

                        // Runs once every 16 frames. Because timeLeft drops one step at a time,
                        // the check for 16 starts the warning banner exactly once per level.
                        if (frameCount % 16 == 1) {
                            --timeLeft;
                            if (timeLeft == 16) {
                                slideActive = true;
                                slideOffset = 80;
                            }

                            if (timeLeft <= 0) {
                                timeLeft = 0;
                                if (!endSpawned) {
                                    // Reuses the last crate slot, replacing whatever occupied it,
                                    // and endSpawned keeps this to one spawn per level.
                                    crates[crates.length - 1].spawn(5, 0, 0);
                                    endSpawned = true;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println((new StringBuffer()).append("update ex = ").append(ex).toString());
                }

                // serviceRepaints makes paint finish before the frame wait, so paint-driven
                // changes such as the loading bar and the overlay timers advance once per pass.
                repaint();
                serviceRepaints();

                while (frameDeadline > System.currentTimeMillis()) {
                }
            } catch (Exception ex) {
                System.out.println((new StringBuffer()).append(" run er : ").append(ex).toString());
            }
        }

        // Reached once mainState is -1, from the menu, the exit screens or state 20.
        MyMIDlet.quit();
    }
}
