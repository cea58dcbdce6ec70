package com.elsatia.restlet.auth;

import com.elsatia.restlet.client.RequestUtil;

import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Request;

/**
 * Authorizes a request by encoding a canonical string of it. The request gets a date header named
 * {@link #getDateKey()} holding the current HTTP date, and the header
 * "Authorization: &lt;scheme&gt; &lt;encode(rest)&gt;", where rest is the method, the URL and that date, one per line.
 */
public abstract class RestEncodingAuthorizationProvider implements AuthorizationProvider {

    /**
     * @return the scheme of the Authorization header
     */
    protected abstract ChallengeScheme getChallengeScheme();

    /**
     * @return the name of the date header
     */
    protected abstract String getDateKey();

    /**
     * @param rest the canonical string of the request
     * @return the credentials of the Authorization header
     * @throws GeneralSecurityException if the string cannot be encoded
     */
    protected abstract String encode(String rest) throws GeneralSecurityException;

    @Override
    public void authorize(Request request) throws GeneralSecurityException {
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        RequestUtil.getHeaders(request).set(getDateKey(), date, true);
        String rest = request.getMethod().getName() + '\n' + request.getResourceRef() + '\n' + date;
        request.setChallengeResponse(new ChallengeResponse(getChallengeScheme(), encode(rest)));
    }
}
