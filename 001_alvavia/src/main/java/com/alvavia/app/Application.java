package com.alvavia.app;

import com.alvavia.util.BuildInfo;
import com.alvavia.util.Logging;
import com.alvavia.util.SystemPropertiesLoaderBean;

import javax.swing.SwingUtilities;

import org.springframework.core.io.ClassPathResource;

/**
 * The viewer's start: logging, the app.* properties, the build info, then the main window.
 */
public class Application {
    /**
     * Read once at start; the About dialog shows it.
     */
    public static BuildInfo BUILD_INFO;

    public static void main(String[] args) {
        Logging.init();

        SystemPropertiesLoaderBean appProperties = new SystemPropertiesLoaderBean();
        appProperties.setLocation(new ClassPathResource("app.properties"));
        appProperties.init();

        BUILD_INFO = new BuildInfo("/buildinfo.txt");
        BUILD_INFO.init();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new AirViewer().setVisible(true);
            }
        });
    }
}
