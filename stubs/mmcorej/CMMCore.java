// Stand-in for the microscope core: a demo microscope with a 64x64 8-bit camera, focus stage "Z",
// XY stage "XY", a shutter, an autofocus and the config groups "Channel" and "Camera".
package mmcorej;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CMMCore
{
  private static final double FOCAL_PLANE_UM = 12.5;
  private final Map<String, StrVector> configs_ = new LinkedHashMap<String, StrVector>();
  private final Map<String, String> current_ = new LinkedHashMap<String, String>();
  private final byte[] pix_ = new byte[64 * 64];
  private String channelGroup_ = "Channel";
  private String focusDevice_ = "Z";
  private double exposure_ = 10, z_, x_, y_;
  private boolean autoShutter_ = true, shutterOpen_;

  public CMMCore()
  {
    configs_.put("Channel", new StrVector("DAPI", "FITC", "Cy5"));
    configs_.put("Camera", new StrVector("Bin1", "Bin2"));
    for (String group : configs_.keySet()) {
      current_.put(group, configs_.get(group).get(0));
    }
  }

  public StrVector getAvailableConfigGroups()
  {
    return new StrVector(configs_.keySet().toArray(new String[0]));
  }

  public StrVector getAvailableConfigs(String group)
  {
    return configs_.getOrDefault(group, new StrVector());
  }

  public void setConfig(String group, String config)
  {
    if (!getAvailableConfigs(group).contains(config)) {
      throw new IllegalArgumentException("No config " + config + " in group " + group);
    }
    current_.put(group, config);
  }

  public String getChannelGroup()
  {
    return channelGroup_;
  }

  public void setChannelGroup(String group)
  {
    if (!configs_.containsKey(group)) {
      throw new IllegalArgumentException("No config group " + group);
    }
    channelGroup_ = group;
  }

  public String getFocusDevice()
  {
    return focusDevice_;
  }

  public void setFocusDevice(String label)
  {
    focusDevice_ = label;
  }

  /**
   * The label is ignored and one shared value comes back, whereas the real core reads the named
   * stage; setPosition ignores it too.
   */
  public double getPosition(String label)
  {
    return z_;
  }

  public void setPosition(String label, double z)
  {
    z_ = z;
  }

  public void setXYPosition(double x, double y)
  {
    x_ = x;
    y_ = y;
  }

  public double getExposure()
  {
    return exposure_;
  }

  public void setExposure(double exposure)
  {
    exposure_ = exposure;
  }

  public boolean getAutoShutter()
  {
    return autoShutter_;
  }

  public void setAutoShutter(boolean autoShutter)
  {
    autoShutter_ = autoShutter;
  }

  public void setShutterOpen(boolean open)
  {
    shutterOpen_ = open;
  }

  /**
   * Fixed at 64 here, unlike the real core, which reports the current camera's width, so the
   * Camera configs change nothing.
   */
  public int getImageWidth()
  {
    return 64;
  }

  public int getImageHeight()
  {
    return 64;
  }

  public int getBytesPerPixel()
  {
    return 1;
  }

  public void fullFocus()
  {
    // Sets a fixed focus instead of running the core's autofocus device.
    z_ = FOCAL_PLANE_UM;
  }

  public void snapImage()
  {
    // light grows with the exposure and falls away from the focal plane; none through a closed shutter
    double light = autoShutter_ || shutterOpen_ ? exposure_ / (1 + Math.abs(z_ - FOCAL_PLANE_UM)) : 0;
    for (int i = 0; i < pix_.length; i++) {
      pix_[i] = (byte) Math.min(255, light + i % 64);
    }
  }

  public TaggedImage getTaggedImage()
  {
    JSONObject tags = new JSONObject(current_).put("Exposure-ms", exposure_).put("XPositionUm", x_)
      .put("YPositionUm", y_).put("Width", getImageWidth()).put("Height", getImageHeight());
    return new TaggedImage(pix_.clone(), tags);
  }
}
