/*
 * Carries out one step of the rule-editing workflow on the re-label service, chosen by the
 * request's action: commit, simulate new rules, release the token, or just report status. Only
 * roles that may edit rules pass the permission check.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.queue.label.ReLabelService;
import de.eldatro.transfer.container.LabelRulesSpeichernRequest;
import de.eldatro.transfer.container.LabelRulesSpeichernResponse;
import de.eldatro.transfer.container.ReLabelerResult;

import org.apache.log4j.Logger;

public class LabelRulesSpeichernAction extends Action<LabelRulesSpeichernRequest, LabelRulesSpeichernResponse> {
    @Override
    public boolean checkPermission(LemaSecurityRole permission, LabelRulesSpeichernRequest req) {
        return permission.isEditRules();
    }

    private static final Logger log = Logger.getLogger(LabelRulesSpeichernAction.class);
    private final ReLabelService service;

    @Inject
    public LabelRulesSpeichernAction(ReLabelService service) {
        this.service = service;
    }


    @Override
    public LabelRulesSpeichernResponse run(LabelRulesSpeichernRequest req, LemaSecurityRole permission) throws Exception {
        String token = null;
        boolean ok = false;
        // ok reports whether the chosen step succeeded; Status always counts as success, and any
        // unmatched action leaves it false.
        switch (req.getAction()) {
            case Commit:
                ok = service.commit(req.getToken());
                break;
            case Simulate:
                ok = service.simulate(req.getRules(), req.getToken());
                break;
            case Status:
                ok = true;
                break;
            case Release:
                ok = service.releaseToken(req.getToken());
                break;
            default:
                break;
        }


        // The response is built for every action from the service's current result and the status
        // of the request's token, so a Status request only reads these values without changing
        // anything.
        ReLabelerResult result = service.getResult();
        return new LabelRulesSpeichernResponse(service.getTokenStatus(req.getToken()), result, token, ok);
    }
}
