package unnamed;

/**
 * Marker type of the game screen; it declares nothing.
 */
public interface GameConstants {
}
