/*
 * Declares stopping vibration and stopping all sounds.
 */
package unnamed;

/**
 * Управление звуком
 */
public interface SoundControl 
{
    void stopVibration();
    void stopAll();
}
