package com.solsatra.android.GAND.GloftMOTR;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.J2meTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: runs the app in Robolectric as a phone would and plays the phone's parts (launcher,
 * activity stack, clock, keys and touches, radio, permission dialog, alarms, notification shade), driven by commands
 * read from standard input, one a line. Not a test: surefire does not pick this name up; start.sh runs main().
 */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    static final String STORE = "com.android.vending";
    /** The phone's SIM (ready, home network): MCC+MNC, operator name, country. */
    static final String SIM_OPERATOR = "23415", SIM_OPERATOR_NAME = "Vodafone UK", SIM_COUNTRY = "gb";
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    static final String GSM_EXT = "\f^{}\\[~]|€", GSM_EXT_CODES = "\n\u0014()/<=>@e";
    /** The platform's dangerous permission groups (as of API 25), android.permission. left out. */
    static final String[][] GROUPS = {{"SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS"},
            {"READ_PHONE_STATE", "CALL_PHONE", "READ_CALL_LOG", "WRITE_CALL_LOG", "ADD_VOICEMAIL", "USE_SIP",
                    "PROCESS_OUTGOING_CALLS"}, {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"},
            {"ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"}, {"READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS"},
            {"READ_CALENDAR", "WRITE_CALENDAR"}, {"CAMERA"}, {"RECORD_AUDIO"}, {"BODY_SENSORS"}};
    static final SimpleDateFormat CLOCK = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm:ss zzz");
    static volatile boolean ended;
    static volatile Throwable threadCrash;

    /** One activity of the task, with the request it was started by. */
    static class Entry {
        ActivityController<? extends Activity> ctl;
        Activity act;
        Entry caller;
        Intent intent;
        int requestCode;
        boolean started, startedOnce, resumed, focused;
    }

    final List<Entry> stack = new ArrayList<>();
    Application app;
    int toastsSeen, smsRef;
    Intent request;
    String[] requested;
    int targetSdk;
    Entry requester, paused;
    final List<String> answered = new ArrayList<>();
    final List<Boolean> answers = new ArrayList<>();
    /** permissions refused with "don't ask again": later requests are denied without a dialog */
    final List<String> refusedForGood = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!ended) System.out.println("the process was ended by the app (System.exit)");
        }));
        Result result = new JUnitCore().run(PhoneHost.class);
        result.getFailures().forEach(f -> {
            System.out.println("the app crashed: " + f.getException());
            f.getException().printStackTrace(System.out);
        });
        ended = true;
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getenv("LOGCAT") != null) ShadowLog.stream = System.err;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> threadCrash = e);
        if (System.getenv("SCREEN") != null) { // SCREEN=WxH: another screen size (dp at mdpi = pixels)
            String[] size = System.getenv("SCREEN").split("x");
            org.robolectric.RuntimeEnvironment.setQualifiers("+w" + size[0] + "dp-h" + size[1] + "dp");
        }
        app = org.robolectric.RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // the app's raw sounds (snd_<id>) play: Player gives the media player a cache file holding a sound's bytes,
        // which tell which sound it is; each one that starts is said
        java.util.Map<ByteBuffer, String> sounds = new java.util.HashMap<>();
        for (java.lang.reflect.Field f : R.raw.class.getFields())
            if (f.getName().startsWith("snd_"))
                try (InputStream in = app.getResources().openRawResource(f.getInt(null))) {
                    sounds.put(ByteBuffer.wrap(in.readAllBytes()), f.getName());
                }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                byte[] b = Files.readAllBytes(Path.of((String) ReflectionHelpers.getField(source, "dataSource")));
                String name = sounds.get(ByteBuffer.wrap(b));
                if (name == null) return null;
                ByteBuffer wav = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); // data size / bytes a second
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wav.getInt(40) * 1000 / wav.getInt(28), 0);
                long[] said = {-1}; // started off the main thread, the shadow can post a start's events twice
                info.scheduleEventAtOffset(1, (mp, shadow) -> {
                    long start = SystemClock.uptimeMillis() - mp.getCurrentPosition();
                    if (start != said[0]) say("sound " + name + " plays");
                    said[0] = start;
                });
                return info;
            } catch (Exception e) {
                return null;
            }
        });
        // the phone's clock (Robolectric's, which the framework, the loopers, the alarms and the push code read) is set
        // to the date and time of day of this machine
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        say("phone clock: " + CLOCK.format(new Date(ShadowSystem.currentTimeMillis())));
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setInstallSourceInfo(pkg, STORE, STORE);
        pm.setInstallerPackageName(pkg, STORE);
        say("install record set as a store install sets it: " + pkg + " installed by " + pm.getInstallerPackageName(pkg));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // the run's SIM (README): SIM=none, or SIM=MCCMNC:country[:operator name]; else the default one above
        String choice = System.getenv("SIM") != null ? System.getenv("SIM") : SIM_OPERATOR + ":" + SIM_COUNTRY + ":" + SIM_OPERATOR_NAME;
        String[] sim = choice.equals("none") ? new String[] {"", "", ""} : (choice + "::").split(":", 3);
        if (!choice.equals("none") && !(sim[0].matches("\\d{5,6}") && sim[1].matches("[a-zA-Z]{2}")))
            throw new IllegalArgumentException("SIM=" + choice + ": give SIM=none or SIM=MCCMNC:country[:name], e.g. SIM=20801:fr");
        sim[2] = sim[2].replaceAll(":+$", "");
        shadowOf(tm).setSimState(choice.equals("none") ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimOperator(sim[0]);
        shadowOf(tm).setSimOperatorName(sim[2]);
        shadowOf(tm).setSimCountryIso(sim[1].toLowerCase());
        shadowOf(tm).setNetworkOperator(sim[0]);
        shadowOf(tm).setNetworkOperatorName(sim[2]);
        shadowOf(tm).setNetworkCountryIso(sim[1].toLowerCase());
        say(choice.equals("none") ? "no SIM in the phone (no operator, no country)"
                : "SIM ready: operator " + tm.getSimOperator() + " (" + tm.getSimOperatorName() + "), country " + tm.getSimCountryIso()
                + ", on its home network");
        requested = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested == null) requested = new String[0];
        targetSdk = app.getApplicationInfo().targetSdkVersion;
        List<String> atInstall = new ArrayList<>();
        for (String p : requested) if (targetSdk < 23 || group(p) == null) atInstall.add(p);
        shadowOf(app).grantPermissions(atInstall.toArray(new String[0]));
        say("granted at install: " + (atInstall.isEmpty() ? "none" : String.join(", ", atInstall)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        ActivityInfo info = found.get(0).activityInfo;
        launch.setPackage(null);
        launch.setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (restarted()) say("the app's process starts again with its files and settings");
        say("launcher starts " + info.name);
        start(launch, null, -1);
        settle();

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            // unbuffered, and no further than a restart line: the next process reads on from there
            try (InputStream in = new FileInputStream(FileDescriptor.in)) {
                ByteArrayOutputStream l = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    if (b != '\n') {
                        l.write(b);
                        continue;
                    }
                    String s = l.toString("UTF-8");
                    l.reset();
                    lines.put(s);
                    if (s.trim().equals("restart")) return;
                }
                if (l.size() > 0) lines.put(l.toString("UTF-8"));
            } catch (Exception ignored) {
            }
            lines.add("\0");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        say("ready: one command a line (screen, tap NAME, ...), end of input ends");
        boolean live = System.console() != null;
        long last = System.currentTimeMillis();
        while (true) {
            if (killed()) {
                say("the app killed its own process (Process.killProcess): the phone ends it");
                return;
            }
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                // an interactive user is thinking: the phone's clock runs on meanwhile
                if (live) {
                    long now = System.currentTimeMillis();
                    pass(now - last);
                    last = now;
                }
                continue;
            }
            last = System.currentTimeMillis();
            if (line.equals("\0")) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
                settle();
            } catch (Usage u) {
                say("? " + u.getMessage());
            }
            crashCheck();
        }
        say("end of input");
    }

    static class Usage extends RuntimeException {
        Usage(String m) {
            super(m);
        }
    }

    static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static boolean killed() {
        return org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    void crashCheck() {
        Throwable t = threadCrash;
        if (t != null) {
            threadCrash = null;
            throw new RuntimeException("the app crashed in a background thread", t);
        }
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String c = w[0];
        switch (c) {
            case "screen": screen(); break;
            case "tap": tap(line.substring(3).trim()); break;
            case "type": type(arg(w, 1), w.length > 2 ? w[2] : ""); break;
            case "back": key(KeyEvent.KEYCODE_BACK, "BACK"); break;
            case "key": key(keyCode(arg(w, 1)), arg(w, 1)); break;
            case "touch": touch(num(arg(w, 1)), num(arg(w, 2))); break;
            case "press": case "release": hold(keyCode(arg(w, 1)), arg(w, 1), c.equals("press")); break;
            case "down": case "up": finger(num(arg(w, 1)), num(arg(w, 2)), c.equals("down")); break;
            case "wait": waitFor(num(arg(w, 1))); break;
            case "shot": shot(arg(w, 1)); break;
            case "sms": sms(arg(w, 1), w.length > 2 ? w[2] : ""); break;
            case "sent": sent(arg(w, 1)); break;
            case "grant": case "deny": answer(arg(w, 1), c.equals("grant"), w.length > 2 && w[2].equals("forever")); break;
            case "alarms": alarms(); break;
            case "boot": boot(); break;
            case "notifications": notifications(); break;
            case "open": open(num(arg(w, 1))); break;
            case "menu": menu(line.substring(4).trim()); break;
            case "restart": restart(); break;
            case "clock": clock(line.substring(5).trim()); break;
            default: throw new Usage("commands: screen, tap NAME, type NAME TEXT, back, key CODE, touch X Y, wait MS, "
                    + "shot FILE.png, sms FROM TEXT, sent OK|FAIL, grant/deny PERMISSION [forever], alarms, boot, notifications, open N, "
                    + "menu [ITEM], restart, clock [SPAN | [DATE] TIME]");
        }
    }

    static String arg(String[] w, int i) {
        if (w.length <= i) throw new Usage(w[0] + ": missing argument");
        return i == 2 ? w[2].split("\\s+")[0] : w[i];
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + s);
        }
    }

    // ---- activities: the phone's activity manager ----

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).act;
    }

    Activity needTop() {
        if (top() == null) throw new Usage("no activity is showing (home screen)");
        return top();
    }

    static String name(Object o) {
        return o.getClass().getName();
    }

    void start(Intent intent, Entry caller, int requestCode) throws Exception {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && caller != null) {
            permissionDialog(intent, caller, requestCode);
            return;
        }
        PackageManager pm = app.getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        Class<?> cls = null;
        boolean unbuilt = false;
        if (ri != null && ri.activityInfo.packageName.equals(app.getPackageName())) {
            try {
                cls = Class.forName(ri.activityInfo.name, true, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                unbuilt = true;
            }
        }
        if (cls == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && !unbuilt) {
            say("browser opens " + intent.getDataString());
            return;
        }
        if (cls == null) {
            say((unbuilt ? "activity started: " + ri.activityInfo.name + " (its class is not in the build: not shown)"
                    : "started outside the app (not shown here): " + intent + (intent.getData() != null ? " " + intent.getDataString() : ""))
                    + (requestCode >= 0 ? ", hands back RESULT_CANCELED" : ""));
            if (requestCode >= 0 && caller != null) shadowOf(caller.act).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) e.act.finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).act.getClass() == cls) at = i;
            if (at >= 0) {
                for (int i = at + 1; i < stack.size(); i++) stack.get(i).act.finish();
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    finishes();
                    say("new intent to " + cls.getName());
                    stack.get(at).ctl.newIntent(intent);
                    return;
                }
                stack.get(at).act.finish();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !stack.isEmpty() && stack.get(stack.size() - 1).act.getClass() == cls) {
            say("new intent to " + cls.getName() + " (single top)");
            stack.get(stack.size() - 1).ctl.newIntent(intent);
            return;
        } else if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // a live instance of the class is brought to the front and handed the intent
            for (Entry e : stack)
                if (e.act.getClass() == cls && !e.act.isFinishing()) {
                    Entry top = stack.get(stack.size() - 1);
                    pause(top);
                    stack.remove(e);
                    stack.add(e);
                    say("brought to the front with a new intent: " + cls.getName());
                    e.ctl.newIntent(intent);
                    resume(e);
                    if (top != e) stop(top);
                    return;
                }
        }
        Entry under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // single top: a start of the activity that is on top goes to its onNewIntent
        if (under != null && under.act.getClass() == cls && !under.act.isFinishing() && requestCode < 0
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            say("new intent to " + cls.getName());
            under.ctl.newIntent(intent);
            return;
        }
        // from outside the app (the shade): the same intent as the one that started the task only brings it to front
        if (caller == null && !stack.isEmpty() && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && stack.get(0).intent.filterEquals(intent)) {
            say("the app's task is brought to front (" + cls.getName() + " started it with the same intent)");
            return;
        }
        if (under != null) pause(under);
        Entry e = new Entry();
        e.caller = requestCode >= 0 ? caller : null;
        e.intent = intent;
        e.requestCode = requestCode;
        e.ctl = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        e.act = e.ctl.get();
        stack.add(e);
        say("activity started: " + cls.getName() + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
        e.ctl.create();
        if (!e.act.isFinishing()) resume(e);
        if (under != null && !e.act.isFinishing()) stop(under);
    }

    // the lifecycle steps a phone takes, each only once
    static void pause(Entry e) {
        if (!e.resumed) return;
        if (e.focused) e.ctl.windowFocusChanged(false);
        e.ctl.pause();
        e.resumed = e.focused = false;
    }

    static void stop(Entry e) {
        pause(e);
        if (!e.started) return;
        e.ctl.stop();
        e.started = false;
    }

    static void resume(Entry e) {
        if (e.act.isFinishing()) return;
        if (!e.started) {
            if (e.startedOnce) e.ctl.restart();
            else e.ctl.start().postCreate(null);
            e.started = e.startedOnce = true;
        }
        if (e.resumed || e.act.isFinishing()) return;
        e.ctl.resume().visible();
        e.resumed = true;
        focus(e);
    }

    /** The window manager: the window focus is the resumed top activity's unless a dialog of it is shown over it. */
    static void focus(Entry e) {
        boolean f = e.resumed && !e.act.isFinishing();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && owner(d) == e.act) f = false;
        if (f == e.focused) return;
        e.focused = f;
        e.ctl.windowFocusChanged(f);
    }

    boolean onStack(Activity a) {
        for (Entry e : stack) if (e.act == a) return true;
        return false;
    }

    static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Follows the activities the app started, lets finished ones go; true when anything changed. */
    boolean follow() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(next.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), next.requestCode);
            changed = true;
        }
        return finishes() || changed;
    }

    /** Activities a PendingIntent started for the phone (notification, alarm): nobody waits for their result. */
    void fromPhone() throws Exception {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(next.intent, null, -1);
        }
    }

    boolean finishes() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.act.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            pause(e);
            Entry back = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            ShadowActivity s = shadowOf(e.act);
            if (e.caller != null && stack.contains(e.caller)) {
                say("result " + s.getResultCode() + " handed back to " + name(e.caller.act) + " (request " + e.requestCode + ")");
                shadowOf(e.caller.act).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
            }
            if (back != null && !back.act.isFinishing()) resume(back);
            stop(e);
            e.ctl.destroy();
            say("activity finished: " + name(e.act));
            if (stack.isEmpty()) say("no activity left: home screen");
            changed = true;
        }
        return changed;
    }

    /** Runs what is due on the main thread and follows activities until all is still. */
    void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (!stack.isEmpty()) focus(stack.get(stack.size() - 1));
            if (!follow()) break;
        }
        crashCheck();
    }

    void pass(long ms) throws Exception {
        if (ms <= 0) return;
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    void waitFor(int ms) throws Exception {
        long t0 = System.nanoTime();
        for (int done = 0; done < ms && !killed(); ) {
            int slice = Math.min(10, ms - done);
            long due = t0 + (done + slice) * 1000000L;
            long sleep = due - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1000000L, (int) (sleep % 1000000L));
            pass(slice);
            done += slice;
        }
        say("waited " + ms + " ms");
    }

    // ---- the screen ----

    Dialog dialog() {
        Dialog d = null;
        // a finished activity's windows go with it
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x.isShowing() && (owner(x) == null || onStack(owner(x)))) d = x;
        return d;
    }

    void screen() {
        Activity a = top();
        StringBuilder st = new StringBuilder();
        for (Entry e : stack) st.append(st.length() > 0 ? " > " : "").append(e.act.getClass().getSimpleName());
        if (a == null) say("home screen (no activity)");
        else {
            say("activity " + name(a) + "  [task: " + st + "]");
            list(a.getWindow().getDecorView(), "  ");
        }
        Dialog d = dialog();
        if (d != null) {
            say("dialog " + name(d));
            list(d.getWindow().getDecorView(), "  ");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) say("toast: \"" + toastText(toasts.get(i)) + "\"");
        toastsSeen = toasts.size();
    }

    String toastText(Toast t) {
        View v = t.getView();
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v != null) {
            List<View> all = new ArrayList<>();
            views(v, all);
            for (View x : all) if (x instanceof TextView) return ((TextView) x).getText().toString();
        }
        return t == ShadowToast.getLatestToast() ? ShadowToast.getTextOfLatestToast() : "?";
    }

    static void views(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), out);
        }
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return "-";
        if (v.getId() >>> 24 == 0) return "#" + Integer.toHexString(v.getId());
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    static void list(View root, String indent) {
        List<View> all = new ArrayList<>();
        views(root, all);
        for (View v : all) {
            String kind = null, text = null;
            if (v instanceof EditText) kind = "field";
            else if (v instanceof Checkable) kind = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + "check";
            else if (v instanceof android.widget.Button) kind = "button";
            else if (v instanceof TextView) {
                if (((TextView) v).getText().length() == 0) continue;
                kind = v.isClickable() ? "link" : "text";
            } else if (v.isClickable() && v.getId() != View.NO_ID && v instanceof ImageView) kind = "image button";
            if (kind == null) continue;
            if (v instanceof TextView) text = "\"" + ((TextView) v).getText().toString().replace("\n", "\\n") + "\"";
            say(indent + kind + " " + idName(v) + (text != null ? ": " + text : "")
                    + (v.isEnabled() ? "" : " (disabled)"));
        }
    }

    View find(String name) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : needTop().getWindow().getDecorView();
        List<View> all = new ArrayList<>();
        views(root, all);
        for (View v : all) if (idName(v).equals(name)) return v;
        for (View v : all)
            if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(name)) return v;
        throw new Usage("no view " + name + " on the " + (d != null ? "dialog" : "screen"));
    }

    /** The window a view is on: the showing dialog's or the top activity's. */
    Window.Callback windowOf(View v) {
        Dialog d = dialog();
        if (d != null && v.getRootView() == d.getWindow().getDecorView()) return d;
        return needTop();
    }

    void tap(String name) {
        View v = find(name);
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.performClick();
            say("tapped " + name + " (not laid out: clicked)");
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        Window.Callback w = windowOf(v);
        press(w, x, y);
        say("tapped " + name + " at " + x + "," + y);
    }

    void press(Window.Callback w, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        w.dispatchTouchEvent(down);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        w.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The top activity's options menu: lists its items, or chooses the one with the given title. */
    void menu(String title) {
        Activity a = needTop();
        RoboMenu m = new RoboMenu(a);
        if (!a.onCreateOptionsMenu(m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m) || m.size() == 0) {
            say("no options menu");
            return;
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            titles.add(String.valueOf(m.getItem(i).getTitle()));
            if (titles.get(i).equalsIgnoreCase(title)) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
                say("menu item chosen: " + titles.get(i));
                return;
            }
        }
        if (!title.isEmpty()) throw new Usage("no menu item " + title);
        say("options menu: " + String.join(", ", titles));
    }

    void touch(int x, int y) {
        Dialog d = dialog();
        press(d != null ? d : needTop(), x, y);
        say("touched " + x + "," + y);
    }

    /** Fingers on the screen (x, y each), in the order they went down: a held touch is one pointer of the gesture. */
    final List<int[]> fingers = new ArrayList<>();
    long gestureStart;

    /** A finger put down at (x, y), or lifted from where it was put down; the others stay held. */
    void finger(int x, int y, boolean down) {
        int at = -1;
        for (int i = 0; i < fingers.size(); i++) if (fingers.get(i)[0] == x && fingers.get(i)[1] == y) at = i;
        if (down && at >= 0) throw new Usage("a finger is already down at " + x + "," + y);
        if (!down && at < 0) throw new Usage("no finger is down at " + x + "," + y);
        long t = SystemClock.uptimeMillis();
        if (fingers.isEmpty()) gestureStart = t;
        if (down) fingers.add(new int[] {x, y});
        int index = down ? fingers.size() - 1 : at, n = fingers.size();
        int action = n == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                        | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers.get(i)[0];
            coords[i].y = fingers.get(i)[1];
            coords[i].pressure = 1;
        }
        MotionEvent e = MotionEvent.obtain(gestureStart, t, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        Dialog d = dialog();
        (d != null ? d : needTop()).dispatchTouchEvent(e);
        e.recycle();
        if (!down) fingers.remove(at);
        say((down ? "finger down at " : "finger up at ") + x + "," + y + " (" + fingers.size() + " held)");
    }

    /** A key held down (press) or let go (release). */
    void hold(int code, String name, boolean down) {
        Dialog d = dialog();
        Window.Callback w = d != null ? d : needTop();
        long t = SystemClock.uptimeMillis();
        boolean h = w.dispatchKeyEvent(new KeyEvent(t, t, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0));
        say("key " + name + (down ? " held down" : " let go") + " on the " + (d != null ? "dialog" : "activity")
                + (h ? "" : " (not handled)"));
    }

    void type(String name, String text) {
        View v = find(name);
        if (!(v instanceof EditText)) throw new Usage(name + " is not a field");
        EditText e = (EditText) v;
        e.requestFocus();
        e.setText(text);
        e.setSelection(e.getText().length());
        say("typed into " + name);
    }

    static int keyCode(String s) {
        if (s.matches("\\d+")) return Integer.parseInt(s);
        int k = KeyEvent.keyCodeFromString(s.startsWith("KEYCODE_") ? s : "KEYCODE_" + s.toUpperCase());
        if (k == KeyEvent.KEYCODE_UNKNOWN) throw new Usage("unknown key " + s);
        return k;
    }

    void key(int code, String name) {
        Dialog d = dialog();
        Window.Callback w = d != null ? d : needTop();
        long t = SystemClock.uptimeMillis();
        boolean a = w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        boolean b = w.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
        say("key " + name + " to the " + (d != null ? "dialog" : "activity")
                + (a || b ? "" : " (not handled)"));
    }

    void shot(String file) throws Exception {
        Activity a = needTop();
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 800, h = decor.getHeight() > 0 ? decor.getHeight() : 480;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawARGB(153, 0, 0, 0);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + file + " (" + w + "x" + h + ")");
    }

    // ---- the app's process ----

    /** Where start.sh keeps the app's data between its processes (-Dphone.state), or null. */
    static File state() {
        String s = System.getProperty("phone.state");
        return s == null ? null : new File(s);
    }

    /** Before the launch: an earlier process of the app left its data dir: it is this one's now. */
    boolean restarted() throws Exception {
        File saved = state() == null ? null : new File(state(), "data");
        if (saved == null || !saved.isDirectory()) return false;
        copy(saved.toPath(), app.getDataDir().toPath());
        // permissions granted at run time stay granted
        for (String p : Files.readAllLines(new File(state(), "granted").toPath())) shadowOf(app).grantPermissions(p);
        // and those refused for good stay refused
        refusedForGood.addAll(Files.readAllLines(new File(state(), "refused").toPath()));
        for (String p : refusedForGood) shadowOf(app).denyPermissions(p);
        return true;
    }

    /**
     * The app is opened again after its process ended: the user leaves it (pause, stop), the phone ends the process
     * (no more callbacks) keeping the data dir (files, settings, databases), and start.sh starts a new process that
     * reads on from the next command and launches the app from the launcher.
     */
    void restart() throws Exception {
        if (state() == null) throw new Usage("restart needs start.sh (it keeps the data between processes)");
        if (!stack.isEmpty()) stop(stack.get(stack.size() - 1));
        settle();
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        File saved = new File(state(), "data");
        if (saved.exists())
            try (java.util.stream.Stream<Path> old = Files.walk(saved.toPath())) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        copy(app.getDataDir().toPath(), saved.toPath());
        List<String> granted = new ArrayList<>();
        for (String p : requested) if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
        Files.write(new File(state(), "granted").toPath(), granted);
        Files.write(new File(state(), "refused").toPath(), refusedForGood);
        say("the app's process ended (its data kept); the launcher starts it again");
        ended = true;
        System.out.flush();
        Runtime.getRuntime().halt(75);
    }

    static void copy(Path from, Path to) throws Exception {
        try (java.util.stream.Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- the radio ----

    void sms(String from, String text) {
        Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
        i.putExtra("pdus", pdus(from, text));
        i.putExtra("format", "3gpp");
        if (app.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            say("note: the app does not hold RECEIVE_SMS; a phone would not deliver this to it");
        app.sendOrderedBroadcast(i, null);
        say("SMS from " + from + " delivered (" + ((Object[]) i.getSerializableExtra("pdus")).length + " PDU)");
    }

    /** The SMS-DELIVER PDUs the radio hands over for this text: GSM 7-bit if it fits, else UCS-2; long texts in parts. */
    Object[] pdus(String from, String text) {
        boolean gsm = true;
        List<Integer> septets = new ArrayList<>();
        for (char ch : text.toCharArray()) {
            int k = GSM.indexOf(ch), x = GSM_EXT.indexOf(ch);
            if (k >= 0 && k != 27) septets.add(k);
            else if (x >= 0) {
                septets.add(27);
                septets.add((int) GSM_EXT_CODES.charAt(x));
            } else gsm = false;
        }
        List<int[]> parts = new ArrayList<>();
        int units = gsm ? septets.size() : text.length();
        int single = gsm ? 160 : 70, each = gsm ? 153 : 67;
        if (units <= single) parts.add(new int[] {0, units});
        else
            for (int s = 0; s < units; ) {
                int e = Math.min(units, s + each);
                if (gsm && e < units && septets.get(e - 1) == 27) e--;
                parts.add(new int[] {s, e});
                s = e;
            }
        int ref = ++smsRef & 0xff;
        Object[] out = new Object[parts.size()];
        for (int p = 0; p < parts.size(); p++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            boolean udh = parts.size() > 1;
            b.write(0);
            b.write(udh ? 0x44 : 0x04);
            address(b, from);
            b.write(0);
            b.write(gsm ? 0 : 8);
            timestamp(b);
            byte[] header = udh ? new byte[] {5, 0, 3, (byte) ref, (byte) parts.size(), (byte) (p + 1)} : new byte[0];
            int[] r = parts.get(p);
            if (gsm) {
                int skip = (header.length * 8 + 6) / 7;
                List<Integer> body = septets.subList(r[0], r[1]);
                b.write(skip + body.size());
                byte[] ud = new byte[((skip + body.size()) * 7 + 7) / 8];
                System.arraycopy(header, 0, ud, 0, header.length);
                for (int i = 0; i < body.size(); i++) pack(ud, (skip + i) * 7, body.get(i));
                b.write(ud, 0, ud.length);
            } else {
                byte[] ucs = text.substring(r[0], r[1]).getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
                b.write(header.length + ucs.length);
                b.write(header, 0, header.length);
                b.write(ucs, 0, ucs.length);
            }
            out[p] = b.toByteArray();
        }
        return out;
    }

    static void pack(byte[] ud, int bit, int septet) {
        ud[bit / 8] |= (byte) (septet << (bit % 8));
        if (bit % 8 > 1) ud[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
    }

    static void address(ByteArrayOutputStream b, String from) {
        String digits = from.startsWith("+") ? from.substring(1) : from;
        if (digits.matches("\\d+")) {
            b.write(digits.length());
            b.write(from.startsWith("+") ? 0x91 : 0x81);
            semiOctets(b, digits);
        } else {
            int n = Math.min(from.length(), 11);
            byte[] packed = new byte[(n * 7 + 7) / 8];
            for (int i = 0; i < n; i++) pack(packed, i * 7, Math.max(0, GSM.indexOf(from.charAt(i))));
            b.write((n * 7 + 3) / 4);
            b.write(0xD0);
            b.write(packed, 0, packed.length);
        }
    }

    static void semiOctets(ByteArrayOutputStream b, String digits) {
        if (digits.length() % 2 == 1) digits += "F";
        for (int i = 0; i < digits.length(); i += 2)
            b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    }

    static void timestamp(ByteArrayOutputStream b) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : f) semiOctets(b, String.format("%02d", v));
    }

    void sent(String how) throws Exception {
        boolean ok = how.equalsIgnoreCase("OK");
        if (!ok && !how.equalsIgnoreCase("FAIL")) throw new Usage("sent OK or sent FAIL");
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (p == null) throw new Usage("no SMS was sent");
        say("last SMS sent to " + p.getDestinationAddress() + ": \"" + p.getText() + "\"");
        if (p.getSentIntent() == null) throw new Usage("that SMS asked for no sent report");
        p.getSentIntent().send(app, ok ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        say("sent report " + (ok ? "RESULT_OK" : "RESULT_ERROR_GENERIC_FAILURE") + " delivered");
    }

    // ---- the permission dialog ----

    /** The phone's permission dialog, started by requestPermissions: it pauses the asking activity till answered. */
    void permissionDialog(Intent intent, Entry caller, int requestCode) {
        request = intent;
        requester = caller;
        answered.clear();
        answers.clear();
        String[] perms = intent.getStringArrayExtra(PERMISSION_NAMES);
        for (String p : perms)
            if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED || refusedForGood.contains(p)) {
                answered.add(p);
                answers.add(!refusedForGood.contains(p));
            }
        if (answered.size() == perms.length) {
            deliver();
            return;
        }
        say("permission request " + requestCode + " from " + name(caller.act) + ": " + String.join(", ", perms)
                + " (answer with grant/deny)");
        if (caller == stack.get(stack.size() - 1) && caller.resumed) {
            pause(caller);
            paused = caller;
        }
    }

    static List<String> group(String perm) {
        for (String[] g : GROUPS) {
            List<String> all = new ArrayList<>();
            for (String p : g) all.add("android.permission." + p);
            if (all.contains(perm)) return all;
        }
        return null;
    }

    void answer(String perm, boolean grant, boolean forever) {
        if (!perm.contains(".")) perm = "android.permission." + perm;
        if (request == null) throw new Usage("no permission request is pending");
        String[] perms = request.getStringArrayExtra(PERMISSION_NAMES);
        if (!Arrays.asList(perms).contains(perm) || answered.contains(perm))
            throw new Usage(perm + " is not waiting for an answer");
        if (forever && (grant || !requester.act.shouldShowRequestPermissionRationale(perm)))
            throw new Usage("\"don't ask again\" is offered from the second request on, to a deny");
        say((grant ? "granted " : "denied ") + perm + (forever ? " for good (don't ask again)" : ""));
        if (grant) {
            shadowOf(app).grantPermissions(perm);
            // before targetSdk 26 a grant takes in the app's other permissions of the same group
            if (targetSdk < 26)
                for (String p : requested)
                    if (!p.equals(perm) && group(perm).contains(p) && app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        shadowOf(app).grantPermissions(p);
                        say("granted " + p + " with its group");
                    }
        } else {
            shadowOf(app).denyPermissions(perm);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, !forever);
            if (forever) refusedForGood.add(perm);
        }
        answered.add(perm);
        answers.add(grant);
        if (answered.size() == perms.length) deliver();
    }

    void deliver() {
        String[] perms = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[perms.length];
        for (int i = 0; i < perms.length; i++)
            results[i] = answers.get(answered.indexOf(perms[i])) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        Entry e = requester;
        Intent asked = request;
        request = null;
        if (!stack.contains(e)) return;
        shadowOf(e.act).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, perms).putExtra(PERMISSION_RESULTS, results));
        say("permission results " + Arrays.toString(results) + " handed to " + name(e.act));
        if (e == paused && e == stack.get(stack.size() - 1)) resume(e);
        paused = null;
    }

    // ---- alarms and the notification shade ----

    void alarms() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.triggerAtTime > now) continue;
            am.fireAlarm(a);
            ShadowLooper.idleMainLooper(); // the receiver runs (and may set its next alarm) before the count
            fromPhone();
            fired++;
        }
        say(fired + " due alarm(s) fired, " + am.getScheduledAlarms().size() + " scheduled");
    }

    /** the phone started again: the alarms set before are gone, BOOT_COMPLETED goes to the app's receivers */
    void boot() throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(manager).getScheduledAlarms())
            manager.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        fromPhone();
        say("BOOT_COMPLETED sent, " + shadowOf(manager).getScheduledAlarms().size() + " alarm(s) scheduled");
    }

    StatusBarNotification[] shade() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    void notifications() {
        StatusBarNotification[] all = shade();
        if (all.length == 0) say("no notifications");
        for (int i = 0; i < all.length; i++) {
            Notification n = all[i].getNotification();
            say(i + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.tickerText != null ? " | ticker: " + n.tickerText : ""));
        }
    }

    void open(int index) throws Exception {
        StatusBarNotification[] all = shade();
        if (index < 0 || index >= all.length) throw new Usage("no notification " + index);
        Notification n = all[index].getNotification();
        if (n.contentIntent == null) throw new Usage("notification " + index + " has no content intent");
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        fromPhone();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(all[index].getTag(), all[index].getId());
        say("opened notification " + index);
    }

    // ---- the phone's clock ----

    /**
     * Moves the phone's clock forward by a span (90s, 30m, 2h, 1d, 1d2h) or to a time of day (HH:MM, the next one) or
     * a date and time (YYYY-MM-DD HH:MM): what was due meanwhile on the main looper runs once, alarms wait for `alarms`.
     */
    void clock(String to) {
        long now = ShadowSystem.currentTimeMillis(), at;
        if (to.matches("\\+?(\\d+[dhms])+")) {
            at = now;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([dhms])").matcher(to);
            while (m.find())
                at += Long.parseLong(m.group(1)) * 1000L * new int[] {86400, 3600, 60, 1}["dhms".indexOf(m.group(2))];
        } else if (!to.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            try {
                boolean day = to.matches("\\d{1,2}:\\d{2}");
                Calendar t = Calendar.getInstance();
                t.setTime(new SimpleDateFormat(day ? "HH:mm" : "yyyy-MM-dd HH:mm").parse(to));
                if (!day) c = t;
                else {
                    c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
                }
            } catch (ParseException e) {
                throw new Usage("clock: a span (90s, 30m, 2h, 1d, 1d2h), a time of day (HH:MM) or YYYY-MM-DD HH:MM");
            }
            at = c.getTimeInMillis();
            if (at <= now) throw new Usage("the clock only moves forward; it is " + CLOCK.format(new Date(now)));
        } else at = now;
        if (at > now) SystemClock.setCurrentTimeMillis(at);
        say("phone clock: " + CLOCK.format(new Date(ShadowSystem.currentTimeMillis())));
    }
}
