import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point for the Aero Monkey game
public class AeroMonkeyMIDlet extends MIDlet {
    public static MonkeyGameScreen game;
    public static AeroMonkeyMIDlet instance;

    // Constructor: set static instance
    public AeroMonkeyMIDlet() {
        // Other classes reach the MIDlet through this static field; it holds the most recently
        // constructed instance.
        instance = this;
    }

    // MIDlet lifecycle: destroy app
    protected void destroyApp(boolean unconditional) {
    }

    // MIDlet lifecycle: pause app
    protected void pauseApp() {
    }

    // MIDlet lifecycle: start app
    protected void startApp() {
        GameConstants.display = Display.getDisplay(this);
        // startApp runs again after every resume from pause, so the screen is built only once and
        // later calls just refresh the shared display.
        if (game == null) {
            game = new MonkeyGameScreen(this, Display.getDisplay(this));
            game.onStart();
        }
    }
}
