/*
 * A plain holder that the city search fills and reads through public fields; weather stays null
 * until it is loaded.
 */
package com.lorvidor.calendar.model;

/**
 * One row of the city search results: the city, its weather once loaded, and whether it is
 * already among the stored cities.
 */
public class CityItem {
    public CityInfo city;
    public WeatherInfo weather;
    public boolean added;
}
