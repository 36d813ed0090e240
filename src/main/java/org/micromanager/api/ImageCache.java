/*
 * Keeps one acquisition's images in memory, keyed by their channel, slice, frame and position
 * indices. When given a folder, putImage also writes each image there as a PNG, and finished
 * writes the summary and all tags as metadata.txt. The map is concurrent, so callers on other
 * threads can read while the Display thread puts.
 */
package org.micromanager.api;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import mmcorej.TaggedImage;

import org.json.JSONObject;

// The images of one acquisition, written to its folder when it has one.
public class ImageCache
{
  private final Map<String, TaggedImage> images_ = new ConcurrentHashMap<String, TaggedImage>();
  private final Path dir_;
  private JSONObject summary_;

  public ImageCache(Path dir)
  {
    dir_ = dir;
    if (dir != null) {
      // The folder and its parents are created up front, so the writes below find it.
      dir.toFile().mkdirs();
    }
  }

  private static String key(int channel, int slice, int frame, int position)
  {
    // For example, channel 1, slice 0, frame 2 and position 0 give "1_0_2_0"; an image with the
    // same indices replaces the earlier one.
    return channel + "_" + slice + "_" + frame + "_" + position;
  }

  public void putImage(TaggedImage image)
  {
    JSONObject tags = image.tags;
    String key = key(tags.getInt("ChannelIndex"), tags.getInt("SliceIndex"), tags.getInt("FrameIndex"), tags.getInt("PositionIndex"));
    images_.put(key, image);
    if (dir_ != null) {
      // Width and Height come from the image's own tags, and the pixels are written as 8-bit gray.
      BufferedImage png = new BufferedImage(tags.getInt("Width"), tags.getInt("Height"), BufferedImage.TYPE_BYTE_GRAY);
      png.getRaster().setDataElements(0, 0, png.getWidth(), png.getHeight(), image.pix);
      try {
        ImageIO.write(png, "png", dir_.resolve("img_" + key + ".png").toFile());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public TaggedImage getImage(int channel, int slice, int frame, int position)
  {
    return images_.get(key(channel, slice, frame, position));
  }

  public Set<String> imageKeys()
  {
    return images_.keySet();
  }

  public JSONObject getSummaryMetadata()
  {
    return summary_;
  }

  public void setSummaryMetadata(JSONObject summary)
  {
    summary_ = summary;
  }

  // writes metadata.txt: the summary and every image's tags
  public void finished()
  {
    if (dir_ != null) {
      JSONObject metadata = new JSONObject().put("Summary", summary_);
      for (String key : images_.keySet()) {
        // Entries follow the map's order, not the order of acquisition.
        metadata.put(key, images_.get(key).tags);
      }
      try {
        Files.writeString(dir_.resolve("metadata.txt"), metadata.toString(2));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
