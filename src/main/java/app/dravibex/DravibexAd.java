/*
 * Drives one ad's lifecycle: loadAd checks OS support and disk space, then builds a fresh message
 * handler and engine, and a 1.5 s watchdog fails the load if that handler hears nothing. A success
 * message starts the contents loader; loadDravibex, when called, builds the DravibexView, and
 * showView attaches it to the screen. The view's trigger events arrive in onTrigger, which starts
 * the contents once the ad is both received and requested, runs a per-second duration timer,
 * counts interactions and opens click actions. Reports go out when counts or seconds reach
 * thresholds read in parseResponse, and stopDravibex and reset tear everything down, with view
 * release posted to the main thread.
 */
package app.dravibex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.a_2;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.platform.c;
import com.rentanix.adlib.util.LogUtil;
import com.rentanix.adlib.util.d;

import app.dravibex.error.NoDiskSpaceException;
import app.dravibex.error.UnsupportedOsException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DravibexAd implements DravibexEventListener, AdEngineCallback {
	/**
	 * Null when the given context is not an Activity; close and removeDravibexView then skip their
	 * view-tree searches, and showView fails unless a content frame was supplied.
	 */
	protected Activity activity = null;
	protected Context context = null;
	
	public String adlibKey = null;
	public TriDTypes.AdType adType = null;
	public AdListener adListener = null;
	/**
	 * Passed to the view in loadDravibex; changed only through setCloseButton or
	 * setDravibexMenuState.
	 */
	protected TriDTypes.DravibexMenuState closeButtonState = TriDTypes.DravibexMenuState.CLOSE_ONLY;
	
	private String startUrl = null; 
	private String reportUrl = null; 
	private String interactionUrl = null; 
	private String expandUrl = null; 
	
	private String picky = "";
	
	protected String pkgType = null;

	/**
	 * Seconds counted by the duration timer; set back to zero by LOADING_REQUEST and by every
	 * sendReport call.
	 */
	int elapsedSeconds = 0;
    int cgTime = 3; // 뷰성 성공 시간 - 설정

    private TimerTask durationTask = null;
    private Timer durationTimer = null;
	/**
	 * While true, each timer tick returns before counting, so paused seconds are not added.
	 */
	boolean timerPaused = false;
	
	/**
	 * Total interaction count at which the interaction report fires; defaults to 1 and may be
	 * replaced in parseResponse.
	 */
	private int interactionCheckCount = 1;
	/**
	 * One counter per content index 1 to 10; index n is stored at n - 1 and written into the
	 * {IDXnn} placeholders of interactionUrl.
	 */
	private int[] interactionCounts = new int[10];
	/**
	 * Set once any interaction has been counted; stopDravibex then sends interactionUrl once and
	 * clears it.
	 */
	private boolean hasPendingReport = false;
	
	private JSONObject rule = null;
	
	private String startTime = null;
	private String endTime = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("");
	
	protected ContentsLoader loader = null;
	protected DravibexEventListener listener = null;
	protected OnNotifyListener notifyListener = null;
	
	/**
	 * Created per load in createEngine and destroyed before any replacement and in reset.
	 */
	a_2 adEngine;
	
	protected DravibexView dravibexView;

	protected DownloadListener downloadListener;
	
	/**
	 * Recreated on each loadAd and nulled by reset; being null also keeps createEngine from arming
	 * its watchdog and makes late messages be ignored.
	 */
	protected Handler handler = null;
	/**
	 * Becomes true only when the PLAY_REQUEST start request answers with message 2; sendReport
	 * refuses to run until then.
	 */
	protected boolean engineReady = false;
	
	public boolean clicked = false;
	
	boolean testMode = false;
	boolean debugMode = false;
	boolean resumeOnCreate = true;
	
	/**
	 * Chooses the argument passed to the loader's request call in loadContents.
	 */
	boolean reuseLoader = false;
	
	private boolean contentsViewTop = true;
	
	
	protected String pakPath = "";
	public String position = "NONE";
	
	/**
	 * Set by the load handler on any message; the 1500 ms watchdog in createEngine fails the load
	 * while it is still false.
	 */
	protected boolean responded = false;
	/**
	 * Both this and adReceived must be true before startEngineView starts contents: adReceived
	 * comes from AdReadyRunnable, triggered from LOADING_REQUEST.
	 */
	protected boolean triggered = false;
	protected boolean adReceived = false;
	
	/**
	 * Set on LOADING_COMPLETE; makes close emit FORCED_CLOSE and a full stop emit TERMINATED,
	 * after which it is cleared.
	 */
	protected boolean forcedClose = false;
	/**
	 * When false, neither the auto start after receipt nor the automatic showView in loadDravibex
	 * happens.
	 */
	protected boolean autoShow = true;
	
	protected boolean loadFlag = false;
	protected boolean removeSound = false;

	/**
	 * Optional host frame; when null, showView derives one from the Activity content root and
	 * keeps it.
	 */
	protected FrameLayout contentFrame;
	
	public DravibexAd(Context context) {
		initialize(context);
	}

	public DravibexAd(Context context, FrameLayout contentFrame) {
		initialize(context);
		this.contentFrame = contentFrame;
	}

	private void initialize(Context context) {
		this.context = context;
		DiskSpaceChecker.getInstance().init(context);
		// The cast throws ClassCastException for a non-Activity context, leaving activity null.
		try {
			this.activity = (Activity)context;
		}
		catch(Exception e) {
			this.activity = null;
			LogUtil.getInstance().a(getClass(), e);
		}
	}
	
	private void createEngine(String adlibKey) {
		// The previous engine is destroyed first, so at most one engine exists at a time.
		if(adEngine != null) {
			adEngine.onDestroy(context);
			adEngine = null;
		}
		
		responded = false;
		// responded was just cleared, so if no load message arrives within 1500 ms the load fails
		// with NETWORK_TIMEOUT_ERROR and all state is reset; new Handler() binds to the calling
		// thread's looper.
		if(handler != null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!responded) {
						notifyFailed(AdError.NETWORK_TIMEOUT_ERROR);
						reset();	
					}
				}
			}, 1500);		
		}
		// Test and debug flags are applied to every new engine, so values set before creation
		// carry over.
		adEngine = new a_2(adlibKey, handler, downloadListener);
		adEngine.setAdlibTestMode(testMode);
        adEngine.a(debugMode);
		adEngine.onCreate(context);
		// resumeOnCreate defaults to true, so a new engine is resumed right after it is created.
		if(resumeOnCreate) {
			adEngine.onResume(context);
		}
	}
	
	public void setCloseButton(boolean enabledCloseBtn) {
		if(enabledCloseBtn) {
			closeButtonState = TriDTypes.DravibexMenuState.CLOSE_ONLY;
		}
		else {
			closeButtonState = TriDTypes.DravibexMenuState.DISABLE;
		}
	}

	public void setDravibexMenuState(TriDTypes.DravibexMenuState state) {
		closeButtonState = state;
	}
	
	public void setTestMode(boolean testMode){
		// The flag is stored in both branches so the next engine gets it; a live engine is also
		// updated at once.
		if(adEngine == null) {
			this.testMode = testMode;
		}
		else {
			adEngine.setAdlibTestMode(testMode);
			this.testMode = testMode;	
		}
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public String getAdlibKey() {
		return adlibKey;
	}

	public void onResume() {
		if(dravibexView != null) {
			dravibexView.resumeContents();
		}
	}
	
	public void onPause() {
		if(dravibexView != null) {
			dravibexView.pauseContents();
		}
	}
	
	public final void close() {
		// FORCED_CLOSE is sent before reset because reset clears adListener.
		if(forcedClose) {
			notifyEvent(TriDTypes.ContentsEvent.FORCED_CLOSE);
		}
		reset();
	
		// Removes the first content-root child tagged DravibexFlicker, the placeholder that
		// addFlickerView adds.
		if(activity != null) {
			try {
				ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
				if(root != null) {
					for (int i = 0; i < root.getChildCount(); i++) {
						View child = root.getChildAt(i);
						if(child != null && child.getTag() != null && ((String) child.getTag()).equals("DravibexFlicker")) {
							root.removeView(child);
							break;
						}
					}
				}	
			}
			catch(Exception e) {
				LogUtil.getInstance().b(getClass(), e);
			}
		}
		// Nulling the download listener makes the wrapper from downloadEngine drop any further
		// progress callbacks.
		this.downloadListener = null;
	}
	
	public final void reset() {
		// The full stop runs while adListener is still set, so a TERMINATED status can still reach
		// it; only afterwards are URLs, key, type and listeners cleared and timers cancelled.
		stopDravibex(true);
		
		if(adEngine != null) {
			adEngine.onDestroy(context);
			adEngine = null;
		}
		loadFlag = false;
		adlibKey = "";
		adType = null;
		startUrl = null; 
		reportUrl = null; 
		interactionUrl = null; 
		expandUrl = null; 
		
		picky = "";
		
		adListener = null;
		
		listener = null;
		notifyListener = null;
		// A null handler makes any late engine message fail the handler != null check in loadAd
		// and do nothing.
		handler = null;
		
		cancelTimers();
	}
	
	protected final void stopDravibex(boolean fullStop) {
		// Any pending interaction report is flushed before the view is stopped.
		if(hasPendingReport) {
			try {
				if(this.interactionUrl != null) {
					String url = this.interactionUrl;	
					
					// Fills ten placeholders: slots 0 to 8 map to {IDX01} through {IDX09} and slot
					// 9 to {IDX10}; e.g. interactionCounts[0] = 3 turns {IDX01} into 3.
					for(int i=0; i<interactionCounts.length; i++) {
						if(i < 9){
							url = url.replace("{IDX0"+(i+1)+"}", String.valueOf(interactionCounts[i]));
						}
						else {
							url = url.replace("{IDX"+(i+1)+"}", String.valueOf(interactionCounts[i]));
						}
					}
					LogUtil.getInstance().b(getClass(),  "[GI] sendReport [transInteractionURL] : "+url);
					new d().a(url, null, d.a_2.GET);
				}	
			}
			catch(Exception e) {
				LogUtil.getInstance().a(getClass(), e);	
			}
			// Cleared even when sending failed, so each pending state triggers at most one
			// attempt.
			this.hasPendingReport = false;
		}
		
		// Pausing and stopping happen at once on the caller's thread; releasing the views is
		// posted to the main thread below.
		if(dravibexView != null){
			dravibexView.pauseContents();
			dravibexView.stop();
		}
		
		try {
			// Runs later on the main thread and reads dravibexView when it runs, not when it was
			// posted, so dravibexView is nulled only after this method has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {                       
			   public void run() {
				   if(dravibexView != null) {
					   DravibexView view = dravibexView;
					   if(view.contentsView != null) {
						   view.contentsView.release();
						   view.contentsView = null;
					   }
					   if(view.overlay != null) {
						   view.overlay = null;
					   }
					   if(view.rootLayout != null) {
						   view.removeView(view.rootLayout);
						   view.rootLayout.removeAllViews();
						   view.rootLayout = null;
					   }
					   view.removeAllViews();
						dravibexView = null;
						System.gc();
				   }
				   // Also drops any content-root child tagged DravibexView, even when dravibexView
				   // was already null.
				   removeDravibexView();
			   }
			});
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Only a full stop after LOADING_COMPLETE reports TERMINATED; loadAd asks for a full stop
		// only for VIRTUAL ads.
		if(fullStop && forcedClose) {
			notifyStatus(TriDTypes.PlayState.TERMINATED);
			forcedClose = false;
		}
	}
	
	protected void downloadEngine(final String adlibKey, final DownloadListener listener) {
		// The wrapper checks this.downloadListener at callback time, so once loadAd or close nulls
		// it the caller's listener is no longer called.
		this.downloadListener = new DownloadListener() {
			@Override
			public void onDownload(TriDTypes.DownloadState state) {
				if(downloadListener != null) {
					if(listener != null) {
						listener.onDownload(state);	
					}
				}
			}
		};
		this.createEngine(adlibKey);
	}
	
	protected final void showView() {
		// Clears any child tagged DravibexView first; runOnUiThread runs it at once on the UI
		// thread or queues it ahead of the attach task below, so either way removal comes first.
		if(this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeDravibexView();
				}
			});
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {                       
		   public void run() {
			   try {
					if(dravibexView != null) {
						if(contentFrame == null) {
							// attach to the parent of the first ViewGroup under the content root
							ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
							ViewGroup child = null;
							// Takes the first child that casts to ViewGroup; children that are not
							// ViewGroups throw and are skipped.
							for(int i=0; i<root.getChildCount(); i++) {
								try {
									child = (ViewGroup) root.getChildAt(i);
									break;
								}
								catch(Exception e) {
								}
							}
							if(child == null) {
								notifyFailed(AdError.INTERNAL_ERROR);
								close();
								return;
							}
							// That child's parent is the content root, which must be a
							// FrameLayout; otherwise this cast throws and the catch reports
							// INTERNAL_ERROR. The frame is kept for later calls.
							contentFrame = (FrameLayout) child.getParent();
						}
						
						ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// Removing first keeps a repeated call from adding the same view twice to
						// this frame, which Android rejects for a view that already has a parent.
						contentFrame.removeView(dravibexView);
						contentFrame.addView(dravibexView, p);
						dravibexView.loadEngine();
					}	   
			   } 
			   catch(Exception e) {
				   notifyFailed(AdError.INTERNAL_ERROR);
					LogUtil.getInstance().b(getClass(), e);
				}
		    }
		});
	}

	public void reloadAd() {
		if(dravibexView != null){
			// The 300 ms delay uses the caller's looper; the view is checked again when the task
			// runs because a stop may null it first.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(dravibexView != null) {
						dravibexView.setAdType(dravibexView.adType, dravibexView.layoutArg);
					}
				}
			}, 300);
		}
	}
	
	protected void mediaMute(boolean isMediaMuted) {
		if(this.dravibexView != null){
			this.dravibexView.setMediaMute(isMediaMuted);
		}
	}
	public void loadAd(String adlibKey, final TriDTypes.AdType adType) {
		if(this.context != null) {
			// Dropping the old download listener silences progress from any earlier engine.
			this.downloadListener = null;
			
			// Only VIRTUAL loads do a full stop, which can report TERMINATED.
			stopDravibex(adType == TriDTypes.AdType.VIRTUAL);
			
			try {
				DiskSpaceChecker.checkSupported();
				
				// getAvailableSpace is used from API 18 on, the legacy call below that.
				long diskSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						? DiskSpaceChecker.getAvailableSpace()
						: DiskSpaceChecker.getAvailableSpaceLegacy();
				
				// At least 100 MiB (104,857,600 bytes) must be free, else the load fails with
				// DRAVIBEX_NO_DISK_SPACE.
				if(diskSpace < 1024 * 1024 * 100) {
					throw new NoDiskSpaceException("No space left on device");	
				}
			}
			catch(NoDiskSpaceException e) {
				notifyFailed(AdError.DRAVIBEX_NO_DISK_SPACE);
				e.printStackTrace();
				return;
			}
			catch(UnsupportedOsException e) {
				notifyFailed(AdError.DRAVIBEX_NOT_SUPPORT_OS_VERSION);
				e.printStackTrace();
				return;
			}

			adReceived = false;
			pakPath = "";
			this.adlibKey = adlibKey;
			this.adType = adType;
			reportUrl = null;
			
			if(handler != null) {
				handler = null;
			}
			// A fresh handler per load: message 2 loads contents, message 1 reports NETWORK_ERROR,
			// and any other code only marks the response, which still stops the watchdog.
			handler = new Handler() {
				public void handleMessage(final Message msg) {
					if(handler != null) {
						responded = true;
						if(msg.what == 2) {
							loadContents();
						}
						else if(msg.what == 1) {
							notifyFailed(AdError.NETWORK_ERROR);
						}
					}
				}
			};
			createEngine(adlibKey);
		}
	}
	
	protected final void loadContents() {
		if(this.adType == null) {
			notifyFailed(AdError.DRAVIBEX_NO_TYPE);
		}
		else {
			// The loader is built once and reused; request runs only while its started flag is
			// false, and that flag is set here just before the call. The two branches differ only
			// in the argument taken from reuseLoader.
			if(this.loader == null) {
				this.loader = new ContentsLoader(this.context, this, this);
			}
			this.loader.loadFlag = this.loadFlag;
			final TriDTypes.AdType aType = this.adType;
			
			if(!reuseLoader) {
				if(!this.loader.started) {
					this.loader.started = true;
					this.loader.adType = aType;
					this.loader.request(false);
				}
			}
			else {
				if(!this.loader.started) {
					this.loader.started = true;
					this.loader.adType = aType;
					this.loader.request(true);
				}
			}
		}
	}
	
	public final String parseResponse(Object object) {
		// Optional fields are read in their own try blocks so a missing one keeps its previous
		// value; the start URL read has no guard, so its absence jumps to the outer catch.
		String result = "";
		
		try {
			JSONObject resp = (JSONObject) object;
			
			JSONObject ad = resp.getJSONObject("");
			
			try { cgTime = ad.getInt("cg_time"); } catch(Exception e) { }
			try { interactionCheckCount = ad.getInt(""); } catch(Exception e) { }
			
			startUrl = ad.getString("");
			
			try { rule = ad.getJSONObject("rule"); } catch(Exception e) { }
			try { reportUrl = ad.getString("view"); } catch(Exception e) { }
			try { interactionUrl = ad.getString("interaction"); } catch(Exception e) { }
			
			// Absent keys here leave values from an earlier load; reset clears expandUrl and picky
			// but not pkgType.
			if(!ad.isNull("expand")) { expandUrl = ad.getString("expand"); }
			
			if(!ad.isNull("pkg_type")) { 
				pkgType = ad.getString("pkg_type");
			}
			
			if(!ad.isNull("picky")) { 
				picky = ad.getString("picky");
			}
			
			if(!resp.isNull("")){
				pakPath = resp.getString("");	
			}
						
			String enginePath = AdlibConfig.getInstance().a();
			
			
			LogUtil.getInstance().b(getClass(), "");
			LogUtil.getInstance().b(getClass(), "i path >>> "+enginePath);
			LogUtil.getInstance().b(getClass(), "i pakpath >>> "+resp.getString(""));
			
			if(enginePath != null && resp.getString("") != null) {
				if(dravibexView != null && dravibexView.isReady()) {
					result = "";
				}
				else {
					result = "";
				}
			}
			else {
				result = "";
			}
		}
		catch(Exception e) {
			LogUtil.getInstance().a(getClass(), e);	
			result = "";
		}
		
		// Any result other than "0" closes the ad, which also resets all state.
		if(!result.equals("0")) {	
			close();
		}
		return result;
	}
	
	protected final void notifyFailed(final AdError error) {
		// Every failure clears adReceived, so startEngineView will not start contents until a new
		// receipt.
		adReceived = false;
		if(adListener != null) {
			adListener.onFailedToReceiveAd(error);
		}
	}
	
	private void notifyStatus(TriDTypes.PlayState status) {
		if( adListener != null ){
			adListener.onChangeStatus(status);
		}
	}
	
	private void notifyEvent(TriDTypes.ContentsEvent event) {
		if( adListener != null ){
			adListener.onReceiveEvent(event);
		}
	}
	
	protected final void sendReport(int type, int cnt) {
		// The second counter is reset even when no report is sent.
		elapsedSeconds = 0;
		try {
			// These early returns skip cancelTimers at the end, so the duration timer keeps
			// ticking and can reach cgTime again.
			if(this.engineReady == false) {
				LogUtil.getInstance().e(getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			if(reportUrl == null) {
				return;
			}
			
			endTime = dateFormat.format(new Date());
			String url = reportUrl;
			if(startTime!=null) url = url.replace("{START}", String.valueOf(startTime));
			if(endTime!=null) url = url.replace("{END}", String.valueOf(endTime));
			
			// Type 0 comes from countInteraction with cnt as the interaction total; type 1 comes
			// from the duration timer with cnt as seconds.
			switch(type)
			{
			case 0:
				url = url.replace("", String.valueOf(cnt)); 
				break;
				
			case 1:
				url = url.replace("{DURATION}", String.valueOf(cnt));
				break;
			}
				
			
			if(url == null) {
				return;
			}
			LogUtil.getInstance().b(getClass(),  "[GI] sendReport ["+type+"] : "+url);
			new d().a(url, null, d.a_2.GET);
		}
		catch(Exception e) {
			LogUtil.getInstance().a(getClass(), e);	
		}
		// Reaching this point stops the duration timer, so one timer yields at most one sent
		// duration report.
		cancelTimers();
	}

	
	private void openClickUrl(String clickUrl) {
		// Maps the ad type to a service flag; a null or unlisted type leaves 0, so the click is
		// ignored and no CLICKED event fires.
		int serviceFlag = 0;
		if(adType == TriDTypes.AdType.ICON) {
			serviceFlag = 100;
		}
		else if(adType == TriDTypes.AdType.BANNER) {
			serviceFlag = 5;
		}
		else if(adType == TriDTypes.AdType.INTERSTITIAL) {
			serviceFlag = 6;
		}
		else if(adType == TriDTypes.AdType.INTRO || adType == TriDTypes.AdType.LOADING) {
			serviceFlag = 7;
		}
		else if(adType == TriDTypes.AdType.HOME_SECTION) {
			serviceFlag = 8;
		}
		else if(adType == TriDTypes.AdType.VIRTUAL) {
			serviceFlag = 9;
		}
		else if(adType == TriDTypes.AdType.INTERSTITIAL_OLD) {
			serviceFlag = 2;
		}
		
		if(serviceFlag != 0) {
			clicked = true;
			notifyEvent(TriDTypes.ContentsEvent.CLICKED);
			c.a().a(this.context, clickUrl, adlibKey, 4, serviceFlag, 3);
		}
	}
	
	private void countInteraction(String indexNo) {
		try {
			int interactionCnt = 0;
			// indexNo is a two-digit content index, e.g. "03" parses to 3 and increments slot 2;
			// values outside 1 to 10 throw and are only logged.
			int idx = Integer.parseInt(indexNo);
			
			interactionCounts[idx - 1]++;
			
			for(int i=0; i<interactionCounts.length; i++) {
				interactionCnt += interactionCounts[i];
			}
			if(interactionCnt > 0) {
				hasPendingReport = true;
			}
			LogUtil.getInstance().b(getClass(), "interactionCnt >> "+interactionCnt+", chkInteractionCnt >>"+interactionCheckCount);

			// The report fires only when the total equals interactionCheckCount exactly; with the
			// default 1 it goes out on the first interaction and not again as the total keeps
			// rising.
			if(interactionCnt == interactionCheckCount) {
				sendReport(0, interactionCnt);
			}
		}
		catch(Exception e) {
			LogUtil.getInstance().a(getClass(), e);
		}
	}
	
	private void startEngineView() {
		// Called from both the receipt path and LOADING_REQUEST; whichever of the two flags is set
		// last actually starts the contents.
		if( adReceived && triggered ){
			if(dravibexView != null) {
				dravibexView.startContents(this.pakPath, this.picky);
			}
			else {
				notifyFailed(AdError.INTERNAL_ERROR);		
			}
		}
	}
	
	protected final void autoStartEngine() {
		if(autoShow) {
			startEngineView();
		}
	}

	
	private void cancelTimers() {
		try {
			if(durationTimer != null) {
				durationTimer.cancel();
				durationTimer.purge();
				durationTimer = null;
			}	
			// Dropping durationTask lets the next PLAY_REQUEST schedule a new timer.
			if(durationTask != null) {
				durationTask = null;
			}
		}
		catch(Exception e) {
			LogUtil.getInstance().a(getClass(), e);	
		}
	}
	
	protected void addFlickerView(Context context) {
		try {
			if(context != null) {
				ViewGroup root = (ViewGroup) ((Activity)context).findViewById(android.R.id.content);
				if(root != null) {
					// Adds at most one zero-size, hidden SurfaceView tagged DravibexFlicker at
					// index 0, which close removes; a non-Activity context throws on the cast and
					// is only logged.
					boolean needToAdd = true;
					for (int i = 0; i < root.getChildCount(); i++) {
						View child = root.getChildAt(i);
						if(child != null && child.getTag() != null && ((String) child.getTag()).equals("DravibexFlicker")) {
							needToAdd = false;
							break;
						}
					}
					
					if(needToAdd) {
						SurfaceView flicker = new SurfaceView(context);
						FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
						flicker.setLayoutParams(param);
						flicker.setVisibility(View.GONE);
						flicker.setTag("DravibexFlicker");
						root.addView(flicker, 0);	
					}
				}	
			}
			
		}
		catch(Exception e) {
			LogUtil.getInstance().b(getClass(), e);	
		}
	}
	
	protected final void removeDravibexView() {
		if(this.activity != null) {
			try {
				ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
				if(root != null) {
					// Removes only the first matching child.
					for (int i = 0; i < root.getChildCount(); i++) {
						View child = root.getChildAt(i);
						if(child != null && child.getTag() != null && ((String) child.getTag()).equals("DravibexView")) {
							root.removeView(child);
							break;
						}
					}
				}	
			}
			catch(Exception e) {
				LogUtil.getInstance().b(getClass(), e);	
			}
		}
	}

	@Override
	public final void loadDravibex() {

		String enginePath = AdlibConfig.getInstance().a();

		// Without an engine path the view is never built.
		if(enginePath == null) {
			notifyFailed(AdError.DRAVIBEX_NO_ENGINE);
		}
		else {
			
			
			// Default placements apply only while position is still NONE; other ad types keep
			// NONE.
			if(position.equals("NONE")) {
				switch(adType) {
				case ICON: position = TriDTypes.Side.LEFT.name(); break;
				case BANNER: position = "BOTTOM"; break;
				case VIRTUAL: position = TriDTypes.ButtonPosition.DEFAULT.getCode(); break;
				default: break;
				}
			}
			
			// The view is created once and reused across loads until the stop task nulls it.
			if(this.dravibexView == null) {
				this.dravibexView = new DravibexView(this.context);
				this.dravibexView.setTag("DravibexView");
				this.dravibexView.setDravibexLister(this);
				this.dravibexView.setNotifyListener(notifyListener);
			}
			dravibexView.enginePath = enginePath;
			
			ActivityManager activityManager = (ActivityManager) this.dravibexView.activity.getSystemService(Context.ACTIVITY_SERVICE);
			// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL
			// ES 2.0; the loader is created only once per view.
			if((activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) ) {
				if(this.dravibexView.activity != null && this.dravibexView.loader == null) {
					this.dravibexView.loader = new TriDLoader(this.dravibexView.activity, "1127", this.dravibexView.loaderListener);
				}
			}
			else {
				// onTrigger maps this trigger to DRAVIBEX_UNSUPPORTED_3D.
				this.dravibexView.fireTrigger(TriDTypes.TriggerEvent.ERROR_UNSUPPORTED_OPENGL);
			}
			
			this.dravibexView.setDravibexMenuState(this.closeButtonState);
			this.dravibexView.setContentsViewTop(contentsViewTop);
			this.dravibexView.setAdType(adType, position);
			this.dravibexView.setRemoveSound(removeSound);
			
			// If the view is not ready yet, nothing is attached here.
			if(this.dravibexView.isReady() && autoShow) {
				this.showView();
			}
		}
	}
	
	
	
	@Override
	public void onTrigger(TriDTypes.TriggerEvent command) {
		LogUtil.getInstance().b(getClass(),  "[GI] onTrigger message : "+command.getValue() + ", result : " + command.getCode());
		
		// Triggers are ignored entirely while no view exists; otherwise the extra listener sees
		// each one before it is handled here.
		if(dravibexView != null) {			
			if(this.listener != null) {
				this.listener.onTrigger(command);
			}
			
			switch(command) {
			case LOADING_REQUEST : 
				// Together with adReceived this starts the contents, and the duration count
				// restarts.
				this.triggered = true;
				startEngineView();
				elapsedSeconds = 0;
				break;
			case FORCE_CLOSE_CONTENTS_ERROR : 
				notifyFailed(AdError.INTERNAL_ERROR);
				close(); break;
			case FORCE_CLOSE_NO_ENGINE : 
			case FORCE_CLOSE_ENGINE_ERROR : 
				notifyFailed(AdError.DRAVIBEX_NO_ENGINE);
				close(); break;
			case LOADING_COMPLETE : 
				// Arms the FORCED_CLOSE and TERMINATED notices for a later close or full stop.
				forcedClose = true;
				break;
			case ERROR_DLL_1 : 
				notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_1);
				break;
			case ERROR_DLL_2 : 
				notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_2);
				break;
			case ERROR_DLL_3 : 
				notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_3);
				break;
			case ERROR_DLL_4 : 
				notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_4);
				break;
			case ERROR_DLL_9 : 
				notifyFailed(AdError.GPPING_ERROR_ENGINE_LOAD_9);
				break;
			case ERROR_UNSUPPORTED_OPENGL : 
				notifyFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
				break;
			case PLAY_REQUEST :
				try {
					// engineReady turns true only if this start request answers with message 2,
					// and sendReport needs it.
					if(startUrl != null) {
						Handler engineHandler = new Handler() {
							public void handleMessage(final Message msg) {
								if(msg.what == 2) {
									engineReady = true;
								}
							}
						};
						d engineStartRequest = new d(engineHandler);
						engineStartRequest.a(startUrl, null, d.a_2.GET);
					}
				}
				catch(Exception e) {
					LogUtil.getInstance().a(getClass(), e);	
				}
				
				// 실행될 때
				notifyStatus(TriDTypes.PlayState.STARTED);
				
				// The null check keeps repeated PLAY_REQUEST events from starting a second timer.
				// Ticks come from a Timer thread but are posted to the main thread, the first
				// after 1 s and then every second; with cgTime 3 the duration report goes out at
				// the third counted second with DURATION 3.
				if(durationTask == null) {
					durationTask = new TimerTask() {
						@Override
						public void run() {
							new Handler(Looper.getMainLooper()).post(new Runnable() {                       
								public void run() {
									if(timerPaused) {
										return;
									}
									elapsedSeconds++;
									if(elapsedSeconds == cgTime) {
										sendReport(1, elapsedSeconds);
										
									}
								}
						   });
						}
					};
					durationTimer = new Timer();
					durationTimer.schedule(durationTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
				}
				break;
			case PLAY_COMPLETE :
				// 종료될 때
				notifyStatus(TriDTypes.PlayState.FINISHED);
				break;
			case GYRO_START : 
				break;
			case VR_START : 
				break;
				
			case CONTENTS_ACTION : 
				String indexNo = command.getValue();
				// A two-character value is a rule index looked up as idx plus the value, e.g. "03"
				// reads rule idx03; a longer value is opened as a click URL; a single character is
				// ignored.
				if(indexNo != null && !indexNo.equals("")) {
					if(indexNo.length() == 2) {
						String actionCode = null;
						String actionValue = null;
						// A missing rule or entry leaves actionCode null, and nothing happens.
						try {
							actionCode = this.rule.getJSONObject("idx"+indexNo).getString("action_no");
							actionValue = this.rule.getJSONObject("idx"+indexNo).getString("action_value"); 
						}
						catch(Exception e) {
							LogUtil.getInstance().a(getClass(), e);
						}
						LogUtil.getInstance().b(getClass(),  "[GI] performAction indexNo : "+indexNo+", advrts_actn_cd : "+actionCode+", actn_val : "+actionValue);		
						
						if(actionCode == null) {
							
						}
						else if(actionCode.equals("01") || actionCode.equals("02")) {
							// MEDIA Mute
						}
						else if(actionCode.equals("03")) {
							// CALL
							if(!actionValue.equals("")) {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("" + actionValue));
								// FLAG_ACTIVITY_NEW_TASK is needed because context need not be an
								// Activity, and starting an activity from a plain context requires
								// it.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
						else if(actionCode.equals("04")) {
							// CAMERA
						}
						else if(actionCode.equals("05")) {
							// BROWSER
							if(!actionValue.equals("")) {
								openClickUrl(actionValue);
							}
						}
						else if(actionCode.equals("06")) {
							// APPSTORE
						}
						else if(actionCode.equals("07") || actionCode.equals("11")) {
							// Interaction Report
							countInteraction(indexNo);
							
							// Codes 07 and 11 have both just counted the interaction; 11 also
							// hands the action value to the listener.
							if(actionCode.equals("11")) {
								if( adListener != null ){
									adListener.onReceivedInteraction(actionValue);	
								}
							}
						}
					}
					else if(indexNo.length() > 2) {
						openClickUrl(indexNo);
					}
				}
				break;
		
			case CONTENTS_EXPAND_START : 
				try {
					if(this.expandUrl != null) {
						LogUtil.getInstance().b(getClass(),  "[GI] sendReport [expandURL] : "+this.expandUrl);
						
						new d().a(this.expandUrl, null, d.a_2.GET);
					}
				}
				catch(Exception e) {
					LogUtil.getInstance().a(getClass(), e);
				}
				break;
			case CONTENTS_EXPAND_COMPLETE : 
				break;
			case CONTENTS_CLOSE : 
				notifyEvent(TriDTypes.ContentsEvent.CLEARED);
				// A VIRTUAL ad only stops and keeps its key, type and listeners; other types are
				// fully reset.
				if(adType == TriDTypes.AdType.VIRTUAL) {
					this.stopDravibex(true);
				}
				else {
					reset();	
				}
				break;
			case CLOSE_BUTTON : 
				notifyEvent(TriDTypes.ContentsEvent.CLOSED);
				// The close button always resets, whatever the ad type.
				reset();
				break;
			
			case GYRO_STOP : break;
			case MIC_ERROR : break;
			case MIC_START : break;
			case MIC_STOP : break;
			case VR_ERROR : break;
			case VR_STOP : break;
			default: break;
			}
		}
	}
}
