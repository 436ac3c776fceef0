/*
 * Wraps RetainFragment, which calls setRetainInstance in onCreate so the framework keeps the same
 * fragment object when its activity is recreated.
 */
package com.alviza.android.utils;

import android.app.Fragment;
import android.os.Bundle;

public class ImageCache {

    // A fragment that is retained across configuration changes.
    public static class RetainFragment extends Fragment {

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

}
