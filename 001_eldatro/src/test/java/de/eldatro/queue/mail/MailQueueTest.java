/*
 * Tests mails for new labels of J5MAIL once mailan is set on its instance. The first event of a
 * label sends one mail, and a second event of that label sends none. With sendreportoneveryevent
 * on, every event sends one. Mails are read from the test mail server by recipient domain, and
 * maillog has to record three successful sends to AN.
 */
package de.eldatro.queue.mail;

import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.MDC;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J5: Mail zu neuen Labels einer Instanz mit mailAn.
 */
@ExtendWith(LemaServer.class)
class MailQueueTest {
    private static final String APP = "J5MAIL";
    private static final String AN = "lema@j5mail.test";

    @Test
    void mailZumNeuenLabel() throws Exception {
        String lauf = String.valueOf(System.currentTimeMillis());
        String eins = "J5 eins " + lauf;
        String zwei = "J5 zwei " + lauf;
        LemaServer.regel(APP, 1, false, "J5 .*", "${MeldungKurz}");
        try (LogSender sender = LemaServer.sender(APP, 35)) {
            // The beacon makes sure the instance row exists before mailan is set on it.
            sender.beacon();
            sql("update anwendunginstanz set mailan = ? where anwendung_id = ?", AN, APP);
            sender.zeile("log ERROR " + eins);
            warte("Mail zu eins", () -> mails().length == 1);
            // sendReport ist nach dem Versand aus: keine Mail zum zweiten Event von eins
            sender.zeile("log ERROR " + eins);
            // A module value containing HTML tags, used to check that the mail shows it escaped.
            sender.zeile("mdc modul <i>J5</i>");
            sender.zeile("log ERROR " + zwei);
            warte("Mail zu zwei", () -> mails().length == 2);
            // With sendreportoneveryevent on, the next event of zwei sends a mail although
            // sendreport is already off.
            sql("update eventlabel set sendreportoneveryevent = true where anwendung = ? and eventkey = ?", APP, zwei);
            sender.zeile("log ERROR " + zwei);
            warte("zweite Mail zu zwei", () -> mails().length == 3);
        } finally {
            MDC.remove("modul");
        }
        MimeMessage[] mails = mails();
        assertTrue(mails[0].getSubject().contains(eins) && ((String) mails[0].getContent()).contains(eins));
        assertTrue(mails[1].getSubject().contains(zwei) && mails[2].getSubject().contains(zwei));
        // der Dialog steht auch in der Tabelle der Events nur als Text
        String html = (String) mails[2].getContent();
        // The tags must appear escaped as &lt;i&gt; and never as raw markup.
        assertTrue(html.contains("&lt;i&gt;J5&lt;/i&gt;") && !html.contains("<i>J5</i>"));
        assertEquals(Boolean.FALSE, wert("select sendreport from eventlabel where anwendung = ? and eventkey = ?", APP, eins));
        assertEquals(3, anzahl("select count(*) from maillog l join logevent e on e.id = l.eventid join meldungkurz m on m.id = e.meldungkurz"
                + " where m.text in (?, ?) and l.ok and l.errortext is null and l.empfaenger = ?", eins, zwei, AN));
    }

    private static MimeMessage[] mails() {
        // All mails received for the domain of AN. The test polls on their count.
        return LemaServer.MAIL.getReceivedMessagesForDomain("j5mail.test");
    }
}
