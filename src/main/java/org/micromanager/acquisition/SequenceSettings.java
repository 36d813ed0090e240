/*
 * Plain public fields that getSequenceSettings fills and that the engine and the duration summary
 * read; nothing checks them.
 */
package org.micromanager.acquisition;

import java.util.ArrayList;

import org.micromanager.navigation.PositionList;
import org.micromanager.utils.ChannelSpec;

// What one acquisition runs on.
public class SequenceSettings
{
  public int numFrames = 1;
  public double intervalMs;
  public double[] customIntervalsMs; // null: frames every intervalMs
  /**
   * Absolute z in µm, or offsets from the starting focus when relativeZSlice is set.
   */
  public ArrayList<Double> slices = new ArrayList<Double>();
  public boolean relativeZSlice = true;
  public ArrayList<ChannelSpec> channels = new ArrayList<ChannelSpec>();
  public String channelGroup = "";
  public boolean usePositionList;
  public PositionList positions;
  /**
   * slicesFirst takes all slices of one channel before the next channel; timeFirst takes all
   * frames of one position before the next position.
   */
  public boolean slicesFirst;
  public boolean timeFirst;
  public boolean keepShutterOpenSlices;
  public boolean keepShutterOpenChannels;
  public boolean useAutofocus;
  public int skipAutofocusCount;
  public boolean save;
  public String root = "";
  public String prefix = "";
  public String comment = "";
  public String cameraConfig;
}
