/*
 * Bundles current conditions and a forecast, both created empty by the constructor.
 */
package app.weather2;

public class WeatherData {
    public CurrentWeather curWeather;
    public Forecast forecast;

    public WeatherData() {
        curWeather = new CurrentWeather();
        forecast = new Forecast();
    }
}
