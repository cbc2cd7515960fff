package de.eldatro.server.action;

import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.transfer.store.EventLabelStore;
import de.eldatro.transfer.store.IdTextStore;
import de.eldatro.transfer.store.LabelRuleStore;
import de.eldatro.transfer.to.LogEventRow;

import java.util.List;

/**
 * Baut Eventzeilen mit Label und Regel fuer die Detailansicht.
 */
public final class HistoryLadenAction {

    /**
     * Haengt die Zeile des Events an und legt sein Label und seine Regel in die Stores.
     */
    public static void add(List<LogEventRow> list, IdTextStore store, LabelRuleStore labelRuleStore,
            EventLabelStore eventLabelStore, LogEvent event, LabelCache labelCache, LabelRules labelRules) {
        EventLabel label = labelCache.getLabelZuEvent(event.getId());
        Integer ruleId = labelCache.getRuleZuEvent(event.getId());
        if (label != null) {
            eventLabelStore.add(label);
        }
        // The rule is looked up even when no label was found, so a rule can reach the store
        // without its label.
        LabelRule rule = labelRules.getRule(ruleId);
        if (rule != null) {
            labelRuleStore.add(rule);
        }
        // The row holds only ids; label and rule objects travel separately in the stores. A
        // missing label gives a null label id.
        list.add(new LogEventRow(event, label != null ? label.getId() : null, ruleId));
    }
}
