/*
 * Holds forecast time slots. Each slot has display strings and a numeric temperature, and the list
 * starts empty.
 */
package app.weather2;

import java.util.ArrayList;
import java.util.List;

public class Forecast {
    public List<ForecastItem> items;

    public class ForecastItem {
        public String time;
        public String weatherIcon;
        public String temp;
        public float tempValue;
    }

    public Forecast() {
        items = new ArrayList<>();
    }
}
