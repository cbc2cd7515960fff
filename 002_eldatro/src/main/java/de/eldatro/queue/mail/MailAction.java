/*
 * Immutable pair of a log event and its assigned label, queued so MailQueue can decide whether to
 * send a notification.
 */
package de.eldatro.queue.mail;

import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LogEvent;

public class MailAction {
	private final EventLabel label;

	public EventLabel getLabel() {
		return label;
	}

	public LogEvent getEvent() {
		return event;
	}

	public MailAction(EventLabel label, LogEvent event) {
		super();
		this.label = label;
		this.event = event;
	}

	private final LogEvent event;
}
