/*
 * Gathers Docker host and container settings into nine result tables: daemon command-line options,
 * ownership, permissions and audit coverage of Docker files, per-network inter-container
 * communication, engine info, container inspect fields, mounts, published ports, container
 * processes and daemon.json options. executeV2 builds one Message per table holding a header row,
 * then passes that shared array through six gathering steps in a fixed order, and each step
 * appends Object[] rows sized from TABLE_DEFINITION. A step that fails returns a one-element error
 * array, and executeV2 returns that array in place of all tables; otherwise any table left with
 * only its header gets a blank row. Every shell command goes through getOutputFromCommand, which
 * runs one line under /bin/sh -c and hands back stdout and stderr lines plus the exit code. The
 * file-path and container lists are instance fields that the steps only append to.
 */
package unix.any.docker;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implements the collector contract through executeV2, getTables, getParameters and
 * getReleaseNumber. TABLE_NAMES, TABLE_DEFINITION and the *_IDX constants are matched by position,
 * so all three must change together.
 */
public class DockerV1 extends CollectorV2 {

	/**
	 * Returned by getReleaseNumber and written to the debug log when executeV2 starts.
	 */
	private static final int RELEASE = 1;


	// General use strings
	protected static final String COLON = ":";
	protected static final String DASH = "-";
	protected static final String HASH = "#";
	protected static final String SPACE = " ";
	protected static final String EQUAL = "=";
	protected static final String QUOTE = "\"";
	protected static final String SINGLE_QUOTE = "'";
	protected static final String DOLLAR = "$";
	protected static final String QUESTIONSIGN = "?";
	protected static final String LEFT_SQUARE_BRACKET = "[";
	protected static final String SIGN = "_";
	protected static final String RIGHT_SQUARE_BRACKET = "]";
	protected static final String DOUBLEPOINT = ":";
	protected static final String COMMA = ",";
	protected static final char SLASH = '/';
	protected static final String EMPTY = "";
	protected static final String DOT = ".";
	protected static final String NOVALUE = "No value";
	protected static final String LOG_FILE_NAME = "Log4j.properties";
	protected static final String USR_DIR = "user.dir";
	/**
	 * Read once when the class loads. initLog4j builds the Log4j configuration path under this
	 * directory.
	 */
	protected static final String SYSTEM_USR_DIR = System.getProperty(USR_DIR);
	protected static final String HOST_NAME = "host.name";
	protected static final String DIR_CONFIG = "config";
	protected static final String DIR_SCRIPTS = "scripts";
	protected static final String FILE_SEPARATOR = "file.separator";
	protected static final String SYSTEM_FILE_SEPARATOR = System.getProperty(FILE_SEPARATOR);

	/**
	 * Set by initLog4j on every run to separator + "scripts" + separator + class name + separator
	 * + "config" + separator, using the platform separator.
	 */
	protected String configDir;

	// Commands
	private static final String UNIX_SHELL = "/bin/sh";
	private static final String SHELL_FLAG = "-c";
	private static final String PS_CMD = "ps ";
	private static final String EF_OPTION = "-ef ";
	/**
	 * The first grep keeps ps lines that mention dockerd in any letter case. The second drops the
	 * line for the first grep's own process. With no match, grep exits non-zero, and the pipeline
	 * reports the last command's status, which getDockerDaemonOptions reads as "daemon not found".
	 */
	private static final String GREP_CMD = "| grep -i dockerd | grep -v \"grep -i dockerd\"";
	/**
	 * Prints a single "FragmentPath=<unit file>" line for the named unit. findDockerFilesPath
	 * strips the prefix.
	 */
	private static final String SYSTEMCTL_CMD = "systemctl show -p FragmentPath ";
	private static final String DOCKER_CMD = "/usr/bin/docker ";
	private static final String INFO = "info";
	private static final String VERSION = " version ";
	private static final String QUIET_OPT = "--quiet ";
	private static final String ALL_OPT = "--all ";
	/**
	 * A Go template that makes docker version print only the server's experimental flag, as true
	 * or false, for Boolean.valueOf to parse.
	 */
	private static final String SERVER_EXPERIMENTAL = " --format '{{.Server.Experimental}}'";
	/**
	 * The result is judged only from the exit code and the stderr text, in getDockerSwarmInfo.
	 */
	private static final String SWARM_UNLOCK_KEY = "swarm unlock-key";
	/**
	 * Prints one network ID per line. Each ID is then passed to docker inspect.
	 */
	private static final String NETWORK_CMD = "network ls --quiet";

	// Docker attributes
	private static final String ID = "Id";
	private static final String MOUNTS = "Mounts";
	private static final String PRIVILEGED = "Privileged";
	private static final String HOST_CONFIG= "HostConfig";
	private static final String CONFIG = "Config";
	private static final String USERNS_MODE = "UsernsMode";
	private static final String IPC_MODE = "IpcMode";
	private static final String SECURITY_OPT = "SecurityOpt";
	private static final String CGROUP_PARENT = "CgroupParent";
	private static final String PIDS_LIMIT = "PidsLimit";
	private static final String UTS_MODE = "UTSMode";
	private static final String USER = "User";
	private static final String PID_MODE = "PidMode";
	private static final String APP_ARMOR_PROFILE = "AppArmorProfile";
	private static final String NETWORK_SETTINGS = "NetworkSettings";
	/**
	 * Field j fills row[j + 1] of the mounts table, so this order must match the MOUNT_NAME
	 * through MOUNT_PROPAGATION columns after CONTAINER_ID.
	 */
	private static final String[] MOUNTS_FIELDS = {"Name", "Type", "Source", "Destination", "Propagation"};

	/**
	 * Unit names passed to systemctl. When a unit reports an empty fragment path, the name itself
	 * is kept as the path.
	 */
	private static final String[] DOCKER_FILES = {"docker.service", "docker.socket"};

	protected static final int NORMAL_EXIT_CODE = 0;

	protected static final String DOCKER_CERTS_PATH = "/etc/docker/certs.d";
	protected static final String DOCKER_SOCK_PATH = "/var/run/docker.sock";
	protected static final String DOCKER_DAEMON_PATH = "/etc/docker/daemon.json";
	protected static final String DOCKER_DEFAULT_PATH = "/etc/default/docker";
	protected static final String DOCKER_PATH = "/etc/docker";
	protected static final String AUDIT_FILE_PATH = "/etc/audit/audit.rules";
	protected static final String DOCKER_BIN_PATH = "/usr/bin/docker";


	// messages
	protected static final String RELEASE_MSG = "Release: ";
	protected static final String END_EXEC_MSG = "ending execution";
	protected static final String START_EXEC_MSG = "starting execution";
	protected static final String DASH_MSG = " - ";
	protected static final String EXCEPTION_MSG = "Exception during collector instance execution: ";
	protected static final String RUN_COMMAND_MSG = "Running command: ";
	protected static final String READ_FILE_MSG = "Reading file: ";
	protected static final String READ_LINE_MSG = "Read line: ";
	protected static final String GET_FILE_ATTRIBUTES_MSG = "Get file attributes: ";
	protected static final String READ_ERROR_LINE_MSG = "Read error line: ";
	protected static final String PROCESS_LINE_MSG = "Process line: ";
	protected static final String SKIP_LINE_MSG = "Skip line: ";
	protected static final String PARAM_FOUND_MSG = "Parameter: {0}. Value: {1}";
	protected static final String ERROR_CODE_MSG = "Error code: ";
	protected static final String ERROR_MSG_MSG = "Error message: ";
	private static final String MSG_LOG4J_INIT_SUCCESS = "Log4J has been successfully initialized.";

	// Method names
	private static final String EXECUTE_METHOD_NAME = "executeV2()";
	private static final String FIND_DOCKER_FILES_PATH  = "findDockerFilesPath()";
	private static final String GET_DOCKER_DAEMON_OPTIONS = "getDockerDaemonOptions()";
	private static final String PREPARE_MESSAGES_METHOD_NAME = "prepareReturnMessages()";
	private static final String GET_OUTPUT_FROM_COMMAND_METHOD_NAME = "getOutputFromCommand()";
	private static final String READ_FILE_METHOD_NAME = "readFile()";
	private static final String GET_FILE_ATTRIBUTES_METHOD_NAME = "getFileAttributes()";
	private static final String GET_DOCKER_FILES_ATRIBUTES_METHOD_NAME = "getDockerFilesAtributes()";
	private static final String GET_DOCKER_ISECURE_REGISTRIES = "getDockerInsecureRegistries()";
	private static final String GET_DOCKER_SERVER_EXPERIMENTAL = "getDockerServerExperimental()";
	private static final String GET_DOCKER_NETWORK_OPTION = "getDockerNetworkOption()";
	private static final String GET_DOCKER_SWARM_INFO = "getDockerSwarmInfo()";
	private static final String GET_DOCKER_CONTAINERS_INFO = "getContainersInfo()";
	private static final String GET_DOCKER_CONTAINER_MOUNTS = "getConteinerMounts()";
	private static final String GET_DOCKER_CONTAINER_PORTS = "getConteinerPorts()";
	private static final String GET_DOCKER_CONTAINER_PROCESSES = "getConteinerProcesses()";
	private static final String READ_DOCKER_DAEMON_FILE = "readDockerDaemonFile()";

	/**
	 * One files-table row is written per entry, in insertion order. Entries are not deduplicated.
	 */
	private List<String> dockerFilesPaths = new LinkedList<String>();
	/**
	 * Container IDs from docker ps --quiet --all. Filled by getContainersList and iterated by
	 * getContainersInfo.
	 */
	private List<String> containers = new LinkedList<String>();

	/**
	 * IDs from docker ps --quiet without --all. Both lists come from the same quiet output format,
	 * so a contains() check on an entry of containers tells whether it is running.
	 */
	private List<String> runningContainers = new LinkedList<String>();
	protected final String COLLECTOR_NAME = this.getClass().getName();
	protected static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	/**
	 * prepareReturnMessages pairs name i with getTables()[i], and every gathering method writes to
	 * table[*_IDX]. Reordering this array without reordering TABLE_DEFINITION and the index
	 * constants would put rows under the wrong headers.
	 */
	private static final String[] TABLE_NAMES = {
		"UNIX_DOCKER_ENGINE_PROCESS_OPTIONS_V1",
		"UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_V1",
		"UNIX_DOCKER_ENGINE_NETWORK_OPTIONS_V1",
		"UNIX_DOCKER_ENGINE_INFO_V1",
		"UNIX_DOCKER_CONTAINERS_INFO_V1",
		"UNIX_DOCKER_CONTAINERS_MOUNTS_V1",
		"UNIX_DOCKER_CONTAINERS_NETWORK_V1",
		"UNIX_DOCKER_CONTAINERS_PROCESSES_V1",
		"UNIX_DOCKER_DAEMON_FILE_OPTIONS_V1"
	};

	/**
	 * Each inner array lists name, SQL type and size for one table. Row arrays are allocated with
	 * these lengths, so a column added here stays null unless the matching method sets it.
	 */
	private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION = {
		{new CollectorTable.Column("COMMAND", Types.VARCHAR, 64), 
			new CollectorTable.Column("OPTION", Types.VARCHAR, 64),
			new CollectorTable.Column("VALUE", Types.VARCHAR, 64)},
		{new CollectorTable.Column("PATH", Types.VARCHAR, 64),
			new CollectorTable.Column("USER_OWNER", Types.VARCHAR, 64),
			new CollectorTable.Column("GROUP_OWNER", Types.VARCHAR, 64),
			new CollectorTable.Column("PERMISSIONS", Types.VARCHAR, 16),
			new CollectorTable.Column("AUDIT_RULE", Types.BOOLEAN, 0),
			new CollectorTable.Column("FILE_EXIST", Types.BOOLEAN, 0)},
		{new CollectorTable.Column("NETWORK_NAME", Types.VARCHAR, 64),
			new CollectorTable.Column("ICC_ENABLE", Types.BOOLEAN, 0)},
		{new CollectorTable.Column("SERVER_EXPERIMENTAL", Types.BOOLEAN, 0),
			new CollectorTable.Column("SWARM_AUTOLOCK", Types.VARCHAR, 64),
			new CollectorTable.Column("INSECURE_REGISTRIES", Types.BOOLEAN, 0)},
		{new CollectorTable.Column("CONTAINER_ID", Types.VARCHAR, 64),
			new CollectorTable.Column("PRIVILEGED", Types.BOOLEAN, 0),
			new CollectorTable.Column("USERNS_MODE", Types.VARCHAR, 64),
			new CollectorTable.Column("IPC_MODE", Types.VARCHAR, 64),
			new CollectorTable.Column("SECURITY_OPT", Types.VARCHAR, 64),
			new CollectorTable.Column("CGROUP_PARENT", Types.VARCHAR, 64),
			new CollectorTable.Column("PIDS_LIMIT", Types.INTEGER, 0),
			new CollectorTable.Column("UTS_MODE", Types.VARCHAR, 64),
			new CollectorTable.Column("USER", Types.VARCHAR, 64),
			new CollectorTable.Column("PID_MODE", Types.VARCHAR, 64),
			new CollectorTable.Column("APP_ARMOR_PROFILE", Types.VARCHAR, 64),
			new CollectorTable.Column("RUNNING", Types.BOOLEAN, 0)},
		{new CollectorTable.Column("CONTAINER_ID", Types.VARCHAR, 64),
			new CollectorTable.Column("MOUNT_NAME", Types.VARCHAR, 64),
			new CollectorTable.Column("MOUNT_TYPE", Types.VARCHAR, 64),
			new CollectorTable.Column("MOUNT_SOURCE", Types.VARCHAR, 128),
			new CollectorTable.Column("MOUNT_DESTINATION", Types.VARCHAR, 128),
			new CollectorTable.Column("MOUNT_PROPAGATION", Types.VARCHAR, 64)},
		{new CollectorTable.Column("CONTAINER_ID", Types.VARCHAR, 64),
			new CollectorTable.Column("CONTAINER_PORT", Types.INTEGER, 0),
			new CollectorTable.Column("HOST_IP", Types.VARCHAR, 64),
			new CollectorTable.Column("HOST_PORT", Types.INTEGER, 0)},
		{new CollectorTable.Column("CONTAINER_ID", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_UID", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_PID", Types.INTEGER, 0),
			new CollectorTable.Column("PROCESS_PPID", Types.INTEGER, 0),
			new CollectorTable.Column("PROCESS_C", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_STIME", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_TTY", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_TIME", Types.VARCHAR, 64),
			new CollectorTable.Column("PROCESS_CMD", Types.VARCHAR, 64),
		},
		{new CollectorTable.Column("OPTION_NAME", Types.VARCHAR, 64),
			new CollectorTable.Column("OPTION_VALUE", Types.VARCHAR, 64)}
	};

	// tableNames index
	private static final int UNIX_DOCKER_ENGINE_PROCESS_OPTIONS_IDX = 0;
	private static final int UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_IDX = 1;
	private static final int UNIX_DOCKER_ENGINE_NETWORK_OPTIONS_IDX = 2;
	private static final int UNIX_DOCKER_ENGINE_INFO_IDX = 3;
	private static final int UNIX_DOCKER_CONTAINERS_INFO_IDX = 4;
	private static final int UNIX_DOCKER_CONTAINERS_MOUNTS_IDX = 5;
	private static final int UNIX_DOCKER_CONTAINERS_NETWORK_IDX = 6;
	private static final int UNIX_DOCKER_CONTAINERS_PROCESSES_IDX = 7;
	private static final int UNIX_DOCKER_DAEMON_FILE_OPTIONS_IDX = 8;

	/**
	 * Static, so one logger serves all instances. initLog4j reassigns it after loading the
	 * properties file.
	 */
	private static Logger log = Logger.getLogger(DockerV1.class);

	/**
	 * Forwards to the inherited entry tracing first. The debug line depends only on this class's
	 * logger level.
	 */
	public void logMethodEntry( String aMethodName ) {
		entry( this, aMethodName );
		if ( log.isDebugEnabled() ) {
			log.debug( aMethodName + " - " + START_EXEC_MSG );
		}
	}

	/**
	 * Mirror of logMethodEntry, pairing the inherited exit trace with a debug line.
	 */
	public void logMethodExit( String aMethodName ) {
		exit( this, aMethodName );
		if ( log.isDebugEnabled() ) {
			log.debug( aMethodName + " - " + END_EXEC_MSG );
		}
	}

	public void logDebug( String aMessage ) {
		if ( log.isDebugEnabled() ) {
			log.debug( aMessage );
		}
	}
	
	/**
	 * logException will write an entry into the log if and only if the 
	 * supplied logger is enabled at the ERROR level. 
	 * @param aLogger       The logger to write to.
	 * @param anException   The Exception that was thrown.
	 * @param aMethodName   The name of the method where the exception occurred.
	 */
	public void logException(Logger aLogger, Throwable anException, String aMethodName) {
		// The inherited stackTrace call runs at every log level. Only the two error lines below
		// depend on ERROR being enabled.
		stackTrace(anException, this, aMethodName);
		if (aLogger.isEnabledFor(Priority.ERROR)) {
			aLogger.error(EXCEPTION_MSG + anException);

			// The stack trace is rendered into a string so it goes to the log as one entry instead
			// of straight to stderr.
			StringWriter sw = new StringWriter();
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(sw);
				anException.printStackTrace(pw);
				aLogger.error(sw.toString());
				pw.close();
			}
			catch(Exception e) {};
		}
	}

	protected void logError(String aMsg) {
		if (log.isEnabledFor(Priority.ERROR)) {
			log.error(aMsg);
		}
	}

	/**
	 * Builds one Message per name and puts the column names from the table at the same index in as
	 * row 0. theTableNames must follow TABLE_NAMES order and be no longer than it, since
	 * getTables() is indexed with the same i. formEmptyRunContext relies on row 0 being this
	 * header.
	 */
	protected Message[] prepareReturnMessages(String[] theTableNames) {
		logMethodEntry(PREPARE_MESSAGES_METHOD_NAME);
		Message[] returnMessages = null;
		// for each table to be returned, add a Message object with a header row of column names
		returnMessages = new Message[theTableNames.length];
		String[] headers = null;
		Vector[] columns = new Vector[theTableNames.length];
		CollectorTable[] tables = this.getTables();
		for (int i=0;i<theTableNames.length;i++) {
			returnMessages[i] = new Message(theTableNames[i]);
			columns[i] = tables[i].getColumns();
			headers = new String[columns[i].size()];
			for (int j=0;j<columns[i].size();j++) {
				headers[j] = ((CollectorTable.Column)columns[i].elementAt(j)).getName();
			}
			returnMessages[i].getDataVector().addElement(headers);
	}
		logMethodExit(PREPARE_MESSAGES_METHOD_NAME);
		return returnMessages;
	}

	/**
	 * A data vector of size 1 holds only the header. It gets one all-null row as wide as its
	 * table; for example, a mounts table with no mounts gets a row of six nulls.
	 */
	protected Message[] formEmptyRunContext(Message[] theMessages) {
		Object[] row = null;
		CollectorTable[] tables = this.getTables();
		for (int i=0;i<theMessages.length;i++) {
			if (theMessages[i].getDataVector().size()==1) {
				// need to add empty row!
				row = new Object[tables[i].getColumns().size()];
				theMessages[i].getDataVector().add(row);
			}
		}
		return theMessages;
	}

	/**
	 * initLog4j runs first so the reassigned logger is in place before the entry trace. The steps
	 * run in the order below; the first one that returns a non-null array ends the run, and rows
	 * already gathered in messages are discarded.
	 */
	public Message[] executeV2(){
		initLog4j();
		logMethodEntry(EXECUTE_METHOD_NAME);
		logDebug(this.getClass().getName() + " Relesase: " + getReleaseNumber());
		Message[] messages = prepareReturnMessages(TABLE_NAMES);
		Message[] errorMessage = null;
		
		// Runs first, so when no dockerd process is found nothing else is queried.
		errorMessage = getDockerDaemonOptions(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		errorMessage = getDockerFilesAtributes(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		errorMessage = getDockerNetworkOption(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		errorMessage = getDockerInfo(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		errorMessage = readDockerDaemonFile(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		errorMessage = getContainersInfo(messages);
		if(errorMessage != null) {
			logMethodExit(EXECUTE_METHOD_NAME);
			return errorMessage;
		}
		
		// Blank rows are added only on this success path, never to an error result.
		messages = formEmptyRunContext(messages);
		logMethodExit(EXECUTE_METHOD_NAME);
		return messages;
	}

	/**
	 * Creates fresh CollectorTable objects on every call, from TABLE_NAMES and TABLE_DEFINITION at
	 * the same index.
	 */
	public CollectorTable[] getTables() {
		CollectorTable[] tables = new CollectorTable[TABLE_NAMES.length];
		for (int i=0;i<TABLE_NAMES.length;i++) {
			tables[i] = new CollectorTable(TABLE_NAMES[i]);
			for (int j=0;j<TABLE_DEFINITION[i].length;j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	/**
	 * The collector takes no parameters, so an empty Vector is returned.
	 */
	public Vector getParameters() {
		return new Vector<>();
	}

	public int getReleaseNumber() {
		return RELEASE;
	}

	private Message[] getDockerDaemonOptions(Message[] table) {
		logMethodEntry(GET_DOCKER_DAEMON_OPTIONS);
		Map<String, String> options = new HashMap<String, String>();
		List<String> lines = new ArrayList<String>();
		List<String> errors = new ArrayList<String>();
		Object[] row = null;
		try {
			String command = PS_CMD + EF_OPTION + GREP_CMD;
			int exitCode = getOutputFromCommand(command, lines, errors);
			// A non-zero status from the pipeline means grep matched nothing. Stderr lines are
			// logged before the single "Docker daemon not found" error is returned.
			if(exitCode != NORMAL_EXIT_CODE) {
				logError("Command " + command + SPACE + "exitCode" + COLON + SPACE + exitCode);
				errors.forEach(s -> logError(s));
				logError("Docker daemon not found");
				logMethodExit(GET_DOCKER_DAEMON_OPTIONS);
				Message[] ReturnErrors = {errorMessage("Docker daemon not found")};
				return ReturnErrors;
			}

			for (int i=0; i < lines.size(); i++) {
				String[] line = lines.get(i).replaceAll("\\s{2,}"," ").trim().split(SPACE);
				options = getOptionsValue(line);
				// One row per parsed option. A dockerd line with no dash-led arguments after the
				// command adds no rows, and the HashMap does not keep argument order.
				for (Map.Entry option : options.entrySet()) {
					row = new Object[TABLE_DEFINITION[UNIX_DOCKER_ENGINE_PROCESS_OPTIONS_IDX].length];
					row[0] = line[7];
					row[1] = option.getKey();
					row[2] = option.getValue();
					table[UNIX_DOCKER_ENGINE_PROCESS_OPTIONS_IDX].getDataVector().add(row);
				}
			}
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_DAEMON_OPTIONS);
			logMethodExit(GET_DOCKER_DAEMON_OPTIONS);
			Message[] ReturnErrors = {errorMessage("Error in getting docker daemon options")};
			return ReturnErrors;
		}
		logMethodExit(GET_DOCKER_DAEMON_OPTIONS);
		return null;
	}

	/**
	 * The path list is built in this order: entries of /etc/docker/certs.d when it is a directory,
	 * the systemd unit files, then the fixed Docker paths and the audit rules file itself. Each
	 * path gets one row with owner, group and permissions (left null when the file is missing),
	 * whether some audit rule names it, and whether it exists.
	 */
	private Message[] getDockerFilesAtributes(Message[] table) {
		logMethodEntry(GET_DOCKER_FILES_ATRIBUTES_METHOD_NAME);
		Object[] row = null;

		Path path = Paths.get(DOCKER_CERTS_PATH);
		try {
			if (Files.exists(path) && Files.isDirectory(path)) {
				try (Stream<Path> entries = Files.list(path)) {
					List<Path> p = entries.collect(Collectors.toList());
					p.forEach(s -> dockerFilesPaths.add(s.toAbsolutePath().toString()));
				}
			}

			findDockerFilesPath();
			dockerFilesPaths.add(DOCKER_CERTS_PATH);
			dockerFilesPaths.add(DOCKER_DAEMON_PATH);
			dockerFilesPaths.add(DOCKER_DEFAULT_PATH);
			dockerFilesPaths.add(DOCKER_SOCK_PATH);
			dockerFilesPaths.add(DOCKER_PATH);
			dockerFilesPaths.add(DOCKER_BIN_PATH);
			dockerFilesPaths.add(AUDIT_FILE_PATH);

			// Blank and "#" lines are dropped. The result is null when the rules file is missing,
			// unreadable or has no rule lines.
			List<String> rules = readFile(AUDIT_FILE_PATH, true);

			// Shared across the loop. getFileAttributes supplies owner, group and permissions for
			// each existing file, so every putAll overwrites the previous file's values.
			Map<String, String> file_attributes = new HashMap<String, String>();
			for (String file : dockerFilesPaths) {
				Boolean fileExist = Files.exists(Paths.get(file));
				row = new Object[TABLE_DEFINITION[UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_IDX].length];
				row[0] = file;
				if (fileExist) {
					file_attributes.putAll(getFileAttributes(file));
					row[1] = file_attributes.get("owner");
					row[2] = file_attributes.get("group");
					row[3] = file_attributes.get("permissions");
				}

				// A rule counts when it contains the path followed by a space. "-w /usr/bin/docker
				// -k docker" matches /usr/bin/docker, but a line ending right after the path does
				// not. The cell is null when readFile returned null, as opposed to false when
				// rules exist and none match.
				row[4] = (rules != null) ? rules.stream().anyMatch(s-> s.contains(file + SPACE)) : null;
				row[5] = fileExist;

				table[UNIX_DOCKER_ENGINE_FILES_ATTRIBUTES_IDX].getDataVector().add(row);
			}
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_FILES_ATRIBUTES_METHOD_NAME);
			logMethodExit(GET_DOCKER_FILES_ATRIBUTES_METHOD_NAME);
			Message[] ReturnErrors = {errorMessage("Error in getting docker files attributes" + e.getMessage())};
			return ReturnErrors;
		}
		logMethodExit(GET_DOCKER_FILES_ATRIBUTES_METHOD_NAME);
		return null;
	}

	/**
	 * Produces exactly one row. An exception from any of the three helpers becomes this step's
	 * error message, with the exception text appended.
	 */
	private Message[] getDockerInfo(Message[] table) {
		Object[] row = null;
		try {
			row = new Object[TABLE_DEFINITION[UNIX_DOCKER_ENGINE_INFO_IDX].length];
			row[0] = getDockerServerExperimental();
			row[1] = getDockerSwarmInfo();
			// True when docker info listed at least one entry under the insecure registries
			// header.
			row[2] = (getDockerInsecureRegistries().isEmpty()) ? false : true;
			table[UNIX_DOCKER_ENGINE_INFO_IDX].getDataVector().add(row);
		} catch (Exception e) {
			logException(log, e, "getDockerInfo");
			Message[] ReturnErrors = {errorMessage("Error in getting docker info " + e.getMessage())};
			return ReturnErrors;
		}
		return null;
	}

	/**
	 * Parses the text output of docker info, and throws when the command exits non-zero. On
	 * success it returns the collected entries, which may be empty.
	 */
	private List<String> getDockerInsecureRegistries() throws Exception {
		logMethodEntry(GET_DOCKER_ISECURE_REGISTRIES);
		List<String> lines = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		List<String> insecRegistries = new LinkedList<>();
		try {
			int exitCode = getOutputFromCommand(DOCKER_CMD + INFO, lines, errors);
			if(exitCode != NORMAL_EXIT_CODE) {
				throw new Exception("Error in geting insecure registries");
			}

			// The header is found with or without indentation. When it is missing, indexOf gives
			// -1, so the scan starts at line 0. Registry entries are the lines under the header
			// that are indented deeper than it, and the first line that is not ends the list.
			List<String> trimmed = lines.stream().map(String::trim).collect(Collectors.toList());
			int insec_pos = trimmed.indexOf("Insecure Registries:");
			int indent = (insec_pos < 0) ? 0 : lines.get(insec_pos).indexOf(trimmed.get(insec_pos));
			for(int i = insec_pos + 1; i < lines.size(); i++) {
				String k = lines.get(i);
				if(k.indexOf(trimmed.get(i)) <= indent) {
					break;
				}
				insecRegistries.add(trimmed.get(i));
			}

			logDebug("Insecure Registries: " + insecRegistries);
			return insecRegistries;
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_ISECURE_REGISTRIES);
			logMethodExit(GET_DOCKER_ISECURE_REGISTRIES);
			throw e;
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other first output
	 * line counts as false. A non-zero exit or empty output throws instead.
	 */
	private Boolean getDockerServerExperimental() throws Exception {
		logMethodEntry(GET_DOCKER_SERVER_EXPERIMENTAL);
		List<String> lines = new LinkedList<>();
		List<String> errors = new LinkedList<>();
		Boolean experimentalProperty = false;
		try {
			int exitCode = getOutputFromCommand(DOCKER_CMD + VERSION + SERVER_EXPERIMENTAL, lines, errors);
			if(exitCode != NORMAL_EXIT_CODE || lines.isEmpty()) {
				throw new Exception("Error in geting status of experimental features on the Docker Server");
			}
			experimentalProperty = Boolean.valueOf(lines.get(0).trim());
			logDebug("Server Experimental" + " = " + experimentalProperty);
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_SERVER_EXPERIMENTAL);
			logMethodExit(GET_DOCKER_SERVER_EXPERIMENTAL);
			throw e;
		}
		logMethodExit(GET_DOCKER_SERVER_EXPERIMENTAL);
		return experimentalProperty;
	}

	/**
	 * The exit code and stderr decide the result. Exit 0 (a key was printed) gives "autolock", and
	 * so does a failure whose stderr says the swarm is encrypted. Otherwise "no unlock key is set"
	 * gives "not autolock", "node is not a swarm manager" gives "not used", and any other failure
	 * leaves the empty string.
	 */
	private String getDockerSwarmInfo() throws Exception {
		logMethodEntry(GET_DOCKER_SWARM_INFO);
		List lines = new Vector();
		List errors = new Vector();
		String swarmAutolock = EMPTY;
		try {
			int exitCode = getOutputFromCommand(DOCKER_CMD + SWARM_UNLOCK_KEY, lines, errors);
			// errors.toString() is the list's bracketed form, so each phrase is searched across
			// all stderr lines at once.
			if((exitCode != NORMAL_EXIT_CODE) && !(errors.toString().contains("Swarm is encrypted"))) {
				if(errors.toString().contains("no unlock key is set") ) {
					swarmAutolock = "not autolock";
				} else if (errors.toString().contains("node is not a swarm manager")) {
					swarmAutolock = "not used";
				}
			} else {
				swarmAutolock = "autolock";
			}
			return swarmAutolock;
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_SWARM_INFO);
			logMethodExit(GET_DOCKER_SWARM_INFO);
			throw e;
		}

	}

	/**
	 * Lists network IDs, then inspects each one. A row is added only for networks whose Options
	 * carry the bridge enable_icc key. A failed or empty listing returns an error; the exit codes
	 * of the per-network inspect calls are not checked.
	 */
	private Message[] getDockerNetworkOption(Message[] table) {
		logMethodEntry(GET_DOCKER_NETWORK_OPTION);
		List<String> lines = new LinkedList<>();
		List<String> errors = new LinkedList<>();
		Map<String, String> networkOptions = new HashMap<>();
		Object[] row = null;
		try {
			int exitCode = getOutputFromCommand(DOCKER_CMD + NETWORK_CMD, lines, errors);
			if ((exitCode != NORMAL_EXIT_CODE) || (lines.isEmpty())) {
				logMethodExit(GET_DOCKER_NETWORK_OPTION);
				Message[] ReturnErrors = {errorMessage("Error in command: " + DOCKER_CMD + NETWORK_CMD)};
				return ReturnErrors;
			}

			// The IDs are copied because lines is cleared and refilled by each inspect call inside
			// the loop. Iterating lines directly while clearing it would break the loop.
			List<String> nets = new ArrayList<String>();
			nets.addAll(lines);
			for (String net : nets) {
				lines.clear();
				getOutputFromCommand(DOCKER_CMD + "inspect " + net, lines, errors);
				ObjectMapper mapper = new ObjectMapper();
				StringBuilder s = new StringBuilder();
				for (String string : lines) {
					s.append(string);
				}
				logDebug("Get network's JSON object");
				// docker inspect prints a JSON array, and get(0) takes its only element. The lines
				// are joined without separators, which JSON parsing accepts.
				JsonNode network = mapper.readValue(s.toString(), JsonNode.class).get(0);
				if(network.get("Options").has("com.docker.network.bridge.enable_icc")) {
					logDebug("Network: " + network.get("Name").asText() + " " + "icc: " + network.get("Options").get("com.docker.network.bridge.enable_icc").asBoolean());
					row = new Object[TABLE_DEFINITION[UNIX_DOCKER_ENGINE_NETWORK_OPTIONS_IDX].length];
					row[0] = network.get("Name").asText();
					// The option value is text such as "false", which asBoolean turns into a
					// boolean.
					row[1] = network.get("Options").get("com.docker.network.bridge.enable_icc").asBoolean();
					table[UNIX_DOCKER_ENGINE_NETWORK_OPTIONS_IDX].getDataVector().add(row);
				}
			}
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_NETWORK_OPTION);
			logMethodExit(GET_DOCKER_NETWORK_OPTION);
			Message[] ReturnErrors = {errorMessage("Error in getting network options")};
			return ReturnErrors;
		}
		logMethodExit(GET_DOCKER_NETWORK_OPTION);
		return null;
	}

	private Message[] readDockerDaemonFile(Message[] table) {
		logMethodEntry(READ_DOCKER_DAEMON_FILE);
		try {
			List<String> lines = readFile(DOCKER_DAEMON_PATH, true);
			if (lines == null) {
				logMethodExit(READ_DOCKER_DAEMON_FILE);
				return null;
			}

			ObjectMapper mapper = new ObjectMapper();
			StringBuilder s = new StringBuilder();
			for (String string : lines) {
				s.append(string);
			}
			logDebug("Get daemon file JSON object");
			Map<String, JsonNode> jsonMap = mapper.readValue(s.toString(), new TypeReference<Map<String, JsonNode>>(){});
			for (Map.Entry<String, JsonNode> entry : jsonMap.entrySet()) {
				// Array-valued options are skipped. Object values are stored as their JSON text.
				if (!entry.getValue().isArray()) {
					String value = entry.getValue().isObject() ? entry.getValue().toString() : entry.getValue().asText();
					logDebug("Option: " + entry.getKey() + " Value: " + value);
					Object[] row = new Object[TABLE_DEFINITION[UNIX_DOCKER_DAEMON_FILE_OPTIONS_IDX].length];
					row[0] = entry.getKey();
					row[1] = value;
					table[UNIX_DOCKER_DAEMON_FILE_OPTIONS_IDX].getDataVector().add(row);
				}
			}
		} catch (Exception e) {
			logException(log, e, READ_DOCKER_DAEMON_FILE);
			logMethodExit(READ_DOCKER_DAEMON_FILE);
			Message[] ReturnErrors = {errorMessage("Error in reading docker daemon.json file" + e.getMessage())};
			return ReturnErrors;
		}
		return null;
	}

	/**
	 * Fills the containers and runningContainers lists first, then inspects each container. Every
	 * container gets an info row plus mount and port rows; process rows are added only for running
	 * containers. Any exception, including one from a helper, ends the step with a single error
	 * message.
	 */
	private Message[] getContainersInfo(Message[] table) {
		logMethodEntry(GET_DOCKER_CONTAINERS_INFO);
		try {
			getContainersList();
			for (String cont : containers) {
				List<String> lines = new LinkedList<>();
				List<String> errors = new LinkedList<>();
				getOutputFromCommand(DOCKER_CMD + "inspect " + cont, lines, errors);

				ObjectMapper mapper = new ObjectMapper();
				StringBuilder s = new StringBuilder();
				for (String string : lines) {
					s.append(string);
				}
				logDebug("Get container's JSON object");
				JsonNode container = mapper.readValue(s.toString(), JsonNode.class).get(0);
				Object[] row = new Object[TABLE_DEFINITION[UNIX_DOCKER_CONTAINERS_INFO_IDX].length];

				row[0] = container.get(ID).asText();
				row[1] = container.get(HOST_CONFIG).get(PRIVILEGED).asText();
				row[2] = container.get(HOST_CONFIG).get(USERNS_MODE).asText();
				row[3] = container.get(HOST_CONFIG).get(IPC_MODE).asText();
				JsonNode sec = container.get(HOST_CONFIG).get(SECURITY_OPT);
				// A JSON null becomes the text "<no value>". Otherwise the JsonNode itself is
				// stored, whose string form is JSON text such as ["seccomp=unconfined"].
				row[4] = (sec.getNodeType() == JsonNodeType.NULL) ? "<no value>" : sec;
				row[5] = container.get(HOST_CONFIG).get(CGROUP_PARENT).asText();
				// Stored as the text of the JSON value, although the column is declared INTEGER.
				row[6] = container.get(HOST_CONFIG).get(PIDS_LIMIT).asText();
				row[7] = container.get(HOST_CONFIG).get(UTS_MODE).asText();
				row[8] = container.get(CONFIG).get(USER).asText();
				row[9] = container.get(HOST_CONFIG).get(PID_MODE).asText();
				row[10] = container.get(APP_ARMOR_PROFILE).asText();
				// The ID as printed by docker ps --quiet is looked up in the running list taken
				// from the same command without --all.
				row[11] = runningContainers.contains(cont);
				table[UNIX_DOCKER_CONTAINERS_INFO_IDX].getDataVector().add(row);
				getConteinerMounts(container, table);
				getConteinerPorts(container, table);
				if (runningContainers.contains(cont)) {
					getContainerProcesses(container, table);
				}

				logDebug("Container information getted");
			}

		} catch (Exception e) {
			logException(log, e, GET_DOCKER_CONTAINERS_INFO);
			logMethodExit(GET_DOCKER_CONTAINERS_INFO);
			Message[] ReturnErrors = {errorMessage("Error in getting containers info")};
			return ReturnErrors;
		}
		logMethodExit(GET_DOCKER_CONTAINERS_INFO);
		return null;
	}

	private void getConteinerPorts(JsonNode container, Message[] table) {
		logMethodEntry(GET_DOCKER_CONTAINER_PORTS);
		logDebug("Get container's ports JSON object");
		JsonNode ports = container.get(NETWORK_SETTINGS).get("Ports");

		for (Iterator<Map.Entry<String, JsonNode>> ports_iter = ports.fields(); ports_iter.hasNext(); ) {
			logDebug("Start getting information about container port");
			Map.Entry<String, JsonNode> port = ports_iter.next();
			Object[] row = new Object[TABLE_DEFINITION[UNIX_DOCKER_CONTAINERS_NETWORK_IDX].length];
			row[0] = container.get(ID).asText();
			row[1] = port.getKey().substring(0, port.getKey().indexOf('/'));
			if (!port.getValue().isNull()) {
				row[2] = port.getValue().get(0).get("HostIp").asText();
				row[3] = port.getValue().get(0).get("HostPort").asText();
			}
			table[UNIX_DOCKER_CONTAINERS_NETWORK_IDX].getDataVector().add(row);
			logDebug("Information about container port getted");
		}
		logMethodExit(GET_DOCKER_CONTAINER_PORTS);
	}

	/**
	 * Adds one row per element of the Mounts array. A field that is absent from a mount leaves its
	 * cell null, which is why has() is checked first.
	 */
	private void getConteinerMounts(JsonNode container, Message[] table) {
		logMethodEntry(GET_DOCKER_CONTAINER_MOUNTS);
		logDebug("Get container's mounts JSON object");
		JsonNode mounts = container.get(MOUNTS);

		for (int i = 0; i < mounts.size(); i++) {
			logDebug("Start getting information about container mount");
			JsonNode mount = mounts.get(i);
			Object[] row = new Object[TABLE_DEFINITION[UNIX_DOCKER_CONTAINERS_MOUNTS_IDX].length];
			row[0] = container.get(ID).asText();

			for (int j = 0; j < MOUNTS_FIELDS.length; j++) {
				if (mount.has(MOUNTS_FIELDS[j])) {
					row[j + 1] = mount.get(MOUNTS_FIELDS[j]).asText();
				}
			}

			table[UNIX_DOCKER_CONTAINERS_MOUNTS_IDX].getDataVector().add(row);
			logDebug("Information about container mount getted");
		}
		logMethodExit(GET_DOCKER_CONTAINER_MOUNTS);
	}

	private void getContainerProcesses(JsonNode container, Message[] table) {
		logMethodEntry(GET_DOCKER_CONTAINER_PROCESSES);
		List<String> lines = new LinkedList<>();
		List<String> errors = new LinkedList<>();

		String id = container.get(ID).asText();
		try {
			getOutputFromCommand(DOCKER_CMD + "container top " + id, lines, errors);
		} catch (Exception e) {
			logException(log, e, GET_DOCKER_CONTAINER_PROCESSES);
			logMethodExit(GET_DOCKER_CONTAINER_PROCESSES);
		}
		for (int i = 1; i < lines.size(); i++) {
			// Columns are taken in docker top's default order UID PID PPID C STIME TTY TIME CMD.
			// The split stops at CMD, so row[8] holds the whole command.
			String[] line = lines.get(i).replaceAll("\\s{2,}"," ").trim().split(SPACE, 8);
			Object[] row = new Object[TABLE_DEFINITION[UNIX_DOCKER_CONTAINERS_PROCESSES_IDX].length];
			row[0] = id;
			row[1] = line[0].trim();
			row[2] = line[1].trim();
			row[3] = line[2].trim();
			row[4] = line[3].trim();
			row[5] = line[4].trim();
			row[6] = line[5].trim();
			row[7] = line[6].trim();
			row[8] = line[7].trim();
			table[UNIX_DOCKER_CONTAINERS_PROCESSES_IDX].getDataVector().add(row);
		}
		logMethodExit(GET_DOCKER_CONTAINER_PROCESSES);
	}

	/**
	 * Running through /bin/sh -c lets commands contain pipes and quotes. Stdout is read to the end
	 * before waitFor, and stderr is read after the exit. Lines are appended to the caller's lists,
	 * and the exit code is returned without being judged. On an exception, its message is added to
	 * theErrors before it is rethrown.
	 */
	private int getOutputFromCommand(final String command, List<String> theLines, List<String> theErrors)
			throws Exception {
		if (command == null || command.isEmpty()) {
			logError("No command to run");
			logMethodExit(GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
		}
		logMethodEntry(GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
		logDebug(RUN_COMMAND_MSG + command);

		Process process = null;
		int exitCode = 0;
		try {
			ProcessBuilder pb = new ProcessBuilder(UNIX_SHELL, SHELL_FLAG, command);
			process = pb.start();

			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					BufferedReader er = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {

				List<String> output = br.lines().collect(Collectors.toList());
				output.forEach(line -> logDebug(READ_LINE_MSG + line));
				theLines.addAll(output);

				exitCode = process.waitFor();

				List<String> error = er.lines().collect(Collectors.toList());
				error.forEach(line -> logDebug(READ_ERROR_LINE_MSG + line));
				theErrors.addAll(error);
			}

		} catch (Exception e) {
			final String msg = e.getMessage();
			if (theErrors != null) {
				theErrors.add(msg);
			}
			logException(log, e, GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
			logMethodExit(GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
			throw e;
		} finally {
			// Runs on both paths. After a normal waitFor the process has already exited, so this
			// only releases it.
			if (process != null) { // now stop the process
				process.destroy();
			}
		}
		logMethodExit(GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
		return exitCode;
	}

	/**
	 * Scans tokens from index 8, past the ps -ef columns and the command. A "-k=v" token is split
	 * at its first '='. A dash-led token without '=' takes the next token as its value and skips
	 * it, unless that token also starts with a dash or there is none, giving "No value". Other
	 * tokens are ignored. A repeated key keeps the last value: "--dns a --dns b" gives --dns=b.
	 */
	private Map<String, String> getOptionsValue(String[] options) {
		Map<String, String> states = new HashMap<String, String>();
		for (int i = 8; i < options.length ; i++) {
			if ( options[i].startsWith(DASH) ) {
				int idx = options[i].indexOf(EQUAL);
				if ( idx != -1 ) {
					states.put(options[i].substring(0, idx), options[i].substring(idx + 1));
				} else if ( i + 1 < options.length ){
					if ( !options[i + 1].startsWith(DASH) ) {
						states.put(options[i], options[i + 1]);
						i++;
					} else {
						states.put(options[i], NOVALUE);
					}
				} else {
					states.put(options[i], NOVALUE);
				}
			}
		}
		return states;
	}

	/**
	 * Returns null rather than an empty list when the file is missing, unreadable or yields no
	 * lines, so callers test for null. With anIgnoreComments, blank lines and lines whose trimmed
	 * text starts with "#" are dropped. Read errors are logged and rethrown.
	 */
	private List<String> readFile(String aFileName, boolean anIgnoreComments)
			throws Exception
	{
		logMethodEntry(READ_FILE_METHOD_NAME);
		Path file = Paths.get(aFileName);
		List lines = new Vector();
		if (Files.exists(file) && Files.isReadable(file)) {
			logDebug(READ_FILE_MSG + aFileName);
			try {
				if (!anIgnoreComments) {
					lines = Files.readAllLines(file);
				} else {
					try (Stream<String> fileLines = Files.lines(file)) {
						List<String> collect = fileLines
								.filter(line -> !line.trim().isEmpty()
										&& !line.trim().startsWith(HASH))
								.collect(Collectors.toList());
						lines.addAll(collect);
					}
				}
			} 
			catch (Exception e) {
				logException(log, e, READ_FILE_METHOD_NAME);
				logMethodExit(READ_FILE_METHOD_NAME);
				throw e;
			}
		} else {
			logDebug("File " + aFileName + " not exist or not readable");
		}
		if (lines.size() == 0) {
			lines = null;
		}
		logMethodExit(READ_FILE_METHOD_NAME);
		return lines;
	}

	/**
	 * Returns "owner" and "group" as principal objects, not strings, plus "permissions" as text
	 * such as "rw-r--r--". Returns null when the file does not exist. Reading POSIX attributes
	 * requires a POSIX file system; any exception is logged and rethrown.
	 */
	private Map getFileAttributes(String aFileName) throws Exception {
		logMethodEntry(GET_FILE_ATTRIBUTES_METHOD_NAME);
		Path file = Paths.get(aFileName);
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (Files.exists(file)) {
			logDebug(GET_FILE_ATTRIBUTES_MSG + aFileName);
			try {
				Map<String, Object> owners = Files.readAttributes(file, "posix:" + "owner,group");
				Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
				attributes.putAll(owners);
				attributes.put("permissions", PosixFilePermissions.toString(permissions));
				logDebug(
						"Attributes of file " + aFileName + ":" + SPACE + attributes);
			}
			catch (Exception e) {
				logException(log, e, GET_FILE_ATTRIBUTES_METHOD_NAME);
				logMethodExit(GET_FILE_ATTRIBUTES_METHOD_NAME);
				throw e;
			}
		}
		if (attributes.size() == 0) {
			attributes = null;
		}
		logMethodExit(GET_FILE_ATTRIBUTES_METHOD_NAME);
		return attributes;
	}

	/**
	 * For each unit, "FragmentPath=/lib/systemd/system/docker.service" adds that path, and an
	 * empty "FragmentPath=" adds the unit name itself. The exit code is not checked, and lines is
	 * cleared so each unit sees only its own output.
	 */
	private void findDockerFilesPath() throws Exception {
		logMethodEntry(FIND_DOCKER_FILES_PATH);
		List<String> lines = new ArrayList<String>();
		List<String> errors = new ArrayList<String>();
		for (String file : DOCKER_FILES) {
			getOutputFromCommand(SYSTEMCTL_CMD + file, lines, errors);
			for (String str : lines ) {
				str = str.replaceAll("FragmentPath=", EMPTY);
				logDebug(file + SPACE + str);
				if(!str.isEmpty()) {
					dockerFilesPaths.add(str);
				} else {
					dockerFilesPaths.add(file);
				}
			}
			lines.clear();
		}
		logMethodExit(FIND_DOCKER_FILES_PATH);
	}

	/**
	 * Two passes share the lines buffer, so it is cleared between them. The first pass fills
	 * containers with every container; the second fills runningContainers with the running ones
	 * only.
	 */
	private void getContainersList() throws Exception {
		List<String> lines = new LinkedList<>();
		List<String> errors = new LinkedList<>();
		getOutputFromCommand(DOCKER_CMD + PS_CMD + QUIET_OPT + ALL_OPT, lines, errors);
		for (String string : lines) {
			containers.add(string.trim());
		}
		lines.clear();
		getOutputFromCommand(DOCKER_CMD + PS_CMD + QUIET_OPT, lines, errors);
		for (String string : lines) {
			runningContainers.add(string.trim());
		}
	}

	/**
	 * With user.dir "/opt/c", the file looked for is
	 * "/opt/c/scripts/unix.any.docker.DockerV1/config/Log4j.properties". When that file is absent,
	 * nothing is configured and the logger is left as it was.
	 */
	protected void initLog4j() {
		configDir = SYSTEM_FILE_SEPARATOR + DIR_SCRIPTS + SYSTEM_FILE_SEPARATOR + this.getClass().getName()
				+ SYSTEM_FILE_SEPARATOR + DIR_CONFIG + SYSTEM_FILE_SEPARATOR;

		String absoluteFilePath = SYSTEM_USR_DIR + configDir + LOG_FILE_NAME;
		File file = new File(absoluteFilePath);
		if (file.exists()) {
			try {
				// Sets host.name before configure, so the properties file can refer to it.
				setLog4jEnv();
				PropertyConfigurator.configure(absoluteFilePath);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// When the collector.debug system property is "true", the root logger and every logger
			// that exists at this point are raised to DEBUG.
			if ("true".equalsIgnoreCase(System.getProperty("collector.debug", "false"))) {
				Logger.getRootLogger().setLevel(Level.DEBUG);
				@SuppressWarnings("unchecked")
				Enumeration<Logger> currentLoggers = LogManager.getCurrentLoggers();
				if (currentLoggers != null) {
					while (currentLoggers.hasMoreElements()) {
						Logger configuredLogger = currentLoggers.nextElement();
						configuredLogger.setLevel(Level.DEBUG);
					}
				}
			}

			log = Logger.getLogger(DockerV1.class);
			if (log.isDebugEnabled()) {
				log.debug(MSG_LOG4J_INIT_SUCCESS);
			}
		}
	}

	/**
	 * Keeps only the text before the first dot of the local host name, so "alpha.beta" becomes
	 * "alpha". A name without a dot is kept whole.
	 */
	private void setLog4jEnv() throws UnknownHostException {
		final InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();
		int idx = -1;
		if ((idx = hostname.indexOf(DOT)) > -1)
			hostname = hostname.substring(0, idx);
		System.setProperty(HOST_NAME, hostname);
	}

}
