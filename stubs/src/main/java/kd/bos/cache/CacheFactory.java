/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): in-process caches, and a temp file cache that
 * keeps its files in the data folder (see kd.bos.fileservice.FileServiceFactory).
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class CacheFactory {

    private static final CacheFactory INSTANCE = new CacheFactory();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, String> values = new ConcurrentHashMap<>();

            @Override
            public String get(String key) {
                return values.get(key);
            }

            @Override
            public void put(String key, String value, int timeout) {
                // The timeout is ignored in this stub, so a value stays until the process ends;
                // the platform's distributed cache drops it once the timeout has passed.
                values.put(key, value);
            }
        });
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache() {
            private Path dir() throws IOException {
                return Files.createDirectories(FileServiceFactory.dataDir().resolve("tempfile"));
            }

            @Override
            public InputStream getInputStream(String url) {
                String id = url.substring(url.indexOf("id=") + 3).split("&")[0];
                try {
                    return Files.newInputStream(dir().resolve(id));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String saveAsFullUrl(String fileName, byte[] data, int timeoutSeconds) {
                // timeoutSeconds is ignored in this stub, so the file stays in the data folder;
                // the platform's temp file cache lets it expire after that time.
                String id = "tempfile-" + UUID.randomUUID();
                try {
                    Files.write(dir().resolve(id), data);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id + "&name=" + fileName;
            }

            @Override
            public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
                try (InputStream input = in) {
                    return saveAsFullUrl(fileName, input.readAllBytes(), timeoutSeconds);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
