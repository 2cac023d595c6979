import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.enterprise.deploy.shared.ModuleType;

import org.ow2.ishmael.deploy.spi.impl.DeploymentSpecificEasyBeans;

/**
 * Takes each module file named on the command line through the operations of
 * DeploymentSpecificEasyBeans against a running deployer, printing what comes back. Arguments: the
 * URI, then the files.
 */
public class DeployExample {

    /**
     * @param args the deployer:ishmael: URI, then module files
     * @throws Exception if an operation fails
     */
    public static void main(String[] args) throws Exception {
        // The two fixed strings are the user name and password; args[0] must be the
        // deployer:ishmael: URI.
        DeploymentSpecificEasyBeans deployer = new DeploymentSpecificEasyBeans(args[0], "user", "password");
        for (int i = 1; i < args.length; i++) {
            File module = new File(args[i]);
            byte[] bytes = Files.readAllBytes(module.toPath());
            ModuleType type = null;
            // Matching is case-sensitive, so "APP.EAR" leaves type null. If no extension matches,
            // type stays null and is passed on as is.
            for (ModuleType t : new ModuleType[] {ModuleType.EAR, ModuleType.EJB, ModuleType.RAR, ModuleType.WAR}) {
                if (module.getName().endsWith(t.getModuleExtension())) {
                    type = t;
                }
            }
            // The upload only writes the file and lists it under no type; sendFile below is what
            // makes it available.
            System.out.println("upload: " + deployer.deployFile(type, bytes, module.getName(), null));
            String path = deployer.sendFile(bytes, module.getName());
            // The second argument to listModules selects the list: 0 gives available modules, 1
            // gives running ones.
            System.out.println("distribute: " + path + ", " + type + " available " + deployer.listModules(type, 0));
            Properties props = new Properties();
            props.setProperty("file", path);
            deployer.deployApplication(props);
            // This class's deployApplication tracks nothing, so the caller records the module as running.
            deployer.addRunning(path);
            System.out.println("deploy: " + type + " running " + deployer.listModules(type, 1)
                    + ", deployed " + deployer.isDeployedApplication(props));
            // Stop undeploys on the server and moves the module from running back to available.
            deployer.stopApplication(props);
            System.out.println("stop: " + type + " available " + deployer.listModules(type, 0)
                    + ", running " + deployer.listModules(type, 1) + ", deployed " + deployer.isDeployedApplication(props));
            deployer.undeployApplication(props);
            // Undeploy keeps the file; removeModule takes the path off both lists.
            deployer.removeModule(path);
            System.out.println("undeploy: " + type + " available " + deployer.listModules(type, 0));
        }
    }
}
