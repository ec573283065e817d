/*
 * Creates the single GameEngine on the first startApp, and publishes itself and the engine in
 * static fields for other classes. It ends the application when a command arrives or when it is
 * destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements CommandListener {
    public static GameEngine engine;
    public static GameMIDlet instance;

    protected void startApp()
            throws MIDletStateChangeException {
        // startApp can run again after a pause, so the engine is built only once.
        if (engine == null) {
            instance = this;
            engine = new GameEngine(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * The only command that reaches here is the Exit of GameEngine.showError's form, which ends
     * the MIDlet.
     */
    public void commandAction(Command command, Displayable displayable) {
        destroyApp(true);
    }
}
