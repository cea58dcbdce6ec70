/*
 * Copies a runner log into a new temporary file, dropping or rewriting lines that carry
 * host-specific details. Each line is matched against a full log-line pattern of timestamp, level,
 * bracketed class and method, then message text. Lines that do not match are copied unchanged. A
 * matched line is looked up in a fixed table whose operation drops the line, skips a thread dump,
 * shortens directory paths or strips parenthesised address text. processLogLine and skipThreadDump
 * share one reader, so lines consumed while skipping a dump are never seen by the main loop in
 * filterRunnerLogs.
 */
package com.elsatia.container.util;

import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util to filter sensitive or offensive data from the runners logs.
 */
public class RunnerLogUtil {
	private static final Logger LOG = Logger.getLogger(RunnerLogUtil.class.getName());
	/**
	 * Accepts one- or two-digit day and hour, a two-character marker after the seconds and a
	 * three- or four-character zone, so both padded and unpadded timestamps match.
	 */
	private static final String TIMESTAMP_REGEX = "(?<timestamp>\\w{3} (\\d{2}|\\d{1}), \\d{4} (\\d{2}|\\d{1}):\\d{2}:\\d{2} \\w{2} (\\w{3}|\\w{4}))";
	private static final String LEVEL_REGEX = "(?<level>[a-zA-Z]+)"; // letters only
	private static final String CLASS_METHOD_REGEX = "\\[(?<class>[^\\]]+)]"; // values within square brackets
	private static final String LOG_MESSAGE_REGEX = "(?<text>.*)"; // any character
	/**
	 * find() is used with this pattern, so a line matches if the timestamp appears anywhere in it,
	 * not only at the start.
	 */
	private static final Pattern PATTERN_FULL_LOG = Pattern
			.compile(TIMESTAMP_REGEX + ' ' + LEVEL_REGEX + "\\s+" + CLASS_METHOD_REGEX + ' ' + LOG_MESSAGE_REGEX,
					Pattern.DOTALL);
	/**
	 * Keys serve two purposes: first as an exact bracketed class-and-method value, then as a
	 * substring searched for in the message text.
	 */
	private static final Map<String, LogFilterOperation> SEARCH_LOG;

	private RunnerLogUtil() {
	}

	static {
		Map<String, LogFilterOperation> searchInLogs = new HashMap<String, LogFilterOperation>();
		searchInLogs.put("vmId", LogFilterOperation.FILTER_LOG_LINE);
		searchInLogs.put("JVM Process ID", LogFilterOperation.FILTER_LOG_LINE);
		searchInLogs.put("THREAD DUMP", LogFilterOperation.FILTER_THREAD_DUMP);
		searchInLogs.put("ProcessWorker", LogFilterOperation.FILTER_IP);
		searchInLogs.put("Found classpath URL", LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.util.management.ServiceRegistry register", LogFilterOperation.FILTER_LOG_LINE);
		searchInLogs.put("com.elsatia.launcher.DirectoryClassLoader copyFile", LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.launcher.DirectoryClassLoader copyFiles", LogFilterOperation.FILTER_LOG_LINE);
		searchInLogs.put("com.elsatia.launcher.DirectoryClassLoader updateClassLoader",
				LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.container.plugin.BaseFeatureManager getDependencies",
				LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.component.ComponentFactory getReadableComponentFile",
				LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.component.ComponentFactory loadFactory", LogFilterOperation.FILTER_DIR_PATH);
		searchInLogs.put("com.elsatia.execution.forker.BaseProcessExecutionWorker executeImpl",
				LogFilterOperation.FILTER_IP);
		searchInLogs.put("com.elsatia.execution.forker.BaseProcessExecutionRunner abort", LogFilterOperation.FILTER_IP);
		SEARCH_LOG = Collections.unmodifiableMap(searchInLogs);
	}

	/**
	 * This will filter out sensitive data. Will only apply filters on log lines.
	 *
	 * @param origLogFile
	 *            Contains the original content in log file.
	 * @return New filtered log file
	 * @throws IOException
	 *             if the log file cannot be filtered
	 */
	public static File filterRunnerLogs(File origLogFile) throws IOException {
		// Create the new file
		File filteredLogFile = File.createTempFile(origLogFile.getName(), null);
		// Both files use the default charset. The returned temporary file is deleted here only when
		// filtering fails.
		try (BufferedReader reader = Files.newBufferedReader(origLogFile.toPath(), Charset.defaultCharset());
				BufferedWriter writer = Files.newBufferedWriter(filteredLogFile.toPath(),
						Charset.defaultCharset())) {
			String lineRead = null;
			while ((lineRead = reader.readLine()) != null) {
				// This call may read more lines from the same reader when a thread dump starts, so
				// the loop resumes after the skipped block.
				processLogLine(reader, writer, lineRead);
			}
			writer.flush();
		} catch (Exception ex) {
			// Only the temporary file is removed; the original log is left as it was. Per-line
			// errors are caught inside processLogLine, so this path is mostly reached by failures
			// opening, flushing or closing the files.
			filteredLogFile.delete();
			throw new IOException("Error encountered while filtering the runner logs ", ex);
		}

		return filteredLogFile;
	}

	private static void processLogLine(BufferedReader reader, BufferedWriter writer, String lineRead) {
		// Any failure while handling this line is logged and the line is not written (or only
		// partly written); the caller still continues with the next line.
		try {
			Matcher matcher = PATTERN_FULL_LOG.matcher(lineRead);
			if (matcher.find()) {
				String logMessage = matcher.group("text");
				String classAndMethod = matcher.group("class");
				LogFilterOperation logFilterOperation = getLogFilterOperation(logMessage, classAndMethod);
				if (logFilterOperation != null) {
					if (logFilterOperation.isFilterLogLine()) {
						if (LOG.isLoggable(Level.FINE)) {
							LogUtil.fine(LOG, "Log line is completely filtered: '%s'", logMessage);
						}
						// Returning before the write below is what drops the whole line.
						return;
					} else if (logFilterOperation.isFilterThreadDump()) {
						// The line that triggered the dump is itself not written.
						skipThreadDump(reader, writer, logFilterOperation);
						return;
					} else if (logFilterOperation.isTrimLogMessage()) {
						String filteredLog = logFilterOperation.getFilterOperation().filter(logMessage);
						// Only the message part is swapped, so the timestamp, level and class
						// prefix stay intact in the output.
						lineRead = StringUtil.fastReplace(lineRead, logMessage, filteredLog);
					}
				}
			}
			// Write log line as is
			writer.write(lineRead);
			writer.write(StringUtil.LINE_SEPARATOR);

		} catch (Exception ex) {
			//Redaction of log should never break anything, catch all exception
			LOG.log(Level.WARNING, "An Unknown error occurred trying to process log message", ex);
		}
	}

	/**
	 * Lines that don't match the full log pattern, the dump body, are discarded. Matching lines go
	 * through processLogLine and may be written. Once a line containing the end marker has been
	 * seen, the next full-pattern line is processed and skipping stops. If the marker never
	 * appears, the rest of the file is consumed here. A nested dump entry recurses through
	 * processLogLine.
	 */
	private static void skipThreadDump(BufferedReader reader, BufferedWriter writer,
			LogFilterOperation logFilterOperation) throws IOException {
		String lineRead = null;
		boolean isEndOfDump = false;
		while ((lineRead = reader.readLine()) != null) {
			Matcher matcher = PATTERN_FULL_LOG.matcher(lineRead);
			if (matcher.find()) {
				if (LOG.isLoggable(Level.FINE)) {
					LogUtil.fine(LOG, "Log found in between dump that is being filtered: '%s'", lineRead);
				}
				// Filtering here; this will allow all *normal* logs to flow into
				// the file
				// Offensive ones will be ignored
				processLogLine(reader, writer, lineRead);

				// Letting all other *normal logs* to flow first before breaking out
				if (isEndOfDump) {
					if (LOG.isLoggable(Level.FINE)) {
						LogUtil.fine(LOG, "End of thread dump");
					}
					return;
				}
			}
			if (!isEndOfDump) {
				// The marker line is checked only after the pattern test, so a marker on a plain
				// line ends the dump at the next real log line.
				isEndOfDump = detectEndOfDump(logFilterOperation, lineRead);
			}
		}
	}

	private static boolean detectEndOfDump(LogFilterOperation logFilterOperation, final String logLine) {
		// Only the thread-dump operation has an end marker, so any other operation would never end
		// skipping.
		return logFilterOperation == LogFilterOperation.FILTER_THREAD_DUMP && logLine.contains("Security Properties");
	}

	/**
	 * An exact class match always wins. Otherwise the first key found in the message is used, in
	 * HashMap order, so when a message holds two keys which one applies is not fixed. For example,
	 * a message containing "vmId" under an unlisted class yields FILTER_LOG_LINE.
	 */
	private static LogFilterOperation getLogFilterOperation(final String logMessage, final String classAndMethod) {
		LogFilterOperation logFilterOperation = SEARCH_LOG.get(classAndMethod);
		if (logFilterOperation == null) {
			for (Map.Entry<String, LogFilterOperation> entry : SEARCH_LOG.entrySet()) {
				if (logMessage.contains(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return logFilterOperation;
	}

	private enum LogFilterOperation {
		/**
		 * Each constant sets exactly one of the three flags. Only the two trimming operations
		 * carry a message filter; the others pass null, which processLogLine never calls.
		 */
		FILTER_DIR_PATH(false, false, true, new TrimDirPathFilter()), FILTER_IP(false, false, true,
				new IpFilter()), FILTER_THREAD_DUMP(false, true, false,
						null), FILTER_LOG_LINE(true, false, false, null);

		private final boolean _filterLogLine;
		private final boolean _filterThreadDump;
		private final boolean _trimLogMessage;
		private final FilterLogMessage _filterLogMessage;

		LogFilterOperation(boolean filterLogLine, boolean filterThreadDump, boolean trimLogMessage,
				FilterLogMessage filterLogMessage) {
			_filterLogLine = filterLogLine;
			_filterThreadDump = filterThreadDump;
			_trimLogMessage = trimLogMessage;
			_filterLogMessage = filterLogMessage;
		}

		public boolean isFilterLogLine() {
			return _filterLogLine;
		}

		public boolean isFilterThreadDump() {
			return _filterThreadDump;
		}

		public boolean isTrimLogMessage() {
			return _trimLogMessage;
		}

		public FilterLogMessage getFilterOperation() {
			return _filterLogMessage;
		}
	}

	interface FilterLogMessage {
		public String filter(String logMessage);
	}

	static class TrimDirPathFilter implements FilterLogMessage {
		// replaces the directory part of matched paths, keeping only the last path element

		private static final String REGEX_FILE_PATH_LINUX = "(\\S+(\\.|resources|processes|/component|plugin)\\S*)";
		private static final String REGEX_FILE_PATH_WINDOWS = "([\\\\/a-zA-Z]+?[:]?[\\\\/]?[a-zA-Z]?:?[\\\\/]+[\\\\/a-zA-Z0-9\\s-._]+(\\.|resources|processes|\\\\component|\\\\plugin)\\S*)";
		private static final String HIDE_DIR_PATH = "****";

		private final Pattern pattern;

		public TrimDirPathFilter() {
			// The pattern is picked once per instance from the host OS, not from the path style
			// found in the log.
			if (SystemUtil.isWindowsVariant()) {
				pattern = Pattern.compile(REGEX_FILE_PATH_WINDOWS);
			} else {
				pattern = Pattern.compile(REGEX_FILE_PATH_LINUX);
			}
		}

		@Override
		public String filter(String logMessage) {
			return trimMessage(logMessage);
		}

		private String trimMessage(String logMessage) {
			Matcher matcher = pattern.matcher(logMessage);
			char osWindowsPath = '\\';
			while (matcher.find()) {
				String replaceStr = matcher.group(0);
				int indexOf = replaceStr.lastIndexOf('/');
				if (indexOf < 0) {
					indexOf = replaceStr.lastIndexOf(osWindowsPath);
				}
				if (indexOf > -1) {
					String name = replaceStr.substring(indexOf);
					logMessage = logMessage.replace(replaceStr, HIDE_DIR_PATH + name);
				}
			}
			return logMessage;
		}
	}

	static class IpFilter implements FilterLogMessage {
		private static final String REGEX_FOR_IP = "\\(addr[^)]*\\)";

		@Override
		public String filter(String logMessage) {
			// "worker (addr host:port) started" becomes "worker  started"; trim only removes
			// spaces at the ends, so the inner double space stays.
			return logMessage.replaceAll(REGEX_FOR_IP, "").trim();
		}
	}
}
