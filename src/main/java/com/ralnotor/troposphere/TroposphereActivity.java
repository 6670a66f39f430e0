package com.ralnotor.troposphere;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnotor.troposphere.cache.CacheIO;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.PermissionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;

import java.util.ArrayList;

/**
 * The launcher. It loads the config off the UI thread (Config calls firstJump when it is in),
 * then NavigationManager shows the config's start_url. It posts app.launch,
 * app.launch_from_background, app.exit, app.exit_to_background and app.orientation_changed.
 */
public class TroposphereActivity extends AppCompatActivity {

	public static Handler handler = new Handler(Looper.getMainLooper());

	private LayoutManager layoutManager;
	private NavigationManager manager;
	private BackHandler backHandler;
	private BackHandler modalBackHandler;
	private final SparseArray<ActivityResultHandler> resultHandlers = new SparseArray<>();
	private final SparseArray<ArrayList<PermissionHandler>> permissionHandlers = new SparseArray<>();
	private boolean stopped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.troposphere);
		layoutManager = new LayoutManager(this);
		initSearch();
		if (!CacheIO.isDataValid()) {
			CacheIO.extractDatabases(this);
		}
		Config.newInstance(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Config.init();
			}
		}).start();
	}

	/**
	 * Called by Config, on its loading thread, once the config is in: creates the controllers
	 * (their init() may block), then shows the start page.
	 */
	public void firstJump() throws Exception {
		final boolean launch = manager == null;
		if (launch) {
			NavigationManager navigationManager = new NavigationManager(this, layoutManager);
			navigationManager.createControllers();
			manager = navigationManager;
		}
		final String startUrl = Config.getURL("start_url");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (launch) {
					NotificationCenter.postNotification("app.launch");
				}
				manager.handleUrl(startUrl);
			}
		});
	}

	public NavigationManager getManager() {
		return manager;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		layoutManager.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** Modal back handler while a modal shows, else the back handler, else the history. */
	@Override
	public void onBackPressed() {
		if (modalBackHandler != null && layoutManager.isModalMode()) {
			modalBackHandler.backPressed();
		} else if (backHandler != null) {
			backHandler.backPressed();
		} else if (manager == null || !manager.goBack()) {
			super.onBackPressed();
		}
	}

	/** Back goes to handler until the next page is shown. */
	public void setBackHandler(BackHandler handler) {
		backHandler = handler;
	}

	public void setModalBackHandler(BackHandler handler) {
		modalBackHandler = handler;
	}

	public void addActivityResultHandler(int requestCode, ActivityResultHandler handler) {
		resultHandlers.put(requestCode, handler);
	}

	public void clearResultHandler(int requestCode) {
		resultHandlers.remove(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void addPermissionHandler(int requestCode, PermissionHandler handler) {
		ArrayList<PermissionHandler> handlers = permissionHandlers.get(requestCode);
		if (handlers == null) {
			handlers = new ArrayList<>();
			permissionHandlers.put(requestCode, handlers);
		}
		handlers.add(handler);
	}

	public void removePermissionHandler(int requestCode, PermissionHandler handler) {
		ArrayList<PermissionHandler> handlers = permissionHandlers.get(requestCode);
		if (handlers != null) {
			handlers.remove(handler);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ArrayList<PermissionHandler> handlers = permissionHandlers.get(requestCode);
		if (handlers != null) {
			for (PermissionHandler handler : new ArrayList<>(handlers)) {
				handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NotificationCenter.postNotification("app.orientation_changed");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (stopped) {
			stopped = false;
			NotificationCenter.postNotification("app.launch_from_background");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isFinishing()) {
			stopped = true;
			NotificationCenter.postNotification("app.exit_to_background");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			NotificationCenter.postNotification("app.exit");
		}
		// The controllers go with this activity; a new one creates its own.
		if (manager != null) manager.unbindControllers();
	}

	/**
	 * The search field: focusing it starts the "index" search in the search container, typing goes
	 * to it, and a tap on the container beside the suggestions ends it. The frame takes the focus
	 * the window gives at first and takes back when a search ends, so the field is focused only
	 * when chosen.
	 */
	private void initSearch() {
		final EditText search = findViewById(R.id.search);
		final ViewGroup container = findViewById(R.id.search_container);
		search.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) SearchManager.getInstance().startSearch("index", container, null, search);
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				SearchManager.getInstance().textChanged(s.toString());
			}
		});
		container.setOnClickListener(v -> SearchManager.getInstance().endSearch());
	}
}
