/*
 * Thread that drains ActionLog.logQueue by passing each message to writeLog, and sets the static
 * running flag while it works.
 */
package com.altator.gbapi.utils;

public class WriteThread extends Thread {
    public static boolean running = false;

    public WriteThread() {
        running = true;
    }

    @Override
    public final void run() {
        running = true;
        // Stops once the queue is empty, so messages added later need another thread.
        while (!ActionLog.logQueue.isEmpty()) {
            try {
                ActionLog.writeLog(ActionLog.logQueue.poll());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        running = false;
    }
}
