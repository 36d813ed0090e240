/*
 * Turns one SequenceSettings into images on a background thread. run builds the summary metadata,
 * then starts a thread whose acquire walks frame and position in an outer loop and slice and
 * channel in an inner loop: it moves the stages, sets channel and exposure, snaps, and puts each
 * tagged image into the queue that run returned. Caller threads steer the thread only through
 * volatile pause and stop flags. The queue always ends with POISON, which the finally block adds
 * even when acquire throws. acquire reads its counts back from summary_, so run must set summary_
 * first.
 */
package org.micromanager.acquisition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mmcorej.CMMCore;
import mmcorej.TaggedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.micromanager.api.IAcquisitionEngine2010;
import org.micromanager.navigation.MultiStagePosition;
import org.micromanager.utils.AutofocusManager;
import org.micromanager.utils.ChannelSpec;

// Runs one sequence at a time on its own thread.
public class AcquisitionEngine2010 implements IAcquisitionEngine2010
{
  private final CMMCore core_;
  private final AutofocusManager afMgr_;
  /**
   * Keys are new int arrays compared by identity, so attaching the same indices twice keeps both
   * runnables. The linked map runs them in the order they were attached.
   */
  private final Map<int[], Runnable> runnables_ = new LinkedHashMap<int[], Runnable>();
  private JSONObject summary_;
  /**
   * The core's auto-shutter setting when acquire starts; holdShutter puts it back when it closes
   * the shutter.
   */
  private boolean autoShutter_;
  private volatile boolean running_, paused_, stop_, finished_;
  /**
   * Absolute time in ms at which the current frame is due.
   */
  private volatile long nextWakeTime_;

  public AcquisitionEngine2010(CMMCore core, AutofocusManager afMgr)
  {
    core_ = core;
    afMgr_ = afMgr;
  }

  // when frame starts after the start of its time series
  static double frameTimeMs(SequenceSettings s, int frame)
  {
    // Frame n starts n intervals in, so 500 ms and frame 3 give 1500. With custom intervals it is
    // the sum of the first n entries, so {0, 200, 300} and frame 2 give 200, and frame must not
    // exceed the array length.
    double t = frame * s.intervalMs;
    if (s.customIntervalsMs != null) {
      t = 0;
      for (int i = 0; i < frame; i++) {
        t += s.customIntervalsMs[i];
      }
    }
    return t;
  }

  public BlockingQueue<TaggedImage> run(SequenceSettings s)
  {
    JSONArray names = new JSONArray();
    for (ChannelSpec c : s.channels) {
      names.put(c.config_);
    }
    // Frames, Slices and Channels are at least 1, so the loops run once over an unused dimension.
    // The z step is the gap between the first two slices, and 1 byte per pixel gives GRAY8,
    // anything else GRAY16.
    summary_ = new JSONObject().put("Frames", Math.max(1, s.numFrames))
      .put("Positions", s.usePositionList ? s.positions.getNumberOfPositions() : 1)
      .put("Slices", Math.max(1, s.slices.size())).put("Channels", Math.max(1, s.channels.size())).put("ChNames", names)
      .put("Interval_ms", s.intervalMs).put("z-step_um", s.slices.size() > 1 ? s.slices.get(1) - s.slices.get(0) : 0)
      .put("SlicesFirst", s.slicesFirst).put("TimeFirst", s.timeFirst).put("Comment", s.comment).put("Directory", s.root)
      .put("Width", core_.getImageWidth()).put("Height", core_.getImageHeight())
      .put("PixelType", core_.getBytesPerPixel() == 1 ? "GRAY8" : "GRAY16");
    BlockingQueue<TaggedImage> queue = new LinkedBlockingQueue<TaggedImage>();
    running_ = true;
    paused_ = stop_ = finished_ = false;
    new Thread(() -> {
      try {
        acquire(s, queue);
      } catch (InterruptedException e) {
        // Keeps the interrupt status. The finally block still marks the end and adds POISON, so
        // the queue's reader stops.
        Thread.currentThread().interrupt();
      } finally {
        running_ = false;
        finished_ = true;
        queue.add(POISON);
      }
    }).start();
    return queue;
  }

  private void acquire(SequenceSettings s, BlockingQueue<TaggedImage> queue) throws InterruptedException
  {
    // Positions is not clamped, so an empty position list with usePositionList makes the outer
    // loop run zero times.
    int frames = summary_.getInt("Frames"), positions = summary_.getInt("Positions");
    int slices = summary_.getInt("Slices"), channels = summary_.getInt("Channels");
    // inner is the count of the fastest-varying dimension: slices when slicesFirst. With only that
    // dimension's keep-open flag, the shutter closes at the start of each inner run; with both
    // flags it stays open over the whole frame-position step.
    int inner = s.slicesFirst ? slices : channels;
    boolean keepInner = s.slicesFirst ? s.keepShutterOpenSlices : s.keepShutterOpenChannels;
    boolean keepAll = s.keepShutterOpenSlices && s.keepShutterOpenChannels;
    String focus = core_.getFocusDevice();
    // Relative slices are offsets from this focus position, and autofocus replaces it.
    double zRef = core_.getPosition(focus);
    autoShutter_ = core_.getAutoShutter();
    if (s.cameraConfig != null) {
      core_.setConfig("Camera", s.cameraConfig);
    }
    long t0 = System.currentTimeMillis(), start = t0;
    for (int i = 0; i < frames * positions; i++) {
      // With 3 frames and 2 positions, i = 4 gives frame 1 at position 1 when timeFirst (each
      // position's whole series in turn), and otherwise frame 2 at position 0.
      int frame = s.timeFirst ? i % frames : i / positions;
      int position = s.timeFirst ? i / frames : i % positions;
      // In time-first order each position's series is timed from its own first frame.
      if (s.timeFirst && frame == 0) {
        start = System.currentTimeMillis();
      }
      nextWakeTime_ = start + (long) frameTimeMs(s, frame);
      // Polls every 1 ms. Pause holds past the due time, and stop ends the wait at once.
      while (!stop_ && (paused_ || System.currentTimeMillis() < nextWakeTime_)) {
        Thread.sleep(1);
      }
      if (stop_) {
        break;
      }
      MultiStagePosition p = s.usePositionList ? s.positions.getPosition(position) : null;
      if (p != null) {
        core_.setXYPosition(p.getX(), p.getY());
      }
      // For skip count k, autofocus runs on frames 0, k+1, 2(k+1) and so on (0, 3, 6 for k = 2),
      // and zRef follows the new focus.
      if (s.useAutofocus && frame % (s.skipAutofocusCount + 1) == 0) {
        afMgr_.fullFocus();
        zRef = core_.getPosition(focus);
      }
      // Stop is checked per image, so it takes effect after the current image.
      for (int j = 0; j < slices * channels && !stop_; j++) {
        // With 3 slices and 2 channels, j = 4 gives slice 1 of channel 1 when slicesFirst, and
        // otherwise slice 2 of channel 0.
        int slice = s.slicesFirst ? j % slices : j / channels;
        int channel = s.slicesFirst ? j / slices : j % channels;
        ChannelSpec c = s.channels.isEmpty() ? null : s.channels.get(channel);
        if (keepInner && !keepAll && j % inner == 0) {
          holdShutter(false);
        }
        // A channel with skip factor k is imaged only on frames divisible by k+1, and a channel
        // without a z stack only at slice 0.
        if (c != null && (frame % (c.skipFactorFrame_ + 1) != 0 || !c.doZStack_ && slice > 0)) {
          continue;
        }
        if (c != null) {
          core_.setConfig(s.channelGroup, c.config_);
          core_.setExposure(c.exposure_);
        }
        // With no slices, the single pass uses zRef. For example, zRef 100, relative slice -1 and
        // channel offset 0.5 move focus to 99.5.
        double z = slice < s.slices.size() ? s.slices.get(slice) + (s.relativeZSlice ? zRef : 0) : zRef;
        core_.setPosition(focus, z + (c == null ? 0 : c.zOffset_));
        if (keepInner) {
          holdShutter(true);
        }
        // Matching runnables run after stage, channel and focus are set, just before the snap.
        for (Map.Entry<int[], Runnable> r : runnables_.entrySet()) {
          if (matches(r.getKey(), frame, position, channel, slice)) {
            r.getValue().run();
          }
        }
        core_.snapImage();
        TaggedImage image = core_.getTaggedImage();
        // ZPositionUm is read back from the focus device, and ElapsedTime-ms counts from the start
        // of acquire.
        image.tags.put("FrameIndex", frame).put("SliceIndex", slice).put("ChannelIndex", channel)
          .put("PositionIndex", position).put("Channel", c == null ? "Default" : c.config_)
          .put("PositionName", p == null ? "Default" : p.getLabel()).put("ZPositionUm", core_.getPosition(focus))
          .put("ElapsedTime-ms", System.currentTimeMillis() - t0);
        // The queue from run is unbounded, so put does not wait for the reader.
        queue.put(image);
      }
      // Closes the shutter after each frame-position step and hands it back to the auto shutter.
      if (keepInner) {
        holdShutter(false);
      }
    }
  }

  // keeps the shutter open, or closes it and gives it back to the auto shutter
  private void holdShutter(boolean open)
  {
    // Opening turns auto shutter off first, so snaps do not close the shutter between images.
    // Closing restores the setting saved in autoShutter_.
    core_.setAutoShutter(!open && autoShutter_);
    core_.setShutterOpen(open);
  }

  // -1 in an attached index matches every value
  private static boolean matches(int[] attached, int... indices)
  {
    // Indices come in frame, position, channel, slice order, as attachRunnable stores them. For
    // example, {2, -1, -1, 0} matches slice 0 of frame 2 at any position and channel.
    for (int i = 0; i < attached.length; i++) {
      if (attached[i] != -1 && attached[i] != indices[i]) {
        return false;
      }
    }
    return true;
  }

  public JSONObject getSummaryMetadata()
  {
    return summary_;
  }

  public void pause()
  {
    paused_ = true;
  }

  public void resume()
  {
    paused_ = false;
  }

  public void stop()
  {
    // Only sets the flag; the acquisition thread sees it at its next wait or image.
    stop_ = true;
  }

  public boolean isRunning()
  {
    return running_;
  }

  public boolean isPaused()
  {
    return paused_;
  }

  public boolean isFinished()
  {
    return finished_;
  }

  public boolean stopHasBeenRequested()
  {
    return stop_;
  }

  public long nextWakeTime()
  {
    return nextWakeTime_;
  }

  public void attachRunnable(int frame, int position, int channel, int slice, Runnable runnable)
  {
    runnables_.put(new int[] {frame, position, channel, slice}, runnable);
  }

  public void clearRunnables()
  {
    runnables_.clear();
  }
}
