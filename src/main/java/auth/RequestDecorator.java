package auth;

import java.io.UnsupportedEncodingException;

import org.eclipse.jetty.client.k_2;

/**
 * Modifies an outgoing request; encoding failures propagate to the caller.
 */
public interface RequestDecorator {
    void decorate(k_2 request) throws UnsupportedEncodingException;
}
