/*
 * Fills the Modul field of a LogEventString with a short dialog id. When Modul is blank, the
 * configured regex is tried on the short message, the stack trace, the long message, the exception
 * class and the exception message in that order, and the first non-blank hit wins. The id is up to
 * three characters ending at the match end. A blank result becomes null, and an optional step
 * drops a leading non-digit character.
 */
package de.eldatro.tuner;

import com.google.inject.Inject;

import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerExtractDialog implements IEventTuner {
    private final boolean deleteFirstCharacter;
    private final Pattern pattern;

    @Inject
    public EventTunerExtractDialog(ServerConfig config) {
        this(config.getModuleExtractPattern(), config.getModuleDeleteFirstCharacter());
    }

    /**
     * A null or blank pattern disables extraction: containsDialogID then always returns null, so a
     * blank Modul ends up null.
     */
    public EventTunerExtractDialog(String pattern, boolean deleteFirstCharacter) {
        this.deleteFirstCharacter = deleteFirstCharacter;
        this.pattern = (pattern == null || pattern.trim().length()<=0)
                ? null : Pattern.compile(pattern);
    }

    @Override
    public LogEventString tune(LoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    @Override
    public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    private LogEventString handle(LogEventString pe) {
        String dialog = pe.get(IdTextEnum.Modul);
        if (dialogEmpty(dialog)) {
        	dialog = containsDialogID(pe.get(IdTextEnum.MeldungKurz)); 
        	if (dialogEmpty(dialog) && pe.getExceptionStacktrace()!=null) {
        		dialog = containsDialogID(pe.getExceptionStacktrace());
        	}
        	if (dialogEmpty(dialog) && pe.getMeldungLang() != null) {
        		dialog = containsDialogID(pe.getMeldungLang());
        	}
        	dialog = find(pe, dialog, IdTextEnum.MeldungKurz);
        	dialog = find(pe, dialog, IdTextEnum.ExceptionKlasse);
        	dialog = find(pe, dialog, IdTextEnum.ExceptionMeldung);
        }
        if (dialogEmpty(dialog)) {
            dialog = null;
        }
        // Applies to any non-null id, including one that was already present. For example, "XAB"
        // becomes "AB", while "1AB" and single-character ids stay unchanged.
        if (dialog != null && dialog.length() > 1 && deleteFirstCharacter && !Character.isDigit(dialog.charAt(0))) {
            dialog = dialog.substring(1);
        }
        pe.setModul(dialog);
        return pe;
    }

	private String find(LogEventString pe, String dialog, IdTextEnum type  ) {
		if (dialogEmpty(dialog) && pe.get(type)!=null) {
	    	dialog = containsDialogID(pe.get(type));
	    }
		return dialog;
	}

	/**
	 * Treats null, empty, "-1" and "-" (after trimming) as no value.
	 */
	private boolean dialogEmpty(String dialog) {
		if (dialog == null) {
			return true;
		}
		String trim = dialog.trim();
		return dialog == null || trim.equals("") || trim.equals("-1") || trim.equals("-");
	}

	private String containsDialogID(String text) {
		if (text == null || pattern == null) {
			return null;
		}
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			// Takes the three characters ending at the match end, uppercased; fewer when the match
			// ends within the first three characters.
			return text.substring(Math.max(0, matcher.end() - 3), matcher.end()).toUpperCase().trim();
		}
		return null;
	}

}
