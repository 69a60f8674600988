package iaik.cms;

import java.io.OutputStream;

/**
 * This interface provides additional methods for output stream based compression engines.
 */
public interface OutputStreamCompressEngine
{

    /**
     * Returns an output stream for this compress engine.
     * 
     * @return the output stream.
     */
    public OutputStream getOutputStream();
    
} // OutputStreamCompressEngine
