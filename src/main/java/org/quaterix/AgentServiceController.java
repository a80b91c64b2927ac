/*
 * Decides at construction whether an agent service should be started and how, then starts it by
 * reflection in start(). With localAgent set, a starter class already on the classpath is used.
 * Otherwise the Main-Class of the given jar is read from its manifest and loaded later through a
 * new class loader over that jar. If the jar is missing, has no readable Main-Class, or its class
 * name has the prefix tested in the constructor, dreamkasMode is set and start() does nothing.
 */
package org.quaterix;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentServiceController {
    private static final Logger LOG = LoggerFactory.getLogger(AgentServiceController.class);

    private String agentClassName;
    private boolean dreamkasMode;
    private File agentServiceFile;
    private final String homePath;
    private boolean useLocalAgent;
    private Class<?> cls;

    public AgentServiceController(String agentServiceFileName, String homePath, boolean localAgent) {
        this.homePath = homePath;

        if (localAgent) {
            try {
                // A missing starter class is rethrown unchecked, so the controller cannot be built
                // in local mode without it; the jar fields stay null on this path.
                this.cls = Class.forName("ru.vallera.agent.agentMain.AgentServiceStarter");
                useLocalAgent = true;
                return;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        agentServiceFile = new File(agentServiceFileName);
        if (!agentServiceFile.exists()) {
            dreamkasMode = true;
            return;
        }

        //определяем класс агента по главному классу в META-INF
        agentClassName = getAgentClassName(agentServiceFile);

        //если класс не определён или начинается с ru.dreamkas, AgentService работать не должен
        dreamkasMode = agentClassName == null || agentClassName.startsWith("ru.dreamkas");
    }

    /**
     * Получить имя класса агента из MANIFEST.MF внутри jar файла.
     * 
     * @param agentServiceFileName
     *            - jar файл
     * @return имя класса из атрибута Main-Class или null при ошибке
     */
    private String getAgentClassName(File agentServiceFileName) {
        // A jar without a manifest makes getManifest return null. The exception that follows is
        // caught below, so the caller gets null and switches to dreamkasMode.
        try (JarFile jarFile = new JarFile(agentServiceFileName)) {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue(Attributes.Name.MAIN_CLASS);
        } catch (Exception e) {
            LOG.error("Error get agent class name", e);
            return null;
        }
    }

    public void start() {
        if (dreamkasMode) {
            return;
        }
        try {
            if (useLocalAgent) {
                LOG.debug("Try using local agent");
                Class<?>[] paramTypes = {String.class};
                // The method must be static and take one String, because it is invoked with a null
                // target and homePath.
                Method startProcess = cls.getDeclaredMethod("startLocalProcess", paramTypes);
                startProcess.invoke(null, homePath);
                LOG.debug("AgentService started");
            } else {
                LOG.debug("Try start AgentService file path : {}", agentServiceFile);
                URL[] urls = {agentServiceFile.toURI().toURL()};
                // The loader is left open because closing it would stop the agent from loading
                // further classes from the jar.
                @SuppressWarnings("resource") URLClassLoader loader = new URLClassLoader(urls);
                cls = loader.loadClass(agentClassName);
                Class<?>[] paramTypes = {String.class};
                Method startProcess = cls.getDeclaredMethod("startProcess", paramTypes);
                startProcess.invoke(null, homePath);
                LOG.debug("AgentService started");
            }
        } catch (Exception e) {
            // Failures are only logged, and start() returns normally, so the caller cannot tell a
            // started agent from a failed one.
            LOG.error("Error start agent service", e);
        }
    }

    public boolean isDreamkasMode() {
        return dreamkasMode;
    }
}
