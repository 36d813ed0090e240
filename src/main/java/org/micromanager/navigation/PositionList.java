/*
 * Ordered positions that the engine reads by index from 0 up to the count; getPosition throws for
 * an index outside that range.
 */
package org.micromanager.navigation;

import java.util.ArrayList;

public class PositionList
{
  private final ArrayList<MultiStagePosition> positions_ = new ArrayList<MultiStagePosition>();

  public void addPosition(MultiStagePosition position)
  {
    positions_.add(position);
  }

  public int getNumberOfPositions()
  {
    return positions_.size();
  }

  public MultiStagePosition getPosition(int index)
  {
    return positions_.get(index);
  }
}
