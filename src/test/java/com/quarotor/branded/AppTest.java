package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs a test in the app that Robolectric starts from the manifest, with one stored podcast.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @Before
    public void storePodcast() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            realm.copyToRealm(new Podcast("p1", "Episode One", "http://localhost/p1.mp3", "l1"));
        });
    }

    protected static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The analytics events logged so far, one a line.
    protected static String events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    // The next service start asked for, as "Service ACTION", or null.
    protected String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getShortClassName().replace(".service.", "") + " " + intent.getAction().replace("com.quarotor.bestoftsm.ACTION_PLAYER_", "");
    }
}
