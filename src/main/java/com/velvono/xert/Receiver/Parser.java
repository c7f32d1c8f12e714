/*
 * Base for device parsers and the events they emit. A parser holds a weak reference to the service
 * and the device it belongs to. It also keeps two lists caching which sensor capabilities it has
 * claimed or ruled out; setDevice must run before any uncached capability query. Readings become
 * ParsedDataEvent subclasses whose post asks the application to record them and then pushes them
 * to a per-type listener, and some map themselves to stored data points through toRealm.
 * CalculatedSpeed and CadenceCalculator turn cumulative revolution counts and times into rates and
 * emit cadence events.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.view.View;

import com.velvono.libxert.ICallback;
import com.velvono.xert.MainService;
import com.velvono.xert.MyApplication;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.velvono.xert.web_api_interface.RealmDeveloperField;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.DistanceDataEventListener;
import com.calvifen.observer.HeartRateDataEventListener;
import com.calvifen.observer.IObservable;
import com.calvifen.observer.LeftPowerBalanceDataEventListener;
import com.calvifen.observer.LeftPowerDataEventListener;
import com.calvifen.observer.LeftTorqueDataEventListener;
import com.calvifen.observer.ParserChangeEventListener;
import com.calvifen.observer.RightPowerBalanceDataEventListener;
import com.calvifen.observer.RightPowerDataEventListener;
import com.calvifen.observer.RightTorqueDataEventListener;
import com.calvifen.observer.SpeedDataEventListener;
import com.calvifen.observer.TargetPowerEventListener;
import com.calvifen.observer.TargetResistanceEventListener;
import com.calvifen.observer.TargetSlopeEventListener;
import com.calvifen.observer.TargetTorqueEventListener;
import com.calvifen.observer.TorqueDataEventListener;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

abstract public class Parser {
	/**
	 * Weak, so the parser does not keep the service alive; getContext returns null once the
	 * service is collected.
	 */
	public final WeakReference<MainService> mCtx;

	public List<Receiver.Sensor> capabilities = new ArrayList<>();
	public List<Receiver.Sensor> unneededCapabilities = new ArrayList<>();
	public String deviceName;
	public Receiver.DeviceImpl d;

	public Parser(final MainService ctx)
	{
		mCtx = new WeakReference<>(ctx);
	}
	public MainService getContext() { return mCtx.get(); }

	public String getName() { return deviceName; }

	public Receiver.DeviceImpl getDevice() { return d; }
	public void setDevice(Receiver.DeviceImpl d) { this.d = d; }
	public void setName(String name) { deviceName = name; }

	/**
	 * Answers from the two cache lists when it can. Otherwise a capability the device has not
	 * selected, or one for which getDevice().parserHasCapability reports true, goes into
	 * unneededCapabilities, and anything else is claimed into capabilities. The recursive call
	 * then hits one of the list checks and returns.
	 */
	public boolean hasCapability(Receiver.Sensor cap) {
		if (unneededCapabilities.contains(cap))
			return false;
		if (capabilities.contains(cap))
			return true;
		if (! getDevice().hasSelectedCapability(cap)) {
			unneededCapabilities.add(cap);
			return false;
		}

		if (getDevice().parserHasCapability(cap)) {
			unneededCapabilities.add(cap);
		} else {
			capabilities.add(cap);
		}
		return hasCapability(cap);
	}


	/**
	 * Removes only from capabilities, so a later hasCapability call re-runs the device checks for
	 * c unless c is also in unneededCapabilities.
	 */
	public void removeCapability(Receiver.Sensor c)
	{
		capabilities.remove(c);
	}

	/**
	 * Like hasCapability, but for a selected capability it skips the check against other parsers.
	 * It calls getDevice().parsersRemoveCapability(cap), then claims cap for itself and returns
	 * true.
	 */
	public boolean hasCapabilityHighPriority(Receiver.Sensor cap)
	{
		if (unneededCapabilities.contains(cap))
			return false;
		if (capabilities.contains(cap))
			return true;
		if (! getDevice().hasSelectedCapability(cap)) {
			unneededCapabilities.add(cap);
			return false;
		}
		getDevice().parsersRemoveCapability(cap);
		unneededCapabilities.remove(cap);
		capabilities.add(cap);
		return true;
	}

	/**
	 * Maps times from another clock onto wall-clock milliseconds by keeping their offset from the
	 * first sample t0 and adding it to T0, the wall-clock time when this object was made.
	 */
	public static class NormalizedTimestamp
	{
		public long t0;
		public long T0;

		public NormalizedTimestamp(long t)
		{
			t0 = t;
			T0 = getCalendarTime();
		}

		public static long getCalendarTime()
		{
			return Calendar.getInstance().getTimeInMillis();
		}

		/**
		 * Example: with t0 = 5000 and T0 = 100000, normalize(5250) returns 100250.
		 */
		public long normalize(Number t)
		{
			return t.longValue() - t0 + T0;
		}
	}

	public abstract void close();

	/**
	 * Turns cumulative revolution counts with times in seconds into revolutions per minute, one
	 * sample at a time.
	 */
	public static class CalculatedSpeed
	{
		public BigDecimal timePrev = null;
		public long revPrev = -1;
		public int dupeCount = 0;
		public int MAX_DUPE;
		public CalculatedSpeed(int MAX) {
			MAX_DUPE = MAX;
		}

		/**
		 * Returns -1 when there is no rate to report: on the first sample, and on any sample whose
		 * time or count equals the previous one. After more than MAX_DUPE such repeats in a row it
		 * returns 0 instead. Every further repeat keeps returning 0 because the counter is held at
		 * MAX_DUPE.
		 */
		public double push(BigDecimal time, long revs)
		{
			double speed = -1;
			if (timePrev !=  null)
			{
				if (time.equals(timePrev) || revs == revPrev)
				{
					++dupeCount;
				} else {
					dupeCount = 0;
					// The dividend has scale 0, so divide with rounding mode 6 (half-even) returns
					// a whole number. For example, 1 revolution over 0.7 s gives 60/0.7 = 85.71,
					// which is reported as 86.
					BigDecimal s =
							BigDecimal.valueOf(60)
							.multiply(BigDecimal.valueOf(revs - revPrev))
							.divide(time.subtract(timePrev), 6);
					speed = s.doubleValue();
				}
			}

			// Stored even for repeats, so the next rate is always measured from the latest sample.
			revPrev = revs;
			timePrev = time.add(BigDecimal.ZERO);
			if (dupeCount > MAX_DUPE) {
				dupeCount = MAX_DUPE;
				speed = 0;
			}
			return speed;
		}
	}

	static public class CadenceCalculator
	{
		public CalculatedSpeed calculatedSpeed;
		public CadenceCalculator(int MAX_DUPE) {
			calculatedSpeed = new CalculatedSpeed(MAX_DUPE);
		}
		/**
		 * Feeds one sample with its time converted from milliseconds to seconds. It posts an
		 * AntCadenceEvent for every result other than -1, including the 0 produced after too many
		 * repeats.
		 */
		public void getCadence(Context ctx, long time_ms, long revs)
		{

			double rpm = calculatedSpeed.push(BigDecimal.valueOf(time_ms / 1000.0), revs);
			if (rpm != -1)
			{
				if (rpm != 0)
				{
					// Sets how many repeats are tolerated from the current rate, with integer
					// truncation. At 90 rpm, 1500/1.5 = 1000 and 1000/250 = 4; at 100 rpm, 900/250
					// = 3. Above 360 rpm the result is 0, so the first repeat already reports 0.
					calculatedSpeed.MAX_DUPE = (int)((long)(1500 / (rpm/60))/250);
				}
				else calculatedSpeed.MAX_DUPE = 3;
				AntParser.Cad.AntCadenceEvent cad =
						new AntParser.Cad.AntCadenceEvent();
				cad.setCadence(time_ms, rpm);
				cad.post(ctx);
			}
		}
	}

	public static class ParserChangeEvent
	{
		/**
		 * Constructing one posts it to ParserChangeEventListener at once.
		 */
		public ParserChangeEvent(boolean success){ ParserChangeEventListener.post(this); }
	}

	/**
	 * Base for readings. Subclasses supply getData and notifyListeners, and they override toRealm
	 * when the reading is stored as a data point.
	 */
	abstract static public class ParsedDataEvent
	implements IObservable, RealmDataPoint.IRealmDataPoint
	{
		/**
		 * Both times are taken when the event is built. The toRealm implementations use tSystem,
		 * while mTimestamp stays a public field that can be reassigned.
		 */
		public long mTimestamp = Calendar.getInstance().getTimeInMillis();
		public final long tSystem = System.currentTimeMillis();

		/**
		 * Hands the event to the application's recordEvent through the MyApplication.request
		 * callback. It then notifies listeners straight after the request, without waiting for
		 * that callback.
		 */
		public void post(final Context context)
		{
			MyApplication.request(context, new ICallback<MyApplication>() {
				@Override
				public void onResult(Exception e, final MyApplication app) {
					app.recordEvent(ParsedDataEvent.this);
				}
			});
			notifyListeners();
		}

		/**
		 * Same as post(Context), using whatever the weak reference yields at call time.
		 */
		public <T extends Context> void post(final WeakReference<T> weak_context)
		{
			MyApplication.request(weak_context.get(), new ICallback<MyApplication>() {
				@Override
				public void onResult(Exception e, final MyApplication app) {
					app.recordEvent(ParsedDataEvent.this);
				}
			});
			notifyListeners();
		}

		public long getTimestamp() { return mTimestamp; }
		public long getSystemTimestamp() { return tSystem; }

		@Override
		public String toString() { return "" + getData(); }

		/**
		 * Returns null for events with no stored form. The events here without their own toRealm,
		 * such as the left/right, balance, resistance and slope events, inherit it.
		 */
		public RealmDataPoint toRealm() { return null; }
		public abstract double getData();
	}

	static public abstract class SpeedDataEvent extends ParsedDataEvent
	{
		public final double kph_factor;
		public SpeedDataEvent(double kph_factor)
		{
			super();
			// Folds the unit conversion into one constant so kph() is a single multiplication. An
			// argument of 700 and getData of 200 give 700 × 200 × π/60 × 3.6/1000 ≈ 26.39.
			this.kph_factor = kph_factor * (Math.PI/60) * 3.6 / 1000;
		}

		public double kph() { return kph_factor * getData(); }
		public RealmDataPoint toRealm()
		{
			return new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.SPEED, kph());
		}

		@Override public void notifyListeners() { SpeedDataEventListener.post(this); }
	}

	static public abstract class DistanceDataEvent extends ParsedDataEvent
	{
		public RealmDataPoint toRealm()
		{
			return new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.DISTANCE, getData());
		}

		@Override public void notifyListeners() { DistanceDataEventListener.post(this); }
	}

	static public abstract class CadenceDataEvent extends ParsedDataEvent
	{
		public RealmDataPoint toRealm()
		{
			return new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.CADENCE, getData());
		}

		@Override public void notifyListeners() { CadenceDataEventListener.post(this); }
	}

	static public abstract class HeartRateDataEvent extends ParsedDataEvent
	{
		public RealmDataPoint toRealm()
		{
			return new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.HEARTRATE, getData());
		}

		@Override public void notifyListeners() { HeartRateDataEventListener.post(this); }
	}

	static public class DeveloperFieldFloat32DataEvent extends ParsedDataEvent
	{
		public final RealmDeveloperField.Definition def;
		public final float val;
		public DeveloperFieldFloat32DataEvent(final RealmDeveloperField.Definition def, final float val)
		{
			this.def = def;
			this.val = val;
		}

		public RealmDataPoint toRealm() { return new RealmDataPoint(getSystemTimestamp(), def, val); }
		public double getData() { return val; }
		/**
		 * Posts to no listener; post still sends the event to recordEvent.
		 */
		@Override public void notifyListeners() { }
	}

	static public class TargetPowerEvent extends ParsedDataEvent
	{
		public static RealmDeveloperField.Definition def = RealmDeveloperField.Definition.TARGET_POWER;

		public double power;
		public TargetPowerEvent(double p) {
			// Negative targets are clamped to 0.
			power = Math.max(0,p);
		}
		/**
		 * Writes the TARGET_POWER field definition to the default Realm in one transaction,
		 * inserting or replacing it, then closes the instance.
		 */
		public static void enable()
		{
			RealmDeveloperField field = new RealmDeveloperField(def);
			Realm realm = Realm.getDefaultInstance();
			realm.beginTransaction();
			realm.insertOrUpdate(field);
			realm.commitTransaction();
			realm.close();
		}

		public double getData() { return power; }
		@Override public void notifyListeners() { TargetPowerEventListener.post(this); }
		public RealmDataPoint toRealm()
		{
			// Builds the point through a temporary float32 developer-field event. The value is
			// therefore narrowed to float, and the timestamp is that temporary event's creation
			// time, taken during this call.
			return new DeveloperFieldFloat32DataEvent(def, (float)power).toRealm();
		}
	}


	static public class TargetResistanceEvent extends ParsedDataEvent implements IObservable {
		public double resistance;
		public TargetResistanceEvent(double resistance) { this.resistance = resistance; }
		public double getData() { return resistance; }
		public void notifyListeners() { TargetResistanceEventListener.post(this); }
	}

	static public class TargetSlopeEvent extends ParsedDataEvent implements IObservable
	{
		public double slope;
		public TargetSlopeEvent(double slope) { this.slope = slope; }
		@Override public double getData() { return slope; }
		@Override public void notifyListeners() { TargetSlopeEventListener.post(this); }
	}

	/**
	 * Unlike the other events this is not a ParsedDataEvent, so it has no post or timestamps, and
	 * callers invoke notifyListeners directly.
	 */
	public static class TargetTorqueEvent
	implements IObservable
	{
		public double torque;
		@Override
		public void notifyListeners() { TargetTorqueEventListener.post(this); }
	}

	static public abstract class CalibrationEvent
	{
		public Receiver.Device d;
		public CalibrationEvent(Receiver.Device d) { this.d = d; }
		abstract public void found(final Calibratable sensor);
		/**
		 * Calls found only when the replying sensor's device is the same as d, so every parser may
		 * reply but only the matching one is reported.
		 */
		public <T extends Parser & Calibratable> void reply(T sensor)
		{
			if (sensor.getDevice().sameDevice(d)) found(sensor);
		}
	}
	public interface Calibratable
	{
		void show_calibration_menu(final View view);
	}

	abstract public static class TorqueDataEvent extends ParsedDataEvent
	{
		public TorqueDataEvent(PowerDataEvent.PowerSource src) { }
		public void notifyListeners() { TorqueDataEventListener.post(this); }
	}

	static public class LeftTorqueDataEvent extends ParsedDataEvent
	{
		public final double torque;
		public LeftTorqueDataEvent(double torque) { this.torque = torque; }

		public void notifyListeners() { LeftTorqueDataEventListener.post(this); }
		public double getData() { return torque; }
	}

	static public class RightTorqueDataEvent extends ParsedDataEvent
	{
		public final double torque;
		public RightTorqueDataEvent(double torque) { this.torque = torque; }

		public void notifyListeners() { RightTorqueDataEventListener.post(this); }
		public double getData() { return torque; }
	}

	abstract static public class PowerDataEvent extends ParsedDataEvent
	{
		public static enum PowerSource { Left, Right, Both, Wheel; }
		/**
		 * Weak, so an event does not keep the application alive.
		 */
		public final WeakReference<MyApplication> app;

		public PowerDataEvent(Context ctx, PowerSource src)
		{
			app = MyApplication.get(ctx);
		}

		/**
		 * Pushes the event into the application's rawPowerIn stream instead of a listener class.
		 * If the application has been collected, the event is dropped.
		 */
		public void notifyListeners()
		{
			MyApplication app_ = app.get();
			if (app_ != null) app_.rawPowerIn.onNext(this);
		}

		public RealmDataPoint toRealm()
		{
			return new RealmDataPoint(getSystemTimestamp(), RealmDataPoint.Type.POWER, getData());
		}
	}

	static public class LeftPowerDataEvent extends ParsedDataEvent
	{
		public final double power;
		public LeftPowerDataEvent(double power) { this.power = power; }

		public void notifyListeners() { LeftPowerDataEventListener.post(this); }
		public double getData() { return power; }
	}

	static public class RightPowerDataEvent extends ParsedDataEvent
	{
		public final double power;
		public RightPowerDataEvent(double power) { this.power = power; }

		public void notifyListeners() { RightPowerDataEventListener.post(this); }
		public double getData() { return power; }
	}

	static public class LeftPowerBalanceDataEvent extends ParsedDataEvent
	{
		public double balance;
		public LeftPowerBalanceDataEvent(double balance) { this.balance = balance; }
		public void notifyListeners() { LeftPowerBalanceDataEventListener.post(this); }
		public double getData() { return balance; }
	}
	static public class RightPowerBalanceDataEvent extends ParsedDataEvent
	{
		public double balance;
		public RightPowerBalanceDataEvent(double balance) { this.balance = balance; }
		public void notifyListeners() { RightPowerBalanceDataEventListener.post(this); }
		public double getData() { return balance; }
	}
}
