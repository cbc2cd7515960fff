/*
 * Builds the exception stack trace string. For a log4j event the throwable's string lines are
 * joined after dropping the first, the exception header. A LemaLoggingEvent provides a ready trace
 * string.
 */
package de.eldatro.tuner;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteTrace implements IEventTuner {

    @Override
    public LogEventString tune(LoggingEvent event, LogEventString pe) {
        String trace = getTrace(event.getThrowableStrRep());
        pe.setExceptionStacktrace(trace);
        return pe;
    }

    /**
     * Each line loses the tab before "at ", is trimmed, and is skipped when blank. The lines are
     * joined with "\n", so each later frame starts with "\nat ", the form EventTunerCleanupTrace
     * matches. No usable lines give null.
     */
    public String getTrace(String[] trace) {
        StringBuilder sb = new StringBuilder();

        if (trace != null && trace.length > 1) {
            for (int i = 1; i < trace.length; i++) {
                String line = trace[i];
                append(sb, line);
            }
        }
        String back = sb.toString();
        if(back.length() < 1) {
          return  null;
        }
        return back;
    }

    private void append(StringBuilder sb, String line) {
        line = line.startsWith("\tat ") ? line.substring(1) : line;
        if (line != null) {
            line = line.trim();
        }
        if (!(line == null || line.equals(""))) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
    }

    @Override
    public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
        // A null or empty trace string leaves any earlier stack trace in place.
        String traceString = event.getTraceString();
        if (traceString != null && traceString.length() > 0) {
            pe.setExceptionStacktrace(traceString);
        }
        return pe;
    }
}
