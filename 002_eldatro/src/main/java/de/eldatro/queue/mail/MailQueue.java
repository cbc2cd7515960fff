/*
 * Consumes mail actions one at a time and sends notification mails. For each action, consume opens
 * its own EntityManager and transaction and reloads the label. If a report flag is set and the
 * event's application instance names a recipient, it renders the body with MailEngine, sends it
 * over SMTP and records the outcome as a MailLog row. A label with only the one-shot flag set has
 * that flag cleared after a successful send, so later events of that label produce no further
 * mail.
 */
package de.eldatro.queue.mail;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.MailLog;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.ExtraTextDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.queue.AbstractConsumerSingleQueue;
import de.eldatro.thread.QueueConsumerThreadPool;
import de.eldatro.transfer.to.LabelMitIdTextEnum;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

@Singleton
public class MailQueue extends AbstractConsumerSingleQueue<MailAction> {
    private static final Logger log = Logger.getLogger(MailQueue.class);

    private final MailEngine mailEngine;
	private final Provider<ApplicationDao> provAnwendung;
	private final LabelCache labelCache;
	private final IdTextCache cache;
	private final ServerConfig serverConfig;
	private final Provider<EntityManager> provEm;

	@Inject
	public MailQueue(ServerConfig serverConfig,
			QueueConsumerThreadPool exec,
    		Provider<LogEventDao> provEvent,
    		Provider<ApplicationDao> provAnwendung,
    		Provider<ExtraTextDao> provExtraTextDao,
    		IdTextCache cache,
    		LabelCache labelCache,
    		MailEngine mailEngine,
    		Provider<EntityManager> provEm) {
		super(exec, log, 100000); // Stopp bei 100.000 Elementen im Speicher
		this.serverConfig = serverConfig;
		this.provAnwendung = provAnwendung;
		this.cache = cache;
		this.labelCache = labelCache;
		this.mailEngine = mailEngine;
		this.provEm = provEm;
		
		log.info("NotificationEmail: "+serverConfig.getNotificationEmail());
		log.info("SmtpServer: "+serverConfig.getSmtpServer());
    }

	@Override
	public void consume(MailAction action) {
		assert action != null && action.getLabel() != null && action.getLabel().getId() != null;
		
		EntityManager em = provEm.get();
		final EntityTransaction trans = em.getTransaction();
		trans.begin();
		try {
			// The label is read again by id inside this transaction, so its current report flags
			// decide, and the later flag change is written through the managed entity.
			EventLabel label = em.find(EventLabel.class, action.getLabel().getId());

			// Ist SendReport oder SendReportOnEveryEvent am EventLabel gesetzt, wird eine E-Mail geschickt.
			if(label != null && (label.isSendReport() || label.isSendReportOnEveryEvent())) {
				LogEvent event = action.getEvent();
				if(event != null) {
					// Routing der Mail
					AnwendungInstanz instanzDerReferenz = provAnwendung.get().find(event.getInstanz());
					Anwendung anwendung = instanzDerReferenz.getAnwendung();
				
					String mailAn = instanzDerReferenz.getMailAn();
					if(mailAn != null && !mailAn.equals("")) {
						Timestamp time = new Timestamp(System.currentTimeMillis());
						log.info("Sende Mail zu "+label.getId()+" an "+mailAn);
					
						String dialogText = event.getModul() == null ? "" : " Dialog "+event.get(IdTextEnum.Modul, cache).getText()+",";
					
						LabelMitIdTextEnum aggregation = labelCache.getAggregation(label);
						StringBuilder generateHtml = mailEngine.generateHtml(event, label, aggregation);
						// The subject reads "Fehler in <application id>-<environment description>,
						// <event key>,", then " Dialog <module>," when the event has a module,
						// then " Anz: " and the number of aggregated events.
						String message = "Fehler in " + anwendung.getId() + "-" + instanzDerReferenz.getUmgebung().getBeschreibung() + ", "+label.getEventKey()+","+dialogText+" Anz: "+aggregation.getEvents().size();
						try {
							send(serverConfig.getSmtpServer(), mailAn, serverConfig.getNotificationEmail(), message, generateHtml.toString());
						
							// sendReport is cleared only after a successful send, so a failed
							// attempt leaves the flag set and the label's next event tries again.
							if(!label.isSendReportOnEveryEvent()) {
								label.setSendReport(false);
								em.flush(); // label erhält sendreport = false
							}
						
							create(em, trans, event.getId(), null, time, mailAn);
						} catch (Exception ex) {
							log.error("Fehler beim Mailversand", ex);
							String errorText = ex.getClass().getName()+": "+ex.getMessage();
							create(em, trans, event.getId(), errorText, time, mailAn);
						}
					}
				}
			}

			// Commit, sonst bleibt die Transaktion offen
			trans.commit();
		} finally {
			// A failure is rolled back; clearing drops the managed entities before the manager is
			// closed.
			if (trans.isActive()) {
				trans.rollback();
			}
			em.clear();
			em.close();
		}
	}
	
	/**
	 * A null errorText marks a successful send; a longer error text is cut to its first 500
	 * characters. The flush writes the row at once, inside the caller's open transaction.
	 */
	public void create(EntityManager em, EntityTransaction trans, Long event, String errorText, Timestamp time, String empfaenger) {
		MailLog mailLog = new MailLog();
		mailLog.setEventId(event);
		mailLog.setOk(errorText==null);
		mailLog.setSendTime(time);
		mailLog.setEmpfaenger(empfaenger);
		
		mailLog.setErrorText(errorText==null ? null : 
			errorText.length()>500 ? errorText.substring(0, 500) : errorText);
		em.persist(mailLog);
		
		em.flush();
	}
	
	private static void send(String smtpServer, String to,String from,
		    String subject,String body) throws Exception {
		// System.getProperties returns the JVM-wide properties object, so the SMTP host is set for
		// the whole process, and getDefaultInstance hands back the process-wide default Session.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", smtpServer);
		// Get a Session object
		Session session = Session.getDefaultInstance(props, null);
		// construct the message
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// Non-strict parsing accepts a comma-separated list, so mailAn may name several
		// recipients.
		msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to, false));
		msg.setSubject(subject);
		msg.setContent(body, "text/html");
		msg.setHeader("X-Mailer", "LOTONtechEmail");
		msg.setSentDate(new Date());
		// send the thing off
		Transport.send(msg);
		log.info("Nachricht versandt.");
	}
}
