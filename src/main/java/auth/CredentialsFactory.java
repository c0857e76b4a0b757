package auth;

import org.eclipse.jetty.client.h_2;

public interface CredentialsFactory {

    /**
     * Builds credentials for the given realm, exchange and cookie value.
     */
    Credentials createCredentials(String realm, h_2 exchange, String cookie);

}
