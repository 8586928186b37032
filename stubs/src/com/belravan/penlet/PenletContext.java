// Stand-in for the pen's runtime: what the runtime hands a penlet. Its values come from the pen's
// settings (SystemConfig); invokeLater queues work for the runtime's event thread.
package com.belravan.penlet;

import com.belravan.configuration.SystemConfig;
import com.belravan.display.Display;
import com.belravan.event.RegionEnterExitListener;
import com.belravan.i18n.ResourceBundle;
import com.belravan.storage.PenletStorage;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class PenletContext {
    /** The pen's hardware, as far as the penlets ask. */
    public class Hardware {
        public boolean isUSBConnected() {
            return Boolean.parseBoolean(config.getStringValue("pen.usbConnected"));
        }
    }

    private final SystemConfig config;
    private final Display display = new Display();
    private final PenletStorage storage;
    private final ResourceBundle bundle;
    final Vector regionListeners = new Vector();
    /** Commands from the pen and work from invokeLater, in the order the event thread runs them. */
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public PenletContext(SystemConfig config) {
        this.config = config;
        this.storage = new PenletStorage(new File(config.getDataFolder(), "storage"));
        this.bundle = new ResourceBundle(config.getStringValue("pen.locale"));
    }

    public PenletStorage getInternalPenletStorage() {
        return storage;
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public Display getDisplay() {
        return display;
    }

    public SystemConfig getSystemConfiguration() {
        return config;
    }

    public Hardware getHardware() {
        return new Hardware();
    }

    public boolean isRecordingInProgress() {
        return Boolean.parseBoolean(config.getStringValue("pen.recording"));
    }

    public void addRegionEnterExitListener(RegionEnterExitListener listener) {
        regionListeners.addElement(listener);
    }

    /** The penlet asks the pen to reset its power-off timer; this pen never powers off. */
    public void setProperty(String name, String value) {
    }

    public void invokeLater(Runnable r) {
        events.add(r);
    }
}
