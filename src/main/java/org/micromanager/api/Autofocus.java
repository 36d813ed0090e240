package org.micromanager.api;

// What an autofocus plugin implements.
public interface Autofocus
{
  double fullFocus();
}
