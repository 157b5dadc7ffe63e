package com.zallevia.pool.gameview;

/**
 * Rotates the aim repeatedly until stopped. The thread starts itself in the constructor.
 */
public class PowerPulseThread extends Thread {

    private int speed;
    private TableController listener;
    private volatile boolean stopped = false;

    private final float step = 0.2f;
    
    public PowerPulseThread(int speed, TableController listener){
        this.speed = speed;
        this.listener = listener;
        start();
    }

    public void stopPulsing(){
        // Checked between steps, so one more adjustment can follow within about 70 ms.
        stopped = true;
    }

    // adjust once, pause, then keep adjusting until stopped
    @Override
    public void run() {
        // One step is speed * 0.2. After a 500 ms pause it repeats every 70 ms; speed 2 gives
        // about 5.7 per second.
        listener.adjustAim(speed * step);
        try {
            Thread.sleep(500);
        }
        catch (Exception e) {
        }
            while (!stopped) {
            try {
                listener.adjustAim(speed * step);
                Thread.sleep(70);
            }
            catch (Exception e) {
            }
        }
    }
    
}
