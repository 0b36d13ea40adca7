/*
 * Returns a File ready for writing: an existing writable file keeps its contents, while an
 * unwritable one is deleted and recreated empty, with parent directories created.
 */
package app.files;

import java.io.File;
import java.io.IOException;

public class FileCreator {
    public static File createFile(String path) throws IOException {
        File file = new File(path);

        if (file.exists() && file.isFile()) {
            if (file.canWrite()) {
                return file;
            }
            file.delete();
        }

        file.getAbsoluteFile().getParentFile().mkdirs();
        file.createNewFile();

        return file;
    }
}
