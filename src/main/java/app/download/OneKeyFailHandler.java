/*
 * Gives registration requests the same failure handling as password logins.
 */
package app.download;

final class OneKeyFailHandler extends PasswordLoginFailHandler {
    OneKeyFailHandler(LoginAction login) {
        super(login);
    }
}
