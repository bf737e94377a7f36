package meldatro.tools;

/**
 * Calls task() again and again, waiting on the monitor between calls for the period
 * (0: until the monitor is notified), until halt().
 */
public abstract class TaskThread extends Thread {
    private final Object monitor;
    private final long period;
    private volatile boolean stopRequest = false;

    public TaskThread(Object monitor, long period) {
        this.monitor = monitor;
        this.period = period;
    }

    public abstract void task();

    public void run() {
        while (!stopRequest) {
            task();
            synchronized (monitor) {
                try {
                    if (!stopRequest)
                        monitor.wait(period);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void halt() {
        stopRequest = true;
        synchronized (monitor) {
            monitor.notifyAll();
        }
        try {
            join();
        } catch (InterruptedException e) {
        }
    }
}
