package com.velvono.xert.web_api_interface;

import android.app.Activity;
import android.content.Context;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Util;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Strava link. Its token is kept in the RealmAuth row keyed KEY. Strava's sign-in page is not
 * rebuilt here, so login only reports whether a token is stored, and uploads are tried only with
 * one.
 */
public class StravaAuthHelper {
    public static final String KEY = "strava";

    public static String getStoredAccessToken() {
        Realm realm = Realm.getDefaultInstance();
        RealmAuth auth = realm.where(RealmAuth.class).equalTo("key", KEY).findFirst();
        String token = (auth == null) ? null : auth.realmGet$access_token();
        realm.close();
        return token;
    }

    /**
     * Drops the token and the sign-in page's cookies.
     */
    public static void logout(Context context) throws IOException {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmAuth auth = realm.where(RealmAuth.class).equalTo("key", KEY).findFirst();
        if (auth != null) auth.deleteFromRealm();
        realm.commitTransaction();
        realm.close();
        Util.ClearCookies(context);
    }

    /**
     * Strava's sign-in page, which interactive would open, is not rebuilt: signed in only with a
     * stored token.
     */
    public static void login(Activity activity, ICallback<Boolean> callback, boolean interactive) {
        callback.onResult(null, getStoredAccessToken() != null);
    }

    /**
     * Posts the file to the uploads path on the server setting's host; false without a token.
     */
    public static void uploadFit(File file, String name, Context context, final ICallback<Boolean> callback, boolean interactive) {
        String token = getStoredAccessToken();
        if (token == null) {
            callback.onResult(null, false);
            return;
        }
        try {
            Request request = new Request.Builder()
                    .url(new XertAuthHelper().getServer() + "api/v3/uploads?data_type=fit&name=" + URLEncoder.encode(name, "UTF-8"))
                    .header("Authorization", "Bearer " + token)
                    .post(RequestBody.create(XertAuthHelper.FIT, file)).build();
            XertAuthHelper.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResult(e, false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                    callback.onResult(null, response.isSuccessful());
                }
            });
        } catch (IOException e) {
            callback.onResult(e, false);
        }
    }
}
