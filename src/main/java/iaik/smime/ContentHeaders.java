package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/** Holds the headers and the transfer encoding set for the content part of a SignedContent. */
class ContentHeaders {

  private Header[] headers;

  // the headers as text, to see whether a new set changes them
  private String headerText = "";

  private String encoding;

  /**
   * Sets the headers; returns whether they changed.
   */
  boolean setHeaders(Header[] headers) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; (headers != null) && (i < headers.length); i++) {
      sb.append(headers[i].getName()).append(": ").append(headers[i].getValue()).append("\r\n");
    }
    // A change is detected by comparing the header text. The first call always counts as a change.
    // After that, null and an empty array give equal text.
    if ((this.headers != null) && sb.toString().equals(headerText)) {
      return false;
    }
    // Null is stored as an empty array, so getInternetHeaders returns an object even when no
    // headers were given.
    this.headers = (headers == null) ? new Header[0] : headers;
    headerText = sb.toString();
    return true;
  }

  /**
   * Sets the transfer encoding; returns whether it changed.
   */
  boolean setEncoding(String encoding) {
    // Null-safe comparison: null equals only null.
    if ((encoding == null) ? (this.encoding == null) : encoding.equals(this.encoding)) {
      return false;
    }
    this.encoding = encoding;
    return true;
  }

  /**
   * Returns the headers with the transfer encoding, or null if neither is set.
   */
  InternetHeaders getInternetHeaders() {
    if ((headers == null) && (encoding == null)) {
      return null;
    }
    InternetHeaders ih = new InternetHeaders();
    for (int i = 0; (headers != null) && (i < headers.length); i++) {
      ih.addHeader(headers[i].getName(), headers[i].getValue());
    }
    if (encoding != null) {
      // setHeader replaces any Content-Transfer-Encoding that came with the headers.
      ih.setHeader("Content-Transfer-Encoding", encoding);
    }
    return ih;
  }
}
