/*
 * Carries one stored log event, its application name and its environment number toward labeling.
 * The label, and the rule that chose it, are filled in afterwards.
 */
package de.eldatro.queue.label;

import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LogEvent;

public class LabelAction {
	private final int umgebung;
	private EventLabel label;
	private int ruleId;
	public EventLabel getLabel() {
		return label;
	}
	/**
	 * Label and rule id are always set together; until this call the label is null and the rule id
	 * is 0.
	 */
	public void setLabelAndRule(EventLabel label, int ruleId) {
		this.label = label;
		this.ruleId = ruleId;
	}

	public LabelAction(LogEvent event, String anwendung, int umgebung) {
		super();
		this.event = event;
		this.anwendung = anwendung;
		this.umgebung = umgebung;
	}
	public int getRuleId() {
		return ruleId;
	}
	public int getUmgebung() {
		return umgebung;
	}
	public LogEvent getEvent() {
		return event;
	}
	public String getAnwendung() {
		return anwendung;
	}
	private final LogEvent event;
	private final String anwendung;
}
