// Stand-in for Restlet 1.1 (org.restlet.resource.Representation), which is not served here; written from its callers.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A body: content read as a stream.
 */
public abstract class Representation {

    private final Charset _characterSet;

    /**
     * @param characterSet the character set of text content, or null for UTF-8
     */
    protected Representation(Charset characterSet) {
        _characterSet = (characterSet != null) ? characterSet : StandardCharsets.UTF_8;
    }

    /**
     * @return the content; a stream-backed body can be read only once
     */
    public abstract InputStream getStream() throws IOException;

    /**
     * Closes the content without reading it.
     */
    public abstract void release();

    /**
     * @return the whole content decoded with the character set
     */
    public String getText() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return new String(out.toByteArray(), _characterSet);
    }

    /**
     * Copies the whole content to the stream, then closes the content.
     */
    public void write(OutputStream out) throws IOException {
        try (InputStream in = getStream()) {
            in.transferTo(out);
        }
    }
}
