package co.id.ez.system.core.log;

/**
 * Stand-in for the maker's logging service: writes each line to the console, tagged with the log
 * it goes to (trace, a temp log's name or error) and the class that wrote it.
 */
public class LogService {

    private final String mOwner;
    private String mLog = "trace";
    private Throwable mCause;

    private LogService(Object pOwner) {
        this.mOwner = pOwner.getClass().getName();
    }

    public static LogService getInstance(Object pOwner) {
        return new LogService(pOwner);
    }

    public LogService trace() {
        return temp("trace");
    }

    public LogService temp(String pName) {
        this.mLog = pName;
        return this;
    }

    public LogService error() {
        return temp("error");
    }

    public LogService withCause(Throwable pCause) {
        this.mCause = pCause;
        return this;
    }

    /**
     * Fills each "{}" of the message in turn with the next argument.
     */
    public void log(String pMessage, Object... pArgs) {
        StringBuilder tLine = new StringBuilder();
        int tStart = 0;
        for (Object tArg : pArgs) {
            int tIndex = pMessage.indexOf("{}", tStart);
            if (tIndex < 0) {
                break;
            }
            tLine.append(pMessage, tStart, tIndex).append(tArg);
            tStart = tIndex + 2;
        }
        log(tLine.append(pMessage.substring(tStart)).toString(), false);
    }

    /**
     * Writes the message; with pPrintCause, the cause's stack trace follows it.
     */
    public void log(String pMessage, boolean pPrintCause) {
        System.out.println("[" + mLog + "] " + mOwner + " - " + pMessage);
        if (pPrintCause && mCause != null) {
            mCause.printStackTrace(System.out);
        }
    }
}
