/*
 * Shows a splash image, waits a configured number of seconds, then opens the main screen and
 * closes itself. In parallel, a background task checks that the network really answers and, if it
 * does, copies ad and free-access flags from the remote config into the shared preferences. The
 * preferences and their editor are assigned in onCreate before that task starts, because the task
 * writes through the editor. The image comes from a stored file path, with the bundled drawable
 * used when that file is absent. The delayed switch is posted on a handler, and onDestroy cancels
 * it.
 */
package com.selbevo.iraqi_exc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.selbevo.iraqi_exc.tools.ApiClient;
import com.selbevo.iraqi_exc.tools.DataManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity
{
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ImageView splashImage;
	/**
	 * Raw map of string values, filled from preferences by getSplashSettings; that method fills
	 * and returns this same instance, so repeated calls overwrite its entries rather than building
	 * a new map.
	 */
	private Map settings = new HashMap();
	private Handler splashHandler = new Handler();

	public Map getSplashSettings()
	{
		// Stored as a string of seconds; the default "0" is later turned into a 2 second wait by
		// onCreate.
		settings.put("splash_time", prefs.getString("SPLASH_TIME", "0"));
		settings.put("splash_path", prefs.getString("SPLASH_PATH", ""));
		// The background task writes none of these SPLASH_* or FILE_VERSION keys, so these reads
		// do not depend on it having finished.
		settings.put("splash_name", prefs.getString("SPLASH_NAME", ""));
        settings.put("file_version", prefs.getString("FILE_VERSION", "0"));
		return settings;
	}

	/**
	 * This makes a real HTTP request to a public host with 3 s connect and read timeouts, so it must
	 * run off the main thread. It is true only for a 200 response.
	 */
	public boolean hasInternet()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Returns false without any request when there is no connectivity service or no connected
        // active network.
        if (cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected())
            {
                try
                {
                    // The probe address can be replaced through the connectivity.check.url system
                    // property; otherwise the built-in default is used.
                    URL url = new URL(System.getProperty("connectivity.check.url", "https://www.google.com"));
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    try
                    {
                        urlc.setConnectTimeout(3000);
                        urlc.setReadTimeout(3000);
                        urlc.connect();
                        return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
                    }
                    finally
                    {
                        // Runs whether reading the response code succeeds or throws, so the
                        // connection is released on both paths.
                        urlc.disconnect();
                    }
                }
                catch (IOException e)
                {
                    // Any I/O failure, including a connect or read timeout, counts as no internet.
                    return false;
                }               
            }
        }

        return false;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splach_activity);

		prefs = getSharedPreferences("IRAQI_PREFS", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The task's network work runs on a background thread, so the splash delay below starts
		// without waiting for it; prefs and prefsEditor must already be set here because the task
		// writes through the editor.
		new ConfigLoadTask().execute(new Void[0]);
	
		settings = getSplashSettings();
		splashImage = findViewById(R.id.splashImage);


		 if(settings.get("splash_path") != null)
		 {

			// An empty stored path names no existing file, so that case falls through to the
			// bundled splash drawable.
			File imgFile = new File((String)settings.get("splash_path"));

			if (imgFile.exists())
			{
					
				 Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				 splashImage.setImageBitmap(myBitmap);
				 
			}
			else
			{
				splashImage.setImageResource(R.drawable.splash);
			}

		 }


		else
		{
				splashImage.setImageResource(R.drawable.splash);
		 }



		 // A stored value that is not a whole number makes parseLong throw here; "0" becomes 2, so
		 // "5" waits 5000 ms and "0" waits 2000 ms.
		 long splashTime = Long.parseLong((String)settings.get("splash_time"));
		 if(splashTime == 0){
			 splashTime = 2;
		 }
		 // The handler was created with the activity on the main thread, so the runnable starts
		 // MainActivity on that thread after the delay.
		 splashHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
				
			}
		}, splashTime * 1000);





	}

	@Override
	protected void onDestroy()
	{
		// A splash left during its delay opens no main screen afterwards.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Loads the remote ad and free-access flags into the shared preferences.
	private class ConfigLoadTask extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{
		}
		
		/**
		 * The returned map is always empty; the only outcome is what gets written to the
		 * preferences.
		 */
		protected Map fetchConfig(Void... params)
		{
			// Lowers the worker thread's priority so the fetch competes less with the UI thread
			// during the splash.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			Map result = new HashMap();
			if(hasInternet()){
				HashMap postData = new HashMap();
				postData.put("api_key", "api key");
				ApiClient client = new ApiClient();
				JSONObject jsonConfig = client.requestObject( DataManager.apiConfigUrl, postData);
				try{
					// If any of the three keys is missing, getInt throws, the exception is
					// swallowed and apply is skipped, so values put before the failing key are not
					// committed by this call.
					if (jsonConfig != JSONObject.NULL)
					{
						prefsEditor.putInt("ADMOB_BORSA", jsonConfig.getInt("admob_borsa"));
						prefsEditor.putInt("ADMOB_MARKET", jsonConfig.getInt("admob_market"));
						prefsEditor.putInt("BORSA_FREE", jsonConfig.getInt("android_borsa_is_free"));
						prefsEditor.apply();
					}
				} catch (JSONException e) {
				}
			}
			return result;
		}

		protected void onLoadProgress(Void... progress)
		{
		}
		
		protected void onConfigLoaded(Map result)
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The cast works because execute was given a Void[] array, which arrives here as the
			// params array itself.
			return fetchConfig((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onConfigLoaded((Map) result);
		}

		@Override
		protected void onProgressUpdate(Object[] progress)
		{
			onLoadProgress((Void[]) progress);
		}

	}

}
