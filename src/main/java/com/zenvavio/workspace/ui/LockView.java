/*
 * Builds and runs a two-page lock screen. A ViewPager holds a password or plain page at index
 * PSW_PAGE and a main page at index 1; the main page carries the slide-to-unlock text, the
 * notification list, a camera shortcut and a pull-up control panel for toggles, brightness,
 * volume, flashlight and music. onFinishInflate reads preferences to decide which parts exist,
 * loads the wallpaper, starts a background blur and binds the sound service; attaching registers
 * the screen, phone-state and music receivers, and detaching tears all of this down. Actions that
 * leave the lock screen either run at once and call unlock, or, when a password is set, raise a
 * pending flag on PswView and move to its page. Page scrolling, the panel's slide and incoming
 * notifications share pageOffset, currentPage, controlOpen and wallpaperFaded, which decide the
 * dimming colour, the blurred overlay's alpha and which part of the wallpaper is drawn.
 */
package com.zenvavio.workspace.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.lock.LockAction;
import com.zenvavio.workspace.controlcenter.ControlCenterSettings;
import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.MusicControls;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.effects.UnlockAnimator;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.noti.NotificationItem;
import com.zenvavio.workspace.noti.NotificationListener;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.utils.AppUtils;
import com.zenvavio.workspace.utils.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, notification-list item clicks, both seek bars, the ringer
 * button, the three toggles and NotificationService callbacks, so the handlers below branch on
 * which view fired.
 */
public class LockView extends LinearLayout implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		SeekBar.OnSeekBarChangeListener, ThreeStateButton.ThreeStateListener,
		ToggleImageButton.ToggleListener, NotificationListener {

	// index of the password page in the pager
	public static int PSW_PAGE = 2;
	
	/**
	 * Created only when a NotificationService instance exists, in the same step that registers
	 * this view as that service's listener.
	 */
	private NotifyAdapter notifyAdapter;
	/**
	 * Backing list for NotifyAdapter; items are added or edited only inside runnables posted to
	 * handler, and selectedItem indexes it when a notification is launched.
	 */
	private ArrayList<NotificationItem> notifications;
	
	/**
	 * Pager pages: index PSW_PAGE holds the password or plain page and index 1 the main page.
	 * LockPagerAdapter serves views straight from this list, and detaching clears it.
	 */
	private List<View> pages = new ArrayList<View>();
	private ViewPager viewPager;
	
	private NotificationService notificationService;
	
	private AlphaFader dimFader;
	private View backgroundView;
	
	/**
	 * True when a password type other than 0 is stored; it decides whether every exit action goes
	 * through PswView.
	 */
	private boolean pswEnabled;
	private boolean soundEnabled;
	/**
	 * Read at inflation; when true, the view registers with AppUtils, ScreenLockActivity handles
	 * camera requests, and dimming colours are painted onto the pages.
	 */
	boolean systemLock;
	
	private Vibrator vibrator;
	private UnlockView unlockView;
	private UnlockAnimator unlockEffect;
	
	/**
	 * Last size from onSizeChanged, zero until the first layout; once set, WallpaperDrawable
	 * prefers it over AppUtils' screen size.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Saved screen size read at inflation; onSizeChanged writes a new value only when the measured
	 * one is larger.
	 */
	private int storedWidth;
	private int storedHeight;
	/**
	 * When true, WallpaperDrawable draws a sliding window of 60% of the bitmap's width instead of
	 * the whole image.
	 */
	private boolean galleryWallpaper;
	
	private ScreenLockService lockService;
	private ScreenReceiver screenReceiver = new ScreenReceiver();
	private MusicReceiver musicReceiver = new MusicReceiver();
	
	/**
	 * Created on the thread that builds the view, so the fader, music refresh, timeout and
	 * notification updates all run there.
	 */
	private Handler handler = new Handler();
	private Context context;
	private Runnable timeoutRunnable;
	private Runnable musicRefreshRunnable;
	private LockAction lockListener;
	private ServiceConnection serviceConnection;
	
	/**
	 * Peak alpha of the black overlay behind the pages; 0.5 gives an ARGB alpha of 127.
	 */
	private float dimLevel = 0.5f;
	/**
	 * Latest positionOffset from the pager, set only when a password is enabled;
	 * WallpaperDrawable.draw reads it to slide its crop window.
	 */
	private float pageOffset = 0f;
	private Bitmap wallpaperBitmap;
	private Bitmap blurredBitmap;
	private View wallpaperView;
	private BlurTask blurTask;
	/**
	 * Latch that is set once notifications make the blurred overlay fully opaque; after that,
	 * setViewAlpha ignores every request.
	 */
	private boolean wallpaperFaded = false;
	private boolean wallpaperReady;
	
	ToggleImageButton musicButton;
	AudioManager audioManager;
	ControlLayout controlLayout;
	/**
	 * True while the control panel is fully open; setViewAlpha does nothing during that time.
	 */
	boolean controlOpen = false;
	/**
	 * Cleared when a page swipe forces the panel shut, and set again once the panel's slide offset
	 * reaches 0. The slide callback therefore moves the overlay alpha only after a clean collapse.
	 */
	boolean controlCollapsed = true;
	/**
	 * Pager position recorded by onPageSelected; it starts at 1, the main page.
	 */
	int currentPage = 1;
	
	/**
	 * Position of the tapped notification, set before the notification is launched directly or
	 * deferred to PswView.
	 */
	int selectedItem;
	private SeekBar brightnessBar;
	private SeekBar volumeBar;
	private TextView musicName;
	/**
	 * Torch state and the camera held open to drive it; the camera is released only on detach.
	 */
	private boolean flashOn;
	private Camera camera;

	public LockView(Context context) {
		super(context);
		// Ends the lock screen through the listener directly, with no vibration, no sound and no
		// clearing of the listener.
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (lockListener != null) 
					lockListener.onUnlock();
			}
		};
		
		// Re-reads whether music is playing and syncs the play button; onClick posts it 3 s after
		// previous or next so the player has time to change state.
		musicRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (musicButton != null) {
					musicButton.setChecked(audioManager.isMusicActive());
				}
			}
		};
		
		serviceConnection = new ServiceConnection() {
			// lockService keeps its reference after a disconnect.
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The lock sound plays as soon as the service binds, so it follows binding rather
				// than construction; binders of any other type are ignored.
				if (service instanceof ScreenLockService.LockBinder) {
					lockService = ((ScreenLockService.LockBinder)service).getService();
					lockService.playLockSound();
				}
			}
		};
		
		notifications = new ArrayList<NotificationItem>();
		this.context = context;
	}
	
	/**
	 * Same setup as the one-argument constructor; LayoutInflater uses this form when the view
	 * comes from XML.
	 */
	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (lockListener != null) 
					lockListener.onUnlock();
			}
		};
		
		musicRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (musicButton != null) {
					musicButton.setChecked(audioManager.isMusicActive());
				}
			}
		};
		
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service instanceof ScreenLockService.LockBinder) {
					lockService = ((ScreenLockService.LockBinder)service).getService();
					lockService.playLockSound();
				}
			}
		};
		
		notifications = new ArrayList<NotificationItem>();
		this.context = context;
	}
	
	/**
	 * Runs once the layout's children exist, and the order of its steps matters. Pages are built
	 * before the adapter is set, unlockView exists before setUnlockEffect runs, and backgroundView
	 * is found before setupWallpaper draws into it.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		dimFader = new AlphaFader();
		
		pswEnabled = AppUtils.getPasswordType(context) != 0;
		systemLock = AppUtils.isSystemLock(context);
		
    	storedWidth = AppUtils.getSavedScreenWidth(context);
    	storedHeight = AppUtils.getSavedScreenHeight(context);
    	
    	AppUtils.init();
		
    	// Registered with AppUtils only in system-lock mode.
    	if (systemLock) {
			AppUtils.registerLockView(this);
		}
    	
    	// A true key_statu_bar hides notifi_view.
    	if (PrefUtils.get(context, "key_statu_bar", false)) {
    		findViewById(R.id.notifi_view).setVisibility(View.GONE);
    	}
		
    	View mainPage = View.inflate(context, R.layout.activity_demo, null);
    	
    	// The camera shortcut is wired only when key_camera is on (default true); otherwise it is
    	// removed from the layout.
    	if (PrefUtils.get(context, "key_camera", true)) {
    		mainPage.findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCamera();
				}
			});
		} else {
			mainPage.findViewById(R.id.camera).setVisibility(ViewGroup.GONE);
		}
    	
		View pswPage = null;
		// PSW_PAGE is static, so this assignment changes it for every LockView and for
		// NotifyClickHandler, which reads it through the class.
		PSW_PAGE = 0;
    	
    	// With a password, the first page is a PswView that is bound back to this view. Otherwise
    	// it is a plain layout, and selecting that page unlocks.
    	if (pswEnabled) {
    		pswPage = View.inflate(context, R.layout.psw_view, null);
	    	final PswView pswView = (PswView) pswPage.findViewById(R.id.psw_view);
	    	pswView.setLockView(this);
    	} else {
    		pswPage = View.inflate(context, R.layout.other, null);
    	}
		// This insert order gives a list of [first page, main page] at indexes 0 and 1.
		pages.add(PSW_PAGE, pswPage);
		
		pages.add(1, mainPage);
	    
		viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new LockPagerAdapter());
        // The pager starts on the main page, so the first page is reached by swiping.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new PageChangeListener());
		
		unlockView = (UnlockView) mainPage.findViewById(R.id.unlock_view);
		unlockEffect = new UnlockAnimator();
		unlockView.setTextColor(Color.GRAY);
		unlockView.setShimmerColor(PrefUtils.get(context, "key_text_color", Color.WHITE));
		unlockView.setTypeface(AppUtils.getTypeface(context));
		String slidingText = PrefUtils.get(context, "key_sliding_text", context.getString(R.string.slide_to_unlock)); 
		// An empty sliding text is left without the "> " prefix.
		if (!"".equals(slidingText)) {
			slidingText = "> " + slidingText;
		}
		slidingText = AppUtils.fitText(unlockView.getPaint(), slidingText, AppUtils.getScreenWidth(context));
		unlockView.setText(slidingText);
		unlockView.refresh();
		
		backgroundView = findViewById(R.id.backgroud);
		
		setupWallpaper();
		
		// The shimmer starts now only if the screen is already on; otherwise ScreenReceiver starts
		// it on SCREEN_ON.
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager.isScreenOn()) {
			setUnlockEffect(true);
		}
    	
		// Leaving vibrator null is how the vibrate preference is turned off; unlock checks for
		// null.
		if (PrefUtils.get(context, "key_vibrate", true))
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		soundEnabled = PrefUtils.get(context, "key_sound", true);
		// The service is bound only when sounds are on, and the unbind in onDetachedFromWindow is
		// guarded by the same flag; a failed bind is logged.
		if (soundEnabled) {
			try {
				context.bindService(new Intent(context, ScreenLockService.class), 
						serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// When reflectNativeDip0 reports 0 or less, the lock ends by itself after 300000 ms, which
		// is five minutes.
		if (new ZenvavioWorkspace().reflectNativeDip0(context) <= 0) {
			handler.postDelayed(timeoutRunnable, 300000L);
		}
		
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        musicName = (TextView) mainPage.findViewById(R.id.music_name);

        mainPage.findViewById(R.id.imv_flash).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_calculator).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_timmer).setOnClickListener(this);
        
        ((ToggleImageButton)mainPage.findViewById(R.id.toggle_wifi)).setChecked(ControlCenterSettings.isWifiEnabled(context));
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_bluetooth)).setChecked(ControlCenterSettings.isBluetoothEnabled());
        ((ToggleImageButton)mainPage.findViewById(R.id.toogle_orientation)).setChecked(ControlCenterSettings.isAutoRotateEnabled(context));
        
        final ToggleImageButton wifiButton = (ToggleImageButton) mainPage.findViewById(R.id.toggle_wifi);
        final ToggleImageButton bluetoothButton = (ToggleImageButton) mainPage.findViewById(R.id.toogle_bluetooth);
        final ToggleImageButton orientationButton = (ToggleImageButton) mainPage.findViewById(R.id.toogle_orientation);
        wifiButton.setOnToggleListener(this);
        bluetoothButton.setOnToggleListener(this);
        orientationButton.setOnToggleListener(this);
        
        ((ThreeStateButton)mainPage.findViewById(R.id.toggle_mute)).setStateListener(this);
        ((ThreeStateButton)mainPage.findViewById(R.id.toggle_mute)).setState(ControlCenterSettings.getRingerMode(getContext()));
        
        mainPage.findViewById(R.id.music_prev).setOnClickListener(this);
        musicButton = (ToggleImageButton)mainPage.findViewById(R.id.music_play);
        musicButton.setOnClickListener(this);
        
        mainPage.findViewById(R.id.btn_layout_slideup__next).setOnClickListener(this);
        mainPage.findViewById(R.id.imv_camera).setOnClickListener(this);
        
        // The volume bar uses the music stream's own range; for example, a stream maximum of 15
        // gives a 0 to 15 bar, so progress maps straight to a volume index.
        volumeBar = (SeekBar) mainPage.findViewById(R.id.seekbar_volumn);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(this);
        
        // Brightness runs from 0 to 255; changes are forwarded to the lock listener rather than
        // applied here.
        brightnessBar = (SeekBar) mainPage.findViewById(R.id.skb_layout_slideup_brightness);
        brightnessBar.setMax(255);
        brightnessBar.setProgress(ControlCenterSettings.getBrightness(context));
        brightnessBar.setOnSeekBarChangeListener(this);
        
        controlLayout = (ControlLayout) mainPage.findViewById(R.id.sliding_layout);
        controlLayout.setSlideListener(new ControlLayout.SlideListener() {
			@Override
			public void onSlide(float value) {
				// In system-lock mode, the list and the unlock text fade out as the panel opens;
				// for example, value 0.25 leaves them at alpha 0.75.
				if (systemLock) {
					findViewById(R.id.notify_listview).setAlpha(1f - value);
					findViewById(R.id.unlock_view).setAlpha(1f - value);
				}
				
				// A fully opened panel (value 1 or more) sets controlOpen and refreshes the play
				// button; any smaller value clears controlOpen.
				if (value >= 1f) {
					if (musicButton != null) {
						musicButton.setChecked(audioManager.isMusicActive());
					}
					
					controlOpen = true;
				} else {
					controlOpen = false;
				}
				
				if (controlLayout.getSlideOffset() <= 0f) {
					controlCollapsed = true;
				}
				
		        // Only on the main page, and only after a clean collapse, does the blurred
		        // overlay's alpha track the slide value.
		        if (currentPage == 1 && controlCollapsed) {
					setViewAlpha(wallpaperView, value);
				}
			}

			@Override
			public void onSlideStateChanged(ControlLayout.SlideState state) {
				// While the panel is dragged, the camera shortcut hides, and outside system-lock
				// mode so do the list and the unlock text; they return when it collapses.
				// System-lock mode fades them in onSlide instead.
				if (ControlLayout.SlideState.DRAGGING == state) {
					findViewById(R.id.camera_layout).setVisibility(INVISIBLE);
					
					if (!systemLock) {
						findViewById(R.id.notify_listview).setVisibility(INVISIBLE);
						findViewById(R.id.unlock_view).setVisibility(INVISIBLE);
					}
				} else if (ControlLayout.SlideState.COLLAPSED == state) {
					findViewById(R.id.camera_layout).setVisibility(VISIBLE);
					
					if (!systemLock) {
						findViewById(R.id.notify_listview).setVisibility(VISIBLE);
						findViewById(R.id.unlock_view).setVisibility(VISIBLE);
					}
				}
			}
        });
        
        controlLayout.setOnCloseClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controlLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
			}
		});
		
		// Notification support needs API 19. Below that, or when getInstance returns null, the
		// list gets no adapter and no listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			notificationService = NotificationService.getInstance();
		}

        if (notificationService != null) {
        	notificationService.init();
        	notifyAdapter = new NotifyAdapter(context);

        	NotifyListView notificationListView = (NotifyListView) mainPage.findViewById(R.id.notify_listview);
        	notificationListView.setAdapter(notifyAdapter);
        	notificationListView.setOnItemClickListener(this);
        	notificationListView.setItemClickEnabled(true);
        	notificationListView.setOnNotifyClickListener(new NotifyClickHandler(this));
        	
        	// Registering as listener last makes sure notifyAdapter exists before
        	// onNotificationPosted can use it.
        	notificationService.setListener(this);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		// The raw action string matches TelephonyManager.ACTION_PHONE_STATE_CHANGED, which
		// ScreenReceiver tests for.
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		context.registerReceiver(screenReceiver, filter);
		
		try {
		// These are track-change and play-state actions from many music players; MusicReceiver
		// reads the title from whichever of its extras is present. If registration fails, the
		// error is logged and the screen receiver stays registered.
		final IntentFilter musicFilter = new IntentFilter();
			musicFilter.addAction("com.android.music.metachanged");
	        musicFilter.addAction("com.android.music.playstatechanged");
	        musicFilter.addAction("com.android.music.playbackcomplete");
	        musicFilter.addAction("com.android.music.queuechanged");
	        musicFilter.addAction("com.nullsoft.winamp.metachanged");
	        musicFilter.addAction("com.amazon.mp3.metachanged");
	        musicFilter.addAction("com.sonyericsson.music.metachanged");
	        musicFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
	        musicFilter.addAction("com.andrew.apollo.metachanged");
	        musicFilter.addAction("com.htc.music.playstatechanged");
	        musicFilter.addAction("com.htc.music.playbackcomplete");
	        musicFilter.addAction("com.htc.music.metachanged");
	        musicFilter.addAction("com.miui.player.playstatechanged");
	        musicFilter.addAction("com.miui.player.playbackcomplete");
	        musicFilter.addAction("com.miui.player.metachanged");
	        musicFilter.addAction("com.real.IMP.playstatechanged");
	        musicFilter.addAction("com.real.IMP.playbackcomplete");
	        musicFilter.addAction("com.real.IMP.metachanged");
	        musicFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
	        musicFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
	        musicFilter.addAction("com.sonyericsson.music.TRACK_COMPLETED");
	        musicFilter.addAction("com.sonyericsson.music.metachanged");
	        musicFilter.addAction("com.sonyericsson.music.playbackcomplete");
	        musicFilter.addAction("com.sonyericsson.music.playstatechanged");
	        musicFilter.addAction("com.rdio.android.metachanged");
	        musicFilter.addAction("com.rdio.android.playstatechanged");
	        musicFilter.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
	        musicFilter.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
	        musicFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
	        musicFilter.addAction("com.sec.android.app.music.playstatechanged");
	        musicFilter.addAction("com.sec.android.app.music.playbackcomplete");
	        musicFilter.addAction("com.sec.android.app.music.metachanged");
	        musicFilter.addAction("com.nullsoft.winamp.playstatechanged");
	        musicFilter.addAction("com.spotify.music.metadatachanged");
	        musicFilter.addAction("com.amazon.mp3.playstatechanged");
	        musicFilter.addAction("com.rhapsody.playstatechanged");
	        musicFilter.addAction("com.maxmpz.audioplayer.playstatechanged");
	        musicFilter.addAction("fm.last.android.metachanged");
	        musicFilter.addAction("fm.last.android.playbackpaused");
	        musicFilter.addAction("fm.last.android.playbackcomplete");
	        musicFilter.addAction("com.adam.aslfms.notify.playstatechanged");
	        musicFilter.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
	        context.registerReceiver(musicReceiver, musicFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Tear-down mirrors inflation and attachment: it removes the pending fader and music
		// runnables, clears the notification listener, releases the wallpaper, unregisters the
		// receivers, unbinds the service and closes the camera. The whole body is wrapped so that
		// a failure does not skip super.onDetachedFromWindow.
		try {
			handler.removeCallbacks(dimFader);
			handler.removeCallbacks(musicRefreshRunnable);
			
			if (unlockEffect != null)
				unlockEffect.reset();
			
			if (notificationService != null) {
				notificationService.setListener(null);
			}

			// Stopping the fader also keeps any run already queued from reposting itself.
			dimFader.stopped = true;
			
			// The drawable is detached before wallpaperBitmap is recycled.
			Drawable background = backgroundView.getBackground();
			backgroundView.setBackgroundDrawable(null);
			if (background instanceof WallpaperDrawable) {
				((WallpaperDrawable)background).releaseBitmap(null);
			}
			if (wallpaperBitmap != null) {
				wallpaperBitmap.recycle();
				wallpaperBitmap = null;
			}
			pages.clear();
			
			try {
				context.unregisterReceiver(screenReceiver);
				context.unregisterReceiver(musicReceiver);
			} catch (Exception e) { 
				e.printStackTrace();
			}
			
			if (soundEnabled) {
				lockService = null;
				context.unbindService(serviceConnection);
			}
			
			if (camera != null) {
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDetachedFromWindow();
	}

    /**
     * Exceptions thrown while children handle a touch are logged, and the event is reported as
     * unhandled instead of crashing the lock screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        try {
            handled = super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return handled;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		try {
			handled = super.onTouchEvent(event);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return handled;
	}
    
	/**
	 * Set by the host; unlock clears it after a single onUnlock call.
	 */
	public final void setLockListener(LockAction lockListener) {
		this.lockListener = lockListener;
	}
	
	/**
	 * Sends the selected notification's PendingIntent, then unlocks even if sending fails or
	 * selectedItem is out of range.
	 */
	public final void launchNotification() {
		try {
			notifications.get(selectedItem).contentIntent.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unlock();
	}
    
	/**
	 * Drops PswView's reference back to this view, buzzes for 50 ms and plays the unlock sound
	 * when enabled, then fires onUnlock once and clears the listener. A second call therefore only
	 * vibrates and plays the sound.
	 */
	public final void unlock() {
		try {
			if (pswEnabled) {
				final PswView pswView = (PswView) pages.get(PSW_PAGE).findViewById(R.id.psw_view);
				pswView.setLockView(null);
			}
			
			if (vibrator != null)
				vibrator.vibrate(50);
			if (soundEnabled) {
				try {
					if (lockService != null)
						lockService.playUnlockSound();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (lockListener != null) {
				lockListener.onUnlock();
				lockListener = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With a password, a camera request either hands off to ScreenLockActivity in system-lock mode
	 * or flags the request on PswView and shows its page. Without a password, the camera opens at
	 * once.
	 */
	public final void requestCamera() {
		if (pswEnabled) {
			if (systemLock) {
		        final Intent intent = new Intent(context, ScreenLockActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        context.startActivity(intent);
			} else {
				((PswView)pages.get(PSW_PAGE).findViewById(R.id.psw_view)).setCameraPending(true);
				viewPager.setCurrentItem(PSW_PAGE);
			}
		} else {
			startCameraApp();
		}
	}
	
	/**
	 * Launches the still-image camera and unlocks whether or not an activity was found.
	 */
	public final void startCameraApp() {
		try {
			final Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		unlock();
	}
	
	/**
	 * Collects installed packages whose lower-cased name contains "calcul", tries the first for a
	 * launch intent and falls back to the second. For example, with [a.calculator, b.calculus] and
	 * no launch intent for the first, the second is started. The lock ends even when nothing was
	 * launched.
	 */
	public final void startCalculator() {
		final Context context = this.context;
		final PackageManager manager = context.getPackageManager();
		final List<String> calcs = new ArrayList<String>();
		try{
	        final List<PackageInfo> packages = manager.getInstalledPackages(0);
	        for(final PackageInfo packageInfo: packages){
	        	final String packageName = packageInfo.packageName.toLowerCase(Locale.US);
	            if(packageName.contains("calcul")) calcs.add(packageInfo.packageName);
	        }
		} catch (final Exception e){
			e.printStackTrace();
		}
		
        final Intent intent = calcs.isEmpty() ? null : manager.getLaunchIntentForPackage(calcs.get(0));
        if(intent == null) {
            if(calcs.size() > 1) {
                final Intent intent2 = manager.getLaunchIntentForPackage(calcs.get(1));
                if (intent2 != null) {
                	intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	context.startActivity(intent2);
                }
            }
        } else {
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        unlock();
	}
	
	/**
	 * Opens the set-alarm screen; a failure is ignored without logging, and the lock still ends.
	 */
	public final void startAlarmApp() {
		final Context context = this.context;
		try {
			final Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmIntent);
		} catch (final Exception e) {
		}
        unlock();
	}
	
	private void setUnlockEffect(boolean on) {
		if (unlockEffect != null) {
			if (on) {
				unlockEffect.start(unlockView);
			} else {
				unlockEffect.cancel(unlockView);
			}
		}
	}
	
	private void setupWallpaper() {
		// The flag is true when key_set_gallery still holds its default value.
		galleryWallpaper = "".equals(PrefUtils.get(context, "key_set_gallery", ""));
		wallpaperBitmap = AppUtils.loadWallpaper(context);
		WallpaperDrawable wallpaperDrawable;
		// When AppUtils yields no wallpaper, the first bundled entry in Wallpaper.RESOURCES is
		// decoded instead.
		if (wallpaperBitmap != null) {
			wallpaperDrawable = new WallpaperDrawable(wallpaperBitmap, context);
		} else {
			InputStream is = this.getResources().openRawResource(Wallpaper.RESOURCES[0]);
			wallpaperBitmap = BitmapFactory.decodeStream(is);
			wallpaperDrawable = new WallpaperDrawable(wallpaperBitmap, context);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		backgroundView.setBackgroundDrawable(wallpaperDrawable);
		
		wallpaperView = findViewById(R.id.iv_image);
		wallpaperReady = true;
		
		// The blurred overlay starts transparent while BlurTask builds its bitmap off the UI
		// thread.
		if (wallpaperReady) {
			setViewAlpha(wallpaperView, 0f);
			
			blurTask = new BlurTask();
			blurTask.execute();
		} else {
			wallpaperView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every alpha change of the blurred overlay goes through here, so none apply after
	 * wallpaperFaded latches or while the panel is open.
	 */
	private void setViewAlpha(View view, float alpha) {
		if (view != null && !wallpaperFaded && !controlOpen) {
			view.setAlpha(alpha);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// With a password, the launch is deferred: PswView gets a pending flag and its page is
			// shown. Otherwise the notification launches at once.
			selectedItem = position;
			if (pswEnabled) {
				final PswView pswView = (PswView) pages.get(PSW_PAGE).findViewById(R.id.psw_view);
				pswView.setNotificationPending(true);
				viewPager.setCurrentItem(PSW_PAGE);
			} else {
				launchNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		screenWidth = w;
		screenHeight = h;
		
		// The saved size only grows: with 1080 stored, a measured 1080 writes nothing and 1200 is
		// written. The comparison is always against the value read at inflation.
		if (screenWidth > storedWidth) {
			PrefUtils.put(context, "key_screen_width", screenWidth);
		}
		if (screenHeight > storedHeight) {
			PrefUtils.put(context, "key_screen_height", screenHeight);
		}
	}
	
	/**
	 * Draws a bitmap scaled to the screen; it ignores setBounds and, in gallery mode, crops to a
	 * window that slides with the pager.
	 */
	final class WallpaperDrawable extends Drawable {
        private Rect srcRect, dstRect;
        private int leftCut, rightCut;
        private int width;
        private int height;
        private Bitmap bitmap;
        private final Paint paint;
        
        private WallpaperDrawable(Bitmap bitmap, Context context) {
        	this.bitmap = bitmap;
        	
        	width = AppUtils.getScreenWidth(context);
        	height = AppUtils.getScreenHeight(context);
        	
        	// keep width as the shorter side
        	if (width > height) {
        		// Swap without a temporary variable: 1920x1080 becomes width 3000 and height 1920,
        		// then width 1080.
        		width = width + height;
        		height = width - height;
        		width = width - height;
        	}
        	
        	if (screenWidth > 0 && screenHeight > 0) {
        		width = screenWidth;
        		height = screenHeight;
        	}
        	// Crop limits: a 1000 px wide bitmap gives leftCut 400 and rightCut 600, so both
        	// resting windows are 600 px, 60% of the width.
        	leftCut = (int)(0.4 * bitmap.getWidth());
        	rightCut = (int)(0.6 * bitmap.getWidth());
    		
            srcRect = new Rect(galleryWallpaper ? leftCut : 0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect = new Rect(0, 0, width, height);
            
            paint = new Paint();
            // SRC mode copies the bitmap's pixels without blending them with what lies underneath.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        
        @Override
        public void draw(Canvas canvas) {
        	// During a swipe, the window slides with pageOffset: for a 1000 px bitmap, offset 0.5
        	// gives left 200 and right 800. At rest, the main page shows [400, 1000] and the other
        	// page shows [0, 600].
        	if (galleryWallpaper) {
	    		if (pageOffset > 0f) {
	    			srcRect.left = (int) (leftCut * pageOffset);
	    			srcRect.right = (int) (bitmap.getWidth() - leftCut * (1f - pageOffset));
	    		} else if (currentPage == 1){
	    			srcRect.left = leftCut;
	    			srcRect.right = bitmap.getWidth();
	    		} else {
	    			srcRect.left = 0;
	    			srcRect.right = rightCut;
	    		}
        	}
        	
        	// The destination follows the measured view size once it is known, since bounds set on
        	// this drawable are discarded.
        	if (screenHeight > 0 && dstRect.bottom != screenHeight)
        		dstRect.bottom = screenHeight;
        	if (screenWidth > 0 && dstRect.right != screenWidth)
        		dstRect.right = screenWidth;

        	if (bitmap != null)
        	canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    	}
        
        @Override
    	public int getOpacity() {
    	    return PixelFormat.OPAQUE;
    	}
    	
    	/**
    	 * Alpha, colour filters, dither and filtering all throw, so this drawable cannot be faded
    	 * or tinted; fade the view that holds it instead.
    	 */
    	@Override
    	public void setAlpha(int alpha) {
    	    throw new UnsupportedOperationException("Not supported with this drawable");
    	}
    	
    	@Override
    	public void setColorFilter(ColorFilter cf) {
    	   throw new UnsupportedOperationException("Not supported with this drawable");
    	}
    	
    	@Override
    	public void setDither(boolean dither) {
    	    throw new UnsupportedOperationException("Not supported with this drawable");
    	}
    	
    	@Override
    	public void setFilterBitmap(boolean filter) {
    	    throw new UnsupportedOperationException("Not supported with this drawable");
    	}
    	
    	@Override
    	public int getIntrinsicWidth() {
    		return width;
    	}
    	
    	@Override
    	public int getIntrinsicHeight() {
    		return height;
    	}
    	
    	/**
    	 * Bounds from the view are discarded; dstRect alone decides where the bitmap lands.
    	 */
    	@Override
    	public void setBounds(int left, int top, int right, int bottom) {
    	}
    	
    	@Override
    	public int getMinimumWidth() {
    		return width;
    	}
    	
    	@Override
    	public int getMinimumHeight() {
    		return height;
    	}

		/**
		 * Drops this drawable's reference; onDetachedFromWindow recycles wallpaperBitmap itself.
		 */
		public void releaseBitmap(Bitmap target) {
			bitmap = null;
		}
    }
	
	final class BlurTask extends AsyncTask<Void, Void, Void> {
		
		public BlurTask() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (wallpaperBitmap != null) {
					// Blurs a quarter-size copy (1080x1920 becomes 270x480); the copy is recycled
					// unless createScaledBitmap returned the source itself.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, 
							wallpaperBitmap.getWidth()/4, wallpaperBitmap.getHeight()/4, true);
					blurredBitmap = AppUtils.blur(scaledBitmap, context);
					if (scaledBitmap != wallpaperBitmap) {
						scaledBitmap.recycle();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (blurredBitmap != null) {
				wallpaperView.setBackgroundDrawable(new WallpaperDrawable(blurredBitmap, context));
				
				if (wallpaperReady && notifications.size() > 0) {
					setViewAlpha(wallpaperView, 1f);
					wallpaperFaded = true;
				}
			}
			super.onPostExecute(result);
		}
	}
	
	// fades the page backgrounds in towards dimLevel
	final class AlphaFader implements Runnable {
		/**
		 * Current dim level; run advances it, and onPageScrolled overwrites it so that a restart
		 * resumes from where a swipe left it.
		 */
		public float alpha;
		/**
		 * Captured once from dimLevel when the fader is created.
		 */
		private float maxAlpha = dimLevel;
		/**
		 * Halts the fade; a run already queued then does nothing and does not repost.
		 */
		public boolean stopped = false;
		
		@Override
		public void run() {
			if (!stopped && alpha < maxAlpha) {
				alpha += 0.05f;
				if (alpha >= maxAlpha) {
					alpha = maxAlpha;
				}
				
				if (systemLock) {
					final int color = Color.argb((int)(0xff * alpha), 0, 0, 0);
					pages.get(PSW_PAGE).findViewById(R.id.psw_view).setBackgroundColor(color);
					pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
				}
			}
			if (!stopped && alpha < maxAlpha) {
				handler.postDelayed(this, 10);
			}
		}
	}
	
	/**
	 * Volume is applied directly with no flags, so no system volume UI appears, while brightness
	 * is only forwarded. fromUser is not checked, so programmatic changes act too.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == volumeBar) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		} else if (seekBar == brightnessBar) {
			if (lockListener != null) {
				lockListener.onBrightnessChanged(progress);
			}
		}
	}
	
	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public final void onModeChanged(int mode) {
		// Maps the ringer mode to its icon; any other mode leaves the icon as it is.
		int resId = 0;
		switch (mode) {
		case AudioManager.RINGER_MODE_NORMAL:
			resId = R.drawable.mode_ring;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			resId = R.drawable.mode_mute;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			resId = R.drawable.mode_vibrate;
			break;
		}
		if (resId != 0)
			((ThreeStateButton)pages.get(1).findViewById(R.id.toggle_mute)).setImageResource(resId);
	}
	
	@Override
	public final void onToggleChanged(ToggleImageButton button, boolean on) {
		switch (button.getId()) {
		case R.id.toggle_wifi:
			ControlCenterSettings.setWifiEnabled(context, on);
			break;
		case R.id.toogle_bluetooth:
			ControlCenterSettings.setBluetoothEnabled(on);
			break;
		case R.id.toogle_orientation:
			ControlCenterSettings.setAutoRotate(context, on);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_prev:
			MusicControls.sendCommand(context, "previous");
			// Any earlier refresh is cancelled first, so rapid taps produce one refresh 3 s after
			// the last tap.
			handler.removeCallbacks(musicRefreshRunnable);
			handler.postDelayed(musicRefreshRunnable, 3000);
			break;
		case R.id.music_play:
			// Play or pause is chosen from whether music is playing right now; the button's
			// checked state is not changed here.
			String cmd = audioManager.isMusicActive() ? "pause" : "play"; 
			MusicControls.sendCommand(context, cmd);
			break;
		case R.id.btn_layout_slideup__next:
			MusicControls.sendCommand(context, "next");
			handler.removeCallbacks(musicRefreshRunnable);
			handler.postDelayed(musicRefreshRunnable, 3000);
			break;
		case R.id.imv_flash:
			// The camera is opened on first use and kept until detach; the torch needs a running
			// preview, which gets a throwaway SurfaceTexture. flashOn flips only when every step
			// succeeds.
			boolean turnOn = !flashOn;
			try {
            	if (camera == null) {
            		camera = Camera.open();
            	}
                
            	Camera.Parameters parameters = camera.getParameters();
            	if (!turnOn) {
            		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	                camera.setParameters(parameters);
                    camera.stopPreview();
            	} else {
	                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	                camera.setParameters(parameters);
	                SurfaceTexture previewTexture = new SurfaceTexture(0);
	                camera.setPreviewTexture(previewTexture);
	                camera.startPreview();
            	}
				flashOn = !flashOn;
            } catch (Exception e) {
            	e.printStackTrace();
            }
			break;
		case R.id.imv_timmer:
			// With a password, the alarm is flagged on PswView, the panel collapsed and the
			// password page shown; otherwise the alarm app opens at once.
			if (pswEnabled) {
				((PswView)pages.get(PSW_PAGE).findViewById(R.id.psw_view)).setAlarmPending(true);
		        controlLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
				viewPager.setCurrentItem(PSW_PAGE);
			} else {
				startAlarmApp();
			}
			break;
		case R.id.imv_calculator:
			// Same pattern as the timer, applied to the calculator.
			if (pswEnabled) {
				((PswView)pages.get(PSW_PAGE).findViewById(R.id.psw_view)).setCalculatorPending(true);
		        controlLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
				viewPager.setCurrentItem(PSW_PAGE);
			} else {
				startCalculator();
			}
			break;
		case R.id.imv_camera:
			requestCamera();
			break;
		}
	}

	private static String[] mCallLogQuery = {
		"number",
        "type",
        "name",
        "date",
    };
	
	static private String[] mSMSProjection = {
		"_id",
		"date",
		"body",
		"person",
		"address",
		"read",
		"type",
		"thread_id"
		};
	
	/**
	 * Matches by key against the current list. An empty list or no match adds the item, and a
	 * match with different, non-null text updates the stored text in place. A match with equal or
	 * null text leaves the list unchanged. Changes go through the adapter, which applies them on
	 * the handler's thread.
	 */
	@Override
	public final void onNotificationPosted(NotificationItem notification) {
		try {
			boolean updatedOld = false;
			boolean addedNew = true;
			
			for (NotificationItem item : notifications) {
				if (notification.key.equals(item.key)) {
					if (notification.text != null && item.text != null && !notification.text.equals(item.text)) {
						notifyAdapter.updateNotification(notification, false);
						updatedOld = true;
					}
					addedNew = false;
					break;
				} else {
					addedNew = true;
				}
			}
			
			if (addedNew) {
				notifyAdapter.updateNotification(notification, true);
			} else if (!updatedOld) {
				notification.icon = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
			// Any page swipe first forces an open control panel shut and clears controlCollapsed,
			// which the slide callback sets again once the panel reaches 0.
			if (controlLayout.getSlideOffset() > 0) {
				controlOpen = false;
				controlCollapsed = false;
				controlLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
			}
			
			try {
				if (pswEnabled) {
					pageOffset = positionOffset;
					
					// Dimming fades with distance from rest: offset 0.3 on the password page gives
					// alpha 0.7, totalDim 0.35 and an ARGB alpha of 89.
					float alpha = 1f - Math.abs(positionOffset);
					float totalDim = dimLevel * alpha;
					// firstCondition is a drag between the two pages, or offset 1 while the main
					// page is current; secondCondition is resting exactly on the password page.
					boolean firstCondition = (position == PSW_PAGE 
							&& positionOffset > 0f && positionOffset < 1f) 
							|| (currentPage == 1 && positionOffset == 1f);
					boolean secondCondition = (position == PSW_PAGE 
							&& positionOffset == 0f);
					
					final int color = Color.argb((int)(0xff * totalDim), 0, 0, 0);
					if (firstCondition) {
						if (systemLock) {
							pages.get(PSW_PAGE).findViewById(R.id.psw_view).setBackgroundColor(color);
							pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
						}
						
						// The fader is halted and primed with the current dim, so a later restart
						// continues from this value instead of jumping.
						dimFader.stopped = true;
						dimFader.alpha = totalDim;
						
						if (wallpaperReady) {
							// The blurred overlay is opaque on the password page and clear at the
							// main page; for example, offset 0.3 gives alpha 0.7.
							setViewAlpha(wallpaperView, 1f - positionOffset);
						}
					} else if (secondCondition) {
						// Settling on the password page restarts the fade up to dimLevel; any
						// queued run is removed first so only one chain is active.
						handler.removeCallbacks(dimFader);
						dimFader.stopped = false;
						handler.postDelayed(dimFader, 10);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageSelected(int position) {
			try {
				// Landing on the first page without a password is the unlock gesture; leaving that
				// page resets PswView and cancels a pending notification launch.
				if (position == PSW_PAGE) {
					if (!pswEnabled) {
						unlock();
					}
				} else if (position != PSW_PAGE) {
					((PswView)pages.get(PSW_PAGE).findViewById(R.id.psw_view)).reset();
					((PswView)pages.get(PSW_PAGE).findViewById(R.id.psw_view)).setNotificationPending(false);
				}
				controlOpen = false;
				
				currentPage = position;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final class MusicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The title comes from "track", then "TRACK_NAME", then "com.amazon.mp3.track",
				// whichever is first present and non-null; a broadcast with none of them leaves
				// the label unchanged.
				String track = null;
				if (intent.hasExtra("track")) {
					track = intent.getStringExtra("track");
				}
				if (track == null && intent.hasExtra("TRACK_NAME")) {
					track = intent.getStringExtra("TRACK_NAME");
				}
				if (track == null && intent.hasExtra("com.amazon.mp3.track")) {
					track = intent.getStringExtra("com.amazon.mp3.track");
				}
				
				if (track != null) {
					final String title = track;
					handler.post(new Runnable() {
						@Override
						public void run() {
							musicName.setText(title);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves the prebuilt views in pages, using each view as its own page key.
	 */
	final class LockPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object destroyedObject) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
		      ((ViewPager) container).addView(pages.get(position), 0);
		      return pages.get(position);
		}
	}
	
	final class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final String action = intent.getAction();
				// Screen on refreshes a non-empty notification list and restarts the shimmer;
				// screen off stops the shimmer.
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					if (notifyAdapter != null && notifyAdapter.getCount() > 0) {
						notifyAdapter.refresh();
					}
					setUnlockEffect(true);
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					setUnlockEffect(false);
				} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					try {
						final TelephonyManager telephony = (TelephonyManager) LockView.this.context.getSystemService(Context.TELEPHONY_SERVICE);
						// View.GONE is passed to the listener during a call and View.VISIBLE when
						// idle.
						if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
							if (lockListener != null) lockListener.setLockVisibility(View.VISIBLE);
						} else {
							if (lockListener != null) lockListener.setLockVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// If the call state cannot be read, the lock is shown again.
						if (lockListener != null) lockListener.setLockVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final class NotifyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		public NotifyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Posts the change to the handler so the list is only mutated there: add appends, and
		 * otherwise the first entry with the same key and id gets the new text. Any non-empty list
		 * then makes the blurred overlay opaque and latches wallpaperFaded.
		 */
		public final void updateNotification(final NotificationItem item, final boolean add) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (notifications != null) {
						if (!add) {
							for (NotificationItem existItem : notifications) {
								if (item.key.equals(existItem.key)
									&& item.id == existItem.id) {
									existItem.text = item.text;
									break;
								}
							}
						} else {
							notifications.add(item);
						}

						notifyDataSetChanged();
						
						if (wallpaperReady && notifications.size() > 0) {
							setViewAlpha(wallpaperView, 1f);
							wallpaperFaded = true;
						}
					}
				}
			});
		}
		
		@Override
		public int getCount() {
			return notifications.size();
		}

		/**
		 * Returns the position, not the NotificationItem; callers index notifications themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses rows through a ViewHolder stored as the view's tag; a failed bind is logged and
		 * leaves the row showing its old content.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.abs_notification, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView);
				viewHolder.title = (TextView) convertView.findViewById(R.id.name);
				viewHolder.message = (TextView) convertView.findViewById(R.id.msg);
				viewHolder.time = (TextView) convertView.findViewById(R.id.when);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				final NotificationItem item = notifications.get(position);
				viewHolder.icon.setImageDrawable(item.icon);
				viewHolder.title.setText(item.title);
				viewHolder.message.setText(item.text);
				
				viewHolder.time.setText(item.time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		/**
		 * Invalidates rather than only signalling a change, so the list rebuilds its rows.
		 */
		public final void refresh() {
			notifyDataSetInvalidated();
		}
		
		final class ViewHolder {
			ImageView icon;
			TextView title;
			TextView message;
			TextView time;
		}
	}

	/**
	 * Click path for NotifyListView's own notify-click callback; it mirrors onItemClick and
	 * reaches the outer view's private state through owner.
	 */
	public static class NotifyClickHandler {
		  
		  final LockView owner;
		  
		  NotifyClickHandler(LockView owner) {
		    this.owner = owner;
		  }
		  
		  public void onNotifyClick(int i) {
		    try {
		      owner.selectedItem = i;
		      
		      if (owner.pswEnabled) {
				final PswView pswView = (PswView) owner.pages.get(LockView.PSW_PAGE).findViewById(R.id.psw_view);
				pswView.setNotificationPending(true);
				owner.viewPager.setCurrentItem(LockView.PSW_PAGE);
			} else {
				owner.launchNotification();
			}
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }
	
	}
}
