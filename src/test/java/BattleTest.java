/*
 * Drives whole battles through key presses and checks the canvas fields and painted text after
 * each step. Each test starts with encounter, which fixes the random source and forces the next
 * step to start a fight. It then edits the stats array directly so that one outcome is certain.
 * Battle commands are reached by position: FIRE on the first, and RIGHT, DOWN or LEFT before FIRE
 * for the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 8: battles from random encounters, with a random source that always draws 0: only a side whose
// agility is above its foe's level dodges, the enemy always attacks 莎拉, and a won battle always drops
// the enemy's item.
public class BattleTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    // A new game, walked into level 1, where the next step meets enemy 1.
    private static void encounter() {
        Game.newGameOnMap();
        Game.press(Game.DOWN, 2);
        // This Random returns 0 from every nextInt, so the enemy and each roll are fixed.
        Game.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        // moveCount 10 makes the next step roll an encounter, which ChapterTest relies on too.
        Game.set("moveCount", new Byte((byte) 10));
        Game.press(Game.UP);
        assertEquals(2, Game.num("screen"));
        assertEquals(1, Game.num("enemyId"));
        assertEquals(0, Game.num("battleState"));
    }

    @Test
    public void attacksWinWithExperienceLevelUpSkillGoldAndTheDrop() {
        encounter();
        short[] stats = Game.stats();
        // With stats[22] at 15, one attack ends the fight. The win adds 4 to stats[30] and raises
        // stats[0] from 3 to 4, so a level-up is crossed.
        stats[0] = 3;
        stats[30] = 120;
        stats[22] = 15;
        stats[29] = 0;
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("battleState"));
        assertEquals(0, Game.num("battleResult"));
        assertEquals(124, stats[30]);
        assertEquals(4, stats[0]);
        assertEquals(1, ((byte[]) Game.get("learned"))[1]);
        assertEquals(102, Game.num("gold"));
        assertEquals(1, Game.count(20));
        String shown = Game.painted();
        assertTrue(shown.contains("\u83b7\u5f974\u70b9\u7ecf\u9a8c\u503c"));
        assertTrue(shown.contains("\u838e\u62c9\u5347\u7ea7"));
        assertTrue(shown.contains("\u83b7\u5f972\u91d1\u5e01"));
        assertTrue(shown.contains("\u83b7\u5f97\u521b\u53ef\u8d34"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screen"));
    }

    @Test
    public void theEnemysTurnCanDefeatHerAndSendHerToTheTitle() {
        encounter();
        // stats[22] 1000 keeps the enemy alive through the attack, so its turn comes and takes
        // stats[2] from 1 to 0; the title follows later, hence waitFor.
        Game.stats()[2] = 1;
        Game.stats()[9] = 1;
        Game.stats()[22] = 1000;
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("battleResult"));
        assertEquals(0, Game.stats()[2]);
        Game.waitFor("screen", 11);
    }

    @Test
    public void fleeingGoesBackToTheMap() {
        encounter();
        // RIGHT then FIRE picks the flee command, which battleResult 2 marks.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("battleResult"));
        assertEquals(1, Game.num("screen"));
        assertEquals(0, Game.num("screenState"));
    }

    @Test
    public void aSkillCostsMoraleAndIsRefusedWithoutIt() {
        encounter();
        short[] stats = Game.stats();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("battleState"));
        assertTrue(Game.painted().contains("\u91d1\u5c5e\u7206\u88c2\n"));
        // With stats[4] at 4 the skill is refused, and the message stays until the next FIRE. With
        // 20 it is paid, 20 down to 15, and the enemy's stats[22] drops.
        stats[4] = 4;
        Game.press(Game.FIRE);
        assertTrue(Game.painted().contains("\u58eb\u6c14\u4e0d\u8db3"));
        Game.press(Game.FIRE);
        assertFalse(Game.painted().contains("\u58eb\u6c14\u4e0d\u8db3"));
        assertEquals(1, Game.num("battleState"));
        stats[4] = 20;
        short enemyLife = stats[22];
        Game.press(Game.FIRE);
        assertEquals(15, stats[4]);
        assertTrue(stats[22] < enemyLife);
        assertEquals(0, Game.num("battleState"));
    }

    @Test
    public void anItemHealsAndShowsItsCard() {
        encounter();
        Game.give(20, 1);
        Game.stats()[2] = 20;
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("battleState"));
        // RIGHT in the item list opens the item's card (screenState 10), and FIRE returns to the
        // battle. The next FIRE uses the item: stats[2] goes from 20 to 30 and the count to 0.
        Game.press(Game.RIGHT);
        assertEquals(10, Game.num("screenState"));
        assertTrue(Game.painted().contains("\u62e5\u6709\u6570\u91cf:1"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("screen"));
        Game.press(Game.FIRE);
        assertEquals(30, Game.stats()[2]);
        assertEquals(0, Game.count(20));
    }

    @Test
    public void withJiluBothHeroesActAndHisHealPicksAHero() {
        encounter();
        Game.jiluJoins();
        short[] stats = Game.stats();
        // stats[22] 100 keeps the enemy alive after the first hero's attack, so the turn passes to
        // activeHero 1.
        stats[22] = 100;
        stats[2] = 20;
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("activeHero"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("battleState"));
        // In target choice UP lands on hero 1 and DOWN goes back to hero 0, who gets the heal:
        // stats[2] goes from 20 to 29 and stats[14] to 37, the same numbers as the heal in
        // MenuTest.
        Game.press(Game.UP);
        assertEquals(1, Game.num("targetHero"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(29, stats[2]);
        assertEquals(37, stats[14]);
        assertEquals(0, Game.num("activeHero"));
    }
}
