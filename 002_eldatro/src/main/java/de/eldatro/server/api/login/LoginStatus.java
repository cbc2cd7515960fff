/*
 * Result of LoginModule.login: OK when the username and password are accepted, FailedLogin
 * otherwise.
 */
package de.eldatro.server.api.login;

public enum LoginStatus {
    OK,
    FailedLogin
}
