/*
 * Serves a rich client that posts one Java-serialized RequestContainer per request and receives
 * one serialized ResponseContainer back. doPost reads the request through an allow-list filter and
 * picks an Action class by the request's name. It then resolves the user, from the login request
 * itself or from an HttpSession kept as a servlet-context attribute, and checks the permission. It
 * runs the action, records name, host, parameters and duration through a fresh EntityManager, and
 * writes the result back. Every exception is answered with an ErrorResponseContainer, while
 * refused requests get only a 401 or 403 status.
 */
package de.eldatro.ui.server;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.ServerAction;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.server.action.Action;
import de.eldatro.transfer.ErrorResponseContainer;
import de.eldatro.transfer.RequestContainer;
import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.container.LoginRequest;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@Singleton
public class RichClientServlet extends HttpServlet {

	/**
	 * Session attribute keys that doPost reads for the user name and the role.
	 */
	public static final String USER_PERMISSION = "USER_PERMISSION";
	public static final String USER_NAME = "USER_NAME";
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RichClientServlet.class);
	/**
	 * Nur die Klassen der Anfragen (Container, BOs, Filter) und ihre JDK-Felder werden gelesen.
	 */
	private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
			"de.eldatro.**;java.lang.*;java.util.*;java.sql.Timestamp;!*");
	/**
	 * saveRequest takes a new EntityManager from this provider on each call and closes it before
	 * returning.
	 */
	private final Provider<EntityManager> provEm;

	@Inject
	public RichClientServlet(Provider<EntityManager> provEm) {
		this.provEm = provEm;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}

	/**
	 * Alle DoPost Requests werden an eine {@link Action} weitergleitet - anhand des Request-Typs im {@link RequestContainer}.
	 * Das zugehoerigen {@link ResponseContainer} wird anschliessend per Serialisierung wieder zurueckgesendet
	 * <br/>
	 * {@link Action} klasse gibt dann wieder das ResponseContainer zurueck
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ObjectInputStream ois = new ObjectInputStream(req.getInputStream());
		// The filter is set before readObject, so every class in the object graph must match the
		// de.eldatro package tree or the listed JDK types; the trailing !* rejects everything
		// else.
		ois.setObjectInputFilter(REQUEST_FILTER);
		RequestContainer reqContainer = null;
		ResponseContainer responseContainer = null;
		String username = null;
		// Stays 0 unless a 401 or 403 is set, and the end of doPost uses it to tell a refused
		// request from a missing response.
		int status = 0;
		try {
			reqContainer = readRequest(ois);
			Action<RequestContainer, ResponseContainer> action = getAction(reqContainer);
			LemaSecurityRole role = null;
			// A login request names its user itself, upper-cased, and keeps a null role, so
			// checkPermission is called with a null role.
			if (!(reqContainer instanceof LoginRequest)) {
				HttpSession session = null;
				if (reqContainer.getSessionId() != null) {
					ServletContext context = getServletContext();
					// Sessions are found by the client-supplied id among servlet-context
					// attributes, not through the container's own session tracking.
					session = (HttpSession) context.getAttribute(reqContainer.getSessionId());
				}
				username = session != null ? (String) session.getAttribute(USER_NAME) : null;
				role = session != null ? (LemaSecurityRole) session.getAttribute(USER_PERMISSION) : null;
				// With no user the permission check and run are skipped, so no body is written and
				// the client sees only the 401.
				if (username == null) {
					log.info("No Session: " + username + ", " + reqContainer.getRequest());
					status = HttpServletResponse.SC_UNAUTHORIZED;
					resp.setStatus(status);
				}
			} else {
				username = ((LoginRequest) reqContainer).getUserid().toUpperCase();
			}
			if (username != null) {
				boolean ok = action.checkPermission(role, reqContainer);
				
				if (!ok) {
					// perm not granted
					log.info("Keine Berechtigung: " + username + ", " + reqContainer.getRequest());
					status = HttpServletResponse.SC_FORBIDDEN;
					resp.setStatus(status);
				} else {
					// request is allowed
					long start = System.nanoTime();
					
					responseContainer = action.run(reqContainer, role);
					if (responseContainer == null) {
						// A null result is turned into an exception, so the catch block sends an
						// error container instead of an empty reply.
						throw new NullPointerException("ResponseContainer war null");
					}
					// Integer division turns nanoseconds into whole milliseconds, for example
					// 2,700,000 ns gives 2 ms.
					long diff = (System.nanoTime() - start) / 1000000L;
					// If logging fails, the catch block replaces the action's result with an error
					// container.
					saveRequest(req, reqContainer, diff, username);
				}
			}
		} catch (Throwable e) {
			log.error("Fehler bei der Verarbeitung. Req=" + (reqContainer != null ? reqContainer.getRequest() : "null"), e);
			writeOutput(resp, new ErrorResponseContainer(e));
			return;
		}
		if (responseContainer != null) {
			writeOutput(resp, responseContainer);
		} else if (status <= 0) {
			log.error("Fehler bei der Verarbeitung. ResponseContainer ist null=" + (reqContainer != null ? reqContainer.getRequest() : "null"));
			writeOutput(resp, new ErrorResponseContainer(new RuntimeException("Status nicht gesetzt und responseContainer war null")));
		}
	}

	/**
	 * Object-Serialisierung
	 * Das ResponseContainer-Container wird hier geschrieben 
	 * @param resp
	 * @param responseContainer
	 * @throws IOException
	 */
	private void writeOutput(HttpServletResponse resp, ResponseContainer responseContainer) throws IOException {
		// The body is exactly one serialized object, whatever its type.
		resp.setContentType("application/octet-stream");
		
		ObjectOutputStream oos = new ObjectOutputStream(resp.getOutputStream());
		oos.writeObject(responseContainer);
		
		oos.flush();
		// Closing the object stream also closes the servlet output stream, so nothing can follow
		// the object.
		oos.close();
	}

	
	/**
	 * Object-Deserialisierung -> RequestContainer
	 * @param ois
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private RequestContainer readRequest(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		RequestContainer reqContainer = (RequestContainer) ois.readObject();
		// Only one object is read per request, and the input stream is closed after it.
		ois.close();
		return reqContainer;
	}

	private void saveRequest(HttpServletRequest req, RequestContainer reqContainer, long diff, String username) {
		EntityManager em = provEm.get();
		EntityTransaction transaction = em.getTransaction();
		// The transaction starts outside the try, so the finally block can roll it back when
		// persist, flush or commit fails.
		transaction.begin();
		try {
			ServerAction action = new ServerAction();
			action.setAction(reqContainer.getRequest().name());
			action.setClientHost(req.getRemoteHost());
			action.setParameters(reqContainer.getParameters());
			action.setTimeInMillis(diff);
			action.setUsername(username != null ? username : "UNBEKANNT");
			action.setZeit(new Timestamp(System.currentTimeMillis()));
			em.persist(action);
			em.flush();

			transaction.commit();
		} finally {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			em.close();
		}
	}

	/**
	 * Returns the to RequestType corresponding Action
	 * @param reqContainer
	 * @return
	 * @throws ClassNotFoundException 
	 */
	@SuppressWarnings("unchecked")
	private Action<RequestContainer, ResponseContainer> getAction(RequestContainer reqContainer) throws ClassNotFoundException {
		// The class name is built from the request value's name(), so a request named Foo needs a
		// class de.eldatro.server.action.FooAction or the lookup throws ClassNotFoundException.
		Class<?> clazz = Class.forName("de.eldatro.server.action." + reqContainer.getRequest().name() + "Action");
		return (Action<RequestContainer, ResponseContainer>) BusinessLogicModule.create(clazz);
	}
}
