/*
 * Mutable public fields, shared by reference between the wrapper's list, the settings and the
 * engine; skip factor k means every (k+1)th frame.
 */
package org.micromanager.utils;

import java.awt.Color;

// One channel of an acquisition.
public class ChannelSpec
{
  public String config_;
  public double exposure_;
  public Boolean doZStack_ = true;
  public double zOffset_;
  public ContrastSettings contrast_;
  public int skipFactorFrame_;
  public Color color_;
  public boolean useChannel_ = true;
}
