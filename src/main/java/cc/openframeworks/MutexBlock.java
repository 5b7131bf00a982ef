/*
 * Runs a task while holding one semaphore permit, releasing it even when the task throws, then
 * rethrowing that runtime exception.
 */
package cc.openframeworks;

import java.util.concurrent.Semaphore;

class MutexBlock {
	
	static public void run(Semaphore sem, Runnable r) {
		try {
			RuntimeException exception = null;
			sem.acquire();
			try {
				r.run();
			} catch (RuntimeException e) {
				exception = e;
			}
			finally {
				sem.release();
			}
			if(exception!=null) {
				throw exception;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupted acquire skips the task; re-setting the flag lets callers still see
			// the interruption.
			Thread.currentThread().interrupt();
		}
		
	}
	
}
