/*
 * Shows the weekday and the Rahu kalaya windows for a chosen date at the device's location. There
 * is a day window between sunrise and sunset and a night window from sunset to the next sunrise,
 * each computed by Calculator in both plain and classic form. onCreate reads a fix, fills the
 * screen for today and wires the date button. Its picker resets selectedTime and redraws
 * everything through showRahuDetails.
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

public class rahuActivity extends Activity
{
	Time selectedTime;
	static final int DATE_PICKER_DIALOG = 0;
	private Button dateButton = null;
	private GoogleAdMob adMob = null;
	LocationHandlerActivity loc = null;

	private DatePickerDialog.OnDateSetListener mListener =
		new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) 
				{

			if(dateButton != null)
			{
				// Midnight of the picked day; picker months are zero-based like Time.month.
				selectedTime.set(0, 0, 0, dayOfMonth, monthOfYear, year);
				selectedTime.normalize(true);
				dateButton.setText(ShowSunriseActivity.updateDate(selectedTime));
				showRahuDetails();
			}
	}
	};
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.rahu);	
		selectedTime = new Time();
		selectedTime.setToNow();
		dateButton = findViewById(R.id.date_picker_button_for_rahu);

		// onCreate runs on the main thread, where NirvLocation does not wait, so a fix is present
		// only if one is already known.
		loc = new LocationHandlerActivity();
		loc.getLocation(this);

		if((dateButton!= null) && (selectedTime!=null))
		{
			dateButton.setText(ShowSunriseActivity.updateDate(selectedTime));
			// Each getLocation call creates a new NirvLocation and reads the fix again.
			loc.getLocation(this);
			showRahuDetails();
			dateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					showDialog(DATE_PICKER_DIALOG);
				}

			});
			
		} 
		adMob = new GoogleAdMob(findViewById(R.id.rahu_frame), this); 
	}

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
				dialog  = new DatePickerDialog(this, mListener,selectedTime.year, selectedTime.month, selectedTime.monthDay);
			}
			break;
		}
		return dialog;
	}

	private void showRahuDetails()
	{
		// Without a fix nothing is computed, and every text view keeps what it showed before.
		if(loc.locationAvailable())
		{
			Calculator calc = new Calculator();		
			// A copy, so normalizing it, here taking daylight saving into account, leaves
			// selectedTime untouched.
			Time day = new Time(selectedTime);
			day.normalize(false);
			Time sunrise = calc.getSunrise(day,loc.getLongitude(),loc.getLatitude());
			Time sunset = calc.getSunset(day,loc.getLongitude(),loc.getLatitude());
			Time tRahuStart = new Time();
			Time tRahuEnd = new Time();
			// tRahuStart and tRahuEnd are read back as the result. The last argument false gives
			// the plain window; true, at the next call, gives the classic one.
			calc.getRahuKalayaWithSpecificLimits(sunrise, sunset, tRahuStart, tRahuEnd,loc.getLongitude(),loc.getLatitude(),false);
			TextView t = findViewById(R.id.dayOfWeekDisplay);
			if(t!=null)
				t.setText(Calculator.getDayOfWeek(sunrise.weekDay));


			String rahuDisplay = "Rahu kalaya is between "+tRahuStart.format("%H:%M:%S")+" and " + tRahuEnd.format("%H:%M:%S")+" and";

			TextView t1 = findViewById(R.id.rahuDisplay);
			if(t1!=null)
				t1.setText(rahuDisplay);

			// The same outputs are overwritten, so the plain string above must be built before
			// this call.
			calc.getRahuKalayaWithSpecificLimits(sunrise, sunset, tRahuStart, tRahuEnd,loc.getLongitude(),loc.getLatitude(),true);
			rahuDisplay = getString(R.string.classic)+" Rahu kalaya is between "+tRahuStart.format("%H:%M:%S")+" and " + tRahuEnd.format("%H:%M:%S")+" and";
			TextView t2 = findViewById(R.id.rahuClassicDisplay);
			if(t2!=null)
				t2.setText(rahuDisplay);

			// The night span runs from today's sunset, nightStart, to the next sunrise.
			Time nightStart = new Time(sunset);
			Time nextDay = new Time();
			// A day after a sunset at 18:30 is 18:30 the next day, whose date is used to find the
			// next morning's sunrise.
			nextDay.set(nightStart.toMillis(false)+Calculator.DAY);
			// From here sunset holds the next morning's sunrise, the end of the night span passed
			// below.
			sunset = calc.getSunrise(nextDay,loc.getLongitude(),loc.getLatitude());
			// Night window, with the same plain and classic pair as the day one, between
			// nightStart and that sunrise.
			calc.getRahuKalayaWithSpecificLimits(nightStart, sunset, tRahuStart, tRahuEnd,loc.getLongitude(),loc.getLatitude(),false);			
			rahuDisplay = "in the evening Rahu kalaya is between "+tRahuStart.format("%H:%M:%S")+" and " + tRahuEnd.format("%H:%M:%S");

			TextView t3 = findViewById(R.id.rahuNextDisplay);		
			if(t3!=null)
				t3.setText(rahuDisplay);

			calc.getRahuKalayaWithSpecificLimits(nightStart, sunset, tRahuStart, tRahuEnd,loc.getLongitude(),loc.getLatitude(),true);
			rahuDisplay = "in the evening "+getString(R.string.classic)+" Rahu kalaya is between "+tRahuStart.format("%H:%M:%S")+" and " + tRahuEnd.format("%H:%M:%S");

			TextView t4 = findViewById(R.id.rahuNextClassicDisplay);		
			if(t4!=null)
				t4.setText(rahuDisplay);

		}	
	}

}
