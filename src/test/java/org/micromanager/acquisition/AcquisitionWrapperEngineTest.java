package org.micromanager.acquisition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import java.util.Arrays;

import mmcorej.CMMCore;

import org.junit.Test;
import org.micromanager.acq_engine.proxy$org.micromanager.acquisition.AcquisitionWrapperEngineClosure0;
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
    engine_.setFrames(5, 100);
    IFn map = (IFn) Clojure.var("clojure.core", "load-string").invoke("(fn [e] (init-proxy e {\"getNumFrames\" (fn [_] 42)})"
      + " (update-proxy e {\"getFrameIntervalMs\" (fn [_] 7.5)}))");
    map.invoke(engine_);
    assertEquals(42, engine_.getNumFrames());
    assertEquals(7.5, engine_.getFrameIntervalMs(), 0);
    engine_.setSlices(0, 4, 2, false);
    assertEquals(2, engine_.getSliceZStepUm(), 0);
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
    assertEquals(3, s.numFrames);
    assertArrayEquals(new double[] {0, 50, 100}, s.customIntervalsMs, 0);
    assertTrue(s.timeFirst);
    assertFalse(s.slicesFirst);
    assertEquals(Arrays.asList(0.0, 1.0, 2.0), s.slices);
    assertFalse(s.relativeZSlice);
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
    assertFalse(engine_.setChannelGroup("Lamp"));
    assertEquals("Channel", engine_.getChannelGroup());
    assertFalse(engine_.addChannel("Bin1", 10, 0, contrast8_, null, 0, null));
    assertTrue(engine_.setChannelGroup("Camera"));
    assertTrue(engine_.addChannel("Bin1", 10, 0, contrast8_, null, 0, null));
    assertTrue(engine_.isConfigAvailable("Bin2"));
  }

  @Test
  public void verboseSummaryCountsTheImagesInOrder()
  {
    engine_.enableFramesSetting(true);
    engine_.setFrames(3, 1000);
    PositionList positions = new PositionList();
    positions.addPosition(new MultiStagePosition("A", 0, 0));
    positions.addPosition(new MultiStagePosition("B", 100, 0));
    engine_.setPositionList(positions);
    engine_.enableMultiPosition(true);
    engine_.enableZSliceSetting(true);
    engine_.setSlices(-1, 1, 1, false);
    engine_.enableChannelsSetting(true);
    engine_.addChannel("DAPI", 10, true, 0, contrast8_, null, 1, null, true);
    engine_.addChannel("FITC", 10, false, 0, contrast8_, null, 0, null, true);
    engine_.setAcqOrderMode(3);
    String summary = engine_.getVerboseSummary();
    assertTrue(summary, summary.contains("Number of time points: 3\nNumber of positions: 2\nNumber of slices: 3\n"));
    assertTrue(summary, summary.contains("Total images: 18\n"));
    assertTrue(summary, summary.endsWith("Order: Position, Time, Channel, Slice"));
    engine_.enableMultiPosition(false);
    engine_.setAcqOrderMode(0);
    assertTrue(engine_.getVerboseSummary().endsWith("Order: Time, Slice, Channel"));
  }
}
