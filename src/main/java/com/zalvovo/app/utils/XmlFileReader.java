/*
 * Loads an XML file named by a Metadata item, parses it with an XmlPullParser into a tree of
 * XmlElement nodes and passes that tree to AbstractFrameFactory, casting the result to SamContent.
 * The Metadata overload builds the path, checks the file, opens the stream and closes it in a
 * finally block, then sets the title. Any exception on that path is logged and gives null. The
 * InputStream overload does the parsing and lets parser and IO errors reach its caller, while
 * getTree recurses once per start tag.
 */
package com.zalvovo.app.utils;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlFileReader {

  private static final String TAG = XmlFileReader.class.getSimpleName();

  /**
   * Returns null when metadata is null, when the file is missing or unreadable, or when parsing or
   * building fails; the title is set only on a non-null result.
   */
  public static SamContent read(Metadata metadata) {
    SamContent content = null;
    InputStream is = null;
    if (metadata != null) {
      try {
        // The root URL and the FILE_PATH value are joined by plain concatenation, so any separator
        // between them must already be in one of the two strings.
        File f =
            new File(SystemInfo.getRootUrl() + metadata.getMetadataValue(Metadata.Item.FILE_PATH));
        if (!f.exists()) {
          throw new FileNotFoundException("File not found: " + f);
        }
        if (!f.canRead()) {
          throw new IOException("Unable to read file: " + f);
        }
        CustomLog.i(TAG, "Read file: " + f);
        is = new FileInputStream(f);
        if (is != null) {
          content = read(is, metadata);
          if (content == null) {
            CustomLog.e(TAG, "Content == NULL!!", Thread.currentThread().getStackTrace());
          } else {
            content.title = metadata.getMetadataValue(Metadata.Item.TITLE);
          }
        }
      } catch (Exception e1) {
        // Resetting here means an exception thrown even after read(is, metadata) has returned
        // still makes the method return null.
        content = null;
        CustomLog.e(TAG, e1.getMessage(), Thread.currentThread().getStackTrace());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e2) {
            CustomLog.e(TAG, e2);
          }
        }
      }
    }
    return content;
  }

  /**
   * Decodes the stream as UTF-8 and returns null for a null stream; the caller still owns the
   * stream and must close it.
   */
  public static SamContent read(InputStream is, Metadata md) throws XmlPullParserException,
      IOException {
    XmlElement rootElement;
    SamContent result = null;
    if (is != null) {
      InputStreamReader dr = new InputStreamReader(is, "UTF-8");
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();

      parser.setInput(dr);

      // The parser is still at START_DOCUMENT, so the root node takes its depth and name from that
      // position rather than from a tag, collects the top-level element as a child, and is then
      // renamed to content.
      rootElement = getTree(parser);
      rootElement.name = "content";
      result = (SamContent) AbstractFrameFactory.createAbstractFrame(rootElement, md);
    }
    return result;
  }

  /**
   * Each call returns with the parser on its own element's END_TAG, or on END_DOCUMENT for the
   * root. For example, on a, the input <a>x<b/></a> adds the text x, recurses into b, which stops
   * at b's END_TAG, and then stops at a's END_TAG.
   */
  private static XmlElement getTree(XmlPullParser parser) throws IOException,
      XmlPullParserException {
    XmlElement result;
    XmlAttribute a;
    XmlElement ae;

    int eventType = parser.getEventType();
    result = new XmlElement(parser.getDepth(), parser.getName());
    // getAttributeCount is -1 when the parser is not on a start tag, so the root call adds no
    // attributes.
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      a = new XmlAttribute();
      a.id = parser.getAttributeName(i);
      a.value = parser.getAttributeValue(i);

      result.appendAttribute(a);
    }
    while ((eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)) {
      eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          ae = getTree(parser);
          result.addXMLElement(ae);
          break;
        case XmlPullParser.TEXT:
          result.addText(parser.getText());
          break;
        // Event types other than start tags and text are skipped, so only elements, attributes and
        // text reach the tree.
        default:
          break;
      }
    }
    return result;
  }
}
