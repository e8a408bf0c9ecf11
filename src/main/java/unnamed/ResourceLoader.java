package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Size of each read block.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Reads all data from the given stream.
     *
     * @param stream the input stream to read data from.
     * @return a buffer filled with data from the given stream.
     * @throws Exception in case of I/O errors while reading.
     */
    public static byte[] readFully(InputStream stream) throws Exception {

        Vector vec = new Vector();

        // Full blocks go into vec, and the last partial block stays in buffer until the total size
        // is known.
        byte[] buffer = new byte[BUFFER_SIZE];
        int soFar = 0;
        int nowRead = 0;

        do {
            // When a block fills, it is stored and a fresh block started, so every block in vec
            // holds exactly BUFFER_SIZE bytes.
            if ((soFar += nowRead) == BUFFER_SIZE) {
                vec.addElement(buffer);

                buffer = new byte[BUFFER_SIZE];
                soFar = 0;
            }
        } while ((nowRead = stream.read(buffer, soFar, BUFFER_SIZE - soFar)) > 0);

        int full = vec.size();
        // Total size is e.g. 2 full blocks plus 300 bytes = 2348; an empty stream yields a
        // zero-length array.
        byte[] totalBuffer = new byte[full * BUFFER_SIZE + soFar];

        for (int i = 0; i < full; i++) {
            System.arraycopy((byte[]) vec.elementAt(i), 0, totalBuffer, i * BUFFER_SIZE, BUFFER_SIZE);
        }
        if (soFar > 0) {
            System.arraycopy(buffer, 0, totalBuffer, full * BUFFER_SIZE, soFar);
        }

        return totalBuffer;
    }

    /**
     * Load all bytes from a built-in resource from the jar file.
     *
     * @param in the name of the resource to open.
     * @return a byte array representing the sequential content of the resource.
     */
    public static byte[] readResourceBytes(String in) {

        // Stays null when the resource cannot be opened or read, because the exception is
        // swallowed.
        byte[] inBytes = null;
        try {
            InputStream inStream = openResource(in);
            try {
                inBytes = readFully(inStream);
            } finally {
                // The stream is closed even when reading fails.
                inStream.close();
            }
        } catch (Exception ex) {
        }
        return inBytes;
    }

    /**
     * Loading an image from file.
     *
     * @param filename the name of the image to load
     * @return the Image object, or null on error
     */
    public static Image loadImage(String filename) {
        Image result = null;

        try {
            result = Image.createImage(filename);
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * It will return an input stream.
     *
     * @param in resource name
     * @return in
     */
    public static final DataInputStream openResource(String in) {
        // The lookup goes through String's class, so the name is resolved against the java.lang
        // package unless it starts with "/".
        InputStream instream = in.getClass().getResourceAsStream(in);
        return new DataInputStream(instream);
    }
}
