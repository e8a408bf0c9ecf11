package unnamed;

public abstract class LoopCanvas extends Focus implements Runnable {

    private Thread thread;
    private volatile boolean loopRunning;
    private byte[] bytes = new byte[0];
    private boolean destroying;
    private byte[] lock = new byte[0];
    private long pauseStart = -1;
    /**
     * 0 running, 1 pause requested, 2 paused and waiting on lock, 3 resumed before the requested
     * pause was entered.
     */
    private volatile int pauseState = 0;

    /**
     * Checks pause state.
     */
    public final void checkPauseState() {
        // Called from the loop thread; in state 1 it blocks here until wake calls notifyAll.
        synchronized (lock) {
            if (pauseState == 1) {
                onFreeze();
                pauseState = 2;
                onSuspend();
                try {
                    lock.wait();
                } catch (Exception e) {
                }

                onPauseTimed(pauseStart, System.currentTimeMillis() - pauseStart);
                pauseStart = -1;
                onResume();

            } else if (pauseState == 3) {
                onFreeze();
                onSuspend();
                onPauseTimed(pauseStart, System.currentTimeMillis() - pauseStart);
                pauseStart = -1;
                onResume();
                pauseState = 0;
            }
        }
    }

    public abstract void onPause();

    public abstract void onFreeze();

    public abstract void onResume();

    /**
     * Starts the loop thread, or wakes it if it is already running.
     */
    public final void startThread() {
        synchronized (lock) {
            // A new thread is created only when none exists and the canvas is marked active;
            // otherwise this acts as a resume.
            if (thread == null && loopRunning) {
                pauseState = 0;
                thread = new Thread(this);
                thread.start();
            } else {
                wake();
            }
        }
    }

    public final void wake() {
        synchronized (lock) {
            if (pauseState == 1) { //pause requested but not entered yet
                pauseState = 3;
            } else if (pauseState != 3) { //release a waiting loop
                pauseState = 0;
                lock.notifyAll();
            }
        }
    }

    public final void pause() {
        synchronized (lock) {
            // Keeps the first pause time, so repeated pause calls measure from the earliest one.
            if (pauseStart == -1) {
                pauseStart = System.currentTimeMillis();
            }
            onPause();
            // State 2 is not overwritten, so a loop already waiting is not asked to pause again.
            if (loopRunning && pauseState != 2) {
                pauseState = 1;
            }
        }
    }

    /**
     * Shuts down without destroying.
     */
    public final void destroy() {
        shutdown(false);
    }

    /**
     * Stops the loop and calls onShutdown().
     *
     * @param destroying
     */
    public final void shutdown(boolean destroying) {
        this.destroying = destroying;
        // loopRunning is cleared before wake so the released loop sees it is stopped.
        loopRunning = false;
        wake();
        onShutdown(destroying);
    }

    public final void onLoopExit() {
    }

    public abstract void onSuspend();

    public abstract void onPauseTimed(long pauseStart, long time);

    public abstract void onShutdown(boolean destroying);

    public final void showNotify() {
        // After the canvas has been hidden, showing it again does not resume: the game waits for
        // '5' (KeyInputBase.keyReleased), or for startApp.
        if (GameBase.wasHidden) {
            GameBase.wasHidden = false;
            GameBase.suspended = true;
            repaint();
            return;
        }
        wake();
    }

    public final void hideNotify() {
        GameBase.wasHidden = true;
        pause();
    }

    /**
     * Returns loopRunning
     *
     * @return boolean
     */
    public boolean isRunning() {
        return loopRunning;
    }

    /**
     * Sets loopRunning
     *
     * @param active boolean
     */
    public void setRunning(boolean loopRunning) {
        this.loopRunning = loopRunning;
    }

    public abstract void run();
}
