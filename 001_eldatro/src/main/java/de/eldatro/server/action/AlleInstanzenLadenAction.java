/*
 * Builds the list of application instances shown to a client, with event statistics and live
 * connection counts. It loads every instance and keeps those whose application ID fully matches
 * the caller's role pattern. When requested, it attaches the event count and last event per
 * instance, then adds how many connected clients match, and returns the rows sorted. The connected
 * identifications are captured once in the constructor, so run sees connections as they were when
 * the action was created.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;

import de.eldatro.appender.Identifikation;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.transfer.container.AlleInstanzenLadenRequest;
import de.eldatro.transfer.container.AlleInstanzenLadenResponse;
import de.eldatro.transfer.to.InstanzRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class AlleInstanzenLadenAction extends Action<AlleInstanzenLadenRequest, AlleInstanzenLadenResponse> {

    private final ApplicationDao dao;
    private final LogEventDao logEventDao;
    /**
     * Only connection tasks that already carry an Identifikation are kept.
     */
    private final List<Identifikation> connected;

    @Inject
    public AlleInstanzenLadenAction(ApplicationDao dao, LogEventDao logEventDao, ClientConnectionThreadPool pool) {
        this.dao = dao;
        this.logEventDao = logEventDao;

        ClientReaderConnectionTask[] copyTasks = pool.copyTasks();
        connected = new ArrayList<Identifikation>(copyTasks.length);
        for (ClientReaderConnectionTask clientReaderConnectionTask : copyTasks) {
            Identifikation identifikation = clientReaderConnectionTask.getIdentifikation();
            if (identifikation != null) {
                connected.add(identifikation);
            }
        }
    }

    @Override
    public AlleInstanzenLadenResponse run(AlleInstanzenLadenRequest req, LemaSecurityRole permission) throws Exception {
        List<AnwendungInstanz> instanzen = dao.getAlleInstanzen();

        // When counts are not requested the map is empty, so every row gets count 0 and no last
        // event.
        TreeMap<Integer, LogEventDao.Aggregation> ladeCounts = req.isLadeCounts()
                ? logEventDao.getCountsEventsGroupByInstanz()
                : new TreeMap<Integer, LogEventDao.Aggregation>();

        ArrayList<InstanzRow> back = new ArrayList<InstanzRow>();
        // Nur mit Berechtigung:
        Pattern pattern = Pattern.compile(permission.getAnwendungen());
        for (AnwendungInstanz instanz : instanzen) {
            if (pattern.matcher(instanz.getAnwendung().getId()).matches()) {
                int found = istConnected(instanz);
                LogEventDao.Aggregation aggregation = ladeCounts.get(instanz.getId());
                if (aggregation == null) {
                    aggregation = new LogEventDao.Aggregation(0, null);
                }
                back.add(new InstanzRow(instanz, aggregation.getAnzahl(), aggregation.getLastEvent(), found));
            }
        }
        // Sorted by InstanzRow's natural ordering.
        Collections.sort(back);

        return new AlleInstanzenLadenResponse(back);
    }

    /**
     * Counts connections by application ID and environment, not by instance ID, so two instances
     * that share both get the same count.
     */
    private int istConnected(AnwendungInstanz instanz) {
        int found = 0;
        for (Identifikation ident : connected) {
            if (ident.getAnwendung().equals(instanz.getAnwendung().getId()) && ident.getUmgebung() == instanz.getUmgebung().getId()) {
                found++;
            }
        }
        return found;
    }
}
