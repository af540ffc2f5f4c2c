/*
 * Runs the whole game on one canvas. The constructor starts a thread running run. Each frame, run
 * executes at most one pending script line, advances the logic for the current gameState, paints
 * synchronously, removes queued sprites and sleeps to keep about frameDelay ms per frame.
 * gameState selects the update in run, the key handling in keyPressed and the drawing in paint, so
 * a new screen needs a case in all three. Levels are text scripts that loadScript puts into
 * scriptLines; executeLine turns each line into calls such as enterScene, loadMap, spawnSprite and
 * showDialog, and scriptMode decides whether lines advance. Settings and high scores persist in
 * the RecordStore "SWORD" and the run in progress in "Sword_data".
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas, from which it inherits keyCodes, inputLocked and the held-key flags it reads
 * and writes. It implements Runnable so the constructor can start the game loop on its own thread.
 * Nearly all world state, such as sprites, camera, map layers, caches and score, lives in static
 * fields shared by run, paint and the key callbacks.
 */
public class GameMain extends GameCanvas implements Runnable {
   /**
    * Two long texts shown on scrolling text pages: index 0 on the page for menu entry 5 (state
    * 105) and index 1 on the page for entry 6 (state 106). Both are wrapped with wrapText at
    * screenWidth - 40 when the page opens.
    */
   static final String[] introText = new String[]{
           "\n\u5929\u5251\uff0d\u9ed1\u6697\u7f16\u5e74\n\n  \u767e\u5e74\u524d\u7684\u4eba\u9b54\u5927\u6218\u4e4b\u65f6\uff0c\u9b54\u65cf\u5251\u58eb\u65af\u5df4\u8fbe\u4e0e\u4eba\u7c7b\u5973\u5b50\u76f8\u7231\uff0c\u7528\u5929\u5251\u4e4b\u529b\u5e2e\u52a9\u4eba\u7c7b\u53d6\u5f97\u4e86\u6218\u4e89\u7684\u80dc\u5229\uff0c\u9b54\u65cf\u4ece\u6b64\u8d70\u5411\u8870\u843d\u3002\u4e00\u767e\u5e74\u8fc7\u540e\uff0c\u9b54\u65cf\u6cd5\u5e08\u8428\u66fc\u7387\u9886\u738b\u724c\u6740\u624b\u897f\u8499\u4ee5\u53ca\u9b54\u65cf\u5927\u519b\uff0c\u524d\u5f80\u65af\u5df4\u8fbe\u795e\u6bbf\uff0c\u51c6\u5907\u53ec\u56de\u88ab\u65af\u5df4\u8fbe\u76d7\u8d70\u7684\u5929\u5251\u4e4b\u529b\u3002\n\n  \u672c\u4f5c\u64cd\u4f5c\u7b80\u5355\uff0c\u52a8\u4f5c\u6d41\u7545\uff0c\u529b\u6c42\u91cd\u73b0\u8857\u673a\u52a8\u4f5c\u6e38\u620f\u7684\u786c\u6d3e\u4e0e\u723d\u5feb\u3002\n\n-\u64cd\u4f5c\u65b9\u6cd5-\n\u79fb\u52a8\uff1a\n\u65b9\u5411\u952e \u6216 2,4,6,8\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\uff1a\n\u5de6\u529f\u80fd\u952e\n\n\u6570\u5b57\u952e5\uff1a\n\u666e\u901a\u653b\u51fb\n\n\u6570\u5b57\u952e1\u30013\uff1a\u8df3\u8dc3\n#\u952e\uff1a\u5fc5\u6740\n\n",
           "\n\u5929\u5251\uff0d\u9ed1\u6697\u7f16\u5e74\n\n\u7248\u672c\u53f7\uff1a 1.0 \n\u793a\u4f8b\u53d1\u884c\u5546\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@publisher.example\n\u7f51\u5740\uff1a\nwww.publisher.example\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n\n\n     "
   };
   /**
    * Main menu rows. keyPressed in state 104 acts on menuIndex 0 to 7 by position: new story game,
    * resume, fight mode, volume, high scores, the two text pages, then quit. Reordering the array
    * needs that switch changed too, and paint greys out index 2 while no stage is unlocked.
    */
   static final String[] mainMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u683c\u6597\u6a21\u5f0f", "\u97f3\u91cf\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
   static final String[] soundMenuItems = new String[]{"\u97f3\u91cf\u8bbe\u7f6e", "\u6309\u952e\u8bbe\u7f6e", "\u8fd4\u56de"};
   /**
    * Pause menu rows. State 18 handles menuIndex 0 to 3 as resume, skill screen, volume and return
    * to title, and wraps the index over exactly four rows, so adding a row needs that wrap
    * changed.
    */
   static final String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u5b66\u4e60\u6280\u80fd", "\u58f0\u97f3\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
   /**
    * Six skill labels that the skill screen draws in two columns of three. Index i matches bit i
    * of skillUnlockMask, skillProgress[i] and skillLimits[i].
    */
   static final String[] skillNames = new String[]{"\u56db\u8fde\u51fb", "\u9f99\u7259\u65a9", "\u5347\u9f99\u5251", "\u5251\u6c14\u65a9", "\u751f\u547d\u529b", "\u653b\u51fb\u529b"};
   /**
    * Per-skill text that drawSkillMenu wraps and shows while the selected skill is still locked.
    */
   static final String[] skillDescriptions = new String[]{
           "\u56db\u8fde\u51fb: \u9b54\u754c\u6740\u624b\u5e38\u7528\u7684\u62db\u5f0f\uff0c\u5728\u73b0\u6709\u8fde\u7eed\u6280\u57fa\u7840\u4e0a\u8ffd\u52a0\u66f4\u5177\u7834\u574f\u529b\u7684\u4e00\u51fb\u3002",
           "\u9f99\u7259\u65a9: \u9b54\u754c\u5251\u58eb\u7279\u6709\u62db\u5f0f\uff0c\u79ef\u805a\u9b54\u754c\u4e4b\u529b\u4e8e\u6b66\u5668\u4e0a\uff0c\u65bd\u5c55\u5f3a\u6709\u529b\u7684\u4e00\u51fb\u3002",
           "\u5347\u9f99\u5251: \u501f\u52a9\u5347\u9f99\u4e4b\u529b\u817e\u7a7a\u653b\u51fb\u7a7a\u4e2d\u7684\u654c\u4eba\uff0c\u5bf9\u4e34\u8fd1\u7684\u5730\u9762\u654c\u4eba\u540c\u6837\u6709\u6548\u3002",
           "\u5251\u6c14\u65a9: \u9b54\u754c\u6740\u624b\u62db\u5f0f\uff0c\u7528\u5251\u6c14\u5bf9\u8fdc\u5904\u654c\u4eba\u9020\u6210\u4f24\u5bb3\u7684\u795e\u79d8\u5251\u6280\u3002",
           "\u751f\u547d\u529b: \u5438\u53d6\u654c\u4eba\u9b42\u9b44\u6765\u63d0\u5347\u81ea\u8eab\u6700\u5927\u751f\u547d\u503c\u3002",
           "\u653b\u51fb\u529b: \u5438\u53d6\u654c\u4eba\u9b42\u9b44\u6765\u63d0\u5347\u81ea\u8eab\u7834\u574f\u529b\u3002"};
   /**
    * Input hints for skills 0 to 3 only. drawSkillPreview shows them under the animated preview,
    * while skills 4 and 5 show a stat line instead, so the array has four entries for six skills.
    */
   static final String[] comboHints = new String[]{"\u653b\u51fb\u952e\u00d74", "\u5411\u4e0b->\u5411\u4e0b->\u653b\u51fb\u952e", "\u5411\u4e0a->\u5411\u4e0a->\u653b\u51fb\u952e", "\u5411\u524d->\u5411\u524d->\u653b\u51fb\u952e"};
   /**
    * A skill unlocks when its progress reaches five times its limit: 300, 300, 350, 400, 500 and
    * 500 points. drawSkillMenu also widens the progress frame by limit - 60 px, and the fill is
    * progress / 5 px, so a full bar is exactly limit px wide.
    */
   static final int[] skillLimits = new int[]{60, 60, 70, 80, 100, 100};
   /**
    * Index 0 is drawn on the loading screen when loadingTotal is 3 or less. Index 1 is drawn
    * together with the percentage bar otherwise.
    */
   static final String[] loadingTexts = new String[]{"\u6b63\u5728\u5904\u7406\u6570\u636e...", "\u8bfb\u53d6\u6e38\u620f..."};
   /**
    * Screen selector read by run, keyPressed and paint. Values used: 11 play, 13 loading, 14
    * dialog, 18 pause, 19 skills, 91 volume, 100 logos, 101 title prompt, 102 game over, 103
    * ending, 104 main menu, 105 and 106 text pages, 107 score entry, 108 score table, 109 intro,
    * 110 stage clear, 111 challenge result. The value -1 stops the loop.
    */
   static byte gameState;
   /**
    * State to go back to after the volume page, a dialog or a text page. closeDialog goes to 11
    * instead when this equals the dialog's own state.
    */
   byte returnState;
   /**
    * wrapText measures with smallFont, and paint sets smallFont before drawing, so wrapped widths
    * match what is drawn.
    */
   static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   /**
    * Target frame length in ms; run sleeps the rest of it each frame. loadMap resets it to 80, and
    * a boss kill in hitEnemies raises it to 180, slowing the rest of that stage.
    */
   public static int frameDelay;
   /**
    * Archive of the current scene. enterScene swaps it only when the path changes, and most image,
    * map and script loads go through it.
    */
   static ImageArchive pakArchive;
   /**
    * Opened during the logo phase and kept for the session. loadScript and loadTileset fall back
    * to it when a file is not in pakArchive, and the fight-mode backgrounds come from it.
    */
   static ImageArchive sharedPak;
   public static int screenWidth;
   /**
    * Fixed 208-px play area height. paint translates so this area sits right above the touch
    * strip, with the HUD in the 42 px above it.
    */
   public static int gameAreaHeight;
   /**
    * Screen x at one third and two thirds of the width. The camera keeps the player near leftBound
    * while faceDir is 4 and near rightBound - marginWidth while faceDir is 2.
    */
   public static int leftBound;
   public static int rightBound;
   static Random random = new Random();
   /**
    * Images loaded on demand from the archives. clearCaches and releaseHudImages null many of them
    * to free memory, so paint tests several of them for null before drawing.
    */
   static Image logoImage;
   static Image frameImage;
   static Image headIcon;
   static Image foodImage;
   static Image goArrowImage;
   static Image mainBgImage;
   static Image titleStripImage;
   static Image butterflyImage;
   static Image wormImage;
   static Image goodsImage;
   static Image shineImage;
   static Image loadingImage;
   static Image rectImage;
   static Image wormDeadImage;
   static Image fireImage;
   static Image redImage;
   static Image soundOnImage;
   static Image soundOffImage;
   static Image creditsImage;
   static Image touchImage;
   static Image bigHeadImage;
   static Image barImage;
   static Image numberImage;
   static Image bloodImage;
   static Image bgImage;
   static Image bgFireImage;
   static Image helpBgImage;
   static Image okImage;
   static Image skyImage;
   static Image cloudImage;
   static boolean portraitLeft;
   /**
    * Settings record, RecordStore record 1, 17 bytes: byte 0 is volume, bytes 1 to 14 are
    * keyCodes, byte 15 is stageUnlocked and byte 16 is savedSkill.
    */
   static byte[] settingsRecord = new byte[17];
   /**
    * Record 2 of "SWORD": ten high scores of four big-endian bytes each, so entry i fills bytes 4i
    * to 4i+3.
    */
   static byte[] scoreRecord = new byte[40];
   /**
    * Kept in descending order. submitHighScore shifts lower entries down when inserting a new one.
    */
   static long[] highScores = new long[10];
   /**
    * Advances only in gameplay (state 11). Masks of it time the enemy approach slots, blinking,
    * worms, butterflies and random spawns.
    */
   static int frameCounter;
   /**
    * When set, the next gameplay frame refills health, grants 20 invincible frames, shows the
    * player and forces a full map buffer rebuild, then clears the flag.
    */
   static boolean pendingStart = false;
   /**
    * Up to 10 item drops per map, as parallel arrays that loadMap reallocates. dropType picks a
    * 27-px column of goodsImage and is negated into pickupItem's kind.
    */
   static boolean[] dropActive;
   static int[] dropX;
   static int[] dropY;
   static int[] dropType;
   static int dropCount = 0;
   /**
    * Health shown on the HUD. paint lowers it 2 per frame toward player.health so damage drains
    * visibly, while addHealth and pickups set it directly so gains show at once.
    */
   static int displayHealth = 100;
   static int healthCap = 100;
   /**
    * Number of script lines the loading bar stands for. paint shows scriptLineIndex * 100 /
    * loadingTotal percent, so 20 of 40 lines reads 50%.
    */
   public int loadingTotal;
   int unusedCounter = 0;
   Image mapImage;
   /**
    * Decompressed map bytes. loadMap parses them with byteCursor, and isWalkable keeps reading the
    * raw tile pairs from them afterwards, so they must stay loaded while the map is in use.
    */
   static byte[] mapData;
   /**
    * The first two bytes hold the entry count that startGame uses to size actNames and actFiles
    * before loadTextTable fills them.
    */
   public static byte[] actBytes;
   public static String[] actNames;
   public static String[] actFiles;
   static Actor player;
   /**
    * Live actors packed in slots 0 to spriteCount - 1, with the player in slot 0. removeSprite
    * shifts later entries down, so array indexes change over time and serial is the stable handle.
    */
   static Actor[] sprites = new Actor[50];
   static int spriteCount;
   static byte defaultSpawn = 2;
   /**
    * Offset added to world coordinates to get screen coordinates. placePlayer clamps it to 0 or
    * below and to the map edge, so -cameraX is the world x at the screen's left edge.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Path of the last loaded script. onStageLoaded compares it to pick the next stage, and
    * saveGame stores it so a resume can rerun it.
    */
   String currentScript;
   /**
    * Parallel arrays read from the map: the cell index of a trigger and the script it runs. A null
    * name marks a trigger that has already fired.
    */
   String[] triggerNames;
   int[] triggerIds;
   static int mapWidth;
   static int mapHeight;
   int tileWidth;
   int tileHeight;
   static byte imageCount;
   static byte paletteImageCount;
   static byte cacheSize = 20;
   static byte effectCapacity = 20;
   /**
    * Fixed caches of cacheSize entries, searched linearly by name. loadCachedImage and
    * loadCachedImageWithPalette append new names at imageCount and paletteImageCount.
    */
   static String[] imageNames = new String[cacheSize];
   static String[] paletteImageNames = new String[cacheSize];
   static Image[] imageCache = new Image[cacheSize];
   static Image[] paletteImageCache = new Image[cacheSize];
   static String[] effectNames = new String[effectCapacity];
   int probeCell;
   int byteCursor;
   /**
    * Counts every frame except while paused in state 18. It drives logo timing, the title strip
    * animation, prompt blinking and the skill previews.
    */
   static int frameTick;
   /**
    * Path of the pak the level came from. runScriptFile copies it into currentLevelName, which
    * saveGame stores so a resume can replay it with an 'M' line.
    */
   String currentLevelPath = null;
   int lastTile;
   String currentLevelName;
   /**
    * Name of the pak now open. enterScene reopens only when the path differs; returnToTitle and
    * resume set it to a single space so the next enterScene reopens.
    */
   String loadedPakName = new String(" ");
   /**
    * Serial counter for spawnSprite. loadMap resets it to 0, so serials are unique only within one
    * map.
    */
   int spriteSerial;
   /**
    * Time of the last plain attack press. A gap over 800 ms clears the combo flags, so the next
    * attack restarts the chain at state 4.
    */
   static long lastAttackTime;
   /**
    * Number of placed decorations this map; loadMap resets it to 0 and addDecoration appends.
    */
   int effectCount = 0;
   static Image[] effectImages = new Image[effectCapacity];
   static int[] effectX = new int[effectCapacity];
   static int[] effectY = new int[effectCapacity];
   ItemGrid menuWindow;
   ItemGrid dialogWindow;
   int dialogSpeed;
   int dialogTimer;
   static String[] dialogLines;
   boolean inputEnabled = true;
   /**
    * Index of the next line processNextLine runs. paint also uses it for the loading bar.
    */
   private static int scriptLineIndex;
   private static Vector scriptLines;
   /**
    * ScriptVariable list filled by '7' lines. argInt resolves an argument by name here before
    * parsing it as a number.
    */
   public static Vector variables;
   /**
    * 3 runs one line per frame; 4 pauses the script while a command such as a map load, dialog or
    * auto-walk is in progress; 5 means the lines ran out, which lets map triggers fire.
    */
   public static int scriptMode;
   /**
    * Set by loadScript; loadMap copies it into currentScript, so the script that asked for a map
    * becomes current once that map loads.
    */
   String pendingScript;
   /**
    * Frames of blinking invulnerability. run toggles visibility while this is above 0 and sets
    * canHit back to true once it reaches 0.
    */
   public static int invincibleFrames = 0;
   /**
    * hitPlayer clears it when damage lands, so only one hit counts until run or a heavy hit sets
    * it again.
    */
   public static boolean canHit = true;
   /**
    * Cache of parsed LevelData by name, capacity 10, filled by loadCharData and emptied by
    * clearCaches.
    */
   static byte charCount;
   static String[] charNames = new String[10];
   static LevelData[] charData = new LevelData[10];
   public boolean running = true;
   static int viewCol;
   static int viewRow;
   static int tileValue;
   static int tilesPerRow;
   /**
    * Indexed [col][row]. groundLayer and topLayer hold 1-based tile numbers, with 0 meaning empty.
    * flagLayer holds the ground transform in bits 0 to 2 and the top transform from bit 3 up.
    */
   static byte[][] groundLayer;
   static byte[][] topLayer;
   static byte[][] flagLayer;
   /**
    * Off-screen copy of the visible tiles plus one spare column and row. updateMapBuffer redraws
    * only newly exposed columns, and drawMapBuffer blits it in pieces.
    */
   Image mapBuffer;
   int splitX;
   int splitY;
   int wrapX;
   int wrapY;
   int bufferColOffset;
   int bufferRowOffset;
   int bufferDrawX;
   int bufferDrawY;
   int srcX;
   int srcY;
   int drawX;
   int drawY;
   int lastCamCol;
   int lastCamRow;
   int visibleCols;
   int visibleRows;
   int tmpLen;
   int scrollDx;
   int scrollDy;
   /**
    * Source x and y in the tileset for tile number n at index n - 1, filled by loadMap.
    */
   public int[] tileSrcX;
   public int[] tileSrcY;
   /**
    * Makes updateMapBuffer rebuild the whole buffer on the next paint. loadMap and pendingStart
    * set it.
    */
   public boolean mapDirty = true;
   /**
    * colOrder[i] is the visible column slot that buffer column i currently holds. Scrolling
    * rotates it, so only the columns that come into view need drawing.
    */
   public int[] colOrder;
   public int[] rowOrder;
   /**
    * Buffer column that holds the leftmost visible column. drawMapBuffer splits the blit there so
    * that column lands at the screen's left edge.
    */
   int colShift;
   int rowShift;
   Graphics bufferGraphics;
   /**
    * Set to -1 by canMove when the player is stopped by a map edge.
    */
   static int boundaryHit;
   /**
    * checkpointX is a world x in pixels set by 'X' lines. Each checkpoint starts inactive, and
    * canScrollRight stops the camera at checkpointX - screenWidth until it is active.
    * checkpointKills counts the enemies spawned at or left of each checkpoint.
    */
   public static boolean[] checkpointActive = new boolean[10];
   public static int[] checkpointKills = new int[10];
   private int[] checkpointX = new int[10];
   public static int checkpointCount;
   public static int checkpointIndex;
   public static int currentCheckpoint;
   /**
    * Fire wave drawn and moved in paint next to the player. hitEnemies with byWave set applies
    * skillDamage[2] and ends the wave on its first hit.
    */
   public static int waveX;
   public static int waveY;
   public static int waveSpeed;
   public static boolean waveActive;
   private static SoundPlayer midiPlayer = null;
   /**
    * Double-tap timing. A press within 500 ms of the previous press of the same direction stores
    * its time in the latch. An attack press within 500 ms of a latch picks a special move, and
    * every attack press clears all eight.
    */
   long lastTapUpTime;
   long lastTapUpLatch;
   long lastTapDownTime;
   long lastTapDownLatch;
   long lastTapLeftTime;
   long lastTapLeftLatch;
   long lastTapRightTime;
   long lastTapRightLatch;
   static boolean bossVisibleSet = false;
   /**
    * Blinks left for the go arrow. paint decrements it once per 8 gameplay frames.
    */
   static int goArrowTimer;
   int[] butterflyX = new int[10];
   int[] butterflyY = new int[10];
   int[] butterflyType = new int[10];
   private int butterflyCount;
   private int wormCount;
   private int[] wormX = new int[4];
   private int[] wormY = new int[4];
   private boolean[] wormHit = new boolean[4];
   private int shineCount;
   private int[] shineX = new int[10];
   private int[] shineY = new int[10];
   /**
    * Y of the intro text's first line. paint moves it up 2 px per frame.
    */
   private static int skipOffset;
   private static int creditsY;
   public static int menuIndex;
   private static int bgScrollX;
   private String[] helpLines;
   private static int textScrollY;
   /**
    * displayScore counts up 100 per frame on the stage-clear screen until it reaches score. A
    * confirm press jumps it to score.
    */
   private static long score;
   private static long displayScore;
   /**
    * Floating score label started by pickupItem. paint raises it 2 px per frame and hides it after
    * 11 frames.
    */
   private static int popupX;
   private static int popupY;
   private static boolean popupActive;
   private static int popupKind;
   private static int popupTimer;
   /**
    * Scripted walk toward walkTargetX. While it is set, run ignores player input and skips enemy
    * updates.
    */
   private static boolean autoWalking;
   private static int walkTargetX;
   private static int bossDisplayHp = 0;
   private static int bossMaxHp = 0;
   private static int bossHp = 0;
   private static int bossType = 0;
   /**
    * Sky scroll and vertical offset. scrollCamera moves the sky 1 px per 4 px of camera, and run
    * keeps parallaxX within one sky width.
    */
   private static int parallaxX;
   private static int skyOffsetY;
   private static int scrollPhase;
   /**
    * Number of top map rows drawn directly each frame instead of through the buffer. It is also
    * the highest row the player may walk into, and random spawns are requested only when it is 0.
    */
   private static int viewOffsetRows;
   private static int cloudX;
   /**
    * One color per 100-health layer in drawEnemyHealth. Index 0 is also the player's health bar
    * color.
    */
   private static final int[] healthColors = new int[]{16755744, 2737401, 16274112, 5437522, 16777215};
   /**
    * Set on a boss kill. run then sleeps an extra 500 ms once, and paint draws letterbox bars
    * meanwhile.
    */
   private static boolean hitPause;
   private static boolean enemyHit;
   private static boolean enemyKnockedDown;
   private static boolean playerHit;
   private static boolean enemyKilled;
   private static boolean playerDead;
   private static boolean objectBroken;
   private static boolean wantSpawn;
   /**
    * Set by hitEnemies when the matching combo swing connects. They let the next attack press
    * continue the chain instead of restarting it.
    */
   private static boolean comboStep1Hit;
   private static boolean comboStep2Hit;
   private static boolean comboStep3Hit;
   /**
    * Tallied into score by showStageClear at 200 per killCount and 100 per otherKillCount.
    * onStageLoaded resets both in story mode.
    */
   public static int killCount;
   public static int kills;
   public static int otherKillCount;
   static int[] skillProgress = new int[6];
   /**
    * Points that the skill screen spends 10 at a time. resetRound seeds it with savedSkill * 100,
    * and the HUD shows one pip per 300 points and a bar for the rest.
    */
   static int skillPoints;
   static int selectedSkill;
   /**
    * Bit i is set once skill i is fully trained. Bits 0 to 3 gate combo state 7 and the special
    * states 9, 10 and 11; fight mode ignores the mask.
    */
   static byte skillUnlockMask;
   /**
    * Fixed 40 slots. paint renders the active projectiles and nulls the others, and the
    * stage-clear confirm waits until every slot is null.
    */
   static Projectile[] projectiles = new Projectile[40];
   static int particleIndex;
   /**
    * Moves in steps of 3 between 9 and 99 from the default 51. Values of 10 or less count as
    * muted.
    */
   static byte soundVolume = 51;
   /**
    * Health cost of the special move (state 12). hitEnemies charges it on the first enemy hit and
    * then zeroes it.
    */
   static int specialCost;
   /**
    * Set on a boss kill. updateEnemyAi then stops choosing attacks, and living non-boss actors
    * just walk in direction 2.
    */
   private static boolean bossDying;
   /**
    * Set by the stage-clear confirm. run calls onStageLoaded on its next frame and then clears it.
    */
   private boolean pendingStageLoad;
   static int levelUpBlink;
   /**
    * stageUnlocked is the furthest story stage reached (0 to 5) and gates fight mode and its
    * fights. savedSkill is the furthest fight reached and seeds skillPoints at 100 per fight.
    */
   byte stageUnlocked;
   byte savedSkill;
   public static boolean fightMode;
   /**
    * Serials queued by queueRemoval during a frame. run removes them after painting, so the update
    * and paint loops over sprites do not see the array shift under them. It holds at most 10.
    */
   public static int pendingRemovalCount;
   public static int[] pendingRemovals = new int[10];
   private static boolean reinforcementPending;
   private static int reinforcementKind;
   public static int screenHeight;
   /**
    * Screen shake runs while shakeFrame is below shakeLimit, adding 0 or 1 px of jitter to the map
    * and sprites each frame. Both start at 1, so nothing shakes until shakeLimit is raised.
    */
   int shakeFrame = 1;
   int shakeLimit = 1;
   int jitterX;
   int jitterY;

   /**
    * Reads the screen size, sets default key bindings, loads or creates the saved settings and
    * high scores, opens the logo archive and starts the game loop in logo state 100.
    */
   public GameMain() {
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      gameAreaHeight = 208;
      leftBound = screenWidth / 3;
      rightBound = screenWidth - leftBound;
      // Default bindings in pairs per action: 0-1 upHeld, 2-3 downHeld, 4-5 leftHeld, 6-7
      // rightHeld, 8-9 attack, 10-11 jump (state 1), 12-13 special (state 12). Codes 49 to 56 are
      // the digit keys '1' to '8' and 35 is '#'.
      keyCodes[0] = 1;
      keyCodes[1] = 50;
      keyCodes[2] = 2;
      keyCodes[3] = 56;
      keyCodes[4] = 3;
      keyCodes[5] = 52;
      keyCodes[6] = 4;
      keyCodes[7] = 54;
      keyCodes[8] = 5;
      keyCodes[9] = 53;
      keyCodes[10] = 49;
      keyCodes[11] = 51;
      keyCodes[12] = 35;
      keyCodes[13] = 0;

      try {
         // Record 1 holds the settings and record 2 the high scores. The store is created on the
         // first run.
         RecordStore store = RecordStore.openRecordStore("SWORD", true);
         if(store.getNumRecords() > 0) {
            // Assumes both records exist once any does, because the else branch below always adds
            // the two together.
            settingsRecord = store.getRecord(1);
            scoreRecord = store.getRecord(2);
            // Volume always starts at 51. The saved volume byte is read only by showNotify.
            soundVolume = 51;
            this.stageUnlocked = settingsRecord[15];
            this.savedSkill = settingsRecord[16];

            for(int i = 0; i < 14; ++i) {
               // keyCodes is a byte array, so each binding takes exactly one byte of the settings
               // record.
               keyCodes[i] = settingsRecord[i + 1];
            }

            for(int i = 0; i < 10; ++i) {
               // Big-endian reassembly: bytes 0x00, 0x00, 0xAF, 0xC8 give 45000. Masking with 255
               // stops bytes above 127 from sign-extending into the higher bits.
               highScores[i] = (scoreRecord[i << 2] & 255) << 24 | (scoreRecord[(i << 2) + 1] & 255) << 16 | (scoreRecord[(i << 2) + 2] & 255) << 8 | scoreRecord[(i << 2) + 3] & 255;
            }
         } else {
            settingsRecord[0] = 51;
            soundVolume = 51;
            settingsRecord[15] = 0;
            this.stageUnlocked = 0;
            settingsRecord[16] = 0;
            this.savedSkill = 0;

            for(int i = 0; i < 14; ++i) {
               settingsRecord[i + 1] = keyCodes[i];
            }

            for(int i = 0; i < 10; ++i) {
               // Default table from 50000 at the top down to 5000 at index 9, in steps of 5000.
               highScores[i] = (10 - i) * 5000;
               scoreRecord[i << 2] = (byte)(highScores[i] >> 24);
               scoreRecord[(i << 2) + 1] = (byte)(highScores[i] >> 16);
               scoreRecord[(i << 2) + 2] = (byte)(highScores[i] >> 8);
               scoreRecord[(i << 2) + 3] = (byte)highScores[i];
            }

            // Added in this order so they get record ids 1 and 2, which the later getRecord and
            // setRecord calls rely on.
            store.addRecord(settingsRecord, 0, settingsRecord.length);
            store.addRecord(scoreRecord, 0, scoreRecord.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         logException(e);
      }

      // Logo archive; reloadAssets replaces it with the menu archive once the logo phase ends.
      pakArchive = new ImageArchive("/ma.pak", true);
      logoImage = pakArchive.createImage("/mo.png");
      gameState = 100;
      frameDelay = 80;
      (new Thread(this)).start();
   }

   public static void logException(Exception exception) {
      exception.toString();
   }

   /**
    * Writes volume, bindings and progress back into record 1 in the layout the constructor reads.
    * Exceptions are ignored.
    */
   private void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("SWORD", true);
         settingsRecord[0] = soundVolume;

         for(int i = 0; i < 14; ++i) {
            settingsRecord[i + 1] = keyCodes[i];
         }

         settingsRecord[15] = this.stageUnlocked;
         settingsRecord[16] = this.savedSkill;
         store.setRecord(1, settingsRecord, 0, settingsRecord.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Enters the title screen. It drops the logo, starts or stops music by volume, loads the title
    * images if missing, switches pakArchive to the menu archive and resets round state. midiPlayer
    * must already exist: logo frame 21 and returnToTitle create it before this call.
    */
   public void reloadAssets() {
      logoImage = null;
      System.gc();
      fightMode = false;
      if(soundVolume > 10) {
         midiPlayer.play(true);
      } else {
         midiPlayer.stopPlayback();
      }

      if(mainBgImage == null) {
         mainBgImage = pakArchive.createImage("/main.png");
         titleStripImage = pakArchive.createImage("/eft.png");
         helpBgImage = pakArchive.createImage("/helpbg.png");
      }

      pakArchive = new ImageArchive("/oe.pak", true);
      frameImage = pakArchive.createImage("/r.png");
      if(loadingImage == null) {
         loadingImage = pakArchive.createImage("/load.png");
      }

      this.resetRound();
      gameState = 101;
   }

   /**
    * Clears per-run progress before a new run. skillPoints starts at savedSkill * 100, so reaching
    * fight 3 gives 300 points, enough for one skill at the lowest limit.
    */
   public void resetRound() {
      displayHealth = 100;
      score = 0L;
      menuIndex = 0;
      skillUnlockMask = 0;
      skillProgress = new int[6];
      skillPoints = this.savedSkill * 100;
      selectedSkill = 0;
   }

   public static boolean isSpriteOnScreen(Actor actor) {
      // True for a visible actor within 150 px beyond either screen edge; on a 240-px screen,
      // screen x 380 still counts. It is also true for any team 1 actor at 0 health, so a defeated
      // boss keeps counting as on screen.
      return actor.visible && actor.x + cameraX > -150 && actor.x + cameraX < screenWidth + 150 || actor.team == 1 && actor.health <= 0;
   }

   /**
    * Raises stageUnlocked to 5, saves it, and loads the ending script. onStageLoaded starts the
    * credits once that script is the current one.
    */
   public void unlockFifthStage() {
      if(this.stageUnlocked < 5) {
         this.stageUnlocked = 5;
         this.saveSettings();
      }

      this.loadScript(pakArchive, "/vic.s");
   }

   public void showChallengeScreen() {
      gameState = 111;
   }

   /**
    * Records fight progress in savedSkill, then returns true only if story progress has unlocked
    * the next opponent; otherwise it shows the challenge result. With stageUnlocked 2, beating
    * fight 1 continues but beating fight 2 stops there.
    */
   public boolean checkStageUnlock(int stage) {
      if(this.savedSkill < stage) {
         this.savedSkill = (byte)stage;
         this.saveSettings();
      }

      if(this.stageUnlocked <= stage) {
         this.showChallengeScreen();
         return false;
      } else {
         return true;
      }
   }

   /**
    * Runs on the game thread after the player confirms the stage-clear screen and picks what
    * follows from the script just finished. Fight mode restores full health and chains fight1
    * through fight5. Story mode records the stage reached and chains rm1 to rm4 into the next
    * level, or starts the credits after /vic.s.
    */
   public void onStageLoaded() {
      if(fightMode) {
         this.addHealth(player.maxHealth);
         if(this.currentScript.equals("/fight1.s")) {
            if(this.checkStageUnlock(1)) {
               this.enterScene("/2.pak");
               this.loadScript(pakArchive, "/fight2.s");
            }
         } else if(this.currentScript.equals("/fight2.s")) {
            if(this.checkStageUnlock(2)) {
               this.loadScript(pakArchive, "/fight3.s");
            }
         } else if(this.currentScript.equals("/fight3.s")) {
            if(this.checkStageUnlock(3)) {
               this.enterScene("/3.pak");
               this.loadScript(pakArchive, "/fight4.s");
            }
         } else if(this.currentScript.equals("/fight4.s")) {
            if(this.checkStageUnlock(4)) {
               this.enterScene("/3.pak");
               this.loadScript(pakArchive, "/fight5.s");
            }
         } else if(this.currentScript.equals("/fight5.s")) {
            // The last fight always ends on the result screen, with savedSkill raised to 5.
            if(this.savedSkill < 5) {
               this.savedSkill = 5;
               this.saveSettings();
            }

            this.showChallengeScreen();
         }
      } else {
         if(this.currentScript.equals("/rm1.s")) {
            if(this.stageUnlocked < 1) {
               this.stageUnlocked = 1;
               this.saveSettings();
            }

            this.enterScene("/2.pak");
            this.loadScript(pakArchive, "/1-3.s");
         } else if(this.currentScript.equals("/rm2.s")) {
            if(this.stageUnlocked < 2) {
               this.stageUnlocked = 2;
               this.saveSettings();
            }

            this.loadScript(pakArchive, "/2-1.s");
         } else if(this.currentScript.equals("/rm3.s")) {
            if(this.stageUnlocked < 3) {
               this.stageUnlocked = 3;
               this.saveSettings();
            }

            this.enterScene("/3.pak");
            this.loadScript(pakArchive, "/2-3.s");
         } else if(this.currentScript.equals("/rm4.s")) {
            if(this.stageUnlocked < 4) {
               this.stageUnlocked = 4;
               this.saveSettings();
            }

            this.enterScene("/3.pak");
            this.loadScript(pakArchive, "/3-2.s");
         } else if(this.currentScript.equals("/vic.s")) {
            creditsImage = pakArchive.createImage("/vic.png");
            creditsY = 200;
            gameState = 103;
         }

         // Story tallies restart after showStageClear has already added them to score.
         otherKillCount = 0;
         killCount = 0;
         this.addHealth(player.maxHealth);
      }

   }

   /**
    * Game loop. Each pass runs one script step, handles a pending stage change, advances the logic
    * for gameState, paints, removes queued sprites and sleeps out the rest of frameDelay.
    */
   public void run() {
      // The loop ends when running is cleared or the quit entry sets gameState to -1.
      while(this.running && gameState != -1) {
         long startTime = System.currentTimeMillis();
         // At most one script line per frame while scriptMode is 3, so level setup spreads over
         // several frames and moves the loading bar.
         this.processNextLine();
         // The stage change is done here instead of in keyPressed, so scene and script loading
         // happen between frames rather than inside the key callback.
         if(this.pendingStageLoad) {
            this.onStageLoaded();
            this.pendingStageLoad = false;
         }

         // frameTick stops while paused, so tick-timed animation does not advance under the pause
         // menu.
         if(gameState != 18) {
            ++frameTick;
         }

         switch(gameState) {
         case 11: {
            if(pendingStart) {
               this.mapDirty = true;
               displayHealth = player.maxHealth;
               player.health = player.maxHealth;
               invincibleFrames = 20;
               player.visible = true;
               pendingStart = false;
            }

            if(player.health > 0) {
               // Each invincible frame toggles visibility, so the player blinks. At 0 the player
               // is shown and can be hit again.
               if(invincibleFrames > 0) {
                  player.visible = !player.visible;
                  --invincibleFrames;
               } else {
                  canHit = true;
                  player.visible = true;
               }
            }

            if(autoWalking) {
               if(player.x < walkTargetX) {
                  // Walks the player to walkTargetX for a scripted walk. Setting scriptMode to 3
                  // afterwards lets the script continue.
                  this.movePlayer(2, Actor.baseSpeed + 1);
               } else {
                  autoWalking = false;
                  scriptMode = 3;
               }
            } else {
               this.updatePlayerState(player);
            }

            // The camera is eased back toward the player only after the player leaves the band
            // where followPlayer scrolls directly.
            if(!this.canScrollBack() || !this.canScrollForward()) {
               this.adjustCamera();
            }

            if(skyImage != null) {
               // Keeps parallaxX within one sky width, so the two or three copies that paint draws
               // side by side cover the screen.
               if(parallaxX < -skyImage.getWidth()) {
                  parallaxX += skyImage.getWidth();
               }

               if(parallaxX > 0) {
                  parallaxX -= skyImage.getWidth();
               }
            }

            if(cloudImage != null) {
               // Clouds drift 1 px per frame and wrap after one image width.
               --cloudX;
               if(cloudX < -cloudImage.getWidth()) {
                  cloudX += cloudImage.getWidth();
               }
            }

            // screen shake while the shake counter runs
            if(this.shakeFrame < this.shakeLimit) {
               this.jitterX = random.nextInt() & 1;
               this.jitterY = random.nextInt() & 1;
               ++this.shakeFrame;
            } else {
               this.jitterY = 0;
               this.jitterX = 0;
            }

            // Becomes 1 if any actor besides the player was updated this frame; random spawns are
            // requested only when it stays 0.
            int activeEnemies = 0;

            // Slot 0 is the player. Off-screen actors, team 4 and team 7 actors, and every actor
            // during an auto-walk are skipped, except those in state 18, which keep updating so
            // they can reappear.
            for(int i = 1; i < spriteCount; ++i) {
               if(!isSpriteOnScreen(sprites[i]) || sprites[i].team == 4 || sprites[i].team == 7 || autoWalking) {
                  if(sprites[i].state != 18) {
                     continue;
                  }
               }

               this.updateEnemyAi(sprites[i]);
               activeEnemies = 1;
            }

            // With no enemy updated and no top rows, about one frame in 64 requests a random spawn
            // through wantSpawn.
            if((random.nextInt() & 63) == 0 && activeEnemies == 0 && viewOffsetRows == 0) {
               wantSpawn = true;
            }

            ++frameCounter;
            break;
         }
         case 19:
            // While fire is held, 10 points move into the selected skill each frame until it
            // reaches five times its limit. Skill 0 needs 300 points, which takes 30 frames.
            if(fireHeld && skillProgress[selectedSkill] < skillLimits[selectedSkill] * 5 && skillPoints >= 10) {
               skillProgress[selectedSkill] += 10;
               skillPoints -= 10;
               if(skillProgress[selectedSkill] >= skillLimits[selectedSkill] * 5) {
                  skillProgress[selectedSkill] = skillLimits[selectedSkill] * 5;
                  skillUnlockMask |= 1 << selectedSkill;
                  if(selectedSkill == 4) {
                     // Unlocking skill 4 adds 25 max health and unlocking skill 5 adds 2 power,
                     // once, on the frame the skill fills.
                     player.maxHealth += 25;
                  }

                  if(selectedSkill == 5) {
                     player.power += 2;
                  }
               }
            }
            break;
         case 91:
            // Volume moves 3 per frame while a side key is held; keyReleased clears the flags.
            // Lowering stops at 9, the first value at or below 10.
            if(leftHeld && soundVolume > 10) {
               soundVolume -= 3;
               midiPlayer.applyVolume();
            }

            if(rightHeld && soundVolume < 99) {
               soundVolume += 3;
               // Rising out of the muted range restarts the music. From 9 the next value is 12,
               // the only upward value at or below 13.
               if(soundVolume <= 13) {
                  midiPlayer.play(true);
               }

               midiPlayer.applyVolume();
            }
            break;
         case 100:
            // The logo phase is timed by frameTick: the logo image at tick 10, the menu images and
            // shared archive at 20, music at 21, and the title after 25, about 2 s at 80 ms per
            // frame.
            if(frameTick == 21) {
               midiPlayer = new SoundPlayer("/0.mid", "midi");
            }

            if(frameTick == 20) {
               logoImage = pakArchive.createImage("/m8.png");
               mainBgImage = pakArchive.createImage("/main.png");
               titleStripImage = pakArchive.createImage("/eft.png");
               helpBgImage = pakArchive.createImage("/helpbg.png");
               sharedPak = new ImageArchive("/co.pak", true);

               try {
                  okImage = Image.createImage("/ok.png");
               } catch (IOException e) {
               }

               soundOnImage = pakArchive.createImage("/sound.png");
               soundOffImage = pakArchive.createImage("/sound2.png");
            }

            if(frameTick == 10) {
               try {
                  logoImage = Image.createImage("/logo.png");
               } catch (IOException e) {
               }
            }

            if(frameTick > 25) {
               this.reloadAssets();
            }

            this.repaint();
            break;
         case 105:
         case 106:
            ++bgScrollX;
            // The text-page background scrolls 1 px per frame and jumps back one image width once
            // it passes half the screen.
            if(bgScrollX > screenWidth >> 1) {
               bgScrollX -= helpBgImage.getWidth();
            }
            break;
         default:
            break;
         }

         // Paints synchronously, so this frame's drawing finishes before the removals below shift
         // the sprite array.
         this.flushScreen();
         // Removals run after the update and paint loops, so the serials queued while looping are
         // removed without disturbing the indexes those loops used.
         if(pendingRemovalCount > 0) {
            for(int i = 0; i < pendingRemovalCount; ++i) {
               removeSprite(pendingRemovals[i]);
            }
         }

         pendingRemovalCount = 0;
         // The one-time boss-kill pause, added on top of the normal frame delay.
         if(hitPause) {
            hitPause = false;

            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
         }

         try {
            // Sleeps whatever is left of frameDelay. A frame that ran long gives a negative value,
            // which makes sleep throw; the exception is ignored and the next frame starts at once.
            Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
         } catch (Exception e) {
         }
      }

   }

   /**
    * When the canvas is hidden, the music stops and gameplay drops into the pause menu so the game
    * does not keep running unseen.
    */
   protected void hideNotify() {
      if(midiPlayer != null) {
         midiPlayer.stopPlayback();
      }

      if(gameState == 11) {
         this.openPauseMenu();
      }

   }

   /**
    * Restarts the music according to settingsRecord[0], the last saved volume, not soundVolume. It
    * clears held keys so a key released while hidden does not stay held.
    */
   protected void showNotify() {
      if(settingsRecord[0] > 10 && midiPlayer != null) {
         midiPlayer.play(true);
      }

      fireHeld = false;
      rightHeld = false;
      leftHeld = false;
      downHeld = false;
      upHeld = false;
      isLoaded = false;
      if(gameState == 11) {
         this.openPauseMenu();
      }

   }

   /**
    * Sums charWidth over each character, giving the width that wrapText's measuring also uses.
    */
   public static int stringWidth(String text, Font font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used for most drawing in this class.
    */
   public static void drawImageIfPresent(Graphics g, Image image, int x, int y) {
      if(image != null) {
         g.drawImage(image, x, y, 20);
      }

   }

   /**
    * Draws the text four times, offset 1 px in each direction, in the outline color, then once on
    * top in the text color, giving a 1-px outline.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(textColor);
      g.drawString(text, x, y, 20);
   }

   /**
    * Splits on '\n' and wherever the running width reaches maxWidth; a width break carries the
    * breaking character to the next line uncounted, so later lines can fit one more. With maxWidth
    * 200 and 12-px characters, the 17th character reaches 204, giving a first line of 16. The
    * appended '\n' flushes the last piece, and "" yields one empty line.
    */
   public static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int width = 0;
      int lineCount = 0;
      Vector lines = new Vector();
      String source = text + '\n';

      for(int i = 0; i < source.length(); ++i) {
         width += smallFont.charWidth(source.charAt(i));
         if(width >= maxWidth || source.charAt(i) == '\n') {
            lines.addElement(new String(source.substring(start, i)));
            start = i;
            if(source.charAt(i) == '\n') {
               ++start;
            }

            ++lineCount;
            width = 0;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      return result;
   }

   /**
    * Stops and releases the menu music before the intro. midiPlayer keeps the released player
    * until startGame replaces it.
    */
   public void startIntro() {
      if(midiPlayer != null) {
         midiPlayer.stopPlayback();
         midiPlayer.release();
      }

      gameState = 109;
      skipOffset = 150;
   }

   /**
    * Loads the HUD images and actor tables, then either resumes from the "Sword_data" record or
    * starts the first level or fight. The level itself is built over the following frames by the
    * script lines queued here.
    */
   public void startGame(boolean resume) {
      if(midiPlayer != null) {
         midiPlayer.stopPlayback();
         midiPlayer.release();
         midiPlayer = null;
      }

      System.gc();
      System.out.println(Runtime.getRuntime().freeMemory());
      // Gameplay music replaces the menu music that was released above.
      midiPlayer = new SoundPlayer("/1.mid", "midi");
      midiPlayer.play(true);
      // Shows the loading screen and locks input until an 'I' script line calls finishLoading.
      this.beginLoading("");
      System.gc();
      barImage = pakArchive.createImage("/bar.png");
      numberImage = pakArchive.createImage("/num.png");
      headIcon = pakArchive.createImage("/head.png");
      bloodImage = pakArchive.createImage("/blood.png");
      foodImage = pakArchive.createImage("/food.png");
      goArrowImage = pakArchive.createImage("/go.png");
      goodsImage = pakArchive.createImage("/goods.png");
      fireImage = pakArchive.createImage("/fire.png");
      redImage = pakArchive.createImage("/red.png");
      rectImage = pakArchive.createImage("/rect.png");
      bigHeadImage = pakArchive.createImage("/bighead.png");
      touchImage = pakArchive.createImage("/touch.png");
      actBytes = pakArchive.readDecompressed("/x.act");
      // Entry count from the first two bytes, high byte first: 0x01, 0x02 gives 258.
      int actCount = actBytes[0] << 8 | actBytes[1] & 255;
      actNames = new String[actCount];
      actFiles = new String[actCount];
      this.loadTextTable("/x.acs", actCount, actNames, actFiles);
      player = new Actor(0, 0);
      this.running = true;
      canHit = true;
      cameraY = 0;
      cameraX = 0;
      gameState = 13;
      this.flushScreen();
      // Fresh variable and line lists. They must exist before runScriptFile or addLine below use
      // them.
      this.initVectors();
      if(resume) {
         try {
            RecordStore store = RecordStore.openRecordStore("Sword_data", true);
            // Resume with no saved record falls back to a new story game.
            if(store.getNumRecords() <= 0) {
               this.enterScene("/1.pak");
               this.runScriptFile("/1-1.s");
               scriptMode = 3;
               store.closeRecordStore();
               return;
            }

            // Mode 5 keeps processNextLine idle while the record is read and the two lines are
            // queued.
            scriptMode = 5;
            scriptLines.removeAllElements();
            // Forces the 'M' line's enterScene to reopen the archive even if the same pak was
            // loaded before.
            this.loadedPakName = " ";
            this.beginLoading("");
            this.flushScreen();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            // Fields are read in exactly the order saveGame writes them, so changing one side
            // needs the other changed too.
            displayHealth = in.readShort();
            player.health = in.readShort();
            player.lives = in.readShort();
            skillUnlockMask = in.readByte();
            skillPoints = in.readShort();

            for(int i = 0; i < 6; ++i) {
               skillProgress[i] = in.readShort();
            }

            score = in.readLong();
            player.maxHealth = in.readShort();
            player.faceDir = (byte)in.readShort();
            killCount = in.readShort();
            otherKillCount = in.readShort();
            // Each name is stored as a length byte followed by its bytes.
            byte[] levelBytes = new byte[in.readByte()];
            in.read(levelBytes, 0, levelBytes.length);
            this.currentLevelName = new String(levelBytes);
            byte[] scriptBytes = new byte[in.readByte()];
            in.read(scriptBytes, 0, scriptBytes.length);
            String scriptName = new String(scriptBytes);
            scriptLineIndex = 0;
            // Replays the save as two script lines: 'M' reopens the saved pak and '6' reruns the
            // saved script from its start.
            this.addLine("M" + this.currentLevelName);
            this.addLine("6" + scriptName);
            in.close();
            store.closeRecordStore();
         } catch (Exception e) {
         }

         System.gc();
         // Lets processNextLine run the queued lines from the next frame on.
         scriptMode = 3;
         return;
      }

      // A new game starts in scene 1 with the first story script, or the first fight in fight
      // mode.
      this.enterScene("/1.pak");
      if(fightMode) {
         this.runScriptFile("/fight1.s");
      } else {
         this.runScriptFile("/1-1.s");
      }

      scriptMode = 3;
   }

   /**
    * Writes the run to record 1 of "Sword_data" in the order that startGame reads it back.
    * finishLoading calls it after each level load in story mode, and any exception is ignored.
    */
   public void saveGame() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeShort(displayHealth);
         out.writeShort(player.health);
         out.writeShort(player.lives);
         out.writeByte(skillUnlockMask);
         out.writeShort(skillPoints);

         for(int i = 0; i < 6; ++i) {
            out.writeShort(skillProgress[i]);
         }

         out.writeLong(score);
         out.writeShort(player.maxHealth);
         out.writeShort(player.faceDir);
         out.writeShort(killCount);
         out.writeShort(otherKillCount);
         out.writeByte(this.currentLevelName.length());
         out.write(this.currentLevelName.getBytes());
         out.writeByte(this.currentScript.length());
         out.write(this.currentScript.getBytes());
         RecordStore store = RecordStore.openRecordStore("Sword_data", true);
         // Overwrites record 1 once it exists, otherwise creates it.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         } else {
            store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         }

         out.close();
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   // entries are separated by '|' and alternate between the two tables
   private void loadTextTable(String file, int count, String[] names, String[] files) {
      // Each '|' closes one entry. Even entries go to names and odd ones to files, both at index
      // entry / 2, so "a|x|b|y|" gives names {a, b} and files {x, y}. Text after the last '|' is
      // dropped.
      String text = pakArchive.readString(file);
      int entry = 0;
      int start = 0;

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == '|') {
            if((entry & 1) == 0) {
               names[entry >> 1] = new String(text.substring(start, i));
            } else {
               files[entry >> 1] = new String(text.substring(start, i));
            }

            ++entry;
            start = i + 1;
         }
      }

   }

   /**
    * Drops per-level data: enemy slots, image and character caches, and decoration images. The new
    * sprites array leaves slot 0 empty; loadMap puts the player back. effectImages stays null
    * until loadMap reallocates it.
    */
   public static void clearCaches() {
      for(int i = 1; i < spriteCount; ++i) {
         sprites[i] = null;
      }

      sprites = new Actor[50];
      imageNames = null;
      paletteImageNames = null;
      imageCache = null;
      paletteImageCache = null;
      effectNames = null;
      imageNames = new String[cacheSize];
      paletteImageNames = new String[cacheSize];
      imageCache = new Image[cacheSize];
      paletteImageCache = new Image[cacheSize];
      effectNames = new String[effectCapacity];
      imageCount = 0;
      paletteImageCount = 0;
      charNames = null;
      charData = null;
      charNames = new String[10];
      charData = new LevelData[10];
      charCount = 0;
      butterflyImage = null;
      wormImage = null;
      wormDeadImage = null;
      skyImage = null;
      cloudImage = null;
      shineImage = null;
      effectImages = null;
   }

   /**
    * Returns the cached image for name, or loads and appends it. A load that returned null is
    * cached too, so later calls return null without trying again.
    */
   public static Image loadCachedImage(ImageArchive archive, String name) {
      int found = -1;

      for(int i = 0; i < imageCount; ++i) {
         if(name.compareTo(imageNames[i]) == 0) {
            found = i;
            break;
         }
      }

      if(found == -1) {
         imageNames[imageCount] = name;
         imageCache[imageCount] = archive.createImage(name);
         ++imageCount;
         return imageCache[imageCount - 1];
      } else {
         return imageCache[found];
      }
   }

   /**
    * Same scheme as loadCachedImage with its own cache, keyed by name only, so a later call with
    * the same name and another palette returns the first palette's image.
    */
   public static Image loadCachedImageWithPalette(ImageArchive archive, String name, String palette) {
      int found = -1;

      for(int i = 0; i < paletteImageCount; ++i) {
         if(name.compareTo(paletteImageNames[i]) == 0) {
            found = i;
            break;
         }
      }

      if(found == -1) {
         paletteImageNames[paletteImageCount] = name;
         paletteImageCache[paletteImageCount] = archive.createImageWithPalette(name, palette);
         ++paletteImageCount;
         return paletteImageCache[paletteImageCount - 1];
      } else {
         return paletteImageCache[found];
      }
   }

   /**
    * Reads "/<name>.crd" once and caches the parsed LevelData by name. A missing file returns null
    * and is not cached, so the next call tries again.
    */
   public static LevelData loadCharData(ImageArchive archive, String name) {
      for(int i = 0; i < charCount; ++i) {
         if(name.compareTo(charNames[i]) == 0) {
            return charData[i];
         }
      }

      byte[] bytes = archive.readDecompressed("/" + name + ".crd");
      if(bytes != null) {
         charNames[charCount] = name;
         charData[charCount] = new LevelData(bytes);
         ++charCount;
         return charData[charCount - 1];
      }

      return null;
   }

   /**
    * Shows the loading state and switches pakArchive to the given pak, first dropping map images
    * and every level cache, but only if it differs from the pak already loaded; revisiting the
    * same pak keeps the caches.
    */
   public void enterScene(String path) {
      gameState = 13;
      this.currentLevelPath = path;
      this.currentLevelName = path;
      if(this.loadedPakName.compareTo(path) != 0) {
         this.releaseMapImage();
         clearCaches();
         pakArchive = null;
         System.gc();
         this.loadedPakName = path;
         pakArchive = new ImageArchive(path, true);
      }

   }

   /**
    * Sequential reader over mapData that advances byteCursor by one per call.
    */
   public byte readByte() {
      byte value = mapData[this.byteCursor];
      ++this.byteCursor;
      return value;
   }

   /**
    * Builds a level from a map file: it resets per-level state, parses the header, tile layers,
    * flags and triggers, loads the tileset, and prepares either the tile buffer or a fight
    * background. The script is paused meanwhile and set back to run at the end.
    */
   public boolean loadMap(String mapFile, String tilesetFile) {
      scriptMode = 4;
      cameraY = 0;
      cameraX = 0;
      frameDelay = 80;
      this.effectCount = 0;
      // Keeps only the player; every other sprite is dropped with the caches below.
      spriteCount = 1;
      this.currentScript = this.pendingScript;
      this.triggerNames = null;
      clearCaches();
      effectImages = new Image[effectCapacity];
      effectX = new int[effectCapacity];
      effectY = new int[effectCapacity];
      System.gc();
      System.out.println(Runtime.getRuntime().freeMemory());
      this.spriteSerial = 0;

      // All ten checkpoints reset to active with no kills; 'X' lines in the script add inactive
      // ones again.
      for(int i = 0; i < 10; ++i) {
         checkpointActive[i] = true;
         checkpointKills[i] = 0;
         this.checkpointX[i] = 0;
      }

      checkpointCount = 0;
      checkpointIndex = 0;
      kills = 0;
      currentCheckpoint = 0;
      this.butterflyCount = 0;
      this.wormCount = 0;
      this.shineCount = 0;
      bossVisibleSet = false;
      dropActive = new boolean[10];
      dropX = new int[10];
      dropY = new int[10];
      dropType = new int[10];
      dropCount = 0;
      bossDying = false;
      pendingRemovalCount = 0;
      player.timer = 0;
      reinforcementPending = false;
      // Refills slot 0, which clearCaches left empty.
      sprites[0] = player;
      player.reset();
      this.byteCursor = 0;
      mapData = pakArchive.readDecompressed(mapFile);
      // Header: width and height in tiles, then tile width and height, one signed byte each.
      mapWidth = this.readByte();
      mapHeight = this.readByte();
      this.tileWidth = this.readByte();
      this.tileHeight = this.readByte();
      groundLayer = new byte[mapWidth][mapHeight];
      topLayer = new byte[mapWidth][mapHeight];
      flagLayer = new byte[mapWidth][mapHeight];

      // Tile data is row-major with two bytes per cell, ground then top. A negative byte marks the
      // cell as blocked for isWalkable, which reads mapData directly, while the layers keep the
      // absolute value as the tile number.
      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            groundLayer[col][row] = (byte)Math.abs(mapData[this.byteCursor]);
            ++this.byteCursor;
            topLayer[col][row] = (byte)Math.abs(mapData[this.byteCursor]);
            ++this.byteCursor;
         }
      }

      // transform flags of the ground layer in the low bits
      int groundFlagCount = this.readByte() & 255;
      byte[] cellBytes = new byte[2];

      for(int i = 0; i < groundFlagCount; ++i) {
         cellBytes[0] = this.readByte();
         cellBytes[1] = this.readByte();
         // Cell index is big-endian over two bytes. Cell 130 on a 40-wide map is column 10, row 3.
         int cell = cellBytes[0] << 8 | cellBytes[1] & 255;
         int col = cell % mapWidth;
         int row = cell / mapWidth;
         byte flag = this.readByte();
         // Flags are added, not stored, so a cell listed twice gets the sum of its values.
         flagLayer[col][row] += flag;
      }

      // transform flags of the top layer from bit 3 on
      int topFlagCount = this.readByte() & 255;
      byte[] topCellBytes = new byte[2];

      for(int i = 0; i < topFlagCount; ++i) {
         topCellBytes[0] = this.readByte();
         topCellBytes[1] = this.readByte();
         int cell = topCellBytes[0] << 8 | topCellBytes[1] & 255;
         int col = cell % mapWidth;
         int row = cell / mapWidth;
         byte flag = this.readByte();
         // Top-layer flags go three bits up, so one flag byte holds both transforms.
         flagLayer[col][row] += flag << 3;
      }

      // Each trigger is a two-byte cell id, a length byte, and that many bytes of script name.
      byte triggerCount = this.readByte();
      this.triggerNames = new String[triggerCount];
      this.triggerIds = new int[triggerCount];
      int index = 0;

      for(int i = 0; i < triggerCount; ++i) {
         int id = this.readByte() << 8 | this.readByte() & 255;
         byte length = this.readByte();
         this.triggerIds[index] = id;
         String name = new String(mapData, this.byteCursor, length);
         this.byteCursor += length;
         this.triggerNames[index] = name;
         ++index;
      }

      // One byte after the trigger list is read and discarded.
      this.readByte();
      this.loadTileset(tilesetFile);
      // The tileset is cut into 16-px squares in row order, and tile number n uses entry n - 1. A
      // 128 x 64 image gives 8 columns and 32 entries.
      int cols = this.mapImage.getWidth() >> 4;
      int rows = this.mapImage.getHeight() >> 4;
      tilesPerRow = cols;
      int total = cols * rows;
      this.tileSrcX = new int[total];
      this.tileSrcY = new int[total];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            this.tileSrcX[row * cols + col] = col << 4;
            this.tileSrcY[row * cols + col] = row << 4;
         }
      }

      // Visible area in whole tiles: 240 px gives 15 columns and 208 px gives 13 rows.
      this.visibleCols = screenWidth >> 4;
      this.visibleRows = gameAreaHeight >> 4;
      // The script /b5.s and fight mode use a fixed two-half background instead of the scrolling
      // tile buffer; only the other maps get mapBuffer. The fight backgrounds are recolored with
      // palette files.
      if(this.currentScript.equals("/b5.s")) {
         bgImage = sharedPak.createImage("/bg.png");
         bgFireImage = sharedPak.createImage("/bgfire.png");
      } else if(fightMode) {
         bgImage = sharedPak.createImageWithPalette("/bg.png", "/bg.plt");
         bgFireImage = sharedPak.createImageWithPalette("/bgfire.png", "/bgfire.plt");
      } else {
         // 256 px holds visibleCols + 1 tile columns while the screen is under 256 px wide, 16
         // columns at 240 px. The height covers the rows below viewOffsetRows plus one spare row.
         this.mapBuffer = Image.createImage(256, this.visibleRows + 1 - viewOffsetRows << 4);
         this.bufferGraphics = this.mapBuffer.getGraphics();
         // Black is the fill that updateMapBuffer uses to clear a column before redrawing it.
         this.bufferGraphics.setColor(0);
         this.mapDirty = true;
      }

      tilesPerRow = this.mapImage.getWidth() >> 4;
      scriptMode = 3;
      return true;
   }

   public void releaseMapImage() {
      this.mapImage = null;
      this.mapBuffer = null;
      System.gc();
   }

   public void loadTileset(String name) {
      // Frees the old tileset before loading the new one, then looks in the scene archive first
      // and falls back to sharedPak.
      this.releaseMapImage();
      this.mapImage = pakArchive.createImage(name);
      if(this.mapImage == null) {
         this.mapImage = sharedPak.createImage(name);
      }

      System.out.println(Runtime.getRuntime().freeMemory());
   }

   /**
    * Index of the first unfired trigger on this cell, or -1 if there is none.
    */
   public int findTrigger(int cell) {
      for(int i = 0; i < this.triggerIds.length; ++i) {
         if(cell == this.triggerIds[i] && this.triggerNames[i] != null) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Accepts 5, 6 and 53 after taking the absolute value; 53 is the '5' key.
    */
   public static boolean isConfirmKey(int keyCode) {
      int key = Math.abs(keyCode);
      if(key != 6 && key != 53 && key != 5) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * kind is the negated dropType. Kinds 0, -1 and -2 give score; kinds -3, -4 and -5 restore
    * health, except at full health, where they turn into score instead.
    */
   private static void pickupItem(int x, int y, int kind) {
      switch(kind) {
      case -5:
      case -4:
         if(player.health >= player.maxHealth) {
            // At full health, kind -4 gives 1000 and -5 gives 1500, with label kinds 1 and 2.
            addScore((-kind - 2) * 500);
            popupActive = true;
            popupKind = -kind - 3;
            break;
         }

         // -50 * (kind + 3) is +50 for kind -4 and +100 for kind -5, capped at maxHealth.
         player.health -= 50 * (kind + 3);
         if(player.health > player.maxHealth) {
            player.health = player.maxHealth;
         }

         displayHealth = player.health;
         break;
      case -3:
         if(player.health >= player.maxHealth) {
            addScore(500);
            popupActive = true;
            popupKind = 0;
            break;
         }

         player.health += 30;
         if(player.health > player.maxHealth) {
            player.health = player.maxHealth;
         }

         displayHealth = player.health;
         break;
      case -2:
      case -1:
      case 0:
         // Kind 0 gives 1500, -1 gives 1000 and -2 gives 500. popupKind 2, 1 and 0 picks the
         // matching label in paint.
         addScore(1500 + kind * 500);
         popupActive = true;
         popupKind = kind + 2;
         break;
      default:
         break;
      }

      // The label starts at the pickup point and paint moves it from there.
      if(popupActive) {
         popupX = x;
         popupY = y;
         popupTimer = 0;
      }

   }

   /**
    * Moves to the score screen and inserts score before the first lower entry, shifting the rest
    * down and dropping the last, so equal older scores stay above. Only an insertion writes record
    * 2. With the default table, 27000 goes in at index 5, ahead of 25000, and 5000 falls off.
    */
   private void submitHighScore() {
      gameState = 107;

      for(int i = 0; i < 10; ++i) {
         if(score > highScores[i]) {
            for(int j = 9; j > i; --j) {
               highScores[j] = highScores[j - 1];
            }

            highScores[i] = score;

            try {
               RecordStore store = RecordStore.openRecordStore("SWORD", true);

               for(int j = 0; j < 10; ++j) {
                  scoreRecord[j << 2] = (byte)(highScores[j] >> 24);
                  scoreRecord[(j << 2) + 1] = (byte)(highScores[j] >> 16);
                  scoreRecord[(j << 2) + 2] = (byte)(highScores[j] >> 8);
                  scoreRecord[(j << 2) + 3] = (byte)highScores[j];
               }

               store.setRecord(2, scoreRecord, 0, scoreRecord.length);
               store.closeRecordStore();
            } catch (Exception e) {
            }

            return;
         }
      }

   }

   /**
    * Handles each press according to gameState. Every press is ignored while inputLocked is set by
    * beginLoading.
    */
   public void keyPressed(int keyCode) {
      if(inputLocked) {
         return;
      }

      int key = Math.abs(keyCode);
      long now = System.currentTimeMillis();
      switch(gameState) {
      case 11:
         // A dead player ignores input until the game-over flow takes over.
         if(player.health <= 0) {
            break;
         }

         // The chain tests the keyCodes pairs in order. Pair 8-9 starts states 4 to 11, pair
         // 10-11 gives state 1 and pair 12-13 gives state 12. Pairs 0-1, 2-3, 4-5 and 6-7 set the
         // held flags and the tap times.
         if(key != keyCodes[8] && key != keyCodes[9]) {
            if(key != keyCodes[10] && key != keyCodes[11]) {
               if(key != keyCodes[12] && key != keyCodes[13]) {
                  if(key != keyCodes[0] && key != keyCodes[1]) {
                     if(key != keyCodes[2] && key != keyCodes[3]) {
                        if(key != keyCodes[4] && key != keyCodes[5]) {
                           if(key != keyCodes[6] && key != keyCodes[7]) {
                              // Key 6, which matches none of the default bindings, opens the pause
                              // menu.
                              if(key == 6) {
                                 this.openPauseMenu();
                              }
                              break;
                           }

                           rightHeld = true;
                           // Only an idle player turns toward the pressed side.
                           if(player.state == 0) {
                              player.faceDir = 4;
                           }

                           // Taps are not timed while already in state 11, so pressing again
                           // during that move does not queue another.
                           if(player.state != 11) {
                              if(now - this.lastTapRightTime < 500L) {
                                 this.lastTapRightLatch = now;
                              }

                              this.lastTapRightTime = now;
                           }
                           break;
                        }

                        leftHeld = true;
                        if(player.state == 0) {
                           player.faceDir = 2;
                        }

                        if(player.state != 11) {
                           if(now - this.lastTapLeftTime < 500L) {
                              this.lastTapLeftLatch = now;
                           }

                           this.lastTapLeftTime = now;
                        }
                        break;
                     }

                     downHeld = true;
                     if(player.state != 9) {
                        if(now - this.lastTapDownTime < 500L) {
                           this.lastTapDownLatch = now;
                        }

                        this.lastTapDownTime = now;
                     }
                     break;
                  }

                  upHeld = true;
                  if(player.state != 10) {
                     if(now - this.lastTapUpTime < 500L) {
                        this.lastTapUpLatch = now;
                     }

                     this.lastTapUpTime = now;
                  }
                  break;
               }

               // The special needs more than 10 health, feet on the ground, and no special already
               // running. specialCost is charged on its first hit.
               if(player.health > 10 && player.jumpHeight <= 0 && player.state != 12) {
                  player.visible = true;
                  player.setState((byte)12);
                  specialCost = 10;
               }
               break;
            }

            // A jump starts only from idle.
            if(player.state == 0) {
               player.setState((byte)1);
            }
            break;
         }

         // An attack press while idle first collects any overlapping drop. Collecting switches the
         // player to state 17, which skips the attack choice below.
         if(player.state == 0) {
            for(int i = 0; i < dropCount; ++i) {
               if(dropActive[i] && overlapsVertically(dropY[i], 27, player.depthY, player.boxHeight) && hitPlayer(dropX[i] + 5, dropY[i] + 3, 13, 10, -dropType[i], 4)) {
                  pickupItem(dropX[i] + 5, dropY[i] + 3, -dropType[i]);
                  player.setState((byte)17);
                  dropActive[i] = false;
               }
            }
         }

         if(player.state == 0) {
            // A recent double tap turns the attack into a special when its skill bit is set or in
            // fight mode: the upHeld pair gives state 10 (bit 2), the downHeld pair state 9 (bit
            // 1), and either side pair state 11 (bit 3).
            if(now - this.lastTapUpLatch < 500L && ((skillUnlockMask & 4) != 0 || fightMode)) {
               player.setState((byte)10);
            } else if(now - this.lastTapDownLatch < 500L && ((skillUnlockMask & 2) != 0 || fightMode)) {
               player.setState((byte)9);
            } else if(now - this.lastTapLeftLatch >= 500L && now - this.lastTapRightLatch >= 500L || (skillUnlockMask & 8) == 0 && !fightMode) {
               // A pause over 800 ms since the last attack breaks the combo.
               if(now - lastAttackTime > 800L) {
                  comboStep3Hit = false;
                  comboStep2Hit = false;
                  comboStep1Hit = false;
               }

               lastAttackTime = now;
               // Each connecting swing sets the next flag in hitEnemies, so attack, hit, attack
               // goes from state 4 to 5 to 6. State 7 follows only with skill bit 0 or in fight
               // mode, and a miss leaves no flag, so the chain restarts at 4.
               if(comboStep1Hit) {
                  comboStep1Hit = false;
                  player.setState((byte)5);
               } else if(comboStep2Hit) {
                  comboStep2Hit = false;
                  player.setState((byte)6);
               } else if(comboStep3Hit && ((skillUnlockMask & 1) != 0 || fightMode)) {
                  comboStep3Hit = false;
                  player.setState((byte)7);
               } else {
                  player.setState((byte)4);
               }
            } else {
               player.setState((byte)11);
            }
         } else if((player.state == 1 || player.state == 2) && !player.airAttack) {
            player.airAttack = true;
         }

         // Clearing every tap record after an attack means the next special needs a fresh double
         // tap.
         this.lastTapRightLatch = 0L;
         this.lastTapLeftLatch = 0L;
         this.lastTapDownLatch = 0L;
         this.lastTapUpLatch = 0L;
         this.lastTapRightTime = 0L;
         this.lastTapLeftTime = 0L;
         this.lastTapDownTime = 0L;
         this.lastTapUpTime = 0L;
         break;
      case 14:
         if(isConfirmKey(key)) {
            this.closeDialog();
         }
         break;
      case 18:
         switch(key) {
         // Four pause rows, wrapping at both ends; key 7 also resumes.
         case 1:
         case 50:
            --menuIndex;
            if(menuIndex < 0) {
               menuIndex = 3;
            }

            // Restarts the window's highlight effect on the newly selected row.
            ItemGrid.highlightLevel = 0;
            break;
         case 2:
         case 56:
            ++menuIndex;
            if(menuIndex > 3) {
               menuIndex = 0;
            }

            ItemGrid.highlightLevel = 0;
            break;
         default:
            break;
         }

         if(isConfirmKey(key)) {
            switch(menuIndex) {
            case 0:
               this.menuWindow = null;
               gameState = 11;
               break;
            case 1:
               // The skill screen is not offered in fight mode.
               if(!fightMode) {
                  gameState = 19;
               }
               break;
            case 2:
               gameState = 91;
               this.returnState = 18;
               break;
            case 3:
               this.returnToTitle();
               break;
            default:
               break;
            }
         }

         if(key == 7) {
            this.menuWindow = null;
            gameState = 11;
         }
         break;
      case 19:
         // Up and down step through the six skills without wrapping. The side keys jump between
         // the two columns: 1 goes to 4 and 4 goes back to 1, since (4 + 3) % 6 is 1. Fire starts
         // the spending that run performs each frame.
         switch(key) {
         case 1:
         case 50:
            if(selectedSkill > 0) {
               --selectedSkill;
            }
            break;
         case 2:
         case 56:
            if(selectedSkill < 5) {
               ++selectedSkill;
            }
            break;
         case 3:
         case 4:
         case 52:
         case 54:
            selectedSkill += 3;
            selectedSkill %= 6;
            break;
         case 5:
         case 53:
            fireHeld = true;
            break;
         case 7:
            this.openPauseMenu();
            break;
         default:
            break;
         }
         break;
      case 91:
         this.handleVolumeKey(key);
         break;
      case 101:
         // Any key leaves the title prompt for the main menu.
         gameState = 104;
         break;
      case 102:
         // After a game over, fight mode goes back to the title and story mode goes through
         // high-score entry.
         if(fightMode) {
            this.returnToTitle();
            break;
         }

         this.submitHighScore();
         break;
      case 103:
         try {
            // After the ending, the saved run is deleted so "continue" starts fresh, then the
            // score is entered.
            RecordStore.deleteRecordStore("Sword_data");
         } catch (Exception e) {
         }

         this.submitHighScore();
         break;
      case 104:
         // The main menu index wraps over every entry, and key 7 returns to the title prompt.
         switch(key) {
         case 1:
         case 50:
            --menuIndex;
            if(menuIndex < 0) {
               menuIndex = mainMenuItems.length - 1;
            }
            break;
         case 2:
         case 56:
            ++menuIndex;
            if(menuIndex > mainMenuItems.length - 1) {
               menuIndex = 0;
            }
            break;
         case 7:
            gameState = 101;
            break;
         default:
            break;
         }

         if(isConfirmKey(key)) {
            switch(menuIndex) {
            case 0:
               // Title images are dropped before loading a game to free memory; reloadAssets loads
               // them again.
               mainBgImage = null;
               titleStripImage = null;
               helpBgImage = null;
               System.gc();
               this.startIntro();
               break;
            case 1:
               mainBgImage = null;
               titleStripImage = null;
               helpBgImage = null;
               System.gc();
               this.startGame(true);
               break;
            case 2:
               // Fight mode needs at least one story stage cleared.
               if(this.stageUnlocked > 0) {
                  mainBgImage = null;
                  titleStripImage = null;
                  helpBgImage = null;
                  System.gc();
                  fightMode = true;
                  this.startGame(false);
               }
               break;
            case 3:
               gameState = 91;
               this.returnState = 104;
               break;
            case 4:
               gameState = 108;
               break;
            case 5:
               this.helpLines = wrapText(introText[0], screenWidth - 40);
               this.returnState = 104;
               textScrollY = screenHeight >> 1;
               gameState = 105;
               break;
            case 6:
               this.helpLines = wrapText(introText[1], screenWidth - 40);
               textScrollY = screenHeight >> 1;
               gameState = 106;
               break;
            case 7:
               // Sets -1 first, so run and flushScreen stop before the MIDlet quits.
               gameState = -1;
               if(midiPlayer != null) {
                  midiPlayer.stopPlayback();
               }

               GameMidlet.quit();
               return;
            default:
               break;
            }
         }

         if(gameState != -1) {
            this.repaint();
         }
         break;
      case 105:
         // Down and up only change the scroll speed used in paint; keyReleased clears them.
         if(key == 56 || key == 2) {
            downHeld = true;
         }

         if(key == 50 || key == 1) {
            upHeld = true;
         }

         // Key 7 leaves the text page for the state that opened it.
         if(key == 7) {
            this.helpLines = null;
            gameState = this.returnState;
         }

         this.repaint();
         break;
      case 106:
         if(key == 56 || key == 2) {
            downHeld = true;
         }

         if(key == 50 || key == 1) {
            upHeld = true;
         }

         if(key == 7) {
            this.helpLines = null;
            gameState = 104;
         }

         this.repaint();
         break;
      case 107:
      case 111:
         this.returnToTitle();
         break;
      case 108:
         if(key == 7) {
            gameState = 104;
         }
         break;
      case 109:
         if(key == 7) {
            this.startGame(false);
         }
         break;
      case 110:
         // The first confirm finishes the score count-up. A later one asks run to load the next
         // stage, but only once no projectile slot is still in use.
         if(isConfirmKey(key)) {
            if(displayScore >= score && !this.pendingStageLoad) {
               for(int i = 0; i < 40; ++i) {
                  if(projectiles[i] != null) {
                     return;
                  }
               }

               this.pendingStageLoad = true;
               break;
            }

            displayScore = score;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Side keys set held flags that run turns into changes of 3 per frame. Key 6 returns to the
    * screen that opened the volume page.
    */
   private void handleVolumeKey(int key) {
      switch(key) {
      case 3:
      case 52:
         leftHeld = true;
         break;
      case 4:
      case 54:
         rightHeld = true;
         break;
      case 6:
         gameState = this.returnState;
         break;
      default:
         break;
      }

   }

   /**
    * Any release clears every held flag, so releasing one of two held keys stops both.
    */
   protected void keyReleased(int keyCode) {
      if(gameState == -1) {
         return;
      }

      fireHeld = false;
      rightHeld = false;
      leftHeld = false;
      downHeld = false;
      upHeld = false;
      isLoaded = false;
   }

   /**
    * A tap below 320 minus the touch strip height starts the special, under the same conditions as
    * the special binding in keyPressed.
    */
   protected void pointerPressed(int x, int y) {
      if(gameState == 11 && y > 320 - touchImage.getHeight() && player.health > 10 && player.jumpHeight <= 0 && player.state != 12) {
         player.visible = true;
         player.setState((byte)12);
         specialCost = 10;
      }

   }

   /**
    * Clamps to maxHealth and syncs displayHealth, so gains show at once while losses drain in
    * paint.
    */
   public void addHealth(int amount) {
      player.health += amount;
      if(player.health > player.maxHealth) {
         player.health = player.maxHealth;
      }

      displayHealth = player.health;
   }

   /**
    * Paints synchronously. run calls it once per frame, so painting follows the game thread's
    * schedule.
    */
   public void flushScreen() {
      if(gameState == -1) {
         return;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Turns the player, fires any script trigger under the middle of its box, then tries steps
    * single moves through canMove and followPlayer. It returns false if any of those moves was
    * blocked.
    */
   public boolean movePlayer(int dir, int steps) {
      player.turn(dir);
      // The probe point is the centre of the box, offset by jumpHeight.
      int cell = this.cellAt(player.x + player.boxX + (player.boxWidth >> 1), player.y + player.boxY + (player.boxHeight >> 1) + player.jumpHeight);
      int trigger = this.findTrigger(cell);
      // A trigger fires once per entry into a cell, and only while scriptMode is 5, which
      // processNextLine sets when the script's lines run out.
      if(trigger != -1 && this.lastTile != cell && scriptMode == 5) {
         this.loadScript(pakArchive, "/" + this.triggerNames[trigger]);

         // other cells naming the same script fire only once
         for(int i = 0; i < this.triggerIds.length; ++i) {
            if(this.triggerNames[i] != null && i != trigger && this.triggerNames[i].equals(this.triggerNames[trigger])) {
               this.triggerNames[i] = null;
            }
         }

         this.triggerNames[trigger] = null;
         scriptMode = 3;
      }

      boolean moved = true;

      for(int i = 0; i < steps; ++i) {
         // lastTile remembers the cell, so a trigger there cannot fire again until the player has
         // left it.
         this.lastTile = cell;
         if(!this.canMove(player)) {
            // Blocked by the map: a grounded player outside states 1 and 10 stays put. Otherwise
            // the move still goes ahead as long as no team 4 object is in the way.
            if(player.jumpHeight <= 0 && player.state != 1 && player.state != 10) {
               moved = false;
               continue;
            }

            if(!this.isPathClear(player)) {
               moved = false;
               continue;
            }
         }

         this.followPlayer(dir);
      }

      return moved;
   }

   /**
    * One direction per call, checked in the order left, right, up, down. leftHeld moves in
    * direction 4 and sets faceDir 2, rightHeld the reverse, and vertical moves use half the steps,
    * so 6 becomes 3.
    */
   private void moveByKeys(int steps) {
      if(leftHeld) {
         this.movePlayer(4, steps);
         player.faceDir = 2;
      } else if(rightHeld) {
         this.movePlayer(2, steps);
         player.faceDir = 4;
      } else if(upHeld) {
         this.movePlayer(6, steps >> 1);
      } else if(downHeld) {
         this.movePlayer(1, steps >> 1);
      }

   }

   /**
    * Tests whether actor may move one step in moveDir. Three points on the leading edge of its box
    * must be walkable, the player must stay inside the map and below the top rows, and no team 4
    * object may block it. With moveDir 4, box left 100, width 20 and step 2, the probes sit at x
    * 122. probeCell keeps the last cell tested.
    */
   private boolean canMove(Actor actor) {
      // The player cannot step past the screen edge minus marginWidth while rightHeld is set.
      if(actor.kind == 0 && actor.screenX + actor.speed > screenWidth - actor.marginWidth && rightHeld) {
         return false;
      }

      this.probeCell = -1;
      int left = actor.x + actor.boxX;
      int top = actor.y + actor.boxY;
      int newX = actor.x;
      switch(actor.moveDir) {
      case 1:
         // moveDir 1 probes step px toward smaller y, 2 toward smaller x, 4 toward larger x and 6
         // toward larger y.
         top -= actor.step;
         this.probeCell = this.cellAt(left + (actor.boxWidth >> 1), top);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(left, top);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(left + actor.boxWidth, top);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }
         break;
      case 2: {
         int probeX = left - actor.step;
         newX -= actor.step;
         this.probeCell = this.cellAt(probeX, top + (actor.boxHeight >> 1));
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(probeX, top);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(probeX, top + actor.boxHeight);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }
         break;
      }
      case 4: {
         int probeX = left + actor.step;
         newX += actor.step;
         this.probeCell = this.cellAt(probeX + actor.boxWidth, top + (actor.boxHeight >> 1));
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(probeX + actor.boxWidth, top);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(probeX + actor.boxWidth, top + actor.boxHeight);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }
         break;
      }
      case 6:
         top += actor.step;
         this.probeCell = this.cellAt(left + (actor.boxWidth >> 1), top + actor.boxHeight);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(left + actor.boxWidth, top + actor.boxHeight);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }

         this.probeCell = this.cellAt(left, top + actor.boxHeight);
         if(!this.isWalkable(this.probeCell)) {
            return false;
         }
         break;
      default:
         break;
      }

      // The player is held inside the map horizontally and between the top rows and the bottom
      // edge; other actors are held only at the bottom.
      if(actor.kind == 0 && (newX < 0 || newX + actor.getWidth() >= mapWidth << 4 || top + actor.boxHeight >= mapHeight << 4 || top + actor.boxHeight <= viewOffsetRows << 4)) {
         boundaryHit = -1;
         return false;
      } else if(actor.kind != 0 && top + actor.boxHeight >= mapHeight << 4) {
         return false;
      } else {
         return this.isPathClear(actor);
      }
   }

   /**
    * Fails when the moved box, stretched 5 px above and below, overlaps a live, visible, on-screen
    * team 4 actor other than itself. Movers of team 5 or 6 pass through.
    */
   private boolean isPathClear(Actor actor) {
      int left = actor.x + actor.boxX;
      int top = actor.y + actor.boxY + actor.jumpHeight;
      switch(actor.moveDir) {
      case 1:
         top -= actor.step;
         break;
      case 2:
         left -= actor.step;
         break;
      case 4:
         left += actor.step;
         break;
      case 6:
         top += actor.step;
         break;
      default:
         break;
      }

      for(int i = 0; i < spriteCount; ++i) {
         Actor other = sprites[i];
         if(other.team == 4 && other.health > 0 && actor.team != 6 && actor.team != 5 && !other.equals(actor) && other.visible && isSpriteOnScreen(sprites[i]) && actor.visible && other.intersects(left, top - 5, actor.boxWidth, actor.boxHeight + 10)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Per-frame movement for the player in idle, jump, fall, walk and rising-slash states. Other
    * states are left to their own animation.
    */
   private void updatePlayerState(Actor actor) {
      switch(actor.state) {
      case 0:
         if(!leftHeld && !rightHeld && !upHeld && !downHeld) {
            break;
         }

         // Any held direction turns idle into walking.
         actor.setState((byte)3);
         break;
      case 1:
         // The player rises by jumpStep per frame once frameIndex is past 0. After passing
         // jumpMaxHeight, state 2 takes over.
         if(actor.jumpHeight < Actor.jumpMaxHeight) {
            if(actor.frameIndex > 0) {
               for(int i = 0; i < Actor.jumpStep; ++i) {
                  this.followPlayer(6);
               }

               actor.jumpHeight += Actor.jumpStep;
            }

            if(actor.jumpHeight > Actor.jumpMaxHeight) {
               ++actor.frameIndex;
            }
         } else {
            actor.setState((byte)2);
         }

         // There is no air steering at the right screen edge unless facing 2, nor while upHeld
         // or downHeld is set.
         if(player.screenX > screenWidth - player.getRightEdge() - 12 && player.faceDir != 2 || upHeld || downHeld) {
            break;
         }

         this.moveByKeys(Actor.baseSpeed + 3);
         break;
      case 2:
         // Falling drops jumpStep per frame. Once on the ground, the state returns to idle after
         // more than one tick in it.
         if(actor.jumpHeight > 0) {
            for(int i = 0; i < Actor.jumpStep; ++i) {
               this.followPlayer(1);
            }

            actor.jumpHeight -= Actor.jumpStep;
         } else if(actor.tickCount > 1L) {
            actor.setState((byte)0);
         }

         if(player.screenX > screenWidth - player.getRightEdge() - 12 && player.faceDir != 2 || upHeld || downHeld || actor.jumpHeight <= 0) {
            break;
         }

         this.moveByKeys(Actor.baseSpeed + 3);
         break;
      case 3:
         // Walking runs at baseSpeed. With nothing held it turns idle, and moveByKeys then does
         // nothing.
         if(!leftHeld && !rightHeld && !upHeld && !downHeld) {
            actor.setState((byte)0);
         }

         this.moveByKeys(Actor.baseSpeed);
         break;
      case 10:
         // rising slash: climb, hang, then fall back down
         if(actor.frameIndex >= 3) {
            // frameIndex 3 climbs until near jumpMaxHeight, 4 climbs once more, 5 holds for one
            // frame, 6 falls back to the ground, and then the player idles.
            if(actor.jumpHeight < Actor.jumpMaxHeight - Actor.jumpStep && actor.frameIndex == 3) {
               this.movePlayer(6, Actor.jumpStep);
               actor.jumpHeight += Actor.jumpStep;
               if(actor.jumpHeight > Actor.jumpMaxHeight - Actor.jumpStep) {
                  ++actor.frameIndex;
               }
               break;
            }

            if(actor.frameIndex == 4) {
               this.movePlayer(6, Actor.jumpStep);
               actor.jumpHeight += Actor.jumpStep;
               ++actor.frameIndex;
               break;
            }

            if(actor.frameIndex == 5) {
               ++actor.frameIndex;
               break;
            }

            if(actor.frameIndex == 6 && actor.jumpHeight > 0) {
               this.movePlayer(1, Actor.jumpStep);
               actor.jumpHeight -= Actor.jumpStep;
               break;
            }

            if(actor.tickCount > 1L) {
               actor.setState((byte)0);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Picks one frame's action for a non-player actor from a single random int. Idle actors decide
    * to attack, approach or turn, and walking ones (state 3) close in on the player. Team 5
    * actors, and every actor while a boss is dying, skip this and just walk in direction 2 if
    * alive and not team 1.
    */
   public void updateEnemyAi(Actor enemy) {
      int rnd = random.nextInt();
      if(enemy.team != 5 && !bossDying) {
         // Kind 8 vanishes (state 18) on frame 7 of each 64 while idle. It reappears on a frame
         // that is a multiple of 32, from 20 to 132 px right of the screen's left edge and on a
         // row from 8 to 12.
         if(enemy.kind == 8) {
            if((frameCounter & 63) == 7 && enemy.state == 0) {
               enemy.setState((byte)18);
               return;
            }

            if((frameCounter & 31) == 0 && enemy.state == 18) {
               enemy.x = -cameraX + (frameTick & 112) + 20;
               enemy.y = (frameCounter % 5 + 8 << 4) - enemy.boxY;
               enemy.setState((byte)19);
               return;
            }
         }

         // Team 3 fires about once per 128 frames while idle, placing the shot ahead of the side
         // it faces.
         if(enemy.team == 3 && (rnd & 127) == 0 && enemy.health > 0 && enemy.state == 0) {
            enemy.projectileX = enemy.faceDir == 4 ? enemy.x + enemy.getWidth() + (enemy.kind % 11 == 3 ? 18 : 0) : enemy.x - (enemy.kind % 11 == 3 ? 36 : 45);
            enemy.projectileY = enemy.y;
            enemy.projectileFacing = enemy.faceDir;
            enemy.setState((byte)11);
         }

         switch(enemy.state) {
         case 0:
            // An idle actor that is off screen starts walking half the time.
            if(!isInView(enemy) && (rnd & 1) == 0) {
               enemy.setState((byte)3);
               break;
            }

            // In reach and lined up in depth, an attack starts with probability 1 / (100 -
            // aggression) per frame, so aggression 80 gives 1 in 20.
            if(inAttackRange(enemy.boxX + enemy.x, enemy.boxWidth, player.x + player.boxX, player.boxWidth, enemy) && player.health > 0 && enemy.visible && overlapsVertically(enemy.depthY, enemy.boxHeight, player.depthY, player.boxHeight) && rnd % (100 - enemy.aggression) == 0) {
               // Bosses (team 1) use their special on even frames: kind 8 fires a projectile and
               // the others enter state 9.
               if(enemy.team == 1 && (frameCounter & 1) == 0) {
                  if(enemy.kind != 8) {
                     enemy.setState((byte)9);
                     break;
                  }

                  enemy.setState((byte)11);
                  enemy.projectileX = enemy.faceDir == 4 ? enemy.x + enemy.getWidth() + 40 : enemy.x - 60;
                  enemy.projectileY = enemy.y;
                  enemy.projectileFacing = enemy.faceDir;
                  break;
               }

               // Kinds 2 and 4 (mod 11) use state 9 on even frames. Otherwise the actor faces the
               // player and does a normal attack (state 8).
               if(enemy.kind % 11 != 2 && enemy.kind % 11 != 4 || (frameCounter & 1) != 0) {
                  if(player.x > enemy.x) {
                     enemy.moveDir = 4;
                     enemy.faceDir = 4;
                  } else {
                     enemy.moveDir = 2;
                     enemy.faceDir = 2;
                  }

                  enemy.setState((byte)8);
                  break;
               }

               enemy.setState((byte)9);
               break;
            }

            // Otherwise an actor out of reach or out of line starts walking with chance 1 in 8,
            // and an actor out of view always does.
            if((rnd & 7) == 0 && (!inAttackRange(enemy.boxX + enemy.x, enemy.boxWidth, player.x + player.boxX, player.boxWidth, enemy) || !overlapsVertically(enemy.depthY, enemy.boxHeight, player.depthY, player.boxHeight)) || !isInView(enemy)) {
               enemy.setState((byte)3);
               break;
            }

            // About 1 frame in 32, an idle actor attacks even out of range.
            if((rnd & 31) == 0) {
               if(player.x > enemy.x) {
                  enemy.moveDir = 4;
                  enemy.faceDir = 4;
               } else {
                  enemy.moveDir = 2;
                  enemy.faceDir = 2;
               }

               enemy.setState((byte)8);
               break;
            }

            // About 1 frame in 4, an idle actor turns toward the player.
            if((rnd & 3) == 0) {
               if(player.x > enemy.x) {
                  enemy.moveDir = 4;
                  enemy.faceDir = 4;
                  break;
               }

               enemy.moveDir = 2;
               enemy.faceDir = 2;
            }
            break;
         case 3: {
            if(player.x > enemy.x) {
               enemy.moveDir = 4;
               enemy.faceDir = 4;
            } else {
               enemy.moveDir = 2;
               enemy.faceDir = 2;
            }

            // each enemy gets its own time slot to close in on the player
            int slot = enemy.serial & 3;
            // Each serial mod 4 owns one 32-frame window in every 128 frames; slot 2 is active on
            // frames 65 to 95.
            if((frameCounter & 127) < slot + 1 << 5 && (frameCounter & 127) > slot << 5) {
               // With the player beyond three quarters of the screen width, the enemy in its
               // window heads for screen centre at double speed.
               if(player.screenX > (screenWidth >> 2) * 3) {
                  if(!isInView(enemy)) {
                     if((frameCounter & 127) < (slot + 1 << 5) - 15) {
                        // Off screen, it corrects vertically during the first 16 frames of its
                        // window and then horizontally.
                        if(player.depthY > 170) {
                           if(enemy.y + enemy.boxY < 135) {
                              this.moveActor(enemy, 1, enemy.speed << 1);
                           }
                        } else {
                           this.moveActor(enemy, 6, enemy.speed << 1);
                        }
                     } else if(enemy.x + cameraX > screenWidth >> 1) {
                        this.moveActor(enemy, 2, enemy.speed << 1);
                     } else if(enemy.x + cameraX < screenWidth >> 1) {
                        this.moveActor(enemy, 4, enemy.speed << 1);
                     }
                  } else if(enemy.x + cameraX > (screenWidth >> 1) + 5) {
                     this.moveActor(enemy, 2, enemy.speed << 1);
                  } else if(enemy.x + cameraX < (screenWidth >> 1) - 5) {
                     this.moveActor(enemy, 4, enemy.speed << 1);
                  } else {
                     enemy.setState((byte)0);
                  }
               } else if(isInView(enemy)) {
                  if((frameCounter & 31) < 16) {
                     this.moveActor(enemy, 2, enemy.speed);
                  } else {
                     this.moveActor(enemy, 4, enemy.speed);
                  }

                  if((frameCounter & 31) < 24 && (frameCounter & 31) > 7) {
                     this.moveActor(enemy, 6, enemy.speed >> 1);
                  } else {
                     this.moveActor(enemy, 1, enemy.speed >> 1);
                  }
               }
            } else {
               // Out of range but not beyond the player, slots 2 and 3 drift toward smaller x and
               // slots 0 and 1 toward larger x, spreading the group to both sides.
               if(slot > 1) {
                  if(!inAttackRange(enemy.boxX + enemy.x, enemy.boxWidth, player.x + player.boxX, player.boxWidth, enemy)) {
                     if(enemy.boxX + enemy.x + enemy.boxWidth < player.x + player.boxX - enemy.reach) {
                        this.moveActor(enemy, 4, enemy.speed);
                     } else {
                        this.moveActor(enemy, 2, enemy.speed);
                     }
                  }
               } else if(!inAttackRange(enemy.boxX + enemy.x, enemy.boxWidth, player.x + player.boxX, player.boxWidth, enemy)) {
                  if(enemy.boxX + enemy.x - enemy.reach > player.x + player.boxX + player.boxWidth) {
                     this.moveActor(enemy, 2, enemy.speed);
                  } else {
                     this.moveActor(enemy, 4, enemy.speed);
                  }
               }

               // Lines up in depth at half speed.
               if(!overlapsVertically(enemy.depthY, enemy.boxHeight, player.depthY, player.boxHeight)) {
                  if(enemy.depthY > player.depthY) {
                     this.moveActor(enemy, 1, enemy.speed >> 1);
                  } else {
                     this.moveActor(enemy, 6, enemy.speed >> 1);
                  }
               }
            }

            // In view, walking stops with chance 1 in 16, 1 in 8 while the player walks, and at
            // once when in range and lined up.
            if(isInView(enemy)) {
               if((rnd & 15) == 0) {
                  enemy.setState((byte)0);
                  break;
               }

               if((rnd & 7) == 0 && player.state == 3) {
                  enemy.setState((byte)0);
                  break;
               }

               if(overlapsVertically(enemy.depthY, enemy.boxHeight, player.depthY, player.boxHeight) && inAttackRange(enemy.boxX + enemy.x, enemy.boxWidth, player.x + player.boxX, player.boxWidth, enemy)) {
                  enemy.setState((byte)0);
                  break;
               }
            }

            // About 1 frame in 64, a walking actor attacks.
            if((rnd & 63) == 0) {
               if(player.x > enemy.x) {
                  enemy.moveDir = 4;
                  enemy.faceDir = 4;
               } else {
                  enemy.moveDir = 2;
                  enemy.faceDir = 2;
               }

               enemy.setState((byte)8);
            }
            break;
         }
         default:
            break;
         }

         return;
      }

      if(enemy.team != 1 && enemy.health > 0) {
         if(enemy.state != 3) {
            enemy.setState((byte)3);
         }

         this.moveActor(enemy, 2, enemy.speed);
      }

   }

   /**
    * Ends a dialog and resumes the script. It returns to the state that opened the dialog, or to
    * gameplay when that state was the dialog state itself.
    */
   private void closeDialog() {
      this.dialogTimer = 0;
      this.dialogWindow = null;
      scriptMode = 3;
      if(gameState == this.returnState) {
         gameState = 11;
      } else {
         gameState = this.returnState;
      }

      this.flushScreen();
   }

   /**
    * Applies one hit box, a player swing or the fire wave when byWave, to every hittable actor
    * from the last slot down to slot 1. Damage depends on the player state, and each hit sets the
    * target's state and an event flag.
    */
   public static void hitEnemies(int hitX, int hitY, int hitWidth, int hitHeight, boolean byWave) {
      for(int i = spriteCount - 1; i > 0; --i) {
         Actor enemy = sprites[i];
         // Team 5 and 7 actors, and actors already flinching (13) or knocked down (15), cannot be
         // hit.
         if(enemy.team != 5 && enemy.team != 7 && isSpriteOnScreen(enemy) && enemy.state != 15 && enemy.state != 13) {
            if(byWave) {
               // The wave lines up in depth using its own y plus 22 instead of the player's.
               if(!overlapsVertically(waveY + 22, player.boxHeight, enemy.depthY, enemy.boxHeight) || !isInView(enemy)) {
                  continue;
               }
            } else {
               // Team 4 objects get 5 px of extra depth tolerance on each side; the special (12)
               // uses 20 px.
               if(!overlapsVertically(player.depthY - (enemy.team == 4 ? 5 : 0), player.boxHeight + (enemy.team == 4 ? 10 : 0), enemy.depthY, enemy.boxHeight) && player.state != 12) {
                  continue;
               }

               if(!overlapsVertically(player.depthY - 20, player.boxHeight + 40, enemy.depthY, enemy.boxHeight) && player.state == 12) {
                  continue;
               }
            }

            // The hurt box comes from the actor's current frame slot, using boxRightX when it
            // faces 4.
            byte frame = enemy.frameSlot;
            if(enemy.health > 0) {
               int boxLeft;
               if(enemy.faceDir == 4) {
                  boxLeft = enemy.boxRightX[frame] + enemy.x;
               } else {
                  boxLeft = enemy.boxLeftX[frame] + enemy.x;
               }

               // Strict rectangle overlap. For a box at x 100, 30 wide, a 35-wide hit connects
               // when hitX is from 66 to 129.
               if(hitX > boxLeft - hitWidth && hitX < boxLeft + enemy.boxWidths[frame] && hitY > enemy.boxYs[frame] + enemy.y - hitHeight && hitY < enemy.boxYs[frame] + enemy.y + enemy.boxHeights[frame]) {
                  enemy.wasHit = true;
                  int damage;
                  if(byWave) {
                     // A wave deals skillDamage[2] and ends on its first hit.
                     damage = player.skillDamage[2];
                     waveActive = false;
                     addScore(50);
                  } else {
                     switch(player.state) {
                     case 2:
                        // A falling attack (state 2) deals double power.
                        damage = player.power << 1;
                        addScore(20);
                        break;
                     case 9:
                     case 10:
                     case 11:
                        // States 9, 10 and 11 use skillDamage[0] to [2]; the special (12) uses
                        // skillDamage[3].
                        damage = player.skillDamage[player.state - 9];
                        addScore(50);
                        break;
                     case 12:
                        if(specialCost > 0) {
                           player.health -= specialCost;
                           specialCost = 0;
                        }

                        damage = player.skillDamage[player.state - 9];
                        addScore(50);
                        break;
                     default:
                        damage = player.power;
                        // State 6 deals 1.5 times power (power 10 gives 15) and state 7 twice;
                        // states 4 to 6 set the flag for the next combo step.
                        if(player.state == 4) {
                           comboStep1Hit = true;
                        } else if(player.state == 5) {
                           comboStep2Hit = true;
                        } else if(player.state == 6) {
                           comboStep3Hit = true;
                           damage = player.power * 3 / 2;
                        } else if(player.state == 7) {
                           damage = player.power << 1;
                        }

                        addScore(10);
                        break;
                     }
                  }

                  // The special is halved against kind 8.
                  if(player.state == 12 && enemy.kind == 8) {
                     damage >>= 1;
                  }

                  enemy.health -= damage;
                  // The target turns to face away from the side the player stands on.
                  if(player.x > enemy.x) {
                     enemy.flipped = false;
                  } else {
                     enemy.flipped = true;
                  }

                  if(enemy.health <= 0) {
                     if(enemy.team == 4) {
                        objectBroken = true;
                     } else {
                        enemyKilled = true;
                     }

                     // A boss kill slows the game to 180 ms frames, stops enemy AI and triggers
                     // the one-time hit pause.
                     if(enemy.team == 1) {
                        frameDelay = 180;
                        bossDying = true;
                        hitPause = true;
                     }

                     enemy.setState((byte)14);
                  } else if(!byWave && player.state < 7 || enemy.kind == 8 || enemy.team == 6) {
                     enemyHit = true;
                     if(player.state == 6 && enemy.kind != 8 && enemy.team != 6 && (skillUnlockMask & 1) == 0 && !fightMode) {
                        enemy.setState((byte)15);
                     } else {
                        enemy.setState((byte)13);
                     }
                  } else {
                     enemyKnockedDown = true;
                     enemy.setState((byte)15);
                  }

                  // boss at half health calls reinforcements from both sides
                  if(enemy.team == 1 && reinforcementPending && enemy.health <= enemy.maxHealth >> 1) {
                     // Spawns two of reinforcementKind, one just past each screen edge, on row 9
                     // or 11 depending on the player's depth, and only once.
                     GameMidlet.gameScreen.spawnSprite(reinforcementKind, 2, (-cameraX + screenWidth >> 4) + 1, player.depthY > 170 ? 9 : 11);
                     GameMidlet.gameScreen.spawnSprite(reinforcementKind, 4, (-cameraX >> 4) - 1, player.depthY > 170 ? 9 : 11);
                     reinforcementPending = false;
                  }
               }
            }
         }
      }

   }

   /**
    * Tests a hit box against the player's current frame box. With damage above 0 it applies the
    * hit and returns true only if damage was dealt. With damage 0 or less it just reports overlap,
    * which keyPressed uses for item pickup.
    */
   public static boolean hitPlayer(int hitX, int hitY, int hitWidth, int hitHeight, int damage, int source) {
      byte frame = player.frameSlot;
      int boxLeft;
      if(player.faceDir == 4) {
         boxLeft = player.boxRightX[frame] + player.x;
      } else {
         boxLeft = player.boxLeftX[frame] + player.x;
      }

      if(hitX > boxLeft - hitWidth && hitX < boxLeft + player.boxWidths[frame] && hitY < player.boxYs[frame] + player.y + player.boxHeights[frame] && hitY > player.boxYs[frame] + player.y - hitHeight) {
         if(damage > 0) {
            // No damage while canHit is off, during the special (12), or while knocked down (15).
            if(canHit && player.health > 0 && player.state != 12 && player.state != 15) {
               canHit = false;
               player.wasHit = true;
               if(hitX + (hitWidth >> 1) > player.boxX + player.x + (player.boxWidth >> 1)) {
                  player.flipped = false;
               } else {
                  player.flipped = true;
               }

               player.health -= damage;
               if(player.health <= 0) {
                  playerDead = true;
                  player.setState((byte)14);
               } else {
                  // Source 7 hurts without raising the playerHit flag.
                  if(source != 7) {
                     playerHit = true;
                  }

                  // More than 15 damage knocks down and allows the next hit at once. Lighter hits
                  // flinch and grant 10 invincible frames.
                  if(damage > 15) {
                     player.setState((byte)15);
                     canHit = true;
                  } else {
                     player.setState((byte)13);
                     invincibleFrames = 10;
                  }
               }

               return true;
            }

            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * True when the first band, widened 6 px each way, contains the second. With 100, 20 against
    * 98, 26, 94 <= 98 and 126 >= 124 hold. It is a containment test, so swapping the arguments can
    * change the result.
    */
   public static boolean overlapsVertically(int top, int height, int otherTop, int otherHeight) {
      return top - 6 <= otherTop && top + height + 6 >= otherTop + otherHeight;
   }

   /**
    * True when the other box lies on either side within reach but more than 10 px away. With left
    * 100, width 20 and reach 30, a box starting at 140 (a gap of 20) is in range, while one at 125
    * (a gap of 5) is too close.
    */
   public static boolean inAttackRange(int left, int width, int otherLeft, int otherWidth, Actor actor) {
      return left - actor.reach <= otherLeft + otherWidth && left - 10 > otherLeft + otherWidth || left + width + actor.reach >= otherLeft && left + width + 10 < otherLeft;
   }

   /**
    * Draws the screen for gameState. Gameplay (11, 18, 110) is layered: sky, clouds, map or fight
    * background, decorations, worms, drops, depth-sorted actors, projectiles, foreground rows,
    * butterflies, then the HUD and overlays. paint also advances the popup, wave, worms, health
    * drains and score count-up, so these move once per repaint.
    */
   protected void paint(Graphics g) {
      g.setFont(smallFont);
      switch(gameState) {
      case 11:
      case 18:
      case 110: {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         drawFrame(g, 0, 0, 240, 42);
         // Moves the origin so the 208-px play area sits right above the touch strip. The HUD is
         // drawn at negative y, in the 42 px above it.
         g.translate(0, screenHeight - 208 - touchImage.getHeight());
         if(skyImage != null) {
            // A sky narrower than the screen is tiled up to three times from parallaxX; a sky of
            // screen width is drawn once.
            if(skyImage.getWidth() != screenWidth) {
               g.drawImage(skyImage, parallaxX, skyOffsetY, 20);
               if(parallaxX + skyImage.getWidth() < screenWidth) {
                  g.drawImage(skyImage, parallaxX + skyImage.getWidth(), skyOffsetY, 20);
               }

               if(parallaxX + (skyImage.getWidth() << 1) < screenWidth) {
                  g.drawImage(skyImage, parallaxX + (skyImage.getWidth() << 1), skyOffsetY, 20);
               }
            } else {
               g.drawImage(skyImage, 0, skyOffsetY, 20);
            }
         }

         if(cloudImage != null) {
            g.drawImage(cloudImage, cloudX, 0, 20);
            g.drawImage(cloudImage, cloudX + cloudImage.getWidth(), 0, 20);
            if(cloudX + cloudImage.getWidth() * 2 < screenWidth) {
               g.drawImage(cloudImage, cloudX + cloudImage.getWidth() * 2, 0, 20);
            }
         }

         // Story maps blit the tile buffer. Fight maps draw one 176-px background half mirrored
         // (transform 2) and one plain, with a 40-px fire strip animated over four frames.
         if(this.mapBuffer != null) {
            this.updateMapBuffer();
            this.drawMapBuffer(g);
         } else if(bgImage != null && bgFireImage != null) {
            drawRegion(g, bgImage, 0, 0, 176, 208, 2, cameraX, cameraY, 20);
            drawRegion(g, bgImage, 0, 0, 176, 208, 0, 176 + cameraX, cameraY, 20);
            drawRegion(g, bgFireImage, 0, (frameTick & 3) * 40, 176, 40, 2, cameraX, cameraY + 64, 20);
            drawRegion(g, bgFireImage, 0, (frameTick + 2 & 3) * 40, 176, 40, 0, 176 + cameraX, cameraY + 64, 20);
         }

         if(shineImage != null) {
            for(int i = 0; i < this.shineCount; ++i) {
               // Shines blink, visible 8 of every 16 frames.
               if(this.shineX[i] + shineImage.getWidth() > -cameraX && this.shineX[i] < -cameraX + screenWidth && (frameCounter & 15) < 8) {
                  g.drawImage(shineImage, this.shineX[i] + cameraX, this.shineY[i] + cameraY, 20);
               }
            }
         }

         // The top rows skipped by the buffer are drawn directly here, 16 columns at a time.
         if(viewOffsetRows > 0) {
            viewCol = -cameraX >> 4;
            viewRow = -cameraY >> 4;

            for(int row = viewRow; row < viewRow + viewOffsetRows; ++row) {
               for(int col = viewCol; col < viewCol + 16; ++col) {
                  if(row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                     tileValue = groundLayer[col][row];
                     if(tileValue != 0) {
                        // Tile n sits at column (n - 1) % tilesPerRow and row (n - 1) /
                        // tilesPerRow of the tileset; with 8 per row, tile 10 is column 1, row 1.
                        drawRegion(g, this.mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (col << 4) + cameraX + this.jitterX, (row << 4) + cameraY + this.jitterY, 20);
                     }

                     tileValue = topLayer[col][row];
                     if(tileValue != 0) {
                        drawRegion(g, this.mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (col << 4) + cameraX + this.jitterX, (row << 4) + cameraY + this.jitterY, 20);
                     }
                  }
               }
            }
         }

         // Decorations use world x but fixed screen y, since only cameraX is added.
         if(effectImages[0] != null) {
            for(int i = 0; i < this.effectCount; ++i) {
               if(effectX[i] + cameraX > -effectImages[i].getWidth() && effectX[i] + cameraX < screenWidth) {
                  g.drawImage(effectImages[i], effectX[i] + cameraX, effectY[i], 0);
               }
            }
         }

         for(int i = 0; i < this.wormCount; ++i) {
            // A live worm animates over two 8-px frames, turns into the dead image when any
            // non-team-4 actor touches it, and creeps 2 px toward smaller x every 4 frames. Worms
            // left of x -8 are no longer processed.
            if(this.wormX[i] > -8) {
               if(this.wormX[i] + cameraX > -wormImage.getWidth() && this.wormX[i] + cameraX < screenWidth) {
                  if(!this.wormHit[i]) {
                     drawRegion(g, wormImage, (frameCounter & 7) >> 2 << 3, 0, 8, 3, 0, this.wormX[i] + cameraX, this.wormY[i] + cameraY, 20);

                     for(int j = 0; j < spriteCount; ++j) {
                        if(sprites[j].team != 4 && sprites[j].intersects(this.wormX[i], this.wormY[i] + 3, wormImage.getWidth() >> 1, wormImage.getHeight())) {
                           this.wormHit[i] = true;
                        }
                     }
                  } else {
                     g.drawImage(wormDeadImage, this.wormX[i] + cameraX, this.wormY[i] + cameraY, 20);
                  }
               }

               if((frameCounter & 3) == 0 && !this.wormHit[i]) {
                  this.wormX[i] -= 2;
               }
            }
         }

         for(int i = 0; i < dropCount; ++i) {
            if(dropActive[i] && dropX[i] + cameraX > -23 && dropX[i] + cameraX < screenWidth) {
               drawRegion(g, goodsImage, 27 * dropType[i], 0, 27, goodsImage.getHeight(), 0, dropX[i] + cameraX, dropY[i] + cameraY, 20);
            }
         }

         // selection sort by depth so nearer sprites are drawn last
         int count = spriteCount;
         int[] depths = new int[count];
         int[] order = new int[count];
         int firstPass = 1;
         Actor first = sprites[0];
         // Depth is the foot line y + boxY + jumpHeight. The first inner pass fills depths and
         // order for the remaining actors.
         depths[0] = first.y + first.boxY + first.jumpHeight;
         order[0] = 0;

         for(int i = 0; i <= count - 1; ++i) {
            if(i < count - 1) {
               int minDepth = depths[i];
               int minIndex = order[i];
               int minPos = i;

               for(int j = i + 1; j < count; ++j) {
                  if(firstPass != 0) {
                     Actor other = sprites[j];
                     depths[j] = other.y + other.boxY + other.jumpHeight;
                     order[j] = j;
                  }

                  if(depths[j] < minDepth) {
                     minDepth = depths[j];
                     minIndex = order[j];
                     minPos = j;
                  }
               }

               firstPass = 0;
               depths[minPos] = depths[i];
               depths[i] = minDepth;
               order[minPos] = order[i];
               order[i] = minIndex;
            }

            // Sorting and drawing share one loop: position i is final before it is drawn, so
            // nearer actors overdraw farther ones.
            Actor actor = sprites[order[i]];
            if(actor != null && (actor.visible || actor.state == 16) && (isSpriteOnScreen(actor) || actor.state == 16)) {
               actor.paint(g, cameraX + this.jitterX, cameraY + this.jitterY);
               // The wave is drawn, tested and advanced here, once per paint, right after the
               // player.
               if(actor.kind == 0 && waveActive) {
                  drawRegion(g, fireImage, 0, 0, fireImage.getWidth(), fireImage.getHeight(), waveSpeed > 0 ? 0 : 2, waveX + cameraX, waveY + cameraY, 20);
                  hitEnemies(waveX, waveY, 35, 27, true);
                  waveX += waveSpeed;
                  if(waveX + cameraX < -29 || waveX + cameraX > screenWidth) {
                     waveActive = false;
                  }
               }

               // Labels are built from 6-px digits of numberImage, where column d * 6 is digit d:
               // kind 0 shows 500, kind 1 shows 1000 and kind 2 shows 1500, matching pickupItem's
               // scores.
               if(actor.kind == 0 && popupActive) {
                  if(popupKind == 0) {
                     drawRegion(g, numberImage, 30, 0, 6, 7, 0, popupX + cameraX, popupY, 20);
                  } else if(popupKind == 2) {
                     drawRegion(g, numberImage, 6, 0, 6, 7, 0, popupX + cameraX - 6, popupY, 20);
                     drawRegion(g, numberImage, 30, 0, 6, 7, 0, popupX + cameraX, popupY, 20);
                  } else {
                     drawRegion(g, numberImage, 6, 0, 6, 7, 0, popupX + cameraX, popupY, 20);
                     drawRegion(g, numberImage, 0, 0, 6, 7, 0, popupX + cameraX + 18, popupY, 20);
                  }

                  drawRegion(g, numberImage, 0, 0, 6, 7, 0, popupX + cameraX + 6, popupY, 20);
                  drawRegion(g, numberImage, 0, 0, 6, 7, 0, popupX + cameraX + 12, popupY, 20);
                  ++popupTimer;
                  popupY -= 2;
                  if(popupTimer > 10) {
                     popupActive = false;
                  }
               }

               // The boss bar reads the values of the last team 1 actor drawn.
               if(actor.team == 1) {
                  if(actor.health > 0) {
                     bossVisibleSet = true;
                  }

                  bossDisplayHp = actor.shownHealth;
                  bossMaxHp = actor.maxHealth;
                  bossHp = actor.health;
                  bossType = actor.kind % 11;
               }
            }
         }

         if(gameState == 11 || gameState == 110) {
            // Projectiles that are no longer active are released here.
            for(int i = 0; i < 40; ++i) {
               if(projectiles[i] != null) {
                  if(projectiles[i].active) {
                     projectiles[i].render(g);
                  } else {
                     projectiles[i] = null;
                  }
               }
            }
         }

         // Foreground: top-layer tiles of rows 9 to 12 of the view are drawn again over the
         // actors, using the transform in flagLayer bits 3 and up.
         viewCol = -cameraX >> 4;
         viewRow = -cameraY >> 4;

         for(int row = viewRow + 9; row < viewRow + 13; ++row) {
            for(int col = viewCol; col < viewCol + 16; ++col) {
               if(row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                  tileValue = topLayer[col][row];
                  if(tileValue != 0) {
                     drawRegion(g, this.mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, this.tileWidth, this.tileHeight, flagLayer[col][row] >> 3, (col << 4) + cameraX + this.jitterX, (row << 4) + cameraY + this.jitterY, 20);
                  }
               }
            }
         }

         for(int i = 0; i < this.butterflyCount; ++i) {
            if(this.butterflyX[i] + cameraX > -butterflyImage.getWidth() && this.butterflyX[i] + cameraX < screenWidth) {
               drawRegion(g, butterflyImage, ((frameCounter & 3) >> 1) * 6, 0, 6, 4, this.butterflyType[i], this.butterflyX[i] + cameraX, this.butterflyY[i] + ((frameCounter & 3) >> 1) * 3 + cameraY, 20);
            }
         }

         // Lets the HUD draw into the 42 px above the translated origin.
         g.setClip(0, -42, 240, 320);
         drawRegion(g, headIcon, 0, 0, 16, 16, 0, 7, -39, 20);
         drawRegion(g, barImage, 0, 0, 66, 6, 0, 24, -32, 20);
         if(!fightMode) {
            drawRegion(g, barImage, 0, 6, 62, 4, 0, 24, -25, 20);
            if(player.maxHealth > 100) {
               drawRegion(g, barImage, 49, 0, 17, 6, 0, 89, -32, 20);
            }

            g.setColor(16711680);
            g.fillRect(25, -24, skillPoints % 300 / 5, 2);

            // One pip per 300 skill points, 5 px apart.
            for(int i = 0; i < skillPoints / 300; ++i) {
               drawRegion(g, barImage, 62, 6, 4, 4, 0, 83 + i * 5 + 5, -25, 20);
            }
         }

         // The shown health drains 2 per paint toward the real value.
         if(displayHealth > player.health) {
            displayHealth -= 2;
         }

         g.setColor(healthColors[0]);
         if(displayHealth > 0) {
            // The bar is 64 px for 100 health; a health of 1 rounds to 0 px and still shows a 1-px
            // sliver.
            if(displayHealth * 64 / 100 == 0) {
               g.fillRect(25, -30, 1, 3);
            } else {
               g.fillRect(25, -30, displayHealth * 64 / 100, 3);
            }
         }

         if(!fightMode) {
            // Score in up to seven digits with leading zeros hidden and the ones digit always
            // drawn at x 83; inner zeros show because value is the whole quotient, not one digit.
            int divisor = 1000000;

            for(int digit = 7; digit > 0; --digit) {
               int value;
               if(gameState == 110) {
                  value = (int)(displayScore / divisor);
               } else {
                  value = (int)(score / divisor);
               }

               divisor /= 10;
               if(value != 0 || digit == 1) {
                  drawRegion(g, numberImage, value % 10 * 6, 0, 6, 7, 0, 84 - 6 * digit + 5, -39, 20);
               }
            }

            // Lives blink for a while after a level-up; paint counts levelUpBlink down.
            if(levelUpBlink <= 0 || (levelUpBlink-- & 1) == 0) {
               drawRegion(g, numberImage, 60, 0, 6, 7, 0, 26, -39, 20);
               drawRegion(g, numberImage, (player.lives - 1) * 6, 0, 6, 7, 0, 35, -39, 20);
            }
         }

         // Shows at most one enemy bar: the first actor whose shownHealth is still draining, else
         // the first with barTimer left. With more than one actor draining, the drain runs at 4
         // per frame instead of 2.
         if(!fightMode) {
            int dropping = 0;

            for(int i = 1; i < spriteCount; ++i) {
               if(sprites[i].team != 4 && sprites[i].shownHealth > sprites[i].health) {
                  ++dropping;
               }
            }

            for(int i = 1; i < spriteCount; ++i) {
               Actor enemy = sprites[i];
               if(sprites[i].team != 4 && (sprites[i].health > 0 || (frameCounter & 1) != 0 && dropping <= 0 || enemy.shownHealth > 0)) {
                  if(enemy.shownHealth > enemy.health) {
                     if(gameState == 11) {
                        enemy.shownHealth -= dropping > 1 ? 4 : 2;
                     }

                     if(enemy.shownHealth <= enemy.health && dropping <= 1) {
                        enemy.barTimer = 10;
                     }

                     drawRegion(g, headIcon, sprites[i].kind % 11 * 15, 0, 16, 16, 0, 7, -19, 20);
                     this.drawEnemyBarFrame(g, 24, -11, enemy.maxHealth);
                     if(enemy.shownHealth > 0) {
                        this.drawEnemyHealth(g, enemy.shownHealth, 25, -9);
                     }
                     break;
                  }

                  if(enemy.barTimer > 0) {
                     drawRegion(g, headIcon, sprites[i].kind % 11 * 15, 0, 16, 16, 0, 7, -19, 20);
                     this.drawEnemyBarFrame(g, 24, -11, enemy.maxHealth);
                     if(enemy.health > 0) {
                        this.drawEnemyHealth(g, enemy.shownHealth, 25, -9);
                     }

                     if(gameState == 11) {
                        --enemy.barTimer;
                     }
                     break;
                  }
               }
            }
         }

         // Fight mode shows the opponent's bar at the top; story mode shows the large boss bar
         // once a living boss has been drawn.
         if(fightMode) {
            drawRegion(g, headIcon, bossType * 15, 0, 16, 16, 0, 100, -39, 20);
            drawRegion(g, barImage, 0, 0, barImage.getWidth(), 6, 0, 118, -32, 20);
            g.setColor(healthColors[0]);
            g.fillRect(119, -30, bossHp * 64 / bossMaxHp, 3);
         } else if(bossVisibleSet) {
            this.drawBossHealth(g, bossHp, bossMaxHp, bossType);
         }

         // The go arrow is shown 4 of every 8 frames.
         if(goArrowTimer > 0 && (frameCounter & 7) > 3) {
            if((frameCounter & 7) == 7) {
               --goArrowTimer;
            }

            g.drawImage(goArrowImage, screenWidth - goArrowImage.getWidth() - 2, gameAreaHeight >> 1, 20);
         }

         // Letterbox bars during scripted walks and the boss-kill pause.
         if(autoWalking || hitPause) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 30);
            g.fillRect(0, gameAreaHeight - 30, screenWidth, 30);
         }

         // Stage-clear overlay: it lists the kill, other and health bonuses that showStageClear
         // already added to score, while displayScore counts up to it.
         if(gameState == 110) {
            fillTranslucent(g, -1610612736, 0, 0, screenWidth, gameAreaHeight);
            g.setColor(16777215);
            g.drawString("\u8fc7\u5173\u6210\u529f", screenWidth >> 1, 20, 17);
            if(displayScore < score) {
               displayScore += 100L;
            }

            if(displayScore > score) {
               displayScore = score;
            }

            g.drawString("" + displayScore, screenWidth >> 1, 50, 17);
            g.drawString("\u6740\u654c \u00d7 " + killCount + "   " + killCount * 200, 30, 80, 20);
            g.drawString("\u5176\u4ed6 \u00d7 " + otherKillCount + "   " + otherKillCount * 100, 30, 110, 20);
            g.drawString("\u9644\u52a0\uff1a" + player.health * 10, 50, 150, 20);
         }

         // The pause window is drawn over the frozen gameplay scene.
         if(this.menuWindow != null) {
            this.menuWindow.draw(g);
         }

         g.drawImage(touchImage, 0, 208, 20);
         break;
      }
      // With 3 or fewer lines it shows a plain message. Otherwise a red copy of the bar is clipped
      // to scriptLineIndex / loadingTotal of the width, so 20 of 40 lines turns half of it red.
      case 13:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(this.loadingTotal <= 3) {
            g.setColor(16777215);
            g.drawLine(0, 186, screenWidth, 186);
            g.drawLine(0, 207, screenWidth, 207);
            g.drawString(loadingTexts[0], screenWidth >> 1, 188, 17);
            return;
         }

         g.drawImage(loadingImage, screenWidth >> 1, 20, 17);
         g.setColor(16777215);
         g.drawLine(0, 186, screenWidth, 186);
         g.drawLine(0, 207, screenWidth, 207);
         g.drawString(loadingTexts[1], screenWidth >> 1, 188, 17);
         g.drawString(scriptLineIndex * 100 / this.loadingTotal + "%", screenWidth >> 1, 212, 17);
         g.setClip(0, 186, scriptLineIndex * screenWidth / this.loadingTotal, 50);
         g.setColor(16711680);
         g.drawLine(0, 186, screenWidth, 186);
         g.drawLine(0, 207, screenWidth, 207);
         g.drawString(loadingTexts[1], screenWidth >> 1, 188, 17);
         g.drawString(scriptLineIndex * 100 / this.loadingTotal + "%", screenWidth >> 1, 212, 17);
         break;
      case 14:
         if(this.dialogWindow != null) {
            this.dialogWindow.draw(g);
         }
         break;
      case 19:
         this.drawSkillMenu(g);
         break;
      case 91:
         this.drawVolumeScreen(g);
         break;
      case 100:
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(logoImage != null) {
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
         }
         break;
      case 101:
         this.drawTitle(g);
         break;
      case 102:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         if(fightMode) {
            g.drawString("\u6311\u6218\u5931\u8d25", 60, 30, 20);
            g.drawString("\u60a8\u73b0\u5728\u7684\u521d\u59cb\u6280\u80fd\u70b9\u4e3a\uff1a", 10, 60, 20);
            g.drawString("" + this.savedSkill * 100 + "\u70b9", 100, 80, 20);
         } else {
            g.drawString("\u6e38\u620f\u7ed3\u675f", 60, 80, 20);
         }

         // Draws frame 40 of the player's sprite table, plus its sub-pieces, at a fixed spot.
         drawRegion(g, player.sprite, player.sourceX[40], player.sourceY[40], player.widths[40], player.heights[40], 0, 70 + player.rightOffsets[40], 120 + player.yOffsets[40], 0);
         if(player.subCounts[40] != 0) {
            for(int i = 0; i < player.subCounts[40]; ++i) {
               int part = player.subFrames[40][i] - 1;
               drawRegion(g, player.sprite, player.pieceSrcX[part], player.pieceSrcY[part], player.pieceW[part], player.pieceH[part], 0, 70 + player.subXs[40][i], 120 + player.subYs[40][i], 0);
            }
         }
         break;
      case 103: {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(creditsImage, 0, 5, 20);
         // Ending text scrolls up 2 px per paint; a closing line appears once the whole text is
         // above y 80, and bands at the top fade it out.
         String[] lines = wrapText("\n\u968f\u7740\u795e\u6bbf\u7684\u5012\u584c\uff0c\u9b54\u65cf\u5f7b\u5e95\u4ece\u963f\u5361\u8fea\u4e9a\u5927\u9646\u4e0a\u6d88\u4ea1\u4e86\uff0c\u897f\u8499\u5f00\u59cb\u65c5\u884c\uff0c\u53bb\u5bfb\u627e\u827e\u9686\u53e3\u4e2d\u6240\u8bf4\u7684\u4eba\u7c7b\u5177\u5907\u7684\u503c\u5f97\u5b88\u62a4\u7684\u4e1c\u897f\u3002", screenWidth - 40);
         g.setClip(0, 100, screenWidth, screenHeight - 10);

         for(int i = 0; i < lines.length; ++i) {
            drawOutlinedText(g, lines[i], 16, creditsY + 20 * i, 16777215, 16711680);
            if(creditsY + 20 * lines.length < 80) {
               drawOutlinedText(g, "\u5168\u5267\u7ec8", 65, 145, 16777215, 16711680);
            }
         }

         creditsY -= 2;

         for(int i = 0; i < 8; ++i) {
            fillTranslucent(g, -301989888 - 436207616 * i, 0, 100 + i * 2, screenWidth, 2);
         }
         break;
      }
      case 104:
         this.drawTitle(g);
         drawFrame(g, 10, 20, screenWidth - 20, screenHeight - 40);

         for(int i = 0; i < mainMenuItems.length; ++i) {
            // The fight mode entry is drawn in dim colors while no stage is unlocked.
            if(i == 2 && this.stageUnlocked == 0) {
               drawOutlinedText(g, mainMenuItems[i], screenWidth - stringWidth(mainMenuItems[i], smallFont) >> 1, 35 + i * 25, 0, i == menuIndex ? 12933414 : 5592405);
            } else {
               drawOutlinedText(g, mainMenuItems[i], screenWidth - stringWidth(mainMenuItems[i], smallFont) >> 1, 35 + i * 25, 0, i == menuIndex ? 16711680 : 16777215);
            }
         }
         break;
      case 105:
      case 106:
         g.setColor(16536);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Three copies of the background cover the screen as bgScrollX wraps.
         g.drawImage(helpBgImage, bgScrollX - helpBgImage.getWidth(), screenHeight - helpBgImage.getHeight(), 20);
         g.drawImage(helpBgImage, bgScrollX, screenHeight - helpBgImage.getHeight(), 20);
         g.drawImage(helpBgImage, bgScrollX + helpBgImage.getWidth(), screenHeight - helpBgImage.getHeight(), 20);
         g.setClip(0, 4, screenWidth, screenHeight - 14);

         for(int i = 0; i < this.helpLines.length; ++i) {
            drawOutlinedText(g, this.helpLines[i], 20, textScrollY + 20 * i, 0, 16776960);
         }

         // Scrolls 4 px while downHeld is set, 1 px while upHeld is set and 2 px otherwise.
         // The text wraps back to the bottom once its last line leaves the top.
         textScrollY -= downHeld ? 4 : (upHeld ? 1 : 2);
         if(textScrollY + 20 * (this.helpLines.length - 1) < 0) {
            textScrollY = screenHeight - 30;
         }

         for(int i = 0; i < 8; ++i) {
            fillTranslucent(g, -301973352 - 436207616 * i, 0, 4 + i * 2, screenWidth, 2);
         }
         break;
      case 107:
      case 108:
         this.drawHighScores(g);
         break;
      case 109: {
         drawFrame(g, 0, 0, screenWidth, screenHeight);
         String[] lines = wrapText("\n  \u767e\u5e74\u524d\u7684\u4eba\u9b54\u5927\u6218\u4e4b\u65f6\uff0c\u9b54\u65cf\u5251\u58eb\u65af\u5df4\u8fbe\u4e0e\u4eba\u7c7b\u5973\u5b50\u76f8\u7231\uff0c\u7528\u5929\u5251\u4e4b\u529b\u5e2e\u52a9\u4eba\u7c7b\u53d6\u5f97\u4e86\u6218\u4e89\u7684\u80dc\u5229\uff0c\u9b54\u65cf\u4ece\u6b64\u8d70\u5411\u8870\u843d\u3002\u4e00\u767e\u5e74\u8fc7\u540e\uff0c\u9b54\u65cf\u6cd5\u5e08\u8428\u66fc\u7387\u9886\u738b\u724c\u6740\u624b\u897f\u8499\u4ee5\u53ca\u9b54\u65cf\u5927\u519b\uff0c\u524d\u5f80\u65af\u5df4\u8fbe\u795e\u6bbf\uff0c\u51c6\u5907\u53ec\u56de\u88ab\u65af\u5df4\u8fbe\u76d7\u8d70\u7684\u5929\u5251\u4e4b\u529b\u3002", screenWidth - 40);
         // The corner label shows while the intro text is still scrolling, and the start prompt
         // takes over once it has scrolled past.
         if(skipOffset + 20 * lines.length >= 10) {
            g.setColor(16776960);
            g.drawString("\u8df3\u8fc7", 205, 2, 20);
         }

         g.setClip(0, 30, screenWidth, screenHeight - 35);

         for(int i = 0; i < lines.length; ++i) {
            drawOutlinedText(g, lines[i], 16, skipOffset + 20 * i, 16777215, 0);
            if(skipOffset + 20 * lines.length < 10) {
               g.setColor(16776960);
               g.drawString("\u6309\u53f3\u8f6f\u952e\u5f00\u59cb", 60, 100, 20);
            }
         }

         skipOffset -= 2;
         break;
      }
      case 111:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         // Shows how many fights are open below stage 5, or the success text at 5, plus the
         // starting skill points the next run will have.
         if(this.stageUnlocked < 5) {
            g.drawString("\u76ee\u524d\u53ea\u53ef\u6311\u6218" + this.stageUnlocked + "\u4eba", 30, 30, 20);
         } else {
            g.drawString("\u6311\u6218\u6210\u529f", 60, 30, 20);
         }

         g.drawString("\u60a8\u73b0\u5728\u7684\u521d\u59cb\u6280\u80fd\u70b9\u4e3a\uff1a", 10, 60, 20);
         g.drawString("" + this.savedSkill * 100 + "\u70b9", 100, 80, 20);
         break;
      default:
         break;
      }

      System.out.println(Runtime.getRuntime().freeMemory());
   }

   /**
    * Draws the title background and a strip animated over four frames by frameTick, anchored at
    * the bottom-left (anchor 36) at the screen's bottom. The prompt is hidden on 2 of every 10
    * ticks.
    */
   private void drawTitle(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(mainBgImage, 0, 0, 20);
      g.drawRegion(titleStripImage, 0, (frameTick & 3) * (titleStripImage.getHeight() >> 2), 240, titleStripImage.getHeight() >> 2, 0, 0, screenHeight, 36);
      g.setColor(16777215);
      String prompt = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
      if(frameTick % 10 > 1) {
         g.drawString(prompt, (screenWidth - stringWidth(prompt, smallFont)) / 2, gameAreaHeight + 30, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Ranks and scores, right-aligned at x 120 (anchor 24). State 107 also shows the player's
    * score, and state 108 shows a back label.
    */
   private void drawHighScores(Graphics g) {
      drawFrame(g, 0, 0, screenWidth, screenHeight);
      drawOutlinedText(g, "\u6392\u884c\u699c", (screenWidth >> 1) - 20, 30, 16776960, 16711680);
      g.setColor(16777215);

      for(int i = 0; i < 10; ++i) {
         g.drawString("" + (i + 1) + ".", 20, i * 16 + 30 + 30, 20);
         // the new entry blinks on the score screen
         if(gameState != 107 || highScores[i] != score || (frameTick & 3) <= 1 || i != 9 && highScores[i + 1] == score) {
            g.drawString("" + highScores[i], 120, i * 16 + 30 + 30, 24);
         }
      }

      if(gameState == 107) {
         g.setColor(16776960);
         g.drawString("\u60a8\u7684\u5f97\u5206\uff1a  " + score, 20, 250, 20);
      } else {
         g.setColor(16776960);
         g.drawString("\u8fd4\u56de", 205, 7, 20);
      }

   }

   /**
    * Skill screen: it repeats the gameplay HUD at the top, then lists the six skills in two
    * columns with highlight, unlocked and locked colors. A locked skill shows its description and
    * progress bar, and an unlocked one an animated preview.
    */
   private void drawSkillMenu(Graphics g) {
      drawFrame(g, 0, 0, 240, 42);
      g.translate(0, 42);
      g.setClip(0, -42, 240, 320);
      drawRegion(g, headIcon, 0, 0, 16, 16, 0, 7, -39, 20);
      drawRegion(g, barImage, 0, 0, 66, 6, 0, 24, -32, 20);
      if(!fightMode) {
         drawRegion(g, barImage, 0, 6, 62, 4, 0, 24, -25, 20);
         if(player.maxHealth > 100) {
            drawRegion(g, barImage, 49, 0, 17, 6, 0, 89, -32, 20);
         }

         g.setColor(16711680);
         g.fillRect(25, -24, skillPoints % 300 / 5, 2);

         for(int i = 0; i < skillPoints / 300; ++i) {
            drawRegion(g, barImage, 62, 6, 4, 4, 0, 83 + i * 5 + 5, -25, 20);
         }
      }

      if(displayHealth > player.health) {
         displayHealth -= 2;
      }

      g.setColor(healthColors[0]);
      if(displayHealth > 0) {
         if(displayHealth * 64 / 100 == 0) {
            g.fillRect(25, -30, 1, 3);
         } else {
            g.fillRect(25, -30, displayHealth * 64 / 100, 3);
         }
      }

      if(!fightMode) {
         int divisor = 1000000;

         for(int digit = 7; digit > 0; --digit) {
            int value;
            if(gameState == 110) {
               value = (int)(displayScore / divisor);
            } else {
               value = (int)(score / divisor);
            }

            divisor /= 10;
            if(value != 0 || digit == 1) {
               drawRegion(g, numberImage, value % 10 * 6, 0, 6, 7, 0, 84 - 6 * digit + 5, -39, 20);
            }
         }

         if(levelUpBlink <= 0 || (levelUpBlink-- & 1) == 0) {
            drawRegion(g, numberImage, 60, 0, 6, 7, 0, 26, -39, 20);
            drawRegion(g, numberImage, (player.lives - 1) * 6, 0, 6, 7, 0, 35, -39, 20);
         }
      }

      if(!fightMode) {
         int dropping = 0;

         for(int i = 1; i < spriteCount; ++i) {
            if(sprites[i].team != 4 && sprites[i].shownHealth > sprites[i].health) {
               ++dropping;
            }
         }

         for(int i = 1; i < spriteCount; ++i) {
            Actor enemy = sprites[i];
            if(sprites[i].team != 4 && (sprites[i].health > 0 || (frameCounter & 1) != 0 && dropping <= 0 || enemy.shownHealth > 0)) {
               if(enemy.shownHealth > enemy.health) {
                  if(gameState == 11) {
                     enemy.shownHealth -= dropping > 1 ? 4 : 2;
                  }

                  if(enemy.shownHealth <= enemy.health && dropping <= 1) {
                     enemy.barTimer = 10;
                  }

                  drawRegion(g, headIcon, sprites[i].kind % 11 * 15, 0, 16, 16, 0, 7, -19, 20);
                  this.drawEnemyBarFrame(g, 24, -11, enemy.maxHealth);
                  if(enemy.shownHealth > 0) {
                     this.drawEnemyHealth(g, enemy.shownHealth, 25, -9);
                  }
                  break;
               }

               if(enemy.barTimer > 0) {
                  drawRegion(g, headIcon, sprites[i].kind % 11 * 15, 0, 16, 16, 0, 7, -19, 20);
                  this.drawEnemyBarFrame(g, 24, -11, enemy.maxHealth);
                  if(enemy.health > 0) {
                     this.drawEnemyHealth(g, enemy.shownHealth, 25, -9);
                  }

                  if(gameState == 11) {
                     --enemy.barTimer;
                  }
                  break;
               }
            }
         }
      }

      drawFrame(g, 0, 0, screenWidth, 144);
      drawFrame(g, 0, 140, screenWidth, gameAreaHeight - 140);
      drawOutlinedText(g, "\u6280\u80fd\u70b9: " + skillPoints, 6, 6, 16711680, 0);

      for(int i = 0; i < 6; ++i) {
         if(i == selectedSkill) {
            g.setColor(16776960);
         } else if((skillUnlockMask & 1 << i) != 0) {
            g.setColor(9474192);
         } else {
            g.setColor(16777215);
         }

         // Skill i sits in column i / 3, 80 px apart, and row i % 3, 18 px apart, so skill 4 is at
         // (96, 164).
         g.drawString(skillNames[i], 16 + i / 3 * 80, 146 + i % 3 * 18, 20);
      }

      if((skillUnlockMask & 1 << selectedSkill) == 0) {
         String[] lines = wrapText(skillDescriptions[selectedSkill], screenWidth - 40);

         for(int i = 0; i < lines.length; ++i) {
            drawOutlinedText(g, lines[i], 16, 35 + 20 * i, 16777215, 0);
         }

         g.drawImage(rectImage, 20, 125, 20);
         // Skills with limits over 60 get a longer frame, drawn as an extra piece limit - 60 px
         // further right.
         if(skillLimits[selectedSkill] > 60) {
            drawRegion(g, rectImage, 2, 0, 62, 9, 0, skillLimits[selectedSkill] - 60 + 22, 125, 20);
         }

         g.setColor(16711680);
         // The fill is progress / 5 px, so a full bar is exactly the limit in pixels, 60 to 100.
         g.fillRect(22, 127, skillProgress[selectedSkill] / 5, 5);
         g.setColor(16776960);
         g.drawString("" + skillProgress[selectedSkill] + "/" + skillLimits[selectedSkill] * 5, screenWidth - 15, 120, 40);
      } else {
         this.drawSkillPreview(g);
      }

   }

   /**
    * Loops a short animation of the move using the player's frames, timed by frameTick; the frame
    * tables are 1-based. Skill 2 also lifts the figure by the lifts table, up to 30 px, and skills
    * 4 and 5 show a text line instead.
    */
   private void drawSkillPreview(Graphics g) {
      byte frame = 0;
      int lift = 0;
      switch(selectedSkill) {
      case 0: {
         int[] frames = new int[]{7, 8, 9, 11, 12, 13, 14, 15, 16, 26, 44, 45, 46};
         frame = (byte)(frames[(frameTick >> 1) % frames.length] - 1);
         break;
      }
      case 1:
         frame = (byte)(player.castSeq[frameTick >> 1 & 3] - 1);
         break;
      case 2: {
         int[] frames = new int[]{26, 27, 28, 29, 29, 29, 30, 31, 18, 18, 18, 17};
         int[] lifts = new int[]{0, 0, 0, 0, 8, 16, 24, 30, 24, 16, 8, 0};
         frame = (byte)(frames[frameTick % 12] - 1);
         lift = lifts[frameTick % 12];
         break;
      }
      case 3:
         frame = (byte)((new int[]{32, 32, 33, 33, 43, 43, 34, 34})[frameTick & 7] - 1);
         break;
      case 4:
         drawOutlinedText(g, "\u6700\u5927\u751f\u547d+25%", 20, 40, 16711680, 16777215);
         break;
      case 5:
         drawOutlinedText(g, "\u653b\u51fb\u529b+30%", 20, 40, 16711680, 16777215);
         break;
      default:
         break;
      }

      if(selectedSkill <= 3) {
         drawRegion(g, player.sprite, player.sourceX[frame], player.sourceY[frame], player.widths[frame], player.heights[frame], 0, 50 + player.rightOffsets[frame], 60 + player.yOffsets[frame] - lift, 0);
         if(player.subCounts[frame] != 0) {
            for(int i = 0; i < player.subCounts[frame]; ++i) {
               int part = player.subFrames[frame][i] - 1;
               drawRegion(g, player.sprite, player.pieceSrcX[part], player.pieceSrcY[part], player.pieceW[part], player.pieceH[part], 0, 50 + player.subXs[frame][i], 60 + player.subYs[frame][i] - lift, 0);
            }
         }

         drawOutlinedText(g, "\u6309\u952e\uff1a" + comboHints[selectedSkill], 15, 124, 16711680, 16777215);
      }

   }

   /**
    * Volume is drawn as a wedge: the full triangle in black clipped to 90 px, then red clipped to
    * soundVolume - 9 px, so 51 fills 42 px and 99 fills all 90. The muted icon covers the sound
    * icon at 10 or below.
    */
   private void drawVolumeScreen(Graphics g) {
      drawFrame(g, 0, 0, screenWidth, screenHeight);
      drawOutlinedText(g, "\u8bbe\u7f6e\u97f3\u91cf", 70, 40, 16776960, 16711680);
      drawOutlinedText(g, "\u786e\u5b9a", 5, 5, 16776960, 16711680);
      drawOutlinedText(g, "\u8bf7\u6309\u5de6\u952e\u548c\u53f3\u952e\u8c03\u6574", 50, 80, 16776960, 16711680);
      g.setColor(0);
      g.drawImage(soundOnImage, 20, 155, 0);
      if(soundVolume <= 10) {
         g.drawImage(soundOffImage, 20, 155, 0);
      }

      g.setClip(40, 150, 90, 20);
      g.fillTriangle(30, 170, 130, 150, 130, 170);
      g.setColor(16711680);
      g.setClip(40, 150, soundVolume - 9, 20);
      g.fillTriangle(30, 170, 130, 150, 130, 170);
   }

   /**
    * The frame scales with max health below 100: 50 gives 32 px of frame plus its 1-px end cap.
    */
   private void drawEnemyBarFrame(Graphics g, int x, int y, int maxHealth) {
      if(maxHealth >= 100) {
         drawRegion(g, barImage, 0, 0, barImage.getWidth(), 6, 0, x, y, 20);
      } else {
         drawRegion(g, barImage, 0, 0, maxHealth * 64 / 100 + 1, 6, 0, x, y, 20);
         drawRegion(g, barImage, barImage.getWidth() - 1, 0, 1, 6, 0, x + maxHealth * 64 / 100 + 1, y, 20);
      }

   }

   // each 100 points of health is drawn as one more layer in the next color
   private void drawEnemyHealth(Graphics g, int health, int x, int y) {
      // At 250 health the full 64-px bar is drawn in color 1 and 32 px on top in color 2; at 500
      // or more it is all color 4.
      int layers = health / 100;
      if(layers < 5) {
         if(layers > 0) {
            g.setColor(healthColors[layers - 1]);
            g.fillRect(x, y, 64, 3);
         }

         if(health * 64 / 100 <= 0) {
            g.setColor(healthColors[0]);
            g.fillRect(x, y, 1, 3);
         } else {
            g.setColor(healthColors[layers]);
            g.fillRect(x, y, health % 100 * 64 / 100, 3);
         }
      } else {
         g.setColor(healthColors[4]);
         g.fillRect(x, y, 64, 3);
      }

   }

   /**
    * One 160-px row per 500 max health, plus a partial row for the rest when it is at least 100.
    * Health fills rows from the top, so 1200 shows two full rows and 64 px of the third.
    */
   private void drawBossHealth(Graphics g, int health, int maxHealth, int kind) {
      drawRegion(g, headIcon, kind * 15, 0, 16, 16, 0, 8, 165, 20);

      for(int i = 0; i < maxHealth / 500; ++i) {
         g.setColor(16777215);
         g.drawRect(7, 185 + i * 8, 161, 5);
         g.setColor(150, 0, 0);
         g.fillRect(8, 186 + i * 8, 160, 4);
      }

      if(maxHealth % 500 / 100 > 0) {
         g.setColor(16777215);
         g.drawRect(7, 185 + maxHealth / 500 * 8, maxHealth % 500 * 160 / 500 + 1, 5);
         g.setColor(150, 0, 0);
         g.fillRect(8, 186 + maxHealth / 500 * 8, maxHealth % 500 * 160 / 500, 4);
      }

      g.setColor(healthColors[0]);
      if(health >= 500) {
         g.fillRect(8, 186, 160, 4);
         if(health >= 1000) {
            g.fillRect(8, 194, 160, 4);
         }

         if(health >= 1500) {
            g.fillRect(8, 202, 160, 4);
         }
      }

      g.fillRect(8, 186 + health / 500 * 8, (health - health / 500 * 500) * 160 / 500, 4);
   }

   /**
    * Thin static wrapper over Graphics.drawRegion, used for every sprite-sheet draw in this class.
    */
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   // the map buffer is a ring of tile columns; only newly exposed columns are redrawn
   public void updateMapBuffer() {
      // A rebuild resets column and row order to the identity and redraws every cell.
      if(this.mapDirty) {
         this.colOrder = new int[this.visibleCols + 1];
         this.rowOrder = new int[this.visibleRows + 1];
         this.tmpLen = this.colOrder.length;

         for(int i = 0; i < this.tmpLen; ++i) {
            this.colOrder[i] = i;
         }

         this.tmpLen = this.rowOrder.length;

         for(int i = 0; i < this.tmpLen; ++i) {
            this.rowOrder[i] = i;
         }

         viewCol = -cameraX >> 4;
         viewRow = -cameraY >> 4;
         this.redrawMapBuffer();
         this.rowShift = 0;
         this.colShift = 0;
         this.mapDirty = false;
         return;
      }

      // Only whole-tile camera moves matter here; sub-tile offsets come from drawMapBuffer's
      // position. Only scrollDx leads to redrawing, since lastCamRow changes only on a rebuild.
      this.scrollDx = (-cameraX >> 4) - this.lastCamCol;
      this.scrollDy = (-cameraY >> 4) - this.lastCamRow;
      if(this.scrollDx != 0 || this.scrollDy != 0) {
         int drawn = 0;
         viewCol = -cameraX >> 4;
         // Moving by n columns toward larger x overwrites the n buffer columns that held the
         // leftmost visible columns with the columns newly exposed on the right. With 16 buffer
         // columns and a one-column move, the buffer column in slot 0 is cleared and redrawn with
         // map column viewCol + 15.
         if(this.scrollDx > 0) {
            this.tmpLen = this.visibleRows + 1;

            for(int i = 0; i < this.scrollDx; ++i) {
               int bufferX = this.findColumn(this.scrollDx - 1 - i) << 4;
               int mapCol = viewCol + this.visibleCols - drawn;
               this.bufferGraphics.fillRect(bufferX, 0, this.tileWidth, this.mapBuffer.getHeight());
               if(mapCol >= 0 && mapCol < mapWidth) {
                  for(int row = viewOffsetRows; row < this.tmpLen; ++row) {
                     if(viewRow + this.rowOrder[row] >= 0 && viewRow + this.rowOrder[row] < mapHeight) {
                        tileValue = groundLayer[mapCol][viewRow + this.rowOrder[row]];
                        if(tileValue != 0) {
                           drawRegion(this.bufferGraphics, this.mapImage, this.tileSrcX[tileValue - 1], this.tileSrcY[tileValue - 1], this.tileWidth, this.tileHeight, flagLayer[mapCol][viewRow + this.rowOrder[row]] & 7, bufferX, (row << 4) - viewOffsetRows * 16, 20);
                        }

                        tileValue = topLayer[mapCol][viewRow + this.rowOrder[row]];
                        if(tileValue != 0) {
                           drawRegion(this.bufferGraphics, this.mapImage, this.tileSrcX[tileValue - 1], this.tileSrcY[tileValue - 1], this.tileWidth, this.tileHeight, flagLayer[mapCol][viewRow + this.rowOrder[row]] >> 3, bufferX, (row << 4) - viewOffsetRows * 16, 20);
                        }
                     }
                  }
               }

               ++drawn;
            }

            this.tmpLen = this.colOrder.length;
            // Rotates colOrder so each buffer column's slot drops by scrollDx, and the old slot 0
            // wraps to the last slot.
            this.colShift = (this.colShift + this.scrollDx) % this.tmpLen;

            for(int i = 0; i < this.tmpLen; ++i) {
               this.colOrder[i] = (this.colOrder[i] + this.tmpLen - this.scrollDx) % this.tmpLen;
            }

            this.lastCamCol = viewCol;
         } else if(this.scrollDx < 0) {
            this.tmpLen = this.visibleRows + 1;

            for(int i = this.visibleCols; i > this.visibleCols + this.scrollDx; --i) {
               int bufferX = this.findColumn(this.visibleCols + this.scrollDx + 1 + drawn) << 4;
               int mapCol = viewCol + drawn;
               this.bufferGraphics.fillRect(bufferX, 0, this.tileWidth, this.mapBuffer.getHeight());
               if(mapCol >= 0 && mapCol < mapWidth) {
                  for(int row = viewOffsetRows; row < this.tmpLen; ++row) {
                     if(viewRow + this.rowOrder[row] >= 0 && viewRow + this.rowOrder[row] < mapHeight) {
                        tileValue = groundLayer[mapCol][viewRow + this.rowOrder[row]];
                        if(tileValue != 0) {
                           drawRegion(this.bufferGraphics, this.mapImage, this.tileSrcX[tileValue - 1], this.tileSrcY[tileValue - 1], this.tileWidth, this.tileHeight, flagLayer[mapCol][viewRow + this.rowOrder[row]] & 7, bufferX, (row << 4) - viewOffsetRows * 16, 20);
                        }

                        tileValue = topLayer[mapCol][viewRow + this.rowOrder[row]];
                        if(tileValue != 0) {
                           drawRegion(this.bufferGraphics, this.mapImage, this.tileSrcX[tileValue - 1], this.tileSrcY[tileValue - 1], this.tileWidth, this.tileHeight, flagLayer[mapCol][viewRow + this.rowOrder[row]] >> 3, bufferX, (row << 4) - viewOffsetRows * 16, 20);
                        }
                     }
                  }
               }

               ++drawn;
            }

            this.tmpLen = this.colOrder.length;
            this.colShift = (this.colShift + this.tmpLen + this.scrollDx) % this.tmpLen;

            for(int i = 0; i < this.tmpLen; ++i) {
               this.colOrder[i] = (this.colOrder[i] - this.scrollDx) % this.tmpLen;
            }

            this.lastCamCol = viewCol;
         }
      }

   }

   /**
    * Buffer column currently holding visible slot column, or -1.
    */
   public int findColumn(int column) {
      for(int i = 0; i < this.colOrder.length; ++i) {
         if(this.colOrder[i] == column) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Clears below the top rows and draws ground then top tiles for visibleCols + 1 columns and the
    * rows from viewOffsetRows on, using the transforms in flagLayer. It then records the camera
    * tile position that updateMapBuffer compares against.
    */
   public void redrawMapBuffer() {
      Graphics g = this.mapBuffer.getGraphics();
      g.setColor(0);
      g.fillRect(0, viewOffsetRows * 16, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
      int cols = this.visibleCols + 1;
      int rows = this.visibleRows + 1;

      for(int col = 0; col < cols; ++col) {
         if(viewCol + col >= 0 && viewCol + col < mapWidth) {
            for(int row = viewOffsetRows; row < rows; ++row) {
               if(viewRow + row >= 0 && viewRow + row < mapHeight) {
                  tileValue = groundLayer[viewCol + col][viewRow + row];
                  this.drawX = col << 4;
                  // Rows are shifted up by viewOffsetRows, so the buffer starts at the first
                  // buffered row.
                  this.drawY = (row << 4) - viewOffsetRows * 16;
                  if(tileValue != 0) {
                     this.srcX = (tileValue - 1) % tilesPerRow << 4;
                     this.srcY = (tileValue - 1) / tilesPerRow << 4;
                     drawRegion(g, this.mapImage, this.srcX, this.srcY, this.tileWidth, this.tileHeight, flagLayer[viewCol + col][viewRow + row] & 7, this.drawX, this.drawY, 20);
                  }

                  tileValue = topLayer[viewCol + col][viewRow + row];
                  if(tileValue != 0) {
                     this.srcX = (tileValue - 1) % tilesPerRow << 4;
                     this.srcY = (tileValue - 1) / tilesPerRow << 4;
                     drawRegion(g, this.mapImage, this.srcX, this.srcY, this.tileWidth, this.tileHeight, flagLayer[viewCol + col][viewRow + row] >> 3, this.drawX, this.drawY, 20);
                  }
               }
            }
         }
      }

      this.lastCamCol = viewCol;
      this.lastCamRow = viewRow;
   }

   /**
    * Blits the ring buffer in up to four clipped pieces, so its wrap point lines up with the
    * screen.
    */
   public void drawMapBuffer(Graphics g) {
      // Sub-tile offset: cameraX plus the camera's whole-tile distance. cameraX -37 gives -37 + 32
      // = -5, so the buffer starts 5 px left of the screen.
      this.bufferDrawX = cameraX + (-cameraX >> 4 << 4);
      this.bufferDrawY = cameraY + (-cameraY >> 4 << 4) + viewOffsetRows * 16;
      this.bufferDrawX += this.jitterX;
      this.bufferDrawY += this.jitterY;
      this.bufferColOffset = this.colShift;
      this.bufferRowOffset = this.rowShift;
      if(this.bufferColOffset == 0 && this.bufferRowOffset == 0) {
         g.setClip(0, 0, screenWidth, gameAreaHeight);
         g.drawImage(this.mapBuffer, this.bufferDrawX, this.bufferDrawY, 20);
      } else if(this.bufferRowOffset == 0) {
         // split is where buffer column 0 must appear. Left of it the buffer is drawn from
         // colShift on, and right of it the buffer is drawn from column 0.
         int split = (this.visibleCols + 1 - this.bufferColOffset << 4) + this.bufferDrawX;
         g.setClip(0, 0, split, gameAreaHeight);
         g.drawImage(this.mapBuffer, this.bufferDrawX - (this.bufferColOffset << 4), this.bufferDrawY, 20);
         g.setClip(split, 0, screenWidth - split, gameAreaHeight);
         g.drawImage(this.mapBuffer, split, this.bufferDrawY, 20);
      } else if(this.bufferColOffset == 0) {
         int split = (this.visibleRows + 1 - this.bufferRowOffset << 4) + this.bufferDrawY;
         g.setClip(0, 0, screenWidth, split);
         g.drawImage(this.mapBuffer, this.bufferDrawX, this.bufferDrawY - (this.bufferRowOffset << 4), 20);
         g.setClip(0, split, screenWidth, gameAreaHeight - split);
         g.drawImage(this.mapBuffer, this.bufferDrawX, split, 20);
      } else {
         this.splitX = (this.visibleCols + 1 - this.bufferColOffset << 4) + this.bufferDrawX;
         this.splitY = (this.visibleRows + 1 - this.bufferRowOffset << 4) + this.bufferDrawY;
         this.wrapX = this.bufferDrawX - (this.bufferColOffset << 4);
         this.wrapY = this.bufferDrawY - (this.bufferRowOffset << 4);
         g.setClip(0, 0, this.splitX, this.splitY);
         g.drawImage(this.mapBuffer, this.wrapX, this.wrapY, 20);
         g.setClip(this.splitX, 0, screenWidth - this.splitX, this.splitY);
         g.drawImage(this.mapBuffer, this.splitX, this.wrapY, 20);
         g.setClip(0, this.splitY, this.splitX, gameAreaHeight - this.splitY);
         g.drawImage(this.mapBuffer, this.wrapX, this.splitY, 20);
         g.setClip(this.splitX, this.splitY, screenWidth - this.splitX, gameAreaHeight - this.splitY);
         g.drawImage(this.mapBuffer, this.splitX, this.splitY, 20);
      }

      g.setClip(0, 0, screenWidth, gameAreaHeight);
   }

   /**
    * Moves step px per iteration in dir, skipping blocked steps unless airborne or in state 10.
    * Unlike movePlayer, it never scrolls the camera.
    */
   public void moveActor(Actor actor, int dir, int steps) {
      actor.moveDir = (byte)dir;

      for(int i = 0; i < steps; ++i) {
         if(!this.canMove(actor) && actor.jumpHeight <= 0 && actor.state != 10) {
            continue;
         }

         switch(actor.moveDir) {
         case 1:
            actor.y -= actor.step;
            break;
         case 2:
            actor.x -= actor.step;
            break;
         case 4:
            actor.x += actor.step;
            break;
         case 6:
            actor.y += actor.step;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Reads the raw signed tile bytes after the 4-byte header; a negative ground or top byte blocks
    * the cell.
    */
   public boolean isWalkable(int cell) {
      if(cell > mapWidth * mapHeight) {
         return false;
      } else if(mapData[(cell << 1) + 4] < 0) {
         return false;
      } else if(mapData[(cell << 1) + 5] < 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Row-major cell of a pixel: (40, 70) on a 30-wide map is row 4, column 2, cell 122.
    */
   public int cellAt(int x, int y) {
      return (y >> 4) * mapWidth + (x >> 4);
   }

   /**
    * Strict horizontal check against the screen, without the 150-px margin that isSpriteOnScreen
    * allows.
    */
   public static boolean isInView(Actor actor) {
      if(actor.x + actor.getWidth() > -cameraX && actor.x < -cameraX + screenWidth) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear search by serial; -1 when no actor has it.
    */
   public static int indexOfSprite(int serial) {
      for(int i = 0; i < spriteCount; ++i) {
         if(sprites[i].serial == serial) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Blocks scrolling toward larger world x once the screen's right edge reaches a checkpoint that
    * is not yet active.
    */
   public boolean canScrollRight() {
      if(-cameraX >= this.checkpointX[currentCheckpoint] - screenWidth && !checkpointActive[currentCheckpoint]) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Blocks scrolling back past the previous checkpoint, so cleared areas stay behind.
    */
   public boolean canScrollLeft() {
      if(currentCheckpoint > 0 && -cameraX <= this.checkpointX[currentCheckpoint - 1]) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Whether the camera may move by amount px: dir 2 toward larger world x up to the map's right
    * edge, dir 4 back to 0, and 1 and 6 vertically within the map. Dirs 2 and 4 also respect
    * checkpoints.
    */
   private boolean canScroll(int dir, int amount) {
      switch(dir) {
      case 1:
         if(cameraY > gameAreaHeight - (mapHeight << 4) + amount) {
            return true;
         }

         return false;
      case 2:
         if(!this.canScrollRight()) {
            return false;
         }

         if(cameraX > screenWidth - (mapWidth << 4) + amount) {
            return true;
         }

         return false;
      case 4:
         if(!this.canScrollLeft()) {
            return false;
         }

         if(cameraX < 0) {
            return true;
         }

         return false;
      case 6:
         if(cameraY < 0) {
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   /**
    * Moves the camera and, every fourth horizontal move, the sky by 1 px, giving a quarter-speed
    * parallax.
    */
   private void scrollCamera(int dir, int amount) {
      switch(dir) {
      case 1:
         cameraY -= amount;
         break;
      case 2:
         cameraX -= amount;
         ++scrollPhase;
         if((scrollPhase & 3) == 0) {
            --parallaxX;
         }
         break;
      case 4:
         cameraX += amount;
         --scrollPhase;
         if((scrollPhase & 3) == 0) {
            ++parallaxX;
         }
         break;
      case 6:
         cameraY += amount;
         break;
      default:
         break;
      }

   }

   /**
    * Moves the player one step. Inside the scroll band and outside the attack states, the camera
    * scrolls along with the player; otherwise only the player moves, with the play area passed to
    * moveWithin as its bounds.
    */
   private void followPlayer(int dir) {
      if(this.canScrollForward() && this.canScrollBack()) {
         if(this.canScroll(dir, player.step) && player.state != 9 && player.state != 4 && player.state != 11 && player.state != 5 && player.state != 6) {
            this.scrollCamera(dir, player.step);
            player.move(dir);
            return;
         }

         player.moveWithin(dir, 0, 0, screenWidth, gameAreaHeight);
      } else {
         player.moveWithin(dir, 0, 0, screenWidth, gameAreaHeight);
      }

   }

   /**
    * With faceDir 4 the scroll band is leftBound ± 4 px; with faceDir 2 it is the single x
    * rightBound - marginWidth, since the two checks only agree there.
    */
   public boolean canScrollBack() {
      if(player.faceDir == 4 && player.x + cameraX + player.boxX > leftBound + 4) {
         return false;
      } else if(player.faceDir == 2 && player.x + cameraX + player.boxX < rightBound - player.marginWidth) {
         return false;
      } else {
         return true;
      }
   }

   public boolean canScrollForward() {
      if(player.faceDir == 4 && player.x + cameraX + player.boxX < leftBound - 4) {
         return false;
      } else if(player.faceDir == 2 && player.x + cameraX + player.boxX > rightBound - player.marginWidth) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Eases the camera a quarter of the player's distance from its anchor each frame: leftBound for
    * faceDir 4, rightBound - marginWidth for 2. 40 px away moves the camera 10 px and the sky 2
    * px. It does nothing when a checkpoint blocks that way.
    */
   public void adjustCamera() {
      if(!this.canScrollRight() && (player.faceDir == 4 && this.canScrollForward() || player.faceDir == 2 && this.canScrollBack())) {
         return;
      }

      if(!this.canScrollLeft() && (player.faceDir == 4 && this.canScrollBack() || player.faceDir == 2 && this.canScrollForward())) {
         return;
      }

      int shift;
      if(player.faceDir == 2) {
         shift = Math.abs(player.x + cameraX + player.boxX - rightBound + player.marginWidth) >> 2;
      } else {
         shift = Math.abs(player.x + cameraX + player.boxX - leftBound) >> 2;
      }

      if(player.faceDir == 4) {
         if(cameraX > screenWidth - (mapWidth << 4) && !this.canScrollBack() && cameraX > screenWidth - (mapWidth << 4) + 6) {
            cameraX -= shift;
            parallaxX -= shift >> 2;
         }

         if(cameraX <= -shift && !this.canScrollForward()) {
            cameraX += shift;
            parallaxX += shift >> 2;
         }
      }

      if(player.faceDir == 2) {
         if(cameraX <= -shift && !this.canScrollBack()) {
            cameraX += shift;
            parallaxX += shift >> 2;
         }

         if(cameraX > screenWidth - (mapWidth << 4) && !this.canScrollForward() && cameraX > screenWidth - (mapWidth << 4) + 6) {
            cameraX -= shift;
            parallaxX -= shift >> 2;
         }
      }

   }

   /**
    * Places the player on a tile and centres the camera on it, at leftBound horizontally and mid
    * play area vertically, clamped so the view stays inside the map. On a 100-tile-wide map with a
    * 240-px screen, cameraX stays between -1360 and 0.
    */
   public void placePlayer(int col, int row) {
      scriptMode = 4;
      cameraY = 0;
      cameraX = 0;
      player.reset();
      player.x = col << 4;
      player.y = row << 4;
      cameraX = leftBound - player.x;
      cameraY = (gameAreaHeight >> 1) - player.y;
      cameraX = cameraX > 0 ? 0 : cameraX;
      cameraY = cameraY > 0 ? 0 : cameraY;
      cameraX = cameraX < screenWidth - (mapWidth << 4) ? screenWidth - (mapWidth << 4) : cameraX;
      cameraY = cameraY < gameAreaHeight - (mapHeight << 4) ? gameAreaHeight - (mapHeight << 4) : cameraY;
      scriptMode = 3;
   }

   /**
    * Wraps the text, opens a dialog window of up to 4 visible rows placed from the bottom by line
    * count, and pauses the script until closeDialog. modal becomes the window's clipContent.
    */
   public void showDialog(String text, int portrait, boolean portraitLeft, int speed, boolean modal) {
      this.dialogSpeed = speed;
      dialogLines = wrapText(text, screenWidth - 40);
      GameMain.portraitLeft = portraitLeft;
      int length = dialogLines.length;
      if(length >= 5) {
         length = 4;
      }

      this.dialogWindow = new ItemGrid(null, dialogLines, 8, gameAreaHeight - dialogLines.length * 26, length, 1, screenWidth - 26);
      this.dialogWindow.enabled = false;
      this.dialogWindow.clipContent = modal;
      this.dialogWindow.setVisible(true);
      this.dialogWindow.activate();
      this.dialogWindow.iconFrame = portrait;
      this.returnState = gameState;
      gameState = 14;
      scriptMode = 4;
      this.repaint();
   }

   public static void showGameOver() {
      gameState = 102;
   }

   /**
    * Drops the gameplay images before returning to the menu; startGame loads them again.
    */
   public static void releaseHudImages() {
      barImage = null;
      numberImage = null;
      headIcon = null;
      bloodImage = null;
      foodImage = null;
      goArrowImage = null;
      goodsImage = null;
      fireImage = null;
      effectImages = null;
      rectImage = null;
      bigHeadImage = null;
      bgImage = null;
      bgFireImage = null;
      touchImage = null;
      System.gc();
   }

   /**
    * Takes the game back to the menu: it stops the music, clears caches and HUD images, reopens
    * the logo archive and menu music, then reloadAssets switches to the menu archive. The loading
    * state is set first so paint does not draw gameplay with the cleared images.
    */
   public void returnToTitle() {
      midiPlayer.stopPlayback();
      midiPlayer.release();
      midiPlayer = null;
      gameState = 13;
      this.flushScreen();
      this.loadedPakName = " ";
      this.mapImage = null;
      this.triggerNames = null;
      clearCaches();
      releaseHudImages();
      mapData = null;
      this.menuWindow = null;
      pakArchive = null;
      player = null;
      System.gc();
      pakArchive = new ImageArchive("/ma.pak", true);
      midiPlayer = new SoundPlayer("/0.mid", "midi");
      this.reloadAssets();
   }

   /**
    * Appends an actor with a new serial on a tile, with its feet placed on the row by subtracting
    * boxY. The array holds 50 actors.
    */
   public Actor spawnSprite(int kind, int dir, int col, int row) {
      ++this.spriteSerial;
      scriptMode = 4;
      ++spriteCount;
      sprites[spriteCount - 1] = new Actor(kind, this.spriteSerial);
      sprites[spriteCount - 1].setDirection(dir);
      sprites[spriteCount - 1].x = col << 4;
      sprites[spriteCount - 1].y = (row << 4) - sprites[spriteCount - 1].boxY;

      // count enemies each checkpoint must see defeated
      for(int i = 0; i < checkpointCount; ++i) {
         // Enemies outside teams 4, 5 and 7 spawned at or left of a checkpoint's column count
         // toward that checkpoint.
         if(col <= this.checkpointX[i] >> 4 && sprites[spriteCount - 1].team != 4 && sprites[spriteCount - 1].team != 5 && sprites[spriteCount - 1].team != 7) {
            ++checkpointKills[i];
         }
      }

      scriptMode = 3;
      return sprites[spriteCount - 1];
   }

   /**
    * Shifts later actors down to keep the array packed. It must not run inside a loop over
    * sprites, which is why queueRemoval exists.
    */
   public static void removeSprite(int serial) {
      for(int i = indexOfSprite(serial); i < spriteCount - 1; ++i) {
         sprites[i] = sprites[i + 1];
      }

      sprites[spriteCount - 1] = null;
      --spriteCount;
   }

   /**
    * At most 10 per frame; run empties the queue after painting.
    */
   public static void queueRemoval(int serial) {
      pendingRemovals[pendingRemovalCount++] = serial;
   }

   /**
    * Locks input and paints the loading screen right away.
    */
   public void beginLoading(String name) {
      gameState = 13;
      inputLocked = true;
      this.inputEnabled = false;
      this.flushScreen();
   }

   /**
    * Ends loading: it autosaves in story mode, raises negative health to 0, sets faceDir 4 and
    * resumes gameplay with input enabled.
    */
   public void finishLoading() {
      if(!fightMode) {
         this.saveGame();
      }

      if(player.health < 0) {
         player.health = 0;
      }

      player.faceDir = 4;
      gameState = 11;
      this.inputEnabled = true;
      inputLocked = false;
   }

   public void initVectors() {
      variables = new Vector();
      scriptLines = new Vector();
   }

   private boolean loadScript(ImageArchive archive, String script) {
      this.loadingTotal = 0;
      if(script == null) {
         return false;
      }

      this.currentScript = script;
      if(archive.indexOf(script) < 0) {
         archive = sharedPak;
      }

      scriptMode = 4;
      this.pendingScript = script;
      // The appended '\r' flushes the last line.
      String text = archive.readString(script) + '\r';
      int start = 0;
      scriptLineIndex = 0;
      scriptLines.removeAllElements();

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == '\r') {
            String line = new String(text.substring(start, i).trim());
            // start stays on the '\r', which trim removes from the next line along with any '\n'.
            start = i;
            if(line.trim().length() > 0) {
               // the loading bar covers the lines before the first dialog or load-finish command
               if((line.charAt(0) == '4' || line.charAt(0) == 'I') && this.loadingTotal == 0) {
                  this.loadingTotal = scriptLines.size();
               }

               scriptLines.addElement(line);
            }
         }
      }

      if(this.loadingTotal == 0) {
         this.loadingTotal = scriptLines.size();
      }

      System.gc();
      scriptMode = 3;
      return true;
   }

   /**
    * Records the level path as the one to save, then loads the script with triggers allowed until
    * it starts running.
    */
   private void runScriptFile(String script) {
      this.currentLevelName = this.currentLevelPath;
      scriptMode = 5;
      this.loadScript(pakArchive, script);
   }

   /**
    * Runs one command, chosen by its first character, with comma-separated arguments after it.
    * Lines ending in ':' are labels and do nothing, and unknown commands are ignored.
    */
   public final boolean executeLine(String line) {
      if(line.charAt(line.length() - 1) == ':') {
         return true;
      }

      switch(line.charAt(0)) {
      case '0':
         this.placePlayer(this.argInt(line, 1), this.argInt(line, 2));
         break;
      case '3':
         // viewOffsetRows must be set before loadMap, which sizes the map buffer from it.
         viewOffsetRows = this.argInt(line, 4);
         this.loadMap(this.argString(line, 1), this.argString(line, 2));
         skyImage = pakArchive.createImage(this.argString(line, 3));
         skyOffsetY = 0;
         parallaxX = 0;
         skyOffsetY = this.argInt(line, 5);
         break;
      case '4': {
         // A speed of 0 or less defaults to 1000.
         int speed = this.argInt(line, 4);
         if(speed <= 0) {
            speed = 1000;
         }

         this.showDialog(this.argString(line, 1), this.argInt(line, 2), this.argBool(line, 3), speed, this.argBool(line, 5));
         break;
      }
      case '6':
         this.runScriptFile(this.argString(line, 1));
         break;
      case '7': {
         String name = this.argString(line, 1);
         int value = this.argInt(line, 2);
         // A variable that is already defined keeps its first value.
         if(this.findVariable(name) == -1) {
            ScriptVariable variable = new ScriptVariable();
            variable.name = name;
            variable.value = value;
            variables.addElement(variable);
         }
         break;
      }
      case '<':
         // The direction argument is read by its first letter: l, r, u, and anything else means
         // down.
         this.spawnSprite(this.argInt(line, 1), this.parseDirection(this.argString(line, 2).toLowerCase()), this.argInt(line, 3), this.argInt(line, 4));
         break;
      case 'H':
         this.beginLoading(this.argString(line, 1));
         break;
      case 'I':
         this.finishLoading();
         break;
      case 'M':
         this.enterScene(this.argString(line, 1));
         break;
      case 'V':
         this.addHealth(player.maxHealth);
         break;
      case 'W':
         this.addDecoration(this.argString(line, 1), this.argInt(line, 2), this.argInt(line, 3));
         break;
      case 'X':
         this.addCheckpoint(this.argInt(line, 1));
         break;
      case 'Z':
         if(butterflyImage == null) {
            butterflyImage = pakArchive.createImage("/butterfly.png");
         }

         this.butterflyX[this.butterflyCount] = this.argInt(line, 1);
         this.butterflyY[this.butterflyCount] = this.argInt(line, 2);
         this.butterflyType[this.butterflyCount] = this.argInt(line, 3);
         ++this.butterflyCount;
         break;
      case '[':
         if(wormImage == null) {
            wormImage = pakArchive.createImage("/worm.png");
            wormDeadImage = pakArchive.createImage("/wormD.png");
         }

         this.wormX[this.wormCount] = this.argInt(line, 1) << 4;
         // >>> 1 makes the random value non-negative, so % 5 gives rows 8 to 12.
         this.wormY[this.wormCount] = (random.nextInt() >>> 1) % 5 + 8 << 4;
         this.wormHit[this.wormCount] = false;
         ++this.wormCount;
         break;
      case '\\':
         this.startAutoWalk(this.argInt(line, 1));
         break;
      case '^':
         cloudImage = pakArchive.createImage("/cloud1.png");
         break;
      case '_':
         showStageClear();
         break;
      case '`':
         if(shineImage == null) {
            shineImage = pakArchive.createImage("/shine.png");
         }

         this.shineX[this.shineCount] = this.argInt(line, 1) << 4;
         this.shineY[this.shineCount] = this.argInt(line, 2);
         ++this.shineCount;
         break;
      case 'a':
         showStageClear();
         break;
      case 'b':
         reinforcementPending = true;
         reinforcementKind = this.argInt(line, 1);
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * displayScore starts at the old score, so the tally counts up through the bonus. 5 kills, 2
    * others and 80 health give 1000 + 200 + 800 = 2000.
    */
   public static void showStageClear() {
      gameState = 110;
      displayScore = score;
      addScore(killCount * 200 + otherKillCount * 100 + player.health * 10);
   }

   // every 30000 points grants a level, up to 10
   private static void addScore(int points) {
      long previous = score;
      score += points;
      // Compares 30000-point blocks before and after, so 29990 + 20 crosses into the next block
      // and grants a life. One call grants at most one life, even if it crosses several blocks.
      if(score / 30000L - previous / 30000L != 0L) {
         levelUpBlink = 20;
         ++player.lives;
         if(player.lives > 10) {
            player.lives = 10;
         }
      }

   }

   /**
    * Lands the player, starts walking toward a tile column and pauses the script; run resumes it
    * on arrival.
    */
   private void startAutoWalk(int col) {
      player.y += player.jumpHeight;
      player.jumpHeight = 0;
      player.setState((byte)3);
      walkTargetX = col << 4;
      autoWalking = true;
      scriptMode = 4;
   }

   /**
    * Adds a checkpoint at a tile column, inactive so the camera stops before it. There are 10
    * slots.
    */
   private void addCheckpoint(int col) {
      checkpointActive[checkpointCount] = false;
      this.checkpointX[checkpointCount] = col << 4;
      ++checkpointCount;
   }

   /**
    * Places an image at a fixed position, and repeated names share one loaded image. x is a world
    * x and y a screen y.
    */
   private void addDecoration(String name, int x, int y) {
      int found = -1;

      for(int i = 0; i < this.effectCount; ++i) {
         if(name.compareTo(effectNames[i]) == 0) {
            found = i;
            break;
         }
      }

      if(found == -1) {
         effectNames[this.effectCount] = name;
         effectImages[this.effectCount] = pakArchive.createImage(name);
      } else {
         effectNames[this.effectCount] = name;
         effectImages[this.effectCount] = effectImages[found];
      }

      effectX[this.effectCount] = x;
      effectY[this.effectCount] = y;
      ++this.effectCount;
   }

   public int parseDirection(String text) {
      char first = text.charAt(0);
      if(first == 'l') {
         return 2;
      } else if(first == 'r') {
         return 4;
      } else if(first == 'u') {
         return 1;
      } else {
         return 6;
      }
   }

   /**
    * Case-insensitive lookup; -1 when the name is not defined.
    */
   public final int findVariable(String name) {
      for(int i = 0; i < variables.size(); ++i) {
         if(((ScriptVariable)variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Case-insensitive; 0 when the name is not defined.
    */
   public final int variableValue(String name) {
      for(int i = 0; i < variables.size(); ++i) {
         ScriptVariable variable = (ScriptVariable)variables.elementAt(i);
         if(variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return variable.value;
         }
      }

      return 0;
   }

   /**
    * Argument index is 1-based, and the text after the command character is split on commas. For
    * "<3, left, 10, 9", index 2 is " left" with its space kept. A missing argument gives null.
    */
   public final String argString(String line, int index) {
      try {
         String body = new String(line.substring(1, line.length()).trim());
         return field(body + ",", index, ",");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Only the text "true", in any case, counts as true; a missing argument is false.
    */
   public final boolean argBool(String line, int index) {
      try {
         if(this.argString(line, index).toLowerCase().compareTo("true") != 0) {
            return false;
         } else {
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A defined variable name resolves to its value. Other text is parsed as a number, and bad or
    * missing text gives 0.
    */
   public final int argInt(String line, int index) {
      try {
         String arg = this.argString(line, index).trim();
         if(this.findVariable(arg) >= 0) {
            return this.variableValue(arg);
         } else {
            return parseInt(arg);
         }
      } catch (Exception e) {
         return 0;
      }
   }

   public final void addLine(String line) {
      scriptLines.addElement(line);
   }

   // runs one script line per frame while the script is active
   public final void processNextLine() {
      if(scriptMode == 3) {
         if(scriptLineIndex < scriptLines.size()) {
            // executeLine may switch scriptMode to 4 for a map load, dialog or walk, which holds
            // further lines until the mode returns to 3.
            this.executeLine((String)scriptLines.elementAt(scriptLineIndex));
            ++scriptLineIndex;
         } else {
            // Once lines run out, scriptMode 5 lets map triggers fire again and the line list is
            // emptied.
            scriptMode = 5;
            scriptLines.removeAllElements();
            this.loadingTotal = 0;
         }
      }

   }

   /**
    * Nine-patch frame from a 3 x 3 frameImage: a dark fill inset 3 px, edges tiled with whole
    * cells, then the four corners on top.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(48, 48, 56);
      g.fillRect(x + 3, y + 3, width - 6, height - 6);
      int cellWidth = frameImage.getWidth() / 3;
      int cellHeight = frameImage.getHeight() / 3;

      for(int i = 0; i < width / cellWidth; ++i) {
         drawRegion(g, frameImage, cellWidth, 0, cellWidth, cellHeight, 0, x + cellWidth * i, y, 20);
         drawRegion(g, frameImage, cellWidth, cellHeight * 2, cellWidth, cellHeight, 0, x + cellWidth * i, y + height - cellHeight, 20);
      }

      for(int i = 0; i < height / cellHeight; ++i) {
         drawRegion(g, frameImage, 0, cellHeight, cellWidth, cellHeight, 0, x, y + cellHeight * i, 20);
         drawRegion(g, frameImage, cellWidth * 2, cellHeight, cellWidth, cellHeight, 0, x + width - cellWidth, y + cellHeight * i, 20);
      }

      drawRegion(g, frameImage, 0, 0, cellWidth, cellHeight, 0, x, y, 20);
      drawRegion(g, frameImage, cellWidth * 2, 0, cellWidth, cellHeight, 0, x + width - cellWidth, y, 20);
      drawRegion(g, frameImage, 0, cellHeight * 2, cellWidth, cellHeight, 0, x, y + height - cellHeight, 20);
      drawRegion(g, frameImage, cellWidth * 2, cellHeight * 2, cellWidth, cellHeight, 0, x + width - cellWidth, y + height - cellHeight, 20);
   }

   /**
    * Fills with drawRGB and processAlpha set, so the ARGB alpha blends. It builds a width * height
    * pixel array on each call.
    */
   public static void fillTranslucent(Graphics g, int argb, int x, int y, int width, int height) {
      int[] pixels = new int[width * height];

      for(int i = 0; i < width * height; ++i) {
         pixels[i] = argb;
      }

      g.drawRGB(pixels, 0, width, x, y, width, height, true);
   }

   /**
    * 1-based field: field("a,b,c,", 2, ",") is "b". It returns null when there are fewer fields.
    */
   public static String field(String text, int index, String separator) {
      int start = fieldStart(text, index, separator);
      if(start == -1) {
         return null;
      } else {
         return new String(text.substring(start, fieldEnd(text, index, separator)));
      }
   }

   /**
    * Position just after the (index - 1)th separator; 0 for index 1 and -1 when there are too few.
    */
   public static int fieldStart(String text, int index, String separator) {
      if(index == 1) {
         return 0;
      }

      int position = 0;
      int count = 1;

      do {
         int found = text.indexOf(separator, position);
         ++count;
         if(found == -1) {
            return -1;
         }

         position = found + separator.length();
      } while(count != index);

      return position;
   }

   /**
    * Position of the index-th separator, or the text's end when there are fewer.
    */
   public static int fieldEnd(String text, int index, String separator) {
      int count = 0;
      int position = 0;

      while(true) {
         int found = text.indexOf(separator, position);
         ++count;
         if(found == -1) {
            return text.length();
         }

         if(count == index) {
            return found;
         }

         position = found + separator.length();
      }
   }

   /**
    * Integer value of the text, or 0 when it does not parse.
    */
   public static int parseInt(String text) {
      try {
         return Integer.valueOf(text).intValue();
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Builds the pause window from a copy of pauseMenuItems, sized by the first entry's width,
    * shows the player even if it was mid-blink, and enters state 18, where frameTick stops.
    */
   public void openPauseMenu() {
      String[] entries = new String[pauseMenuItems.length];

      for(int i = 0; i < pauseMenuItems.length; ++i) {
         entries[i] = pauseMenuItems[i];
      }

      this.menuWindow = new ItemGrid(null, entries, 22, 12, pauseMenuItems.length, 1, smallFont.stringWidth(pauseMenuItems[0]));
      this.menuWindow.activate();
      this.menuWindow.centerY();
      this.menuWindow.reset();
      this.menuWindow.setVisible(true);
      player.visible = true;
      menuIndex = 0;
      gameState = 18;
   }
}
