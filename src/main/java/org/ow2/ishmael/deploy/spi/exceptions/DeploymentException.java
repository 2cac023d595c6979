package org.ow2.ishmael.deploy.spi.exceptions;

/**
 * Raised when a server-specific deployment operation fails.
 */
public class DeploymentException extends Exception {

    /**
     * @param message what went wrong
     */
    public DeploymentException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the exception that caused it
     */
    public DeploymentException(String message, Throwable cause) {
        // The cause is kept, so the underlying failure is reported along with this one.
        super(message, cause);
    }
}
