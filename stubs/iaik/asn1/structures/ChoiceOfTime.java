/* Stand-in for the outside package iaik.asn1.structures: Time ::= CHOICE { UTCTime, GeneralizedTime }. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.EncodedASN1Object;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A time encoded as UTCTime (default for years 1950 to 2049) or GeneralizedTime (UTC, with
 * milliseconds when not zero).
 */
public class ChoiceOfTime {

  private Date date;
  private ASN encodingType;

  public ChoiceOfTime(Date date) {
    this.date = date;
    int year = Integer.parseInt(format("yyyy", date));
    encodingType = (year >= 1950 && year < 2050) ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  /** Decodes a UTCTime or GeneralizedTime. */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    byte[] enc = DerCoder.encode(obj);
    String s = new String(enc, 2, enc.length - 2, StandardCharsets.US_ASCII);
    try {
      if (enc[0] == ASN.UTCTime.getTag()) {
        encodingType = ASN.UTCTime;
        date = parse("yyMMddHHmmss", s.substring(0, 12));
      } else if (enc[0] == ASN.GeneralizedTime.getTag()) {
        encodingType = ASN.GeneralizedTime;
        date = parse("yyyyMMddHHmmss", s.substring(0, 14));
        if (s.charAt(14) == '.') {
          String ms = (s.substring(15, s.length() - 1) + "00").substring(0, 3);
          date = new Date(date.getTime() + Integer.parseInt(ms));
        }
      } else {
        throw new CodingException("Time expected, got " + obj.getAsnType());
      }
    } catch (ParseException | RuntimeException e) {
      throw new CodingException("Invalid time: " + s);
    }
  }

  /** Sets the encoding type: ASN.UTCTime or ASN.GeneralizedTime. */
  public void setEncodingType(ASN type) {
    encodingType = type;
  }

  /** Returns the date. */
  public Date getDate() {
    return date;
  }

  public ASN1Object toASN1Object() {
    String s;
    if (encodingType.equals(ASN.UTCTime)) {
      s = format("yyMMddHHmmss", date) + "Z";
    } else {
      s = format("yyyyMMddHHmmss", date);
      long ms = date.getTime() % 1000;
      if (ms != 0) {
        s += ("." + (1000 + ms)).replace(".1", ".").replaceAll("0+$", "");
      }
      s += "Z";
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(encodingType.getTag());
    out.write(s.length());
    out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    return new EncodedASN1Object(out.toByteArray());
  }

  private static SimpleDateFormat utc(String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  private static String format(String pattern, Date d) {
    return utc(pattern).format(d);
  }

  private static Date parse(String pattern, String s) throws ParseException {
    SimpleDateFormat f = utc(pattern);
    if (pattern.startsWith("yy") && !pattern.startsWith("yyyy")) {
      f.set2DigitYearStart(utc("yyyy").parse("1950"));
    }
    return f.parse(s);
  }

  public boolean equals(Object o) {
    return (o instanceof ChoiceOfTime) && date.equals(((ChoiceOfTime) o).date);
  }

  public int hashCode() {
    return date.hashCode();
  }

  public String toString() {
    return date.toString();
  }
}
