/*
 * Checks that ArtcBleLog writes the day's log file under the app's external files dir only when
 * config.debug is set before init.
 */
package com.altator.gbapi.bean;

import android.app.Application;

import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.ObuHost;
import com.altator.gbapi.invoke.ArtcObuManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtcBleLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private File todaysLog() {
        return new File(app.getExternalFilesDir(""), "Artc/Log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
    }

    @Test
    public void debugWritesTheDaysLogFileAndOffWritesNone() throws Exception {
        ObuHost.phoneWithObu();
        ArtcObuManger.getInstance().init(app, null);
        // Half a second gives any write that would land a chance to appear before the file is
        // checked.
        Thread.sleep(500);
        assertFalse(todaysLog().exists());

        // Resets the statics again so init runs afresh, this time with debug on.
        ObuHost.phoneWithObu();
        ArtcBleManage.getConfig().debug = true;
        ArtcObuManger.getInstance().init(app, null);
        File log = todaysLog();
        // Polls up to 50 times at 100 ms, about five seconds, until the file exists and is
        // non-empty.
        for (int i = 0; i < 50 && !(log.exists() && log.length() > 0); i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("ArtcBleManage 初始化成功"));
    }
}
