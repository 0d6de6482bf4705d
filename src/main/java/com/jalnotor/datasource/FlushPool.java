package com.jalnotor.datasource;

/**
 * Thread that has the connector in use close its expired connections
 * once every flush cycle.  A daemon, so it does not hold the server open.
 */
public class FlushPool extends Thread {

    private long cacheFlushCycle = 5 * 60 * 1000;

    public FlushPool() {
        setDaemon(true);
    }

    public void setCacheFlushCycle(long msec) {
        cacheFlushCycle = msec;
    }

    public void run() {
        while (true) {
            try {
                sleep(cacheFlushCycle);
            } catch (InterruptedException e) {
                return;
            }
            PSTConnector connector = PSTConnector.getConnector();

            if (connector != null) {
                connector.cleanExpired();
            }
        }
    }
}
