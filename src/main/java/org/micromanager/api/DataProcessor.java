package org.micromanager.api;

// An image processor: returns the processed image, or null to drop it.
public interface DataProcessor<E>
{
  E process(E image);
}
