package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmin.fit.DeveloperField;
import com.garmin.fit.FitDecoder;
import com.garmin.fit.FitMessages;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.web_api_interface.FitActivityHelper;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.velvono.xert.web_api_interface.RealmDeveloperField;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeFitTest {
    @Test
    public void recordedRideBecomesFitFileWithRecordsAndSessionTotals() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FitActivityHelper helper = new FitActivityHelper("CYCLING", context);
        Parser.TargetPowerEvent.enable();
        for (int i = 0; i < 3; i++) {
            long t = helper.startTime + 1000 * (i + 1);
            helper.write(new RealmDataPoint(t, RealmDataPoint.Type.POWER, 200 + 10 * i));
            helper.write(new RealmDataPoint(t, RealmDataPoint.Type.HEARTRATE, 140 + i));
            helper.write(new RealmDataPoint(t, RealmDataPoint.Type.CADENCE, 90 - i));
            helper.write(new RealmDataPoint(t, RealmDeveloperField.Definition.TARGET_POWER, 250f));
        }
        helper.syncRealm(true);

        AtomicReference<File> fit = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Realm realm = Realm.getDefaultInstance();
        FitActivityHelper.generateValidFitFile(context, RealmActivity.getMostRecent(realm), (e, file) -> {
            fit.set(file);
            done.countDown();
        });
        realm.close();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertTrue(new com.garmin.fit.Decode().checkFileIntegrity(new FileInputStream(fit.get())));
        FitMessages messages = new FitDecoder().decode(new FileInputStream(fit.get()));
        assertEquals(3, messages.getRecordMesgs().size());
        for (int i = 0; i < 3; i++) {
            RecordMesg record = messages.getRecordMesgs().get(i);
            assertEquals(200 + 10 * i, (int) record.getPower());
            assertEquals(140 + i, (int) record.getHeartRate());
            assertEquals(90 - i, (int) record.getCadence());
            float target = 0;
            for (DeveloperField field : record.getDeveloperFields()) {
                if ("tgt".equals(field.getName())) target = field.getFloatValue();
            }
            assertEquals(250f, target, 0f);
        }
        SessionMesg session = messages.getSessionMesgs().get(0);
        assertEquals(Sport.CYCLING, session.getSport());
        assertEquals(210, (int) session.getAvgPower());
        assertEquals(220, (int) session.getMaxPower());
        assertEquals(142, (int) session.getMaxHeartRate());
        assertEquals(630L, (long) session.getTotalWork());
        assertEquals(1, (int) session.getNumLaps());
    }
}
