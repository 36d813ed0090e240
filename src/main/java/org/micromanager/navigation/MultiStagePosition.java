/*
 * An immutable named XY position; the engine moves the XY stage to its coordinates and tags images
 * with its label.
 */
package org.micromanager.navigation;

// A named XY stage position.
public class MultiStagePosition
{
  private final String label_;
  private final double x_, y_;

  public MultiStagePosition(String label, double x, double y)
  {
    label_ = label;
    x_ = x;
    y_ = y;
  }

  public String getLabel()
  {
    return label_;
  }

  public double getX()
  {
    return x_;
  }

  public double getY()
  {
    return y_;
  }
}
