package com.elsatia.container.config;

import com.elsatia.model.platform.SystemProperties;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.AbstractMap;

/**
 * Parse, validate community/runtime system property options
 */
public class SystemPropertyParser {
	/**
	 * Holds only static helpers; the private constructor keeps it from being instantiated.
	 */
	private SystemPropertyParser() {}

	/**
	 * These two lines follow the header on every write. The loader drops every line starting with
	 * '#', so they never come back as properties.
	 */
	private static final String SYSTEM_PROPERTIES_FILE_INFO_1 = "## Note: If you manually defined any of the following system properties, they are now stored in the container.properties file:";

	private static final String SYSTEM_PROPERTIES_FILE_INFO_2 = "## http.proxyHost, http.proxyPort, https.proxyHost, https.proxyPort, javax.net.debug, http.nonProxyHosts";

	static File getSystemPropertiesBackupFile(File systemPropertyFile) {
		return ConfigurationTemplateGenerator.getBackupFile(systemPropertyFile);
	}

	//creates the targeted system property config file if it does not exist
	private static void ensureTargetFile(File systemPropertyFile) throws FileNotFoundException {
		RandomAccessFile targetFile = null;
		if (!systemPropertyFile.exists()) {
			try {
				// Opening in "rw" mode creates an empty file. On a first write the backup step
				// then copies an empty file rather than a missing one.
				targetFile = new RandomAccessFile(systemPropertyFile, "rw");
			} finally {
				IOUtil.closeQuietly(targetFile);
			}
		}
	}

	//writes the system properties file but does not make a backup or do checks to ensure against concurrent modification
	static void writeSystemPropertiesFile(SystemProperties systemProperties, File systemPropertyFile)
		throws IOException, ValidationException {
		// Only a non-null systemProperties reaches closeComplete. A validation or lookup failure
		// part way through the loop also leaves without reaching it.
		try (AtomicFileOutputStream afos = new AtomicFileOutputStream(systemPropertyFile, true, ContainerConfig.SHORT_RETRY);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(afos, Charset.defaultCharset()))) {
			if (null != systemProperties) {
				// fill in the template  
				ConfigurationTemplateGenerator.writeHeader(bw);
				bw.write(SYSTEM_PROPERTIES_FILE_INFO_1);
				bw.newLine();
				bw.write(SYSTEM_PROPERTIES_FILE_INFO_2);
				bw.newLine();
				for (SystemProperties.Property property : systemProperties.getProperties()) {
					if (!StringUtil.isEmpty(property.getName())) {
						// Names are enum constant names, the same form the loader stores through
						// name(). An unknown name makes Enum.valueOf throw
						// IllegalArgumentException.
						SystemProperty sprop = SystemProperty.valueOf(property.getName());
						// Each value is validated just before it is written, so the first invalid
						// property aborts the whole write.
						validate(sprop, property.getValue());
						bw.write(output(sprop, property.getValue()));
						bw.newLine();
					} else {
						// A nameless property holds a raw line that could not be parsed on load.
						// It is written back as-is so such lines survive a round trip.
						bw.write(property.getValue());
						bw.newLine();
					}
				}

				bw.flush();
				afos.closeComplete();
			}
		}
	}

	//locks, copies the original to the backup, then writes the new file.
	static void writeSystemPropertiesFileAndBackup(SystemProperties systemProperties, File systemPropertyFile,
		File systemPropertyFileBackup) throws IOException, ValidationException {
		//take a lock first
		try (RandomAccessFile lockFile = new RandomAccessFile(systemPropertyFile.getAbsolutePath() + ".lck", "rw");) {
			// An exclusive lock on the sibling ".lck" file, held across backup and write, keeps
			// the backup matching the file being replaced. FileLock belongs to the whole JVM, so
			// an overlapping lock attempt from the same JVM throws OverlappingFileLockException
			// instead of waiting.
			try (FileLock lock = lockFile.getChannel().lock();) {
				ensureTargetFile(systemPropertyFile);
				//back up the original first
				FileUtil.copy(systemPropertyFile, systemPropertyFileBackup);
				writeSystemPropertiesFile(systemProperties, systemPropertyFile);
			}
		}
	}

	/**
	 * Writes the system properties to the specified file and creates a backup file of the original system properties file.
	 *
	 * @param systemProperties  the system properties to write, not null
	 * @param systemPropertyFile  the system properties file to write the system properties to, not null
	 */
	public static void writeSystemProperties(SystemProperties systemProperties, File systemPropertyFile)
		throws IOException, ValidationException {
		writeSystemPropertiesFileAndBackup(systemProperties, systemPropertyFile,
			getSystemPropertiesBackupFile(systemPropertyFile));
	}

	public static SystemProperties loadSystemProperties(File systemPropertyFile) throws IOException {
		SystemProperties systemProps = new SystemProperties();
		BufferedReader reader = null;
		try {
			// Reads with the platform default charset, the same one the writer uses. The two must
			// stay matched.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(systemPropertyFile),
				Charset.defaultCharset()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Comments and blank lines are dropped, not kept.
				if (!line.startsWith("#") && !StringUtil.isEmpty(line)) {
					try {
						ParseResult result = parse(line);
						systemProps.getProperties()
							.add(new SystemProperties.Property().withName(result.getProperty().name())
								.withValue(result.isKeyValue() ? result.getKeyValue().getKey() + "=" + result.getValue()
									: result.getValue()));
					} catch (ParseException | IllegalArgumentException e) {
						// could not parse so just set value.
						systemProps.getProperties().add(new SystemProperties.Property().withValue(line));
					}
				}
			}
			return systemProps;
		} finally {
			IOUtil.closeQuietly(reader);
		}
	}

	/**
	 * @param input the option to parse
	 * @see SystemProperty
	 * @return the parsed result.
	 * @throws ParseException if the input is malformed
	 * @throws IllegalArgumentException if input does not contain a valid option
	 */
	public static ParseResult parse(String input) throws ParseException {
		return new Parser(input).parse();
	}

	/**
	 * PARSE WITH SYSTEM PROPERTY HELPER
	 */
	private static final class Parser {
		final String _input;
		int _pos = 0;

		Parser(String input) {
			// A null input throws NullPointerException here, before any ParseException can be
			// raised.
			_input = input.trim();
		}

		ParseResult parse() throws ParseException {
			try {
				if (!isOption(_input.charAt(_pos))) {
					throw new ParseException("input is not a property", _pos);
				}
				// The character after '-' picks the branch. "-Da=b" goes to parseKeyValue("a=b"),
				// and "-XX:+F" goes to parseNonStandardOrRuntime("X:+F"). Any other character goes
				// to the standard path with only the '-' removed.
				return switch (_input.charAt(++_pos)) {
					case 'X' -> {
						yield parseNonStandardOrRuntime(_input.substring(++_pos));
					}
					case 'D' -> {
						yield parseKeyValue(SystemProperty.OptionType.SYSTEM_PROP_KEY_VALUE,
							_input.substring(++_pos), '=');
					}
					default -> {
						yield parseStandard(_input.substring(_pos));
					}
				};

			} catch (IndexOutOfBoundsException e) {
				// Empty or truncated input such as "" or "-" reads past the end and is reported
				// here as a ParseException.
				throw new ParseException("unexpected EOL", _pos);
			}
		}

		/**
		 * Parses a standard option, with the leading {@code -} removed, as a flag, a value or a key/value.
		 *
		 * @param input the input, not null
		 * @throws IllegalArgumentException if no matching system property is found
		 * @throws ParseException if the option is malformed
		 */
		private ParseResult parseStandard(String input) throws ParseException {
			SystemProperty prop = lookup(input);
			switch (prop.getOptionType()) {
				case STANDARD_JRE_FLAG:
					return STANDARD_JRE_FLAG(prop, input);
				case STANDARD_JRE_VALUE:
					return STANDARD_JRE_VALUE(prop, input);
				case STANDARD_JRE_KEY_VALUE:
					return STANDARD_JRE_KEY_VALUE(prop, input);
				default:
					// shouldn't happen in code
					throw new IllegalArgumentException(prop.getOptionType().name());
			}
		}

		private ParseResult STANDARD_JRE_FLAG(SystemProperty prop, String input) throws ParseException {
			if (!prop.getIdentifier().equals(input.trim())) {
				throw new ParseException("invalid property", _pos);
			}
			return new ParseResult(lookup(input), Boolean.TRUE.toString());
		}

		private ParseResult STANDARD_JRE_VALUE(SystemProperty prop, String input) throws ParseException {
			// <name> <value>
			return separateNameFromValue(prop, input, ' ');
		}

		private ParseResult STANDARD_JRE_KEY_VALUE(SystemProperty prop, String input) throws ParseException {
			// <name>:<value> or <name>:<key>=<value>
			ParseResult primary = separateNameFromValue(prop, input, ':');

			// Checks the trimmed value: "=v" has no key and "k=" has no value.
			if (primary.getValue().trim().startsWith("=")) {
				throw new ParseException("malformed key/value. missing key", _pos);
			}
			if (primary.getValue().trim().endsWith("=")) {
				throw new ParseException("malformed key/value. missing value", _pos);
			}
			// "k=v" gives key k and value v, while a value with no '=' is returned unchanged.
			// Anything other than one key and one non-empty value is rejected below.
			String[] bits = StringUtil.fastSplit('=', primary.getValue());
			if (1 == bits.length) {
				// no key value pair to be split
				return primary;
			} else if (2 == bits.length && !StringUtil.isEmpty(bits[1])) {
				return new ParseResult(primary.getProperty(), bits[0], bits[1]);
			}
			throw new ParseException("key/value component of property is malformed", _pos);
		}

		/**
		 * parses the input buffer assuming '-XX:' prefix is removed, then:
		 *
		 * <ol>
		 * <li>if starts with +|- get {@link #ADVANCED_RUNTIME_BOOLEAN_POLARITY(String) boolean flag}</li>
		 * <li>otherwise parse {@link #ADVANCED_RUNTIME_KEY_VALUE(String) key-value setting}</li>
		 * </ol>
		 *
		 */
		private ParseResult parseRuntime(String input) throws ParseException {
			char sign = input.charAt(0);
			if (('+' != sign) && ('-' != sign)) {
				// no sign, so it is a key/value setting
				return ADVANCED_RUNTIME_KEY_VALUE(input);
			} else {
				// signed boolean flag
				return ADVANCED_RUNTIME_BOOLEAN_POLARITY(input);
			}
		}

		private ParseResult ADVANCED_RUNTIME_KEY_VALUE(String input) throws ParseException {
			SystemProperty prop = lookup(input);
			return separateNameFromValue(prop, input, '=');
		}

		private ParseResult ADVANCED_RUNTIME_BOOLEAN_POLARITY(String input) throws ParseException {
			// -XX:-| + <property>
			char sign = input.charAt(0);
			final boolean value;
			switch (sign) {
				case '+':
					value = true;
					break;
				case '-':
					value = false;
					break;
				default:
					throw new ParseException("'+|-' expected", _pos);
			}
			++_pos;
			// This lookup ignores the option type, so the name after the sign can match a property
			// of any type.
			SystemProperty prop = lookup(input.substring(1));
			return new ParseResult(prop, Boolean.toString(value));
		}

		private ParseResult parseNonStandard(String input) throws ParseException {
			// -X<opt>[<args>]
			SystemProperty prop = lookup(input);
			switch (prop.getOptionType()) {
				case NON_STANDARD_JRE_FLAG:
					return NON_STANDARD_JRE_FLAG(prop, input);
				case NON_STANDARD_JRE_SETTING:
					return NON_STANDARD_JRE_SETTING(prop, input);
				case NON_STANDARD_JRE_VALUE:
					return NON_STANDARD_JRE_VALUE(prop, input);
				default:
					// shouldn't happen in code
					throw new IllegalArgumentException(prop.getOptionType().name());
			}
		}

		private ParseResult NON_STANDARD_JRE_FLAG(SystemProperty prop, String input) throws ParseException {
			if (!prop.getIdentifier().equals(input)) {
				throw new ParseException("invalid property", _pos);
			}
			return new ParseResult(prop, Boolean.TRUE.toString());
		}

		private ParseResult NON_STANDARD_JRE_SETTING(SystemProperty prop, String input) throws ParseException {
			//setting
			String strippedName = input.substring(prop.getIdentifier().length());
			//the ID matches what we expect so remove chars from the buffer
			_pos += prop.getIdentifier().length();

			// The value follows the identifier directly with no separator. With identifier "ab",
			// the input "ab12" gives "12". A nothing-after-identifier input fails on charAt and
			// becomes "unexpected EOL".
			if (!Character.isAlphabetic(strippedName.charAt(0)) && !Character.isDigit(strippedName.charAt(0))) {
				throw new ParseException("expected value for setting", _pos);
			}
			return new ParseResult(prop, strippedName);
		}

		private ParseResult NON_STANDARD_JRE_VALUE(SystemProperty prop, String input) throws ParseException {
			return separateNameFromValue(prop, input, ':');
		}

		private ParseResult parseNonStandardOrRuntime(String input) throws ParseException {
			// a -XX: prefix marks an advanced runtime option, anything else is non-standard
			if (input.charAt(0) == 'X' && input.charAt(1) == ':') {
				_pos += 2;
				return parseRuntime(input.substring(2));
			}
			return parseNonStandard(input);
		}

		private ParseResult separateNameFromValue(SystemProperty prop, String input, char separator)
			throws ParseException {
			//setting
			String strippedName = input.substring(prop.getIdentifier().length());
			//the ID matches what we expect so remove chars from the buffer
			_pos += prop.getIdentifier().length();

			if (strippedName.charAt(0) != separator) {
				throw new ParseException("'" + separator + "' expected", _pos);
			}
			//remove prefix specifier character
			++_pos;
			return new ParseResult(prop, strippedName.substring(1));
		}

		private ParseResult parseKeyValue(SystemProperty.OptionType type, String input, char separator)
			throws ParseException {
			// Splits only at the first separator, so "a=b=c" yields key "a" and value "b=c".
			int separatorIndex = input.indexOf(separator);
			switch (separatorIndex) {
				case -1:
					throw new ParseException("expected '" + separator + "'", _pos);
				case 0:
					throw new ParseException("missing name for key/value pair", _pos);
				default:
			}
			_pos = separatorIndex;
			if ((input.length() - 1) == _pos) {
				throw new ParseException("missing value for key/value pair", _pos);
			}
			return new ParseResult(lookup(type, input.substring(0, separatorIndex)), input.substring(separatorIndex + 1));
		}

		/**
		 * @return true if the specified character is the option marker {@code -}
		 */
		private static boolean isOption(char c) {
			return '-' == c;
		}

		/**
		 * Lookup system property by its key, essentially any of the key value text constants. This is used to pick
		 * the key value operation and is used for all flags
		 *
		 * @param key the key not null
		 * @return the system property, not null
		 * @throws IllegalArgumentException if it is not found
		 */
		private static SystemProperty lookup(String key) {
			// Picks the longest matching identifier. If "a" and "ab" both prefix "abc", "ab" wins,
			// so enum order does not matter here.
			SystemProperty ret = null;
			// longest length match
			String compKey = "";
			for (SystemProperty sp : SystemProperty.values()) {

				if (key.startsWith(sp.getIdentifier()) && (sp.getIdentifier().length() > compKey.length())) {
					compKey = sp.getIdentifier();
					ret = sp;
				}
			}
			if (null != ret) {
				return ret;
			}
			throw new IllegalArgumentException(key);
		}

		/**
		 * Looks up the system property of the specified type and key.
		 *
		 * @param type the type, not null
		 * @param key the key, not null
		 *
		 * @return the system property not null
		 * @throws IllegalArgumentException if it is not found.
		 */
		private static SystemProperty lookup(SystemProperty.OptionType type, String key) {
			// Unlike the untyped lookup, this returns the first match of the type in enum order
			// rather than the longest.
			for (SystemProperty sp : SystemProperty.values()) {
				if (sp.getOptionType() == type && key.startsWith(sp.getIdentifier())) {
					return sp;
				}
			}
			throw new IllegalArgumentException(key);
		}
	}

	private static String getOptionMarker(SystemProperty.OptionType type) {
		return switch (type) {
			case SYSTEM_PROP_KEY_VALUE ->
				"-D";
			case NON_STANDARD_JRE_FLAG, NON_STANDARD_JRE_SETTING, NON_STANDARD_JRE_VALUE ->
				"-X";
			case ADVANCED_RUNTIME_BOOLEAN_POLARITY,
				ADVANCED_RUNTIME_KEY_VALUE ->
				"-XX:";
			// The standard JRE types fall here and take only a '-' marker.
			default ->
				"-";
		};
	}

	/**
	 * Builds the command-line form, the reverse of parse. A null property or null value throws
	 * IllegalStateException.
	 */
	public static String output(final SystemProperty property, String value) {
		if (null == property) {
			throw new IllegalStateException("property cannot be null");
		}
		if (null == value) {
			throw new IllegalStateException(property + " requires input");
		}

		StringBuilder buf = new StringBuilder();

		SystemProperty.OptionType optionType = property.getOptionType();
		buf.append(getOptionMarker(optionType));
		switch (optionType) {
			case STANDARD_JRE_FLAG:
			case NON_STANDARD_JRE_FLAG:
				// A flag whose value is not "true" (case-insensitive) produces an empty string, so
				// the flag is omitted.
				if (!Boolean.valueOf(value)) {
					return "";
				}
				buf.append(property.getIdentifier());
			break;
			case STANDARD_JRE_VALUE:
				buf.append(property.getIdentifier()).append(' ').append(value);
			break;
			case STANDARD_JRE_KEY_VALUE:
				buf.append(property.getIdentifier()).append(':').append(value);
			break;
			case NON_STANDARD_JRE_SETTING:
				buf.append(property.getIdentifier()).append(value);
			break;
			case NON_STANDARD_JRE_VALUE:
				buf.append(property.getIdentifier()).append(':').append(value);
			break;
			case SYSTEM_PROP_KEY_VALUE:
			case ADVANCED_RUNTIME_KEY_VALUE:
				buf.append(property.getIdentifier()).append('=').append(value);
			break;
			case ADVANCED_RUNTIME_BOOLEAN_POLARITY:
				// Any value other than "true" (case-insensitive) gives '-'. Identifier "F" with
				// value "true" becomes "-XX:+F".
				buf.append((Boolean.parseBoolean(value) ? "+" : "-")).append(property.getIdentifier());
			break;
			default:
				throw new IllegalArgumentException(optionType.name());
		}
		return buf.toString();
	}

	/**
	 * Error thrown if a system property value is not valid. Should be thrown from {@code validate} methods.
	 */
	public static class ValidationException extends Exception {
		private static final long serialVersionUID = 20180628L;

		private final SystemProperty _property;

		/**
		 * Creates validation exception
		 *
		 * @param message the message
		 */
		public ValidationException(String message) {
			super(message);
			_property = null;
		}

		/**
		 * Creates validation exception
		 *
		 * @param message the message
		 * @param t the throwable
		 */
		public ValidationException(String message, Throwable t) {
			super(message, t);
			_property = null;
		}

		/**
		 * Creates validation exception
		 *
		 * @param property the property
		 * @param message the message
		 */
		public ValidationException(SystemProperty property, String message) {
			super(message);
			_property = property;
		}

		/**
		 * Creates validation exception
		 *
		 * @param property the property
		 * @param message the message
		 * @param t the exception cause
		 */
		public ValidationException(SystemProperty property, String message, Throwable t) {
			super(message, t);
			_property = property;
		}

		@Override
		public String getMessage() {
			// When a property is set, the message is prefixed with its key, as in "key: message".
			return (null == _property ? "" : _property.getKey() + ": ") + super.getMessage();
		}
	}

	public static final class ParseResult {
		private final SystemProperty _prop;

		private final String _key;

		private final String _value;

		ParseResult(SystemProperty prop, String value) {
			this(prop, null, value);
		}

		ParseResult(SystemProperty prop, String key, String value) {
			_value = value;
			_prop = prop;
			_key = key;
		}

		/**
		 * Determines if the parsed value is in {@code key=value} format. Defaults to false
		 *
		 * @return true if it is, else false
		 */
		public boolean isKeyValue() {
			// Only the key/value split in the standard key/value path sets a key.
			return null != _key;
		}

		/**
		 * Get key and value pair
		 *
		 * @return the key and value, not null
		 * @throws IllegalStateException if it is not a key and value or {@link #isKeyValue()} returns false
		 * @see #isKeyValue()
		 */
		public AbstractMap.SimpleEntry<String, String> getKeyValue() {
			if (!isKeyValue()) {
				throw new IllegalStateException("value is not key/value");
			}
			return new AbstractMap.SimpleEntry<>(_key, _value);
		}

		/**
		 * Get value
		 *
		 * @return the value, "true" in the case of a flag.
		 */
		public String getValue() {
			return _value;
		}

		/**
		 * Get property
		 *
		 * @return the property, not null.
		 */
		public SystemProperty getProperty() {
			return _prop;
		}

		@Override
		public String toString() {
			return output(_prop, _value);
		}
	}

	/**
	 * Check value. Assumes that any null checks are done already
	 *
	 * @param property the property to check
	 * @param value the value
	 * @throws ValidationException if the value is not valid
	 */
	public static void validate(SystemProperty property, String value) throws ValidationException {
		switch (property) {
			// The temp directory must exist, be readable and be writable.
			case JAVA_TMPDIR -> {
					File tmpdir = new File(value);
					if (!FileUtil.isReadableDirectory(tmpdir)) {
						throw new ValidationException(property, value + " does not exist");
					}
					if (!tmpdir.canWrite()) {
						throw new ValidationException(property, value + " is read only");
					}
				}
			case JAVA_FILE_ENCODING -> {
					try {
						//throws if not supported
						Charset.forName(value);
					} catch (Exception e) {
						throw new ValidationException(property, value, e);
					}
				}
			// Every other property is accepted without checks.
			default -> {}
		}
	}
}
