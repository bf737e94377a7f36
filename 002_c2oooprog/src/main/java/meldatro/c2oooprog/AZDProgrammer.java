/*
 * Command-line tool that reads a password-protected ehx target file and runs the flash programmer
 * on it, printing a status line once a second. main turns the options into a port name, password
 * and ConfigRecord, then calls programEHX. programEHX starts programming in a background thread
 * and starts a ProgressMonitorThread, which copies the programmer's state into a shared
 * UIUpdateTask as text and percent. A Timer runs that task every second to print the status. When
 * the monitor sees FINISHED or FAILED it flags the task, and the next timer tick sets
 * threadFinished and notifies. programEHX then wakes, stops both helpers, closes the programmer
 * and reports success only for FINISHED.
 */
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

public class AZDProgrammer extends C2000ProgGUI{

  public AZDProgrammer(){
  }

  /**
   * Returns false without programming when no target is found or a license is attached. Exceptions
   * from reading the file go to the caller, and main turns them into messages.
   */
  public boolean programEHX(String ehxFn, String password, String comPortFn, ConfigRecord config)
    throws IOException, FileEncoder.ChecksumException, FileEncoder.EncryptionException{

    // read available devices from config file

    ExtendedHexInfo.populateTargetMap(CSUtils.string2URL(config.baseDir), "targets.custom.xml", "targets.xml");

    ExtendedHexInfo ehx = ExtendedHexInfo.readEHX(ehxFn, password);

    // A null result from readEHX is reported as an unknown target.
    if (ehx == null){
      System.out.println("No such target defined!");
      return false;
    }

    if (ehx.hasLicenseAttached()){
      System.out.println("License conditions attached, please use GUI!");
      return false;
    }

    C2000Programmer e = new C2000Programmer();
    e.setTarget(ehx);

    UIUpdateTask uiUpdateTask = new UIUpdateTask();
    Timer uiUpdateTimer = new Timer();
    // The first tick runs at once. Every later tick prints the status and also completes the
    // finish handshake, so programEHX may wake up to about a second after the monitor signals
    // completion.
    uiUpdateTimer.schedule(uiUpdateTask, 0, 1000); // period: 1 s

    // For protocols other than CAN, the port name is passed on unchanged.
    String comPortParams = comPortFn;

    // CAN ports take target address, source address and baud rate appended to the port name
    if ("can".equals(e.getProgrammingInfo().getProtocolPort().toLowerCase())){
      // Each of the three fields takes the command-line value when it is non-empty, else the ehx
      // programming info value, in the order target, source, baud. For example, port can0 with
      // -ta=5 and nothing else gives can0:5:infoSource:infoBaud.
      if (!"".equals(config.targetAddress)){
        comPortParams += (":" + config.targetAddress);
      }
      else{
        comPortParams += (":"+ e.getProgrammingInfo().getTargetAddress());
      }
      if (!"".equals(config.sourceAddress)){
        comPortParams += (":" + config.sourceAddress);
      }
      else{
        comPortParams += (":"+ e.getProgrammingInfo().getSourceAddress());
      }
      if (!"".equals(config.baudRate)){
        comPortParams += (":"+config.baudRate);
      }
      else{
        comPortParams += (":"+e.getProgrammingInfo().getBaudRate());
      }
    }

    // Programming runs in its own thread, so this call returns before it ends, and the monitor
    // below follows its state.
    e.programInThread(comPortParams);

    // The constructor resets the task to progress 0 and text "Init" before the monitor starts.
    ProgressMonitorThread pmt = new ProgressMonitorThread(e, uiUpdateTask);

    pmt.start();
    // The wait uses a 200 ms timeout and threadFinished is volatile, so the flag is rechecked even
    // if a notify comes before the wait. Interrupts are swallowed and waiting continues.
    synchronized(uiUpdateTask){
      while (!uiUpdateTask.threadFinished){
        try{
          uiUpdateTask.wait(200);
        }
        catch (InterruptedException ie){
        }
      }
    }

    // stop monitor thread
    pmt.stopRequest = true;
    // stop update timer thread
    uiUpdateTimer.cancel();

    e.close();

    // FAILED, or any state other than FINISHED, gives false.
    return (e.getProgrammerState().getState() == C2000Programmer.States.FINISHED);
  }


  // follows the programmer state and passes status text and progress to the update task
  class ProgressMonitorThread extends Thread{
    /**
     * Ends the polling loop; it is set here on a terminal state and by programEHX once the wait
     * ends.
     */
    boolean stopRequest = false;
    C2000Programmer progr;
    UIUpdateTask updateTask;

    public ProgressMonitorThread(C2000Programmer p, UIUpdateTask uit){
      progr = p;
      updateTask = uit;
      updateTask.setProgress(0);
      updateTask.setText("Init");
    }

    /**
     * Holds the state object's lock for the whole loop, but wait releases it while waiting. Each
     * round therefore lasts at most one second, or less if the state object is notified.
     */
    public void run(){
      stopRequest = false;
      try{
        synchronized(progr.getProgrammerState()){
          while (!stopRequest){
            C2000Programmer.States state = progr.getProgrammerState().getState();
            // WAITING_FOR_KERNEL and PROGRAMMMING_FLASH both show "Programming"; a state with no
            // case keeps the previous text.
            switch (state){
              case IDLE:
                updateTask.setText("Idle");
                break;
              case PINGING:
                updateTask.setText("Pinging");
                break;
              case DOWNOADING_KERNEL:
                updateTask.setText("Bootloading");
                break;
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
                // Only flags the task; the waiting caller is released on the task's next timer
                // tick.
                updateTask.signalThreadFinished();
                stopRequest = true;
                break;
              case FAILED:
                updateTask.setText("Failed <" + progr.getProgrammerState().getMessage() + ">");
                updateTask.signalThreadFinished();
                stopRequest = true;
                break;
            }
            // Scaled by 100 and truncated, so 0.456 becomes 45.
            updateTask.setProgress((int)(100.0*progr.getProgrammerState().getProgress()));
            progr.getProgrammerState().wait(1*1000);
          }
        }
      }
      catch (InterruptedException ie){
        // An interrupt ends the loop after printing the trace.
        ie.printStackTrace();
      }
    }
  }

  // use this task for displaying stuff on screen or updating display
  class UIUpdateTask extends TimerTask {
    boolean delayOver = false;
    int progress = 0;
    boolean stopRequest = false;
    String text = "";
    /**
     * A two-step flag: the monitor sets threadFinishing, and the timer thread turns it into
     * threadFinished under the task's lock so that notifyAll reaches programEHX.
     */
    volatile boolean threadFinishing = false;
    volatile boolean threadFinished = false;

    public void setProgress(int p){
      progress = p;
    }
    public void setText(String s){
      text = s;
    }

    /**
      the worker thread has signalled to be finished
    */
    public void signalThreadFinished(){
      threadFinishing = true;
    }

    /**
     * Runs on the Timer thread once a second; with stopRequest set it cancels itself instead of
     * printing.
     */
    public void run(){
      if (stopRequest){
        cancel();
        stopRequest = false;
      }
      else{
        delayOver = true;
        // Prints lines such as "$Erasing @40".
        System.out.println("$"+text+" @"+progress);
        if (threadFinishing){
          synchronized (this){
            threadFinished = true;
            notifyAll();
          }
        }
      }
    }

  }


  /**
   * Empty strings mean the ehx file's own address or baud rate is used. baseDir goes through
   * CSUtils.string2URL to populateTargetMap.
   */
  class ConfigRecord{
    String baseDir = "./targets";
    String targetAddress = "";
    String sourceAddress = "";
    String baudRate = "";
  }


  /**
   * Exits with 0 only when programming ends in FINISHED; every other path exits with 1.
   */
  public static void main(String [] args){
    String baseSubstr = ".";  // base version
    String auSubstr = "";     // au version
    String rsSubstr = "";     // rather / suspicious
    String filename = "";  // file name
    String filename1 = "";
    String portinfo = "COM1";      // COM Port
    String password = "";         // Password

    // ConfigRecord is an inner class, so it needs an enclosing instance.
    ConfigRecord conf = (new AZDProgrammer()).new ConfigRecord();

    // Matches -name=value; for example, -baud=250000 gives name baud and value 250000.
    String originRegEx = "-([^=]*)=(.*)";
    // Used when there is no '='. Because find searches anywhere in the argument, -zx yields name z
    // with an empty value.
    String shortOriginRegEx = "-([a-z]{1})";

    System.out.println("C2oooProg (c) MeldaTro LLC");
    System.out.print("    running with JRE-version ");
    System.out.println(System.getProperty("java.version"));
    System.out.println("    MeldaTro core "+MeldaTro.getVersion());
    System.out.println();


    // Unknown names are ignored, and a repeated option overwrites the earlier one.
    for (int a = 0; a < args.length; a++){
      Pattern pattern = Pattern.compile(originRegEx);
      Matcher matcher = pattern.matcher(args[a]);

      String parameterName = "";
      String parameterValue = "";

      // parse string, separating each command and its argument
      if (matcher.find()){
        parameterName = matcher.group(1);
        parameterValue = matcher.group(2);
      }
      else{
        Pattern shortPattern = Pattern.compile(shortOriginRegEx);
        Matcher shortMatcher = shortPattern.matcher(args[a]);
        if (shortMatcher.find()){

          parameterName = shortMatcher.group(1);
        }
      }

      if (parameterName.equals("t")){	// if option equals base directory command
        conf.baseDir = parameterValue;
      }
      else if (parameterName.equals("h")){	// if option equals filename command
        filename = parameterValue;
      }
      else if (parameterName.equals("p")){	// if option equals portinfo command
        portinfo = parameterValue;
      }
      else if (parameterName.equals("r")){	// if option equals rs command
        rsSubstr = parameterValue;
      }
      else if (parameterName.equals("z")){	// if option equals password command
        password = parameterValue;
      }
      else if (parameterName.equals("u")){	// if option equals au command
        auSubstr = parameterValue;
      }
      else if (parameterName.equals("sa")){	// if option equals sourceAddress command
        conf.sourceAddress = parameterValue;
      }
      else if (parameterName.equals("ta")){	// if option equals targetAddress command
        conf.targetAddress = parameterValue;
      }
      else if (parameterName.equals("baud")){	// if option equals baudrate command
        conf.baudRate = parameterValue;
      }
    }

    try{
      ApplicationOutput.superquiet = true;

      // Without -h the filename stays empty, the file does not exist, and the tool exits here.
      if (!new File(filename).exists()) {
        System.out.println("File not found: "+filename);
        System.exit(1);
      }
      // Only the name's ending is checked, so both a.ehx and aehx pass.
      if (filename.endsWith("ehx")) {
        if (new AZDProgrammer().programEHX(filename, password, portinfo, conf)){
          System.exit(0);
        }
        else{
          System.exit(1);
        }
      }
      else {
        System.out.println("Only ehx files supported.");
        System.exit(1);
      }

    }
    catch (NumberFormatException nfe){
      System.out.println("NumberFormatException.");
    }
    catch (IOException ioe){
      System.out.println("IOException.");
    }
    catch (FileEncoder.EncryptionException ee){
      System.out.println("Invalid password.");
    }
    catch (FileEncoder.ChecksumException ce){
      System.out.println("Invalid checksum.");
    }
    // Reached after any caught exception.
    System.exit(1);
  }

}
