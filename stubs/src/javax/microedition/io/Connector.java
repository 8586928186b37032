// Stand-in for the pen's runtime: the Java ME Connector, in front of microemu's. As the Java ME
// contract says, a name with no scheme is refused with an IllegalArgumentException (microemu's own
// Connector throws a StringIndexOutOfBoundsException); every other name goes on to microemu.
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.microedition.ImplFactory;

public class Connector {
    private Connector() {
    }

    public static Connection open(String name) throws IOException {
        return ImplFactory.getCGFImplementation(checkScheme(name)).open(name);
    }

    public static InputStream openInputStream(String name) throws IOException {
        return ImplFactory.getCGFImplementation(checkScheme(name)).openInputStream(name);
    }

    private static String checkScheme(String name) {
        if (name.indexOf(':') < 1) {
            throw new IllegalArgumentException("No scheme in the name " + name);
        }
        return name;
    }
}
