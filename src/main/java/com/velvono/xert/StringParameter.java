/*
 * Keeps one named string setting in sync with a Realm record keyed by its display label.
 * Construction loads at once: if no record exists, one is written holding the category and the
 * default value. If a record exists, a non-empty stored value replaces the default. Edits through
 * the dialog or setValue update the field and then save.
 */
package com.velvono.xert;

import android.content.Context;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Parameters.RealmStringParameter;

import io.realm.Realm;
import io.realm.RealmQuery;

public class StringParameter extends ParameterType {

    public String val;

    public StringParameter(String displayLabel, String category, String val, int sortOrder,ParameterType.Group... groups) {
        super(displayLabel, 0, 0, 0, 0, category, null, sortOrder, groups);
        this.val = val;
        // Runs inside the constructor, so val already reflects storage when construction finishes.
        load();
    }

    @Override
    public void save() {
        // The lookup and any creation happen inside one transaction, so the record found or
        // created is the one that gets updated.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmQuery<RealmStringParameter> query = realm.where(RealmStringParameter.class);
        query.equalTo("displayLabel" ,this.displayLabel);
        RealmStringParameter realmParameter = query.findFirst();
        if (realmParameter == null) {
            realmParameter = realm.createObject(RealmStringParameter.class, this.displayLabel);
            // Category is written only when the record is new; an existing record keeps its stored
            // category.
            realmParameter.realmSet$category( category ); // set default
        }
        realmParameter.realmSet$val( val ); // overwrite default if it exists
        realm.commitTransaction();
        realm.close();
    }

    @Override
    public void load() {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmStringParameter> query = realm.where(RealmStringParameter.class);
        query.equalTo("displayLabel" , this.displayLabel);
        RealmStringParameter realmParameter = query.findFirst();
        if (realmParameter == null) {
            realm.beginTransaction();
            realmParameter = realm.createObject(RealmStringParameter.class, this.displayLabel);
            realmParameter.realmSet$category( category );
            realmParameter.realmSet$val( val );
            realm.commitTransaction();
        }else if( null != realmParameter.realmGet$val() && !realmParameter.realmGet$val().isEmpty()){
            val = realmParameter.realmGet$val();
        }
        realm.close();
    }

    @Override
    public String toString() {
        return val;
    }

    public void edit(Context context, final ICallback<String> on_edit_complete) {
        ParameterEntry.createParameterInterface(context, displayLabel, val, new ICallback<String>() {
            @Override
            public void onResult(Exception err, String value) {
                // The value from the entry dialog is saved before the caller's callback runs, and
                // the callback receives the same error and value.
                val = value;
                save();
                on_edit_complete.onResult(err, value);
            }
        });
    }

    public void setValue(String value) {
        this.val = value;
        save();
    }

}
