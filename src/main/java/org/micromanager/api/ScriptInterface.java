package org.micromanager.api;

import mmcorej.TaggedImage;

// The host GUI.
public interface ScriptInterface
{
  void displayImage(TaggedImage image);
}
