/*
 * Counts permits that get takes without blocking and release gives back, capped at the starting
 * number; every method synchronizes on the instance.
 */
package com.belretro.androidcore.semaphore;

/**
 * 荒废的信号量：释放后计数不会超过初始值
 */
public class SemaphoreAbandon {
    private int count;
    private int initNum;

    public SemaphoreAbandon(int num) {
        count = num;
        initNum = num;
    }

    public synchronized boolean get() {
        if (count <= 0) {
            System.out.println("count = " + count + ", return false");
            return false;
        } else {
            System.out.println("count = " + count + ", return true");
            count--;
            return true;
        }
    }

    public synchronized void release() {
        count += 1;
        // Extra releases are absorbed: starting at 2, two releases with no get leave count at 2,
        // not 4.
        if (count > initNum) {
            count = initNum;
        }
    }

    public synchronized boolean hasSemaphore() {
        return count > 0;
    }
}
