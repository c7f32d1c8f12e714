/*
 * Keeps one persistent string per uuid in Realm, a small key-value store that fills in a default
 * on first read. get and set each open the default Realm and look the row up by its uuid primary
 * key. They write inside a transaction when needed and close the Realm before returning.
 */
package com.velvono.xert;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_RealmDataCellReferenceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmDataCellReference extends RealmObject
        implements com_velvono_xert_RealmDataCellReferenceRealmProxyInterface {
    public String reference;

    @PrimaryKey
    public String uuid;

    public RealmDataCellReference() {
        // Realm proxy instances need their object context injected when constructed.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Read-or-create: a missing uuid is stored with defaultValue, and that value is returned. For
     * example, get("a","x") then set("a","y") then get("a","x") returns "y".
     */
    public static String get(String uuid, String defaultValue) {
        String result = defaultValue;

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmDataCellReference> refQuery = realm.where(RealmDataCellReference.class);
        refQuery.equalTo("uuid", uuid);

        RealmDataCellReference ref = refQuery.findFirst();
        if (ref == null) {
            realm.beginTransaction();
            ref = realm.createObject(RealmDataCellReference.class, uuid);
            ref.realmSet$reference(defaultValue);
            realm.commitTransaction();
        } else {
            result = ref.realmGet$reference();
        }

        realm.close();

        return result;
    }

    public static String set(String uuid, String value) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmDataCellReference> refQuery = realm.where(RealmDataCellReference.class);
        refQuery.equalTo("uuid", uuid);

        RealmDataCellReference ref = refQuery.findFirst();
        // Upsert: the row is created with the uuid as its primary key when absent, then its
        // reference is overwritten.
        realm.beginTransaction();
        if (ref == null) {
            ref = realm.createObject(RealmDataCellReference.class, uuid);
        }
        ref.realmSet$reference(value);
        realm.commitTransaction();

        realm.close();

        return value;
    }

    @Override
    public String realmGet$reference() {
        return reference;
    }

    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public void realmSet$reference(String reference) {
        this.reference = reference;
    }

    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }
}
