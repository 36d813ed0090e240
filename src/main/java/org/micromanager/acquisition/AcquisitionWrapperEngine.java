/*
 * Holds acquisition settings, set one by one, and turns them into a SequenceSettings in
 * getSequenceSettings. runAcquisition hands that to the engine, which is created once on first
 * use. A Display thread drains the engine's queue, passing each image through the processors in
 * order into an ImageCache and, optionally, the GUI; after POISON it writes the metadata and puts
 * back the focus and exposure saved at start. Pause, stop and status calls pass straight to the
 * engine. setCore must come before the engine's first use, because the engine keeps the core and
 * autofocus manager it was built with.
 */
package org.micromanager.acquisition;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.prefs.Preferences;

import mmcorej.CMMCore;
import mmcorej.TaggedImage;

import org.json.JSONObject;
import org.micromanager.api.AcquisitionDisplay;
import org.micromanager.api.DataProcessor;
import org.micromanager.api.IAcquisitionEngine2010;
import org.micromanager.api.ImageCache;
import org.micromanager.api.ScriptInterface;
import org.micromanager.navigation.PositionList;
import org.micromanager.utils.AutofocusManager;
import org.micromanager.utils.ChannelSpec;
import org.micromanager.utils.ContrastSettings;

// The acquisition settings, and the acquisitions that the engine runs on them.
public class AcquisitionWrapperEngine implements Cloneable
{
  private CMMCore core_;
  private AutofocusManager afMgr_;
  private IAcquisitionEngine2010 engine_;
  private ScriptInterface gui_;
  private Preferences prefs_;
  /**
   * Holds every channel, used or not; getSequenceSettings keeps only the used ones.
   */
  private ArrayList<ChannelSpec> channels_ = new ArrayList<ChannelSpec>();
  private final ArrayList<DataProcessor<TaggedImage>> processors_ = new ArrayList<DataProcessor<TaggedImage>>();
  private PositionList posList_;
  /**
   * For acqOrderMode_, values of 2 and above put time first within each position, and odd values
   * put slices first within each channel, so 3 sets both.
   */
  private int numFrames_ = 1, acqOrderMode_, afSkipInterval_;
  private double interval_, sliceZBottomUm_, sliceZTopUm_, sliceZStepUm_ = 1;
  private double[] customIntervals_;
  private boolean useFrames_, useCustomIntervals_, useSlices_, absoluteZ_, useChannels_, useMultiPosition_;
  private boolean keepShutterOpenForStack_, keepShutterOpenForChannels_, useAutofocus_, saveFiles_;
  private boolean singleFrame_, singleWindow_, updateLiveWindow_;
  private String rootName_ = "", dirName_ = "", comment_ = "", cameraConfig_;
  // the last acquisition
  private ImageCache cache_;
  private Display display_;
  /**
   * Written by the Display thread and read by callers.
   */
  private volatile int frameCount_;
  /**
   * Focus and exposure saved by runAcquisition for restoreSystem; both are 0 before any run.
   */
  private double startZ_, startExposure_;

  public void setCore(CMMCore core, AutofocusManager afManager)
  {
    core_ = core;
    afMgr_ = afManager;
  }

  public IAcquisitionEngine2010 getAcquisitionEngine2010()
  {
    if (engine_ == null) {
      engine_ = new AcquisitionEngine2010(core_, afMgr_);
    }
    return engine_;
  }

  public void setParentGUI(ScriptInterface gui)
  {
    gui_ = gui;
  }

  public void setUpdateLiveWindow(boolean update)
  {
    updateLiveWindow_ = update;
  }

  public void setFrames(int numFrames, double intervalMs)
  {
    numFrames_ = numFrames;
    interval_ = intervalMs;
  }

  public int getNumFrames()
  {
    return numFrames_;
  }

  public double getFrameIntervalMs()
  {
    return interval_;
  }

  public void enableFramesSetting(boolean enabled)
  {
    useFrames_ = enabled;
  }

  public boolean isFramesSettingEnabled()
  {
    return useFrames_;
  }

  public void enableCustomTimeIntervals(boolean enabled)
  {
    useCustomIntervals_ = enabled;
  }

  public boolean customTimeIntervalsEnabled()
  {
    return useCustomIntervals_;
  }

  public void setCustomTimeIntervals(double[] intervals)
  {
    customIntervals_ = intervals;
  }

  public double[] getCustomTimeIntervals()
  {
    return customIntervals_;
  }

  public void setSlices(double bottom, double top, double step, boolean absolute)
  {
    sliceZBottomUm_ = bottom;
    sliceZTopUm_ = top;
    sliceZStepUm_ = step;
    absoluteZ_ = absolute;
  }

  public double getSliceZBottomUm()
  {
    return sliceZBottomUm_;
  }

  public double getZTopUm()
  {
    return sliceZTopUm_;
  }

  public double getSliceZStepUm()
  {
    return sliceZStepUm_;
  }

  /**
   * A step below this makes the z stack a single slice at the bottom.
   */
  public double getMinZStepUm()
  {
    return 0.01;
  }

  public void enableZSliceSetting(boolean enabled)
  {
    useSlices_ = enabled;
  }

  public boolean isZSliceSettingEnabled()
  {
    return useSlices_;
  }

  public ArrayList getChannels()
  {
    return channels_;
  }

  public void setChannels(ArrayList channels)
  {
    // Keeps the caller's list itself, so later changes to that list show up here.
    channels_ = channels;
  }

  public void setChannel(int index, ChannelSpec channel)
  {
    channels_.set(index, channel);
  }

  public boolean addChannel(String config, double exposure, Boolean doZStack, double zOffset, ContrastSettings contrast, int skip, Color color, boolean use)
  {
    // Returns false without adding when the config is not in the core's current channel group.
    if (!isConfigAvailable(config)) {
      return false;
    }
    ChannelSpec channel = new ChannelSpec();
    channel.config_ = config;
    channel.exposure_ = exposure;
    channel.doZStack_ = doZStack;
    channel.zOffset_ = zOffset;
    channel.contrast_ = contrast;
    channel.skipFactorFrame_ = skip;
    channel.color_ = color;
    channel.useChannel_ = use;
    return channels_.add(channel);
  }

  public boolean addChannel(String config, double exposure, Boolean doZStack, double zOffset, ContrastSettings contrast8, ContrastSettings contrast16, int skip, Color color, boolean use)
  {
    // contrast8 is chosen for 1 byte per pixel, contrast16 otherwise.
    return addChannel(config, exposure, doZStack, zOffset, core_.getBytesPerPixel() == 1 ? contrast8 : contrast16, skip, color, use);
  }

  public boolean addChannel(String config, double exposure, double zOffset, ContrastSettings contrast8, ContrastSettings contrast16, int skip, Color color)
  {
    // The channel does a z stack and is in use.
    return addChannel(config, exposure, true, zOffset, contrast8, contrast16, skip, color, true);
  }

  public void enableChannelsSetting(boolean enabled)
  {
    useChannels_ = enabled;
  }

  public boolean isChannelsSettingEnabled()
  {
    return useChannels_;
  }

  public String getChannelGroup()
  {
    return core_.getChannelGroup();
  }

  // an unknown group is refused
  public boolean setChannelGroup(String group)
  {
    if (!core_.getAvailableConfigGroups().contains(group)) {
      return false;
    }
    core_.setChannelGroup(group);
    return true;
  }

  public String[] getChannelConfigs()
  {
    return core_.getAvailableConfigs(core_.getChannelGroup()).toArray();
  }

  public boolean isConfigAvailable(String config)
  {
    return core_.getAvailableConfigs(core_.getChannelGroup()).contains(config);
  }

  public String[] getAvailableGroups()
  {
    return core_.getAvailableConfigGroups().toArray();
  }

  public String getFirstConfigGroup()
  {
    String[] groups = getAvailableGroups();
    // Gives "" when the core has no groups.
    return groups.length > 0 ? groups[0] : "";
  }

  public String[] getCameraConfigs()
  {
    return core_.getAvailableConfigs("Camera").toArray();
  }

  public void setCameraConfig(String config)
  {
    // Applied to the Camera group at the start of each acquisition; null leaves the camera as it
    // is.
    cameraConfig_ = config;
  }

  public void setZStageDevice(String stageLabel)
  {
    core_.setFocusDevice(stageLabel);
  }

  public boolean isFocusStageAvailable()
  {
    return !core_.getFocusDevice().isEmpty();
  }

  public double getCurrentZPos()
  {
    return core_.getPosition(core_.getFocusDevice());
  }

  public void setPositionList(PositionList posList)
  {
    posList_ = posList;
  }

  public void enableMultiPosition(boolean enabled)
  {
    useMultiPosition_ = enabled;
  }

  public boolean isMultiPositionEnabled()
  {
    return useMultiPosition_;
  }

  public void setAcqOrderMode(int mode)
  {
    acqOrderMode_ = mode;
  }

  public int getAcqOrderMode()
  {
    return acqOrderMode_;
  }

  public void enableAutoFocus(boolean enabled)
  {
    useAutofocus_ = enabled;
  }

  public boolean isAutoFocusEnabled()
  {
    return useAutofocus_;
  }

  public void setAfSkipInterval(int interval)
  {
    afSkipInterval_ = interval;
  }

  public int getAfSkipInterval()
  {
    return afSkipInterval_;
  }

  public String installAutofocusPlugin(String className)
  {
    return afMgr_.installPlugin(className);
  }

  public void keepShutterOpenForStack(boolean open)
  {
    keepShutterOpenForStack_ = open;
  }

  public boolean isShutterOpenForStack()
  {
    return keepShutterOpenForStack_;
  }

  public void keepShutterOpenForChannels(boolean open)
  {
    keepShutterOpenForChannels_ = open;
  }

  public boolean isShutterOpenForChannels()
  {
    return keepShutterOpenForChannels_;
  }

  public void setSaveFiles(boolean saveFiles)
  {
    saveFiles_ = saveFiles;
  }

  public boolean getSaveFiles()
  {
    return saveFiles_;
  }

  public void setRootName(String rootName)
  {
    rootName_ = rootName;
  }

  public String getRootName()
  {
    return rootName_;
  }

  public void setDirName(String dirName)
  {
    dirName_ = dirName;
  }

  public void setComment(String comment)
  {
    comment_ = comment;
  }

  // 0: neither, 1: single frame, 2: single window
  public void setDisplayMode(int mode)
  {
    // Any other mode clears both. The setters below can set both, and getDisplayMode then reports
    // 1.
    singleFrame_ = mode == 1;
    singleWindow_ = mode == 2;
  }

  public int getDisplayMode()
  {
    return singleFrame_ ? 1 : singleWindow_ ? 2 : 0;
  }

  public void setSingleFrame(boolean singleFrame)
  {
    singleFrame_ = singleFrame;
  }

  public void setSingleWindow(boolean singleWindow)
  {
    singleWindow_ = singleWindow;
  }

  public void setParameterPreferences(Preferences prefs)
  {
    prefs_ = prefs;
    // Each stored value is read with the current value as default. prefs_ is kept so acquire can
    // write the values back.
    numFrames_ = prefs.getInt("numFrames", numFrames_);
    interval_ = prefs.getDouble("intervalMs", interval_);
    sliceZBottomUm_ = prefs.getDouble("sliceZBottomUm", sliceZBottomUm_);
    sliceZTopUm_ = prefs.getDouble("sliceZTopUm", sliceZTopUm_);
    sliceZStepUm_ = prefs.getDouble("sliceZStepUm", sliceZStepUm_);
    rootName_ = prefs.get("rootName", rootName_);
    dirName_ = prefs.get("dirName", dirName_);
  }

  public void clear()
  {
    // Only the channels are cleared; all other settings stay.
    channels_.clear();
  }

  public Object clone()
  {
    try {
      // The copy gets its own channel list but shares the ChannelSpec objects, the processor list,
      // the position list and any engine already created.
      AcquisitionWrapperEngine copy = (AcquisitionWrapperEngine) super.clone();
      copy.channels_ = new ArrayList<ChannelSpec>(channels_);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public SequenceSettings getSequenceSettings()
  {
    SequenceSettings s = new SequenceSettings();
    // Without the frames setting, one frame is taken.
    s.numFrames = useFrames_ ? numFrames_ : 1;
    s.intervalMs = interval_;
    if (useFrames_ && useCustomIntervals_) {
      // Custom intervals set the frame count to their length, so customIntervals_ must be set when
      // both flags are on.
      s.customIntervalsMs = customIntervals_;
      s.numFrames = customIntervals_.length;
    }
    if (useSlices_) {
      // from bottom towards top, both ends included
      double step = Math.abs(sliceZStepUm_);
      // Counts step-sized gaps from bottom to top, and the 1e-9 keeps an exact multiple from
      // losing a step to rounding. For example, bottom 0, top 1 and step 0.25 give 4 steps and
      // slices 0, 0.25 up to 1. A top below the bottom steps down, and the sign of the step is
      // ignored.
      int steps = step < getMinZStepUm() ? 0 : (int) (Math.abs(sliceZTopUm_ - sliceZBottomUm_) / step + 1e-9);
      for (int i = 0; i <= steps; i++) {
        s.slices.add(sliceZBottomUm_ + i * (sliceZTopUm_ < sliceZBottomUm_ ? -step : step));
      }
    }
    s.relativeZSlice = !absoluteZ_;
    for (ChannelSpec c : channels_) {
      // Channels are kept only when the channel setting is on, then only the used ones, as the
      // same objects.
      if (useChannels_ && c.useChannel_) {
        s.channels.add(c);
      }
    }
    // The group is read from the core at this moment, not stored here.
    s.channelGroup = core_.getChannelGroup();
    s.usePositionList = useMultiPosition_;
    s.positions = posList_;
    // Mode 0 gives time, then position, outermost, and slice, then channel, within.
    s.timeFirst = acqOrderMode_ >= 2;
    s.slicesFirst = acqOrderMode_ % 2 == 1;
    s.keepShutterOpenSlices = keepShutterOpenForStack_;
    s.keepShutterOpenChannels = keepShutterOpenForChannels_;
    s.useAutofocus = useAutofocus_;
    s.skipAutofocusCount = afSkipInterval_;
    s.save = saveFiles_;
    s.root = rootName_;
    // The directory name becomes the prefix that runAcquisition names the acquisition by;
    // rootName_ is the folder it is saved in.
    s.prefix = dirName_;
    s.comment = comment_;
    s.cameraConfig = cameraConfig_;
    return s;
  }

  public String getVerboseSummary()
  {
    SequenceSettings s = getSequenceSettings();
    int positions = s.usePositionList ? s.positions.getNumberOfPositions() : 1;
    int slices = Math.max(1, s.slices.size());
    // A channel with skip factor k covers ceil(frames/(k+1)) frames, multiplied by the slices when
    // it does a z stack. For example, 10 frames and k = 2 give 4 (frames 0, 3, 6, 9).
    long images = s.numFrames * slices;
    if (!s.channels.isEmpty()) {
      images = 0;
      for (ChannelSpec c : s.channels) {
        images += (s.numFrames + c.skipFactorFrame_) / (c.skipFactorFrame_ + 1) * (c.doZStack_ ? slices : 1);
      }
    }
    images *= positions;
    // Duration is the start time of the last frame, and in time-first order the positions run
    // their series one after another. For example, 5 frames at 1000 ms and 2 positions give 4 s,
    // or 8 s time-first. Exposure and stage moves are not counted.
    double seconds = AcquisitionEngine2010.frameTimeMs(s, s.numFrames - 1) * (s.timeFirst ? positions : 1) / 1000;
    // the dimensions in use, outermost first
    String order = (s.timeFirst ? "Position Time " : "Time Position ") + (s.slicesFirst ? "Channel Slice" : "Slice Channel");
    // Drops each dimension whose setting is off; replacing "-" leaves the string unchanged. The
    // spaces then become commas, giving "Time, Channel, Slice" without positions in slice-first
    // order.
    order = order.replace(useFrames_ ? "-" : "Time", "").replace(useMultiPosition_ ? "-" : "Position", "")
      .replace(useSlices_ ? "-" : "Slice", "").replace(useChannels_ ? "-" : "Channel", "");
    // Memory is images times width, height and bytes per pixel over 1048576. For example, 100
    // images of 64 by 64 at 1 byte come to about 0.39 MB.
    return "Number of time points: " + s.numFrames + "\nNumber of positions: " + positions
      + "\nNumber of slices: " + slices + "\nNumber of channels: " + Math.max(1, s.channels.size())
      + "\nTotal images: " + images + String.format("\nTotal memory: %.2f MB\nDuration: %.1f s\nOrder: ",
      images * core_.getImageWidth() * core_.getImageHeight() * core_.getBytesPerPixel() / 1048576.0, seconds)
      + order.trim().replaceAll(" +", ", ");
  }

  // saves the parameter preferences, then runs the settings
  public String acquire()
  {
    // Nothing is saved unless setParameterPreferences was called.
    if (prefs_ != null) {
      prefs_.putInt("numFrames", numFrames_);
      prefs_.putDouble("intervalMs", interval_);
      prefs_.putDouble("sliceZBottomUm", sliceZBottomUm_);
      prefs_.putDouble("sliceZTopUm", sliceZTopUm_);
      prefs_.putDouble("sliceZStepUm", sliceZStepUm_);
      prefs_.put("rootName", rootName_);
      prefs_.put("dirName", dirName_);
    }
    return runAcquisition(getSequenceSettings());
  }

  // returns the acquisition's name
  public String runAcquisition(SequenceSettings settings)
  {
    // When saving, the name is the prefix (or "Acquisition") with the first suffix _n whose folder
    // does not yet exist in root. With Acquisition_1 present the next is Acquisition_2; without
    // saving it is always _1.
    String name = settings.prefix.isEmpty() ? "Acquisition" : settings.prefix;
    int n = 1;
    while (settings.save && Files.exists(Paths.get(settings.root, name + "_" + n))) {
      n++;
    }
    name += "_" + n;
    // Saved before the engine starts moving anything, for restoreSystem when the Display thread
    // ends.
    startZ_ = getCurrentZPos();
    startExposure_ = core_.getExposure();
    frameCount_ = 0;
    IAcquisitionEngine2010 engine = getAcquisitionEngine2010();
    BlockingQueue<TaggedImage> queue = engine.run(settings);
    cache_ = new ImageCache(settings.save ? Paths.get(settings.root, name) : null);
    // run sets the engine's summary before returning, so Prefix is added to that same object,
    // which the cache then shares.
    cache_.setSummaryMetadata(engine.getSummaryMetadata().put("Prefix", name));
    // Started only after cache_ is set, because the thread writes into that field.
    display_ = new Display(queue);
    display_.start();
    return name;
  }

  // carries an acquisition's images through the processors into its cache and the live window
  private class Display extends Thread implements AcquisitionDisplay
  {
    private final BlockingQueue<TaggedImage> queue_;

    Display(BlockingQueue<TaggedImage> queue)
    {
      queue_ = queue;
    }

    public void run()
    {
      try {
        // POISON is compared by reference, so only the engine's end marker stops the loop.
        for (TaggedImage image = queue_.take(); image != IAcquisitionEngine2010.POISON; image = queue_.take()) {
          for (int i = 0; i < processors_.size() && image != null; i++) {
            // A processor that returns null drops the image and skips the remaining processors.
            image = processors_.get(i).process(image);
          }
          if (image != null) {
            cache_.putImage(image);
            // Keeps the highest frame index seen, plus 1.
            frameCount_ = Math.max(frameCount_, image.tags.getInt("FrameIndex") + 1);
            if (gui_ != null && updateLiveWindow_) {
              gui_.displayImage(image);
            }
          }
        }
      } catch (InterruptedException e) {
        // An interrupt leaves without writing metadata or restoring the system.
        return;
      }
      cache_.finished();
      restoreSystem();
    }
  }

  public AcquisitionDisplay getDisplay()
  {
    return display_;
  }

  public ImageCache getImageCache()
  {
    return cache_;
  }

  public JSONObject getSummaryMetadata()
  {
    return getAcquisitionEngine2010().getSummaryMetadata();
  }

  public int getCurrentFrameCount()
  {
    return frameCount_;
  }

  public long getNextWakeTime()
  {
    return getAcquisitionEngine2010().nextWakeTime();
  }

  public boolean isAcquisitionRunning()
  {
    return getAcquisitionEngine2010().isRunning();
  }

  public boolean isMultiFieldRunning()
  {
    return useMultiPosition_ && isAcquisitionRunning();
  }

  // the engine finished and every image reached the cache
  public boolean isFinished()
  {
    // False before any acquisition, because display_ is still null.
    return getAcquisitionEngine2010().isFinished() && display_ != null && !display_.isAlive();
  }

  public boolean isPaused()
  {
    return getAcquisitionEngine2010().isPaused();
  }

  public void setPause(boolean pause)
  {
    if (pause) {
      getAcquisitionEngine2010().pause();
    } else {
      getAcquisitionEngine2010().resume();
    }
  }

  public void stop(boolean interrupted)
  {
    // The argument is ignored; abortRequest, setFinished and shutdown all end in this same engine
    // stop.
    getAcquisitionEngine2010().stop();
  }

  public boolean abortRequest()
  {
    boolean running = isAcquisitionRunning();
    if (running) {
      stop(true);
    }
    // Reports whether a stop was sent.
    return running;
  }

  public boolean abortRequested()
  {
    return getAcquisitionEngine2010().stopHasBeenRequested();
  }

  public void setFinished()
  {
    stop(false);
  }

  public void shutdown()
  {
    stop(true);
  }

  // puts back the focus position and exposure that the last acquisition started with
  public void restoreSystem()
  {
    core_.setExposure(startExposure_);
    core_.setPosition(core_.getFocusDevice(), startZ_);
  }

  public void addImageProcessor(DataProcessor processor)
  {
    processors_.add(processor);
  }

  public void addImageProcessor(Class processorClass)
  {
    try {
      // The class needs an accessible no-argument constructor; any failure becomes an
      // IllegalArgumentException.
      processors_.add((DataProcessor) processorClass.getDeclaredConstructor().newInstance());
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void removeImageProcessor(DataProcessor processor)
  {
    processors_.remove(processor);
  }

  public void removeImageProcessor(Class processorClass)
  {
    // Removes every processor that is an instance of the class, subclasses included.
    processors_.removeIf(processorClass::isInstance);
  }

  public List getTaggedImageProcessors()
  {
    // Returns the live list, so changes made by the caller affect later images.
    return processors_;
  }

  public void attachRunnable(int frame, int position, int channel, int slice, Runnable runnable)
  {
    // Runnables stay in the engine for every later acquisition until clearRunnables.
    getAcquisitionEngine2010().attachRunnable(frame, position, channel, slice, runnable);
  }

  public void clearRunnables()
  {
    getAcquisitionEngine2010().clearRunnables();
  }
}
