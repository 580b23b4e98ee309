package com.dorralio.autoia;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stub.AiServer;
import stub.LicenseServer;

/** What every test shares: a fresh app state, the stand-in servers and waiting for workers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected AiServer ai;
    protected LicenseServer licenses;

    @Before
    public void resetApp() throws Exception {
        // The app keeps singletons in static fields; Robolectric keeps them between tests.
        for (Class<?> c : new Class<?>[]{LicenseManager.class, HistoryManager.class,
                MessageProcessor.class, ApiClient.class, WhatsAppListenerService.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(ConnectivityReceiver.class, "registered", false);
        Field memory = SecureStore.class.getDeclaredField("memory");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // The phone is online: the active network offers internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void stopServers() {
        if (ai != null) ai.stop();
        if (licenses != null) licenses.stop();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Tests begin behind the licence gate by storing a licence, as an activation would. */
    protected void storeLicence() {
        LicenseManager.get(app).save("CLAVE-DE-PRUEBA", "Cliente de prueba",
                System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000, false);
    }

    /** Starts the AI stand-in, trusts its certificate (test code only) and saves its URL. */
    protected SettingsManager startAiServer() throws Exception {
        ai = AiServer.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(ai.sslContext().getSocketFactory());
        SettingsManager settings = new SettingsManager(app);
        settings.setApiUrl(ai.url());
        return settings;
    }

    protected void startLicenseServer() throws Exception {
        licenses = LicenseServer.start(0);
        System.setProperty(LicenseClient.PROP_URL, licenses.url());
    }

    /** Runs the main looper until the condition holds (worker threads post back to it). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("la condición no se cumplió a tiempo");
    }

    protected List<HistoryManager.HistoryItem> history() {
        return HistoryManager.get(app).loadHistory(100);
    }
}
