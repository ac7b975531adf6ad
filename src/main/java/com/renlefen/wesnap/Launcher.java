package com.renlefen.wesnap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Splash screen that opens Main after a two second delay.
 */
public class Launcher extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
 
        // The Handler posts to the main thread. Launcher then leaves the back stack, so Exit exits.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                 
                Launcher.this.startActivity(new Intent(Launcher.this, Main.class));
                Launcher.this.finish();
            }
        }, 2000L);
 
    }
}
