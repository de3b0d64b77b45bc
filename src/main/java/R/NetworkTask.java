/*
 * Runs one of several background jobs, chosen by kind: polling the server for a pending call (0),
 * reporting a push registration id (1), producing a device key proof for the web page (2), or
 * passing a Typeface to first (default). The network cases make blocking HTTP calls with 8-second
 * timeouts. Case 0 posts its result to the service's handler as an IncomingCallAlert, and case 2
 * passes its JSON to the activity's runScript. The two constructors store their arguments in
 * different fields, so first and second mean different things for each kind.
 */
package R;

import android.graphics.Typeface;

import com.lorrozo.chat.KeepAliveService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import k.Y;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * General constructor; kind sits between the two objects in the argument list.
     */
    public NetworkTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Shortcut for kind 1: the token goes to second and the registration id to first, the reverse
     * of the argument order.
     */
    public NetworkTask(String token, String registrationId) {
        this.kind = 1;
        this.second = token;
        this.first = registrationId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String token = (String) second;
                KeepAliveService service = (KeepAliveService) first;
                service.getClass();
                // These stay null when the reply is not 200 or no call is pending.
                String callId = null;
                String roomId = null;
                String callerName = null;
                boolean audioOnly = false;
                HttpURLConnection pendingConn = null;
                try {
                    pendingConn = (HttpURLConnection) new URL("https://www.messenger.example/api/call/pending").openConnection();
                    pendingConn.setConnectTimeout(8000);
                    pendingConn.setReadTimeout(8000);
                    pendingConn.setRequestMethod("GET");
                    pendingConn.setRequestProperty("Authorization", "Bearer " + token);
                    pendingConn.setRequestProperty("Cache-Control", "no-store");
                    if (pendingConn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(pendingConn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        JSONObject json = new JSONObject(sb.toString());
                        JSONArray arr = json.optJSONArray("pendingCalls");
                        if (arr != null && arr.length() > 0) {
                            // Only the first pending call is read; any other entries in the array
                            // are ignored.
                            JSONObject call = arr.optJSONObject(0);
                            if (call != null) {
                                // optString with a null fallback gives null for a missing key,
                                // which IncomingCallAlert reads as no call; the caller name falls
                                // back to a fixed placeholder.
                                callId = call.optString("callId", null);
                                roomId = call.optString("roomId", null);
                                callerName = call.optString("callerNickname", "有人");
                                audioOnly = call.optBoolean("audioOnly", false);
                            }
                        }
                    }
                    try {
                        // A failure while disconnecting is swallowed so that it cannot skip the
                        // post below.
                        pendingConn.disconnect();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                    // A failed or unreadable poll says nothing about the call, so the alert stays.
                    if (pendingConn != null) pendingConn.disconnect();
                    return;
                }
                // Posted on every poll that got a reply. IncomingCallAlert treats a null call id or
                // room id as no call and stops any ringing.
                service.handler.post(new IncomingCallAlert(
                        service, callId, roomId, callerName, audioOnly));
                return;
            }
            case 1: {
                String token = (String) this.second;
                String registrationId = (String) this.first;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("https://www.messenger.example/api/push/report-regid").openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setDoOutput(true);
                    // The body is built by concatenation; for example a regId of abc gives
                    // {"regId":"abc"}, sent as UTF-8 bytes.
                    byte[] body = ("{\"regId\":\"" + registrationId + "\"}").getBytes("UTF-8");
                    conn.getOutputStream().write(body);
                    // Reading the response code completes the request; the code itself is not
                    // checked, and any exception is dropped.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception ignored) {
                }
                return;
            }
            case 2: {
                String nonceHex = (String) this.second;
                DeviceBridge bridge = (DeviceBridge) this.first;
                // The alias carries the current time in milliseconds, so each proof uses a new key
                // entry.
                String alias = "lorrozo_dev_proof_" + System.currentTimeMillis();
                JSONObject proof = null;
                try {
                    proof = DeviceBridge.attestSignature(alias, nonceHex, true);
                } catch (Throwable failure) {
                    // Retry once under a new alias with the flag cleared.
                    DeviceBridge.deleteKeyAlias(alias);
                    // Adding 1 ms keeps the retry alias different from the first even when both
                    // are made in the same millisecond.
                    String teeAlias = "lorrozo_dev_proof_" + (System.currentTimeMillis() + 1);
                    try {
                        proof = DeviceBridge.attestSignature(teeAlias, nonceHex, false);
                    } catch (Throwable ignored) {
                    }
                    DeviceBridge.deleteKeyAlias(teeAlias);
                }
                // The first alias is deleted on both paths; the retry alias is deleted inside the
                // catch.
                DeviceBridge.deleteKeyAlias(alias);
                // If both attempts fail, a fallback object with ok set to false is sent, so the
                // page still gets a reply.
                if (proof == null) {
                    try {
                        proof = new JSONObject();
                        proof.put("ok", false);
                    } catch (Throwable ignore) {
                    }
                }
                String arg = proof.toString();
                // JSONObject.quote turns the JSON text into a JavaScript string literal, and the
                // && guard skips the call when the page defines no handler.
                String script = "window.__onDeviceProof && window.__onDeviceProof(" + JSONObject.quote(arg) + ")";
                bridge.activity.runScript(script);
                return;
            }
            default: {
                ((Y) first).b((Typeface) second);
                return;
            }
        }
    }
}
