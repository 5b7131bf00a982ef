/*
 * Computes a per-second rate from the nanoseconds between consecutive update() calls; for example,
 * a 20,000,000 ns gap gives 50.0.
 */
package com.cytenex;

public class FPSCounter extends Thread {

    private long lastTime;
    private double fps;

    public FPSCounter() {
        super();
        this.lastTime = System.nanoTime();
    }

    public void update() {
        long time = System.nanoTime();
        this.fps = (double)1000000000L / (double)(time - this.lastTime);
        this.lastTime = time;
    }

    public double getFps() {
        return this.fps;
    }
}
