/*
 * Strips noise from exception stack traces held in a LogEventString. The constructor joins the
 * configured ignore-line regexes into one alternation that must follow a newline plus "at".
 * cleanup first masks the numeric suffix of GeneratedMethodAccessor names, then deletes every span
 * matched by that alternation. Both tune overloads go through handle, which skips events without a
 * trace. The main method applies the same removal as a batch over stored traces and folds entries
 * whose cleaned text already exists into that entry.
 */
package de.eldatro.tuner;

import com.google.inject.Inject;

import de.eldatro.appender.LemaLoggingEvent;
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

    private final static Logger log = Logger.getLogger(EventTunerCleanupTrace.class);

    private final Pattern patternNoise2;

    @Inject
    public EventTunerCleanupTrace(DeleteTraceLinePattern config) {
        this(config.getLines());
    }

    /**
     * An empty list throws IllegalArgumentException here instead of producing a pattern with no
     * alternatives. With lines "a.b" and "c" the built regex is \nat\s((a.b)|(c)). Each line is
     * inserted verbatim, so it is itself a regex, and only the matched span is removed, not the
     * rest of the frame line.
     */
    public EventTunerCleanupTrace(List<String> lines) {
        if (lines.isEmpty()) {
            throw new IllegalArgumentException("Keine IgnoreLines gefunden. Abbruch.");
        }
        StringBuilder patternBuilder = new StringBuilder("\\nat\\s((");
        boolean istFirstLine = true;
        for (String line : lines) {
            log.info("StacktraceIgnorePattern: " + line);
            if (istFirstLine) {
                patternBuilder.append(line);
                istFirstLine = false;
            } else {
                patternBuilder.append(")|(").append(line);
            }
        }
        patternBuilder.append("))");
        patternNoise2 = Pattern.compile(patternBuilder.toString());
    }

    @Override
    public LogEventString tune(LoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    @Override
    public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {
        return handle(pe);
    }

    /**
     * The trace is cleaned and written back trimmed; a null trace leaves the event unchanged.
     */
    private LogEventString handle(LogEventString pe) {
        String traceString = pe.getExceptionStacktrace();
        if (traceString != null) {
            traceString = cleanup(traceString);
            pe.setExceptionStacktrace(traceString.trim());
        }
        return pe;
    }

    /**
     * Masking runs before the ignore patterns are removed, so configured regexes see the XX form
     * of accessor names.
     */
    public String cleanup(String traceString) {
        traceString = replaceNoise1(traceString);
        traceString = replaceNoise2(traceString);
        return traceString;
    }

    private static final Pattern patternGeneratedMethodAccessorBug = Pattern.compile("GeneratedMethodAccessor\\d+");

    /**
     * Replaces the last two characters of each match with XX, e.g. GeneratedMethodAccessor123
     * becomes GeneratedMethodAccessor1XX. Matching runs on the unchanged input while edits go into
     * trimNeu; the offsets stay aligned because each replacement keeps the length the same.
     */
    private String replaceNoise1(String trim) {
        String trimNeu = trim;

        int i = 0;
        Matcher matcher = patternGeneratedMethodAccessorBug.matcher(trim);
        while (matcher.find()) {
            i++;
            int end = matcher.end();
            String partVorher = trimNeu.substring(0, end - 2);
            String partNachher = trim.length() > end ? trimNeu.substring(end) : "";
            trimNeu = partVorher + "XX" + partNachher;
        }
        return trimNeu;
    }

    private String replaceNoise2(String trim) {
        return patternNoise2.matcher(trim).replaceAll("");
    }

    /**
     * Batch pass over every stored trace: only the ignore-pattern removal is applied, not the
     * accessor masking. The result is trimmed, so cut is also positive when only surrounding
     * whitespace goes.
     */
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
            int cut = text.length() - replaceAll.length();

            if (cut > 0) {
                log.info(i+". "+ cut);
                // A null result means no entry with the cleaned text exists yet, so this row is
                // rewritten in place with its new text and MD5.
                MeldungLang found = idTextDao.findByMd5(replaceAll.length(), Md5Generator.makeMD5(replaceAll), replaceAll, em);
                if (found == null) {
                    log.info(i + " change");
                    meldungLang.setText(replaceAll);
                    meldungLang.complete();
                    meldungLang.setMd5(Md5Generator.makeMD5(replaceAll));
                    EntityTransaction transaction = em.getTransaction();
                    transaction.begin();
                    em.merge(meldungLang);
                    em.flush();
                    transaction.commit();
                } else {
                    // A duplicate exists, so logevent rows pointing at this entry are redirected
                    // to the found id first. This entry is then merged back into the persistence
                    // context, since remove needs a managed instance, and deleted in the same
                    // transaction.
                    log.info(i + " Replace: " + meldungLang.getId() + " mit " + found.getId());
                    EntityTransaction transaction = em.getTransaction();
                    transaction.begin();
                    // Querry für Logevent ändern
                    Query query = em.createNativeQuery("update logevent set exceptionstacktrace="+found.getId()+" where exceptionstacktrace=" + meldungLang.getId());
                    int executeUpdate = query.executeUpdate();
                    log.info("Updated: "+executeUpdate);
                    meldungLang = em.merge(meldungLang);
                    em.remove(meldungLang);
                    em.flush();
                    transaction.commit();
                }
            }
        }
    }

}
