/*
 * Holds one call or message log entry and renders its age as a localized "N units ago" phrase.
 */
package com.fennolix.nitroid.helpers;

import android.telephony.PhoneNumberUtils;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;

import java.util.Calendar;
import java.util.Date;

public class CallLogItem
{
	public String Number = null;
	public String DisplayName = null;
	public Date CallDate = null;
	public int CallType = 0;

	/**
	 * CallLogList checks this alongside the platform call types to show the message icon.
	 */
	public static final int TYPE_SMS = 4;

	
	
	public CallLogItem(String nm,String Num,Date dt,int tp)
	{
		this.DisplayName = nm;
		// The number is stored already formatted, so display code shows it as is.
		this.Number = PhoneNumberUtils.formatNumber(Num);
		CallDate= dt;
		this.CallType=tp;
	}
	
	
	/**
	 * Uses whole minutes under one hour, whole hours under 24 and days otherwise, truncating. For
	 * example, 90 minutes gives hours = 1 and the singular hour string, and 30 hours gives days =
	 * 1. CallDate must be non-null, and the result starts with a space.
	 */
	public String getDateFormatted()
	{
		Calendar now = Calendar.getInstance();

		String stime = "";
		long days;
		long hours;
		long mins;
		
		long hourmillis = 1000 * 60 * 60;
		long minutemillis = 1000 * 60;
	
		
		long diff = now.getTimeInMillis() - CallDate.getTime();
		 
		 
		days = diff/(24 * hourmillis);
		hours = diff/hourmillis;
		mins = diff/minutemillis;

		if (hours < 24)
		{
			if (hours < 1)
			{
				if (mins != 1)
					stime += String.format(" " + MainApp.Instance.getString(R.string._d_mins_ago_), mins);
				else
					stime += String.format(" " + MainApp.Instance.getString(R.string._d_min_ago_), mins);
			}
			else
			{
				if (hours != 1)
					stime += String.format(" " + MainApp.Instance.getString(R.string._d_hours_ago_), hours);
				else
					stime += String.format(" " + MainApp.Instance.getString(R.string._d_hour_ago_), hours);
			}
		}
		else
		{
			if (days != 1)
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_days_ago_), days);
			else
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_day_ago_), days);
		}
	
		return stime;
	}
}
