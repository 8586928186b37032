/*
 * Checks a remote service for firmware and penlet packages newer than those on the pen, downloads
 * them and installs them, either from menus or silently when the runtime sends a request.
 * Activation, region entry, menu actions and onRequest all lead into asyncExecute, either through
 * checkLocationAndUpdate and execute or directly. asyncExecute locates the download base URL,
 * opens the penlet database, builds or reloads a list of updates, downloads each file, and
 * installs only once no entry is left undownloaded. Progress survives restarts through three
 * storage files: updates.dat holds the pending list, updates.downloaded gets one GUID appended per
 * finished file, and lastupdate.txt records when the last complete update ended. The instance
 * fields are shared by all these steps, so resetParams runs at each entry point and openPenletDB
 * must come before any version check that reads penletDB or penletDBMap.
 */
package com.belravan.updatemanager;

import com.belravan.afp.PageInstance;
import com.belravan.configuration.SystemConfig;
import com.belravan.display.AttributedText;
import com.belravan.display.Display;
import com.belravan.display.Displayable;
import com.belravan.display.Transition;
import com.belravan.event.MenuEvent;
import com.belravan.event.MenuEventListener;
import com.belravan.event.RegionEnterExitListener;
import com.belravan.event.RequestListener;
import com.belravan.ext.types.Alignment;
import com.belravan.ext.ui.Menu;
import com.belravan.ext.util.AsyncWorker;
import com.belravan.ext.util.Log;
import com.belravan.i18n.AudibleResource;
import com.belravan.i18n.ResourceBundle;
import com.belravan.i18n.SoundResource;
import com.belravan.install.InstallException;
import com.belravan.install.Manager;
import com.belravan.install.PenletDB;
import com.belravan.install.PenletDBException;
import com.belravan.penlet.Penlet;
import com.belravan.penlet.PenletStateChangeException;
import com.belravan.penlet.Region;
import com.belravan.storage.LSSync;
import com.belravan.storage.PenletStorage;
import com.belravan.ui.MediaPlayer;
import com.belravan.ui.ScrollLabel;
import com.belravan.updatemanager.io.TimeoutListener;
import com.belravan.updatemanager.model.UpdateFile;
import com.belravan.updatemanager.model.UpdateGroup;
import com.belravan.updatemanager.model.UpdateInfo;
import com.belravan.util.I18NHelper;
import com.belravan.util.InactivityTimer;
import com.belravan.util.PenId;
import com.belravan.util.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A penlet for checking downloading and installing updates for supported software packages.
 */
public class UpdateManager extends Penlet implements MenuEventListener, RegionEnterExitListener, RequestListener {

    /**
     * Plays the preloaded sounds in playAPM and is handed to the current menu when it handles an
     * event.
     */
    private MediaPlayer player = MediaPlayer.newInstance(this);
    /**
     * Cached result of the last isRecording() call; handleMenuEvent reads this field directly
     * rather than asking the context again.
     */
    private boolean isRecording = false;
    private I18NHelper i18n;
    private ResourceBundle bundle;
    /**
     * Pen type read from the system configuration in activateApp and sent to the update service as
     * deviceType; regionEnter reuses whatever value the last activation stored.
     */
    private int penType;

    private PenletStorage store;    // storage for penlet-created files

    /**
     * update.xml and every file URL are built by plain string concatenation onto this value, so
     * any separator before "update.xml" or a group folder must already be part of it. It keeps its
     * value between runs whenever a call supplies no new one.
     */
    private String urlBase;         // base URL for downloading bundle
    private Menus menus;
    /**
     * Menu most recently displayed by show(); handleMenuEvent forwards events to it while
     * menuShowing is true.
     */
    private Menu currentMenu;
    private Display display;
    /**
     * True after show() displays a Menu and false after a label or widget is shown; decides
     * whether a menu event reopens the root menu or goes to currentMenu.
     */
    private boolean menuShowing;
    private PenletDB penletDB = null;
    /**
     * Maps each penlet GUID to its Integer index in penletDB. It is rebuilt by processPenletDB
     * every time the database is opened, because the indices are only used with that open instance
     * through jump().
     */
    private Hashtable penletDBMap;
    /**
     * Total bytes of the current update list, summed from Content-Length headers in calculateSize
     * or recomputed from saved sizes in updateStatus; it becomes the progress bar's overall total.
     */
    private int overallSize = 0;
    /**
     * Grows in the completed() callback by each finished file's size, so progress() can show
     * overall progress as finished bytes plus the bytes of the file in flight.
     */
    private int overallReceivedBytes = 0;   // Indicates bytes actually downloaded
    /**
     * When true, firmware or a penlet whose version merely differs from the pen's may replace it,
     * even if it is older. Only checkLocationAndUpdate sets it, and only when an explicit URL is
     * passed; resetParams clears it.
     */
    private boolean allowDowngrade = false;
    private ScrollLabel label;
    /**
     * Set by the network timeout listener or by stopUpdate. The download loop checks it before
     * each file, and a set flag also skips installation.
     */
    private boolean downloadCancelled = false;
    private ProgressBar progressBar = new ProgressBar();
    /**
     * True only while onRequest runs. It suppresses all screen output, forces a lookup of the
     * update location, and makes asyncExecute record a background state instead of installing.
     */
    private boolean launchedByRuntime = false;
    private DownloadManager downloadManager;
    private InactivityTimer idleTimer;
    /**
     * Drives onRequest's reply: 0 gives "updated", 1 gives "yes", and any other value gives "no".
     * It starts at 2, and resetParams sets it back to 2.
     */
    private int bgDownloadState = 2;
    /**
     * Built from the pen serial in initApp; its id is sent to the update service as serialNumber.
     */
    private PenId myPenId = null;
    /**
     * Firmware version number captured in initApp and sent to the update service as the version
     * parameter.
     */
    private String myVersion;

    /**
     * Sound ids preloaded into resources by initApp, so playAPM only looks them up and never reads
     * the bundle at play time.
     */
    private static final String[] LOADABLE_RESOURCE_IDS = { "SL_Select" };
    private Hashtable resources;

    public UpdateManager() {
    }

    public void initApp() throws PenletStateChangeException {
        // The logger is installed first so that every later step of initialization can log.
        Log.setLogger(logger);
        Log.info("UpdateManager", "initApp", "microedition.encoding=" + System.getProperty("microedition.encoding"));
        
        store = context.getInternalPenletStorage();
        bundle = context.getResourceBundle();
        i18n = new I18NHelper(bundle, null);
        display = context.getDisplay();
        menus = new Menus(this);
        myPenId = new PenId(context.getSystemConfiguration().getPenSerial());
        myVersion = new String(context.getSystemConfiguration().getFirmwareVersionNumber());
        resources = new Hashtable();        
        // Each listed id is loaded once into resources. A missing id simply stores whatever the
        // bundle returns, and playAPM ignores entries that are not SoundResource instances.
        for (int i = 0; i < LOADABLE_RESOURCE_IDS.length; i++) {
            String resourceId = LOADABLE_RESOURCE_IDS[i];
            resources.put(resourceId, bundle.getSoundResource(resourceId));
        }
        // The region listener is registered last, after resources, menus and penType sources are
        // ready for regionEnter to use.
        context.addRegionEnterExitListener(this);
    }

    public void activateApp(int reason, Object[] params) {
        Log.info("UpdateManager", "activateApp", "reason=" + reason);
        if (isRecording()) {
            return; // do not proceed
        }
        // Clears the cancel, downgrade and background-state flags so that values from a previous
        // run do not affect this activation.
        resetParams();

        SystemConfig system = SystemConfig.getInstance();
        boolean devMode = (system.getDeveloperMode() == 1);
        penType = system.getPenType();

        // An "autoUpdate" first parameter runs the normal check with no parameters. As a result,
        // asyncExecute asks the service for the location and downgrades stay disabled, whereas any
        // other first parameter would become urlBase.
        if (params.length > 0 && "autoUpdate".equals(params[0])) {
        	Log.debug("UpdateManager", "CALLING checkLocationAndUpdate", " with autoUpdate");       	
            checkLocationAndUpdate(reason, new Object[0], penType);
        } else if (devMode && reason != 0) {
            Log.debug("UpdateManager", "CALLING showDevModeOptionMenu", " YES DevMode and NOT ACTIVATED_BY_EVENT");
            showDevModeOptionMenu(reason, params, penType);
        } else {
            Log.debug("UpdateManager", "CALLING checkLocationAndUpdate", " NO DevMode");
            checkLocationAndUpdate(reason, params, penType);
        }
    }

    public boolean handleMenuEvent(final MenuEvent event) {

    	Log.info("UpdateManager","handleMenuEvent", "event = " + event);

        // While recording is in progress, menu events are left to the runtime.
        if (isRecording)
            return false; // do not handle menu event
        int code = event.getId();
        // Code 76 returns false when no menu is showing or the current menu has no parent (it is a
        // root), so the runtime takes the event back.
        if (76 == code && (!menuShowing || currentMenu.getParent() == null)) {
        	Log.info("UpdateManager","handleMenuEvent", "exit");            
            return false; // need to return to runtime menu
        } else if (!menuShowing) {
            Transition transition;
            switch (code) {
            case 82:
                transition = Transition.RIGHT_TO_LEFT;
                break;
            case 76:
                transition = Transition.LEFT_TO_RIGHT;
                break;
            default:
                transition = Transition.DEFAULT;
                break;
            }
            show(menus.root, transition);
        } else {
            // The menu's handler may run an action that calls show() and replaces currentMenu.
            // Comparing with the saved reference detects that, so a newly shown menu is not
            // overwritten by the handler's return value.
            Menu handled = currentMenu;
            Menu next = currentMenu.handleMenuEvent(event, display, player);
            if (handled == currentMenu) { // keep a menu shown while handling the event, otherwise take the returned one
                currentMenu = next;
            }
        }
        return true;
    }

    public void regionEnter(long timestamp, Region region, PageInstance page) {
    	Log.debug("UpdateManager", "regionEnter", "areaId = " + region.getAreaId());
        // isRecording also puts up the recording error label, so returning here leaves that label
        // visible.
        if (isRecording())
            return; // do not proceed
        // Each region entry starts the same flow as an activation, with reason 1 and no
        // parameters, so the update location comes from the service.
        boolean devMode = SystemConfig.getInstance().getDeveloperMode()==1;
        if (devMode) {
        	Log.debug("UpdateManager", "CALLING showDevModeOptionMenu", " with DevMode as TRUE");
        	showDevModeOptionMenu(1, new String[0], penType);
        } else {
        	Log.debug("UpdateManager", "CALLING checkLocationAndUpdate", " with DevMode as FALSE");
        	checkLocationAndUpdate(1, new String[0], penType);
        }
        // Area 100 additionally plays the preloaded selection sound, after the update check has
        // been started.
        int code = region.getAreaId();
        switch (code) {
        case 100:
            playAPM("SL_Select");
            break;
        }
    }

    public void regionExit(long timestamp, Region region, PageInstance page) {
    }

    // /////////////////////////////////////////////////////////////

    void checkLocationAndUpdate(final int reason, final Object[] params, final int devType) {

    	Log.debug("UpdateManager", "checkLocationAndUpdate","ENTERED with reason=" + reason);
    	
        // An explicit location in params[0] becomes urlBase and turns on downgrades. With no
        // parameters, urlBase keeps its previous value, and asyncExecute will ask the service for
        // one anyway.
        if (params.length > 0) {
            urlBase = String.valueOf(params[0]);
            allowDowngrade = true;
        }
        Log.info("UpdateManager", "checkLocationAndUpdate", "Setting base URL to \"" + urlBase + "\"");
        // Reason 0 stores any given URL but starts nothing.
        if (reason == 0) {
        	Log.debug("UpdateManager", "checkLocationAndUpdate", " ABORT");
            return;
        }
        Log.debug("UpdateManager", "CALLING EXECUTE in checkLocationAndUpdate", " SUCCESS");
        execute(reason, params, devType);
    }

    void showDevModeOptionMenu(final int reason, final Object[] params, final int devType) {

    	Log.debug("UpdateManager", "showDevModeOptionMenu: ENTER, ", "reason=" + reason + ", devType=" + devType);

        // Item indices are assigned in insertion order; position tracks where the two check
        // actions land. With a pending resume the items are resume 0, check 1, specific 2; without
        // one they are check 0, specific 1.
        Menu confirmMenu = new Menu();
        int position = 0;
        
        // The resume item appears only when updates.dat exists. Its action calls execute without
        // clearing saved state, so asyncExecute takes the partial-download path.
        if (isPartialDownload()) { // add option for resuming update
            confirmMenu.add(getText("text.resumeUpdate"));
            confirmMenu.setSelectable(position, true);
            confirmMenu.addAction(position, new Menu.MenuAction() {
                public void execute(final Menu m, final int i) {
                	UpdateManager.this.execute(reason, params, devType);
                }
            });
            ++position;
        }
        
        // check for updates from the default location as defined in the config file
        confirmMenu.add(getText("text.checkForUpdates"));
        // Both labels are added before any action is attached; the actions are then bound by
        // position.
        confirmMenu.add(getText("text.getSpecificUpdate"));
		confirmMenu.setSelectable(position, true);
		confirmMenu.addAction(position, new Menu.MenuAction() {
            public void execute(final Menu m, final int i) {
            	// Deleting the saved state first makes asyncExecute fetch a fresh list instead of
            	// resuming the old one.
            	resetDownloadedInfo();
            	Log.debug("UpdateManager", "CALLING checkLocationAndUpdate", " within EXECUTE and Menu index=" + i);                	
                checkLocationAndUpdate(reason, params, devType);
            }
        });

        ++position;
		
		// check for specific update from the default location (can specify version to download)
		confirmMenu.setSelectable(position, true);
		confirmMenu.addAction(position, new Menu.MenuAction() {
			public void execute(final Menu m, final int i) {
				HttpConnection conn = null;
				try {
					// Asks the server configured as net.lsserver for the list of internal builds
					// available for this device type.
					String uri = "http://" + SystemConfig.getInstance().getStringValue("net.lsserver") + "/services/lsupdateservice/getInternalBuilds?deviceType=" + devType; 
					Log.info("UpdateManager", "execute", 
							"uri = " + uri);
					conn = (HttpConnection) Connector.open(uri);
					conn.setRequestProperty("Connection", "Close");
					int rc = conn.getResponseCode();
					// Any status outside 200–299 is reported as a read error and no menu is built.
					if (rc >= 300 || rc < 200) {
						Log.error("UpdateManager", "confirmMenu.execute","Error Invalid response from server: " + rc);
						showError("error.read");
					} else {
						InputStream stream = conn.openInputStream();
						UpdateProcessor up = new UpdateProcessor();
						// Each entry of the parsed Vector becomes both a menu label and that
						// item's metadata.
						Vector result = up.parse(stream);
						
			            Log.info("UpdateManager", "confirmMenu.execute", "result.size() = " + result.size());

			            Menu updateBuilds = new Menu();
			            // An empty list still opens a menu, holding just the no-update text, so
			            // the user always sees a result.
			            if (result.size() <= 0) { // no build is available
			            	updateBuilds.add(getText("text.noUpdateAvailable"));
			            } else {
							for (int n = 0; n < result.size(); n++) {
								Log.info("UpdateManager", "confirmMenu.execute", 
										"result.elementAt(i) = " + result.elementAt(n));
								updateBuilds.add(result.elementAt(n));
								updateBuilds.setSelectable(n, true);
								// Storing the build as metadata lets the nested action read it
								// through the menu and index it was invoked with, instead of
								// capturing the loop variable n, which is not final.
								updateBuilds.setMetadata(n, result.elementAt(n));
								updateBuilds.addAction(n, new Menu.MenuAction() {
									public void execute(final Menu m, final int j) {
										String version = (String) m.getMetadata(j);
										String downloadUrl = "";
										try {
											// Asks the service for the download location of the
											// chosen build. A failure shows an error and leaves
											// the saved state untouched.
											downloadUrl = getUpdateLocationFromService("http://" + SystemConfig.getInstance().getStringValue("net.lsserver") + "/services/lsupdateservice/getSpecificBuild?deviceType=" + devType + "&build=" +  version);
										} catch (IOException e) {
											e.printStackTrace();
											showError("error.processing");
											return;
										}
										// Saved state is cleared, and then the flow re-enters with
										// reason 1 and the returned URL as params[0]. That sets
										// urlBase and allows downgrades, so an older build can be
										// installed.
										resetDownloadedInfo();
								    	Log.debug("UpdateManager", "CALLING checkLocationAndUpdate", " within EXECUTE and Menu index=" + j + ", URL=" + downloadUrl);                	
										checkLocationAndUpdate(1, new Object[]{downloadUrl}, devType);
									}
								});
							}
			            }

			            show(updateBuilds, Transition.RIGHT_TO_LEFT);						
					
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					showError("error.bundleFormat");
				} catch (BundleFormatException e) {
					e.printStackTrace();
					showError("error.processing");
				} catch (IOException e) {
					e.printStackTrace();
					showError("error.read");
				} finally {
					// The connection is closed on every path, including parse failures; an error
					// while closing is ignored.
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (IOException e) {
					}
				}

			}
		});


        // A null transition is replaced by Transition.DEFAULT inside show.
        show(confirmMenu, null);
    }

    void execute(final int reason, final Object[] params, final int devType) {
    	// Runs asyncExecute inside an AsyncWorker bound to the penlet context. onRequest does not
    	// go through here; it calls asyncExecute directly.
    	new AsyncWorker(context) {
            protected Object doInBackground() throws Exception {
                asyncExecute(reason, params, devType);
                return null;
            }
        }.execute();	                
    }
    
    void asyncExecute(final int reason, final Object[] params, final int devType) {
        // The battery check comes before any network or database work, so a low battery changes
        // nothing on the pen.
        if (!checkBattery()) {
            showError("error.battery");
            return;
        }

        // when launched by the runtime or without an explicit location,
        // ask the update service for the location of the updates
        try {
			 // The service is asked for the location when the runtime launched the run or no
			 // explicit URL was given. A failed lookup is only logged, and urlBase keeps its
			 // previous value.
			 if (launchedByRuntime || params.length == 0){
				 showMessage(getText("text.locatingService"), "/images/animation.arw", Alignment.TRAILING);
				 String uri = "http://" + SystemConfig.getInstance().getStringValue("net.lsserver") + "/services/lsupdateservice/getDeviceUpdates?serialNumber=" + myPenId.getId() + "&deviceType=" + devType + "&version=" + myVersion;
				 // The service may return an empty string, which fetchUpdateInfo reports as
				 // everything up to date, or null when its reply is over 16 KiB.
				 urlBase = getUpdateLocationFromService(uri);
			 }
		} catch (IOException e) {
			 e.printStackTrace();
			 Log.info("UpdateManager", "asyncExecute", "Unable to locate update service");
		}

        boolean validInstall = false;

        // openPenletDB closes any database left open and rebuilds penletDBMap. If it fails, the
        // run stops before any list is loaded or fetched.
        if (!openPenletDB()) {
            showMessage(getText("error.cannotOpenPenletDB"), "/images/animation.arw", Alignment.TRAILING);
            return;
        }

        try {
            Vector updates;
            // A saved list is resumed and filtered again against the pen's current versions.
            // Otherwise a new list is fetched, sized and saved.
            if (isPartialDownload()) {
                updates = loadValidUpdates();
            } else {
                updates = fetchUpdateInfo();
                // A null list means fetchUpdateInfo has already shown its own message, either up
                // to date or an error.
                if (updates == null) return;

                showMessage(getText("text.calculatingSizes"), "/images/animation.arw", Alignment.TRAILING);

                calculateSize(updates);

                showMessage(getText("text.saveUpdateInfo"), "/images/animation.arw", Alignment.TRAILING);

                // Old state files are deleted before the new list is written. This keeps
                // lastupdate.txt stale-free and stops GUIDs in an older updates.downloaded from
                // marking entries of the new list as done.
                resetDownloadedInfo();
                saveUpdates(updates);
                // calculateSize leaves the received-byte counter alone, so it is zeroed here for
                // the progress bar to start from nothing.
                overallReceivedBytes = 0; // just in case
                // The required-update flag is raised as soon as any entry still needs downloading,
                // and is cleared only after a complete install.
                if (something2Download(updates)) {
                    // remember that a required update is pending
                    SystemConfig.getInstance().setBooleanValue("sys.hasSeenRequiredUpdate", true);
                }
            }

            if (updates.size() == 0) {
                showMessage(getText("text.everythingUpToDate"), "/images/radio-dot.arw", Alignment.LEADING);
                // On both paths updates.dat exists at this point (it was just saved empty, or
                // reloaded and filtered down to nothing), so it is removed to stop the next run
                // from resuming an empty list.
                if (isPartialDownload()) {
                    // clean up if we generated a list for nothing
                    try {
                        store.delete("updates.dat");
                    }
                    catch (IOException x) {}
                }
                // State 0 makes onRequest reply "updated".
                bgDownloadState = 0;
            } else {

                progressBar.draw((String)getText("text.processing"), true);
                showWidget(progressBar, Transition.DEFAULT);
                progressBar.setOverallSize(overallSize);

                for (int i = 0; i < updates.size(); ++i) {

                	// reset the auto power-off timer while downloading
	                context.setProperty("autopoweroff.reset", "1");
                    
                    final TheUpdate update = (TheUpdate) updates.elementAt(i);
                    
                    // Cancellation takes effect between files: a cancel during one download stops
                    // the loop before the next file starts.
                    if (downloadCancelled)
                    {
                        break;
                    }
                    
                    // Entries already marked downloaded (on resume) are skipped; updateStatus has
                    // already counted their bytes in overallReceivedBytes.
                    if (!update.downloaded) {
                        progressBar.setCurrentSize(update.size);
                        progressBar.draw(""+(i+1)+"/"+updates.size()+". Downloading "+update.updateFile.name, true);

                        // The file is stored under the last segment of its path; doInstall derives
                        // the same name with getPath to find it.
                        String path = getPath(update);
                        
                        // A new DownloadManager is made for each file. The field keeps the current
                        // one so that stopUpdate can cancel it.
                        downloadManager = new DownloadManager(this);
                        downloadManager.setDownloadListener(new DownloadListener() {
                            private long lastUpdateTime = 0;
                            public void downloadStart() {
                                String msg = "Downloading "+("Firmware".equals(update.updateFile.type) ? "Firmware" : update.updateFile.name);
                                progressBar.draw(msg, true);
                                Log.info("UpdateManager", "asyncExecute", msg);
                            }
                            public void progress(int currentSize) {

                            	// reset the auto power-off timer while downloading
                            	context.setProperty("autopoweroff.reset", "1");

                                showWidget(progressBar, Transition.DEFAULT);
                                progressBar.setCurrentProgress(currentSize);
                                // Overall progress is the bytes of finished files plus the current
                                // file's bytes: 300000 finished and 50000 into the current file
                                // shows 350000.
                                progressBar.setOverallProgress(overallReceivedBytes + currentSize);

                                long speed = 0;
                                // Speed is bytes per whole second with integer division, and stays
                                // 0 during the first second. For example, 120000 bytes after 4 s
                                // gives 30000.
                                long delay = (System.currentTimeMillis() - downloadManager.getStartTime()) / 1000;
                                if (delay > 0) {
                                    speed = currentSize / delay;
                                }
                                // lastUpdateTime holds the elapsed seconds at the last log line,
                                // so progress is logged at most once per interval of more than
                                // five seconds; with a log at 6 s, the next comes at 12 s.
                                if (delay > lastUpdateTime + 5) {
                                    lastUpdateTime = delay;
                                    Log.info
                                    (
                                     "UpdateManager",
                                     "asyncExecute",
                                     new StringBuffer().append(progressBar.getCurrentProgress()).append("/").append(progressBar.getCurrentSize())
                                     .append(" ").append(progressBar.getOverallProgress()).append("/").append(progressBar.getOverallSize())
                                     .append(" speed = ").append(speed).toString()
                                    );
                                }
                            }
                            public void completed(int totalSize) {
                                Log.info("UpdateManager", "asyncExecute", "overallReceivedBytes = " + overallReceivedBytes + " total = " + totalSize);
                                // The finished size is added before markDownloaded records the
                                // GUID, so a later progress() call for the next file builds on the
                                // new total.
                                overallReceivedBytes += totalSize;
                                markDownloaded(update);
                            }
                            public void downloadFailed(int currentAttempt, int maxRetryCount) {
                                String msg = "RETRY:" +"("+ currentAttempt + "/" +maxRetryCount + "): Downloading "+update.updateFile.name;
                                progressBar.draw(msg, true);
                                Log.info("UpdateManager", "asyncExecute", msg);
                            }
                        });
                        // After 60000 ms the listener sets the cancel flag. The remaining files
                        // and the install step are then skipped, and an error is shown.
                        downloadManager.setTimeout(60000, new TimeoutListener() {
                            public void timeout() {
                                downloadCancelled = true;
                                showMessage(getText("error.networkTimeout"), "/images/ex.arw", Alignment.LEADING);
                            }
                        });
                        try {
                            // An IOException after the retries is only printed. The entry stays
                            // undownloaded, so something2Download remains true and no install
                            // happens.
                            downloadManager.downloadWithRetries(update.url, path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // Stops the inactivity timer that onRequest may have started; stopIdleTimer does
                // nothing when no timer exists.
                stopIdleTimer();

                Log.info("UpdateManager", "asyncExecute", "downloadCancelled = " + downloadCancelled);
                
                if (!downloadCancelled) {
                	Log.info("UpdateManager", "asyncExecute", "launchedByRuntime = " + launchedByRuntime);
                    if (updates.size()>0) {
                        // A runtime-launched run never installs. It sets state 1 ("yes") when
                        // every file is downloaded and 2 ("no") when any is missing.
                        if ( launchedByRuntime ) {
                            bgDownloadState = something2Download(updates) ? 2 : 1;
                            Log.info("UpdateManager", "asyncExecute", "backgroundDownloadCompleted = " + bgDownloadState );
                        } else if ( !something2Download(updates) ) {
                            // all downloaded, install
                            LSSync.setEnableSync(false);
                            LSSync.abort();
                            validInstall = true; // sync is enabled again in finally

                            doInstall(updates);

                            // Only when every entry reports installed is the completion time
                            // recorded and the required-update flag cleared.
                            if (!something2Install(updates)) {
                                markLastUpdate();
                                
                            	// Installation successful.  Clear flag indicating we need an update.
                            	SystemConfig.getInstance().setBooleanValue("sys.hasSeenRequiredUpdate", false);
                            }
                        } else {
                            // The saved list and updates.downloaded are kept, so the next run
                            // resumes and fetches only the missing files.
                            showMessage("Please run Update Manager again to download broken files.", "/images/animation.arw", Alignment.TRAILING);
                        }
                    } else {
                        markLastUpdate();
                        bgDownloadState = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged. The finally block still closes the database and, if it was
            // disabled, enables sync again.
            Log.info("UpdateManager", "asyncExecute", "error: " + e);
            e.printStackTrace();
        } finally {
            closePenletDB();
            if ( validInstall ) LSSync.setEnableSync( true );
        }
    }

    /**
     * Rebuilds the list from updates.dat and keeps only the entries that are still newer than what
     * is on the pen, so anything installed since the list was saved drops out.
     */
    Vector loadValidUpdates() throws PenletDBException {
        Vector validUpdates = new Vector();
        Vector updates = loadUpdates();
        // Marks the files finished in an earlier run and recomputes overallSize and
        // overallReceivedBytes from the saved sizes.
        updateStatus(updates);
        for (int i = 0; i < updates.size(); ++i) {
            TheUpdate update = (TheUpdate) updates.elementAt(i);
            UpdateFile updateFile = update.updateFile;

            Log.info("UpdateManager", "loadValidUpdates", "TheUpdate = " + update.updateFile.name);

            if ("Firmware".equals(updateFile.type)) {
                String strVer = SystemConfig.getInstance().getStringValue("sys.fw.build");
                Version curVer = new Version(strVer);
                // Firmware is kept when the running build is older, or when it merely differs and
                // downgrades are allowed. For example, with running 2.0 and file 1.9, it is kept
                // only with allowDowngrade.
                if ((!curVer.equals(updateFile.version) && allowDowngrade) || curVer.compareTo(updateFile.version) < 0)
                    validUpdates.addElement(update);
            }
            else if ("PaperProduct".equals(updateFile.type)
                    || "PenApp".equals(updateFile.type))
            {
                String penVersion = null;
                Integer penBuildNumber = null;
                
                // For a penlet missing from the database, the pen-side values stay null;
                // isUpdatable treats a null version as needing the update.
                Integer dbIndex = (Integer)penletDBMap.get(updateFile.guid);
                Version penGroupVersion = null;
                if (dbIndex != null) {
                    penletDB.jump(dbIndex.intValue());
                    penVersion = penletDB.getVersion();
                    penBuildNumber = new Integer(penletDB.getBuildNumber());
                    penGroupVersion = parseVersion(penletDB.getGroupVersion());
                }
                
                // Parse version of dbVersion
                Version dbVersion = parseVersion(penVersion);
                Log.info("UpdateManager", "loadValidUpdates", "download file buildNumber = " + updateFile.buildNumber + " in pen build number = " + penBuildNumber);
                Log.info("UpdateManager", "loadValidUpdates", "download file version = " + updateFile.version + " in pen version = " + dbVersion);
                Log.info("UpdateManager", "loadValidUpdates", "download file group version = " + updateFile.parentGroup.version + " in pen group version = " + penGroupVersion);

                if (isUpdatable(updateFile, dbVersion, penGroupVersion, penBuildNumber)) {
                	Log.info("UpdateManager", "loadValidUpdates", updateFile.name + " in pen is older than one in updates."); 
                    validUpdates.addElement(update);
                }
            }
        }

        Log.info("UpdateManager", "loadValidUpdates", "validUpdates.size() = " + validUpdates.size());
        return validUpdates;
    }

    boolean checkBattery() {
        SystemConfig sysConfig = SystemConfig.getInstance();
        // The battery level is on a 0–255 scale and is converted to a percentage with integer
        // math: 127 gives 49, which fails, and 128 gives 50, which passes. A USB connection
        // bypasses the check.
        int percent = sysConfig.getBatteryLevel() * 100 / 255;
        return (context.getHardware().isUSBConnected() || percent >= 50);
    }

    boolean something2Download(Vector updates) {
        // Returns true as soon as one entry is not downloaded; an empty list gives false.
        boolean result = false;
        for (int i = 0; i < updates.size(); ++i) {
            TheUpdate update = (TheUpdate) updates.elementAt(i);
            if (!update.downloaded) {
                result = true;
                break;
            }
        }
        return result;
    }

    // check non-installed updates
    boolean something2Install(Vector updates) {
        // Returns true as soon as one entry is not installed; an empty list gives false.
        boolean result = false;
        for (int i = 0; i < updates.size(); ++i) {
            TheUpdate update = (TheUpdate) updates.elementAt(i);
            if (!update.installed) {
                result = true;
                break;
            }
        }
        return result;
    }

    void resetParams() {
        // Returns the per-run flags to their start values: not cancelled, background state 2
        // ("no"), and no downgrades.
        downloadCancelled = false;
        bgDownloadState = 2;
        allowDowngrade = false;
    }

    void markLastUpdate() {
        // All saved progress files are deleted before the new completion record is written.
        resetDownloadedInfo();

        OutputStream output = null;
        try {
            output = store.openOutputStream("lastupdate.txt");
            DataOutputStream dos = new DataOutputStream(output);
            // The internal time is stored as a decimal string, which onRequest reads back with
            // readUTF and Long.parseLong.
            dos.writeUTF(""+SystemConfig.getInternalTime());
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output!=null) {
                try { output.close(); } catch (IOException e) {}
            }
        }
    }

    void updatePenletsAttributes(UpdateGroup updateGroup, Hashtable existingPenlets) {
        // Does nothing without a named group or the set of penlets that were just reinstalled.
        if (updateGroup == null || existingPenlets == null ||
            updateGroup.name == null || updateGroup.name.length() == 0)
        {
            return;
        }

        try {
            // The database cursor is rewound so that the scan covers every record.
            penletDB.reset();
            while ( penletDB.next() ) {
                // Penlets reinstalled in this run are skipped, because doInstall passed them the
                // group attributes through installPenlet.
                if ( existingPenlets.get(penletDB.getGUID()) != null ) continue;
                
                String groupName = penletDB.getGroupName();
                // Every other penlet whose stored group name matches receives the group's version,
                // category, lock and private settings; fields the group leaves null are not
                // touched.
                if (groupName != null && updateGroup.name.equals(groupName))
                {
                    if (updateGroup.version != null) penletDB.setGroupVersion(updateGroup.version.toString());
                    if (updateGroup.category != null) penletDB.setCategory(updateGroup.category);
                    if (updateGroup.isLocked != null) penletDB.setLocked(updateGroup.isLocked.booleanValue());
                    if (updateGroup.isPrivate != null) penletDB.setPrivate(updateGroup.isPrivate.booleanValue());
                }
            }
        } catch (PenletDBException e) {
        	Log.error("UpdateManager", "updatePenletsAttributes", "update attributes error: " + e);
        	e.printStackTrace();
        }
    }

    void doInstall(Vector updates) {
        // The progress bar now counts files rather than bytes: the overall size is the number of
        // entries, and it advances by one per file.
        progressBar.draw(
                "Installing firmware...",
                true
            );
            showWidget(progressBar, Transition.DEFAULT);
            progressBar.setOverallSize(updates.size());
            progressBar.setOverallProgress(0);
            progressBar.setCurrentProgress(1);
            progressBar.setCurrentProgress(0);
        try {
            UpdateGroup updateGroup = null;
            String path;            
            Hashtable existingPenlets = new Hashtable();
            
            for (int i = 0; i < updates.size(); ++i) {
                TheUpdate update = (TheUpdate) updates.elementAt(i);
                // The stored name of the downloaded file, as derived during download.
                path = getPath(update);
                
                Log.info("UpdateManager", "doInstall", "path = " + path);                

                if ("Firmware".equals(update.updateFile.type)) {
                    progressBar.draw((String)getText("text.installingFirmware"), true);
                    try {
                        // A failed firmware install is only printed; installed stays false, so
                        // something2Install stops the completion record.
                        Manager.installDFU(path);
                        update.installed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    progressBar.draw(""+getText("text.installing")+" "+update.updateFile.name, true);
                    try {
                        // An already installed penlet has its certificate id cleared and its GUID
                        // recorded, so updatePenletsAttributes leaves it alone afterwards.
                        Integer dbIndex = (Integer)penletDBMap.get(update.updateFile.guid);
                        if (dbIndex != null)
                        {
                            penletDB.jump(dbIndex.intValue());
                            penletDB.setCertID(0);
                            existingPenlets.put(update.updateFile.guid, dbIndex);
                        }
                        Hashtable attrs = new Hashtable();
                        
                        UpdateGroup group = update.updateFile.parentGroup;	
                        if (group.name != null) {
                        	attrs.put("groupName", group.name);
                        	
                        	// remember the group of the smartpen update
                        	if (updateGroup == null && group.name.equals("Belravan Smartpen Update"))
                        	{
                        		updateGroup = group;
                        	}
                        }
                        
                        if (group.version != null) attrs.put("groupVersion",
                                                             group.version.toString());
                        
                        if (group.category != null) attrs.put("category", group.category);
                        
                        // Boolean attributes are passed as the strings "true" or "false".
                        if (group.isLocked != null) attrs.put("locked", ""+group.isLocked);
                        if (group.isPrivate != null) attrs.put("private", ""+group.isPrivate);
                        
                        try {
                            Manager.installPenlet(
                                path,
                                update.updateFile.guid,
                                attrs,
                                penletDB
                            );
                            update.installed = true;

                        } catch (InstallException e) {
                        	Log.error("UpdateManager", "doInstall", "Install penlet error: " + e);
                        	e.printStackTrace();
                        }

                    } catch (PenletDBException e) {
                    	Log.error("UpdateManager", "doInstall", "PenletDB error: " + e);
                    	e.printStackTrace();
                    }
                }
                try {
                    // The downloaded file is deleted after each attempt, whether or not it
                    // installed; a failed delete is ignored.
                    store.delete(path);
                } catch (IOException e) {}

                progressBar.setOverallProgress(i + 1);
                progressBar.setCurrentProgress(i + 1);
            }

            updatePenletsAttributes(updateGroup, existingPenlets);
            // Removing updates.dat stops the next run from resuming; finalizeInstall runs only
            // after every entry has been tried.
            store.delete("updates.dat");
            Manager.finalizeInstall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getPath(final TheUpdate update) {
        String path;
        // Keeps the text after the last '/': "fw/pen.dfu" becomes "pen.dfu", and a path with no
        // '/' is used unchanged.
        final int index = update.updateFile.path.lastIndexOf('/');
        if (index >= 0) {
            path = update.updateFile.path.substring(index+1);
        } else {
            path = update.updateFile.path;
        }
        return path;
    }

    Vector fetchUpdateInfo() {
        Vector updates = new Vector();

        // An empty location, such as the service returning nothing, means nothing to update: the
        // state becomes 0 ("updated") and null tells asyncExecute to stop.
        if (urlBase != null && urlBase.length() == 0) {
            bgDownloadState = 0;
            showMessage(getText("text.everythingUpToDate"), "/images/radio-dot.arw", Alignment.LEADING);
            return null;
        }

        showMessage(getText("text.processing"), "/images/animation.arw", Alignment.TRAILING);

        showMessage(getText("text.checkingForUpdates"), "/images/animation.arw", Alignment.TRAILING);

        UpdateInfo updateInfo;
        try {
            // Downloads update.xml from urlBase and parses it into groups of files.
            updateInfo = processBundleDescriptor();
        } catch (Exception x) {
            Log.error("UpdateManager", "fetchUpdateInfo", "Error processing bundle descriptor: " + x);
            // Known failure types map to message keys. RuntimeExceptions are rethrown to
            // asyncExecute's catch; other messages go to showError, which looks them up through
            // getText.
            String msg;
            if (x instanceof IOException) {
                msg = "error.read";
            } else if (x instanceof XmlPullParserException) {
                msg = "error.xmlFormat";
            } else if (x instanceof BundleFormatException) {
                msg = "error.bundleFormat";
            } else if (x instanceof RuntimeException) {
                throw (RuntimeException) x;
            } else if (x.getMessage() != null) {
                msg = "Error: " + x.getMessage();
            } else {
                msg = "Error!";
            }
            showError(msg);
            return null;
        }

        try {

            showMessage(getText("text.processing"), "/images/animation.arw", Alignment.TRAILING);
            Log.debug("UpdateManager", "fetchUpdateInfo","allowDowngrade: " + allowDowngrade);
            // Both loops run in reverse. Firmware is inserted at index 0 and penlets are appended,
            // so all firmware ends up first in descriptor order and penlets follow in reverse
            // descriptor order; doInstall therefore installs firmware first.
            for (int i = updateInfo.groups.size(); --i >= 0;) {
                UpdateGroup group = (UpdateGroup) updateInfo.groups.elementAt(i);
                for (int j = group.files.size(); --j >= 0;) {
                    UpdateFile upFile = (UpdateFile) group.files.elementAt(j);

                    Log.info("UpdateManager", "processing", upFile.name);

                    if ("Firmware".equals(upFile.type)) {
                        String strVer = SystemConfig.getInstance().getStringValue("sys.fw.build");
                        Version curVer = new Version(strVer);
                        if ((!curVer.equals(upFile.version) && allowDowngrade) || curVer.compareTo(upFile.version) < 0) {                 
                            StringBuffer sb = new StringBuffer();
                            sb.append("Installing firmware: ").append(upFile.path).append("...");
                            Log.info("UpdateManager", "fetchUpdateInfo", sb.toString());
                            sb = new StringBuffer();
                            sb.append("Firmware Version: ").append(strVer).append(" -> ").append(upFile.version);
                            Log.info("UpdateManager", "fetchUpdateInfo", sb.toString());
                            updates.insertElementAt(new TheUpdate(urlBase + group.folder + "/" + upFile.path, upFile), 0);                            
                        }
                    } else if ("PaperProduct".equals(upFile.type)
                            || "PenApp".equals(upFile.type))
                    {
                        String penVersion = null;
                        Version penGroupVersion = null;
                        Integer penBuildNumber = null;

                        // The database cursor is moved to this penlet's record before its version,
                        // build and group version are read.
                        Integer dbIndex = (Integer)penletDBMap.get(upFile.guid);
                        if (dbIndex != null) {
                            penletDB.jump(dbIndex.intValue());
                            penVersion = penletDB.getVersion();
                            penBuildNumber = new Integer(penletDB.getBuildNumber());
                            penGroupVersion = parseVersion(penletDB.getGroupVersion());
                        }
                        Version dbVersion = parseVersion(penVersion);                    

                        if (isUpdatable(upFile, dbVersion, penGroupVersion, penBuildNumber)) {

                           Log.debug("UpdateManager", "loadUpdates", upFile.name + ", version " + dbVersion + ", groupVersion " + penGroupVersion + ", buildNo " + penBuildNumber);

                            updates.addElement(new TheUpdate(urlBase + group.folder + "/" + upFile.path, upFile));
                        }
                    }
                }
            }

            Log.info("UpdateManager", "fetchUpdateInfo", "updates.size = " + updates.size());
        } catch ( PenletDBException e ) {
            // A database error is printed, and the entries gathered so far are still returned.
            e.printStackTrace();
        }
        return updates;
    }

    /**
     * Three rules, checked in order. (1) Update when the pen has no parseable version, an older
     * version, or an empty path in the current database record. (2) With downgrades allowed,
     * update when the version differs, or the file's build number differs from the pen's. (3)
     * Update when the pen's group version is missing or older and the file's build number is
     * higher than the pen's, or the pen has none. For example, pen 1.2 build 5, group 3 against
     * file 1.2 build 7, group 4 passes rule 3.
     */
    boolean isUpdatable( UpdateFile updateFile, Version dbVersion, Version dbGroupVersion, Integer penBuildNumber) throws PenletDBException {
    	if (dbVersion == null || dbVersion.compareTo(updateFile.version) < 0 || penletDB.getPath().length() == 0) {
            return true;
        }

        if (allowDowngrade && (!dbVersion.equals(updateFile.version) || updateFile.buildNumber != null && !nullSafeEquals(penBuildNumber, updateFile.buildNumber))) {
            return true;
        }

        UpdateGroup updateGroup = updateFile.parentGroup;
        if (updateGroup != null) {
            if (dbGroupVersion == null || dbGroupVersion.compareTo(updateGroup.version) < 0) {
                if (updateFile.buildNumber != null && (penBuildNumber == null || penBuildNumber.intValue() < updateFile.buildNumber.intValue())) {
                    return true;
                }
            }
        }

        return false;

    }

    void calculateSize(Vector updates) {
        // Recomputed from scratch on each call, so repeating the sizing never double counts.
        overallSize = 0;
        boolean read;
        for (int i = 0; i < updates.size(); ++i) {
            TheUpdate update = (TheUpdate) updates.elementAt(i);
            // Up to three attempts per file. An IOException waits 500 ms before the next attempt;
            // a missing or non-numeric Content-Length counts as size 0 and also retries.
            for (int j = 0; j < 3; ++j) {
                HttpConnection connection = null;
                read = false;
                try {
                    connection = (HttpConnection) Connector.open(update.url);
                    connection.setRequestProperty("Connection", "Close");
                    String fileSizeStr = connection.getHeaderField("Content-Length");

                    try {
                        update.size = Integer.parseInt(fileSizeStr);
                        read = true;
                    } catch (NumberFormatException nfe) {
                        update.size = 0;
                    }
                    // Runs only after the header was read; a failed parse adds 0, so retries never
                    // inflate the total.
                    overallSize += update.size;
                }
                catch (IOException e) {
                    Log.error("UpdateManager", "calculateSize", "Error getting file size of: file=" + update.updateFile.path + " " + e);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException infe) {}
                }
                finally {
                    if (connection != null) {
                        try { connection.close(); } catch (IOException e) {}
                    }
                }
                if (read) break;
            }
        }
    }

    boolean openPenletDB() {
        // Any previously open database is closed first so that only one instance is held at a
        // time.
        closePenletDB();

        try {
            penletDB = new PenletDB();
        } catch (PenletDBException e) {
        	Log.error("UpdateManager", "openPenletDB", "Error opening penlet DB: " + e);
        	e.printStackTrace();
            showError("error.processing");
            return false;
        }

        try {
            // The GUID map is built right after the new database is opened, so its indices match
            // this instance.
            penletDBMap = processPenletDB();
        } catch (PenletDBException e) {
        	Log.error("UpdateManager", "openPenletDB", "Error scanning penlet DB: " + e);
            showError("error.processing");
            return false;
        }

        return true;
    }

    void closePenletDB() {
        // Nulling the field lets a later openPenletDB or deactivateApp see that nothing is open.
        if (penletDB != null) {
            penletDB.close();
            penletDB = null;
        }
    }
    
    private static boolean nullSafeEquals(Object obj1, Object obj2) {
        // Two nulls count as equal. If only obj1 is null, obj2.equals(null) decides.
        return obj1 == obj2 || (obj1 != null ? obj1.equals(obj2) : obj2.equals(obj1));
    }

    private static Version parseVersion(String strVersion) {
        // A null or unparseable version string returns null, which isUpdatable treats as needing
        // an update.
        if (strVersion == null) return null;
        try {
            return new Version(strVersion);
        } catch (IllegalArgumentException x) {
            return null;
        }
    }

    public void deactivateApp(int reason) {
        // Cancels the current download and marks the run cancelled before the database is
        // released.
        stopUpdate();

        if (penletDB != null)
        {
        	penletDB.close();
        	penletDB = null;
        }
    }

    public void destroyApp() throws PenletStateChangeException {
    }

    public byte[] onRequest(final byte[] req) {

        // The request bytes are decoded as text; "markLastUpdate" records completion, and any
        // other request triggers the age check.
        String request = new String(req);
        Log.info("UpdateManager", "onRequest", "request = " + request);

        resetParams();
        // Set for the whole request so that asyncExecute draws nothing and does not install.
        launchedByRuntime = true;

        InputStream input = null;
        try {
            // This request records the current time as the last update and replies "updated"
            // without contacting the server.
            if ("markLastUpdate".equalsIgnoreCase(request)) {
                markLastUpdate();
                bgDownloadState = 0;
            } else if (store.exists("lastupdate.txt")) {
                input = store.openInputStream("lastupdate.txt");
                DataInputStream dis = new DataInputStream(input);
                String datestr = dis.readUTF().trim();
                Log.info("UpdateManager", "onRequest", "datestr = " + datestr);
                long date = Long.parseLong(datestr);
                Log.info("UpdateManager", "onRequest", "date = " + date);
                
                long delta = (SystemConfig.getInternalTime() - date);
                Log.info("UpdateManager", "onRequest", "delta = " + delta);
                // delta is divided as milliseconds into whole hours: 25200000 ms gives 7, so the
                // check is skipped, while 28800000 ms gives 8 and it runs.
                long elapsed = delta / 1000 / 60 / 60; // hrs
                Log.info("UpdateManager" , "onRequest", "elapsed = " + elapsed);

                // An update completed within the last seven hours makes the reply "updated"
                // without a check.
                if (elapsed <= 7 * 1) {
                    bgDownloadState = 0;
                }
            }
            if (bgDownloadState != 0) {
                Log.info("UpdateManager", "onRequest", "onRequest");
                startIdleTimer();
                // Runs on the caller's thread rather than through execute. The reason 0 passed
                // here is not read by asyncExecute.
                asyncExecute(0, new String[0], penType);
                stopIdleTimer();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so that later interactive runs show their screens again.
            launchedByRuntime = false;
            if (input!=null) {
                try { input.close(); } catch (IOException e) {}
            }
        }

        String reply;
        // Translates the state left by asyncExecute or the age check into the three reply words.
        switch (bgDownloadState) {
            case 0:  reply = "updated"; break;
            case 1:  reply = "yes"; break;
            default: reply = "no";
        }
        return reply.getBytes();
    }

    private void showWidget(Displayable widget, Transition t) {
        // Nothing is drawn during a runtime request, and the widget is not set again while it is
        // already current.
        if (!launchedByRuntime && context.getDisplay().getCurrent() != widget) {
            context.getDisplay().setTransition(t);
            context.getDisplay().setCurrent(widget);
        }
        // menuShowing is cleared even when nothing was drawn, so the next menu event reopens the
        // root menu.
        menuShowing = false;
    }

    private void showError(final String msg) {
    	
        if (!launchedByRuntime) {
            // msg is a resource key, or an "Error: ..." text from fetchUpdateInfo, passed through
            // getText.
            showMessage(getText(msg), "/images/ex.arw", Alignment.LEADING);
        }
    }

    private void showMessage(final Object msg, final String icon, final Alignment align) {
        if (!launchedByRuntime) {
            // The first item of the root menu serves as the status line: its text, icon and
            // alignment are replaced before the root is shown.
            menus.root.setText(0, msg);
            menus.root.setIcon(0, (icon != null) ? menus.loadImage(icon) : null);
            menus.root.setIconAlignment(0, align);
            show(menus.root, null);
        }
    }

    void show(Object content, Transition t) {
        // A null content leaves the screen and menu state unchanged.
        if (content == null) {
            return;
        }

        if (t == null) {
            t = Transition.DEFAULT;
        }

        if (content instanceof Menu) {
            Menu menu = (Menu) content;
            // Recording the menu here lets handleMenuEvent route later events to it and detect
            // that an action replaced it.
            currentMenu = menu;
            menu.show(display, t);
            menuShowing = true;
        } else {
            if (content instanceof String) {
                // Plain strings are parsed as enriched text; other non-text objects are drawn
                // through toString.
                content = AttributedText.parseEnriched((String) content, null);
            }
            if (content instanceof AttributedText) {
                label.draw((AttributedText)content, true);
            } else if ( content != null ) {
                label.draw(content.toString(), 0, 2, true);
            }

            display.setTransition(t);
            display.setCurrent(label);
            menuShowing = false;
        }
    }

    private UpdateInfo processBundleDescriptor() throws IOException, XmlPullParserException, BundleFormatException {

        // The descriptor is first saved to penlet storage and then parsed from that file.
        getRemoteFile(urlBase + "update.xml", "update.xml");

        // process descriptor
        InputStream is = store.openInputStream("update.xml");
        UpdateInfo up = null;
        Log.info("UpdateManager", "processBundleDescriptor", "opening update.xml...");
        try {
            up = new BundleProcessor().process(is);
        } finally {
            // The stream is closed even when parsing throws, and the exception still propagates to
            // fetchUpdateInfo.
            try { is.close(); } catch (IOException x) {}
        }

        return up;
    }

    private void getRemoteFile(final String remote, final String local) throws IOException {
    	
        Log.debug("UpdateManager", "getRemoteFile", "local=" + local + " url=" + remote);        

        try {
            HttpConnection con = (HttpConnection)Connector.open(remote);
            con.setRequestProperty("Connection", "Close");
            InputStream reader = null;
            OutputStream writer = null;
            try {
                reader = con.openInputStream();
                writer = store.openOutputStream(local);

                byte[] buf = new byte[16 * 1024];
                // Copies in 16 KiB chunks until read returns -1; a read of zero bytes just loops
                // again.
                for (int cnt = 0; (cnt = reader.read(buf)) >= 0;) {
                    writer.write(buf, 0, cnt);
                }
                writer.flush();
            } finally {
                try {
                    if (reader != null)
                    {
                    	reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (con != null)
                    {
                    	con.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        } catch ( IllegalArgumentException ex ) {
            Log.error("UpdateManager", "getRemoteFile", "local="+local+" remote="+remote+" ex="+ex);
            try {
                // On any failure a partly written local file is deleted, so a truncated copy is
                // never parsed.
                if (store.exists(local)) {
                    store.delete(local);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            throw new IOException("URL for remote bundle was invalid"+remote);
        } catch (IOException ioe) {
            Log.error("UpdateManager", "getRemoteFile", "local="+local+" remote="+remote+" ex="+ioe);
            try {
                if (store.exists(local)) {
                    store.delete(local);
                }
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
            throw ioe;
        }
    }

    /**
     * Maps the GUID of every penlet in the pen database to its index in that database.
     */
    private Hashtable processPenletDB() throws PenletDBException {
        Hashtable result = new Hashtable();
        // Called right after openPenletDB constructs a new database, recording each record's GUID
        // and index.
        while ( penletDB.next() ) {
            result.put(penletDB.getGUID(), new Integer(penletDB.getIndex()));
        }
        return result;
    }

    void stopUpdate() {
        try {
            // Any exception from cancel, including when no download has been created yet, is
            // ignored; the flag is set regardless.
            downloadManager.cancel();
        } catch (Exception e) {}
        downloadCancelled = true;
    }

    void stopIdleTimer() {
        try {
            // Synchronized with startIdleTimer so that the timer thread and the caller never
            // replace or stop the timer at the same time.
            synchronized (this) {
                if (idleTimer != null && !idleTimer.isStopped()) {
                    idleTimer.stopTimer();
                    idleTimer = null;
                }
            }
        } catch (Exception e) {}
    }

    void startIdleTimer() {
        synchronized (this) {
            // A new timer is created only when none is running; an existing running timer is
            // simply restarted.
            if (idleTimer == null || idleTimer.isStopped()) {
                idleTimer = new InactivityTimer() {
                    protected void notifyNoActivity() {
                        // When notified, an idle time under 3000 cancels the update; otherwise the
                        // timer is re-armed for another 3000 ms.
                        if (InactivityTimer.getIdleTime() < 3000) {
                            stopUpdate();
                        } else {
                            startTimer(3000);
                        }
                    }
                };
            }
            idleTimer.startTimer(3000);
        }
    }
    
    private String getUpdateLocationFromService(String serviceUrl) throws IOException {
    	
    	Log.debug("UpdateManager", "getUpdateLocationFromService", " serviceUrl=" + serviceUrl);
    	
        HttpConnection con = null;
        InputStream reader = null;
        String retval = "";

        try {
            con = (HttpConnection)Connector.open(serviceUrl);
            con.setRequestProperty("Connection", "Close");
            reader = con.openInputStream();
            StringBuffer sb = new StringBuffer();
            int avail;
            int b;

            // Each byte is appended as one char until end of stream, so the reply is read as
            // single-byte text.
            while ((b = reader.read()) != -1) {
                sb.append((char)b);
            }

            avail = sb.length();
            if (avail == 0) {
            	return "";
            }
            // Service returns a url.  Should be < 16K.
            if (avail > 16*1024) {
                Log.error("UpdateManager", "getUpdateLocationFromService", " serviceUrl="+serviceUrl+" Service error, avail="+avail);
                return null;
            }

            retval = sb.toString().trim();
        }
        catch (IOException e) {
            Log.error("UpdateManager", "getUpdateLocationFromService", " serviceUrl="+serviceUrl+" ex="+e);
            // The error is logged and rethrown after the finally block closes the stream and
            // connection.
            throw e;
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.info("UpdateManager", "getUpdateLocationFromService", " serviceUrl="+serviceUrl+" retval="+retval);
        
        return retval;
        
    }    

    Object getText(final String code) {
        // Looks up the localized text and parses its enriched markup; several callers cast the
        // result to String.
        return AttributedText.parseEnriched(i18n.getText(code), null);
    }
    
    public boolean isRecording() {
        // Refreshes the cached flag. While recording, an error label replaces the screen and true
        // makes every entry point stop.
        isRecording = context.isRecordingInProgress();
        if (isRecording) {
        	ScrollLabel label = new ScrollLabel();
        	label.draw((String)getText("error.isrecording"), true);
        	
        	Display display = this.getContext().getDisplay();
        	display.setCurrent(label);
        	return true;
        }
        return false;
    }
    
    boolean saveUpdates(Vector updates){

        OutputStream output = null;
        
        Log.info("UpdateManager", "saveUpdates", "");        

        try {
            output = store.openOutputStream("updates.dat");
            DataOutputStream dos = new DataOutputStream(output);
            // File format: an int count, then one TheUpdate record per entry in list order;
            // loadUpdates reads it back in the same order.
            dos.writeInt(updates.size());

            for (int i = 0; i < updates.size(); ++i) {
                TheUpdate update = (TheUpdate) updates.elementAt(i);
                Log.info("UpdateManager", "saveUpdates", "Saving " + update.updateFile.name + "...");
                update.write(dos);
                Log.info("UpdateManager", "saveUpdates", "Saving " + update.updateFile.name + "...done");
            }
            dos.flush();
            
        } catch (IOException e) {
        	// On a write failure the stream is closed and the file deleted, so isPartialDownload
        	// never sees a truncated list; false is returned.
        	if (output != null) {
        		 try {
                     output.close();
                 } catch (IOException ioe) {}
        	}
            output = null;
            try {
				store.delete("updates.dat");
			} catch (IOException e1) {
			}
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }
        }
        return true;
    }
    
    Vector loadUpdates(){
        DataInputStream dis;
        Vector updates = new Vector();        
        InputStream input = null;

        try {

            input = store.openInputStream("updates.dat");
            dis = new DataInputStream(input);

            // If reading fails partway, the entries read so far are returned and the error is only
            // printed.
            int size = dis.readInt();
            Log.info("UpdateManager", "loadUpdates", "size = " + size);            

            for (int i = 0; i < size; ++i) {
                updates.addElement(TheUpdate.read(dis));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                	input.close();
                } catch (IOException e) {}
            }
        }
        return updates;
    }

    void resetDownloadedInfo(){
        try {
            // Each of the three progress files is deleted on its own, so a missing file does not
            // stop the others from being removed.
            store.delete("lastupdate.txt");
        } catch (IOException e) {}

        try {
            store.delete("updates.dat");
        } catch (IOException e) {}

        try {
        	store.delete("updates.downloaded");
        } catch (IOException e) {}
    }

    /**
     * Synchronized so that concurrent completion callbacks append their GUIDs one at a time.
     */
    synchronized void markDownloaded(final TheUpdate update)
    {
        update.downloaded = true;

        OutputStream output = null;

        try 
        {
        	// Opened in append mode, so each finished file adds one UTF GUID record after the
        	// earlier ones.
        	output = store.openOutputStream("updates.downloaded", true);
        	DataOutputStream dos = new DataOutputStream(output);
            dos.writeUTF(update.updateFile.guid);
            dos.flush();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
        	if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }
        }

    }

    void updateStatus(Vector updates){
    	
        InputStream input = null;        
        String guid;

        try {
            if (store.exists("updates.downloaded")) {
                input = store.openInputStream("updates.downloaded");
                DataInputStream dis = new DataInputStream(input);
                // The loop ends when readUTF throws at end of file, and the empty catch absorbs
                // it. Each GUID marks the first matching entry that is not yet downloaded.
                while ((guid = dis.readUTF()) != null) {
                	Log.info("UpdateManager", "updateStatus", "guid = " + guid);
                    for (int i = 0; i < updates.size(); ++i) {
                        TheUpdate update = (TheUpdate) updates.elementAt(i);
                        if (!update.downloaded && update.updateFile.guid.equals(guid)) {
                        	Log.info("UpdateManager", "updateStatus", update.updateFile.name + " downloaded."); 
                            update.downloaded = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                	input.close();
                } catch (IOException e) {}
            }
        }

        Log.info("UpdateManager", "updateStatus", "overallSize = " + overallSize + " overallReceivedBytes = " + overallReceivedBytes);
        // Totals are rebuilt from the saved sizes: overallSize sums every entry, and
        // overallReceivedBytes sums only the downloaded ones.
        overallSize = 0;
        overallReceivedBytes = 0;

        for (int i = 0; i < updates.size(); ++i) 
        {
            TheUpdate update = (TheUpdate) updates.elementAt(i);
            overallSize += update.size;
            if (update.downloaded) {
                overallReceivedBytes += update.size;
            }
        }
    }

    boolean isPartialDownload() {
        try {
            // A storage error is treated as having no partial download.
            return store.exists("updates.dat");
        } catch (IOException x) {}
        return false;
    }

    private synchronized void playAPM(String id) {
        if (id != null) {
            AudibleResource resource = (AudibleResource)resources.get(id);
            // Only ids preloaded in initApp as SoundResource are played; an unknown id or a null
            // id does nothing.
            if (resource instanceof SoundResource) {
                SoundResource audible = (SoundResource)resource;
                player.play(audible.getInputStream(), audible.getMimeType(), false);
            }
        }
    }
}
