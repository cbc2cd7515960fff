package de.eldatro.filter;

import de.eldatro.bo.LogEventString;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Wenn das LoggingEvent ein Datum in der Zukunft hat, ersetzen wir es durch das aktuelle Datum
 */
public class EventTunerSetFutureEventToNow implements IEventTuner
{
   /**
    * One hour in milliseconds; timestamps up to this far ahead of the local clock are kept
    * unchanged.
    */
   final static long KARENZ = 3600000L;

   public LogEventString tune(LoggingEvent event, LogEventString pe)
   {
      long datum = pe.getDatum();
      long now = System.currentTimeMillis();
      // Example: now plus 90 minutes exceeds the tolerance and becomes now.
      if (datum - KARENZ > now)
      {
         pe.setDatum(now);
      }
      return pe;
   }
}
