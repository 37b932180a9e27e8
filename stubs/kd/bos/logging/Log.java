// Stand-in for the platform's logger: writes to standard error, {} filled in.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * Only the exception's text is written, with no stack trace, unlike the platform's logger.
     */
    public void error(String msg, Throwable t) {
        write("ERROR", msg + " " + t, new Object[0]);
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        System.err.println("[" + level + "] " + name + " - " + sb);
    }
}
