/*
 * Builds the ordered list of event tuners that get applied to a log event, combining three
 * instances injected by Guice with others constructed directly here; getTuner hands that list to
 * callers.
 */
package de.eldatro.filter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Meine Hilfsklasse mit der ich mir die Definition der Optimierer hole
 */
public class TunerDefinition
{
   private final List<IEventTuner> definition = new ArrayList<>();

   /**
    * Insertion order in this constructor is the order of the list, so moving a line changes which
    * tuner comes before another.
    */
   @Inject
   public TunerDefinition(
         EventTunerCleanupTrace eventTunerCleanupTrace,
         EventTunerExtractType eventTunerExtractType,
         EventTunerExtractDialog eventTunerExtractDialog)
   {
      definition.add(new EventTunerSetFutureEventToNow());
      definition.add(new EventTunerWriteExtendedLoggingEvent());
      definition.add(new EventTunerRemoveNoiseFromText());
      definition.add(new EventTunerWriteMessage());
      definition.add(new EventTunerWriteTrace());
      definition.add(eventTunerCleanupTrace);
      definition.add(new EventTunerWriteExceptionKlasseMessage());
      definition.add(eventTunerExtractDialog);
      definition.add(eventTunerExtractType);
      /* das müssen die letzten Parser sein */
      definition.add(new EventTunerSetFieldsNull());
      definition.add(new EventTunerEnsureLengthAndTrim());
      definition.add(new EventTunerClearUnicode0000());
   }

   public List<IEventTuner> getTuner()
   {
      // Returns the internal list itself, so any change a caller makes alters this definition.
      return definition;
   }
}
