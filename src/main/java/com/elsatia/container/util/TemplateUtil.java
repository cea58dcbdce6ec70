package com.elsatia.container.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Utility class for {@link String} templating.
 */
public class TemplateUtil {

    // Characters used to delimit replaceable parameter names.
    public static final char REPLACEMENT_START = '{';
    public static final char REPLACEMENT_END = '}';
    // Escape character used to escape the replacement start/end characters, and itself.
    public static final char ESCAPE = '\\';

    /**
     * Given a template and a map of replacements, write the expanded template to an output stream.
     *
     * @param template The template to be expanded, e.g., "hello {world}".
     * @param replacements Replacements to be looked-up when expanding, e.g. {("world", "planet Earth")}.
     * @param output Stream to receive output
     * @throws IOException When there are any I/O exceptions.
     */
    public static void writeTemplated(Reader template, Map<String, String> replacements, Writer output)
            throws IOException {
        writeTemplated(template, replacements, output, REPLACEMENT_START, REPLACEMENT_END, ESCAPE);
    }

    /**
     * Given a template and a map of replacements, write the expanded template to an output stream.
     *
     * @param template The template to be expanded, e.g., "hello {world}".
     * @param replacements Replacements to be looked-up when expanding, e.g. {("world", "planet Earth")}.
     * @param output Stream to receive output
     * @param replacementStart Replacement start character, e.g., '{'
     * @param replacementEnd Replacement end character, e.g., '}'
     * @param escape Escape character, e.g., '\'.
     * @throws IOException When there are any I/O exceptions.
     */
    public static void writeTemplated(Reader template, Map<String, String> replacements, Writer output,
                                      char replacementStart, char replacementEnd, char escape)
            throws IOException {

        String value;
        int ch;
        StringBuilder name = new StringBuilder();
        // Reads one character at a time, e.g. "hello {world}" with world mapped to "planet Earth"
        // gives "hello planet Earth".
        while ((ch = template.read()) >= 0) {

            // escaped control characters should be written exactly, without special treatment
            if (ch == escape) {
                // Any character after the escape is written literally, so "\{x}" outputs "{x}" and
                // "\\" outputs a single backslash.
                ch = template.read();
                if (ch < 0) {
                    throw new IOException("Template ends with backslash, but that is the escape character");
                }
                output.write(ch);
            }

            // replacement
            else if (ch == replacementStart) {

                // get replacement name
                name.setLength(0);
                while (true) {
                    ch = template.read();

                    // not a valid expression; no end marker
                    if (ch < 0) {
                        throw new IOException("Template has unterminated replacement; missing '}'");
                    }

                    // got end marker
                    if (ch == replacementEnd) {
                        break;
                    }

                    // Every character up to the first end marker joins the name, including the
                    // escape and start characters, which get no special handling here.
                    name.append((char) ch);
                }

                // substitute the value; a name mapped to null expands to nothing
                value = replacements.get(name.toString());
                // A name mapped to null writes nothing, while a name absent from the map is an
                // error, so the two cases are checked separately.
                if (value != null) {
                    output.write(value);
                } else if (!replacements.containsKey(name.toString())) {
                    throw new IOException("Replacement '" + name + "' not found in replacements map");
                }
            }

            // literal characters are untouched
            else {
                // A stray end marker outside a replacement is written out like any literal
                // character.
                output.write(ch);
            }
        }

        // Flushed once at the end; if an exception is thrown earlier, output may already hold a
        // partial expansion.
        output.flush();
    }

    /**
     * Given a template and a map of replacements, return the new, expanded {@link String}.
     * @param template The template to be expanded, e.g., "hello {world}".
     * @param replacements Replacements to be looked-up when expanding, e.g. {("world", "planet Earth")}.
     * @return New {@link String} with expanded contents.
     * @throws IOException When there are any I/O exceptions.
     */
    public static String formatTemplated(String template, Map<String, String> replacements) throws IOException {
        StringWriter output = new StringWriter();
        writeTemplated(new StringReader(template), replacements, output);
        return output.toString();
    }
}
