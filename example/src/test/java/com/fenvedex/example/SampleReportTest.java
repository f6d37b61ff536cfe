/*
 * Renders sample.rptdesign to target/test.html through the BIRT engine's ReportRunner. It then
 * scrapes each employee reference from the HTML in page order, so a test can compare which
 * entities a run lists.
 */
package com.fenvedex.example;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.report.engine.api.ReportRunner;
import org.junit.Test;

/**
 * The README's example report, run by the BIRT engine's own command line.
 */
public class SampleReportTest {

	private static List<String> employees(String... parameters) throws Exception {
		List<String> args = new ArrayList<>(List.of("-m", "runrender", "-f", "HTML", "-o", "target/test.html"));
		args.addAll(List.of(parameters));
		args.add("sample.rptdesign");
		// Exit code 0 means the engine ran and rendered without failing.
		assertEquals(0, new ReportRunner(args.toArray(new String[0])).execute());
		List<String> employees = new ArrayList<>();
		// This picks out each "class#id" entity string in the order the HTML shows them.
		Matcher m = Pattern.compile("com\\.fenvedex\\.sample\\.Employee#\\d+")
				.matcher(new String(Files.readAllBytes(Paths.get("target/test.html")), "UTF-8"));
		while (m.find()) {
			employees.add(m.group());
		}
		return employees;
	}

	@Test
	public void listsEmployeesFromTheGivenAge() throws Exception {
		// With no -p given, ids 1, 3 and 4 come out.
		assertEquals(List.of("com.fenvedex.sample.Employee#1", "com.fenvedex.sample.Employee#3",
				"com.fenvedex.sample.Employee#4"), employees());
		// The report parameter minAge=40 leaves only id 3.
		assertEquals(List.of("com.fenvedex.sample.Employee#3"), employees("-p", "minAge=40"));
	}
}
