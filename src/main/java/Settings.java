// Game settings
public final class Settings {
    /**
     * Stage and lives start at zero; sound, music and vibrate start on, and volume at 25.
     */
    public static int stageIndex = 0;
    public static int lives = 0;
    public static boolean soundOn = true;
    public static boolean paused = false;
    public static boolean musicOn = true;
    public static boolean vibrate = true;
    public static int volume = 25;
    public static boolean debugMode = false;

    Settings() {
    }
}
