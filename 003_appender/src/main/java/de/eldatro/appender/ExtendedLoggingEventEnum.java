/*
 * Names the fields of an extended event: a message offset, then the seven context keys that MDCKey
 * also defines.
 */
package de.eldatro.appender;

enum ExtendedLoggingEventEnum {
    msgOffset,
    modul,
    subkomp,
    user,
    session,
    type,
    serverId,
    clientId
}
