/*
 * Adds start and stop hooks that do nothing.
 */
package unnamed;

/**
 * Менеджер звука
 */
public abstract class SoundManagerBase extends SoundManager
{
	public final void onStart()
	{
	}

	public final void onStop()
	{
	}

}
