package com.valsania.scannav.nmea;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valsania.scannav.ScanNavActivity;

import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Parses NMEA 0183 text into a single Location and a depth value. Handled types are GLL, RMC, GGA
 * and DBT; the other recognised types are ignored. Results go either to a LocationManager test
 * provider or to UI listeners on the main activity's UI thread. There is no locking, and each
 * listener thread builds its own parser.
 */
public class NmeaParser
{
	private LocationManager locationManager = null;
	HashSet<LocationListener> uiListeners = null;
	String providerName = null;
	Location location = null;
	double depthMeters = 0.0;
    private Calendar fixCalendar = null;
	private int lastTimeOfDay = 0;
	private long lastUpdateMillis = 0;
	/**
	 * Starts at 1 so positions are accepted before any status field arrives. GGA positions are
	 * skipped while it is 0.
	 */
	int fixQuality = 1;
	float hdop = 0;
	int satellites = 0;
    boolean locationChanged = false;
    boolean statusChanged = false;
    boolean depthChanged = false;
    
	/**
	 * For example, an HDOP of 0.9 gives a reported accuracy of 9 m.
	 */
	float hdopScale = 10; // Multiplier turning the HDOP into an accuracy in meters
	
	// Optional RMC fields: 0x04 speed, 0x08 bearing
	private int rmcFlags = 0;
	// GLL fields: 0x01 position
	private int gllFlags = 1;
	// GGA fields: 0x01 position, 0x10 satellites, 0x20 HDOP, 0x40 altitude, 0x80 fix quality
	private int ggaFlags = 243;
	
	/**
	 * When false, DBT sentences are read but never change the depth.
	 */
	private boolean dbtEnabled = true;
	
    /**
     * Construct an NMEA parser where the fix status and position is 
     * updated by a call to a system LocationManager. ie for GPS tracking.
	 *
	 * @deprecated Use the other Constructor.
     */
    @Deprecated
	public NmeaParser(LocationManager locationManager, String provider)
    {
    	this.locationManager = locationManager;
    	uiListeners = null;
    	providerName = provider;
    	location = new Location(providerName);
    }
    
    /**
     * Construct an NMEA parser where the fix status and position is 
     * communicated to the application via a callback. ie for chartplotting
     * 
     * @param listeners The listeners notified of fix updates.
     */
	public NmeaParser(HashSet<LocationListener> listeners, String provider)
	{
		locationManager = null;
		uiListeners = listeners;
		providerName = provider;
    	location = new Location(providerName);
	}
	
	/*
	 * Convert from string format in NMEA to decimal degrees
	 */
    private static double toDegrees(double degMinFracDeg)
    {
    	// Extract the degree bit
    	int lhs_decimal = (int)degMinFracDeg;
    	// Input is ddmm.mmm. For example, 4807.038 gives 48 degrees and 7 whole minutes.
    	int degrees = lhs_decimal / 100;
    	int minutes = lhs_decimal % 100; // Whole minutes
    	
    	// Fractional part of the minutes (in thousandths), rounded to 5 decimal places
    	double factor = Math.pow(10, 5); // 5 decimal places
    	// For 4807.038 this is 38 thousandths of a minute. Scaling by 1e5 and rounding removes
    	// floating point noise such as 37.99999.
    	double fraction = Math.round(1000*degMinFracDeg % 1000 * factor);
    	double thousandths = fraction / factor;
    	// (7 + 38/1000) / 60 = 0.11730, so 4807.038 becomes 48.11730 degrees.
    	double degreeFractions = (minutes + thousandths/1000) / 60;
    	
    	// Degrees have fractional part composed of minutes and minute fractions
    	double decimalDegrees = degrees + degreeFractions;
    	
    	return decimalDegrees;
    }
    
	/*
	 * Common location parsing
	 */
    private boolean parseCoordinates(String[] valueTable, int startIndex)
    {
	    // Expects latitude, N/S, longitude and E/W in four fields from startIndex. A missing
	    // field, an empty hemisphere or a bad number returns false.
	    try
		{
	        // Parse lat/long
	        double lat = toDegrees( Double.parseDouble(valueTable[startIndex]) );
	        double lon = toDegrees( Double.parseDouble(valueTable[startIndex + 2]) );
	        switch (valueTable[startIndex + 1].charAt(0))
			{
	        	case 'N':
	        	case 'n':
	        		break;
	        	case 'S':
	        	case 's':
	        		lat = -lat;
	        		break;
	        	default: // We return failure if we haven't matched one of the above
	        		return false;
			}
	        switch (valueTable[startIndex + 3].charAt(0))
			{
	        	case 'E':
	        	case 'e':
	        		break;
	        	case 'W':
	        	case 'w':
	        		lon = -lon;
	        		break;
	        	default: // We return false if we haven't matched one of the above
	        		return false;
			}
	        // Latitude and longitude are written only after both hemispheres are valid, so a
	        // rejected sentence leaves the location unchanged.
	        location.setLatitude(lat);
	        location.setLongitude(lon);
	        locationChanged = true;
	        return true;
		}
	    catch(Exception e)
		{
		}
	    return false;
    }
    
    /*
     * This extracts date and time and stores the result.
     * Return value is true if a valid date was found, otherwise false.
     */
    private boolean parseDateAndTime(int date, int time)
    {
    	// Date must be DDMMYY between 010100 and 311299. Years 90-99 map to 19xx and 00-89 to
    	// 20xx.
    	int year = 0, month = 1, day = 1;
    	int hours = 0, minutes = 0, seconds = 0;
    	
    	// Check date and convert to YMD
    	if (date >= 10100 && date <= 311299)
    	{
    		// Date is in DDMMYY form
    		year = date % 100;
    		if (year >= 90) // If 90 or more we assume 19xx not 20xx
    			year += 1900;
    		else
    			year += 2000;
    		
    		// Check its within Java Calendar range
    		if (year < 1970 || year > 2038)
    			return false;
    		
    		// For 230394 this gives month 3 and day 23, and year 94 becomes 1994.
    		month = (date/100) % 100;
    		if (month < 1 || month > 12)
    			return false;
    		day = (date/10000) % 100;
    		if (day < 1 || day > 31)
    			return false;
    	}
    	else
    		return false;
    	
    	// Check time and extract hours, minutes, seconds (midnight if the time is out of range)
		if (time >= 0 && time <= 235959)
		{
	    	// Pick apart the time of day
			seconds = time % 100;
			minutes = (time/100) % 100;
			hours = (time/10000) % 100;
			
			if (seconds < 0 || seconds > 59)
				return false;
			if (minutes < 0 || minutes > 59)
				return false;
			if (hours < 0 || hours > 23)
				return false;
			
			lastTimeOfDay = time;
		}
		
		// Update the calendar object (Calendar months are zero based)
        fixCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The day is checked only against 1-31. The lenient Calendar rolls a date like 31 February
        // forward into March.
        fixCalendar.set(year, month - 1, day, hours, minutes, seconds);
		
		return true;
    }
    
    /*
     * This updates the time of day (not the date) of the stored fix calendar.
     */
    private boolean applyTimeOfDay(int time)
    {
    	// Updates the existing fix calendar in place. With no date seen yet, it uses today's GMT
    	// date.
    	if (time < 0 || time > 235959)
    		return false;
    	
    	Calendar cal = null;
    	if (fixCalendar == null)
    		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	else
    		cal = fixCalendar;
    	
    	// Pick apart the time of day
    	int seconds = time % 100;
    	int minutes = (time/100) % 100;
    	int hours = (time/10000) % 100;
    	if (seconds < 0 || seconds > 59)
    		return false;
    	if (minutes < 0 || minutes > 59)
    		return false;
    	if (hours < 0 || hours > 23)
    		return false;
    	
    	// Check if the day rolled over since the last fix time
    	// If so we update the date
    	cal.set(Calendar.HOUR_OF_DAY, hours);
    	cal.set(Calendar.MINUTE, minutes);
    	cal.set(Calendar.SECOND, seconds);
    	// A time earlier than the previous one means midnight has passed. For example, 235959
    	// followed by 000001 advances the date by one day.
    	if(lastTimeOfDay > time)
    		cal.add(Calendar.DAY_OF_MONTH, 1);
    	lastTimeOfDay = time;
    	fixCalendar = cal;
    	return true;
    }
    
    /**
     * Fractional seconds are dropped by the int cast, so 123519.50 becomes 123519. A null or
     * unparseable date falls back to a time-only update.
     */
    private boolean parseTimestamp( String dateStr, String timeStr )
    {
    	boolean parsed = false;
    	int date = -1;
		try
		{
			// Get the time of day string (UTC)
	        int time = (int)Double.parseDouble(timeStr);
	        if( time < 0 ) return( false );
		
    		// Use the date too if one was given (in DDMMYY format)
	        if( dateStr != null )
	        {
				// Get the date if we can.
	        	try
		   		{
					if(dateStr != null && dateStr.length() > 0)
						date = (int)Double.parseDouble(dateStr);
		   		}
				catch(NumberFormatException e)
		   		{
		   		}
	        }
	        
	        if( date >= 0 )
				parsed = parseDateAndTime(date, time);
	        else
				parsed = applyTimeOfDay(time);
		}
	   	catch(NumberFormatException e)
		{
		}
	   	
	   	// Records when this timestamp was received, so getFixTimeMillis can extrapolate from it.
	   	if(parsed == true)
   			lastUpdateMillis = System.currentTimeMillis();
   		
	   	return(parsed);
    }
	
	/*
	 * Public entry point for parsing functions
	 */
	public void feed(String nmeaSentence)
	{
        // Break the received data into sentences
		String[] sentences = nmeaSentence.split("\\$");
        // One read may hold several sentences, so the text is split on '$'.
        for(String sentence : sentences)
        {
			// Trimming removes the trailing CR/LF, so the hex checksum after '*' parses.
			sentence = sentence.trim();
			if( sentence.length() <= 0 ) continue;
			
			// Split into checksum and the rest of the sentence
			String[] halves = sentence.split("\\*");
			
			// Check the checksum
			boolean checksumValid = false;
			try
			{
				// The checksum is the XOR of every character between '$' and '*', compared with
				// the hex value after '*'. Sentences without '*' are accepted unchecked. More than
				// one '*', or non-hex digits, rejects the sentence.
				switch(halves.length)
				{
					case 1: // No checksum specified so we can assume valid
						checksumValid = true;
						break;
					case 2: // We have a checksum
						// Calculate the checksum ourselves
						int calcCheckSum = 0;
				        for( char ch: halves[0].toCharArray() )
				        	calcCheckSum ^= ch;
				        calcCheckSum &= 0xff;
				        
						// Get the checksum from the sentence
						int sentenceCheckSum = Integer.parseInt(halves[1], 16);
						
				        checksumValid = (calcCheckSum == sentenceCheckSum);
						break;
					default: // Some other sentence format we don't understand
						checksumValid = false;
				}
			}
			catch (NumberFormatException nfe) {}
			
	        // Split into tokens whenever we find a comma
	        if(checksumValid)
			{
		        String[] valueTable = halves[0].split(",");
		        
			    // Exit if we don't even have a sentence header
				if(valueTable.length <= 0)
				    continue;
	
		        // Get the sentence header
		        String sentenceHeader = valueTable[0].trim();
		        // The header is a two-character talker id plus a three-character type, for example
		        // GPGGA. Other lengths are skipped.
		        if(sentenceHeader.length() != 5)
		        	continue;
		        String talkerId = sentenceHeader.substring(0, 2); // Talker id, not used
		        String nmeaFormat = sentenceHeader.substring(2);
		        
	        	// Reset our sentence scratch info
	        	locationChanged = false;
	        	// depthChanged is not reset here. A depth change stays pending until it has been
	        	// queued to the UI.
	        	statusChanged = false;
		        
	            // Parse based on NMEA sentence type
	            boolean sentenceParsedOkay = false;
	            if(nmeaFormat.equals("GLL"))
	            {
	            	if ((gllFlags & 1) != 0)
	            	{
	            		int startIndex = 1;
	            		boolean fixValid = true;
	            		// GLL fields 1-4 hold the position, 5 the time and 6 the status (A or V).
	            		// With no status field, the fix is assumed valid and fixQuality is left
	            		// unchanged.
	            		boolean hasValidity = (valueTable.length >= 7) && (valueTable[6].length() > 0);
	            		if(hasValidity)
		            	{
		            		fixValid = (valueTable[6].charAt(0) == 'A');
		            		if(fixQuality != (fixValid ? 1 : 0))
		            		{
		            			fixQuality = (fixValid ? 1 : 0);
		            			statusChanged = true;
		            		}
		            	}
	            		if (fixValid)
	            		{
			            	sentenceParsedOkay = parseCoordinates(valueTable, startIndex);
			            	// Parse time
							if( valueTable.length >= 6 )
								parseTimestamp( null, valueTable[5] );
	            		}
	            	}
	            }
	            else if(nmeaFormat.equals("VTG"))
	            {
	            	// Track and ground speed: not used
	            }
	            else if(nmeaFormat.equals("RMC"))
	            {
	            	/*
	 RMC - Recommended minimum data, e.g.

		 $GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A

		 Where:
		     123519       Fix taken at 12:35:19 UTC
		     A            Status A=active or V=Void
		     4807.038,N   Latitude 48 deg 07.038' N
		     01131.000,E  Longitude 11 deg 31.000' E
		     022.4        Speed over the ground in knots
		     084.4        Track angle in degrees True
		     230394       Date - 23rd of March 1994
		     003.1,W      Magnetic Variation
	            	 */
	                
	            	// Our ability to parse the rest of the sentence depends on validity
	            	boolean fixValid = true;
	            	// RMC status is in field 2. A 'V' sets fixQuality to 0 and skips the rest of
	            	// the sentence.
	            	boolean hasValidity = (valueTable.length >= 3) && (valueTable[2].length() > 0);
	            	if(hasValidity)
	            	{
	            		fixValid = (valueTable[2].charAt(0) == 'A');
	            		if(fixQuality != (fixValid ? 1 : 0))
	            		{
	            			fixQuality = (fixValid ? 1 : 0);
	            			statusChanged = true;
	            		}
	            	}
		    		
	            	if (fixValid)
	            	{
		            	// Parse lat/long
		            	sentenceParsedOkay = parseCoordinates(valueTable, 3);
		            	
		            	// Extract speed, converted from knots to meters per second
		            	if((rmcFlags & 4) != 0)
		            	{
			    			try
			    			{
			    		        // One knot is 1852 m per hour. For example, 22.4 knots is 11.52
			    		        // m/s.
			    		        float speed = Float.parseFloat(valueTable[7]) * 1852.0F / 3600.0F;
				    			location.setSpeed(speed);
				    			locationChanged = true;
				    			sentenceParsedOkay = true;
			    			}
			    			catch(NumberFormatException nfe)
			    			{
			    			}
	            		}

		            	// Extract bearing
		            	if((rmcFlags & 8) != 0)
		            	{
			    			try
			    			{
			    		        float bearing = Float.parseFloat(valueTable[8]);
				    			location.setBearing(bearing);
				    			locationChanged = true;
				    			sentenceParsedOkay = true;
			    			}
			    			catch(NumberFormatException nfe)
			    			{
			    			}
	            		}
	                    
						// Parse time and date
						if( valueTable.length >= 2 )
							parseTimestamp( valueTable.length>=10 ? valueTable[9] : null,
											valueTable[1] );
	            	}
	            }
	            else if(nmeaFormat.equals("GGA"))
	            {
	            	/*
	 GGA - time, position and fix related data, e.g.

	 $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47

	 Fields:

	    1. UTC of this position report, hhmmss.ss
	    2. Latitude, ddmm.mm
	    3. Direction, N for North or S for South.
	    4. Longitude, dddmm.mm
	    5. Direction, E for East or W for West.
	    6. Fix quality indicator, 0 - fix not available
	    7. Number of satellites
	    8. Horizontal Dilution of precision, lower is better.
	    9. Altitude of antenna above/below mean-sea-level.
	            	 */
	    		int fieldSelector = 1;
	    		
		    		boolean coordsValid = false;
	    		
	            	// Fix quality
	            	if((ggaFlags & 0x80) != 0 && valueTable.length >= 7)
	            	{
	            		try
	            		{
	            			// Field 6 holds the fix quality. Any non-zero value counts as a fix.
	            			int newFixQuality = Integer.parseInt(valueTable[fieldSelector + 5]);
	            			if(newFixQuality != fixQuality)
	            			{
	            				statusChanged = true;
	            				fixQuality = newFixQuality;
	            			}
	            			sentenceParsedOkay = true;
	            		}
	            		catch(NumberFormatException nfe)
	            		{
	            			sentenceParsedOkay = false;
	            		}
	            	}
		            	
	            	// This may be the quality from an earlier sentence if field 6 was absent. With
	            	// no fix, only the time below is read.
	            	if (fixQuality != 0)
	            	{
		            	// Parse horizontal dilution of precision
						if((ggaFlags & 0x20) != 0 && valueTable.length >= 9)
						{
			    			try
			    			{
			    		        float newHdop = Float.parseFloat(valueTable[fieldSelector + 7]);
			    		        if(newHdop != hdop)
			    		        {
				    		        locationChanged = true;
				    		        hdop = newHdop;
				    				// Accuracy is updated only when the HDOP value changes.
				    				location.setAccuracy(hdop * hdopScale);
			    		        }
			    		        sentenceParsedOkay = true;
			    			}
			    			catch(NumberFormatException nfe)
			    			{
			    			}
			        	}
						
			        	// Parse lat/long
	            		coordsValid = ((1 & ggaFlags) != 0) && 
	            						parseCoordinates( valueTable, fieldSelector + 1 );
		    			if (coordsValid)
		    				sentenceParsedOkay = true;
						
						// Parse altitude
						if((ggaFlags & 0x40) != 0 && valueTable.length >= 10)
					   	{ 
			   				try 
			   				{
				   		        double altitude = Double.parseDouble(valueTable[fieldSelector + 8]);
				   				location.setAltitude(altitude);
				   				locationChanged = true;
				   				sentenceParsedOkay = true;
			   				}
				   			catch(NumberFormatException nfe)
				   			{
				   		    }
			        	}

				        // Parse number of satellites
						if((ggaFlags & 0x10) != 0 && valueTable.length >= 8)
					   	{
			    			try
			    			{
			    		        int newSatellites = Integer.parseInt(valueTable[fieldSelector + 6]);
			    		        if(satellites != newSatellites)
			    		        {
				    		        satellites = newSatellites;
										
				    				// Each new Bundle replaces any extras previously set on the
				    				// location.
				    				Bundle extras = new Bundle();
				    				extras.putInt("satellites", satellites);
				    				location.setExtras(extras);
				    				locationChanged = true;
			    		        }
			    		        sentenceParsedOkay = true;
			    			}
			    			catch(NumberFormatException nfe)
			    			{
			    			}
			        	}
	            	}

					// Parse time (no date available)
					if( valueTable.length >= 2 )
					{
						if(parseTimestamp( null, valueTable[1] ) )
							sentenceParsedOkay = true;
					}
	            }
	            else if(nmeaFormat.equals("HDM"))
	            {
	            	// Heading (magnetic): not used
	            }
	            else if(nmeaFormat.equals("HDT"))
	            {
	            	// Heading (true): not used
	            }
	            else if(nmeaFormat.equals("VHW"))
	            {
	            	// Water speed and heading: not used
	            }
	            else if(nmeaFormat.equals("VWR"))
	            {
	            	// Relative wind: not used
	            }
	            else if(nmeaFormat.equals("DPT")) // Depth sounder
	            {
		        	// Currently unsupported
	    			sentenceParsedOkay = false;
	            }
	            else if(nmeaFormat.equals("DBT"))
	            {
		        	/*
					DBT - Depth Below Transducer, e.g.
					$SDDBT,7.8,f,2.3,M,1.3,F*37

					Depth/unit pairs: f = feet, M = meters, F = fathoms.
					A depth in meters is preferred; fathoms are only used
					when no depth in feet was found.
		        	 */
	            	
	    			sentenceParsedOkay = false;
	    			if(dbtEnabled == true)
	    			{
		    			boolean metersFound = false;
		    			boolean feetFound = false;
		    			double depth = 0;
		    			// Reads up to three value/unit pairs (fields 1-2, 3-4, 5-6). The loop
		    			// stops at the first depth in meters.
		    			for(int i = 0; !metersFound && i < 3; i ++)
		    			{
		    				if(valueTable.length < 1 + 2*(i + 1))
		    					break;
		    				if(valueTable[1 + 2*i].length() <= 0)
		    					continue;
		    				if(valueTable[1 + 2*i + 1].length() <= 0)
		    					continue;
		    				
		    				try
							{
		    			        double newDepth = Double.parseDouble(valueTable[1 + 2*i]);
		    			        char units = valueTable[1 + 2*i + 1].charAt(0);
		    			        switch(units)
		    			        {
									case 'M':
									{
		    			        		depth = newDepth;
		    			        		metersFound = true;
		    			        		sentenceParsedOkay = true;
										break;
									}
									case 'f':
									{
		    			        		// One foot is 0.3048 m, so 7.8 ft is about 2.38 m.
		    			        		depth = newDepth * 0.30479999999999996;
		    			        		feetFound = true;
		    			        		sentenceParsedOkay = true;
		    			        		// We continue looking to see if we can find a 'M'
										break;
									}
									case 'F':
									{
										if(!feetFound)
										{
			    			        		// One fathom is 1.8288 m. Fathoms are ignored once a
			    			        		// depth in feet has been read.
			    			        		depth = newDepth * 1.8288;
			    			        		sentenceParsedOkay = true;
			    			        		// We continue looking to see if we can find a 'M'
										}
										break;
									}
									default: // Unknown unit, skip this pair
									{
										break;
									}
		    			        }
							}
		    				catch(NumberFormatException nfe)
		    				{
		    				}
		    			}
		    			// Flags a change only when a depth was read and it differs from the stored
		    			// one.
		    			if (sentenceParsedOkay && depthMeters != depth)
		    			{
		    				depthMeters = depth;
		    				depthChanged = true;
		    			}
	    			}
	            }
	            else if(nmeaFormat.equals("MWV")) 
	            {
	            	// Wind speed and angle: not used
	            }
	            else
	            {
	            	// An unhandled sentence type (Not necessarily an error)
	            }
	
	            // Nothing is published for a sentence that yielded no usable field, except a change of
	            // fix status (a void GLL or RMC).
	            if (sentenceParsedOkay || statusChanged)
	            {
		    		// Depth update
	    			if(depthChanged)
	    			{
	            		if(uiListeners != null)
	            		{
	            			// Queue it on the UI message queue	
	            	    	Activity main = ScanNavActivity.getMainActivity();
	            	    	if(main != null)
	            	    	{
			            		// feed runs on a network thread, so UI notifications are posted to
			            		// the UI thread.
			            		main.runOnUiThread(
			            				new DepthNotifier(this));
	            	    		depthChanged = false;
	            	    	}
	            		}
	    			}
		    		
		            if (locationChanged)
		            {
		            	// Update with the time the fix took place. This is calculated using the last
		            	// NMEA sentence we received with time and date info and the time since then.
		    			location.setTime(getFixTimeMillis());
		    			
		            	// If we have an active location manager, update the location
		            	if (locationManager != null)
		            		locationManager.setTestProviderLocation(providerName, location);

			            // If we have any listeners, queue up a notification
			    		if (uiListeners != null)
			    		{
			            	Activity main = ScanNavActivity.getMainActivity();
			            	if(main != null)
			            		main.runOnUiThread(
			            				new LocationDispatcher(this));
			    		}
		            }
					
		            if (statusChanged)
		            {
		            	// No fix: temporarily unavailable, otherwise available
		            	int status = (fixQuality == 0) ? LocationProvider.TEMPORARILY_UNAVAILABLE : LocationProvider.AVAILABLE;
	    				
	            		// If we have an active location manager, update the status
		            	if (locationManager != null)
							locationManager.setTestProviderStatus(providerName, status, null, getFixTimeMillis());
						
	            		if(uiListeners != null)
	            		{
	            			// Queue it on the UI message queue	
	            	    	Activity main = ScanNavActivity.getMainActivity();
	            	    	if(main != null)
			            		main.runOnUiThread(
			            				new StatusDispatcher(this, status));
	            		}
		            }
	            }
        	}
		}
	}
	
    /**
     * Returns the last parsed UTC fix time plus the wall-clock time elapsed since it was parsed.
     * For example, 12:35:19 parsed 3 s ago gives 12:35:22. With no valid timestamp, returns the
     * system time.
     */
    public long getFixTimeMillis()
    {
    	long fixTimeMillis;
    	if( fixCalendar == null )
    	{
    		// Time stamps were not valid. Use the system time.
    		fixTimeMillis = System.currentTimeMillis();
    	}
    	else
    	{
			// Time stamps were valid, use them.
			fixTimeMillis = fixCalendar.getTimeInMillis();
    		if( lastUpdateMillis > 0 )
    			fixTimeMillis += System.currentTimeMillis() - lastUpdateMillis;
    	}
    	
		return( fixTimeMillis );
    }
}
