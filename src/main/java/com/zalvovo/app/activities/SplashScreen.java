package com.zalvovo.app.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.zalvovo_app.R;

/**
 * Class SplashScreen
 * <p />
 * Shows the configured background as a splash screen
 * for the configured amount of time.
 */

public class SplashScreen extends MasterFragmentActivity 
{
    // Static
    private static final String STATIC_TAG = SplashScreen.class.getSimpleName(); 
    
	// Specify the amount of time to display the splash screen 
	private int splashTime = 4000;
	// Thread that waits for the splash time
	private Thread splashThread;
	/**
	 * Set at the end of the first onCreate on this instance.
	 */
	private boolean isRunning = false;

	// Called when the activity is first created. 
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		if (!isRunning)
		{
		    LinearLayout splashscreenLayout = new LinearLayout(this);
		    splashscreenLayout.setId(R.id.mainContainer);
		    
		    AppProperties appProperties = ((App) getApplication()).getAppProperties();
		    
		    com.zalvovo.app.initialisation.SplashScreen splashScreen = appProperties.splashScreen;
		    if (splashScreen != null)
		    {
                App.applyBackground(splashscreenLayout, splashScreen.getBackground());
		        
                if (splashScreen.duration != null)
                {
                    // Configured in seconds, for example 3 gives 3000 ms.
                    splashTime = splashScreen.duration.intValue() * 1000; // ms = sec * 1000
                }
		    }

		    // Remove the title bar.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // The no-title request above must come before setContentView.
		    setContentView(splashscreenLayout); 

		    // Thread to wait the specified amount of time 
		    splashThread = new Thread("splash") 
		    { 
		        @Override
		        public void run() 
		        { 
		            // startMainApp runs on this thread whether the wait ends by timeout, touch or
		            // exception.
		            try 
		            { 
		                // wait needs this thread object's monitor. onTouchEvent notifies the same
		                // object to end the wait early.
		                synchronized(this) 
		                { 
		                	// Wait the specified amount of time 
		                	wait(splashTime); 
		                }
		            } 
		            catch(Exception e)
		            {
		                e.printStackTrace();
		            } 
		            finally 
		            { 
		            	// Start the main program 
		            	startMainApp();
		            } 
		        } 
		    }; 
		    splashThread.start(); 
		}
		else
		{
			startMainApp();
		}
		
		isRunning = true;
	}
	
	private void startMainApp()
	{
		finish();
		// The flag is saved under "SplashScreen" after finish() is called.
		saveStatusFlag(true);
	}

	// Get rid of the Splash screen with a simple touch
	@Override 
	public boolean onTouchEvent(MotionEvent evt) 
	{ 
	    if(evt.getAction() == MotionEvent.ACTION_DOWN) 
	    {
	    	// Locks the object the splash thread waits on. notifyAll ends the wait, so a touch
	    	// skips the remaining time.
	    	synchronized(splashThread) 
	        { 
	    		// Notify the splash thread 
	    		splashThread.notifyAll(); 
	    	} 
	    } 
	    
	    // Every touch event is consumed.
	    return true; 
	}

	public static String getStaticTag() {
		return STATIC_TAG;
	}

	@Override
	public void returnToHomeScreen() {
	}

	@Override
	public View getContainerView() {
		return findViewById(R.id.mainContainer);
	}
}
