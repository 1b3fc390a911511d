/*
 * Opens the field menu, the bag, the skill list and the shop by keys from a fresh game, and checks
 * the screenState, stats and gold each step leads to. openMenuItem counts rows from the menu's
 * cursor, which the menu keeps between openings. openShop walks from the start to the shopkeeper
 * and pages the greeting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 7 and 9: the field menu, the bag with its tabs, the shop.
public class MenuTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static void openMenuItem(int row) {
        // SOFT_RIGHT on the map opens the menu (screenState 2), and the row picks the entry: 0
        // stats, 1 bag, 3 skills.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("screenState"));
        Game.press(Game.DOWN, row);
        Game.press(Game.FIRE);
    }

    // From the start, to the shopkeeper's first list (weapons).
    private static void openShop() {
        Game.press(Game.LEFT, 2);
        Game.press(Game.UP, 3);
        Game.press(Game.FIRE);
        Game.readLine();
        assertEquals(9, Game.num("screenState"));
    }

    @Test
    public void theFieldMenuShowsStatsEquipmentAndTheQuest() {
        Game.newGameOnMap();
        openMenuItem(0);
        assertEquals(3, Game.num("screenState"));
        assertTrue(Game.painted().contains("\u751f\u547d: 45/45"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("screenState"));
        // The cursor stays on the last row chosen. Two DOWNs from row 0 reach row 2 (screenState
        // 11), and two more later reach row 4 (screenState 8).
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(11, Game.num("screenState"));
        assertTrue(Game.painted().contains("\u6b66\u5668\uff1a"));
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(8, Game.num("screenState"));
        assertTrue(Game.painted().contains((String) Game.get("questText")));
        // FIRE closes the quest text, and SOFT_RIGHT leaves the menu for the map, screenState 0.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("screenState"));
    }

    @Test
    public void theBagEquipsAWeaponAndUsesAMedicine() {
        Game.newGameOnMap();
        Game.give(1, 1);
        Game.give(20, 1);
        short[] stats = Game.stats();
        stats[2] = 30;
        openMenuItem(1);
        assertEquals(4, Game.num("screenState"));
        assertTrue(Game.painted().contains("\u673a\u67aa\n"));
        // FIRE on the first row opens the item's actions (5). FIRE again puts it in equipped[0],
        // takes it out of the bag and returns to the list (4).
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("screenState"));
        Game.press(Game.FIRE);
        assertEquals(1, ((byte[]) Game.get("equipped"))[0]);
        assertEquals(0, Game.count(1));
        assertEquals(4, Game.num("screenState"));
        // Three RIGHTs reach tab 3, where item 20 lies, and two FIREs use it: stats[2] goes from
        // 30 to 40.
        Game.press(Game.RIGHT, 3);
        assertEquals(3, Menu.selected);
        assertTrue(Game.painted().contains("\u521b\u53ef\u8d34\n"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(40, stats[2]);
        assertEquals(0, Game.count(20));
        Game.press(Game.SOFT_RIGHT);
        // Back in the menu the cursor is on row 1, so UP and FIRE open the stats, which now count
        // the equipped weapon.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.painted().contains("\u653b\u51fb: 27"));
    }

    @Test
    public void jiluHealsFromTheSkillMenu() {
        Game.newGameOnMap();
        Game.jiluJoins();
        short[] stats = Game.stats();
        stats[2] = 20;
        openMenuItem(3);
        assertEquals(6, Game.num("screenState"));
        // RIGHT moves menuCursor to the second hero. His second skill asks for a target (7), and
        // FIRE heals: stats[2] goes from 20 to 29 and stats[14] to 37.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("menuCursor"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("screenState"));
        Game.press(Game.FIRE);
        assertEquals(29, stats[2]);
        assertEquals(37, stats[14]);
    }

    @Test
    public void theShopBuysRefusesWithoutTheGoldShowsTheCardAndSells() {
        Game.newGameOnMap();
        openShop();
        // The first purchase leaves 65 gold. The second row costs 60, leaving 5, so a third FIRE
        // is refused with gold and count unchanged.
        Game.press(Game.FIRE);
        assertEquals(65, Game.num("gold"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("gold"));
        assertEquals(1, Game.count(2));
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("gold"));
        assertEquals(1, Game.count(2));
        // RIGHT shows the item's card with its price (10).
        Game.press(Game.RIGHT);
        assertEquals(10, Game.num("screenState"));
        assertTrue(Game.painted().contains("\u8d2d\u4e70\u4ef7\u683c:60"));
        Game.press(Game.FIRE);
        // Four SOFT_RIGHTs move menuCursor to 4, where FIRE sells: item 1 brings 17 gold, 5 up to
        // 22.
        Game.press(Game.SOFT_RIGHT, 4);
        assertEquals(4, Game.num("menuCursor"));
        Game.press(Game.FIRE);
        assertEquals(22, Game.num("gold"));
        assertEquals(0, Game.count(1));
        // Leaving the shop also ends the shopkeeper's trigger.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("screenState"));
        assertEquals(-1, Game.num("activeTrigger"));
    }

    @Test
    public void aTabChangeInTheBagStartsAtTheFirstRow() {
        Game.newGameOnMap();
        Game.give(1, 1);
        Game.give(2, 1);
        Game.give(3, 1);
        Game.give(20, 1);
        openMenuItem(1);
        // Row 2 is chosen on the first tab. After three RIGHTs, FIRE selects item 20, so the row
        // went back to the first row of the new tab.
        Game.press(Game.DOWN, 2);
        Game.press(Game.RIGHT, 3);
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("screenState"));
        assertEquals(20, Game.num("selectedId"));
    }

    @Test
    public void sellingTheLastOfTheLastRowLeavesARowToSell() {
        Game.newGameOnMap();
        Game.give(1, 1);
        Game.give(2, 1);
        openShop();
        // Selling item 2 from the last row empties that row, yet the next FIRE still sells item 1,
        // ending at 147 gold.
        Game.press(Game.SOFT_RIGHT, 4);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, Game.count(2));
        Game.press(Game.FIRE);
        assertEquals(0, Game.count(1));
        assertEquals(147, Game.num("gold"));
    }
}
