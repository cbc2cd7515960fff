/*
 * Builds the stack trace text from the throwable lines after the first, one trimmed line per row
 * joined by \n, or null when nothing remains.
 */
package de.eldatro.filter;

import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteTrace implements IEventTuner {

	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		String trace = getTrace(event.getThrowableStrRep());
		pe.setExceptionStacktrace(trace);
		return pe;
	}

	public String getTrace(String[] trace) {
		StringBuilder sb = new StringBuilder();

		if (trace != null && trace.length > 1) {
			for (int i = 1; i < trace.length; i++) {
				String line = trace[i];
				append(sb, line);
			}
		}

		String back = sb.toString();
		if (back.length() < 1) {
			return null;
		}
		return back;
	}

	private void append(StringBuilder sb, String line) {
		// A frame "\tat a.B.c(B.java:1)" becomes "at a.B.c(B.java:1)"; blank lines are dropped.
		line = line.startsWith("\tat ") ? line.substring(1) : line;
		if (line != null) {
			line = line.trim();
		}

		// Leere Zeilen überspringen
		if (line != null && !line.equals("")) {
			if (sb.length() > 0) {
				sb.append("\n");
			}

			sb.append(line);
		}
	}
}
