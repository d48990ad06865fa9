package au.com.belrevik.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HubBase {

    public interface IKey {

    }

    public interface Observer {

        /**
         * Callback for values changed.
         */
        void onValueChanged(IKey key, Object value, Object oldValue);
    }

    protected Map<IKey, Object> values; // <Key, Value>
    protected List<Observer> observers;

    protected HubBase() {
        values = new HashMap<>();
        observers = new ArrayList<>();
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void removeAllObservers() {
        observers.clear();
    }

    /**
     * Export a value to the source, e.g. via USB.
     *
     * The (corrected) value is stored in this hub and observers are notified
     * before it is handed on for sending.
     *
     * @return false if the value was not accepted or did not change.
     */
    public boolean exportValue(IKey key, Object value) {
        if (setValue(key, value) == null) {
            return false;
        }
        doExportValue(key, values.get(key));
        return true;
    }

    protected abstract void doExportValue(IKey key, Object value);

    /**
     * Indicates a value has been imported from a source, e.g. via USB.
     *
     * This method will affect this hub, and observers will be notified internally.
     *
     * Threading concerns:
     * Runs on the UI thread of the top most activity, if there is one,
     * otherwise on the calling thread. Observers are notified on the main thread.
     */
    public void importValue(final IKey key, final Object value) {
        final Activity topMostActivity = App.getInstance().getTopMostActivity();
        if(topMostActivity == null)
        {
            setValue(key, value, false);
        }
        else
        {
            topMostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    setValue(key, value, false);
                }
            });
        }

    }

    public Object getValue(IKey key)
    {
        if(!values.containsKey(key)) return null;
        return values.get(key);
    }

    public boolean getBoolValue(IKey key, boolean defaultValue) {
        Object o = getValue(key);
        if(o == null) return defaultValue;

        if(!(o instanceof Boolean))
            throw new ClassCastException("Expected object of type Boolean, but object was: " + o.getClass());

        return (boolean)o;
    }

    public boolean getBoolValue(IKey key) {
        return getBoolValue(key, false);
    }

    public int getIntValue(IKey key, int defaultValue) {
        Object o = getValue(key);
        if(o == null) return defaultValue;

        if(!(o instanceof Integer))
            throw new ClassCastException("Expected object of type Integer, but object was: " + o.getClass());

        return (int)o;
    }

    public int getIntValue(IKey key) {
        return getIntValue(key, 0);
    }

    public float getFloatValue(IKey key) {
        Object o = getValue(key);
        if(o == null) return 0f;

        if(!(o instanceof Float))
            throw new ClassCastException("Expected object of type Float, but object was: " + o.getClass());
        return (float)o;
    }

    public double getDoubleValue(IKey key) {
        Object o = getValue(key);
        if(o == null) return 0d;

        if(!(o instanceof Double))
            throw new ClassCastException("Expected object of type Double, but object was: " + o.getClass());
        return (double)o;
    }

    public String getStringValue(IKey key) {
        Object o = getValue(key);
        if(o == null) return "";

        if(!(o instanceof String))
            throw new ClassCastException("Expected object of type String, but object was: " + o.getClass());
        return (String)o;
    }

    protected Object setValue(IKey key, Object value) {
        return setValue(key, value, true);
    }

    private Object setValue(IKey key, Object value, boolean callOnCorrect) {

        if(!values.containsKey(key)) {
            Log.e("ARBLINX", "Ignoring setValue, key does not exist: " + (key == null ? "null" : key.toString()));
            return null;
        }

        if(callOnCorrect)
            value = onCorrectValue(key, value);

        if(value == null) return null;
        Object oldValue = values.get(key);
        if(!value.getClass().equals(oldValue.getClass())) return null;
        if(value.equals(oldValue)) return null;
        values.put(key, value);

        // Observers update views, so a value set on the serial or demo threads reaches them on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final Object newValue = value;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Observer observer : observers) {
                    observer.onValueChanged(key, newValue, oldValue);
                }
            });
            return oldValue;
        }

        for (Observer observer : observers) {
            observer.onValueChanged(key, value, oldValue);
        }

        return oldValue;
    }

    protected Object onCorrectValue(IKey key, Object value) { return value; }
}
