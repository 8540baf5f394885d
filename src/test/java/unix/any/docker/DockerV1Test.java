/*
 * Tests that create a DockerV1 and call executeV2 against a live Docker host, then compare the
 * rows of the tables it returns as strings. Each test makes a new collector, so no state carries
 * between runs. docker() runs the CLI to look up container IDs or to change swarm state. Tests
 * that move the audit file, rewrite daemon.json or join a swarm undo the change in a finally
 * block, and assert only afterwards, so a failed assertion cannot leave the host changed for later
 * tests.
 */
package unix.any.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.junit.Test;

/**
 * Runs the collector as the framework does, against the sample host that .ci/docker-host sets up.
 */
public class DockerV1Test {

	/**
	 * Host files that tests rewrite, delete or move aside, then restore.
	 */
	private static final String DAEMON_FILE = "/etc/docker/daemon.json";
	private static final String AUDIT_FILE = "/etc/audit/audit.rules";

	// The rows of a table after its header, each cell as text.
	private static List<List<String>> rows(Message[] messages, String table) {
		List<List<String>> rows = new ArrayList<>();
		for (Message message : messages) {
			if (message.getTableName().equals(table)) {
				// Index 0 of each data vector is the header row, so subList starts at 1. Rows from
				// every message with the given name are joined in message order.
				for (Object row : message.getDataVector().subList(1, message.getDataVector().size())) {
					List<String> cells = new ArrayList<>();
					for (Object cell : (Object[]) row) {
						// String.valueOf turns a null cell into the text "null", which is why
						// expected rows spell out "null" and not an empty string.
						cells.add(String.valueOf(cell));
					}
					rows.add(cells);
				}
			}
		}
		return rows;
	}

	private static String docker(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/docker"));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so a failing command returns its error text as output. The
		// exit status is never checked, so cleanup calls in finally blocks do not throw when there
		// is nothing to undo.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe cannot block the child. trim
		// removes the trailing newline so that an ID compares equal to a table cell.
		String output = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return output;
	}

	private static String id(String container) throws Exception {
		return docker("inspect", "--format", "{{.Id}}", container);
	}

	@Test
	public void daemonOptionsComeFromItsCommandLine() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_ENGINE_PROCESS_OPTIONS_V1");
		assertTrue(rows.contains(Arrays.asList("/usr/sbin/dockerd", "--icc", "false")));
		assertTrue(rows.contains(Arrays.asList("/usr/sbin/dockerd", "--pidfile", "/var/run/docker.pid")));
		assertTrue(rows.contains(Arrays.asList("/usr/sbin/dockerd", "--no-new-privileges", "No value")));
		assertTrue(rows.contains(Arrays.asList("/usr/sbin/dockerd", "--default-ulimit", "nofile=1024:2048")));
		// Exactly four rows means the daemon command line yields no options beyond these.
		assertEquals(4, rows.size());
	}

	@Test
	public void withNoDaemonOnlyThatErrorComesBack() throws Exception {
		// In a new PID namespace ps sees no dockerd.
		Process process = new ProcessBuilder("unshare", "--fork", "--pid", "--mount-proc",
				"java", "-cp", System.getProperty("java.class.path"), "com.ibm.jac.RunCollector", DockerV1.class.getName())
				.start();
		// Only stdout is read. RunCollector prints a table name, then each row as a tab and
		// Arrays.toString, so this output is one ERROR message with one single-cell row.
		String output = new String(process.getInputStream().readAllBytes());
		// Exit code 0 shows that the collector returned its error normally and did not throw.
		assertEquals(0, process.waitFor());
		assertEquals("ERROR\n\t[Docker daemon not found]\n", output);
	}

	@Test
	public void filesAttributesAndAuditRules() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_V1");
		// A certs.d entry comes first; no unit file rows come without systemd.
		assertEquals(Arrays.asList("/etc/docker/certs.d/registry.local:5000", "root", "root", "rwxr-xr-x", "false", "true"), rows.get(0));
		assertTrue(rows.contains(Arrays.asList("/var/run/docker.sock", "root", "docker", "rw-rw----", "true", "true")));
		assertTrue(rows.contains(Arrays.asList("/etc/docker/daemon.json", "root", "root", "rw-r--r--", "false", "true")));
		assertEquals(8, rows.size());

		// Without the audit file its path does not exist and no rule is known for any path.
		Path saved = Paths.get(AUDIT_FILE + ".saved");
		// Moved, not deleted, so the exact file returns in the finally block.
		Files.move(Paths.get(AUDIT_FILE), saved);
		try {
			rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_V1");
		} finally {
			Files.move(saved, Paths.get(AUDIT_FILE));
		}
		// All owner and mode cells are null for a path that is absent.
		assertTrue(rows.contains(Arrays.asList(AUDIT_FILE, "null", "null", "null", "null", "false")));
		assertTrue(rows.contains(Arrays.asList("/usr/bin/docker", "root", "root", "rwxr-xr-x", "null", "true")));
	}

	@Test
	public void bridgeNetworkHasIccOff() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_ENGINE_NETWORK_OPTIONS_V1");
		assertTrue(rows.contains(Arrays.asList("bridge", "false")));
	}

	@Test
	public void engineInfoFollowsSwarmAutolock() throws Exception {
		String table = "UNIX_DOCKER_ENGINE_INFO_V1";
		// Before any swarm exists, the table has exactly one row.
		assertEquals(Arrays.asList(Arrays.asList("false", "not used", "true")), rows(new DockerV1().executeV2(), table));
		try {
			docker("swarm", "init", "--autolock", "--advertise-addr", "127.0.0.1");
			assertEquals(Arrays.asList("false", "autolock", "true"), rows(new DockerV1().executeV2(), table).get(0));
			docker("swarm", "update", "--autolock=false");
			assertEquals(Arrays.asList("false", "not autolock", "true"), rows(new DockerV1().executeV2(), table).get(0));
		} finally {
			// Leaving a swarm does not remove the docker_gwbridge network that init created, so it
			// is removed here to restore the host's original networks.
			docker("swarm", "leave", "--force");
			docker("network", "rm", "docker_gwbridge");
		}
	}

	@Test
	public void daemonFileOptionsSkipArrays() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_DAEMON_FILE_OPTIONS_V1");
		assertTrue(rows.contains(Arrays.asList("log-level", "warn")));
		assertTrue(rows.contains(Arrays.asList("live-restore", "false")));
		// A nested object value is kept as compact JSON text.
		assertTrue(rows.contains(Arrays.asList("log-opts", "{\"max-size\":\"10m\"}")));
		// Three rows means no other key in the sample file yields a row.
		assertEquals(3, rows.size());
	}

	@Test
	public void brokenOrMissingDaemonFile() throws Exception {
		// The original bytes are kept so that the file is restored exactly.
		byte[] sample = Files.readAllBytes(Paths.get(DAEMON_FILE));
		Message[] broken;
		Message[] missing;
		try {
			// Truncated JSON that cannot be parsed.
			Files.write(Paths.get(DAEMON_FILE), "{\"log-level\": ".getBytes());
			broken = new DockerV1().executeV2();
			Files.delete(Paths.get(DAEMON_FILE));
			missing = new DockerV1().executeV2();
		} finally {
			// Write recreates the file, even after the delete above.
			Files.write(Paths.get(DAEMON_FILE), sample);
		}
		// The failing step returns only its own error message.
		assertEquals(1, broken.length);
		// An error message has no header, so its text is the first cell of row 0.
		assertTrue(((Object[]) broken[0].getDataVector().get(0))[0].toString().startsWith("Error in reading docker daemon.json file"));
		// A missing file is no error: its table gets one all-null row after the header.
		assertEquals(9, missing.length);
		assertEquals(Arrays.asList(Arrays.asList("null", "null")), rows(missing, "UNIX_DOCKER_DAEMON_FILE_OPTIONS_V1"));
	}

	@Test
	public void everyTableStartsWithItsHeader() {
		DockerV1 collector = new DockerV1();
		Message[] messages = collector.executeV2();
		CollectorTable[] tables = collector.getTables();
		// Messages must come in the same order as getTables, one for each table.
		assertEquals(tables.length, messages.length);
		for (int i = 0; i < tables.length; i++) {
			Object[] header = (Object[]) messages[i].getDataVector().get(0);
			assertEquals(tables[i].getColumns().size(), header.length);
			for (int j = 0; j < header.length; j++) {
				assertEquals(((CollectorTable.Column) tables[i].getColumns().get(j)).getName(), header[j]);
			}
		}
	}

	@Test
	public void containersSecuritySettings() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_CONTAINERS_INFO_V1");
		// An empty string here is a cell that held "" and differs from "null", which is a Java
		// null.
		assertTrue(rows.contains(Arrays.asList(id("sample-running"), "false", "", "private", "[\"no-new-privileges\"]",
				"", "64", "", "1000", "", "", "true")));
		// The cell holds the literal text "<no value>".
		assertTrue(rows.contains(Arrays.asList(id("sample-stopped"), "false", "", "private", "<no value>",
				"", "null", "", "", "", "", "false")));
	}

	@Test
	public void containerMounts() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_CONTAINERS_MOUNTS_V1");
		// The whole table is exactly one mount row, so the stopped container has none.
		assertEquals(Arrays.asList(Arrays.asList(id("sample-running"), "null", "bind", "/etc/docker", "/host-docker", "rprivate")), rows);
	}

	@Test
	public void containerPortsAndBindings() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_CONTAINERS_NETWORK_V1");
		String running = id("sample-running");
		assertTrue(rows.contains(Arrays.asList(running, "80", "127.0.0.1", "8080")));
		// An exposed port that is not published has no binding.
		assertTrue(rows.contains(Arrays.asList(running, "9000", "null", "null")));
		// Two rows in total: both belong to the running container.
		assertEquals(2, rows.size());
	}

	@Test
	public void processesOfRunningContainersOnly() throws Exception {
		List<List<String>> rows = rows(new DockerV1().executeV2(), "UNIX_DOCKER_CONTAINERS_PROCESSES_V1");
		// One row only: the stopped container contributes no process.
		assertEquals(1, rows.size());
		assertEquals(id("sample-running"), rows.get(0).get(0));
		// Column index 8 holds the process command line.
		assertEquals("sleep 100000", rows.get(0).get(8));
	}

	@Test
	public void debugLogsThroughTheSettingsFile() {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on, so log output reaches the buffer before it is read.
		System.setErr(new PrintStream(log, true));
		System.setProperty("collector.debug", "true");
		try {
			new DockerV1().executeV2();
		} finally {
			System.setErr(err);
			System.clearProperty("collector.debug");
			// Drops the log4j configuration that debug mode loaded, so later tests do not log at
			// DEBUG.
			LogManager.resetConfiguration();
		}
		// Checks the logger's line layout: a space, the host name, the level, the logger name,
		// then the message.
		assertTrue(log.toString().contains(" " + System.getProperty("host.name") + " DEBUG unix.any.docker.DockerV1 - executeV2() - starting execution"));
	}
}
