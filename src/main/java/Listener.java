// Listens to what a TextStyle's text does; GameConstants names the type for its default style.
public interface Listener {
}
