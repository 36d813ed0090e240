package org.micromanager.api;

// The display of one acquisition.
public interface AcquisitionDisplay
{
}
