/*
 * Routes each overridable method of the acquisition wrapper engine through a table of Clojure
 * functions keyed by method name, so behaviour can be replaced at run time. Each method looks up
 * its own name in the shared map. If a function is found, it is invoked with this object first,
 * followed by the method's arguments boxed as objects. If none is found, the inherited
 * implementation runs. The map is the only state the class adds: __initClojureFnMappings installs
 * it, and __updateClojureFnMappings merges more entries into it. Until a map is installed, RT.get
 * on the null field returns null, so the object behaves like its superclass.
 */
package org.micromanager.acq_engine.proxy$org.micromanager.acquisition;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import mmcorej.CMMCore;

import org.json.JSONObject;
import org.micromanager.acquisition.AcquisitionWrapperEngine;
import org.micromanager.acquisition.SequenceSettings;
import org.micromanager.api.AcquisitionDisplay;
import org.micromanager.api.DataProcessor;
import org.micromanager.api.IAcquisitionEngine2010;
import org.micromanager.api.ImageCache;
import org.micromanager.api.ScriptInterface;
import org.micromanager.navigation.PositionList;
import org.micromanager.utils.AutofocusManager;
import org.micromanager.utils.ChannelSpec;
import org.micromanager.utils.ContrastSettings;

/**
 * Clojure proxy: each method calls the function mapped to its name, if any,
 * and otherwise falls back to the superclass implementation.
 */
public class AcquisitionWrapperEngineClosure0
  extends AcquisitionWrapperEngine
  implements IProxy
{
  /**
   * Name-to-function table read on every call. Keys are method-name strings, so overloads sharing
   * a name also share one entry. The field is volatile, so a map stored by one thread is seen by
   * the next lookup on any other thread without locking.
   */
  private volatile IPersistentMap __clojureFnMap;
  
  /**
   * Leaves the table null. Dispatch still works, because every lookup then falls back to the
   * superclass. The update method, however, needs a map installed first.
   */
  public AcquisitionWrapperEngineClosure0() {}
  
  /**
   * Replaces the whole table, so earlier mappings are dropped. Passing null returns every method
   * to plain superclass behaviour.
   */
  public void __initClojureFnMappings(IPersistentMap fnMap)
  {
    this.__clojureFnMap = fnMap;
  }
  
  /**
   * Merges fnMap into the current table. On a persistent map, cons of another map adds each of its
   * entries, replacing any existing function with the same name, and returns a new map that is
   * then stored. For example, a table holding acquire and shutdown, updated with a map holding
   * only acquire to g, keeps shutdown and now maps acquire to g.
   */
  public void __updateClojureFnMappings(IPersistentMap fnMap)
  {
    // Calls cons on the current field value, so this throws NullPointerException if
    // __initClojureFnMappings has not stored a map yet.
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(fnMap);
  }
  
  /**
   * Hands out the current persistent map itself. Because it is immutable, callers cannot alter the
   * table through it and must go through the init or update methods.
   */
  public IPersistentMap __getClojureFnMappings()
  {
    return this.__clojureFnMap;
  }
  
  public double getSliceZStepUm()
  {
    // The lookup runs on every call rather than once, so a function merged in later takes effect
    // on the very next call.
    Object fn = RT.get(this.__clojureFnMap, "getSliceZStepUm");
    // The function may return any Number, such as a Long or Double, and doubleValue converts it. A
    // nil result throws NullPointerException when unboxed, and a non-number throws
    // ClassCastException.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getSliceZStepUm();
  }
  
  public double getFrameIntervalMs()
  {
    Object fn = RT.get(this.__clojureFnMap, "getFrameIntervalMs");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getFrameIntervalMs();
  }
  
  public double getMinZStepUm()
  {
    Object fn = RT.get(this.__clojureFnMap, "getMinZStepUm");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getMinZStepUm();
  }
  
  /**
   * The result must be a java.util.ArrayList or nil, which is returned as null. A Clojure vector
   * is not an ArrayList and fails the cast.
   */
  public ArrayList getChannels()
  {
    Object fn = RT.get(this.__clojureFnMap, "getChannels");
    return fn != null ? (ArrayList)((IFn)fn).invoke(this) : super.getChannels();
  }
  
  public void setDisplayMode(int mode)
  {
    Object fn = RT.get(this.__clojureFnMap, "setDisplayMode");
    // IFn.invoke takes only objects, so Numbers.num boxes the int before the call. The mapped
    // function therefore receives two arguments: this and the mode.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(mode));
    } else {
      super.setDisplayMode(mode);
    }
  }
  
  public void setFinished()
  {
    Object fn = RT.get(this.__clojureFnMap, "setFinished");
    // A function mapped for a void method has its return value ignored. Only its side effects
    // matter.
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.setFinished();
    }
  }
  
  public String toString()
  {
    Object fn = RT.get(this.__clojureFnMap, "toString");
    // toString, hashCode and equals go through the same table. Mapping them changes how this
    // engine prints, hashes and compares, including inside hash-based collections.
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }
  
  public String installAutofocusPlugin(String className)
  {
    Object fn = RT.get(this.__clojureFnMap, "installAutofocusPlugin");
    // Any String the function returns is passed back as is, and nil comes back as null.
    return fn != null ? (String)((IFn)fn).invoke(this, className) : super.installAutofocusPlugin(className);
  }
  
  public String[] getAvailableGroups()
  {
    Object fn = RT.get(this.__clojureFnMap, "getAvailableGroups");
    return fn != null ? (String[])((IFn)fn).invoke(this) : super.getAvailableGroups();
  }
  
  public void setCameraConfig(String config)
  {
    Object fn = RT.get(this.__clojureFnMap, "setCameraConfig");
    if (fn != null) {
      ((IFn)fn).invoke(this, config);
    } else {
      super.setCameraConfig(config);
    }
  }
  
  public boolean customTimeIntervalsEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "customTimeIntervalsEnabled");
    // The function must return a java.lang.Boolean. A nil result throws NullPointerException, and
    // a truthy non-Boolean such as a number throws ClassCastException instead of counting as true.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.customTimeIntervalsEnabled();
  }
  
  public String runAcquisition(SequenceSettings settings)
  {
    Object fn = RT.get(this.__clojureFnMap, "runAcquisition");
    // Java dispatch is virtual, so calls that superclass code makes on this object to any
    // overridden method also go through the table. A function mapped for getNumFrames, for
    // instance, is what inherited code sees as the frame count.
    return fn != null ? (String)((IFn)fn).invoke(this, settings) : super.runAcquisition(settings);
  }
  
  public void setAcqOrderMode(int mode)
  {
    Object fn = RT.get(this.__clojureFnMap, "setAcqOrderMode");
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(mode));
    } else {
      super.setAcqOrderMode(mode);
    }
  }
  
  public void removeImageProcessor(Class processorClass)
  {
    Object fn = RT.get(this.__clojureFnMap, "removeImageProcessor");
    if (fn != null) {
      ((IFn)fn).invoke(this, processorClass);
    } else {
      super.removeImageProcessor(processorClass);
    }
  }
  
  public void shutdown()
  {
    Object fn = RT.get(this.__clojureFnMap, "shutdown");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.shutdown();
    }
  }
  
  public void enableAutoFocus(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableAutoFocus");
    // Primitive booleans are passed as the shared Boolean.TRUE and Boolean.FALSE constants. A
    // Clojure truth test on the argument then treats false as falsey, which a separately allocated
    // Boolean false would not be.
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableAutoFocus(enabled);
    }
  }
  
  public void setCore(CMMCore core, AutofocusManager afManager)
  {
    Object fn = RT.get(this.__clojureFnMap, "setCore");
    // The mapped function is called with three arguments: this, the core and the autofocus
    // manager, in that order.
    if (fn != null) {
      ((IFn)fn).invoke(this, core, afManager);
    } else {
      super.setCore(core, afManager);
    }
  }
  
  public boolean addChannel(String config, double exposure, Boolean doZStack, double zOffset, ContrastSettings contrast, int skip, Color color, boolean use)
  {
    Object fn = RT.get(this.__clojureFnMap, "addChannel");
    // The addChannel key is shared by three overloads with 8, 9 and 7 parameters, so one mapped
    // function must accept 9, 10 and 8 arguments counting this. A missing arity fails with an
    // arity exception when that overload is called. Here exposure and zOffset are boxed with
    // Double.valueOf and skip with Numbers.num, while doZStack is already a Boolean and is passed
    // through unchanged, even when null.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, config, Double.valueOf(exposure), doZStack, Double.valueOf(zOffset), contrast, Numbers.num(skip), color, use ? Boolean.TRUE : Boolean.FALSE)).booleanValue() : super.addChannel(config, exposure, doZStack, zOffset, contrast, skip, color, use);
  }
  
  public void keepShutterOpenForChannels(boolean open)
  {
    Object fn = RT.get(this.__clojureFnMap, "keepShutterOpenForChannels");
    if (fn != null) {
      ((IFn)fn).invoke(this, open ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.keepShutterOpenForChannels(open);
    }
  }
  
  public void enableFramesSetting(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableFramesSetting");
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableFramesSetting(enabled);
    }
  }
  
  public void setUpdateLiveWindow(boolean update)
  {
    Object fn = RT.get(this.__clojureFnMap, "setUpdateLiveWindow");
    if (fn != null) {
      ((IFn)fn).invoke(this, update ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setUpdateLiveWindow(update);
    }
  }
  
  public boolean isZSliceSettingEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "isZSliceSettingEnabled");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isZSliceSettingEnabled();
  }
  
  public void setFrames(int numFrames, double intervalMs)
  {
    Object fn = RT.get(this.__clojureFnMap, "setFrames");
    // Worked example: setFrames(10, 500.0) invokes the function with this, the boxed number 10 and
    // the Double 500.0, and the superclass is not called.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(numFrames), Double.valueOf(intervalMs));
    } else {
      super.setFrames(numFrames, intervalMs);
    }
  }
  
  public boolean isMultiFieldRunning()
  {
    Object fn = RT.get(this.__clojureFnMap, "isMultiFieldRunning");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isMultiFieldRunning();
  }
  
  public void setChannels(ArrayList channels)
  {
    Object fn = RT.get(this.__clojureFnMap, "setChannels");
    if (fn != null) {
      ((IFn)fn).invoke(this, channels);
    } else {
      super.setChannels(channels);
    }
  }
  
  public int getNumFrames()
  {
    Object fn = RT.get(this.__clojureFnMap, "getNumFrames");
    // intValue narrows the function's result. A Long of 4294967301 (2^32 + 5) becomes 5, and a
    // Double of 2.9 becomes 2.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.getNumFrames();
  }
  
  public String getChannelGroup()
  {
    Object fn = RT.get(this.__clojureFnMap, "getChannelGroup");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getChannelGroup();
  }
  
  public void setRootName(String rootName)
  {
    Object fn = RT.get(this.__clojureFnMap, "setRootName");
    if (fn != null) {
      ((IFn)fn).invoke(this, rootName);
    } else {
      super.setRootName(rootName);
    }
  }
  
  public int getAcqOrderMode()
  {
    Object fn = RT.get(this.__clojureFnMap, "getAcqOrderMode");
    // Same narrowing as the other int getters. Whatever number the function yields is cut to an
    // int with no range check.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.getAcqOrderMode();
  }
  
  public double getZTopUm()
  {
    Object fn = RT.get(this.__clojureFnMap, "getZTopUm");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getZTopUm();
  }
  
  public boolean isPaused()
  {
    Object fn = RT.get(this.__clojureFnMap, "isPaused");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isPaused();
  }
  
  public void setAfSkipInterval(int interval)
  {
    Object fn = RT.get(this.__clojureFnMap, "setAfSkipInterval");
    // The interval is boxed with Numbers.num. The mapped function sees it as a Clojure number, not
    // as a Java int.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(interval));
    } else {
      super.setAfSkipInterval(interval);
    }
  }
  
  public void setParameterPreferences(Preferences prefs)
  {
    Object fn = RT.get(this.__clojureFnMap, "setParameterPreferences");
    if (fn != null) {
      ((IFn)fn).invoke(this, prefs);
    } else {
      super.setParameterPreferences(prefs);
    }
  }
  
  public void restoreSystem()
  {
    Object fn = RT.get(this.__clojureFnMap, "restoreSystem");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.restoreSystem();
    }
  }
  
  public void enableCustomTimeIntervals(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableCustomTimeIntervals");
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableCustomTimeIntervals(enabled);
    }
  }
  
  public ImageCache getImageCache()
  {
    Object fn = RT.get(this.__clojureFnMap, "getImageCache");
    // Whatever cache object the function returns must be an ImageCache or nil, otherwise the cast
    // throws ClassCastException.
    return fn != null ? (ImageCache)((IFn)fn).invoke(this) : super.getImageCache();
  }
  
  public boolean isFocusStageAvailable()
  {
    Object fn = RT.get(this.__clojureFnMap, "isFocusStageAvailable");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isFocusStageAvailable();
  }
  
  public IAcquisitionEngine2010 getAcquisitionEngine2010()
  {
    Object fn = RT.get(this.__clojureFnMap, "getAcquisitionEngine2010");
    return fn != null ? (IAcquisitionEngine2010)((IFn)fn).invoke(this) : super.getAcquisitionEngine2010();
  }
  
  public int hashCode()
  {
    Object fn = RT.get(this.__clojureFnMap, "hashCode");
    // Returning a non-Number from a mapped hashCode function throws ClassCastException, and so
    // does any hash lookup that calls it.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }
  
  public long getNextWakeTime()
  {
    Object fn = RT.get(this.__clojureFnMap, "getNextWakeTime");
    // longValue keeps a 64-bit result whole. A Long wake time passes through without the narrowing
    // applied by the int getters.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).longValue() : super.getNextWakeTime();
  }
  
  public String acquire()
  {
    Object fn = RT.get(this.__clojureFnMap, "acquire");
    // The call takes no arguments, so the mapped function receives only this and must return a
    // String or nil.
    return fn != null ? (String)((IFn)fn).invoke(this) : super.acquire();
  }
  
  public void setParentGUI(ScriptInterface gui)
  {
    Object fn = RT.get(this.__clojureFnMap, "setParentGUI");
    if (fn != null) {
      ((IFn)fn).invoke(this, gui);
    } else {
      super.setParentGUI(gui);
    }
  }
  
  public boolean isFinished()
  {
    Object fn = RT.get(this.__clojureFnMap, "isFinished");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isFinished();
  }
  
  public boolean isAcquisitionRunning()
  {
    Object fn = RT.get(this.__clojureFnMap, "isAcquisitionRunning");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isAcquisitionRunning();
  }
  
  public void keepShutterOpenForStack(boolean open)
  {
    Object fn = RT.get(this.__clojureFnMap, "keepShutterOpenForStack");
    if (fn != null) {
      ((IFn)fn).invoke(this, open ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.keepShutterOpenForStack(open);
    }
  }
  
  public void setDirName(String dirName)
  {
    Object fn = RT.get(this.__clojureFnMap, "setDirName");
    if (fn != null) {
      ((IFn)fn).invoke(this, dirName);
    } else {
      super.setDirName(dirName);
    }
  }
  
  public int getAfSkipInterval()
  {
    Object fn = RT.get(this.__clojureFnMap, "getAfSkipInterval");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.getAfSkipInterval();
  }
  
  public boolean addChannel(String config, double exposure, Boolean doZStack, double zOffset, ContrastSettings contrast8, ContrastSettings contrast16, int skip, Color color, boolean use)
  {
    Object fn = RT.get(this.__clojureFnMap, "addChannel");
    // This nine-parameter overload adds separate 8-bit and 16-bit contrast settings. It reaches
    // the shared addChannel function with ten arguments, in the order shown.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, config, Double.valueOf(exposure), doZStack, Double.valueOf(zOffset), contrast8, contrast16, Numbers.num(skip), color, use ? Boolean.TRUE : Boolean.FALSE)).booleanValue() : super.addChannel(config, exposure, doZStack, zOffset, contrast8, contrast16, skip, color, use);
  }
  
  public String getVerboseSummary()
  {
    Object fn = RT.get(this.__clojureFnMap, "getVerboseSummary");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getVerboseSummary();
  }
  
  public boolean abortRequested()
  {
    Object fn = RT.get(this.__clojureFnMap, "abortRequested");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.abortRequested();
  }
  
  public SequenceSettings getSequenceSettings()
  {
    Object fn = RT.get(this.__clojureFnMap, "getSequenceSettings");
    return fn != null ? (SequenceSettings)((IFn)fn).invoke(this) : super.getSequenceSettings();
  }
  
  public boolean abortRequest()
  {
    Object fn = RT.get(this.__clojureFnMap, "abortRequest");
    // A mapped function here both performs the abort request and supplies the boolean result, so
    // it must return a Boolean rather than nil.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.abortRequest();
  }
  
  public void setPause(boolean pause)
  {
    Object fn = RT.get(this.__clojureFnMap, "setPause");
    // The pause flag arrives as a canonical Boolean, so a function can test it directly with
    // Clojure truth.
    if (fn != null) {
      ((IFn)fn).invoke(this, pause ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setPause(pause);
    }
  }
  
  public String[] getCameraConfigs()
  {
    Object fn = RT.get(this.__clojureFnMap, "getCameraConfigs");
    // The result must be a Java String array such as one built with into-array. A Clojure sequence
    // of strings fails the cast.
    return fn != null ? (String[])((IFn)fn).invoke(this) : super.getCameraConfigs();
  }
  
  public boolean isFramesSettingEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "isFramesSettingEnabled");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isFramesSettingEnabled();
  }
  
  public void enableZSliceSetting(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableZSliceSetting");
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableZSliceSetting(enabled);
    }
  }
  
  public boolean isAutoFocusEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "isAutoFocusEnabled");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isAutoFocusEnabled();
  }
  
  public AcquisitionDisplay getDisplay()
  {
    Object fn = RT.get(this.__clojureFnMap, "getDisplay");
    return fn != null ? (AcquisitionDisplay)((IFn)fn).invoke(this) : super.getDisplay();
  }
  
  public void setZStageDevice(String stageLabel)
  {
    Object fn = RT.get(this.__clojureFnMap, "setZStageDevice");
    if (fn != null) {
      ((IFn)fn).invoke(this, stageLabel);
    } else {
      super.setZStageDevice(stageLabel);
    }
  }
  
  public boolean getSaveFiles()
  {
    Object fn = RT.get(this.__clojureFnMap, "getSaveFiles");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.getSaveFiles();
  }
  
  public void setSaveFiles(boolean saveFiles)
  {
    Object fn = RT.get(this.__clojureFnMap, "setSaveFiles");
    if (fn != null) {
      ((IFn)fn).invoke(this, saveFiles ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setSaveFiles(saveFiles);
    }
  }
  
  public void setChannel(int index, ChannelSpec channel)
  {
    Object fn = RT.get(this.__clojureFnMap, "setChannel");
    // Worked example: setChannel(2, spec) invokes the function with this, the boxed number 2 and
    // spec.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(index), channel);
    } else {
      super.setChannel(index, channel);
    }
  }
  
  public boolean equals(Object other)
  {
    Object fn = RT.get(this.__clojureFnMap, "equals");
    // other is passed unchanged, including null. The function must return a Boolean, and because
    // it receives this first, it decides equality from the proxy's side only.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public int getCurrentFrameCount()
  {
    Object fn = RT.get(this.__clojureFnMap, "getCurrentFrameCount");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.getCurrentFrameCount();
  }
  
  public void clearRunnables()
  {
    Object fn = RT.get(this.__clojureFnMap, "clearRunnables");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.clearRunnables();
    }
  }
  
  public void setComment(String comment)
  {
    Object fn = RT.get(this.__clojureFnMap, "setComment");
    if (fn != null) {
      ((IFn)fn).invoke(this, comment);
    } else {
      super.setComment(comment);
    }
  }
  
  public void setSingleWindow(boolean singleWindow)
  {
    Object fn = RT.get(this.__clojureFnMap, "setSingleWindow");
    if (fn != null) {
      ((IFn)fn).invoke(this, singleWindow ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setSingleWindow(singleWindow);
    }
  }
  
  public void attachRunnable(int frame, int position, int channel, int slice, Runnable runnable)
  {
    Object fn = RT.get(this.__clojureFnMap, "attachRunnable");
    // The four ints are boxed in order frame, position, channel and slice, then runnable follows.
    // The mapped function receives six arguments in total.
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(frame), Numbers.num(position), Numbers.num(channel), Numbers.num(slice), runnable);
    } else {
      super.attachRunnable(frame, position, channel, slice, runnable);
    }
  }
  
  public double[] getCustomTimeIntervals()
  {
    Object fn = RT.get(this.__clojureFnMap, "getCustomTimeIntervals");
    // Only a Java primitive double array, such as one from double-array, passes this cast. A
    // vector of doubles throws ClassCastException.
    return fn != null ? (double[])((IFn)fn).invoke(this) : super.getCustomTimeIntervals();
  }
  
  public String getFirstConfigGroup()
  {
    Object fn = RT.get(this.__clojureFnMap, "getFirstConfigGroup");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getFirstConfigGroup();
  }
  
  public String getRootName()
  {
    Object fn = RT.get(this.__clojureFnMap, "getRootName");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getRootName();
  }
  
  public Object clone()
  {
    Object fn = RT.get(this.__clojureFnMap, "clone");
    // The function's result is returned with no cast, so any object, nil included, becomes the
    // clone.
    return fn != null ? ((IFn)fn).invoke(this) : super.clone();
  }
  
  public JSONObject getSummaryMetadata()
  {
    Object fn = RT.get(this.__clojureFnMap, "getSummaryMetadata");
    return fn != null ? (JSONObject)((IFn)fn).invoke(this) : super.getSummaryMetadata();
  }
  
  public void clear()
  {
    Object fn = RT.get(this.__clojureFnMap, "clear");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.clear();
    }
  }
  
  public boolean isMultiPositionEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "isMultiPositionEnabled");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isMultiPositionEnabled();
  }
  
  public void enableChannelsSetting(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableChannelsSetting");
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableChannelsSetting(enabled);
    }
  }
  
  public boolean isConfigAvailable(String config)
  {
    Object fn = RT.get(this.__clojureFnMap, "isConfigAvailable");
    // The config name is passed as the single argument after this, and a Boolean answer is
    // required.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, config)).booleanValue() : super.isConfigAvailable(config);
  }
  
  public boolean setChannelGroup(String group)
  {
    Object fn = RT.get(this.__clojureFnMap, "setChannelGroup");
    // Unlike most setters, this one reports a result. A mapped function must return a Boolean, or
    // the unboxing fails.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, group)).booleanValue() : super.setChannelGroup(group);
  }
  
  public double getCurrentZPos()
  {
    Object fn = RT.get(this.__clojureFnMap, "getCurrentZPos");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getCurrentZPos();
  }
  
  public boolean isChannelsSettingEnabled()
  {
    Object fn = RT.get(this.__clojureFnMap, "isChannelsSettingEnabled");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isChannelsSettingEnabled();
  }
  
  public void enableMultiPosition(boolean enabled)
  {
    Object fn = RT.get(this.__clojureFnMap, "enableMultiPosition");
    if (fn != null) {
      ((IFn)fn).invoke(this, enabled ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.enableMultiPosition(enabled);
    }
  }
  
  public void addImageProcessor(DataProcessor processor)
  {
    Object fn = RT.get(this.__clojureFnMap, "addImageProcessor");
    // The addImageProcessor key is shared with the overload that takes a Class. One mapped
    // function receives either a DataProcessor or a Class as its second argument and must tell
    // them apart.
    if (fn != null) {
      ((IFn)fn).invoke(this, processor);
    } else {
      super.addImageProcessor(processor);
    }
  }
  
  public void setPositionList(PositionList posList)
  {
    Object fn = RT.get(this.__clojureFnMap, "setPositionList");
    if (fn != null) {
      ((IFn)fn).invoke(this, posList);
    } else {
      super.setPositionList(posList);
    }
  }
  
  public boolean isShutterOpenForStack()
  {
    Object fn = RT.get(this.__clojureFnMap, "isShutterOpenForStack");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isShutterOpenForStack();
  }
  
  public boolean isShutterOpenForChannels()
  {
    Object fn = RT.get(this.__clojureFnMap, "isShutterOpenForChannels");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isShutterOpenForChannels();
  }
  
  public void setSlices(double bottom, double top, double step, boolean absolute)
  {
    Object fn = RT.get(this.__clojureFnMap, "setSlices");
    if (fn != null) {
      ((IFn)fn).invoke(this, Double.valueOf(bottom), Double.valueOf(top), Double.valueOf(step), absolute ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setSlices(bottom, top, step, absolute);
    }
  }
  
  public List getTaggedImageProcessors()
  {
    Object fn = RT.get(this.__clojureFnMap, "getTaggedImageProcessors");
    // Any java.util.List is accepted, and Clojure vectors and lists implement it, so a Clojure
    // collection can be returned here directly.
    return fn != null ? (List)((IFn)fn).invoke(this) : super.getTaggedImageProcessors();
  }
  
  public void setCustomTimeIntervals(double[] intervals)
  {
    Object fn = RT.get(this.__clojureFnMap, "setCustomTimeIntervals");
    // The array is handed to the function as the same object reference. Changes the function makes
    // to its elements are visible to the caller.
    if (fn != null) {
      ((IFn)fn).invoke(this, intervals);
    } else {
      super.setCustomTimeIntervals(intervals);
    }
  }
  
  public int getDisplayMode()
  {
    Object fn = RT.get(this.__clojureFnMap, "getDisplayMode");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.getDisplayMode();
  }
  
  public void stop(boolean interrupted)
  {
    Object fn = RT.get(this.__clojureFnMap, "stop");
    if (fn != null) {
      ((IFn)fn).invoke(this, interrupted ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.stop(interrupted);
    }
  }
  
  public String[] getChannelConfigs()
  {
    Object fn = RT.get(this.__clojureFnMap, "getChannelConfigs");
    return fn != null ? (String[])((IFn)fn).invoke(this) : super.getChannelConfigs();
  }
  
  public boolean addChannel(String config, double exposure, double zOffset, ContrastSettings contrast8, ContrastSettings contrast16, int skip, Color color)
  {
    Object fn = RT.get(this.__clojureFnMap, "addChannel");
    // This seven-parameter overload has no doZStack or use arguments. It reaches the shared
    // addChannel function with eight arguments, so that function must accept this arity as well.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, config, Double.valueOf(exposure), Double.valueOf(zOffset), contrast8, contrast16, Numbers.num(skip), color)).booleanValue() : super.addChannel(config, exposure, zOffset, contrast8, contrast16, skip, color);
  }
  
  public double getSliceZBottomUm()
  {
    Object fn = RT.get(this.__clojureFnMap, "getSliceZBottomUm");
    // Converted with doubleValue like the other micrometre getters. A nil result throws
    // NullPointerException.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).doubleValue() : super.getSliceZBottomUm();
  }
  
  public void setSingleFrame(boolean singleFrame)
  {
    Object fn = RT.get(this.__clojureFnMap, "setSingleFrame");
    if (fn != null) {
      ((IFn)fn).invoke(this, singleFrame ? Boolean.TRUE : Boolean.FALSE);
    } else {
      super.setSingleFrame(singleFrame);
    }
  }
  
  public void removeImageProcessor(DataProcessor processor)
  {
    Object fn = RT.get(this.__clojureFnMap, "removeImageProcessor");
    // Shares the removeImageProcessor key with the Class overload. A single mapped function must
    // handle both a DataProcessor and a Class as its second argument.
    if (fn != null) {
      ((IFn)fn).invoke(this, processor);
    } else {
      super.removeImageProcessor(processor);
    }
  }
  
  public void addImageProcessor(Class processorClass)
  {
    Object fn = RT.get(this.__clojureFnMap, "addImageProcessor");
    // The Class object itself is passed, not an instance of it. Any instantiation is up to the
    // mapped function or the superclass.
    if (fn != null) {
      ((IFn)fn).invoke(this, processorClass);
    } else {
      super.addImageProcessor(processorClass);
    }
  }
}
