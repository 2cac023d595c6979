package org.ow2.ishmael.deploy.spi.exceptions;

import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;

/**
 * Raised when the deployer cannot be created, keeping the exception that caused it.
 */
public class IshmaelDeploymentManagerCreationException extends DeploymentManagerCreationException {

    /**
     * @param message what went wrong
     * @param cause the exception that caused it
     */
    public IshmaelDeploymentManagerCreationException(String message, Throwable cause) {
        super(message);
        // The parent class takes only a message, so the cause is attached here; initCause succeeds
        // because super(message) set none.
        initCause(cause);
    }
}
