/*
 * Drives the title screen and main menu through the Host harness by pressing keys and reading game
 * fields by name. The tests check the start music, the menu's wrap-around, the sound volume's
 * steps and bounds, the default high scores in the record store, help and about scrolling, and
 * exit. Each test builds its own Host, and the @After method stops it so no game runs on into the
 * next test.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The start and the main menu's jobs, played through the host's keys. */
public class MenuTest {

    Host game;

    @After
    public void stop() {
        // Stops the game even when a test fails midway; the field is null only if the Host start
        // call threw before it was assigned.
        if (game != null) game.stop();
    }

    @Test
    public void startShowsTitleWithMusicAndMenuWrapsAndGoesBack() {
        game = Host.start();
        assertEquals(Player.STARTED, ((Player) game.get("midiPlayer", "player")).getState());
        game.press(LEFT);
        game.waitFor("gameState", 104, 1000);
        // The menu wraps: UP from entry 0 lands on 7, the last of the 8 entries that pressUntil
        // cycles through, and DOWN from 7 comes back to 0.
        game.press(UP);
        assertEquals(7, game.get("menuIndex"));
        game.press(DOWN);
        assertEquals(0, game.get("menuIndex"));
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 101, 1000);
    }

    @Test
    public void soundSettingsStepTheVolumeBetween9And99() {
        game = Host.atMenu();
        // Entry 3 opens the sound settings (state 91); pressUntil gives up after 8 presses, one
        // full lap of the menu.
        game.pressUntil(DOWN, "menuIndex", 3, 8);
        game.press(FIRE);
        game.waitFor("gameState", 91, 1000);
        game.hold(RIGHT, 3);
        int raised = game.getInt("soundVolume");
        // The volume starts at 51 and moves 3 per step, so after a short hold it reads 51 plus a
        // multiple of 3, such as 54 or 57.
        assertTrue(raised > 51 && (raised - 51) % 3 == 0);
        // 25 more steps of 3 would pass 99, so the volume must stop there; 40 steps down from 99
        // would pass 9, so it must stop at 9.
        game.hold(RIGHT, 25);
        assertEquals(99, game.get("soundVolume"));
        game.hold(LEFT, 40);
        assertEquals(9, game.get("soundVolume"));
        // At the lowest volume the music player is no longer in the started state.
        assertNotEquals(Player.STARTED, ((Player) game.get("midiPlayer", "player")).getState());
        game.press(LEFT_SOFT);
        game.waitFor("gameState", 104, 1000);
    }

    @Test
    public void highScoresShowTheDefaultsKeptInTheRecordStore() throws Exception {
        game = Host.atMenu();
        game.pressUntil(DOWN, "menuIndex", 4, 8);
        game.press(FIRE);
        game.waitFor("gameState", 108, 1000);
        long[] scores = (long[]) game.get("highScores");
        // Record 2 of the SWORD store keeps 4 bytes per score, most significant first.
        byte[] kept = RecordStore.openRecordStore("SWORD", false).getRecord(2);
        for (int i = 0; i < 10; i++) {
            assertEquals((10 - i) * 5000L, scores[i]);
            // Entry i holds (10 - i) * 5000, from 50000 down to 5000, and every default is below
            // 65536, so bytes 2 and 3 alone give the value.
            assertEquals((10 - i) * 5000, (kept[i * 4 + 2] & 255) << 8 | kept[i * 4 + 3] & 255);
        }
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 104, 1000);
    }

    @Test
    public void helpAndAboutScrollSlowerWithUpAndFasterWithDown() {
        game = Host.atMenu();
        // Entries 5 and 6 open states 105 and 106; each shows more than 3 lines of text that
        // scroll without a key.
        for (int entry = 5; entry <= 6; entry++) {
            game.pressUntil(DOWN, "menuIndex", entry, 8);
            game.press(FIRE);
            game.waitFor("gameState", 100 + entry, 1000);
            assertTrue(((String[]) game.get("gameScreen", "helpLines")).length > 3);
            // With no key held the text moves 2 a frame, UP slows it to 1 and DOWN speeds it to 4.
            assertEquals(2, scrolled(0));
            assertEquals(1, scrolled(UP));
            assertEquals(4, scrolled(DOWN));
            game.press(RIGHT_SOFT);
            game.waitFor("gameState", 104, 1000);
        }
    }

    // How far the text moves in one frame while the key is held (0 for none): the least of a few
    // moves seen, as a busy machine may let two frames pass between two looks.
    private int scrolled(int key) {
        if (key != 0) game.display.keyPressed(key);
        game.frames(2);
        int step = Integer.MAX_VALUE;
        // Six forward moves must be seen; a move back up is skipped rather than counted.
        for (int seen = 0; seen < 6; ) {
            int before = game.getInt("textScrollY");
            assertTrue(game.waitUntil(() -> game.getInt("textScrollY") != before, 1000));
            int moved = before - game.getInt("textScrollY");
            if (moved > 0) {
                step = Math.min(step, moved);
                seen++;
            }
        }
        // Releases the key so the next call starts with nothing held.
        if (key != 0) game.display.keyReleased(key);
        return step;
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        game = Host.atMenu();
        // UP from entry 0 wraps to entry 7, which exits: the state drops to -1 and the midlet's
        // static instance is cleared.
        game.press(UP);
        game.press(FIRE);
        game.waitFor("gameState", -1, 1000);
        assertNull(game.get("GameMidlet", "instance"));
    }
}
