package unnamed;

/**
 * Управление звуком
 */
public interface SoundControl 
{
    /**
     * Vibration and global stop.
     */
    void vibrate2();
    void stopAll();
}
