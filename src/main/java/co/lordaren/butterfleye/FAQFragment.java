/*
 * Shows a fixed FAQ web page inside a WebView and sets the host activity's action bar to the
 * primary colour with white "FAQ" text. The host must be a MainActivity, because the cast below
 * assumes it.
 */
package co.lordaren.butterfleye;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FAQFragment extends Fragment {
    static final String FAQ_URL = "https://camera-vendor.example/pages/faq";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_faq, container, false);

        String post = FAQ_URL;
        WebView webView = v.findViewById(R.id.faq_webview);
        // The page is loaded each time the view is created, with no state carried over from
        // savedInstanceState.
        webView.loadUrl(post);

        ((MainActivity)getActivity()).updateActionBar(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorPrimary)),
                Color.WHITE,"FAQ");
        return v;
    }
}
