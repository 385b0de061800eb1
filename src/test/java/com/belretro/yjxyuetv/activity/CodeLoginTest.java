/*
 * Opens the code login from the login menu. It reads the login code shown as text and the QR code
 * decoded from its bitmap, and waits for the code to be renewed before it expires. It then sends
 * the server the request a phone makes after scanning, and expects the server's push to open the
 * main screen. A second test holds back the push channel while the screen opens and expects a code
 * once the channel arrives. The sample data is reset after each test.
 */
package com.belretro.yjxyuetv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.host.AppHost;
import com.belretro.yjxyuetv.push.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.Collections;

/** Job 5: the code login, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CodeLoginTest {
    /** The code shown on the code login screen, or null while none is shown. */
    private static String code(AppHost host) {
        // There is no code unless the code login screen is on top.
        if (!(host.top() instanceof CodeLoginActity)) {
            return null;
        }
        TextView code = host.top().findViewById(R.id.tdc_login_code);
        // Blank or hidden text also gives null, so polls wait for the first real code.
        return code.getVisibility() == View.VISIBLE && code.getText().length() > 0 ? code.getText().toString() : null;
    }

    /** What the QR code on the screen says, as a phone reads it. */
    private static String scan(AppHost host) throws Exception {
        // The QR code is the bitmap behind the code view's background, which must be a
        // BitmapDrawable for the cast.
        Bitmap qr = ((BitmapDrawable) host.top().findViewById(R.id.imageCodeView).getBackground()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the pixels into black and white. PURE_BARCODE tells ZXing the
        // image holds only the code, so it skips searching for it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void codeAndQrAreShownAndRenewedBeforeExpiryAndAScanLogsIn() throws Exception {
        // login codes that expire after 36 s: renewed 30 s before, so after 6 s
        AppHost.data("codelogin", sample -> sample.getJSONObject("config").put("tmpIdExpiresIn", 36));
        AppHost host = AppHost.launch(new File("target/screens/CodeLoginTest"));
        host.toLoginMenu();
        host.key("OK");
        assertNotNull(host.waitFor(CodeLoginActity.class, 5000));
        assertTrue(host.waitFor(() -> code(host) != null, 15000));
        String first = code(host);
        assertTrue(host.waitFor(() -> code(host) != null && !code(host).equals(first), 12000));
        host.screenshot("code");
        URL qr = new URL(scan(host));
        // The QR code holds the server's tdcLoginTV URL, with tmpId equal to the code shown now.
        assertEquals("http://api.tvapp.example/puty/tdcLoginTV?tmpId=" + code(host), qr.toString());
        // the family phone confirms the scan with the elder's account: the server pushes t=7 to the TV
        AppHost.server(qr.getPath(), qr.getQuery() + "&account=yjxdemo&password=DEMO_PASSWORD_PLACEHOLDER");
        assertNotNull(host.waitFor(MainActivity.class, 30000));
    }

    @Test
    public void aCodeComesWhenThePushBindingIsLate() {
        AppHost host = AppHost.launch(new File("target/screens/CodeLoginTest-late"));
        host.toLoginMenu();
        // the push service has not told the channel yet when the code login opens
        assertTrue(host.waitFor(() -> Utils.getChannelId(host.top()) != null, 10000));
        String channel = Utils.getChannelId(host.top());
        Utils.setChannelId(host.top(), null);
        host.key("OK");
        assertNotNull(host.waitFor(CodeLoginActity.class, 5000));
        host.pump(1000);
        Utils.setChannelId(host.top(), channel);
        assertTrue(host.waitFor(() -> code(host) != null, 10000));
    }

    @After
    public void sampleData() {
        AppHost.data(null, null);
    }
}
