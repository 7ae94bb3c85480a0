/*
 * Robolectric tests that drive MainActivity through ReportBridge.handleBridgeCommand against
 * ControlServerRule. The server's request log, with lines such as "GET /path?query -> 200", lets a
 * test check exactly what the app asked for. Access is covered through card submission, lease
 * proofs signed by an install key in AndroidKeyStore, and the network gate reporting loss and
 * regain to the SDL side. The last test fetches the signed runtime and GPU rule documents and
 * checks that both are refused and that defaults stay in place. Static state is shared across
 * tests: the network gate's lease, SDLActivity.received, ReportBridge.accessRequired and the
 * worker thread fields. For that reason setUp and individual tests reset what they read.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import csno.standin.AndroidKeyStoreProvider;

/** Access (licence card, proofs, network gate) and the signed server documents, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {
    /**
     * A well-formed device id; the shorter "dev-abc" is refused as invalid context.
     */
    private static final String DEVICE = "dev-abc12345";
    /**
     * 64 lower-case hex characters; the upper-case form is refused as invalid context.
     */
    private static final String CERT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * "csno-" followed by 52 characters drawn from a-z and 2-7; changing each '2' to '1', dropping
     * one character, or adding an upper-case prefix breaks the format.
     */
    private static final String CARD = "csno-abcdefghijklmnopqrstuvwxyz234567abcdefghijklmnopqrst";

    /**
     * Supplies the control server whose requests() log the tests read.
     */
    @Rule public ControlServerRule server = new ControlServerRule();

    private MainActivity activity;

    @Before
    public void setUp() {
        // The platform's AndroidKeyStore, which Robolectric lacks.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        // The lease is cleared before the activity is built, so networkLossAndRegainReachTheEngine
        // sees the callback this activity registers.
        CsnoNetworkGate.lease = null;
        // setup() takes the activity through its creation lifecycle before the bridge is used.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // received collects what reaches the SDL side; it is cleared so each test sees only its
        // own commands.
        SDLActivity.received.clear();
    }

    private String bridge(String cmd) {
        return ReportBridge.handleBridgeCommand(cmd, activity);
    }

    /**
     * Returns the newest logged request whose line contains " " + path, or "" when none matched.
     * Searching backwards picks the latest of repeated calls.
     */
    private String lastRequest(String path) throws Exception {
        List<String> lines = server.requests();
        for (int i = lines.size() - 1; i >= 0; i--) if (lines.get(i).contains(" " + path)) return lines.get(i);
        return "";
    }

    @Test
    public void wellFormedCardReachesTheLicenceServerWhichRefuses() throws Exception {
        // The arguments are device, app build, cert hash and card. "working" means activation
        // carries on in AccessCrypto.activationThread.
        assertEquals("working", bridge("access_submit " + DEVICE + " 250 " + CERT + " " + CARD));
        // Waits up to 20 s for activation to finish before its state is read.
        AccessCrypto.activationThread.join(20000);
        // The licence server's signed answer is refused at the native check: the code reads it as "network".
        assertEquals("network", bridge("access_state"));
        String enroll = lastRequest("/api/v1/access/challenge");
        // The enroll challenge carries the device, the build, a 32-hex nonce, purpose=enroll, a
        // 64-hex pubhash and the cert, and the server answered 200.
        assertTrue(enroll, enroll.matches("GET /api/v1/access/challenge\\?device=" + DEVICE
                + "&app_build=250&nonce=[0-9a-f]{32}&purpose=enroll&pubhash=[0-9a-f]{64}&cert=" + CERT + " -> 200"));

        // A proof without a lease asks the server for a challenge, which is refused: nothing.
        assertEquals("", bridge("access_proof n1 " + DEVICE + " 250 " + CERT));
        // The challenge was asked for with the lease purpose.
        assertTrue(lastRequest("/api/v1/access/challenge").contains("&purpose=lease&"));
        // With the lease the page passed on, the proof is signed by the install key, once.
        String challenge = CERT.replace('0', 'f');
        // access_next hands over the lease challenge that the next proof uses.
        assertEquals("ok", bridge("access_next " + challenge + " 60 " + DEVICE));
        String proof = bridge("access_proof n2 " + DEVICE + " 250 " + CERT);
        // The proof is a query fragment holding exactly the challenge, a 64-hex public key hash
        // and a hex signature.
        Matcher m = Pattern.compile("&access_challenge=" + challenge
                + "&access_pub=([0-9a-f]{64})&access_sig=([0-9a-f]+)").matcher(proof);
        assertTrue(proof, m.matches());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The install key's alias; the test reads the same public key the app signed with.
        PublicKey pub = keys.getCertificate("csno-access-install-v1").getPublicKey();
        // access_pub must be the hex SHA-256 of the key's encoded form.
        assertEquals(AccessCrypto.toHex(MessageDigest.getInstance("SHA-256").digest(pub.getEncoded())), m.group(1));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(pub);
        // The signed bytes are rebuilt from purpose "lease", the challenge, nonce n2, the device,
        // build 250, the cert and the returned pubhash.
        check.update(AccessCrypto.buildSignedPayload("lease", challenge, "n2", DEVICE, 250, CERT, m.group(1)));
        // The returned signature must verify as SHA256withECDSA over that payload.
        assertTrue(check.verify(unhex(m.group(2))));
        // n3 gets an empty answer because n2 already used the lease.
        assertEquals("", bridge("access_proof n3 " + DEVICE + " 250 " + CERT));

        // The page's authentication state.
        assertEquals("ok", bridge("auth_state 1"));
        // auth_state 1 clears accessRequired, and auth_state 0 sets it again.
        assertFalse(ReportBridge.accessRequired);
        assertEquals("ok", bridge("auth_state 0"));
        assertTrue(ReportBridge.accessRequired);
        // The keyboard verbs reach the SDL side.
        assertEquals("ok", bridge("access_keyboard"));
        assertEquals("ok", bridge("access_hide_keyboard"));
        // The SDL side sees exactly one show and then one hide.
        assertEquals("[text input show 0 0 1 1, text input hide]", SDLActivity.received.toString());
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        // Two hex digits per byte; the input must have even length.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    @Test
    public void cardFormatAndVersionGate() throws Exception {
        String good = DEVICE + " 250 " + CERT + " ";
        // Without a card the command gets only "invalid".
        assertEquals("invalid", bridge("access_submit " + DEVICE + " 250 " + CERT));
        // A short device id, build 251 instead of 250, or an upper-case cert each fails the
        // context check.
        assertEquals("invalid context", bridge("access_submit dev-abc 250 " + CERT + " " + CARD));
        assertEquals("invalid context", bridge("access_submit " + DEVICE + " 251 " + CERT + " " + CARD));
        assertEquals("invalid context", bridge("access_submit " + DEVICE + " 250 " + CERT.toUpperCase() + " " + CARD));
        // Changing every '2' to '1' puts characters outside the card alphabet.
        assertEquals("invalid format", bridge("access_submit " + good + CARD.replace('2', '1')));
        // access_state reports the last refusal as "invalid".
        assertEquals("invalid", bridge("access_state"));
        assertEquals("invalid format", bridge("access_submit " + good + CARD.substring(1)));
        assertEquals("invalid format", bridge("access_submit " + good + "CSNO-" + CARD));
        // An author proof needs a well-formed requested nonce before anything is asked.
        assertEquals("", bridge("access_ack_proof n " + DEVICE + " 250 " + CERT + " bad/nonce"));
        // No challenge request was logged at all, so the bad nonce was refused without asking the
        // server.
        assertEquals("", lastRequest("/api/v1/access/challenge"));
    }

    @Test
    public void networkLossAndRegainReachTheEngine() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The activity registered the gate's lease as a network callback.
        assertTrue(shadow.getNetworkCallbacks().contains(CsnoNetworkGate.lease));
        Network network = cm.getActiveNetwork();
        NetworkCapabilities internet = new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // Giving the active network internet first, then idling, settles the gate as connected
        // before the events under test.
        shadow.setNetworkCapabilities(network, internet);
        idle();
        SDLActivity.received.clear();
        // received is cleared and accessRequired set false after settling, so only the loss and
        // the regain show up and the rise of accessRequired is visible.
        ReportBridge.accessRequired = false;

        // The network goes: after the 750 ms grace the engine is told, and access is required again.
        shadow.setDefaultNetworkActive(false);
        // onLost is delivered by hand to every registered callback.
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) callback.onLost(network);
        idle();
        assertTrue(ReportBridge.accessRequired);
        // It comes back: the engine retries its authentication.
        shadow.setDefaultNetworkActive(true);
        // The internet capabilities are set on the network again, as a copy, once the default
        // network is active.
        shadow.setNetworkCapabilities(network, new NetworkCapabilities(internet));
        idle();
        // The engine gets exactly the loss command and then the retry command, in that order.
        assertEquals("[cmd csno_auth_network_lost, cmd csno_auth_retry]", SDLActivity.received.toString());
    }

    private static void idle() {
        // Ten steps of 200 ms advance the main looper by 2 s, past the 750 ms grace, so delayed
        // posts due within that time run.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void signedDocumentsReachTheStandInAndAreRefused() throws Exception {
        // Dialog text read before any fetch is the bundled text, kept for comparison after the
        // refusal.
        String bundledTitle = DialogStore.getDialogText(activity, "upload", "title");
        assertFalse(bundledTitle.isEmpty());
        // refresh_runtime starts the runtime rules fetch on SignedRuntime.workerThread, which is
        // then joined for up to 20 s.
        assertEquals("ok", bridge("refresh_runtime"));
        SignedRuntime.workerThread.join(20000);
        // rulesThread is cleared so startRulesFetch begins a fresh fetch whose thread can be
        // joined.
        GpuDriverManager.rulesThread = null;
        GpuDriverManager.startRulesFetch(activity);
        GpuDriverManager.rulesThread.join(20000);

        // The b parameter of both requests is the app's version code.
        long build = GpuDriverManager.getAppVersionCode(activity);
        assertTrue(lastRequest("/api/v1/runtime_rules").matches(
                "GET /api/v1/runtime_rules\\?b=" + build + "&nonce=[0-9a-f]{32} -> 200"));
        assertTrue(lastRequest("/api/v1/gpu_rules").matches(
                "GET /api/v1/gpu_rules\\?b=" + build + "&nonce=[0-9a-f]{32} -> 200"));
        // Refused: no runtime rules (the switches stay open), the bundled dialogs, no GPU rules.
        assertEquals("{}", bridge("runtime_status"));
        // With no accepted rules, the self-test and feedback switches both read as enabled.
        assertTrue(SignedRuntime.isSelfTestEnabled() && SignedRuntime.isFeedbackEnabled());
        assertEquals(bundledTitle, DialogStore.getDialogText(activity, "upload", "title"));
        // No signed GPU rules file is stored, and reading the rules gives null.
        assertFalse(new File(activity.getFilesDir(), "gpu_rules_signed.dat").exists());
        assertNull(GpuDriverManager.readSignedGpuRules(activity));
        // runtime_status parses as a JSON object with no keys.
        assertEquals(0, new JSONObject(bridge("runtime_status")).length());
    }
}
