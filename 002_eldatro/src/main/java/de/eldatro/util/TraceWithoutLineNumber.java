/*
 * Loads every stored trace, removes line numbers from its stack frames and counts identical
 * results, printing total and distinct counts and each trace seen more than once.
 */
package de.eldatro.util;

import de.eldatro.bo.MeldungLang;
import de.eldatro.dao.ExtraTextDao;
import de.eldatro.guice.BusinessLogicModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceWithoutLineNumber {
	public static void main(String[] args) {
		ExtraTextDao dao = BusinessLogicModule.create(ExtraTextDao.class);
		
		List<MeldungLang> ladeAlle = dao.ladeAlleTraces();
		
		// Matches a colon, digits and closing parenthesis, so "Foo.java:42)" becomes "Foo.java)"
		// after the replacement below.
		Pattern p = Pattern.compile(":\\d+\\)");
		
		HashMap<String, Integer> traces = new HashMap<String, Integer>();
		int traceCount = 0;
		for (MeldungLang meldungLang : ladeAlle) {
			traceCount++;
			String trace = meldungLang.getText();
			
			Matcher m = p.matcher(trace);
			String replaceAll = m.replaceAll(")");
			// A first occurrence starts at zero so the increment below yields 1.
			if (!traces.containsKey(replaceAll)) {
				traces.put(replaceAll, 0);
			}
			traces.put(replaceAll, traces.get(replaceAll) + 1);
		}
		System.out.println("A="+traceCount+", T=" + traces.size());
		for (Map.Entry<String, Integer> entry : traces.entrySet()) {
			if (entry.getValue() > 1) {
				System.out.println("------------- "+entry.getKey());
				System.out.println(entry.getValue());
			}
		}
	}
}
