/*
 * Builds a scrollable list of hourly rows covering two consecutive days, each day running from one
 * sunrise to the next, for the device's location. onCreate and the date picker both write the
 * shared tempTime and then call generateStrings. generateStrings asks Calculator for the sunrise,
 * the hour owner, the planet positions and the two Rahu kalaya windows. It settles one winning
 * planet per hour through getPriority, getSignOwner, getRahuPrefix and getIDForHora, then hands
 * the HTML-styled rows to an ArrayAdapter. The row for the hour containing the current moment is
 * highlighted and scrolled to.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the owner of each hour over two days from the chosen date's sunrise, or the day before's
 * when opened before sunrise, with Rahu kalaya and classic Rahu kalaya periods.
 */
public class timeanalysis extends Activity {
    
    /**
     * Request code that onClick passes to showDialog; onCreateDialog builds the date picker only
     * for this value.
     */
    final static int DATE_PICKER_DIALOG = 0;
    
    private Button dateButton = null;
    private ListView listView = null;
    private GoogleAdMob adMob = null;
    LocationHandlerActivity loc = null;
    /**
     * Date the list is built from. onCreate sets it to now, and the date listener sets it to
     * midnight of the picked day; generateStrings only reads a copy of it.
     */
    Time tempTime;
    
    /**
     * Gets the hora of a hora that's not primarily owned
     * @param A One of the primary hora owners
     * @param B A non-primary that's dominant
     * @return The overriding hora 
     */
    protected int getPriority(int A, int B) {
        // Settles a clash between two planet ordinals in the range 0 to 6 with a fixed table:
        // equal inputs return themselves, and otherwise the branch for A decides. For example, A=1
        // and B=4 gives 4, while A=5 and B=3 keeps 5. An A outside 0 to 6 leaves the result at -1.
        int winner = -1;
        if (A == B) winner = A; 
        else if (A == 0) {
            // With A=0, a B of 4 maps to 10, which getIDForHora turns into R.string.hora_10.
            if (B == 4) winner = 10;
            else if (B == 7 ) winner = 11;
            else winner = 0;
        }
        else if (A == 1) {
            if (B == 0 || B == 2 || B == 4 || B == 6) winner = B;
            else if (B == 7) winner = 7;
            else winner = A;
        }
        else if (A == 2) {
            if (B == 0 || B == 4 || B == 6) winner = B;
            else winner = A;
        }
        else if (A == 3) {
            // When A is 3, B always wins.
            winner = B;
        }
        else if (A == 4) {
            // When A is 4, A always wins.
            winner = A;
        }
        else if (A == 5) {
            if (B == 3 || B == 1) winner = A;
            else winner = B;
        }
        else if (A == 6) {
            if (A == 0 || A == 4) winner = A;
            else winner = B;
        }
        return winner;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.timeanalysis);
      listView = findViewById(R.id.android_hourlist);
      dateButton = findViewById(R.id.date_picker_for_analysis_button);
      tempTime = new Time();
      tempTime.setToNow();
      loc = new LocationHandlerActivity();
      loc.getLocation(this);
      
      if (dateButton != null && tempTime !=null) {
          dateButton.setText(ShowSunriseActivity.updateDate(tempTime));
          loc.getLocation(this);
          generateStrings();
          if (loc.locationAvailable()) {
              Toast.makeText(getApplicationContext(), "These are general suggestions for hour owners. They may be more/less effective depending on your individual horoscope", Toast.LENGTH_LONG).show();
          }
          dateButton.setOnClickListener(new View.OnClickListener() {
  
              @Override
              public void onClick(View v) {
                  showDialog(DATE_PICKER_DIALOG);
              }        
              
          });
          
          adMob = new GoogleAdMob(findViewById(R.id.timeanalysis_frame), this);
         
      }
    }
    
    @Override
    protected void onDestroy() {
        if (adMob != null)
            adMob.CloseAds();
        super.onDestroy();
    }
    
    protected int getSignOwner(double id) {
        // Splits a degree value into 30-degree signs and wraps it into 0 to 11. For example, 95.0
        // gives sign 3 (owner 1), and 365.0 gives 12, which wraps to 0 (owner 2).
        int sign = (int)(id/30.0);
        sign = sign % 12;
        int owner = -1;
        switch (sign) {
        
        case 0: //aries
             owner = 2;
             break;
        case 1: //taurus
             owner = 5;
             break;
        case 2: //Gemini
             owner = 3;
             break;
        case 3: //cancer
          owner = 1;
             break;
        case 4: //leo
          owner = 0;
             break;
        case 5: //virgo
          owner = 3;
             break;
        case 6: //libra
          owner = 5;
             break;
        case 7: //scorpio
          owner = 2;
             break;
        case 8: //sagittarius
          owner = 4;
             break;
        case 9: //capricorn
          owner = 6;
             break;
        case 10: //aquarius
          owner = 6;
             break;
        case 11: //pisces
          owner = 4;
             break;
        }
        return owner;
    }
    
    protected int getIDForHora(int id) {
        // Any id without a case, such as 7, 9 or 11, returns -1; generateStrings then adds no
        // owner text to that row.
        int ID = -1;
        
        switch (id) {
        case 0: //sun
        {
            ID = R.string.hora_0;
            break;
        }
        case 1: //moon
        {
            ID = R.string.hora_1;
            break;
        }
        case 2: //Mars
        {
            ID = R.string.hora_2;
            break;
        }
        case 3: //Mercury
        {
            ID = R.string.hora_3;
            break;
        }
        case 4: //Jupiter
        {
            ID = R.string.hora_4;
            break;
        }
        case 5: //Venus
        {
            ID = R.string.hora_5;
            break;
        }
        case 6: //Saturn
        {
            ID = R.string.hora_6;
            break;
        }
        case 8: //Ketu
        {
            ID = R.string.hora_8;
            break;
        }
        case 10:
        {
            ID = R.string.hora_10;
            break;
        }
        }
        return ID;
    }
    
    protected int getRahuPrefix(int winner) {
        // Codes read by generateStrings when Rahu shares the hour: 0 means enhanced, 1 means
        // enhanced with loss of respect, 2 means worse, and 3 means the winner is replaced by the
        // owner of the sign holding position 7. Winners outside 0 to 6 give -1, so no prefix is
        // added.
        int prefix = -1;
        switch (winner) {
        case 0: //sun
        case 2:
        case 4:
        {
            prefix = 0; //enhanced
            break;
        }
        case 1:
        case 3:
        {
            prefix = 3; //Rahu replaced with sign owner
            break;
        }
        case 5:
        {
            prefix = 1; //Enhanced with-loss of respect
            break;
        }
        case 6:
        {
            prefix = 2; //worse
            break;
        }
        }
        return prefix;
    }
    
    protected void generateStrings() {
     // Without a date, a list view or a location, the method returns before touching the adapter,
     // so any list already shown stays as it was.
     if (tempTime == null || listView == null || loc.locationAvailable() == false)
       return;
     
     ArrayList<Spanned> list = new ArrayList<Spanned>(); 
     Calculator calc = new Calculator(); 
     // Works on a copy so that advancing a day, or stepping back 12 hours, never alters tempTime.
     Time t = new Time(tempTime);
     int index = 0;
     int selectedIndex = -1;
     
     //right now we're hardcoding number of days to list to 2
     for (int i = 0; i < 2; i++) {
         Time sunrise = calc.getSunrise(t, loc.getLongitude(), loc.getLatitude());
         
      // it's too early to figure out the sunrise today
         Time midnight = new Time(t);
         // Midnight of t's own day. A picked date sits exactly on midnight, so it fails
         // t.after(midnight) and keeps that date's sunrise.
         midnight.second = 0; midnight.minute = 0; midnight.hour = 0; 
            
         // so move back 12 hours
         if (sunrise.after(t) && t.after(midnight)) {
            // For example, opening at 04:00 before a 06:10 sunrise moves t to 16:00 of the
            // previous day. The rows then start from yesterday's sunrise, which contains the
            // current hour.
            t.set(t.toMillis(true) - (60L*60L*12L*1000L));
            sunrise = calc.getSunrise(t, loc.getLongitude(), loc.getLatitude());
          }
         Time inputDate = new Time(t);
         // The day after t; its sunrise (finis) closes the current day's rows.
         long increment = inputDate.toMillis(false);             
         increment += (60L*60L*24L*1000L);
         inputDate.set(increment);
         
         Time finis = calc.getSunrise(inputDate, loc.getLongitude(), loc.getLatitude());
         // Hold the end time of a Rahu window once its start has been reported, because the next
         // hourly iteration recomputes the window.
         Time tCachedRahuEnd = new Time();
         Time tCachedClassicRahuEnd = new Time();
         Time currentTime = new Time(sunrise);
         list.add(Html.fromHtml("Sunrise on " + Calculator.getDayOfWeek(sunrise.weekDay) + " " + sunrise.year + "/" + (sunrise.month + 1) + "/"
                        + sunrise.monthDay + " at " + sunrise.format("%H:%M:%S")));
         index++;
         boolean bRahuInProgress = false;
         boolean bClassicRahuInProgress = false;
         // False only for the first hourly row of each day, which prints the full date; later rows
         // print only the time.
         boolean bStart = false;
         // One row per hour from sunrise until the next sunrise, finis. The last row can start less
         // than an hour before finis.
         while (currentTime.before(finis) ) {
           
           Calculator.HourOwner hourOwner = Calculator.getHourOwner(currentTime, loc.getLongitude(), loc.getLatitude());
           // Run for each hour before the getNakathOwner calls and the calc.plnt reads below,
           // which use calc's state for this hour.
           calc.getPlanetsWithCusps(currentTime, loc.getLongitude(), loc.getLatitude());
                           
           calc.GetHousesParasara();
           
           Time tRahuStart = new Time();
           Time tRahuEnd = new Time();
           // The last argument picks the window: false fills the regular Rahu kalaya, and true
           // fills the classic one shown in yellow.
           calc.getRahuKalaya(currentTime, sunrise, tRahuStart, tRahuEnd, loc.getLongitude(), loc.getLatitude(), false);
           Time tClassicRahuStart = new Time();
           Time tClassicRahuEnd = new Time();
           calc.getRahuKalaya(currentTime, sunrise, tClassicRahuStart, tClassicRahuEnd, loc.getLongitude(), loc.getLatitude(), true);
           // A window is reported as beginning at the first hourly tick that falls inside it,
           // using its real start time. It is reported as ending at the first tick at or after the
           // cached end. The order puts these lines above the hour row they belong to.
           if (bRahuInProgress) {
               if (Time.compare(tCachedRahuEnd, currentTime) <= 0) {                   
                   bRahuInProgress = false;
                   String time = "<font color=\"red\">"+ "Rahu kalaya ends at " +  tCachedRahuEnd.format("%H:%M:%S") +"</font>";
                   list.add(Html.fromHtml(time));
                   index++;
               }               
           } else if (Time.compare(tRahuStart, currentTime) <= 0 && Time.compare(currentTime, tRahuEnd) <= 0) {
               bRahuInProgress = true;                  
               String time = "<font color=\"red\">"+ "Rahu kalaya begins at " +  tRahuStart.format("%H:%M:%S") +"</font>";
               tCachedRahuEnd = tRahuEnd;                  
               list.add(Html.fromHtml(time));
               index++;
           }
           
           if (bClassicRahuInProgress) {
               if (Time.compare(tCachedClassicRahuEnd, currentTime) <= 0) {                   
                   bClassicRahuInProgress = false;
                   String time = "<font color=\"yellow\">"+ "Classic Rahu kalaya ends at " +  tCachedClassicRahuEnd.format("%H:%M:%S") +"</font>";
                   list.add(Html.fromHtml(time));
                   index++;
               }               
           } else if (Time.compare(tClassicRahuStart, currentTime) <= 0 && Time.compare(currentTime, tClassicRahuEnd) <= 0) {
               bClassicRahuInProgress = true;                  
               String time = "<font color=\"yellow\">"+ "Classic Rahu kalaya begins at " +  tClassicRahuStart.format("%H:%M:%S") +"</font>";
               tCachedClassicRahuEnd = tClassicRahuEnd;                  
               list.add(Html.fromHtml(time));
               index++;
           }
           String owners = "";
           
           Calculator.planetId hourPlanet = hourOwner.getPlanetId(hourOwner);
           int current_winner = -1;
           int count = 0;
           int num_owners = 0; 
           boolean rahu_present = false; boolean ketu_present = false;
           //check how many owners there are
           for (Calculator.planetId id : Calculator.planetId.values()) {
               if (calc.getNakathOwner(id) == hourPlanet) {
                   num_owners++;
               }
           }
                  
           for (Calculator.planetId id : Calculator.planetId.values()) {
               if (calc.getNakathOwner(id) == hourPlanet) {
                   
                   if (id.ordinal() == 7) rahu_present = true;
                   else if (id.ordinal() == 8) ketu_present = true;
                   // Only ordinals 0 to 6 compete. They are folded in enum order through
                   // getPriority, so the first matching planet is A and each later match is B.
                   if (id.ordinal() <= 6) {
                       if (current_winner == -1) current_winner = id.ordinal();
                       else {
                           current_winner = getPriority(current_winner, id.ordinal());                            
                       }
                   }                   
                   
               }
               
           }
           
           //default planet wins
           if (current_winner == -1 && count == 0) {
               current_winner = hourPlanet.ordinal();
           }
           
           int r;
           String prefix = "";
           // Rahu as the only match prints the Rahu label and takes the owner of the sign holding
           // position 7. With other matches, the winner decides the prefix, or code 3 swaps the
           // winner for that sign owner.
           if (rahu_present) {
               if (num_owners == 1) {
                   prefix = getString(R.string.hora_7) + " ";
                   current_winner = getSignOwner(calc.plnt[7]);
               } else {
                   int pref = getRahuPrefix(current_winner);
                   if (pref == 0)
                       prefix = getString(R.string.hora_enhanced);
                   else if (pref == 1)
                       prefix = getString(R.string.hora_enhanced_with_loss_of_respectability);
                   else if (pref == 2)
                       prefix = getString(R.string.hora_worse); 
                   else if (pref == 3)
                       current_winner = getSignOwner(calc.plnt[7]);
               }               
           } else if (ketu_present) {
               //check if there's more than one hora lord
               if (num_owners > 1) {
                   if (current_winner == 5) {
                       
                       prefix = getString(R.string.hora_weakened);                       
                   } else if (current_winner == 3 || current_winner == 1) {
                       current_winner = 8;
                   }
               } else {
                   //only one hora lord
                   current_winner = 8;
               }
           }
           
           //moon hora depends on the moon's distance from the sun
           if (current_winner == 1) {
               // Angle from the Sun to the Moon, measured forward through 0 to 360. For example,
               // Moon 100 and Sun 350 give 460 - 350 = 110, which is inside 90 to 270, so the
               // normal Moon text is used. Moon 10 and Sun 0 give 10, so the negative text is
               // used.
               double moon_pos = calc.plnt[1];
               double sun_pos = calc.plnt[0];
               if (moon_pos <= sun_pos) {
                   moon_pos += 360.0;
               }
               double delta = moon_pos - sun_pos;
               if (delta >= 90.0 && delta <= 270.0) r = getIDForHora(current_winner);
               else r = R.string.hora_1_negative;
           } else {
             r = getIDForHora(current_winner);  
           }
           
           
           // A -1 resource id means the winner has no text, and the row shows only the time and
           // the hour owner.
           if (r != -1) {
               
               owners += "<p>" + prefix + " " + getString(r) + "</p>";    
           }
           String temp;
           if (bStart)
                  temp = Calculator.getDayOfWeek(currentTime.weekDay) + " " + currentTime.format("%H:%M:%S") + " " + hourOwner.toString() +  owners;
           else
           temp = Calculator.getDayOfWeek(currentTime.weekDay)  + " " + currentTime.year + "/"+ (currentTime.month + 1)+ "/" + currentTime.monthDay + " "  + currentTime.format("%H:%M:%S") + " " + hourOwner.toString() + owners ; 
           bStart = true;
           Time tNow = new Time(); tNow.setToNow();
           Time tLater = new Time(currentTime);
           long hour = tLater.toMillis(false);
           hour += 60 * 60 * 1000;
           tLater.set(hour);
           // Highlights the row whose one-hour span contains the present moment and appends
           // whichever Rahu windows are open.
           if (currentTime.before(tNow) && tLater.after(tNow)) {
               temp = "<font color=\"green\">" + temp + "(In Progress)";
               // index counts every row already added, so it equals the position this row is about
               // to take.
               selectedIndex = index;
               if (bRahuInProgress) {
                   temp += ", Rahu Kalaya";
               }
               if (bClassicRahuInProgress) {
                   temp += ", Classic Rahu Kalaya";
               }
               temp += "</font>";
           }
           list.add(Html.fromHtml(temp));
           index++;
           
           hour = currentTime.toMillis(false);
           hour += 60 * 60 * 1000;
           currentTime.set(hour);
         }
         // A window still open when the day's rows run out is closed here with its cached end
         // time.
         if (bRahuInProgress) {             
             list.add(Html.fromHtml("<font color=\"red\">"+ "Rahu kalaya ends at " +  tCachedRahuEnd.format("%H:%M:%S") +"</font>"));
             index++;
         }
         
         if (bClassicRahuInProgress) {             
             list.add(Html.fromHtml("<font color=\"yellow\">"+ "Classic Rahu kalaya ends at " +  tCachedClassicRahuEnd.format("%H:%M:%S") +"</font>"));
             index++;
         }
         //add a day
         t.set(t.toMillis(false) + 1000 * 60 * 60 * 24);
         
         
     }
     if (listView != null) {
         ArrayAdapter<Spanned> listAdapter = new ArrayAdapter<Spanned>(this, R.layout.listitemnonfilling, R.id.timemenuitem, list);
         listView.setAdapter(listAdapter);
         // Scrolls to the in-progress row if one of the listed hours contains the present moment.
         if (selectedIndex != -1) listView.setSelection(selectedIndex);
     }
   }
   private DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener() {
       public void onDateSet(DatePicker view, int year, int monthOfYear,
               int dayOfMonth) {
           if (dateButton != null) {
               // Sets midnight of the picked day; normalize(true) recomputes the derived fields,
               // such as the weekday, before the list is rebuilt.
               tempTime.set(0, 0, 0, dayOfMonth, monthOfYear,year);
               tempTime.normalize(true);
               dateButton.setText(ShowSunriseActivity.updateDate(tempTime));
               generateStrings();
               if (loc.locationAvailable()) {
                   Toast.makeText(getApplicationContext(), "These are general suggestions for hour owners. They may be more/less effective depending on your individual horoscope", Toast.LENGTH_LONG).show();
               }
               
           }
           
       }
   };
   @Override
   protected Dialog onCreateDialog(int id) {
       // Opens on the date held in tempTime. Any id other than DATE_PICKER_DIALOG returns null.
       Dialog dialog = null;
       // date picker
       switch (id) {
       case DATE_PICKER_DIALOG: {
           dialog = new DatePickerDialog(this, mListener, tempTime.year, tempTime.month, tempTime.monthDay);
           break;
       }
       } // end switch
       return dialog;
   }
}
