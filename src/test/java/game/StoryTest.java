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
        assertTrue(game.getInt("skipOffset") < offset);
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 13, 2000);
        while (game.getInt("gameScreen", "loadingTotal") == 0 && game.getInt("gameState") == 13) Host.sleep(5);
        assertTrue(game.getInt("gameScreen", "loadingTotal") > 3);
        game.waitFor("gameState", 14, 10000);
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
        game.hold(DOWN, 4);
        assertTrue(game.player("y") > y);
        game.hold(KEY_6, 10);
        assertTrue(game.getInt("cameraX") < 0);
        for (int i = 0; i < 60 && game.getInt("cameraX") > -240; i++) game.hold(RIGHT, 3);
        game.hold(RIGHT, 10);
        assertEquals(-240, game.getInt("cameraX"));
        assertFalse(((boolean[]) game.get("checkpointActive"))[0]);
        game.setOf(game.player(), "lives", 10);
        game.play(() -> ((boolean[]) game.get("checkpointActive"))[0], 120000);
        assertTrue(game.getInt("goArrowTimer") > 0);
        game.hold(RIGHT, 30);
        assertTrue(game.getInt("cameraX") < -240);
    }

    @Test
    public void jumpsChainedHitsSkillMovesAndTheSpecial() {
        game = Host.newGame();
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        game.set("skillUnlockMask", 15);
        assertEquals(11, skillMove(RIGHT));
        assertTrue(game.waitUntil(() -> (Boolean) game.get("waveActive"), 2000));
        assertEquals(9, skillMove(DOWN));
        assertEquals(10, skillMove(UP));

        game.play(() -> game.player("state") == 0 && game.player("jumpHeight") == 0, 3000);
        game.press(KEY_1);
        assertTrue(game.waitUntil(() -> game.player("jumpHeight") > 0, 2000));
        game.play(() -> game.player("state") == 0 && game.player("jumpHeight") == 0, 3000);

        game.setOf(game.player(), "lives", 10);
        game.play(() -> game.getInt("killCount") >= 2 && game.attackStates.contains(7), 120000);
        assertTrue(game.attackStates.containsAll(java.util.Arrays.asList(4, 5, 6, 7)));

        game.play(() -> game.adjacentEnemy() != null && game.player("state") == 0, 60000);
        game.setOf(game.player(), "health", 100);
        game.display.keyPressed(POUND);
        game.display.keyReleased(POUND);
        assertTrue(game.waitUntil(() -> game.player("state") == 12, 500));
        game.play(() -> game.getInt("specialCost") == 0, 2000);
        assertTrue(game.player("health") <= 90);
        game.play(() -> game.player("state") == 0, 2000);
        game.display.pointerPressed(120, 300);
        assertTrue(game.waitUntil(() -> game.player("state") == 12, 500));
    }

    // Taps the direction twice, then attacks; returns the player's state.
    private int skillMove(int direction) {
        game.play(() -> game.player("state") == 0 && game.player("jumpHeight") == 0, 5000);
        game.frames(6);
        game.display.keyPressed(direction);
        game.display.keyReleased(direction);
        game.display.keyPressed(direction);
        game.display.keyReleased(direction);
        game.display.keyPressed(FIRE);
        game.display.keyReleased(FIRE);
        for (int i = 0; i < 50 && game.player("state") == 0; i++) Host.sleep(10);
        return game.player("state");
    }

    @Test
    public void enemiesHurtTheFallenGiveSoulsAndBreakablesDropItems() {
        game = Host.newGame();
        game.setOf(game.player(), "lives", 10);
        game.play(() -> game.player("health") < 100, 60000);
        game.play(() -> game.getInt("killCount") >= 1 && game.getInt("skillPoints") > 0, 60000);
        assertEquals(0, game.getInt("skillPoints") % 5);

        game.play(() -> game.getInt("dropCount") > 0, 90000);
        int dropX = ((int[]) game.get("dropX"))[0], dropY = ((int[]) game.get("dropY"))[0];
        long score = (Long) game.get("score");
        game.setOf(game.player(), "health", 50);
        for (int i = 0; i < 100 && game.player("depthY") < dropY + 12; i++) game.hold(DOWN, 1);
        for (int i = 0; i < 100 && game.player("depthY") > dropY + 20; i++) game.hold(UP, 1);
        for (int i = 0; i < 100 && game.player("x") > dropX - 5; i++) game.hold(LEFT, 1);
        for (int i = 0; i < 100 && game.player("x") < dropX - 20; i++) game.hold(RIGHT, 1);
        game.frames(3);
        game.press(FIRE);
        assertFalse(((boolean[]) game.get("dropActive"))[0]);
        assertTrue(game.player("health") > 50 || (Long) game.get("score") > score);

        game.setOf(game.player(), "lives", 5);
        game.set("score", 29990L);
        game.play(() -> (Long) game.get("score") >= 30000, 60000);
        assertEquals(6, game.player("lives"));
    }

    @Test
    public void dialogsShowThePortraitTheLineNamesAndConfirmClosesThem() {
        game = Host.newGame();
        assertEquals(2, Host.of(game.get("gameScreen", "dialogWindow"), "iconFrame"));
        game.press(FIRE);
        game.waitFor("gameState", 11, 1000);
        assertNull(game.get("gameScreen", "dialogWindow"));
    }
}
