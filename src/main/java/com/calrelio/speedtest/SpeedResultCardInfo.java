/*
 * Holds one result's timestamp, average, maximum and connection type for a card.
 */
package com.calrelio.speedtest;

public class SpeedResultCardInfo{
    protected Long date;
    protected Float avg;
    protected Float max;
    protected String connType;
}
