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
}
