/*
 * Recomputes event labels for the applications touched by a changed rule set, in two phases.
 * relabelPrepare works out, per application, which label keys are new, which stored labels may be
 * deleted, and which relations between labels and log events must be added, removed or updated. It
 * collects all of this in a ReLabelerResult without writing anything. relabelDoit then applies
 * such a result through EventLabelDao. The nested RuleChanges decides which applications are
 * relevant, and validate matches every event of every instance against the requested rules,
 * grouping matches by resolved label key. The service and token fields are set by each public call
 * and used only by log, so messages go to the most recent caller's service.
 */
package de.eldatro.labelrule;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.BezEventLabelLogEvent;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.queue.label.ReLabelService;
import de.eldatro.transfer.container.ReLabelerResult;
import de.eldatro.transfer.to.ReLabelToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Berechnet die Labels der von geänderten Regeln betroffenen Anwendungen neu
 * und speichert das Ergebnis.
 */
public class ReLabeler {

	/**
	 * Log4j Logger
	 */
	private static final Logger log = Logger.getLogger(ReLabeler.class);

	/**
	 * Timestamp pattern prefixed only to messages sent to the service; the log4j output carries
	 * the plain text.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	private final ApplicationDao applicationDao;
	private final LabelRules labelRules;
	private final LogEventDao logEventDao;
	private final IdTextCache cache;
	private final EventLabelDao eventLabelDao;
	private final Provider<EntityManager> provEm;
	private final LabelCache labelCache;

	/**
	 * Set at the start of relabelPrepare and relabelDoit; null when run from main, so log then
	 * writes only to log4j.
	 */
	private ReLabelService service;
	private ReLabelToken token;

	/**
	 * Console entry point: builds the bean through the module and runs only the prepare phase with
	 * the rules LabelRules currently holds and no service, so nothing is saved and the returned
	 * result is discarded.
	 */
	public static void main(String[] args) {
		BusinessLogicModule.startup(false);

		ReLabeler bean = BusinessLogicModule.create(ReLabeler.class);

		System.out.println("Rules");
		LabelRules labelRules = BusinessLogicModule.create(
				LabelRules.class);
		System.out.println("Start");
		bean.relabelPrepare(null, null, labelRules.getRules());
	}

	@Inject
	public ReLabeler(ApplicationDao applicationDao, LabelRules labelRules,
			LogEventDao logEventDao, IdTextCache cache,
			EventLabelDao eventLabelDao, Provider<EntityManager> provEm,
			LabelCache labelCache) {
		super();
		this.applicationDao = applicationDao;
		this.labelRules = labelRules;
		this.logEventDao = logEventDao;
		this.cache = cache;
		this.eventLabelDao = eventLabelDao;
		this.provEm = provEm;
		this.labelCache = labelCache;
	}

	/**
	 * Forwards the message with timestamp and token only when a service is set, and always writes
	 * it to the logger.
	 */
	private void log(String text) {
		if (service != null)
			service.appendMessage(token, FORMAT.format(new Date(System.currentTimeMillis())) + ": " + text);
		log.info(text);
	}

	/**
	 * Berechnet die Änderungen an Labels und Beziehungen, ohne sie zu speichern.
	 * 
	 * Service kann null sein, z.B. bei Ausführung aus einer Konsole. Dann
	 * wird nur ins Log geschrieben.
	 * 
	 * @param service
	 * @param token
	 * @param ruleRequest
	 * @return
	 */
	public ReLabelerResult relabelPrepare(ReLabelService service,
			ReLabelToken token, List<LabelRule> ruleRequest) {
		this.service = service;
		this.token = token;

		// The request list must not be null; this check only fires when the JVM runs with
		// assertions enabled.
		assert ruleRequest != null;

		RuleChanges changes = findRelevant(ruleRequest);

		ArrayList<Anwendung> anwendungenRelevant = changes
				.getAnwendungenRelevant();

		log("Relevante Anwendungen: " + anwendungenRelevant);

		ReLabelerResult back = new ReLabelerResult();

		// Converted once and reused for every application, since matchingRule takes an array.
		LabelRule[] rules = ruleRequest.toArray(new LabelRule[0]);
		for (Anwendung anwendung : anwendungenRelevant) {
			/*
			 * Alle Events aller Instanzen der Anwendung gegen die Regeln
			 * prüfen und nach Label Schlüssel gruppieren. Dann die Labels
			 * aus der DB laden und vergleichen:
			 *  - Labelschlüssel nicht in der DB: neu anlegen
			 *  - Labelschlüssel in der DB, aber nicht mehr im neuen Lauf: löschen
			 *  - in beiden vorhanden: Beziehungen aktualisieren
			 */
			log(anwendung.toString() + ": 1. Starte Validierung aller Instanzen.");
			// Turbo is requested here, so events come from LabelCache unless RuleChanges found a
			// changed or deleted ignore rule.
			HashMap<String, HashMap<LogEvent, LabelRule>> neuerLaufMapKeyAufEvents = validate(anwendung, rules, changes, true);
			log(anwendung.toString() + ": 3. Lade Labels.");
			List<EventLabel> eventsDb = eventLabelDao
					.ladeAlleZurAnwendung(anwendung.getId());
			HashMap<EventLabel, List<BezEventLabelLogEvent>> alterLaufMapLabelAufBez = new HashMap<EventLabel, List<BezEventLabelLogEvent>>();

			HashMap<String, EventLabel> mapKeyToLabel = new HashMap<String, EventLabel>();

			log(anwendung.toString() + ": 4. Lade " + eventsDb.size() + " Beziehungen.");
			// Progress counter: with 1000 labels, messages appear at 250, 500, 750 and 1000.
			int i = 0;
			for (EventLabel eventLabel : eventsDb) {
				i++;
				if (i % 250 == 0)
					log(anwendung.toString() + ": 4. Lade Beziehungen. " + i + "/" + eventsDb.size());
				List<BezEventLabelLogEvent> beziehungenZuLabel = eventLabelDao
						.ladeBeziehungenZuLabel(eventLabel.getId());
				alterLaufMapLabelAufBez.put(eventLabel, beziehungenZuLabel);
				// Keys are expected to be unique per application; a second label with the same key
				// would replace the first here while both stay in alterLaufMapLabelAufBez.
				mapKeyToLabel.put(eventLabel.getEventKey(), eventLabel);
			}
			log(anwendung.toString() + ": 5. Berechne Unterschiede.");
			/* Neue Labels sind nur die Labels, die in der DB noch
			 * nicht existieren.
			 */
			HashSet<String> neu = new HashSet<>(neuerLaufMapKeyAufEvents.keySet());
			// Set arithmetic on keys: with DB keys {A, B} and new run keys {B, C}, neu is {C},
			// loeschen is {A} and update is {B}.
			neu.removeAll(mapKeyToLabel.keySet());
			back.setNeue(anwendung.getId(), neu, neuerLaufMapKeyAufEvents);

			HashMap<String, HashMap<LogEvent, LabelRule>> neuOnly = new HashMap<String, HashMap<LogEvent,LabelRule>>();
			for (String key : neu) {
				neuOnly.put(key, neuerLaufMapKeyAufEvents.get(key));
			}
			// Only the event maps of new keys are kept for relabelDoit, which creates labels from
			// them.
			back.addNeuerLaufMapKeyAufEvents(anwendung.getId(), neuOnly);

			/* Löschen können alle Labels sein, die im neuen Lauf nicht mehr
			 * vorhanden sind
			 */
			HashSet<String> loeschen = new HashSet<>(mapKeyToLabel.keySet());
			loeschen.removeAll(neuerLaufMapKeyAufEvents.keySet());

			/* Nur Labels ohne historische Daten werden gelöscht.
			 */
			loeschen = deleteOnlyWithoutHistory(mapKeyToLabel, loeschen);

			back.setDelete(anwendung.getId(), loeschen, mapKeyToLabel, alterLaufMapLabelAufBez);

			HashSet<Long> labelIdsToDelete = new HashSet<>();
			// Every key in loeschen comes from mapKeyToLabel, so the lookup always finds a label.
			for (String key : loeschen) {
				EventLabel label = mapKeyToLabel.get(key);
				labelIdsToDelete.add(label.getId());
			}

			back.addLabelIdsToDelete(anwendung.getId(), labelIdsToDelete);

			/* Ist der Key in der DB und im neuen Lauf vorhanden,
			 * ist ein Update nötig
			 */
			HashSet<String> update = new HashSet<>(mapKeyToLabel.keySet());
			update.retainAll(neuerLaufMapKeyAufEvents.keySet());
			updateLabels(anwendung.getId(), update, neuerLaufMapKeyAufEvents, mapKeyToLabel, alterLaufMapLabelAufBez, back);
			log(anwendung.toString() + ": 6. Erledigt.");
		}
		return back;
	}

	/**
	 * Returns a new set holding only keys whose label has a historical data count below 1; the
	 * given set is left unchanged.
	 */
	private HashSet<String> deleteOnlyWithoutHistory(
			HashMap<String, EventLabel> mapKeyToLabel, HashSet<String> loeschen) {
		HashSet<String> back = new HashSet<>();
		for (String key : loeschen) {
			EventLabel label = mapKeyToLabel.get(key);
			if (label.getHistoricalDataCount() < 1)
				back.add(key);
		}
		return back;
	}

	/**
	 * Compares stored relations with the newly matched events by log event id, since relations
	 * carry only ids. Relations whose event no longer matches are removed, relations whose matched
	 * rule has a different id are updated, and matched events without a relation get a new one.
	 * The lists gather all keys of the application and are handed to the result once at the end.
	 */
	private void updateLabels(String anwendung, HashSet<String> update,
			HashMap<String, HashMap<LogEvent, LabelRule>> validate,
			HashMap<String, EventLabel> mapKeyToLabel,
			HashMap<EventLabel, List<BezEventLabelLogEvent>> db,
			ReLabelerResult result) {
		int i = 0;

		List<BezEventLabelLogEvent> wegBez = new ArrayList<>();
		List<BezEventLabelLogEvent> neuBez = new ArrayList<>();
		List<BezEventLabelLogEvent> updateBez = new ArrayList<>();

		// Update Labels von diesen IDs aus der DB
		HashMap<Long, LabelUpdate> labelIdsZumUpdate = new HashMap<>();

		for (String labelKey : update) {
			i++;
			HashMap<LogEvent, LabelRule> labelsNeu = validate.get(labelKey);

			EventLabel label = mapKeyToLabel.get(labelKey);
			// Found by object identity, since both maps were filled from the same EventLabel
			// instances in relabelPrepare.
			List<BezEventLabelLogEvent> labelsAlt = db.get(label);

			// Mappt EventId auf Event
			HashMap<Long, LogEvent> mapIdZuEvent = new HashMap<>();
			HashSet<Long> eventIdsAlt = new HashSet<>();

			for (Map.Entry<LogEvent, LabelRule> entry : labelsNeu.entrySet()) {
				mapIdZuEvent.put(entry.getKey().getId(), entry.getKey());
			}

			for (BezEventLabelLogEvent bez : labelsAlt) {

				Long logEvent = bez.getIdLogEvent();
				eventIdsAlt.add(logEvent);

				if (!mapIdZuEvent.containsKey(logEvent)) { // Beziehung
															// weg, wenn das Event
															// nicht mehr zum Label gehört
					wegBez.add(bez);
					result.incUpdateBezDelete(anwendung, labelKey);
				} else { // Beziehung Update, wenn Regelwerte ungleich
					LabelRule rule = labelsNeu.get(mapIdZuEvent.get(logEvent));
					if (rule != null) {
						// A relation changes only when the matched rule has an id that differs
						// from the stored one; a matched rule without an id leaves the relation
						// untouched.
						if (rule.getId() == null
								|| bez.getIdRule() != rule.getId().intValue()) {
							if (rule.getId() != null) {
								// Changes the loaded relation in place; this same object is later
								// passed to updateBezEventLabelLogEvent.
								bez.setIdRule(rule.getId());
								updateBez.add(bez);
								result.incUpdateBezUpdate(anwendung, labelKey);
							}
						}
					}
				}
			}

			for (Map.Entry<LogEvent, LabelRule> entry : labelsNeu.entrySet()) {
				LogEvent logEvent = entry.getKey();

				// Events matched now but not related to this label before.
				if (!eventIdsAlt.contains(entry.getKey().getId())) {
					BezEventLabelLogEvent bez = new BezEventLabelLogEvent();
					bez.setIdLogEvent(logEvent.getId());
					bez.setIdEventLabel(label.getId());

					LabelRule rule = entry.getValue();
					// The rule id is copied as is, so it may be null for a rule that has none.
					bez.setIdRule(rule.getId());

					neuBez.add(bez);

					if (!labelIdsZumUpdate.containsKey(label.getId()))
						labelIdsZumUpdate.put(label.getId(), new LabelUpdate(
								label.getId(), rule.resolveLabelBeschreibung(
										anwendung, logEvent, cache), rule));

					result.incUpdateBezAdd(anwendung, labelKey);
				}

			}

		}
		result.addRemoveBezEventLabelLogEvent(anwendung, wegBez);
		result.addAddBezEventLabelLogEvent(anwendung, neuBez);
		result.addUpdateBezEventLabelLogEvent(anwendung, updateBez);
		result.addLabelUpdates(anwendung, new ArrayList<LabelUpdate>(labelIdsZumUpdate.values()));
	}

	/**
	 * Creates labels for the keys new to an application. Events under each key are sorted,
	 * addLabel is called once per event in that order, and each returned label id goes into that
	 * event's relation. Whether repeated calls for one key yield one label is decided by the DAO.
	 * All relations are saved in one batch at the end.
	 */
	private void createNeueLabels(String anwendung,
			HashMap<String, HashMap<LogEvent, LabelRule>> validate) {
		List<BezEventLabelLogEvent> toSave = new ArrayList<BezEventLabelLogEvent>();

		for (Map.Entry<String, HashMap<LogEvent, LabelRule>> entry : validate
				.entrySet()) {
			String key = entry.getKey();

			HashMap<LogEvent, LabelRule> labels = entry.getValue();
			List<LogEvent> events = new ArrayList<>(labels.keySet());

			// Sortiert nach kleinstem Zeitstempel, dann nach kleinster
			// Instanznummer
			Collections.sort(events, new Comparator<LogEvent>() {

				@Override
				public int compare(LogEvent o1, LogEvent o2) {
					// Example: two events with the same datumUnique, instances 2 and 1, are
					// ordered instance 1 first.
					if (o1.getDatumUnique() != o2.getDatumUnique())
						return Long.valueOf(o1.getDatumUnique()).compareTo(
								Long.valueOf(o2.getDatumUnique()));
					return Integer.valueOf(o1.getInstanz()).compareTo(
							Integer.valueOf(o2.getInstanz()));
				}
			});

			for (LogEvent logEvent : events) {
				LabelRule labelRule = labels.get(logEvent);
				EventLabel label = eventLabelDao
						.addLabel(
								logEvent,
								key,
								labelRule.resolveLabelBeschreibung(anwendung,
										logEvent, cache), anwendung, labelRule);

				BezEventLabelLogEvent bez = new BezEventLabelLogEvent();
				bez.setIdEventLabel(label.getId());
				bez.setIdLogEvent(logEvent.getId());
				bez.setIdRule(labelRule.getId());
				toSave.add(bez);
			}
		}

		eventLabelDao.addBezEventLabelLogEvent(toSave);
	}

	/**
	 * Prüft alle Events aller Instanzen gegen die Regeln und gruppiert sie
	 * nach Label Schlüssel. Im Turbo Modus werden die Events aus dem Cache
	 * statt aus der DB geladen, sofern keine Ignore-Regel geändert wurde.
	 * 
	 * @param anwendung
	 * @param turbo
	 * @return
	 */
	private HashMap<String, HashMap<LogEvent, LabelRule>> validate(
			Anwendung anwendung, LabelRule[] rules, RuleChanges changes,
			boolean turbo) {
		// When the label generator is inactive, the result stays empty, so every stored label of
		// the application without history becomes a delete candidate and nothing is updated.
		HashMap<String, HashMap<LogEvent, LabelRule>> labels = new HashMap<>();

		if (anwendung.isLabelGeneratorActive()) {
			List<AnwendungInstanz> instanzen = applicationDao
					.getAlleInstanzen(anwendung.getId());

			String prePrefix = anwendung.toString() + ": 2.";
			
			log(prePrefix + " Es wird/werden " + instanzen.size() + " Instanz(en) validiert.");
			
			int i = 0;
			for (AnwendungInstanz anwendungInstanz : instanzen) {
				i++;

				String prefix = prePrefix + i + ". ";
				// The cache is used only if turbo is requested and no ignore rule changed;
				// otherwise events are read from the DB.
				List<LogEvent> events = ladeEvents(anwendung, anwendungInstanz,
						!changes.hasIgnoreChange && turbo, prefix);
				// A fresh EntityManager per instance is used for all its matches and closed once
				// the instance is done.
				EntityManager em = provEm.get();
				for (LogEvent logEvent : events) {
					LabelRule matches = labelRules.matchingRule(
							anwendung.getId(), logEvent, cache, em, rules);
					addMatch(anwendung, labels, logEvent, matches);
				}
				em.close();

				log(prefix + "Done: " + anwendungInstanz);
			}
		}
		return labels;
	}

	/**
	 * Built once per relabelPrepare. hasIgnoreChange is true when an updated rule is an ignore
	 * rule in its new or its old state, or a deleted rule is an ignore rule; inserted ignore rules
	 * do not set it.
	 */
	private static final class RuleChanges {
		private final List<LabelRule> insert;
		private final List<LabelRule> updated;
		private final List<LabelRule> deleted;
		private final ArrayList<Anwendung> anwendungenRelevant;
		private final boolean hasIgnoreChange;

		public ArrayList<Anwendung> getAnwendungenRelevant() {
			return anwendungenRelevant;
		}

		public RuleChanges(List<Anwendung> anwendungen,
				LabelRules labelRules, List<LabelRule> rulesFormRequest) {
			HashSet<Anwendung> toDo = new HashSet<>();

			insert = labelRules.getNewRules(rulesFormRequest);
			updated = labelRules.getUpdatedRules(rulesFormRequest);
			deleted = labelRules.getDeleted(rulesFormRequest);

			// TreeSet needs Anwendung to be comparable; applications that compare equal collapse
			// into one entry.
			TreeSet<Anwendung> anwendungenSet = new TreeSet<>(anwendungen);

			toDo.addAll(labelRules.modifiedApplications(anwendungenSet,
					insert));
			toDo.addAll(labelRules.modifiedApplications(anwendungenSet,
					updated));
			toDo.addAll(labelRules.modifiedApplications(anwendungenSet,
					deleted));

			// Copied from a HashSet, so the order in which applications are processed is not
			// defined.
			anwendungenRelevant = new ArrayList<Anwendung>(toDo);

			// gucken ob es updated oder deleted gibt, die IGNORE sind. Dann wird der Cache nicht genutzt.
			boolean hasIgnoreChange = false;
			// Both loops stop as soon as the flag is set.
			for (int i = 0; i < updated.size() && !hasIgnoreChange; i++) {
				if (updated.get(i).isIstIgnore())
					hasIgnoreChange = true;
				else {
					// Compares against the rules currently held by labelRules, which still
					// hold the old state before the request is stored. alt.getId() must not be
					// null here.
					for (LabelRule alt : labelRules.getRules()) {
						if (alt.getId().equals(updated.get(i).getId())) {
							if (alt.isIstIgnore()) {
								hasIgnoreChange = true;
							}
						}
					}
				}
			}
			for (int i = 0; i < deleted.size() && !hasIgnoreChange; i++) {
				if (deleted.get(i).isIstIgnore()) {
					hasIgnoreChange = true;
				}
			}

			this.hasIgnoreChange = hasIgnoreChange;
		}

		public boolean isHasIgnoreChange() {
			return hasIgnoreChange;
		}

		public List<LabelRule> getInsert() {
			return insert;
		}

		public List<LabelRule> getUpdated() {
			return updated;
		}

		public List<LabelRule> getDeleted() {
			return deleted;
		}
	}

	/**
	 * Loads all applications on each call and lets RuleChanges choose the relevant ones.
	 */
	private RuleChanges findRelevant(List<LabelRule> rulesFormRequest) {
		List<Anwendung> anwendungen = applicationDao.getAlleAnwendungen();

		return new RuleChanges(anwendungen, labelRules, rulesFormRequest);
	}

	/**
	 * Events with no matching rule, an ignore rule or a null key are dropped and end up in no
	 * label. An event matched again under the same key replaces the earlier rule.
	 */
	void addMatch(Anwendung anwendung,
			HashMap<String, HashMap<LogEvent, LabelRule>> labels,
			LogEvent logEvent, LabelRule matches) {
		// Regeln mit ignore werden komplett ignoriert.
		if (matches != null && !matches.isIstIgnore()) {
			String labelKey = matches.resolveLabelKey(anwendung.getId(),
					logEvent, cache);
			if (labelKey != null) {
				if (!labels.containsKey(labelKey)) {
					labels.put(labelKey, new HashMap<LogEvent, LabelRule>());
				}
				labels.get(labelKey).put(logEvent, matches);
			}
		}
	}

	/**
	 * The cache path passes no minimum level, so any filtering there is done by LabelCache; only
	 * the DB path filters by the application's minimum level.
	 */
	List<LogEvent> ladeEvents(Anwendung anwendung,
			AnwendungInstanz anwendungInstanz, boolean turbo, String prefix) {
		List<LogEvent> events;

		if (turbo) {
			log(prefix + "Lade Events zu Instanz: " + anwendungInstanz + " aus dem Cache.");
			events = labelCache.getAlleEventsZuInstanz(anwendungInstanz);
		} else {
			log(prefix + "Lade Events zu Instanz: " + anwendungInstanz + " aus der DB.");
			// Das Minimum Level wird auf DB Ebene gefiltert.
			events = logEventDao.ladeAlleZuInstanzMitMinumumLevel(
					anwendungInstanz.getId(),
					anwendung.getLabelGeneratorMinimumLevel());
		}
		
		log(prefix + "Validiere Events " + events.size() + " zu Instanz: " + anwendungInstanz);
		return events;
	}

	/**
	 * Speichert das in relabelPrepare berechnete Ergebnis.
	 * 
	 * @param result
	 */
	public void relabelDoit(ReLabelService service, ReLabelToken token, ReLabelerResult result) {
		// Steps run in this order: create new labels, delete labels, remove relations, add
		// relations, update relations, then update label descriptions. Relations of deleted labels
		// are not in the remove list, so what happens to them is left to removeEventLabel.
		this.token = token;
		this.service = service;
		
		log("Speichere Result.");
		// Keyed by application id; each value holds only the keys that were new in relabelPrepare.
		for (Map.Entry<String, HashMap<String, HashMap<LogEvent, LabelRule>>> entry : result
				.getNeuerLaufMapKeyAufEvents().entrySet()) {
			createNeueLabels(entry.getKey(), entry.getValue());
		}

		log("Loeche Labels.");
		for (Map.Entry<String, HashSet<Long>> entry : result.getLabelIdsToDelete()
				.entrySet()) {
			for (Long id : entry.getValue()) {
				eventLabelDao.removeEventLabel(id);
			}
		}

		log("Loeche Beziehungen.");
		for (Map.Entry<String, List<BezEventLabelLogEvent>> entry : result
				.getRemoveBezEventLabelLogEvent().entrySet()) {
			eventLabelDao.removeBezEventLabelLogEvent(entry.getValue());
		}

		log("Fuege Beziehungen hinzu.");
		for (Map.Entry<String, List<BezEventLabelLogEvent>> entry : result
				.getAddBezEventLabelLogEvent().entrySet()) {
			eventLabelDao.addBezEventLabelLogEvent(entry.getValue());
		}

		log("Update Beziehungen.");
		for (Map.Entry<String, List<BezEventLabelLogEvent>> entry : result
				.getUpdateBezEventLabelLogEvent().entrySet()) {
			eventLabelDao.updateBezEventLabelLogEvent(entry.getValue());
		}

		// Applies the description updates collected in updateLabels; this step writes no log
		// message of its own.
		for (Map.Entry<String, List<LabelUpdate>> entry : result
				.getLabelUpdates().entrySet()) {
			eventLabelDao.update(entry.getValue());
		}

		log("Done.");
	}
}
