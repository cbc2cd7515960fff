package de.eldatro.stubs;

import de.eldatro.transfer.RequestContainer;
import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.container.LoginResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN fuer den Rich Client: schickt eine Anfrage serialisiert per POST an /a, merkt sich die
 * Session-Id aus der Login-Antwort und setzt sie in alle folgenden Anfragen.
 */
public class RichClient {
    private final URL url;
    private String sessionId;
    private int status;

    public RichClient(String url) throws IOException {
        this.url = new URL(url);
    }

    /**
     * Liefert die Antwort, oder null, wenn der Server nur einen Status (z.B. 401, 403) schickt.
     */
    public ResponseContainer send(RequestContainer request) throws IOException, ClassNotFoundException {
        request.setSessionId(sessionId);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream())) {
            oos.writeObject(request);
        }
        status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK || con.getContentLength() == 0) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(con.getInputStream())) {
            ResponseContainer response = (ResponseContainer) ois.readObject();
            if (response instanceof LoginResponse) {
                sessionId = ((LoginResponse) response).getSessionId();
            }
            return response;
        }
    }

    public int getStatus() {
        return status;
    }
}
