/*
 * Adds no members, so a ScreenBase behaves exactly as a GameBoard.
 */
package unnamed;

public abstract class ScreenBase extends GameBoard {
}
