/*
 * Inflates activity_main and passes this activity to the view with id banner, which the cast
 * requires to be a Banner; setActivity runs only after setContentView has created that view.
 */
package com.selbevo.iraqi_exc;

import android.app.Activity;
import android.os.Bundle;

import com.selbevo.iraqi_exc.tools.Banner;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((Banner) findViewById(R.id.banner)).setActivity(this);
	}
}
