/*
 * Shows the bundled open source license text in a WebView. onCreateView inflates the layout, and
 * loadLicense reads the raw resource in full and passes it to the WebView as base64-encoded UTF-8
 * HTML.
 */
package app.calendar.dayweek;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.jalvivex.vera.calendarplus.library.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseFragment extends Fragment {
    private WebView webView;

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. If a read fails, whatever was read before the failure is returned.
     */
    private String readLicenseText() {
        InputStream in_s = getResources().openRawResource(R.raw.opensource_license);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int b = in_s.read();
            while (b != -1) {
                byteArrayOutputStream.write(b);
                b = in_s.read();
            }
            in_s.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toString();
    }

    protected void loadLicense(View view) {
        webView = (WebView) view.findViewById(R.id.webView);


        String text = readLicenseText();
        try {
            byte[] data = text.getBytes("UTF-8");
            // Base64 encoding lets loadData take the HTML as it is, without escaping characters
            // such as '#' or '%'. Any failure here leaves the WebView empty.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=utf-8", "base64");
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.opensource_license_layout, container, false);

        // load the open source license
        loadLicense(view);

        return view;
    }
}
