/*
 * Display minimum and maximum, which acquisition code only stores on a channel.
 */
package org.micromanager.utils;

public class ContrastSettings
{
  public double min;
  public double max;

  public ContrastSettings(double min, double max)
  {
    this.min = min;
    this.max = max;
  }
}
