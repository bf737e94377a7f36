package meldatro.c2oooprog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ProgramLoaderBase implements ProgramLoader {
	final int FSM_PERIOD_MS = 500;		// Base tick in milliseconds.
	/**
	 * With 0, resetTimer stores 0 and timerExpired never fires, so each step waits only on status.
	 */
	final long TIMEOUT = 0;				// 0 = no timeout, otherwise milliseconds.

	protected Timer timer;
	LoadTask loadTask;
	States state = States.POWERUP;
	long timeoutTime;

    public class ProcessStatus {
    	/**
    	 * -1 means pending, 0 success, above 0 an error code, with TIMEOUT_ERROR_CODE read as a
    	 * timeout. The state machine never resets it between steps, so each launch method must set
    	 * it itself; the stubs set 0 at once.
    	 */
    	public int status = -1;
    	public String message = "";
    }
    protected ProcessStatus processStatus = new ProcessStatus();
	protected final int TIMEOUT_ERROR_CODE = 99;

	// Start low-level processing (loadTask).
	public void start() {
		// Does not reset state, so after DONE a new start only ticks idle.
		timer = new Timer();
		loadTask = new LoadTask();
		// First tick at once, then every 500 ms. Each tick advances at most one state, so a full
		// run with the stub launchers takes 8 ticks, POWERUP through RESET to DONE, the last at
		// 3500 ms.
		timer.schedule(loadTask, 0, FSM_PERIOD_MS);
	}

	// Stop this object's operation.
	public void stop() {
		// Cancelling the timer stops further ticks; a tick already running still finishes.
		if (loadTask != null) loadTask.stopRequest = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Periodic task that drives the load state machine.
	class LoadTask extends TimerTask {
		/**
		 * Set by stop(); the next run cancels the task instead of ticking.
		 */
		boolean stopRequest = false;

		public void run() {
			// See if stop request is active.
			if (stopRequest) {
				cancel();			// Cancel TimerTask.
				stopRequest = false;
				return;
			}

			// Perform state machine of finite length.
			executeLoadFSM();
		}
	}

	private void resetTimer(long timeout) {
		if (timeout > 0) timeoutTime = System.currentTimeMillis() + timeout;
		else timeoutTime = 0;
	}

	private boolean timerExpired() {
		if (timeoutTime != 0 && timeoutTime < System.currentTimeMillis()) return true;
		return false;
	}

	private void switchState(States newState, long timeout) {
		state = newState;
		resetTimer(timeout);
	}

	/**
	 * Normal order of a run; DONE is final and does nothing on later ticks.
	 */
	public enum States {
		POWERUP,
		CONNECT_1,
		UNLOCK,
		DOWNLOAD,
		CONNECT_2,
		ERASE,
		PROGRAM,
		RESET,
		DONE,
	}

	// Check and act on status of steps in download process.
	public void executeLoadFSM() {
		// Held while reading status and launching the next step, so a worker cannot change status
		// halfway; the launch stubs take the same lock, which is reentrant on this thread.
		synchronized(processStatus) {
			switch(state) {
			// At beginning of process, launch first task "Connect."
			case POWERUP:
				statusWrite("Connecting with target... ");
				launchConnect1Task();
				// Set the timeout as well.
				switchState(States.CONNECT_1, TIMEOUT);
			break;

			// Check success, or failure of Connect.
			case CONNECT_1:
				// Did connect thread complete?
				if (processStatus.status == 0) {	// Success. Initiate Unlock.
					statusWrite(" OK.\n");
					statusWrite("Unlocking target... ");
					launchUnlockTask();
					switchState(States.UNLOCK, TIMEOUT);
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_PING_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Unlock.
			case UNLOCK:
				// Did Unlock thread complete?
				if (processStatus.status == 0) {	// Success. Initiate Download.
					statusWrite(" OK.\n");
					statusWrite("Loading... ");
					launchDownloadTask();
					switchState(States.DOWNLOAD, TIMEOUT);
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					// A step error carrying TIMEOUT_ERROR_CODE is reported as a timeout, not as
					// the step's own error.
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_LOCKED_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Download.
			case DOWNLOAD:
				// Did Download thread complete?
				if (processStatus.status == 0) {	// Success. Load is done.
					statusWrite(" OK.\n");
					statusWrite("Connecting with target... ");
					launchConnect2Task();
					switchState(States.CONNECT_2, TIMEOUT);
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_PROGRAM_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Connect.
			case CONNECT_2:
				// Did Connect thread complete?
				if (processStatus.status == 0) {	// Success. Initiate Erase.
					statusWrite(" OK.\n");
					// The bracket opened here is closed by every ERASE outcome, so the erase task
					// may print progress in between.
					statusWrite("Erasing flash... [");
					launchEraseTask();
					switchState(States.ERASE, TIMEOUT);
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_PING_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Erase.
			case ERASE:
				// Did Erase thread complete?
				if (processStatus.status == 0) {	// Success. Initiate Program mode.
					statusWrite("] OK.\n");
					statusWrite("Programming... ");
					launchProgramTask();
					switchState(States.PROGRAM, TIMEOUT);
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite("] failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_ERASE_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite("] timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Program.
			case PROGRAM:
				// Did Program thread complete?
				if (processStatus.status == 0) {	// Success. Check for reset capability.
					statusWrite(" OK.\n");
					if (resetViaLinkImplemented()) {	// Initiate Reset mode.
						statusWrite("Resetting target... ");
						launchResetTask();
						switchState(States.RESET, TIMEOUT);
					} else {						// Manual reset.
						directReset();		// Optional.
						statusWrite("\nYou may now close this window and reset the target.\n");
						signal("DOWNLD_OK");
						// Set directly; the timeout is left as it is, which DONE ignores.
						state = States.DONE;
					}
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_PROGRAM_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;

			// Check success, or failure of Reset.
			case RESET:
				// Did Reset thread complete?
				if (processStatus.status == 0) {	// Success. Done.
					statusWrite(" OK.\n");
					statusWrite("\nYou may now close this window.\n");
					signal("DOWNLD_OK");
					state = States.DONE;
					return;
				} else if (processStatus.status > 0) {	// Interfering error.
					statusWrite(" failed (" + processStatus.message + ")!\n");
					switchState(States.DONE, TIMEOUT);
					if (processStatus.status == TIMEOUT_ERROR_CODE) signal("DOWNLD_TIMEOUT_ERROR");
						else signal("DOWNLD_RESET_ERROR");
					return;
		    	} else if (timerExpired()) {		// Timeout.
					statusWrite(" timed out!\n");
					switchState(States.DONE, TIMEOUT);
					signal("DOWNLD_TIMEOUT_ERROR");
					return;
		    	}
			break;
			case DONE:
			default:
			break;
			}
		}
	}


	// The following launchXXXTask() methods are meant to be overridden in a subclass to
	// start the actual work. Results are reported through processStatus, which the
	// state machine polls on each tick.

	// Low level plumbing.
	public void launchConnect1Task() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// Download plumbing.
	public void launchUnlockTask() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// Download plumbing.
	public void launchDownloadTask() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// Download plumbing.
	public void launchConnect2Task() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}


	// Download plumbing.
	public void launchEraseTask() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// Download plumbing.
	public void launchProgramTask() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// Download plumbing.
	public boolean resetViaLinkImplemented() {
		// Returning false skips RESET: directReset runs and DOWNLD_OK is sent straight after
		// PROGRAM.
		return true;  // Or, return false if manual must be done.
	}

	// Reset plumbing.
	public void launchResetTask() {
		// Use methods from low level driver to do functional equivalent of this.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}
	}

	// If no link-controlled reset, perform manual-unique actions here.
	public void directReset() {
	}


	// The following must be supplied by implementors.

	public abstract void statusWrite(String buf);	// Log progress to output.
	/**
	 * Sent once per run, on entering DONE, with one of the DOWNLD_ codes. Both this and
	 * statusWrite are called on the Timer thread, not the caller's.
	 */
	public abstract void signal(String status);		// Status report.
}
