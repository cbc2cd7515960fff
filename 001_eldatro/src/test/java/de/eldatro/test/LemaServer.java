/*
 * A JUnit extension that starts a mail server and the web application once per JVM, with static
 * helpers the tests share. beforeAll starts GreenMail, points the mail.smtp.port system property
 * at it, then starts Jetty on a free port and keeps that port in a static field. client and admin
 * build their URLs from that port, so they only work after beforeAll has run. The SQL helpers open
 * a new JDBC connection to a local PostgreSQL database on each call, and warte polls a condition
 * until it holds or time runs out.
 */
package de.eldatro.test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.stubs.LogSender;
import de.eldatro.stubs.RichClient;
import de.eldatro.transfer.container.LoginRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Startet einmal fuer alle Tests GreenMail (SMTP auf 3025) und die Web-Anwendung in Jetty wie
 * jetty:run (web.xml, also AppListenerReceiver); Hilfen fuer SQL, Warten und die Stand-ins.
 */
public class LemaServer implements BeforeAllCallback {
    /**
     * Shared by all tests so they can inspect the mails received; it is started once, in
     * beforeAll.
     */
    public static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP);
    private static Server jetty;
    private static int port;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // The class lock together with the null check means startup happens once, even when
        // several test classes use the extension; later calls see jetty already set and skip it.
        synchronized (LemaServer.class) {
            if (jetty == null) {
                MAIL.start();
                // Set before jetty.start, so anything that reads mail.smtp.port while the web app
                // starts up sees the GreenMail port.
                System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
                // Port 0 lets the operating system pick a free port; the real port is read back
                // after start.
                jetty = new Server(0);
                WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
                // With parent-loader priority, classes such as BusinessLogicModule come from the
                // test class loader, so their static state, such as the injector used by get(), is
                // shared with the running application.
                webapp.setParentLoaderPriority(true);
                jetty.setHandler(webapp);
                jetty.start();
                // The port is only known after start; the first connector is the one created by
                // new Server(0).
                port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            }
        }
    }

    /**
     * Beendet die Web-Anwendung (contextDestroyed) und GreenMail.
     */
    public static void stop() throws Exception {
        // Needs beforeAll to have run, otherwise jetty is null and this throws a
        // NullPointerException.
        jetty.stop();
        MAIL.stop();
    }

    public static RichClient client() throws Exception {
        // Each call builds a new client with no session; port is still 0 until beforeAll has run.
        return new RichClient("http://localhost:" + port + "/a");
    }

    /**
     * Rich Client, angemeldet als der Seed-Benutzer ADMIN.
     */
    public static RichClient admin() throws Exception {
        RichClient client = client();
        // The login response is not checked, so a failed login only shows in later requests.
        client.send(new LoginRequest("admin", "admin"));
        return client;
    }

    public static LogSender sender(String anwendung, int umgebung) throws Exception {
        // A fixed host and port 50233, independent of the Jetty port chosen at startup.
        return new LogSender("localhost", 50233, anwendung, umgebung);
    }

    public static <T> T get(Class<T> clazz) {
        // Reads from the application's Guice injector, so it needs the web application to have
        // started.
        return BusinessLogicModule.getInjector().getInstance(clazz);
    }

    /**
     * Legt eine Label-Regel (Regex auf MeldungKurz) fuer die Anwendung an und laedt die Regeln neu.
     */
    public static void regel(String anwendung, int reihenfolge, boolean ignore, String muster, String labelKey) throws Exception {
        // The id comes from the database sequence, the description template is ${Klasse}, and the
        // rule is a single regex element on MeldungKurz. muster goes into an XML attribute as it
        // is, so it must not contain a double quote or <. reload then makes the running LabelRules
        // instance read the new row.
        sql("insert into labelrule (id, anwendung, istignore, labelkey, labelbeschreibung, reihenfolge, rule) values (nextval('hibernate_sequence'), ?, ?, ?, ?, ?, ?)",
                anwendung, ignore, labelKey, "${Klasse}", reihenfolge, "<regex key=\"MeldungKurz\" value=\"" + muster + "\"/>");
        get(LabelRules.class).reload();
    }

    private static Connection connection() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/lema", "postgres", "");
    }

    /**
     * Zeilen einer Abfrage, je Zeile die Spaltenwerte.
     */
    public static List<Object[]> sql(String query, Object... werte) throws SQLException {
        // A new connection on every call, closed together with the statement when the block ends.
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < werte.length; i++) {
                // JDBC parameters count from 1, hence i + 1; the number of werte must match the
                // placeholders in query.
                ps.setObject(i + 1, werte[i]);
            }
            List<Object[]> back = new ArrayList<>();
            // execute returns false for inserts and updates, which then give an empty list. For a
            // select, each row becomes an Object[] of its column values, in column order.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    Object[] zeile = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < zeile.length; i++) {
                        zeile[i] = rs.getObject(i + 1);
                    }
                    back.add(zeile);
                }
            }
            return back;
        }
    }

    /**
     * Erster Wert der ersten Zeile, oder null.
     */
    public static Object wert(String query, Object... werte) throws SQLException {
        List<Object[]> zeilen = sql(query, werte);
        // No rows gives null; otherwise only column 0 of row 0 is used.
        return zeilen.isEmpty() ? null : zeilen.get(0)[0];
    }

    public static long anzahl(String query, Object... werte) throws SQLException {
        // Expects a numeric first value; an empty result passes null from wert and ends in a
        // NullPointerException.
        return ((Number) wert(query, werte)).longValue();
    }

    /**
     * Verbindungen zur Datenbank, deren Transaktion offen steht.
     */
    public static long offeneTransaktionen() throws SQLException {
        // Counts connections to the current database that sit idle inside an open transaction; the
        // prefix match also counts the aborted variant of that state.
        return anzahl("select count(*) from pg_stat_activity where datname = current_database() and state like 'idle in transaction%'");
    }

    /**
     * Wartet bis zu 20 Sekunden, bis die Bedingung gilt.
     */
    public static void warte(String was, Bedingung bedingung) throws Exception {
        // The deadline is fixed once. The condition is checked before any sleep, so a condition
        // that already holds returns at once.
        long ende = System.currentTimeMillis() + 20000;
        while (!bedingung.gilt()) {
            // The deadline is only checked after a failed check, so the condition gets one last
            // evaluation after the 20 seconds before the error is thrown.
            if (System.currentTimeMillis() > ende) {
                throw new AssertionError("Zeitueberschreitung: " + was);
            }
            Thread.sleep(100);
        }
    }

    /**
     * A boolean check that may throw any exception; warte passes such exceptions on unchanged.
     */
    public interface Bedingung {
        boolean gilt() throws Exception;
    }
}
