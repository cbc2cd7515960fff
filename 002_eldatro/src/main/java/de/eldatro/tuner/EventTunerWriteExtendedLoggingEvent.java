/*
 * Copies context data from a logging event into the LogEventString: module, user, sub-component,
 * classification and session (plus server and client ids for MDC sources), then line number,
 * method name and thread name. An ExtendedLoggingEvent supplies the context fields through
 * getters, and these are set even when null. Other log4j events and the LemaLoggingEvent read them
 * from MDC keys through setIfNotNull, so values already present survive a missing key.
 */
package de.eldatro.tuner;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;

import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

public class EventTunerWriteExtendedLoggingEvent implements IEventTuner {
    private static final Pattern LINE_MATCHER = Pattern.compile("\\d+");

    @Override
    public LogEventString tune(LoggingEvent event, LogEventString pe) {

        // Extended events supply fields directly, other events use MDC.
        if (event instanceof ExtendedLoggingEvent) {
            ExtendedLoggingEvent rle = (ExtendedLoggingEvent) event;

            pe.set(IdTextEnum.Modul, rle.getModul());
            pe.set(IdTextEnum.User, rle.getUser());
            pe.set(IdTextEnum.SubKomponente, rle.getSubkomponente());
            pe.set(IdTextEnum.Klassifizierung, rle.getKlassifizierung());
            pe.set(IdTextEnum.SessionId, rle.getSessionId());
        } else {
            setIfNotNull(pe, IdTextEnum.Modul, getMDCAsString(event, "modul"));
            setIfNotNull(pe, IdTextEnum.User, getMDCAsString(event, "user"));
            setIfNotNull(pe, IdTextEnum.SubKomponente, getMDCAsString(event, "subkomp"));
            setIfNotNull(pe, IdTextEnum.Klassifizierung, getMDCAsString(event, "type"));
            setIfNotNull(pe, IdTextEnum.SessionId, getMDCAsString(event, "session"));
            setIfNotNull(pe, IdTextEnum.ServerId, getMDCAsString(event, "serverId"));
            setIfNotNull(pe, IdTextEnum.ClientId, getMDCAsString(event, "clientId"));
        }

        // Only an all-digit line number, after trimming, is stored, so a placeholder such as "?"
        // leaves the line unset.
        String line = event.getLocationInformation().getLineNumber();
        if (line != null) {
            line = line.trim();
            if (LINE_MATCHER.matcher(line).matches()) {
                pe.setLine(Integer.parseInt(line));
            }
        }

        String method = event.getLocationInformation().getMethodName();
        // log4j reports "?" when the method is unknown; in that case, as for null, the field is
        // left as it was.
        if (!"?".equals(method) && method != null) {
            pe.set(IdTextEnum.MethodName, method.trim());
        }
        // The thread name is written without a null check.
        pe.set(IdTextEnum.ThreadName, event.getThreadName());

        return pe;
    }

    public static void setIfNotNull(LogEventString pe, IdTextEnum e, String text) {
        if (text != null) {
            pe.set(e, text);
        }
    }

    /**
     * Non-string MDC values are converted with toString. Missing and empty values both come back
     * as null, which setIfNotNull then skips.
     */
    public static String getMDCAsString(LoggingEvent event, String e) {
        Object mdc = event.getMDC(e);
        if (mdc != null) {
            String value = (mdc instanceof String) ? (String) mdc : mdc.toString();
            return (value != null && value.length() > 0) ? value : null;
        }
        return null;
    }

    /**
     * The value is cast to String, so a non-string value under the key throws ClassCastException;
     * an empty string comes back as null. The caller checks that the map is not null first.
     */
    public static String getMDCAsString(LemaLoggingEvent event, String e) {
        String mdc = (String) event.getMdcMap().get(e);
        if (mdc != null) {
            return (mdc != null && mdc.length() > 0) ? mdc : null;
        }
        return null;
    }

    @Override
    public LogEventString tune(LemaLoggingEvent event, LogEventString pe) {

        if (event.getMdcMap() != null) {
            setIfNotNull(pe, IdTextEnum.Modul, getMDCAsString(event, "modul"));
            setIfNotNull(pe, IdTextEnum.User, getMDCAsString(event, "user"));
            setIfNotNull(pe, IdTextEnum.SubKomponente, getMDCAsString(event, "subkomp"));
            setIfNotNull(pe, IdTextEnum.Klassifizierung, getMDCAsString(event, "type"));
            setIfNotNull(pe, IdTextEnum.SessionId, getMDCAsString(event, "session"));
            setIfNotNull(pe, IdTextEnum.ServerId, getMDCAsString(event, "serverId"));
            setIfNotNull(pe, IdTextEnum.ClientId, getMDCAsString(event, "clientId"));
        }
        // A line number of zero or less counts as unknown and is not stored.
        if (event.getLineNumber() > 0) {
            pe.setLine(event.getLineNumber());
        }
        String method = event.getMethodName();
        if (!"?".equals(method) && method != null) {
            pe.set(IdTextEnum.MethodName, method.trim());
        }
        pe.set(IdTextEnum.ThreadName, event.getThreadName());

        return pe;
    }

}
