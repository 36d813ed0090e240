// Stand-in for the microscope core's StrVector: a list of strings.
package mmcorej;

import java.util.ArrayList;
import java.util.Arrays;

public class StrVector extends ArrayList<String>
{
  public StrVector(String... items)
  {
    super(Arrays.asList(items));
  }

  public String[] toArray()
  {
    return toArray(new String[0]);
  }
}
