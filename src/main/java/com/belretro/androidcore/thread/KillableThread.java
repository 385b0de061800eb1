package com.belretro.androidcore.thread;

public class KillableThread extends Thread{
    /**
     * volatile so a kill from another thread is seen by the thread polling isKill.
     */
    private volatile boolean isKill = false;
    public KillableThread() {
        super();
    }

    public boolean isKill() {
        return isKill;
    }

    public void kill() {
        isKill = true;
    }

}
