/*
 * Gives uid logins the same failure handling as password logins.
 */
package app.download;

final class UidLoginFailHandler extends PasswordLoginFailHandler {
    UidLoginFailHandler(LoginAction login) {
        super(login);
    }
}
