/*
 * Exercises an acquisition engine proxy that is wired to one core and an AutofocusManager in the
 * constructor; JUnit makes a fresh test instance for each method, so every test starts with clean
 * engine settings. Some tests only set options and read them back as sequence settings, summaries
 * or core configuration. Others start an acquisition and poll isFinished, then check the images in
 * the cache, the files, the live window and the state of the core.
 */
package org.micromanager.acquisition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import mmcorej.CMMCore;
import mmcorej.TaggedImage;

import org.json.JSONObject;
import org.junit.Test;
import org.micromanager.acq_engine.proxy$org.micromanager.acquisition.AcquisitionWrapperEngineClosure0;
import org.micromanager.api.Autofocus;
import org.micromanager.api.DataProcessor;
import org.micromanager.api.ImageCache;
import org.micromanager.navigation.MultiStagePosition;
import org.micromanager.navigation.PositionList;
import org.micromanager.utils.AutofocusManager;
import org.micromanager.utils.ContrastSettings;

public class AcquisitionWrapperEngineTest
{
  private final CMMCore core_ = new CMMCore();
  private final AcquisitionWrapperEngineClosure0 engine_ = new AcquisitionWrapperEngineClosure0();
  private final ContrastSettings contrast8_ = new ContrastSettings(0, 255);

  public AcquisitionWrapperEngineTest()
  {
    engine_.setCore(core_, new AutofocusManager(core_));
  }

  @Test
  public void clojureFnsReplaceMethodsAndUnmappedOnesRunTheEngine()
  {
    IFn clojure = Clojure.var("clojure.core", "load-string");
    engine_.setFrames(5, 100);
    // init-proxy installs a fresh method map, so getNumFrames now returns 42 while the unmapped
    // getFrameIntervalMs still runs the engine and returns the 100 given to setFrames.
    Clojure.var("clojure.core", "init-proxy").invoke(engine_, clojure.invoke("{\"getNumFrames\" (fn [_] 42)}"));
    assertEquals(42, engine_.getNumFrames());
    assertEquals(100, engine_.getFrameIntervalMs(), 0);
    // update-proxy merges into the existing map, so the getNumFrames override from init-proxy
    // survives.
    Clojure.var("clojure.core", "update-proxy").invoke(engine_, clojure.invoke("{\"getFrameIntervalMs\" (fn [_] 7.5)}"));
    assertEquals(7.5, engine_.getFrameIntervalMs(), 0);
    assertEquals(42, engine_.getNumFrames());
  }

  @Test
  public void settingsReadBackAsOneSequence()
  {
    engine_.enableFramesSetting(true);
    engine_.enableCustomTimeIntervals(true);
    engine_.setCustomTimeIntervals(new double[] {0, 50, 100});
    engine_.setAcqOrderMode(2);
    engine_.enableZSliceSetting(true);
    engine_.setSlices(0, 2, -1, true);
    engine_.enableChannelsSetting(true);
    engine_.addChannel("DAPI", 10, true, 0, contrast8_, null, 0, null, true);
    engine_.addChannel("FITC", 10, true, 0, contrast8_, null, 0, null, false);
    SequenceSettings s = engine_.getSequenceSettings();
    // Three custom intervals give three frames.
    assertEquals(3, s.numFrames);
    assertArrayEquals(new double[] {0, 50, 100}, s.customIntervalsMs, 0);
    assertTrue(s.timeFirst);
    assertFalse(s.slicesFirst);
    // A start of 0, an end of 2 and a step of -1 still give 0, 1, 2.
    assertEquals(Arrays.asList(0.0, 1.0, 2.0), s.slices);
    assertFalse(s.relativeZSlice);
    // Only DAPI counts here; FITC was added with the last flag false, yet it stays in getChannels,
    // as the clone's size of 2 shows.
    assertEquals(1, s.channels.size());
    assertEquals(contrast8_, s.channels.get(0).contrast_);
    engine_.setAcqOrderMode(1);
    engine_.setSlices(2, 0, 1, false);
    s = engine_.getSequenceSettings();
    assertTrue(s.slicesFirst);
    assertFalse(s.timeFirst);
    assertEquals(Arrays.asList(2.0, 1.0, 0.0), s.slices);
    engine_.setSlices(2, 0, 0.001, false);
    assertEquals(Arrays.asList(2.0), engine_.getSequenceSettings().slices);
    // The clone is taken before clear, so it keeps both channels.
    AcquisitionWrapperEngine copy = (AcquisitionWrapperEngine) engine_.clone();
    engine_.clear();
    assertEquals(2, copy.getChannels().size());
    engine_.setSingleWindow(true);
    assertEquals(2, engine_.getDisplayMode());
  }

  @Test
  public void configurationComesFromTheCoreAndRefusesUnknownNames()
  {
    assertArrayEquals(new String[] {"Channel", "Camera"}, engine_.getAvailableGroups());
    assertArrayEquals(new String[] {"DAPI", "FITC", "Cy5"}, engine_.getChannelConfigs());
    // An unknown group is refused and the channel group stays Channel.
    assertFalse(engine_.setChannelGroup("Lamp"));
    assertEquals("Channel", engine_.getChannelGroup());
    // Bin1 belongs to Camera, not Channel, so it is refused until the group is switched.
    assertFalse(engine_.addChannel("Bin1", 10, 0, contrast8_, null, 0, null));
    assertTrue(engine_.setChannelGroup("Camera"));
    assertTrue(engine_.addChannel("Bin1", 10, 0, contrast8_, null, 0, null));
    assertTrue(engine_.isConfigAvailable("Bin2"));
  }

  // 3 frames, positions A and B, slices -1, 0, 1, DAPI on every other frame, FITC at the first slice
  private void setUpAllDimensions()
  {
    engine_.enableFramesSetting(true);
    engine_.setFrames(3, 0);
    PositionList positions = new PositionList();
    positions.addPosition(new MultiStagePosition("A", 0, 0));
    positions.addPosition(new MultiStagePosition("B", 100, 0));
    engine_.setPositionList(positions);
    engine_.enableMultiPosition(true);
    engine_.enableZSliceSetting(true);
    // From -1 to 1 in steps of 1 gives three slices.
    engine_.setSlices(-1, 1, 1, false);
    engine_.enableChannelsSetting(true);
    engine_.addChannel("DAPI", 20, true, 0, contrast8_, null, 1, null, true);
    engine_.addChannel("FITC", 10, false, 0.5, contrast8_, null, 0, null, true);
  }

  /**
   * Polls every 5 ms with no limit of its own; only the tests' timeouts bound it.
   */
  private void awaitFinish() throws InterruptedException
  {
    while (!engine_.isFinished()) {
      Thread.sleep(5);
    }
  }

  @Test
  public void verboseSummaryCountsTheImagesInOrder()
  {
    setUpAllDimensions();
    engine_.setAcqOrderMode(3);
    String summary = engine_.getVerboseSummary();
    // With 3 frames, 2 positions and 3 slices, DAPI on frames 0 and 2 at every slice gives 2*3*2 =
    // 12 images and FITC on all 3 frames at one slice gives 3*2 = 6, so 18 in total.
    assertTrue(summary, summary.contains("Number of time points: 3\nNumber of positions: 2\nNumber of slices: 3\n"));
    assertTrue(summary, summary.contains("Total images: 18\n"));
    assertTrue(summary, summary.endsWith("Order: Position, Time, Channel, Slice"));
    engine_.enableMultiPosition(false);
    engine_.setAcqOrderMode(0);
    assertTrue(engine_.getVerboseSummary().endsWith("Order: Time, Slice, Channel"));
  }

  @Test(timeout = 20000)
  public void acquisitionRunsEveryDimensionThroughTheProcessorsIntoCacheFilesAndLiveWindow() throws Exception
  {
    Path root = Files.createTempDirectory("acq");
    // Because run_1 already exists, acquire is expected to return run_2.
    Files.createDirectory(root.resolve("run_1"));
    Preferences prefs = Preferences.userRoot().node("acq-engine-test");
    prefs.put("dirName", "run");
    setUpAllDimensions();
    engine_.setParameterPreferences(prefs);
    engine_.setCameraConfig("Bin2");
    engine_.setSaveFiles(true);
    engine_.setRootName(root.toString());
    // Returning null drops every image of frame 2.
    engine_.addImageProcessor((DataProcessor<TaggedImage>) image -> image.tags.getInt("FrameIndex") == 2 ? null : image);
    int[] runs = {0};
    // Expected to run 6 times during the acquisition.
    engine_.attachRunnable(-1, 1, 0, -1, () -> runs[0]++);
    List<TaggedImage> shown = new ArrayList<TaggedImage>();
    engine_.setParentGUI(shown::add);
    engine_.setUpdateLiveWindow(true);
    // Every Z value checked below is traced from this starting position of 3.
    core_.setPosition("Z", 3);
    assertEquals("run_2", engine_.acquire());
    awaitFinish();
    // The engine writes numFrames into the preferences node; removeNode then deletes that node
    // from the user's preferences.
    assertEquals(3, prefs.getInt("numFrames", 0));
    prefs.removeNode();
    // frame 2 dropped: DAPI at 3 slices on frame 0, FITC on frames 0 and 1, at 2 positions
    ImageCache cache = engine_.getImageCache();
    assertEquals(10, cache.imageKeys().size());
    assertEquals(10, shown.size());
    assertEquals("FITC", shown.get(1).tags.get("Channel"));
    assertEquals(1, shown.get(4).tags.get("PositionIndex"));
    // The directory holds one entry more than the ten cached images.
    assertEquals(11, Files.list(root.resolve("run_2")).count());
    assertEquals(2, engine_.getCurrentFrameCount());
    assertEquals(6, runs[0]);
    JSONObject tags = cache.getImage(1, 0, 1, 1).tags;
    assertEquals("FITC B Bin2 100", tags.get("Channel") + " " + tags.get("PositionName") + " " + tags.get("Camera") + " " + tags.getInt("XPositionUm"));
    // 3 - 1 (first slice) + 0.5 (FITC offset) = 2.5.
    assertEquals(2.5, tags.getDouble("ZPositionUm"), 1e-9);
    // 3 + 1 (last slice) = 4 for DAPI.
    assertEquals(4, cache.getImage(0, 2, 0, 0).tags.getDouble("ZPositionUm"), 1e-9);
    assertEquals(20, cache.getImage(0, 2, 0, 0).tags.getDouble("Exposure-ms"), 0);
    // After the acquisition, Z is back at its starting value.
    assertEquals(3, core_.getPosition("Z"), 0);
  }

  @Test(timeout = 20000)
  public void pauseHoldsTheNextFrameAndAbortEndsEarly() throws Exception
  {
    engine_.enableFramesSetting(true);
    // 100 frames 50 ms apart leave ample time to pause before many frames run.
    engine_.setFrames(100, 50);
    engine_.acquire();
    engine_.setPause(true);
    Thread.sleep(300);
    assertTrue(engine_.isPaused());
    // Within 300 ms of pausing, at most one frame has run.
    assertTrue(engine_.getCurrentFrameCount() <= 1);
    engine_.setPause(false);
    while (engine_.getCurrentFrameCount() < 3) {
      Thread.sleep(5);
    }
    assertTrue(engine_.getNextWakeTime() > System.currentTimeMillis());
    // The first abort request is accepted; once the run has finished, a second one returns false.
    assertTrue(engine_.abortRequest());
    awaitFinish();
    assertTrue(engine_.abortRequested());
    assertFalse(engine_.abortRequest());
    assertTrue(engine_.getCurrentFrameCount() < 100);
  }

  public static class CountingAutofocus implements Autofocus
  {
    /**
     * Static because the manager builds the plugin by reflection through its no-arg constructor,
     * so the test cannot reach the instance; the count persists across tests in the same JVM.
     */
    static int calls_;

    public double fullFocus()
    {
      return ++calls_;
    }
  }

  @Test(timeout = 20000)
  public void autofocusRunsTheInstalledPluginEverySkipInterval() throws Exception
  {
    // String cannot be cast to Autofocus, so a non-null message comes back.
    assertNotNull(engine_.installAutofocusPlugin("java.lang.String"));
    assertNull(engine_.installAutofocusPlugin(CountingAutofocus.class.getName()));
    engine_.enableAutoFocus(true);
    engine_.setAfSkipInterval(1);
    engine_.enableFramesSetting(true);
    engine_.setFrames(3, 0);
    engine_.acquire();
    awaitFinish();
    // Three frames with a skip interval of 1 give two autofocus calls.
    assertEquals(2, CountingAutofocus.calls_);
  }

  @Test(expected = IllegalArgumentException.class)
  public void processorsAreRemovedByClassAndOneThatCantBeMadeIsRefused()
  {
    DataProcessor<TaggedImage> processor = image -> image;
    engine_.addImageProcessor(processor);
    // Removal goes by the lambda's class.
    engine_.removeImageProcessor(processor.getClass());
    assertTrue(engine_.getTaggedImageProcessors().isEmpty());
    // The interface cannot be instantiated, so IllegalArgumentException is expected.
    engine_.addImageProcessor(DataProcessor.class);
  }
}
