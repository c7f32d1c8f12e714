/*
 * Signs a user in against the server's oauth/token endpoint, keeps the user and the tokens in
 * Realm, and sends authenticated requests with those tokens. loginAsync and refresh post a form
 * through requestToken, and setTokens writes the answer into the RealmAuth row keyed by
 * getCurrentUserKey. Every other call goes through request, which first gets a token from
 * getAccessToken (renewing it through refresh when it is near expiry) and then enqueues the call
 * on the shared OkHttpClient with a Bearer header. getJson, uploadFit, getWorkouts, postLogs and
 * postTelemetry only shape the path, the body and the answer around request. State is shared
 * through the static client and the RealmUserKey and RealmAuth rows, so a login or logout changes
 * what every later request sends.
 */
package com.velvono.xert.web_api_interface;

import android.content.Context;

import com.velvono.libxert.ICallback;
import com.velvono.xert.DefaultParameters;
import com.velvono.xert.MyApplication;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Utils.Database;
import com.velvono.xert.pro.R;
import com.calvifen.observer.UploadProgressEventListener;
import com.velvono.xert.Events.UploadProgressEvent;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the account's server (oauth/... paths). The signed-in user is the stored RealmUserKey;
 * the tokens sit in the RealmAuth row found by getCurrentUserKey. Callbacks run on okhttp's
 * threads unless the stored token answers at once.
 */
public class XertAuthHelper {

    /**
     * Content type of the log array that postLogs sends.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type that uploadFit's streamed body reports.
     */
    public static final MediaType FIT = MediaType.parse("application/octet-stream");
    /**
     * Shared by every instance; all calls are enqueued on it, so their callbacks arrive on its
     * worker threads.
     */
    public static final OkHttpClient client = new OkHttpClient();

    /**
     * Keeps the last workout list the server sent in a file of the app's cache folder.
     */
    public static class WorkoutCache {
        /**
         * File name inside the app's cache folder; each WorkoutCache instance reads and writes
         * only this one file.
         */
        public final String name;

        public WorkoutCache(String name) {
            this.name = name;
        }

        /**
         * Null stands for both a missing file and a read error, so callers treat either as having
         * no cache; an empty file gives "" rather than null.
         */
        public String read(Context context) {
            File file = new File(context.getCacheDir(), name);
            try {
                return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Overwrites the whole file; a failure is only printed, so a later read may still return
         * the older list.
         */
        public void write(Context context, String text) {
            try {
                Files.write(new File(context.getCacheDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "https://host/", the host from the server_host setting.
     */
    public String getServer() {
        // Paths are appended after the trailing slash, so callers pass them without a leading "/",
        // as in "oauth/token".
        return "https://" + Database.instance().app.getString(R.string.server_host) + "/";
    }

    /**
     * Takes the first RealmUserKey row; loginAsync clears all rows before creating one, so there
     * is at most one after a login.
     */
    public static String getUser() {
        Realm realm = Realm.getDefaultInstance();
        RealmUserKey user = realm.where(RealmUserKey.class).findFirst();
        String name = (user == null) ? null : user.realmGet$username();
        realm.close();
        return name;
    }

    /**
     * Null when nobody is signed in.
     */
    public static String getCurrentUserKey() {
        Realm realm = Realm.getDefaultInstance();
        RealmUserKey user = realm.where(RealmUserKey.class).findFirst();
        // The key is recomputed from the stored salt and username on every call rather than being
        // stored in the user row.
        String key = (user == null) ? null : getCurrentUserKey(user.realmGet$salt(), user.realmGet$username());
        realm.close();
        return key;
    }

    /**
     * SHA-256 of salt and username in hex, so the auth row does not show the name.
     */
    public static String getCurrentUserKey(String salt, String user) {
        try {
            // The salt goes in front of the name, and the 32-byte digest turns into 64 lowercase
            // hex characters, because "%02x" writes each byte, negative ones too, as exactly two
            // digits.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + user).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) key.append(String.format("%02x", b));
            return key.toString();
        } catch (Exception e) {
            // SHA-256 is an algorithm every Java platform must provide, so this only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets the user and the user's tokens.
     */
    public static void logout() throws IOException {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The auth row is found before the user rows are deleted, because its key is derived from
        // the user row; in the other order, currentAuth would search with a null key.
        RealmAuth auth = currentAuth(realm);
        if (auth != null) auth.deleteFromRealm();
        // Removes every RealmUserKey row, not only the one currentAuth used.
        realm.delete(RealmUserKey.class);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Signs in with the password grant; a new salt keys the user's RealmAuth row.
     */
    public void loginAsync(Context context, final String username, String password, final ICallback<Boolean> callback) {
        FormBody form = new FormBody.Builder().add("grant_type", "password")
                .add("username", username).add("password", password).build();
        requestToken(form, new ICallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject tokens) {
                // Null tokens mean refused, unreachable or unparseable; e carries the cause and
                // nothing stored is touched.
                if (tokens == null) {
                    callback.onResult(e, false);
                    return;
                }
                try {
                    // Clears the previous user and their tokens in a transaction of its own that
                    // is committed before the new one begins.
                    logout();
                    // A new salt on each login means the same user gets a different RealmAuth key
                    // every time they sign in.
                    String salt = UUID.randomUUID().toString();
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        RealmUserKey user = realm.createObject(RealmUserKey.class);
                        user.realmSet$username(username);
                        user.realmSet$salt(salt);
                        // The hash is the row's primary key, so currentAuth can find it again from
                        // the user row created just above.
                        RealmAuth auth = realm.createObject(RealmAuth.class, getCurrentUserKey(salt, username));
                        JSONArray groups = tokens.optJSONArray("groups");
                        // Groups are optional and give an empty array when absent; the byte cast
                        // keeps only the low 8 bits, so 200 is stored as -56 and 300 as 44.
                        byte[] gids = new byte[groups == null ? 0 : groups.length()];
                        for (int i = 0; i < gids.length; i++) gids[i] = (byte) groups.getInt(i);
                        auth.realmSet$groups(gids);
                        // Throws when access_token, refresh_token or expires_in is missing; the
                        // previous user was already removed by logout, so a failure here leaves
                        // nobody signed in.
                        setTokens(auth, tokens);
                        realm.commitTransaction();
                    } catch (Exception inner) {
                        // Cancels before rethrowing so the instance is not closed with a
                        // transaction still open.
                        realm.cancelTransaction();
                        throw inner;
                    } finally {
                        realm.close();
                    }
                    // Runs after the Realm is closed and on okhttp's thread, like the failure path
                    // below.
                    callback.onResult(null, true);
                } catch (Exception ex) {
                    callback.onResult(ex, false);
                }
            }
        });
    }

    /**
     * Signs in again with the stored refresh token: callback, then renewed, is told whether the
     * server renewed the tokens (false with none stored).
     */
    public void authWithStoredTokenAsync(Context context, final ICallback<Boolean> callback, final ICallback<Boolean> renewed) {
        refresh(new ICallback<String>() {
            @Override
            public void onResult(Exception e, String token) {
                // Both callbacks get the same values; with no stored auth, refresh answers (null,
                // null) at once, so both receive false on the caller's thread.
                callback.onResult(e, token != null);
                renewed.onResult(e, token != null);
            }
        });
    }

    /**
     * The stored access token, renewed first when it is about to expire; null when signed out or
     * refused.
     */
    public void getAccessToken(ICallback<String> callback) {
        Realm realm = Realm.getDefaultInstance();
        RealmAuth auth = currentAuth(realm);
        // Fresh means more than 60000 ms left: a token expiring at now + 90 s is used as it is,
        // one expiring at now + 30 s is renewed first. With no auth row the answer is null, and no
        // request is made.
        boolean fresh = auth == null || auth.realmGet$expires() > System.currentTimeMillis() + 60000;
        String token = (auth == null) ? null : auth.realmGet$access_token();
        // The token is read before close because a Realm object can't be accessed after its
        // instance is closed.
        realm.close();
        if (fresh) {
            // Here the callback runs on the caller's thread, unlike the refresh path.
            callback.onResult(null, token);
        } else {
            refresh(callback);
        }
    }

    /**
     * Fetches the athlete's signature and keeps it in the Dashboard and Physiology parameters.
     * Blocks until the answer is stored; the subscription is left as it is.
     */
    public void updateSignature() {
        // Counted down on every path of the callback, parse errors included, so await returns once
        // request has answered.
        final CountDownLatch done = new CountDownLatch(1);
        request("oauth/signature", null, new ICallback<String>() {
            @Override
            public void onResult(Exception e, String text) {
                try {
                    if (text != null) {
                        JSONObject athlete = new JSONObject(text);
                        // A missing signature throws here, before any setter, so an incomplete
                        // answer then leaves the parameters untouched.
                        JSONObject signature = athlete.getJSONObject("signature");
                        DefaultParameters parameters = new DefaultParameters();
                        parameters.firstName.setValue(athlete.optString("first_name"));
                        parameters.lastName.setValue(athlete.optString("last_name"));
                        parameters.athleteType.setValue(athlete.optString("athlete_type"));
                        parameters.avatarUrl.setValue(athlete.optString("avatar"));
                        // Unit falls back to "metric"; the other optString calls give "" when a
                        // field is absent.
                        parameters.unit.setValue(athlete.optString("unit", "metric"));
                        parameters.freshness.setValue(athlete.optString("freshness"));
                        parameters.pusherChannel.setValue(athlete.optString("pusher_channel"));
                        parameters.trainingStatus.setValue(athlete.optDouble("training_status", 0));
                        // getDouble throws when weight is missing; the fields set above keep their
                        // new values, and those below keep their old ones.
                        parameters.mAthleteParameters.BodyMass.setValue(athlete.getDouble("weight"));
                        parameters.mAthleteParameters.CriticalPower.setValue(signature.getDouble("tp"));
                        // hie comes in J; this setter takes kJ
                        parameters.mAthleteParameters.wPrime.setValue(signature.getDouble("hie") / 1000.0);
                        parameters.mAthleteParameters.Pmax.setValue(signature.getDouble("pp"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                done.countDown();
            }
        });
        try {
            // If the token lookup answered at once with null, countDown has already run and this
            // returns immediately.
            done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file as the body; progress goes out as UploadProgressEvents.
     */
    public void uploadFit(String name, final File file, Context context, final ICallback<Boolean> callback) {
        // Streams the file from disk in chunks instead of building the whole body in memory.
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return FIT;
            }

            @Override
            public long contentLength() {
                // The known length lets okhttp send a Content-Length header before the bytes.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    long sent = 0;
                    // Each read moves up to 8192 bytes into the sink's buffer, which is flushed
                    // before progress is posted. For a 20000-byte file, the chunks are 8192, 8192
                    // and 3616, giving 40, 81 and 100 percent.
                    for (long n; (n = source.read(sink.buffer(), 8192)) != -1; ) {
                        sent += n;
                        sink.flush();
                        // Math.max keeps the division defined when the file length is zero.
                        UploadProgressEventListener.post(new UploadProgressEvent("Uploading", file.getPath(), (int) (100 * sent / Math.max(1, file.length()))));
                    }
                }
            }
        };
        try {
            // Encoding keeps spaces and "&" in the name from breaking the query; its
            // UnsupportedEncodingException is an IOException, hence the catch below.
            request("oauth/upload?name=" + URLEncoder.encode(name, "UTF-8"), body, new ICallback<String>() {
                @Override
                public void onResult(Exception e, String text) {
                    // Success is any 2xx answer; the answer's text itself is ignored.
                    callback.onResult(e, text != null);
                }
            });
        } catch (IOException e) {
            callback.onResult(e, false);
        }
    }

    public void uploadFit(String name, File file, Context context, final OnProgressListener listener) {
        uploadFit(name, file, context, new ICallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean uploaded) {
                // uploaded is never null here, since the method above passes only true or false;
                // progress is not forwarded to this listener.
                if (uploaded) listener.onComplete();
                else listener.onFail();
            }
        });
    }

    public void postLogs(JSONArray logs) {
        // With a null callback, the answer and any error are dropped.
        request("oauth/logs", RequestBody.create(JSON, logs.toString()), null);
    }

    /**
     * The ride's live values for the remote player listening on channel.
     */
    public void postTelemetry(Map map, String channel) {
        FormBody.Builder form = new FormBody.Builder().add("channel", channel);
        // Every entry becomes a form field through String.valueOf, so a null value is sent as
        // "null"; a map {power=250} adds power=250 after channel.
        for (Object key : map.keySet()) form.add(String.valueOf(key), String.valueOf(map.get(key)));
        request("oauth/telemetry", form.build(), null);
    }

    /**
     * refresh: ask the server even when a list is cached. The list is cached; without an answer
     * the cached one is used. Only a running service's ShiftController can make Workouts, so
     * without one the list is empty.
     */
    public void getWorkouts(final Context context, final ICallback<List<WorkoutMeasurement.Workout>> callback, boolean refresh) {
        // The application may be gone, in which case nothing is cached and every call goes to the
        // server.
        MyApplication app = MyApplication.get(context).get();
        final WorkoutCache cache = (app == null) ? null : app.workoutCache;
        // A cached list is answered on the caller's thread without a token or network call.
        if (!refresh && cache != null && cache.read(context) != null) {
            callback.onResult(null, workouts(context, cache.read(context)));
            return;
        }
        request("oauth/workouts", null, new ICallback<String>() {
            @Override
            public void onResult(Exception e, String text) {
                // Only a successful answer overwrites the cache; on failure the cached text is
                // used, and the error e is passed along with the list.
                if (text != null && cache != null) cache.write(context, text);
                if (text == null && cache != null) text = cache.read(context);
                // Null only when neither the server nor the cache gave any text.
                callback.onResult(e, (text == null) ? null : workouts(context, text));
            }
        });
    }

    /**
     * The server's answer is {"workouts": [entry, ...]}, each entry shaped like getSelectedWorkout's.
     */
    public List<WorkoutMeasurement.Workout> workouts(Context context, String text) {
        final List<WorkoutMeasurement.Workout> list = new ArrayList<>();
        final JSONArray entries;
        try {
            entries = new JSONObject(text).getJSONArray("workouts");
        } catch (Exception e) {
            // An answer that is not an object with a "workouts" array gives an empty list, not an
            // error.
            return list;
        }
        // The list is returned right after this call: it holds entries only if on_available has
        // run by then, and any later run adds to the same list object.
        ShiftController.request(context, new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController shifty) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    list.add(new WorkoutMeasurement.Workout(shifty, entry.optString("workout_id"), entry.optString("workout"), entry.optJSONObject("info")));
                }
            }
        });
        return list;
    }

    /**
     * {workout_id, workout, start_date, chat_channel, group_id, info}, or {} with none selected.
     */
    public void getSelectedWorkout(Context context, final ICallback<JSONObject> callback) {
        getJson("oauth/selected_workout", callback);
    }

    /**
     * {activities: [{path, name, start_date}, ...], more}: the newest count activities, newest
     * first; more when the server holds older ones.
     */
    public void getActivities(int count, final ICallback<JSONObject> callback) {
        // count goes into the query as it is, so the server decides how zero or negative values
        // behave.
        getJson("oauth/activity?count=" + count, callback);
    }

    /**
     * One activity's values: {path, name, start_date, activity_type, duration, distance, xss, ...}.
     */
    public void getActivity(String path, final ICallback<JSONObject> callback) {
        // path is appended unencoded, so it must already be in URL form, as in the path values
        // that getActivities returns.
        getJson("oauth/activity/" + path, callback);
    }

    public void getJson(String path, final ICallback<JSONObject> callback) {
        request(path, null, new ICallback<String>() {
            @Override
            public void onResult(Exception e, String text) {
                try {
                    // An answer that is not a JSON object, such as an array, reaches the callback
                    // as an exception with null.
                    callback.onResult(e, (text == null) ? null : new JSONObject(text));
                } catch (Exception ex) {
                    callback.onResult(ex, null);
                }
            }
        });
    }

    /**
     * Sends path with the access token, as a POST of body or a GET when body is null. callback,
     * if any, gets the answer's text, or null when signed out, refused or unreachable.
     */
    public void request(final String path, final RequestBody body, final ICallback<String> callback) {
        getAccessToken(new ICallback<String>() {
            @Override
            public void onResult(Exception e, String token) {
                // A null token covers a signed-out user, a refused renewal and a failed network
                // call; e, if any, comes from the renewal.
                if (token == null) {
                    if (callback != null) callback.onResult(e, null);
                    return;
                }
                Request.Builder builder = new Request.Builder().url(getServer() + path)
                        .header("Authorization", "Bearer " + token);
                // Request.Builder defaults to GET; post switches the method only when a body is
                // given.
                if (body != null) builder.post(body);
                client.newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback != null) callback.onResult(e, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String text;
                        try {
                            // The body is read before the status is checked, so a refusal carries
                            // the server's text: a 401 with "bad token" becomes IOException("401
                            // bad token").
                            text = response.body().string();
                        } catch (IOException ex) {
                            if (callback != null) callback.onResult(ex, null);
                            return;
                        }
                        // Even without a callback, the body has been fully read, and string()
                        // closes it.
                        if (callback == null) return;
                        if (response.isSuccessful()) callback.onResult(null, text);
                        else callback.onResult(new IOException(response.code() + " " + text), null);
                    }
                });
            }
        });
    }

    /**
     * Renews the tokens with the stored refresh token; callback gets the new access token.
     */
    public void refresh(final ICallback<String> callback) {
        Realm realm = Realm.getDefaultInstance();
        RealmAuth stored = currentAuth(realm);
        String refreshToken = (stored == null) ? null : stored.realmGet$refresh_token();
        // Closed before the network call, since only the refresh token string is needed
        // afterwards.
        realm.close();
        if (stored == null) {
            callback.onResult(null, null);
            return;
        }
        FormBody form = new FormBody.Builder().add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken).build();
        requestToken(form, new ICallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject tokens) {
                String token = null;
                if (tokens != null) {
                    // A new instance on okhttp's thread, because Realm instances are bound to the
                    // thread that opened them.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // Looked up again because the user may have changed during the call; after a
                    // logout, auth is null, nothing is written, and the callback gets a null
                    // token.
                    RealmAuth auth = currentAuth(realm);
                    try {
                        if (auth != null) token = setTokens(auth, tokens);
                        realm.commitTransaction();
                    } catch (Exception ex) {
                        // A parse failure in setTokens replaces e, so the callback sees why no
                        // token was stored.
                        e = ex;
                        realm.cancelTransaction();
                    }
                    realm.close();
                }
                callback.onResult(e, token);
            }
        });
    }

    /**
     * POSTs form to oauth/token; callback gets the answer, or null when refused or unreachable.
     */
    public void requestToken(FormBody form, final ICallback<JSONObject> callback) {
        // Sent without an Authorization header; the form alone carries the grant.
        Request request = new Request.Builder().url(getServer() + "oauth/token").post(form).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(e, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String text = response.body().string();
                    // A success whose body is not JSON ends in the catch below and reaches the
                    // callback as an exception with null.
                    if (response.isSuccessful()) callback.onResult(null, new JSONObject(text));
                    else callback.onResult(new IOException(response.code() + " " + text), null);
                } catch (Exception e) {
                    callback.onResult(e, null);
                }
            }
        });
    }

    /**
     * Inside a transaction. Returns the access token.
     */
    public static String setTokens(RealmAuth auth, JSONObject tokens) throws Exception {
        // If refresh_token or expires_in is missing, the throw comes after access_token was set;
        // callers then cancel their transaction, which undoes that write.
        auth.realmSet$access_token(tokens.getString("access_token"));
        auth.realmSet$refresh_token(tokens.getString("refresh_token"));
        // expires_in is in seconds: 3600 received at time T gives T + 3600000 ms, and
        // getAccessToken renews from 60 s before that.
        auth.realmSet$expires(System.currentTimeMillis() + tokens.getLong("expires_in") * 1000);
        return tokens.getString("access_token");
    }

    /**
     * The signed-in user's RealmAuth row in realm, or null.
     */
    public static RealmAuth currentAuth(Realm realm) {
        // The key is recomputed from the user row on each call; with no user it is null, and the
        // lookup searches for a null key.
        return realm.where(RealmAuth.class).equalTo("key", getCurrentUserKey()).findFirst();
    }
}
