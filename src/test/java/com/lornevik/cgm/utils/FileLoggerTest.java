/*
 * Checks that an app log line reaches disk with its MAC, glucose and key values masked. It also
 * checks that the app database is copied into the export folder and that deleteDbFile removes that
 * folder again. Both tests read paths from FileHandler and look at the files directly, without
 * going through the logger or handler.
 */
package com.lornevik.cgm.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void appLogLineIsRedactedOnDisk() throws Exception {
        // The folder is created before the write, so the read below finds it even if writeAppLog
        // has never run in this process.
        File dir = new File(FileHandler.INSTANCE.appLogPath());
        dir.mkdirs();
        FileLogger.INSTANCE.writeAppLog("#Bind mac=AA:BB:CC:DD:EE:0F glucose: 5.6 secretKey=00112233445566778899aabbccddeeff");

        // The file is named after the current day in yyyyMMdd form, formatted with an English
        // locale so the digits stay ASCII.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        List<String> lines = Files.readAllLines(new File(dir, "app-" + day + ".log").toPath());
        // Only the last line is checked, because lines from other tests can already be in today's
        // file.
        String last = lines.get(lines.size() - 1);
        // endsWith skips whatever prefix the logger writes. The MAC keeps only its last four hex
        // digits without colons, "glucose: 5.6" becomes glucose=***, and the key value is replaced
        // by ***.
        assertTrue(last, last.endsWith(" #Bind mac=****EE0F glucose=*** secretKey=***"));
    }

    @Test
    public void theAppsDatabaseIsExportedAndTheExportDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath("cgm.db");
        db.getParentFile().mkdirs();
        // Only a header string is written, since the test checks that the file is copied, not that
        // it opens as a database.
        Files.writeString(db.toPath(), "SQLite format 3");
        FileHandler.INSTANCE.exportDbFile("cgm");
        // The export goes under the files directory, in a hidden .database folder beside the logs,
        // with the database's own file name.
        File exported = new File(app.getFilesDir(), "verid-cgm/log/.database/cgm.db");
        assertTrue(exported.exists());
        FileHandler.INSTANCE.deleteDbFile();
        // The parent folder is checked, so deleteDbFile must remove the .database folder itself
        // and not just the file.
        assertFalse(exported.getParentFile().exists());
    }
}
