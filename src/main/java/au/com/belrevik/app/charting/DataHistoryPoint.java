/*
 * Holds one reading as a float value and an epoch-millisecond time. getDate builds a new Date on
 * each call, so callers cannot change the stored time through it.
 */
package au.com.belrevik.app.charting;

import java.io.Serializable;
import java.util.Date;

public class DataHistoryPoint implements Serializable{

    private float pointValue;
    private long pointDateTime;

    public DataHistoryPoint(float value, Date date){
        pointValue = value;
        pointDateTime = date.getTime();
    }

    public DataHistoryPoint(int value, Date date){
        pointValue = value;
        pointDateTime = date.getTime();
    }

    public long getTime(){
        return pointDateTime;
    }
    public float getValue(){
        return pointValue;
    }
    public Date getDate(){
        return new Date(pointDateTime);
    }

    public String toString(){
        return "Value: " + pointValue + "C/V | " + this.getDate().toString();
    }
}
