/*
 * Exercises the cloud-disk API the way a caller does: PcsApiFactory builds it from a platform
 * number and an access token, and every call is checked against a running replacement server. The
 * shared useDisk sequence writes two local files into a cache folder and runs every file operation
 * inside one folder per account. Each step reads the result map, where an "err_code" of 0 means
 * success. The test logs in first so that AppContext holds the platform and token. Platform 4 asks
 * the app server for its quota; platform 3 asks the disk itself and also has a changes feed, read
 * page by page until its has-more flag is false.
 */
package com.belretro.open.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belretro.open.pcs.IPcsApi.Params;
import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.open.pcs.bigclouddisk.BigCloudDiskPcsApi;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.net.URLs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The cloud-disk API as a caller uses it (PcsApiFactory with the platform and token of the login),
 * against the replacement server's cloud disk: platform 4 (the demo account, logged in) and
 * platform 3 (laowang's token from stubs/data/sample.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PcsApiTest {
    /**
     * Builds a parameter map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, a key that is not a String fails the cast,
     * and a repeated key keeps the later value.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Collects the path of each CommonFileInfo under Params.LIST, in the order the server returned
     * them. It throws NullPointerException when the result has no list.
     */
    static List<String> paths(Map<String, Object> result) {
        List<String> paths = new ArrayList<>();
        for (Object o : (List<?>) result.get(Params.LIST)) {
            paths.add(((CommonFileInfo) o).path);
        }
        return paths;
    }

    /** mkdir, both uploads, upload (replace), cloud match, list, download, delete(s) in folder dir. */
    static void useDisk(IPcsApi api, String dir, File local) throws Exception {
        // The small file is a short UTF-8 text, well under the size where content matching
        // applies.
        File small = new File(local, "a.txt");
        Files.write(small.toPath(), "晚上回家吃饭".getBytes("UTF-8"));
        // 300 * 1024 = 307200 bytes, which is over the 256 KB (262144) line. Seeding Random with
        // the folder's hash gives the same bytes on every run for one folder, but different bytes
        // for each account.
        byte[] bytes = new byte[300 * 1024];
        new Random(dir.hashCode()).nextBytes(bytes);
        File big = new File(local, "big.bin");
        Files.write(big.toPath(), bytes);
        // Every progress report is recorded, so the last one can be checked as (size, size), which
        // marks a finished transfer.
        final List<long[]> progress = new ArrayList<>();
        PCSUploadStatusListener listener = new PCSUploadStatusListener() {
            public void onProgress(long sended, long total) {
                progress.add(new long[] {sended, total});
            }

            public long progressInterval() {
                return 0;
            }
        };

        // mkdir must come first because every later target lies inside dir. Its result echoes the
        // created path.
        Map<String, Object> r = api.mkdir(params("path", dir));
        assertEquals(0, r.get("err_code"));
        assertEquals(dir, r.get("path"));
        r = api.uploadSimpleFile(params("source", small.getPath(), "target", dir + "/a.txt"), listener);
        assertEquals(0, r.get("err_code"));
        assertEquals(dir + "/a.txt", r.get("path"));
        // The size is compared with a long, so the result map must hold a Long, not an Integer.
        assertEquals(small.length(), r.get("size"));
        assertArrayEquals(new long[] {small.length(), small.length()}, progress.get(progress.size() - 1));
        // The overload without a listener uploads b.txt. That file is later removed on its own, so
        // delete can be tested apart from deletes.
        assertEquals(0, api.uploadSimpleFile(params("source", small.getPath(), "target", dir + "/b.txt")).get("err_code"));
        // uploadFile replaces a file that is there
        assertEquals(0, api.uploadFile(params("source", big.getPath(), "target", dir + "/a.txt")).get("err_code"));
        // more than 256 KB: matched by content on the disk (a.txt now), no upload needed
        progress.clear();
        // a.txt now holds the same 307200 bytes, so the match succeeds without sending data. The
        // listener still gets a final (307200, 307200) report.
        r = api.cloudMatchAndUploadFile(params("source", big.getPath(), "target", dir + "/c.bin"), listener);
        assertEquals(0, r.get("err_code"));
        assertEquals((long) bytes.length, r.get("size"));
        assertArrayEquals(new long[] {bytes.length, bytes.length}, progress.get(progress.size() - 1));

        // Sorting by name ascending gives a.txt, b.txt, c.bin. a.txt is first and was replaced by
        // big.bin, so its size read through "list" is 307200.
        r = api.list(params("path", dir, "by", "name", "order", "asc"));
        assertEquals(Arrays.asList(dir + "/a.txt", dir + "/b.txt", dir + "/c.bin"), paths(r));
        assertEquals((long) bytes.length, ((CommonFileInfo) ((List<?>) r.get("list")).get(0)).size);

        // The target lies under a "copy" folder that does not exist yet, so the download has to
        // create the parent folders.
        File copy = new File(local, "copy/c.bin");
        assertEquals(0, api.downloadFile(params("source", dir + "/c.bin", "target", copy.getPath())).get("err_code"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        assertEquals(0, api.delete(params("file_delete", dir + "/b.txt")).get("err_code"));
        assertEquals(0, api.deletes(params("file_deletes", Arrays.asList(dir + "/a.txt", dir + "/c.bin"))).get("err_code"));
        // After delete of one path and deletes of the other two, the folder lists empty whatever
        // the sort order.
        assertEquals(Arrays.asList(), paths(api.list(params("path", dir, "by", "time", "order", "desc"))));
        // Downloading a deleted file returns err_code 31066 and a message instead of throwing.
        r = api.downloadFile(params("source", dir + "/a.txt", "target", copy.getPath()));
        assertEquals(31066, r.get("err_code"));
        assertNotNull(r.get("msg"));
    }

    @Test
    public void bothPlatformsWorkOnTheCloudDisk() throws Exception {
        // Logging in with the demo account sets the platform and access token in AppContext, which
        // getPcsApi reads on the next line.
        AppHost host = AppHost.launch(new File("target/screens/PcsApiTest"));
        Activity main = host.loginDemo();
        assertNotNull(main);

        // platform 4: the demo account's disk; the quota comes from the app server (session of the login)
        IPcsApi api = PcsApiFactory.getPcsApi(AppContext.getPlatform(), AppContext.getAccessToken());
        assertTrue(api instanceof BigCloudDiskPcsApi);
        // This quota needs the app context and the cloud-disk info URL because the app server
        // answers it under the login session. 1L << 30 = 1073741824 bytes.
        Map<String, Object> quota = api.getQuotaInfo(params(Params.APPCONTEXT, AppContext.getAppInstance(main),
                Params.URL, URLs.getCloudDiskInfoUrl(main)));
        assertEquals(0, quota.get("err_code"));
        assertEquals(1L << 30, quota.get("quota"));
        assertTrue((Long) quota.get("used") > 0);
        useDisk(api, "/apps/yjx_chuan/10001/pcs", main.getCacheDir());

        // platform 3: quota from the disk itself, and the changes feed (diff) paged by its cursor
        api = PcsApiFactory.getPcsApi(OauthPlatform.BAIDU_PCS.getValue(), "tok10002pcs");
        assertTrue(api instanceof BaiduPcsApi);
        // This platform needs no parameters for its quota.
        quota = api.getQuotaInfo(params());
        assertEquals(0, quota.get("err_code"));
        assertTrue((Long) quota.get("used") > 0);
        List<String> all = new ArrayList<>();
        // A null cursor starts the feed from the beginning, and each page hands back the cursor
        // for the next one. A successful page has no err_code key, so null is expected.
        String cursor = null;
        Map<String, Object> r;
        do {
            r = api.diff(params(Params.DIFF_CURSOR, cursor));
            assertNull(r.get("err_code"));
            all.addAll(paths(r));
            cursor = (String) r.get(Params.DIFF_CURSOR);
        } while ((Boolean) r.get(Params.DIFF_HAS_MORE));
        assertTrue(all.toString(), all.containsAll(Arrays.asList("/apps/yjx_chuan/10002/20003/face.png",
                "/apps/yjx_chuan/10002/20005/video/m2003.mp4")));

        useDisk(api, "/apps/yjx_chuan/10002/pcs", main.getCacheDir());
        // Reading on from the last cursor returns only the changes useDisk made. The folder was
        // created and not deleted, and c.bin ends deleted; put keeps the last entry seen for each
        // path.
        r = api.diff(params(Params.DIFF_CURSOR, cursor));
        Map<String, Boolean> deleted = new HashMap<>();
        for (Object o : (List<?>) r.get(Params.LIST)) {
            deleted.put(((CommonFileInfo) o).path, ((CommonFileInfo) o).isdelete);
        }
        assertEquals(Boolean.FALSE, deleted.get("/apps/yjx_chuan/10002/pcs"));
        assertEquals(Boolean.TRUE, deleted.get("/apps/yjx_chuan/10002/pcs/c.bin"));

        // an unknown token is told by the disk
        assertEquals(110, PcsApiFactory.getPcsApi(3, "nosuchtoken").getQuotaInfo(params()).get("err_code"));
    }
}
