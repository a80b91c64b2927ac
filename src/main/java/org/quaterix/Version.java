package org.quaterix;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public class Version {

    private static String version;

    /**
     * Читает версию из атрибута QuateRixVersion файла META-INF/MANIFEST.MF<br>
     * &nbsp&nbsp Если манифест недоступен, возвращает значение по умолчанию "1.0.1"<br>
     * &nbsp&nbsp Если атрибут в манифесте отсутствует, читает версию из системного свойства "version" (по умолчанию "1.0.2")<br>
     *
     * @return возвращает версию QuateRix
     */
    public static String getVersion() {
        // The property fallback applies only when the manifest was read but lacks the attribute. A
        // failed read already returns "1.0.1". The result is cached after the first call.
        if (version == null) {
            version = getVersionFromJar();
            if (version == null) {
                version = System.getProperty("version", "1.0.2");
            }
        }
        return version;
    }

    private static String getVersionFromJar() {
        //читаем MANIFEST
        try {
            // A missing manifest throws. The catch below turns that into "1.0.1".
            URL url = Version.class.getClassLoader().getResource("META-INF/MANIFEST.MF");
            InputStream is = null;
            try {
                is = url.openStream();
                //читаем версию
                Manifest manifest = new Manifest(is);
                return manifest.getMainAttributes().getValue("QuateRixVersion");
            } finally {
                if (is != null)
                    is.close();
            }
        } catch (Exception e) {
            //манифест не прочитан (например, запуск проекта из IDE) - возвращаем версию по умолчанию
            return "1.0.1";
        }
    }
}
