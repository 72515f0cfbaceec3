import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

// Shared UI constants
public final class GameConstants {
    public static Display display;

    // constants setup
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Typed null constants let the TextStyle constructor call below pick its overload without
     * casts.
     */
    public static final Dialog dialogNull = null;
    public static final Listener listenerNull = null;

    // Default text style instance for UI rendering
    public static final TextStyle defaultStyle = new TextStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, dialogNull, listenerNull, null, null);

    // Active text style applied to UI rendering
    public static final TextStyle activeStyle = defaultStyle;

    static final Hashtable cache = new Hashtable(1);
    public static final TextStyle fallbackStyle = defaultStyle;

    // Command instances for dialog buttons
    public static final Command okCommand = new Command("OK", Command.OK, 2);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
}
