/*
 * Flashes a target over a serial port in two stages: a boot-loader download, then a program load.
 * Each stage runs through run() on a new thread, and progress, state and error text are published
 * through one ProgrammerState object. Console entry points block by polling mode, while window
 * entry points open a modal SWT shell and pump its event loop until the shell is disposed.
 * signal("DOWNLD_OK") after the boot stage switches mode to PROGRAM and starts run() again for the
 * load stage. setTarget must be called before any launch, because target is dereferenced
 * throughout.
 */
package meldatro.c2oooprog;

import meldatro.tools.AppIO;
import meldatro.tools.ParentComposite;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Implements AppIO because the loaders receive this instance in their program calls, and Runnable
 * so the same object can run each stage on its own thread.
 */
public class C2000Programmer implements AppIO, Runnable {
	private Shell prgShell;

	private ProgressBar loadProgressBar;

	private Text textDisplay;

	private Bootloader downloader;

	private ProgramLoader pLoader;

	private int progress;

	private final int PROGRESS_DELAY_MS = 300;

	private final int LOAD_TIMEOUT_MS = 20000;

	/**
	 * Volatile because the worker thread writes it while the console loop in program(String,
	 * Modes) polls it for PROGRAM_DONE.
	 */
	private volatile Modes mode;

	private String port;

	private ExtendedHexInfo target;

	private Timer progressTimer;

	private ProgressTask progressTask;

	private ViewForm vf;

	private Button bOK;

	private ParentComposite parentComposite;

	private final ProgrammerState programmerState = new ProgrammerState();

	public ProgrammerState getProgrammerState() {
		return programmerState;
	}

	public ExtendedHexInfo getProgrammingInfo() {
		return target;
	}

	public void clearProgrammingInfo() {
		target = new ExtendedHexInfo();
	}

	/**
	 * DOWNLD_OK ends the boot stage only in BOOT_AND_PROGRAM, where it chains into the load stage;
	 * in any other mode it marks the whole job finished. Each listed error ends the job as FAILED
	 * with a readable message.
	 */
	public void signal(String event) {
		debugWriteLn("Signal C2000: " + event);
		if (event.equals("DOWNLD_OK")) {
			if (mode == Modes.BOOT_AND_PROGRAM) {
				// wait for ROM kernel
				statusWrite("Please wait...\n");
				// Mode has to become PROGRAM before the new thread starts, because run() picks its
				// stage from mode.
				mode = Modes.PROGRAM;
				programmerState.setState(States.WAITING_FOR_KERNEL);
				(new Thread(this)).start();
			} else { // both bootload and program
				mode = Modes.PROGRAM_DONE;
				programmerState.setState(States.FINISHED);
				if ((prgShell != null) && (prgShell.getDisplay() != null)
						&& (bOK != null)) {
					// Widgets may only be touched on the UI thread, and signal can arrive from a
					// worker thread, so enabling OK is posted with asyncExec; the catches absorb a
					// shell disposed in the meantime.
					prgShell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								if (bOK.isDisposed())
									return;
								bOK.setEnabled(true);
							} catch (NullPointerException ex) {
							} catch (SWTException ex) {
							}
						}
					});
				}
			}
		} else if (event.equals("DOWNLD_PING_ERROR")
				|| event.equals("DOWNLD_ECHO_ERROR")
				|| event.equals("DOWNLD_TIMEOUT_ERROR")
				|| event.equals("DOWNLD_ERASE_ERROR")
				|| event.equals("DOWNLD_PROGRAM_ERROR")
				|| event.equals("DOWNLD_LOCKED_ERROR")
				|| event.equals("DOWNLD_RESET_ERROR")) {
			mode = Modes.PROGRAM_DONE;
			if (event.equals("DOWNLD_PING_ERROR"))
				programmerState.setMessage("No response from target");
			else if (event.equals("DOWNLD_ECHO_ERROR"))
				programmerState.setMessage("Invalid response from target");
			else if (event.equals("DOWNLD_TIMEOUT_ERROR"))
				programmerState.setMessage("Operation timed out");
			else if (event.equals("DOWNLD_ERASE_ERROR"))
				programmerState.setMessage("Could not erase flash");
			else if (event.equals("DOWNLD_PROGRAM_ERROR"))
				programmerState.setMessage("Programming error");
			else if (event.equals("DOWNLD_LOCKED_ERROR"))
				programmerState.setMessage("Unable to unlock flash");
			else if (event.equals("DOWNLD_RESET_ERROR"))
				programmerState.setMessage("Unable to reset chip");
			else
				programmerState.setMessage(event);
			// The message is stored before the state turns FAILED, so anything woken by setState
			// already finds the matching text.
			programmerState.setState(States.FAILED);
			if ((prgShell != null) && (prgShell.getDisplay() != null)
					&& (bOK != null)) {
				prgShell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							if (bOK.isDisposed())
								return;
							bOK.setEnabled(true);
						} catch (NullPointerException ex) {
						} catch (SWTException ex) {
						}
					}
				});
			}
		}
	}

	/**
	 * Maps a stage fraction onto the whole job, weighted by transmit counts. For example, with 100
	 * boot transmits and 300 load transmits, a boot fraction of 0.5 gives 100*50/400 = 12, and a
	 * load fraction of 0.5 gives 100*(100+150)/400 = 62. If both counts are 0, the double division
	 * yields NaN, which casts to 0.
	 */
	public void updateProcess(double fraction) {
		double tValue = 0.0;
		double eValue = 0.0;
		double pValue = 0.0;

		if (mode != Modes.PROGRAM) {
			tValue = fraction * target.getBootTransmits();
			eValue = 0;
			pValue = 0;
			// The first boot-stage progress callback moves the state on from PINGING.
			if (programmerState.getState() == States.PINGING)
				programmerState.setState(States.DOWNOADING_KERNEL);
		} else {
			tValue = target.getBootTransmits();
			eValue = 0;
			pValue = fraction * target.getLoadTransmits();
		}
		progress = (int) (100.0 * (tValue + eValue + pValue) / (target
				.getBootTransmits() + target.getLoadTransmits()));
		programmerState.setProgress(progress / 100.0);
	}

	/**
	 * Prints only in window mode, so console runs stay quiet.
	 */
	public void debugWriteLn(String text) {
		if (prgShell != null) // Comment this out if you want to monitor
			// protocol
			System.out.println(text);
	}

	public void statusWrite(String text) {
		writeToWindow(text);
	}

	/**
	 * In window mode the text is appended on the UI thread through asyncExec; without a shell it
	 * goes to standard output.
	 */
	public void writeToWindow(String text) {
		String fline;

		if (prgShell != null) {
			fline = text;
			if (prgShell.getDisplay() != null) {
				prgShell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							if (textDisplay.isDisposed())
								return;
							textDisplay.append(fline);
						} catch (NullPointerException ex) {
						} catch (SWTException ex) {
						}
					}
				});
			}
		} else {
			System.out.print(text);
		}
	}

	/**
	 * Runs the stage selected by mode. Any failure to get or open a loader ends the job by setting
	 * mode to PROGRAM_DONE and the state to FAILED.
	 */
	public void run() {
		Map params = null;
		int timeout = LOAD_TIMEOUT_MS;

		switch (mode) {
		case BOOTLOAD:
		case BOOT_AND_PROGRAM:
			downloader = target.getDownloader();

			if (downloader == null) {
				programmerState.setMessage("Could not get Downloader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}

			// The boot stage passes null parameters; the result is reported later through signal
			// and updateProcess.
			if (downloader.open(port, target.getBootBaud(), timeout)) {
				downloader.program(params, this);
			} else {
				statusWrite("Failed opening: " + port + "\n");
				programmerState.setMessage("Could not open " + port);
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		case PROGRAM:
			// Releases the boot-stage downloader through closeButNotPort before the load stage
			// opens port again.
			if (downloader != null) {
				downloader.closeButNotPort();
				downloader = null;
			}
			Map pParams = new HashMap();

			// The load stage receives the keys and sector mask, plus a branch address only when
			// branching is enabled and an address is configured.
			pParams.put("keys", target.getKeys());
			pParams.put("sectormask", target.getSectorMask());
			if (target.getBranchAfterProgramming()
					&& target.isBAddrConfigured())
				pParams.put("baddr", target.getBAddr());

			pLoader = target.getProgramLoader();

			if (pLoader == null) {
				programmerState.setMessage("Could not get ProgramLoader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}

			if (pLoader.open(port, target.getLoadBaud(), timeout)) {
				pLoader.program(pParams, this);
			} else {
				statusWrite("Failed opening: " + port + "\n");
				programmerState.setMessage("Could not open " + port + "\n");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		// PROGRAM_CLOSE and PROGRAM_DONE both land here and mark the job FINISHED.
		default:
			mode = Modes.PROGRAM_DONE;
			debugWriteLn("Programming Done");
			programmerState.setState(States.FINISHED);
			break;
		}
	}

	private void createViewForm(Composite parent, String title) {
		createViewForm(parent, title, null);
	}

	/**
	 * Builds the titled frame with a Close tool item. Closing releases resources, then disposes
	 * the shell under its monitor and wakes any thread waiting on it; disposal also ends the event
	 * loop in programInWindow.
	 */
	private void createViewForm(Composite parent, String title,
			ParentComposite pcomp) {
		parentComposite = pcomp;

		vf = new ViewForm(parent, SWT.BORDER);
		CLabel l = new CLabel(vf, SWT.NONE);
		l.setText(title);
		l.setAlignment(SWT.LEFT);
		vf.setTopLeft(l);
		ToolBar tb = new ToolBar(vf, SWT.FLAT);
		new ToolItem(tb, SWT.SEPARATOR);
		ToolItem close = new ToolItem(tb, SWT.PUSH);
		close.setText("Close");

		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();

				if (prgShell != null) {
					synchronized (prgShell) {
						prgShell.dispose();
						prgShell.notifyAll();
					}
				}
			}
		});

		vf.setTopRight(tb);
		vf.setContent(createContents(vf));
		parent.layout();
	}

	/**
	 * Lays out the log text, a 0–100 progress bar, and a bottom row of three equal columns, where
	 * two empty labels push OK into the right-hand cell.
	 */
	private Composite createContents(Composite parent) {
		Composite fm = new Composite(parent, SWT.NONE);
		FormLayout fl = new FormLayout();

		fm.setLayout(fl);
		Composite top = new Composite(fm, SWT.NONE);
		FormData fd = new FormData();

		fd.height = 400;
		fd.width = 500;
		fd.right = new FormAttachment(100, -10);
		fd.left = new FormAttachment(0, 10);
		fd.top = new FormAttachment(0, 10);
		fd.bottom = new FormAttachment(100, -10);
		top.setLayoutData(fd);
		GridLayout gl = new GridLayout();

		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		top.setLayout(gl);

		// Programming text display
		textDisplay = new Text(top, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER
				| SWT.WRAP);
		textDisplay.setLayoutData(new GridData(GridData.FILL_BOTH));
		textDisplay.setEditable(false);
		// end Programming text

		// Progress bar
		loadProgressBar = new ProgressBar(top, SWT.HORIZONTAL | SWT.SMOOTH);
		loadProgressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		loadProgressBar.setMinimum(0);
		loadProgressBar.setMaximum(100);
		// end progress bar

		Composite bottom = new Composite(top, SWT.NONE);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glBot = new GridLayout();

		glBot.numColumns = 3;
		glBot.makeColumnsEqualWidth = true;
		bottom.setLayout(glBot);
		new Label(bottom, SWT.SHADOW_OUT).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		new Label(bottom, SWT.SHADOW_OUT).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		bOK = new Button(bottom, SWT.PUSH);
		bOK.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bOK.setText("OK");
		// OK stays disabled until signal reports success or failure, or until the launch fails.
		bOK.setEnabled(false);
		bOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				close();

				if (prgShell != null) {
					synchronized (prgShell) {
						prgShell.dispose();
						prgShell.notifyAll();
					}
				}
			}
		});

		return fm;
	}

	/**
	 * Releases the loaders, stops the progress task and timer, then drains the display and
	 * disposes the frame.
	 */
	public void close() {

		if (downloader != null) {
			downloader.close();
			downloader = null;
			debugWriteLn("Downloader disposed");
		}

		if (pLoader != null) {
			pLoader.close();
			pLoader = null;
			debugWriteLn("CLLoader disposed");
		}

		if (progressTask != null) {
			// Spins until ProgressTask.run sees the request, cancels itself and clears the flag,
			// so no further bar update is scheduled once the reference is dropped.
			progressTask.stopRequest = true;

			// wait until the timer task has acknowledged the stop request
			while (progressTask.stopRequest == true) {
			}
			progressTask = null;
			debugWriteLn("Progress Task disposed");
		}

		if (progressTimer != null) {
			progressTimer.cancel();
		}

		if (vf != null) {
			boolean dispatching;

			// Dispatches every pending event, including queued asyncExec updates, before the frame
			// is disposed.
			dispatching = vf.getDisplay().readAndDispatch();
			while (dispatching) {
				dispatching = vf.getDisplay().readAndDispatch();
			}
			vf.dispose();
			debugWriteLn("Vf disposed");
		}

		// Only set when a ParentComposite is passed to createViewForm.
		if (parentComposite != null)
			parentComposite.signal("DWNLDR_OK");
	}

	public boolean setTarget(ExtendedHexInfo target) {
		this.target = target;
		return true;
	}

	/**
	 * Validates the configuration before starting anything. The boot loader is always checked, and
	 * the program loader only in BOOT_AND_PROGRAM. Returns false without starting a thread if
	 * either check fails.
	 */
	public boolean launchProgrammingThread() {
		boolean bootLoaderValid = false;

		bootLoaderValid = target.configureBootLoader();

		if (!bootLoaderValid) {
			statusWrite(target.getMessage() + "!");
			programmerState.setMessage(target.getMessage());
			programmerState.setState(States.FAILED);
			return false;
		}

		if ((mode == Modes.BOOT_AND_PROGRAM)
				&& !target.configureProgramLoader()) {
			statusWrite(target.getMessage() + "!");
			programmerState.setMessage(target.getMessage());
			programmerState.setState(States.FAILED);
			return false;
		}

		if (target.getWriteCRC()) {
			statusWrite("CRC Info added @"
					+ Long.toHexString(target.getCRCMemData().address) + ":");
			// Each CRC word is logged in hex, so data {0x12, 0xAB} prints " 12 ab".
			for (int i = 0; i < target.getCRCMemData().data.length; i++)
				statusWrite(" " + Integer.toHexString(target.getCRCMemData().data[i]));
			statusWrite("\n");
		}

		// launch a separate thread for programming
		programmerState.setProgress(0.0);
		programmerState.setState(States.PINGING);

		(new Thread(this)).start();

		// The timer exists only in window mode, since ProgressTask posts to prgShell's display.
		if (prgShell != null) { // if this is run in a window, display progress
			// bar
			progress = 0;

			// create a timer to update progress bar asynchronously, no need
			// to flood progressbar due to asynchronous subroutine calls
			progressTask = new ProgressTask();
			progressTask.configure();
			progressTimer = new Timer();
			progressTimer.schedule(progressTask, 0, PROGRESS_DELAY_MS);
		}

		return true;
	}

	/**
	 * Non-blocking console variant that returns as soon as the worker thread has started.
	 */
	public boolean programInThread(String portName) {
		return programInThread(portName, Modes.BOOT_AND_PROGRAM);
	}

	private boolean programInThread(String portName, Modes md) {
		mode = md;
		port = portName;
		prgShell = null;
		return launchProgrammingThread();
	}

	public boolean bootload(String portName) {
		return program(portName, Modes.BOOTLOAD);
	}

	public boolean program(String portName) {
		return program(portName, Modes.BOOT_AND_PROGRAM);
	}

	/**
	 * C2000 Flasher for console based targets
	 * 
	 * @param portName
	 *            - com port
	 * @param md
	 *            - function: Modes.BOOTLOAD or Modes.BOOT_AND_PROGRAM
	 * @return true if successful, false if there was problems
	 */
	private boolean program(String portName, Modes md) {
		mode = md;
		port = portName;
		prgShell = null;
		if (launchProgrammingThread()) {
			// block till finished
			while (mode != Modes.PROGRAM_DONE) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} else {
			return false;
		}

		return (programmerState.getState() == States.FINISHED) ? true : false;
	}

	/**
	 * Takes heading before title, the reverse of bootloadInWindow, but both pass title and heading
	 * through correctly.
	 */
	public boolean programInWindow(String portname, String heading,
			String title, Shell parent) {
		return programInWindow(portname, Modes.BOOT_AND_PROGRAM, title,
				heading, parent);
	}

	public boolean bootloadInWindow(String portname, String title,
			String heading, Shell parent) {
		return programInWindow(portname, Modes.BOOTLOAD, title, heading, parent);
	}

	/**
	 * C2000 Flasher for windowed based targets
	 * 
	 * @param portname
	 *            - com port
	 * @param md
	 *            - function: Modes.BOOTLOAD or Modes.BOOT_AND_PROGRAM
	 * @param title
	 *            - Title for form view
	 * @param heading
	 *            - Heading for the top of the form view
	 * @param parent
	 *            - Parent Shell owning this window
	 * @return true if successful, false if there was problems
	 */
	private boolean programInWindow(String portname, Modes md, String title,
			String heading, Shell parent) {
		mode = md;
		port = portname;
		prgShell = new Shell(parent,
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		prgShell.setText(title);
		prgShell.setLayout(new FillLayout());
		Composite content = new Composite(prgShell, SWT.NONE);
		content.setLayout(new FillLayout());
		createViewForm(content, heading);
		// Window closing goes through close() so the loaders and timer are released as well.
		prgShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				event.doit = true; // Set to false if you don't want it to
				// close

				if (event.doit) {
					close();
				}
			}
		});
		prgShell.pack();
		prgShell.open();

		if (!launchProgrammingThread())
			bOK.setEnabled(true);

		Display d = parent.getDisplay();

		// block till flash complete, dispose shell, or error
		while (!prgShell.isDisposed()) {
			if (!d.readAndDispatch())
				d.sleep();
		}

		return (programmerState.getState() == States.FINISHED) ? true : false;
	}

	/**
	 * Runs every PROGRESS_DELAY_MS. It snapshots the shared progress value and posts it to the
	 * bar, which limits UI updates no matter how often updateProcess is called.
	 */
	class ProgressTask extends TimerTask {
		boolean delayOver = false;

		volatile boolean stopRequest = false;

		public void configure() {
		}

		public void run() {

			// Second half of the stop handshake with close(): the task cancels itself first, then
			// clears the flag that close() spins on.
			if (stopRequest) {
				this.cancel();
				stopRequest = false;
			} else {
				delayOver = true;

				final int prog = progress;

				// update progress bar in UI thread
				prgShell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							loadProgressBar.setSelection(prog);
						} catch (NullPointerException ex1) {
						} catch (SWTException ex1) {
						}
					}
				});
			}
		}
	}

	/**
	 * The setters are synchronized and call notifyAll, so a thread waiting on this object wakes on
	 * any change of state, progress or message.
	 */
	class ProgrammerState {
		private States state = States.IDLE;

		private double progress;

		private String message = "";

		public States getState() {
			return state;
		}

		public String getMessage() {
			return message;
		}

		public double getProgress() {
			return progress;
		}

		public synchronized void setState(States st) {
			state = st;
			this.notifyAll();
		}

		public synchronized void setProgress(double p) {
			progress = p;
			this.notifyAll();
		}

		public synchronized void setMessage(String msg) {
			message = msg;
			this.notifyAll();
		}
	}

	public enum States {
		IDLE, PINGING, DOWNOADING_KERNEL, WAITING_FOR_KERNEL, ERASING_FLASH, PROGRAMMMING_FLASH, FINISHED, FAILED
	}

	/**
	 * PROGRAM is the load stage that follows a boot download, and PROGRAM_DONE is the end value
	 * the blocking console call waits for.
	 */
	public enum Modes {
		BOOTLOAD, PROGRAM, BOOT_AND_PROGRAM, PROGRAM_CLOSE, PROGRAM_DONE
	}
}
