/*
 * Stand-in for the application server (the host), which is not rebuilt here: it serves only the
 * deployer MBean operations that the library invokes, over a JMX RMI connector on localhost.
 * JDK only; run it with: java stubs/host/DeployerServer.java PORT DIR
 */
package host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts the stand-in deployer MBean behind a JMX RMI connector server.
 */
public class DeployerServer {

    /**
     * The operations of the stand-in deployer MBean.
     */
    public interface DeployerMBean {
        /**
         * Writes the bytes to DIR/name.
         * @param name file name
         * @param bytes file content
         * @return the written file's path
         * @throws IOException if the file cannot be written
         */
        String dumpFile(String name, byte[] bytes) throws IOException;

        /**
         * Writes the bytes to DIR/name.
         * @param name file name
         * @param bytes file content
         * @return the written file's path
         * @throws IOException if the file cannot be written
         */
        String distribute(String name, byte[] bytes) throws IOException;

        /**
         * Marks the file deployed.
         * @param file the file path
         * @throws FileNotFoundException if there is no such file
         */
        void deploy(String file) throws FileNotFoundException;

        /**
         * Unmarks the file.
         * @param file the file path
         */
        void undeploy(String file);

        /**
         * @param file the file path
         * @return whether the file is marked deployed
         */
        boolean isEarDeployed(String file);

        /**
         * @param file the file path
         * @return whether the file is marked deployed
         */
        boolean isJarDeployed(String file);
    }

    /**
     * The stand-in deployer MBean: files go to one directory, deployed ones are marked in a set.
     */
    public static class Deployer implements DeployerMBean {

        /**
         * Where files are written.
         */
        private final File dir;

        /**
         * Paths of the files marked deployed.
         */
        private final Set<String> deployed = Collections.synchronizedSet(new HashSet<String>());

        /**
         * @param dir where files are written
         */
        public Deployer(File dir) {
            this.dir = dir;
        }

        public String dumpFile(String name, byte[] bytes) throws IOException {
            File file = new File(dir, name);
            Files.write(file.toPath(), bytes);
            return file.getAbsolutePath();
        }

        public String distribute(String name, byte[] bytes) throws IOException {
            return dumpFile(name, bytes);
        }

        public void deploy(String file) throws FileNotFoundException {
            if (!new File(file).isFile()) {
                throw new FileNotFoundException(file);
            }
            deployed.add(file);
        }

        public void undeploy(String file) {
            deployed.remove(file);
        }

        public boolean isEarDeployed(String file) {
            return deployed.contains(file);
        }

        public boolean isJarDeployed(String file) {
            return deployed.contains(file);
        }
    }

    /**
     * Registers a Deployer in a new MBean server's default domain and serves it at
     * service:jmx:rmi:///jndi/rmi://localhost:PORT/deployer over an RMI registry created on PORT.
     * @param port the RMI registry port
     * @param dir where files are written
     * @return the started connector server
     * @throws Exception if it cannot start
     */
    public static JMXConnectorServer start(int port, File dir) throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        LocateRegistry.createRegistry(port);
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new Deployer(dir), new ObjectName(":type=Deployer,name=EasyBeans"));
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/deployer");
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
        connector.start();
        return connector;
    }

    /**
     * @param args the port and the deploy directory
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        System.out.println(start(Integer.parseInt(args[0]), dir).getAddress());
    }
}
