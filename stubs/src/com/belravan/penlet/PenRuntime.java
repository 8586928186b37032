// Stand-in for the pen's runtime: loads a penlet, hands it its context and logger, activates it,
// then delivers the pen's events that it reads from standard input, one command a line:
//   up, down, left, right   a press of the direction control
//   tap N                   a tap on the region of area id N
//   request TEXT            a background request, answered on a thread of its own
//   quit                    (or the end of input) deactivates and destroys the penlet
// java -cp "target/classes:target/lib/*" com.belravan.penlet.PenRuntime CLASS [reason [param ...]]
package com.belravan.penlet;

import com.belravan.afp.PageInstance;
import com.belravan.configuration.SystemConfig;
import com.belravan.event.MenuEvent;
import com.belravan.event.MenuEventListener;
import com.belravan.event.RegionEnterExitListener;
import com.belravan.event.RequestListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class PenRuntime {
    private static volatile long lastEventTime = System.currentTimeMillis();

    private PenRuntime() {
    }

    /** When the runtime delivered the last pen event. */
    public static long getLastEventTime() {
        return lastEventTime;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: PenRuntime PENLET_CLASS [reason [param ...]]");
            System.exit(2);
        }
        int reason = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        Object[] params = Arrays.copyOfRange(args, Math.min(2, args.length), args.length, Object[].class);
        Penlet penlet = start(args[0], reason, params);
        PenletContext context = penlet.getContext();

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    context.events.add(line.trim());
                }
            } catch (Exception e) {
                System.err.println("pen input: " + e);
            }
            context.events.add("quit");
        }, "pen input");
        reader.setDaemon(true);
        reader.start();

        for (;;) {
            Object event = context.events.take();
            if (event instanceof Runnable) {
                ((Runnable) event).run();
            } else if ("quit".equals(event)) {
                break;
            } else if (!"".equals(event)) {
                lastEventTime = System.currentTimeMillis();
                deliver(penlet, (String) event);
            }
        }
        penlet.deactivateApp(0);
        penlet.destroyApp();
        System.exit(0);
    }

    /** Creates the penlet, sets its context and logger, then calls initApp and activateApp. */
    public static Penlet start(String className, int reason, Object[] params) throws Exception {
        Penlet penlet = (Penlet) Class.forName(className).getDeclaredConstructor().newInstance();
        penlet.context = new PenletContext(SystemConfig.getInstance());
        penlet.logger = new Logger(className);
        penlet.initApp();
        penlet.activateApp(reason, params);
        return penlet;
    }

    /** Hands one command to the penlet as the pen would. */
    public static void deliver(Penlet penlet, String command) {
        String[] words = command.split("\\s+", 2);
        switch (words[0]) {
            case "up":
            case "down":
            case "left":
            case "right":
                int id = Character.toUpperCase(words[0].charAt(0));
                if (!((MenuEventListener) penlet).handleMenuEvent(new MenuEvent(id))) {
                    System.out.println("[pen] the penlet hands the pen back to the pen's own menu");
                }
                break;
            case "tap":
                Region region = new Region(Integer.parseInt(words[1].trim()));
                for (Object listener : penlet.getContext().regionListeners.toArray()) {
                    ((RegionEnterExitListener) listener).regionEnter(System.currentTimeMillis(), region, new PageInstance());
                }
                break;
            case "request":
                String text = words.length > 1 ? words[1] : "";
                new Thread(() -> {
                    byte[] reply = ((RequestListener) penlet).onRequest(text.getBytes());
                    System.out.println("[pen] request " + text + " answered: " + new String(reply));
                }, "request").start();
                break;
            default:
                System.out.println("[pen] unknown command: " + command);
        }
    }
}
