package org.micromanager.utils;

import mmcorej.CMMCore;

import org.micromanager.api.Autofocus;

// Runs the installed autofocus plugin, else the core's autofocus.
public class AutofocusManager
{
  private final CMMCore core_;
  private Autofocus plugin_;

  public AutofocusManager(CMMCore core)
  {
    core_ = core;
  }

  // returns null, or why the class is no plugin
  public String installPlugin(String className)
  {
    try {
      plugin_ = (Autofocus) Class.forName(className).getDeclaredConstructor().newInstance();
      return null;
    } catch (Exception e) {
      return e.toString();
    }
  }

  public void fullFocus()
  {
    if (plugin_ != null) {
      plugin_.fullFocus();
    } else {
      core_.fullFocus();
    }
  }
}
