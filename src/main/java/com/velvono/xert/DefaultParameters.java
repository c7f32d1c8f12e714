/*
 * Builds the app's configurable settings as ParameterType objects. Each setting gets a category
 * string ("Options", "Physiology" or "Dashboard"), a starting value, what read as limits and a
 * step, a label, a unit and a level number. The constructor creates AthleteParameters and then
 * WorkoutParameters, after the field initializers have built appLevel, admin, trainingStatus and
 * the Dashboard strings. Settings that other code reads directly are kept in fields, such as
 * enable_gps_recording behind isGPSRecordingEnabled. FragmentLauncherActivity builds one instance
 * and loads admin from it to decide whether Settings shows the Physiology tab.
 */
package com.velvono.xert;

import com.velvono.xert.Receiver.Receiver;

public class DefaultParameters {

    /**
     * Settings under the "Options" category for workouts, sensors and display; the constructor
     * builds them in the order written.
     */
    public static class WorkoutParameters {
        public ParameterType enableLogging;

        public ParameterType telemetry;

        public ParameterType imperial;

        public ParameterType ttePower;

        public ParameterType enable_gps_recording;

        public ParameterType RedZone;
        public ParameterType YellowZone;

        public ParameterType recoveryPower;
        public ParameterType PowerTargetOffset;

        /**
         * The three values 0, 1 and 2, matching the 0 to 2 range with step 1 given to the Activity
         * Type setting that receives this array.
         */
        public double[] pickValues = new double[] {0, 1, 2};

        public ParameterType ergModeDelayCompensation;

        public ParameterType adjustForCHO;

        public ParameterType mmpDuration;

        public ParameterType wheelDiameter;


        public WorkoutParameters()
        {
            // Starts at the ordinal of CYCLING, so the stored value is an enum position;
            // reordering ACTIVITY_TYPE would change which type this default and pickValues select.
            new ParameterType("Options", Receiver.ACTIVITY_TYPE.CYCLING.ordinal(), 0, 2, 1, "Activity Type", "", Receiver.defaultActivityTypes, pickValues, 1);

            PowerTargetOffset = new ParameterType("Options", 0, -200, 200,  5, "Workout Target Power Offset", "watts", 2);

            // BooleanParameterType hands its Boolean to ParameterType; isGPSRecordingEnabled later
            // reads this setting back through intValue.
            enable_gps_recording = new BooleanParameterType("Options", true, "Record GPS", 0);

            new BooleanParameterType("Options", true, "Bluetooth Autoconnect", 2, ParameterType.Group.TESTER_CARB_DEPLETION);

            imperial = new BooleanParameterType("Options", false, "Imperial Units", 0);

            telemetry = new BooleanParameterType("Options", true, "Enable Remote Player", 0);

            wheelDiameter = new ParameterType("Options", 665, 0, 1000, 1, "Tire Diameter", "mm", 0);
            wheelDiameter.noPicker();

            enableLogging = new BooleanParameterType("Options", false, "Enable Logging", 0);

            new ParameterType("Options", 900, 100, 2000, 10, "Sprint Power", "watts", 1);
            new ParameterType("Options", 400, 100, 700, 10, "Attack Power", "watts", 1);
            // Starts at 0 W and moves in 50 W steps up to 250 W, giving six choices: 0, 50, 100,
            // 150, 200 and 250.
            recoveryPower = new ParameterType("Options", 0, 0, 250, 50, "Recovery Power", "watts", 1);
            ttePower = new ParameterType("Options", 900, 100, 2000, 10, "TTE Power", "watts", 1);
            new ParameterType("Options", 500, 50, 2000, 10, "Interval Power", "watts", 1);
            new ParameterType("Options", 30, 30, 3600, 15, "Interval Duration", "seconds", 1);

            // Red Zone (10 to 120 s) and Yellow Zone (120 to 360 s) meet only at 120 s, so within
            // these limits the red value can never exceed the yellow one.
            RedZone = new ParameterType("Options", 30, 10, 120, 5, "Red Zone", "seconds", 0);
            YellowZone = new ParameterType("Options", 180, 120, 360, 10, "Yellow Zone", "seconds", 0);

            mmpDuration = new ParameterType("Options", 30, 0, 10000, 1, "Mean Maximal Power Duration", "seconds", 1);

            new ParameterType("Options", 2, 2, 6, 1, "Heartrate fit order", "", 2);
            new ParameterType("Options", 5, 2, 20, 1, "Heartrate fit past datapoints kept", "", 2);
            new ParameterType("Options", 5, 0, 20, 1, "Heartrate fit incoming data points", "", 2);

            // Uses a fractional step of 0.1 s, so 0 to 5 s gives 51 positions and the default 2.0
            // is the 21st.
            ergModeDelayCompensation = new ParameterType("Options", 2.0, 0, 5, 0.1, "Erg Mode Delay Compensation", "s", 1);

            // Carries the TESTER_CARB_DEPLETION group and level 2, like the three carb settings in
            // AthleteParameters.
            adjustForCHO = new BooleanParameterType("Options", false, "Adjust for carb depletion", 2, ParameterType.Group.TESTER_CARB_DEPLETION);
        }


    }


    /**
     * Physiology settings of the athlete; each uses label as its category, which
     * FragmentLauncherActivity also uses as the admin tab title and as the category passed to
     * PreferenceFragmentStandalone.
     */
    public static class AthleteParameters
    {
        /**
         * Static and not final, so reassigning it would change the category of athlete settings
         * built afterwards and the Settings tab together.
         */
        public static String label = "Physiology";

        public ParameterType CriticalPower;

        public ParameterType wPrime;

        public ParameterType Pmax;

        public ParameterType BaseRecovery;

        /**
         * A plain Double rather than a ParameterType, so it gets no category, limits or step like
         * the other athlete settings.
         */
        public Double WreplenishedLevel = 0.03;

        public ParameterType BodyMass;

        public ParameterType PeakGrossEfficiency;

        public ParameterType carbCapacity;

        public ParameterType carbIngestion;

        public ParameterType carbsPerEvent;

        public AthleteParameters()
        {
            // toString shows whole watts with the pattern "0", so the default 250 prints as "250".
            CriticalPower = new ParameterType(label, 250, 50, 600, 5, "Threshold Power", "W", 0) {

                @Override public String toString()
                {
                    return Util.getDecimalFormat("0").format(value);
                }
            };

            // Stored in joules, edited and shown in kJ
            wPrime = new ParameterType(label, 20000, 5, 60, 1, "High Intensity Energy", "kJ", 0) { @Override public void setValue(double val) {

                // Incoming values are taken as kJ, so a picker value of 20 is stored as 20000 J;
                // the starting 20000 is already in joules, while the 5 to 60 range and step match
                // the kJ picker value.
                super.setValue(val * 1000);

            }


                @Override public double doubleValueForPicker()
                {
                    // Converts back for the picker: 20000 J gives 20.0, inside the 5 to 60 range.
                    return value / 1000.0;
                }

                @Override public String toString()
                {
                    // Shows kJ to one decimal, so 20000 J prints as "20.0".
                    return Util.getDecimalFormat("0.0").format(value / 1000.0);
                }
            };

            new ParameterType(label, 85, 40, 130, 1, "Cadence at Threshold\0", "RPM", 0);

            new ParameterType(label, 0.3, 0, 0.7, 0.05, "Fibre Composition", "N/A", 1);

            new ParameterType(label, 186, 80, 250, 1, "Maximum Heart Rate", "BPM", 0);

            // Formatted like Threshold Power, so the default 1000 prints as "1000".
            Pmax = new ParameterType(label, 1000, 200, 3000, 25, "Peak Power", "W", 0)
            {
                @Override public String toString()
                {
                    return Util.getDecimalFormat("0").format(value);
                }
            };

            new ParameterType(label, 0.5, 0.3, .9, 0.05, "Standing Factor", "N/A", 1);

            BaseRecovery = new ParameterType(label, 0.0, -50, 600, 5, "Recoverability", "secs", 1);

            new ParameterType(label, 60, 30, 100, 1, "Minimum Heart Rate", "BPM", 0);

            new ParameterType(label, 6, -6, 10, 0.25,"HR Phase Offset", "secs", 1);
            new ParameterType(label, 14, 3, 40, 1,"HR Slope Window", "secs", 1);
            new ParameterType(label, 10, 1, 50, 0.25,"HRV Factor", "", 1,
                    new ParameterType.Group[] {ParameterType.Group.TESTER_DERIVED_POWER});

            new ParameterType(label, 2, 0.1, 3, 0.1, "HR Off-transient Multiple", "secs", 1);

            new ParameterType(label, 40, 38, 42, 0.25, "Max Core Temperature", "*C", 1);

            new ParameterType(label, 37.5, 37, 39.5, 0.25, "Sweat Start Temperature", "*C", 1);
            BodyMass = new ParameterType(label, 70, 20, 300, 1, "Body Mass", "kg", 0);

            new ParameterType(label, 1.5, 0.5, 4, 0.25, "Max Sweat Rate", "L/hr", 1, new ParameterType.Group[] {ParameterType.Group.TESTER_DERIVED_POWER});

            new ParameterType(label, 2.25, 0, 5, 0.25, "BPM Heat Impact", "BPM/*C", 1, new ParameterType.Group[] {ParameterType.Group.TESTER_DERIVED_POWER});

            PeakGrossEfficiency = new ParameterType(label, 23, 19, 30, 1, "Peak Gross Efficiency", "%", 1);

            new BooleanParameterType(label, false, "Adjust Fatigue For Cadence", 1);

            // The three carb settings share level 2 and the TESTER_CARB_DEPLETION group with
            // adjustForCHO in WorkoutParameters.
            carbCapacity = new ParameterType(label, 500.0, 200, 1000, 10, "Total Carb Capacity", "g", 2, ParameterType.Group.TESTER_CARB_DEPLETION);

            carbIngestion = new ParameterType(label, 30, 0, 100, 5, "Carb Ingestion Rate", "g/h", 2, ParameterType.Group.TESTER_CARB_DEPLETION);

            carbsPerEvent = new ParameterType(label, 30, 0, 100, 5, "Carbs per Food event", "g", 2, ParameterType.Group.TESTER_CARB_DEPLETION);
        }
    }

    /**
     * Its range of 0 to 3 with step 1 gives four levels.
     */
    public ParameterType appLevel = new ParameterType("Options", 0, 0, 3, 1, "App Level", "", 2);

    /**
     * Reads through mWorkoutParameters, which the constructor sets, so this works on any instance
     * built with new DefaultParameters; any nonzero intValue counts as enabled.
     */
    public boolean isGPSRecordingEnabled()
    {
        return mWorkoutParameters.enable_gps_recording.intValue() != 0;
    }

    /**
     * FragmentLauncherActivity calls load on this and adds the Physiology tab to Settings when
     * booleanValue is true.
     */
    public BooleanParameterType admin = new BooleanParameterType("Dashboard", false, "Admin", 2);

    /**
     * Each constant carries text equal to its own name and exposes it as a CharSequence by
     * delegating length, charAt and subSequence to that string, so Premium reads as the seven
     * characters "Premium".
     */
    public enum SubscriptionType implements CharSequence {
        Free("Free"),
        Trial("Trial"),
        Premium("Premium");

        public final String type;
        SubscriptionType(String type) {
            this.type = type;
        }

        @Override
        public int length() {
            return type.length();
        }

        @Override
        public char charAt(int index) {
            return type.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return type.subSequence(start, end);
        }
    }

    /**
     * Adds no behaviour of its own: it forwards a Boolean default to ParameterType, and callers
     * that give no groups pass an empty varargs array.
     */
    public static class BooleanParameterType extends ParameterType {
        public BooleanParameterType(String category, Boolean defaultValue, String name, int level, ParameterType.Group... groups) {
            super(category, defaultValue, name, level, groups);
        }
    }

    /**
     * Starts as "Free", the same text as SubscriptionType.Free, and is the only Dashboard string
     * in the ADMIN group; the others are in USER.
     */
    public StringParameter subscription = new StringParameter("Dashboard", "Xert Subscription", "Free", 2, new ParameterType.Group[] {ParameterType.Group.ADMIN});

    public StringParameter firstName = new StringParameter("Dashboard", "First Name", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    public StringParameter lastName = new StringParameter("Dashboard", "Last Name", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    public StringParameter pusherChannel = new StringParameter("Dashboard", "Pusher Channel", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    public StringParameter avatarUrl = new StringParameter("Dashboard", "Avatar Url", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    /**
     * Defaults to "metric" and is kept apart from the imperial BooleanParameterType in
     * WorkoutParameters.
     */
    public StringParameter unit = new StringParameter("Dashboard", "Unit", "metric", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    public StringParameter athleteType = new StringParameter("Dashboard", "Athlete Type", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    public StringParameter freshness = new StringParameter("Dashboard", "Freshness", "", 2, new ParameterType.Group[] {ParameterType.Group.USER});

    /**
     * Runs from 0 to 10 in 0.05 steps, which gives 201 positions.
     */
    public ParameterType trainingStatus = new ParameterType("Dashboard", 0.0, 0.0, 10.0, 0.05, "Training Status", "N/A", 2);

    public AthleteParameters mAthleteParameters;

    public WorkoutParameters mWorkoutParameters;

    /**
     * Both nested sets are built after every field initializer above, with the athlete settings
     * first.
     */
    public DefaultParameters()
    {
        mAthleteParameters = new AthleteParameters();
        mWorkoutParameters = new WorkoutParameters();
    }
}
