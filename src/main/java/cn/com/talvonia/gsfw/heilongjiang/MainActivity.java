/*
 * Starts the hybrid app: the superclass's create step lets Cordova build its web view and plugins,
 * then the configured start page is loaded into it.
 */
package cn.com.talvonia.gsfw.heilongjiang;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml and loads its content, whose JS calls the
 * plugins.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
