package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zallaren.bluetoothheadsetconnector.MainActivity;
import com.zallaren.bluetoothheadsetconnector.R;
import com.zallaren.bluetoothheadsetconnector.ServerService;

import org.apache.log4j.FileAppender;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone, for the README's start command (stubs/start.sh); not a test. Robolectric hosts the
 * app, and this plays Android and the user: it registers the AndroidKeyStore stand-in, grants the
 * app its permissions, pairs the headsets named on the command line ("ADDRESS,NAME,BATTERY"),
 * starts the app's MainActivity, keeps the main looper running, creates the activities and starts
 * the services the app asks for (Robolectric only records those Intents), and reads one action a
 * line from standard input, printing what the screen shows after each. Type "help" for actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDriver {
    private static final String EOF = "\u0000eof";
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, BluetoothDevice> headsets = new LinkedHashMap<>();
    private ServiceController<ServerService> service;
    private int startId = 1;
    private int toastsSeen = 0;
    private Application app;
    private BluetoothAdapter adapter;

    public static void main(String[] args) {
        System.setProperty("phone.headsets", String.join("\n", args));
        Result result = JUnitCore.runClasses(PhoneDriver.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStore.register();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        adapter = BluetoothAdapter.getDefaultAdapter();
        for (String headset : System.getProperty("phone.headsets", "").split("\n")) {
            if (!headset.isEmpty()) {
                pair(headset.split(",", 3));
            }
        }
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(headsets.values()));
        show(Robolectric.buildActivity(MainActivity.class).setup());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("phone> actions: help, settings, sync, account, password, server, type TEXT, ok, cancel, back,"
                + " connect MAC, disconnect MAC, name MAC NAME, battery MAC LEVEL, boot, wait SECONDS, show, quit");
        printScreen();
        while (true) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            runAndroid(Duration.ofMillis(100));
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (line.equals(EOF) || line.equals("quit")) {
                break;
            }
            System.out.println("phone> " + line);
            try {
                act(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                System.out.println("  cannot: " + e);
            }
            runAndroid(Duration.ofMillis(500));
            printScreen();
        }
        System.out.println("phone> quit");
        Enumeration<?> appenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
        if (appenders.hasMoreElements()) {
            Path log = Paths.get(((FileAppender) appenders.nextElement()).getFile());
            Path copy = Files.copy(log, Paths.get("stubs/run", log.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("phone> the app's log file " + log + " is copied to " + copy);
        }
    }

    private void pair(String[] fields) {
        BluetoothDevice device = adapter.getRemoteDevice(fields[0].trim());
        shadowOf(device).setName(fields.length > 1 ? fields[1].trim() : "Headset");
        shadowOf(device).setConnected(true);
        if (fields.length > 2) {
            shadowOf(device).setBatteryLevel(Integer.parseInt(fields[2].trim()));
        }
        headsets.put(device.getAddress(), device);
    }

    private void act(String[] words) {
        Activity screen = screens.isEmpty() ? null : screens.peek().get();
        switch (words[0]) {
            case "help":
                System.out.println("  settings | sync | account | password | server: tap that control\n"
                        + "  type TEXT: type into the open dialog; ok | cancel: press its button\n"
                        + "  back: tap back; connect MAC | disconnect MAC | name MAC NAME | battery MAC LEVEL:"
                        + " the headset changes (Android's broadcasts)\n"
                        + "  boot: BOOT_COMPLETED; wait SECONDS; show; quit");
                break;
            case "settings":
                tap(screen, R.id.settings);
                break;
            case "sync":
                tap(screen, R.id.syncNow);
                break;
            case "account":
                tap(screen, R.id.accountIdLayout);
                break;
            case "password":
                tap(screen, R.id.gatewayPasswordLayout);
                break;
            case "server":
                tap(screen, R.id.serverPathLayout);
                break;
            case "type":
                ((EditText) shadowOf(openDialog()).getView()).setText(words.length > 1 ? join(words, 1) : "");
                break;
            case "ok":
                openDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "cancel":
                openDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "back":
                if (screen != null && screen.findViewById(R.id.backSettings) != null) {
                    tap(screen, R.id.backSettings);
                } else {
                    screen.onBackPressed();
                }
                break;
            case "connect":
            case "disconnect":
                BluetoothDevice device = headset(words[1]);
                boolean connect = words[0].equals("connect");
                shadowOf(device).setConnected(connect);
                broadcast(new Intent(connect ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED), device);
                break;
            case "name":
                device = headset(words[1]);
                shadowOf(device).setName(words[2]);
                broadcast(new Intent(ServerService.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_NAME, words[2]), device);
                break;
            case "battery":
                device = headset(words[1]);
                int level = Integer.parseInt(words[2]);
                shadowOf(device).setBatteryLevel(level);
                broadcast(new Intent(ServerService.BATTERY_LEVEL_CHANGED).putExtra(ServerService.BATTERY_LEVEL, level), device);
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000;
                while (System.currentTimeMillis() < end) {
                    sleep(100);
                    runAndroid(Duration.ofMillis(100));
                }
                break;
            case "show":
                break;
            default:
                System.out.println("  unknown action; type help");
        }
    }

    private static String join(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }

    private BluetoothDevice headset(String address) {
        BluetoothDevice device = headsets.get(address.toUpperCase());
        if (device == null) {
            throw new IllegalArgumentException("no paired headset " + address);
        }
        return device;
    }

    /** Sends a headset's broadcast, as Android does, with the device in EXTRA_DEVICE. */
    private void broadcast(Intent intent, BluetoothDevice device) {
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static void tap(Activity screen, int id) {
        View view = screen == null ? null : screen.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("that control is not on this screen");
        }
        if (!view.isEnabled()) {
            System.out.println("  that control is greyed: the tap does nothing");
            return;
        }
        view.performClick();
    }

    private static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog is open");
        }
        return dialog;
    }

    /** Lets time pass on the main looper and does what Android would do with the app's requests. */
    private void runAndroid(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                System.out.println("  [android] the app opens the system screen " + intent.getAction() + " (not shown here)");
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ServerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, startId++);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("  [android] service ServerService started; notification: "
                    + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The new screen goes on top; the one it covers stops, or is destroyed if it finished. */
    private void show(ActivityController<? extends Activity> controller) {
        if (!screens.isEmpty()) {
            if (screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
            } else {
                screens.peek().pause().stop();
            }
        }
        screens.push(controller);
    }

    private void printScreen() {
        if (screens.isEmpty()) {
            System.out.println("  [screen] none of the app's screens is showing");
        } else {
            Activity screen = screens.peek().get();
            System.out.println("  [screen] " + screen.getClass().getSimpleName());
            List<String> texts = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), texts);
            texts.forEach(text -> System.out.println("    " + text));
        }
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            EditText input = (EditText) shadowOf((AlertDialog) dialog).getView();
            System.out.println("  [dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": \"" + input.getText() + "\""
                    + (input.getError() == null ? "" : "  error: " + input.getError()) + "   (ok / cancel)");
        }
        if (toastsSeen > 0) {
            System.out.println("  [latest toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "•".repeat(text.getText().length()) : text.getText().toString();
            String colours = String.format("text #%06X", text.getCurrentTextColor() & 0xFFFFFF)
                    + (view.getBackground() instanceof ColorDrawable
                    ? String.format(" on #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF) : "");
            texts.add((view instanceof android.widget.Button ? "[" + shown + "]" + (view.isEnabled() ? "" : " (greyed)") : shown)
                    + "   (" + colours + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
