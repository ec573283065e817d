import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's headless launcher inside the test JVM and drives it with
 * MIDP key codes. Each test class runs in a fresh JVM (Surefire reuseForks=false), so each gets a
 * fresh game.
 */
public abstract class GameHarness
{
    public static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', STAR = '*', POUND = '#';
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A state of the game to wait for. */
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the sound prompt. */
    public static void startGame() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        waitFor("the sound prompt", new Condition() {
            public boolean holds()
            {
                return game() != null && game().confirmWindow != null && GameMIDlet.engine.screen == game().confirmWindow;
            }
        }, 60000);
    }

    /** The game screen. */
    public static NetworkClient game()
    {
        return Player.hud;
    }

    /** Presses and releases one key, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception
    {
        GameMIDlet.engine.keyPressed(keyCode);
        Thread.sleep(100);
        GameMIDlet.engine.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Waits up to ms for the condition, failing the test with what was awaited. */
    public static void waitFor(String what, Condition c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (c.holds())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
