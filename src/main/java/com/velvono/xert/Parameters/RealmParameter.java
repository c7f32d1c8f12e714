/*
 * Describes one stored numeric parameter: a unique display label, a category and a double value.
 * The Realm proxy accessors read and write these public fields directly, so setting a field and
 * calling the matching setter have the same effect.
 */
package com.velvono.xert.Parameters;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_Parameters_RealmParameterRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * RealmParameter contains the information necessary to store a parameter in realm.
 */

public class RealmParameter extends RealmObject implements com_velvono_xert_Parameters_RealmParameterRealmProxyInterface {

    /**
     * As the primary key, the display label identifies the record, so two parameters with the same
     * label refer to one stored entry.
     */
    @PrimaryKey
    public String displayLabel;
    public String category;
    public double val;

    /**
     * The object context is injected only when Realm builds this as a proxy; a plain new instance
     * skips it.
     */
    public RealmParameter() {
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
    public double realmGet$val() {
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
    public void realmSet$val(double val) {
        this.val = val;
    }
}
