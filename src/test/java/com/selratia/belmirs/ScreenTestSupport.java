package com.selratia.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Runs one playlist screen as the app starts it, for that screen's tests: the stub server is up,
 * the dashboard's tile opens the screen, and this class plays Android's part for the services the
 * screen binds and starts. Each action helper lets the screen and its services settle (pump())
 * before it returns.
 */
final class ScreenTestSupport<A extends AndromoActivity> {
	/** how long every track lasts for Robolectric's MediaPlayer, in milliseconds */
	static final int TRACK_MILLIS = 10000;
	/** the action a screen binds AudioService with; Robolectric lists bound intents with the started ones */
	private static final String BIND_ACTION = "com.selratia.belmirs.audio.action.START";

	final Application app = RuntimeEnvironment.getApplication();
	final ActivityController<A> controller;
	final A activity;
	/** the AudioService the screen is bound to */
	final AudioService player;
	/** each service intent handed on, as "Class ACTION" (the class without its package) */
	final List<String> delivered = new ArrayList<>();
	private final ServiceController<AudioService> playerController;
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private int startId;

	/**
	 * Opens the dashboard, taps the screen's tile and starts the screen with the intent the tap
	 * sent, then lets it load its playlist.
	 */
	ScreenTestSupport(Class<A> screen) throws Exception {
		StubServer.ensureRunning();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// lookups run as soon as they are started; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent bind = new Intent(BIND_ACTION, null, app, AudioService.class);
		playerController = Robolectric.buildService(AudioService.class, bind).create();
		player = playerController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(bind));

		ActivityController<Dashboard_000> dashboard = Robolectric.buildActivity(Dashboard_000.class).setup();
		RecyclerView tiles = layOut(dashboard.get().findViewById(R.id.recycler));
		int tile = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
		tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
		Intent started = shadowOf(dashboard.get()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		dashboard.pause().stop();

		controller = Robolectric.buildActivity(screen, started).setup();
		activity = controller.get();
		pump();
	}

	/** Ends the screen and the services, as leaving the app would. */
	void close() {
		controller.pause().stop().destroy();
		for (ServiceController<?> service : services.values())
			service.destroy();
		playerController.destroy();
	}

	/**
	 * Runs the main looper and hands each service intent the app started to its service, until
	 * nothing is left: AudioService (and other plain services) get it through onStartCommand, an
	 * IntentService through onHandleIntent, as its worker would.
	 */
	void pump() throws Exception {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (BIND_ACTION.equals(intent.getAction()))
				continue;
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			delivered.add(cls.getSimpleName() + " " + intent.getAction());
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentServiceController<? extends IntentService> worker = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker.get(), intent);
				worker.destroy();
			} else {
				ServiceController<?> service = cls == AudioService.class ? playerController : services.get(cls);
				if (service == null) {
					service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create();
					services.put(cls, service);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
		}
		throw new AssertionError("the services never settle: " + delivered);
	}

	private static RecyclerView layOut(RecyclerView list) {
		// tall enough for every row to be laid out
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		return list;
	}

	/** The playlist's rows, laid out. */
	RecyclerView list() {
		return layOut(activity.findViewById(R.id.recycler));
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	/** Each row's title and description, as "title / description". */
	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int p = 0; p < list().getAdapter().getItemCount(); p++)
			rows.add(text(row(p), R.id.row_title) + " / " + text(row(p), R.id.row_description));
		return rows;
	}

	void tapRow(int position) throws Exception {
		row(position).performClick();
		pump();
	}

	/** Clicks a view of the screen (a player control). */
	void click(int viewId) throws Exception {
		activity.findViewById(viewId).performClick();
		pump();
	}

	/** The options menu as the toolbar holds it. */
	Menu menu() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		return toolbar.getMenu();
	}

	/** Chooses an options menu item (or a submenu's) as a tap on it would. */
	void option(int itemId) throws Exception {
		assertNotNull("no menu item " + itemId, menu().findItem(itemId));
		menu().performIdentifierAction(itemId, 0);
		pump();
	}

	/** Long-presses a row and returns the context menu's items as it shows them. */
	List<MenuItem> longPress(int position) throws Exception {
		row(position).performLongClick();
		pump();
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<MenuItem> menu = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			menu.add((MenuItem) items.getItem(i));
		return menu;
	}

	/**
	 * Long-presses a row and chooses the context menu item of the group (the screen's action),
	 * which must be offered for that row.
	 */
	void contextItem(int position, int group) throws Exception {
		List<MenuItem> items = longPress(position);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getGroupId() == group) {
				assertEquals(position, items.get(i).getItemId());
				list.performItemClick(null, i, i);
				pump();
				return;
			}
		}
		throw new AssertionError("row " + position + " offers no item of group " + group);
	}

	/** The text of the latest toast. */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog shown, or null. */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** A support AlertDialog's title. */
	static String dialogTitle() {
		return text(dialog().getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle);
	}

	/** The text of a view in the latest dialog; null when it is missing or not shown. */
	static String dialogText(int viewId) {
		View view = dialog().findViewById(viewId);
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Presses a button (DialogInterface.BUTTON_…) of the latest AlertDialog. Robolectric
	 * prepares a managed dialog only when it creates it, where Android prepares it at every
	 * showDialog, so a managed dialog closed here is forgotten, to be created and prepared anew.
	 */
	void dialogButton(int which) throws Exception {
		Dialog dialog = dialog();
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
		Integer managed = shadowOf(activity).getLastShownDialogId();
		if (managed != null && shadowOf(activity).getDialogById(managed) == dialog)
			activity.removeDialog(managed);
		pump();
	}

	/** The text of a TextView of the screen. */
	String text(int viewId) {
		return text(activity.getWindow().getDecorView(), viewId);
	}

	static String text(View parent, int viewId) {
		return ((TextView) parent.findViewById(viewId)).getText().toString();
	}

	/** The next activity the screen started (share, settings), or null. */
	Intent startedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Lets the user grant or refuse the write-settings access of the app (the system screen's switch). */
	void setCanWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Returns from the activity the screen started for a result, with that result code. */
	void finishStartedActivity(int resultCode) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, null);
		pump();
	}

	/** Answers the screen's latest permission request as the user would, and returns its code. */
	int answerPermissions(boolean grant) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant)
			shadowOf(app).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		pump();
		return request.requestCode;
	}
}
