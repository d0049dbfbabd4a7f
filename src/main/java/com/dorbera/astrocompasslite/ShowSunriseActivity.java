/*
 * Shows sunrise and sunset for a chosen date at the device's location, starting with today.
 * onCreate reads a fix once through LocationHandlerActivity and, if there is one, computes both
 * times with Calculator. The date button's picker then recomputes them for the new date from the
 * stored coordinates. Also supplies the static date and time formatters that the other activities
 * use for their buttons.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

public class ShowSunriseActivity extends Activity
{
	
	Time selectedTime;
	/**
	 * Set only when a fix was found in onCreate; otherwise they stay 0, and a date picked later is
	 * computed at longitude 0, latitude 0.
	 */
	double longitude,latitude;
	TextView sunriseDisplay,sunsetDisplay;

	private Button dateButton = null;
	static final int DATE_PICKER_DIALOG = 0;
	private GoogleAdMob adMob = null;
	LocationHandlerActivity loc = null;
	Calculator calc = new Calculator();
	private DatePickerDialog.OnDateSetListener mListener =
		new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) 
				{
				if(dateButton != null)
				{
					Time tempTime = new Time();
					// Midnight of the picked day; the zero-based picker month maps straight onto
					// Time.month.
					tempTime.set(0, 0, 0, dayOfMonth, monthOfYear, year);
					tempTime.normalize(true);
					dateButton.setText(updateDate(tempTime));
					Calculator.copyDate(tempTime,selectedTime);
					
					Time sunrise = calc.getSunrise(tempTime,longitude,latitude);
					Time sunset = calc.getSunset(tempTime,longitude,latitude);
					updateTimeFields(sunrise,sunset);
				}
	}
	};
	public static String updateDate(Time t)
	{
		return t.format("%Y-%m-%d"); 
	}

	public static String updateTime(Time t)
	{	   
		return t.format("%H:%M:%S"); 
	}
	private void updateTimeFields(Time sunrise, Time sunset)
	{
		if(sunriseDisplay!=null)
			sunriseDisplay.setText("Sunrise " + sunrise.format("%Y-%m-%d %H:%M:%S")+" "+sunrise.timezone);
		if(sunsetDisplay!=null)
			sunsetDisplay.setText("Sunset " + sunset.format("%Y-%m-%d %H:%M:%S"));
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setContentView(R.layout.showsunriseactivity);
		loc = new LocationHandlerActivity();
		// Reads a fix, if there is one yet, before the views are set up; locationAvailable below says
		// whether there was.
		loc.getLocation(this);

		sunriseDisplay = findViewById(R.id.field1);
		sunsetDisplay = findViewById(R.id.field2);
		dateButton = findViewById(R.id.date_picker_button);
		selectedTime = new Time();
		selectedTime.setToNow();
		if((dateButton!= null) && (selectedTime!=null))
		{
			dateButton.setText(updateDate(selectedTime));
			dateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					showDialog(DATE_PICKER_DIALOG);
				}
			});
		}	  
		adMob = new GoogleAdMob(findViewById(R.id.sunrise_frame), this); 
		// Without a fix, the sunrise field shows the no-location message and the sunset field
		// keeps its layout text.
		if(loc.locationAvailable())
		{
			longitude = loc.getLongitude();
			latitude = loc.getLatitude();
			Time sunrise = calc.getSunrise(selectedTime,longitude,latitude);
			Time sunset = calc.getSunset(selectedTime,longitude,latitude);
			updateTimeFields(sunrise,sunset);     
		}
		else
		{
			if(sunriseDisplay!=null)
				sunriseDisplay.setText(getString(R.string.no_location_available));
		}
	}

	@Override
	protected void onDestroy ()
	{
		if(adMob != null)
		{
			adMob.CloseAds();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog=null;
		switch (id)
		{
		case DATE_PICKER_DIALOG:
		{	
			// The dialog opens on selectedTime's date, which is today when it is first shown.
			dialog  = new DatePickerDialog(this, mListener,selectedTime.year, selectedTime.month, selectedTime.monthDay);
		}
		break;
		}
		return dialog;
	}

}
