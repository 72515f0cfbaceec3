// A dialog a TextStyle may belong to; GameConstants names the type for its default style.
public class Dialog {
}
