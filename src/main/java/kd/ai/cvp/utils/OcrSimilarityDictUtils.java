/*
 * Maps single characters to replacement strings from a tab-separated classpath file, loading it
 * lazily into a shared distributed cache on first use. A "loaded" marker, stored under the file
 * path as key, records that the load finished, and getDict checks it to decide whether to load.
 */
package kd.ai.cvp.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class OcrSimilarityDictUtils {

    private static DistributeSessionlessCache chineseDictCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai_cvp_cache");
    private static final  String dictPath = "/dict/char_meta.txt";

    public static String getDictValue(String key) throws IOException {
        return getDict().get(key);
    }

    public static DistributeSessionlessCache getDict() throws IOException {
        // The lock only stops concurrent loads within one JVM; other nodes that share the cache
        // may load it too, rewriting the same entries.
        synchronized (OcrSimilarityDictUtils.class){
            // The marker is written only after every line is stored, so a load that fails midway
            // is retried on the next call.
            if(chineseDictCache.get(dictPath) == null){
                return initDictCache();
            }
        }
        return chineseDictCache;
    }

    private static DistributeSessionlessCache initDictCache()throws IOException{
        String line;
        // A missing resource makes getResourceAsStream return null, and the reader constructor
        // then throws NullPointerException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(OcrSimilarityDictUtils.class.getResourceAsStream(dictPath), StandardCharsets.UTF_8))){
            while((line = reader.readLine()) != null){
                // 每行以制表符分隔,第2列为字符,第4列为对应值
                String[] dicts = line.split("\\t");
                // Column 1 is the key and column 3 the value; a line with fewer than four
                // tab-separated fields throws ArrayIndexOutOfBoundsException and aborts the load.
                chineseDictCache.put(dicts[1],dicts[3],-1);
            }
            chineseDictCache.put(dictPath,"loaded",-1);
        }
        return chineseDictCache;
    }

}
