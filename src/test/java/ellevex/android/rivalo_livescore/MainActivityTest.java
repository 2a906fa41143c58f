package ellevex.android.rivalo_livescore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLivescorePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        WebView webView = (WebView) ((CordovaWebView) appView.get(activity)).getView();
        assertEquals("https://m.sportsbook.example/?min=false&livescore=1&nativAppOs=android#sports/livescore",
                shadowOf(webView).getLastLoadedUrl());
    }
}
