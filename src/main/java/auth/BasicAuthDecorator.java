package auth;

import java.io.UnsupportedEncodingException;

import encoding.Base64Encoder;

import headervalues.HeaderValue;
import headervalues.StringHeaderValue;

import httpheaders.HeaderNames;

import org.eclipse.jetty.client.k_2;

public class BasicAuthDecorator implements RequestDecorator {

    private HeaderValue authHeader;

    /**
     * The header is built once here, so later credential changes are not seen. For example, user
     * "a" and password "b" give "Basic YTpi".
     */
    public BasicAuthDecorator(Credentials credentials) throws UnsupportedEncodingException {
        String prefix = "Basic ";
        String base64Password = Base64Encoder.encode(credentials.getUsername() + ":" + credentials.getPassword(), "ISO-8859-1");
        authHeader = new StringHeaderValue(prefix + base64Password);
    }

    @Override
    public void decorate(k_2 request) {
        request.setRequestHeader(HeaderNames.AUTHORIZATION, authHeader);
    }
}
