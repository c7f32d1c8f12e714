/*
 * Log record kept in Realm as a timestamp plus JSON text holding the event name, message and
 * metadata; toJson parses it back and adds the timestamp as epoch milliseconds.
 */
package com.velvono.xert.Model;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_Model_RealmLogEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmLogEntry extends RealmObject implements com_velvono_xert_Model_RealmLogEntryRealmProxyInterface {
    public String json;
    public Date timestamp;

    public RealmLogEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * If building the JSON fails, an empty string is stored instead of a partial document.
     */
    public void set(Date timestamp, String event, String message, JSONObject data) {
        realmSet$timestamp(timestamp);

        JSONObject root = new JSONObject();
        try {
            root.put("event", event);
            root.put("message", message);
            root.put("metadata", data);

            realmSet$json(root.toString());
        } catch (JSONException e) {
            realmSet$json("");
        }
    }

    /**
     * Throws JSONException when the stored text is not a JSON object; set must have run first so
     * timestamp is not null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj =  new JSONObject(realmGet$json());
        obj.put("timestamp", realmGet$timestamp().getTime());
        return obj;
    }

    public String realmGet$json() {
        return json;
    }

    public Date realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$json(String json) {
        this.json = json;
    }

    public void realmSet$timestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
