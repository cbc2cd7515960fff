package de.eldatro.login;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.LemaUserPermission;
import de.eldatro.dao.LemaPermissionDao;
import de.eldatro.server.api.login.LoginModule;
import de.eldatro.server.api.login.LoginStatus;

/**
 * Der DefaultLoginModule wird genommen, wenn kein LoginModule spezifiziert ist.<br>
 * <br>
 * Er nimmt das angegebene Passwort und vergleicht es gegen den in der Datenbank gespeicherten.
 */
public class DefaultLoginModule implements LoginModule {
    /**
     * The provider is resolved on every login, so each call works with its own DAO instance.
     */
    private final Provider<LemaPermissionDao> provDao;

    @Inject
    public DefaultLoginModule(Provider<LemaPermissionDao> dao) {
        this.provDao = dao;
    }


    @Override
    public LoginStatus login(String username, String password) {
        // Checked only when assertions are enabled. Without them, a null password throws
        // NullPointerException at the equals call below.
        assert username != null && password != null;
        LemaPermissionDao dao = provDao.get();
        LemaUserPermission user = dao.find(username);
        if (user == null)  //Kein Benutzer gefunden
        {
            return LoginStatus.FailedLogin;
        }

        if (user.getPassword() == null || !password.equals(user.getPassword()))  //Falsches PW
        {
            return LoginStatus.FailedLogin;
        }

        //Benutzer ist schon angelegt ...
        return LoginStatus.OK;
    }

}
