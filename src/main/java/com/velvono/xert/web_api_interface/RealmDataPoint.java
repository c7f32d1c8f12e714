package com.velvono.xert.web_api_interface;

import io.realm.RealmObject;
import io.realm.com_velvono_xert_web_api_interface_RealmDataPointRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One recorded point of an activity: its time in ms and a payload in native byte order that starts
 * with the type byte. write() lays out the record the native FIT writer reads: the timestamp as a
 * long, then the payload (at most 40 bytes).
 */
public class RealmDataPoint extends RealmObject
        implements com_velvono_xert_web_api_interface_RealmDataPointRealmProxyInterface {
    public long timestamp;
    public byte[] payload;

    public RealmDataPoint() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The type byte, then each value as a double: one for a measurement, latitude, longitude and
     * altitude for LOCATION, none for LAP and the SESSION types.
     */
    public RealmDataPoint(long timestamp, Type type, double... values) {
        this();
        ByteBuffer b = allocate(1 + 8 * values.length).put(type.getVal());
        for (double v : values) {
            b.putDouble(v);
        }
        set(timestamp, b);
    }

    /**
     * An EVENT: the FIT event and event type as shorts.
     */
    public RealmDataPoint(long timestamp, Type type, int event, int eventType) {
        this();
        set(timestamp, allocate(5).put(type.getVal()).putShort((short) event).putShort((short) eventType));
    }

    /**
     * A developer field value: the field id, then the float.
     */
    public RealmDataPoint(long timestamp, RealmDeveloperField.Definition def, float value) {
        this();
        set(timestamp, allocate(6).put(Type.DEV_FIELD_FLOAT32.getVal()).put(def.id).putFloat(value));
    }

    /**
     * A WORKOUT_REFERENCE: the workout's path in UTF-8, cut to 31 bytes and ended by a zero byte.
     */
    public RealmDataPoint(long timestamp, String path) {
        this();
        byte[] text = path.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(31, text.length);
        set(timestamp, allocate(1 + n + 1).put(Type.WORKOUT_REFERENCE.getVal()).put(text, 0, n));
    }

    private static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private void set(long timestamp, ByteBuffer b) {
        realmSet$timestamp(timestamp);
        realmSet$payload(b.array());
    }

    public Type getType() {
        return Type.valueOf(realmGet$payload()[0]);
    }

    public void write(ByteBuffer buffer) {
        buffer.putLong(realmGet$timestamp());
        buffer.put(realmGet$payload());
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public byte[] realmGet$payload() {
        return payload;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$payload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The values are stored in the payloads and read by the native writer, so they never change.
     */
    public enum Type {
        SPEED(0), DISTANCE(1), CADENCE(2), HEARTRATE(3), POWER(4), LOCATION(5), EVENT(6), LAP(7),
        SESSION_GENERIC(8), SESSION_CYCLING(9), SESSION_RUNNING(10), SESSION_SWIMMING(11),
        DEV_FIELD_FLOAT32(12), WORKOUT_REFERENCE(13);

        private final byte val;

        Type(int val) {
            this.val = (byte) val;
        }

        public byte getVal() {
            return val;
        }

        /**
         * null for a value no type has.
         */
        public static Type valueOf(int val) {
            for (Type type : values()) {
                if (type.val == val) {
                    return type;
                }
            }
            return null;
        }
    }

    public interface IRealmDataPoint {
        RealmDataPoint toRealm();
    }
}
