/*
 * Each test starts the Python stub agent and takes its port from the digits of the stub's first
 * output line. It then writes a consulconfig.properties that points the program at the stub's
 * register URL on interface lo. run launches the program in its own JVM, waits for it to end,
 * keeps its combined output from a log file, and collects whatever the stub has printed so far.
 * The tests compare that output and those printed registrations with what each case expects.
 */
package com.jaldalor.consulrestclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do: in a java process of its own, with a consulconfig.properties
 * first on the classpath, against the Consul stand-in stubs/consul_agent.py.
 */
public class ConsulRestClientTest {
	@Rule
	public TemporaryFolder conf = new TemporaryFolder();
	private Process agent;
	private BufferedReader agentOut;
	private int exitCode;
	private String output;
	private String registrations;

	@Before
	public void startAgent() throws Exception {
		agent = new ProcessBuilder("python3", "stubs/consul_agent.py", "0").redirectErrorStream(true).start();
		agentOut = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		// Every non-digit is stripped, so the stub's first line must hold the port as its only
		// digits; for example "port 41234" yields "41234".
		String port = agentOut.readLine().replaceAll("\\D", "");
		Files.writeString(conf.newFile("consulconfig.properties").toPath(),
				"nwinterfacename=lo\nservicecallurl=http://localhost:" + port + "/v1/catalog/register\n");
	}

	@After
	public void stopAgent() {
		agent.destroy();
	}

	/** Runs the program to its end with the given service_name, service_port and service_tag; null leaves one unset. */
	private void run(String... values) throws Exception {
		File log = conf.newFile("program.log");
		// The temporary folder comes first on the classpath, so its consulconfig.properties is
		// found before any other copy.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				conf.getRoot() + File.pathSeparator + System.getProperty("java.class.path"),
				ConsulRestClient.class.getName()).redirectErrorStream(true).redirectOutput(log);
		List<String> names = List.of("service_name", "service_port", "service_tag");
		// Inherited values are removed so that a null argument really leaves the variable unset;
		// values needs at least three entries, in the order of names.
		builder.environment().keySet().removeAll(names);
		for (int i = 0; i < names.size(); i++) {
			if (values[i] != null) {
				builder.environment().put(names.get(i), values[i]);
			}
		}
		Process program = builder.start();
		try {
			// waitFor returns false on timeout, and the finally block still kills the child in
			// that case.
			assertTrue("the program did not end", program.waitFor(120, TimeUnit.SECONDS));
			exitCode = program.exitValue();
		} finally {
			program.destroyForcibly();
		}
		output = Files.readString(log.toPath());
		// the stand-in prints each registration before it answers, so all of them are here by now
		StringBuilder printed = new StringBuilder();
		// ready() does not block, so this reads only lines the stub has already printed.
		while (agentOut.ready()) {
			printed.append(agentOut.readLine()).append('\n');
		}
		registrations = printed.toString();
	}

	/**
	 * Counts non-overlapping matches; two success lines in the output give 2.
	 */
	private static int count(String regex, String text) {
		int n = 0;
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			n++;
		}
		return n;
	}

	@Test
	public void registersEveryAddressThatIsNotLinkLocal() throws Exception {
		run("web", "8080", "blue");
		long addresses = Collections.list(NetworkInterface.getByName("lo").getInetAddresses()).stream()
				.filter(address -> !address.isLinkLocalAddress()).count();
		assertEquals(output, 0, exitCode);
		assertEquals(output, addresses, count("Succesfully registered: 200", output));
		// Each printed registration must carry the tag "blue" followed by "v1", plus the given
		// name and port.
		assertEquals(registrations, addresses,
				count("node=RWX address=\\S+ id=\\S+ service=web tags=\\[\"blue\", \"v1\"\\] port=8080\n", registrations));
	}

	@Test
	public void failsWithoutServicePort() throws Exception {
		run("web", null, "blue");
		assertTrue(output, output.contains("InvalidEnviornmentVariableException: Enviornment variable not configured for the search: service_port"));
		assertFalse(registrations, registrations.contains("registered"));
	}

	@Test
	public void failsWhenTheAgentCannotDecodeTheRegistration() throws Exception {
		// A non-numeric port still reaches the stub, which answers 400.
		run("web", "eighty", "blue");
		assertTrue(output, output.contains("Failed : HTTP error code : 400"));
		assertFalse(registrations, registrations.contains("registered"));
	}
}
