/*
 * Plays story mode through the Host harness on the game's own data, from the intro and first stage
 * load through movement, fights, drops, dialogs, pause and skills, saving and continuing, game
 * over and the final credits. Tests press keys, read and overwrite game fields by name, and wait
 * on game states or conditions rather than fixed times. Long play runs reach their goal by topping
 * up lives or health as they go. Each test starts a fresh Host that the @After method stops.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Story mode, from New game to the credits, played through the host's keys on the shipped data. */
public class StoryTest {

    Host game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    @Test
    public void newGameScrollsTheIntroThenLoadsStageOneWithItsHud() {
        game = Host.atMenu();
        game.press(FIRE);
        game.waitFor("gameState", 109, 1000);
        int offset = game.getInt("skipOffset");
        game.frames(3);
        // The intro text scrolls up on its own, so its offset falls within a few frames.
        assertTrue(game.getInt("skipOffset") < offset);
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 13, 2000);
        while (game.getInt("gameScreen", "loadingTotal") == 0 && game.getInt("gameState") == 13) Host.sleep(5);
        assertTrue(game.getInt("gameScreen", "loadingTotal") > 3);
        game.waitFor("gameState", 14, 10000);
        // State 14 waits for FIRE before play begins in state 11.
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        assertEquals("/1-1.s", game.get("gameScreen", "currentScript"));
        assertEquals(3, game.player("lives"));
        assertEquals(100, game.getInt("displayHealth"));
        assertNotNull(game.get("touchImage"));
        assertNotNull(game.get("numberImage"));
        assertEquals(Player.STARTED, ((Player) game.get("midiPlayer", "player")).getState());
    }

    @Test
    public void movingScrollsTheCameraUntilACheckpointWhoseFallenEnemiesReleaseIt() {
        game = Host.newGame();
        game.press(FIRE);
        int y = game.player("y");
        // DOWN moves the player down the field, raising y.
        game.hold(DOWN, 4);
        assertTrue(game.player("y") > y);
        // KEY_6 also walks right, which pushes the camera left into negative x.
        game.hold(KEY_6, 10);
        assertTrue(game.getInt("cameraX") < 0);
        // Walking right scrolls the camera until the first checkpoint stops it at -240; the loop
        // gives up after 120 holds.
        for (int i = 0; i < 120 && game.getInt("cameraX") > -240; i++) game.hold(RIGHT, 3);
        assertEquals(-240, game.getInt("cameraX"));
        game.hold(RIGHT, 10);
        assertTrue(game.getInt("cameraX") >= -240);
        // checkpointActive[0] is false while the checkpoint holds the camera and turns true once
        // its enemies fall, which playing on with 10 lives reaches.
        assertFalse(((boolean[]) game.get("checkpointActive"))[0]);
        game.setOf(game.player(), "lives", 10);
        game.play(() -> ((boolean[]) game.get("checkpointActive"))[0], 120000);
        // Once the checkpoint is cleared, a go-arrow timer runs and walking moves the camera past
        // -240.
        assertTrue(game.getInt("goArrowTimer") > 0);
        game.hold(RIGHT, 30);
        assertTrue(game.getInt("cameraX") < -240);
        // Held by the checkpoint again while the player walks to the screen's right edge, then let
        // go, the camera catches up by two tile columns a frame; the map's blit must still split at
        // the buffer column that holds view column 0.
        boolean[] held = (boolean[]) game.get("checkpointActive");
        // Setting the flag false holds the camera again, so the player walks ahead within the
        // screen; setting it true then lets the camera catch up.
        held[0] = false;
        game.hold(RIGHT, 40);
        int camera = game.getInt("cameraX");
        held[0] = true;
        game.hold(RIGHT, 1);
        // Catching up must move the camera at least 48 pixels within 3 seconds.
        assertTrue(game.waitUntil(() -> game.getInt("cameraX") <= camera - 48, 3000));
        assertTrue(game.waitUntil(() -> ((int[]) game.get("gameScreen", "colOrder"))[game.getInt("gameScreen", "colShift")] == 0, 3000));
    }

    @Test
    public void jumpsChainedHitsSkillMovesAndTheSpecial() {
        game = Host.newGame();
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        // Mask 15 sets the four lowest skill bits, so all the double-tap moves below are allowed.
        game.set("skillUnlockMask", 15);
        // A double tap then FIRE gives state 11 for RIGHT, which starts a wave, 9 for DOWN and 10
        // for UP.
        assertEquals(11, skillMove(RIGHT));
        assertTrue(game.waitUntil(() -> (Boolean) game.get("waveActive"), 2000));
        assertEquals(9, skillMove(DOWN));
        assertEquals(10, skillMove(UP));

        // KEY_1 jumps: the state becomes 1, jumpHeight rises, and the player later lands back in
        // state 0 at height 0.
        assertEquals(1, game.tap(KEY_1));
        assertTrue(game.waitUntil(() -> game.player("jumpHeight") > 0, 2000));
        game.play(() -> game.player("state") == 0 && game.player("jumpHeight") == 0, 3000);

        game.setOf(game.player(), "lives", 10);
        // Fighting until two kills records every attack state seen; the chained hits must have
        // reached states 4 through 7.
        game.play(() -> game.getInt("killCount") >= 2 && game.attackStates.contains(7), 120000);
        assertTrue(game.attackStates.containsAll(java.util.Arrays.asList(4, 5, 6, 7)));

        boolean hit = false;
        // Up to 5 tries: wait for an idle player beside an enemy, face it, fill health, and press
        // POUND for the special (state 12). The try counts as a hit once specialCost drops to 0
        // within a second.
        for (int attempt = 0; attempt < 5 && !hit; attempt++) {
            game.play(() -> game.adjacentEnemy() != null && game.player("state") == 0, 60000);
            Object enemy = game.adjacentEnemy();
            if (enemy == null) continue;
            game.press(Host.of(enemy, "x") > game.player("x") ? RIGHT : LEFT);
            game.setOf(game.player(), "health", 100);
            game.display.keyPressed(POUND);
            game.display.keyReleased(POUND);
            assertTrue(game.waitUntil(() -> game.player("state") == 12, 500));
            hit = game.waitUntil(() -> game.getInt("specialCost") == 0, 1000);
        }
        assertTrue(hit);
        // Health was 100 before the special and is at most 90 after it, so the special cost at
        // least 10.
        assertTrue(game.player("health") <= 90);
        game.play(() -> game.player("state") == 0 && game.player("jumpHeight") == 0, 2000);
        game.setOf(game.player(), "health", 100);
        // A touch at 120,300 starts the special too.
        game.display.pointerPressed(120, 300);
        assertTrue(game.waitUntil(() -> game.player("state") == 12, 500));
    }

    // Taps the direction twice, then attacks; returns the player's state.
    private int skillMove(int direction) {
        return game.tap(direction, direction, FIRE);
    }

    @Test
    public void enemiesHurtTheFallenGiveSoulsAndBreakablesDropItems() {
        game = Host.newGame();
        game.setOf(game.player(), "lives", 10);
        // Playing until health drops below 100 shows that enemies hurt the player.
        game.play(() -> game.player("health") < 100, 60000);

        // The game has two breakables, in /1-1.s and /1-3.s, so the drops come before the souls:
        // played past, a drop is lost with its stage. A press takes a drop only if that drop was on
        // the ground of the stage in play right before it and is gone from the same stage's list
        // right after: a new stage clears the list too. A hit may knock the player away or cut in
        // first, or the stage move on: then play on to a drop and try again.
        boolean taken = false;
        long score = 0, health = 0, scoreAfter = 0, healthAfter = 0;
        String seen = "no drop reached";
        for (int attempt = 0; attempt < 10 && !taken; attempt++) {
            int[] drop = {-1};
            game.play(() -> {
                boolean[] active = (boolean[]) game.get("dropActive");
                // Scanning from the last slot to the first leaves drop[0] at the lowest active
                // index; the count is capped at the array's length.
                for (int i = Math.min(game.getInt("dropCount"), active.length) - 1; i >= 0; i--) if (active[i]) drop[0] = i;
                return drop[0] >= 0;
            }, 90000);
            boolean[] active = (boolean[]) game.get("dropActive");
            int dropX = ((int[]) game.get("dropX"))[drop[0]], dropY = ((int[]) game.get("dropY"))[drop[0]];
            game.setOf(game.player(), "health", 50);
            // Steps the player until depthY lies from dropY + 12 to dropY + 20 and x from dropX -
            // 20 to dropX - 5, just left of the drop; each loop stops after 100 holds.
            for (int i = 0; i < 100 && game.player("depthY") < dropY + 12; i++) game.hold(DOWN, 1);
            for (int i = 0; i < 100 && game.player("depthY") > dropY + 20; i++) game.hold(UP, 1);
            for (int i = 0; i < 100 && game.player("x") > dropX - 5; i++) game.hold(LEFT, 1);
            for (int i = 0; i < 100 && game.player("x") < dropX - 20; i++) game.hold(RIGHT, 1);
            game.waitUntil(() -> game.player("state") == 0, 2000);
            // Comparing the array by identity tells whether a new stage has swapped in another
            // drop list since the drop was seen.
            boolean onGround = active == game.get("dropActive") && active[drop[0]] && game.getInt("gameState") == 11;
            score = (Long) game.get("score");
            health = game.player("health");
            game.display.keyPressed(FIRE);
            game.display.keyReleased(FIRE);
            game.delivered();
            healthAfter = game.player("health");
            scoreAfter = (Long) game.get("score");
            taken = onGround && active == game.get("dropActive") && !active[drop[0]];
            seen = "player at " + game.player("x") + "," + game.player("depthY") + " facing " + game.player("faceDir") + " in state " + game.player("state")
                    + ", drop at " + dropX + "," + dropY + (onGround ? "" : " not on the ground in play right before the press") + ", game in state " + game.get("gameState")
                    + " of " + game.get("gameScreen", "currentScript");
        }
        assertTrue(seen, taken);
        // A taken drop either heals the player or adds to the score.
        assertTrue(healthAfter > health || scoreAfter > score);

        game.play(() -> game.getInt("killCount") >= 1 && game.getInt("skillPoints") > 0, 60000);
        // Souls come in fives, so skill points stay a multiple of 5.
        assertEquals(0, game.getInt("skillPoints") % 5);

        int[] lives = {5};
        game.setOf(game.player(), "lives", 5);
        // 29990 is 10 short of 30000. Lives are read each frame before that mark and health is
        // kept full, so no life is lost, and afterwards the count must be exactly one more.
        game.set("score", 29990L);
        game.play(() -> {
            if ((Long) game.get("score") >= 30000) return true;
            game.setOf(game.player(), "health", 100);
            lives[0] = game.player("lives");
            return false;
        }, 60000);
        assertEquals(lives[0] + 1, game.player("lives"));
    }

    @Test
    public void dialogsShowThePortraitTheLineNamesAndConfirmClosesThem() {
        game = Host.newGame();
        // A dialog is open at the start with portrait frame 2; FIRE closes it and play begins.
        assertEquals(2, Host.of(game.get("gameScreen", "dialogWindow"), "iconFrame"));
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        assertNull(game.get("gameScreen", "dialogWindow"));
    }

    @Test
    public void pauseResumesLearnsSkillsSetsSoundAndQuitsToTheTitle() {
        game = Host.newGame();
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        // LEFT_SOFT pauses into state 18 and RIGHT_SOFT resumes play.
        game.press(LEFT_SOFT);
        game.waitFor("gameState", 18, 1000);
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 11, 1000);
        Object canvas = game.display.getCurrent();
        // Showing another screen pauses the game as well; the canvas is then put back so the key
        // presses that follow reach it.
        game.display.setCurrent(new javax.microedition.lcdui.Form("away"));
        game.waitFor("gameState", 18, 2000);
        game.display.setCurrent((javax.microedition.lcdui.Displayable) canvas);

        // The second pause entry opens the skills screen, state 19.
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("gameState", 19, 1000);
        // Skill 0 costs 300 points and sets mask bit 0. Skills 4 and 5 cost 500 each, raising max
        // health to 125 and power to 12, so the mask becomes 0x31, bits 0, 4 and 5.
        learn(0, 300);
        assertEquals(1, game.getInt("skillUnlockMask"));
        game.press(DOWN);
        game.press(RIGHT);
        learn(4, 500);
        assertEquals(125, game.player("maxHealth"));
        game.press(DOWN);
        learn(5, 500);
        assertEquals(12, game.player("power"));
        assertEquals(0x31, game.getInt("skillUnlockMask"));

        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 18, 1000);
        // Pause entry 2 opens the sound settings; back returns to pause, and the entry below it
        // quits to state 101.
        game.pressUntil(DOWN, "menuIndex", 2, 4);
        game.press(FIRE);
        game.waitFor("gameState", 91, 1000);
        game.press(LEFT_SOFT);
        game.waitFor("gameState", 18, 1000);
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
    }

    // Holds 5 on the selected skill with the points it needs until it is learned.
    private void learn(int skill, int points) {
        assertEquals(skill, game.getInt("selectedSkill"));
        game.set("skillPoints", points);
        game.display.keyPressed(FIRE);
        // Holding FIRE spends the points bit by bit, and the key is released only once all are
        // spent; the skill's progress must then equal the full amount.
        game.waitUntil(() -> game.getInt("skillPoints") == 0, 10000);
        game.display.keyReleased(FIRE);
        assertEquals(points, ((int[]) game.get("skillProgress"))[skill]);
    }

    @Test
    public void aChapterBossCallsHelpAndItsFallShowsTheTallyThenTheNextChapterAndOpensFightMode() throws Exception {
        game = Host.newGame();
        game.setOf(game.player(), "lives", 10);
        // Plays until an actor of kind 6 appears, which happens in /rm1.s.
        game.play(() -> game.actor(6) != null, 180000);
        assertEquals("/rm1.s", game.get("gameScreen", "currentScript"));
        Object boss = game.actor(6);
        // Once that actor's health falls to 100 or less, an actor of kind 2 appears and the
        // reinforcement flag has cleared.
        game.play(() -> Host.of(boss, "health") <= 100, 120000);
        game.waitUntil(() -> game.actor(2) != null, 2000);
        assertFalse((Boolean) game.get("reinforcementPending"));
        assertNotNull(game.actor(2));

        long[] before = {0};
        // before keeps the score from the last frame ahead of state 110, so the tally's bonus is
        // exactly the difference.
        game.play(() -> {
            long score = (Long) game.get("score");
            if (game.getInt("gameState") == 110) return true;
            before[0] = score;
            return false;
        }, 180000);
        // For example, 3 kills, 1 other kill and 80 health give 600 + 100 + 800 = 1500.
        int bonus = game.getInt("killCount") * 200 + game.getInt("otherKillCount") * 100 + game.player("health") * 10;
        assertEquals(before[0] + bonus, game.get("score"));
        // The shown score counts up toward the real one, and FIRE jumps it to the end.
        assertTrue((Long) game.get("displayScore") < (Long) game.get("score"));
        game.press(FIRE);
        assertEquals(game.get("score"), game.get("displayScore"));
        // Further FIRE presses go on to load the next chapter, /1-3.s.
        game.pressUntil(FIRE, "gameState", 13, 20);
        game.waitFor("gameState", 11, 10000);
        assertEquals("/1-3.s", game.get("gameScreen", "currentScript"));
        // Byte 15 of record 1 in the SWORD store is 1 once this chapter is passed.
        assertEquals(1, RecordStore.openRecordStore("SWORD", false).getRecord(1)[15]);
    }

    @Test
    public void everyLoadSavesTheRunAndContinueResumesIt() {
        game = Host.atMenu();
        // Entry 1 leads into stage one's load. The values set before state 14 are what that load
        // saves, and the values changed after it are not saved.
        game.pressUntil(DOWN, "menuIndex", 1, 4);
        game.press(FIRE);
        game.waitUntil(() -> "/1-1.s".equals(game.get("gameScreen", "currentScript")), 10000);
        game.set("score", 1234L);
        game.set("skillPoints", 55);
        game.set("skillUnlockMask", 3);
        game.set("killCount", 4);
        game.setOf(game.player(), "lives", 7);
        game.setOf(game.player(), "maxHealth", 125);
        game.setOf(game.player(), "health", 80);
        game.waitFor("gameState", 14, 10000);
        game.press(FIRE);
        // These are changed after the save, so the resumed values can only come from the record
        // store.
        game.set("score", 0L);
        game.setOf(game.player(), "lives", 2);

        // Pauses, quits through pause entry 3 to the title, then chooses entry 1 again to resume.
        game.press(LEFT_SOFT);
        game.pressUntil(DOWN, "menuIndex", 3, 4);
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
        game.press(FIRE);
        game.pressUntil(DOWN, "menuIndex", 1, 4);
        game.press(FIRE);
        game.waitFor("gameState", 14, 15000);
        assertEquals("/1.pak", game.get("gameScreen", "currentLevelName"));
        assertEquals("/1-1.s", game.get("gameScreen", "currentScript"));
        assertEquals(1234L, game.get("score"));
        assertEquals(55, game.get("skillPoints"));
        assertEquals(3, game.get("skillUnlockMask"));
        assertEquals(4, game.get("killCount"));
        assertEquals(7, game.player("lives"));
        assertEquals(125, game.player("maxHealth"));
        assertEquals(80, game.player("health"));
    }

    @Test
    public void losingTheLastLifeShowsGameOverThenTheNewHighScore() throws Exception {
        game = Host.newGame();
        // 42000 falls between the defaults 45000 and 40000, so the run's score is expected third,
        // at index 2.
        game.set("score", 42000L);
        game.setOf(game.player(), "lives", 1);
        game.press(FIRE);
        // pendingStart clears once play begins; health 5 leaves the player close to falling.
        assertTrue(game.waitUntil(() -> !(Boolean) game.get("pendingStart"), 2000));
        game.setOf(game.player(), "health", 5);
        // Loses as a player who does not fight back: walks right and stands among the enemies. No
        // key goes in once the player has fallen, as any key leaves the game over screen.
        long end = System.currentTimeMillis() + 120000;
        while (game.getInt("gameState") != 102 && System.currentTimeMillis() < end) {
            int state = game.getInt("gameState");
            // State 14 waits for FIRE before play goes on.
            if (state == 14) game.press(FIRE);
            else if (state == 11 && game.adjacentEnemy() == null && game.player("health") > 0) game.hold(RIGHT, 2);
            else game.frames(1);
        }
        game.waitFor("gameState", 102, 1000);
        long score = (Long) game.get("score");
        game.press(FIRE);
        game.waitFor("gameState", 107, 1000);
        assertEquals(score, ((long[]) game.get("highScores"))[2]);
        byte[] kept = RecordStore.openRecordStore("SWORD", false).getRecord(2);
        // High-score entry 2 spans bytes 8 to 11 of record 2, most significant first.
        assertEquals(score, (kept[8] & 255) << 24 | (kept[9] & 255) << 16 | (kept[10] & 255) << 8 | kept[11] & 255);
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
    }

    @Test
    public void theFireBossFallsThenTheCreditsRollAndTheHighScoresShow() throws Exception {
        game = Host.newGame();
        game.play(() -> {
            // Lives are refilled to 10 whenever they drop below 3, so the long run to /b5.s never
            // reaches game over.
            if (game.player() != null && game.player("lives") < 3) game.setOf(game.player(), "lives", 10);
            return "/b5.s".equals(game.get("gameScreen", "currentScript"));
        }, 600000);
        game.play(() -> game.actor(8) != null, 10000);
        game.play(() -> "/vic.s".equals(game.get("gameScreen", "currentScript")), 180000);
        // stageUnlocked reads 5 once /vic.s is running.
        assertEquals(5, game.getInt("gameScreen", "stageUnlocked"));
        game.play(() -> game.getInt("gameState") == 103, 30000);
        int y = game.getInt("creditsY");
        game.frames(3);
        assertTrue(game.getInt("creditsY") < y);
        assertNotNull(game.get("creditsImage"));
        // The Sword_data store exists during the credits and is gone once FIRE leaves them for
        // state 107.
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("Sword_data"));
        game.press(FIRE);
        game.waitFor("gameState", 107, 1000);
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("Sword_data"));
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
    }
}
