/*
 * Drives a remote EasyBeans deployer MBean over the superclass's JMX connection, found by the
 * object name given here. Uploads use dumpFile or distribute; deploy and undeploy call the MBean
 * directly, bypassing the superclass's checks and module lists.
 */
package org.ow2.ishmael.deploy.spi.impl;

import java.util.Properties;

import javax.enterprise.deploy.shared.ModuleType;

import org.ow2.ishmael.deploy.spi.exceptions.DeploymentException;
import org.ow2.ishmael.deploy.spi.exceptions.IshmaelDeploymentManagerCreationException;

public class DeploymentSpecificEasyBeans extends AbsDeploymentSpecific {

    public DeploymentSpecificEasyBeans(String uri, String userName, String password)throws IshmaelDeploymentManagerCreationException {
        super(uri);
    }

    /**
     * With an empty domain before the colon, JMX resolves this name in the MBean server's default
     * domain.
     */
    private static final String DEFAULT_OBJECTNAME = ":type=Deployer,name=EasyBeans";

    @Override
    protected String getStringObjectName(){
        return DEFAULT_OBJECTNAME;
    }

    /**
     * Unlike the inherited version, the returned name is not added to the available list, and the
     * exception is kept as cause.
     */
    @Override
    public String deployFile(ModuleType type, byte[] file, String name, String[] genicArgs) throws DeploymentException {
        Object[] param = { name, file };
        String[] signature = { "java.lang.String", "[B" };
        try {
            return (String) getMBeanServerConnection().invoke(getObjectName(),"dumpFile",param,signature);
        } catch (Exception e) {
           throw new DeploymentException("Error during the deployment of '"+name+"'.", e);
        }
    }

    /**
     * Overloads rather than overrides the inherited sendFile.
     */
    public String sendFile(ModuleType type, byte[] file, String name) throws DeploymentException {
        Object[] param = { name, file };
        String[] signature = { "java.lang.String", "[B" };
        String nameapp = null;
        try {
            nameapp = (String) getMBeanServerConnection().invoke(getObjectName(),"distribute",param,signature);
            addAvailable(nameapp);
            return nameapp;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new DeploymentException(e.getMessage());
        }
    }

    /**
     * Passes the "file" property as is, even if null, and leaves the running list unchanged.
     */
    @Override
    public void deployApplication(Properties info) throws DeploymentException {
        String file = info.getProperty("file");
        String[] param = { file };
        String[] signature = { "java.lang.String" };
        try {
            getMBeanServerConnection().invoke(getObjectName(),"deploy",param, signature);
        } catch (Exception e) {
           throw new DeploymentException("Error during the deployment",e);
        }
    }

    /**
     * Skips the inherited stopped-state check, file deletion and list removal; the inherited
     * stopApplication calls this same MBean operation.
     */
    @Override
    public void undeployApplication(Properties info) throws DeploymentException {
        String file = info.getProperty("file");
        String[] param = { file };
        String[] signature = { "java.lang.String" };
        try {
            getMBeanServerConnection().invoke(getObjectName(),"undeploy", param, signature);
        } catch (Exception e) {
          throw new DeploymentException("Error during the deployment",e);
        }
    }
}
