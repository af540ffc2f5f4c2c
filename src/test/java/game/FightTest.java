/*
 * Plays fight mode through Host: each test starts the emulated game, sets how many fights the
 * story has opened, reaches the mode with menu key presses, then lets Host play or waits for
 * gameState to change (11 while fighting, 111 on a won challenge, 102 on a lost one, 104 the menu,
 * 101 the title). The @After hook stops whichever host the test ended on.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Fight mode: the five arena fights and the challenge screen, played through the host's keys. */
public class FightTest {

    Host game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    // Fight mode from the menu, once the story has opened this many fights.
    private void enter(int stageUnlocked) {
        game = Host.atMenu();
        game.set("gameScreen", "stageUnlocked", stageUnlocked);
        game.pressUntil(DOWN, "menuIndex", 2, 4);
        game.press(FIRE);
        game.waitFor("gameState", 11, 15000);
    }

    @Test
    public void closedUntilTheFirstChapterIsClearedThenAFightWithEverySkillAndNoSaving() throws Exception {
        game = Host.atMenu();
        game.pressUntil(DOWN, "menuIndex", 2, 4);
        game.press(FIRE);
        game.frames(3);
        // With nothing unlocked, FIRE on the third entry leaves the game on the menu (104) and
        // fight mode off.
        assertEquals(104, game.get("gameState"));
        assertFalse((Boolean) game.get("fightMode"));
        // The first host is stopped here because enter replaces the field and @After stops only
        // the last one.
        game.stop();

        enter(1);
        assertTrue((Boolean) game.get("fightMode"));
        assertEquals("/fight1.s", game.get("gameScreen", "currentScript"));
        assertTrue(game.waitUntil(() -> game.getInt("bossMaxHp") == 200, 2000));
        assertEquals(0, game.getInt("skillUnlockMask"));
        // Down, down, fire gives player state 9 although skillUnlockMask is 0.
        assertEquals(9, game.tap(DOWN, DOWN, FIRE));
        // Fight mode leaves no "Sword_data" record store behind.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Sword_data"));
    }

    @Test
    public void aWinShowsTheChallengeScreenWhenNoFurtherFightIsOpenAndItsPointsStartTheStory() {
        enter(1);
        game.play(() -> game.getInt("gameState") == 111, 120000);
        assertEquals(1, game.getInt("gameScreen", "savedSkill"));
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
        game.press(FIRE);
        game.waitFor("gameState", 104, 1000);
        game.press(FIRE);
        game.waitFor("gameState", 109, 1000);
        game.press(RIGHT_SOFT);
        game.waitFor("gameState", 14, 15000);
        assertFalse((Boolean) game.get("fightMode"));
        assertEquals(100, game.getInt("skillPoints"));
    }

    @Test
    public void winningAllFiveFightsShowsTheChallengeWon() {
        enter(5);
        String[] fights = {"/fight2.s", "/fight3.s", "/fight4.s", "/fight5.s"};
        for (String fight : fights) {
            // Host.play checks this condition on every loop, so healed() tops up health while it
            // waits for each next fight script.
            game.play(() -> healed() && fight.equals(game.get("gameScreen", "currentScript")), 120000);
            game.play(() -> game.getInt("gameState") == 11, 10000);
        }
        game.play(() -> healed() && game.getInt("gameState") == 111, 120000);
        assertEquals(5, game.getInt("gameScreen", "savedSkill"));
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
    }

    // Keeps the player standing through five fights in a row.
    private boolean healed() {
        // Only while fighting (state 11) and below 40 health; the method always returns true, so
        // it never ends play by itself.
        if (game.getInt("gameState") == 11 && game.player("health") < 40) game.setOf(game.player(), "health", 100);
        return true;
    }

    @Test
    public void losingShowsTheChallengeFailedThenTheTitle() {
        enter(1);
        assertTrue(game.waitUntil(() -> !(Boolean) game.get("pendingStart"), 2000));
        // Leaves the player at 5 health so the enemy ends the fight with a loss.
        game.setOf(game.player(), "health", 5);
        assertTrue(game.waitUntil(() -> game.getInt("gameState") == 102, 90000));
        assertTrue((Boolean) game.get("fightMode"));
        game.press(FIRE);
        game.waitFor("gameState", 101, 5000);
    }
}
