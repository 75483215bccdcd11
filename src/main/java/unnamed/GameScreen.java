/*
 * Runs a side-scrolling action game on a full-screen canvas as one state machine, keyed by the
 * byte in screenState. The constructor loads the text table and then starts a thread. Each loop of
 * that thread calls updateGame, then repaint and serviceRepaints, and aims for one pass every 80
 * ms. updateGame turns the keys newly pressed this frame into state changes, and paint draws
 * whatever the same state value asks for. A level is loaded one step per frame in state 4, played
 * in state 5 with the hero and enemies in the static enemySprites array, and cleared segment by
 * segment before the supply offer, shop or next level. Payments pass through state 33, where
 * sendPayment runs on its own thread and its result leads to state 102 or 103, while a record
 * store keeps the highest level reached and the music setting.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable for the game thread. Extending the Nokia FullCanvas gives a
 * canvas with no command area, so the soft keys reach keyPressed as the raw codes -6 and -7, and
 * the code maps them to key bits itself.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * The owning MIDlet, used by runPurchase for sendPayment and by openWebsite for
     * platformRequest.
     */
    public GameMIDlet midlet;
    /**
     * Ends the loop in run once it is set, after which run calls GameMIDlet.quitApp. It is set by
     * state 14 in paint and by openWebsite.
     */
    public boolean exitRequested = false;
    /**
     * Both updateGame and paint switch on this value. From the code: 0 logo, 1 checkerboard wipe,
     * 2 main menu, 3 startup loading, 4 level load and intro, 5 play, 6 screen after saving, 7
     * level select, 8 text page, 9 music setting, 10 camera pan to the next segment, 12 supply
     * offer after a level, 13 scrolling stage text, 14 exit, 15 game over, 16 final win, 33
     * payment running, 50 conversation, 51 shop, 102 and 103 payment result, and 107 to 109 revive
     * offer.
     */
    public static byte screenState;
    /**
     * Phase of the conversation. 0 grows the speech boxes, 1 steps through the lines, 2 shrinks
     * the boxes, 3 hands over to play, and -1 means the conversation is finished. paint sets it
     * back to 0 on the first frame after the curtain opens in state 50.
     */
    public static byte conversationState;
    /**
     * While true in state 5, updateGame runs updatePauseMenu instead of the game, and paint draws
     * the pause menu over the play view. States 8, 9 and 13 also read it, so that backing out of
     * them returns to play rather than to the main menu.
     */
    public static boolean paused = false;
    /**
     * Bit set of the keys held right now. keyPressed sets the bits and keyReleased clears them: 1
     * left, 2 right, 4 up, 8 down, 0x20 select or 5, 0x10 key 1, 0x40 key 7, 0x80 '#', 0x100 key
     * 0, 0x200 key 3, 0x400 '*', 0x800 code -7, 0x1000 key 9, and 0x2000 code -6.
     */
    public static int keyBits = 0;
    /**
     * Keys that went down since the previous frame, computed once per frame by updateKeyState.
     * Every menu reads this instead of keyBits, so a held key acts only once.
     */
    public static int keyPressedBits = 0;
    public static int keyPrevBits = 0;
    /**
     * Frame counter used by several states. State 6 returns to play when it reaches 20, state 16
     * shows the checkerboard on frame 1 and the win screen after that, and drawBlinkText toggles
     * on its even values.
     */
    public int counter = 0;
    public boolean blinkOn;
    /**
     * Mirrors the hero's shielded flag. It is set when the stick is bought or when saved stick
     * energy is carried into a level, and cleared when the stick energy (ammo) is used up or the
     * hero is revived.
     */
    public static boolean hasShield = false;
    /**
     * Target length of one loop pass in run. drawLogoScreen also uses it as the time added per
     * frame.
     */
    public long frameDelayMs = 80L;
    /**
     * Time the logo has been shown. With 80 ms frames, drawLogoScreen leaves on the frame where
     * 1120 ms have passed, because 1120 plus the next 80 reaches 1200. That is 14 frames.
     */
    public long elapsedMs = 0L;
    /**
     * Frames spent in state 3. At values 2, 7, 12 and 17 a slice of images is loaded, at 23 the
     * menu opens, and drawSplashProgress shows loadProgress/23 as a bar.
     */
    public int loadProgress;
    /**
     * Main menu row, 0 to 6, wrapping at both ends. paint shifts the menu strip image up by 16 px
     * per row, so the selected entry shows through a 16 px window.
     */
    public int menuIndex = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int stepCounter = 0;
    public Image logoImage;
    public Image backgroundImage;
    /**
     * File names for uiImages, by index. The code draws 13 and 14 as the top and bottom curtain
     * panels, passes 10, 11 and 12 to drawDialogBar, uses 3, 4 and 5 in the level select, 6 and 7
     * on the main menu, and 2 as the music marker. loadImages fills them in inclusive ranges.
     */
    private String[] uiImageNames = {
        "back.png", "Door.png", "bullet.png", "AnnounceCard.png", "words3.png",
        "words4.png", "menuwenziBJ.png", "WordsBack.png", "Leftah.png", "Rightah.png",
        "queding.png", "fanhui.png", "shangxiafan.png", "DoorUp.png", "DoorDown.png"
    };
    /**
     * Slots stay null until loadImages fills them. releaseImages sets all of them back to null,
     * and many states reload only the slots they need before they switch.
     */
    private Image[] uiImages = new Image[15];
    /**
     * Single image that state 50 passes to drawDialogBar as its bottom-left button.
     * updateConversation drops it when the conversation ends.
     */
    private String[] tiaoguoNames = {
        "tiaoguo.png"
    };
    private Image[] tiaoguoImages = new Image[1];
    /**
     * Images 0 to 2 of the pause menu. drawPauseMenu draws 0 as a frame in two clipped halves, 2
     * as the base strip of seven entries, and 1 as the highlighted strip, clipped to the selected
     * entry.
     */
    private String[] pauseMenuImageNames = {
        "InsideBoundary.png", "words1.png", "words2.png"
    };
    private Image[] pauseMenuImages = new Image[3];
    /**
     * Icons 0 to 3 are chosen by hudSlot for the enemy health bar. Icon 4 is drawn once per
     * grenade under the map and as a shop item.
     */
    private String[] hudIconNames = {
        "headdaoshou.png", "headpaobing.png", "headboss1.png", "headboss2.png", "bomb.png"
    };
    private Image[] hudIcons = new Image[5];
    /**
     * File names for spriteImages. Step 3 of the level load fills slots 0 to 8 here, and slot 9 is
     * loaded only when a kind-13 prop is placed.
     */
    private String[] enemyImageNames = {
        "boss1.png", "boss2.png", "diren.png", "yingzi.png", "character.png",
        "baozha.png", "daoju.png", "youtong.png", "zhujiuyingz.png", "daoju1.png"
    };
    /**
     * Every Enemy is built with this whole array. releaseLevelData keeps slots 4 and 8, which
     * drawIntroHero and initHero load for the hero, and drops the others.
     */
    private Image[] spriteImages = new Image[10]; // hero, enemy and prop images
    /**
     * Graphics anchor combinations used throughout. iconAnchor has the same value as
     * anchorTopCenter.
     */
    public int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    public int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    public int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
    public int anchorCenter = Graphics.VCENTER | Graphics.HCENTER;
    public int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
    public int iconAnchor = Graphics.TOP | Graphics.HCENTER;
    public int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    public int anchorRightCenter = Graphics.VCENTER | Graphics.RIGHT;
    public int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
    public Image numberImage;
    public Image p2Image;
    /**
     * Sprite used only for the intro run in state 4. It is created on first use and set to null at
     * step 66, so the next level's intro builds a fresh one.
     */
    public Enemy heroSprite = null;
    /**
     * x position of the intro hero during its run-in. It grows by screenWidth/32 per frame and is
     * reset at step 66.
     */
    public int scrollX = 0;
    /**
     * Texts from words.bin in file order. Entry 0 is wrapped into wrappedLines and then set to
     * null. The others are read at fixed indices: 1 to 4 by the music menu, 5 to 12 by state 8, 15
     * by the stage text title, 16 and up by the conversation, and 44 to 48 by the save screen.
     */
    public static String[] words = new String[60];
    /**
     * Vertical scroll of the stage text in ninths of the screen height. It runs from 0 down to 5 -
     * wrappedLineCount.
     */
    public static int cursorLine = 0;
    /**
     * Lines of words[0], built once by wrapText in loadGameWords and drawn by drawStageIntro.
     */
    public Vector wrappedLines = null;
    public static int wrappedLineCount = 0;
    public static Font smallFont;
    public static Font mediumFont;
    public static Font largeFont;
    /**
     * Width of one CJK character in the small font. It sizes the hint box and centres the sending
     * message.
     */
    public static int charWidth;
    public static int lineHeight;
    /**
     * Holds what drawCurtain last returned, which is true once the top curtain panel has slid to
     * its end position. Menu pages draw their content only after that.
     */
    public boolean curtainClosed = false;
    /**
     * Counts paint frames in state 50 after the curtain has opened. Only its first value, 0,
     * resets conversationState.
     */
    public byte conversationFrame = 0;
    /**
     * Frames spent in state 1. After 31 frames the game moves to loading state 3.
     */
    public int stageTimer = 0;
    /**
     * Lines shown on the black message screens of states 102, 103 and 107 to 109. updateGame sets
     * them before paint reads them.
     */
    public String[] messageLines;
    /**
     * Top-left corner of the 2 by 2 shop grid in screen pixels, worked out again on every shop
     * frame.
     */
    public int shopGridX;
    public int shopGridY;
    /**
     * Frame count for the shop cursor. Its parity switches the cursor colour between red and
     * white.
     */
    public int shopFlashTick = 0;
    /**
     * Pixel position of the highlighted shop cell, worked out in drawShopItems from shopSelX and
     * shopSelY.
     */
    public int shopCursorX;
    public int shopCursorY;
    /**
     * Both factors multiply the 34 px cell size. 2 gives the outer edge of the grid and 1 its
     * middle line.
     */
    public static int shopCellScale = 2;
    public static int shopCellScaleAlt = 1;
    /**
     * Scroll position shared by drawScrollingText and drawScrollingTextFast. Moving the shop
     * cursor resets it so that the new item's text starts from the right edge.
     */
    public static int textScrollOffset = 0;
    /**
     * Entries 0 to 3 describe the shop items and match shopItemIndex. Entry 4 scrolls below the
     * map during play.
     */
    public String[] shopItemTexts = {
        "\u5546\u54c1\uff1a\u897f\u57df\u91d1\u679c \u4ef7\u683c\uff1a1\u5143/\u4e2a \u529f\u80fd\uff1a\u80fd\u77ac\u95f4\u63d0\u5347\u4eba\u7684\u6c14\u529b\u3002",
        "\u5546\u54c1\uff1a\u5982\u610f\u68cd \u4ef7\u683c\uff1a2\u5143/\u6839 \u529f\u80fd\uff1a\u80fd\u8fdc\u8ddd\u79bb\u653b\u51fb\u654c\u4eba\uff0c\u4f7f\u654c\u4eba\u4e0d\u80fd\u9760\u8fd1\u3002",
        "\u5546\u54c1\uff1a\u9e21\u817f \u4ef7\u683c\uff1a2\u5143/\u53ea \u529f\u80fd\uff1a\u80fd\u77ac\u95f4\u63d0\u5347\u4eba\u7684\u751f\u547d\u503c\u3002",
        "\u5546\u54c1\uff1a\u624b\u96f7 \u4ef7\u683c\uff1a2\u5143/4\u9897 \u529f\u80fd\uff1a\u80fd\u8fdc\u8ddd\u79bb\u653b\u51fb\u654c\u4eba,\u7206\u70b8\u65f6\u5a01\u529b\u60ca\u4eba\u3002",
        "\u6309*\u952e\u5feb\u901f\u6062\u590d\u6c14\u529b\uff0c\u82b1\u8d391\u5143\u3002\u6309#\u53f7\u952e\u83b7\u53d6\u5982\u610f\u68cd\uff0c\u82b1\u8d392\u5143\u3002\u6309\u6570\u5b570\u952e\u8fdb\u5165\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u9053\u5177\u3002\u6309\u6570\u5b579\u952e\u4f7f\u7528\u7edd\u62db\u9700\u6d88\u8017\u6c14\u529b100\u70b9,\u6309\u6570\u5b577\u952e\u6254\u624b\u96f7\u653b\u51fb\u3002"
    };
    public Image yaoImage;
    public Image stickImage;
    public int shopSelX;
    public int shopSelY;
    /**
     * Distance of the four shop icons from the centre of the grid.
     */
    public int handOffset = 20;
    /**
     * Selected shop item, 0 to 3. drawShop derives it from the selection, and the '#' and '*'
     * shortcuts set it directly. It decides the purchase code and what state 102 grants.
     */
    public int shopItemIndex = 0;
    public Image renImage;
    public Image fishImage;
    /**
     * Slide-in offsets of the two images on the supply screen. updateGame moves renOffset from 0
     * to 50 and fishOffset from 0 to 100. paint shows the question only once fishOffset has
     * reached exactly 100, and state 5 resets both.
     */
    public int renOffset = 0;
    public int fishOffset = 0;
    /**
     * Graphics of the paint call in progress, kept so that drawOutlinedText can draw without being
     * passed it.
     */
    public Graphics currentGraphics = null;
    /**
     * y of the level select card and the number of frames since it started sliding. Frame 1 starts
     * the card above the screen.
     */
    private int cardY = 0;
    private int cardTick = 0;
    /**
     * Selected level in the level select, kept between 1 and savedLevel.
     */
    private int levelCursor = 1;
    /**
     * Selected pause entry, clamped to 0..6.
     */
    private int pauseMenuIndex = 0;
    public Image[] conversationImages = null;
    public Image[] directorImages = null;
    /**
     * Step of the conversation, 0 to 10. It chooses which box and which words drawConversation
     * shows.
     */
    public int conversationIndex = 0;
    /**
     * Index of the first line of the current step, counted from words[16]. It grows by lineCounts
     * of each new step.
     */
    public int conversationOffset = 0;
    /**
     * Number of text lines per conversation step. Worked through: step 0 shows words 16 to 18;
     * step 1 has offset 3 and shows 19 to 21; step 3 reaches offset 3+1+3=7 and shows 23 to 25.
     */
    public byte[] lineCounts = {3, 3, 1, 3, 1, 3, 3, 3, 1, 1, 1, 0};
    /**
     * Size of the hero portrait, how many of them fit across the screen, and the left margin that
     * centres that row. drawConversation sets all four on every frame.
     */
    public int bubbleWidth;
    public int bubbleHeight;
    public int bubbleCols;
    public int bubbleLeft;
    /**
     * Top of the level select clip. Nothing in the code changes it from 0.
     */
    private int slideY = 0;
    private int slideTick = 0;
    /**
     * Offsets of the top and bottom curtain panels from the screen edges. They shrink as
     * drawCurtain opens the curtain, and resetCurtain or state 2 set them back.
     */
    private int slideTopY = 0;
    private int slideBottomY = 0;
    /**
     * Which half of the middle dialog image drawDialogBar shows. 0 shows the lower half, 1 the
     * upper half and 2 all of it. State 13 uses it to mark the scroll ends.
     */
    private byte hintState = 0;
    /**
     * Size of the map in tiles and the single tile layer drawn, indexed [row][column], with 0
     * meaning an empty cell.
     */
    public static int mapColumns = 0;
    public static int mapRows = 0;
    public static byte[][] mapLayer = null;
    public static Random random = new Random();
    /**
     * Shared animation counter. The checkerboard uses it as a square size from 0 to 30, and the
     * game-over screen uses it as the width of the closing black bars, growing by 3 up to 123.
     */
    public int animTick = 0;
    /**
     * Frame counter reused by the result screens 102, 103 and 108, which leave after 11 frames,
     * and by the conversation, which advances every 15 frames.
     */
    public int actionTimer = 0;
    /**
     * Hit box size per kind, indexed by kind-1. The hero, kind 1, uses entry 0, 15 by 40.
     */
    private final byte[] enemySizeX = {15, 22, 28, 28, 20, 20, 35, 20, 20, 50, 10, 6, 5, 6};
    private final byte[] enemySizeY = {40, 45, 35, 35, 35, 38, 38, 50, 50, 70, 12, 12, 5, 5};
    /**
     * Sizes for the prop kinds 11 to 15, also indexed by kind-1.
     */
    public static final byte[] propSizeX = {
        32, 25, 25, 25, 19, 19, 1, 1, 1, 15, 2, 40, 6, 14, 14, 14
    };
    public static final byte[] propSizeY = {
        28, 17, 25, 25, 23, 23, 1, 1, 1, 21, 10, 40, 6, 15, 15, 7
    };
    /**
     * Starting health per kind, indexed by kind-1. drawUiBar also uses these values as the full
     * length of the enemy bar.
     */
    public static final int[] healthValues = {
        200, 500, 400, 400, 100, 100, 100, 100, 100, 100, 100, 200, 200, 5, 5, 5
    };
    /**
     * Attack damage and range per kind, indexed by kind-1 like the tables above.
     */
    private final byte[] attackDamageValues = {13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final int[] attackRangeValues = {10, 10, 20, 20, 20, 10, 10, 10, 20, 10, 10, 10, 11, 10, 20};
    /**
     * Size of one map tile in pixels. Map coordinates in the level files are multiplied by it.
     */
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    /**
     * Top-left corner of the view in map pixels. clampCamera sets it, and drawMapLayer,
     * drawEnemies and the overlays subtract it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * tileColumn and tileRow are the pixel offsets inside the first visible tile. The start and
     * end values are the visible tile range worked out in drawMapLayer.
     */
    public static int tileColumn;
    public static int tileRow;
    public static int startColumn;
    public static int startRow;
    public static int endColumn;
    public static int endRow;
    /**
     * Screen offset of the map. initFonts sets offsetY to 50, so the map is drawn 50 px below the
     * top, and the HUD sits under it.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Tile sheet of the current level. It is 8 tiles wide for levels 1 to 4 and 9 for level 5.
     */
    public Image mapTiles;
    public Image attributeImage;
    public Image heroIconImage;
    public Image roleOverImage;
    /**
     * Slot of the hero in enemySprites. It can move, because drawEnemies reorders the array and
     * updates the index when it draws kind 1, and a segment change rebuilds the array.
     */
    public static int heroIndex = 0;
    /**
     * Slot array of the hero, enemies and props of the current segment. loadMapData sizes it to
     * one hero slot plus the entries of segment 0, and updateCoreGame rebuilds it on each segment
     * change.
     */
    public static Enemy[] enemySprites = null;
    public static int spawnIndex = 0;
    public static int heroStartX = 0;
    /**
     * Four grenade sprites, built by initHero and active only while a grenade is in flight.
     */
    public static Enemy[] grenadeSprites = new Enemy[4];
    public int deathCount = 0;
    /**
     * Three bytes per segment from the map file. Byte 2, times tileWidth, is the segment's right
     * edge and is used as the camera limit.
     */
    public static byte[][] mapSegments = null;
    /**
     * Per segment, a list of entries [kind, row, column] from the map file, which initEnemies
     * turns into sprites.
     */
    private byte[][][] levelLayouts = null;
    /**
     * Segment being played. updateEnemiesAlive moves it on and wraps it to 0 after the last one,
     * which marks the level as done.
     */
    public static byte segmentIndex = 0;
    /**
     * Set once the hero has passed cameraTipX in the current segment. A new segment clears it.
     */
    public static boolean tipShown = true;
    public static int cameraTipX;
    /**
     * True between clearing a segment and setting up the next one. It lasts 31 frames, during
     * which only the hero and grenades update.
     */
    public boolean transitioning = false;
    public int transitionTimer = 0;
    /**
     * Five projectile sprites, created afresh whenever a kind-6 enemy is placed. Each kind-6 enemy
     * updates and draws them.
     */
    public static Enemy[] bullets = null;
    /**
     * While set, paint shows a hint or the life image for 16 frames, then clears it. hitFlashType
     * picks which hint drawHint shows.
     */
    public static boolean hitFlash = false;
    public static int hitFlashTimer = 0;
    public Image lifeImage = null;
    public static byte hitFlashType = -1;
    /**
     * Enemy health bar state. drawUiBar fills these fields from the last enemy it finds in a hit
     * animation.
     */
    public boolean hudVisible = false;
    public int hudSlot = 0;
    public int hudHealth = 0;
    public int hudMax = 0;
    /**
     * Added to the hero's attack damage in the number drawn over a hit enemy.
     */
    public static int hudOffset = 0;
    /**
     * Taken from a sprite's x when placing damage numbers, hints and the life image.
     */
    public static int textSpacing = 10;
    /**
     * Camera and hero limits. The hero's x stays between cameraLeftLimit and cameraRightLimit -
     * tileWidth + rightLimitPad, and its y between levelFloorY and mapHeightPx - tileHeight +
     * bottomPad.
     */
    public static int mapHeightPx;
    public static int cameraLeftLimit;
    public static int cameraRightLimit;
    public static int rightLimitPad = 10;
    public static int levelFloorY = 120;
    public static int bottomPad = 15;
    /**
     * Hero life, power, grenades and stick energy carried from one level to the next.
     * saveHeroState writes them and initHero reads them.
     */
    public int savedEnergy = 0;
    public int savedSkillCharge = 0;
    public int savedGrenades = 0;
    public int savedAmmo = 0;
    /**
     * Type 0 is priced 2 and type 1 is priced 4 by handlePurchaseResult, which overrides the
     * starting price of 1. purchaseCode names the item for sendPayment.
     */
    public static int purchaseType = 0;
    public static String purchaseCode = "0001";
    public static int purchasePrice = 1;
    /**
     * When true, startPurchase runs the payment on its own thread.
     */
    public boolean payInThread = true;
    /**
     * -1 while a payment runs, 1 on success and 13 on failure. Only a value above 0 moves state 33
     * on.
     */
    private byte purchaseResult;
    /**
     * Set once the last level has been cleared. It makes state 16 show the win text and hides the
     * supply question.
     */
    private static boolean gameCompleted = false;
    private int tipCounter = 0;
    /**
     * Flags for where the shop and payment screens return to. shopAfterLevel means the shop was
     * opened after a level, buyingInPlay means the purchase came from a play shortcut,
     * buyingContinue means a revive is being bought, and skipRespawn means initHero should give a
     * fresh hero.
     */
    private static boolean shopAfterLevel = false;
    private static boolean buyingInPlay = false;
    private static boolean buyingContinue = false;
    private static boolean skipRespawn = false;
    /**
     * Frames in state 12. Frame 1 raises currentLevel for the next load.
     */
    public int tipTimer = 0;
    /**
     * purchasePending makes state 33 start the payment on its next frame and is then cleared.
     * purchaseStarted is set with it.
     */
    public boolean purchasePending = false;
    private boolean purchaseStarted = false;
    /**
     * Current size of the growing speech boxes. They change by speechStep per frame up to a height
     * of screenHeight*2/speechDivisor.
     */
    public int speechWidth = 0;
    public int speechHeight = 0;
    public int speechStep = 8;
    public int speechDivisor = 6;
    /**
     * Cleared by hideNotify and set by showNotify. While it is false, run neither updates nor
     * paints.
     */
    public static boolean showing = true;
    public Player player = null;
    /**
     * 0 turns music on and 1 turns it off. It is stored as byte 1 of the record.
     */
    public static byte musicSetting = 0;
    public static boolean musicEnabled = false;
    /**
     * Track to play again in showNotify after the app returns to the foreground.
     */
    public static int savedMusicTrack = 0;
    /**
     * Level 1 to 5. It picks the map file and tile sheet, and saveRecord stores it as the highest
     * level reached.
     */
    public byte currentLevel = 1;
    /**
     * Highest level from the record store, read each frame of the level select. It limits
     * levelCursor.
     */
    public byte savedLevel = 0;
    /**
     * Name of the record store that holds the two-byte record.
     */
    public static String recordStoreName = "TheHeroicOfGuDan";

    /**
     * If any step throws, the error is printed and the game thread is not started.
     */
    public GameScreen(GameMIDlet midlet) {
        try {
            // The canvas width is used as is, but the height is fixed at 320, and every layout
            // below uses that value.
            initFonts(getWidth(), 320);
            this.logoImage = Image.createImage("/logo.png");
            this.currentLevel = 1;
            // The first state shows the logo.
            setScreenState((byte) 0);
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage("/back.png");
            }
            this.midlet = midlet;
            // The text table has to be loaded before the thread starts, since later paint states
            // read words and wrappedLines.
            loadGameWords();
            // The thread starts last, so the first frame sees a fully set-up canvas.
            new Thread(this).start();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" GameCanvas err ").append(ex).toString());
        }
    }

    /**
     * Sets the screen size shared by all drawing code, the map's 50 px vertical offset and three
     * proportional fonts. It then measures one wide character and the small font's line height,
     * which the text layouts use.
     */
    private static void initFonts(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        offsetY = 50;
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        charWidth = smallFont.stringWidth("\u6211");
        lineHeight = smallFont.getHeight();
    }

    private static void setScreenState(byte state) {
        screenState = state;
    }

    /**
     * Frame length as an int, for the logo timer.
     */
    private int getFrameDelay() {
        return (int) frameDelayMs;
    }

    /**
     * Also resets the clip to the whole screen, so that drawing after it is not limited by a clip
     * left over from an earlier step.
     */
    private static void fillBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void fillWhite(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Intro timeline on stepCounter in state 4. Steps 1 to 7 load data. Steps 8 to 25 run the hero
     * in from the left with animation 1, moving screenWidth/32 per frame (7 px on a 240 px
     * screen). Steps 26 to 50 play animation 7 and steps 51 to 66 play animation 0, both at the
     * centre of the screen.
     */
    private final void drawIntro(Graphics graphics) {
        if (stepCounter > 7) {
            if (stepCounter <= 25) {
                this.scrollX += screenWidth / 32;
                drawIntroHero(graphics, 1, this.scrollX, screenHeight / 2);
                if (stepCounter == 25) {
                    // The frame is reset at the last step of each phase, so the next animation
                    // starts from its first frame.
                    this.heroSprite.frame = 0;
                }
            } else if (stepCounter <= 50) {
                drawIntroHero(graphics, 7, screenWidth / 2, screenHeight / 2);
                if (stepCounter == 50) {
                    this.heroSprite.frame = 0;
                }
            } else if (stepCounter <= 66) {
                drawIntroHero(graphics, 0, screenWidth / 2, screenHeight / 2);
                if (stepCounter == 66) {
                    this.heroSprite.frame = 0;
                }
            }
        }
    }

    /**
     * Loads the hero images and creates heroSprite only if they are missing, so this can be called
     * every frame. The camera is zeroed before the sprite is drawn.
     */
    private void drawIntroHero(Graphics graphics, int animId, int x, int y) {
        try {
            if (this.spriteImages[4] == null) {
                this.spriteImages[4] = Image.createImage("/character.png");
            }
            if (this.spriteImages[8] == null) {
                this.spriteImages[8] = Image.createImage("/zhujiuyingz.png");
            }
            cameraY = 0;
            cameraX = 0;
            if (this.heroSprite == null) {
                this.heroSprite = new Enemy(this.spriteImages, "/hero.bin", 100, 10, 10);
            }
            this.heroSprite.active = true;
            this.heroSprite.animState = animId;
            this.heroSprite.setPosition(x, y);
            // The frame wraps at the animation length. With six frames it goes 0 to 5 and then
            // back to 0.
            this.heroSprite.frame++;
            this.heroSprite.frame %= this.heroSprite.animations[animId].length;
            this.heroSprite.draw(graphics);
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" ***Draw_temp_Sprite err e=").append(ex).toString());
        }
    }

    /**
     * Reads words.bin as a list of tagged entries. A byte 1 is followed by a UTF string in the
     * next slot, 99 ends the list, and any other byte is skipped. At the end, entry 0 becomes the
     * stage text: it is made multi-line, wrapped to screenWidth-10 with breaks after ',' '.' or a
     * newline, and then released.
     */
    private void loadGameWords() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/words.bin"));
            int reading = 1;
            int index = -1;
            while (true) {
                // The end flag is checked at the top of the next pass, so the 99 marker only stops
                // the reading.
                if (reading == 0) {
                    words[0] = fixNewlines(words[0]);
                    this.wrappedLines = wrapText(words[0], smallFont, screenWidth - 10, ",.\n");
                    wrappedLineCount = this.wrappedLines.size();
                    words[0] = null;
                    stream.close();
                    return;
                }
                // 1 = a text entry follows, 99 = end of file
                switch (stream.readByte()) {
                    case 1:
                        index++;
                        words[index] = stream.readUTF();
                        break;
                    case 99:
                        reading = 0;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_Game_Words err e=").append(ex).toString());
        }
    }

    /**
     * Replaces each two-character sequence of a backslash and 'n' with a real newline plus a
     * space, keeping the length. For example "ab\\ncd" becomes "ab", a newline, then " cd".
     */
    private static String fixNewlines(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int k = 0; k < length - 1; ++k) {
            if (chars[k] == '\\' && chars[k + 1] == 'n') {
                chars[k] = '\n';
                chars[k + 1] = ' ';
            }
        }
        return new String(chars);
    }

    /**
     * Greedy line wrapper. Each pass cuts one line from the front of rest, preferring an explicit
     * newline if the text before it fits. Otherwise it looks for the longest prefix that fits,
     * then backs up to just after a break character if there is one. lastCut starts the search
     * from the previous line's length, because lines tend to be of similar length, which saves
     * stringWidth calls.
     */
    private static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector lines = new Vector();
        String rest = text;
        int lastCut = 1;

        try {
            while (!rest.equals("")) {
                int cut;
                // A newline at index 0 or not present leaves cut at 0 or -1. A newline further in
                // is used only if the text before it is narrower than maxWidth, and otherwise cut
                // becomes -1 and a width search follows.
                if ((cut = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, cut - 1)) >= maxWidth) {
                    cut = -1;
                }

                findCut: {
                    if (cut == -1) {
                        // If the remaining text is shorter than the previous line, all of it is
                        // taken as the last line.
                        if (lastCut > rest.length()) {
                            cut = rest.length();
                        } else {
                            cut = lastCut;
                            // Walks one character at a time, back if the guess is too wide and
                            // forward if not, until the prefix fits and one more character would
                            // not fit, or the end of rest is reached. With 12 px characters and
                            // maxWidth 100, a guess of 1 walks up to 8, since 96 fits and 108 does
                            // not.
                            int step = font.stringWidth(rest.substring(0, cut)) > maxWidth ? -1 : 1;
                            if (cut < rest.length()) {
                                while ((font.stringWidth(rest.substring(0, cut)) > maxWidth
                                        || font.stringWidth(rest.substring(0, cut + 1)) <= maxWidth)
                                        && (cut += step) != rest.length()) {
                                }
                            }
                        }

                        // prefer breaking after one of the break characters
                        if (!breakChars.equals("")) {
                            // The fitted position is kept, so it can be restored if no break
                            // character is found between it and the start of the line.
                            int fitCut = cut;
                            if (cut < rest.length()) {
                                do {
                                    // Tests the character just before the cut, so a comma or full
                                    // stop stays at the end of the current line.
                                    if (breakChars.indexOf(rest.substring(cut - 1, cut)) != -1) {
                                        break findCut;
                                    }
                                } while (--cut != 0);
                                cut = fitCut;
                            }
                        }
                    }
                }

                // The length of this line becomes the starting guess for the next one.
                lastCut = cut;
                lines.addElement(rest.substring(0, cut));
                if (cut == rest.length()) {
                    rest = "";
                } else {
                    rest = rest.substring(cut);
                    // A newline left at the front is dropped, so the next line does not start with
                    // an empty break.
                    if (rest.substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }
                }
            }

            return lines;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("getSubsection:").append(ex).toString());
            return lines;
        }
    }

    /**
     * Loads the images of namesList[start..end], bounds included, into the same slots of imgs from
     * the jar root, and skips slots already filled. The first failure stops the rest of the range
     * and prints the index that failed.
     */
    private static void loadImages(Image[] imgs, String[] namesList, int start, int end) {
        int current = 0;

        try {
            for (int i = start; i <= end; i++) {
                current = i;
                if (imgs[i] == null) {
                    imgs[i] = Image.createImage(new StringBuffer("/").append(namesList[i]).toString());
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" LoadingImage err :").append(ex).append(" sin= ").append(current).toString());
        }
    }

    /**
     * Levels 1 and 2 share one tile sheet and levels 3 and 4 another. A level number outside 1 to
     * 5 leaves mapTiles as it was. The sheet's width in tiles must match the column count used in
     * drawMapLayer.
     */
    private void loadMapImages() {
        try {
            switch (this.currentLevel) {
                case 1:
                case 2:
                    this.mapTiles = Image.createImage("/map1.png");
                    break;
                case 3:
                case 4:
                    this.mapTiles = Image.createImage("/map3.png");
                    break;
                case 5:
                    this.mapTiles = Image.createImage("/map5.png");
                    break;
                default:
                    break;
            }

            this.attributeImage = Image.createImage("/attribute.png");
            this.heroIconImage = Image.createImage("/heroxong.png");
        } catch (IOException ex) {
            System.out.println(new StringBuffer(" LoadMap err ").append(ex).toString());
        }
    }

    /**
     * Bar for state 4. progress is stepCounter, 0 to 66, drawn on an 80 px bar centred at 8/9 of
     * the screen height. Step 33 gives 40 px and 50%.
     */
    private static void drawLoadingBar(Graphics graphics, int progress) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect((screenWidth - 80 >> 1) - 1, screenHeight * 8 / 9 - 1, 82, 5);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 80 >> 1, screenHeight * 8 / 9, 80, 3);
        graphics.setColor(0x00FF00);
        graphics.fillRect(screenWidth - 80 >> 1, screenHeight * 8 / 9, 80 * progress / 66, 3);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(smallFont);
        // Integer percentage; step 66 gives exactly 100.
        graphics.drawString(new StringBuffer("\u52a0\u8f7d..").append(progress * 100 / 66).append("%").toString(), screenWidth >> 1, screenHeight * 7 / 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Counts up the time per painted frame and switches to state 1 one frame before the total
     * would reach 1200 ms.
     */
    private void drawLogoScreen(Graphics graphics) {
        try {
            this.elapsedMs += this.getFrameDelay();
            if (this.elapsedMs + this.getFrameDelay() >= 1200L) {
                setScreenState((byte) 1);
            }

            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, this.anchorCenter);
            graphics.setColor(238, 25, 33);
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" drawLogo err e=").append(ex).toString());
        }
    }

    /**
     * Black fill with the background image centred on it, used under the main menu and the startup
     * loading bar.
     */
    private void drawBackground(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.backgroundImage, screenWidth >> 1, screenHeight >> 1, this.anchorCenter);
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" drawBG err ex=").append(ex).toString());
        }
    }

    /**
     * Wipe effect. A fixed 240 by 320 area is filled white, then a 20 by 11 grid of black squares
     * at a 30 px pitch is drawn, each animTick pixels wide. As animTick grows from 1 to 30 the
     * squares grow until they touch, then it wraps to 0.
     */
    private void drawCheckerBoard(Graphics graphics) {
        if (++this.animTick > 30) {
            this.animTick = 0;
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);

        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 11; ++row) {
                graphics.fillRect(col * 30, row * 30, this.animTick, this.animTick);
            }
        }
    }

    /**
     * Frames the play view with the two curtain panel images. The bottom one is anchored 20 px
     * below the screen edge, so part of it falls outside the screen.
     */
    private void drawBottomBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.uiImages[13], 0, 0, this.anchorTopLeft);
        graphics.drawImage(this.uiImages[14], 0, screenHeight + 20, this.anchorBottomLeft);
    }

    /**
     * Draws the current state only. Inputs, timers and state changes live in updateGame, except
     * the few counters advanced here (state 1's stageTimer, state 10's pan, the curtain slide and
     * the hit flash timer). Each of those counts painted frames.
     */
    public final void paint(Graphics graphics) {
        // Stored for drawOutlinedText, which draws without a Graphics parameter.
        this.currentGraphics = graphics;

        try {
            switch (screenState) {
                case 0:
                    this.drawLogoScreen(graphics);
                    return;
                case 1:
                    // State 1 runs the checkerboard wipe for 31 painted frames and then starts the
                    // startup loading.
                    this.drawCheckerBoard(graphics);
                    if (++this.stageTimer > 30) {
                        this.stageTimer = 0;
                        setScreenState((byte) 3);
                        return;
                    }
                    break;
                case 2:
                    this.drawBackground(graphics);
                    // The menu strip has one 16 px tall entry per row. The 57 by 16 clip shows one
                    // of them, and the strip is raised by menuIndex*16, so row 2 draws it 32 px
                    // higher.
                    graphics.drawImage(this.uiImages[7], screenWidth >> 1, screenHeight - 28, this.iconAnchor);
                    graphics.setClip(screenWidth - 60 >> 1, screenHeight - 28, 57, 16);
                    graphics.drawImage(this.uiImages[6], screenWidth - 60 >> 1, screenHeight - 28 - this.menuIndex * 16, this.anchorTopLeft);
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    return;
                case 3:
                    this.drawBackground(graphics);
                    this.drawSplashProgress(graphics);
                    return;
                case 4:
                    fillBlack(graphics);
                    this.drawIntro(graphics);
                    // State 4 paints the intro hero over black with the load percentage.
                    drawLoadingBar(graphics, stepCounter);
                    return;
                case 5:
                    try {
                        fillBlack(graphics);
                        // Play view in this order: map, sprites sorted by y, status panel,
                        // scrolling instructions, stick gauge, timed hint, enemy health bar. After
                        // that come the pause overlay and the curtain frame.
                        if (this.stickImage == null) {
                            this.stickImage = Image.createImage("/stick.png");
                        }

                        this.drawMapLayer(graphics);
                        drawEnemies(graphics);
                        this.drawHeroBlood(graphics);
                        graphics.setColor(0xFFFFFF);
                        // The instruction text scrolls along the 16 px just above the bottom of
                        // the map.
                        drawScrollingTextFast(graphics, this.shopItemTexts[4], screenWidth, mapRows * tileHeight - 16 + offsetY);
                        // Stick gauge, shown while the hero holds the stick. The stick energy
                        // (ammo) 0 to 50 maps straight to pixels inside the 50 px frame.
                        if (enemySprites[heroIndex].shielded && enemySprites[heroIndex].ammo >= 0) {
                            graphics.drawRect(0, 53, this.stickImage.getWidth() + 1, this.stickImage.getHeight() + 1);
                            graphics.drawImage(this.stickImage, 10, 55, this.iconAnchor);
                            graphics.drawRect(24, 62, 50, 3);
                            // setColor(int) ignores the top byte, so this colour is plain green.
                            graphics.setColor(0xFF00FF00);
                            graphics.fillRect(25, 63, enemySprites[heroIndex].ammo, 2);
                        }

                        // The hint stays for 16 frames. The timer counts 1 to 16 and the flag is
                        // cleared once it passes 15.
                        if (hitFlash) {
                            ++hitFlashTimer;
                            this.drawHint(graphics, hitFlashType);
                            if (hitFlashTimer > 15) {
                                hitFlashTimer = 0;
                                hitFlash = false;
                            }
                        }

                        this.drawUiBar(graphics);
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer(" paint err **** GAME_PLAYING").append(ex).toString());
                    }

                    // The pause menu is drawn after the play view, so it covers it.
                    if (paused) {
                        this.drawPauseMenu(graphics);
                    }

                    this.drawBottomBar(graphics);
                    return;
                case 6:
                    this.drawEndingScreen(graphics);
                    return;
                case 7:
                    fillBlack(graphics);
                    // Level select: the curtain opens first, then the card, list and soft-key
                    // buttons appear.
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        this.drawLevelSelect(graphics);
                        this.drawDialogBar(graphics, this.uiImages[10], null, this.uiImages[11], this.hintState);
                        return;
                    }
                    break;
                case 8:
                    fillBlack(graphics);
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0x00FF00);
                        graphics.setFont(smallFont);

                        // Eight lines, words[5] to words[12], bottom-anchored one line apart from
                        // the third line down.
                        for (int line = 0; line < 8; ++line) {
                            graphics.drawString(words[5 + line], 5, 2 + (2 + line) * lineHeight, this.anchorBottomLeft);
                        }

                        this.drawDialogBar(graphics, null, null, this.uiImages[11], this.hintState);
                        return;
                    }
                    break;
                case 9:
                    fillBlack(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        this.drawMusicMenu(graphics);
                        this.drawDialogBar(graphics, null, null, this.uiImages[11], this.hintState);
                        return;
                    }
                    break;
                case 10:
                    // The camera pan runs here as well as in updateGame. Each frame therefore
                    // moves the right limit twice, then positions the camera and draws the play
                    // view without input.
                    this.updateMapScroll();
                    clampCamera(cameraLeftLimit, cameraRightLimit);
                    try {
                        fillBlack(graphics);
                        if (this.stickImage == null) {
                            this.stickImage = Image.createImage("/stick.png");
                        }

                        this.drawMapLayer(graphics);
                        drawEnemies(graphics);
                        this.drawHeroBlood(graphics);
                        graphics.setColor(0xFFFFFF);
                        drawScrollingTextFast(graphics, this.shopItemTexts[4], screenWidth, mapRows * tileHeight - 16 + offsetY);
                        if (enemySprites[heroIndex].shielded && enemySprites[heroIndex].ammo >= 0) {
                            graphics.drawRect(0, 53, this.stickImage.getWidth() + 1, this.stickImage.getHeight() + 1);
                            graphics.drawImage(this.stickImage, 10, 55, this.iconAnchor);
                            graphics.drawRect(24, 62, 50, 3);
                            graphics.setColor(0xFF00FF00);
                            graphics.fillRect(25, 63, enemySprites[heroIndex].ammo, 2);
                        }

                        if (hitFlash) {
                            ++hitFlashTimer;
                            // In state 10 a pending hit flash shows only the life image above the
                            // hero.
                            this.drawHeroLife(graphics);
                            if (hitFlashTimer > 15) {
                                hitFlashTimer = 0;
                                hitFlash = false;
                            }
                        }

                        this.drawUiBar(graphics);
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer(" paint err **** GAME_STAGE_SCREEN_MOVE").append(ex).toString());
                    }

                    this.drawBottomBar(graphics);
                    return;
                case 12:
                    fillBlack(graphics);
                    this.drawSupplyOffer(graphics);
                    // The question appears once the slide-in has finished at fishOffset 100, and
                    // never after the last level.
                    if (!gameCompleted && this.fishOffset == 100) {
                        this.drawBlinkText(graphics, "\u662f\u5426\u9700\u8981\u8865\u7ed9\uff1f", screenHeight - 45, 0xFF00FF);
                        return;
                    }
                    break;
                case 13:
                    fillBlack(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // The curtain is drawn a second time so its panels cover the text while
                        // they open. Each call also advances the slide.
                        this.drawStageIntro(graphics, cursorLine);
                        this.drawCurtain(graphics);
                        this.drawDialogBar(graphics, null, this.uiImages[12], this.uiImages[11], this.hintState);
                        return;
                    }
                    break;
                case 14:
                    // Stops the music and ends the run loop, which then quits the app.
                    this.stopSound();
                    this.exitRequested = true;
                    return;
                case 15:
                    fillBlack(graphics);
                    // Game over: two black bars, animTick wide, close in from the left edge and
                    // from x 240 over the centred image.
                    graphics.drawImage(this.roleOverImage, screenWidth >> 1, screenHeight >> 1, this.anchorCenter);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.animTick, screenHeight);
                    graphics.fillRect(240 - this.animTick, 0, this.animTick, screenHeight);
                    return;
                case 16:
                    fillBlack(graphics);
                    // State 16 shows the checkerboard on its first frame and the win screen with a
                    // blinking prompt after that.
                    if (this.counter == 1) {
                        this.drawCheckerBoard(graphics);
                        return;
                    }
                    if (this.counter > 1) {
                        this.drawWinScreen(graphics, gameCompleted);
                        this.drawBlinkText(graphics, "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", screenHeight - 40, 0);
                        return;
                    }
                    break;
                case 33:
                    graphics.setColor(109, 207, 246);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    // The message is roughly centred by starting two character widths left of the
                    // middle.
                    graphics.drawString("\u6b63\u5728\u53d1\u9001.....", screenWidth / 2 - 2 * charWidth, screenHeight / 2 - lineHeight / 2, this.anchorTopLeft);
                    return;
                case 50:
                    fillBlack(graphics);
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // Post-increment: only the first frame after the curtain opens resets the
                        // conversation to its growing phase.
                        if (this.conversationFrame++ == 0) {
                            conversationState = 0;
                        }

                        this.drawConversation(graphics);
                        this.drawDialogBar(graphics, this.tiaoguoImages[0], null, null, this.hintState);
                        return;
                    }
                    break;
                case 51:
                    // The shop can be opened from play, where the curtain and button images may
                    // not be loaded yet, so any missing one is loaded here.
                    if (this.uiImages[13] == null || this.uiImages[14] == null || this.uiImages[10] == null || this.uiImages[11] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        loadImages(this.uiImages, this.uiImageNames, 10, 11);
                    }

                    fillBlack(graphics);
                    this.curtainClosed = this.drawCurtain(graphics);
                    if (this.curtainClosed) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawShop(graphics);
                        this.drawCurtain(graphics);
                        this.drawDialogBar(graphics, this.uiImages[10], null, this.uiImages[11], this.hintState);
                        return;
                    }
                    break;
                // Payment result screens: messageLines set by updateGame, drawn over black.
                case 102:
                case 103:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.messageLines != null) {
                        drawTextLines(graphics, this.messageLines);
                        return;
                    }
                    break;
                case 107:
                case 108:
                case 109:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.messageLines != null) {
                        drawTextLines(graphics, this.messageLines);
                        return;
                    }
                    break;
                default:
                    return;
            }
        } catch (RuntimeException ex) {
            System.out.println(new StringBuffer(" paint err ").append(ex).toString());
        }
    }

    /**
     * Centres the block of lines vertically. With a height of 320, lineHeight 16 and six lines,
     * the first line starts at (320-96)/2 = 112.
     */
    private static void drawTextLines(Graphics graphics, String[] lines) {
        if (lines == null) {
            return;
        }
        graphics.setColor(255, 0, 0);
        graphics.setFont(smallFont);
        int y = screenHeight - lineHeight * lines.length >> 1;

        for (int line = 0; line < lines.length; ++line) {
            graphics.drawString(lines[line], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

        // The revive offer adds a white strip with the two soft key labels at its left and right
        // ends.
        if (screenState == 107) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
            graphics.setColor(0);
            graphics.drawString("\u662f", 0, screenHeight - lineHeight, 0);
            graphics.drawString("\u5426", screenWidth, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Marquee shown in the middle screenWidth-60 px of the screen. The text starts at x and moves
     * left 4 px per frame, and the offset wraps to 0 after three screen widths, so it comes back
     * in from the right.
     */
    private static void drawScrollingText(Graphics graphics, String s, int x, int y) {
        graphics.setClip(30, y, screenWidth - 60, lineHeight);
        textScrollOffset += 4;
        textScrollOffset = textScrollOffset > screenWidth * 3 ? 0 : textScrollOffset;
        x -= textScrollOffset;
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Full-width marquee that moves 3 px per frame and wraps after five screen widths. It shares
     * textScrollOffset with drawScrollingText.
     */
    private static void drawScrollingTextFast(Graphics graphics, String s, int x, int y) {
        graphics.setClip(0, y, screenWidth, lineHeight);
        textScrollOffset += 3;
        textScrollOffset = textScrollOffset > screenWidth * 5 ? 0 : textScrollOffset;
        x -= textScrollOffset;
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shop page: a title, a grey panel and a 2 by 2 grid of 34 px cells. The grid starts at
     * ((screenWidth-68)/2, (screenHeight-50)/2), so a 240 by 320 screen gives (86, 135). Then come
     * the item icons, a flashing cursor and the scrolling text of the selected item.
     */
    private void drawShop(Graphics graphics) {
        try {
            graphics.drawString("\u5546\u5e97", screenWidth >> 1, 60, this.anchorBottomCenter);
            graphics.setColor(149, 149, 149);
            graphics.fillRect(screenWidth / 3 - 21, screenHeight / 3 + 1, 128, 130);
            graphics.setColor(225, 225, 225);
            graphics.drawRect(screenWidth / 3 - 22, screenHeight / 3, 129, 131);
            graphics.setColor(0);
            graphics.fillRect(screenWidth / 3, screenHeight / 3 + 19, 89, 87);
            graphics.setColor(0xFFFFFF);
            this.shopGridX = (screenWidth - 34 * shopCellScale) / 2;
            this.shopGridY = (screenHeight - 25 * shopCellScale) / 2;
            graphics.drawLine(this.shopGridX, this.shopGridY, this.shopGridX + 34 * shopCellScale, this.shopGridY);
            graphics.drawLine(this.shopGridX, this.shopGridY, this.shopGridX, this.shopGridY + 34 * shopCellScale);
            graphics.drawLine(this.shopGridX, this.shopGridY + 34 * shopCellScale, this.shopGridX + 34 * shopCellScale, this.shopGridY + 34 * shopCellScale);
            graphics.drawLine(this.shopGridX + 34 * shopCellScale, this.shopGridY, this.shopGridX + 34 * shopCellScale, this.shopGridY + 34 * shopCellScale);
            // With shopCellScaleAlt at 1, the lines at 34*shopCellScaleAlt fall on the same middle
            // lines as the plain 34 offsets.
            graphics.drawLine(this.shopGridX + 34, this.shopGridY, this.shopGridX + 34, this.shopGridY + 34 * shopCellScale);
            graphics.drawLine(this.shopGridX + 34 * shopCellScaleAlt, this.shopGridY, this.shopGridX + 34 * shopCellScaleAlt, this.shopGridY + 34 * shopCellScale);
            graphics.drawLine(this.shopGridX, this.shopGridY + 34, this.shopGridX + 34 * shopCellScale, this.shopGridY + 34);
            graphics.drawLine(this.shopGridX, this.shopGridY + 34 * shopCellScaleAlt, this.shopGridX + 34 * shopCellScale, this.shopGridY + 34 * shopCellScaleAlt);
            this.drawShopItems(graphics);
            // The tick changes every frame, so the cursor alternates between red and white.
            ++this.shopFlashTick;
            drawShopCell(graphics, 0xFF0000, this.shopCursorX, this.shopCursorY, this.shopFlashTick);
            // Maps the cell to an item column by column: (0,0) gives 0, (0,1) gives 1, (1,0) gives
            // 2 and (1,1) gives 3. Any other pair keeps the previous index.
            if (this.shopSelX == 0 && this.shopSelY == 0) {
                this.shopItemIndex = 0;
            }

            if (this.shopSelX == 0 && this.shopSelY == 1) {
                this.shopItemIndex = 1;
            }

            if (this.shopSelX == 1 && this.shopSelY == 0) {
                this.shopItemIndex = 2;
            }

            if (this.shopSelX == 1 && this.shopSelY == 1) {
                this.shopItemIndex = 3;
            }

            drawScrollingText(graphics, this.shopItemTexts[this.shopItemIndex], screenWidth, screenHeight - 45);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 34 by 33 cell outline, in the given colour on even ticks and in white on odd ticks.
     */
    private static void drawShopCell(Graphics g, int color, int cellX, int cellY, int tick) {
        if (tick % 2 == 0) {
            g.setColor(color);
        } else {
            g.setColor(0xFFFFFF);
        }

        g.drawRect(cellX, cellY, 34, 33);
    }

    /**
     * Loads the shop icons on first use and draws them around the grid's centre point
     * (shopGridX+34, shopGridY+34), handOffset pixels out. It then works out the cursor cell's
     * pixel position, which drawShop draws right after this call.
     */
    private void drawShopItems(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (this.p2Image == null) {
                this.p2Image = Image.createImage("/p2.png");
            }

            if (this.yaoImage == null) {
                this.yaoImage = Image.createImage("/yao.png");
            }

            if (this.stickImage == null) {
                this.stickImage = Image.createImage("/stick.png");
            }

            graphics.drawImage(this.yaoImage, this.shopGridX + 16 + 34, this.shopGridY + 34 - this.handOffset - 3, this.iconAnchor);
            graphics.drawImage(this.p2Image, this.shopGridX + 34 - 20, this.shopGridY + 34 - this.handOffset, this.iconAnchor);
            graphics.drawImage(this.hudIcons[4], this.shopGridX + 14 + 34, this.shopGridY + 34 + this.handOffset - 10, this.iconAnchor);
            graphics.drawImage(this.stickImage, this.shopGridX + 34 - 18, this.shopGridY + 34 + this.handOffset - 12, this.iconAnchor);
            // The selection indexes go from 0 to 1, so the cursor sits at the grid origin plus 0
            // or 34 px on each axis.
            this.shopCursorX = this.shopGridX + 34 * this.shopSelX;
            this.shopCursorY = this.shopGridY + 34 * this.shopSelY;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the text on each call made while counter is even, and draws it centred at y only in
     * the visible phase.
     */
    private void drawBlinkText(Graphics g, String text, int y, int color) {
        if (counter % 2 == 0) {
            blinkOn = !blinkOn;
        }

        if (blinkOn) {
            g.setColor(color);
            g.setFont(smallFont);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(text, screenWidth / 2, y, this.anchorTopCenter);
        }
    }

    /**
     * Supply screen: one image slides in from the left edge to x 50, the other from x 220 to 120,
     * and the soft key labels go on a white strip at the bottom.
     */
    private void drawSupplyOffer(Graphics graphics) {
        try {
            if (this.renImage == null) {
                this.renImage = Image.createImage("/ren.png");
            }

            if (this.fishImage == null) {
                this.fishImage = Image.createImage("/fish.png");
            }

            if (this.renImage != null) {
                graphics.drawImage(this.renImage, this.renOffset, (screenHeight >> 1) - 40, this.anchorBottomCenter);
            }

            if (this.fishImage != null) {
                graphics.drawImage(this.fishImage, 220 - this.fishOffset, screenHeight / 2 + 40 - 40, this.anchorBottomCenter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
        this.drawOutlinedText("\u662f", 0, screenHeight - lineHeight, 0xFFFEC0, 0x743D01, this.anchorTopLeft, smallFont);
        this.drawOutlinedText("\u5426", screenWidth, screenHeight - lineHeight, 0xFFFEC0, 0x743D01, this.anchorTopRight, smallFont);
    }

    /**
     * Draws the text eight times in the outline colour, offset by one pixel in every direction,
     * then once in the fill colour on top, and puts the small font back. It only works while paint
     * is running, because it uses currentGraphics.
     */
    private void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor, Font font) {
        this.currentGraphics.setFont(font);
        this.currentGraphics.setColor(outlineColor);
        this.currentGraphics.drawString(text, x - 1, y - 1, anchor);
        this.currentGraphics.drawString(text, x + 1, y + 1, anchor);
        this.currentGraphics.drawString(text, x - 1, y + 1, anchor);
        this.currentGraphics.drawString(text, x + 1, y - 1, anchor);
        this.currentGraphics.drawString(text, x - 1, y, anchor);
        this.currentGraphics.drawString(text, x + 1, y, anchor);
        this.currentGraphics.drawString(text, x, y + 1, anchor);
        this.currentGraphics.drawString(text, x, y - 1, anchor);
        this.currentGraphics.setColor(fillColor);
        this.currentGraphics.drawString(text, x, y, anchor);
        this.currentGraphics.setFont(smallFont);
    }

    /**
     * Win screen: a bordered yellow panel. showText adds the congratulation line in the large
     * font.
     */
    private void drawWinScreen(Graphics graphics, boolean showText) {
        fillWhite(graphics);
        graphics.setColor(86, 86, 60);
        graphics.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        graphics.setColor(225, 225, 105);
        graphics.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
        graphics.setColor(0);
        graphics.setFont(largeFont);
        if (showText) {
            graphics.drawString("\u606d\u559c\u4f60,\u901a\u5173\u4e86!!", screenWidth / 2, screenHeight / 2, this.anchorBottomCenter);
        }
    }

    /**
     * Shown after saving from the pause menu: words 44 to 46, then words 47 and 48 with the
     * current level between them.
     */
    private void drawEndingScreen(Graphics graphics) {
        fillWhite(graphics);
        graphics.setColor(86, 86, 60);
        graphics.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        graphics.setColor(225, 225, 105);
        graphics.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
        graphics.setColor(0);
        graphics.setFont(mediumFont);
        graphics.drawString(words[44], 5, 4 * lineHeight, this.anchorBottomLeft);
        graphics.drawString(words[45], 5, 5 * lineHeight, this.anchorBottomLeft);
        graphics.drawString(words[46], 5, 6 * lineHeight, this.anchorBottomLeft);
        graphics.drawString(new StringBuffer(String.valueOf(words[47])).append(this.currentLevel).append(words[48]).toString(), 5, 7 * lineHeight, this.anchorBottomLeft);
    }

    /**
     * Startup bar: three lines in three greens, each loadProgress/23 of the inner width long. With
     * a width of 240 and progress 12, they reach x 12*232/23+3 = 124.
     */
    private void drawSplashProgress(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(2, screenHeight - 10, screenWidth - 5, 6);
        graphics.setColor(0);
        graphics.fillRect(3, screenHeight - 9, screenWidth - 6, 5);
        graphics.setColor(0x00FF00);
        graphics.drawLine(4, screenHeight - 6, this.loadProgress * (screenWidth - 8) / 23 + 3, screenHeight - 6);
        graphics.setColor(0x00BB00);
        graphics.drawLine(4, screenHeight - 7, this.loadProgress * (screenWidth - 8) / 23 + 3, screenHeight - 7);
        graphics.setColor(0x007700);
        graphics.drawLine(4, screenHeight - 8, this.loadProgress * (screenWidth - 8) / 23 + 3, screenHeight - 8);
    }

    /**
     * The card slides down 10 px per frame until it is centred, and only then is the level list
     * drawn. The clips assume a list image of five 17 px rows starting at listTop. Rows above the
     * cursor and rows after it up to savedLevel come from the plain list, the cursor row from the
     * highlight image, and rows beyond savedLevel stay hidden.
     */
    private void drawLevelSelect(Graphics graphics) {
        ++this.cardTick;
        if (this.cardTick == 1) {
            // The card starts half its height above the top of the screen.
            this.cardY = -this.uiImages[3].getHeight() / 2;
        }

        graphics.setClip(0, this.slideY, screenWidth, screenHeight);
        graphics.drawImage(this.uiImages[3], screenWidth, this.cardY, this.anchorRightCenter);
        this.cardY += 10;
        this.cardY = this.cardY >= screenHeight / 2 ? screenHeight / 2 : this.cardY;
        if (this.cardY == screenHeight / 2) {
            // Top of the list, matching the top edge of the list image centred at
            // screenHeight/2+8.
            int listTop = screenHeight / 2 + 8 - 42;
            // unlocked levels are shown, the rest stays hidden
            switch (this.levelCursor) {
                case 1:
                    // Worked through for cursor 2 with savedLevel 4: row 1 is shown from listTop,
                    // 17 px high, and rows 3 and 4 from listTop+34, 85*(4-2)/5 = 34 px high. A
                    // savedLevel below the cursor row gives a clip of height 0 or less, so nothing
                    // is drawn.
                    graphics.setClip(0, listTop + 17, screenWidth, 85 * (this.savedLevel - 1) / 5);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    break;
                case 2:
                    graphics.setClip(0, listTop, screenWidth, 17);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    graphics.setClip(0, listTop + 34, screenWidth, 85 * (this.savedLevel - 2) / 5);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    break;
                case 3:
                    graphics.setClip(0, listTop, screenWidth, 34);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    graphics.setClip(0, listTop + 51, screenWidth, 85 * (this.savedLevel - 3) / 5);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    break;
                case 4:
                    graphics.setClip(0, listTop, screenWidth, 51);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    graphics.setClip(0, listTop + 68, screenWidth, 85 * (this.savedLevel - 4) / 5);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    break;
                case 5:
                    graphics.setClip(0, listTop, screenWidth, 68);
                    graphics.drawImage(this.uiImages[5], screenWidth - 15, screenHeight / 2 + 8, this.anchorRightCenter);
                    break;
                default:
                    break;
            }

            // The selected row is clipped from the highlight image.
            graphics.setClip(0, listTop + (this.levelCursor - 1) * 17, screenWidth, 17);
            graphics.drawImage(this.uiImages[4], screenWidth - 20, screenHeight / 2 + 8, this.anchorRightCenter);
        }
    }

    /**
     * Lists words 1 to 4 one line apart and puts the marker image beside the row of the current
     * setting: the sixth line for 0 (music on) or the seventh for 1 (off).
     */
    private void drawMusicMenu(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int line = 0; line < 4; ++line) {
            graphics.drawString(words[1 + line], screenWidth / 2, (4 + line) * lineHeight, this.anchorBottomCenter);
        }

        if (musicSetting == 0) {
            graphics.drawImage(this.uiImages[2], screenWidth / 2 - 30, 6 * lineHeight - 5, this.anchorBottomCenter);
            return;
        }
        if (musicSetting == 1) {
            graphics.drawImage(this.uiImages[2], screenWidth / 2 - 30, 7 * lineHeight - 5, this.anchorBottomCenter);
            return;
        }
        // Any other setting value only prints an error message.
        System.out.println("\u97f3\u4e50\u8bbe\u7f6e\u5f00\u5173\u51fa\u9519!!");
    }

    /**
     * Pause menu: a filled band behind the strip, the frame image split into a top half above the
     * strip and a bottom half below it, the base strip, and then one seventh of the highlighted
     * strip at pauseMenuIndex. A 210 px wide strip has 30 px entries, so index 3 is lit from 90 px
     * in.
     */
    private void drawPauseMenu(Graphics graphics) {
        int wordsWidth = this.pauseMenuImages[1].getWidth();
        int wordsHeight = this.pauseMenuImages[1].getHeight();
        int frameWidth = this.pauseMenuImages[0].getWidth();
        int frameHeight = this.pauseMenuImages[0].getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xEAD8B5);
        graphics.drawRect(screenWidth / 2 - frameWidth / 2 + 2, screenHeight / 2 - wordsHeight / 2 - 5, frameWidth - 4, wordsHeight + 10);
        graphics.fillRect(screenWidth / 2 - frameWidth / 2 + 2, screenHeight / 2 - wordsHeight / 2 - 5, frameWidth - 4, wordsHeight + 10);
        graphics.setClip(screenWidth / 2 - frameWidth / 2, screenHeight / 2 - wordsHeight / 2 - frameHeight / 2, frameWidth, frameHeight / 2);
        graphics.drawImage(this.pauseMenuImages[0], screenWidth / 2, screenHeight / 2 - wordsHeight / 2 - frameHeight / 2, this.iconAnchor);
        graphics.setClip(screenWidth / 2 - frameWidth / 2, screenHeight / 2 + wordsHeight / 2 + 2, frameWidth, frameHeight / 2);
        graphics.drawImage(this.pauseMenuImages[0], screenWidth / 2, screenHeight / 2 + wordsHeight / 2 - frameHeight / 2, this.iconAnchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.pauseMenuImages[2], screenWidth / 2, screenHeight / 2, this.anchorCenter);
        // highlight the selected entry of the seven menu items
        graphics.setClip(screenWidth / 2 - wordsWidth / 2 + this.pauseMenuIndex * wordsWidth / 7, screenHeight / 2 - wordsHeight / 2, wordsWidth / 7, wordsHeight);
        graphics.drawImage(this.pauseMenuImages[1], screenWidth / 2, screenHeight / 2, this.anchorCenter);
    }

    /**
     * Conversation layout: the director portrait at the top right with a speech box to its left,
     * and the hero portrait at the bottom left with a box to its right. The boxes take their size
     * from speechWidth and speechHeight, and the text appears only in phase 1. With a height of
     * 320, the top box text ends at y 96 and the bottom one at y 224.
     */
    private final void drawConversation(Graphics g) {
        this.bubbleWidth = this.conversationImages[1].getWidth();
        this.bubbleHeight = this.conversationImages[1].getHeight();
        this.bubbleCols = screenWidth / this.bubbleWidth;
        this.bubbleLeft = screenWidth % this.bubbleWidth / 2;
        int topY = screenHeight * 1 / 10 + screenHeight * 1 / 5;
        int bottomY = screenHeight * 9 / 10 - screenHeight * 1 / 5;
        g.setColor(0x00BB00);
        g.setFont(smallFont);
        g.drawImage(this.directorImages[1], this.bubbleLeft + (this.bubbleCols - 1) * this.bubbleWidth, screenHeight * 1 / 10, this.anchorTopLeft);
        g.drawRoundRect(this.bubbleLeft + 2, screenHeight * 1 / 10 - 2, this.speechWidth - 5, this.speechHeight, 8, 8);
        g.drawImage(this.conversationImages[1], this.bubbleLeft + 2, screenHeight * 9 / 10 - this.bubbleHeight, this.anchorTopLeft);
        g.drawRoundRect(this.bubbleLeft + this.bubbleWidth + 2, screenHeight * 9 / 10 - screenHeight * 2 / 5 + 2, this.speechWidth - 5, this.speechHeight, 8, 8);
        g.setColor(0x00BB00);
        g.setFont(smallFont);
        if (conversationState == 1) {
            // Steps 0, 3, 6 and 7 show several lines in the top box, and steps 1 and 5 in the
            // bottom box. The other steps show one fixed line each: 2 and 9 at the bottom, 4, 8
            // and 10 at the top.
            switch (this.conversationIndex) {
                case 0:
                case 3:
                case 6:
                case 7:
                    for (int i = 0; i < this.lineCounts[this.conversationIndex]; ++i) {
                        g.drawString(words[16 + this.conversationOffset + i], this.bubbleLeft + 5, topY + (i - 1) * (lineHeight + 1) + 1, this.anchorBottomLeft);
                    }
                    return;
                case 1:
                case 5:
                    for (int i = 0; i < this.lineCounts[this.conversationIndex]; ++i) {
                        g.drawString(words[16 + this.conversationOffset + i], this.bubbleLeft + this.bubbleWidth + 5, bottomY + (i - 1) * (lineHeight + 1) + 1, this.anchorBottomLeft);
                    }
                    return;
                case 2:
                    g.drawString(words[22], this.bubbleLeft + this.bubbleWidth + 5, bottomY - lineHeight + 1, this.anchorBottomLeft);
                    return;
                case 4:
                    g.drawString(words[26], this.bubbleLeft + 5, topY - lineHeight + 1, this.anchorBottomLeft);
                    return;
                case 8:
                    g.drawString(words[36], this.bubbleLeft + 5, topY - lineHeight + 1, this.anchorBottomLeft);
                    return;
                case 9:
                    g.drawString(words[37], this.bubbleLeft + this.bubbleWidth + 5, bottomY - lineHeight + 1, this.anchorBottomLeft);
                    return;
                case 10:
                    g.drawString(words[38], this.bubbleLeft + 5, topY - lineHeight + 1, this.anchorBottomLeft);
                    return;
                default:
                    System.out.println("default***");
                    break;
            }
        }
    }

    /**
     * Loads the two director images and the two hero portraits into slots 1 and 2 of new arrays.
     * Slot 0 stays empty, and drawConversation reads slot 1 of each.
     */
    private final void loadConversationImages() {
        try {
            this.directorImages = new Image[3];
            this.conversationImages = new Image[3];
            if (this.directorImages[1] == null) {
                this.directorImages[1] = Image.createImage("/director.png");
            }

            if (this.directorImages[2] == null) {
                this.directorImages[2] = Image.createImage("/director1.png");
            }

            if (this.conversationImages[1] == null) {
                this.conversationImages[1] = Image.createImage("/heroxong.png");
            }

            if (this.conversationImages[2] != null) {
                return;
            }
            this.conversationImages[2] = Image.createImage("/heroxong1.png");
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_ConversationImage err ").append(ex).toString());
        }
    }

    private final void drawStageIntro(Graphics g, int offset) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FF00);
        g.drawString(words[15], screenWidth / 2 - 25, screenHeight * (1 + offset) / 9, this.anchorTopLeft);
        g.setFont(smallFont);
        for (int i = 0; i < wrappedLineCount; ++i) {
            g.drawString((String) this.wrappedLines.elementAt(i), 6, screenHeight * (i + 2 + offset) / 9, this.anchorTopLeft);
        }

        g.setClip(0, 0, screenWidth, screenHeight / 9);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight / 9);
        g.setClip(0, screenHeight * 8 / 9, screenWidth, screenHeight / 9 + 5);
        g.setColor(0);
        g.fillRect(0, screenHeight * 8 / 9, screenWidth, screenHeight / 9 + 5);
    }

    /**
     * Two panels: the top one is filled down to slideTopY with its image hanging there, and the
     * bottom one mirrors it. From the eighth call onward, every call moves the top panel up 10 px
     * to a stop at -26 and the bottom panel down 12 px to -43. Only the top panel's stop is
     * returned, so with slideTopY starting at 117 it reports open after 15 moves, on call 22.
     */
    private final boolean drawCurtain(Graphics g) {
        ++this.slideTick;
        g.setColor(0x2C687F);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, this.slideTopY);
        g.drawImage(this.uiImages[13], screenWidth / 2, this.slideTopY, this.iconAnchor);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, screenHeight - this.slideBottomY, screenWidth, this.slideBottomY);
        g.drawImage(this.uiImages[14], screenWidth / 2, screenHeight - this.slideBottomY - this.uiImages[14].getHeight(), this.iconAnchor);
        if (this.slideTick >= 8) {
            this.slideTopY -= 10;
            this.slideTopY = this.slideTopY < -26 ? -26 : this.slideTopY;
            this.slideBottomY -= 12;
            this.slideBottomY = this.slideBottomY < -43 ? -43 : this.slideBottomY;
        }

        return this.slideTopY <= -26;
    }

    /**
     * Puts both panels back so they meet in the middle of the screen, and restarts the seven-call
     * pause before they move.
     */
    private final void resetCurtain() {
        this.slideTopY = screenHeight / 2 - this.uiImages[13].getHeight();
        this.slideBottomY = screenHeight / 2 - this.uiImages[14].getHeight();
        this.slideTick = 0;
    }

    /**
     * Bottom button row: img1 at the left corner, img3 at the right corner and img2 in the middle,
     * clipped to the part picked by hintState. Null images are skipped.
     */
    private final void drawDialogBar(Graphics g, Image img1, Image img2, Image img3, byte hintState) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (img1 != null) {
            g.drawImage(img1, 3, screenHeight, this.anchorBottomLeft);
        }

        if (img2 != null) {
            if (hintState == 1) {
                g.setClip(screenWidth / 2 - img2.getWidth() / 2, screenHeight - img2.getHeight() - 15, img2.getWidth(), img2.getHeight() / 2);
            } else if (hintState == 0) {
                g.setClip(screenWidth / 2 - img2.getWidth() / 2, screenHeight - img2.getHeight() / 2 - 15, img2.getWidth(), img2.getHeight() / 2);
            } else if (hintState == 2) {
                g.setClip(screenWidth / 2 - img2.getWidth() / 2, screenHeight - img2.getHeight() - 15, img2.getWidth(), img2.getHeight());
            }

            g.drawImage(img2, screenWidth / 2, screenHeight - 15, this.anchorBottomCenter);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        if (img3 != null) {
            g.drawImage(img3, screenWidth - 3, screenHeight, this.anchorBottomRight);
        }
    }

    /**
     * Reads map<level>.bin. It starts with the column and row counts, then has four layers, each
     * behind its own flag. After the layers come an optional segment block (flag 1, a count, three
     * bytes per segment), three skipped bytes, and for each segment a count followed by [kind,
     * row, column] entries. The sprite array gets one hero slot plus one slot per entry of segment
     * 0.
     */
    private final void loadMapData() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/map").append(this.currentLevel).append(".bin").toString()));
            mapColumns = stream.read();
            mapRows = stream.read();
            int cellCount = mapColumns * mapRows;
            // four layers are stored, only the second one is drawn
            readLayer(stream, cellCount, mapColumns, mapRows);
            mapLayer = readLayer(stream, cellCount, mapColumns, mapRows);
            readLayer(stream, cellCount, mapColumns, mapRows);
            readLayer(stream, cellCount, mapColumns, mapRows);
            // read returns -1 at the end of the stream, so only an explicit flag of 1 leads into
            // the segment block.
            if (stream.read() == 1) {
                int segmentCount = stream.read();

                mapSegments = new byte[segmentCount][3];
                for (int idx = 0; idx < segmentCount; ++idx) {
                    for (int j = 0; j < 3; ++j) {
                        mapSegments[idx][j] = (byte) stream.read();
                    }
                }

                cameraLeftLimit = 0;
                // At the start of a level the view is limited to the first segment. The left edge
                // is 0 and the right edge is its end column times the tile width.
                cameraRightLimit = mapSegments[segmentIndex][2] * tileWidth;
                // Point halfway across the segment, used by updateTip to decide when the hero has
                // passed it.
                cameraTipX = cameraLeftLimit + cameraRightLimit >> 1;
                stream.read();
                stream.read();
                stream.read();
                this.levelLayouts = new byte[segmentCount][][];

                for (int idx = 0; idx < segmentCount; ++idx) {
                    int layoutCount = stream.read();

                    this.levelLayouts[idx] = new byte[layoutCount][3];

                    for (int j = 0; j < layoutCount; ++j) {
                        for (int k = 0; k < 3; ++k) {
                            this.levelLayouts[idx][j][k] = (byte) stream.read();
                        }
                    }
                }

                enemySprites = new Enemy[1 + this.levelLayouts[0].length];
            }

            // Map height in pixels, used by clampCamera for both the hero and the camera.
            mapHeightPx = mapRows * tileHeight;
            stream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("Load_Map_Data err ").append(ex).toString());
        }
    }

    /**
     * Draws the tiles in view from the camera position. For example cameraX 50 gives startColumn 2
     * with a 2 px offset. For each non-zero cell v, tile v-1 sits at column (v-1)%sheetColumns and
     * row (v-1)/sheetColumns of the sheet. The whole sheet is drawn shifted so that this tile
     * lands on the cell, under a clip one tile wide.
     */
    private void drawMapLayer(Graphics g) {
        fillBlack(g);
        tileColumn = cameraX % tileWidth;
        tileRow = cameraY % tileHeight;
        startColumn = cameraX / tileWidth;
        startRow = cameraY / tileHeight;
        endColumn = (cameraX + screenWidth) / tileWidth > mapColumns - 1 ? mapColumns - 1 : (cameraX + screenWidth) / tileWidth;
        endRow = (cameraY + screenHeight) / tileHeight > mapRows - 1 ? mapRows - 1 : (cameraY + screenHeight) / tileHeight;
        // One extra tile is added to cover a partly visible tile, then clamped to the last index.
        // With the camera at 0, a 240 px width and 24 px tiles, 10 becomes 11.
        endColumn = ++endColumn == mapColumns ? mapColumns - 1 : endColumn;
        endRow = ++endRow == mapRows ? mapRows - 1 : endRow;
        int atlasIndex;
        int sheetColumns;
        int atlasColumn;
        int localX;
        int localY;
        int drawX;
        int drawY;
        int row;
        int col;
        // tile sheets of levels 1 to 4 are 8 tiles wide, level 5 is 9 tiles wide
        if (this.currentLevel == 3 || this.currentLevel == 4) {
            for (row = startRow; row <= endRow; ++row) {
                for (col = startColumn; col <= endColumn; ++col) {
                    // A value of 0 marks an empty cell, which is not drawn.
                    if (mapLayer[row][col] != 0) {
                        drawX = (col - startColumn) * tileWidth - tileColumn + offsetX;
                        drawY = (row - startRow) * tileHeight - tileRow + offsetY;
                        g.setClip(drawX, drawY, tileWidth, tileHeight + offsetY);
                        atlasIndex = mapLayer[row][col] - 1;
                        sheetColumns = 8;
                        atlasColumn = atlasIndex % sheetColumns;
                        atlasIndex /= sheetColumns;
                        // Worked through for v=11 with 8 columns: index 10 is column 2, row 1, so
                        // the sheet is drawn 48 px left of and 24 px above the cell.
                        localX = drawX - atlasColumn * tileWidth;
                        localY = drawY - atlasIndex * tileHeight;
                        DirectUtils.getDirectGraphics(g).drawImage(this.mapTiles, localX, localY, this.anchorTopLeft, 0);
                    }
                }
            }
        } else if (this.currentLevel == 5) {
            for (row = startRow; row <= endRow; ++row) {
                for (col = startColumn; col <= endColumn; ++col) {
                    if (mapLayer[row][col] != 0) {
                        drawX = (col - startColumn) * tileWidth - tileColumn + offsetX;
                        drawY = (row - startRow) * tileHeight - tileRow + offsetY;
                        g.setClip(drawX, drawY, tileWidth, tileHeight + offsetY);
                        atlasIndex = mapLayer[row][col] - 1;
                        sheetColumns = 9;
                        atlasColumn = atlasIndex % sheetColumns;
                        atlasIndex /= sheetColumns;
                        localX = drawX - atlasColumn * tileWidth;
                        localY = drawY - atlasIndex * tileHeight;
                        DirectUtils.getDirectGraphics(g).drawImage(this.mapTiles, localX, localY, this.anchorTopLeft, 0);
                    }
                }
            }
        } else if (this.currentLevel == 1 || this.currentLevel == 2) {
            for (row = startRow; row <= endRow; ++row) {
                for (col = startColumn; col <= endColumn; ++col) {
                    if (mapLayer[row][col] != 0) {
                        drawX = (col - startColumn) * tileWidth - tileColumn + offsetX;
                        drawY = (row - startRow) * tileHeight - tileRow + offsetY;
                        g.setClip(drawX, drawY, tileWidth, tileHeight + offsetY);
                        atlasIndex = mapLayer[row][col] - 1;
                        sheetColumns = 8;
                        atlasColumn = atlasIndex % sheetColumns;
                        atlasIndex /= sheetColumns;
                        localX = drawX - atlasColumn * tileWidth;
                        localY = drawY - atlasIndex * tileHeight;
                        DirectUtils.getDirectGraphics(g).drawImage(this.mapTiles, localX, localY, this.anchorTopLeft, 0);
                    }
                }
            }
        }
    }

    /**
     * Reads one layer. A flag byte of 1 is followed by width*height bytes in row order, so with a
     * width of 30, cell 65 goes to row 2, column 5. Any other flag returns null without reading
     * more for this layer.
     */
    private static byte[][] readLayer(DataInputStream in, int total, int width, int height) {
        try {
            if (in.read() == 1) {
                byte[][] layer = new byte[height][width];

                for (int cell = 0; cell < total; ++cell) {
                    int row = cell / width;
                    int col = cell % width;
                    layer[row][col] = in.readByte();
                }

                return layer;
            }
            return null;
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_Layer_Data err ").append(ex).toString());
            return null;
        }
    }

    /**
     * The hero always goes in slot 0. deathCount counts calls to this method, so only the first
     * start, level 1, or a level picked from the menu resets the stats. Later levels restore what
     * saveHeroState stored.
     */
    private void initHero() {
        // Needs enemySprites to exist already, which loadMapData creates in step 2 of the level
        // load, because the hero is placed into slot 0.
        try {
            if (this.spriteImages[4] == null) {
                this.spriteImages[4] = Image.createImage("/character.png");
            }

            if (this.spriteImages[8] == null) {
                this.spriteImages[8] = Image.createImage("/zhujiuyingz.png");
            }

            if (this.spriteImages[7] == null) {
                this.spriteImages[7] = Image.createImage("/youtong.png");
            }

            if (this.spriteImages[5] == null) {
                this.spriteImages[5] = Image.createImage("/baozha.png");
            }

            if (this.roleOverImage == null) {
                this.roleOverImage = Image.createImage("/roleover.png");
            }

            if (this.numberImage == null) {
                this.numberImage = Image.createImage("/num0.png");
            }

            heroIndex = 0;
            heroStartX = 10;
            // The hero is kind 1 with the kind-1 size. It starts at x 10 and at the map's bottom
            // edge, which clampCamera then pulls back into the walkable band.
            enemySprites[heroIndex] = new Enemy(this.spriteImages, "/hero.bin", 1, this.enemySizeX[0], this.enemySizeY[0]);
            enemySprites[heroIndex].setPosition(heroStartX, mapRows * tileHeight);
            enemySprites[heroIndex].health = healthValues[0];
            enemySprites[heroIndex].attackDamage = this.attackDamageValues[0];
            enemySprites[heroIndex].attackRange = this.attackRangeValues[0];
            enemySprites[heroIndex].active = true;
            if (!enemySprites[heroIndex].shielded) {
                enemySprites[heroIndex].animState = 0;
            } else {
                // Animation 12 is the one state 102 sets for a hero holding the stick.
                enemySprites[heroIndex].animState = 12;
            }

            ++this.deathCount;
            // a fresh hero on level 1, on the first start or on a level picked from the menu; otherwise carry over the saved state
            if (this.currentLevel == 1 || this.deathCount == 1 || skipRespawn) {
                // A fresh hero gets 220 life and power, below the maxima of 240 set further down,
                // and a full set of grenades.
                enemySprites[heroIndex].energy = 220;
                enemySprites[heroIndex].skillCharge = 220;
                enemySprites[heroIndex].grenadeCount = enemySprites[heroIndex].maxGrenades;
                skipRespawn = false;
            } else {
                enemySprites[heroIndex].energy = this.savedEnergy;
                enemySprites[heroIndex].skillCharge = this.savedSkillCharge;
                enemySprites[heroIndex].grenadeCount = this.savedGrenades;
                enemySprites[heroIndex].ammo = this.savedAmmo;
                // Any stick energy carried over also gives back the stick.
                if (enemySprites[heroIndex].ammo > 0) {
                    hasShield = true;
                    enemySprites[heroIndex].shielded = true;
                }
            }

            enemySprites[heroIndex].maxEnergy = 240;
            enemySprites[heroIndex].maxSkillCharge = 240;

            // The grenade sprites are rebuilt inactive on every call, each dealing 20 damage. They
            // wait until the hero throws one.
            for (int i = 0; i < enemySprites[heroIndex].maxGrenades; ++i) {
                grenadeSprites[i] = new Enemy(this.spriteImages, "/zhadan.bin", 10, 80, 80);
                grenadeSprites[i].attackDamage = 20;
                grenadeSprites[i].active = false;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Init_hero err ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Creates the sprites of the current segment's entries in enemySprites from slot baseIndex on,
     * loading each kind's images on first use. Each is placed at column*tileWidth, row*tileHeight.
     * Kinds 11 to 15 are props sized from propSize. Every other kind gets its size, health, damage
     * and range from the per-kind tables at index kind-1.
     */
    private void initEnemies(int baseIndex) {
        try {
            String path = null;

            for (int index = 0; index < this.levelLayouts[segmentIndex].length; ++index) {
                switch (this.levelLayouts[segmentIndex][index][0]) {
                    case 2:
                        if (this.spriteImages[0] == null) {
                            this.spriteImages[0] = Image.createImage("/boss1.png");
                        }

                        path = "/boss1.bin";
                        break;
                    case 3:
                        if (this.spriteImages[1] == null) {
                            this.spriteImages[1] = Image.createImage("/boss2.png");
                        }

                        if (this.spriteImages[3] == null) {
                            this.spriteImages[3] = Image.createImage("/yingzi.png");
                        }

                        path = "/boss2.bin";
                        break;
                    case 4:
                        if (this.spriteImages[1] == null) {
                            this.spriteImages[1] = Image.createImage("/boss2.png");
                        }

                        if (this.spriteImages[3] == null) {
                            this.spriteImages[3] = Image.createImage("/yingzi.png");
                        }

                        path = "/boss3.bin";
                        break;
                    case 5:
                        if (this.spriteImages[2] == null) {
                            this.spriteImages[2] = Image.createImage("/diren.png");
                        }

                        path = "/dashou.bin";
                        break;
                    case 6:
                        if (this.spriteImages[7] == null) {
                            this.spriteImages[7] = Image.createImage("/youtong.png");
                        }

                        if (this.spriteImages[5] == null) {
                            this.spriteImages[5] = Image.createImage("/baozha.png");
                        }

                        path = "/paobing.bin";
                        // An artillery kind brings a new pool of five inactive projectiles, shared
                        // by every kind-6 enemy.
                        bullets = new Enemy[5];

                        for (int idx = 0; idx < bullets.length; ++idx) {
                            bullets[idx] = new Enemy(this.spriteImages, "/paobingzidan.bin", 7, 2, 2);
                            bullets[idx].active = false;
                        }
                        break;
                    case 9:
                        path = "/dashounagun.bin";
                        break;
                    case 11:
                        if (this.spriteImages[6] == null) {
                            this.spriteImages[6] = Image.createImage("/daoju.png");
                        }

                        path = "/daozhu.bin";
                        enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, 11, propSizeX[this.levelLayouts[segmentIndex][index][0] - 1], propSizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                        enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight);
                        enemySprites[index + baseIndex].animState = 0;
                        break;
                    case 12:
                        if (this.spriteImages[6] == null) {
                            this.spriteImages[6] = Image.createImage("/daoju.png");
                        }

                        path = "/diaobao.bin";
                        enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, 12, propSizeX[this.levelLayouts[segmentIndex][index][0] - 1], propSizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                        enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight);
                        enemySprites[index + baseIndex].animState = 0;
                        break;
                    case 13:
                        if (this.spriteImages[7] == null) {
                            this.spriteImages[7] = Image.createImage("/youtong.png");
                        }

                        if (this.spriteImages[9] == null) {
                            this.spriteImages[9] = Image.createImage("/daoju1.png");
                        }

                        path = "/yongtong.bin";
                        enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, 13, propSizeX[this.levelLayouts[segmentIndex][index][0] - 1], propSizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                        // This prop kind sits tileHeight-10 px lower than its cell, and kind 14
                        // below sits a full tile lower.
                        enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight + tileHeight - 10);
                        enemySprites[index + baseIndex].animState = 0;
                        break;
                    case 14:
                        if (this.spriteImages[6] == null) {
                            this.spriteImages[6] = Image.createImage("/daoju.png");
                        }

                        path = "/daozhu.bin";
                        enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, 14, propSizeX[this.levelLayouts[segmentIndex][index][0] - 1], propSizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                        enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight + tileHeight);
                        enemySprites[index + baseIndex].animState = 5;
                        break;
                    case 15:
                        if (this.spriteImages[6] == null) {
                            this.spriteImages[6] = Image.createImage("/daoju.png");
                        }

                        path = "/daozhu.bin";
                        enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, 15, propSizeX[this.levelLayouts[segmentIndex][index][0] - 1], propSizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                        enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight);
                        enemySprites[index + baseIndex].animState = 3;
                        break;
                    default:
                        break;
                }

                // Enemy kinds go through this shared block, which uses the image path chosen
                // above.
                if (this.levelLayouts[segmentIndex][index][0] != 11 && this.levelLayouts[segmentIndex][index][0] != 12 && this.levelLayouts[segmentIndex][index][0] != 13 && this.levelLayouts[segmentIndex][index][0] != 14 && this.levelLayouts[segmentIndex][index][0] != 15) {
                    enemySprites[index + baseIndex] = new Enemy(this.spriteImages, path, this.levelLayouts[segmentIndex][index][0], this.enemySizeX[this.levelLayouts[segmentIndex][index][0] - 1], this.enemySizeY[this.levelLayouts[segmentIndex][index][0] - 1]);
                    enemySprites[index + baseIndex].setPosition(this.levelLayouts[segmentIndex][index][2] * tileWidth, this.levelLayouts[segmentIndex][index][1] * tileHeight);
                    // Kinds 5, 2 and 4 start facing left with the listed animation.
                    if (this.levelLayouts[segmentIndex][index][0] == 5) {
                        enemySprites[index + baseIndex].animState = 0;
                        enemySprites[index + baseIndex].movingRight = false;
                    } else if (this.levelLayouts[segmentIndex][index][0] == 2) {
                        enemySprites[index + baseIndex].animState = 1;
                        enemySprites[index + baseIndex].movingRight = false;
                    } else if (this.levelLayouts[segmentIndex][index][0] == 4) {
                        enemySprites[index + baseIndex].animState = 0;
                        enemySprites[index + baseIndex].movingRight = false;
                    }

                    // Worked through for kind 5: index 4 gives health 100, damage 0 and range 20.
                    enemySprites[index + baseIndex].health = healthValues[this.levelLayouts[segmentIndex][index][0] - 1];
                    enemySprites[index + baseIndex].attackDamage = this.attackDamageValues[this.levelLayouts[segmentIndex][index][0] - 1];
                    enemySprites[index + baseIndex].attackRange = this.attackRangeValues[this.levelLayouts[segmentIndex][index][0] - 1];
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Init_Enemy_1 err e= ").append(ex).toString());
        }
    }

    /**
     * Per-frame play logic. During a segment change, only the hero and grenades move, and after 31
     * frames the next segment is set up or the level ends. Otherwise the segment is checked for
     * being cleared, then the hero moves, the grenades, and each enemy through the update that
     * matches its kind.
     */
    private final void updateCoreGame() {
        if (this.transitioning) {
            ++this.transitionTimer;
            if (this.transitionTimer > 30) {
                // A segment index other than 0 means there is another segment. 0 means
                // updateEnemiesAlive wrapped around after the last one, so the level is over.
                if (segmentIndex != 0) {
                    // keep the hero and props, then add the next segment's enemies
                    int keptCount = 0;
                    // The hero (kind 1) and the props of kinds 11, 13, 14 and 15 are counted so
                    // they can be kept. Kind 12 is not kept.
                    for (int i = 0; i < enemySprites.length; ++i) {
                        switch (enemySprites[i].kind) {
                            case 1:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                                ++keptCount;
                                break;
                            default:
                                break;
                        }
                    }

                    Enemy[] kept = new Enemy[keptCount];
                    int keptIndex = 0;
                    for (int i = 0; i < enemySprites.length; ++i) {
                        switch (enemySprites[i].kind) {
                            case 1:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                                kept[keptIndex++] = enemySprites[i];
                                break;
                            default:
                                break;
                        }
                    }

                    for (int i = 0; i < enemySprites.length; ++i) {
                        if (enemySprites[i] != null) {
                            enemySprites[i] = null;
                        }
                    }

                    enemySprites = null;
                    // The new array holds the kept sprites first, followed by free slots for the
                    // next segment's entries, which initEnemies fills from slot keptCount.
                    enemySprites = new Enemy[keptCount + this.levelLayouts[segmentIndex].length];
                    System.arraycopy(kept, 0, enemySprites, 0, kept.length);
                    int i = 0;

                    try {
                        for (; i < enemySprites.length; ++i) {
                            // The hero's slot is found again, because the kept sprites were packed
                            // in their old order.
                            if (enemySprites[i] != null && enemySprites[i].kind == 1) {
                                heroIndex = i;
                                enemySprites[i].frame = 0;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    this.initEnemies(keptCount);
                    tipShown = false;
                    // The camera pans in state 10 before play resumes.
                    setScreenState((byte) 10);
                    // Tip point halfway between the previous and the new right edge. With edges at
                    // columns 20 and 40 and 24 px tiles, that is (480+960)/2 = 720.
                    cameraTipX = mapSegments[segmentIndex - 1][2] * tileWidth + mapSegments[segmentIndex][2] * tileWidth >> 1;
                    this.transitioning = false;
                    this.transitionTimer = 0;
                } else {
                    if (this.currentLevel <= 5) {
                        // The supply screen comes next, with the one-shot track 3.
                        setScreenState((byte) 12);
                        this.stopSound();
                        this.playMusic(3);
                    }

                    this.transitioning = false;
                    this.transitionTimer = 0;
                }
            }

            // The hero can still move during the 31-frame pause.
            enemySprites[heroIndex].applyInput();
            enemySprites[heroIndex].updateState();
            for (int i = enemySprites[heroIndex].maxGrenades - 1; i >= 0; --i) {
                if (grenadeSprites[i].active) {
                    grenadeSprites[i].updateDrop();
                }
            }
            return;
        }
        // May start a segment change, which takes effect from the next frame.
        this.updateEnemiesAlive();
        try {
            enemySprites[heroIndex].applyInput();
            enemySprites[heroIndex].updateState();
            for (int i = enemySprites[heroIndex].maxGrenades - 1; i >= 0; --i) {
                if (grenadeSprites[i].active) {
                    grenadeSprites[i].updateDrop();
                }
            }
            for (int j = 0; j < enemySprites.length; ++j) {
                if (enemySprites[j] != null) {
                    switch (enemySprites[j].kind) {
                        case 2:
                            enemySprites[j].updateMelee();
                            break;
                        case 3:
                            enemySprites[j].updateBoss();
                            break;
                        case 4:
                            enemySprites[j].updateBossSpecial();
                            break;
                        case 5:
                            enemySprites[j].updateHatchetThrow();
                            break;
                        case 6:
                            enemySprites[j].updateArtillerist();
                            // Each kind-6 enemy also advances all active projectiles of the shared
                            // pool.
                            for (int k = 0; k < bullets.length; ++k) {
                                if (bullets[k] != null && bullets[k].active) {
                                    bullets[k].updateTrap();
                                }
                            }
                            break;
                        case 9:
                            enemySprites[j].updateSentry();
                            break;
                        case 12:
                            enemySprites[j].updateAimedAttack();
                            break;
                        case 13:
                            enemySprites[j].chooseNextState();
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" coreUpdate err e= ").append(ex).toString());
        }
    }

    /**
     * Loads the life image on first use and draws it 40 px above the hero, at its screen x.
     */
    private void drawHeroLife(Graphics graphics) {
        try {
            graphics.setColor(255, 255, 0);
            if (this.lifeImage == null) {
                this.lifeImage = Image.createImage("/life.png");
            }

            if (this.lifeImage == null) {
                return;
            }

            graphics.drawImage(this.lifeImage, enemySprites[heroIndex].posX - cameraX - textSpacing, enemySprites[heroIndex].posY - 40, this.anchorBottomCenter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hint box centred 70 px above the hero and seven characters wide. Kind 0 draws only the life
     * image, without a box. Kinds 1 to 4 each show one fixed line in a one-line box, and kind 5
     * shows two lines in a taller box.
     */
    private void drawHint(Graphics graphics, byte kind) {
        int boxWidth = 7 * charWidth + 6;
        int boxHeight = lineHeight + 4;
        int boxX = enemySprites[heroIndex].posX - cameraX - textSpacing - (boxWidth >> 1);
        int boxY = enemySprites[heroIndex].posY - 70;
        if (kind != 5) {
            if (kind != 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFF00);
                graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
            }
        } else {
            // two-line box
            int tallHeight = 2 * (lineHeight + 2) + 4;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFF00);
            graphics.drawRect(boxX, boxY, boxWidth, tallHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(boxX + 1 + 1, boxY + 1 + 1, boxWidth - 2 - 1, tallHeight - 2 - 1);
        }

        graphics.setColor(0);
        switch (kind) {
            case 0:
                this.drawHeroLife(graphics);
                return;
            case 1:
                graphics.drawString("\u9e21\u817f1\u4e2a", boxX + boxWidth / 2, boxY + 2, this.iconAnchor);
                return;
            case 2:
                graphics.drawString("\u624b\u96f71\u9897", boxX + boxWidth / 2, boxY + 2, this.iconAnchor);
                return;
            case 3:
                graphics.drawString("\u897f\u57df\u91d1\u679c1\u679a", boxX + boxWidth / 2, boxY + 2, this.iconAnchor);
                return;
            case 4:
                graphics.drawString("\u5982\u610f\u68cd1\u6839", boxX + boxWidth / 2, boxY + 2, this.iconAnchor);
                return;
            case 5:
                graphics.drawString("\u524d\u65b9\u6709\u7889\u5821,\u6309", boxX + boxWidth / 2, boxY + 2, this.iconAnchor);
                graphics.drawString("7\u952e\u6254\u96f7\u653b\u51fb", boxX + boxWidth / 2, boxY + 2 + (lineHeight + 2), this.iconAnchor);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false at the first active enemy of a hostile kind (2 to 10 or 12). If there is none,
     * it moves to the next segment, wrapping to 0 after the last, and starts the transition. With
     * three segments, clearing segment 2 gives 3, which wraps to 0.
     */
    private boolean updateEnemiesAlive() {
        for (int i = 0; i < enemySprites.length; ++i) {
            if (enemySprites[i] != null) {
                switch (enemySprites[i].kind) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        if (enemySprites[i].active) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // every enemy of the segment is down: move on to the next one
        ++segmentIndex;
        tipShown = false;
        if (segmentIndex > this.levelLayouts.length - 1) {
            segmentIndex = 0;
        }

        this.transitioning = true;
        return true;
    }

    /**
     * Pans in state 10. The right limit moves half a tile per call, 12 px with 24 px tiles. Once
     * it is half a screen past the hero, it snaps to the segment's right edge and play resumes.
     */
    private final void updateMapScroll() {
        cameraRightLimit += tileWidth >> 1;
        if (cameraRightLimit >= enemySprites[heroIndex].posX + (screenWidth >> 1)) {
            cameraRightLimit = mapSegments[segmentIndex][2] * tileWidth;
            setScreenState((byte) 5);
        }
    }

    /**
     * Once the hero is half a screen past the previous segment's right edge, the left limit moves
     * up to that edge, so the hero cannot walk back. tipShown is set once the hero passes
     * cameraTipX.
     */
    private static void updateTip() {
        try {
            if (segmentIndex > 0 && enemySprites[heroIndex].posX >= mapSegments[segmentIndex - 1][2] * tileWidth + (screenWidth >> 1)) {
                cameraLeftLimit = mapSegments[segmentIndex - 1][2] * tileWidth;
            }

            if (tipShown || enemySprites[heroIndex].posX <= cameraTipX) {
                return;
            }
            tipShown = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" UpdateTip err ").append(ex).toString());
        }
    }

    /**
     * Sorts the sprite array by y and then draws the sprites within 20 px of the visible width.
     * Grenades are drawn right after the hero and projectiles with each kind-6 enemy. Kind 13 is
     * drawn only while active.
     */
    private static void drawEnemies(Graphics graphics) {
        try {
            // sort by y so that lower sprites are drawn on top
            for (int i = 0; i < enemySprites.length - 1; ++i) {
                // Exchange sort, smallest y first, so sprites lower on screen are drawn later and
                // cover the ones behind them. It moves the hero too, which is why heroIndex is
                // updated during drawing.
                for (int other = i + 1; other < enemySprites.length; ++other) {
                    if (enemySprites[i] != null && enemySprites[i].posY > enemySprites[other].posY) {
                        Enemy swap = enemySprites[i];
                        enemySprites[i] = enemySprites[other];
                        enemySprites[other] = swap;
                    }
                }
            }

            if (enemySprites != null) {
                for (int i = 0; i < enemySprites.length; ++i) {
                    try {
                        if (enemySprites[i].posX > cameraX - 20 && enemySprites[i].posX < cameraX + screenWidth + 20 && enemySprites[i] != null) {
                            switch (enemySprites[i].kind) {
                                case 1:
                                    enemySprites[i].draw(graphics);
                                    // The hero's new slot after sorting is recorded for the update
                                    // code.
                                    heroIndex = i;
                                    for (int j = enemySprites[heroIndex].maxGrenades - 1; j >= 0; --j) {
                                        if (grenadeSprites[j].active) {
                                            grenadeSprites[j].draw(graphics);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 3:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 4:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 5:
                                case 9:
                                case 11:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 6:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    for (int k = 0; k < bullets.length; ++k) {
                                        if (bullets[k] != null) {
                                            bullets[k].draw(graphics);
                                        }
                                    }
                                    break;
                                case 12:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 13:
                                    if (enemySprites[i] != null && enemySprites[i].active) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 14:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                case 15:
                                    if (enemySprites[i] != null) {
                                        enemySprites[i].draw(graphics);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("Draw_Fay inner err e=").append(ex).toString());
                    }
                }
            }
        } catch (RuntimeException ex) {
            System.out.println(new StringBuffer(" Draw_Fay err e=").append(ex).toString());
        }
    }

    /**
     * Status panel under the map. Life and power bars are 116 px at full value, so 220 of 240 is
     * 106 px. Grenade icons use the switch's fall-through: 4 grenades draw at x 151, 130 and 108,
     * then 86 after the switch; 1 draws only the icon at 86; 0 draws none.
     */
    private void drawHeroBlood(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, mapRows * tileHeight + offsetY, screenWidth, screenHeight - (mapRows * tileHeight + offsetY));
            graphics.setColor(249, 137, 140);
            graphics.fillRect(74, mapRows * tileHeight + offsetY + 4, 116 * enemySprites[heroIndex].energy / enemySprites[heroIndex].maxEnergy, 4);
            graphics.setColor(0x0093F0);
            graphics.fillRect(74, mapRows * tileHeight + offsetY + 9, 116 * enemySprites[heroIndex].skillCharge / enemySprites[heroIndex].maxSkillCharge, 4);
            graphics.drawImage(this.attributeImage, 0, mapRows * tileHeight + offsetY, this.anchorTopLeft);
            graphics.drawImage(this.heroIconImage, 8, mapRows * tileHeight + offsetY, this.anchorTopLeft);
            // one bomb icon per grenade left
            switch (enemySprites[heroIndex].grenadeCount) {
                case 1:
                    break;
                case 4:
                    graphics.drawImage(this.hudIcons[4], 151, screenHeight - 12 - offsetY, this.anchorBottomLeft);
                case 3:
                    graphics.drawImage(this.hudIcons[4], 130, screenHeight - 12 - offsetY, this.anchorBottomLeft);
                case 2:
                    graphics.drawImage(this.hudIcons[4], 108, screenHeight - 12 - offsetY, this.anchorBottomLeft);
                    break;
                default:
                    return;
            }
            graphics.drawImage(this.hudIcons[4], 86, screenHeight - 12 - offsetY, this.anchorBottomLeft);
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Draw_HeroBoold err e= ").append(ex).toString());
        }
    }

    /**
     * For each active enemy in its hit animation (a different animState per kind), it records
     * which head icon to use, its health and the full value of its bar. It also draws the hero's
     * attackDamage plus hudOffset as a number that rises 3 px per frame. Outside the hit animation
     * the rise resets.
     */
    private final void drawUiBar(Graphics graphics) {
        try {
            if (enemySprites != null) {
                for (int i = 0; i < enemySprites.length; ++i) {
                    if (enemySprites[i] != null && enemySprites[i].active) {
                        switch (enemySprites[i].kind) {
                            case 2:
                                if (enemySprites[i].animState == 7) {
                                    this.hudSlot = 2;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[1];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    // numberRise lowers the number's y by 3 every frame the hit
                                    // animation lasts.
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            case 3:
                                if (enemySprites[i].animState == 4) {
                                    this.hudSlot = 3;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[2];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            case 4:
                                if (enemySprites[i].animState == 3) {
                                    this.hudSlot = 3;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[3];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            case 5:
                                if (enemySprites[i].animState == 3) {
                                    this.hudSlot = 0;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[4];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            case 6:
                                if (enemySprites[i].animState == 2) {
                                    this.hudSlot = 1;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[5];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            case 9:
                                if (enemySprites[i].animState == 3) {
                                    this.hudSlot = 0;
                                    this.hudHealth = enemySprites[i].health;
                                    this.hudMax = healthValues[4];
                                    this.drawNumber(graphics, enemySprites[i].posX - cameraX - textSpacing, enemySprites[i].posY - 50 + enemySprites[i].numberRise + 30, enemySprites[heroIndex].attackDamage + hudOffset);
                                    enemySprites[i].numberRise -= 3;
                                    break;
                                }
                                enemySprites[i].numberRise = 0;
                                break;
                            default:
                                break;
                        }
                    }

                    // hudHealth holds the hit points of the last enemy that showed a number. It is
                    // checked on every loop pass, so the result reflects the final state.
                    if (this.hudHealth > 0) {
                        this.hudVisible = true;
                    } else {
                        this.hudVisible = false;
                    }
                }

                // The bar is 18 px tall at full health, so 250 of 500 is 9 px.
                if (this.hudVisible) {
                    graphics.drawImage(this.hudIcons[this.hudSlot], screenWidth - this.hudIcons[this.hudSlot].getWidth() - 7, mapRows * tileHeight + offsetY + 4, this.anchorTopLeft);
                    graphics.setColor(214, 16, 16);
                    graphics.fillRect(screenWidth - 39, mapRows * tileHeight + offsetY + 10, 3, 18 * this.hudHealth / this.hudMax);
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("  Draw_Uibar err e= ").append(ex).toString());
        }
    }

    /**
     * Draws the image shifted by offsetX and offsetY inside a clip window, then resets the clip.
     */
    private static void drawClipped(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(image, clipX + offsetX, clipY + offsetY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The number image holds the ten digits 0 to 9 side by side. For each digit, the image is
     * shifted left by digit times the glyph width under a one-glyph clip. For 13, '1' is drawn
     * shifted by one glyph width and '3' by three. A minus sign would make parseInt throw, which
     * is caught and ends the drawing.
     */
    private void drawNumber(Graphics graphics, int x, int y, int number) {
        try {
            String digits = String.valueOf(number);
            int digitWidth = this.numberImage.getWidth() / 10;
            int height = this.numberImage.getHeight();

            for (int idx = 0; idx < digits.length(); ++idx) {
                drawClipped(graphics, this.numberImage, x, y - 1, digitWidth, height, -digitWidth * Integer.parseInt(digits.substring(idx, idx + 1)), 0);
                x += digitWidth;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("drawNumberLevel err:").append(ex).toString());
        }
    }

    /**
     * Reads com.bin into GameData.imageData. The file holds a row count, then for each row an
     * entry count and five unsigned bytes per entry, stored flat, so entry j of a row occupies
     * indices 5j to 5j+4.
     */
    private void loadImageData() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/com.bin");
            int rows = stream.read();
            GameData.imageData = new short[rows][];

            for (int i = 0; i < rows; ++i) {
                int entries = stream.read();
                GameData.imageData[i] = new short[entries * 5];

                for (int j = 0; j < entries; ++j) {
                    for (int k = 0; k < 5; ++k) {
                        GameData.imageData[i][j * 5 + k] = (short) stream.read();
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_Image_Data err e=").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Fixed-rate loop. Each pass updates, repaints and waits for the paint to finish, then sleeps
     * for whatever remains of frameDelayMs. With 30 ms of work it sleeps 50 ms; when a pass takes
     * longer than 80 ms it does not sleep.
     */
    public final void run() {
        try {
            while (!this.exitRequested) {
                long start = System.currentTimeMillis();
                // While the canvas is hidden the loop keeps turning but only sleeps.
                if (showing) {
                    this.updateGame();
                    this.repaint();
                    // serviceRepaints makes this frame's paint finish before the next update, so
                    // update and paint strictly alternate.
                    this.serviceRepaints();
                }

                int elapsed = (int) (System.currentTimeMillis() - start);

                try {
                    if (elapsed < this.frameDelayMs) {
                        Thread.sleep(this.frameDelayMs - elapsed);
                    }
                } catch (InterruptedException ex) {
                    System.out.println(" run err **** Thread.sleep(lngTimer - et)");
                }
            }

            GameMIDlet.quitApp();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" run err e=").append(ex).toString());
        }
    }

    /**
     * Clamps the hero into the limits, then places the camera. The camera stays at the left limit
     * until the hero is half a screen in, then centres on the hero, and stops so the right limit
     * stays at the screen edge. With limits 0 and 960 on a 240 px screen: hero x 100 gives camera
     * 0, x 500 gives 380, x 900 gives 720.
     */
    private static void clampCamera(int leftLimit, int rightLimit) {
        Enemy hero = enemySprites[heroIndex];
        hero.posX = hero.posX < leftLimit ? leftLimit : hero.posX;
        // The hero may reach right - tileWidth + rightLimitPad, which is 946 for a limit of 960.
        hero.posX = hero.posX > rightLimit - tileWidth + rightLimitPad ? rightLimit - tileWidth + rightLimitPad : hero.posX;
        hero.posY = hero.posY < levelFloorY ? levelFloorY : hero.posY;
        hero.posY = hero.posY > mapHeightPx - tileHeight + bottomPad ? mapHeightPx - tileHeight + bottomPad : hero.posY;
        if (hero.posX < (screenWidth >> 1) + leftLimit) {
            cameraX = leftLimit;
        } else if (hero.posX >= (screenWidth >> 1) + leftLimit && hero.posX <= rightLimit - (screenWidth >> 1)) {
            cameraX = hero.posX - (screenWidth >> 1);
        } else if (hero.posX > rightLimit - (screenWidth >> 1)) {
            cameraX = rightLimit - screenWidth;
        }

        // A map no taller than the screen never scrolls vertically.
        if (mapHeightPx <= screenHeight) {
            cameraY = 0;
        } else if (hero.posY < screenHeight >> 1) {
            cameraY = 0;
        } else if (hero.posY >= screenHeight >> 1 && hero.posY <= mapHeightPx - (screenHeight >> 1)) {
            cameraY = hero.posY - (screenHeight >> 1);
        } else if (hero.posY > mapHeightPx - (screenHeight >> 1)) {
            cameraY = mapHeightPx - screenHeight;
        }
    }

    /**
     * Sets the bit for each key, as listed at keyBits. The keypad digits 2, 4, 6 and 8 share bits
     * with the arrow keys, and key 5 shares bit 0x20 with the select key. Several keys can be held
     * at once.
     */
    public final void keyPressed(int code) {
        switch (code) {
            case -7:
                keyBits |= 0x800;
                break;
            case -6:
                keyBits |= 0x2000;
                break;
            case -5:
                keyBits |= 0x20;
                break;
            case -4:
            case KEY_NUM6:
                keyBits |= 2;
                break;
            case -3:
            case KEY_NUM4:
                keyBits |= 1;
                break;
            case -2:
            case KEY_NUM8:
                keyBits |= 8;
                break;
            case -1:
            case KEY_NUM2:
                keyBits |= 4;
                break;
            case KEY_POUND:
                keyBits |= 0x80;
                break;
            case KEY_STAR:
                keyBits |= 0x400;
                break;
            case KEY_NUM0:
                keyBits |= 0x100;
                break;
            case KEY_NUM1:
                keyBits |= 0x10;
                break;
            case KEY_NUM3:
                keyBits |= 0x200;
                break;
            case KEY_NUM5:
                keyBits |= 0x20;
                break;
            case KEY_NUM7:
                keyBits |= 0x40;
                break;
            case KEY_NUM9:
                keyBits |= 0x1000;
                break;
            default:
                break;
        }
    }

    /**
     * Each mask is the bitwise complement of the matching keyPressed bit, so releasing a key clears
     * only its own bit.
     */
    public final void keyReleased(int code) {
        switch (code) {
            case -7:
                keyBits &= ~0x800;
                break;
            case -6:
                keyBits &= ~0x2000;
                break;
            // Key 5 and the select key share this bit, so releasing either one clears it even
            // while the other is still held.
            case -5:
                keyBits &= ~0x20;
                break;
            case -4:
            case KEY_NUM6:
                keyBits &= ~2;
                break;
            case -3:
            case KEY_NUM4:
                keyBits &= ~1;
                break;
            case -2:
            case KEY_NUM8:
                keyBits &= ~8;
                break;
            case -1:
            case KEY_NUM2:
                keyBits &= ~4;
                break;
            case KEY_POUND:
                keyBits &= ~0x80;
                break;
            case KEY_STAR:
                keyBits &= ~0x400;
                break;
            case KEY_NUM0:
                keyBits &= ~0x100;
                break;
            case KEY_NUM1:
                keyBits &= ~0x10;
                break;
            case KEY_NUM3:
                keyBits &= ~0x200;
                break;
            case KEY_NUM5:
                keyBits &= ~0x20;
                break;
            case KEY_NUM7:
                keyBits &= ~0x40;
                break;
            case KEY_NUM9:
                keyBits &= ~0x1000;
                break;
            default:
                break;
        }
    }

    /**
     * Edge detection. A bit counts as pressed only if it is set now and was clear last frame: held
     * 0x01, then 0x03, gives 0x02.
     */
    private static void updateKeyState(int bits) {
        keyPressedBits = bits & ~keyPrevBits;
        keyPrevBits = bits;
    }

    /**
     * Called after a key is handled so it cannot act again on the same frame or the next. A key
     * still held after this is ignored until it is pressed again.
     */
    public static void clearKeys() {
        keyPressedBits = 0;
        keyPrevBits = 0;
        keyBits = 0;
    }

    /**
     * Drops the logo, background and menu images, then asks for a garbage collection.
     */
    private void releaseImages() {
        if (this.logoImage != null) {
            this.logoImage = null;
        }

        if (this.backgroundImage != null) {
            this.backgroundImage = null;
        }

        for (int i = 0; i < this.uiImages.length; ++i) {
            if (this.uiImages[i] != null) {
                this.uiImages[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Drops the pause menu and supply screen images, which are loaded again when needed.
     */
    private void releasePauseImages() {
        for (int i = 0; i < this.pauseMenuImages.length; ++i) {
            if (this.pauseMenuImages[i] != null) {
                this.pauseMenuImages[i] = null;
            }
        }

        if (this.renImage != null) {
            this.renImage = null;
        }

        if (this.fishImage != null) {
            this.fishImage = null;
        }

        System.gc();
    }

    /**
     * Drops the map, layouts and sprites of the level and resets segment, camera and transition
     * state, so the next level starts from segment 0. Sprite image slots 4 and 8 are kept for the
     * hero.
     */
    private final void releaseLevelData() {
        mapSegments = null;
        this.levelLayouts = null;
        this.mapTiles = null;
        this.attributeImage = null;
        this.heroIconImage = null;
        segmentIndex = 0;
        // a segment change still pending from the level left must not finish the next level
        this.transitioning = false;
        this.transitionTimer = 0;
        tipShown = false;
        cameraX = 0;
        cameraY = 0;
        enemySprites = null;
        if (this.lifeImage != null) {
            this.lifeImage = null;
        }

        for (int i = 0; i < this.spriteImages.length; ++i) {
            if (i != 4 && i != 8 && this.spriteImages[i] != null) {
                this.spriteImages[i] = null;
            }
        }

        GameData.reset();
        System.gc();
    }

    /**
     * Step 1 of a level load: frees the menu, pause and level resources plus the shop and HUD
     * images before the new level's data is read.
     */
    private void releaseAll() {
        this.releaseImages();
        this.releasePauseImages();
        this.releaseLevelData();
        if (this.p2Image != null) {
            this.p2Image = null;
        }

        if (this.numberImage != null) {
            this.numberImage = null;
        }

        if (this.yaoImage != null) {
            this.yaoImage = null;
        }

        if (this.stickImage != null) {
            this.stickImage = null;
        }

        if (this.roleOverImage != null) {
            this.roleOverImage = null;
        }

        if (this.lifeImage == null) {
            this.lifeImage = null;
        }

        System.gc();
    }

    /**
     * saveHeroState and initHero share the fields savedEnergy, savedSkillCharge, savedGrenades and
     * savedAmmo. They hold life, power, grenades and stick energy, in that order.
     */
    private void saveHeroState() {
        this.savedEnergy = enemySprites[heroIndex].energy;
        this.savedSkillCharge = enemySprites[heroIndex].skillCharge;
        this.savedGrenades = enemySprites[heroIndex].grenadeCount;
        this.savedAmmo = enemySprites[heroIndex].ammo;
    }

    /**
     * State 33. On the first frame it sets the price from purchaseType (type 0 costs 2, type 1
     * costs 4) and starts the payment. On later frames it waits until runPurchase reports a
     * result: 1 leads to state 102, anything else to 103.
     */
    private void handlePurchaseResult() {
        if (this.purchasePending) {
            if (purchaseType == 0) {
                purchasePrice = 2;
                this.startPurchase();
            }

            if (purchaseType == 1) {
                purchasePrice = 4;
                this.startPurchase();
            }

            this.purchasePending = false;
        }

        if (this.purchaseResult > 0) {
            if (this.purchaseResult == 1) {
                setScreenState((byte) 102);
            } else {
                setScreenState((byte) 103);
            }

            this.purchaseStarted = false;
        }
    }

    private void startPurchase() {
        // Cleared before the thread starts, so a result left from an earlier purchase cannot end
        // this one.
        this.purchaseResult = -1;
        if (this.payInThread) {
            (new Thread() {
                public final void run() {
                    runPurchase();
                }
            }).start();
            return;
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception from sendPayment counts as a failure (13), and a normal return counts as
     * success (1).
     */
    public final void runPurchase() {
        try {
            System.out.println(new StringBuffer("strtext== ").append(purchaseCode).append(" intprice==").append(purchasePrice).toString());
            this.midlet.sendPayment(purchaseCode, purchasePrice);
            this.purchaseResult = 1;
        } catch (Exception ex) {
            this.purchaseResult = 13;
        }
    }

    /**
     * Per-frame logic. Key edges are computed first, so every state sees the same presses for this
     * frame.
     */
    private void updateGame() {
        updateKeyState(keyBits);
        switch (screenState) {
            case 2:
                // The menu keeps the curtain closed, so every page opened from it starts with the
                // curtain shut.
                this.slideTopY = screenHeight / 2 - 43;
                this.slideBottomY = screenHeight / 2 - 71;
                this.slideTick = 0;
                if ((keyPressedBits & 1) != 0) {
                    clearKeys();
                    // Left from row 0 wraps to row 6, and right from row 6 wraps to 0.
                    this.menuIndex = --this.menuIndex < 0 ? 6 : this.menuIndex;
                    return;
                }
                if ((keyPressedBits & 2) != 0) {
                    clearKeys();
                    this.menuIndex = ++this.menuIndex > 6 ? 0 : this.menuIndex;
                    return;
                }
                // A row is chosen with select, key 5 or soft key -6.
                if ((keyPressedBits & 0x20) == 0 && (keyPressedBits & 0x2000) == 0) {
                    break;
                }
                clearKeys();
                switch (this.menuIndex) {
                    // Starts a game at currentLevel, which is set to 1 whenever the main menu
                    // opens.
                    case 0:
                        setScreenState((byte) 4);
                        return;
                    case 1:
                        // Each page loads only the images it draws before switching to it.
                        if (this.uiImages[13] == null || this.uiImages[14] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        }

                        if (this.uiImages[3] == null || this.uiImages[4] == null || this.uiImages[5] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 3, 5);
                        }

                        if (this.uiImages[10] == null || this.uiImages[11] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 10, 11);
                        }

                        setScreenState((byte) 7);
                        return;
                    case 2:
                        if (this.uiImages[13] == null || this.uiImages[14] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        }

                        if (this.uiImages[2] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 2, 2);
                        }

                        if (this.uiImages[11] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 11, 11);
                        }

                        setScreenState((byte) 9);
                        return;
                    case 3:
                        if (this.uiImages[13] == null || this.uiImages[14] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        }

                        if (this.uiImages[11] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 11, 11);
                        }

                        setScreenState((byte) 8);
                        return;
                    case 4:
                        if (this.uiImages[10] == null || this.uiImages[11] == null || this.uiImages[12] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 10, 12);
                        }

                        if (this.uiImages[13] == null || this.uiImages[14] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        }

                        setScreenState((byte) 13);
                        return;
                    case 5:
                        this.openWebsite();
                        return;
                    case 6:
                        setScreenState((byte) 14);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Startup loading is spread over frames, so the bar moves: image slices at 2, 7,
                // 12 and 17, and the main menu at 23.
                ++this.loadProgress;
                switch (this.loadProgress) {
                    case 2:
                        loadImages(this.uiImages, this.uiImageNames, 0, 1);
                        break;
                    case 7:
                        try {
                            if (this.spriteImages[4] == null) {
                                this.spriteImages[4] = Image.createImage("/character.png");
                            }

                            if (this.spriteImages[8] == null) {
                                this.spriteImages[8] = Image.createImage("/zhujiuyingz.png");
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer(" mainUpdate err **GAME_LOAD**").append(ex).toString());
                        }

                        loadImages(this.uiImages, this.uiImageNames, 2, 4);
                        break;
                    case 12:
                        loadImages(this.uiImages, this.uiImageNames, 5, 8);
                        break;
                    case 17:
                        loadImages(this.uiImages, this.uiImageNames, 9, 12);
                        break;
                    default:
                        break;
                }

                if (this.loadProgress >= 23) {
                    // The stored music setting is read before updateMusic applies it and the title
                    // track starts.
                    this.loadRecord(2);
                    this.updateMusic();
                    savedMusicTrack = 1;
                    this.playMusic(1);
                    this.currentLevel = 1;
                    setScreenState((byte) 2);
                    return;
                }
                break;
            case 4:
                // Level load, one step per frame: 1 frees resources, 2 map, 3 sprite images, 4 HUD
                // icons, 5 image data and hero, 6 enemies, 7 conversation images. Steps 8 to 65
                // only play the intro, and step 66 starts the level.
                ++stepCounter;
                switch (stepCounter) {
                    case 1:
                        this.releaseAll();
                        return;
                    case 2:
                        this.loadMapImages();
                        this.loadMapData();
                        return;
                    case 3:
                        loadImages(this.spriteImages, this.enemyImageNames, 0, 8);
                        return;
                    case 4:
                        loadImages(this.hudIcons, this.hudIconNames, 0, 4);
                        return;
                    case 5:
                        this.loadImageData();
                        // The image data is read before initHero builds the hero sprite, and
                        // initHero needs the sprite array created in step 2.
                        this.initHero();
                        return;
                    case 6:
                        // Slot 0 holds the hero, so the segment's sprites start at slot 1.
                        this.initEnemies(1);
                        return;
                    case 7:
                        this.loadConversationImages();
                        return;
                    case 66:
                        this.stopSound();
                        savedMusicTrack = 2;
                        this.playMusic(2);
                        if (this.uiImages[13] == null || this.uiImages[14] == null) {
                            loadImages(this.uiImages, this.uiImageNames, 13, 14);
                        }

                        // Level 1 starts with the conversation and later levels go straight to
                        // play.
                        if (this.currentLevel == 1) {
                            loadImages(this.tiaoguoImages, this.tiaoguoNames, 0, 0);
                            setScreenState((byte) 50);
                        } else {
                            setScreenState((byte) 5);
                        }

                        // Resets the intro state so the next level load starts from step 1.
                        stepCounter = 0;
                        this.scrollX = 0;
                        this.heroSprite = null;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // Resets the timers and slide-in offsets used by other screens, so they start from
                // 0 when they are entered next.
                this.actionTimer = 0;
                this.fishOffset = 0;
                this.renOffset = 0;
                // Once the stick energy (ammo) is used up, the stick is gone.
                if (enemySprites[heroIndex].ammo <= 0) {
                    hasShield = false;
                    enemySprites[heroIndex].shielded = false;
                }
                if (!paused) {
                    // Soft key -6 pauses the game and loads the pause menu images.
                    if ((keyPressedBits & 0x2000) != 0) {
                        clearKeys();
                        paused = true;
                        loadImages(this.pauseMenuImages, this.pauseMenuImageNames, 0, 2);
                    }
                    // Key 0 opens the shop from play.
                    if ((keyPressedBits & 0x100) != 0) {
                        clearKeys();
                        setScreenState((byte) 51);
                    }
                    // '#' buys the stick
                    if ((keyPressedBits & 0x80) != 0) {
                        // shopItemIndex is set to 1 just below, so the chain picks code "0002" and
                        // type 1, which handlePurchaseResult prices at 4.
                        clearKeys();
                        this.shopItemIndex = 1;
                        this.purchasePending = true;
                        this.purchaseStarted = true;
                        setScreenState((byte) 33);
                        if (this.shopItemIndex == 3) {
                            purchaseCode = "0004";
                            purchaseType = 1;
                        } else if (this.shopItemIndex == 2) {
                            purchaseCode = "0003";
                            purchaseType = 1;
                        } else if (this.shopItemIndex == 0) {
                            purchaseCode = "0001";
                            purchaseType = 0;
                        } else if (this.shopItemIndex == 1) {
                            purchaseCode = "0002";
                            purchaseType = 1;
                        }
                        // A play shortcut returns to play after the result screen.
                        buyingInPlay = true;
                    }
                    // '*' buys power
                    if ((keyPressedBits & 0x400) != 0) {
                        // Here shopItemIndex 0 gives code "0001" and type 0, priced at 2.
                        clearKeys();
                        this.shopItemIndex = 0;
                        this.purchasePending = true;
                        this.purchaseStarted = true;
                        setScreenState((byte) 33);
                        if (this.shopItemIndex == 3) {
                            purchaseCode = "0004";
                            purchaseType = 1;
                        } else if (this.shopItemIndex == 2) {
                            purchaseCode = "0003";
                            purchaseType = 1;
                        } else if (this.shopItemIndex == 0) {
                            purchaseCode = "0001";
                            purchaseType = 0;
                        } else if (this.shopItemIndex == 1) {
                            purchaseCode = "0002";
                            purchaseType = 1;
                        }
                        buyingInPlay = true;
                    }
                    // Order: game logic, left limit and tip, clamping and camera, and finally the
                    // death check, so the hero's final state this frame is what gets checked.
                    this.updateCoreGame();
                    updateTip();
                    clampCamera(cameraLeftLimit, cameraRightLimit);
                    this.checkHeroDeath();
                    return;
                }
                this.updatePauseMenu();
                return;
            case 6:
                // Returns to play after 20 frames.
                ++this.counter;
                if (this.counter >= 20) {
                    this.counter = 0;
                    setScreenState((byte) 5);
                    return;
                }
                break;
            case 7:
                // Reads the highest level every frame, so the cursor limit follows the record.
                this.loadRecord(1);
                if ((keyPressedBits & 4) != 0) {
                    clearKeys();
                    // The cursor stays within 1..savedLevel. With savedLevel 3, pressing down at 3
                    // keeps it at 3.
                    this.levelCursor = --this.levelCursor <= 1 ? 1 : this.levelCursor;
                    return;
                }
                if ((keyPressedBits & 8) != 0) {
                    clearKeys();
                    this.levelCursor = ++this.levelCursor >= this.savedLevel ? this.savedLevel : this.levelCursor;
                    return;
                }
                // Select, key 5 or soft key -6 start the level under the cursor. Soft key -7 goes
                // back to the main menu and resets the card and curtain.
                if ((keyPressedBits & 0x2000) == 0 && (keyPressedBits & 0x20) == 0) {
                    if ((keyPressedBits & 0x800) != 0) {
                        clearKeys();
                        this.cardTick = 0;
                        this.resetCurtain();
                        setScreenState((byte) 2);
                        return;
                    }
                    break;
                }
                clearKeys();
                this.currentLevel = (byte) this.levelCursor;
                // a level picked from the menu starts with a fresh hero, not a stale carry-over
                skipRespawn = true;
                setScreenState((byte) 4);
                return;
            case 8:
                // Soft key -7 leaves the page, to play if paused and to the menu otherwise.
                if ((keyPressedBits & 0x800) != 0) {
                    clearKeys();
                    this.resetCurtain();
                    if (!paused) {
                        setScreenState((byte) 2);
                        return;
                    }
                    setScreenState((byte) 5);
                    return;
                }
                break;
            case 9:
                if ((keyPressedBits & 4) != 0) {
                    clearKeys();
                    // Up picks 0 (music on) and down picks 1 (off). Each change is applied at once
                    // and saved.
                    musicSetting = --musicSetting <= 0 ? 0 : musicSetting;
                    this.updateMusic();
                    this.saveRecord(2);
                    return;
                }
                if ((keyPressedBits & 8) != 0) {
                    clearKeys();
                    musicSetting = ++musicSetting >= 1 ? 1 : musicSetting;
                    this.updateMusic();
                    this.saveRecord(2);
                    return;
                }
                if ((keyPressedBits & 0x800) != 0) {
                    clearKeys();
                    this.resetCurtain();
                    if (!paused) {
                        setScreenState((byte) 2);
                        return;
                    }
                    setScreenState((byte) 5);
                    return;
                }
                break;
            case 10:
                // Pan state: updates the camera limit and position without running the game.
                this.updateMapScroll();
                clampCamera(cameraLeftLimit, cameraRightLimit);
                return;
            case 12:
                // Slide-in: steps of 10 px, with fishOffset stopping at 100 and renOffset at 50.
                if (this.fishOffset <= 100) {
                    this.fishOffset += 10;
                }
                if (this.renOffset <= 40) {
                    this.renOffset += 10;
                }
                if (this.fishOffset >= 100) {
                    this.fishOffset = 100;
                }
                // While levels remain, frame 1 advances currentLevel. Soft key -6 then opens the
                // shop and soft key -7 loads the next level with the hero's stats saved. After
                // level 5, currentLevel becomes 6, and from the next frame the else path runs.
                if (this.currentLevel <= 5) {
                    ++this.tipTimer;
                    if (this.tipTimer == 1) {
                        ++this.currentLevel;
                    }
                    if ((keyPressedBits & 0x2000) != 0) {
                        clearKeys();
                        this.tipTimer = 0;
                        shopAfterLevel = true;
                        setScreenState((byte) 51);
                        return;
                    }
                    if ((keyPressedBits & 0x800) != 0) {
                        clearKeys();
                        this.tipTimer = 0;
                        setScreenState((byte) 4);
                        this.saveHeroState();
                        GameData.reset();
                        return;
                    }
                    break;
                }
                ++this.tipCounter;
                // The win screen follows after 20 frames or at any key press.
                if (this.tipCounter != 20 && keyPressedBits == 0) {
                    break;
                }
                clearKeys();
                this.tipCounter = 0;
                this.counter = 0;
                gameCompleted = true;
                this.tipTimer = 0;
                setScreenState((byte) 16);
                return;
            case 13:
                // Up scrolls toward the top, stopping at 0. hintState 0 marks the top end and 2
                // the middle of the text.
                if ((keyPressedBits & 4) != 0) {
                    clearKeys();
                    cursorLine = ++cursorLine > 0 ? 0 : cursorLine;
                    if (cursorLine == 0) {
                        this.hintState = 0;
                        return;
                    }
                    this.hintState = 2;
                    return;
                }
                if ((keyPressedBits & 8) != 0) {
                    clearKeys();
                    // Down scrolls toward 5 - wrappedLineCount. With 9 lines it stops at -4, where
                    // hintState 1 marks the bottom end.
                    cursorLine = --cursorLine < 5 - wrappedLineCount ? 5 - wrappedLineCount : cursorLine;
                    if (cursorLine == 5 - wrappedLineCount) {
                        this.hintState = 1;
                        return;
                    }
                    this.hintState = 2;
                    return;
                }
                if ((keyPressedBits & 0x800) != 0) {
                    clearKeys();
                    cursorLine = 0;
                    this.resetCurtain();
                    if (!paused) {
                        setScreenState((byte) 2);
                        return;
                    }
                    setScreenState((byte) 5);
                    return;
                }
                break;
            case 15:
                // The game-over bars close 3 px per frame. After 41 frames animTick reaches 123,
                // then the level is dropped and the main menu returns with the title music.
                if (this.animTick <= 120) {
                    this.animTick += 3;
                    return;
                }
                this.animTick = 0;
                this.releaseLevelData();
                if (this.uiImages[0] == null) {
                    loadImages(this.uiImages, this.uiImageNames, 0, 0);
                }
                if (this.uiImages[6] == null || this.uiImages[7] == null || this.uiImages[8] == null || this.uiImages[9] == null) {
                    loadImages(this.uiImages, this.uiImageNames, 6, 9);
                }
                this.backgroundImage = this.uiImages[0];
                this.stopSound();
                savedMusicTrack = 1;
                this.playMusic(1);
                this.currentLevel = 1;
                setScreenState((byte) 2);
                break;
            case 16:
                ++this.counter;
                // Any key leaves the win screen for the main menu and resets the completion and
                // stick flags.
                if (keyPressedBits != 0) {
                    this.releaseLevelData();
                    if (this.uiImages[0] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 0, 0);
                    }
                    if (this.uiImages[6] == null || this.uiImages[7] == null || this.uiImages[8] == null || this.uiImages[9] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 6, 9);
                    }
                    this.backgroundImage = this.uiImages[0];
                    setScreenState((byte) 2);
                    this.stopSound();
                    savedMusicTrack = 1;
                    this.playMusic(1);
                    this.currentLevel = 1;
                    gameCompleted = false;
                    hasShield = false;
                    return;
                }
                break;
            case 33:
                this.handlePurchaseResult();
                return;
            case 50:
                this.updateConversation();
                return;
            case 51:
                // Shop input. The arrow keys move the cell, and resetting the scroll lets the new
                // item's text start fresh. When the shop was opened in play, soft key -7 returns
                // to play. When it was opened after a level, it loads the next level. Soft key -6
                // buys the selected item: codes "0001" to "0004" by index, type 0 for item 0 and 1
                // for the others.
                this.actionTimer = 0;
                if ((keyPressedBits & 4) != 0) {
                    clearKeys();
                    this.shopSelY = ++this.shopSelY >= 0 ? 0 : this.shopSelY;
                    textScrollOffset = 0;
                } else if ((keyPressedBits & 8) != 0) {
                    clearKeys();
                    this.shopSelY = ++this.shopSelY >= 1 ? 1 : this.shopSelY;
                    textScrollOffset = 0;
                } else if ((keyPressedBits & 1) != 0) {
                    clearKeys();
                    this.shopSelX = ++this.shopSelX >= 0 ? 0 : this.shopSelX;
                    textScrollOffset = 0;
                } else if ((keyPressedBits & 2) != 0) {
                    clearKeys();
                    this.shopSelX = ++this.shopSelX >= 1 ? 1 : this.shopSelX;
                    textScrollOffset = 0;
                }
                if (!shopAfterLevel) {
                    if ((keyPressedBits & 0x800) != 0) {
                        clearKeys();
                        paused = false;
                        this.releasePauseImages();
                        this.resetCurtain();
                        setScreenState((byte) 5);
                    }
                    if ((keyPressedBits & 0x2000) != 0) {
                        clearKeys();
                        this.purchasePending = true;
                        this.purchaseStarted = true;
                        setScreenState((byte) 33);
                        if (this.shopItemIndex == 3) {
                            purchaseCode = "0004";
                            purchaseType = 1;
                            return;
                        }
                        if (this.shopItemIndex == 2) {
                            purchaseCode = "0003";
                            purchaseType = 1;
                            return;
                        }
                        if (this.shopItemIndex == 0) {
                            purchaseCode = "0001";
                            purchaseType = 0;
                            return;
                        }
                        if (this.shopItemIndex == 1) {
                            purchaseCode = "0002";
                            purchaseType = 1;
                            return;
                        }
                    }
                    break;
                }
                if ((keyPressedBits & 0x800) != 0) {
                    clearKeys();
                    shopAfterLevel = false;
                    setScreenState((byte) 4);
                    // The hero's stats are saved so initHero can carry them into the next level.
                    this.saveHeroState();
                    GameData.reset();
                }
                if ((keyPressedBits & 0x2000) != 0) {
                    clearKeys();
                    this.purchasePending = true;
                    this.purchaseStarted = true;
                    setScreenState((byte) 33);
                    if (this.shopItemIndex == 3) {
                        purchaseCode = "0004";
                        purchaseType = 1;
                        return;
                    }
                    if (this.shopItemIndex == 2) {
                        purchaseCode = "0003";
                        purchaseType = 1;
                        return;
                    }
                    if (this.shopItemIndex == 0) {
                        purchaseCode = "0001";
                        purchaseType = 0;
                        return;
                    }
                    if (this.shopItemIndex == 1) {
                        purchaseCode = "0002";
                        purchaseType = 1;
                        return;
                    }
                }
                break;
            case 102:
                // Grants the item: 3 refills grenades to 4, 2 sets life to 220, 0 sets power to
                // 220, and 1 gives the stick with 50 energy. It then waits 11 frames, and the
                // assignments repeat each frame with the same result. It returns to play for a
                // shortcut, goes to the revive screen 108 for a revive, and otherwise goes back to
                // the shop.
                this.messageLines = new String[]{"\u8d2d\u4e70\u6210\u529f!"};
                if (this.shopItemIndex == 3) {
                    enemySprites[heroIndex].grenadeCount = 4;
                }
                if (this.shopItemIndex == 2) {
                    enemySprites[heroIndex].energy = 220;
                }
                if (this.shopItemIndex == 0) {
                    enemySprites[heroIndex].skillCharge = 220;
                }
                if (this.shopItemIndex == 1) {
                    enemySprites[heroIndex].shielded = true;
                    hasShield = true;
                    enemySprites[heroIndex].ammo = 50;
                    enemySprites[heroIndex].animState = 12;
                }
                if (++this.actionTimer > 10) {
                    if (buyingInPlay) {
                        paused = false;
                        this.releasePauseImages();
                        setScreenState((byte) 5);
                        buyingInPlay = false;
                        return;
                    }
                    if (buyingContinue) {
                        setScreenState((byte) 108);
                        buyingContinue = false;
                        return;
                    }
                    setScreenState((byte) 51);
                    return;
                }
                break;
            case 103:
                // Shows the failure message for 11 frames, then returns to play or to the shop.
                this.messageLines = new String[]{"\u8d2d\u4e70\u5931\u8d25!"};
                if (++this.actionTimer > 10) {
                    // a failed revive is over: a later paid item must not revive
                    buyingContinue = false;
                    if (buyingInPlay) {
                        paused = false;
                        this.releasePauseImages();
                        setScreenState((byte) 5);
                        buyingInPlay = false;
                        return;
                    }
                    setScreenState((byte) 51);
                    return;
                }
                break;
            case 107:
                // The game-over offer: the right soft key declines and goes to 109, and the left
                // soft key starts the revive payment.
                this.messageLines = new String[]{"\u6e38\u620f\u5931\u8d25!", "\u60a8\u53ea\u9700\u652f\u4ed82\u5143",
                        "\u5373\u53ef\u590d\u6d3b\u89d2\u8272\u7ee7", "\u7eed\u95ef\u5173,\u5426\u5219\u6e38\u620f",
                        "\u7ed3\u675f\u5e76\u5c06\u8fd4\u56de\u5230", "\u4e3b\u83dc\u5355\u754c\u9762!"};
                if ((keyPressedBits & 0x800) != 0) {
                    clearKeys();
                    setScreenState((byte) 109);
                }
                if ((keyPressedBits & 0x2000) != 0) {
                    clearKeys();
                    this.purchasePending = true;
                    this.purchaseStarted = true;
                    setScreenState((byte) 33);
                    // The revive uses its own code and is priced at 4 as type 1.
                    purchaseCode = "0005";
                    purchaseType = 1;
                    buyingContinue = true;
                    return;
                }
                break;
            case 108:
                this.messageLines = new String[]{"\u8d2d\u4e70\u6210\u529f!"};
                if (++this.actionTimer > 10) {
                    // revive the hero with full life and power
                    this.actionTimer = 0;
                    enemySprites[heroIndex].energy = 220;
                    enemySprites[heroIndex].skillCharge = 220;
                    enemySprites[heroIndex].deathDone = false;
                    enemySprites[heroIndex].active = true;
                    enemySprites[heroIndex].shielded = false;
                    hasShield = false;
                    enemySprites[heroIndex].animState = 0;
                    paused = false;
                    this.releasePauseImages();
                    setScreenState((byte) 5);
                    savedMusicTrack = 2;
                    this.playMusic(2);
                    return;
                }
                break;
            case 109:
                // Declining the revive starts the game-over track and screen and takes the hero
                // out of play.
                this.stopSound();
                savedMusicTrack = 4;
                this.playMusic(4);
                setScreenState((byte) 15);
                enemySprites[heroIndex].active = false;
                this.animTick = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Asks the platform to open a web page, then ends the run loop so the app quits. A failure of
     * the request is printed and the exit still happens.
     */
    private void openWebsite() {
        try {
            this.midlet.platformRequest("http://wap.game-portal.example");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            this.stopSound();
            this.exitRequested = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left and right move among seven entries, clamped to 0..6. Select, key 5 or soft key -6 act
     * on the entry: 0 resume, 1 shop, 2 stage text, 3 music, 4 save the level and show the save
     * screen, 5 back to the main menu, 6 exit.
     */
    private final void updatePauseMenu() {
        if ((keyPressedBits & 2) != 0) {
            clearKeys();
            this.pauseMenuIndex = ++this.pauseMenuIndex >= 6 ? 6 : this.pauseMenuIndex;
            return;
        }
        if ((keyPressedBits & 1) != 0) {
            clearKeys();
            this.pauseMenuIndex = --this.pauseMenuIndex <= 0 ? 0 : this.pauseMenuIndex;
            return;
        }
        if ((keyPressedBits & 0x2000) != 0 || (keyPressedBits & 0x20) != 0) {
            switch (this.pauseMenuIndex) {
                case 0:
                    paused = false;
                    this.releasePauseImages();
                    return;
                case 1:
                    setScreenState((byte) 51);
                    return;
                case 2:
                    if (this.uiImages[10] == null || this.uiImages[11] == null || this.uiImages[12] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 10, 12);
                    }

                    if (this.uiImages[13] == null || this.uiImages[14] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 13, 14);
                    }

                    setScreenState((byte) 13);
                    return;
                case 3:
                    if (this.uiImages[2] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 2, 2);
                    }

                    if (this.uiImages[13] == null || this.uiImages[14] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 13, 14);
                    }

                    if (this.uiImages[11] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 11, 11);
                    }

                    setScreenState((byte) 9);
                    return;
                case 4:
                    this.counter = 0;
                    setScreenState((byte) 6);
                    // Stores currentLevel as the highest level only if it is higher than the
                    // stored value.
                    this.saveRecord(1);
                    return;
                case 5:
                    paused = false;
                    // The level is dropped and the menu images are reloaded before returning to
                    // the main menu.
                    this.releaseLevelData();
                    if (this.uiImages[0] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 0, 0);
                    }

                    if (this.uiImages[6] == null || this.uiImages[7] == null || this.uiImages[8] == null || this.uiImages[9] == null) {
                        loadImages(this.uiImages, this.uiImageNames, 6, 9);
                    }

                    this.stopSound();
                    savedMusicTrack = 1;
                    this.playMusic(1);
                    this.backgroundImage = this.uiImages[0];
                    setScreenState((byte) 2);
                    return;
                case 6:
                    setScreenState((byte) 14);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Once the hero's death has played out, the revive offer is shown.
     */
    private final void checkHeroDeath() {
        if (enemySprites[heroIndex].deathDone) {
            setScreenState((byte) 107);
        }
    }

    /**
     * Conversation phases. Phase 0 grows both boxes by 8 px per frame up to
     * (bubbleCols-1)*bubbleWidth by screenHeight*2/6. With a 240 px width and a 60 px portrait
     * that is 180 by 106, reached after 23 frames. Phase 1 advances a step every 15 frames, phase
     * 2 shrinks the boxes to 0, and phase 3 resets and starts play.
     */
    private final void updateConversation() {
        if (conversationState == 0) {
            // grow the speech bubbles
            this.speechWidth = (this.speechWidth += this.speechStep) >= (this.bubbleCols - 1) * this.bubbleWidth ? (this.bubbleCols - 1) * this.bubbleWidth : this.speechWidth;
            // Phase 1 begins only when both sizes have reached their caps, so the slower of the
            // two decides.
            this.speechHeight = (this.speechHeight += this.speechStep) >= screenHeight * 2 / this.speechDivisor ? screenHeight * 2 / this.speechDivisor : this.speechHeight;
            if (this.speechWidth == (this.bubbleCols - 1) * this.bubbleWidth && this.speechHeight == screenHeight * 2 / this.speechDivisor) {
                conversationState = 1;
                return;
            }
        } else if (conversationState == 1) {
            this.speechWidth = (this.bubbleCols - 1) * this.bubbleWidth;
            this.speechHeight = screenHeight * 2 / this.speechDivisor;
            // Skipping jumps to the last step with the timer at 10. That step shows for about five
            // more frames before the boxes start to shrink.
            if ((keyPressedBits & 0x2000) != 0 || (keyPressedBits & 0x20) != 0) {
                clearKeys();
                System.out.println(" ******\u8df3\u8fc7\u5bf9\u8bdd******");
                this.conversationIndex = 10;
                this.actionTimer = 10;
            }
            ++this.actionTimer;
            if (this.actionTimer >= 15) {
                ++this.conversationIndex;
                if (this.conversationIndex > 10) {
                    this.conversationIndex = 0;
                    this.conversationOffset = 0;
                    conversationState = 2;
                } else {
                    // The new step's line count moves the start index on. Step 3 begins at 3+1+3 =
                    // 7, which is words[23].
                    this.conversationOffset += this.lineCounts[this.conversationIndex];
                }
                this.actionTimer = 0;
                return;
            }
        } else if (conversationState == 2) {
            // shrink the speech bubbles
            this.speechWidth = (this.speechWidth -= this.speechStep) <= 0 ? 0 : this.speechWidth;
            this.speechHeight = (this.speechHeight -= this.speechStep) <= 0 ? 0 : this.speechHeight;
            if (this.speechWidth == 0 && this.speechHeight == 0) {
                conversationState = 3;
                return;
            }
        } else if (conversationState == 3) {
            // Puts the conversation state back so the next level 1 start can run it again, and
            // frees its button image.
            this.speechWidth = 0;
            this.speechHeight = 0;
            conversationState = -1;
            this.resetCurtain();
            this.conversationFrame = 0;
            this.tiaoguoImages[0] = null;
            setScreenState((byte) 5);
        }
    }

    /**
     * Called when the canvas leaves the screen. It stops the music, idles the loop and forgets
     * held keys, so none stay stuck down.
     */
    public final void hideNotify() {
        this.stopSound();
        showing = false;
        clearKeys();
    }

    /**
     * Resumes the last track. playMusic does nothing while music is off.
     */
    public final void showNotify() {
        this.playMusic(savedMusicTrack);
        showing = true;
        clearKeys();
        System.out.println(new StringBuffer("showNotify isShow=").append(showing).toString());
    }

    /**
     * Stops any current player, then plays the MIDI resource: looping for ever when loop is set,
     * once otherwise. Errors are printed and leave no player running.
     */
    private void playSound(String path, boolean loop) throws Exception {
        try {
            InputStream stream = this.getClass().getResourceAsStream(path);
            if (this.player != null) {
                this.stopSound();
            }

            this.player = Manager.createPlayer(stream, "audio/midi");
            if (loop) {
                this.player.setLoopCount(-1);
            } else {
                this.player.setLoopCount(1);
            }

            this.player.realize();
            this.player.prefetch();
            this.player.start();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("Sound :").append(ex.toString()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Stops and closes the player, then drops it. If stop or close throws, the reference is kept.
     */
    private void stopSound() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
                this.player = null;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Does nothing while music is off. Tracks 1 and 2 loop, 3 and 4 play once, and other numbers
     * are ignored.
     */
    private void playMusic(int track) {
        if (musicEnabled) {
            try {
                switch (track) {
                    case 1:
                        this.playSound("/Title.mid", true);
                        return;
                    case 2:
                        this.playSound("/BackG.mid", true);
                        return;
                    case 3:
                        this.playSound("/Vict.mid", false);
                        return;
                    case 4:
                        this.playSound("/game_over.mid", false);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer(" Play_Music err ").append(ex).toString());
            }
        }
    }

    /**
     * Setting 0 turns music on and starts the level track if the game is paused, or the title
     * track otherwise. Setting 1 turns music off and stops it.
     */
    private void updateMusic() {
        if (musicSetting == 0) {
            musicEnabled = true;
            if (paused) {
                savedMusicTrack = 2;
                this.playMusic(2);
                return;
            }
            savedMusicTrack = 1;
            this.playMusic(1);
            return;
        }
        musicEnabled = false;
        this.stopSound();
    }

    /**
     * The store holds one two-byte record with ID 1: [highest level, music setting]. An empty
     * store gets the default {1, 0}. Otherwise slot 1 raises the level only if currentLevel is
     * higher (stored 2 and current 4 gives 4, stored 4 and current 2 keeps 4), and slot 2 writes
     * the music setting.
     */
    private final void saveRecord(int slot) {
        try {
            byte[] record = new byte[]{1, 0};
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                record = store.getRecord(1);
                if (slot == 1) {
                    if (record[0] < this.currentLevel) {
                        record[0] = this.currentLevel;
                    }
                } else if (slot == 2) {
                    record[1] = musicSetting;
                } else {
                    System.out.println("\u5b58\u50a8RMS\u51fa\u9519\uff01");
                }

                store.setRecord(1, record, 0, record.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Save_Record_Level err e=").append(ex).toString());
        }
    }

    /**
     * Creates the record on first use, with the requested field taken from the current value, then
     * reads slot 1 into savedLevel or slot 2 into musicSetting. On a first run, loading slot 2
     * stores and reads back the setting in memory, 0 by default.
     */
    private final void loadRecord(int slot) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                byte[] initial = new byte[]{1, 0};
                if (slot == 1) {
                    initial[0] = this.currentLevel;
                } else if (slot == 2) {
                    initial[1] = musicSetting;
                } else {
                    System.out.println("\u4eceRMS\u4e2d\u53d6\u6570\u636e\u65f6\u51fa\u9519\uff011");
                }

                store.addRecord(initial, 0, initial.length);
            }

            byte[] record = store.getRecord(1);
            if (slot == 1) {
                this.savedLevel = record[0];
            } else if (slot == 2) {
                musicSetting = record[1];
            } else {
                System.out.println("\u4eceRMS\u4e2d\u53d6\u6570\u636e\u65f6\u51fa\u9519\uff012");
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(new StringBuffer(" Load_Record_Level err e=").append(ex).toString());
        }
    }
}
