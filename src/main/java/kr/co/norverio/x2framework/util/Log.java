/*
 * Keeps one append-mode log file per name, with the name's PrintWriter and File held in two static
 * maps; a call without a name uses the application context name. Each write first checks the
 * level's flag in the logging config. It then rotates the file when its date suffix is no longer
 * today's, and opens the writer lazily when none is open. Last, it prints one timestamped line
 * such as "[yyyy-MM-dd HH:mm:ss] [Info] text" and flushes it. Every public method that reads or
 * changes the maps is synchronized on the class, so writes from several threads go one at a time.
 */
package kr.co.norverio.x2framework.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Message;

public class Log {
	/**
	 * Kept in step with logWriterMap: open adds to both maps and close(name) removes from both,
	 * keyed by the same name.
	 */
	private static Map<String, File> logFileMap = new HashMap<String, File>();
	private static Map<String, PrintWriter> logWriterMap = new HashMap<String, PrintWriter>();

	private Log() {
	}

	public static synchronized void open() throws IOException {
		open(AppContext.getInstance().getContextName());
	}

	public static synchronized void open(String name) throws IOException {
		// An open log for this name makes this a no-op, so changing the file needs close(name)
		// first, which is what reopen(name) does.
		if (logFileMap.get(name) != null) {
			return;
		}

		final String logDir = AppContext.getInstance().getDefaultLogPath();
		// For name "app" this gives "app.log." followed by today's yyyyMMdd, so each day gets its
		// own file in the default log directory.
		final String filename = getLogFilename(name);

		File file = new File(logDir + "/" + filename);
		boolean isDirectoryCreated = file.getParentFile().mkdirs();
		if (isDirectoryCreated == false
				&& file.getParentFile().exists() == false
				|| file.getParentFile().isDirectory() == false) {
			throw new IOException(X2Message.getInstance().getInternalMessage(
					"M0033"));
		}

		PrintWriter writer = null;
		try {
			// Append mode lets a restart on the same day carry on writing to the existing file
			// instead of truncating it.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file
					.getPath(), true))); // append true
		} catch (IOException ioe) {
			System.out.println(X2Message.getInstance().getInternalMessage(
					"M0034")
					+ file.getCanonicalPath());
			ioe.printStackTrace();
			// The error is rethrown after the maps are left unchanged, so a later write tries to
			// open the file again.
			throw ioe;
		}

		// The name is registered only after the writer exists, so the maps never hold a name
		// without a writer.
		logFileMap.put(name, file);
		logWriterMap.put(name, writer);
	}

	public static void error(String message) {
		write(LOG_LEVEL_ERROR, message);
	}

	public static void warn(String message) {
		write(LOG_LEVEL_WARN, message);
	}

	public static void info(String message) {
		write(LOG_LEVEL_INFO, message);
	}

	public static void debug(String message) {
		write(LOG_LEVEL_DEBUG, message);
	}

	public static void error(String name, String message) {
		write(name, LOG_LEVEL_ERROR, message);
	}

	public static void warn(String name, String message) {
		write(name, LOG_LEVEL_WARN, message);
	}

	public static void info(String name, String message) {
		write(name, LOG_LEVEL_INFO, message);
	}

	public static void debug(String name, String message) {
		write(name, LOG_LEVEL_DEBUG, message);
	}

	public static synchronized void write(int level, String message) {
		write(AppContext.getInstance().getContextName(), level, message);
	}

	public static synchronized void write(String name, int level,
			String message) {
		// Each level is dropped when its own flag is off. A level outside 1 to 4 matches no branch
		// and is written with an empty level label.
		if (level == LOG_LEVEL_ERROR
				&& AppConfig.getInstance().getLoggingConfig()
						.isErrorLogEnabled() == false
				|| level == LOG_LEVEL_WARN
				&& AppConfig.getInstance().getLoggingConfig()
						.isWarnLogEnabled() == false
				|| level == LOG_LEVEL_INFO
				&& AppConfig.getInstance().getLoggingConfig()
						.isInfoLogEnabled() == false
				|| level == LOG_LEVEL_DEBUG
				&& AppConfig.getInstance().getLoggingConfig()
						.isDebugLogEnabled() == false) {
			return;
		}

		// A rotation failure prints the trace and drops this message, since the old writer is
		// already closed at that point.
		if (logFileDateChanged(name)) {
			try {
				reopen(name);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		// The first write for a name opens its file. If the open fails, the message is dropped
		// silently.
		if (logWriterMap.get(name) == null) {
			try {
				open(name);
			} catch (IOException ioe) {
				return;
			}
		}

		getWriter(name).println(formatMessage(level, message));
		// Flushing after every line keeps the BufferedWriter from holding entries that would be
		// lost if the process stops.
		getWriter(name).flush();
	}

	public static void exception(Throwable t) {
		exception(AppContext.getInstance().getContextName(), t);
	}

	public static synchronized void exception(String name, Throwable t) {
		// Exceptions are gated only by the error-level flag.
		if (AppConfig.getInstance().getLoggingConfig().isErrorLogEnabled() == false) {
			return;
		}

		if (logFileDateChanged(name)) {
			try {
				reopen(name);
			} catch (IOException ioe) {
				return;
			}
		}

		if (logWriterMap.get(name) == null) {
			try {
				open(name);
			} catch (IOException ioe) {
				return;
			}
		}

		// A throwable with a null message gives a header line ending in "null", followed by the
		// stack trace in the same file.
		getWriter(name).println(formatMessage(LOG_LEVEL_ERROR, t.getMessage()));
		t.printStackTrace(getWriter(name));
		getWriter(name).flush();
	}

	private static synchronized PrintWriter getWriter(String name) {
		return logWriterMap.get(name);
	}

	public static synchronized void close() {
		// a fresh iterator each pass, since close(name) removes from the map
		while (true) {
			Iterator<String> writers = logWriterMap.keySet().iterator();
			if (writers.hasNext() == false) {
				return;
			}
			close(writers.next());
		}
	}

	public static synchronized void close(String name) {
		if (name == null) {
			return;
		}

		// Both maps are cleared before the writer is closed, so an unknown name passes through
		// harmlessly.
		Object obj = logWriterMap.remove(name);
		logFileMap.remove(name);

		if (obj == null) {
			return;
		}

		((PrintWriter) obj).close();
	}

	private static String getLogFilename(String filename) {
		String retVal = null;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		retVal = filename + ".log." + formatter.format(new Date());

		return retVal;
	}

	private static String formatMessage(int level, String message) {
		String retVal = null;

		SimpleDateFormat formatter = new SimpleDateFormat(
				"[yyyy-MM-dd HH:mm:ss]");
		String date = formatter.format(new Date());

		retVal = date + " [" + getLogLevelString(level) + "] " + message;

		return retVal;
	}

	private static boolean logFileDateChanged(String name) {
		File file;
		// A name that was never opened never counts as changed; the first write opens it instead.
		if ((file = logFileMap.get(name)) == null) {
			return false;
		}

		String filename = file.getName();
		// The last 8 characters of the name are the yyyyMMdd suffix that getLogFilename added, so
		// this relies on that name format.
		String fileDateString = filename.substring(filename.length() - 8,
				filename.length());

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String currentDateString = formatter.format(new java.util.Date());
		if (fileDateString.equals(currentDateString) == true) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * All open logs are closed, but only the default context log is opened again; other names
	 * reopen on their next write.
	 */
	public static synchronized void reopen() throws IOException {
		close();
		open();
	}

	public static synchronized void reopen(String name)
			throws IOException {
		close(name);
		open(name);
	}

	private static String getLogLevelString(int level) {
		switch (level) {
		case LOG_LEVEL_ERROR:
			return "Error";
		case LOG_LEVEL_WARN:
			return "Warn";
		case LOG_LEVEL_INFO:
			return "Info";
		case LOG_LEVEL_DEBUG:
			return "Debug";
		default:
			return "";
		}
	}

	/**
	 * Codes passed to write and mapped to labels by getLogLevelString.
	 */
	private final static int LOG_LEVEL_ERROR = 1;
	private final static int LOG_LEVEL_WARN = 2;
	private final static int LOG_LEVEL_INFO = 3;
	private final static int LOG_LEVEL_DEBUG = 4;
}
