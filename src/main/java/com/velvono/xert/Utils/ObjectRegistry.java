/*
 * Passes objects between screens through one shared map keyed by string. get returns the value and
 * removes it, so each value that is set is read once. A second get, or a key never set, returns
 * null.
 */
package com.velvono.xert.Utils;

import java.util.HashMap;

public class ObjectRegistry {
    public static ObjectRegistry Instance = null;

    public static ObjectRegistry instance() {
        if (Instance==null) {
            Instance = new ObjectRegistry();
        }
        return Instance;
    }

    public HashMap<String,Object> objects;

    public ObjectRegistry() {
        objects = new HashMap<>();
    }

    public void set(String key,Object object) {
        objects.put(key,object);
    }

    public Object get(String key) {
        Object object = objects.get(key);

        if (object!=null)
            objects.remove(key);

        return object;
    }
}
