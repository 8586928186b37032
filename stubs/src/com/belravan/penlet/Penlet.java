// Stand-in for the pen's runtime: the base of every penlet. The runtime sets context and logger
// before it calls initApp.
package com.belravan.penlet;

public abstract class Penlet {
    protected PenletContext context;
    protected Logger logger;

    public PenletContext getContext() {
        return context;
    }

    public abstract void initApp() throws PenletStateChangeException;

    public abstract void activateApp(int reason, Object[] params);

    public abstract void deactivateApp(int reason);

    public abstract void destroyApp() throws PenletStateChangeException;
}
