/*
 * Contract between the wrapper and the engine: run returns a queue of images, and the other
 * methods steer or report that run.
 */
package org.micromanager.api;

import java.util.concurrent.BlockingQueue;

import mmcorej.TaggedImage;

import org.json.JSONObject;
import org.micromanager.acquisition.SequenceSettings;

public interface IAcquisitionEngine2010
{
  // the last image of every acquisition's queue
  TaggedImage POISON = new TaggedImage(null, null);

  BlockingQueue<TaggedImage> run(SequenceSettings settings);

  JSONObject getSummaryMetadata();

  void pause();

  void resume();

  void stop();

  boolean isRunning();

  boolean isPaused();

  boolean isFinished();

  boolean stopHasBeenRequested();

  long nextWakeTime();

  void attachRunnable(int frame, int position, int channel, int slice, Runnable runnable);

  void clearRunnables();
}
