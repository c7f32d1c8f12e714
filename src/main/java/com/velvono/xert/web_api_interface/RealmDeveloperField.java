/*
 * Stores one developer field description as a Realm record and defines the fixed set of such
 * fields in the nested Definition enum. Each Definition constant carries an id, base type, field
 * size, name and units, and the second constructor copies all five into a record. Reads and writes
 * go through the realmGet$ and realmSet$ accessors, which a Realm proxy subclass can override to
 * reach managed storage.
 */
package com.velvono.xert.web_api_interface;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_velvono_xert_web_api_interface_RealmDeveloperFieldRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmDeveloperField extends RealmObject
        implements com_velvono_xert_web_api_interface_RealmDeveloperFieldRealmProxyInterface {
    /**
     * Primary key, so at most one stored record exists per id; the Definition ids 0 to 8 are
     * distinct and fit in a byte.
     */
    @PrimaryKey
    public byte id;
    public byte base_type;
    public byte field_size;
    public String name;
    public String units;

    /**
     * Realm needs this no-argument constructor; when the instance is a Realm proxy, its object
     * context is injected before any field is touched.
     */
    public RealmDeveloperField() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmDeveloperField(Definition definition){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Values are copied through the setters rather than straight into the fields so that a
        // proxy overriding them receives the data.
        realmSet$id(definition.id);
        realmSet$base_type(definition.base_type);
        realmSet$field_size(definition.field_size);
        realmSet$name(definition.name);
        realmSet$units(definition.units);
    }

    @Override
    public byte realmGet$base_type() {
        return base_type;
    }

    @Override
    public byte realmGet$field_size() {
        return field_size;
    }

    @Override
    public byte realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$units() {
        return units;
    }

    @Override
    public void realmSet$base_type(byte base_type) {
        this.base_type = base_type;
    }

    @Override
    public void realmSet$field_size(byte field_size) {
        this.field_size = field_size;
    }

    @Override
    public void realmSet$id(byte id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$units(String units) {
        this.units = units;
    }

    public enum Definition {
        MPA(0, "MPA", "watts"),
        STRAIN(1, "str", "kilojoules"),
        FOCUS(2, "foc", "seconds"),
        TARGET_POWER(3, "tgt", "watts"),
        POWERMATCH_SLOPE(4, "pm", ""),
        POWERMATCH_INTERCEPT(5, "pb", ""),
        POWERMATCH_TARGET(6, "ptgt", "w"),
        POWERMATCH_EXTERNAL_POWER(7, "px", "w"),
        POWERMATCH_TRAINER_POWER(8, "ptp", "w");

        public final byte id;
        public final byte base_type;
        public final byte field_size;
        public final String name;
        public final String units;

        Definition(int id, byte base_type, byte field_size, String name, String units){
            this.id = (byte) id;
            this.base_type = base_type;
            this.field_size = field_size;
            this.name = name;
            this.units = units;
        }

        /**
         * Every constant uses this form, so each gets base type 0x88 and field size 4, and only
         * id, name and units differ; the int id is narrowed to a byte by the full constructor.
         */
        Definition(int id, String name, String units) {
            this(id, (byte) 0x88, (byte) 4, name, units);
        }
    }
}
