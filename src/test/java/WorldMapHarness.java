/**
 * The way to the world map that its job tests share: New game, stage 0 won with the game's own
 * cheat code "1248124821" (key bits up, down, left, right, ...), then round 1 of the route, whose
 * script opens the stage menu.
 */
public abstract class WorldMapHarness extends GameHarness
{
    static final int[] WIN_CHEAT = { UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT, DOWN, UP };

    /** From the sound prompt to the stage menu of round 1; windows on the way are confirmed. */
    public static void reachStageMenu() throws Exception
    {
        startGame();
        long end = System.currentTimeMillis() + 180000;
        while (!(game().mode == 20 && game().worldRound == 1 && game().stageStep == 7))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on the way to the world map");
            if (game().gameState == 4 && GameMIDlet.engine.screen == game() || game().worldRound == 1)
                Thread.sleep(50); // the title menu or the route script is still coming
            else if (GameMIDlet.engine.screen == game().tacticsWindow)
                press(RIGHT_SOFT); // the tactics window before the battle is left with back
            else if (GameMIDlet.engine.screen != game() || game().gameState == 8)
                press(FIRE); // a window, or the story text before the title
            else if (game().mode == 0 && game().scriptStep == 16 && game().currentSide == 0)
                for (int i = 0; i < WIN_CHEAT.length; i++)
                    press(WIN_CHEAT[i]);
            else
                Thread.sleep(50);
        }
        waitFor("the stage menu", new Condition() {
            public boolean holds()
            {
                return GameMIDlet.engine.screen instanceof FloatingText;
            }
        }, 5000);
    }

    /** Waits until the screen is shown again, as after a timed message. */
    static void waitForScreen(final GameScreen s) throws Exception
    {
        waitFor("the screen to come back", new Condition() {
            public boolean holds() { return GameMIDlet.engine.screen == s; }
        }, 5000);
    }

    /** The window shown, or null while the game screen itself is shown. */
    static FloatingText shown()
    {
        return GameMIDlet.engine.screen instanceof FloatingText ? (FloatingText) GameMIDlet.engine.screen : null;
    }
}
