/*
 * Builds a fixed, ordered list of event tuners, mixing instances supplied by Guice injection with
 * ones created directly, and hands that list to callers.
 */
package de.eldatro.tuner;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class TunerDefinition {
	private final List<IEventTuner> definition = new ArrayList<IEventTuner>();

	@Inject
	public TunerDefinition(
			EventTunerCleanupTrace cleanupTrace, 
			EventTunerExtractType tunerExtractType,
			EventTunerExtractDialog tunerExtractDialog) {
		// The order of these add calls sets each tuner's position in the list, with the injected
		// ones placed between the directly created ones.
		definition.add(new EventTunerSetFutureEventToNow());
		definition.add(new EventTunerWriteExtendedLoggingEvent());
		definition.add(new EventTunerRemoveNoiseFromText());
		definition.add(new EventTunerWriteMessage());
		definition.add(new EventTunerWriteTrace());
		definition.add(cleanupTrace);
		definition.add(new EventTunerWriteExceptionKlasseMessage());
		definition.add(tunerExtractDialog);
		definition.add(tunerExtractType);
		definition.add(new EventTunerSetFieldsNull());
		definition.add(new EventTunerEnsureLengthAndTrim());
		definition.add(new EventTunerClearUnicode0000());
	}
	
	public List<IEventTuner> getTuner() {
		// Returns the internal list itself, so changes a caller makes also change this definition.
		return definition;
	}
}
