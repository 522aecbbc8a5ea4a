/*
 * Holds current-condition display values plus a nested Pm25Level object. The constructor creates
 * that nested object, so callers can set its level, text and color without a null check.
 */
package app.weather2;

public class CurrentWeather {
    public String odamIcon;
    public String odamTmp;
    public String chillTmp;
    public String odamRn1;
    public int compToYesterdayTmp;
    public String pointWarning;
    public Pm25Level pm25Level;
    public String address;
    public boolean impactFctExists;
    public String odamUpdated;

    public class Pm25Level {
        public int level;
        public String text;
        public String color;

        public Pm25Level() {
        }
    }

    public CurrentWeather() {
        pm25Level = new Pm25Level();
    }
}
