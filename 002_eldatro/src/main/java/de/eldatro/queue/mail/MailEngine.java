/*
 * Renders the notification mail body for one log event and its label as an HTML string.
 * generateHtml first writes a key/value table of exception, label and event details, then the
 * event message. After that come a newest-first list of the label's aggregated events and the
 * stack trace. Long texts are fetched through an ExtraTextDao from the provider, and short texts
 * come from the IdTextCache. Event text is HTML-escaped through the print helpers or
 * StringEscapeUtils before it is appended. main renders one stored label and event to a local
 * file.
 */
package de.eldatro.queue.mail;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.MeldungLang;
import de.eldatro.bo.idtext.IdText;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.dao.ExtraTextDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.transfer.to.LabelMitIdTextEnum;
import de.eldatro.ui.shared.KategorieEnum;
import de.eldatro.ui.shared.PrioritaetEnum;
import de.eldatro.ui.shared.StatusEnum;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringEscapeUtils;

public class MailEngine {
    private final IdTextCache cache;
	private final Provider<ExtraTextDao> provExtraTextDao;

    @Inject
	public MailEngine(IdTextCache cache, Provider<ExtraTextDao> provExtraTextDao) {
    	this.cache = cache;
    	this.provExtraTextDao = provExtraTextDao;
    }
    
 	/**
 	 * Pattern gives the weekday name, then day, month and year, then 24-hour time with seconds,
 	 * using the JVM's default locale.
 	 */
 	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEE, dd.MM.yyyy HH:mm:ss");
 	/**
 	 * labelAggregation supplies all events grouped under the label; its count fills the
 	 * error-count row and the event table, while find supplies the header details and the message.
 	 */
 	public StringBuilder generateHtml(LogEvent find, EventLabel label, LabelMitIdTextEnum labelAggregation) {
		StringBuilder writer = new StringBuilder();
		writer.append("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"><style type=\"text/css\">body, p, ul, ol, dl, li, td, textarea, input, select, button, option, optgroup { color:black; font-family:Tahoma,Geneva,Kalimati,Arial,Sans-Serif; font-size:12px;}</style><body><table style=\"border=\"0\" cellpadding=\"1\" cellspacing=\"0\"><tbody>");
		
		if(find == null) {
			writer.append("ID '"+find+"' nicht gefunden!");
		} else {
			print(writer, "Exception-Klasse", find.get(IdTextEnum.ExceptionKlasse, cache));
			print(writer, "Exception-Meldung", find.get(IdTextEnum.ExceptionMeldung, cache));
			
			List<LogEvent> events = labelAggregation.getEvents();
			print(writer, "Anzahl Fehler", String.valueOf(events.size()));

			print(writer, "Label", label.getEventKey());
			print(writer, "Beschreibung", label.getBeschreibung());
			print(writer, "Bemerkungen", label.getBemerkungen());
			print(writer, "Jira-ID", label.getJiraId());
			// Status, category and priority rows are left out when unset or at their defaults
			// (neu, Unbekannt, Trivial), so only values that differ from the default appear.
			if(label.getStatusEnum()   != null && label.getStatusEnum()   != StatusEnum.neu) {
				print(writer, "Status", label.getStatusEnum().toString());
			}
			if(label.getKategorieEnum() != null && label.getKategorieEnum() != KategorieEnum.Unbekannt) {
				print(writer, "Kategorie", label.getKategorieEnum().toString());
			}
			if(label.getPrioritaetEnum() != null && label.getPrioritaetEnum() != PrioritaetEnum.Trivial) {
				print(writer, "Prioritaet", label.getPrioritaetEnum().toString());
			}

			print(writer, "Event",  String.valueOf(find.getId()));
			print(writer, "Zeit",  FORMAT.format(new Date(find.getDatum())));
			print(writer, "Klasse", find.get(IdTextEnum.Klasse, cache));
			print(writer, "Dialog", find.get(IdTextEnum.Modul, cache));
			print(writer, "User", find.get(IdTextEnum.User, cache));
			writer.append("</tbody></table>");

			// A stored long message takes precedence over the cached short message; either one is
			// printed line by line via printMeldung.
			if(find.getMeldungLang() != null) {
	    		writer.append("<br>");
	    		ExtraTextDao extraTextDao = provExtraTextDao.get();
				MeldungLang ml = extraTextDao.find(find.getMeldungLang());
	            String text = ml.getText();
	            printMeldung(writer, text);
			}
			else {
	    		writer.append("<br>");
	    		printMeldung(writer, find.get(IdTextEnum.MeldungKurz, cache).getText());
			}
			
			// Sorting a copy leaves the aggregation's list in its original order, and
			// events.size() still gives the full count after the copy is cut to 20.
			List<LogEvent> toPrint = new ArrayList<LogEvent>(events);
			// The event table is written only when more than one event exists; a single event is
			// already described by the header rows.
			if(toPrint.size()>1) {
				// neueste Events zuerst
				Collections.sort(toPrint, new Comparator<LogEvent>() {
					@Override
					public int compare(LogEvent o1, LogEvent o2) {
						return -Long.valueOf(o1.getDatum()).compareTo(Long.valueOf(o2.getDatum()));
					}});
	
	    		if(toPrint.size()>20) {
	    			toPrint = toPrint.subList(0, 20);
	    		}

	    		writer.append("<table style=\"border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");
		        
	    		writer.append("<tr>");
	    		writer.append("<td><b>Nr</b></td>");
				writer.append("<td><b>Zeit</b></td>");
				writer.append("<td><b>Dialog</b></td>");
				writer.append("<td><b>User</b></td>");

	            // Rows are numbered downward from the total: with 25 events, the newest 20 carry
	            // numbers 25 down to 6, and the note about further events follows.
	            int i = events.size();
	            for (LogEvent event : toPrint) {
		    		writer.append("<tr>");
	            	writer.append("<td>").append(i).append(".").append("</td>");
		    		writer.append("<td align=\"right\">").append(FORMAT.format(new Date(event.getDatum()))).append("</td>");
	    			// Dialog and user cells are filled only when the event has a module or user
	    			// id; the cached text is escaped before it is appended.
	    			writer.append("<td>").append(event.getModul()!=null ? StringEscapeUtils.escapeHtml(event.get(IdTextEnum.Modul, cache).getText()) : "").append("</td>");
	    			writer.append("<td>").append(event.getUserId()!=null ? StringEscapeUtils.escapeHtml(event.get(IdTextEnum.User, cache).getText()) : "").append("</td>");
		    		writer.append("</tr>");
		    		i--;
	            }
				writer.append("</table>");
	            if(toPrint.size() < events.size()) {
	            	writer.append("<b>... mehr Events vorhanden!</b>");
	            }
	    		writer.append("<br>");
			}
			

			if(find.getExceptionStacktrace() != null) {
				writer.append("<br><b>Trace:</b><br>");
				ExtraTextDao extraTextDao = provExtraTextDao.get();
				MeldungLang ml = extraTextDao.find(find.getExceptionStacktrace());
				if(ml != null && ml.getText() != null) {
					// Each trace line is escaped and wrapped in nobr so long lines are not
					// wrapped; a trace id without stored text prints only the heading.
					String[] splits = ml.getText().split("\n");
					for (String split : splits) {
			    		writer.append("<nobr>");
		    			writer.append(StringEscapeUtils.escapeHtml(split));
			    		writer.append("</nobr><br>");
					}
				}
			}
		}
		
		writer.append("</div></body></html>");
		return writer;
	}

    /**
     * Gibt die Meldung zeilenweise HTML-entschärft aus.
     */
	private static void printMeldung(StringBuilder writer, String text) {
		writer.append("<b>Event-Meldung:</b><br>");
		// Splitting on newlines and escaping each piece separately lets the appended line break
		// tags survive the escaping.
		String[] splits = text.split("\n");
		for (String split : splits) {
				writer.append(StringEscapeUtils.escapeHtml(split));
	    		writer.append("<br>");
		}
	}

	/**
	 * Gibt einen Text als Tabellenzeile aus. Der Inhalt wird HTML-entschärft, Zeilenumbrüche werden zu &lt;br&gt;.
	 */
	private static void print(StringBuilder writer, String key, String value) {
		if(value != null && !value.equals("")) {
			// Escaping runs before newlines become line break tags; the other order would escape
			// the tags themselves.
			String valueNeu = StringEscapeUtils.escapeHtml(value).replaceAll("\n", "<br>");

			appendIntern(writer, key, valueNeu);
		}
	}

	/**
	 * The key is written unescaped because every caller passes a fixed label; the value must
	 * already be escaped.
	 */
	private static void appendIntern(StringBuilder writer, String key,
			String valueNeu) {
		writer.append("<tr><td style=\"width: 117px;\"><b>");
		writer.append(key);
		writer.append("</b></td><td style=\"width: 548px;\">");
		writer.append(valueNeu);
		writer.append("</td></tr>");
	}

	/**
	 * Gibt einen IdText als Tabellenzeile aus. Entschärft den Inhalt auf HTML-Sicherheit.
	 */
	private static void print(StringBuilder writer, String key, IdText<?> value) {
		// Unlike the String overload, newlines in the text are left as they are rather than turned
		// into line breaks.
		if(value != null && !value.getText().equals("")) {

			appendIntern(writer, key, StringEscapeUtils.escapeHtml(value.getText()));
		}
	}

	/**
	 * Renders one label fetched by fixed id, together with one event and the label's aggregation
	 * from LabelCache, and writes the HTML to a local file for viewing. Its objects come from
	 * BusinessLogicModule.
	 */
	public static void main(String[] args) throws MessagingException, IOException {
		LogEventDao logEventDao = BusinessLogicModule.create(LogEventDao.class);
		EventLabelDao eventLabelDao = BusinessLogicModule.create(EventLabelDao.class);

		MailEngine mailEngine = BusinessLogicModule.create(MailEngine.class);

		
		LabelCache lc = BusinessLogicModule.getInjector().getInstance(LabelCache.class);

		
		final EventLabel label = eventLabelDao.find(20871L);

			StringBuilder html = mailEngine.generateHtml(logEventDao.find(4945707L), label, lc.getAggregation(label));

			BufferedWriter br = new BufferedWriter(new FileWriter("f:/htmlmail.html"));
			br.append(html.toString());
			br.flush();
			br.close();
	}
}
