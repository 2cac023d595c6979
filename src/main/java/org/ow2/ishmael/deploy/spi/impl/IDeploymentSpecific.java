package org.ow2.ishmael.deploy.spi.impl;

import java.util.List;
import java.util.Properties;

import javax.enterprise.deploy.shared.ModuleType;

import org.ow2.ishmael.deploy.spi.exceptions.DeploymentException;

/**
 * Server-specific deployment operations. In Properties arguments, "file" names the module.
 */
public interface IDeploymentSpecific {
    /**
     * In AbsDeploymentSpecific, status 0 means available and 1 means running.
     */
    public List listModules(ModuleType type, int status) throws DeploymentException;
    public String deployFile(ModuleType type, byte[] file, String name, String[] genicArgs) throws DeploymentException;
    /**
     * Returns the module name as given back by the server.
     */
    public String sendFile(byte[] file, String name) throws DeploymentException;

    /**
     * Deploy an application.
     * @param info file is the property to deploy
     * @throws DeploymentException if the deployment cannot be done
     */
    public void deployApplication(Properties info) throws DeploymentException;

    /**
    * Stop an application.
    * @param p properties where "file" property defines the module file
    * @exception DeploymentException if the application cannot be stopped
    */
    public void stopApplication(Properties p) throws DeploymentException;

    /**
     * UnDeploy an application.
     * @param info file is the property to Undeploy
     * @throws DeploymentException if the undeployment cannot be done
     */
    public void undeployApplication(Properties info) throws DeploymentException;
}
