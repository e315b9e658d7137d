/*
 * Runs one scripted session: it drives Host by hand instead of as a rule, launches the app, then
 * applies each non-blank step from the steps property, printing the screen before the first step
 * and after each. An empty or unset property only launches and prints.
 */
package com.example.netsee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric, its host, from the manifest's launcher entry, with the account
 * stand-in, through the steps in -Dsteps, separated by ";". After each step it prints the screen.
 * mvn -q test -Dtest=Launch -Dsteps='type username alice; type password secret; click btnViewProduct'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.before();
		try {
			host.launch();
			System.out.println(host.screen());
			// Splitting an empty string gives one empty element, which the blank check skips.
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.trim().length() == 0)
					continue;
				System.out.println("> " + step.trim());
				host.step(step);
				System.out.println(host.screen());
			}
		} finally {
			host.after();
		}
	}
}
