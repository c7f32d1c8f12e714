/*
 * Stores a parameter whose value is text rather than a number, keyed by a unique display label and
 * grouped by category. The Realm proxy accessors map straight onto the three public fields.
 */
package com.velvono.xert.Parameters;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_Parameters_RealmStringParameterRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm string parameter
 */

public class RealmStringParameter extends RealmObject implements com_velvono_xert_Parameters_RealmStringParameterRealmProxyInterface {

    /**
     * The label is the primary key, so each label names at most one stored string parameter.
     */
    @PrimaryKey
    public String displayLabel;
    public String category;
    public String val;

    /**
     * Realm proxy instances get their object context injected here; an object made with new does
     * not.
     */
    public RealmStringParameter() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$displayLabel() {
        return displayLabel;
    }

    @Override
    public String realmGet$val() {
        return val;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$displayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    @Override
    public void realmSet$val(String val) {
        this.val = val;
    }
}
