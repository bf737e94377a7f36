package meldatro.codelink;

/**
 * One CodeLink message: a command byte and 16-bit arguments.
 */
public class CLMessage {
    private int cmd;
    private int[] args;

    public CLMessage(int numArgs, int cmd) {
        this.cmd = cmd;
        this.args = new int[numArgs];
    }

    public int getCmd() {
        return cmd;
    }

    int getNumArgs() {
        return args.length;
    }

    /**
     * Range is checked when the message is encoded.
     */
    public void setArg(int index, int value) {
        args[index] = value;
    }

    public int getArg(int index) throws CLExceptions.ArgIndexOutOfBoundsException {
        if (index < 0 || index >= args.length)
            throw new CLExceptions.ArgIndexOutOfBoundsException("No argument " + index + " in command " + Integer.toHexString(cmd));
        return args[index];
    }
}
