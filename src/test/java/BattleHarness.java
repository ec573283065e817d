/**
 * The way into stage 0's battle that the battle-outcome tests share: New game, the story text and
 * the windows before the battle, until the player's phase of the battle loop waits for input.
 */
public abstract class BattleHarness extends GameHarness
{
    static final int[] WIN_CHEAT = { UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT, DOWN, UP };

    /** From the sound prompt to the browsing player of stage 0; windows on the way are confirmed. */
    public static void reachBattle() throws Exception
    {
        startGame();
        untilBrowsing(180000);
    }

    /** Confirms windows (backs out of the tactics window) until the player browses the battle. */
    static void untilBrowsing(long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!browsing())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on the way to the player's phase");
            if (game().gameState == 4 && GameMIDlet.engine.screen == game())
                Thread.sleep(50);
            else if (GameMIDlet.engine.screen == game().tacticsWindow)
                press(RIGHT_SOFT);
            else if (GameMIDlet.engine.screen != game() || game().gameState == 8)
                press(FIRE);
            else
                Thread.sleep(50);
        }
    }

    static boolean browsing()
    {
        NetworkClient g = game();
        return g.gameState == 11 && g.mode == 0 && g.scriptStep == 16 && g.currentSide == 0
                && GameMIDlet.engine.screen == g;
    }

    /** Moves the battle cursor to the cell with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception
    {
        NetworkClient g = game();
        for (int i = 0; i < 80 && (g.cursorX != x || g.cursorY != y); i++)
            press(g.cursorX < x ? RIGHT : g.cursorX > x ? LEFT : g.cursorY < y ? DOWN : UP);
    }

    /** Waits for the board in the given mode, confirming the popups on the way. */
    static void untilMode(final int mode) throws Exception
    {
        waitFor("mode " + mode, new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen instanceof FloatingText && ((FloatingText) GameMIDlet.engine.screen).layerType == 7)
                    press(FIRE);
                return game().mode == mode && (mode == 3 || GameMIDlet.engine.screen == game());
            }
        }, 10000);
    }

    /** Confirms the entry named by string id in the menu on the screen (a unit's commands). */
    static void command(int id) throws Exception
    {
        java.lang.reflect.Field items = FloatingText.class.getDeclaredField("items");
        items.setAccessible(true);
        FloatingText menu = (FloatingText) GameMIDlet.engine.screen;
        String[] labels = (String[]) items.get(menu);
        for (int i = 0; i < labels.length && !labels[menu.selectedIndex].equals(GameScreen.getString(id)); i++)
            press(DOWN);
        press(FIRE);
    }

    /** Opens the battle menu and confirms the entry named by string id. */
    static void menu(int id) throws Exception
    {
        String[] labels = NetworkClient.saveRequested ? game().menuLabelsFull : game().menuLabelsMid;
        press(LEFT_SOFT);
        for (int i = 0; !labels[i].equals(GameScreen.getString(id)); i++)
            press(DOWN);
        press(FIRE);
    }

    /** Every roll is 50, so the hits land and none is critical; tips are off. */
    static void steadyRolls()
    {
        GameEngine.random = new java.util.Random() {
            public int nextInt()
            {
                return 50;
            }
        };
        GameEngine.optionToggles[2] = false;
    }

    /** Moves the unit at (x, y) to (toX, toY) and waits for its command menu. */
    static void moveTo(int x, int y, int toX, int toY) throws Exception
    {
        cursorTo(x, y);
        press(FIRE);
        untilMode(1);
        cursorTo(toX, toY);
        press(FIRE);
        untilMode(3);
    }

    /** Moves the unit at (x, y) to (toX, toY), attacks the first target with the first weapon and confirms. */
    static void attack(int x, int y, int toX, int toY) throws Exception
    {
        moveTo(x, y, toX, toY);
        press(FIRE); // attack
        press(FIRE); // the weapon
        untilMode(6);
        press(FIRE); // the target
        if (GameMIDlet.engine.screen != game().moveConfirm)
            throw new AssertionError("no forecast");
        press(FIRE); // the forecast
    }

    /** Waits for the browsing player after a fight and its experience bar, confirming the windows. */
    static void backToBrowsing() throws Exception
    {
        waitFor("the end of the fight", new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen != game())
                    press(FIRE);
                return browsing() && game().damageLog.size() == 0;
            }
        }, 60000);
    }
}
