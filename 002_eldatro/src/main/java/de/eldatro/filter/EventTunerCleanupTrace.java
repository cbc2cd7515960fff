/*
 * Cleans stack trace text: each GeneratedMethodAccessor number has its last two characters
 * replaced by XX, then each "\nat " followed by a configured pattern is cut out. The combined
 * regex is built once in the constructor and is only read afterwards, by cleanup and main. main
 * applies the regex part to stored traces. It then either merges each shortened trace into an
 * identical stored one or rewrites it in place.
 */
package de.eldatro.filter;

import com.google.inject.Inject;

import de.eldatro.bo.LogEventString;
import de.eldatro.bo.Md5Generator;
import de.eldatro.bo.MeldungLang;
import de.eldatro.config.DeleteTraceLinePattern;
import de.eldatro.dao.ExtraTextDao;
import de.eldatro.dao.IdTextDao;
import de.eldatro.guice.BusinessLogicModule;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class EventTunerCleanupTrace implements IEventTuner {
	private static final Logger log = Logger.getLogger(EventTunerCleanupTrace.class);

	private final Pattern patternNoise2;

	@Inject
	public EventTunerCleanupTrace(DeleteTraceLinePattern config) {
		this(config.getLines());
	}

	public EventTunerCleanupTrace(List<String> lines) {

		// Without lines there would be no alternatives to remove, so construction fails.
		if (lines.isEmpty()) {
			throw new IllegalArgumentException("Keine IgnoreLines gefunden. Abbruch.");
		}

		// Lines a and b give \nat\s((a)|(b)). Lines are raw regex, and a match removes the
		// newline, "at", one whitespace character and only the text the line pattern matches.
		StringBuilder patternBuilder = new StringBuilder("\\nat\\s((");
		boolean istFirstLine = true;
		for (String line : lines) {
			log.info("StacktraceIgnorePattern: " + line);
			if (istFirstLine) {
				patternBuilder.append(line);
				istFirstLine = false;
				continue;
			}

			patternBuilder.append(")|(").append(line);
		}

		patternBuilder.append("))");
		patternNoise2 = Pattern.compile(patternBuilder.toString());
	}

	/**
	 * @param pe not null
	 */
	public LogEventString tune(LoggingEvent event, LogEventString pe) {
		String traceString = pe.getExceptionStacktrace();
		if (traceString != null) {
			traceString = cleanup(traceString);
			pe.setExceptionStacktrace(traceString.trim());
		}
		return pe;
	}

	public String cleanup(String traceString) {
		traceString = replaceNoise1(traceString);
		traceString = replaceNoise2(traceString);
		return traceString;
	}

	// ++++ Noise1

	private static final Pattern patternGeneratedMethodAccessorBug = Pattern
			.compile("GeneratedMethodAccessor\\d+");

	/**
	 * Edits go into trimNeu while the matcher scans the unchanged input; because each edit keeps
	 * the length, match offsets stay valid. GeneratedMethodAccessor123 becomes
	 * GeneratedMethodAccessor1XX, and GeneratedMethodAccessor5 becomes GeneratedMethodAccessoXX.
	 */
	private String replaceNoise1(String trim) {
		String trimNeu = trim;
		Matcher matcher = patternGeneratedMethodAccessorBug.matcher(trim);


		int i = 0;
		while (matcher.find()) {
			i++;
			int end = matcher.end();
			String partVorher = trimNeu.substring(0, end - 2);

			// Die letzten zwei Zeichen des Treffers werden durch "XX" ersetzt
			String partNachher = trim.length() > end ? trimNeu.substring(end) : "";

			trimNeu = partVorher + "XX" + partNachher;
		}

		return trimNeu;
	}

	// ++++ Noise2
	private String replaceNoise2(String trim) {
		return patternNoise2.matcher(trim).replaceAll("");
	}

	public static void main(String[] args) {
		ExtraTextDao extraTextDao = BusinessLogicModule.create(ExtraTextDao.class);
		EventTunerCleanupTrace trace = BusinessLogicModule.create(EventTunerCleanupTrace.class);
		EntityManager em = BusinessLogicModule.create(EntityManager.class);
		IdTextDao idTextDao = BusinessLogicModule.create(IdTextDao.class);

		List<MeldungLang> ladeAlle = extraTextDao.ladeAlleTraces();
		int i = 0;
		for (MeldungLang meldungLang : ladeAlle) {
			i++;
			String text = meldungLang.getText();
			Matcher matcher = trace.patternNoise2.matcher(text);
			String replaceAll = matcher.replaceAll("").trim();

			// cut includes trimmed whitespace; only shortened traces are touched.
			int cut = text.length() - replaceAll.length();

			if (cut > 0) {
				log.info(i + ". " + cut);
				// Looks for another stored entry by the cleaned text's length, MD5 and text.
				MeldungLang found = idTextDao.findByMd5(replaceAll.length(), Md5Generator.makeMD5(replaceAll), replaceAll, em);

				if (found != null) {
					log.info(i + " Replace: " + meldungLang.getId() + " mit " + found.getId());
					// Log events pointing at this trace are repointed to the found entry before
					// this one is deleted, all in one transaction; merge gives remove a managed
					// instance.
					EntityTransaction transaction = em.getTransaction();
					transaction.begin();

					Query query = em.createNativeQuery("update logevent set exceptionstacktrace="
							+ found.getId() + " where exceptionstacktrace=" + meldungLang.getId());
					int executeUpdate = query.executeUpdate();
					log.info("Updated: " + executeUpdate);

					meldungLang = em.merge(meldungLang);
					em.remove(meldungLang);

					em.flush();
					transaction.commit();
				} else {
					// No duplicate: the entry keeps its id and gets the cleaned text and its MD5.
					log.info(i + " change");
					meldungLang.setText(replaceAll);
					meldungLang.complete();
					meldungLang.setMd5(Md5Generator.makeMD5(replaceAll));
					EntityTransaction transaction = em.getTransaction();
					transaction.begin();
					em.merge(meldungLang);
					em.flush();
					transaction.commit();
				}
			}
		}
	}
}
