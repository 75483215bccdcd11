package unnamed;

/**
 * Level data shared by all sprites: the frame table that GameScreen.loadImageData reads from
 * /com.bin, one row per frame and five values per cut.
 */
public final class GameData {

    public static short[][] imageData;

    /** Releases the table when a level is left; the next level loads it again. */
    public static void reset() {
        // Dropping the only reference here lets the table be collected between levels.
        imageData = null;
    }
}
