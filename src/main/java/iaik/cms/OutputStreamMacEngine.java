package iaik.cms;

import java.io.OutputStream;

/**
 * This interface describes the MacEngine that gets its input data from OutputStream.
 *
 */
public interface OutputStreamMacEngine extends MacEngine
{

    /**
     * Returns an OutputStream from which the engine gets its data for the
     * MAC calculation.
     *
     * @return An OutputStream to write the data, which are processed by this engine.
     */
    public OutputStream getOutputStream();

} // OutputStreamMacEngine
