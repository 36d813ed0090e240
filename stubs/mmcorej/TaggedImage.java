// Stand-in for the microscope core's TaggedImage: pixels and their JSON tags.
package mmcorej;

import org.json.JSONObject;

public class TaggedImage
{
  public final Object pix;
  public final JSONObject tags;

  public TaggedImage(Object pix, JSONObject tags)
  {
    this.pix = pix;
    this.tags = tags;
  }
}
