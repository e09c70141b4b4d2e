/*
 * Drives Log through its fx and hit entry points with packets built by two helpers, then checks
 * the text of the lines it keeps. Each test starts with Ctrl and Log cleared, Ctrl.entity set to
 * MINE, and a bars packet naming both fighters, so the names in the expected lines come from what
 * WorldHud holds. Log.recent returns arrays whose first element is the line text, which lines()
 * collects.
 */
package com.ralverix.townextend.client.xmasbattle.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The battle log: which move events and hit outcomes make which lines. */
class LogTest {
    /**
     * Entity ids for the two fighters. Each one heads a six-int group in the bars packet. An id
     * outside both, as in the immune hit, is logged as The foe.
     */
    private static final int MINE = 900001, FOE = 900002;

    @BeforeEach
    void battle() {
        Ctrl.clear();
        Log.clear();
        Ctrl.entity = MINE;
        // Only the part of a name before the newline shows in the lines, so MINE is logged as
        // Pikachu.
        WorldHud.bars(new Packets.BarsS2C(new int[] {MINE, 90, 90, 50, 0, 0, FOE, 80, 80, 40, 0, 0},
                List.of("Pikachu\nPlayer", "Bulbasaur")));
    }

    @AfterEach
    void leave() {
        Ctrl.clear();
        // WorldHud is cleared as well, because bars filled it with the two names and the next test
        // must not see them.
        WorldHud.clear();
        Log.clear();
    }

    private static void fx(String move, int phase, int caster, int flags) {
        // Only move, phase, caster and flags vary here; the other packet fields stay fixed at -1
        // or 0.
        Log.fx(new Packets.FxS2C(1, move, phase, caster, -1, 0, 0, 0, 0, 0, 0, 0, 0, flags));
    }

    private static void hit(int entity, int amount, int flags) {
        Log.hit(new Packets.HitS2C(entity, amount, 50, 80, flags, 0, 0, 0));
    }

    private static List<String> lines() {
        return Log.recent(100).stream().map(l -> l[0]).toList();
    }

    @Test
    void aCastIsLoggedOnceOnItsReleaseByItsDisplayName() {
        // A windup logs nothing, and the plain release logs the display name. The tagged release
        // by FOE is logged too, while the tagged jab and the dodge give no line.
        fx("thunderbolt", Proto.WINDUP, MINE, 0);
        fx("thunderbolt", Proto.RELEASE, MINE, 0);
        fx("~g:electric:1:thunderbolt", Proto.RELEASE, FOE, 0);
        fx("~g:electric:0:ccb_jab", Proto.RELEASE, MINE, 0);
        fx("~dodge", Proto.RELEASE, MINE, 0);
        assertEquals(List.of("Pikachu used Rayo!", "Bulbasaur used Rayo!"), lines());
    }

    @Test
    void statChangesReadTheStatAndTheStageFromTheFlags() {
        // Shift binds tighter than |, so the stat index sits in the low four bits and the stage
        // plus 8 sits above them. For example, 4 | 10 << 4 is stat 4 at +2, which reads as rose
        // sharply. A stage of 0 (8 << 4) gives no line.
        fx("~stat", 2, MINE, 4 | (2 + 8) << 4);
        fx("~stat", 2, FOE, 0 | (-1 + 8) << 4);
        fx("~stat", 2, FOE, 1 | (-7 + 8) << 4);
        fx("~stat", 2, FOE, 1 | 8 << 4);
        assertEquals(List.of("Pikachu's Velocidad rose sharply!", "Bulbasaur's Ataque fell!",
                "Bulbasaur's Defensa won't go any lower!"), lines());
    }

    @Test
    void statusesLogBadPoisonOverPoisonAndConfusionSelfHits() {
        // All three status bits at once give two lines: badly poisoned replaces plain poison, and
        // sleep follows.
        fx("~status", 2, FOE, Proto.ST_PSN | Proto.ST_TOX | Proto.ST_SLP);
        fx("~status", Proto.FAIL, MINE, 0);
        assertEquals(List.of("Bulbasaur was badly poisoned!", "Bulbasaur fell asleep!",
                "Pikachu hurt itself in its confusion!"), lines());
    }

    @Test
    void hitOutcomesGoFromTheMostTellingFlag() {
        // Heal beats crit and parry beats miss. Broken with crit and super gives three lines, and
        // guard adds none; dot with weak gives no line at all.
        hit(MINE, 12, Proto.HIT_HEAL | Proto.HIT_CRIT);
        hit(FOE, 0, Proto.HIT_PARRY | Proto.HIT_MISS);
        hit(FOE, 30, Proto.HIT_BROKEN | Proto.HIT_GUARD | Proto.HIT_CRIT | Proto.HIT_SUPER);
        hit(FOE, 5, Proto.HIT_DOT | Proto.HIT_WEAK);
        hit(FOE, 9, Proto.HIT_WEAK);
        hit(900003, 0, Proto.HIT_IMMUNE);
        assertEquals(List.of("Pikachu regained 12 HP.", "Bulbasaur parried the attack!", "Bulbasaur's shield broke!",
                "A critical hit!", "It's super effective!", "It's not very effective…", "It doesn't affect The foe…"), lines());
    }

    @Test
    void onlyTheOwnBattleIsLoggedOtherLinesAlwaysAndTheLastFortyKept() {
        // With no own entity the cast and the hit are dropped, but lines from Log.add are kept. Of
        // the 45 added, only the last 40 remain.
        Ctrl.entity = -1;
        fx("thunderbolt", Proto.RELEASE, MINE, 0);
        hit(FOE, 30, Proto.HIT_CRIT);
        for (int i = 0; i < 45; i++) Log.add("line " + i, 0xFFFFFF);
        assertEquals(40, lines().size());
        assertEquals(List.of("line 42", "line 43", "line 44"), Log.recent(3).stream().map(l -> l[0]).toList());
    }
}
