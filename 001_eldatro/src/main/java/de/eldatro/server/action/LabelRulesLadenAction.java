/*
 * Returns the current label rules and, only when the request asks for a lock and the role may edit
 * rules, a re-label token from the re-label service, passing the request's force flag along; in
 * every other case the token in the response is null.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.queue.label.ReLabelService;
import de.eldatro.transfer.container.LabelRulesLadenRequest;
import de.eldatro.transfer.container.LabelRulesLadenRespone;
import de.eldatro.transfer.to.ReLabelToken;

public class LabelRulesLadenAction extends Action<LabelRulesLadenRequest, LabelRulesLadenRespone> {
    private final LabelRules labelRules;
    private final ReLabelService reLabelService;

    @Inject
    public LabelRulesLadenAction(LabelRules labelRules, ReLabelService reLabelService) {
        this.labelRules = labelRules;
        this.reLabelService = reLabelService;
    }

    @Override
    public LabelRulesLadenRespone run(LabelRulesLadenRequest req, LemaSecurityRole permission) throws Exception {
        ReLabelToken token = null;
        if (req.isGetLock() && permission.isEditRules()) {
            token = reLabelService.getToken(req.isForce());
        }
        return new LabelRulesLadenRespone(labelRules.getRules(), token);
    }
}
