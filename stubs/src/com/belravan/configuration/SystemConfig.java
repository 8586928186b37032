// Stand-in for the pen's runtime: the pen's system settings. They are read from the settings
// file stubs/pen.properties; a -D system property of the same name overrides each one.
package com.belravan.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SystemConfig {
    private static final String SETTINGS = "stubs/pen.properties";
    private static SystemConfig instance;

    private final Properties settings = new Properties();

    private SystemConfig() {
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        } catch (IOException e) {
            System.err.println("pen settings: cannot read " + SETTINGS + ": " + e);
        }
    }

    public static synchronized SystemConfig getInstance() {
        if (instance == null) {
            instance = new SystemConfig();
        }
        return instance;
    }

    public String getStringValue(String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    public synchronized void setBooleanValue(String name, boolean value) {
        settings.setProperty(name, String.valueOf(value));
    }

    public int getDeveloperMode() {
        return Integer.parseInt(getStringValue("pen.developerMode"));
    }

    public int getPenType() {
        return Integer.parseInt(getStringValue("pen.type"));
    }

    /** 0 to 255. */
    public int getBatteryLevel() {
        return Integer.parseInt(getStringValue("pen.batteryLevel"));
    }

    public long getPenSerial() {
        return Long.parseLong(getStringValue("pen.serial"));
    }

    public String getFirmwareVersionNumber() {
        return getStringValue("sys.fw.build");
    }

    /** The pen's data folder: penlet storage, penlet database, installed penlets. */
    public File getDataFolder() {
        return new File(getStringValue("pen.dataFolder"));
    }

    public static long getInternalTime() {
        return System.currentTimeMillis();
    }
}
