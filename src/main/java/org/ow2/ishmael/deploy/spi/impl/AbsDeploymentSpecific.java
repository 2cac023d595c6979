package org.ow2.ishmael.deploy.spi.impl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.ow2.ishmael.deploy.spi.exceptions.DeploymentException;
import org.ow2.ishmael.deploy.spi.exceptions.IshmaelDeploymentManagerCreationException;

/**
 * Talks to a server deployer MBean over one JMX connection, and keeps its own record of modules
 * per type (EJB jar, WAR, RAR, EAR), each split into AVAILABLE and RUNNING lists. Subclasses
 * supply the MBean name.
 */
public abstract  class AbsDeploymentSpecific implements IDeploymentSpecific {

    /**
     * The JMX connector.
     */
    private JMXConnector jmxConnector = null;

    /**
     * The MBeanServerConnection.
     */
    private MBeanServerConnection mBeanServerConnection = null;

    /**
     * The ObjectName of the deployer MBean.
     */
    private ObjectName objectName = null;

    /**
     * String representing the expected prefix of the URL.
     */
    private static final String PREFIX_URL = "deployer:ishmael:";

    /**
     * The full URI.
     */
    private String uri = null;

    /**
     * Modules are available.
     */
    private static final int AVAILABLE = 0;

    /**
     * Modules are running.
     */
    private static final int RUNNING = 1;

    /**
     * List of currently jar modules
     */
    private  Map<Integer, List<String>> jarModules = null;

    /**
     * List of currently war modules.
     */
    private  Map<Integer, List<String>> warModules = null;

    /**
     * List of currently rar modules.
     */
    private  Map<Integer, List<String>> rarModules = null;

    /**
     * List of currently ear modules.
     */
    private  Map<Integer, List<String>> earModules = null;

    protected ObjectName getObjectName(){
        return objectName;
    }

    protected MBeanServerConnection getMBeanServerConnection(){
        return mBeanServerConnection;
    }

    /**
     * Called from this class's constructor, before subclass instance fields are set, so it must
     * not depend on them. A null return ends up as an IshmaelDeploymentManagerCreationException.
     */
    protected abstract String getStringObjectName();

    public AbsDeploymentSpecific(String uri) throws IshmaelDeploymentManagerCreationException {
        this.uri = uri;
        // Get the ObjectName to use
        try {
            objectName = new ObjectName(getStringObjectName());
        } catch (MalformedObjectNameException e) {
            throw new IshmaelDeploymentManagerCreationException(
                    "Cannot create ObjectName", e);
        } catch (NullPointerException e) {
            throw new IshmaelDeploymentManagerCreationException(
                    "Cannot create ObjectName", e);
        }
        // Finish the job, connect the connector !
        init();
    }

    /**
     * Initialize the Manager.
     * @throws IshmaelDeploymentManagerCreationException If the creation cannot
     *         be done.
     */
    private void init() throws IshmaelDeploymentManagerCreationException {
        // Try to use jmxconnector

        try {
            // The only connector environment entry is the JNDI initial context factory.
            Map<String, String> env = new HashMap<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "org.objectweb.carol.jndi.spi.MultiOrbInitialContextFactory");
            // A bad uri prefix or a failed connection both become
            // IshmaelDeploymentManagerCreationException, so the constructor fails and no
            // half-built instance is returned.
            jmxConnector = JMXConnectorFactory.connect(getJmxServiceUrl(), env);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IshmaelDeploymentManagerCreationException(
                    "Cannot connect to the JMX connector", e);
        } catch (DeploymentManagerCreationException e) {
            e.printStackTrace();
            throw new IshmaelDeploymentManagerCreationException(
                    "Cannot connect to the JMX connector", e);
        }
        try {
            // This one connection is reused by every MBean invoke below.
            mBeanServerConnection = jmxConnector.getMBeanServerConnection();
        } catch (IOException e) {
            try {
                jmxConnector.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw new IshmaelDeploymentManagerCreationException(
                    "Cannot get MBean Server connection", e);
        }
        // Every map holds both the AVAILABLE and RUNNING keys from here on, so get(AVAILABLE) and
        // get(RUNNING) return a list rather than null. All four maps are HashMaps, which the casts
        // in getModuleList rely on.
        jarModules = new HashMap<Integer, List<String>>();
        jarModules.put(AVAILABLE, new ArrayList<String>());
        jarModules.put(RUNNING, new ArrayList<String>());

        warModules = new HashMap<Integer, List<String>>();
        warModules.put(AVAILABLE, new ArrayList<String>());
        warModules.put(RUNNING, new ArrayList<String>());

        earModules = new HashMap<Integer, List<String>>();
        earModules.put(AVAILABLE, new ArrayList<String>());
        earModules.put(RUNNING, new ArrayList<String>());

        rarModules = new HashMap<Integer, List<String>>();
        rarModules.put(AVAILABLE, new ArrayList<String>());
        rarModules.put(RUNNING, new ArrayList<String>());
    }

    /**
     * @return the JMX Service URL to use.
     * @throws DeploymentManagerCreationException
     *             If the url is malformed.
     */
    private JMXServiceURL getJmxServiceUrl() throws DeploymentManagerCreationException {

        // Check prefix
        if (!uri.startsWith(PREFIX_URL)) {
            throw new DeploymentManagerCreationException("Invalid URL '" + uri
                    + "'. It doesn't start with " + PREFIX_URL);
        }

        // The JMXConnector URL is the part behind the prefix.
        String jmxConnectorURL = uri.substring(PREFIX_URL.length());
        System.out.println("Using JMX connector " + jmxConnectorURL);
        try {
            return new JMXServiceURL(jmxConnectorURL);
        } catch (MalformedURLException e) {
            // DeploymentManagerCreationException takes only a message, so the
            // MalformedURLException is attached with initCause.
            DeploymentManagerCreationException newE = new DeploymentManagerCreationException(
                    "Cannot make url on '" + uri + "'.");
            newE.initCause(e);
            throw newE;
        }
    }

    /**
     * @param type type of the modules to get
     * @param state available or running
     * @return the moduleList in the state (running/available)
     */
    public List<String> listModules(ModuleType type, int state) throws DeploymentException {
        // An unmatched type returns this new empty list. A matched type returns the internal list
        // itself, so a caller's changes alter the tracked state. A state other than 0 or 1 gives
        // null.
        List<String> listReturned = new ArrayList<String>();
        try {
            if (type.equals(ModuleType.EAR)) {
                listReturned = earModules.get(state);
            } else if (type.equals(ModuleType.EJB)) {
                listReturned = jarModules.get(state);
            } else if (type.equals(ModuleType.RAR)) {
                listReturned = rarModules.get(state);
            } else if (type.equals(ModuleType.WAR)) {
                listReturned = warModules.get(state);
            }
            return listReturned;
        }catch (Exception e) {
            throw new DeploymentException(e.getMessage());
        }
    }

    /* Application Management */
    /**
     * @exception DeploymentException when deploying module FILE
     * Deploy a ear, jar, war, rar module
     */
    public void deployApplication(Properties p) throws DeploymentException {
        String file = p.getProperty("file");
        if ( file == null ) {
            throw new DeploymentException("No file to deploy");
        }

        // The module is marked running only after deploy succeeds; if deploy throws, the tracked
        // state stays as it was.
        deploy(p);
        addRunning(file);
    }

    /**
     * Undeploy a ear, jar, war, rar module
     * @param p properties where "file" property defines the module file
     * @exception DeploymentException if an error occurs during the undeployment
     */
    public void undeployApplication(Properties p) throws DeploymentException {
        String fileName = p.getProperty("file");
        if ( fileName == null ) {
            throw new DeploymentException("No file to undeploy");
        }
        // A module still in the RUNNING list is refused; stopApplication must run first.
        if ( isDeployedApplication(p) ) {
            throw new DeploymentException("Application must be stopped before they can be undeployed.");
        }

        // "file" is treated as a local filesystem path, and the file itself is deleted.
        File app = new File(fileName);
        boolean isdelete = app.delete();
        System.out.println(">>>>>>>>>> in undeployApplication "+fileName+" has been deleted");
        // Tracking is cleared even if the delete failed; the failure is reported only after that.
        removeModule(fileName);
        if ( ! isdelete ){
            throw new DeploymentException("Deleted application : " + fileName + " is not a success.");
        }
    }

    /**
     * Stop a ear, jar, war, rar module
     * @param p properties where "file" property defines the module file
     * @exception DeploymentException if an error occurs during the stopation
     */
    public void stopApplication(Properties p) throws DeploymentException {
        String file = p.getProperty("file");
        if ( file == null ) {
          throw new DeploymentException("No file to stop");
        }
        // After a successful stop the module moves from RUNNING back to AVAILABLE.
        stop(file);
        removeRunning(file);
    }

    /**
     * Check if a given application is currently deployed.
     *
     * @param  p properties where "file" property defines the application file
     * @return true if the application is deployed,
     *         false otherwise
     * @exception DeploymentException if file is null
     */
    public boolean isDeployedApplication(Properties p) throws DeploymentException {
        String file = p.getProperty("file");
        if ( file == null ) {
            throw new DeploymentException("Unknow file into isDeployedFile");
        }
        // Only names ending in a known module extension are tracked; any other name is never
        // running here.
        HashMap<Integer, List<String>> moduleList = getModuleList(file);
        List<String> lmodules = moduleList.get(RUNNING);
        return lmodules.contains(file);
    }

    /**
     * Add the module name to the list of available modules
     * @param module module file name to add
     */
    public void addAvailable(String module) {
        HashMap<Integer, List<String>> moduleList = getModuleList(module);
        List<String> lmodules = moduleList.get(AVAILABLE);
        // Each list holds a name at most once.
        if (!lmodules.contains(module)) {
            lmodules.add(module);
        }
    }

    /**
     * Add the module name to the list of running modules
     * Remove the module from the list of available modules
     * @param module module file name to add
     */
    public void addRunning(String module) {
        HashMap<Integer, List<String>> moduleList = getModuleList(module);
        List<String> lavailables = moduleList.get(AVAILABLE);
        List<String> lrunning = moduleList.get(RUNNING);
        // A name moves between the two lists of the same type and is never in both.
        if (lavailables.contains(module)){
            lavailables.remove(module);
        }
        if (!lrunning.contains(module)) {
            lrunning.add(module);
        }
    }

    /**
     * Add the module name to the list of available modules
     * Remove the module from the list of running modules
     * @param module module file name to move
     */
    public void removeRunning(String module) {
        HashMap<Integer, List<String>> moduleList = getModuleList(module);
        List<String> lavailables = moduleList.get(AVAILABLE);
        List<String> lrunning = moduleList.get(RUNNING);
        if (lrunning.contains(module)){
            lrunning.remove(module);
        }
        if (!lavailables.contains(module)) {
            lavailables.add(module);
        }
    }

    /**
     * Remove the module name from the list of available modules.
     * Remove the module name from the list of running modules
     * @param module module file name to remove
     */
    public void removeModule(String module) {
        HashMap<Integer, List<String>> moduleList = getModuleList(module);
        List<String> lavailables = moduleList.get(AVAILABLE);
        List<String> lrunning = moduleList.get(RUNNING);
        if (lrunning.contains(module)){
            lrunning.remove(module);
        }
        if (lavailables.contains(module)){
            lavailables.remove(module);
        }
    }

    /**
     * Picks the state map by the name's extension. An unknown extension yields a new map with
     * empty lists, so such a module is not tracked.
     */
    public HashMap<Integer, List<String>> getModuleList(String module) {
        ModuleType type = null;
        HashMap<Integer, List<String>> moduleList = null;
        try {
            type = findType(module);
            if (type.equals(ModuleType.EAR)) {
                moduleList = (HashMap<Integer, List<String>>) earModules;
            } else if (type.equals(ModuleType.EJB)) {
                moduleList = (HashMap<Integer, List<String>>) jarModules;
            } else if (type.equals(ModuleType.WAR)) {
                moduleList = (HashMap<Integer, List<String>>) warModules;
            } else if (type.equals(ModuleType.RAR)) {
                moduleList = (HashMap<Integer, List<String>>) rarModules;
            }
        } catch (DeploymentException e) {
            moduleList = new HashMap<Integer, List<String>>();
            moduleList.put(AVAILABLE, new ArrayList<String>());
            moduleList.put(RUNNING, new ArrayList<String>());
        }
        return moduleList;
    }

    /* Deployment */
    /**
     * @exception DeploymentException when deploying module ModuleType, byte[] , String
     * Deploy a ear, jar, war, rar module
     */
    public String deployFile(ModuleType type, byte[] file, String name, String[] genicArgs) throws DeploymentException {
        Object[] param = { name, file };
        // "[B" is the JMX signature name for byte[]. It must match the parameter order name, then
        // bytes.
        String[] signature = { "java.lang.String", "[B" };
        String nameapp = null;

        try {
            // The name returned by the server, not the name passed in, is what gets tracked as
            // available.
            nameapp = (String) getMBeanServerConnection().invoke(getObjectName(),"dumpFile",param,signature);
            addAvailable(nameapp);
            return nameapp;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new DeploymentException(e.getMessage());
        }
    }

    public String sendFile(byte[] file, String name) throws DeploymentException {
        Object[] param = { name, file };
        String[] signature = { "java.lang.String", "[B" };
        String nameapp = null;
        try {
            System.out.println(">>>>>>>>>>> call to J2eeServer.distribute " + name);
            // Same call shape as deployFile, but it invokes the "distribute" operation.
            nameapp = (String) getMBeanServerConnection().invoke(getObjectName(),"distribute",param,signature);
            addAvailable(nameapp);
            return nameapp;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new DeploymentException(e.getMessage());
        }
    }

    protected void deploy(Properties info) throws DeploymentException {
        String file = info.getProperty("file");
        String[] param = { file };
        String[] signature = { "java.lang.String", };
        try {
            System.out.println(">>>>>>>>>>> call to J2eeServer.deploy " + file);
            // The server deploys by the "file" name passed in; the outcome is not checked here.
            getMBeanServerConnection().invoke(getObjectName(),"deploy",param,signature);
        } catch (Exception e) {
            throw new DeploymentException("Error during EAR deployment" + e.getMessage());
        }
    }

    protected void stop(String file) throws DeploymentException {
        String[] param = { file };
        String[] signature = { "java.lang.String", };

        try {
            System.out.println(">>>>>>>>>>> (stop) call to J2eeServer.undeploy " + file);
            // A stop is done through the MBean "undeploy" operation; this removes no file.
            getMBeanServerConnection().invoke(getObjectName(),"undeploy", param, signature);
        } catch (Exception e) {
            throw new DeploymentException(e.getMessage());
        }
    }

    protected boolean isEarDeployed(Properties p) throws DeploymentException {
        String ear_file = p.getProperty("file");
        String[] param = { ear_file };
        String[] signature = { "java.lang.String", };
        Object deployed = null;

        try {
            deployed = getMBeanServerConnection().invoke(getObjectName(),"isEarDeployed", param, signature);
        } catch (Exception e) {
            throw new DeploymentException(e.getMessage());
        }

        // The result is read through its string form, so Boolean.TRUE or the text "true" in any
        // case both count as deployed.
        return Boolean.parseBoolean(deployed.toString());
    }


    protected boolean isJarDeployed(Properties p) throws DeploymentException {
        String ejb_file = p.getProperty("file");
        String[] param = { ejb_file };
        String[] signature = { "java.lang.String", };
        Object deployed = null;

        try {
            deployed = getMBeanServerConnection().invoke(getObjectName(),"isJarDeployed", param, signature);
        } catch (Exception e) {
            throw new DeploymentException(e.getMessage());
        }

        return Boolean.parseBoolean(deployed.toString());
    }



    /**
     * Determine the type of the module to (un)deploy depending on the extension.
     * @param path the file path
     * @return the determined ModuleType.
     * @throws DeploymentException if the type cannot be found.
     */
    protected ModuleType findType(String path) throws DeploymentException{
        // EJB JAR
        if(path.endsWith(ModuleType.EJB.getModuleExtension())){
            // The suffix test is case-sensitive: "bank.jar" is EJB, while "bank.JAR" matches no
            // check below.
            return ModuleType.EJB;
        }
        // EAR
        if(path.endsWith(ModuleType.EAR.getModuleExtension())){
            return ModuleType.EAR;
        }
        // WAR
        if(path.endsWith(ModuleType.WAR.getModuleExtension())){
            return ModuleType.WAR;
        }
        //RAR
        if(path.endsWith(ModuleType.RAR.getModuleExtension())){
            return ModuleType.RAR;
        }
        // Reached for any other suffix, e.g. "app.zip" or "app.EAR".
        throw new DeploymentException("No module type found for path '" + path +"'.");
    }
}
