package meldatro.c2oooprog;

import meldatro.MeldaTro;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.FileEncoder;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for programing in non-gui mode.
 *
 */
public class AZDProgrammer extends C2000ProgGUI {
    /**
     * Returns true only when the programmer ends in FINISHED. A missing target, attached license
     * conditions, or a FAILED run all return false.
     */
    public boolean programEHX(String ehxFile, String password, String targetPort, ConfigRecord conf) throws IOException, FileEncoder.ChecksumException, FileEncoder.EncryptionException {
        ExtendedHexInfo.populateTargetMap(CSUtils.string2URL(conf.baseDir), "targets.custom.xml", "targets.xml");
        ExtendedHexInfo ehxInfo = ExtendedHexInfo.readEHX(ehxFile, password);
        // A null from readEHX is reported as an undefined target.
        if (ehxInfo == null) {
            System.out.println("No such target defined!");
            return false;
        }

        // Files with license conditions are refused here, so only the GUI handles them.
        if (ehxInfo.hasLicenseAttached()) {
            System.out.println("License conditions attached, please use GUI!");
            return false;
        }

        C2000Programmer progr = new C2000Programmer();
        progr.setTarget(ehxInfo);

        UIUpdateTask updateTask = new UIUpdateTask();
        Timer timer = new Timer();
        // Starts at once and then fires every 1000 ms. Only this task sets threadFinished, so the
        // wait loop below depends on the timer staying alive until then.
        timer.schedule(updateTask, 0, 1000);
        progr.programInThread(targetPort);

        ProgressMonitorThread pmt = new ProgressMonitorThread(progr, updateTask);
        pmt.start();

        // The 200 ms timeout rechecks the flag even if a notify is missed. Interrupts are
        // swallowed and the loop keeps waiting.
        synchronized (updateTask) {
            while (!updateTask.threadFinished) {
                try {
                    updateTask.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }

        pmt.stopRequest = true;
        // Cancelled only after the final status line has been printed by the last timer run.
        timer.cancel();
        
        progr.close();
        // FAILED and any other end state count as failure.
        if (progr.getProgrammerState().getState() == C2000Programmer.States.FINISHED) return true;
        else return false;
    }

    /**
     * Options have the form -x=value with one lowercase letter, e.g. "-p=COM3" sets the port.
     * Unknown letters are ignored, and a later repeat of an option overrides an earlier one.
     */
    public static void main(String[] args) {
        // program options are as follows:
        String ehxFile = "";
        String hexFile = "";
        String ser3File = "";
        String targetPort = "COM1";
        String password = "";
        // ConfigRecord is an inner class, so it can only be created through an AZDProgrammer
        // instance.
        ConfigRecord conf = (new AZDProgrammer()).new ConfigRecord();

        // find() is used rather than matches(), so the option may also appear after leading
        // characters in an argument.
        String pattern = "-([a-z]{1})=(.*)";
        String pattern2 = "-([a-z]{1})";

        System.out.println("C2oooProg (c) meldatro.com");
        System.out.print("    running with JRE-version ");
        System.out.println(System.getProperty("java.version"));
        System.out.println("    MeldaTro core " + MeldaTro.getVersion());
        System.out.println();

        for (int i = 0; i < args.length; i++) {
            Matcher m = Pattern.compile(pattern).matcher(args[i]);
            String opt = "";
            String val = "";
            if (m.find()) {
                opt = m.group(1);
                val = m.group(2);
            } else {
                // A bare option such as "-h" matches here and leaves val empty.
                m = Pattern.compile(pattern2).matcher(args[i]);
                if (m.find()) {
                    opt = m.group(1);
                }
            }

            if (opt.equals("t")) conf.baseDir = val;
            else if (opt.equals("h")) ehxFile = val;
            else if (opt.equals("p")) targetPort = val;
            else if (opt.equals("r")) hexFile = val;
            else if (opt.equals("z")) password = val;
            else if (opt.equals("u")) ser3File = val;
        }

        try {
            ApplicationOutput.superquiet = true;
            if (new File(ehxFile).exists() == false) {
                System.out.println("File not found: " + ehxFile);
                System.exit(1);
            }
            // The check is case sensitive on the last three characters, so "a.EHX" is rejected.
            if ("ehx".equals(ehxFile.substring(ehxFile.length() - 3, ehxFile.length()))) {
                if (new AZDProgrammer().programEHX(ehxFile, password, targetPort, conf) == true) System.exit(0);
                else System.exit(1);
            } else {
                System.out.println("Only ehx files supported.");
                System.exit(1);
            }
        } catch (NumberFormatException nfe) {
            System.out.println("NumberFormatException.");
        } catch (IOException ioe) {
            System.out.println("IOException.");
        } catch (FileEncoder.EncryptionException ee) {
            System.out.println("Invalid password.");
        } catch (FileEncoder.ChecksumException ce) {
            System.out.println("Invalid checksum.");
        }

        // Reached after any caught exception, which also exits with status 1.
        System.exit(1);
    }

    class ConfigRecord {
        String baseDir = "./targets";
    }

    /**
     * Timer task invoked periodically to update things and check for a
     * stop request. When the operation is done, also provides means for
     * signaling a "done" event.
     *
     */
    class UIUpdateTask extends TimerTask {
        /**
         * Finishing takes two steps. signalThreadFinished only sets threadFinishing; the next
         * timer run prints the final text and then sets threadFinished. This makes the "Done" or
         * "Failed" line appear before programEHX returns.
         */
        boolean delayOver = false;
        int progress = 0;
        boolean stopRequest = false;
        String text = "";
        boolean threadFinishing = false;
        boolean threadFinished = false;

        public void setProgress(int p) { progress = p; }

        public void setText(String t) { text = t; }

        public void signalThreadFinished() {
            threadFinishing = true;
        }

        public void run() {
            if (stopRequest == true) {
                cancel();
                stopRequest = false;
            } else {
                delayOver = true;
                // Status line format, e.g. "$Erasing @42".
                System.out.println("$" + text + " @" + progress);
                if (threadFinishing == true) {
                    synchronized (this) {
                        threadFinished = true;
                        this.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Polls the programmer state at least once per second, or sooner when notified. It maps the
     * state to status text and ends after FINISHED or FAILED.
     */
    class ProgressMonitorThread extends Thread {
        boolean stopRequest = false;
        C2000Programmer progr;
        UIUpdateTask updateTask;

        public ProgressMonitorThread(C2000Programmer prog, UIUpdateTask ut) {
            progr = prog;
            updateTask = ut;
            updateTask.setProgress(0);
            updateTask.setText("Init");
        }

        public void run() {
            stopRequest = false;

            try {
                // wait() on the state object needs its monitor. The wait releases the monitor, so
                // the programmer can still update the state.
                synchronized (progr.getProgrammerState()) {
                    while (stopRequest == false) {
                        C2000Programmer.States state = progr.getProgrammerState().getState();
                        switch (state) {
                            case IDLE:
                                updateTask.setText("Idle");
                                break;
                            case PINGING:
                                updateTask.setText("Pinging");
                                break;
                            case DOWNOADING_KERNEL:
                                updateTask.setText("Bootloading");
                                break;
                            // This shows the same text as PROGRAMMMING_FLASH.
                            case WAITING_FOR_KERNEL:
                                updateTask.setText("Programming");
                                break;
                            case ERASING_FLASH:
                                updateTask.setText("Erasing");
                                break;
                            case PROGRAMMMING_FLASH:
                                updateTask.setText("Programming");
                                break;
                            case FINISHED:
                                updateTask.setText("Done");
                                updateTask.signalThreadFinished();
                                stopRequest = true;
                                break;
                            case FAILED:
                                updateTask.setText("Failed <" + progr.getProgrammerState().getMessage() + ">");
                                updateTask.signalThreadFinished();
                                stopRequest = true;
                                break;
                        }
                        // Converts the fraction to a truncated percent, e.g. 0.425 gives 42.
                        updateTask.setProgress((int) (100.0 * progr.getProgrammerState().getProgress()));
                        progr.getProgrammerState().wait(1000);
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
