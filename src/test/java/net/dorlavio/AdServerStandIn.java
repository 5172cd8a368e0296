/*
 * Base class for tests that need a live ad server. Once per class it starts stubs/AdServer.java as
 * a child process with the running JDK's java launcher and reads the port from the first printed
 * line. The rest of the output is collected for printed() to search, and each test points
 * ADvantage at that server.
 */
package net.dorlavio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** For tests with the ad server: runs the stand-in as the README does, on a free port, and keeps what it prints. */
public abstract class AdServerStandIn {

	private static Process process;
	/**
	 * A StringBuffer, because the reader thread appends while the test thread searches.
	 */
	private static final StringBuffer printed = new StringBuffer();
	static String url;

	@BeforeClass
	public static void startStandIn() throws IOException {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", "0").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String first = out.readLine();
		// The port is the last word of the first line; a line ending in 54321 gives a base URL on
		// port 54321 with a trailing slash.
		url = "http://localhost:" + first.substring(first.lastIndexOf(' ') + 1) + "/";
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) printed.append(line).append('\n');
				} catch (IOException e) {
				}
			}
		};
		// A daemon thread, so the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopStandIn() {
		process.destroy();
	}

	@Before
	public void pointAtStandIn() {
		ADvantage.adServerUrl = url;
		// Reset before each test, because simulateOnline is static and a test may switch it on.
		ADvantage.simulateOnline = false;
	}

	/** Whether the stand-in prints text within five seconds. */
	static boolean printed(String text) throws InterruptedException {
		// Polls up to 50 times at 100 ms and returns true as soon as the text appears.
		for (int i = 0; i < 50 && printed.indexOf(text) < 0; i++) Thread.sleep(100);
		return printed.indexOf(text) >= 0;
	}
}
