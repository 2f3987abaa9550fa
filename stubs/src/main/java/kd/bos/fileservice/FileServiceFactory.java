/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the attachment and image file services keep their
 * files under the data folder (system property cvp.stub.data, default <tmp>/cvp-stub-data), in the
 * sub-folders "attachment" and "image"; a file's path is its path below that folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

public class FileServiceFactory {

    public static Path dataDir() {
        return Paths.get(System.getProperty("cvp.stub.data", System.getProperty("java.io.tmpdir") + "/cvp-stub-data"));
    }

    public static FileService getAttachmentFileService() {
        return new FolderFileService("attachment");
    }

    public static FileService getImageFileService() {
        return new FolderFileService("image");
    }

    static class FolderFileService implements FileService {
        private final String folder;

        FolderFileService(String folder) {
            this.folder = folder;
        }

        private Path file(String path) {
            Path root = dataDir().resolve(folder).normalize();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root)) {
                throw new KDBizException("非法的文件路径：" + path);
            }
            return file;
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new KDBizException("文件不存在：" + path);
            }
        }

        @Override
        public boolean exists(String path) {
            return path != null && Files.isRegularFile(file(path));
        }

        @Override
        public String upload(FileItem item) {
            try (InputStream in = item.getInputStream()) {
                Path file = file(item.getPath());
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return item.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String path) {
            if (path == null || path.isEmpty()) {
                return;
            }
            try {
                Files.deleteIfExists(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
