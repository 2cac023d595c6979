/*
 * Runs DeploymentSpecificEasyBeans, and a minimal subclass of its base class, against a
 * DeployerServer connector started once per class on a free port, with files written into a
 * temporary directory that every test shares. Each test gets a new deployer connected through the
 * deployer:ishmael: prefix on the connector address, so tests do not share a deployer instance.
 * Because the directory outlives each test, every test uses its own file names. The tests follow a
 * module from upload or distribute through deploy, stop and undeploy, and check the available and
 * running lists, which are queried with 0 and 1 per module type.
 */
package org.ow2.ishmael.deploy.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.enterprise.deploy.shared.ModuleType;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ow2.ishmael.deploy.spi.exceptions.DeploymentException;
import org.ow2.ishmael.deploy.spi.exceptions.IshmaelDeploymentManagerCreationException;

import host.DeployerServer;

/**
 * Runs each operation of the deployer against the stand-in server, started in this JVM.
 */
class DeploymentSpecificTest {

    /**
     * Static, so JUnit creates it once, before the BeforeAll method that hands it to the server.
     */
    @TempDir
    static Path dir;

    private static JMXConnectorServer server;

    private static String uri;

    private DeploymentSpecificEasyBeans deployer;

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is then closed so
     * the RMI registry can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Operations read the module path from the "file" key; an empty Properties is used elsewhere
     * to test the missing-key case.
     */
    private static Properties file(String path) {
        Properties p = new Properties();
        p.setProperty("file", path);
        return p;
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = DeployerServer.start(freePort(), dir.toFile());
        uri = "deployer:ishmael:" + server.getAddress();
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop();
    }

    @BeforeEach
    void connect() throws Exception {
        deployer = new DeploymentSpecificEasyBeans(uri, "user", "password");
    }

    @Test
    void connectReachesTheDeployerMBean() throws Exception {
        assertTrue(deployer.getMBeanServerConnection().isRegistered(deployer.getObjectName()));
    }

    @Test
    void connectFailsOnBadUriOrNoServer() throws Exception {
        // A well-formed address on a port where no registry is listening.
        String noServer = "deployer:ishmael:service:jmx:rmi:///jndi/rmi://localhost:" + freePort() + "/deployer";
        // The bare connector address lacks the prefix, the second value has the prefix but no
        // valid service URL, and the third has nothing to reach; each one must fail.
        for (String bad : new String[] {String.valueOf(server.getAddress()), "deployer:ishmael:nonsense", noServer}) {
            assertThrows(IshmaelDeploymentManagerCreationException.class,
                    () -> new DeploymentSpecificEasyBeans(bad, "user", "password"), bad);
        }
    }

    @Test
    void uploadWritesTheFileAndTracksNothing() throws Exception {
        // An upload writes the bytes but adds nothing to the available list.
        String path = deployer.deployFile(ModuleType.EJB, "ejb".getBytes(), "upload.jar", null);
        assertArrayEquals("ejb".getBytes(), Files.readAllBytes(Path.of(path)));
        assertEquals(List.of(), deployer.listModules(ModuleType.EJB, 0));
    }

    @Test
    void distributeListsTheModuleAvailableUnderItsType() throws Exception {
        String war = deployer.sendFile("web".getBytes(), "shop.war");
        // One overload infers the type from the extension and the other takes it explicitly;
        // either way, the module is listed only under its own type.
        String rar = deployer.sendFile(ModuleType.RAR, "rar".getBytes(), "pool.rar");
        assertArrayEquals("web".getBytes(), Files.readAllBytes(Path.of(war)));
        assertEquals(List.of(war), deployer.listModules(ModuleType.WAR, 0));
        assertEquals(List.of(rar), deployer.listModules(ModuleType.RAR, 0));
        assertEquals(List.of(), deployer.listModules(ModuleType.EJB, 0));
    }

    @Test
    void deployRunsTheServerDeploy() throws Exception {
        Properties ear = file(deployer.sendFile("ear".getBytes(), "app.ear"));
        deployer.deployApplication(ear);
        assertTrue(deployer.isEarDeployed(ear));
        // The server's deploy rejects a path that is not a file, and that failure must reach the
        // caller as a DeploymentException.
        assertThrows(DeploymentException.class,
                () -> deployer.deployApplication(file(dir.resolve("missing.ear").toString())));
    }

    @Test
    void stopUndeploysOnTheServerAndMovesRunningToAvailable() throws Exception {
        String jar = deployer.sendFile("ejb".getBytes(), "bank.jar");
        deployer.deployApplication(file(jar));
        // The subclass's deploy does not record the module as running, so the test records it
        // before stopping it.
        deployer.addRunning(jar);
        deployer.stopApplication(file(jar));
        assertFalse(deployer.isJarDeployed(file(jar)));
        assertEquals(List.of(jar), deployer.listModules(ModuleType.EJB, 0));
        assertEquals(List.of(), deployer.listModules(ModuleType.EJB, 1));
        // An upper-case extension must still be recognised, so stopping it undeploys it on the
        // server.
        String upper = deployer.sendFile("ear".getBytes(), "APP.EAR");
        deployer.deployApplication(file(upper));
        deployer.stopApplication(file(upper));
        assertFalse(deployer.isEarDeployed(file(upper)));
    }

    @Test
    void undeployRunsTheServerUndeployAndKeepsTheFile() throws Exception {
        String ear = deployer.sendFile("ear".getBytes(), "gone.ear");
        deployer.deployApplication(file(ear));
        deployer.undeployApplication(file(ear));
        assertFalse(deployer.isEarDeployed(file(ear)));
        // The subclass's undeploy leaves the file on disk, unlike the base class's undeploy, which
        // removes it.
        assertTrue(Files.exists(Path.of(ear)));
    }

    @Test
    void listsMoveAModuleBetweenAvailableAndRunning() throws Exception {
        // These list calls take plain names and check only the local lists, since nothing is
        // uploaded to the server.
        deployer.addAvailable("a.ear");
        assertEquals(List.of("a.ear"), deployer.listModules(ModuleType.EAR, 0));
        deployer.addRunning("a.ear");
        // Adding the same module twice still lists it only once, and adding it as running removes
        // it from the available list.
        deployer.addRunning("a.ear");
        assertEquals(List.of(), deployer.listModules(ModuleType.EAR, 0));
        assertEquals(List.of("a.ear"), deployer.listModules(ModuleType.EAR, 1));
        assertTrue(deployer.isDeployedApplication(file("a.ear")));
        deployer.removeRunning("a.ear");
        assertEquals(List.of("a.ear"), deployer.listModules(ModuleType.EAR, 0));
        assertFalse(deployer.isDeployedApplication(file("a.ear")));
        deployer.removeModule("a.ear");
        assertEquals(List.of(), deployer.listModules(ModuleType.EAR, 0));
        assertEquals(List.of(), deployer.listModules(ModuleType.EAR, 1));
    }

    @Test
    void missingFileIsRefused() {
        Properties none = new Properties();
        assertEquals("No file to stop",
                assertThrows(DeploymentException.class, () -> deployer.stopApplication(none)).getMessage());
        assertEquals("No file to deploy", assertThrows(DeploymentException.class,
                () -> new BaseDeployer(uri).deployApplication(none)).getMessage());
        assertEquals("No file to undeploy", assertThrows(DeploymentException.class,
                () -> new BaseDeployer(uri).undeployApplication(none)).getMessage());
        assertThrows(DeploymentException.class, () -> deployer.isDeployedApplication(none));
    }

    @Test
    void extensionWithNoModuleTypeIsNotTracked() throws Exception {
        // A .zip name maps to no module type, so findType throws while addRunning ignores it
        // without error.
        assertThrows(DeploymentException.class, () -> deployer.findType("app.zip"));
        deployer.addRunning("app.zip");
        assertFalse(deployer.isDeployedApplication(file("app.zip")));
        assertEquals(List.of(), deployer.listModules(ModuleType.CAR, 0));
    }

    @Test
    void baseClassTracksRunningAndRefusesToUndeployARunningModule() throws Exception {
        BaseDeployer base = new BaseDeployer(uri);
        String ear = base.sendFile("ear".getBytes(), "held.ear");
        assertThrows(DeploymentException.class,
                () -> base.deployApplication(file(dir.resolve("missing.ear").toString())));
        base.deployApplication(file(ear));
        // Unlike the subclass, the base class records the module as running when it is deployed.
        assertEquals(List.of(ear), base.listModules(ModuleType.EAR, 1));
        assertEquals("Application must be stopped before they can be undeployed.",
                assertThrows(DeploymentException.class, () -> base.undeployApplication(file(ear))).getMessage());
        // An undeploy refused because the module is still running leaves the file in place.
        assertTrue(Files.exists(Path.of(ear)));
        base.stopApplication(file(ear));
        base.undeployApplication(file(ear));
        assertFalse(Files.exists(Path.of(ear)));
        assertEquals(List.of(), base.listModules(ModuleType.EAR, 0));
        // Once the module is undeployed it is no longer tracked, so a second undeploy fails.
        assertThrows(DeploymentException.class, () -> base.undeployApplication(file(ear)));
    }

    /**
     * The base class's own operations, on the stand-in's MBean.
     */
    private static class BaseDeployer extends AbsDeploymentSpecific {

        BaseDeployer(String uri) throws IshmaelDeploymentManagerCreationException {
            super(uri);
        }

        @Override
        protected String getStringObjectName() {
            // With no domain part, this name refers to the MBean server's default domain, where
            // DeployerServer.start registers its Deployer.
            return ":type=Deployer,name=EasyBeans";
        }
    }
}
