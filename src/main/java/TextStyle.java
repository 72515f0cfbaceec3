import javax.microedition.lcdui.Font;

// A text style: its twelve integer settings, font, dialog, listener and two more references,
// kept as given.
public class TextStyle {
    public final int[] settings;
    public final Font font;
    public final Dialog dialog;
    public final Listener listener;
    public final Object first;
    public final Object second;

    public TextStyle(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, Font font, Dialog dialog, Listener listener, Object first, Object second) {
        settings = new int[] {a, b, c, d, e, f, g, h, i, j, k, l};
        this.font = font;
        this.dialog = dialog;
        this.listener = listener;
        this.first = first;
        this.second = second;
    }
}
