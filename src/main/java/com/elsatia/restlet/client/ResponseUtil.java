package com.elsatia.restlet.client;

import com.elsatia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * Reads responses.
 */
public final class ResponseUtil {

    private ResponseUtil() {
    }

    /**
     * Describes a response for error messages: its status, then its body text if it has one. Reads the body.
     *
     * @return the description
     */
    public static String getMessage(Response response) {
        StringBuilder message = new StringBuilder(String.valueOf(response.getStatus()));
        Representation entity = response.getEntity();
        if (entity != null) {
            try {
                String text = entity.getText();
                if (!StringUtil.isBlank(text)) {
                    message.append(": ").append(text.trim());
                }
            } catch (IOException e) {
                // the status alone describes it
            }
        }
        return message.toString();
    }

    /**
     * @return the body of the response, to be closed by the caller
     * @throws IOException if the response has no body
     */
    public static InputStream getStream(Response response) throws IOException {
        Representation entity = response.getEntity();
        if (entity == null) {
            throw new IOException("No body in the response: " + response.getStatus());
        }
        return entity.getStream();
    }
}
