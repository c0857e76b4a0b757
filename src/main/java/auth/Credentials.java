package auth;

/**
 * Supplies the username and password that BasicAuthDecorator reads when it is constructed.
 */
public interface Credentials {

    String getUsername();

    String getPassword();

}
