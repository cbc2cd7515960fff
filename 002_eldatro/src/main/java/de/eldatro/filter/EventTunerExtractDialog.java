package de.eldatro.filter;

import com.google.inject.Inject;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerExtractDialog implements IEventTuner {

	private final Pattern pattern;
	private final boolean deleteFirstCharacter;

	@Inject
	public EventTunerExtractDialog(ServerConfig config) {
		this(config.getModuleExtractPattern(), config.getModuleDeleteFirstCharacter());
	}

	public EventTunerExtractDialog(String pattern, boolean deleteFirstCharacter) {
		this.deleteFirstCharacter = deleteFirstCharacter;
		this.pattern = (pattern != null && pattern.trim().length() > 0) ? Pattern.compile(pattern) : null;
	}

	/**
	 * The module stays as set if it already has a value. Otherwise the search takes the first hit
	 * in this order: short message, stack trace, long message, exception class, exception message.
	 */
	public LogEventString tune(LoggingEvent event, LogEventString pe) {

		String dialog = pe.get(IdTextEnum.Modul);

		if (dialogEmpty(dialog)) {

			// Im String nach vorgegebenen Regeln suchen.
			dialog = containsDialogID(pe.get(IdTextEnum.MeldungKurz));

			if (dialogEmpty(dialog) && pe.getExceptionStacktrace() != null) {
				dialog = containsDialogID(pe.getExceptionStacktrace());
			}

			if (dialogEmpty(dialog) && pe.getMeldungLang() != null) {
				dialog = containsDialogID(pe.getMeldungLang());
			}

			// Was immer gerade gefunden wurde, variable weiterreichen!
			dialog = find(pe, dialog, IdTextEnum.MeldungKurz);
			dialog = find(pe, dialog, IdTextEnum.ExceptionKlasse);
			dialog = find(pe, dialog, IdTextEnum.ExceptionMeldung);
		}

		// Nix gefunden: Wert ist leer, "-" oder "-1"
		if (dialogEmpty(dialog)) {
			dialog = null;
		}

		// With the option enabled, a leading non-digit is dropped only when at least two
		// characters remain.
		if (dialog != null && dialog.length() > 1 && deleteFirstCharacter && !Character.isDigit(dialog.charAt(0))) {
			dialog = dialog.substring(1);
		}

		pe.setModul(dialog);
		return pe;
	}

	private String find(LogEventString pe, String dialog, IdTextEnum type) {
		if (dialogEmpty(dialog) && pe.get(type) != null) {
			dialog = containsDialogID(pe.get(type));
		}
		return dialog;
	}

	private boolean dialogEmpty(String dialog) {

		if (dialog == null) {
			return true;
		}

		String trim = dialog.trim();
		return dialog == null || trim.equals("") || trim.equals("-1") || trim.equals("-");
	}

	/**
	 * @return the last three characters of the first match in the given text,
	 *         upper case, or null.
	 */
	private String containsDialogID(String text) {
		if (text == null || pattern == null) {
			return null;
		}

		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			// A match that ends within the first three characters gives all characters up to its end.
			return text.substring(Math.max(0, matcher.end() - 3), matcher.end()).toUpperCase().trim();
		} else {
			return null;
		}
	}

}
