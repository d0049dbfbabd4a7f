/*
 * Lets the user pick a date and time, starting at now, and opens CompassActivity with that moment
 * as text in the "DateTime" extra. The date and time buttons open picker dialogs through
 * showDialog, and the pickers' listeners write the choice into the shared tempTime and relabel the
 * buttons with ShowSunriseActivity's formatters. An ad view is attached in onCreate and closed in
 * onDestroy.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class CompassDateSelector extends Activity
{
	/**
	 * The one moment edited by both pickers and sent by Go; it starts at the current time in
	 * onCreate.
	 */
	Time tempTime;
	Button date,time,go;
	static final int DATE_PICKER_DIALOG = 0;
	static final int TIME_PICKER_DIALOG = 1;
	private GoogleAdMob adMob = null;
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.compass);
		tempTime = new Time();
		tempTime.setToNow();
		date = findViewById(R.id.compassDate);
		time = findViewById(R.id.compassTime);
		go = findViewById(R.id.compassTimeGo);
		if((date!=null) && (tempTime!=null))
		{
			date.setText(ShowSunriseActivity.updateDate(tempTime));
			date.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					showDialog(DATE_PICKER_DIALOG);			
				}
			});			
		}
		if((time!=null) && (tempTime!=null))
		{
			time.setText(ShowSunriseActivity.updateTime(tempTime));
			time.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					showDialog(TIME_PICKER_DIALOG);			
				}
			});			
		}
		if(go!=null)
		{
			go.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					ShowCompass();
				}
			});			
		}
		
		adMob = new GoogleAdMob(findViewById(R.id.compass_frame), this); 
	}

	protected void onDestroy ()
	{
		if(adMob != null)
		{
			adMob.CloseAds();
		}
		super.onDestroy();
	}

	void ShowCompass()
	{
		Intent i = new Intent(this,CompassActivity.class);
		// false asks format3339 for the full date and time with its offset rather than a date
		// only.
		i.putExtra("DateTime", tempTime.format3339(false));
		startActivity(i);		
	}
	private DatePickerDialog.OnDateSetListener mListener =
		new DatePickerDialog.OnDateSetListener() 
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) 
		{
			if((date!=null) && (time!=null))
			{				
				// Only the date changes; second, minute and hour are kept. DatePicker months are
				// zero-based like Time.month, so March arrives as 2 and is stored as 2.
				tempTime.set(tempTime.second,tempTime.minute,tempTime.hour,dayOfMonth,monthOfYear, year);
				tempTime.normalize(true);
				date.setText(ShowSunriseActivity.updateDate(tempTime));
			}
		}
	};
	private TimePickerDialog.OnTimeSetListener mListenerTime =
		new TimePickerDialog.OnTimeSetListener() 
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay,int minute) 
		{
			if(time!=null)
			{				
				// Seconds are zeroed because the picker has none: picking 14:05 gives 14:05:00,
				// and the date is kept.
				tempTime.set(0,minute,hourOfDay,tempTime.monthDay,tempTime.month, tempTime.year);
				tempTime.normalize(true);
				time.setText(ShowSunriseActivity.updateTime(tempTime));
			}

		}
	};
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog=null;
		switch (id)
		{
		case DATE_PICKER_DIALOG:
			{	
				dialog  = new DatePickerDialog(this, mListener,tempTime.year, tempTime.month, tempTime.monthDay);
			}
		break;
		case TIME_PICKER_DIALOG:
		{
			// true shows a 24-hour clock, matching the %H format used on the time button.
			dialog  = new TimePickerDialog(this, mListenerTime,tempTime.hour,tempTime.minute, true);
		}
		break;
		}
		return dialog;
	}
}
