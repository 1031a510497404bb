/*
 * Drives initWithAppKey against the local EMM server, whose answers are set by an overlay file per
 * test, and follows the update flow. It covers the dialog that offers a new version, the download
 * and install intent, and the freeing of a gray release by a POST to updateStrategy. It also
 * covers unpacking a page patch into the widget folder and resuming a partly downloaded file from
 * the "updateInfo" preferences. In each case the init callback must still reach the page.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class UpgradeTest extends PluginHarness {

    /**
     * The folder the server sends "$file" answers from, so the test can compare the downloaded
     * bytes with what was served.
     */
    private static final File FILES = new File("stubs/emm-server/files");

    @Test
    public void updateNowDownloadsThePackageAndStartsItsInstall() throws Exception {
        server.answers("startup-update.json");
        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        // Waits for the offer dialog; its text also names the current version, 1.0.0.
        String offer = texts(dialogWith("版本 2.0.0 可用（当前 1.0.0）"));
        assertTrue(offer, offer.startsWith(" \"EMM示例应用\"") && offer.contains("[立即更新]"));
        Example.click("立即更新");

        // A one-element array, because the lambda below cannot assign to a plain local variable.
        Intent[] install = new Intent[1];
        runUntil("the install", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file handed to the installer must match the served app.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FILES, "app.apk").toPath()),
                Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        assertTrue(texts(dialogWith("下载完成")).contains("[安装更新]"));

        Example.click("稍后升级");
        // The init result is read only after the dialog has been closed with the later button.
        assertEquals("ok", callback(main, "cbInitWithAppKey").getString("status"));
    }

    @Test
    public void aFailedDownloadOffersToDownloadAgainAndFreesTheGrayRelease() throws Exception {
        server.answers("startup-update-missing.json");
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        dialogWith("版本 2.0.0 可用");
        Example.click("立即更新");

        // The missing file makes the download fail, and the dialog then offers to download again.
        assertTrue(texts(dialogWith("连接服务器失败，请重新下载")).contains("[重新下载]"));
        // The gray release is freed as soon as the download fails, before the user closes the
        // dialog.
        serverGets("POST /mam/appIn/updateStrategy/gray-8");
        Example.click("稍后升级");
        callback(main, "cbInitWithAppKey");
    }

    @Test
    public void laterSavesThenFreesTheGrayReleaseAndTheReportGoesOn() throws Exception {
        server.answers("startup-update.json");
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        dialogWith("版本 2.0.0 可用");
        // While the offer is still open, the gray release id is already stored under the offered
        // version in a store named after the main app.
        assertEquals("gray-7", SharedPrefUtils.getString(activity, "isInstallGrayReleaseApp" + Example.MAIN_APP_ID, "2.0.0"));

        Example.click("以后再说");

        callback(main, "cbInitWithAppKey");
        // The free request carries the appId and an empty softToken field.
        serverGets("POST /mam/appIn/updateStrategy/gray-7 appId=emm-example&softToken=");
        // Removing the records happens after the request, so the test polls until the store is
        // empty.
        runUntil("the records removed", () -> SharedPrefUtils.getAll(activity,
                "isInstallGrayReleaseApp" + Example.MAIN_APP_ID).isEmpty());
    }

    @Test
    public void cleanFreesAReportWaitingForTheUser() throws Exception {
        server.answers("startup-update.json");
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        dialogWith("版本 2.0.0 可用");

        // Destroying the page while the dialog waits must succeed and still let the pending init
        // callback through.
        assertTrue(main.destroy());

        callback(main, "cbInitWithAppKey");
    }

    @Test
    public void aConfirmedPatchIsUnpackedIntoTheWidgetFolder() throws Exception {
        server.answers("startup-patch.json");
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        dialogWith("页面更新 1.0.1");

        Example.click("立即更新");

        // needConfirm is true because the patch was taken through the dialog.
        assertTrue(callback(main, "cbWidgetPatchUpdate").getBoolean("needConfirm"));
        File widget = new File(activity.getFilesDir(), "widget");
        assertEquals("<html><body>patched page 1.0.1</body></html>\n",
                new String(Files.readAllBytes(new File(widget, "index.html").toPath()), "UTF-8"));
        assertTrue(new String(Files.readAllBytes(new File(widget, "config.xml").toPath()), "UTF-8").contains("1.0.1"));
        // The downloaded zip is deleted once it has been unpacked.
        assertFalse(new File(BUtility.getSdCardRootPath() + "widgetone/down/patch.zip").exists());
        callback(main, "cbInitWithAppKey");
    }

    @Test
    public void aPartlyDownloadedPatchIsResumed() throws Exception {
        byte[] patch = Files.readAllBytes(new File(FILES, "patch.zip").toPath());
        String url = "http://127.0.0.1:18741/files/patch.zip";
        File part = new File(BUtility.getSdCardRootPath() + "widgetone/down/patch.zip");
        part.getParentFile().mkdirs();
        // Writes the first 100 bytes of the patch where the download goes, as if an earlier run
        // had stopped there.
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(patch, 0, 100);
        }
        // The recorded url must be the one the server's answer gives; otherwise the download
        // starts over instead of resuming.
        SharedPrefUtils.putStringArray(activity, "updateInfo", new String[]{"url", "filePath"},
                new String[]{url, part.getPath()});
        SharedPrefUtils.putIntArray(activity, "updateInfo", new String[]{"totalSize", "downloaded"},
                new int[]{patch.length, 100});
        server.answers("startup-patch-silent.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        // The silent answer shows no dialog, so needConfirm is false.
        assertFalse(callback(main, "cbWidgetPatchUpdate").getBoolean("needConfirm"));
        // The Range header proves the request asked for the rest of the file from byte 100, not
        // the whole file.
        assertTrue(log().contains("GET /files/patch.zip [bytes=100-]"));
        assertTrue(new File(activity.getFilesDir(), "widget/index.html").exists());
    }

    @Test
    public void aDownloadResumesOnlyWhenUrlFileAndSizesAllMatch() throws Exception {
        String url = "http://127.0.0.1:18741/files/patch.zip";
        File part = new File(activity.getCacheDir(), "patch.zip");
        // The file only has to exist: it is empty here, yet 100 recorded bytes still let the
        // download resume.
        part.createNewFile();
        String[] keys = {"totalSize", "downloaded"};
        SharedPrefUtils.putStringArray(activity, "updateInfo", new String[]{"url", "filePath"},
                new String[]{url, part.getPath()});

        SharedPrefUtils.putIntArray(activity, "updateInfo", keys, new int[]{378, 0});
        // Zero bytes downloaded gives nothing to resume.
        assertFalse(EMMUpgradeUtils.isContinue(activity, url, null).isContinue);

        SharedPrefUtils.putIntArray(activity, "updateInfo", keys, new int[]{378, 100});
        EMMUpgradeUtils.UpdateInfo resume = EMMUpgradeUtils.isContinue(activity, url, null);
        assertTrue(resume.isContinue);
        // The resume info returns the recorded counts: 100 downloaded of 378.
        assertEquals(Arrays.asList(100, 378), Arrays.asList(resume.downloaded, resume.totalSize));

        // A url that differs only by its query still counts as another download.
        assertFalse(EMMUpgradeUtils.isContinue(activity, url + "?v=2", null).isContinue);
        part.delete();
        // Once the partial file is gone, the download cannot resume.
        assertFalse(EMMUpgradeUtils.isContinue(activity, url, null).isContinue);
    }
}
