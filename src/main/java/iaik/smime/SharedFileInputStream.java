package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.SharedInputStream;

/**
 * A SharedFileInputStream is a BufferedInputStream that implements the
 * SharedInputStream interface. It is used when the same data
 * from a file is needed separately. Multiple read positions in the
 * file can be marked and strem be seek'ed back and forth.
 */

public class SharedFileInputStream
  extends BufferedInputStream
  implements SharedInputStream
{


  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }
  

  /**
   * The default buffer size used.
   */
  private static int defaultBufferSize = 2048;


  private File file;
  
  /**
   * The wrapped stream is read from the protected field in, which the superclass constructor has
   * already set by the time field initializers run; every method treats a null source as the
   * closed state.
   */
  private SharedFileSource source = (SharedFileSource)in;

  private boolean deleteOnClose;

  private long offset;

  private long start;

  private long end;

  private Vector children;

  private SharedFileInputStream parent;


  /**
   * Creates a SharedFileInputStream that reads data from the given file,
   * using the default buffer size.
   *
   * @param file the file to read from
   * @exception IOException if this stream cannot be opened.
   */
  public SharedFileInputStream( File file)
    throws IOException
  {
    this(file, defaultBufferSize);
  }


  /**
   * Creates a SharedFileInputStream that reads data from the given file,
   * using the given buffer size.
   *
   * @param file the file to read from
   * @param bufferSize the size of the buffer
   * @exception IOException if this stream cannot be opened.
   */
  public SharedFileInputStream( File file, int bufferSize)
    throws IOException
  {
    super( new SharedFileSource(file), bufferSize);
    this.offset = 0;
    this.start = 0;
    // For a root stream, end comes from the underlying SharedFileSource rather than from the file length
    // read here; child streams take it the same way after their range is set.
    this.end = source.getEnd();
    this.file = file;
    if (debug) {
      System.out.println("Create shared file input stream for reading from " + this.file.getName());
    }
    children = new Vector();
  }


  /**
   * Creates a SharedFileInputStream that reads data from a file,
   * starting at offset start and ending at offset end.
   *
   * @param raf RandomAccessFile
   * @param file the file to read from
   * @param start the start offset
   * @param end the end offset
   * @param bufferSize the size of the buffer
   * @param parent the stream from which this stream has been created
   * @exception IOException if this stream cannot be opened.
   */
  private SharedFileInputStream( RandomAccessFile raf, File file, long start, long end, int bufferSize, SharedFileInputStream parent)
    throws IOException
  {
    super( new SharedFileSource(raf, start, end), bufferSize);
    this.file = file;
    this.offset = start;
    this.start = start;
    this.end = this.source.getEnd();
    this.parent = parent;
    // Registering with the root lets closing the root close every stream derived from it, since
    // all of them share one RandomAccessFile.
    this.parent.children.addElement(this);
  }


  public synchronized int available()
    throws IOException
  {
    if ( source == null) {
      throw new IOException( "Stream already closed!");
    }
    return super.available();
  }

  
  public void close()
    throws IOException
  {
    if ( source != null) {
      if  (parent == null) {
        // iterate over a copy since closing a child removes it from the list
        Enumeration childEnum = ((Vector)children.clone()).elements();
        while (childEnum.hasMoreElements()) {
          try {
            ((SharedFileInputStream)childEnum.nextElement()).close();
          } catch (Exception ignore) {}
        }
        children.removeAllElements();
        // this is the file from which it was originally created
        source.close( true); // close raf object
      } else {
        // this is one which was create using newStream
        parent.children.removeElement(this);
        // Children borrow the root's file handle, so only the root may close it; a child closing
        // it would break its siblings and the root.
        source.close( false); // do not close raf object
      }
      source = null;
    }
  }


  void setDeleteOnClose( boolean delete) {
    this.deleteOnClose = delete;
  }

  protected void finalize()
    throws Throwable
  {
    super.finalize();
    // Closing comes first so the file handle is released before the delete is attempted.
    close();

    if ((file != null) && (deleteOnClose)) {
      if (debug) {
        System.out.println("FINALIZATTION, DELETING " + file.getName());
      }
      try {
        if (file.exists()) {
          boolean deleted = file.delete();
          if (debug) {
            System.out.println(file.getName() + " deleted: " + deleted);
          }
        }
      } catch (Throwable t) {
        if (debug) {
          System.err.println("Error deleting file: " + file.getName());
          t.printStackTrace();
        }
      }
    }
  }


  /**
   * Returns the current offset in the stream.
   */
  public synchronized long getPosition()
  {
    // Positions are reported relative to this stream's start, so a child created with
    // newStream(100, -1) reports 0 before its first read even though offset is 100.
    return offset - start;
  }


  public synchronized void mark( int readlimit)
  {
    if ( source == null) {
      throw new RuntimeException( "Cannot mark position of already closed stream!");
    }
    source.markAt( offset, readlimit);
  }


  public boolean markSupported()
  {
    return true;
  }


  public InputStream newStream( long start, long end)
  {
    if ( source == null) {
      throw new RuntimeException( "Cannot create new stream from already closed stream!");
    }
    if ( start < 0) {
      throw new IllegalArgumentException( "start (" + start + ") must not be negative!");
    }
    // Arguments are relative to this stream, so they are shifted by this.start; newStream(10, 20)
    // on a child starting at 100 reads the absolute range 100 to 120 of the file.
    start += this.start;
    // An end of -1 means up to this stream's own end.
    if ( end == -1) {
      end = this.end;
    } else {
      end += this.start;
    }
    try {
      // New streams always hang off the root, so the children tree stays one level deep and a
      // single close on the root reaches them all.
      return new SharedFileInputStream(source.getFile(), file, start, end, buf.length, parent == null? this: parent);
    } catch (Exception e) {
      throw new RuntimeException("Error creating new shared stream: " + e.toString());
    }
  }


  public synchronized int read()
    throws IOException
  {
    if ( source == null) {
      throw new IOException( "Cannot read from already closed stream!");
    }
    int b = super.read();
    if( b != -1) {
      offset++;
    }
    return b;
  }


  public synchronized int read( byte b[], int off, int len)
    throws IOException
  {
    if ( source == null) {
      throw new IOException( "Cannot read from already closed stream!");
    }
    int bytes = super.read( b, off, len);
    if( bytes > 0) {
      offset += bytes;
    }
    return bytes;
  }


  public synchronized void reset()
  {
    if ( source == null) {
      throw new RuntimeException( "Cannot reset already closed stream!");
    }
    boolean success = source.resetTo(offset);
    if ( success) {
      // The buffered bytes belong to the old position, so the buffer is emptied and offset is
      // reloaded from the source after a successful seek.
      pos = 0;
      count = 0;
      offset = source.getPosition();
    }
  }


  public synchronized long skip( long n)
    throws IOException
  {
    if ( source == null) {
      throw new IOException( "Cannot skip data from already closed stream!");
    }
    long bytes = super.skip( n);
    if( bytes > 0) {
      offset += bytes;
    }
    return bytes;
  }

}
