package br.com.galrivik.android.rastreamento;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import br.com.galrivik.android.rastreamento.activities.ActivityInit;
import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.network.NetworkStateReceiver;
import server.SrvRastreamentoStub;

/**
 * Does the host's part for a run of the app under Robolectric, and nothing more: the stub server
 * on 127.0.0.1 with a copy of the sample data, the settings ip/porta pointing at it once the app
 * has written its first-start defaults, the GPS provider and its fixes, the network state and its
 * broadcast, the device id, the manifest's permissions, and creating, starting, binding and
 * destroying the services that the app asks for.
 * Between runs it clears the app's static singletons, as a new process would.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	public final Path data;
	public final SrvRastreamentoStub server;
	public ActivityController<ActivityInit> init;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final Map<String, ServiceController<? extends Service>> manifestServices = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	public Host() throws Exception {
		data = Files.createTempFile("srv_rastreamento", ".txt");
		Files.copy(Paths.get("stubs/server/sample-data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = new SrvRastreamentoStub(data, 0);
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		gps(true);
		network(true);
		// The manifest's services, ready to be bound: their binders reach the app through bindService.
		for (ServiceInfo declared : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Intent intent = new Intent().setClassName(app.getPackageName(), declared.name);
			@SuppressWarnings("unchecked")
			ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) Class.forName(declared.name), intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
			manifestServices.put(declared.name, service);
		}
	}

	/** Launches the manifest's launcher activity, serving the services that it starts and binds. */
	@SuppressWarnings("unchecked")
	public ActivityInit launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		init = (ActivityController<ActivityInit>) Robolectric.buildActivity(main, launcher).create();
		pointAtStub();
		serveStartedServices();
		init.start().postCreate(null).resume().visible();
		idle();
		return init.get();
	}

	/** The settings ip/porta, as set in ActivityPreferences: the stub server on 127.0.0.1. */
	public void pointAtStub() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ip", "127.0.0.1").putString("porta", Integer.toString(server.getPort())).commit();
	}

	/** Creates and starts the services that the app asked for, in the order asked. */
	public void serveStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = manifestServices.get(intent.getComponent().getClassName());
			if (!services.contains(service)) {
				service.create();
				services.add(service);
			}
			service.startCommand(0, services.size());
		}
	}

	/** Opens the next activity that the app started, once it has, as Android would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T openStarted() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<T> activity = Robolectric.buildActivity(
				(Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		opened.add(activity);
		idle();
		return activity.get();
	}

	/** Hands a finished activity's result back to the one that started it. */
	public void returnResult(Activity caller, Activity finished) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	public void gps(boolean enabled) {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(enabled);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	/** A GPS fix from the provider. */
	public Location fix(double latitude, double longitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).simulateLocation(fix);
		idle();
		return fix;
	}

	/** Sets the network state and sends the connectivity broadcast. */
	public void network(boolean up) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the device's clocks. */
	public static void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** Idles the main looper until the app's background work makes the condition true. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The drawable resource that an ImageView shows; 0 for none or a cleared bitmap. */
	public static int drawable(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null) {
			return 0;
		}
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Closes the activities, destroys the services that the app stopped, stops the stub. */
	public void shutdown() throws Exception {
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> activity : opened) {
			activity.pause().stop().destroy();
		}
		if (init != null) {
			init.pause().stop().destroy();
		}
		wakeSyncThread(true);
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		idle();
		server.stop();
		Files.deleteIfExists(data);
		if (DatabaseHandler.getInstance().isOpen()) {
			DatabaseHandler.getInstance().close();
		}
		clear(AppServices.class, "instance");
		clear(DatabaseHandler.class, "instance");
		clear(AppData.class, "instance");
		clear(NetworkStateReceiver.class, "isOnline");
		NetworkStateReceiver.clearNetworkStateCallback();
		AppData.CURRENT_USER = null;
		AppData.CURRENT_VEHICLE = null;
		AppData.LOCATION = new Location("gps");
	}

	/**
	 * Lets SyncService's interval pass at once: its thread sleeps through the interval in slices and
	 * an interrupt ends the current one. Until it ends, if asked, so that a destroyed service does
	 * not wait 5 s for it.
	 */
	public static void wakeSyncThread(boolean untilEnded) {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ThreadSyncService")) {
				thread.interrupt();
				if (untilEnded) {
					Thread waker = new Thread(() -> {
						while (thread.isAlive()) {
							thread.interrupt();
							try { Thread.sleep(10); } catch (InterruptedException ex) { return; }
						}
					});
					waker.setDaemon(true);
					waker.start();
				}
			}
		}
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
