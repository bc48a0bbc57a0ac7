package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads text resources.
 */
public final class ResourceReader {
  private static ResourceReader instance;

  private ResourceReader() {
  }

  public static ResourceReader getInstance() {
    if (instance == null) {
      instance = new ResourceReader();
    }
    return instance;
  }

  public final String readText(InputStream is) {
    byte[] bytes = ResourceReader.readStrippedBytes(is);
    String textFile = null;
    // The inner catch covers only NullPointerException; other failures fall back to ISO-8859-1,
    // then GB2312, else null is returned.
    try {
      try {
        textFile = new String(bytes, "UTF-8");
      } catch (NullPointerException e) {}
    } catch (Exception e1) {
      try {
        textFile = new String(bytes, "iso8859-1");
      } catch (Exception e) {
        try {
          textFile = new String(bytes, "gb2312");
        } catch (Exception e2) {}
      }
    }
    return textFile;
  }

  private static byte[] readStrippedBytes(InputStream is) {
    // load an array
    int c;
    byte[] data = null;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      while ((c = is.read()) != -1) {
        buffer.write(c);
      }
      data = buffer.toByteArray();
      buffer.close();
    } catch (Exception e) {}
    // A read failure leaves data null, so this loop throws. Bytes already equal to 1 count as
    // markers too.
    for (int i = 0; i < data.length; i++) { // replace all \r \n \t with one byte (1)
      if (data[i] == (byte)13)
        data[i] = 1;
	    if (data[i] == (byte)10)
        data[i] = 1;
	    if (data[i] == (byte)9)
        data[i] = 1;
    }
    int deleted = 0;
    // Moves every marker to the end without changing length; e.g. "a\nb" becomes a, b, 1.
    for (int i = 0; i < data.length; i++) { // shift the following bytes left over each marker and put the marker at the end
      if (data[i] == 1) {
        int j;
        for (j = i; j < data.length-1; j++) {
          data[j] = data[j+1];
        }
        // Markers at the tail are not re-examined; stepping i back over them would repeat forever.
        if (i<data.length-deleted) { // not yet within the markers moved to the end
          deleted++;
          i--; // move i back one element, because move function copied elements to it (so next element is not tested)
        }
        data[j] = 1;
      }
    }
    return data;
  }
}
