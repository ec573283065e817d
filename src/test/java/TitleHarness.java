/**
 * Steps through the sound prompt and the intro text to the title menu, and picks its entries.
 */
public abstract class TitleHarness extends GameHarness
{
    /** Starts the game, answers the sound prompt with no, skips the intro text and returns the title menu. */
    public static FloatingText toTitleMenu() throws Exception
    {
        startGame();
        press(FIRE);
        waitFor("the intro text", new Condition() {
            public boolean holds()
            {
                return game().gameState == 8;
            }
        }, 5000);
        press(FIRE);
        return titleMenu();
    }

    /** Waits for the title menu. */
    public static FloatingText titleMenu() throws Exception
    {
        waitFor("the title menu", new Condition() {
            public boolean holds()
            {
                return game().gameState == 4 && GameMIDlet.engine.screen instanceof FloatingText
                        && ((FloatingText) GameMIDlet.engine.screen).layerType == 14;
            }
        }, 10000);
        return (FloatingText) GameMIDlet.engine.screen;
    }

    /** Turns the title menu to the entry named by string id and confirms it. */
    public static void choose(int id) throws Exception
    {
        FloatingText menu = titleMenu();
        String[] labels = NetworkClient.saveRequested ? game().titleMenuLabelsWithContinue : game().titleMenuLabels;
        int i = 0;
        while (!labels[i].equals(GameScreen.getString(id)))
            i++;
        while (menu.selectedIndex != i)
            press(RIGHT);
        press(FIRE);
    }

    /** The text a text box shows. */
    public static String text(FloatingText box) throws Exception
    {
        java.lang.reflect.Field f = FloatingText.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(box);
    }
}
